/*
 * Parses an event payload object: type as a string, error through FunnelEventErrorPayload, and
 * each entry of the data object copied into the data map.
 */
package `in`.torvenor.sdk.gateway.event.model

import androidx.annotation.Keep
import org.json.JSONObject

@Keep
class FunnelEventPayload(val jsonObject: JSONObject) {

    var type: String? = null
    var error: FunnelEventErrorPayload? = null
    var data: HashMap<String, Any> = HashMap()

    init {
        if (jsonObject.has("type")) {
            type = jsonObject.getString("type")
        }
        if (jsonObject.has("error")) {
            val errorObject = jsonObject.getJSONObject("error")
            error = FunnelEventErrorPayload(errorObject)
        }
        if (jsonObject.has("data")) {
            val dataObject = jsonObject.getJSONObject("data")
            val iterator = dataObject.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                // Values keep their org.json form, so nested objects stay JSONObject and a JSON
                // null stays JSONObject.NULL.
                data.put(key, dataObject.get(key))
            }
        }
    }
}
