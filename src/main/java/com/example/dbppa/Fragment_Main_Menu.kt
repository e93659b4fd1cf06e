/*
 * Shows the main menu and swaps it for one of four screens when its buttons are pressed. The
 * target fragments are created once with this menu and reused on every press. Each swap replaces
 * the activity's main_fragment_Container and goes on the back stack, so Back returns to the menu.
 */
package com.example.dbppa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment

class Fragment_Main_Menu : Fragment()
{
    /**
     * Keeps the inflated layout, but onViewCreated works from its own view parameter.
     */
    private var view: View? = null

    val fragment_forth_coming_events = Fragment_Forth_Coming_Events()
    val fragment_events_archive = Fragment_Events_Archives()
    val fragment_registration = Fragment_Registration()
    val fragment_login = Fragment_Login()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_main_menu, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)

    {
        super.onViewCreated(view, savedInstanceState)

        val button_forth_coming_events = view.findViewById<Button>(R.id.forth_coming_events)
        // Safe calls skip a button that is missing from the layout instead of throwing.
        button_forth_coming_events?.setOnClickListener{forth_coming_events() }

        val button_events_archive = view.findViewById<Button>(R.id.events_archive)
        button_events_archive?.setOnClickListener{ events_archive() }

        val button_registration = view.findViewById<Button>(R.id.registration)
        button_registration?.setOnClickListener{ registration()}

        val button_login = view.findViewById<Button>(R.id.login)
        button_login?.setOnClickListener{ login() }
    }

    // ----- Call the other screens.
    private fun forth_coming_events()
    {
        // parentFragmentManager is the manager that placed this menu, so the new screen goes into
        // the same container.
        parentFragmentManager.beginTransaction().replace(R.id.main_fragment_Container,fragment_forth_coming_events).addToBackStack(null).commit()
    }

    private fun events_archive()
    {
        parentFragmentManager.beginTransaction().replace(R.id.main_fragment_Container,fragment_events_archive).addToBackStack(null).commit()
    }

    private fun registration()
    {
        parentFragmentManager.beginTransaction().replace(R.id.main_fragment_Container,fragment_registration).addToBackStack(null).commit()
    }
    private fun login()
    {
        parentFragmentManager.beginTransaction().replace(R.id.main_fragment_Container,fragment_login).addToBackStack(null).commit()
    }
//    ----- Call the other screens ends.
}
