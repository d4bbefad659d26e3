/*
 * Applies a page-load progress value to the bar. At 100 or more, it ends refreshing, clears the
 * loading message and cancels the timeout.
 */
package `in`.torvenor.sdk.gateway.ui

import android.view.View

internal fun WebviewFragment.onProgressChanged(value: Int) {

    binding?.progressBar?.progress = value
    binding?.progressBar?.visibility =
        if (value < 100) View.VISIBLE else View.GONE
    if (value >= 100) {
        binding?.swipeRefreshContainer?.isRefreshing = false
        binding?.swipeRefreshContainer?.isEnabled = false
        binding?.progressBarLayout?.visibility = View.GONE
        binding?.loadingMsgTxtV?.text = ""

        timeout?.cancel()
    } else {
        // Below 100, the layout's visibility follows isTorvenorPage().
        binding?.progressBarLayout?.visibility = if (isTorvenorPage()) View.VISIBLE else View.GONE
    }
}
