/*
 * Routes the broadcasts that Torvenor registers it for. An intent with a "data" string becomes a
 * GatewayEvent for the response listener. Otherwise, an "itemClick" of "faq" or "close" calls the
 * matching toolbar callback with the current state.
 */
package `in`.torvenor.sdk.esign

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import `in`.torvenor.sdk.esign.model.TorvenorEsignStateObject
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import org.json.JSONObject

class EsignEventReceiver(val torvenor: Torvenor) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        if (intent?.getStringExtra("data") != null) {
            // The weakly held activity or fragment listener wins; responseListener is used when
            // that reference is unset or cleared.
            val listener = torvenor.activityResponseListener?.get() ?: torvenor.responseListener
            listener?.onGatewayEvent(GatewayEvent(JSONObject(intent.getStringExtra("data")!!)))
        } else {

            // API 33 and above use the typed getter, while older versions cast the result.
            val currentState = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent?.getSerializableExtra("currentState", TorvenorEsignStateObject::class.java)
            } else {
                intent?.getSerializableExtra("currentState") as TorvenorEsignStateObject?
            }

            if (intent?.getStringExtra("itemClick") == "faq") {
                torvenor.additionalFunctionalInterfaces?.onFaqClick(currentState)
            }else if(intent?.getStringExtra("itemClick") == "close") {
                torvenor.additionalFunctionalInterfaces?.onCloseClick(currentState)
            }
        }
    }

}
