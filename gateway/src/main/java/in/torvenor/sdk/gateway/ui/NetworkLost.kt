/*
 * Handles a lost network after a two-second wait. If still offline, it marks internet as
 * unavailable, stops the refresh spinner and disables pull-to-refresh.
 */
package `in`.torvenor.sdk.gateway.ui

import android.view.View
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import kotlinx.coroutines.delay

internal suspend fun WebviewFragment.onNetworkLost() {
    // Short drops that recover within two seconds leave the UI unchanged.
    delay(2000)
    if (!isConnected()) {
        viewModel.internet.set(false)
        binding?.swipeRefreshContainer?.isRefreshing = false
        val errorScreenMainLayout = binding?.errorScreen?.errorScreenMain
        // A host-lookup error is shown only for a load in progress whose error screen is hidden.
        if (viewModel.loading.get() && errorScreenMainLayout?.visibility == View.GONE)
            showWebViewError(
                ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED"
            )
        binding?.swipeRefreshContainer?.isEnabled = false
    }
}
