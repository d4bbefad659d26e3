/*
 * Serializable settings holder with defaults PRODUCTION, OTP and WORKFLOW and nullable extras;
 * theme and otherParams are Serializable too, which Java serialization needs in order to write a
 * non-null nested value.
 */
package `in`.torvenor.sdk.gateway.model

import androidx.annotation.Keep
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.enums.KycMode
import java.io.Serializable

@Keep
class TorvenorConfig : Serializable {
    var logo: String? = null
    var environment = TorvenorEnvironment.PRODUCTION
    var theme: TorvenorTheme? = null
    var serviceMode = TorvenorServiceMode.OTP
    var kycMode = KycMode.WORKFLOW
    var otherParams: OtherParams? = null
    var faqButton: Int? = null
    var closeButton: Int? = null
}
