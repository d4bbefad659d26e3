/*
 * Holds per-session strings, a config, a navigation graph id and an observable current state, plus
 * a helper that turns a colour resource into a hex string.
 */
package `in`.torvenor.sdk.gateway.viewmodel

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.NavigationRes
import androidx.core.content.ContextCompat
import androidx.databinding.ObservableField
import androidx.lifecycle.ViewModel
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import java.io.Serializable
import java.util.HashMap

@Keep
open class TorvenorViewModel : ViewModel() {
    var txnId: String? = null
    var aarVersion = "4.0.13"
    var additionalData: HashMap<String, String>? = null
    var tokenId: String? = null
    var mode:String?=null
    /**
     * Null until TorvenorActivity reads them, so a crash report can still be sent without them.
     */
    var identifier: String? = null
    var documentId: String? = null
    /**
     * Throws if read before it is assigned.
     */
    lateinit var config: TorvenorConfig
    @NavigationRes
    var navigationGraph: Int = 0
    val currentState = ObservableField<Serializable>()

    /**
     * Builds "#" plus the hex of the resolved ARGB int with alpha first, e.g. 0xFF000000 gives
     * "#ff000000"; any exception, such as a missing resource id, returns the fixed fallback
     * string.
     */
    fun getColorObject(context: Context, intColor:Int): String {
        return try {
            "#"+ Integer.toHexString(ContextCompat.getColor(context, intColor))
        } catch (exception: Exception) {
            "#3F51B5"
        }
    }
}
