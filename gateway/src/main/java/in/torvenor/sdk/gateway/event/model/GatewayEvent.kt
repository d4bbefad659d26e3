/*
 * Builds the model from one event JSON object inside its constructor: five strings are copied when
 * their keys exist, and the payload object goes to FunnelEventPayload, which then parses its own
 * error and data.
 */
package `in`.torvenor.sdk.gateway.event.model

import androidx.annotation.Keep
import org.json.JSONObject

@Keep
class GatewayEvent(val jsonObject: JSONObject) {

    var documentId: String? = null
    var txnId: String? = null
    var entity: String? = null
    var identifier: String? = null
    var event: String? = null
    var payload: FunnelEventPayload? = null

    init {
        if (jsonObject.has("documentId")) {
            documentId = jsonObject.getString("documentId")
        }
        if (jsonObject.has("txnId")) {
            txnId = jsonObject.getString("txnId")
        }
        if (jsonObject.has("entity")) {
            entity = jsonObject.getString("entity")
        }
        if (jsonObject.has("identifier")) {
            identifier = jsonObject.getString("identifier")
        }
        if (jsonObject.has("event")) {
            event = jsonObject.getString("event")
        }

        if (jsonObject.has("payload")) {
            // getJSONObject throws JSONException if payload is present but is not an object, so
            // construction fails.
            val payloadObject = jsonObject.getJSONObject("payload")
            payload = FunnelEventPayload(payloadObject)
        }
    }
}
