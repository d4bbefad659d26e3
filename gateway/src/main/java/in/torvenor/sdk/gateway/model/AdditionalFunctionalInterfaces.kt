/*
 * Callback pair for FAQ and close actions, each taking an optional T.
 */
package `in`.torvenor.sdk.gateway.model

import androidx.annotation.Keep

@Keep
interface AdditionalFunctionalInterfaces<T> {
    fun onFaqClick(t: T?)
    fun onCloseClick(t: T?)
}
