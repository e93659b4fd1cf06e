/*
 * Shows a modal dialog titled "Message" with the given text and one OK button that only dismisses
 * it. Nothing is reported back to the caller.
 */
package com.example.dbegmore_matriculation_student

import android.app.AlertDialog
import android.content.Context

class MessageFunctions ()
{
    fun showMessagePopup(context:Context, message: String)

    {
        AlertDialog.Builder(context)
            .setTitle("Message")
            .setMessage(message)
            .setPositiveButton(
                "OK"
            ) { dialog, which->
                dialog.dismiss()
            }
            .create()
            .show()
    }
}
