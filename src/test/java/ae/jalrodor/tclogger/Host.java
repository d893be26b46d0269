/*
 * Builds MainActivity under Robolectric and drives it from text lines. line sends each line to a
 * bridge call, a clock advance, a denial, a served file or one of the helper handlers, then
 * settles the main looper and prints what changed. Bridge methods are found by reflection, receive
 * arguments converted from JSON, and run on a single executor thread. Scripts the app evaluates
 * collect in HostWebView's static lists; seen and requestsShown mark how far scripts and server
 * requests have been reported, so each report returns only new entries.
 */
package ae.jalrodor.tclogger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.Origin;

/**
 * The host's part, as Android and the WebView would do it: starts MainActivity, serves and loads the
 * page through the app's own WebViewClient, answers permission requests, calls the bridges the way
 * the page would and collects the scripts the app evaluates. ./start and the tests share it.
 */
public class Host {
    final PrintStream out;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Application app;
    /**
     * Permissions named by deny lines; answerPermissions refuses them in every later request.
     */
    final Set<String> denied = new HashSet<>();
    // The page's JavaScript runs on the WebView's own bridge thread, not the main thread.
    final ExecutorService bridgeThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "JavaBridge"));
    // The outside servers, reached through the JVM's proxy setting.
    final Origin origin;
    final HostLan nsd = new HostLan(this);
    final HostShell shell;
    final HostAudio audio; // microphone, inputs, battery, services and notifications
    /**
     * The request answered last, so the same pending request is never answered twice.
     */
    ShadowActivity.PermissionsRequest answered;
    RecorderDevice recorder; // the Bluetooth recorder stand-in, once a recorder line made it
    /**
     * seen indexes into HostWebView.scripts and requestsShown into origin.requests: the number
     * already returned or printed.
     */
    int seen, requestsShown;
    /**
     * Headers that the connection adds by itself, plus the form content type, matched
     * case-insensitively; printRequests leaves them out.
     */
    static final Pattern CONNECTION_HEADER = Pattern.compile(
            "(?i)(host|user-agent|accept|connection|proxy-connection):.*|content-type: application/x-www-form-urlencoded");

    public Host(PrintStream out, String link) {
        this.out = out;
        // The lists are static and would keep entries from an earlier Host, so they are emptied
        // under the same lock that scripts() takes.
        synchronized (HostWebView.scripts) {
            HostWebView.scripts.clear();
            HostWebView.callbacks.clear();
            HostWebView.loads.clear();
        }
        try {
            // Each Host serves files from its own new temporary folder.
            origin = new Origin(Files.createTempDirectory("origin").toFile());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        app = RuntimeEnvironment.getApplication();
        // The phone's Bluetooth and other services are prepared before the activity is built.
        HostBle.phone(app);
        HostMore.phone(this);
        audio = new HostAudio(out);
        // A link starts the activity with VIEW and that URI, as a tapped link would; without one,
        // it starts as a launcher entry.
        Intent start = link == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        start.setClassName(app, MainActivity.class.getName());
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        activity = controller.get();
        shell = new HostShell(this);
        loadPage();
        settle();
        shell.report();
    }

    /** The WebView asks the app for the page, then reports it started and finished. */
    public void loadPage() {
        WebView web = activity.web;
        // The URL the activity asked the WebView to load, answered here through the app's own
        // interception.
        String url = shadowOf(web).getLastLoadedUrl();
        WebResourceResponse page = request(url);
        out.println("index.html: " + status(page) + " " + page.getMimeType() + " " + size(page) + " bytes");
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        out.println("page started " + url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        out.println("page finished " + url);
    }

    /** What the app's WebViewClient answers for a GET of url. */
    public WebResourceResponse request(String url) {
        WebView web = activity.web;
        Uri uri = Uri.parse(url);
        // A minimal GET for the main frame, with no headers, no redirect and no gesture.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** A response made without a status is a 200 to the WebView. */
    static int status(WebResourceResponse r) {
        // A response built without a status reports 0 here, and it is printed as 200.
        return r.getStatusCode() == 0 ? 200 : r.getStatusCode();
    }

    static int size(WebResourceResponse r) {
        try (InputStream in = r.getData()) {
            // Reads the whole body just to count it: 0 for a null stream, -1 when reading throws.
            return in == null ? 0 : MainActivity.readAll(in).length;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Runs one input line and prints what came of it; returns false for an unknown line. */
    public boolean line(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty()) return true;
        // Words are split on any run of whitespace; each branch below checks w[0] and the word
        // count.
        String[] w = line.split("\\s+");
        if (line.startsWith("TCNative.") || line.startsWith("TCDiag.")) {
            out.println("=> " + call(line));
        } else if (w[0].equals("wait") && w.length == 2) {
            pass(Long.parseLong(w[1]));
        } else if (w[0].equals("deny") && w.length == 2) {
            denied.add(w[1]);
            // The grant is also taken away in the app itself, not only refused in the next
            // request.
            shadowOf(app).denyPermissions(w[1]);
        } else if (w[0].equals("get") && w.length == 2) {
            // The path is appended to MainActivity.ORIGIN without its leading slash, so get
            // /app.js asks for ORIGIN followed by app.js.
            WebResourceResponse r = request(MainActivity.ORIGIN + w[1].replaceFirst("^/", ""));
            out.println(w[1] + ": " + status(r) + " " + r.getMimeType() + " " + size(r) + " bytes");
        } else if (w[0].equals("serve") && w.length == 3) {
            File file = new File(origin.root, w[1]);
            file.getParentFile().mkdirs();
            // A numeric third word sets the file to that many bytes; anything else names a file to
            // copy. serve /m.onnx 100 makes a 100-byte file.
            if (!w[2].matches("\\d+")) Files.copy(new File(w[2]).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else try (RandomAccessFile f = new RandomAccessFile(file, "rw")) { f.setLength(Long.parseLong(w[2])); }
        } else if (line.equals("offline")) {
            origin.offline();
        } else if (nsd.line(line)) {
            // the network changed: nsd.sync() below tells the app
        } else if (HostBle.line(this, line, w)) {
            // advertise, bluetooth, recorder
        } else if (shell.line(w)) {
            // the app shell's lines
        } else if (audio.line(w)) {
            // mic, battery, input, unplug
        } else if (!HostMore.line(this, w, line)) {
            // Reached only when every handler above declined the line; the first handler to take a
            // line wins, so their order settles words that overlap.
            out.println("? " + line);
            return false;
        }
        // After any known line, due main-thread work runs, the app hears of network changes, and
        // the shell state and new server requests are printed.
        settle();
        nsd.sync();
        shell.report();
        printRequests();
        return true;
    }

    /** Calls Bridge.name(args) as the page would: args are JSON values, on the bridge thread. */
    public Object call(String line) throws Exception {
        // Split at the first dot, the first parenthesis and the last parenthesis;
        // TCNative.diarize("r1",2) gives TCNative, diarize and ["r1",2].
        int dot = line.indexOf('.'), open = line.indexOf('('), close = line.lastIndexOf(')');
        String object = line.substring(0, dot), name = line.substring(dot + 1, open).trim();
        JSONArray args = new JSONArray("[" + line.substring(open + 1, close) + "]");
        Object target = shadowOf(activity.web).getJavascriptInterface(object);
        for (Method m : target.getClass().getMethods()) {
            // Methods are matched only by name and argument count, and the first such method that
            // getMethods lists is used.
            if (!m.getName().equals(name) || m.getParameterCount() != args.length()) continue;
            Object[] values = new Object[args.length()];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < values.length; i++) values[i] = convert(args.get(i), types[i]);
            // Awaited for up to 60 s; an exception thrown inside the method arrives wrapped in an
            // ExecutionException.
            return bridgeThread.submit(() -> m.invoke(target, values)).get(60, TimeUnit.SECONDS);
        }
        throw new IllegalArgumentException("no " + object + "." + name + " with " + args.length() + " arguments");
    }

    static Object convert(Object v, Class<?> type) {
        // JSON null becomes Java null whatever the parameter type.
        if (v == org.json.JSONObject.NULL) return null;
        if (type == int.class) return ((Number) v).intValue();
        if (type == long.class) return ((Number) v).longValue();
        if (type == double.class) return ((Number) v).doubleValue();
        if (type == boolean.class) return (Boolean) v;
        // Every other parameter type gets the value's text form, so 2 passed to a String parameter
        // arrives as "2".
        return String.valueOf(v);
    }

    /** Lets ms pass: the clock advances, the main looper runs and background threads get real time. */
    public void pass(long ms) throws InterruptedException {
        // Time moves in 20 ms steps, with a shorter last step; pass(50) steps 20, 20, then 10.
        for (long left = ms; left > 0; left -= 20) {
            // The real sleep gives background threads actual time alongside the simulated clock.
            Thread.sleep(Math.min(20, left));
            // The recorder advertises at every step, so a running scan keeps seeing it.
            if (recorder != null) recorder.advertise(this);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(20, left)));
            answerPermissions();
            audio.tick();
        }
    }

    /** Runs what is due on the main looper and answers any permission request. */
    public void settle() {
        if (recorder != null) recorder.advertise(this);
        // At most five rounds: idling can raise a permission request, and answering it can post
        // more work; a round that answers nothing ends the loop.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            audio.tick();
            if (!answerPermissions()) break;
        }
    }

    /** The phone grants what the app asks for, but what a deny line named. */
    boolean answerPermissions() {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        // getLastRequestedPermission keeps returning the last request, so only a request not yet
        // answered is handled.
        if (req == null || req == answered) return false;
        answered = req;
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String p = req.requestedPermissions[i];
            // Everything is granted unless a deny line named it.
            boolean grant = !denied.contains(p);
            if (grant) shadowOf(app).grantPermissions(p);
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // As the system answers: through the activity result, which ends the request in flight (else
        // Activity answers every later request at once with nothing, as if denied).
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, -1, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Work posted in response to the result runs before returning true.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The scripts evaluated in the page since the last call. */
    public List<String> scripts() {
        synchronized (HostWebView.scripts) {
            // Copied under the lock, after which seen moves to the end so the next call returns
            // only newer scripts.
            List<String> fresh = new ArrayList<>(HostWebView.scripts.subList(seen, HostWebView.scripts.size()));
            seen = HostWebView.scripts.size();
            return fresh;
        }
    }

    /**
     * Prints each request the outside servers got since the last time: method, URL, the headers the
     * page set (not those the connection adds itself) and the body's length.
     */
    void printRequests() {
        while (requestsShown < origin.requests.size()) {
            // Only the head before the first blank line is used, and its first line is the request
            // line.
            String[] lines = origin.requests.get(requestsShown++).split("\n\n", 2)[0].split("\n");
            StringBuilder b = new StringBuilder("server got " + lines[0]);
            String length = "0";
            for (int i = 1; i < lines.length; i++) {
                // "content-length:" is 15 characters long, so what follows is the number; without
                // that header the body is reported as 0 bytes.
                if (lines[i].toLowerCase().startsWith("content-length:")) length = lines[i].substring(15).trim();
                else if (!CONNECTION_HEADER.matcher(lines[i]).matches()) b.append(", ").append(lines[i]);
            }
            out.println(b + ", body " + length + " bytes");
        }
    }

    public void printScripts() {
        for (String s : scripts()) out.println("page: " + s);
    }

    /** Answers the callback of the last script the page was asked to evaluate. */
    public void answer(String value) {
        ValueCallback<String> cb;
        // The newest callback is taken; nothing is answered when it is null.
        synchronized (HostWebView.scripts) { cb = HostWebView.callbacks.get(HostWebView.callbacks.size() - 1); }
        if (cb != null) cb.onReceiveValue(value);
        settle();
    }

    public void finish() {
        // Audio stops first, then the activity goes down its lifecycle, the bridge thread is
        // interrupted and the origin closed, with any error there ignored.
        audio.finish();
        controller.pause().stop().destroy();
        bridgeThread.shutdownNow();
        try { origin.close(); } catch (Exception ignored) { }
    }
}
