/*
 * A single JUnit run that builds two activities in turn: first the host, then whatever activity
 * the host started for a result, built from that same intent.
 */
package `in`.torvenor.sdk.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import `in`.torvenor.sdk.gateway.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example host under Robolectric (the Android host here): the host starts a session, the
 * TorvenorActivity it launched is started, and the gateway URL its WebView loaded is printed.
 * Document id and identifier come from -Dexample.documentId and -Dexample.identifier.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {

    @Test
    fun run() {
        // getProperty falls back to DOC-1 and 9999999999, so the host's !! reads of these extras
        // never see null here.
        val hostIntent = Intent().putExtra("document_id", System.getProperty("example.documentId", "DOC-1"))
            .putExtra("identifier", System.getProperty("example.identifier", "9999999999"))
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java, hostIntent).setup().get()
        // If the host started nothing for a result, the shadow gives null and .intent throws.
        val started = shadowOf(host).nextStartedActivityForResult.intent
        @Suppress("UNCHECKED_CAST")
        val gatewayClass = Class.forName(started.component!!.className) as Class<Activity>
        val gateway = Robolectric.buildActivity(gatewayClass, started).setup().get()
        // Work posted to the main looper during setup runs before the URL is read.
        shadowOf(Looper.getMainLooper()).idle()
        val webView = gateway.findViewById<WebView>(R.id.webView)!!
        println("Gateway URL: ${shadowOf(webView).lastLoadedUrl}")
    }
}
