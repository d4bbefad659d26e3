/*
 * Hosts a WebView sign-in page and links it to native e-sign and UPI mandate apps through
 * JavaScript bridges. The page sends an e-sign request, which is stored in the parent fragment's
 * KycWorkflowViewModel. Depending on the provider, the request goes to one of two signing
 * activities, or first to a prompt to install the face capture app, which is then polled for until
 * it appears. Signing and UPI results come back through activity-result launchers, are wrapped as
 * JSON and are passed to page functions on the main thread. close publishes a fragment result
 * bundle to the host activity.
 */
package `in`.torvenor.sdk.esign.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PackageInfoFlags
import android.content.pm.PackageManager.ResolveInfoFlags
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import com.ecs.cdslxsds.ESignLibApiParams
import com.ecs.dbsekycapi.ESignActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.nsdl.egov.esignaar.NsdlEsignActivity

import `in`.torvenor.sdk.esign.R
import `in`.torvenor.sdk.esign.interfaces.AndroidListener
import `in`.torvenor.sdk.esign.interfaces.EsignListener
import `in`.torvenor.sdk.esign.interfaces.StateChangeListener
import `in`.torvenor.sdk.esign.model.EsignEvent
import `in`.torvenor.sdk.esign.model.InstalledPackage
import `in`.torvenor.sdk.esign.model.getUpiPackageNames
import `in`.torvenor.sdk.esign.model.toJsonArray
import `in`.torvenor.sdk.esign.upiflow.UpiResponseParser
import `in`.torvenor.sdk.gateway.TorvenorConstants
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.workflow.viewmodel.KycWorkflowViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the callback target for both the e-sign bridge and the general Android bridge registered
 * in onCreate; its results go back to the page, or out through close.
 */
class EsignFragment : WebviewFragment(),
    EsignListener.EsignEventCallback, AndroidListener.AndroidEventCallback {

    companion object {
        @JvmField
        var retryCount = 0
    }

    /**
     * Launchers are created as property initializers because AndroidX only accepts
     * registerForActivityResult before the fragment reaches STARTED; registering later throws.
     */
    private val nsdlEsignLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onNsdlResult(it)
        }

    private val esignActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onEsignActivityResult(it)
        }

    /**
     * Receives the UPI app's result, whatever its result code, and hands it to onUpiResult.
     */
    private val upiLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onUpiResult(it)
        }

    /**
     * Activity-scoped, so the config, identifier and current state are shared with the host
     * activity and with sibling fragments.
     */
    private val torvenorViewModel by activityViewModels<TorvenorViewModel>()

    /**
     * Scoped to the parent fragment, so this fragment must be nested in one, or
     * requireParentFragment throws; esignEvent, esignState and installPending live here and
     * outlive this fragment's own instance.
     */
    private val kycViewModel by viewModels<KycWorkflowViewModel>({ requireParentFragment() }) {
        KycWorkflowViewModel.Factory
    }

    /**
     * Kept so onDestroy can dismiss it.
     */
    private var rdDownloadDialog: AlertDialog? = null

    /**
     * Replaced on each showInstallProgressDialog call; onResume and the polling loop read it to
     * decide whether to re-show the dialog or start signing.
     */
    private var installProgressDialog: AlertDialog? = null

    /**
     * Held so that onResume starts a new polling loop only when no earlier one is still active.
     */
    private var faceAppPollJob: Job? = null

    /**
     * RESULT_OK forwards the "signedResponse" extra to the page, and RESULT_CANCELED closes the
     * flow with the cancel code; any other result code is ignored.
     */
    private fun onNsdlResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            sendEsignResult(result.data?.getStringExtra("signedResponse"))
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            close(
                responseCode = TorvenorConstants.RESPONSE_CODE_CANCEL,
                message = "Signing cancelled",
                errorCode = TorvenorConstants.RESPONSE_CODE_CANCEL,
                failingUrl = viewModel.getUrl(torvenorViewModel, requireContext())
            )
        }
    }

    /**
     * On RESULT_OK the ERROR flag picks the error XML over the response XML. On any other code the
     * response XML, possibly null, is still forwarded to the page instead of closing.
     */
    private fun onEsignActivityResult(result: ActivityResult) {
        val data: Intent? = result.data
        if (result.resultCode == Activity.RESULT_OK) {
            val xmlResponse = if (data?.getBooleanExtra("ERROR", false) == true) {
                data.getStringExtra("ESIGN_ERROR_XML")
            } else {
                data?.getStringExtra("ESIGN_RESPONSE_XML")
            }
            sendEsignResult(xmlResponse)
        } else {
            val xmlResponse = data?.getStringExtra("ESIGN_RESPONSE_XML")
            sendEsignResult(xmlResponse)
        }

    }

    /**
     * Starts from failure values, so a missing response or a parse exception still reports failure
     * 1104. Only a parsed status with ordinal 1 switches the result to success 1103.
     */
    private fun onUpiResult(result: ActivityResult) {
        val response = result.data?.getStringExtra("response")
        var isSuccess = false
        var message = "UPI authentication failure"
        var statusCode: Int = 1104
        try {
            val upi = response?.let { UpiResponseParser.parse(it) }
            // Only the second transaction status value means the mandate was created
            if (upi?.transactionStatus?.ordinal == 1) {
                isSuccess = true
                message = "Mandate created successfully"
                statusCode = 1103
            }
        } catch (e: Exception) {

        }
        // Runs on every path, so the page always receives exactly one UPI result per launch.
        sendUpiResult(isSuccess, message, statusCode)
    }

    /**
     * The JSON text is placed directly into the script as an object-literal argument, not as a
     * quoted string.
     */
    private fun notifyEsignComplete(jsonString: String) {
        binding?.webView?.loadUrl("javascript:androidEsignComplete($jsonString)")
    }

    /**
     * Called for both success and failure; the page tells them apart by the status field. Only
     * code 1101, sent by launchUpiIntent when no activity resolves, also shows a toast.
     */
    private fun notifyUpiFailure(json: JSONObject, statusCode: Int, message: String) {
        binding?.webView?.loadUrl("javascript:getUpiFailureFromMobileSDK($json)")
        when (statusCode) {
            1101 -> {
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The package name depends on the environment. An intent carrying only a package counts as
     * installed when any of its activities match, and a detached fragment, where queryActivities
     * returns null, counts as not installed.
     */
    fun isFacerdInstalled(): Boolean {
        val packageName =
            if (torvenorViewModel.config.environment == TorvenorEnvironment.PRODUCTION) "in.gov.uidai.facerd"
            else "in.gov.uidai.facerd.nonprod"
        val i = Intent().setPackage(packageName)
        return !queryActivities(i).isNullOrEmpty()
    }

    /**
     * Reads the XML from kycViewModel.esignEvent, so onEsignEvent must have stored it first. Any
     * exception while building or launching the intent shows a toast and closes with
     * ESP_APP_NOT_INSTALLED.
     */
    fun launchNsdlEsign() {
        try {
            val env =
                if (torvenorViewModel.config.environment == TorvenorEnvironment.PRODUCTION) "PROD" else "PREPROD"
            val nsdlEsignIntent =
                Intent(requireContext(), NsdlEsignActivity::class.java).setAction("com.nsdl.egov.esign.rdservice.fp.CAPTURE")
            nsdlEsignIntent.putExtra("msg", kycViewModel.esignEvent?.xml)
            nsdlEsignIntent.putExtra("env", env)
            nsdlEsignIntent.putExtra("returnUrl", "com.torvenor.in.esign2sdk")
            nsdlEsignLauncher.launch(nsdlEsignIntent)
        } catch (e: Exception) {
            Toast.makeText(
                requireContext(), TorvenorErrorCode.ESP_APP_NOT_INSTALLED.message, Toast.LENGTH_SHORT
            ).show()
            close(
                TorvenorConstants.RESPONSE_CODE_FAIL,
                TorvenorErrorCode.ESP_APP_NOT_INSTALLED.message,
                TorvenorErrorCode.ESP_APP_NOT_INSTALLED.errorCode,
                viewModel.getUrl(torvenorViewModel, requireContext())
            )
        }
    }

    /**
     * Returns null when the fragment has no context. API 33 and later use the ResolveInfoFlags
     * overload, which replaces the deprecated int-flag overload.
     */
    private fun queryActivities(intent: Intent): List<ResolveInfo>? {
        val pm = context?.packageManager ?: return null
        return if (Build.VERSION.SDK_INT >= 33) {
            pm.queryIntentActivities(intent, ResolveInfoFlags.of(0))
        } else {
            pm.queryIntentActivities(intent, 0)
        }
    }

    /**
     * getApplicationInfo and getPackageInfo throw NameNotFoundException for a package that is
     * missing; queryInstalledApps catches that and returns null for the whole list.
     */
    private fun buildAppInfo(packageName: String): InstalledPackage {
        val pkg = InstalledPackage()
        pkg.packageName = packageName

        val pm = context?.packageManager

        val appInfo = if (Build.VERSION.SDK_INT >= 33) {
            pm?.getApplicationInfo(
                packageName, PackageManager.ApplicationInfoFlags.of(0)
            )
        } else {
            pm?.getApplicationInfo(packageName, 0)
        }

        pkg.name = (appInfo?.let { pm?.getApplicationLabel(it) }).toString()

        val pkgInfo = if (Build.VERSION.SDK_INT >= 33) {
            pm?.getPackageInfo(packageName, PackageInfoFlags.of(0))
        } else {
            pm?.getPackageInfo(packageName, 0)
        }

        pkg.versionName = pkgInfo?.versionName.toString()
        // longVersionCode exists from API 28; older versions widen the int versionCode.
        pkg.versionCode =
            if (Build.VERSION.SDK_INT >= 28) {
                pkgInfo?.longVersionCode
            } else {
                @Suppress("DEPRECATION") (pkgInfo?.versionCode?.toLong())
            }

        return pkg
    }

    /**
     * WebView calls must run on the main thread, so delivery is posted to the main looper
     * whichever thread calls this.
     */
    private fun sendUpiResult(status: Boolean, message: String, statusCode: Int) {
        val json = JSONObject()
        json.put("status", status)
        json.put("message", message)
        json.put("statusCode", statusCode)
        Handler(Looper.getMainLooper()).post { notifyUpiFailure(json, statusCode, message) }
    }

    /**
     * Seeding events report their sdi as documentId, and all others report docId. With org.json,
     * putting a null value removes the key, so absent event fields are left out of the payload.
     */
    private fun sendEsignResult(response: String?) {
        val json = JSONObject()
        try {
            val event = kycViewModel.esignEvent
            if (event?.type == "seed") {
                json.put("documentId", event?.sdi)
                json.put("seeding", true)
            } else {
                json.put("documentId", event?.docId)
                json.put("seeding", false)
            }
            json.put("msg", response)
            json.put("identifier", torvenorViewModel.identifier)
            json.put("obj", event?.aadhaarId)
            json.put("txnId", event?.txnId)
            // The method is always sent as "FP", whatever the configured service mode.
            json.put("method", "FP")
            json.put("provider", event?.provider)
            val jsonString = json.toString()
            Handler(Looper.getMainLooper()).post { notifyEsignComplete(jsonString) }
        } catch (e: Exception) {

        }
    }

    /**
     * In production, OK either opens the face app's store listing, when the app is missing, or
     * starts signing, when it is present. In any other environment OK only closes the dialog.
     */
    private fun showDownloadRdServiceDialog() {
        rdDownloadDialog = MaterialAlertDialogBuilder(requireContext()).apply {
            setTitle(R.string.download_rd)
            setMessage(
                if (torvenorViewModel.config.environment == TorvenorEnvironment.PRODUCTION) {
                    R.string.rd_service_msg_prod
                } else {
                    R.string.rd_service_msg
                }
            )
            setPositiveButton("OK") { di, _ ->
                di.dismiss()
                if (torvenorViewModel.config.environment == TorvenorEnvironment.PRODUCTION) {
                    if (!isFacerdInstalled()) {
                        // Set before leaving for the store so that onResume, on return, knows to
                        // re-show the wait dialog and poll for the install.
                        kycViewModel.installPending = true
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=in.gov.uidai.facerd")
                                )
                            )
                            CoroutineScope(Dispatchers.Main).launch {
                                showInstallProgressDialog()
                            }

                        } catch (e: ActivityNotFoundException) {
                            // Reached when no app handles the market: scheme; the same listing is
                            // then opened as a web page.
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=in.gov.uidai.facerd")
                                )
                            )
                            CoroutineScope(Dispatchers.Main).launch {
                                showInstallProgressDialog()
                            }
                        }
                    } else {
                        launchNsdlEsign()
                    }
                }
            }
        }.show()
    }

    /**
     * Each call builds a new dialog and overwrites the field. Closing it by any means clears
     * installPending, so a later onResume neither re-shows the dialog nor starts a new poll.
     */
    private fun showInstallProgressDialog() {
        installProgressDialog = MaterialAlertDialogBuilder(requireContext()).apply {
            setView(R.layout.dialog_for_waiting)
        }.create().apply {
            setOnDismissListener {
                kycViewModel.installPending = false
            }
            show()
        }
    }

    /**
     * The e-sign bridge is registered only for OTP, FP, IRIS and FACE modes; the Android and
     * state-change bridges are always registered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("TAG", "onCreate: signFag")
        super.onCreate(savedInstanceState)
        viewModel.cancelMessage = R.string.esign_cancel_message
        viewModel.jsInterfaces.add(JSInterface("androidListener", AndroidListener(this)))
        if (torvenorViewModel.config.serviceMode == TorvenorServiceMode.OTP || torvenorViewModel.config.serviceMode == TorvenorServiceMode.FP || torvenorViewModel.config.serviceMode == TorvenorServiceMode.IRIS || torvenorViewModel.config.serviceMode == TorvenorServiceMode.FACE) {
            viewModel.jsInterfaces.add(JSInterface("androidEsignListener", EsignListener(this)))
        }
        viewModel.jsInterfaces.add(
            JSInterface(
                "androidStateChangeListener", StateChangeListener(kycViewModel, torvenorViewModel.currentState)
            )
        )
    }

    /**
     * super.close runs before the bundle is built. For example, the message "Signing cancelled" is
     * not JSON and is passed on unchanged, while {"npci_txn_id":"X"} is replaced by
     * "Authentication Success" and also adds npci_txn_id "X".
     */
    override fun close(
        responseCode: Int,
        message: String,
        errorCode: Int,
        failingUrl: String?
    ) {
        super.close(responseCode, message, errorCode, failingUrl)
        // Null when there is no esignState or no last state.
        val screen = kycViewModel.esignState?.lastState?.screen
        val bundle = bundleOf(
            "message" to message,
            "response_code" to responseCode,
            "screen_name" to screen,
            "esign_state" to kycViewModel.esignState,
            "error_code" to errorCode,
            "failing_url" to failingUrl
        )

        // Parses only to test validity; an empty string or plain text throws JSONException and
        // counts as invalid.
        val isValid = try {
            JSONObject(message)
            true
        } catch (e: JSONException) {
            false
        }

        if (isValid) {
            try {
                val json = JSONObject(message)
                if (json.has("npci_txn_id")) bundle.putString(
                    "npci_txn_id", json.getString("npci_txn_id")
                )
                bundle.putString("message", "Authentication Success")
            } catch (e: JSONException) {
            }
        } else {
            bundle.putString("message", message)
        }

        // The result is set on the activity's fragment manager under "torvenor_result", after
        // super.close has already run.
        requireActivity().supportFragmentManager.setFragmentResult(TorvenorConstants.TORVENOR_RESULT, bundle)

    }

    /**
     * Stores the event first because launchNsdlEsign, the CVL branch and sendEsignResult all read
     * it from the view model. "cvl" goes to the library ESignActivity, and "NSDL_V2", any other
     * value or null all take the same NSDL path.
     */
    override fun onEsignEvent(
        txnId: String?,
        docId: String?,
        xml: String?,
        aadhaarId: String?,
        type: String?,
        sdi: String?,
        provider: String?
    ) {
        kycViewModel.esignEvent = EsignEvent(
            txnId, docId, xml, aadhaarId, type, sdi, provider
        )
        Log.d("TorvenorTest", "onEsignEvent $provider")
        if (provider == "NSDL_V2") {
            Log.d("TAG", "onEsignEvent283: ${kycViewModel.esignEvent?.type}")
            // In FACE mode without the face app installed, the install prompt comes first, and
            // signing starts after the install, from the dialog or the polling loop.
            if (torvenorViewModel.config.serviceMode == TorvenorServiceMode.FACE && !isFacerdInstalled()) {
                // The dialog is built on the main dispatcher because dialogs must be created on
                // the UI thread.
                CoroutineScope(Dispatchers.Main).launch {
                    showDownloadRdServiceDialog()
                }
            } else {
                launchNsdlEsign()
            }
        } else if (provider == "cvl") {
            Log.d("TAG", "onEsignEvent294: ${kycViewModel.esignEvent?.type}")
            try {
                // This provider uses "UAT" outside production, while the NSDL path uses "PREPROD".
                val env =
                    if (torvenorViewModel.config.environment == TorvenorEnvironment.PRODUCTION) "PROD" else "UAT"
                val eSignApiParams = ESignLibApiParams()
                // A missing XML becomes an empty string instead of null.
                eSignApiParams.setRequestXML(kycViewModel.esignEvent?.xml ?: "")
                eSignApiParams.setEnvironment(env)
                val intent = Intent(requireContext(), ESignActivity::class.java)
                    .putExtra("API_PARAMS", eSignApiParams)
                esignActivityLauncher.launch(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    requireContext(), TorvenorErrorCode.ESP_APP_NOT_INSTALLED.message, Toast.LENGTH_SHORT
                ).show()
                close(
                    TorvenorConstants.RESPONSE_CODE_FAIL,
                    TorvenorErrorCode.ESP_APP_NOT_INSTALLED.message,
                    TorvenorErrorCode.ESP_APP_NOT_INSTALLED.errorCode,
                    viewModel.getUrl(torvenorViewModel, requireContext())
                )
            }
        } else {
            if (torvenorViewModel.config.serviceMode == TorvenorServiceMode.FACE && !isFacerdInstalled()) {
                CoroutineScope(Dispatchers.Main).launch {
                    showDownloadRdServiceDialog()
                }
            } else {
                launchNsdlEsign()
            }
        }
    }

    /**
     * The intent is limited to the given package, and the launch happens only if an activity in
     * that package resolves the URL; otherwise failure 1101 is reported without leaving the
     * screen.
     */
    override fun launchUpiIntent(packageName: String, intentUrl: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(intentUrl)
        intent.setPackage(packageName)
        if (intent.resolveActivity(requireContext().packageManager) != null) {
            upiLauncher.launch(intent)
        } else {
            sendUpiResult(
                false,
                "UPI app not install in phone",
                1101
            )
        }
    }

    /**
     * Returns a JSON array text of apps that can open the URL. Any exception, including one from
     * buildAppInfo, makes the whole result null instead of a partial list.
     */
    override fun queryInstalledApps(intentUrl: String): String? {
        try {
            val apps = linkedSetOf<InstalledPackage>()
            val intent = Intent(
                Intent.ACTION_VIEW, Uri.parse(intentUrl)
            )

            // FLAG_ACTIVITY_REQUIRE_NON_BROWSER exists only from API 30, so it is set only there.
            if (Build.VERSION.SDK_INT >= 30) {
                intent.flags = Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
            }

            val activities = queryActivities(intent)
            activities?.forEach {
                val packageName = it.activityInfo.packageName
                apps.add(buildAppInfo(packageName))
            }

            // For mandate URLs, each known UPI package is also probed by setting it on the same
            // intent. These matches are added to the same insertion-ordered set after the general
            // matches.
            if (intentUrl.contains("upi://mandate")) {
                val upiPackages = InstalledPackage.getUpiPackageNames()
                upiPackages.forEach { pkg ->
                    intent.setPackage(pkg)
                    queryActivities(intent)?.forEach {
                        apps.add(buildAppInfo(it.activityInfo.packageName))
                    }
                }
            }
            return apps.toJsonArray().toString()
        } catch (e: Exception) {

        }

        return null
    }

    /**
     * Dismissing the dialogs before destruction keeps them from outliving the fragment's window.
     */
    override fun onDestroy() {
        installProgressDialog?.dismiss()
        rdDownloadDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * The flag set before leaving for the store makes this re-show the wait dialog if one exists
     * but is hidden. It also polls every 3000 ms for the face app, in FACE mode only, in one loop
     * however often the screen resumes; signing starts on the main thread.
     */
    override fun onResume() {
        super.onResume()
        if (kycViewModel.installPending) {
            // Nothing is re-shown when no wait dialog was ever created.
            installProgressDialog?.let {
                if (!it.isShowing) {
                    it.dismiss()
                    CoroutineScope(Dispatchers.Main).launch {
                        showInstallProgressDialog()
                    }
                }
            }
            // Runs in lifecycleScope, so the loop is cancelled when the fragment is destroyed,
            // even if the app never appears.
            if (faceAppPollJob?.isActive != true) faceAppPollJob = lifecycleScope.launch(Dispatchers.IO) {
                if (torvenorViewModel.config.serviceMode == TorvenorServiceMode.FACE) {
                    while (!isFacerdInstalled()) {
                        delay(3000)
                    }
                    kycViewModel.installPending = false
                    withContext(Dispatchers.Main) {
                        // Signing starts only if the wait dialog is still showing, meaning the
                        // user did not close it first. The dismiss that follows clears
                        // installPending again through the dialog's listener.
                        if (installProgressDialog?.isShowing == true) launchNsdlEsign()
                        installProgressDialog?.dismiss()
                    }
                }
            }
        }
    }

    /**
     * A null errorCode maps to 1001, otherwise -1000; the same code is used as both response and error
     * code. An event without data closes with an empty message.
     */
    override fun onEvent(txnId: String?, data: String?, errorCode: String?) {
        print("***************onEsignResponse********** data $data txnId $txnId")
        val code = if (errorCode == null) TorvenorConstants.RESPONSE_CODE_SUCCESS else TorvenorConstants.RESPONSE_CODE_CANCEL
        // The data goes to close as the message, so JSON data there is replaced by "Authentication
        // Success", and any npci_txn_id in it is copied into the result bundle.
        close(
            code,
            data.orEmpty(),
            code,
            viewModel.getUrl(torvenorViewModel, requireContext())
        )
    }
}
