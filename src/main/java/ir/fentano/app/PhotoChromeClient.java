/*
 * Lets a Capacitor web view's file inputs take a photo from openable image content or from a new
 * camera capture. onShowFileChooser saves the page's callback in pending, creates a temp JPEG in
 * the cache's photos folder, and opens a chooser offering both sources through the launcher
 * registered in the constructor. The result handler uses returned URIs first and otherwise the
 * captured file if it is non-empty. finish answers pending once and clears it.
 */
package ir.fentano.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.io.IOException;

class PhotoChromeClient extends BridgeWebChromeClient {
    private final Bridge bridge;
    private final ActivityResultLauncher<Intent> launcher;
    /**
     * Callback of the request in flight; null when nothing is waiting.
     */
    private ValueCallback<Uri[]> pending;
    /**
     * Camera output file for the current request, or null if it could not be created.
     */
    private File photo;

    PhotoChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        launcher = bridge.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Uri[] uris = null;
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        uris = FileChooserParams.parseResult(result.getResultCode(), result.getData());
                        // No picked content: fall back to the camera capture if it wrote anything
                        if (uris == null && photo != null && photo.length() > 0) {
                            uris = new Uri[]{photoUri()};
                        }
                    }
                    // Cancel or failure delivers null, which the web view treats as no selection.
                    finish(uris);
                }
        );
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Answers any earlier unfinished request with null before replacing it, so that callback
        // is not left waiting.
        finish(null);
        pending = callback;
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*");
        Intent chooser = Intent.createChooser(gallery, bridge.getContext().getString(R.string.choose_photo));
        try {
            File dir = new File(bridge.getContext().getCacheDir(), "photos");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // Clears empty capture files; filled ones may still be read by the page.
            File[] old = dir.listFiles(file -> file.length() == 0);
            if (old != null) {
                for (File file : old) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
            photo = File.createTempFile("meter", ".jpg", dir);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, photoUri())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Clip data carries the output URI so the grant flags reach the camera app.
            camera.setClipData(ClipData.newRawUri("", photoUri()));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        } catch (IOException error) {
            // Without a file, the chooser offers only the gallery and the camera fallback is
            // skipped.
            photo = null;
        }

        try {
            launcher.launch(chooser);
        } catch (ActivityNotFoundException error) {
            finish(null);
        }
        // True means this client owns the callback, even after a failed launch already answered
        // null.
        return true;
    }

    private Uri photoUri() {
        return FileProvider.getUriForFile(bridge.getContext(), bridge.getContext().getPackageName() + ".fileprovider", photo);
    }

    private void finish(Uri[] uris) {
        if (pending != null) {
            pending.onReceiveValue(uris);
        }
        pending = null;
    }
}
