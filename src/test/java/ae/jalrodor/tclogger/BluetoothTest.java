/*
 * Drives the app's Bluetooth paths through Host input lines and checks what the page receives.
 * Scanning reports go to the __tcBle hook as state and device calls, and the recorder client
 * reports through TCRecorder.onState. page runs lines, settles the looper and keeps only new
 * scripts with a given prefix, returning their argument lists. The cases cover reading
 * advertisements from several makers, pausing and resuming the scan with the activity lifecycle,
 * and the recorder's connect, record, reconnect and throttled state pushes.
 */
package ae.jalrodor.tclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class BluetoothTest extends JobCase {
    /**
     * Both prefixes end at the opening parenthesis, so stripping one leaves the bare arguments.
     */
    static final String BLE = "window.__tcBle&&__tcBle(", REC = "window.TCRecorder&&TCRecorder.onState(";
    // Timecode maker's data: 10:20:30:05 at 25 fps, battery 80.
    static final String TC = "0EFF3F0401010019" + "0A141E05" + "000050";
    /**
     * Set by statuses to the last pushed recorder state, so a case can read its fields after a
     * run.
     */
    JSONObject state;

    /** Runs the lines and returns the arguments of the page's calls of prefix since the last look. */
    List<String> page(String prefix, String... lines) throws Exception {
        for (String l : lines) host.line(l);
        host.settle();
        List<String> calls = new ArrayList<>();
        // Drops the prefix and the final closing parenthesis;
        // window.__tcBle&&__tcBle('state','scanning') becomes 'state','scanning'. scripts()
        // advances its mark, so each call sees only newer scripts.
        for (String s : host.scripts()) if (s.startsWith(prefix)) calls.add(s.substring(prefix.length(), s.length() - 1));
        return calls;
    }

    List<String> ble(String... lines) throws Exception {
        return page(BLE, lines);
    }

    JSONObject device(List<String> calls) throws Exception {
        assertEquals(calls.toString(), 1, calls.size());
        // The arguments are wrapped in brackets to parse as a JSON array; the second argument is a
        // JSON string that holds the device object, so it is parsed a second time.
        return new JSONObject(new JSONArray("[" + calls.get(0) + "]").getString(1));
    }

    /** The recorder statuses the page saw, repeats left out; state keeps the last state. */
    List<String> statuses(String... lines) throws Exception {
        List<String> seen = new ArrayList<>();
        for (String call : page(REC, lines)) {
            // The first argument is the state, encoded as a JSON string, and it is parsed twice in
            // the same way as in device.
            state = new JSONObject(new JSONArray("[" + call + "]").getString(0));
            String s = state.getString("status");
            // Only changes are kept; searching, searching, connecting yields [searching,
            // connecting].
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s)) seen.add(s);
        }
        return seen;
    }

    @Test
    public void scanReportsATimecodeDevice() throws Exception {
        // bleStart on its own reports scanning before any advertisement arrives.
        assertEquals(List.of("'state','scanning'"), ble("TCNative.bleStart()"));
        JSONObject d = device(ble("advertise 11:22:33:44:55:66 -50 020106" + TC));
        assertEquals("Tentacle Sync", d.getString("brand"));
        assertEquals(-50, d.getInt("rssi"));
        // df and sdk appear only on this path; the fallback below reports the same time without
        // them.
        assertEquals("{\"h\":10,\"m\":20,\"s\":30,\"f\":5,\"fps\":25,\"battery\":80,\"df\":false,\"sdk\":true}",
                d.getJSONObject("tc").toString());
    }

    @Test
    public void fallbackDeityAmbientAndOthers() throws Exception {
        ble("TCNative.bleStart()");
        // Another maker's data comes first: the library refuses the record, the byte layout still reads it.
        JSONObject d = device(ble("advertise 11:22:33:44:55:66 -50 06FF4C00010203" + TC));
        assertEquals("{\"h\":10,\"m\":20,\"s\":30,\"f\":5,\"fps\":25,\"battery\":80}", d.getJSONObject("tc").toString());
        // Deity data counts only when it starts with B0; Ambient goes by name; anything else is dropped.
        List<String> seen = ble("advertise 22:00:00:00:00:01 -61 06FF1102B00102", "advertise 22:00:00:00:00:02 -62 06FF1102000102",
                "advertise 33:00:00:00:00:01 -63 0C09416d6269656e742041434e", "advertise 44:00:00:00:00:01 -64 0709486561646572");
        // Of the four advertisements, only the first and the third are reported.
        assertEquals(2, seen.size());
        assertTrue(seen.get(0), seen.get(0).contains("22:00:00:00:00:01\\\",\\\"name\\\":\\\"Unknown\\\",\\\"brand\\\":\\\"Deity\\\""));
        assertTrue(seen.get(1), seen.get(1).contains("\\\"name\\\":\\\"Ambient ACN\\\",\\\"brand\\\":\\\"Ambient\\\",\\\"rssi\\\":-63,\\\"tc\\\":null"));
    }

    @Test
    public void scanStopsResumesWhileWantedAndReportsOffAndDenied() throws Exception {
        ble("TCNative.bleStart()");
        // Stopping the activity pauses scanning, so the page hears nothing of this advertisement.
        host.controller.pause().stop();
        assertEquals(List.of(), ble("advertise 11:22:33:44:55:66 -50 " + TC));
        // Restarting the activity resumes scanning on its own, because bleStart had been asked
        // for.
        host.controller.start().resume();
        assertEquals(List.of("'state','scanning'"), ble());
        // After bleStop, advertisements are ignored, and a later restart of the activity does not
        // bring scanning back.
        assertEquals(List.of(), ble("TCNative.bleStop()", "advertise 11:22:33:44:55:66 -50 " + TC));
        host.controller.pause().stop().start().resume();
        assertEquals(List.of(), ble());
        // With the adapter off, bleStart reports off; with the scan permission denied, it reports
        // denied.
        assertEquals(List.of("'state','off'"), ble("bluetooth off", "TCNative.bleStart()"));
        assertEquals(List.of("'state','denied'"), ble("bluetooth on", "deny android.permission.BLUETOOTH_SCAN", "TCNative.bleStart()"));
    }

    @Test
    public void recorderConnectsAndReportsItsState() throws Exception {
        // The wait gives the queued reads and the first polls time to answer before state is read.
        assertEquals(List.of("searching", "connecting", "connected"), statuses("TCNative.recorderStart()", "recorder Rec A", "wait 600"));
        assertEquals("Rec A", state.getString("device"));
        // The clock keeps moving during the wait, so only the frames are loose, from 00 to 29.
        assertTrue(state.getString("tc"), state.getString("tc").matches("10:00:00:[012]\\d"));
        assertEquals(false, state.getBoolean("recording"));
        assertEquals("[0.5,0.25]", state.getJSONArray("channels").toString());
        assertEquals("[0.75,0.75]", state.getJSONArray("mix").toString());
        assertEquals("S1-001.WAV S1 001", state.getString("fileName") + " " + state.getString("scene") + " " + state.getString("take"));
        assertEquals("Boom Lav", state.getJSONObject("tracks").getString("0") + " " + state.getJSONObject("tracks").getString("1"));
        JSONObject next = state.getJSONObject("next");
        assertEquals("true S1-002.WAV S1 002 Lav", next.getBoolean("ready") + " " + next.getString("fileName") + " "
                + next.getString("scene") + " " + next.getString("take") + " " + next.getJSONObject("tracks").getString("1"));
    }

    @Test
    public void recordStartAndStopRereadListingAndFile() throws Exception {
        statuses("TCNative.recorderStart()", "recorder Rec A", "wait 600");
        statuses("recorder record", "wait 400");
        // Once recording starts, fileName shows the take in progress, and the next take moves on
        // to 003.
        assertEquals("true S1-002.WAV 003", state.getBoolean("recording") + " " + state.getString("fileName") + " "
                + state.getJSONObject("next").getString("take"));
        statuses("recorder stop", "wait 400");
        assertEquals("false false", state.getBoolean("recording") + " " + state.getBoolean("lastCircled"));
    }

    @Test
    public void goneRecorderIsSoughtAndReconnectedUntilStopped() throws Exception {
        statuses("TCNative.recorderStart()", "recorder Rec A", "wait 300");
        // The 2 s wait covers the 1.5 s retry delay; only searching appears, because the recorder
        // is not back yet.
        assertEquals(List.of("searching"), statuses("recorder gone", "wait 2000"));
        assertEquals(List.of("connecting", "connected"), statuses("recorder Rec A", "wait 300"));
        // Stopping reports off at once, without any wait.
        assertEquals(List.of("off"), statuses("TCNative.recorderStop()"));
    }

    @Test
    public void recorderStoppedDuringAThrottledPushPushesAsOftenAfterItsRestart() throws Exception {
        statuses("TCNative.recorderStart()", "recorder Rec A", "wait 900");
        // Timecode (200 ms) and meter (150 ms) replies bring a state at most each 100 ms, throttled ones posted.
        int before = page(REC, "wait 600").size();
        statuses("TCNative.recorderStop()", "TCNative.recorderStart()", "wait 600");
        // The count after a quick stop and start has to equal the one before, so a throttled push
        // pending at the stop adds no extra pushes.
        assertEquals(before, page(REC, "wait 600").size());
    }

    @Test
    public void recorderWaitsForBluetoothAndReportsDenied() throws Exception {
        // With the adapter off, starting the recorder reports bt-off and nothing more.
        assertEquals(List.of("bt-off"), statuses("bluetooth off", "TCNative.recorderStart()"));
        // Within the 3.1 s wait after the adapter comes on, the recorder moves to searching.
        assertEquals(List.of("searching"), statuses("bluetooth on", "wait 3100"));
        // Stopping reports off, and then a start without the connect permission reports denied.
        assertEquals(List.of("off", "denied"), statuses("TCNative.recorderStop()", "deny android.permission.BLUETOOTH_CONNECT",
                "TCNative.recorderStart()"));
    }
}
