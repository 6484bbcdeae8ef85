/*
 * Drives MainActivity under Robolectric as the page would: each test calls the WebView's chrome
 * client, answers the chooser it starts, and checks the intents and the URIs passed back. Every
 * callback result is appended to one shared list, so later assertions see the whole history of a
 * test. The photo tests also inspect the activity's cache "photos" folder.
 */
package ir.fentano.app;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import androidx.core.content.FileProvider;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One entry per callback, in order; an entry is null when nothing was chosen, and answer()
     * renders the whole list.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // setup() runs the lifecycle far enough that load() has already installed the chrome
        // client.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // FileProvider would keep the first test's cache folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Asks as the page's file input does; returns the chooser started, if any. */
    private Intent ask() {
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, null));
        // Null when nothing was started, as when no app can handle the chooser.
        var started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    private String answer(Intent chooser, int resultCode, Intent data) {
        // Delivers the result as if the chooser returned; this is what fires the pending callback.
        shadowOf(activity).receiveResult(chooser, resultCode, data);
        return Arrays.deepToString(answers.toArray());
    }

    @Test
    public void start() throws Exception {
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof PhotoChromeClient);
        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());
        activity.getAssets().open("public/index.html").close();
    }

    @Test
    public void pickPhoto() {
        Intent chooser = ask();
        assertEquals(activity.getString(R.string.choose_photo), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                .filterEquals(chooser.getParcelableExtra(Intent.EXTRA_INTENT)));
        Intent picked = new Intent().setData(Uri.parse("content://gallery/1"));
        assertEquals("[[content://gallery/1]]", answer(chooser, RESULT_OK, picked));
    }

    @Test
    public void takePhoto() throws Exception {
        // OK with an empty intent and no photo written gives null, and leaves one file in the
        // photos folder.
        assertEquals("[null]", answer(ask(), RESULT_OK, new Intent()));
        File photos = new File(activity.getCacheDir(), "photos");
        File empty = photos.listFiles()[0];
        Intent chooser = ask();
        // The next request removes an earlier file that stayed empty.
        assertFalse(empty.exists());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString().matches("content://ir.fentano.app.fileprovider/photos/meter.*\\.jpg"));
        File taken = photos.listFiles()[0];
        // One byte makes the file count as a taken photo, so the answer is the camera's output
        // URI.
        Files.write(taken.toPath(), new byte[]{1});
        assertEquals("[null, [" + output + "]]", answer(chooser, RESULT_OK, new Intent()));
        ask();
        // A non-empty photo survives later requests.
        assertTrue(taken.exists());
    }

    @Test
    public void noSelection() {
        ask();
        // Asking again before answering closes the first request with null.
        assertEquals("[null, null]", answer(ask(), RESULT_CANCELED, null));
    }

    @Test
    public void noTempFileOrChooserApp() throws Exception {
        // A plain file where the photos folder belongs stops the temp file, so no camera option is
        // offered.
        Files.write(new File(activity.getCacheDir(), "photos").toPath(), new byte[0]);
        assertFalse(ask().hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        // From here a start with no app to handle it fails, and ask() gets null while the page
        // still receives a null answer.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(ask());
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }
}
