/*
 * Returns the host activity's ViewModelStore, throwing if the fragment is detached.
 */
package `in`.torvenor.sdk.gateway.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

fun Fragment.activityViewModelStore(): ViewModelStore = requireActivity().viewModelStore
