/*
 * Test fixtures. HostActivity stands in for an app using the SDK and records every callback.
 * Session builds a HostActivity, calls start, then builds and sets up the activity named by the
 * launched Intent. Accessors reach into that activity for the EsignFragment, its WebView and the
 * registered JavaScript bridges, and deliverResult copies the activity's result back to the host.
 * Config and callbacks travel through HostActivity's companion, so a Session must set them before
 * the host is built.
 */
package `in`.torvenor.sdk.esign

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import `in`.torvenor.sdk.esign.model.TorvenorEsignStateObject
import `in`.torvenor.sdk.esign.ui.EsignFragment
import `in`.torvenor.sdk.gateway.R
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.model.AdditionalFunctionalInterfaces
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A host app that inits the SDK in onCreate and records what reaches it. */
class HostActivity : ComponentActivity(), TorvenorResponseListener {
    /**
     * Static because Robolectric builds the activity itself; onCreate reads whatever the last
     * Session put here.
     */
    companion object {
        var config = TorvenorConfig()
        var functional: AdditionalFunctionalInterfaces<TorvenorEsignStateObject>? = null
    }

    val torvenor = Torvenor()
    val successes = mutableListOf<TorvenorResponse>()
    val failures = mutableListOf<TorvenorResponse>()
    val events = mutableListOf<GatewayEvent>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        torvenor.init(this, config, functional)
    }

    override fun onTorvenorSuccess(torvenorResponse: TorvenorResponse) { successes += torvenorResponse }
    override fun onTorvenorFailure(torvenorResponse: TorvenorResponse) { failures += torvenorResponse }
    override fun onGatewayEvent(gatewayEvent: GatewayEvent) { events += gatewayEvent }
}

/**
 * Runs every task queued on the main looper now; tests call it after each step that posts work.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** One session as a host runs it: the host starts, the launched TorvenorActivity is started. */
class Session(
    config: TorvenorConfig = TorvenorConfig(),
    functional: AdditionalFunctionalInterfaces<TorvenorEsignStateObject>? = null,
    documentId: String = "DOC1",
    tokenId: String? = null,
    additionalData: HashMap<String, String>? = null
) {
    val host: HostActivity
    val launched: Intent
    val gatewayController: ActivityController<Activity>

    init {
        HostActivity.config = config
        HostActivity.functional = functional
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // Calls start after setup, so init has already run in onCreate. The launched Intent is
        // then taken from the host's started activities.
        host.torvenor.start(documentId, "ID1", tokenId, additionalData)
        launched = shadowOf(host).nextStartedActivityForResult.intent
        gatewayController = launch(launched)
        idle()
    }

    val gateway get() = gatewayController.get() as AppCompatActivity
    val torvenorViewModel get() = ViewModelProvider(gateway)[TorvenorViewModel::class.java]
    val fragment: EsignFragment
        get() = (gateway.supportFragmentManager.findFragmentById(R.id.nav_host_container) as NavHostFragment)
            .childFragmentManager.fragments.first() as EsignFragment
    val webView: WebView get() = fragment.binding!!.webView
    fun bridge(name: String): Any? = shadowOf(webView).getJavascriptInterface(name)

    /** Hands TorvenorActivity's result back to the host, as the system does when it finishes. */
    fun deliverResult() {
        // Uses whatever result code and Intent the gateway last set, so the gateway must already
        // have set them.
        val shadow = shadowOf(gateway)
        shadowOf(host).receiveResult(launched, shadow.resultCode, shadow.resultIntent)
        idle()
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun launch(intent: Intent): ActivityController<Activity> =
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }
}
