/*
 * Parses a state JSON string into six string fields. Each field keeps its placeholder default when
 * its key is missing or the string cannot be parsed as JSON. For example, {"screen":"otp"} gives
 * screen "otp", and every other field keeps its default.
 */
package `in`.torvenor.sdk.esign.model

import androidx.annotation.Keep
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

@Keep
class TorvenorEsignStateObject(stateResponse: String?) : Serializable {
    var screen = "Not available"
    var stateCode = "Not available"
    var errorCode = "Not available"
    var message = "An error occured"
    var step = "N/A"
    var optionalOrMandatory = "Not available"

    init {
        try {
            // Malformed JSON throws here, before any field is assigned, so all defaults remain.
            val jsonObject = JSONObject(stateResponse)
            if (jsonObject.has("screen")) {
                screen = jsonObject.getString("screen")
            }
            if (jsonObject.has("state_code")) {
                stateCode = jsonObject.getString("state_code")
            }
            if (jsonObject.has("error_code")) {
                errorCode = jsonObject.getString("error_code")
            }
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message")
            }
            if (jsonObject.has("step")) {
                step = jsonObject.getString("step")
            }
            // This key is read in camelCase, unlike the snake_case keys above.
            if (jsonObject.has("optionalOrMandatory")) {
                optionalOrMandatory = jsonObject.getString("optionalOrMandatory")
            }
        } catch (e: JSONException) {
            // Keep the defaults on malformed input
        }
    }
}
