/*
 * Robolectric tests of MainActivity's shell, driven through JobCase's host: each test feeds it
 * command lines, then checks the scripts sent to the page, the WebView's history and whether the
 * activity finished or moved to the back. host.scripts() returns only what came since its previous
 * call.
 */
package ae.jalrodor.tclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The app shell: links, back, visibility, a renderer crash and the permission asked at start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class ShellTest extends JobCase {
    /**
     * The exact script that back evaluates first, so the page may handle it; the back test
     * compares against it verbatim.
     */
    static final String BACK = "window.__tcBack ? __tcBack() : false";
    @Test
    public void aLinkWhileRunningJoinsOnlyWithSixDigits() throws Exception {
        // Only the first link joins: its dashes drop out to give six digits, while the second has
        // five digits and the third names a host other than master.
        host.line("link tcl://master/65-43-21");
        host.line("link tcl://master/12345");
        host.line("link tcl://other/123456");
        List<String> joins = host.scripts();
        // These lines may send other scripts too, so only the join calls are compared.
        joins.removeIf(s -> !s.contains("__tcJoin"));
        assertEquals("[window.__tcJoin&&__tcJoin(\"654321\")]", joins.toString());
    }

    @Test
    public void backIsThePagesThenHistoryThenFinish() throws Exception {
        host.line("back true");
        assertEquals(Arrays.asList(BACK), host.scripts());
        WebView web = host.activity.web;
        // Two entries allow exactly one step back, so the first back calls goBack and the second,
        // with no history left, finishes the activity.
        shadowOf(web).pushEntryToHistory(MainActivity.ORIGIN + "index.html");
        shadowOf(web).pushEntryToHistory(MainActivity.ORIGIN + "index.html#more");
        host.line("back");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(host.activity.isFinishing());
        host.line("back");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void backWhileImprovingGoesToTheBackground() throws Exception {
        // A positive count marks an improve in progress; finally restores it even when the line
        // throws.
        host.activity.speech.improves.incrementAndGet();
        try {
            host.line("back");
        } finally {
            host.activity.speech.improves.decrementAndGet();
        }
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
        assertFalse(host.activity.isFinishing());
    }

    @Test
    public void pauseAndResumeTellThePage() throws Exception {
        host.line("pause");
        // Pause may send other scripts first, so only the end is checked.
        assertTrue(host.scripts().toString().endsWith("__tcAppVisible(false)]"));
        host.line("resume");
        assertEquals("[window.__tcAppVisible&&__tcAppVisible(true)]", host.scripts().toString());
    }

    @Test
    public void aCrashedRendererIsReplacedAndThePageReloaded() throws Exception {
        WebView old = host.activity.web;
        // After the crash there must be a new WebView whose bridge and visibility events still
        // work.
        host.line("crash");
        WebView web = host.activity.web;
        assertNotSame(old, web);
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertEquals(MainActivity.ORIGIN + "index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("1.0 (1)", host.call("TCNative.appVersion()"));
        host.line("pause");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith("__tcAppVisible(false)"));
    }

    @Test
    public void notificationsAreAskedAtStart() {
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked.requestedPermissions));
        assertTrue(host.activity.granted(Manifest.permission.POST_NOTIFICATIONS));
    }
}
