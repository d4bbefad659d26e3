/*
 * Updates the connectivity banner from the flag: it sets the back-online or no-internet text and a
 * green or red background, and hides the banner when online.
 */
package `in`.torvenor.sdk.gateway.ui

import android.view.View
import androidx.core.content.ContextCompat
import androidx.databinding.ObservableBoolean
import `in`.torvenor.sdk.gateway.R

internal fun WebviewFragment.onInternetChanged(newValue: ObservableBoolean) {
    binding?.internetText?.text =
        if (newValue.get()) getString(R.string.back_online) else getString(R.string.no_internet_connection)
    binding?.internetView?.setBackgroundColor(
        ContextCompat.getColor(
            requireContext(),
            if (newValue.get()) R.color.green else R.color.red
        )
    )
    // Because the banner is hidden when online, the green colour and back-online text set above
    // are not shown here.
    binding?.internetView?.visibility = if (newValue.get()) View.GONE else View.VISIBLE
}
