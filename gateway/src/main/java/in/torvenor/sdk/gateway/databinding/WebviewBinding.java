/*
 * Holds typed references to a web-page screen whose root is a SwipeRefreshLayout. The screen
 * contains a WebView inside a RelativeLayout, a progress bar with a layout and a loading message,
 * a connectivity view with its text, and a nested error screen. The static bind method finds each
 * required child by id in a fixed order and stops at the first one missing. For the error screen,
 * it hands the child it found to ErrorScreenBinding.bind, so that part of the screen gets its own
 * checks. The root is cast rather than looked up, and it serves as both the root and
 * swipeRefreshContainer.
 */
package in.torvenor.sdk.gateway.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import in.torvenor.sdk.gateway.R;

public final class WebviewBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final ErrorScreenBinding errorScreen;

  @NonNull
  public final AppCompatTextView internetText;

  @NonNull
  public final ConstraintLayout internetView;

  @NonNull
  public final AppCompatTextView loadingMsgTxtV;

  @NonNull
  public final LinearProgressIndicator progressBar;

  @NonNull
  public final LinearLayoutCompat progressBarLayout;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshContainer;

  @NonNull
  public final WebView webView;

  @NonNull
  public final RelativeLayout webViewLayout;

  /**
   * Private; bind calls it only after all ten references exist, so no field is ever null.
   */
  private WebviewBinding(@NonNull SwipeRefreshLayout rootView, @NonNull ErrorScreenBinding errorScreen,
      @NonNull AppCompatTextView internetText, @NonNull ConstraintLayout internetView,
      @NonNull AppCompatTextView loadingMsgTxtV, @NonNull LinearProgressIndicator progressBar,
      @NonNull LinearLayoutCompat progressBarLayout, @NonNull SwipeRefreshLayout swipeRefreshContainer,
      @NonNull WebView webView, @NonNull RelativeLayout webViewLayout) {
    this.rootView = rootView;
    this.errorScreen = errorScreen;
    this.internetText = internetText;
    this.internetView = internetView;
    this.loadingMsgTxtV = loadingMsgTxtV;
    this.progressBar = progressBar;
    this.progressBarLayout = progressBarLayout;
    this.swipeRefreshContainer = swipeRefreshContainer;
    this.webView = webView;
    this.webViewLayout = webViewLayout;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  /**
   * The root must be a SwipeRefreshLayout, and the error_screen child must be a ConstraintLayout,
   * or a cast throws ClassCastException.
   */
  @NonNull
  public static WebviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.error_screen;
      View errorScreen = ViewBindings.findChildViewById(rootView, id);
      if (errorScreen == null) {
        break missingId;
      }
      // The nested bind runs before the remaining lookups here. If the error screen is missing one
      // of its own views, that method throws first and names the inner id, and none of the later
      // lookups in this method run.
      ErrorScreenBinding binding_errorScreen = ErrorScreenBinding.bind(errorScreen);

      id = R.id.internet_text;
      AppCompatTextView internetText = ViewBindings.findChildViewById(rootView, id);
      if (internetText == null) {
        break missingId;
      }

      id = R.id.internet_view;
      ConstraintLayout internetView = ViewBindings.findChildViewById(rootView, id);
      if (internetView == null) {
        break missingId;
      }

      id = R.id.loading_msg_txtV;
      AppCompatTextView loadingMsgTxtV = ViewBindings.findChildViewById(rootView, id);
      if (loadingMsgTxtV == null) {
        break missingId;
      }

      id = R.id.progressBar;
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_bar_layout;
      LinearLayoutCompat progressBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLayout == null) {
        break missingId;
      }

      // The root is not searched for, so no id is recorded for it; a wrong root type fails with
      // ClassCastException instead of the missing-view message.
      SwipeRefreshLayout swipeRefreshContainer = (SwipeRefreshLayout) rootView;

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.webViewLayout;
      RelativeLayout webViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (webViewLayout == null) {
        break missingId;
      }

      // The root is cast again for the rootView field, so getRoot() and swipeRefreshContainer
      // refer to the same object.
      return new WebviewBinding((SwipeRefreshLayout) rootView, binding_errorScreen, internetText,
          internetView, loadingMsgTxtV, progressBar, progressBarLayout, swipeRefreshContainer,
          webView, webViewLayout);
    }
    // id holds the last id assigned before the break. For example, if the webView lookup fails,
    // the message names webView, not webViewLayout. Failures inside the nested error-screen bind
    // never reach this point, because that method throws on its own.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
