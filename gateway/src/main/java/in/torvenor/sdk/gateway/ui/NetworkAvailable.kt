/*
 * Runs when the network comes back and marks internet as available. If the error screen is
 * showing, it first hides it and shows the web view again.
 */
package `in`.torvenor.sdk.gateway.ui

import android.view.View

internal fun WebviewFragment.onNetworkAvailable() {
    if (binding?.errorScreen?.errorScreenMain?.visibility == View.VISIBLE) {
        // The bound URL is reset to a blank page before the error screen is dismissed.
        viewModel.url.set("about:blank")
        binding?.webView?.visibility = View.VISIBLE
        binding?.errorScreen?.errorScreenMain?.visibility = View.GONE
    }
    viewModel.internet.set(true)
    // Pull-to-refresh is only allowed while no page content is attached
    binding?.swipeRefreshContainer?.isEnabled = (binding?.webViewLayout?.childCount ?: 0) == 0
}
