/*
 * Puts the given text in the loading-message view when a binding exists.
 */
package `in`.torvenor.sdk.gateway.ui

internal fun WebviewFragment.setLoadingMessage(text: String) {
    binding?.loadingMsgTxtV?.text = text
}
