/*
 * Holds typed references to the views of an error screen: three text views, an icon, a reload
 * button and the root layout. The static bind method looks up each required child by id under a
 * given root view. If every child is found, it builds the binding. If any child is missing, it
 * throws an exception that names the first missing id. The root is not looked up; it is cast and
 * stored twice, once as the root and once as errorScreenMain.
 */
package in.torvenor.sdk.gateway.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import in.torvenor.sdk.gateway.R;

public final class ErrorScreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView errorCodeText;

  @NonNull
  public final AppCompatTextView errorDescriptionText;

  @NonNull
  public final AppCompatTextView errorHeadingText;

  @NonNull
  public final AppCompatImageView errorPageIcon;

  @NonNull
  public final ConstraintLayout errorScreenMain;

  @NonNull
  public final MaterialButton reloadButton;

  /**
   * Private, so bind is the only way to get an instance, and it calls this only after every lookup
   * has returned non-null.
   */
  private ErrorScreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView errorCodeText, @NonNull AppCompatTextView errorDescriptionText,
      @NonNull AppCompatTextView errorHeadingText, @NonNull AppCompatImageView errorPageIcon,
      @NonNull ConstraintLayout errorScreenMain, @NonNull MaterialButton reloadButton) {
    this.rootView = rootView;
    this.errorCodeText = errorCodeText;
    this.errorDescriptionText = errorDescriptionText;
    this.errorHeadingText = errorHeadingText;
    this.errorPageIcon = errorPageIcon;
    this.errorScreenMain = errorScreenMain;
    this.reloadButton = reloadButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The root must be a ConstraintLayout, or the cast below throws ClassCastException. The lookups
   * run in a fixed order, and the first one that fails stops the rest.
   */
  @NonNull
  public static ErrorScreenBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A break from this labelled block skips the return and falls through to the error path, with
    // id still holding the lookup that failed.
    missingId: {
      id = R.id.error_code_text;
      AppCompatTextView errorCodeText = ViewBindings.findChildViewById(rootView, id);
      if (errorCodeText == null) {
        break missingId;
      }

      id = R.id.error_description_text;
      AppCompatTextView errorDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (errorDescriptionText == null) {
        break missingId;
      }

      id = R.id.error_heading_text;
      AppCompatTextView errorHeadingText = ViewBindings.findChildViewById(rootView, id);
      if (errorHeadingText == null) {
        break missingId;
      }

      id = R.id.error_page_icon;
      AppCompatImageView errorPageIcon = ViewBindings.findChildViewById(rootView, id);
      if (errorPageIcon == null) {
        break missingId;
      }

      // The root itself is the main layout, so errorScreenMain and getRoot() return the same
      // object.
      ConstraintLayout errorScreenMain = (ConstraintLayout) rootView;

      id = R.id.reload_button;
      MaterialButton reloadButton = ViewBindings.findChildViewById(rootView, id);
      if (reloadButton == null) {
        break missingId;
      }

      return new ErrorScreenBinding((ConstraintLayout) rootView, errorCodeText,
          errorDescriptionText, errorHeadingText, errorPageIcon, errorScreenMain, reloadButton);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/entry, such
    // as one ending in id/reload_button when the button lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
