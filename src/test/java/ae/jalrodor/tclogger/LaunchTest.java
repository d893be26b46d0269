package ae.jalrodor.tclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class LaunchTest {
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    Host host;

    @After
    public void end() {
        if (host != null) host.finish();
    }

    @Test
    public void servesThePageAndDeliversWhatWaitedForIt() throws Exception {
        // The launch link ends in 123456, which must come back as the join code.
        host = new Host(new PrintStream(printed, true, "UTF-8"), "tcl://master/123456");
        // The host prints the page's response on start, beginning with name, status and type.
        assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").startsWith("index.html: 200 text/html "));
        WebResourceResponse page = host.request(MainActivity.ORIGIN + "index.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(Host.size(page) > 500);
        assertEquals(404, host.request(MainActivity.ORIGIN + "missing.js").getStatusCode());
        // The join was posted in onCreate, before the page finished loading.
        assertTrue(host.scripts().contains("window.__tcJoin&&__tcJoin(\"123456\")"));
        // A script posted while the next page loads waits for it.
        host.activity.pageReady = false;
        host.activity.js("window.__tcBack&&1");
        // Even after the looper has settled, nothing has been evaluated yet.
        host.settle();
        assertTrue(host.scripts().isEmpty());
        shadowOf(host.activity.web).getWebViewClient().onPageFinished(host.activity.web, MainActivity.ORIGIN + "index.html");
        // Finishing the page load delivers the held script exactly once.
        assertEquals("[window.__tcBack&&1]", host.scripts().toString());
    }

    @Test
    public void bridgesAnswerOnlyOnTheAppHost() throws Exception {
        host = new Host(new PrintStream(printed, true, "UTF-8"), null);
        assertEquals("1.0 (1)", host.call("TCNative.appVersion()"));
        assertTrue(((String) host.call("TCDiag.device()")).length() > 0);
        // Starting a page on a foreign origin switches the bridges off.
        shadowOf(host.activity.web).getWebViewClient().onPageStarted(host.activity.web, "https://other.example/", null);
        assertEquals("", host.call("TCNative.appVersion()"));
        assertEquals("", host.call("TCDiag.device()"));
    }
}
