package com.example.dbppa

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Spinner
import androidx.fragment.app.FragmentManager
import com.android.volley.RequestQueue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection

/** The stand-in HTTPS server (stubs/StubServer.java) on 127.0.0.1:443, started by `mvn test`. */
object StandIn {
    private fun listening() = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) }; true
    } catch (e: java.io.IOException) { false }

    /** Waits for the port, then checks over HTTPS (hosts file + trust store) that it is this checkout's stand-in. */
    fun awaitReady(timeoutMs: Long = 30_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!listening()) {
            if (System.currentTimeMillis() > end) throw AssertionError("nothing listens on 127.0.0.1:443; start it: java stubs/StubServer.java")
            Thread.sleep(100)
        }
        val body = try { post("https://school.example/__stub/ping") } catch (e: Exception) {
            throw AssertionError("127.0.0.1:443 is not this checkout's stand-in (stale server with other keys?)", e)
        }
        check(body == "stub ok") { "unexpected ping reply: $body" }
    }

    val secret by lazy { post("https://school.example/Android_Student/Library/GetSecretKey.php") }

    fun post(url: String, fields: Map<String, String> = emptyMap()): String {
        val c = URL(url).openConnection() as HttpsURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { out ->
            out.write(fields.entries.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray())
        }
        return c.inputStream.use { String(it.readBytes()) }
    }

    /** Posts [fields] with their KeyOrder and the app's Digest (after startApp) and returns the reply's fields. */
    fun postSigned(url: String, fields: Map<String, String>): Map<String, String> {
        val signed = HashMap(fields + ("KeyOrder" to fields.keys.joinToString("--")))
        signed["Digest"] = coreFunctions.GetDigestOfHashMap(signed)
        return coreFunctions.convert_JsonToHashMap(post(url, signed))
    }

    /** The last mail the stand-in sent to [address] (it writes each one to target/stub-mail). */
    fun otpMailedTo(address: String): String =
        java.io.File("target/stub-mail/$address.txt").readLines().first { it.startsWith("OTP: ") }.removePrefix("OTP: ")
}

/** Idles the main looper (Volley delivers there) until [done] or the timeout. */
fun idleUntil(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!done()) {
        if (System.nanoTime() > end) {
            throw AssertionError("timed out waiting for $what; last toast=" + ShadowToast.getTextOfLatestToast() +
                ", last dialog=" + lastMessage())
        }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun lastMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

/** Waits for the popup that shows [message]. */
fun awaitMessage(message: String) = idleUntil("popup \"$message\"") { lastMessage() == message }

/** Launches Activity_Main as Android does, and waits until it holds the stand-in's secret. */
fun startApp(): Activity_Main {
    StandIn.awaitReady()
    ShadowAlertDialog.reset()
    coreFunctions.Assign_Value_To_Android_Secret_Key("")
    val activity = Robolectric.buildActivity(Activity_Main::class.java).setup().get()
    idleUntil("the secret key") { coreFunctions.ANDROID_SECRETKEY == StandIn.secret }
    return activity
}

fun Activity_Main.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

private fun FragmentManager.runTransactions() {
    executePendingTransactions()
    fragments.forEach { it.childFragmentManager.runTransactions() }
}

/**
 * Taps [id], whose screen sends a request, and presses Back once the reply waits on the main thread, then lets
 * the main thread go on: a reply for a screen that is gone must do nothing. The tap's fragment transactions
 * run at once, not by idling the looper, so that the reply can't be handled before Back.
 */
fun Activity_Main.backBeforeTheReply(id: Int) {
    val replied = java.util.concurrent.CountDownLatch(1)
    val listener = RequestQueue.RequestEventListener { _, event ->
        if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED) replied.countDown()
    }
    requestQueue.addRequestEventListener(listener)
    findViewById<View>(id).performClick()
    supportFragmentManager.runTransactions()
    val came = replied.await(20, java.util.concurrent.TimeUnit.SECONDS)
    requestQueue.removeRequestEventListener(listener)
    if (!came) throw AssertionError("no reply to the request that tapping $id sends")
    onBackPressedDispatcher.onBackPressed()
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity_Main.visible(id: Int) = findViewById<View>(id)?.isShown == true

fun Activity_Main.screen() = supportFragmentManager.findFragmentById(R.id.main_fragment_Container)

/** Picks the first entry of the spinner [id] that contains [text]. */
fun Activity_Main.pick(id: Int, text: String) {
    val spinner = findViewById<Spinner>(id)
    val position = (0 until spinner.count).first { spinner.getItemAtPosition(it).toString().contains(text) }
    spinner.setSelection(position)
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Robolectric's ShadowWebView records loadUrl but not postUrl: the real WebView.postUrl hands the call
 * to a no-op provider. This shadow records it (activate with @Config(shadows = [ShadowPostUrlWebView::class])).
 */
@Implements(WebView::class)
class ShadowPostUrlWebView : ShadowWebView() {
    var lastPostUrl: String? = null
        private set
    var lastPostData: ByteArray? = null
        private set

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        lastPostUrl = url
        lastPostData = postData
        loadUrl(url)
    }
}
