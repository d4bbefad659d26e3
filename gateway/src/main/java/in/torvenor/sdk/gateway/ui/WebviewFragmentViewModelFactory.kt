/*
 * Singleton supplier that always returns WebViewModel.Factory, whatever owner or extras are in
 * use.
 */
package `in`.torvenor.sdk.gateway.ui

import androidx.lifecycle.ViewModelProvider
import `in`.torvenor.sdk.gateway.viewmodel.WebViewModel

internal object WebviewFragmentViewModelFactory : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return WebViewModel.Factory
    }
}
