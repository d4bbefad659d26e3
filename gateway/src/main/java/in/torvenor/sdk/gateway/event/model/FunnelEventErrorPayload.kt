/*
 * Reads optional code, message and description strings from a JSON error object; an absent key
 * leaves its field null, and getString turns a present non-string value into text.
 */
package `in`.torvenor.sdk.gateway.event.model

import androidx.annotation.Keep
import org.json.JSONObject

@Keep
class FunnelEventErrorPayload(val jsonObject: JSONObject) {

    var code: String? = null
    var message: String? = null
    var description: String? = null

    init {
        if (jsonObject.has("code")) {
            code = jsonObject.getString("code")
        }
        if (jsonObject.has("message")) {
            message = jsonObject.getString("message")
        }
        if (jsonObject.has("description")) {
            description = jsonObject.getString("description")
        }
    }
}
