package com.example.dbppa

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    private fun Activity_Main.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    /** Opens the form and fills it in as a user would, with the given name, e-mail and phone number. */
    private fun openAndFill(name: String, email: String, phone: String): Activity_Main {
        val app = startApp()
        app.click(R.id.registration)
        app.type(R.id.AlumniName, name)
        app.pick(R.id.Gender, "Male")
        app.click(R.id.DateOfBirth)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(1981, 4, 7)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.pick(R.id.PassingOutYear, "1999")
        app.pick(R.id.PassingOutClass, "XII Standard")
        app.type(R.id.EMail, email)
        app.pick(R.id.CurrentDomicileCountry, "India")
        app.type(R.id.CurrentDomicileCity, "Chennai")
        app.pick(R.id.PhoneNumberCountryCode, "India")
        app.type(R.id.PhoneNumber, phone)
        app.type(R.id.TenthStandardExamNumber, "T9701")
        app.type(R.id.TwelfthStandardExamNumber, "W9901")
        app.type(R.id.AdmissionNumber, "A9201")
        return app
    }

    @Test
    fun registration() {
        val left = openAndFill("Ramesh Babu", "Ramesh.Babu@mail2.example.co.in", "98400-55555")
        left.backBeforeTheReply(R.id.SubmitButton)
        assertTrue(left.screen() is Fragment_Main_Menu)

        val app = openAndFill("Ramesh Babu", "Ramesh.Babu@mail2.example.co.in", "98400-55555")
        assertEquals("1981-05-07", app.findViewById<TextView>(R.id.DateOfBirth).text.toString())
        val alumniId = app.findViewById<TextView>(R.id.AlumniId).text.toString()
        app.click(R.id.SubmitButton)
        idleUntil("the confirmation") { lastMessage()?.startsWith("DATA POSTED SUCESSFULLY") == true }
        assertTrue(app.screen() is Fragment_Main_Menu)

        val batch = StandIn.postSigned(
            "https://school-portal.example/ALUMNI/Android/Individual_Alumni/GetBatchMatesList.php",
            mapOf("PassingOutYear" to "1999"))
        assertEquals("Ramesh Babu", batch[alumniId])
    }

    @Test
    fun submitChecksTheFieldsAndSendsNothingWhenOneFails() {
        for ((fields, message) in listOf(
            Triple("", "ramesh.babu@example.com", "98400-55555") to "Please Enter Name",
            Triple("Ramesh Babu", "ramesh.babu@example", "98400-55555") to "Invalid EMail",
            Triple("Ramesh Babu", "ramesh.babu@example.com", "98765x") to "Invalid Phone Number",
        )) {
            val app = openAndFill(fields.first, fields.second, fields.third)
            app.click(R.id.SubmitButton)
            assertEquals(message, lastMessage())
            assertTrue(app.screen() is Fragment_Registration)
            assertFalse(app.visible(R.id.progressBar))
        }
    }

    @Test
    fun alumniIdIsTheTimeOfOpeningTheForm() {
        val before = System.currentTimeMillis()
        val app = startApp()
        app.click(R.id.registration)
        val alumniId = app.findViewById<TextView>(R.id.AlumniId).text.toString()
        assertTrue(alumniId, Regex("[0-9]{17}").matches(alumniId))
        val format = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ROOT).apply { isLenient = false }
        val time = format.parse(alumniId)!!.time
        assertTrue(alumniId, time >= before && time <= System.currentTimeMillis())
    }
}
