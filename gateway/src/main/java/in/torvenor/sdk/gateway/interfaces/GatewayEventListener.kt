/*
 * Bridges page JavaScript to Kotlin: sendEvent, exposed through @JavascriptInterface, passes the
 * raw event string unchanged to the EventListener.
 */
package `in`.torvenor.sdk.gateway.interfaces

import android.webkit.JavascriptInterface
import androidx.annotation.Keep

@Keep
class GatewayEventListener(val eventListener: EventListener) {

    @JavascriptInterface
    fun sendEvent(gatewayEventString: String){
        eventListener.onEvent(gatewayEventString)
    }

    interface EventListener{
        fun onEvent(gatewayEvent: String)
    }
}
