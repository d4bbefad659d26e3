package `in`.torvenor.sdk.esign

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import `in`.torvenor.sdk.esign.model.TorvenorEsignStateObject
import `in`.torvenor.sdk.esign.model.EsignState
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.TorvenorConstants
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.model.AdditionalFunctionalInterfaces
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.model.TorvenorException
import java.lang.ref.WeakReference

/**
 * For implementing response listener, use method init(activity: ComponentActivity, torvenorConfig: TorvenorConfig)  to initialize gateway sdk.
 * and override onTorvenorSuccess and onTorvenorFailure methods of TorvenorResponseListener.
 */
@Keep
class Torvenor : ActivityResultCallback<ActivityResult>{

    internal var documentId : String? = null
    internal var activityResponseListener : WeakReference<TorvenorResponseListener?>? = null
    var responseListener : TorvenorResponseListener? = null
    internal var activityLauncher: ActivityResultLauncher<Intent>? = null
    internal var intent: Intent? = null
    /**
     * The receiver keeps a strong reference to this instance while it is registered, so events can
     * still reach the listeners after the launching screen goes away.
     */
    private val eventBroadcastReceiver = EsignEventReceiver(this)
    internal var additionalFunctionalInterfaces : AdditionalFunctionalInterfaces<TorvenorEsignStateObject>? = null

    private fun createIntent(context: Context, torvenorConfig: TorvenorConfig) {
        intent = Intent(context, TorvenorActivity::class.java)
        intent?.putExtra("config", torvenorConfig)
        intent?.putExtra("aar_version", "4.0.9")
        intent?.putExtra("navigation_graph", R.navigation.esign)
        // Not exported, so only broadcasts from inside this app are delivered. Gateway events
        // arrive here as JSON in the "data" extra.
        ContextCompat.registerReceiver(
            context,
            eventBroadcastReceiver, IntentFilter(TorvenorConstants.GATEWAY_EVENT), ContextCompat.RECEIVER_NOT_EXPORTED
        )



        // This is the same receiver object with a second filter. One unregisterReceiver call
        // removes both filters.
        if (additionalFunctionalInterfaces != null) {
            ContextCompat.registerReceiver(
                context,
                eventBroadcastReceiver,
                IntentFilter(TorvenorConstants.TOOLBAR_ITEM_CLICK),
                ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    /**
     * Call this method to initialize Gateway SDK.
     * This method creates intent and registers activity callback.
     * Activity that called init must inherit from [TorvenorResponseListener], or [responseListener] must be set.
     * @param activity ComponentActivity to which response will be attached.
     * @param torvenorConfig configuration for gateway SDK.
     */
    fun init(activity: ComponentActivity, torvenorConfig: TorvenorConfig, additionalFunctionalInterfaces : AdditionalFunctionalInterfaces<TorvenorEsignStateObject>? = null) {
        // Must be assigned before createIntent, because createIntent reads it to decide whether to
        // register for toolbar clicks.
        this.additionalFunctionalInterfaces = additionalFunctionalInterfaces
        if (activity is TorvenorResponseListener) {
            // A weak reference lets the activity be collected. Once it is cleared, results fall
            // back to responseListener.
            activityResponseListener = WeakReference(activity)

        }
        createIntent(activity, torvenorConfig)
        // AndroidX requires this registration before the activity is STARTED, or it throws
        // IllegalStateException. Call init from onCreate or earlier.
        activityLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(), this
        )
    }

    /**
     * Call this method to initialize Gateway SDK.
     * This method creates intent and registers activity callback.
     *Fragment that called init must inherit from [TorvenorResponseListener], or [responseListener] must be set.
     * @param fragment fragment which launches the Torvenor activity
     * @param torvenorConfig configuration for gateway SDK.
     */
    fun init(fragment: Fragment, torvenorConfig: TorvenorConfig, additionalFunctionalInterfaces : AdditionalFunctionalInterfaces<TorvenorEsignStateObject>?) {
        this.additionalFunctionalInterfaces = additionalFunctionalInterfaces
        if (fragment is TorvenorResponseListener) {
            activityResponseListener = WeakReference(fragment)
        }
        // This throws IllegalStateException if the fragment is not attached. The receiver is
        // registered on the activity, while the result callback is bound to the fragment.
        val activity = fragment.requireActivity()
        createIntent(activity, torvenorConfig)
        activityLauncher = fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(), this
        )
    }

    /**
     * Call this method to initialize Gateway SDK.
     * This method creates intent and registers activity callback.
     * Activity that called init must inherit from [TorvenorResponseListener], or [responseListener] must be set.
     * @param activity ComponentActivity to which response will be attached.
     * @param torvenorConfig configuration for gateway SDK.
     */
    fun init(activity: ComponentActivity, torvenorConfig: TorvenorConfig) {
        if (activity is TorvenorResponseListener) {
            activityResponseListener = WeakReference(activity)
        }
        createIntent(activity, torvenorConfig)
        activityLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(), this
        )
    }

    /**
     * Call this method to initialize Gateway SDK.
     * This method creates intent and registers activity callback.
     *Fragment that called init must inherit from [TorvenorResponseListener], or [responseListener] must be set.
     * @param fragment fragment which launches the Torvenor activity
     * @param torvenorConfig configuration for gateway SDK.
     */
    fun init(fragment: Fragment, torvenorConfig: TorvenorConfig) {
        if (fragment is TorvenorResponseListener) {
            activityResponseListener = WeakReference(fragment)
        }
        val activity = fragment.requireActivity()
        createIntent(activity, torvenorConfig)
        activityLauncher = fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(), this
        )
    }

    /**
     * Call this method to set gateway config.
     * With this method we can change gateway config setup after initializing gateway SDK
     * @param torvenorConfig configuration for gateway SDK.
     */
    fun setConfig(torvenorConfig: TorvenorConfig) {
        // The new config replaces the "config" extra on the stored intent and applies from the
        // next start call.
        if (activityLauncher == null || intent == null) {
            throw TorvenorException(TorvenorErrorCode.INIT_NOT_CALLED)
        }
        intent?.putExtra("config", torvenorConfig)
    }

    /**
     * Call this method to start the Torvenor flow.
     *@param documentId document id received from create request.
     *@param identifier customer identifier. Mobile number or email id.
     */
    @Throws(TorvenorException::class)
    fun start(documentId: String, identifier: String) {
        start(documentId, identifier, null)
    }

    /**
     * Call this method to start the Torvenor flow.
     *@param documentId document id received from create request.
     *@param identifier customer identifier. Mobile number or email id.
     *@param tokenId optional token id passed to the Torvenor activity.
     */
    @Throws(TorvenorException::class)
    fun start(documentId: String, identifier: String, tokenId: String?) {
        start(documentId, identifier, tokenId, null)
    }

    /**
     * Call this method to start the Torvenor flow.
     *@param documentId document id received from create request.
     *@param identifier customer identifier. Mobile number or email id.
     *@param tokenId optional token id passed to the Torvenor activity.
     *@param additionalData additional data passed to the Torvenor activity.
     */
    @Throws(TorvenorException::class)
    fun start(
        documentId: String,
        identifier: String,
        tokenId: String?,
        additionalData: HashMap<String, String>?
    ) {
        // This is stored before the checks so onActivityResult can report it when the result
        // carries no data.
        this.documentId = documentId
        if (activityLauncher == null || intent == null) {
            throw TorvenorException(TorvenorErrorCode.INIT_NOT_CALLED)
        }
        // The weak reference may have been cleared since init, so the check is made at launch
        // time.
        val activityResponseListener = activityResponseListener?.get()
        if (activityResponseListener == null && responseListener == null) {
            throw TorvenorException(TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER)
        }

        intent?.putExtra("customer_identifier", identifier)
        intent?.putExtra("document_id", documentId)
        // The intent is reused, so every key is written again. A null tokenId or additionalData is
        // stored as null and replaces the previous call's value.
        intent?.putExtra("token_id", tokenId)
        intent?.putExtra("additional_data", additionalData)


        activityLauncher!!.launch(intent)


    }

    /**
     * This maps the activity result to a TorvenorResponse. Branching always uses the original
     * resultCode. For example, result 0 with no data produces code 1002 and "unknown error", then
     * takes the failure branch.
     */
    override fun onActivityResult(activityResult: ActivityResult) {
        val intent = activityResult.data
        val resultCode = activityResult.resultCode
        val torvenorResponse = TorvenorResponse()

        torvenorResponse.code = resultCode
        if (intent != null) {
            torvenorResponse.message = intent.getStringExtra("message")
            torvenorResponse.screen = intent.getStringExtra("screen_name") ?: "starting_torvenor"
            torvenorResponse.documentId = intent.getStringExtra("document_id")
            torvenorResponse.txnId = intent.getStringExtra("txn_id")
            torvenorResponse.npciTxnId = intent.getStringExtra("npci_txn_id")
            torvenorResponse.failingUrl = intent.getStringExtra("failing_url")
            // When the "error_code" extra is missing, this falls back to the result code. For
            // example, 1001 with no extra gives errorCode 1001.
            torvenorResponse.errorCode = intent.getIntExtra("error_code", resultCode)
            torvenorResponse.stackTrace = intent.getStringExtra("stack_trace")
            // API 33 added the typed overload. Older versions need the untyped call plus a cast.
            torvenorResponse.esignState = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra("esign_state", EsignState::class.java)
            } else {
                intent.getSerializableExtra("esign_state") as EsignState?
            }
        } else {
            torvenorResponse.documentId = documentId
            torvenorResponse.code = TorvenorConstants.RESPONSE_CODE_FAIL
            torvenorResponse.errorCode = TorvenorConstants.RESPONSE_CODE_FAIL
            torvenorResponse.message = "unknown error"
        }
        // use activityResponseListener if not null else responseListener
        val torvenorResponseListener = activityResponseListener?.get() ?: responseListener
        // If neither listener is available, the response is dropped.
        when {
            resultCode == TorvenorConstants.RESPONSE_CODE_SUCCESS -> {
                if (torvenorResponse.message == null) {
                    torvenorResponse.message = "Success"
                }
                torvenorResponseListener?.onTorvenorSuccess(torvenorResponse)
            }
            resultCode == TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode -> {
                // This overrides any "error_code" extra with the permissions code.
                torvenorResponse.errorCode = resultCode
                torvenorResponseListener?.onTorvenorFailure(torvenorResponse)
            }
            else -> {
                if (torvenorResponse.message == null) {
                    torvenorResponse.message = "Failure"
                }

                // Only the no-data path can reach here with a null screen.
                torvenorResponse.screen = torvenorResponse.screen?:"starting_torvenor"

                torvenorResponseListener?.onTorvenorFailure(torvenorResponse)
            }
        }

    }

    fun unRegisterEvent(context: Context) {
        // A null intent means createIntent never ran, so nothing was registered.
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered,
        // for example on a second call.
        if (intent != null) {
            try {
                context.unregisterReceiver(eventBroadcastReceiver)
            } catch (e : Exception) {
                // do nothing
            }
        }
    }
}
