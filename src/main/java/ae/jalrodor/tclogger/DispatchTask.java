package ae.jalrodor.tclogger;

import android.bluetooth.le.ScanResult;
import android.content.Intent;

import org.json.JSONObject;

/**
 * id selects the call and the types that target, first and second are cast to. A mismatch throws
 * ClassCastException, and ids other than 0 to 2 finish a recording.
 */
public final class DispatchTask implements Runnable {
  public final Object target;
  public final Object first;
  public final Object second;
  public final int id;

  public DispatchTask(Object target, Object first, Object second, int id) {
    this.id = id;
    this.target = target;
    this.first = first;
    this.second = second;
  }

  @Override
  public final void run() {
    switch (id) {
      case 0: Diag.Bridge.showChooser((MainActivity) target, (Intent) first, (JSONObject) second); break;
      case 1: ((Lan) target).send((String) first, (String) second); break;
      case 2: { Recorder recorder = ((RecorderScanCallback) target).recorder;
        if (recorder.gatt == null) recorder.connect(((ScanResult) first).getDevice(), (String) second); } break;
      default: ((Speech) target).finished((String) first, (String) second); break;
    }
  }
}
