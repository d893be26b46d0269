/*
 * Gives each job test a fresh Host that prints into a UTF-8 buffer, started without a launch link.
 * start() drains the scripts from startup so each test sees only its own. run() and until() feed
 * lines to the host and collect the scripts those lines produced. end() finishes the host unless a
 * test has already set it to null.
 */
package ae.jalrodor.tclogger;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;

/** What the job tests share: the app started with the host's part, lines run as ./start runs them. */
public abstract class JobCase {
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    Host host;

    @Before
    public void start() throws Exception {
        host = new Host(new PrintStream(printed, true, "UTF-8"), null);
        host.scripts();
    }

    @After
    public void end() {
        if (host != null) host.finish();
    }

    /** Runs the lines; returns the scripts they brought, one a line. */
    String run(String... lines) throws Exception {
        // A line the host does not take fails the test, with the line as the message.
        for (String line : lines) assertTrue(line, host.line(line));
        return String.join("\n", host.scripts());
    }

    /** Runs the lines, then lets time pass until a script holding part has come (at most ms); returns the scripts since. */
    String until(String part, long ms, String... lines) throws Exception {
        StringBuilder seen = new StringBuilder(run(lines)).append('\n');
        // Time passes in 100 ms steps; for example, ms=20000 allows up to 200 steps, and the wait
        // stops at the first step whose scripts contain part.
        for (long left = ms; left > 0 && seen.indexOf(part) < 0; left -= 100) {
            host.pass(100);
            for (String s : host.scripts()) seen.append(s).append('\n');
        }
        assertTrue("no " + part + " in " + seen, seen.indexOf(part) >= 0);
        return seen.toString();
    }

    String printed() throws Exception {
        return printed.toString("UTF-8");
    }
}
