/*
 * A Robolectric shadow for the static parseResult, active only in tests that name it in
 * @Config(shadows = ...).
 */
package in.torvenor.sdk.gateway.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider, whose parseResult reads a file chooser's result: this
 * answers as the provider does for one chosen URI.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation
  public static Uri[] parseResult(int resultCode, Intent data) {
    // A non-OK result code, a null intent or an intent with no data URI all give null, not an
    // empty array.
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
    return new Uri[] {data.getData()};
  }
}
