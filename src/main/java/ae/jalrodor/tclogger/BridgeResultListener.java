package ae.jalrodor.tclogger;

import r0.c_2;

/**
 * Carries text into both outcomes: a passes the exception to runOcrError, and g casts the result
 * to I0.e_2.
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
        MainActivity.Bridge.runOcrError(bridge, text, e);
    }

    @Override
    public void g(Object result) {
        MainActivity.Bridge.runOcrResult(bridge, text, (I0.e_2) result);
    }
}
