/*
 * Holds one signing activity's outcome as mutable fields, which Torvenor.onActivityResult fills
 * before handing it to onTorvenorSuccess or onTorvenorFailure.
 */
package `in`.torvenor.sdk.esign

import androidx.annotation.Keep
import `in`.torvenor.sdk.esign.model.EsignState

/**
 * Every field is nullable and is filled only by Torvenor.onActivityResult.
 */
@Keep
class TorvenorResponse {
    var documentId : String? = null
    var screen:String? = null
    var message : String? = null
    var code : Int? = null
    /**
     * Read from the "error_code" extra, defaulting to the raw result code, and set to
     * RESPONSE_CODE_FAIL when no data came back.
     */
    var errorCode : Int? = null
    var txnId : String? = null
    var npciTxnId : String? = null
    var esignState : EsignState? = null
    var failingUrl : String? = null
    var stackTrace: String? = null

    override fun toString(): String {
        return "TorvenorResponse(documentId=$documentId, screen=$screen, message=$message, code=$code, errorCode=$errorCode, txnId=$txnId, npciTxnId=$npciTxnId, esignState=$esignState, failingUrl=$failingUrl, stackTrace=$stackTrace)"
    }


}
