package com.example.dbppa

import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    private fun Activity_Main.rows() = findViewById<LinearLayout>(R.id.events_list).children.toList()

    /** Opens the menu's [menuButton] screen and waits for its list of events. */
    private fun Activity_Main.openList(menuButton: Int): List<String> {
        click(menuButton)
        idleUntil("the list of events") { rows().size > 1 }
        return rows().filterIsInstance<TextView>().filter { it !is Button }.map { it.text.toString() }
    }

    private fun Activity_Main.detailsButton(eventName: String): Button {
        val rows = rows()
        val nameRow = rows.indexOfFirst { it is TextView && it.text == eventName }
        return rows.drop(nameRow).first { it is Button } as Button
    }

    private fun Activity_Main.viewDetails(eventName: String) {
        detailsButton(eventName).performClick()
        idleUntil("the details of $eventName") { findViewById<TextView>(R.id.event_name).text == eventName }
    }

    private fun Activity_Main.poster() = shadowOf(findViewById<WebView>(R.id.posters)).lastLoadedUrl

    /**
     * The job: leaving before the list comes, the list, a failing reply to View Details that leaves the list, an
     * event without images and back, one event's name, duration and images one at a time, and back.
     */
    private fun browse(menuButton: Int, name: String, duration: String, withoutImages: String, ended: String, images: String) {
        val app = startApp()
        app.backBeforeTheReply(menuButton)
        assertTrue(app.screen() is Fragment_Main_Menu)
        val list = app.openList(menuButton)
        assertTrue(list.containsAll(listOf(name, duration, withoutImages)))
        assertFalse(list.contains(ended))

        coreFunctions.Assign_Value_To_Android_Secret_Key("not the server's secret")
        app.detailsButton(name).performClick()
        awaitMessage("Incorrect Hash")
        assertTrue(app.visible(R.id.events_list))
        assertFalse(app.visible(R.id.one_event))
        coreFunctions.Assign_Value_To_Android_Secret_Key(StandIn.secret)

        app.viewDetails(withoutImages)
        assertTrue(app.visible(R.id.show_upcoming_events))
        assertFalse(app.visible(R.id.prev_button))
        assertFalse(app.visible(R.id.next_button))
        app.click(R.id.show_upcoming_events)
        assertTrue(app.visible(R.id.events_list))
        assertFalse(app.visible(R.id.one_event))

        app.viewDetails(name)
        assertEquals(duration, app.findViewById<TextView>(R.id.event_duration).text)
        assertEquals("${images}1.png", app.poster())
        val prev = app.findViewById<Button>(R.id.prev_button)
        val next = app.findViewById<Button>(R.id.next_button)
        assertEquals(0.3f, prev.alpha)
        assertEquals(1f, next.alpha)
        app.click(R.id.next_button)
        assertEquals("${images}2.png", app.poster())
        assertEquals(1f, prev.alpha)
        app.click(R.id.prev_button)
        assertEquals("${images}1.png", app.poster())

        app.click(R.id.show_upcoming_events)
        assertTrue(app.visible(R.id.events_list))
        assertFalse(app.visible(R.id.one_event))
    }

    @Test
    fun upcomingEvents() = browse(R.id.forth_coming_events, "Annual Alumni Meet", "From 10-Jan-2031 to 11-Jan-2031",
        "Career Guidance Workshop", "Sports Day",
        "https://alumni-portal.example/ALUMNI/Documents/Forth_Coming_Events/meet")

    @Test
    fun eventsArchive() = browse(R.id.events_archive, "Silver Jubilee Reunion", "From 21-Dec-2019 to 22-Dec-2019",
        "Sports Day", "Annual Alumni Meet",
        "https://school.example/ALUMNI/Documents/Events_Archive/reunion")

    @Test
    fun lastImageDimsNext() {
        val app = startApp()
        app.openList(R.id.events_archive)
        app.viewDetails("Silver Jubilee Reunion")
        repeat(3) { app.click(R.id.next_button) }
        assertEquals("https://school.example/ALUMNI/Documents/Events_Archive/reunion3.png", app.poster())
        assertEquals(0.3f, app.findViewById<Button>(R.id.next_button).alpha)
    }

    @Test
    fun replyFailingTheDigestCheckShowsIncorrectHash() {
        val app = startApp()
        coreFunctions.Assign_Value_To_Android_Secret_Key("not the server's secret")
        app.click(R.id.forth_coming_events)
        awaitMessage("Incorrect Hash")
        assertTrue(app.rows().isEmpty())
    }
}
