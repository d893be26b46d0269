/*
 * Checks the Diag log and the TCDiag bridge. Entries append to log.txt, an oversized entry rotates
 * it into log.1.txt, and TCDiag.log returns the last 1000000 characters across both files. An
 * uncaught exception is kept as a crash that is handed out once. The mail case sends reports
 * through a chooser and reads the attachments back through the DiagFiles provider, including a
 * path that must not resolve.
 */
package ae.jalrodor.tclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Diagnostics and the mailed report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class DiagTest extends JobCase {
    /**
     * Input-line prefix that asks the host to read a URI under the DiagFiles authority; the file
     * path is appended to it.
     */
    static final String FILES = "content content://" + DiagFiles.AUTHORITY + "/";

    @Test
    public void logsRotatesAndKeepsACrashForOneAsking() throws Exception {
        // The device line ends with the SDK level that the runner emulates.
        assertTrue(((String) host.call("TCDiag.device()")).endsWith(" SDK 35"));
        run("TCDiag.add(\"take\",\"scene 12\")");
        assertTrue(Diag.read("log.txt").endsWith(" take: scene 12\n"));
        host.call("TCDiag.add(\"big\",\"" + "x".repeat(1000000) + "\")");
        run("TCDiag.add(\"take\",\"after\")");
        // The big entry has been rotated into log.1.txt, and the next entry starts a fresh
        // log.txt.
        assertTrue(Diag.read("log.1.txt").contains(" big: xxxxx"));
        assertTrue(Diag.read("log.txt").contains(" take: after\n"));
        String log = (String) host.call("TCDiag.log()");
        // The log is cut to exactly 1000000 characters, keeping the newest, so it starts partway
        // through the big entry.
        assertEquals(1000000, log.length());
        assertTrue(log.startsWith("xxxxx") && log.contains(" take: after\n"));
        run("uncaught tape ran out");
        assertTrue(((String) host.call("TCDiag.crash()")).startsWith("thread tc-crash: java.lang.IllegalStateException: tape ran out"));
        // The second ask returns an empty string, because a crash is handed out only once.
        assertEquals("", host.call("TCDiag.crash()"));
        assertTrue(Diag.read("log.txt").contains(" crash: thread tc-crash"));
    }

    @Test
    public void mailsOneOrSeveralAttachmentsServedByTheProvider() throws Exception {
        String one = "{\"to\":\"desk@studio.example\",\"subject\":\"Report\",\"files\":[{\"name\":\"take 1.txt\",\"b64\":\"aGVsbG8=\"}]}";
        // The second read uses an encoded ../ to leave the provider's folder and has to come back
        // not found.
        run("TCDiag.mail(" + JSONObject.quote(one) + ")", FILES + "take_1.txt", FILES + "..%2Fdiag%2Flog.txt");
        String[] lines = printed().split("\n");
        int n = lines.length;
        // The last four printed lines are, in order: the call's result, the started chooser, and
        // the two provider reads.
        assertEquals("=> true", lines[n - 4]);
        assertTrue(lines[n - 3], lines[n - 3].startsWith("started: android.intent.action.CHOOSER INTENT={android.intent.action.SEND message/rfc822 "));
        assertTrue(lines[n - 3].contains(" STREAM=content://" + DiagFiles.AUTHORITY + "/take_1.txt "));
        // The space in the attachment name comes back as an underscore.
        assertEquals("content take_1.txt 5 text/plain: hello", lines[n - 2]);
        assertEquals("content not found", lines[n - 1]);
        String two = "{\"to\":\"desk@studio.example\",\"files\":[{\"name\":\"a.json\",\"b64\":\"e30=\"},{\"name\":\"b.png\",\"b64\":\"aGk=\"}]}";
        run("TCDiag.mail(" + JSONObject.quote(two) + ")", FILES + "a.json");
        // Two attachments switch the intent to SEND_MULTIPLE, with the streams given as a list.
        assertTrue(printed().contains("INTENT={android.intent.action.SEND_MULTIPLE message/rfc822 "));
        assertTrue(printed().contains(" STREAM=[content://" + DiagFiles.AUTHORITY + "/a.json, content://" + DiagFiles.AUTHORITY + "/b.png]"));
        assertTrue(printed().endsWith("content a.json 2 application/json: {}\n"));
    }
}
