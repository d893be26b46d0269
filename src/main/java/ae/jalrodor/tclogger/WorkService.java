package ae.jalrodor.tclogger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Foreground service that keeps long-running work alive in the background.
 *
 * Holds a bounded 12 h partial wakelock, renewed every 6 h, and releases it on end.
 * Stops itself on timeout.
 */
public class WorkService extends Service {

  static final String CHANNEL = "work";

  /**
   * Set only after startForeground succeeds and cleared in onDestroy. update uses it to avoid
   * startForegroundService on a running service.
   */
  volatile static boolean active = false;

  final Handler handler = new Handler(Looper.getMainLooper());
  PowerManager.WakeLock wake;
  /**
   * Re-acquires only while the lock is held, so after an idle release it does not take the lock
   * back. It still reschedules itself.
   */
  final Runnable renew = new Runnable() {
    @Override
    public void run() {
      if (wake != null && wake.isHeld()) wake.acquire(43_200_000L);
      handler.postDelayed(this, 21_600_000L);
    }
  };

  public static void update(Context ctx, String text, boolean mic) {
    Intent svc = new Intent(ctx, WorkService.class).putExtra("text", text).putExtra("mic", mic);
    try {
      if (active) ctx.startService(svc);
      else ctx.startForegroundService(svc);
    } catch (Exception e) {
      // the system refused to start the service; log and go on.
      android.util.Log.w("WorkService", "start refused", e);
    }
  }

  // while waiting for the charger: keep the notification, but let the wakelock go.
  public static void waiting(Context ctx) {
    // Does nothing unless running, so an idle request never starts the service from scratch.
    if (!active) return;
    try {
      ctx.startService(new Intent(ctx, WorkService.class)
          .putExtra("text", "Waiting for charger…").putExtra("idle", true));
    } catch (Exception e) {
      // the system refused to start the service; log and go on.
      android.util.Log.w("WorkService", "start refused", e);
    }
  }

  public static void end(Context ctx) {
    ctx.stopService(new Intent(ctx, WorkService.class));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    NotificationManager nm = getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel(CHANNEL, "TC Logger", NotificationManager.IMPORTANCE_LOW));
    // getStringExtra gives null when the extra is absent.
    String text = intent == null ? "" : intent.getStringExtra("text");
    boolean mic = intent != null && intent.getBooleanExtra("mic", false);
    Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
    Notification n = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setContentTitle("TC Logger")
        .setContentText(text)
        .setContentIntent(pi)
        .setOngoing(true)
        .build();
    int fgType = mic ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                     : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
    try {
      startForeground(1, n, fgType);
      active = true;
      // Created once per service instance. Because it is not reference counted, repeated acquire
      // calls don't stack, and one release frees it.
      if (wake == null) {
        wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tclogger:work");
        wake.setReferenceCounted(false);
      }
      // Cleared before either branch so at most one renewal is ever queued.
      handler.removeCallbacks(renew);
      if (intent != null && intent.getBooleanExtra("idle", false)) {
        if (wake.isHeld()) wake.release();
      } else {
        wake.acquire(43_200_000L);
        handler.postDelayed(renew, 21_600_000L);
      }
    } catch (Exception e) {
      // startForeground refused; stop unless already running in the foreground.
      if (!active) stopSelf();
    }
    // Not recreated after the process is killed.
    return START_NOT_STICKY;
  }

  /**
   * Called when the foreground-service time limit is reached. Stopping releases the wakelock
   * through onDestroy.
   */
  @Override
  public void onTimeout(int startId) {
    stopSelf();
  }

  @Override
  public void onTimeout(int startId, int fgsType) {
    stopSelf();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    // Cleared first, so an update arriving during teardown starts the service as a foreground one
    // again.
    active = false;
    handler.removeCallbacks(renew);
    if (wake != null && wake.isHeld()) wake.release();
    // let CallGuard restore its state unless speech is still running.
    Speech s = MainActivity.shared;
    if (s == null || !s.isRunning()) CallGuard.restore(this);
    super.onDestroy();
  }
}
