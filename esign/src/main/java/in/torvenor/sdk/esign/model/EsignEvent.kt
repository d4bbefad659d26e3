/*
 * Mutable holder for the seven nullable fields of one eSign event.
 */
package `in`.torvenor.sdk.esign.model

import androidx.annotation.Keep

@Keep
class EsignEvent(var txnId: String?, var docId: String?, var xml: String?, var aadhaarId: String?, var type: String?, var sdi: String?, var provider: String?)
