/*
 * Window-insets listener that sets padding from API 35 on and passes the insets through untouched
 * below it.
 */
package ae.jalrodor.tclogger;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Stateless. Pads the root by the system bars and cutout from API 35 on (see MainActivity.createWeb).
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public InsetsListener() {}

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return insets;
        Insets sb = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        int ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
        // The bottom takes the larger of the bar and keyboard insets: a 48 px bar with an 800 px
        // keyboard gives 800 px, not 848.
        view.setPadding(sb.left, sb.top, sb.right, Math.max(sb.bottom, ime));
        return insets;
    }
}
