/*
 * Robolectric tests of the host-facing side of a session. They cover how Torvenor.start builds the
 * launch Intent, how the gateway activity builds the page URL, registers its bridges and handles
 * back and toolbar presses, and how results, failures and gateway events reach HostActivity. Each
 * test builds a Session and drives a bridge, the back dispatcher or onActivityResult directly. For
 * results that end the gateway, it calls deliverResult before reading host.successes or
 * host.failures.
 */
package `in`.torvenor.sdk.esign

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import `in`.torvenor.sdk.esign.interfaces.AndroidListener
import `in`.torvenor.sdk.esign.interfaces.StateChangeListener
import `in`.torvenor.sdk.esign.model.TorvenorEsignStateObject
import `in`.torvenor.sdk.gateway.R
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.interfaces.GatewayEventListener
import `in`.torvenor.sdk.gateway.model.AdditionalFunctionalInterfaces
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.model.TorvenorException
import `in`.torvenor.sdk.gateway.model.TorvenorTheme
import `in`.torvenor.sdk.gateway.model.OtherParams
import `in`.torvenor.sdk.gateway.viewmodel.DEV_TORVENOR_IN
import `in`.torvenor.sdk.gateway.viewmodel.EXT_TORVENOR_IN
import `in`.torvenor.sdk.gateway.viewmodel.WebViewModel
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HostFlowTest {

    /**
     * A state report as the page sends it. Tests that store it expect "sign_screen", "T9", "D9"
     * and "done" back in responses and callbacks.
     */
    private val state = """{"screen":"sign_screen","txn_id":"T9","torvenor_doc_id":"D9",
        "last_state":{"screen":"sign_screen","state":"pending","success":true,
        "result":{"txn_id":"T9","torvenor_doc_id":"D9","message":"done"}}}"""

    /**
     * Casts the page's main bridge so tests can send success and failure events.
     */
    private fun Session.android() = bridge("androidListener") as AndroidListener

    @Test
    fun startOpensTorvenorActivityWithTheExtras() {
        val session = Session(tokenId = "TOK", additionalData = hashMapOf("dg_lang" to "en"))
        val extras = session.launched
        assertEquals("DOC1", extras.getStringExtra("document_id"))
        assertEquals("ID1", extras.getStringExtra("customer_identifier"))
        assertEquals("TOK", extras.getStringExtra("token_id"))
        assertEquals(hashMapOf("dg_lang" to "en"), extras.getSerializableExtra("additional_data"))

        // A later setConfig reaches the next start as the "config" extra, and a start without a
        // token leaves token_id absent.
        session.host.torvenor.setConfig(TorvenorConfig().apply { environment = TorvenorEnvironment.SANDBOX })
        session.host.torvenor.start("DOC2", "ID2")
        val next = shadowOf(session.host).nextStartedActivityForResult.intent
        val config = next.getSerializableExtra("config") as TorvenorConfig
        assertEquals(TorvenorEnvironment.SANDBOX, config.environment)
        assertNull(next.getStringExtra("token_id"))
    }

    @Test
    fun startAndSetConfigRefuseWithoutInitOrListener() {
        val notInit = assertThrows(TorvenorException::class.java) { Torvenor().start("D", "I") }
        assertEquals(TorvenorErrorCode.INIT_NOT_CALLED, notInit.errorCode)
        val config = assertThrows(TorvenorException::class.java) { Torvenor().setConfig(TorvenorConfig()) }
        assertEquals(TorvenorErrorCode.INIT_NOT_CALLED, config.errorCode)

        val plainHost = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        val torvenor = Torvenor().apply { init(plainHost, TorvenorConfig()) }
        val noListener = assertThrows(TorvenorException::class.java) { torvenor.start("D", "I") }
        assertEquals(TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER, noListener.errorCode)
    }

    @Test
    fun pageLoadsTheConfiguredUrlWithTheBridges() {
        val config = TorvenorConfig().apply {
            environment = TorvenorEnvironment.SANDBOX
            serviceMode = TorvenorServiceMode.FACE
            logo = "https://logo.example/l.png"
        }
        val session = Session(config, additionalData = hashMapOf("dg_lang" to "en"))
        val url = shadowOf(session.webView).lastLoadedUrl
        assertTrue(url, url.startsWith("$EXT_TORVENOR_IN/#/gateway/login/DOC1/${session.torvenorViewModel.txnId}/ID1?"))
        val params = url.substringAfter("?").split("&").toSet()
        assertEquals(
            setOf("method=face", "lang=en", "logo=https://logo.example/l.png", "android_sdk_version=4.0.9"),
            params
        )
        // All four bridges must be registered on the WebView.
        for (name in listOf("androidListener", "androidEsignListener", "androidStateChangeListener", "androidGatewayEventListener")) {
            assertTrue(name, session.bridge(name) != null)
        }
    }

    @Test
    fun torvenorActivityReportsAMissingGraphOrExtra() {
        val session = Session()
        val noGraph = Intent(session.launched).apply { removeExtra("navigation_graph") }
        val graphless = Session.launch(noGraph).get()
        assertEquals(1002, shadowOf(graphless).resultCode)
        assertTrue(graphless.isFinishing)

        // Without "document_id", create throws a NullPointerException. The activity's handler then
        // records 1004 with the stack trace and passes the crash on to the handler that was
        // default before.
        val noDocument = Intent(session.launched).apply { removeExtra("document_id") }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val passedOn = mutableListOf<Throwable>()
        // The collector stands in as the previous handler so the crash that is passed on can be
        // checked.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(
            Class.forName(noDocument.component!!.className) as Class<Activity>, noDocument)
        val crash = assertThrows(NullPointerException::class.java) { controller.create() }
        // Calling the current default handler plays out what the runtime does with an uncaught
        // crash.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        // Restoring the previous handler keeps later tests from using the collector.
        Thread.setDefaultUncaughtExceptionHandler(previous)
        assertEquals(1004, shadowOf(controller.get()).resultCode)
        assertTrue(shadowOf(controller.get()).resultIntent.getStringExtra("stack_trace")!!.contains("NullPointerException"))
        assertEquals(listOf(crash), passedOn)
    }

    @Test
    fun pageSuccessReachesTheHostWithTheReportedState() {
        val session = Session()
        (session.bridge("androidStateChangeListener") as StateChangeListener).sendCurrentState(state)
        session.android().sendEvent("T1", "DOC1", """{"npci_txn_id":"N1"}""")
        session.deliverResult()

        val response = session.host.successes.single()
        assertEquals(1001, response.code)
        assertEquals("N1", response.npciTxnId)
        assertEquals("Authentication Success", response.message)
        assertEquals("DOC1", response.documentId)
        assertEquals(session.torvenorViewModel.txnId, response.txnId)
        assertEquals("sign_screen", response.screen)
        assertEquals("T9", response.esignState!!.txnId)
        assertEquals("D9", response.esignState!!.docId)
        assertEquals("done", response.esignState!!.lastState!!.result!!.message)
    }

    @Test
    fun pageFailureReachesTheHost() {
        val session = Session()
        session.android().sendFailureEvent("T1", "DOC1", "card declined", "E1")
        session.deliverResult()
        val response = session.host.failures.single()
        assertEquals(-1000, response.code)
        assertEquals("card declined", response.message)

        val noData = Session()
        // A failure with null data still ends as -1000.
        noData.android().sendFailureEvent("T1", "DOC1", null, "E1")
        noData.deliverResult()
        assertEquals(-1000, noData.host.failures.single().code)
    }

    @Test
    fun activityResultMapping() {
        val session = Session()
        val torvenor = session.host.torvenor

        torvenor.onActivityResult(ActivityResult(0, null))
        // removeAt(0) empties the list, so later single() calls see only the next failure.
        val noData = session.host.failures.removeAt(0)
        assertEquals(listOf(1002, 1002, "unknown error", "DOC1", "starting_torvenor"),
            listOf(noData.code, noData.errorCode, noData.message, noData.documentId, noData.screen))

        torvenor.onActivityResult(ActivityResult(1001, Intent()))
        val success = session.host.successes.single()
        assertEquals(listOf(1001, "Success", "starting_torvenor"), listOf(success.errorCode, success.message, success.screen))

        torvenor.onActivityResult(ActivityResult(1008, Intent().putExtra("error_code", 5)))
        assertEquals(1008, session.host.failures.removeAt(0).errorCode)

        torvenor.onActivityResult(ActivityResult(1003, Intent().putExtra("error_code", 7)))
        val failure = session.host.failures.single()
        assertEquals(listOf(7, "Failure"), listOf(failure.errorCode, failure.message))

        // A host that never called start still gets 1002, but with no documentId.
        val recreated = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        recreated.torvenor.onActivityResult(ActivityResult(0, null))
        assertEquals(listOf(1002, null), recreated.failures.single().let { listOf(it.code, it.documentId) })
    }

    @Test
    fun backOpensTheCancelDialog() {
        val session = Session()
        session.gateway.onBackPressedDispatcher.onBackPressed()
        val keep = ShadowDialog.getLatestDialog() as AlertDialog
        keep.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(session.gateway.isFinishing)

        session.gateway.onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(session.gateway.isFinishing)
        session.deliverResult()
        val response = session.host.failures.single()
        assertEquals(-1000, response.code)
        assertEquals(session.gateway.getString(R.string.user_cancel), response.message)
    }

    @Test
    fun backGoesBackInWebHistoryOutsideTheGateway() {
        val session = Session()
        shadowOf(session.webView).pushEntryToHistory(shadowOf(session.webView).lastLoadedUrl)
        shadowOf(session.webView).pushEntryToHistory("https://bank.example/auth")
        session.gateway.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(session.webView).goBackInvocations)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun gatewayEventsReachTheHostUntilUnregistered() {
        val session = Session()
        val listener = session.bridge("androidGatewayEventListener") as GatewayEventListener
        listener.sendEvent("""{"documentId":"DOC1","txnId":"T1","entity":"esign","identifier":"ID1","event":"otp_sent",
            "payload":{"type":"info","error":{"code":"E2","message":"m","description":"d"},"data":{"attempt":2}}}""")
        idle()
        val event = session.host.events.single()
        assertEquals(listOf("DOC1", "T1", "esign", "ID1", "otp_sent"),
            listOf(event.documentId, event.txnId, event.entity, event.identifier, event.event))
        assertEquals("info", event.payload!!.type)
        assertEquals("E2", event.payload!!.error!!.code)
        assertEquals(2, event.payload!!.data["attempt"])

        session.host.torvenor.unRegisterEvent(session.host)
        listener.sendEvent("""{"event":"late"}""")
        idle()
        assertEquals(1, session.host.events.size)
    }

    @Test
    fun toolbarButtonsReachTheHost() {
        val clicks = mutableListOf<Pair<String, TorvenorEsignStateObject?>>()
        val functional = object : AdditionalFunctionalInterfaces<TorvenorEsignStateObject> {
            override fun onFaqClick(t: TorvenorEsignStateObject?) { clicks += "faq" to t }
            override fun onCloseClick(t: TorvenorEsignStateObject?) { clicks += "close" to t }
        }
        val config = TorvenorConfig().apply { faqButton = R.drawable.ic_warning; closeButton = R.drawable.ic_no_wifi }
        val session = Session(config, functional)
        val faq = session.gateway.findViewById<ImageView>(R.id.toolbar_faq)!!
        assertEquals(View.VISIBLE, faq.visibility)

        faq.performClick()
        idle()
        (session.bridge("androidStateChangeListener") as StateChangeListener).sendCurrentState(state)
        session.gateway.findViewById<ImageView>(R.id.toolbar_close)!!.performClick()
        idle()
        assertEquals(listOf("faq", "close"), clicks.map { it.first })
        assertNull(clicks[0].second)
        assertEquals("sign_screen", clicks[1].second!!.screen)
        session.deliverResult()
        assertEquals(-1000, session.host.failures.single().code)
    }

    @Test
    fun toolbarButtonsHiddenWhenUnset() {
        val session = Session()
        assertEquals(View.GONE, session.gateway.findViewById<ImageView>(R.id.toolbar_faq)!!.visibility)
        assertEquals(View.GONE, session.gateway.findViewById<ImageView>(R.id.toolbar_close)!!.visibility)
    }

    @Test
    fun malformedStateAndEventsAreRejected() {
        val session = Session()
        val listener = session.bridge("androidStateChangeListener") as StateChangeListener
        listener.sendCurrentState(state)
        listener.sendCurrentState("""{"last_state":"not an object"}""")
        listener.sendCurrentState("not json")
        assertEquals("T9", listener.viewModel.esignState!!.txnId)

        assertThrows(JSONException::class.java) { GatewayEvent(JSONObject("""{"payload":"text"}""")) }
        assertThrows(JSONException::class.java) { GatewayEvent(JSONObject("""{"payload":{"error":1}}""")) }
        val partial = GatewayEvent(JSONObject("""{"event":"e"}"""))
        assertNull(partial.documentId)
        assertNull(partial.payload)
    }

    @Test
    fun urlParametersFollowTheConfig() {
        val session = Session(
            TorvenorConfig().apply {
                environment = TorvenorEnvironment.DEVELOPMENT
                serviceMode = TorvenorServiceMode.IRIS
                otherParams = OtherParams().apply { whitelabelType = "bank" }
                theme = TorvenorTheme().apply { primaryColorHex = "#112233"; fontFamily = "Serif" }
            },
            tokenId = "TOK", additionalData = hashMapOf("plain" to "1")
        )
        // getUrl is called directly on a new WebViewModel, reading the session's
        // TorvenorViewModel.
        val url = WebViewModel().getUrl(session.torvenorViewModel, session.gateway)
        assertTrue(url.startsWith("$DEV_TORVENOR_IN/#/gateway/login/DOC1/"))
        val params = url.substringAfter("?").split("&").toSet()
        assertEquals(
            setOf("method=biometric", "bioMode=iris", "token_id=TOK", "whitelabel_type=bank", "plain=1",
                "android_sdk_version=4.0.9", "theme=%7B%22PRIMARY_COLOR%22%3A%22%23112233%22%2C%22FONT_FAMILY%22%3A%22Serif%22%7D"),
            params
        )
    }
}
