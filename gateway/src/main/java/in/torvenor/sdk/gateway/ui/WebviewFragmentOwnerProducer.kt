/*
 * Wraps an owner-producing lambda as is, calling it again on every invoke with no caching.
 */
package `in`.torvenor.sdk.gateway.ui

import androidx.lifecycle.ViewModelStoreOwner

internal class WebviewFragmentOwnerProducer (
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer()
    }
}
