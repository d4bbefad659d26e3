/*
 * Serializable snapshot of the transaction id, document id and optional last state.
 */
package `in`.torvenor.sdk.esign.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class EsignState(
    val txnId: String,
    val docId: String,
    var lastState: LastState?
) : Serializable
