/*
 * Passes calls from JavaScript in a WebView to the host through the AndroidEventCallback given at
 * construction; each JavaScript-callable method forwards its arguments to one callback method.
 * Success and failure events both end up in onEvent, told apart only by whether errorCode is null.
 */
package `in`.torvenor.sdk.esign.interfaces

import android.webkit.JavascriptInterface
import androidx.annotation.Keep

@Keep
class AndroidListener(var androidEventListener: AndroidEventCallback) {

    interface AndroidEventCallback {
        fun onEvent(txnId: String?, data: String?, errorCode: String?)
        fun launchUpiIntent(packageName: String, intentUrl: String)
        fun queryInstalledApps(intentUrl: String): String?
    }

    @JavascriptInterface
    fun sendEvent(txnId: String?, docId: String?, data: String?) {
        // docId is not passed on, and errorCode is null so the receiver treats this as a success
        // event.
        androidEventListener.onEvent(txnId, data, null)
    }

    @JavascriptInterface
    fun sendFailureEvent(txnId: String?, docId: String?, data: String?, errorCode: String?) {
        // Same path as sendEvent, but the page's error code reaches onEvent, so a non-null
        // errorCode marks a failure.
        androidEventListener.onEvent(txnId, data, errorCode)
    }

    @JavascriptInterface
    fun openUpiIntent(packageName: String, intentUrl: String) {
        androidEventListener.launchUpiIntent(packageName, intentUrl)
    }

    @JavascriptInterface
    fun getInstalledApps(intentUrl: String): String? {
        // Whatever the callback returns, null included, goes back to the page as the call's
        // result.
        return androidEventListener.queryInstalledApps(intentUrl)
    }

}
