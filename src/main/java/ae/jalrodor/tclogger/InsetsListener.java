package ae.jalrodor.tclogger;

import android.view.View;
import android.view.WindowInsets;

/**
 * Stateless. Insets for every view are handled by the static MainActivity.applyWindowInsets.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public InsetsListener() {}

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        return MainActivity.applyWindowInsets(view, insets);
    }
}
