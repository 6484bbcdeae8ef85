/*
 * Stand-in for the system WebView's FileChooserParams.parseResult, which Robolectric lacks: an OK
 * result carrying a data URI gives that one URI, anything else null.
 */
package ir.fentano.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.*;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        Uri uri = data == null ? null : data.getData();
        return resultCode == Activity.RESULT_OK && uri != null ? new Uri[]{uri} : null;
    }
}
