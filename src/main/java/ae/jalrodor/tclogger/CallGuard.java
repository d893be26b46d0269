/*
 * Silences incoming calls except from starred contacts by switching Do Not Disturb to priority
 * mode. apply saves the current interruption filter and notification policy to the "callguard"
 * preferences, and restore writes them back. The "active" flag pairs the two calls: apply does
 * nothing while it is set and restore does nothing unless it is set. Both need notification policy
 * access and the user setting; they are synchronized so they cannot interleave.
 */
package ae.jalrodor.tclogger;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

final class CallGuard {
    private CallGuard() { }

    static final String PREFS = "callguard";

    public static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to on when the user has never changed the setting.
     */
    public static boolean enabled(Context c) { return prefs(c).getBoolean("silenceCalls", true); }

    public static void setEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("silenceCalls", on).apply();
    }

    public static boolean granted(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        return nm != null && nm.isNotificationPolicyAccessGranted();
    }

    public static synchronized void apply(Context ctx) {
        try {
            if (!enabled(ctx) || !granted(ctx)) return;
            SharedPreferences p = prefs(ctx);
            // Already active: saving again would overwrite the user's original policy with the
            // guard's own.
            if (p.getBoolean("active", false)) return;
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            NotificationManager.Policy pol = nm.getNotificationPolicy();
            // save the current policy so restore() can put it back
            SharedPreferences.Editor e = p.edit()
                    .putInt("filter", nm.getCurrentInterruptionFilter())
                    .putInt("cat", pol.priorityCategories)
                    .putInt("calls", pol.priorityCallSenders)
                    .putInt("msgs", pol.priorityMessageSenders)
                    .putInt("visual", pol.suppressedVisualEffects);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) e.putInt("convs", pol.priorityConversationSenders);
            // commit writes synchronously, so the saved policy and the flag are stored before the
            // policy is changed, and restore can still find them if the process dies.
            e.putBoolean("active", true).commit();
            // Only calls and repeat callers from starred contacts get through; message senders and
            // suppressed visual effects are carried over unchanged.
            nm.setNotificationPolicy(new NotificationManager.Policy(
                    NotificationManager.Policy.PRIORITY_CATEGORY_CALLS
                            | NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS,
                    NotificationManager.Policy.PRIORITY_SENDERS_STARRED,
                    pol.priorityMessageSenders, pol.suppressedVisualEffects));
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        } catch (Exception e) {
            Log.w("CallGuard", "apply", e);
            // Undoes a partial change; if the failure came before "active" was stored, restore
            // returns at once.
            restore(ctx);
        }
    }

    public static synchronized void restore(Context ctx) {
        SharedPreferences p = prefs(ctx);
        if (!p.getBoolean("active", false)) return;
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // If access was revoked, nothing can be put back, but the flag is still cleared below.
            if (nm.isNotificationPolicyAccessGranted()) {
                int cat = p.getInt("cat", 0), calls = p.getInt("calls", 0);
                int msgs = p.getInt("msgs", 0), vis = p.getInt("visual", 0);
                // From API 30 the saved conversation setting is restored too, falling back to no
                // conversations if none was stored.
                nm.setNotificationPolicy(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? new NotificationManager.Policy(cat, calls, msgs, vis,
                                p.getInt("convs", NotificationManager.Policy.CONVERSATION_SENDERS_NONE))
                        : new NotificationManager.Policy(cat, calls, msgs, vis));
                int f = p.getInt("filter", NotificationManager.INTERRUPTION_FILTER_ALL);
                // A saved filter of unknown cannot be set back, so it falls back to allowing all
                // interruptions.
                nm.setInterruptionFilter(f != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
                        ? f : NotificationManager.INTERRUPTION_FILTER_ALL);
            }
        } catch (Exception e) {
            Log.w("CallGuard", "restore", e);
        }
        // Cleared even after a failure or lost access, so the next apply saves fresh values
        // instead of returning early.
        p.edit().putBoolean("active", false).commit();
    }
}
