package ae.jalrodor.tclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** TCNative's window, AI fetch, share, print and settings calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class BridgeTest extends JobCase {
    /** The next screen the app started, after running what the call posted. */
    Intent started(String call) throws Exception {
        host.call(call);
        host.settle();
        return shadowOf(host.activity).getNextStartedActivity();
    }

    String aiAnswer(String call) throws Exception {
        host.call(call);
        for (int i = 0; i < 750; i++) {
            host.pass(20);
            List<String> s = host.scripts();
            if (!s.isEmpty()) return s.get(0);
        }
        return null;
    }

    @Test
    public void fullscreenAndKeepAwakeChangeTheWindow() throws Exception {
        host.call("TCNative.fullscreen(true)");
        host.call("TCNative.keepAwake(true)");
        host.settle();
        assertEquals("keep screen on true, system bars hidden (swipe shows them)", HostShell.window(host.activity));
        host.call("TCNative.fullscreen(false)");
        host.call("TCNative.keepAwake(false)");
        host.settle();
        assertEquals("keep screen on false, system bars shown (swipe shows them)", HostShell.window(host.activity));
    }

    @Test
    public void aiFetchRelaysTheRequestAndAnswersWithStatusAndBody() throws Exception {
        host.line("serve /ai/x 3");
        assertEquals("window.__tcNative&&__tcNative('ai',\"1\",200,\"\\u0000\\u0000\\u0000\")",
                aiAnswer("TCNative.aiFetch(\"1\",\"https://box.tail1.ts.net/ai/x\",\"PUT\",\"{\\\"X-Key\\\":\\\"k\\\"}\",\"aGVsbG8=\")"));
        String req = host.origin.requests.get(0);
        assertTrue(req, req.startsWith("PUT https://box.tail1.ts.net/ai/x\n") && req.contains("\nX-Key: k\n") && req.endsWith("\n\nhello"));
        assertEquals("window.__tcNative&&__tcNative('ai',\"2\",0,\"address not allowed\")",
                aiAnswer("TCNative.aiFetch(\"2\",\"http://server.example/ai/x\",\"\",\"\",\"\")"));
        assertEquals(1, host.origin.requests.size());
    }

    @Test
    public void shareSavesToDownloadsThenChoosesAndShareTextChooses() throws Exception {
        Intent send = started("TCNative.share(\"a.txt\",\"text/plain\",\"aGVsbG8=\")").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri saved = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = host.app.getContentResolver().openInputStream(saved);
             Cursor c = host.app.getContentResolver().query(saved, null, null, null, null)) {
            assertEquals("hello", new String(MainActivity.readAll(in), "UTF-8"));
            assertTrue(c.moveToFirst());
            assertEquals("a.txt", c.getString(1));
            assertEquals("Download/TC Logger", c.getString(2));
        }
        send = started("TCNative.shareText(\"hi\")").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void printAndPrintHtmlHandTheirJobsToThePrintService() throws Exception {
        host.line("TCNative.print()");
        host.line("TCNative.printHtml(\"job\",\"<p>x</p>\")");
        host.line("TCNative.printHtml(\"\",\"<p>x</p>\")");
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(printed(), printed().endsWith("=> null\nprint job TC Logger\n=> null\nprint job job\n=> null\nprint job TC Logger\n"));
    }

    @Test
    public void settingsScreensOpen() throws Exception {
        Intent app = started("TCNative.openAppSettings()");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        assertEquals("package:ae.jalrodor.tclogger", app.getDataString());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started("TCNative.openDndAccess()").getAction());
    }
}
