/*
 * Serializable theme values; color resources default to 0, and hex, font family, URL and format
 * default to empty strings.
 */
package `in`.torvenor.sdk.gateway.model

import androidx.annotation.ColorRes
import androidx.annotation.Keep
import java.io.Serializable

@Keep
class TorvenorTheme : Serializable {
    @ColorRes
    var primaryColor = 0

    @ColorRes
    var secondaryColor = 0
    var primaryColorHex = ""
    var secondaryColorHex = ""
    var fontFamily = ""
    var fontUrl = ""
    var fontFormat = ""
}
