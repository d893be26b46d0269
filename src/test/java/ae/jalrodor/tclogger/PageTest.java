/*
 * Drives the page-facing parts of the shell through HostShell lines and Host calls. It covers the
 * file chooser and camera, media permission requests, recordings served by id, and boomcat passed
 * through from the server. Each read of printed() clears the buffer, so every assertion sees only
 * the output since the previous one. photos() counts the image rows in MediaStandIn.
 */
package ae.jalrodor.tclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the page asks of the shell: files, the camera and microphone, recordings and boomcat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class PageTest extends JobCase {
    @Before
    public void clear() {
        // Drops anything printed during startup so the first check starts from an empty buffer.
        printed.reset();
    }

    String printed() throws Exception {
        String s = printed.toString("UTF-8");
        printed.reset();
        return s;
    }

    int photos() {
        // The resolver lands in MediaStandIn, whose prefix query counts every image row.
        try (Cursor c = host.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void theChooserGetsPickedFilesOrNullOnce() throws Exception {
        host.line("choose .json");
        host.line("choose .txt");
        // Opening a second chooser answers the first one with null.
        assertTrue(printed().contains("chooser: null\n"));
        host.line("pick content://docs/1 content://docs/2");
        assertTrue(printed().endsWith("chooser: [content://docs/1, content://docs/2]\n"));
        host.line("choose image/*");
        host.line("cancel");
        assertTrue(printed().endsWith("chooser: null\n"));
    }

    @Test
    public void theCameraShotIsGivenAndAnUnusedEntryRemoved() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        host.line("choose image/*");
        host.line("photo");
        // The photo lands at the first media id, since no row existed before.
        assertTrue(printed().endsWith("chooser: [content://media/external/images/media/1]\n"));
        host.line("choose image/* capture");
        // The capture request starts the camera with a new media row as its output, so there are
        // now two rows.
        assertTrue(printed().contains("started: android.media.action.IMAGE_CAPTURE output=content://media/external/images/media/2\n"));
        assertEquals(2, photos());
        host.line("cancel");
        assertTrue(printed().endsWith("chooser: null\n"));
        // Cancelling answers null and deletes the row made for the shot, leaving one.
        assertEquals(1, photos());
    }

    @Test
    public void cameraAndMicrophoneAreGrantedAtOnceAfterTheAnswerOrDenied() throws Exception {
        host.line("media video");
        // The page is granted video at once, and the app also starts a request for the camera
        // permission.
        assertTrue(printed().matches("(?s)media granted \\[android.webkit.resource.VIDEO_CAPTURE\\]\nstarted: .*REQUEST_PERMISSIONS.*CAMERA.*"));
        host.line("media video");
        // The second request gets only the grant and starts nothing new.
        assertEquals("media granted [android.webkit.resource.VIDEO_CAPTURE]\n", printed());
        host.line("deny android.permission.RECORD_AUDIO");
        host.line("media audio");
        // With the audio permission denied, the microphone request is denied.
        assertTrue(printed().startsWith("media denied\n"));
    }

    @Test
    public void recordingsAreServedByValidKnownId() throws Exception {
        File wav = host.activity.speech.wav("pagetest");
        wav.getParentFile().mkdirs();
        // A 44-byte file is enough for the size check.
        Files.write(wav.toPath(), new byte[44]);
        try {
            String url = (String) host.call("TCNative.recordingURL(\"pagetest\")");
            assertEquals(MainActivity.ORIGIN + "rec/pagetest.wav", url);
            WebResourceResponse r = host.request(url);
            assertEquals("audio/wav", r.getMimeType());
            assertEquals(44, Host.size(r));
        } finally {
            wav.delete();
        }
        // Once the file is gone, the bridge returns "" and the url gives 404.
        assertEquals("", host.call("TCNative.recordingURL(\"pagetest\")"));
        assertEquals(404, host.request(MainActivity.ORIGIN + "rec/pagetest.wav").getStatusCode());
        // An id with a dot is refused.
        assertEquals(404, host.request(MainActivity.ORIGIN + "rec/a.b.wav").getStatusCode());
    }

    @Test
    public void boomcatComesFromTheServerOr503Offline() throws Exception {
        // The origin serves 10 bytes at that path; the request must arrive as a GET to the
        // server's /tclogger/boomcat.php.
        host.line("serve /tclogger/boomcat.php 10");
        WebResourceResponse r = host.request(MainActivity.ORIGIN + "boomcat.php");
        assertEquals(200, r.getStatusCode());
        assertEquals(10, Host.size(r));
        assertTrue(host.origin.requests.get(0).startsWith("GET https://server.example/tclogger/boomcat.php\n"));
        host.line("offline");
        r = host.request(MainActivity.ORIGIN + "boomcat.php");
        // Offline, the app answers 503 with the reason phrase "Offline" and does not go to the
        // server.
        assertEquals(503, r.getStatusCode());
        assertEquals("Offline", r.getReasonPhrase());
    }
}
