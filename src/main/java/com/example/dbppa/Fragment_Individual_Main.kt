package com.example.dbppa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

/**
 * The logged-in alumnus's screen: hosts Fragment_individual_Menu (and what it opens) in
 * individual_main_Container.
 */
class Fragment_Individual_Main : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_individual_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A child of this fragment, so that the menu's parentFragmentManager can replace it here.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.individual_main_Container, Fragment_individual_Menu())
                .commit()
        }
    }
}
