/*
 * The target's type must match the interface used: Speech for progress, MainActivity for LAN
 * events, and a Bitmap recycled when a recognition task completes.
 */
package ae.jalrodor.tclogger;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.text.Text;

public final class MainCallbacks implements Lan.Emit, OnCompleteListener<Text>, Whisper.Progress {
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
    public void onComplete(Task<Text> result) {
        ((Bitmap) target).recycle();
    }
}
