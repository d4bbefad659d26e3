/*
 * Top-level helpers that configure an Android WebView: two attach the given view and chrome
 * clients, and loadUrl wipes stored form data, history and cache, then enables JavaScript, DOM
 * storage, pop-up windows and geolocation, loads the URL and registers each JSInterface under its
 * name.
 */
package `in`.torvenor.sdk.gateway.binding

import android.annotation.SuppressLint
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import `in`.torvenor.sdk.gateway.model.JSInterface

@Keep
public fun setWebViewClient(webView: WebView, client: WebViewClient) {
    webView.webViewClient = client
}

@Keep
fun setWebChromeClient(webView: WebView, client: WebChromeClient) {
    webView.webChromeClient = client
}

@Keep
@SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
fun loadUrl(webView: WebView, url: String?, jsInterfaces: Collection<JSInterface>?) {

    // The call is static, so it turns off remote debugging of WebView contents for the whole app
    // process, not just this view.
    WebView.setWebContentsDebuggingEnabled(false)
    webView.clearFormData()
    webView.clearHistory()
    webView.clearCache(true)
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

    val settings = webView.settings
    settings.saveFormData = false
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    webView.requestFocus(View.FOCUS_DOWN)
    settings.javaScriptCanOpenWindowsAutomatically = true
    settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    settings.setSupportMultipleWindows(true)
    settings.setGeolocationEnabled(true)
    settings.setGeolocationDatabasePath(webView.context.filesDir.path)

    // A null or empty url skips loading, but the settings above and the interfaces below are still
    // applied.
    if (!url.isNullOrEmpty()) {
        Log.d("TAG", "loadUrlBinding 47: $url")
        webView.loadUrl(url)
    }

    jsInterfaces?.let {
        for (jsi in it) webView.addJavascriptInterface(jsi.interfaceObject, jsi.name)
    }
}
