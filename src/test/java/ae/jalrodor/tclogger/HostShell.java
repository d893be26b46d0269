/*
 * Plays the host's shell lines against the running MainActivity and prints what the app did in
 * reply. The constructor must run first: it registers MediaStandIn under the "media" authority,
 * makes the activity's base context point back at the activity, and swaps the print service for a
 * proxy that prints each job. line() turns one word-led line into a lifecycle step or a WebView
 * callback. report() then compares the activity's and Robolectric's state with the fields left by
 * the last report and prints only what changed.
 */
package ae.jalrodor.tclogger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.print.IPrintManager;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.TreeSet;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's lines for the app shell (links, back, visibility, the page's file chooser and
 * camera/microphone requests, a renderer crash) and the report of what the app did to the phone
 * after each line: screens started, toasts, window changes, history back, finishing, going to the
 * background.
 */
class HostShell {
    final Host host;
    /**
     * The last started intent that was not a permission request; pick, photo and cancel send their
     * result to it, so a report must have run since the chooser or camera was started.
     */
    Intent started;
    /**
     * The window description at the last report; while it is still null, the first report stores
     * the description without printing it.
     */
    String window;
    /**
     * How many toasts and history-back calls have been printed so far; report() prints only past
     * these counts.
     */
    int toasts, backs;
    /**
     * The finishing and moved-to-back flags as of the last report, so each is printed once, when
     * it turns on.
     */
    boolean finished, moved;

    HostShell(Host host) {
        this.host = host;
        Robolectric.buildContentProvider(MediaStandIn.class).create("media"); // the phone's media store
        // As on a phone the activity's context stands for the activity (Robolectric leaves the
        // application there), and the phone has a print service that takes the jobs handed to it.
        ReflectionHelpers.setField(host.activity.getBaseContext(), "mOuterContext", host.activity);
        // Only calls named print are printed, with their first argument as the job; every call,
        // print included, returns null.
        ReflectionHelpers.setField(host.activity.getSystemService(Context.PRINT_SERVICE), "mService", Proxy.newProxyInstance(
                IPrintManager.class.getClassLoader(), new Class<?>[] {IPrintManager.class}, (p, m, a) -> {
                    if (m.getName().equals("print")) host.out.println("print job " + a[0]);
                    return null;
                }));
    }

    /**
     * Returns false for a word it does not know, so the caller can try other handlers; for every
     * known word it returns true.
     */
    boolean line(String[] w) throws Exception {
        MainActivity a = host.activity;
        WebView web = a.web;
        switch (w[0]) {
            case "link":
                // The VIEW intent is aimed at MainActivity by class name and handed to the running
                // activity through newIntent, so no second activity is created.
                host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(w[1])).setClassName(a, MainActivity.class.getName()));
                break;
            case "back": // the page answers __tcBack() with w[1], else false as its own __tcBack does
                a.onBackPressed();
                // With no WebView there is no page, so nothing is answered.
                if (web != null) host.answer(w.length > 1 ? w[1] : "false");
                break;
            // Stopping follows pausing, and restart comes before resume, as the lifecycle
            // requires.
            case "pause": host.controller.pause().stop(); break;
            case "resume": host.controller.restart().resume(); break;
            case "choose": // choose ACCEPT [capture]: the page's <input type=file>
                // Prints the callback's boolean result after "=>", and the app's later answer as
                // "chooser: " with the uri array, or null.
                host.out.println("=> " + shadowOf(web).getWebChromeClient().onShowFileChooser(web,
                        uris -> host.out.println("chooser: " + Arrays.toString(uris)), params(w[1], w.length > 2)));
                break;
            case "pick": case "photo": case "cancel": // the user picks files, takes the photo, or backs out
                Intent data = null;
                if (w[0].equals("pick")) {
                    // For example, "pick a b" sets the data to a and adds a clip list of [a, b]; a
                    // single uri gives data only, with no clip list.
                    data = new Intent().setData(Uri.parse(w[1]));
                    if (w.length > 2) data.setClipData(ClipData.newRawUri("", Uri.parse(w[1])));
                    for (int i = 2; i < w.length; i++) data.getClipData().addItem(new ClipData.Item(Uri.parse(w[i])));
                }
                // "photo" returns RESULT_OK with no data, so the app has to use the output uri it
                // gave the camera; "cancel" returns RESULT_CANCELED.
                shadowOf(a).receiveResult(started, w[0].equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
                break;
            case "media": // media video|audio...: the page asks for the camera or microphone
                String[] res = Arrays.copyOfRange(w, 1, w.length);
                // For example, "media video audio" asks for android.webkit.resource.VIDEO_CAPTURE
                // and android.webkit.resource.AUDIO_CAPTURE, from the app's own ORIGIN.
                for (int i = 0; i < res.length; i++) res[i] = "android.webkit.resource." + res[i].toUpperCase() + "_CAPTURE";
                shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                    public Uri getOrigin() { return Uri.parse(MainActivity.ORIGIN); }
                    public String[] getResources() { return res; }
                    public void grant(String[] r) { host.out.println("media granted " + Arrays.toString(r)); }
                    public void deny() { host.out.println("media denied"); }
                });
                break;
            case "crash": // the renderer dies; the new WebView loads the page
                // The detail reports a crash at priority 0, and the client's boolean result is
                // printed.
                host.out.println("=> " + shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
                    public boolean didCrash() { return true; }
                    public int rendererPriorityAtExit() { return 0; }
                }));
                // The page is loaded again only when the app swapped in a new WebView; if a.web is
                // unchanged, nothing else happens.
                if (a.web != web) host.loadPage();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Describes a single-file open with one accept type and capture on or off; the title, filename
     * hint and intent are all null.
     */
    static WebChromeClient.FileChooserParams params(String accept, boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {accept}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** Prints what the app did to the phone since the last report. */
    void report() {
        MainActivity a = host.activity;
        // Off-screen WebViews that were given a page (see HostWebView.loads) are told that their
        // load finished, in the order they were given, before anything else is reported.
        for (WebView v; (v = HostWebView.loaded()) != null; ) shadowOf(v).getWebViewClient().onPageFinished(v, "about:blank");
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            host.out.println("started: " + describe(i));
            // Permission requests are printed but not kept, so a later pick or photo still answers
            // the chooser or camera intent.
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) started = i;
        }
        // Prints one line for each toast shown since the last report, each carrying the text of
        // the latest toast.
        for (; toasts < ShadowToast.shownToastCount(); toasts++) host.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        String now = window(a);
        // Printed only when the description differs from the stored one.
        if (window != null && !now.equals(window)) host.out.println("window: " + now);
        window = now;
        // Prints at most one back per report and raises the count by one.
        if (a.web != null && shadowOf(a.web).getGoBackInvocations() > backs) host.out.println("history back " + ++backs);
        if (a.isFinishing() && !finished) host.out.println("activity finished");
        if (shadowOf(a).isTaskMovedToBack() && !moved) host.out.println("moved to the background");
        // The flags are stored after printing, so the next report prints only a fresh change.
        finished = a.isFinishing();
        moved = shadowOf(a).isTaskMovedToBack();
    }

    /**
     * For example, this gives "keep screen on true, system bars hidden (swipe shows them)"; the
     * swipe note appears only with that exact bar behavior.
     */
    static String window(Activity a) {
        WindowInsetsController c = a.getWindow().getInsetsController();
        return "keep screen on " + ((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
                + ", system bars " + ((c.getRequestedVisibleTypes() & WindowInsets.Type.systemBars()) == 0 ? "hidden" : "shown")
                + (c.getSystemBarsBehavior() == WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE ? " (swipe shows them)" : "");
    }

    /**
     * Builds action, type and data, then the extras sorted by key so the output stays stable; a
     * null action prints as "null".
     */
    static String describe(Intent i) {
        StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getType() != null) s.append(' ').append(i.getType());
        if (i.getData() != null) s.append(' ').append(i.getData());
        Bundle x = i.getExtras();
        if (x != null) for (String k : new TreeSet<>(x.keySet())) {
            Object v = x.get(k);
            // The greedy pattern drops everything up to the key's last dot, so
            // android.intent.extra.INTENT prints as INTENT and output stays as it is; a nested
            // intent is described again inside braces, and object arrays go through
            // Arrays.toString.
            s.append(' ').append(k.replaceFirst(".*\\.", "")).append('=').append(v instanceof Intent ? "{" + describe((Intent) v) + "}"
                    : v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
        }
        return s.toString();
    }
}
