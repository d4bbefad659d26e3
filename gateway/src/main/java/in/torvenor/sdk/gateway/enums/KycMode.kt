package `in`.torvenor.sdk.gateway.enums

import androidx.annotation.Keep

/**
 * TorvenorConfig uses WORKFLOW as the default mode.
 */
@Keep
enum class KycMode {
    WORKFLOW,
    OKYC
}
