/*
 * Serializable last screen and state, with outcome fields filled in after construction.
 */
package `in`.torvenor.sdk.esign.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class LastState(var screen: String, var state: String) : Serializable {
    var success: Boolean? = null
    var message: String? = null
    var errorCode: String? = null
    var result: SuccessResult? = null
}
