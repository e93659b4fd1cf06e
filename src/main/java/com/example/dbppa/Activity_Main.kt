/*
 * Hosts the app's screens. On creation it pads the root view by the system-bar insets and creates
 * the shared Volley queue. It then posts a request whose whole reply body becomes the key in the
 * file-level coreFunctions, and loads the main menu fragment into the container. The request is
 * asynchronous, so the menu can be shown and used before the key arrives.
 */
package com.example.dbppa

import android.os.Bundle
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.example.dbegmore_matriculation_student.CoreFunctions
import com.example.dbegmore_matriculation_student.MessageFunctions

class Activity_Main : AppCompatActivity()

{
    // The activity's one request queue; its fragments send theirs here too, each tagged with its fragment.
    lateinit var requestQueue: RequestQueue

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // With edge-to-edge drawing, content lies under the system bars, and this padding keeps it
        // clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

// ---------------- Get Secret Key from Server ----------------------------------------------------
        val Query = "https://school.example/Android_Student/Library/GetSecretKey.php"

        requestQueue = Volley.newRequestQueue(this)

        // Empty, so the POST carries no form fields.
        val params=HashMap<String,String>()

        val responseListener = Response.Listener<String>
        {
                response->
            println("I am Here - 01")
            // Until this runs, digests use whatever key was assigned before.
            coreFunctions.Assign_Value_To_Android_Secret_Key(response)
        }

        val errorListener =  Response.ErrorListener {
                error->
            Toast.makeText(this, error.toString(),Toast.LENGTH_LONG).show()
        }

        val stringRequest=object : StringRequest(Request.Method.POST,Query,responseListener,errorListener)
        {
            override fun getParams(): MutableMap<String, String> {
                return params
            }
        }
        requestQueue.add(stringRequest)

        val fragment_main_menu = Fragment_Main_Menu()

        // The menu is not added to the back stack, so Back from the menu leaves the activity.
        supportFragmentManager.beginTransaction().replace(R.id.main_fragment_Container,fragment_main_menu).commit()
    }
}
/**
 * Top-level instances shared by everything in this package, so the key stored above is used by
 * every digest made through coreFunctions.
 */
val coreFunctions = CoreFunctions()
val messageFunctions = MessageFunctions()
