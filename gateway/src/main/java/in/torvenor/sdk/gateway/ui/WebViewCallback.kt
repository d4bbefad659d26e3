/*
 * Declares one listener contract covering WebView page loads, failures, render-process and
 * safe-browsing events, chrome requests such as file choosing, geolocation, windows and JavaScript
 * dialogs, plus URL overrides and downloads. Parameters are nullable platform webkit types.
 */
package `in`.torvenor.sdk.gateway.ui

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.annotation.Keep

import java.io.File

/**
 * Keep stops code shrinking from removing or renaming this interface and its members.
 */
@Keep
interface WebViewCallback {

    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)
    fun onPageFinished(url: String?)
    fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?)
    fun onSafeBrowsingHit(request: WebResourceRequest?, threatType: Int, callback: SafeBrowsingResponse?)
    fun onReceivedError(errorCode: Int, description: String?, url: String?)
    /**
     * Returns nothing, so an implementation can observe the request and response but cannot
     * substitute a response here.
     */
    fun shouldInterceptRequest(request: WebResourceRequest?, response: WebResourceResponse?)

    fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?)
    fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?)
    fun onCreateWindow(uri: Uri?, resultMsg: Message?)
    fun onRequestFocus(view: WebView?)
    fun onCloseWindow()
    fun onJsAlert()
    fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean
    fun onJsPrompt()

    fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean
    /**
     * The file is non-null, unlike most parameters here, so a caller needs a file in hand first.
     */
    fun onFileDownload(file: File, mimetype: String?)

}
