/*
 * Robolectric tests for the WebView screen of a signing session, each built on a fresh Session.
 * They call the WebViewClient and WebChromeClient callbacks directly, as the WebView would, after
 * reading those clients from the WebView's shadow. Delayed reactions are stepped through with
 * advance, which moves the main looper's clock. The asserts then read the fragment's view binding,
 * the URL the WebView last loaded, and the intents the gateway activity started.
 */
package `in`.torvenor.sdk.gateway.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import `in`.torvenor.sdk.esign.Session
import `in`.torvenor.sdk.esign.idle
import `in`.torvenor.sdk.gateway.R
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.model.TorvenorTheme
import `in`.torvenor.sdk.gateway.viewmodel.APP_TORVENOR_IN
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class WebViewBehaviourTest {

    /**
     * A hash-route login URL with the segments DOC1, T and ID1; the retry test compares reloads
     * only against its part before DOC1.
     */
    private val loginUrl = "$APP_TORVENOR_IN/#/gateway/login/DOC1/T/ID1"

    /**
     * idleFor moves the main looper's clock forward by whole seconds and runs every task that
     * falls due on the way, so a delay posted by the code under test is passed only once enough
     * seconds are advanced.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * These helpers read what ShadowWebView recorded: the clients the code installed on the
     * WebView and the last URL given to loadUrl.
     */
    private fun Session.client() = shadowOf(webView).webViewClient
    private fun Session.chrome() = shadowOf(webView).webChromeClient
    private fun Session.errorScreen() = fragment.binding!!.errorScreen
    private fun Session.loaded() = shadowOf(webView).lastLoadedUrl

    /**
     * Reports a failed main-frame GET for url with the given error code and text. Only url, code
     * and text change between calls, so each test chooses just the error.
     */
    private fun Session.receiveError(url: String, code: Int, text: String) =
        client().onReceivedError(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription(): CharSequence = text
        })

    /**
     * A connection error on a gateway URL: at one second the error screen must still be hidden,
     * and at two it is shown. The WebView is then hidden and the code appears without its net::
     * prefix.
     */
    @Test
    fun gatewayErrorShowsTheErrorScreenAfterTwoSeconds() {
        val session = Session()
        session.receiveError("$APP_TORVENOR_IN/#/gateway/sign", WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED")
        advance(1)
        val screen = session.errorScreen()
        assertEquals(View.GONE, screen.errorScreenMain.visibility)
        advance(1)
        assertEquals(View.VISIBLE, screen.errorScreenMain.visibility)
        assertEquals(View.GONE, session.webView.visibility)
        assertEquals("ERR_CONNECTION_REFUSED", screen.errorCodeText.text.toString())
        assertEquals("Failed to connect to the server", screen.errorHeadingText.text.toString())
        assertTrue(screen.errorDescriptionText.text.startsWith("Try"))
        // createdFromResId works because Robolectric records the resource a drawable was inflated
        // from.
        assertEquals(R.drawable.ic_no_wifi, shadowOf(screen.errorPageIcon.drawable).createdFromResId)

        // A second, different error on the same session must refill the heading, description and
        // icon. ERR_BAD_URL gives Malformed URL and ic_link_error, so nothing is kept from the
        // first error.
        session.receiveError("$APP_TORVENOR_IN/#/x", WebViewClient.ERROR_BAD_URL, "net::ERR_INVALID_URL")
        advance(2)
        assertEquals("Malformed URL", screen.errorHeadingText.text.toString())
        assertEquals("Please check your internet connection and try again", screen.errorDescriptionText.text.toString())
        assertEquals(R.drawable.ic_link_error, shadowOf(screen.errorPageIcon.drawable).createdFromResId)
    }

    /**
     * Errors for the favicon and for a host outside APP_TORVENOR_IN must leave the error screen
     * hidden. Login-URL errors are retried four times, and only the fifth shows the screen.
     */
    @Test
    fun loginErrorsRetryFourTimesAndOtherUrlsAreIgnored() {
        val session = Session()
        session.receiveError("$APP_TORVENOR_IN/favicon.ico", WebViewClient.ERROR_FILE_NOT_FOUND, "net::ERR_FILE_NOT_FOUND")
        session.receiveError("https://elsewhere.example/", WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED")
        advance(2)
        assertEquals(View.GONE, session.errorScreen().errorScreenMain.visibility)

        // Each round: two seconds after the error, about:blank is loaded. Reporting that blank
        // page as started, by calling onPageStarted by hand, must load the login route again.
        repeat(4) {
            session.receiveError(loginUrl, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED")
            advance(2)
            assertEquals("about:blank", session.loaded())
            session.client().onPageStarted(session.webView, "about:blank", null)
            idle()
            // Only the prefix up to /gateway/login/ is compared, so whatever the reload puts after
            // it is not checked.
            assertTrue(session.loaded().startsWith(loginUrl.substringBefore("DOC1")))
        }
        // Fifth error, after four retries: no more reloads, the error screen shows.
        session.receiveError(loginUrl, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED")
        advance(2)
        assertEquals(View.VISIBLE, session.errorScreen().errorScreenMain.visibility)
    }

    /**
     * With no page event for 40 seconds, the session must by then show the timeout error:
     * ERR_CONNECTION_TIMED_OUT and Connection timed out.
     */
    @Test
    fun timeoutShowsTheErrorAndReloadGoesThroughAboutBlank() {
        val session = Session()
        advance(40)
        val screen = session.errorScreen()
        assertEquals(View.VISIBLE, screen.errorScreenMain.visibility)
        assertEquals("ERR_CONNECTION_TIMED_OUT", screen.errorCodeText.text.toString())
        assertEquals("Connection timed out", screen.errorHeadingText.text.toString())

        // Reload must hide the error screen and first load about:blank. Only the onPageStarted for
        // that blank page brings the login route back.
        screen.reloadButton.performClick()
        idle()
        assertEquals("about:blank", session.loaded())
        assertEquals(View.GONE, screen.errorScreenMain.visibility)
        session.client().onPageStarted(session.webView, "about:blank", null)
        idle()
        assertTrue(session.loaded().startsWith("$APP_TORVENOR_IN/#/gateway/login/DOC1/"))

        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection and called directly. This breaks if the library renames that field.
        // Pull-to-refresh must also reload through about:blank.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(session.fragment.binding!!.swipeRefreshContainer) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        assertEquals("about:blank", session.loaded())
    }

    /**
     * The primary colour can come as a hex string or as a colour resource; either must end up as
     * the reload button's background tint once the error screen shows.
     */
    @Test
    fun themeColourTintsTheReloadButton() {
        val hex = Session(TorvenorConfig().apply { theme = TorvenorTheme().apply { primaryColorHex = "#112233" } })
        hex.receiveError("$APP_TORVENOR_IN/#/x", WebViewClient.ERROR_IO, "net::ERR_FAILED")
        advance(2)
        // A six-digit hex is expected to be read as opaque: #112233 becomes 0xFF112233.
        assertEquals(0xFF112233.toInt(), hex.errorScreen().reloadButton.backgroundTintList!!.defaultColor)

        val resource = Session(TorvenorConfig().apply { theme = TorvenorTheme().apply { primaryColor = R.color.green } })
        resource.receiveError("$APP_TORVENOR_IN/#/x", WebViewClient.ERROR_IO, "net::ERR_FAILED")
        advance(2)
        // The expectation is the colour value resolved through the gateway's context, not the
        // resource id itself.
        assertEquals(ContextCompat.getColor(resource.gateway, R.color.green),
            resource.errorScreen().reloadButton.backgroundTintList!!.defaultColor)
    }

    /**
     * At progress 40 the bar and its layout are shown with the bar at 40. At 100 the layout is
     * hidden and the loading message is emptied.
     */
    @Test
    fun progressFollowsThePage() {
        val session = Session()
        val binding = session.fragment.binding!!
        session.chrome().onProgressChanged(session.webView, 40)
        idle()
        assertEquals(View.VISIBLE, binding.progressBar.visibility)
        assertEquals(40, binding.progressBar.progress)
        assertEquals(View.VISIBLE, binding.progressBarLayout.visibility)
        session.chrome().onProgressChanged(session.webView, 100)
        idle()
        assertEquals(View.GONE, binding.progressBarLayout.visibility)
        assertEquals("", binding.loadingMsgTxtV.text.toString())
    }

    /**
     * Network loss is simulated by clearing the active network info and calling onLost on every
     * callback registered with ConnectivityManager.
     */
    @Test
    fun offlineShowsTheBannerAndOnlineReloads() {
        val session = Session()
        val cm = shadowOf(session.gateway.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = ShadowNetwork.newInstance(7)
        cm.setActiveNetworkInfo(null)
        cm.networkCallbacks.forEach { it.onLost(network) }
        // Two seconds after the loss, the no-internet banner must be showing in red, and so must
        // the error screen.
        advance(2)
        val binding = session.fragment.binding!!
        assertEquals(View.VISIBLE, binding.internetView.visibility)
        assertEquals(session.gateway.getString(R.string.no_internet_connection), binding.internetText.text.toString())
        assertEquals(ContextCompat.getColor(session.gateway, R.color.red), (binding.internetView.background as ColorDrawable).color)
        assertEquals(View.VISIBLE, binding.errorScreen.errorScreenMain.visibility)

        // onAvailable must hide the banner and the error screen and reload through about:blank.
        cm.networkCallbacks.forEach { it.onAvailable(network) }
        idle()
        assertEquals(View.GONE, binding.internetView.visibility)
        assertEquals(View.GONE, binding.errorScreen.errorScreenMain.visibility)
        assertEquals("about:blank", session.loaded())
    }

    /**
     * isConnected needs the INTERNET capability on a known transport: over VPN it counts, over
     * Bluetooth it does not, and with no active network it is false.
     */
    @Test
    fun isConnectedNeedsInternetOverAKnownTransport() {
        val session = Session()
        val cm = session.gateway.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Each call replaces the capabilities stored for the active network, so the VPN case does
        // not carry over into the Bluetooth one.
        fun connectedWith(transport: Int): Boolean {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addTransportType(transport)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            return session.fragment.isConnected()
        }
        assertTrue(connectedWith(NetworkCapabilities.TRANSPORT_VPN))
        assertFalse(connectedWith(NetworkCapabilities.TRANSPORT_BLUETOOTH))
        shadowOf(cm).setActiveNetworkInfo(null)
        assertFalse(session.fragment.isConnected())
    }

    /**
     * onCreateWindow must open a link that an installed app handles in that app. Any other link
     * becomes a child WebView inside webViewLayout.
     */
    @Test
    fun newWindowsOpenInAnAppOrAPopup() {
        val session = Session()
        // checkActivities(true) makes startActivity throw when no registered activity resolves the
        // intent. The geo link can open only because the maps component is registered for
        // ACTION_VIEW with the geo scheme.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val maps = ComponentName("com.example.maps", "com.example.maps.Show")
        shadowOf(session.gateway.packageManager).apply {
            addActivityIfNotPresent(maps)
            addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo")
            })
        }
        fun open(url: String): WebView.WebViewTransport {
            // The link reaches onCreateWindow through the hit-test result, as type 7 with the URL
            // in its extra.
            shadowOf(session.webView).setHitTestResult(WebView.HitTestResult().apply { setType(7); setExtra(url) })
            // The transport rides in the Message's obj; afterwards its webView shows which new
            // WebView, if any, the code handed back.
            val transport = session.webView.WebViewTransport()
            session.chrome().onCreateWindow(session.webView, false, true,
                Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport })
            idle()
            return transport
        }
        open("geo:12.9,77.6")
        assertEquals("geo:12.9,77.6", shadowOf(session.gateway).nextStartedActivity.dataString)

        // A web link gets a popup: exactly one child in webViewLayout, which is the same WebView
        // put into the transport, and the starting_npci loading message.
        val transport = open("https://pay.npci.example/mandate")
        val layout = session.fragment.binding!!.webViewLayout
        assertEquals(1, layout.childCount)
        assertEquals(layout.getChildAt(0), transport.webView)
        assertEquals(session.gateway.getString(R.string.starting_npci), session.fragment.binding!!.loadingMsgTxtV.text.toString())
        // onCloseWindow must remove the popup from the layout again.
        session.chrome().onCloseWindow(layout.getChildAt(0) as WebView)
        assertEquals(0, layout.childCount)

        open("https://pay.npci.example/other")
        // Back while a popup is open must close the popup without showing any dialog.
        session.gateway.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, layout.childCount)
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    /**
     * A 13-byte data: URL download must be decoded into the only file under cacheDir/torvenor. An
     * ACTION_CREATE_DOCUMENT picker is then opened for application/pdf.
     */
    @Test
    fun downloadsAreSavedWhereTheUserChooses() {
        val session = Session()
        val bytes = "%PDF-1.4 test".toByteArray()
        session.fragment.onDownloadStart("data:application/pdf;base64," + Base64.getEncoder().encodeToString(bytes),
            "agent", "", "application/pdf", bytes.size.toLong())
        val folder = File(session.gateway.cacheDir, "torvenor")
        assertArrayEquals(bytes, folder.listFiles()!!.single().readBytes())
        val picker = shadowOf(session.gateway).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("application/pdf", picker.type)

        val chosen = File(session.gateway.filesDir, "chosen.pdf")
        // Returning a file URI from the picker must copy the cached bytes into the chosen file.
        shadowOf(session.gateway).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))
        assertArrayEquals(bytes, chosen.readBytes())

        // Closing the session must remove the torvenor folder itself, not just the file in it.
        session.fragment.close(-1000, "done", -1000, null)
        assertFalse(folder.exists())
    }

    /**
     * The shadow is enabled for this test only; the other tests never reach parseResult.
     */
    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileChooserAnswersThePage() {
        val session = Session()
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val picked = Uri.parse("content://files/1")
        // Two rounds share one answers list: the first picks a URI, the second is cancelled.
        session.chrome().onShowFileChooser(session.webView, ValueCallback { answers += it }, params)
        val chooser = shadowOf(session.gateway).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        shadowOf(session.gateway).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        session.chrome().onShowFileChooser(session.webView, ValueCallback { answers += it }, params)
        // The shadow answers this cancelled result with null.
        shadowOf(session.gateway).receiveResult(shadowOf(session.gateway).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // The empty second entry shows the code turns the shadow's null into an empty array before
        // answering the page. The picked URI arrives as a one-element array.
        assertEquals(listOf(listOf(picked), emptyList<Uri>()), answers.map { it!!.toList() })
    }

    /**
     * A camera request from APP_TORVENOR_IN must be granted and one from any other origin denied.
     * Geolocation is refused even for the gateway origin, without retaining the answer.
     */
    @Test
    fun permissionsOnlyForGatewayOriginsAndNoGeolocation() {
        val session = Session()
        val answers = mutableListOf<String>()
        fun request(origin: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>) { answers += "grant $origin" }
            override fun deny() { answers += "deny $origin" }
        }
        session.chrome().onPermissionRequest(request(APP_TORVENOR_IN))
        session.chrome().onPermissionRequest(request("https://evil.example"))
        session.chrome().onGeolocationPermissionsShowPrompt(APP_TORVENOR_IN,
            GeolocationPermissions.Callback { origin, allow, retain -> answers += "geo $origin $allow $retain" })
        // The order of answers matters: each request must be settled synchronously inside its own
        // callback.
        assertEquals(listOf("grant $APP_TORVENOR_IN", "deny https://evil.example", "geo $APP_TORVENOR_IN false false"), answers)
    }

    @Test
    fun crashedRendererOffersAnUpdateAndKilledOneARetry() {
        fun gone(crash: Boolean) = object : RenderProcessGoneDetail() {
            override fun didCrash() = crash
            override fun rendererPriorityAtExit() = 0
        }
        val killed = Session()
        killed.client().onRenderProcessGone(killed.webView, gone(false))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("about:blank", killed.loaded())

        val crashed = Session()
        crashed.client().onRenderProcessGone(crashed.webView, gone(true))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(crashed.gateway.getString(R.string.update), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // Starts recorded earlier are cleared, so nextStartedActivity is the one the Update button
        // makes.
        shadowOf(crashed.gateway).clearNextStartedActivities()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=com.google.android.webview", shadowOf(crashed.gateway).nextStartedActivity.dataString)
        // Delivering the result must report exactly one failure, with code 1003; single() fails on
        // none or on several.
        crashed.deliverResult()
        assertEquals(1003, crashed.host.failures.single().code)
    }
}
