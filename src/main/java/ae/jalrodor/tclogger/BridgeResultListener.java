/*
 * Listener for an ML Kit text-recognition task that reports either outcome to the page through
 * MainActivity.post, always passing the stored text first through MainActivity.q.
 */
package ae.jalrodor.tclogger;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.text.Text;

/**
 * Carries text into both outcomes: onFailure reports an empty OCR text, and onSuccess reports the
 * result's text.
 */
public final class BridgeResultListener implements OnFailureListener, OnSuccessListener<Text> {
    public final MainActivity.Bridge bridge;
    public final String text;

    public BridgeResultListener(MainActivity.Bridge bridge, String text) {
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public void onFailure(Exception e) {
        // The exception is not reported; the page gets an empty string in place of recognized
        // text.
        MainActivity.post("window.__tcNative&&__tcNative('ocr'," + MainActivity.q(text) + ",'')");
    }

    @Override
    public void onSuccess(Text result) {
        MainActivity.post("window.__tcNative&&__tcNative('ocr'," + MainActivity.q(text) + "," + MainActivity.q(result.getText()) + ")");
    }
}
