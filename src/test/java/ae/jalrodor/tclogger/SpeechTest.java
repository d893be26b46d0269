/*
 * Robolectric tests of the app's speech side: live recording, improving, model downloads, audio
 * inputs, stored recordings, battery and call silencing. Each test sends host lines, such as
 * serving a model file, playing a sound file as the mic, or setting network, battery and inputs,
 * along with TCNative calls. It then reads the printed events through run and until. inOrder
 * checks the order of those events, and doneText pulls the transcript from the last done event.
 * The sound comes from espeak-ng and sox, which must be installed.
 */
package ae.jalrodor.tclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Recording with live lines, improving, pieces, models, inputs, recordings, battery, calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class SpeechTest extends JobCase {
    /**
     * Host lines that serve the base and small model files; a test lists the ones it needs before
     * the lines that use them, and the offline test lists none.
     */
    static final String MODEL = "serve /ggerganov/whisper.cpp/resolve/main/ggml-", BASE = MODEL + "base-q5_1.bin 2500000",
            SMALL = MODEL + "small-q5_1.bin 2500000";
    static File speech;

    /** Two phrases with a pause between them, 16 kHz mono 16-bit. */
    static String speech() throws Exception {
        // Made on first use and kept in the static field, so synthesis runs once per JVM and later
        // tests reuse the file.
        if (speech == null) {
            File d = Files.createTempDirectory("speech").toFile();
            // espeak-ng reads the text as SSML (-m), where the 1.5 s break separates the two
            // phrases; sox then makes it 16 kHz mono 16-bit and pads 0.3 s of silence before it
            // and 1.5 s after.
            DiarizeTest.sh(d, "espeak-ng", "-m", "-v", "en-us+klatt2", "-s", "150", "-w", "raw.wav",
                    "<speak>the weather is nice today<break time=\"1500ms\"/>turn on the kitchen light</speak>");
            DiarizeTest.sh(d, "sox", "raw.wav", "-r", "16000", "-c", "1", "-b", "16", "two.wav", "pad", "0.3", "1.5");
            speech = new File(d, "two.wav");
        }
        return speech.getPath();
    }

    /** The text of every segment of the last improve done in seen. */
    static String doneText(String seen) throws Exception {
        JSONArray segs = DiarizeTest.json(seen, "\"done\"").getJSONArray("segments");
        StringBuilder text = new StringBuilder();
        // Each segment ends in " | ", so two segments give "the weather is nice today | turn on
        // the kitchen light | ".
        for (int i = 0; i < segs.length(); i++) text.append(segs.getJSONObject(i).getString("text")).append(" | ");
        return text.toString();
    }

    static void inOrder(String text, String... parts) {
        // at moves to where each part was found, not past it, so a part must start at or after the
        // previous part's start, and a repeated part matches the same place again. inOrder("ab",
        // "a", "b") passes; inOrder("ab", "b", "a") fails because "a" is not found from index 1.
        int at = 0;
        for (String p : parts) assertTrue(p + " after " + at + " in " + text, (at = text.indexOf(p, at)) >= 0);
    }

    NotificationManager nm() {
        return host.app.getSystemService(NotificationManager.class);
    }

    /** The input the app's recorder reads now, as the host printed it. */
    String lastMic() throws Exception {
        String p = printed();
        // Returns the text from the last "mic: " to the end of its line; if there is no such text,
        // lastIndexOf gives -1 and substring throws.
        return p.substring(p.lastIndexOf("mic: ")).split("\n")[0];
    }

    @Test
    public void recordsWithLiveLinesThenImprovesUnderTheWorkNotification() throws Exception {
        String seen = until("kitchen", 20000, BASE, SMALL, "mic " + speech(), "TCNative.whisperStart(\"r1\",\"en\")");
        inOrder(seen, "'speech',\"state\",\"listening\"", "\"hearing\",true", "\"hearing\",false",
                "\"line\",{\"t\":0.", "\"text\":\"the weather is nice today\"", "\"line\"", "turn on the kitchen");
        seen = until("\"done\"", 20000, "TCNative.whisperStop()") + run("wait 100");
        JSONObject stopped = DiarizeTest.json(seen, "\"stopped\"");
        assertTrue(stopped.toString(), stopped.getBoolean("improve") && stopped.getString("id").equals("r1"));
        inOrder(seen, "\"stopped\"", "\"state\":\"downloading\"", "\"state\":\"loading\"", "\"state\":\"transcribing\"", "\"done\"");
        inOrder(doneText(seen), "the weather is nice today", "turn on the kitchen");
        // The WAV must have the plain 44-byte header: channels at byte 22, rate at 24, bits at 34,
        // data size at 40, and at byte 4 the file length less 8.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(host.activity.speech.wav("r1").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        assertEquals(1, wav.getShort(22)); // mono
        assertEquals(16000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        // Mono 16-bit audio at 16 kHz is 32000 bytes a second, so 96000 data bytes mean 3.0 s.
        assertEquals(stopped.getDouble("duration"), (wav.capacity() - 44) / 32000.0, 1e-9);
        // Recording and improving share notification 1, which is updated in place and then ended.
        inOrder(printed(), "notification 1: Recording and transcribing…", "notification 1: Improving transcript…", "notification 1 ended");
    }

    @Test
    public void improvesAStoredRecordingButNotABadIdOrAMissingOne() throws Exception {
        inOrder(doneText(until("\"done\"", 15000, SMALL, "recording s1 " + speech(), "TCNative.whisperImprove(\"s1\",\"en\")")),
                "the weather is nice today", "kitchen");
        String seen = until("\"gone\"", 5000, "TCNative.whisperImprove(\"../s1\",\"en\")", "TCNative.whisperImprove(\"gone\",\"en\")");
        // "../s1" fails the id check with a JavaScript-literal message, while "gone" passes that
        // check and fails the lookup with a JSON message; both exact forms are asserted.
        assertTrue(seen, seen.contains("{id:\"../s1\",state:'failed',message:'id'}"));
        assertTrue(seen, seen.contains("{\"id\":\"gone\",\"state\":\"failed\",\"message\":\"Recording not found\"}"));
    }

    @Test
    public void improvesAPieceButNotABadIdOrAnOversizedOne() throws Exception {
        String b64 = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(speech()).toPath()));
        inOrder(doneText(until("\"done\"", 15000, SMALL, "TCNative.whisperPiece(\"p1\",\"" + b64 + "\")")), "the weather is nice today");
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(host.activity.web).getJavascriptInterface("TCNative");
        // Sent straight to the bridge object, just past the limit: PIECE_MAX / 3 * 4 + 8 letters
        // decode to more than PIECE_MAX bytes. For example, a limit of 10 gives 20 letters, which
        // decode to 15 bytes.
        bridge.whisperPiece("p2", "A".repeat(MainActivity.PIECE_MAX / 3 * 4 + 8));
        assertTrue(until("\"p2\"", 5000).contains("{id:\"p2\",state:'failed',message:'piece'}"));
        // The same valid payload under an id containing a space is refused with 'piece', not 'id'.
        String seen = until("\"p 3\"", 5000, "TCNative.whisperPiece(\"p 3\",\"" + b64 + "\")");
        assertTrue(seen, seen.contains("{id:\"p 3\",state:'failed',message:'piece'}"));
    }

    @Test
    public void predownloadsBaseThenSmallOnlyOffAMeteredNetwork() throws Exception {
        String seen = until("waitWifi", 10000, BASE, SMALL, "network cellular", "TCNative.predownloadModels()");
        // On cellular, base downloads (progress 0.4 and 0.8 are seen) and predownload then waits
        // for wifi without touching small; on wifi only small downloads and base is not fetched
        // again.
        inOrder(seen, "'model',{name:'base',p:0.4", "'model',{name:'base',p:0.8", "'state',null", "'predownload','waitWifi'");
        assertFalse(seen, seen.contains("small"));
        seen = until("{name:'small',p:0.8", 10000, "network wifi", "TCNative.predownloadModels()") + run("wait 300");
        inOrder(seen, "'state',null", "'model',{name:'small',p:0.4", "'state',null");
        assertFalse(seen, seen.contains("base"));
    }

    @Test
    public void offlineTheLiveModelFailsImproveWaitsAndPredownloadFails() throws Exception {
        // No model is served and the host is offline; the wait gives the live model download time
        // to fail before the stop.
        String seen = until("\"waiting\"", 10000, "offline", "mic " + speech(), "TCNative.whisperStart(\"o1\",\"en\")", "wait 2500",
                "TCNative.whisperStop()");
        assertTrue(seen, seen.contains("\"error\",\"Couldn’t download the speech model. Check the internet connection and try again.\""));
        assertTrue(seen, seen.contains("\"improve\",{\"id\":\"o1\",\"state\":\"waiting\",\"message\":\"offline\"}"));
        assertTrue(until("predownload", 5000, "TCNative.predownloadModels()").contains("'predownload','failed'"));
    }

    @Test
    public void anExternalMicrophonePluggedAndUnpluggedIsReported() throws Exception {
        assertTrue(run("input WIRED_HEADSET Headset 1").endsWith("__tcNative('input','change',\"Headset\")"));
        assertTrue(run("unplug Headset").endsWith("__tcNative('input','change',\"\")"));
    }

    @Test
    public void metersListsAndSwitchesInputs() throws Exception {
        run("input USB_DEVICE Zoom 2");
        JSONArray inputs = new JSONArray((String) host.call("TCNative.audioInputs()"));
        assertEquals(2, inputs.length());
        JSONObject phone = inputs.getJSONObject(0), zoom = inputs.getJSONObject(1);
        // The built-in input comes first with one channel and auto false; the USB input added
        // above shows its name, type usb, two channels and auto true.
        assertEquals("builtin 1 false", phone.getString("type") + " " + phone.getInt("channels") + " " + phone.getBoolean("auto"));
        assertEquals("Zoom usb 2 true", zoom.getString("name") + " " + zoom.getString("type") + " " + zoom.getInt("channels") + " " + zoom.getBoolean("auto"));
        String seen = run("mic " + speech(), "TCNative.audioMeter(true)", "wait 1500", "TCNative.audioMeter(false)", "wait 200");
        double loudest = 0;
        // Only two-channel meter events match, and only their first rms value is read; the
        // character class admits exponents such as 1.2E-4. A value above 0.05 shows that the
        // speech reached the meter.
        for (Matcher m = Pattern.compile("\"meter\",\\{\"n\":2,\"rms\":\\[([0-9.E-]+),").matcher(seen); m.find(); )
            loudest = Math.max(loudest, Double.parseDouble(m.group(1)));
        assertTrue(seen, loudest > 0.05);
        assertFalse(run("wait 300").contains("meter"));
        // The built-in input, set with an empty channel list, feeds the recorder at the start;
        // switching to the USB input during the recording must end in an interrupted false event.
        run("TCNative.audioInputSet(" + phone.getInt("id") + ",\"\")", "TCNative.whisperStart(\"i1\",\"en\")", "wait 300");
        assertEquals("mic: robolectric, 1 channel(s)", lastMic());
        until("\"interrupted\",false", 3000, "TCNative.audioInputSet(" + zoom.getInt("id") + ",\"0,1\")");
        assertEquals("mic: Zoom, 2 channel(s)", lastMic());
    }

    @Test
    public void recordingsAreReadCountedAndDeleted() throws Exception {
        run("input USB_DEVICE Zoom 2", "TCNative.whisperStart(\"k1\",\"en\")", "wait 1500");
        until("\"stopped\"", 5000, "TCNative.whisperStop()");
        byte[] chan = Base64.getDecoder().decode((String) host.call("TCNative.recordingChan(\"k1\")"));
        assertEquals("TCCH", new String(chan, 0, 4));
        assertTrue(chan.length >= 8 + 2 * 10 && chan[5] == 2);
        File wav = host.activity.speech.wav("k1");
        // recordingsBytes counts both the WAV and the channel file, so deleting k1 must bring it
        // to 0.
        assertEquals(wav.length() + chan.length, host.call("TCNative.recordingsBytes()"));
        run("TCNative.recordingDelete(\"k1\")");
        assertFalse(wav.exists());
        assertEquals(0L, host.call("TCNative.recordingsBytes()"));
        run("TCNative.whisperStart(\"k2\",\"en\")", "wait 1000");
        until("\"stopped\"", 5000, "TCNative.whisperStop()");
        // Over 32000 bytes, one second of 16 kHz 16-bit mono audio, shows that k2 was stored as
        // well.
        assertTrue((Long) host.call("TCNative.recordingsBytes()") > 32000);
        run("TCNative.recordingsDeleteAll()");
        assertEquals(0L, host.call("TCNative.recordingsBytes()"));
    }

    @Test
    public void batteryWarnsStopsTheRecordingAndImprovingWaitsForIt() throws Exception {
        assertEquals("-1,false", host.call("TCNative.battery()"));
        assertTrue(run("battery 50 true").endsWith("__tcNative('battery',50,true)"));
        assertEquals("50,true", host.call("TCNative.battery()"));
        // While recording with the app paused, falling levels warn at 10% and 5% on notification 7
        // and stop the recording at 1%.
        run(SMALL, "mic " + speech(), "TCNative.whisperStart(\"b1\",\"en\")", "pause", "wait 1000", "battery 10 false",
                "battery 5 false", "battery 1 false");
        inOrder(printed(), "notification 7: Battery low (10%)", "notification 7: Battery very low (5%)",
                "notification 7: Recording stopped: battery at 1%");
        String seen = until("\"waiting\"", 8000);
        assertTrue(seen, seen.contains("\"stopped\",{\"id\":\"b1\",\"duration\":"));
        assertTrue(seen, seen.contains("{\"id\":\"b1\",\"state\":\"waiting\",\"message\":\"battery\"}"));
        // The improve left waiting for the battery runs after a battery 40 line.
        inOrder(doneText(until("\"done\"", 15000, "battery 40 false")), "the weather is nice today");
    }

    @Test
    public void callsAreSilencedWhileRecordingAndRestoredAfter() throws Exception {
        assertEquals(true, host.call("TCNative.callGuardAvailable()"));
        assertEquals(true, host.call("TCNative.dndAccess()"));
        run("TCNative.whisperStart(\"c1\",\"en\")", "wait 300");
        // Recording sets Do Not Disturb to priority with only starred callers let through;
        // silenceCalls toggles this during the recording, and stopping restores all interruptions
        // and any caller.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm().getCurrentInterruptionFilter());
        assertEquals(NotificationManager.Policy.PRIORITY_SENDERS_STARRED, nm().getNotificationPolicy().priorityCallSenders);
        run("TCNative.silenceCalls(false)");
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm().getCurrentInterruptionFilter());
        run("TCNative.silenceCalls(true)");
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm().getCurrentInterruptionFilter());
        until("\"stopped\"", 5000, "TCNative.whisperStop()", "wait 100");
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm().getCurrentInterruptionFilter());
        assertEquals(NotificationManager.Policy.PRIORITY_SENDERS_ANY, nm().getNotificationPolicy().priorityCallSenders);
    }
}
