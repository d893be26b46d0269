package ae.jalrodor.tclogger;

import r0.c_2;

/**
 * Carries text into both outcomes: a reports an empty OCR text, and g casts the result to
 * I0.e_2 and reports its text.
 */
public final class BridgeResultListener implements r0.d_2, c_2 {
    public final MainActivity.Bridge bridge;
    public final String text;

    public BridgeResultListener(MainActivity.Bridge bridge, String text) {
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public void a(Exception e) {
        MainActivity.post("window.__tcNative&&__tcNative('ocr'," + MainActivity.q(text) + ",'')");
    }

    @Override
    public void g(Object result) {
        MainActivity.post("window.__tcNative&&__tcNative('ocr'," + MainActivity.q(text) + "," + MainActivity.q(((I0.e_2) result).a) + ")");
    }
}
