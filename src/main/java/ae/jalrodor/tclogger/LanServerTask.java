package ae.jalrodor.tclogger;

import android.widget.Toast;

import java.net.ServerSocket;

/**
 * id selects the call and the casts: 0 accepts on a ServerSocket, 1 reports a share error, and
 * others pass arg to js.
 */
public final class LanServerTask implements Runnable {
    public final int id;
    public final Object target;
    public final Object arg;

    public LanServerTask(int id, Object target, Object arg) {
        this.id = id;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
      switch (id) {
        case 0: {
          ServerSocket ss = (ServerSocket) arg;
          while (!ss.isClosed()) {
            try { ((Lan) target).add(ss.accept(), true); } catch (Exception e) { break; }
          }
        } break;
        case 1: Toast.makeText(MainActivity.current, "✕ " + ((Throwable) arg).getMessage(), Toast.LENGTH_LONG).show(); break;
        default: ((MainActivity) target).js((String) arg); break;
      }
    }
}
