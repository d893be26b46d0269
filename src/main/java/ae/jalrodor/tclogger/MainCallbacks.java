package ae.jalrodor.tclogger;

import android.graphics.Bitmap;

/**
 * One target serves three interfaces, each casting it differently, so only the callback matching
 * the target's real type may be invoked.
 */
public final class MainCallbacks implements Lan.Emit, r0.b, Whisper.Progress {
    public final Object target;

    public MainCallbacks(Object target) {
        this.target = target;
    }

    @Override
    public void on(double fraction) {
        ((Speech) target).emit.on("model", "{\"name\":\"base\",\"p\":" + fraction + "}");
    }

    @Override
    public void on(String kind, String payload) {
        ((MainActivity) target).js("window.__tcNative&&__tcNative('lan'," + MainActivity.q(kind) + "," + payload + ")");
    }

    @Override
    public void c(r0.e_2 result) {
        ((Bitmap) target).recycle();
    }
}
