/*
 * A plain ViewModel with three mutable fields and a factory that builds it with no arguments.
 * Nothing here reacts to changes, so readers see only what callers last wrote.
 */
package `in`.torvenor.sdk.kyc.workflow.viewmodel

import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import `in`.torvenor.sdk.esign.model.EsignEvent
import `in`.torvenor.sdk.esign.model.EsignState

/**
 * Holds the eSign flow's state for EsignFragment: the last provider event, the state the page
 * reported, and whether the face app install is awaited.
 */
@Keep
open class KycWorkflowViewModel : ViewModel() {

    companion object {
        /**
         * Every instance made through this factory starts with a null event, a null state and
         * installPending false.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory { initializer { KycWorkflowViewModel() } }
    }

    var esignEvent: EsignEvent? = null
    var esignState: EsignState? = null
    var installPending = false
}
