/*
 * Shows a menu whose single button opens the batch-mates screen; onCreateView inflates and keeps
 * the layout, and onViewCreated wires the button.
 */
package com.example.dbppa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

class Fragment_individual_Menu : Fragment() {
    var hashMap : HashMap<String, String>? = null
    var HashMapDigestCheck = ""
    private var view: View? = null
    private var viewBatchMatesButton : Button? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
       view = inflater.inflate(R.layout.fragment_individual_menu, container, false)
       return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewBatchMatesButton = view.findViewById(R.id.viewBatchmatesButton)
        // Each click replaces whatever fills individual_main_Container with a new
        // Fragment_View_Batch_Mates and records the swap on the back stack, so Back returns to
        // this menu.
        viewBatchMatesButton!!.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.individual_main_Container, Fragment_View_Batch_Mates())
                .addToBackStack(null)
                .commit()
        }
    }
}
