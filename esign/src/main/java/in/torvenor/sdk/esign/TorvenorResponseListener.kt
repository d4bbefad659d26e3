package `in`.torvenor.sdk.esign

import androidx.annotation.Keep
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent

/**
 * Interface implemented by activity that called gateway sdk.
 */
@Keep
interface TorvenorResponseListener {
    /**
     * Called on torvenor success response containing document id, status code (1001),
     * -txnId which holds the torvenor transaction identifier, error code
     */
    fun onTorvenorSuccess(torvenorResponse: TorvenorResponse)
    /**
     * Called on torvenor failure response containing error description and error code.
     */
    fun onTorvenorFailure(torvenorResponse: TorvenorResponse)
    /**
     * Called on torvenor gateway sdk event.
     */
    fun onGatewayEvent(gatewayEvent: GatewayEvent)
}
