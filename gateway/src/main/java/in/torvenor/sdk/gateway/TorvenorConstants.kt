/*
 * Shared codes and keys: response codes used as activity result codes, the fragment-result key,
 * and broadcast action strings.
 */
package `in`.torvenor.sdk.gateway

import androidx.annotation.Keep

@Keep
object TorvenorConstants {
    const val RESPONSE_CODE_CANCEL = -1000
    const val RESPONSE_CODE_SUCCESS = 1001
    const val RESPONSE_CODE_FAIL = 1002
    const val RESPONSE_CODE_WEB_VIEW_CRASH = 1003
    const val RESPONSE_CODE_SDK_CRASH = 1004
    const val TORVENOR_RESULT = "torvenor_result"
    const val TOOLBAR_ITEM_CLICK = "toolbar_item_click"
    const val GATEWAY_EVENT = "in.torvenor.sdk.gateway.event"
}
