/*
 * Passes one JavaScript call carrying the seven eSign result fields to the EsignEventCallback,
 * unchanged and in the same order. The callback can be replaced later because the field is a var.
 */
package `in`.torvenor.sdk.esign.interfaces

import android.webkit.JavascriptInterface
import androidx.annotation.Keep

@Keep
class EsignListener(var listener: EsignEventCallback) {

    interface EsignEventCallback {
        fun onEsignEvent(txnId: String?, docId: String?, xml: String?, aadhaarId: String?, type: String?, sdi: String?, provider: String?)
    }

    @JavascriptInterface
    fun sendEsignEvent(txnId: String?, docId: String?, xml: String?, aadhaarId: String?, type: String?, sdi: String?, provider: String?) {
        listener.onEsignEvent(txnId, docId, xml, aadhaarId, type, sdi, provider)
    }
}
