/*
 * Holds the state of an embedded gateway web page and builds the URL that page opens. On creation
 * it fills two error lookup tables, then installs a WebViewClient and a WebChromeClient. These
 * clients update the databinding observables (loading, progress) and pass page, window,
 * permission, dialog and file-chooser events to webViewCallback whenever one is set. getUrl reads
 * a TorvenorViewModel's config and session fields to pick a base URL, a login path and query
 * parameters. It also writes a fresh txnId back into that TorvenorViewModel.
 */
package `in`.torvenor.sdk.gateway.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

import `in`.torvenor.sdk.gateway.R
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.ui.WebViewCallback

import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * Public top-level base URLs; not const, so reads go through getters.
 */
val EXT_TORVENOR_IN = "https://ext.gateway.example"
val APP_TORVENOR_IN = "https://app.gateway.example"
val DEV_TORVENOR_IN = "https://dev-app.gateway.example"

@Keep
open class WebViewModel : ViewModel() {

    companion object {
        /**
         * Returns a new WebViewModel for every request whatever modelClass is asked for, and
         * ignores the creation extras, which is why the cast is unchecked.
         */
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(
                modelClass: Class<T>,
                extras: CreationExtras
            ): T {
                return WebViewModel() as T
            }
        }
    }

    var downloadedFile: File? = null
    var timedOut = false
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    var fileChooserParams: WebChromeClient.FileChooserParams? = null
    val url: ObservableField<String> = ObservableField()
    val webViewClient: ObservableField<WebViewClient> = ObservableField()
    val webChromeClient: ObservableField<WebChromeClient> = ObservableField()
    /**
     * Starts true, so the page counts as loading before the first load. In this class only
     * onPageFinished clears it, and nothing here sets it back to true.
     */
    val loading: ObservableBoolean = ObservableBoolean(true)
    val loadingMessage: ObservableField<String> = ObservableField("")
    val jsInterfaces: ObservableArrayList<JSInterface> = ObservableArrayList()
    var webViewCallback: WebViewCallback? = null
    var cancelMessage = R.string.cancel_message
    var internet = ObservableBoolean(true)
    var retry = 1
    /**
     * Receives the WebView's load progress (0 to 100) from onProgressChanged.
     */
    var progress: ObservableInt = ObservableInt(0)
    /**
     * Keyed by WebViewClient.ERROR_* codes and filled once from init. Looking up a code that was
     * never mapped returns null, so readers need a fallback.
     */
    val errorHeadingTextMap: HashMap<Int, String> = HashMap()
    val errorIconMap: HashMap<Int, Int> = HashMap()

    /**
     * Holds only the most recent geolocation prompt. Each new prompt overwrites both fields, which
     * keeps the pending origin and callback on the view model so the prompt can be answered after
     * the client method has returned.
     */
    var geoLocationOrigin: String? = null
    var geoLocationPermissionCallback: GeolocationPermissions.Callback? = null
    init {
        // Runs before the clients are installed, so both maps are already full when the first
        // error can be reported.
        createErrorMap()
        webViewClient.set(object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                webViewCallback?.onPageStarted(view, url, favicon)
            }

            // Both onReceivedError overloads can fire for one failure, so this one reports only on
            // API 23 (M) and above. The deprecated overload reports only below it, which means
            // webViewCallback sees each error once.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    webViewCallback?.onReceivedError(
                        error.errorCode,
                        error.description.toString(),
                        request?.url.toString()
                    )
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    webViewCallback?.onReceivedError(errorCode, description, failingUrl)
                }
            }

            // This is the only place loading is cleared. The callback gets the finished URL after
            // the flag drops.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                loading.set(false)
                webViewCallback?.onPageFinished(url)
            }

            // Only observes traffic. The callback sees the request together with the default
            // response, and that same response is returned unchanged, so the callback cannot swap
            // it here.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                val response = super.shouldInterceptRequest(view, request)
                webViewCallback?.shouldInterceptRequest(request, response)
                return response
            }

            // Returning true tells the WebView the app handled the renderer loss, so the app
            // process is not terminated. webViewCallback is then responsible for the dead WebView.
            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                webViewCallback?.onRenderProcessGone(view, detail)
                return true
            }

            // The default Safe Browsing handling still runs, and the callback also gets the threat
            // type and the response object.
            override fun onSafeBrowsingHit(
                view: WebView?,
                request: WebResourceRequest?,
                threatType: Int,
                callback: SafeBrowsingResponse?
            ) {
                super.onSafeBrowsingHit(view, request, threatType, callback)
                webViewCallback?.onSafeBrowsingHit(request, threatType, callback)
            }

            // Whether the WebView loads the URL itself depends entirely on the Boolean that
            // webViewCallback returns.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return webViewCallback?.shouldOverrideUrlLoading(view, request)!!
            }
        })
        webChromeClient.set(object : WebChromeClient() {
            // Uses the hit-test result of the clicked element to find the child URL, then hands it
            // to the callback along with the transport message. Any exception during this lookup
            // is swallowed.
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                try {
                    val data = view.hitTestResult
                    val callback = webViewCallback
                    if (callback != null) {
                        var childUrl: Uri? = null
                        // childUrl stays null when the hit test carries no extra, for example when
                        // a script opens the window instead of a link.
                        if (!TextUtils.isEmpty(data.extra)) {
                            childUrl = Uri.parse(data.extra)
                        }
                        callback.onCreateWindow(childUrl, resultMsg)
                    }
                } catch (e: Exception) {
                }
                // Reports a window as created whenever a transport message exists. Only when
                // resultMsg is null does the default answer decide.
                return null != resultMsg || super.onCreateWindow(
                    view,
                    isDialog,
                    isUserGesture,
                    resultMsg
                )
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                Log.d("TAG", "onProgressChanged: 256 " + newProgress)
                progress.set(newProgress)
            }

            override fun onCloseWindow(window: WebView?) {
                super.onCloseWindow(window)
                webViewCallback?.onCloseWindow()
                window?.destroy()
            }

            // Grants every requested resource, but only when the request's scheme and host match
            // one of the three gateway base URLs. A null request is left unanswered, and any other
            // origin is denied.
            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                if (isGatewayOrigin(request.origin)) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback
            ) {
                geoLocationOrigin = origin
                geoLocationPermissionCallback = callback
                webViewCallback?.onGeolocationPermissionsShowPrompt(origin, callback)
            }

            // Returning true commits to answering filePathCallback later. Here it is handed to
            // webViewCallback, which must invoke it, or the page's chooser stays pending.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                webViewCallback?.onShowFileChooser(filePathCallback, fileChooserParams)
                return true
            }

            // The default prompt handling decides the return value. The callback is only told that
            // a prompt occurred. onJsAlert below follows the same pattern.
            override fun onJsPrompt(
                view: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult?
            ): Boolean {
                val res = super.onJsPrompt(view, url, message, defaultValue, result)
                webViewCallback?.onJsPrompt()
                return res
            }

            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                val res = super.onJsAlert(view, url, message, result)
                webViewCallback?.onJsAlert()
                return res
            }

            // Unlike alert and prompt, the confirm dialog is fully delegated: the callback's
            // Boolean becomes the result.
            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                return webViewCallback?.onJsConfirm(view, url, message, result)!!
            }

            override fun onRequestFocus(view: WebView?) {
                super.onRequestFocus(view)
                webViewCallback?.onRequestFocus(view)
            }
        })
    }

    /**
     * Builds the heading and icon lookups that turn a WebViewClient error code into display text
     * and a drawable id.
     */
    private fun createErrorMap() {

        errorHeadingTextMap[WebViewClient.ERROR_UNKNOWN] = "Generic error"
        errorHeadingTextMap[WebViewClient.ERROR_HOST_LOOKUP] =
            "Server or proxy hostname lookup failed"
        errorHeadingTextMap[WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME] =
            "Unsupported authentication scheme (not basic or digest)"
        errorHeadingTextMap[WebViewClient.ERROR_AUTHENTICATION] =
            "User authentication failed on server"
        errorHeadingTextMap[WebViewClient.ERROR_PROXY_AUTHENTICATION] =
            "User authentication failed on proxy"
        errorHeadingTextMap[WebViewClient.ERROR_CONNECT] = "Failed to connect to the server"
        errorHeadingTextMap[WebViewClient.ERROR_IO] = "Failed to read or write to the server"
        errorHeadingTextMap[WebViewClient.ERROR_TIMEOUT] = "Connection timed out"
        errorHeadingTextMap[WebViewClient.ERROR_REDIRECT_LOOP] = "Too many redirects"
        errorHeadingTextMap[WebViewClient.ERROR_UNSUPPORTED_SCHEME] = "Unsupported URI scheme"
        errorHeadingTextMap[WebViewClient.ERROR_FAILED_SSL_HANDSHAKE] =
            "Failed to perform SSL handshake"
        errorHeadingTextMap[WebViewClient.ERROR_BAD_URL] = "Malformed URL"
        errorHeadingTextMap[WebViewClient.ERROR_FILE] = "Generic file error"
        errorHeadingTextMap[WebViewClient.ERROR_FILE_NOT_FOUND] = "File not found"
        errorHeadingTextMap[WebViewClient.ERROR_TOO_MANY_REQUESTS] =
            "Too many requests during this load"
        // ERROR_UNSAFE_RESOURCE is only added on API 26 and above, so on older devices a lookup
        // for it returns null.
        if (Build.VERSION.SDK_INT >= 26) {
            errorHeadingTextMap[WebViewClient.ERROR_UNSAFE_RESOURCE] =
                "Resource load was canceled by Safe Browsing"
        }

        // Icons are shared across related codes. For example, HOST_LOOKUP, CONNECT and
        // UNSUPPORTED_SCHEME all map to ic_no_wifi.
        errorIconMap[WebViewClient.ERROR_UNKNOWN] = R.drawable.ic_page_load_error
        errorIconMap[WebViewClient.ERROR_HOST_LOOKUP] = R.drawable.ic_no_wifi
        errorIconMap[WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME] = R.drawable.ic_auth_error
        errorIconMap[WebViewClient.ERROR_AUTHENTICATION] = R.drawable.ic_auth_error
        errorIconMap[WebViewClient.ERROR_PROXY_AUTHENTICATION] = R.drawable.ic_auth_error
        errorIconMap[WebViewClient.ERROR_CONNECT] = R.drawable.ic_no_wifi
        errorIconMap[WebViewClient.ERROR_IO] = R.drawable.ic_server_error
        errorIconMap[WebViewClient.ERROR_TIMEOUT] = R.drawable.time_out_icon
        errorIconMap[WebViewClient.ERROR_REDIRECT_LOOP] = R.drawable.ic_server_error
        errorIconMap[WebViewClient.ERROR_UNSUPPORTED_SCHEME] = R.drawable.ic_no_wifi
        errorIconMap[WebViewClient.ERROR_FAILED_SSL_HANDSHAKE] = R.drawable.ic_link_error
        errorIconMap[WebViewClient.ERROR_BAD_URL] = R.drawable.ic_link_error
        errorIconMap[WebViewClient.ERROR_FILE] = R.drawable.ic_page_load_error
        errorIconMap[WebViewClient.ERROR_FILE_NOT_FOUND] = R.drawable.ic_page_load_error
        errorIconMap[WebViewClient.ERROR_TOO_MANY_REQUESTS] = R.drawable.ic_server_error
        if (Build.VERSION.SDK_INT >= 26)
            errorIconMap[WebViewClient.ERROR_UNSAFE_RESOURCE] = R.drawable.ic_warning

    }

    private fun isGatewayOrigin(origin: Uri?): Boolean {
        if (origin == null) return false
        return listOf(EXT_TORVENOR_IN, DEV_TORVENOR_IN, APP_TORVENOR_IN).any {
            val base = Uri.parse(it)
            base.scheme.equals(origin.scheme, ignoreCase = true) &&
                base.host != null &&
                base.host.equals(origin.host, ignoreCase = true)
        }
    }

    /**
     * Resolves a color resource and masks off alpha before formatting. For example, 0xFF3F51B5
     * becomes 0x3F51B5 and then "#3f51b5". If the resource lookup throws, the fixed fallback
     * string is returned instead.
     */
    private fun getHexFromColor(context: Context, intColor: Int): String {
        return try {
            "#" + Integer.toHexString(ContextCompat.getColor(context, intColor) and 0xffffff)
        } catch (ex: Exception) {
            "#3F51B5"
        }
    }

    /**
     * Builds base + "/#/gateway/login/{documentId}/{txnId}/{identifier}" followed by query
     * parameters. Because they follow the "#", the parameters sit inside the fragment, are read by
     * the page's script and are never sent to the server.
     */
    fun getUrl(torvenorViewModel: TorvenorViewModel, context: Context): String {
        val config = torvenorViewModel.config
        // SANDBOX picks the ext host and DEVELOPMENT the dev host. Every other environment value,
        // including any added later, falls through to the app host.
        val baseUrl = when (config.environment) {
            TorvenorEnvironment.SANDBOX -> EXT_TORVENOR_IN
            TorvenorEnvironment.DEVELOPMENT -> DEV_TORVENOR_IN
            else -> APP_TORVENOR_IN
        }

        // The txnId is stored on torvenorViewModel before it goes into the path, so the caller can
        // match later results to this load. Each call replaces the previous value.
        val txnId = Math.random().toString()
        torvenorViewModel.txnId = txnId

        val sb = StringBuilder(baseUrl).append("/#/gateway/login/")
            .append(torvenorViewModel.documentId).append("/")
            .append(txnId).append("/").append(torvenorViewModel.identifier)
        val params = HashMap<String, String>()

        if (!TextUtils.isEmpty(config.logo)) {
            params["logo"] = config.logo!!
        }
        if (!TextUtils.isEmpty(torvenorViewModel.tokenId)) {
            params["token_id"] = torvenorViewModel.tokenId!!
        }
        // FP and IRIS both send method=biometric. IRIS also adds bioMode=iris, while FACE sends
        // method=face. Any other mode sends no method.
        if (config.serviceMode == TorvenorServiceMode.FP) {
            params["method"] = "biometric"
        }
        if (config.serviceMode == TorvenorServiceMode.FACE) {
            params["method"] = "face"
        }
        if (config.serviceMode == TorvenorServiceMode.IRIS) {
            params["method"] = "biometric"
            params["bioMode"] = "iris"
        }
        // Always present, so the query string is never empty and "?" is always appended.
        params["android_sdk_version"] = torvenorViewModel.aarVersion

        val wType = config.otherParams?.whitelabelType
        if (wType != null) {
            params["whitelabel_type"] = wType
        }

        // Theme Specific Params
        val theme = config.theme
        // Each color uses the resource id when it is positive and falls back to the hex string
        // otherwise. Only non-empty font fields are included, and an empty theme still produces
        // "{}".
        if (theme != null) {
            val jsonObject = JSONObject()
            if (theme.primaryColor > 0) {
                jsonObject.put(
                    "PRIMARY_COLOR",
                    getHexFromColor(context, theme.primaryColor)
                )
            } else if (!TextUtils.isEmpty(theme.primaryColorHex)) {
                jsonObject.put("PRIMARY_COLOR", theme.primaryColorHex)
            }

            if (theme.secondaryColor > 0) {
                jsonObject.put(
                    "SECONDARY_COLOR",
                    getHexFromColor(context, theme.secondaryColor)
                )
            } else if (!TextUtils.isEmpty(theme.secondaryColorHex)) {
                jsonObject.put("SECONDARY_COLOR", theme.secondaryColorHex)
            }

            if (!TextUtils.isEmpty(theme.fontFamily)) {
                jsonObject.put("FONT_FAMILY", theme.fontFamily)
            }
            if (!TextUtils.isEmpty(theme.fontUrl)) {
                jsonObject.put("FONT_URL", theme.fontUrl)
            }
            if (!TextUtils.isEmpty(theme.fontFormat)) {
                jsonObject.put("FONT_FORMAT", theme.fontFormat)
            }
            // Only the theme JSON is URL-encoded. If encoding throws, the theme parameter is
            // simply left out.
            try {
                val encodedJson =
                    URLEncoder.encode(
                        jsonObject.toString(),
                        StandardCharsets.UTF_8.toString()
                    )
                params["theme"] = encodedJson
            } catch (_: Exception) {
            }
        }

        // Added after the built-in parameters, so a matching key overwrites them. A "dg_" prefix
        // is stripped first, so "dg_method" replaces the method value chosen above.
        val additionalData = torvenorViewModel.additionalData
        if (additionalData != null) {
            if (additionalData.size > 0) {
                val keys = additionalData.keys
                for (key in keys) {
                    if (key.startsWith("dg_"))
                        params[key.substring(3)] = additionalData[key]!!
                    else
                        params[key] = additionalData[key]!!
                }
            }
        }

        // Writes "?" before the first pair and "&" before each later one, for example
        // "?logo=a&method=face". Pair order follows HashMap iteration, not insertion order.
        var first = true
        for ((key, value) in params) {
            if (first) {
                sb.append("?")
                first = false
            } else {
                sb.append("&")
            }
            sb.append(key).append("=").append(value)
        }

        return sb.toString()
    }
}
