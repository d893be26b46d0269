package ae.jalrodor.tclogger;

import java.io.Serializable;

/**
 * payload is cast according to id: 0 needs a byte[] to share, and any other id needs a String,
 * the language of a Whisper piece. A mismatch throws ClassCastException.
 */
public final class BridgePayloadTask implements Runnable {
    public final int id;
    public final Serializable payload;
    public final String name;
    public final String mime;
    public final MainActivity.Bridge bridge;

    public BridgePayloadTask(MainActivity.Bridge bridge, String name, String mime, Serializable payload, int id) {
        this.id = id;
        this.bridge = bridge;
        this.name = name;
        this.mime = mime;
        this.payload = payload;
    }

    @Override
    public final void run() {
      switch (id) {
        case 0: bridge.share(name, mime, android.util.Base64.encodeToString((byte[]) payload, android.util.Base64.DEFAULT)); break;
        default: bridge.whisperPiece(name, mime, (String) payload); break;
      }
    }
}
