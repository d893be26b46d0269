package ae.jalrodor.tclogger;

import java.io.Serializable;

/**
 * payload is cast according to _id: 0 needs a byte[] for runShare, and any other id needs a String
 * for runWhisperPiece. A mismatch throws ClassCastException.
 */
public final class BridgePayloadTask implements Runnable {
    public final int _id;
    public final Serializable payload;
    public final String name;
    public final String mime;
    public final MainActivity.Bridge bridge;

    public BridgePayloadTask(MainActivity.Bridge bridge, String name, String mime, Serializable payload, int _id) {
        this._id = _id;
        this.bridge = bridge;
        this.name = name;
        this.mime = mime;
        this.payload = payload;
    }

    @Override
    public final void run() {
      switch (_id) {
        case 0: MainActivity.Bridge.runShare(bridge, name, mime, (byte[]) payload); break;
        default: MainActivity.Bridge.runWhisperPiece(bridge, name, mime, (String) payload); break;
      }
    }
}
