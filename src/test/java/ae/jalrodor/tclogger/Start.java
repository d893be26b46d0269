/*
 * Runs the app for interactive use under Robolectric. A Host writes to standard output and gets
 * the tcl.link start link unless that is empty. Each UTF-8 line from standard input goes to
 * host.line, with host.printScripts after every line. At end of input the host is finished and its
 * scripts are printed once more.
 */
package ae.jalrodor.tclogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What ./start runs: the app under Robolectric with the host's part, driven by lines on standard
 * input (see README). The link to start with comes in the system property tcl.link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class Start {
    @Test
    public void run() throws Exception {
        String link = System.getProperty("tcl.link", "");
        Host host = new Host(System.out, link.isEmpty() ? null : link);
        host.printScripts();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                host.line(line);
            } catch (Exception e) {
                // A failing line prints "! " with the error, and reading goes on.
                System.out.println("! " + e);
            }
            host.printScripts();
        }
        host.finish();
        host.printScripts();
    }
}
