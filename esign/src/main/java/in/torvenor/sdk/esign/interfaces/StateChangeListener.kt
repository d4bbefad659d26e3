/*
 * Takes state JSON from the page and records it in two ways. It first wraps the raw string in a
 * TorvenorEsignStateObject stored in the shared ObservableField, then parses it again into an
 * EsignState assigned to the view model. Because the field is set before parsing, observers see
 * the new state even when the later parse fails. Missing keys become empty strings or false, and
 * any exception leaves viewModel.esignState as it was.
 */
package `in`.torvenor.sdk.esign.interfaces

import android.webkit.JavascriptInterface
import androidx.annotation.Keep
import androidx.databinding.ObservableField
import `in`.torvenor.sdk.esign.model.EsignState
import `in`.torvenor.sdk.esign.model.LastState
import `in`.torvenor.sdk.esign.model.SuccessResult
import `in`.torvenor.sdk.esign.model.TorvenorEsignStateObject
import `in`.torvenor.sdk.kyc.workflow.viewmodel.KycWorkflowViewModel
import org.json.JSONObject
import java.io.Serializable

@Keep
class StateChangeListener(
    val viewModel: KycWorkflowViewModel,
    private val currentState: ObservableField<Serializable>
) {

    @JavascriptInterface
    fun sendCurrentState(stateObject: String) {
        // The toolbar clicks hand this on to the host as the state last reported.
        currentState.set(TorvenorEsignStateObject(stateObject))
        try {
            val responseObject = JSONObject(stateObject)
            var lastState: LastState? = null
            // Without last_state, lastState stays null, but esignState is still replaced using the
            // top-level ids.
            if (responseObject.has("last_state")) {
                val jsonObject = responseObject.getJSONObject("last_state")
                val screen =
                    if (jsonObject.has("screen")) jsonObject.getString("screen") else ""
                val state =
                    if (jsonObject.has("state")) jsonObject.getString("state") else ""

                lastState = LastState(screen, state).apply {
                    // Missing success and message become false and an empty string, so after this
                    // parse they are never left at LastState's null defaults.
                    success = if (jsonObject.has("success")) jsonObject.getBoolean("success") else false
                    message = if (jsonObject.has("message")) jsonObject.getString("message") else ""
                    errorCode = if (jsonObject.has("error_code")) jsonObject.getString("error_code") else ""
                    // An absent or non-object result leaves result null; a non-object throws and
                    // is swallowed, so esignState is not updated.
                    if (jsonObject.has("result")) {
                        val result = jsonObject.getJSONObject("result")

                        val txnId =
                            if (result.has("txn_id")) result.getString("txn_id") else ""
                        val torvenorDocId =
                            if (result.has("torvenor_doc_id")) result.getString("torvenor_doc_id") else ""
                        val message =
                            if (result.has("message")) result.getString("message") else ""

                        // This message belongs to the result object and is separate from
                        // last_state's own message.
                        this.result = SuccessResult(txnId, torvenorDocId, message)
                    }
                }
            }

            // For example, {"txn_id":"t1"} gives EsignState("t1", "", null).
            val txnId = if (responseObject.has("txn_id")) responseObject.getString("txn_id") else ""
            val torvenorDocId = if (responseObject.has("torvenor_doc_id")) responseObject.getString("torvenor_doc_id") else ""

            // The whole previous EsignState is replaced, not merged.
            viewModel.esignState = EsignState(txnId, torvenorDocId, lastState)
        } catch (ex: Exception) {
            // Malformed state payloads are ignored
        }
    }
}
