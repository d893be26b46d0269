/*
 * Tracks the device battery level and charging state and turns them into warnings and in-page
 * updates. watch registers a receiver for battery-changed broadcasts and also polls the sticky
 * broadcast every minute on the main thread; both feed read, which converts the raw extras into a
 * percentage and passes it to apply. apply stores the values in static fields and keeps the
 * low-battery flag on the shared Speech in step. It pushes a JavaScript callback to the page when
 * a value changes. While a session runs it escalates notifications at 10%, 5% and 1%, and at 1%
 * schedules a delayed check that starts a SpeechTask with action 0.
 */
package ae.jalrodor.tclogger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;

final class Battery {
    static final String CHANNEL = "battery";
    static volatile boolean charging;
    /**
     * -1 means unknown; read passes -1 when the level or scale extra is missing or invalid.
     */
    static volatile int level = -1;
    static boolean watching;
    /**
     * Last threshold warned about in this session: 0 for none, then 10, 5 or 1, with 1 the most
     * severe.
     */
    static int warned;
    /**
     * Session generation the warning state belongs to; a different sp.gen starts a fresh session
     * with no warnings.
     */
    static int lastGen = -1;
    static final Handler main = new Handler(Looper.getMainLooper());

    public Battery() { }

    public static synchronized void apply(Context ctx, int lvl, boolean chg) {
        // Computed before the fields are overwritten, so the page callback fires only on an actual
        // change of level or charging.
        boolean changed = lvl != level || chg != charging;
        level = lvl;
        charging = chg;
        Speech sp = MainActivity.shared;
        // Low means a known level of 0 to 5 while not charging; leaving that state calls
        // batteryBack once on the transition.
        boolean low = lvl >= 0 && lvl <= 5 && !chg;
        if (sp != null) {
            boolean wasLow = sp.lowBattery;
            sp.lowBattery = low;
            if (wasLow && !low) sp.batteryBack();
        }
        if (changed) {
            MainActivity.post("window.__tcNative&&__tcNative('battery'," + lvl + "," + chg + ")");
        }
        if (sp == null) return;
        if (lvl < 0) return;
        // warn at 10% and 5%, stop at 1%; warnings reset per session and on charging
        if (chg) { warned = 0; return; }
        if (!sp.isRunning()) return;
        // Example: at 8% with warned 10 from an earlier session, a new gen resets warned to 0, so
        // the 10% warning is shown again.
        if (lastGen != sp.gen) { lastGen = sp.gen; warned = 0; }
        if (lvl <= 1) {
            if (warned == 1) return;
            warned = 1;
            notify(ctx, text("stopped"));
            // re-check after 4 s; act only if the same session still runs on a dead battery
            int g = sp.gen;
            main.postDelayed(() -> {
                // level and charging are read from the volatile fields when the check runs, so a
                // charger plugged in during the 4 s cancels it.
                if (sp.isRunning() && sp.gen == g && level >= 0 && level <= 1 && !charging)
                    new Thread(new SpeechTask(sp, 0)).start();
            }, 4000);
        } else if (lvl <= 5) {
            // A 1% warning blocks the 5% one; if the level falls from 12% straight to 4%, the 10%
            // warning is skipped and only the 5% one shows.
            if (warned == 5 || warned == 1) return;
            warned = 5;
            notify(ctx, text("5"));
        } else if (lvl <= 10) {
            // Any earlier warning, including 5 or 1, suppresses the 10% one, so a level that rises
            // back into 6–10% without charging shows nothing.
            if (warned != 0) return;
            warned = 10;
            notify(ctx, text("10"));
        }
    }

    public static void notify(Context ctx, String msg) {
        // No notification while the activity is visible; the page gets the battery callback
        // instead.
        if (MainActivity.visible) return;
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // The channel is created on every call; re-creating an existing channel id does not
            // add a second one.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Battery", NotificationManager.IMPORTANCE_HIGH));
            PendingIntent pi = PendingIntent.getActivity(ctx, 0,
                    new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE);
            // Fixed id 7, so each new warning replaces the previous one instead of stacking.
            nm.notify(7, new Notification.Builder(ctx, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle("TC Logger").setContentText(msg)
                    .setStyle(new Notification.BigTextStyle().bigText(msg))
                    .setContentIntent(pi).setAutoCancel(true).build());
        } catch (Exception e) {
            // Any failure here is only logged and that warning is lost; warned has already been
            // set, so it is not retried.
            Log.w("Battery", "notification refused", e);
        }
    }

    public static void read(Context ctx, Intent i) {
        if (i == null) return;
        int lvl = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int st = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Counts as charging when the status is charging or full, or when any plug type is
        // reported.
        boolean chg = st == BatteryManager.BATTERY_STATUS_CHARGING
                || st == BatteryManager.BATTERY_STATUS_FULL
                || i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        // Example: level 45 on scale 50 gives round(45 * 100 / 50) = 90; a missing level or a
        // scale of 0 gives -1.
        apply(ctx, (lvl >= 0 && scale > 0) ? Math.round(lvl * 100f / scale) : -1, chg);
    }

    public static String text(String key) {
        // Only the language code is checked. Key "10" and key "5" select those warnings, and any
        // other key yields the recording-stopped message.
        String l = Locale.getDefault().getLanguage();
        switch (l) {
            case "ru": return key.equals("10")
                    ? "Батарея разряжена (10%). Подключите зарядку."
                    : key.equals("5") ? "Батарея почти разряжена (5%). Запись остановится на 1%."
                    : "Запись остановлена: заряд батареи 1%. Всё, что записано, сохранено.";
            case "fr": return key.equals("10")
                    ? "Batterie faible (10 %). Branchez un chargeur."
                    : key.equals("5") ? "Batterie très faible (5 %). L’enregistrement s’arrêtera à 1 %."
                    : "Enregistrement arrêté : batterie à 1 %. Tout ce qui a été enregistré est sauvegardé.";
            case "ar": return key.equals("10")
                    ? "البطارية منخفضة (10%). يُرجى توصيل الشاحن."
                    : key.equals("5") ? "البطارية منخفضة جدًا (5%). سيتوقف التسجيل عند 1%."
                    : "\u062a\u0648\u0642\u0641 \u0627\u0644\u062a\u0633\u062c\u064a\u0644: \u0627\u0644\u0628\u0637\u0627\u0631\u064a\u0629 \u0639\u0646\u062f 1%. \u062a\u0645 \u062d\u0641\u0638 \u0643\u0644 \u0645\u0627 \u0633\u064f\u062c\u0650\u0651\u0644 \u062d\u062a\u0649 \u0627\u0644\u0622\u0646.";
            default: return key.equals("10") ? "Battery low (10%). Connect a charger."
                    : key.equals("5") ? "Battery very low (5%). Recording will stop at 1%."
                    : "Recording stopped: battery at 1%. Everything recorded so far is saved.";
        }
    }

    public static void watch(Context app) {
        // Guard so repeated calls do not register a second receiver or start a second polling
        // loop.
        if (watching) return;
        watching = true;
        IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        BroadcastReceiver recv = new BroadcastReceiver() {
            // The application context given to watch is passed on, not the receiver's context.
            public void onReceive(Context c, Intent i) { read(app, i); }
        };
        try {
            // From API 33 the receiver is registered as not exported, so only the system broadcast
            // can reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                app.registerReceiver(recv, f, Context.RECEIVER_NOT_EXPORTED);
            else
                app.registerReceiver(recv, f);
        } catch (Exception e) {
            Log.w("Battery", "receiver refused", e);
        }
        // also poll the sticky broadcast once a minute
        main.postDelayed(new Runnable() {
            public void run() {
                // Passing a null receiver returns the current sticky battery intent without
                // registering anything; a null result is ignored by read.
                try { read(app, app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED))); }
                catch (Exception ignored) { }
                // Rescheduled after the catch, so the minute poll keeps running even when one read
                // fails.
                main.postDelayed(this, 60_000);
            }
        }, 60_000);
    }
}
