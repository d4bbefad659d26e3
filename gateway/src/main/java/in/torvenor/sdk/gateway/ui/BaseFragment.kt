package `in`.torvenor.sdk.gateway.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.Keep
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
open class BaseFragment(@LayoutRes contentLayoutId: Int) : Fragment(contentLayoutId){

    var hasInitializedRootView = false
    private var rootView: View? = null //this view will be inflated only the first time then will be reused.

    /**
     * Returns the same View on every onCreateView. If the inflater is null on the first call,
     * rootView stays null and the next call tries to inflate again.
     */
    fun getPersistentView(inflater: LayoutInflater?, container: ViewGroup?, layout: Int): View? {
        if (rootView == null) {

            /* Inflate the layout for this fragment when the fragment is created for the very first time and reuse this
            *  for next onCreateView callbacks*/
            rootView = inflater?.inflate(layout, container, false)
        } else {
            /* Do not inflate the layout again and return the previously created view.
            *  The view may still be attached to its old parent, so detach it before it is reused.*/
            val parent = rootView?.parent as? ViewGroup
            // Adding a view that still has a parent throws IllegalStateException.
            parent?.removeView(rootView)
        }
        return rootView

    }
}
