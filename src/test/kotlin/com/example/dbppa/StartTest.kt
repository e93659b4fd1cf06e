package com.example.dbppa

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launchShowsMainMenu() {
        val app = startApp()
        assertTrue(app.screen() is Fragment_Main_Menu)
        for (id in listOf(R.id.forth_coming_events, R.id.events_archive, R.id.registration, R.id.login)) {
            assertTrue(app.visible(id))
        }
    }

    @Test
    fun startStoresTheSecretThatSignsReplies() {
        startApp()
        val reply = StandIn.post("https://alumni-portal.example/ALUMNI/Android/Forth_Coming_Events/GetList.php")
        assertEquals("Valid", coreFunctions.check_HashMapDigest(coreFunctions.convert_JsonToHashMap(reply)))
    }
}
