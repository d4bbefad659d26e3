package `in`.torvenor.sdk.gateway.model

import androidx.annotation.Keep
import java.io.Serializable

/**
 * Serializable because it is nested inside TorvenorConfig.
 */
@Keep
class OtherParams : Serializable {
    var whitelabelType: String? = null
}
