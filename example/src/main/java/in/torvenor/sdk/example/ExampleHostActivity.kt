/*
 * Plays the host app's part in a signing session. onCreate configures the SDK for the sandbox and
 * starts a session from two intent extras. The activity is also passed to init and implements
 * TorvenorResponseListener, whose three callbacks only print what reaches them.
 */
package `in`.torvenor.sdk.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import `in`.torvenor.sdk.esign.Torvenor
import `in`.torvenor.sdk.esign.TorvenorResponse
import `in`.torvenor.sdk.esign.TorvenorResponseListener
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.model.TorvenorConfig

/**
 * A host app as it integrates the SDK: init in onCreate, start with the document id and
 * identifier it was given, and print what comes back.
 */
class ExampleHostActivity : ComponentActivity(), TorvenorResponseListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val torvenor = Torvenor()
        // Only environment is set here, so every other TorvenorConfig field keeps its constructor
        // default.
        torvenor.init(this, TorvenorConfig().apply { environment = TorvenorEnvironment.SANDBOX })
        // The !! make a launch without the document_id or identifier extra throw a
        // NullPointerException before start runs.
        torvenor.start(intent.getStringExtra("document_id")!!, intent.getStringExtra("identifier")!!)
    }

    override fun onTorvenorSuccess(torvenorResponse: TorvenorResponse) {
        println("Success: $torvenorResponse")
    }

    override fun onTorvenorFailure(torvenorResponse: TorvenorResponse) {
        println("Failure: $torvenorResponse")
    }

    override fun onGatewayEvent(gatewayEvent: GatewayEvent) {
        println("Gateway event: ${gatewayEvent.jsonObject}")
    }
}
