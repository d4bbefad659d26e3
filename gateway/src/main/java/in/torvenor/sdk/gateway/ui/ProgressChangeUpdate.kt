/*
 * Shows the progress-bar layout while the flag is true and removes it otherwise.
 */
package `in`.torvenor.sdk.gateway.ui

import android.view.View
import androidx.databinding.ObservableBoolean

internal fun WebviewFragment.onProgressChangeVisibility(value: ObservableBoolean) {
    binding?.progressBarLayout?.visibility =
        if (value.get()) View.VISIBLE else View.GONE
}
