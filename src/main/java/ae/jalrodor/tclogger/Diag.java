/*
 * Keeps an on-device diagnostic log under files/diag and exposes it to a WebView through Bridge.
 * Diag.init must run first: it sets dir, writes a launch line, installs a crash handler and logs
 * audio inputs, and until then log drops messages. log appends timestamped lines to log.txt and
 * rotates it into log.1.txt. Bridge reads both logs back, returns and clears crash.txt, and stages
 * base64 attachments in cache/diagmail for an e-mail intent whose URIs DiagFiles serves. init, log
 * and Bridge.log all lock Diag.class.
 */
package ae.jalrodor.tclogger;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

final class Diag {
    /**
     * Each JavascriptInterface method first checks MainActivity.trusted() and returns an empty
     * string, false or nothing when that check fails.
     */
    public static final class Bridge {
        @android.webkit.JavascriptInterface
        public String device() {
            if (!MainActivity.trusted()) {
                return "";
            }
            return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                    + " Android " + android.os.Build.VERSION.RELEASE
                    + " SDK " + android.os.Build.VERSION.SDK_INT;
        }

        @android.webkit.JavascriptInterface
        public void add(String tag, String message) {
            if (!MainActivity.trusted()) {
                return;
            }
            Diag.log(tag, message);
        }

        @android.webkit.JavascriptInterface
        public String crash() {
            if (!MainActivity.trusted()) {
                return "";
            }
            // read gives an empty string when there is no crash.txt, and the delete right after
            // means each crash report comes back only once.
            String text = read("crash.txt");
            new File(getDir(), "crash.txt").delete();
            return text;
        }

        @android.webkit.JavascriptInterface
        public String log() {
            if (!MainActivity.trusted()) {
                return "";
            }
            String s;
            // This is the same lock the static synchronized log holds, so rotation cannot rename
            // log.txt between the two reads. The older log.1.txt comes first to keep the text in
            // time order.
            synchronized (Diag.class) {
                s = read("log.1.txt") + read("log.txt");
                // Keeps only the last MAX characters. A combined 1,200,000 characters becomes
                // substring(200000), which drops the oldest part.
                if (s.length() > MAX) {
                    s = s.substring(s.length() - (int) MAX);
                }
            }
            return s;
        }

        @android.webkit.JavascriptInterface
        public boolean mail(String requestJson) {
            if (!MainActivity.trusted()) {
                return false;
            }
            MainActivity a = MainActivity.current;
            if (a == null) {
                return false;
            }
            try {
                org.json.JSONObject req = new org.json.JSONObject(requestJson);
                // Staging is emptied on every call, so only this request's attachments remain. Two
                // entries with the same sanitized name write one file, the later content wins, and
                // both URIs are added.
                File staging = new File(a.getCacheDir(), "diagmail");
                staging.mkdirs();
                File[] old = staging.listFiles();
                if (old != null) {
                    for (File f : old) {
                        f.delete();
                    }
                }
                java.util.ArrayList<android.net.Uri> uris = new java.util.ArrayList<>();
                org.json.JSONArray files = req.optJSONArray("files");
                for (int i = 0; files != null && i < files.length(); i++) {
                    org.json.JSONObject f = files.getJSONObject(i);
                    // Replace anything but letters, digits, '.', '_' and '-'.
                    String name = f.getString("name").replaceAll("[^A-Za-z0-9._-]", "_");
                    // For example, "my log.txt" is written as "my_log.txt", and the same sanitized
                    // name goes into the URI so DiagFiles can find the staged file.
                    try (FileOutputStream o = new FileOutputStream(
                            new File(staging, name))) {
                        o.write(android.util.Base64.decode(f.getString("b64"),
                                android.util.Base64.DEFAULT));
                    }
                    uris.add(DiagFiles.uri(name));
                }
                // Zero or one attachment uses ACTION_SEND. More than one uses
                // ACTION_SEND_MULTIPLE, which expects EXTRA_STREAM as a list instead of a single
                // Uri.
                android.content.Intent send = new android.content.Intent(
                        uris.size() > 1 ? android.content.Intent.ACTION_SEND_MULTIPLE
                                : android.content.Intent.ACTION_SEND);
                send.setType("message/rfc822");
                // "to" is required: a missing key throws and the call returns false. subject and
                // body fall back to empty strings.
                send.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{req.getString("to")});
                send.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        req.optString("subject"));
                send.putExtra(android.content.Intent.EXTRA_TEXT, req.optString("body"));
                if (uris.size() > 1) {
                    send.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
                } else if (uris.size() == 1) {
                    send.putExtra(android.content.Intent.EXTRA_STREAM, uris.get(0));
                }
                if (!uris.isEmpty()) {
                    // List every attachment in ClipData so the read grant covers all of them.
                    android.content.ClipData clip = android.content.ClipData.newRawUri(
                            "report", uris.get(0));
                    for (int i = 1; i < uris.size(); i++) {
                        clip.addItem(new android.content.ClipData.Item(uris.get(i)));
                    }
                    send.setClipData(clip);
                }
                send.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A true result only means the intent was handed to the UI thread, not that any
                // mail was sent.
                a.runOnUiThread(new DispatchTask(a, send, req, 0));
                Diag.log("report", "e-mail intent with " + uris.size() + " files");
                return true;
            } catch (Exception e) {
                Diag.log("report", "e-mail failed " + e);
                return false;
            }
        }

        // Shows the mail chooser; called on the UI thread.
        public static void showChooser(final MainActivity a,
                final android.content.Intent send, final org.json.JSONObject req) {
            try {
                // Failures such as no app handling the intent are logged instead of thrown.
                a.startActivity(android.content.Intent.createChooser(
                        send, req.optString("subject")));
            } catch (Exception e) {
                Diag.log("report", "e-mail intent failed " + e);
            }
        }

    }

    /**
     * Also caps, in characters, the text Bridge.log returns.
     */
    private static final long MAX = 1000000L; // rotation threshold for log.txt

    /**
     * Null until init runs, and log drops every message while it is null.
     */
    private static File dir;

    // Log timestamps in ISO-8601, UTC.
    private static final java.text.SimpleDateFormat ISO = new java.text.SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);

    static {
        // ISO is only formatted inside the synchronized log, which matters because
        // SimpleDateFormat is not safe for concurrent use.
        ISO.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static File getDir() {
        return dir;
    }

    public static synchronized void init(Context c) {
        // Later calls return at once, so the crash handler and audio callback are installed only
        // once.
        if (dir != null) {
            return;
        }
        // dir is set before the launch log call below, which would otherwise be dropped.
        dir = new File(c.getFilesDir(), "diag");
        dir.mkdirs();
        String ver;
        try {
            ver = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName + " ("
                    + c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode + ")";
        } catch (Exception e) {
            ver = "?";
        }
        log("app", "launch android " + ver + " " + android.os.Build.MANUFACTURER + " "
                + android.os.Build.MODEL + " Android " + android.os.Build.VERSION.RELEASE
                + " (SDK " + android.os.Build.VERSION.SDK_INT + ")");

        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        // The crash text overwrites crash.txt, so only the latest crash is kept, and it is also
        // appended to the log. Throwable is caught so a failed write still lets the previous
        // handler run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String crash = "thread " + t.getName() + ": " + sw;
                try (FileOutputStream o = new FileOutputStream(new File(dir, "crash.txt"))) {
                    o.write(crash.getBytes(StandardCharsets.UTF_8));
                }
                log("crash", crash);
            } catch (Throwable ignored) {
            }
            if (previous != null) {
                previous.uncaughtException(t, e);
            }
        });

        // Log the audio inputs at launch and whenever devices are added or removed.
        try {
            // Any failure getting the service or registering the callback is ignored, so init
            // still completes.
            final AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            logInputs(am, "launch");
            am.registerAudioDeviceCallback(new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
                    logInputs(am, "added");
                }
                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                    logInputs(am, "removed");
                }
            }, null);
        } catch (Exception ignored) {
        }
    }

    public static synchronized void log(String tag, String msg) {
        if (dir == null) {
            return;
        }
        try {
            File f = new File(dir, "log.txt");
            // The size is checked before appending, so log.txt can exceed MAX by one line. At
            // 1,000,050 bytes, the next call deletes log.1.txt, renames log.txt to it and starts a
            // fresh log.txt, so at most two files exist.
            if (f.length() > MAX) {
                File old = new File(dir, "log.1.txt");
                old.delete();
                f.renameTo(old);
                f = new File(dir, "log.txt");
            }
            String line = ISO.format(new java.util.Date()) + " " + tag + ": " + msg + "\n";
            try (FileOutputStream o = new FileOutputStream(f, true)) {
                o.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    public static void logInputs(AudioManager am, String why) {
        StringBuilder sb = new StringBuilder();
        // Each input is written as type/product name plus a channel count, e.g. "15/Mic ch2; ".
        // The count is the last entry of getChannelCounts, or 0 when that array is empty.
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            int[] ch = d.getChannelCounts();
            sb.append(d.getType()).append('/').append(d.getProductName())
                    .append(" ch").append(ch.length > 0 ? ch[ch.length - 1] : 0).append("; ");
        }
        log("audio", "inputs (" + why + "): " + sb);
    }

    public static String read(String name) {
        // Any failure, including a missing file, gives an empty string, so callers can concatenate
        // results without checks.
        try {
            return new String(java.nio.file.Files.readAllBytes(new File(dir, name).toPath()),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
