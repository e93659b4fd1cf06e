package com.example.dbppa

import android.widget.Spinner
import android.widget.TextView
import com.example.dbegmore_matriculation_student.coreData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPostUrlWebView::class])
class LoginTest {
    private fun Activity_Main.items(id: Int) =
        findViewById<Spinner>(id).let { s -> (0 until s.count).map { s.getItemAtPosition(it).toString() } }

    /** From the main menu: a partial name and a year band. */
    private fun Activity_Main.fillIn(partialName: String, band: String?) {
        click(R.id.login)
        findViewById<TextView>(R.id.partialName).text = partialName
        if (band != null) pick(R.id.passingOutYearBand, band)
    }

    /** From the main menu: a partial name and a year band, then GetList. */
    private fun Activity_Main.findPastPupils(partialName: String, band: String?) {
        fillIn(partialName, band)
        click(R.id.GetList)
        if (band != null && partialName.length >= 5) idleUntil("the reply to GetList") { lastMessage() != null || visible(R.id.pplList) }
    }

    /** Picks [email]'s entry, has the OTP sent, and waits for the OTP box. */
    private fun Activity_Main.sendOtp(email: String) {
        pick(R.id.pplList, email)
        click(R.id.sendTOTPButton)
        idleUntil("the OTP box") { visible(R.id.otpInput) }
    }

    private fun Activity_Main.logIn(otp: String) {
        findViewById<TextView>(R.id.otpInput).text = otp
        click(R.id.loginButton)
    }

    private fun loggedIn(): Activity_Main {
        val app = startApp()
        app.findPastPupils("prakash", "1991-2000")
        assertEquals(listOf("19950101000000001----Arun Prakash----1995----arun.prakash@example.com",
            "19950101000000003----Prakash Iyer----1995----prakash.iyer@example.com", "Select an option"),
            app.items(R.id.pplList).sorted())
        app.sendOtp("arun.prakash@example.com")
        app.logIn(StandIn.otpMailedTo("arun.prakash@example.com"))
        return app
    }

    @Test
    fun login() {
        val app = loggedIn()
        assertTrue(app.screen() is Fragment_Individual_Main)
        assertTrue(app.visible(R.id.viewBatchmatesButton))
        assertEquals("1995", coreData.PassingOutYear)
    }

    @Test
    fun batchMates() {
        val app = loggedIn()
        app.backBeforeTheReply(R.id.viewBatchmatesButton)
        assertTrue(app.visible(R.id.viewBatchmatesButton))
        app.click(R.id.viewBatchmatesButton)
        idleUntil("the batch mates") { app.items(R.id.pplListSpinner).size > 1 }
        assertEquals(listOf("19950101000000001--Arun Prakash", "19950101000000002--Karthik Raman",
            "19950101000000003--Prakash Iyer", "Select an option"), app.items(R.id.pplListSpinner).sorted())

        app.pick(R.id.pplListSpinner, "Karthik Raman")
        val webView = Shadow.extract<ShadowPostUrlWebView>(app.findViewById(R.id.single_student_information))
        assertEquals("https://school-portal.example/ALUMNI/Android/Individual_Alumni/GetIndividualStudentDetails.php",
            webView.lastPostUrl)
        val form = String(webView.lastPostData!!).split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        assertEquals("19950101000000002", form["AlumniId"])
        val details = StandIn.post(webView.lastPostUrl!!, form)
        assertTrue(details, details.contains("karthik.raman@example.com"))

        app.onBackPressedDispatcher.onBackPressed(); idleUntil("the individual menu") { app.visible(R.id.viewBatchmatesButton) }
        assertTrue(app.screen() is Fragment_Individual_Main)
        app.onBackPressedDispatcher.onBackPressed(); idleUntil("the login screen") { app.screen() is Fragment_Login }
        app.onBackPressedDispatcher.onBackPressed(); idleUntil("the main menu") { app.screen() is Fragment_Main_Menu }
    }

    @Test
    fun loginRefusesWhatItCannotUse() {
        var app = startApp()
        app.findPastPupils("arun", "1991-2000")
        assertEquals("Enter Partial Name", lastMessage())

        app = startApp()
        app.findPastPupils("prakash", null)
        assertEquals("Select a Year Band", lastMessage())

        app = startApp()
        app.fillIn("prakash", "1991-2000")
        app.backBeforeTheReply(R.id.GetList)
        assertTrue(app.screen() is Fragment_Main_Menu)

        app = startApp()
        app.findPastPupils("prakash", "1962-1970")
        awaitMessage("No Past Pupil found for this band of years")

        app = startApp()
        app.findPastPupils("prakash", "1991-2000")
        app.sendOtp("prakash.iyer@example.com")
        val otp = StandIn.otpMailedTo("prakash.iyer@example.com")
        app.logIn(if (otp == "000000") "000001" else "000000")
        assertEquals("Incorrect OTP", lastMessage())
        assertTrue(app.screen() is Fragment_Main_Menu)
    }
}
