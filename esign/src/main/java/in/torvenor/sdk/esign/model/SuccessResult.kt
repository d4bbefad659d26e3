/*
 * Serializable transaction id, document id and message taken from a state result.
 */
package `in`.torvenor.sdk.esign.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class SuccessResult(
    val txnId: String,
    val docId: String,
    val message: String
) : Serializable
