/*
 * Robolectric tests that drive the eSign fragment through its JavaScript bridges and check what it
 * starts and what it writes back to the page. Each test builds a Session. Helpers send a provider
 * event, read the last javascript: URL the WebView loaded as a JSON answer, and fake installed
 * packages. Provider activities never run: a test takes the Intent the gateway started for a
 * result, feeds a result back with receiveResult, then checks the page call or, after
 * deliverResult, the host's recorded response.
 */
package `in`.torvenor.sdk.esign

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.ecs.cdslxsds.ESignLibApiParams
import com.ecs.dbsekycapi.ESignActivity
import com.nsdl.egov.esignaar.NsdlEsignActivity
import `in`.torvenor.sdk.esign.interfaces.AndroidListener
import `in`.torvenor.sdk.esign.interfaces.EsignListener
import `in`.torvenor.sdk.esign.upiflow.TransactionStatus
import `in`.torvenor.sdk.esign.upiflow.UpiResponseParser
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import kotlinx.coroutines.job
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EsignProviderTest {

    /**
     * Sends one event with fixed values that the tests later read back: txnId "T1", document
     * "DOC1", request "<xml/>", "AADHAAR", SDI "SDI1", plus the given provider and type (default
     * "sign").
     */
    private fun Session.esign(provider: String, type: String = "sign") =
        (bridge("androidEsignListener") as EsignListener)
            .sendEsignEvent("T1", "DOC1", "<xml/>", "AADHAAR", type, "SDI1", provider)

    private fun Session.pageCall(function: String): JSONObject {
        // Idling first runs the work posted to the main looper, so the answer is loaded before the
        // URL is read.
        idle()
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url, url.startsWith("javascript:$function("))
        // The JSON is everything after the first "(" with the last ")" removed, so
        // "javascript:f({"a":1})" gives {"a":1}.
        return JSONObject(url.substringAfter("(").removeSuffix(")"))
    }

    private fun field(target: Any, name: String) =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)

    /**
     * Registers a fake package with version "2.1"/21 and the given label. Its "<package>.Pay"
     * activity answers ACTION_VIEW with the DEFAULT category for the given data scheme, and a null
     * scheme adds no filter at all.
     */
    private fun installApp(packageName: String, label: String, scheme: String? = "upi") {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val activity = ComponentName(packageName, "$packageName.Pay")
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            versionName = "2.1"
            longVersionCode = 21
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        })
        pm.addActivityIfNotPresent(activity)
        if (scheme != null) {
            pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme)
            })
        }
    }

    /**
     * The Intent of the next activity the gateway started for a result; this is how each test sees
     * which provider screen was launched.
     */
    private fun Session.provider() = shadowOf(gateway).nextStartedActivityForResult.intent

    /** Sends an NSDL event, checks the face-app download dialog's message and presses its OK. */
    private fun Session.acceptFaceDownload(message: Int) {
        esign("NSDL_V2")
        idle()
        val download = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(gateway.getString(message), download.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Clearing earlier starts leaves only what pressing OK starts, which the face tests read
        // next.
        shadowOf(gateway).clearNextStartedActivities()
        download.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun cvlSigningStartsEsignActivityAndAnswersThePage() {
        val session = Session()
        session.esign("cvl")
        val started = session.provider()
        assertEquals(ESignActivity::class.java.name, started.component!!.className)
        val params = started.getSerializableExtra("API_PARAMS") as ESignLibApiParams
        assertEquals(listOf("<xml/>", "PROD"), listOf(field(params, "requestXML"), field(params, "environment")))
        // No log message may contain the request XML or the "AADHAAR" type string.
        assertTrue(ShadowLog.getLogs().none { "<xml/>" in it.msg || "AADHAAR" in it.msg })

        shadowOf(session.gateway).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("ESIGN_RESPONSE_XML", "<signed/>"))
        // An OK result with ESIGN_RESPONSE_XML answers the page with androidEsignComplete. In that
        // answer, "seeding" is false for type "sign", "msg" is the signed XML and "method" is "FP"
        // under the default service mode.
        val answer = session.pageCall("androidEsignComplete")
        assertEquals(
            listOf("DOC1", false, "<signed/>", "ID1", "AADHAAR", "T1", "FP", "cvl"),
            listOf("documentId", "seeding", "msg", "identifier", "obj", "txnId", "method", "provider").map { answer.get(it) }
        )
    }

    @Test
    fun nsdlSigningStartsNsdlActivityAndCancelEndsTheSession() {
        val session = Session(TorvenorConfig().apply { environment = TorvenorEnvironment.SANDBOX })
        session.esign("NSDL_V2")
        val started = session.provider()
        assertEquals(NsdlEsignActivity::class.java.name, started.component!!.className)
        assertEquals(listOf("<xml/>", "PREPROD", "com.torvenor.in.esign2sdk"),
            listOf("msg", "env", "returnUrl").map { started.getStringExtra(it) })

        shadowOf(session.gateway).receiveResult(started, Activity.RESULT_CANCELED, null)
        // The idle lets the gateway finish and set its result before that result is handed back.
        idle()
        session.deliverResult()
        val response = session.host.failures.single()
        assertEquals(listOf(-1000, "Signing cancelled"), listOf(response.code, response.message))
    }

    @Test
    fun seedEventsReportTheSdiAndOtherProvidersTakeTheNsdlPath() {
        val session = Session()
        session.esign("other", type = "seed")
        val started = session.provider()
        assertEquals(NsdlEsignActivity::class.java.name, started.component!!.className)
        shadowOf(session.gateway).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("signedResponse", "S"))
        val answer = session.pageCall("androidEsignComplete")
        assertEquals(listOf("SDI1", true, "S"), listOf(answer.get("documentId"), answer.get("seeding"), answer.get("msg")))
    }

    @Test
    fun providerLaunchFailureEndsWithEspAppNotInstalled() {
        val session = Session()
        // With activity checking on, starting an activity that nothing resolves fails, and the
        // session ends with code 1002 and errorCode ESP_APP_NOT_INSTALLED.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        session.esign("cvl")
        idle()
        session.deliverResult()
        val response = session.host.failures.single()
        assertEquals(1002, response.code)
        assertEquals(TorvenorErrorCode.ESP_APP_NOT_INSTALLED.message, response.message)
        assertEquals(TorvenorErrorCode.ESP_APP_NOT_INSTALLED, TorvenorErrorCode.entries.single { it.errorCode == response.errorCode })
    }

    @Test
    fun faceModeWithoutTheFaceAppOffersItAndSignsOnceInstalled() {
        val config = TorvenorConfig().apply { serviceMode = TorvenorServiceMode.FACE }
        val session = Session(config)
        session.acceptFaceDownload(R.string.rd_service_msg_prod)
        assertEquals("market://details?id=in.gov.uidai.facerd", shadowOf(session.gateway).nextStartedActivity.dataString)
        val waiting = ShadowDialog.getLatestDialog()
        assertTrue(waiting.isShowing)

        // Two pause/resume cycles must still leave exactly one active child job in the fragment's
        // lifecycleScope, so resuming does not start a second wait.
        session.gatewayController.pause().resume().pause().resume()
        assertEquals(1, session.fragment.lifecycleScope.coroutineContext.job.children.count { it.isActive })
        // Making an Intent for that package resolve is what marks the face app as installed here.
        shadowOf(session.gateway.packageManager).addResolveInfoForIntent(
            Intent().setPackage("in.gov.uidai.facerd"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "in.gov.uidai.facerd"; name = "Capture" } })
        var started: Intent? = null
        // The wait is polled in real time, up to 8000 ms in 100 ms steps with an idle each time.
        // Only a started Intent that has a component counts.
        val deadline = System.currentTimeMillis() + 8000
        while (started == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            idle()
            started = shadowOf(session.gateway).nextStartedActivityForResult?.intent?.takeIf { it.component != null }
        }
        assertEquals(NsdlEsignActivity::class.java.name, started!!.component!!.className)
    }

    @Test
    fun faceModeOutsideProductionShowsTheTestMessage() {
        val session = Session(TorvenorConfig().apply {
            serviceMode = TorvenorServiceMode.FACE; environment = TorvenorEnvironment.SANDBOX
        })
        session.acceptFaceDownload(R.string.rd_service_msg)
        assertNull(shadowOf(session.gateway).nextStartedActivity)
    }

    @Test
    fun installedUpiAppsAreListedOnce() {
        installApp("com.example.wallet", "Wallet")
        installApp("com.phonepe.app", "PhonePe")
        installApp("com.example.maps", "Maps", scheme = "geo")
        val session = Session()
        val apps = JSONArray((session.bridge("androidListener") as AndroidListener).getInstalledApps("upi://mandate?pa=x")!!)
        val byPackage = (0 until apps.length()).map { apps.getJSONObject(it) }.associateBy { it.getString("package_name") }
        assertEquals(setOf("com.example.wallet", "com.phonepe.app"), byPackage.keys)
        assertEquals(2, apps.length())
        val phonePe = byPackage.getValue("com.phonepe.app")
        assertEquals(listOf("PhonePe", "2.1", 21L), listOf(phonePe.get("name"), phonePe.get("version_name"), phonePe.getLong("version_code")))
    }

    @Test
    fun upiMandateResultReachesThePage() {
        installApp("com.phonepe.app", "PhonePe")
        val session = Session()
        val android = session.bridge("androidListener") as AndroidListener
        android.openUpiIntent("com.phonepe.app", "upi://mandate?pa=x")
        val started = session.provider()
        assertEquals("com.phonepe.app", started.`package`)
        shadowOf(session.gateway).receiveResult(started, Activity.RESULT_OK,
            Intent().putExtra("response", "txnId=1&responseCode=00&Status=SUCCESS"))
        val success = session.pageCall("getUpiFailureFromMobileSDK")
        assertEquals(listOf(true, "Mandate created successfully", 1103),
            listOf(success.get("status"), success.get("message"), success.get("statusCode")))

        android.openUpiIntent("com.phonepe.app", "upi://mandate?pa=x")
        shadowOf(session.gateway).receiveResult(session.provider(), Activity.RESULT_OK,
            Intent().putExtra("response", "txnId=1&Status=FAILURE"))
        val failure = session.pageCall("getUpiFailureFromMobileSDK")
        assertEquals(listOf(false, 1104), listOf(failure.get("status"), failure.get("statusCode")))

        // A package that is not installed answers 1101 without any activity result and shows a
        // toast.
        android.openUpiIntent("com.absent.app", "upi://mandate?pa=x")
        assertEquals(1101, session.pageCall("getUpiFailureFromMobileSDK").get("statusCode"))
        assertEquals("UPI app not install in phone", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun upiResponseParserReadsTheStatus() {
        assertEquals(TransactionStatus.SUCCESS, UpiResponseParser.parse("txnId=1&Status=SUCCESS&txnRef=R").transactionStatus)
        assertEquals(TransactionStatus.FAILURE, UpiResponseParser.parse("status=failure&responseCode=ZD").transactionStatus)
        assertEquals(TransactionStatus.SUBMITTED, UpiResponseParser.parse("Status=SUBMITTED").transactionStatus)
        assertThrows(IllegalArgumentException::class.java) { UpiResponseParser.parse("txnId=1&responseCode=00") }
        assertThrows(IllegalArgumentException::class.java) { UpiResponseParser.parse("Status=MAYBE") }
    }
}
