/*
 * Turns the text a UPI app returns into a UpiResponse that carries only its TransactionStatus, and
 * reads and drops every other field.
 */
package `in`.torvenor.sdk.esign.upiflow

import androidx.annotation.Keep

/**
 * The outcome a UPI app reports in its "response" extra, as `key=value` pairs joined by `&`, for
 * example `txnId=T1&responseCode=00&Status=SUCCESS&txnRef=R1`.
 */
@Keep
object UpiResponseParser {

    /**
     * Keys are matched without regard to case. Throws IllegalArgumentException when the text has
     * no Status, or one that is not a [TransactionStatus].
     */
    fun parse(response: String): UpiResponse {
        val fields = response.split("&").associate {
            // A pair without "=" becomes a key with an empty value. When a key repeats, the later
            // pair wins, so "Status=FAILURE&status=SUCCESS" gives SUCCESS.
            it.substringBefore("=").trim().lowercase() to it.substringAfter("=", "").trim()
        }
        val status = fields["status"]
            ?: throw IllegalArgumentException("No Status in UPI response: $response")
        // The value is upper-cased before valueOf, so "failure" maps to FAILURE.
        return UpiResponse(TransactionStatus.valueOf(status.uppercase()))
    }
}

@Keep
class UpiResponse(val transactionStatus: TransactionStatus)

/**
 * SUCCESS stands second: EsignFragment reads ordinal 1 as a created mandate.
 */
@Keep
enum class TransactionStatus {
    FAILURE,
    SUCCESS,
    SUBMITTED
}
