/*
 * Loads an address held in a shared WebViewModel into a WebView and manages everything around it:
 * the loading overlay, progress, a 40-second page-load timeout, network monitoring, error screens
 * and dialogs, popups, file pickers and downloads. State moves through observable fields on the
 * view model. Setting url starts a load, and changes to loading, loadingMessage, internet and
 * progress are handed to the main thread for view updates. WebView events arrive through the
 * WebViewCallback methods, which restart or cancel the timer, retry failed loads, and open popups,
 * pickers and save dialogs. Callbacks are attached in onCreate and removed in onDestroy.
 */
package `in`.torvenor.sdk.gateway.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Message
import android.provider.DocumentsContract
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.databinding.Observable
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.coroutineScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import `in`.torvenor.sdk.gateway.R
import `in`.torvenor.sdk.gateway.TorvenorConstants
import `in`.torvenor.sdk.gateway.binding.loadUrl
import `in`.torvenor.sdk.gateway.databinding.WebviewBinding
import `in`.torvenor.sdk.gateway.interfaces.GatewayEventListener
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.viewmodel.APP_TORVENOR_IN
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.gateway.viewmodel.EXT_TORVENOR_IN
import `in`.torvenor.sdk.gateway.viewmodel.WebViewModel

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Keep
open class WebviewFragment :
  BaseFragment(R.layout.webview), WebViewCallback, DownloadListener {
  companion object {
    private val TAG = WebviewFragment::class.simpleName
  }

  /**
   * Stays null until onViewCreated binds the inflated view. Every use goes through safe calls, so
   * callbacks that arrive before binding or after teardown change nothing on screen.
   */
  var binding: WebviewBinding? = null
  /**
   * Created in onCreate and bound to this fragment's lifecycle. close() disables it so later back
   * presses are no longer handled here.
   */
  var onBackPressedCallback: OnBackPressedCallback? = null
  private var cancelDialog: AlertDialog? = null
  private var webViewErrorDialog: AlertDialog? = null
  /**
   * Activity-scoped, so it is shared with the host activity. It supplies the theme colours for the
   * error screen and is passed to getUrl whenever the start address is rebuilt.
   */
  private val torvenorViewModel: TorvenorViewModel by activityViewModels()
  /**
   * Holds the child WebView created by onCreateWindow. Back press destroys it, and onCloseWindow
   * removes it from webViewLayout.
   */
  var webViewPopup: WebView? = null

  /**
   * Scoped to the parent fragment, so this fragment must be hosted as a child fragment or
   * requireParentFragment throws. It is open so subclasses can supply their own.
   */
  open val viewModel by
  viewModels<WebViewModel>(ownerProducer = { requireParentFragment() })

  /**
   * Each of these property callbacks may fire on whatever thread set the value, so the view work
   * is launched on the main dispatcher within the fragment's lifecycle scope.
   */
  private val progressChangeObservable =
    object : Observable.OnPropertyChangedCallback() {
      override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
        lifecycle.coroutineScope.launch(Dispatchers.Main) { onProgressChangeVisibility(sender as ObservableBoolean) }
      }
    }

  private val loadUrlObservable =
    object : Observable.OnPropertyChangedCallback() {
      override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
        // Unlike the other callbacks, this calls straight in; loadWebviewWithGivenUrl does its own
        // hop to the main thread.
        loadWebviewWithGivenUrl()
      }
    }

  private val loadingMsgObservable =
    object : Observable.OnPropertyChangedCallback() {
      override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
        // The field must hold a non-null String here, or the cast throws before anything is
        // posted.
        val msg = (sender as ObservableField<*>).get() as String
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
          setLoadingMessage(msg)
        }
      }
    }

  private val internetObservable =
    object : Observable.OnPropertyChangedCallback() {
      override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
        lifecycle.coroutineScope.launch(Dispatchers.Main) { onInternetChanged(sender as ObservableBoolean) }
      }
    }

  private val progressObservable =
    object : Observable.OnPropertyChangedCallback() {
      override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
        (sender as ObservableInt).get().let { progress ->
          lifecycle.coroutineScope.launch(Dispatchers.Main) {
            onProgressChanged(progress)
          }
        }
      }
    }

  /**
   * Registered by createInternetConnectivityObserver and unregistered in onDestroy. onAvailable
   * and onLost move to the main thread before calling the fragment's handlers, while capability
   * changes only reach the superclass.
   */
  private val networkCallback: ConnectivityManager.NetworkCallback =
    object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        super.onAvailable(network)
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
          onNetworkAvailable()
        }
      }

      override fun onLost(network: Network) {
        super.onLost(network)
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
          onNetworkLost()
        }
      }

      override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
      ) {
        super.onCapabilitiesChanged(network, networkCapabilities)
      }
    }

  /**
   * Copies every byte of viewModel.downloadedFile into the document the user picked in the save
   * dialog opened by onFileDownload. Nothing happens on cancel or when no file was downloaded. A
   * failure to open or write the target shows the save_failed toast. It is registered as a
   * property initializer because result launchers must be registered before the fragment is
   * created.
   */
  var fileSaveActivityLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()) { result ->
    if (result.resultCode == Activity.RESULT_OK && viewModel.downloadedFile != null) {
      try {
        result.data?.data?.let {
          val outputStream = requireContext().contentResolver.openOutputStream(it)
          outputStream?.use { out -> FileInputStream(viewModel.downloadedFile).use { out.write(it.readBytes()) } }
        }
      } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(requireContext(), R.string.save_failed, Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Always answers the pending filePathCallback, with an empty array when the picker returns no
   * data. That way the page's file request is completed even on cancel.
   */
  private val fileChooserActivityLauncher: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      if (result.data?.data != null) {
        val results: Array<Uri> =
          WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data) ?: arrayOf()
        viewModel.filePathCallback?.onReceiveValue(results)
      } else {
        viewModel.filePathCallback?.onReceiveValue(arrayOf())
      }
    }

  /**
   * The 40-second page-load timer. initialiseTimeOutObject replaces it, while onPageFinished,
   * showWebViewError and onDestroy cancel it.
   */
  var timeout: CountDownTimer? = null
  /**
   * Pending delayed error screen from onReceivedError. It is kept so a newer error can cancel an
   * older one.
   */
  private var pageLoadErrorJob: Job? = null

  /**
   * Tries the store app's market scheme first. If no activity handles it, the same package is
   * opened as an https store page.
   */
  private fun openPlayStore(appName: String) {
    try {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appName")))
    } catch (e: ActivityNotFoundException) {
      startActivity(
        Intent(
          Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=$appName")
        )
      )
    }
  }

  /**
   * Restarts the timeout and blocks pull-to-refresh until the load fails or times out. It then, on
   * the main thread, clears the timed-out flag, hides the error screen and loads url together with
   * the registered JavaScript interfaces.
   */
  private fun loadWebviewWithGivenUrl() {
    initialiseTimeOutObject()
    binding?.swipeRefreshContainer?.isEnabled = false
    lifecycle.coroutineScope.launch(Dispatchers.Main) {
      viewModel.timedOut = false
      binding?.errorScreen?.errorScreenMain?.visibility = View.GONE
      val url = viewModel.url.get()
      Log.d(TAG, "loadWebviewWithGivenUrl: $url")
      binding?.webView?.visibility = View.VISIBLE
      binding?.progressBarLayout?.visibility = View.VISIBLE
      binding?.webView?.let { loadUrl(it, url, viewModel.jsInterfaces) }
    }
  }

  /**
   * Compares the WebView's current address with the two prefixes. A null address counts as false,
   * so back navigation is then allowed to try goBack.
   */
  internal fun isTorvenorPage(): Boolean {
    val currentUrl = binding?.webView?.url
    return currentUrl?.startsWith(APP_TORVENOR_IN) == true ||
      currentUrl?.startsWith(EXT_TORVENOR_IN) == true
  }

  /**
   * Matches networks that offer internet over Wi-Fi, cellular, Ethernet or VPN. Transport types
   * added to a request are alternatives, so any one of them is enough.
   */
  private fun createInternetConnectivityObserver() {
    val networkRequest =
      NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        .build()
    (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)
      ?.registerNetworkCallback(networkRequest, networkCallback)
  }

  /**
   * Shows a dialog that cannot be dismissed. With shouldPlayUpdate the button opens the store page
   * for the system WebView package and then calls close with the crash code. Otherwise the button
   * reloads through "about:blank".
   */
  private fun openDialogForError(titleId: Int, messageId: Int, shouldPlayUpdate: Boolean) {
    webViewErrorDialog = MaterialAlertDialogBuilder(requireContext())
      .setTitle(titleId)
      .setMessage(messageId)
      .setCancelable(false)
      .setIcon(R.drawable.ic_page_load_error)
      .setPositiveButton(if (shouldPlayUpdate) R.string.update else R.string.retry) { _, _ ->
        if (shouldPlayUpdate) {
          openPlayStore(appName = "com.google.android.webview")
          close(errorCode = TorvenorConstants.RESPONSE_CODE_WEB_VIEW_CRASH, message = getString(messageId), failingUrl = viewModel.getUrl(torvenorViewModel, requireContext()),
            responseCode = TorvenorConstants.RESPONSE_CODE_WEB_VIEW_CRASH)
        } else {
          viewModel.url.set("about:blank")
        }
      }
      .show()
  }

  /**
   * Pull-to-refresh and the error screen's reload button both reload by setting url to
   * "about:blank". ObservableField only notifies when the value changes, and the blank page's
   * onPageStarted then sets the real address back, which triggers a second notification and a real
   * load.
   */
  private fun initListeners() {
    binding?.webView?.setDownloadListener(this)
    binding?.swipeRefreshContainer?.setOnRefreshListener {
      viewModel.url.set("about:blank")
    }
    binding?.errorScreen?.reloadButton?.setOnClickListener {
      viewModel.url.set("about:blank")
    }
  }

  /**
   * Swaps the WebView and progress views for the error screen, filling in the text, heading and
   * icon for errorCode. It also stops the timer and the load so the timeout cannot fire again over
   * the error screen.
   */
  internal fun showWebViewError(errorCode: Int, errorText: String?) {
    lifecycle.coroutineScope.launch(Dispatchers.Main) {
      binding?.swipeRefreshContainer?.isRefreshing = false
      binding?.webView?.visibility = View.GONE
      binding?.progressBarLayout?.visibility = View.GONE
      binding?.progressBar?.visibility = View.GONE
      binding?.errorScreen?.errorScreenMain?.visibility = View.VISIBLE
      // "net::ERR_CONNECTION_TIMED_OUT" is shown as "ERR_CONNECTION_TIMED_OUT".
      binding?.errorScreen?.errorCodeText?.text = errorText?.replace("net::", "")
      // An errorCode missing from the map gives null heading text and leaves the icon as it was.
      binding?.errorScreen?.errorHeadingText?.text = viewModel.errorHeadingTextMap[errorCode]
      viewModel.errorIconMap[errorCode]?.let {
        binding?.errorScreen?.errorPageIcon?.setImageDrawable(
          ContextCompat.getDrawable(requireContext(), it)
        )
      }
      // Codes in neither group leave the description text as it was before.
      when (errorCode) {
        WebViewClient.ERROR_UNSAFE_RESOURCE,
        WebViewClient.ERROR_TOO_MANY_REQUESTS,
        WebViewClient.ERROR_FILE_NOT_FOUND,
        WebViewClient.ERROR_FILE,
        WebViewClient.ERROR_BAD_URL,
        WebViewClient.ERROR_UNSUPPORTED_SCHEME,
        WebViewClient.ERROR_REDIRECT_LOOP,
        WebViewClient.ERROR_PROXY_AUTHENTICATION,
        WebViewClient.ERROR_AUTHENTICATION,
        WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME -> {
          binding?.errorScreen?.errorDescriptionText?.text =
            "Please check your internet connection and try again"
        }

        WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
        WebViewClient.ERROR_TIMEOUT,
        WebViewClient.ERROR_IO,
        WebViewClient.ERROR_CONNECT,
        WebViewClient.ERROR_HOST_LOOKUP,
        WebViewClient.ERROR_UNKNOWN -> {
          binding?.errorScreen?.errorDescriptionText?.text =
            "Try\n   1. Please check your internet connectivity.\n   2. Turn on/off airplane mode.\n   3. Reload the page and try again."
        }
      }
      timeout?.cancel()
      binding?.webView?.stopLoading()
      // A positive colour resource id tints the reload button first. A non-empty hex colour is
      // applied afterwards, so it wins when both are set. Color.parseColor throws on a string it
      // cannot parse.
      torvenorViewModel.config.theme?.primaryColor?.let {
        if (it > 0) {
          val colorStateList =
            ContextCompat.getColorStateList(requireContext(), it)
          binding?.errorScreen?.reloadButton?.let { reloadButton ->
            ViewCompat.setBackgroundTintList(reloadButton, colorStateList)
          }
        }
      }
      if (torvenorViewModel.config.theme?.primaryColorHex.isNullOrEmpty().not()) {
        ColorStateList.valueOf(Color.parseColor(torvenorViewModel.config.theme?.primaryColorHex)).let {
          binding?.errorScreen?.reloadButton?.let { reloadButton ->
            ViewCompat.setBackgroundTintList(reloadButton, it)
          }
        }
      }
    }
  }

  /**
   * "Do not cancel" only closes the dialog. Cancel ends the flow through close with the cancel
   * code and the current start address.
   */
  private fun showCancel() {
    cancelDialog = MaterialAlertDialogBuilder(requireContext())
      .setMessage(viewModel.cancelMessage)
      .setPositiveButton(R.string.do_not_cancel) { _, _ -> }
      .setNegativeButton(R.string.cancel) { _: DialogInterface?, _: Int ->
        close(errorCode = TorvenorConstants.RESPONSE_CODE_CANCEL, message = resources.getString(R.string.user_cancel),
          responseCode = TorvenorConstants.RESPONSE_CODE_CANCEL, failingUrl = viewModel.getUrl(torvenorViewModel, requireContext()))
      }
      .show()
  }

  private fun initialiseTimeOutObject() {
    timeout?.cancel()
    // Cancels any running timer before making a new one, so only one countdown exists at a time.
    // Ticks every 10 s are ignored; only the finish at 40 s stops the load and shows the timeout
    // error, and it also re-enables pull-to-refresh.
    timeout = object : CountDownTimer(40000L,
      10000L) {
      override fun onTick(millisUntilFinished: Long) {}
      override fun onFinish() {
        binding?.swipeRefreshContainer?.isEnabled = true
        binding?.webView?.stopLoading()
        showWebViewError(errorCode = WebViewClient.ERROR_TIMEOUT,
          errorText = "net::ERR_CONNECTION_TIMED_OUT")
      }
    }.start()
  }

  /**
   * Starts from true, so a missing ConnectivityManager reports connected. On API 23 and up it
   * needs the internet capability plus one of the four transports. Older versions use
   * NetworkInfo.isConnected.
   */
  internal fun isConnected(): Boolean {
    var result = true
    val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    if (cm != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
        result =
          if (capabilities != null) {
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
              (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
          } else {
            false
          }
      } else {
        val info: NetworkInfo? = cm.activeNetworkInfo
        result = (info != null) && info.isConnected
      }
    }
    return result
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Loading starts visible with the starting message before any page has begun.
    viewModel.loading.set(true)
    viewModel.loadingMessage.set(getString(R.string.starting_torvenor))
    viewModel.webViewCallback = this
    viewModel.loading.addOnPropertyChangedCallback(progressChangeObservable)
    viewModel.url.addOnPropertyChangedCallback(loadUrlObservable)
    viewModel.loadingMessage.addOnPropertyChangedCallback(loadingMsgObservable)
    viewModel.internet.addOnPropertyChangedCallback(internetObservable)
    // All observers are attached here, before onViewCreated sets url, so the first url change
    // already triggers a load.
    viewModel.progress.addOnPropertyChangedCallback(progressObservable)
    // Events from page script are rebroadcast with action in.torvenor.sdk.gateway.event and the raw
    // event string in the "data" extra.
    viewModel.jsInterfaces.add(JSInterface("androidGatewayEventListener",
      GatewayEventListener(object : GatewayEventListener.EventListener {
        override fun onEvent(gatewayEvent: String) {
          val intent = Intent()
          intent.action = TorvenorConstants.GATEWAY_EVENT
          intent.putExtra("data", gatewayEvent)
          activity?.sendBroadcast(intent)
        }
      })))
    // Checks in order: an open popup is removed and destroyed and loading is cleared; otherwise,
    // on a page outside the two prefixes with history, the WebView goes back; otherwise the cancel
    // dialog is shown.
    onBackPressedCallback =
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          if ((binding?.webViewLayout != null) && (binding!!.webViewLayout.childCount > 0)) {
            binding?.webViewLayout?.removeAllViews()
            viewModel.loading.set(false)
            viewModel.progress.set(100)
            webViewPopup?.destroy()
          } else if (!isTorvenorPage() && binding?.webView?.canGoBack() == true) {
            binding?.webView?.goBack()
          } else {
            showCancel()
          }
        }
      }
    // Passing this as owner removes the callback automatically when the fragment is destroyed.
    requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback!!)
    createInternetConnectivityObserver()
  }

  /**
   * If creating the view throws, an update dialog is shown and null is returned, so the fragment
   * has no view.
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    try {
      return getPersistentView(inflater, container, R.layout.webview)
    } catch (e: Exception) {
      openDialogForError(R.string.webview_error, R.string.webview_not_installed, true)
    }
    return null
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The flag makes binding, the first load and client wiring run once, even if the view is
    // created again.
    if (!hasInitializedRootView) {
      hasInitializedRootView = true
      binding = WebviewBinding.bind(view)
      // The load runs in a coroutine posted to the main thread, so the clients assigned on the
      // next lines are in place before it starts.
      viewModel.url.set(viewModel.getUrl(torvenorViewModel, requireContext()))
      binding?.webView?.webViewClient = viewModel.webViewClient.get()!!
      binding?.webView?.webChromeClient = viewModel.webChromeClient.get()!!
      binding?.webView?.settings?.mediaPlaybackRequiresUserGesture = false
    }
    // Runs on every view creation, so the message shown matches the view model after recreation.
    binding?.loadingMsgTxtV?.text = viewModel.loadingMessage.get()
    initListeners()
  }

  override fun onResume() {
    super.onResume()
    binding?.webView?.onResume()
  }

  /**
   * The WebView is paused before the fragment's own pause runs, the reverse of the order in
   * onResume.
   */
  override fun onPause() {
    binding?.webView?.onPause()
    super.onPause()
  }

  /**
   * Both dialogs are dismissed so they do not outlive the view they were opened from.
   */
  override fun onDestroyView() {
    webViewErrorDialog?.cancel()
    cancelDialog?.cancel()
    super.onDestroyView()
  }

  /**
   * Stops the timer and loading before destroying the WebView, then detaches every observer and
   * the network callback that onCreate registered.
   */
  override fun onDestroy() {
    timeout?.cancel()
    binding?.webView?.stopLoading()
    binding?.webView?.destroy()
    viewModel.loading.removeOnPropertyChangedCallback(progressChangeObservable)
    viewModel.url.removeOnPropertyChangedCallback(loadUrlObservable)
    viewModel.loadingMessage.removeOnPropertyChangedCallback(loadingMsgObservable)
    viewModel.internet.removeOnPropertyChangedCallback(internetObservable)
    viewModel.progress.removeOnPropertyChangedCallback(progressObservable)
    val manager =
      context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    manager?.unregisterNetworkCallback(networkCallback)
    super.onDestroy()
  }

  /**
   * Only disables back handling; subclasses add their own result handling on top.
   */
  open fun close(responseCode: Int, message: String, errorCode: Int, failingUrl: String?) {
    onBackPressedCallback?.isEnabled = false
  }

  override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    // A blank page here is the middle step of a reload, so the real address is rebuilt and set.
    // Any other page restarts the 40-second timer.
    if (url == "about:blank") {
      viewModel.url.set(viewModel.getUrl(torvenorViewModel, requireContext()))
    } else {
      initialiseTimeOutObject()
    }
  }

  override fun onPageFinished(url: String?) {
    timeout?.cancel()
  }

  /**
   * On API 26 and up, a crashed renderer asks for a WebView update, while a renderer killed for
   * memory offers a retry. Below 26 no detail is read and an update is suggested.
   */
  override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (detail != null && detail.didCrash()) {
        openDialogForError(R.string.webview_error, R.string.webview_error_version, true)
      } else {
        openDialogForError(R.string.webview_error, R.string.webview_error_low_memory, false)
      }
    } else {
      openDialogForError(R.string.webview_error, R.string.webview_error_unknown, true)
    }
  }

  override fun shouldInterceptRequest(request: WebResourceRequest?, response: WebResourceResponse?) {}

  override fun onSafeBrowsingHit(request: WebResourceRequest?, threatType: Int, callback: SafeBrowsingResponse?) {
    println("threatType = $threatType")
  }

  override fun onJsPrompt() {}

  override fun onJsAlert() {}

  override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
    return false
  }

  /**
   * Re-enables pull-to-refresh, then acts only on addresses that start with one of the two
   * prefixes. Favicon failures are ignored.
   */
  override fun onReceivedError(errorCode: Int, description: String?, url: String?) {
    binding?.swipeRefreshContainer?.isEnabled = true
    if (url != null && (url.startsWith(EXT_TORVENOR_IN) ||
        url.startsWith(APP_TORVENOR_IN)
      )
    ) {
      if (url.contains("favicon")) {
        return
      }
      // Login failures are retried quietly through "about:blank" after 2 s while retry is at most
      // 4. From 4 the count becomes 5, and the next failure falls through to the error screen.
      if (url.contains("gateway/login") && viewModel.retry <= 4) {
        viewModel.retry = viewModel.retry + 1
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
          binding?.webView?.stopLoading()
          delay(2000)
          viewModel.url.set("about:blank")
        }
        binding?.webView?.visibility = View.VISIBLE
        return
      }
      // Cancelling the previous job means several errors within 2 s produce a single error screen,
      // for the last one.
      pageLoadErrorJob?.cancel()
      pageLoadErrorJob = lifecycle.coroutineScope.launch {
        delay(2000)
        showWebViewError(errorCode = errorCode, errorText = description)
      }
    }
  }

  override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
    return false
  }

  /**
   * Stores the callback on the view model so the picker launcher can answer it after the activity
   * result.
   */
  override fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?) {
    viewModel.filePathCallback = filePathCallback
    viewModel.fileChooserParams = fileChooserParams
    val intent = fileChooserParams?.createIntent()
    fileChooserActivityLauncher.launch(intent)
  }

  /**
   * Denies location to every origin and does not retain the decision, so the page may ask again.
   */
  override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
    callback?.invoke(origin, false, false)
  }

  /**
   * Tries to open the address in another app first and returns if that works. If no app takes it,
   * or there is no address, a popup WebView is built inside webViewLayout.
   */
  override fun onCreateWindow(uri: Uri?, resultMsg: Message?) {
    if (uri != null) {
      try {
        val intent = Intent()
        intent.setAction(Intent.ACTION_VIEW)
        intent.setData(uri)
        startActivity(intent)
        return
      } catch (ex: Exception) {
        // No app can open the link; fall back to an in-app popup window
      }
    }
    if (resultMsg != null) {
      // With a null uri the text is "null", so the generic loading message is used.
      viewModel.loadingMessage.set(if (uri.toString().contains("npci")) getString(R.string.starting_npci) else getString(R.string.loading))
      viewModel.loading.set(true)
      viewModel.progress.set(0)
      binding?.webViewLayout?.removeAllViews()
      webViewPopup = WebView(requireContext())
      webViewPopup!!.settings.javaScriptEnabled = true
      webViewPopup!!.settings.setJavaScriptCanOpenWindowsAutomatically(true)
      webViewPopup!!.settings.setSupportMultipleWindows(false)
      webViewPopup!!.settings.useWideViewPort = false
      // The popup reports its own progress and page finish into the same loading and progress
      // fields as the main WebView.
      webViewPopup!!.webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
          viewModel.loading.set(false)
        }
      }
      webViewPopup!!.webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
          super.onProgressChanged(view, newProgress)
          viewModel.progress.set(newProgress)
        }
      }
      webViewPopup!!.layoutParams = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT
      )
      binding?.webViewLayout?.addView(webViewPopup)
      // The new WebView has to be handed to the transport and the message sent, so the page's
      // window request is attached to the popup.
      val webviewTransport = resultMsg.obj as WebView.WebViewTransport
      webviewTransport.webView = webViewPopup
      resultMsg.sendToTarget()
    }
  }

  /**
   * Opens the system save dialog with the file's name and mime type. The chosen target is filled
   * in by fileSaveActivityLauncher from viewModel.downloadedFile.
   */
  override fun onFileDownload(file: File, mimetype: String?) {
    Toast.makeText(requireContext(), getString(R.string.save_as), Toast.LENGTH_SHORT).show()
    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.type = mimetype
    intent.putExtra(Intent.EXTRA_TITLE, file.name)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"))
    }
    fileSaveActivityLauncher.launch(intent)
  }

  override fun onRequestFocus(view: WebView?) {}

  /**
   * Clears the popup container and the loading overlay when the page closes its window.
   */
  override fun onCloseWindow() {
    binding?.webViewLayout?.removeAllViews()
    viewModel.loading.set(false)
  }

  /**
   * The payload is everything after the data-URL prefix. The bytes are written to a dated file in
   * the app cache, stored on the view model and passed to the save flow. Any failure is only
   * printed.
   */
  override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
    if (url != null) {
      // Only base64 data URLs are saved; anything else fails on the index below
      var base64EncodedData: Array<String> = arrayOf()
      if (url.contains("data:application/pdf;base64,")) {
        // For example, "data:text/plain;base64,<payload>" splits into ["", "<payload>"], so index
        // 1 holds the encoded data.
        base64EncodedData = url.split("data:application/pdf;base64,").toTypedArray()
      } else if (url.contains("data:text/plain;base64,")) {
        base64EncodedData = url.split("data:text/plain;base64,").toTypedArray()
      }
      try {
        val decodedString = Base64.decode(base64EncodedData[1], Base64.DEFAULT)
        val decodedByteStream = ByteArrayInputStream(decodedString)
        val formatter = SimpleDateFormat("dd_MM_yyyy", Locale.ENGLISH)
        val date = formatter.format(Date())
        val fileName = "FILE_${date}_"
        // mkdir creates only the last level, which is enough because the cache directory already
        // exists.
        val dir = File(requireActivity().cacheDir.path + File.separator + "torvenor")
        if (!dir.exists()) {
          dir.mkdir()
        }
        // Gives FILE_dd_MM_yyyy_ plus a unique suffix and no extension, inside cacheDir/torvenor, so
        // downloads on the same day do not overwrite each other.
        val file = File.createTempFile(fileName, "", dir)
        FileOutputStream(file.path).use { fos -> fos.write(decodedByteStream.readBytes()) }
        decodedByteStream.close()
        viewModel.downloadedFile = file
        onFileDownload(file, mimetype)
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }
}
