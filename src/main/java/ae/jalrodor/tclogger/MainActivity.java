/*
 * Hosts a single WebView that serves the bundled web app from assets and links that page to native
 * features through a JavaScript interface: recording and transcription through a shared Speech
 * object, BLE timecode scanning, LAN sessions, OCR, printing, sharing and fetches to a short list
 * of endpoints. Native code talks to the page only by evaluating script strings. js() and post()
 * route these strings, and a static deque holds them until onPageFinished marks the page ready and
 * flushQueued drains it. Static fields (current, topHost, visible, shared, queued) let background
 * callbacks reach whichever Activity instance is live. Runtime permissions go through a
 * one-at-a-time queue, and permissionResult resumes the feature behind each request code.
 */
package ae.jalrodor.tclogger;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

// The app is one WebView showing bundled assets from the appassets host. The
// Bridge answers only while the top-level page is on that host (see trusted()).
public class MainActivity extends Activity {

  /**
   * The trailing slash lets "index.html" and "rec/<id>.wav" be appended directly, both when
   * loading the start page and when building recording URLs.
   */
  static final String ORIGIN = "https://appassets.androidplatform.net/";
  /**
   * Compared by exact string against request hosts in shouldInterceptRequest and
   * shouldOverrideUrlLoading, and against topHost in trusted().
   */
  static final String HOST = "appassets.androidplatform.net";
  /**
   * Set in onCreate and cleared in onDestroy only if it still points at that instance, so a newer
   * Activity is not unset by an older one being destroyed. post() reads it from any thread, hence
   * volatile.
   */
  static volatile MainActivity current;
  // Scripts posted while no page is ready; flushed once a page has finished loading.
  static final java.util.ArrayDeque<String> queued = new java.util.ArrayDeque<>();
  // Latest-wins keys: a queued script with one of these prefixes is replaced by the newer one.
  static final String[] LATEST_ONLY = {
      "window.__tcNative&&__tcNative('speech','chan',",
      "window.__tcNative&&__tcNative('speech','hearing',",
      "window.__tcNative&&__tcNative('speech','signal',",
      "window.__tcNative&&__tcNative('speech','model',",
      "window.__tcNative&&__tcNative('input',",
      "window.TCRecorder&&TCRecorder.onState("
  };
  /**
   * Cached pool for network fetches, meter start, piece writes, recorder stop and model downloads;
   * threads are created on demand and named tc-bg.
   */
  static final java.util.concurrent.ExecutorService bg =
      java.util.concurrent.Executors.newCachedThreadPool(r -> new Thread(r, "tc-bg"));
  // Single thread: one OCR job at a time.
  static final java.util.concurrent.ExecutorService ocrExec =
      java.util.concurrent.Executors.newSingleThreadExecutor(r -> new Thread(r, "tc-ocr"));
  static volatile String topHost; // host of the current top-level page; trusted() checks it
  static volatile boolean visible; // true between onResume and onPause
  /**
   * Created once per process in onCreate. Its event sink is the static onSpeech, so events keep
   * flowing after this Activity is gone.
   */
  static Speech shared; // outlives the Activity
  /**
   * Becomes null in onDestroy and briefly during a renderer-crash rebuild, so readers copy it to a
   * local before use.
   */
  WebView web;
  /**
   * Set only in onPageFinished and cleared on destroy and renderer crash. While false, js() queues
   * scripts instead of evaluating them.
   */
  boolean pageReady;
  Lan lan;
  ValueCallback<Uri[]> fileCallback;
  Uri captureUri;
  SpeechRecognizer recognizer;
  Speech speech;                                               // bound to shared
  TextRecognizer textReader;
  /**
   * Lets startMeterLater launch a single meter start at a time even when the page asks repeatedly.
   */
  final AtomicBoolean meterStarting = new AtomicBoolean();

  /**
   * Manufacturer data outranks the name. The name is lowercased, so matching ignores case, and the
   * checks run in order: a name containing both "tentacle" and "deity" gives "Tentacle Sync".
   * Example: "TC-1 Pro" with no data becomes "tc-1 pro", which contains "tc-1", so the result is
   * "Deity". name must be non-null; the scan callback substitutes "Unknown".
   */
  public static String brandOf(String name, byte[] tentacle, byte[] deity) {
    String n = name.toLowerCase();
    if (tentacle != null || n.contains("tentacle")) return "Tentacle Sync";
    if (deity != null || n.contains("deity") || n.contains("tc-1")
        || n.contains("tc1")) return "Deity";
    if (n.contains("ambient") || n.contains("lockit") || n.contains("acn"))
      return "Ambient";
    return "Other";
  }

  /**
   * Returns null for a null URL, for a URL without a host, or when parsing throws. A null host
   * makes trusted() false, because HOST.equals(null) is false.
   */
  public static String hostOf(String u) {
    try { return u == null ? null : android.net.Uri.parse(u).getHost(); }
    catch (Exception e) { return null; }
  }

  /**
   * Exact match, so another host or a subdomain of HOST fails. The WebViewClient callbacks keep
   * topHost current.
   */
  public static boolean trusted() {
    return HOST.equals(topHost);
  }

  /**
   * Accepts 1 to 64 letters, digits, underscores or hyphens, so an id used in a file name or a
   * /rec/ path cannot contain slashes or dots. Example: "r1" passes and "../x" fails.
   */
  public static boolean validId(String s) {
    return s != null && s.matches("[A-Za-z0-9_-]{1,64}");
  }

  /**
   * Returns the replacement key for latest-wins queueing, or null when the script must simply be
   * appended.
   */
  public static String latestKey(String script) {
    for (String key : LATEST_ONLY) if (script.startsWith(key)) return key;
    // BLE device reports are keyed by their prefix, which takes in the device address.
    if (script.startsWith("window.__tcBle&&__tcBle('device',"))
      return script.substring(0, Math.min(script.length(), 70));
    return null;
  }

  /**
   * With a key, every older queued script sharing that prefix is removed before appending. This
   * leaves at most one entry per key and moves the newest to the tail, while unkeyed scripts keep
   * their order. The lock is needed because the UI thread and background threads both call this.
   */
  public static void enqueue(String script) {
    String key = latestKey(script);
    synchronized (queued) {
      if (key != null) queued.removeIf(old -> old.startsWith(key));
      queued.add(script);
    }
  }

  /**
   * Entry point for code without an Activity reference. With a live Activity it defers to js(),
   * which still queues when the page isn't ready; with none, the script waits in the static queue
   * for the next Activity's page.
   */
  public static void post(String script) {
    MainActivity activity = current;
    if (activity != null) { activity.js(script); return; }
    enqueue(script);
  }

  // Keeps the work notification in step with transcription, improvement and diarization.
  public static void idle(Context context, Speech s) {
    if (s.improving() > 0) return;
    if (s.hasWaiting()) WorkService.waiting(context);
    else WorkService.end(context);
  }

  /**
   * Every Speech event first goes to the page: kind is quoted and data is spliced in unquoted, so
   * data must already be a valid JS expression. It then uses the shared Speech's application
   * context to manage call silencing and the work notification, and returns early when either is
   * missing.
   */
  public static void onSpeech(String kind, String data) {
    post("window.__tcNative&&__tcNative('speech'," + q(kind) + "," + data + ")");
    Speech s = shared;
    Context app = s == null ? null : s.app;
    if (app == null) return;
    // && binds tighter than ||, so silencing is undone on "stopped", on any error while no
    // recording runs, or on a permission or microphone error even mid-recording.
    if (kind.equals("stopped") || kind.equals("error") && !s.isRunning()
        || kind.equals("error") && (data.contains("not-allowed") || data.contains("Microphone unavailable")))
      CallGuard.restore(app);
    // The JSON in data is matched as text, not parsed. A stop that reports "improve":true keeps
    // the notification on the improving message instead of letting idle end it.
    if (kind.equals("stopped")) {
      if (data.contains("\"improve\":true")) WorkService.update(app, "Improving transcript…", false);
      else idle(app, s);
    }
    // While a recording runs, diarize and improve events leave the notification alone. A running
    // or downloading state keeps "Finding speakers…", and any other state hands over to idle.
    if (kind.equals("diarize") && !s.isRunning()) {
      if (!data.contains("\"state\":\"running\"") && !data.contains("\"state\":\"downloading\"")) idle(app, s);
      else WorkService.update(app, "Finding speakers…", false);
    }
    // Any improve state other than done, failed or waiting counts as still working.
    if (kind.equals("improve") && !s.isRunning()) {
      if (!data.contains("\"done\"") && !data.contains("\"failed\"") && !data.contains("\"waiting\""))
        WorkService.update(app, "Improving transcript…", false);
      else idle(app, s);
    }
  }

  /**
   * Reads in 16 KiB chunks until read returns 0 or -1. It does not close the stream; callers use
   * try-with-resources.
   */
  public static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[16384];
    while (true) {
      int n = in.read(buf);
      if (n <= 0) return out.toByteArray();
      out.write(buf, 0, n);
    }
  }

  /**
   * Inserts a MediaStore Downloads row under Download/TC Logger, then writes the bytes through the
   * content resolver. MediaStore.Downloads and RELATIVE_PATH need API 29 or later. A null insert
   * raises IOException, which callers show as a toast.
   */
  public Uri saveToDownloads(String name, String mime, byte[] data) throws IOException {
    android.content.ContentValues v = new android.content.ContentValues();
    v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
    v.put(MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS + "/TC Logger");
    Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
    if (u == null) throw new IOException("Downloads unavailable");
    try (java.io.OutputStream o = getContentResolver().openOutputStream(u)) { o.write(data); }
    return u;
  }

  boolean bleWanted;                    // page wants scans; onStart resumes them
  /**
   * Non-null while a scan is running. bleStopScan and onScanFailed clear it, and onStart checks it
   * so a second scan isn't started.
   */
  android.bluetooth.le.ScanCallback bleCallback;

  /**
   * Backslashes are escaped first, so the backslashes added before quotes are not doubled;
   * newlines become \n and carriage returns are dropped. Example: a"b, newline, c becomes the
   * literal "a\"b\nc".
   */
  public static String q(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\"";
  }

  /**
   * Remote endpoint fetched by proxy() when the page requests /boomcat.php on the asset host.
   */
  static final String BOOMCAT = "https://server.example/tclogger/boomcat.php";
  /**
   * 20 MiB (20,971,520 bytes) is the most a decoded recording piece may hold in whisperPiece.
   */
  static final int PIECE_MAX = 20 * 1024 * 1024;

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().setStatusBarColor(android.graphics.Color.parseColor("#080b12"));
    getWindow().setNavigationBarColor(android.graphics.Color.parseColor("#080b12"));
    // Set before Speech, Lan and the input watcher are created below, so their early callbacks
    // already reach this instance through post().
    current = this;
    Diag.init(this);
    createWeb();
    // No shared Speech means a fresh process: undo any call silencing left behind.
    if (shared == null) CallGuard.restore(getApplicationContext());
    // Passes the application context and a static method reference, so the shared Speech holds no
    // reference to this Activity.
    if (shared == null) shared = new Speech(getApplicationContext(), getFilesDir(),
        (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE), MainActivity::onSpeech);
    speech = shared;
    Battery.watch(getApplicationContext());
    // Lan events are passed through as prebuilt JSON, and js() delivers or queues them.
    lan = new Lan(this, (event, payload) -> js("window.__tcNative&&__tcNative('lan',"
        + q(event) + "," + payload + ")")); // payload pre-built JSON
    watchInputs();
    // POST_NOTIFICATIONS exists from API 33. Its request code 5 has no branch in permissionResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
      ask(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 5);
    }
    // restoreState returns null when the bundle holds no usable WebView state, and then the start
    // page is loaded fresh.
    if (b == null || web.restoreState(b) == null) web.loadUrl(ORIGIN + "index.html");
    // Runs after the load is started; the join script goes through js() and is queued until the
    // page is ready.
    deepLink(getIntent());
  }

  @Override public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so a later getIntent() returns the newest one.
    setIntent(intent);
    deepLink(intent);
  }

  // tcl://master/<6 digits> joins a master session.
  public void deepLink(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
    Uri data = intent.getData();
    if (data == null || !"tcl".equals(data.getScheme()) || !"master".equals(data.getHost())) return;
    String code = (data.getPath() == null ? "" : data.getPath()).replaceAll("\\D", "");
    if (code.length() != 6) return;
    js("window.__tcJoin&&__tcJoin(" + q(code) + ")");
  }

  @Override public void onStart() {
    super.onStart();
    // Resumes scanning only if the page asked for it, no scan is running and permission is still
    // held.
    if (bleWanted && bleCallback == null && blePermitted()) bleScan();
  }

  @Override public void onStop() {
    super.onStop();
    // Stops any scan while the app is not visible. bleWanted stays set, so onStart can resume it.
    bleStopScan();
  }

  @Override public void onResume() {
    super.onResume();
    visible = true;
    Speech s = speech;
    // Re-applies call silencing on return to the foreground while a recording is still running.
    if (s != null && s.isRunning()) CallGuard.apply(getApplicationContext());
    WebView w = web;
    // Evaluated directly rather than through js(), so it is not queued if the page isn't ready.
    if (w != null) w.evaluateJavascript("window.__tcAppVisible&&__tcAppVisible(true)", null);
  }

  @Override public void onPause() {
    super.onPause();
    visible = false;
    // Goes through js(), so it queues when the page isn't ready. The synthetic visibilitychange
    // event lets the page run its visibility handlers.
    js("document.dispatchEvent(new Event('visibilitychange'));window.__tcAppVisible&&__tcAppVisible(false)");
  }

  @Override public void onSaveInstanceState(Bundle b) {
    super.onSaveInstanceState(b);
    WebView w = web;
    // Stores the WebView's back/forward state for restoreState in onCreate.
    if (w != null) w.saveState(b);
  }

  @Override public void onDestroy() {
    // Cleared first, so post() calls made during teardown queue instead of reaching this dying
    // instance.
    if (current == this) current = null;
    lan.shutdown();
    // The notification is ended only when nothing is recording or improving, and silencing is
    // restored only when no recording runs, so background work started here survives the Activity.
    if (!speech.isRunning() && speech.improving() == 0) WorkService.end(this);
    if (!speech.isRunning()) CallGuard.restore(getApplicationContext());
    bleStopScan();
    Recorder r = recorder;
    if (r != null) r.stop();
    if (inputWatch != null) {
      try { ((AudioManager) getSystemService(AUDIO_SERVICE)).unregisterAudioDeviceCallback(inputWatch); }
      catch (Exception ignored) {}
    }
    SpeechRecognizer sr = recognizer;
    if (sr != null) sr.destroy();
    TextRecognizer reader = textReader;
    if (reader != null) {
      try { reader.close(); } catch (Exception ignored) {}
      textReader = null;
    }
    pageReady = false;
    WebView w = web;
    // web is nulled before destroy so callbacks that check web stop using it.
    if (w != null) { web = null; w.destroy(); }
    super.onDestroy();
  }

  @Override public void onBackPressed() {
    WebView w = web;
    // Without a WebView, back finishes only when nothing is recording or improving; otherwise the
    // task moves to the back and the work keeps its process.
    if (w == null) {
      if (!speech.isRunning() && speech.improving() <= 0) finish();
      else moveTaskToBack(true);
      return;
    }
    // The page may handle back itself.
    w.evaluateJavascript("window.__tcBack ? __tcBack() : false", handled -> {
      if ("true".equals(handled)) return;
      WebView cur = web;
      if (cur != null && cur.canGoBack()) web.goBack();
      else if (!speech.isRunning() && speech.improving() <= 0) finish();
      else moveTaskToBack(true);
    });
  }

  /**
   * Work is posted to the UI thread, where WebView must be used. web and pageReady are re-read
   * there, and a script that can't run yet goes through enqueue with its latest-wins rule.
   */
  public void js(String script) {
    runOnUiThread(() -> {
      WebView w = web;
      if (w != null && pageReady) w.evaluateJavascript(script, null);
      else enqueue(script);
    });
  }

  /**
   * Polls one script at a time under the lock and evaluates it outside the lock. It stops as soon
   * as the queue is empty, the page stops being ready or web becomes null. Called from
   * onPageFinished on the UI thread.
   */
  public void flushQueued() {
    while (web != null && pageReady) {
      String next;
      synchronized (queued) { next = queued.poll(); }
      if (next == null) return;
      web.evaluateJavascript(next, null);
    }
  }

  /**
   * The notification is raised before Speech starts, and call silencing is applied after.
   */
  public void startSpeech(String id, String lang) {
    WorkService.update(this, "Recording and transcribing…", true);
    speech.start(id, lang);
    CallGuard.apply(getApplicationContext());
  }

  /**
   * compareAndSet lets one start run at a time, and finally resets the flag even if startMeter
   * throws, so a later request can try again.
   */
  public void startMeterLater() {
    if (!meterStarting.compareAndSet(false, true)) return;
    bg.execute(() -> {
      try { speech.startMeter(); }
      finally { meterStarting.set(false); }
    });
  }

  /**
   * Does nothing once speechOn is cleared. The recognizer is created once and reused. Final
   * results and every error except missing permission call restart, which keeps recognition going
   * as a loop.
   */
  public void startListening() {
    if (!speechOn) return;
    if (recognizer == null) {
      recognizer = SpeechRecognizer.createSpeechRecognizer(this);
      recognizer.setRecognitionListener(new RecognitionListener() {
        public void onResults(Bundle b) { send(b, true); restart(); }
        public void onPartialResults(Bundle b) { send(b, false); }
        public void onError(int e) {
          // Clearing speechOn stops the loop here, because restart and startListening both check
          // it.
          if (e == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            speechOn = false;
            // Keep call silencing while a recording still runs.
            if (!speech.isRunning()) CallGuard.restore(getApplicationContext());
            js("window.__tcSpeech&&__tcSpeech('error','not-allowed')");
          } else restart();
        }
        public void onReadyForSpeech(Bundle b) {}
        public void onBeginningOfSpeech() {} public void onEndOfSpeech() {}
        public void onRmsChanged(float r) {} public void onBufferReceived(byte[] b) {}
        public void onEvent(int t, Bundle b) {}
      });
    }
    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechLang);
    i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    recognizer.startListening(i);
  }
  /**
   * postDelayed on the decor view runs startListening on the UI thread 250 ms later, and
   * startListening checks speechOn again at that point.
   */
  public void restart() {
    // Listen again after a short delay.
    if (speechOn) getWindow().getDecorView().postDelayed(this::startListening, 250);
  }
  /**
   * Only the first hypothesis is sent. Empty partial results are dropped, but an empty final is
   * still sent so the page sees the utterance end. fin is appended as a bare true or false
   * literal.
   */
  public void send(Bundle b, boolean fin) {
    java.util.ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    String t = r == null || r.isEmpty() ? "" : r.get(0);
    if (t.isEmpty() && !fin) return;
    js("window.__tcSpeech&&__tcSpeech('result'," + q(t) + "," + fin + ")");
  }

  /**
   * Builds a fresh WebView inside a FrameLayout root that handles window insets, then configures
   * settings, both bridges and both clients. Called from onCreate and after a renderer crash. It
   * does not load a URL itself.
   */
  public void createWeb() {
    web = new WebView(this);
    web.setBackgroundColor(android.graphics.Color.parseColor("#080b12"));
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(android.graphics.Color.parseColor("#080b12"));
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    root.setOnApplyWindowInsetsListener(new InsetsListener());
    setContentView(root);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setAllowFileAccess(false);                // no file:// access
    s.setSupportMultipleWindows(false);
    s.setTextZoom(100);                         // ignore the system font scale
    web.addJavascriptInterface(new Bridge(), "TCNative");
    web.addJavascriptInterface(new Diag.Bridge(), "TCDiag");
    web.setWebViewClient(new WebViewClient() {
      // History updates that don't start a new page load also refresh topHost, so trusted()
      // follows the URL the WebView reports.
      @Override public void doUpdateVisitedHistory(WebView v, String url, boolean reload) {
        if (v == web) topHost = hostOf(v.getUrl());
      }
      @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
        // Updating the host when navigation starts means a page on another host fails trusted()
        // before it finishes loading.
        if (v == web) topHost = hostOf(url);
      }
      // The renderer crashed: replace the WebView and reload the app.
      @Override public boolean onRenderProcessGone(WebView v, android.webkit.RenderProcessGoneDetail d) {
        // The v != web check ignores other WebViews such as the print view. Returning true reports
        // the crash as handled, so the app process is not killed; the page then reloads from
        // scratch with an empty script queue state for the old page.
        if (v != web) return true;
        pageReady = false;
        web = null;
        try { ((android.view.ViewGroup) v.getParent()).removeView(v); } catch (Exception ignored) {}
        v.destroy();
        createWeb(); web.loadUrl(ORIGIN + "index.html");
        return true;
      }
      // Requests to other hosts return null and go to the network as usual. On the asset host the
      // path picks one of three sources: the remote proxy, a recording file, or an asset under
      // www/.
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        if (!HOST.equals(u.getHost())) return null;
        String path = u.getPath() == null ? "/" : u.getPath();
        if (path.endsWith("/boomcat.php")) return proxy(BOOMCAT);
        // Recordings by validated id only.
        if (path.startsWith("/rec/") && path.endsWith(".wav")) {
          // Strips "/rec/" (5 chars) and ".wav" (4 chars). Example: "/rec/r1.wav" gives "r1";
          // "/rec/.wav" gives "", which fails validId and returns 404.
          String id = path.substring(5, path.length() - 4);
          File f = validId(id) && speech != null ? speech.wav(id) : null;
          try {
            if (f != null && f.exists())
              return new WebResourceResponse("audio/wav", null, new FileInputStream(f));
          } catch (Exception ignored) {}
          return new WebResourceResponse("text/plain", "utf-8", 404, "Not found", null, null);
        }
        if (path.equals("/") || path.isEmpty()) path = "/index.html";
        try {
          InputStream in = getAssets().open("www" + path);
          // Takes the text after the last dot. A path with no dot makes lastIndexOf return -1, so
          // the whole path is used, matches no MIME entry and is served as octet-stream.
          String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
          String mime = MIME.containsKey(ext) ? MIME.get(ext) : "application/octet-stream";
          WebResourceResponse out = new WebResourceResponse(mime,
              mime.startsWith("text") ? "utf-8" : null, in);
          java.util.HashMap<String, String> headers = new java.util.HashMap<>();
          // no-cache makes the WebView revalidate assets instead of reusing a stale cached copy.
          headers.put("Cache-Control", "no-cache");
          out.setResponseHeaders(headers);
          return out;
        } catch (Exception e) {
          return new WebResourceResponse("text/plain", "utf-8", 404, "Not found", null, null);
        }
      }
      // Other hosts open outside the app.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        // Returning false lets the WebView load asset-host pages itself. Any other host is handed
        // to openExternal, which ignores the case where no app can open it.
        if (HOST.equals(u.getHost())) return false;
        openExternal(u);
        return true;
      }
      @Override public void onPageFinished(WebView v, String url) {
        if (v == web) {
          // Re-reads the host from v.getUrl(), which reflects the URL after redirects, before
          // marking the page ready and draining the queue.
          topHost = hostOf(v.getUrl());
          pageReady = true;
          flushQueued();
        }
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      // Maps web camera and microphone requests to CAMERA and RECORD_AUDIO. When nothing needs
      // asking, the request is granted at once. Only one request can wait: an older pending one is
      // denied before the new one replaces it.
      @Override public void onPermissionRequest(PermissionRequest req) {
        java.util.List<String> ask = new java.util.ArrayList<>();
        for (String r : req.getResources()) {
          if (r.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
              && !granted(Manifest.permission.CAMERA)) ask.add(Manifest.permission.CAMERA);
          if (r.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
              && !granted(Manifest.permission.RECORD_AUDIO)) ask.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ask.isEmpty()) { req.grant(req.getResources()); return; }
        if (pendingPermission != null) pendingPermission.deny();
        pendingPermission = req;
        ask(ask.toArray(new String[0]), REQ_PERM);
      }
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                 FileChooserParams p) {
        // A previous chooser still open is answered with null, so the page's earlier request
        // completes.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = cb;
        java.util.List<String> types = new java.util.ArrayList<>();
        boolean wantsImage = false;
        for (String a : p.getAcceptTypes() == null ? new String[0] : p.getAcceptTypes())
          for (String raw : a.split(",")) {
            String t = raw.trim().toLowerCase();
            if (t.isEmpty()) continue;
            if (t.startsWith(".")) {
              String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(t.substring(1));
              // MimeTypeMap may not know .json; other unknown extensions are dropped.
              t = m != null ? m
                  : t.equals(".json") ? "application/json" : null;
            }
            if (t == null) continue;
            if (t.startsWith("image/")) wantsImage = true;
            if (!types.contains(t)) types.add(t);
          }
        // JSON files may be offered as plain text or binary.
        if (types.contains("application/json") && !types.contains("text/plain")) {
          types.add("text/plain");
          types.add("application/octet-stream");
        }
        // Image inputs also offer the camera, writing into a fresh MediaStore entry.
        Intent capture = null;
        captureUri = null;
        // The camera is offered only when CAMERA is already granted. The MediaStore row is created
        // in advance so the camera app can write into it.
        if (wantsImage && granted(Manifest.permission.CAMERA)) try {
          android.content.ContentValues cv = new android.content.ContentValues();
          cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "tclogger-" + System.currentTimeMillis() + ".jpg");
          cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
          captureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
          if (captureUri != null) {
            capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          }
        } catch (Exception e) { captureUri = null; capture = null; }
        // When the camera intent exists and the input requests capture, the camera is launched
        // directly. Otherwise a document picker opens, with the camera added as an extra choice
        // when available.
        if (capture == null || !p.isCaptureEnabled()) {
          Intent get = new Intent(Intent.ACTION_OPEN_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE);
          if (types.size() == 1) get.setType(types.get(0));
          else {
            get.setType("*/*");
            // Only filter when types were requested.
            if (!types.isEmpty())
              get.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
          }
          get.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
          Intent chooser = Intent.createChooser(get, null);
          if (capture != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
          capture = chooser;
        }
        try {
          // The file chooser's request code is 2, so onActivityResult can tell this result from
          // others.
          startActivityForResult(capture, REQ_FILE);
          return true;
        } catch (android.content.ActivityNotFoundException | SecurityException e) {
          fileCallback = null;
          dropCapture(); // don't leave the unused capture entry behind
          return false;
        }
      }
    });
  }

  /**
   * A camera launched with EXTRA_OUTPUT returns OK with no data, so OK with nothing picked and a
   * pending captureUri counts as a photo. Every other outcome deletes the camera row, including a
   * picked document.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != REQ_FILE || fileCallback == null) return;
    boolean picked = resultCode == RESULT_OK && data != null
        && (data.getData() != null || data.getClipData() != null);
    Uri[] uris;
    Uri shot;
    if (resultCode == RESULT_OK && !picked && (shot = captureUri) != null) {
      uris = new Uri[]{shot};
      captureUri = null;
    } else {
      dropCapture();
      uris = null;
    }
    // ClipData holds multi-select results and is read before the single getData() Uri. The
    // callback is answered and cleared once a result arrives.
    if (picked) {
      if (data.getClipData() != null) {
        int n = data.getClipData().getItemCount();
        uris = new Uri[n];
        for (int i = 0; i < n; i++) uris[i] = data.getClipData().getItemAt(i).getUri();
      } else if (data.getData() != null) {
        uris = new Uri[]{data.getData()};
      }
    }
    fileCallback.onReceiveValue(uris);
    fileCallback = null;
  }

  /**
   * Removes the prepared MediaStore row so an unused capture leaves no empty image entry.
   */
  public void dropCapture() {
    if (captureUri == null) return;
    try { getContentResolver().delete(captureUri, null, null); } catch (Exception ignored) {}
    captureUri = null;
  }

  // Fetches the boomcat endpoint for the page; when it can't be reached the page gets a 503.
  public WebResourceResponse proxy(String url) {
    // Uses 8-second connect and read timeouts and passes the remote status through. Error bodies
    // come from getErrorStream, and a null stream gives an empty body. A missing reason becomes
    // "OK" below 400 and "Error" otherwise; for example, 404 with an empty message gives "Error".
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      int code = conn.getResponseCode();
      byte[] body;
      try (InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
        body = in == null ? new byte[0] : readAll(in);
      }
      String msg = conn.getResponseMessage();
      return new WebResourceResponse("application/json", "utf-8", code,
          msg == null || msg.isEmpty() ? (code < 400 ? "OK" : "Error") : msg, null,
          new ByteArrayInputStream(body));
    } catch (Exception e) {
      return new WebResourceResponse("application/json", "utf-8", 503, "Offline", null, null);
    } finally { if (conn != null) conn.disconnect(); }
  }

  public void openExternal(Uri u) { try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (android.content.ActivityNotFoundException ignored) {} }
  /**
   * Set by speechStart. speechOn drives the recognizer loop and speechLang is passed as
   * EXTRA_LANGUAGE.
   */
  String speechLang; boolean speechOn;

  Recorder recorder;

  /**
   * Created on first use. Its state strings go to TCRecorder.onState, whose queued calls are
   * latest-wins.
   */
  public Recorder recorder() {
    if (recorder == null)
      recorder = new Recorder(this, state -> js("window.TCRecorder&&TCRecorder.onState(" + q(state) + ")"));
    return recorder;
  }

  /**
   * API 31 and later scan with BLUETOOTH_SCAN; older releases need fine location to scan.
   */
  public String blePermission() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_SCAN
        : Manifest.permission.ACCESS_FINE_LOCATION;
  }

  /**
   * On API 31 and later BLUETOOTH_CONNECT is also required; older releases need only the scan
   * permission.
   */
  public boolean blePermitted() {
    return granted(blePermission())
        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(Manifest.permission.BLUETOOTH_CONNECT));
  }

  /**
   * Reports 'off' when there is no adapter, Bluetooth is disabled or no LE scanner exists. It
   * stops any running scan first, so one callback is active, then starts an unfiltered low-latency
   * scan and reports 'scanning', or 'denied' on SecurityException.
   */
  public void bleScan() {
    BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
    BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
    if (adapter == null || !adapter.isEnabled()) {
      js("window.__tcBle&&__tcBle('state','off')");
      return;
    }
    BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
    if (scanner == null) {
      js("window.__tcBle&&__tcBle('state','off')");
      return;
    }
    bleStopScan();
    bleCallback = new ScanCallback() {
      @Override public void onScanFailed(int errorCode) {
        bleCallback = null;
        js("window.__tcBle&&__tcBle('state','failed')");
      }
      @Override public void onScanResult(int callbackType, ScanResult r) {
        ScanRecord rec = r.getScanRecord();
        if (rec == null) return;
        String name = rec.getDeviceName();
        if (name == null) {
          // Reading the device name can throw SecurityException without connect permission; the
          // name then falls back to "Unknown".
          try { name = r.getDevice().getName(); } catch (SecurityException ignored) {}
        }
        if (name == null) name = "Unknown";
        // Manufacturer-specific data under two company IDs is read and handed to brandOf together
        // with the name.
        byte[] tentacle = rec.getManufacturerSpecificData(1087);
        byte[] deity = rec.getManufacturerSpecificData(529);
        // Deity data only counts when it starts with 0xB0.
        String brand = brandOf(name, tentacle,
            deity != null && (deity.length < 1 || (deity[0] & 0xff) != 0xB0) ? null : deity);
        if (brand.equals("Other")) return;
        // Converts the scan's elapsed-realtime timestamp to wall-clock time by subtracting its
        // age. Example: a result 30,000,000 ns old gives now minus 30 ms.
        long wall = System.currentTimeMillis()
            - (SystemClock.elapsedRealtimeNanos() - r.getTimestampNanos()) / 1000000L;
        String decoded = brand.equals("Tentacle Sync") ? Tentacle.process(r) : null;
        String tc = "null";
        // A decoded timecode replaces the tc value and resets wall to the present moment.
        if (decoded != null) {
          wall = System.currentTimeMillis();
          tc = decoded;
        }
        // Fallback: timecode laid out as fps, h, m, s, f from byte 3, battery at byte 10.
        if (decoded == null && tentacle != null && tentacle.length >= 8
            && tentacle[0] == 1 && tentacle[1] == 1) {
          int fps = tentacle[3] & 0xff;
          int h = tentacle[4] & 0xff;
          int m = tentacle[5] & 0xff;
          int s = tentacle[6] & 0xff;
          int f = tentacle[7] & 0xff;
          if (fps >= 23 && fps <= 60 && h < 24 && m < 60 && s < 60 && f < fps) {
            tc = "{\"h\":" + h + ",\"m\":" + m + ",\"s\":" + s + ",\"f\":" + f + ",\"fps\":" + fps
                + ",\"battery\":" + (tentacle.length > 10 ? String.valueOf(tentacle[10] & 0xff) : "null") + "}";
          }
        }
        // The device JSON is wrapped by q again, so the page receives it as a string to parse. The
        // address near its start is what latestKey uses to keep one queued report per device.
        String device = "{\"id\":" + q(r.getDevice().getAddress()) + ",\"name\":" + q(name)
            + ",\"brand\":" + q(brand) + ",\"rssi\":" + r.getRssi() + ",\"tc\":" + tc
            + ",\"wall\":" + wall + "}";
        js("window.__tcBle&&__tcBle('device'," + q(device) + ")");
      }
    };
    try {
      scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
          bleCallback);
      js("window.__tcBle&&__tcBle('state','scanning')");
    } catch (SecurityException e) {
      js("window.__tcBle&&__tcBle('state','denied')");
    }
  }

  /**
   * Errors are swallowed because the adapter or scanner may already be gone, and the callback is
   * cleared either way so a new scan can start.
   */
  public void bleStopScan() {
    if (bleCallback == null) return;
    try {
      BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
      if (bm != null && bm.getAdapter() != null && bm.getAdapter().getBluetoothLeScanner() != null)
        bm.getAdapter().getBluetoothLeScanner().stopScan(bleCallback);
    } catch (Exception ignored) {}
    bleCallback = null;
  }

  //   1  WebView camera/microphone request
  //   2  file chooser
  //   3  speech recognizer
  //   4  Bluetooth scan
  //   5  POST_NOTIFICATIONS (request-only)
  //   6  recording/transcription start
  //   7  audio meter
  //   8  recorder start (Bluetooth permission)
  static final int REQ_PERM = 1, REQ_FILE = 2;
  /**
   * The WebView request waiting for Android permissions; permissionResult answers it on code 1.
   */
  PermissionRequest pendingPermission;
  String pendingSpeech;               // "id|lang" waiting for RECORD_AUDIO
  // Permission requests are asked one at a time; the next one goes out when a result arrives.
  final java.util.ArrayDeque<Object[]> permQueue = new java.util.ArrayDeque<>();
  /**
   * True from a system request until its result arrives, so ask() only queues while a dialog is
   * showing.
   */
  boolean permAsking;

  public boolean granted(String permission) {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Stores the code with its permissions, so each result is matched to the feature that asked.
   */
  public void ask(String[] permissions, int code) {
    permQueue.add(new Object[]{code, permissions});
    if (!permAsking) askNext();
  }

  public void askNext() {
    Object[] next = permQueue.poll();
    // Clears permAsking when the queue is empty, so the next ask() starts a request right away.
    permAsking = next != null;
    if (next != null) requestPermissions((String[]) next[1], (Integer) next[0]);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    // finally moves on to the next queued request even if handling this result throws.
    try { permissionResult(requestCode); }
    finally { askNext(); }
  }

  /**
   * Re-checks granted() instead of reading the results array, so the current state decides each
   * case. Codes 1 and 7 don't return, but the later branches test other codes and do nothing for
   * them.
   */
  public void permissionResult(int code) {
    if (code == 7 && granted(Manifest.permission.RECORD_AUDIO)) startMeterLater();
    if (code == REQ_PERM && pendingPermission != null) {
      java.util.List<String> allowed = new java.util.ArrayList<>();
      for (String r : pendingPermission.getResources()) {
        if (r.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && granted(Manifest.permission.CAMERA))
          allowed.add(r);
        if (r.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE) && granted(Manifest.permission.RECORD_AUDIO))
          allowed.add(r);
      }
      if (allowed.isEmpty()) pendingPermission.deny();
      else pendingPermission.grant(allowed.toArray(new String[0]));
      pendingPermission = null;
    }
    if (code == 8) {
      if (blePermitted()) runOnUiThread(() -> recorder().start());
      else js("window.TCRecorder&&TCRecorder.onState(" + q("{\"status\":\"denied\"}") + ")");
      return;
    }
    if (code == 4) {
      if (blePermitted()) runOnUiThread(this::bleScan);
      else js("window.__tcBle&&__tcBle('state','denied')");
      return;
    }
    if (code == 6) {
      String pending = pendingSpeech;
      // The -1 limit keeps empty fields, so "r1|" gives ["r1", ""].
      String[] parts = pending == null ? null : pending.split("\\|", -1);
      pendingSpeech = null;
      // Starts recording only if an id|lang pair was stored and the microphone is now granted;
      // otherwise the page gets a not-allowed speech error.
      if (parts != null && granted(Manifest.permission.RECORD_AUDIO)) startSpeech(parts[0], parts[1]);
      else js("window.__tcNative&&__tcNative('speech','error','not-allowed')");
      return;
    }
    // On grant the recognizer starts and silencing applies only while speechOn is still set; on
    // denial the page's recognizer API gets not-allowed.
    if (code == 3 && granted(Manifest.permission.RECORD_AUDIO)) {
      runOnUiThread(() -> {
        startListening();
        if (speechOn) CallGuard.apply(getApplicationContext());
      });
    } else if (code == 3) {
      js("window.__tcSpeech&&__tcSpeech('error','not-allowed')");
    }
  }

  /**
   * Input device types counted as external microphones by reportInput.
   */
  static final java.util.Set<Integer> EXTERNAL_INPUTS = new java.util.HashSet<>(
      java.util.Arrays.asList(AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET,
          AudioDeviceInfo.TYPE_USB_ACCESSORY, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_LINE_ANALOG,
          AudioDeviceInfo.TYPE_LINE_DIGITAL, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET));

  AudioDeviceCallback inputWatch;

  public void watchInputs() {
    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    // A null handler delivers callbacks on the main thread. AudioManager also reports currently
    // connected devices right after registration, so the page hears the current input at startup.
    am.registerAudioDeviceCallback(inputWatch = new AudioDeviceCallback() {
      @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { reportInput(am); }
      @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { reportInput(am); }
    }, null);
  }

  // Tells the page the name of the last external input found, or "" when there is none.
  public void reportInput(AudioManager am) {
    String label = "";
    for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS))
      if (EXTERNAL_INPUTS.contains(d.getType())) {
        CharSequence product = d.getProductName();
        // A product name that is empty or equal to the phone's model name is shown as "External
        // mic", since it doesn't name the attached device.
        label = product == null || product.length() == 0 || product.toString().equals(android.os.Build.MODEL)
            ? "External mic" : product.toString();
      }
    js("window.__tcNative&&__tcNative('input','change'," + q(label) + ")");
  }

  /**
   * Asset extension to MIME type for shouldInterceptRequest; extensions not listed here, including
   * gz, are served as octet-stream.
   */
  static final Map<String, String> MIME = new HashMap<>();
  static {
    MIME.put("html", "text/html"); MIME.put("js", "text/javascript"); MIME.put("css", "text/css");
    MIME.put("png", "image/png"); MIME.put("jpg", "image/jpeg"); MIME.put("svg", "image/svg+xml");
    MIME.put("json", "application/json"); MIME.put("webmanifest", "application/manifest+json");
    MIME.put("wasm", "application/wasm"); MIME.put("gz", "application/octet-stream");
  }

  /**
   * Exposed to the page as TCNative. Its methods run on a WebView background thread, so UI work
   * goes through runOnUiThread and slow work to bg or ocrExec.
   */
  public class Bridge {
    /**
     * From API 30 the insets controller hides the system bars and lets a swipe show them briefly;
     * older releases use the immersive-sticky visibility flags.
     */
    @JavascriptInterface public void fullscreen(boolean on) { if (!trusted()) return; runOnUiThread(() -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        WindowInsetsController wic = getWindow().getInsetsController();
        if (wic == null) return;
        if (on) {
          wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
          wic.hide(WindowInsets.Type.systemBars());}
        else wic.show(WindowInsets.Type.systemBars());}
      else getWindow().getDecorView().setSystemUiVisibility(on
          ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          : View.SYSTEM_UI_FLAG_VISIBLE);
    }); }
    @JavascriptInterface public String battery() { if (!trusted()) return "";
      // Returns Battery.level and Battery.charging joined by a comma.
      return Battery.level + "," + Battery.charging; }
    /**
     * Runs the request on bg and answers through __tcNative('ai', id, status, body). Status is 0
     * when the request fails or is refused, and body then holds the exception message.
     */
    @JavascriptInterface public void aiFetch(String id, String url, String method, String headersJson, String base64) {
      if (!trusted()) return;
      bg.execute(() -> {
        int code = 0;
        String body;
        HttpURLConnection c = null;
        try {
          android.net.Uri u = android.net.Uri.parse(url);
          String host = u.getHost() == null ? "" : u.getHost();
          body = "";
          // Cleartext only to the two fixed addresses on port 8790; everything else must be HTTPS.
          boolean priv = "http".equals(u.getScheme()) && u.getPort() == 8790
              && (host.equals("192.168.70.66") || host.equals("100.111.17.113"));
          boolean ts = "https".equals(u.getScheme()) && (host.endsWith(".ts.net")
              || (host.equals("server.example") && u.getPath() != null && u.getPath().startsWith("/ai/")));
          if (!priv && !ts) throw new java.io.IOException("address not allowed");
          c = (HttpURLConnection) new java.net.URL(url).openConnection();
          // No body means a GET. Addresses starting 192. or 100. get a 4 s connect timeout and
          // others 12 s; reads wait 15 s for a GET and 180 s when a body is sent.
          boolean get = base64 == null || base64.isEmpty();
          boolean fastLan = host.startsWith("192.") || host.startsWith("100.");
          c.setConnectTimeout(fastLan ? 4000 : 12000);
          c.setReadTimeout(get ? 15000 : 180000);
          // An explicit method wins; otherwise the method is GET without a body and POST with one.
          // Headers come from a flat JSON object of strings.
          c.setRequestMethod(method == null || method.isEmpty() ? (get ? "GET" : "POST") : method);
          org.json.JSONObject headers = new org.json.JSONObject(headersJson == null || headersJson.isEmpty() ? "{}" : headersJson);
          java.util.Iterator<String> it = headers.keys();
          while (it.hasNext()) { String k = it.next(); c.setRequestProperty(k, headers.getString(k)); }
          // The decoded body is sent with fixed-length streaming, so its length is declared up
          // front.
          if (!get) { byte[] data = android.util.Base64.decode(base64, android.util.Base64.DEFAULT); c.setDoOutput(true);
            c.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = c.getOutputStream()) { out.write(data); }
          }
          int status = c.getResponseCode();
          try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
            if (in != null) body = new String(readAll(in), "UTF-8");
          }
          code = status;
        } catch (Exception e) { body = String.valueOf(e.getMessage()); }
        finally { if (c != null) c.disconnect(); }
        // JSONObject.quote escapes id and body as JS string literals.
        js("window.__tcNative&&__tcNative('ai'," + org.json.JSONObject.quote(id) + "," + code + "," + org.json.JSONObject.quote(body) + ")");
      });
    }
    /**
     * Bad Base64 is reported as a toast before anything is saved.
     */
    @JavascriptInterface public void share(String name, String mime, String base64) {
      if (!trusted()) return;
      byte[] data;
      try { data = android.util.Base64.decode(base64, android.util.Base64.DEFAULT); }
      catch (Throwable e) {
        runOnUiThread(() -> Toast.makeText(MainActivity.this, "✕ " + e.getMessage(), Toast.LENGTH_LONG).show());
        return;
      }
      // Saved to Downloads first so the chooser gets a content Uri to grant.
      runOnUiThread(() -> {
        try {
          Uri u = saveToDownloads(name, mime, data);
          Intent send = new Intent(Intent.ACTION_SEND).setType(mime)
              .putExtra(Intent.EXTRA_STREAM, u)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          // The chooser is titled with the file name, and the read grant lets the receiving app
          // open the Downloads Uri.
          startActivity(Intent.createChooser(send, name));
        } catch (Exception e) {
          Toast.makeText(MainActivity.this, "✕ " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
      });
    }
    /**
     * Prints whatever the main WebView currently shows.
     */
    @JavascriptInterface public void print() { if (!trusted()) return; runOnUiThread(() -> {
      try {
        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
        WebView w = web;
        if (w != null) pm.print("TC Logger", w.createPrintDocumentAdapter("TC Logger"),
            new PrintAttributes.Builder().build());
      } catch (Throwable e) {
        Toast.makeText(MainActivity.this, "✕ " + e.getMessage(), Toast.LENGTH_LONG).show();
      }
    }); }
    @JavascriptInterface public void printHtml(String jobName, String html) { if (!trusted()) return; runOnUiThread(() -> {
      try {
        // Scriptless off-screen WebView; prints once the HTML has loaded.
        WebView view = new WebView(MainActivity.this);
        view.getSettings().setJavaScriptEnabled(false);
        view.setWebViewClient(new WebViewClient() {
          @Override public void onPageFinished(WebView loaded, String url) {
            try {
              PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
              String title = jobName != null && !jobName.isEmpty() ? jobName : "TC Logger";
              pm.print(title, loaded.createPrintDocumentAdapter(title), new PrintAttributes.Builder().build());
            } catch (Throwable e) {
              Toast.makeText(MainActivity.this, "✕ " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
          }
        });
        // A null base URL means relative links in the HTML have nothing to resolve against.
        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
      } catch (Throwable e) {
        Toast.makeText(MainActivity.this, "✕ " + e.getMessage(), Toast.LENGTH_LONG).show();
      }
    }); }
    @JavascriptInterface public boolean speechAvailable() { if (!trusted()) return false;
      return SpeechRecognizer.isRecognitionAvailable(MainActivity.this); }
    /**
     * Stores the language and turns speechOn on before asking for permission, so a grant under
     * code 3 can start listening with these values.
     */
    @JavascriptInterface public void speechStart(String lang) { if (!trusted()) return; runOnUiThread(() -> {
      speechLang = lang; speechOn = true;
      if (granted(Manifest.permission.RECORD_AUDIO)) {startListening(); CallGuard.apply(getApplicationContext());}
      else ask(new String[]{Manifest.permission.RECORD_AUDIO}, 3);
    }); }
    @JavascriptInterface public void speechStop() { if (!trusted()) return; runOnUiThread(() -> {
      // cancel() ends the current session without a result, and the cleared flag stops restart
      // from re-arming.
      speechOn = false; if (recognizer != null) recognizer.cancel();
      if (!speech.isRunning()) CallGuard.restore(getApplicationContext());
    }); }
    @JavascriptInterface public boolean whisperAvailable() { if (!trusted()) return false;
      return true; }
    /**
     * Without the microphone grant, the id and language are stored as "id|lang" for code 6 to pick
     * up.
     */
    @JavascriptInterface public void whisperStart(String id, String lang) { if (!trusted()) return; runOnUiThread(() -> {
      if (granted(Manifest.permission.RECORD_AUDIO)) startSpeech(id, lang);
      else { pendingSpeech = id + "|" + lang;
        ask(new String[]{Manifest.permission.RECORD_AUDIO}, 6); }
    }); }
    /**
     * Speech.stop runs on bg rather than the bridge thread.
     */
    @JavascriptInterface public void whisperStop() { if (!trusted()) return; bg.execute(() -> speech.stop()); }
    @JavascriptInterface public void whisperPiece(String id, String b64) { if (!trusted()) return;
      // The two-argument form fills in "auto" as the language.
      whisperPiece(id, b64, "auto"); }
    @JavascriptInterface public void whisperPiece(String id, String b64, String lang) { if (!trusted()) return; bg.execute(() -> {
      try {
        if (!validId(id)) throw new IllegalArgumentException("id");
        // Size is checked on the Base64 text before decoding, then on the bytes.
        if (b64 == null || b64.length() / 4L * 3L > PIECE_MAX + 3L) throw new IllegalArgumentException("size");
        byte[] data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
        if (data.length > PIECE_MAX) throw new IllegalArgumentException("size");
        // The recordings folder is created if needed, the piece file is written, and improvement
        // is queued with "auto" when no language is given.
        speech.recordings.mkdirs();
        Files.write(speech.piece(id).toPath(), data);
        speech.improvePiece(id, lang == null || lang.isEmpty() ? "auto" : lang);
      } catch (Throwable t) {
        js("window.__tcNative&&__tcNative('speech','improve',{id:"
            + q(String.valueOf(id)) + ",state:'failed',message:'piece'})");
      }
    }); }
    /**
     * FLAG_KEEP_SCREEN_ON holds only while this window is visible.
     */
    @JavascriptInterface public void keepAwake(boolean on) { if (!trusted()) return; runOnUiThread(() -> {
      if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }); }
    @JavascriptInterface public boolean callGuardAvailable() { if (!trusted()) return false;
      return true; }
    @JavascriptInterface public void silenceCalls(boolean on) { if (!trusted()) return;
      // Stores the page's choice, then applies silencing at once if a recording runs, or restores
      // it when turned off.
      CallGuard.setEnabled(MainActivity.this, on);
      if (on && speech.isRunning()) CallGuard.apply(getApplicationContext());
      else if (!on) CallGuard.restore(getApplicationContext()); }
    @JavascriptInterface public boolean diarizeAvailable() { if (!trusted()) return false;
      return false; }
    /**
     * ocrExec runs one job at a time. An image that can't be decoded, a recognition failure or any
     * exception answers with an empty string.
     */
    @JavascriptInterface public void ocr(String id, String b64) { if (!trusted()) return;
      ocrExec.execute(() -> {
        try {
          byte[] data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
          Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
          if (bmp == null) { js("window.__tcNative&&__tcNative('ocr'," + q(id) + ",'')"); return; }
          TextRecognizer reader;
          // The recognizer is created once under the Activity's lock, shared by later jobs and
          // closed in onDestroy.
          synchronized (MainActivity.this) {
            if (textReader == null) textReader = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            reader = textReader;
          }
          Task<Text> task = reader.process(InputImage.fromBitmap(bmp, 0));
          // Listeners run on the main thread, and the recycle listener fires after the success or
          // failure callback is queued.
          Executor main = TaskExecutors.MAIN_THREAD;
          task.addOnFailureListener(main,
              e -> js("window.__tcNative&&__tcNative('ocr'," + q(id) + ",'')"));
          task.addOnSuccessListener(main,
              text -> js("window.__tcNative&&__tcNative('ocr'," + q(id) + "," + q(text.getText()) + ")"));
          // The bitmap is released once recognition is done.
          task.addOnCompleteListener(main, done -> bmp.recycle());
        } catch (Throwable t) { js("window.__tcNative&&__tcNative('ocr'," + q(id) + ",'')"); }
      });
    }
    @JavascriptInterface public boolean ocrAvailable() { if (!trusted()) return false;
      return true; }
    @JavascriptInterface public boolean bleAvailable() { if (!trusted()) return false;
      return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE); }
    /**
     * bleWanted is set before any permission prompt, so a later onStart or a code-4 grant can
     * start the scan.
     */
    @JavascriptInterface public void bleStart() { if (!trusted()) return; runOnUiThread(() -> {
      bleWanted = true;
      if (blePermitted()) bleScan();
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ask(new String[]{
          Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 4);
      else ask(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);
    }); }
    @JavascriptInterface public void bleStop() { if (!trusted()) return; runOnUiThread(() -> {
      bleWanted = false;   // so onStart doesn't resume the scan
      bleStopScan();
    }); }
    @JavascriptInterface public boolean dndAccess() { if (!trusted()) return false;
      return CallGuard.granted(MainActivity.this); }
    @JavascriptInterface public void openDndAccess() { if (!trusted()) return; runOnUiThread(() -> {
      try { startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)); }
      catch (android.content.ActivityNotFoundException e) {
        Toast.makeText(MainActivity.this, "Settings ▸ Do Not Disturb ▸ App access", Toast.LENGTH_LONG).show();
      }
    }); }
    @JavascriptInterface public void openAppSettings() { if (!trusted()) return; runOnUiThread(() -> {
      try { startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          android.net.Uri.fromParts("package", getPackageName(), null))); } catch (Exception ignored) {}
    }); }
    @JavascriptInterface public String recordingChan(String id) { if (!trusted()) return "";
      // Ids that fail validId return "" before reaching Speech.
      return validId(id) ? speech.chanData(id) : ""; }
    @JavascriptInterface public void recordingDelete(String id) { if (!trusted()) return;
      if (validId(id)) speech.deleteRecording(id); }
    @JavascriptInterface public String recordingURL(String id) { if (!trusted()) return "";
      // The returned URL is served by shouldInterceptRequest from Speech's wav file.
      return validId(id) && speech.wav(id).exists() ? ORIGIN + "rec/" + id + ".wav" : ""; }
    @JavascriptInterface public void recorderStart() { if (!trusted()) return; runOnUiThread(() -> {
      if (blePermitted()) recorder().start();
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ask(new String[]{
          Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 8);
      else ask(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 8);
    }); }
    @JavascriptInterface public void recorderStop() { if (!trusted()) return; runOnUiThread(() -> { if (recorder != null) recorder.stop(); }); }
    @JavascriptInterface public boolean lanAvailable() { if (!trusted()) return false;
      return true; }
    /**
     * The three-argument form hosts with an empty since value.
     */
    @JavascriptInterface public void lanHost(String sessionId, String project, String name) { if (!trusted()) return; lan.host(sessionId, project, name, ""); }
    @JavascriptInterface public void lanHost(String sessionId, String project, String name, String since) { if (!trusted()) return; lan.host(sessionId, project, name, since); }
    /**
     * masterCode is set on Lan before hosting starts.
     */
    @JavascriptInterface public void lanHost(String sessionId, String project, String name, String since, String masterCode) { if (!trusted()) return; lan.masterCode = masterCode; lan.host(sessionId, project, name, since); }
    @JavascriptInterface public void lanConnect(String host, int port, String tag) { if (!trusted()) return; lan.connect(host, port, tag); }
    /**
     * Sends and closes are handed to Lan's own scheduling rather than run on the bridge thread.
     */
    @JavascriptInterface public void lanSend(String id, String json) { if (!trusted()) return; lan.sendLater(id, json); }
    @JavascriptInterface public void lanClose(String id) { if (!trusted()) return; lan.later(() -> lan.close(id)); }
    @JavascriptInterface public void lanStopHost() { if (!trusted()) return; lan.stopHost(); }
    @JavascriptInterface public void lanBrowse(boolean on) { if (!trusted()) return; runOnUiThread(() -> lan.browse(on)); }
    /**
     * Sums every file in the recordings folder, not just .wav and .chan, and gives 0 when the
     * folder can't be listed.
     */
    @JavascriptInterface public long recordingsBytes() { if (!trusted()) return 0;
      long total = 0;
      File[] files = speech.recordings.listFiles();
      if (files != null) for (File f : files) total += f.length();
      return total;
    }
    /**
     * Deletes only .wav and .chan files; other files in the folder stay.
     */
    @JavascriptInterface public void recordingsDeleteAll() { if (!trusted()) return;
      File[] files = speech.recordings.listFiles();
      if (files != null) for (File f : files)
        if (f.getName().endsWith(".wav") || f.getName().endsWith(".chan")) f.delete();
    }
    @JavascriptInterface public String appVersion() { if (!trusted()) return "";
      try { PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
        // Formatted as versionName followed by the long version code in parentheses.
        return p.versionName + " (" + p.getLongVersionCode() + ")"; }
      catch (Exception e) { return ""; }
    }
    // Base model first; the small model only when the network isn't metered.
    @JavascriptInterface public void predownloadModels() { if (!trusted()) return; speech.improver.execute(() -> {
      try { Whisper.ensure(speech.models, "ggml-base-q5_1.bin", d -> reportBaseModelProgress(d));
        js("window.__tcNative&&__tcNative('speech','state',null)"); }
      catch (Throwable t) {
        js("window.__tcNative&&__tcNative('speech','predownload','failed')"); return; }
      try {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null && cm.isActiveNetworkMetered()) {
          js("window.__tcNative&&__tcNative('speech','predownload','waitWifi')"); return; }
        Whisper.ensure(speech.models, "ggml-small-q5_1.bin", d -> reportSmallModelProgress(d));
        js("window.__tcNative&&__tcNative('speech','state',null)");
      } catch (Throwable t) { js("window.__tcNative&&__tcNative('speech','predownload','failed')"); }
    }); }
    /**
     * Turning off stops the meter directly on the bridge thread; turning on needs RECORD_AUDIO,
     * asked under code 7.
     */
    @JavascriptInterface public void audioMeter(boolean on) { if (!trusted()) return; if (!on) { speech.stopMeter(); return; } runOnUiThread(() -> {
      if (granted(Manifest.permission.RECORD_AUDIO)) startMeterLater();
      else ask(new String[]{Manifest.permission.RECORD_AUDIO}, 7);
    }); }
    @JavascriptInterface public String audioInputs() {
      if (!trusted()) return "";
      return speech.inputsJSON();
    }
    @JavascriptInterface public void audioInputSet(int deviceId, String pins) { if (!trusted()) return; speech.setInput(deviceId, pins); }
    @JavascriptInterface public void whisperImprove(String id, String lang) { if (!trusted()) return;
      // An invalid id is reported to the page as a failed improve event with message 'id'.
      if (!validId(id)) { js("window.__tcNative&&__tcNative('speech','improve',"
          + "{id:" + q(String.valueOf(id)) + ",state:'failed',message:'id'})"); return; }
      // The improving notification is shown only when no recording owns it.
      if (!speech.isRunning()) WorkService.update(MainActivity.this, "Improving transcript…", false);
      speech.improve(id, lang);
    }
    @JavascriptInterface public boolean onWifi() { if (!trusted()) return false; return Diarize.onWifi(MainActivity.this); }
    /**
     * Progress goes to the page as diarize downloading events, followed by 'ready' or 'failed'.
     */
    @JavascriptInterface public void diarizeDownload() { if (!trusted()) return; bg.execute(() -> { try {
      speech.diarize.download(d -> reportDiarizeProgress(d));
      js("window.__tcNative&&__tcNative('speech','diarizeModel','ready')");
    } catch (Throwable t) {
      js("window.__tcNative&&__tcNative('speech','diarizeModel','failed')"); } }); }
    /**
     * Not exposed to the page; these push download progress d as a number inside a JS object
     * literal.
     */
    void reportDiarizeProgress(double d) {
      js("window.__tcNative&&__tcNative('speech','diarize',{id:'',state:'downloading',p:" + d + "})"); }
    void reportBaseModelProgress(double d) {
      js("window.__tcNative&&__tcNative('speech','model',{name:'base',p:" + d + "})"); }
    void reportSmallModelProgress(double d) {
      js("window.__tcNative&&__tcNative('speech','model',{name:'small',p:" + d + "})"); }
    @JavascriptInterface public String diarizeModelState() { if (!trusted()) return ""; return speech.diarize.state(); }
    @JavascriptInterface public void diarizeSettings(boolean enabled, int expectedSpeakers) { if (!trusted()) return; speech.diarizeSettings(enabled, expectedSpeakers); }
    @JavascriptInterface public void diarizeDeleteModel() { if (!trusted()) return; speech.diarize.deleteModels(); }
    /**
     * An invalid id is ignored without telling the page.
     */
    @JavascriptInterface public void diarize(String id, int speakers) { if (!trusted()) return;
      if (!validId(id)) return;
      if (!speech.isRunning()) WorkService.update(MainActivity.this, "Finding speakers…", false);
      speech.diarize(id, speakers); }
    /**
     * Any failure to open the share chooser is shown as a toast.
     */
    @JavascriptInterface public void shareText(String text) { if (!trusted()) return; runOnUiThread(() -> {
      try {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, "TC Logger"));
      } catch (Throwable e) {
        Toast.makeText(MainActivity.this, "✕ " + e.getMessage(), Toast.LENGTH_LONG).show();
      }
    }); }
  }
}
