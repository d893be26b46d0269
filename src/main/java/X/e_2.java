package X;

import android.app.NotificationManager;
import android.view.WindowInsetsController;

/**
 * API 30 calls kept apart from their callers: the notification policy with conversation senders,
 * and system bars that a swipe shows while they are hidden.
 */
public final class e_2 {
    private e_2() {}

    public static NotificationManager.Policy c(int categories, int calls, int messages, int visual,
                                               int conversations) {
        return new NotificationManager.Policy(categories, calls, messages, visual, conversations);
    }

    public static void i(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
