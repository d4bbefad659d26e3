package `in`.torvenor.sdk.gateway.enums

import androidx.annotation.Keep

/**
 * TorvenorConfig uses OTP as the default mode.
 */
@Keep
enum class TorvenorServiceMode {
    OTP,
    FP,
    IRIS,
    FACE
}
