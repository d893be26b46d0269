/*
 * Tests speaker diarization on speech that two command-line tools synthesize at run time, with the
 * segmentation and embedding models served from the host's origin as files of the given byte
 * lengths. clip builds the audio once per JVM. json pulls the JSON object out of the last script
 * carrying a marker, and speakers turns its segments into a string of speaker indexes. The cases
 * cover a two-speaker run with downloaded models, a one-speaker run without them, a clip too short
 * to split, suspension while the microphone records, and the stored settings.
 */
package ae.jalrodor.tclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/** Speaker segments of a recording. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class DiarizeTest extends JobCase {
    /**
     * With a numeric last word, a serve line creates a file of exactly that many bytes at that
     * path under the origin.
     */
    static final String SEG = "serve /csukuangfj/sherpa-onnx-pyannote-segmentation-3-0/resolve/main/model.onnx 5992913",
            EMB = "serve /k2-fsa/sherpa-onnx/releases/download/speaker-recongition-models/wespeaker_en_voxceleb_resnet34_LM.onnx 26530550";
    /**
     * Shared by all cases, so the clips are synthesized only once.
     */
    static File dir;

    /** Two espeak-ng voices taking turns, 16 kHz mono 16-bit (the longer one), and its first 3 s. */
    static File clip(String name) throws Exception {
        // dir is assigned only after all three files exist, so a failed step leaves it null and
        // the next call tries again in a new folder.
        if (dir == null) {
            File d = Files.createTempDirectory("voices").toFile();
            // Each sentence ends with a 700 ms break that leaves a pause between turns; the two
            // voices differ in voice and in pitch.
            String low = "<voice name=\"en+m3\"><prosody pitch=\"x-low\">%s</prosody></voice><break time=\"700ms\"/>",
                    high = "<voice name=\"en+f4\"><prosody pitch=\"x-high\">%s</prosody></voice><break time=\"700ms\"/>";
            String ssml = "<speak>" + String.format(low, "The camera is rolling on scene twelve.")
                    + String.format(high, "Sound is speeding, ready when you are.")
                    + String.format(low, "Action, and mark it please.") + String.format(high, "Marker, take three.") + "</speak>";
            sh(d, "espeak-ng", "-m", "-w", "voices.wav", ssml);
            // Converted to 16 kHz mono 16-bit audio, which is 32000 bytes per second.
            sh(d, "sox", "voices.wav", "-r", "16000", "-c", "1", "-b", "16", "two.wav");
            // short.wav keeps only the first 3 s.
            sh(d, "sox", "two.wav", "short.wav", "trim", "0", "3");
            dir = d;
        }
        return new File(dir, name);
    }

    static void sh(File in, String... cmd) throws Exception {
        // Runs inside the clip folder with the tool's output on this console; a non-zero exit
        // fails, with the command as the message.
        assertEquals(String.join(" ", cmd), 0, new ProcessBuilder(cmd).directory(in).inheritIO().start().waitFor());
    }

    /** The JSON the last script holding part carried. */
    static JSONObject json(String scripts, String part) throws Exception {
        // Finds the last occurrence of part and backs up to the start of its line; for
        // a(1)\nb({"done"})\n with part "done", that leaves b({"done"})\n.
        String s = scripts.substring(scripts.lastIndexOf('\n', scripts.lastIndexOf(part)) + 1);
        // The JSON runs from the first { to the first ")\n", so the matching script has to end
        // with a parenthesis and a newline.
        return new JSONObject(s.substring(s.indexOf('{'), s.indexOf(")\n")));
    }

    static String speakers(JSONObject done) throws Exception {
        JSONArray segs = done.getJSONArray("segments");
        StringBuilder k = new StringBuilder();
        // k is the speaker index of each segment, so 0101 means two speakers alternating over four
        // segments.
        for (int i = 0; i < segs.length(); i++) k.append(segs.getJSONObject(i).getInt("k"));
        return k.toString();
    }

    @Test
    public void findsTwoSpeakersTakingTurnsWithTheDownloadedModels() throws Exception {
        // The download has to report ready within 30 s.
        until("'diarizeModel','ready'", 30000, "recording r1 " + clip("two.wav"), SEG, EMB, "TCNative.diarizeDownload()");
        assertEquals("ready", host.call("TCNative.diarizeModelState()"));
        String seen = until("\"done\"", 30000, "TCNative.diarize(\"r1\",2)");
        // The job first reports running with progress p at 0.
        assertTrue(seen, seen.contains("{\"id\":\"r1\",\"state\":\"running\",\"p\":0}"));
        JSONObject done = json(seen, "\"done\"");
        assertEquals("0101", speakers(done));
        assertEquals(2, done.getJSONObject("centroids").getJSONArray("1").length());
        assertTrue(done.getJSONObject("centroids").has("0"));
        run("TCNative.diarizeDeleteModel()");
        assertEquals("none", host.call("TCNative.diarizeModelState()"));
    }

    @Test
    public void oneSpeakerNeedsNoModelAndAShortRecordingFails() throws Exception {
        // With one expected speaker, no model is needed; with two, the 3 s clip fails as short.
        String seen = until("\"s1\"", 10000, "TCNative.diarizeDeleteModel()", "recording r1 " + clip("two.wav"),
                "recording s1 " + clip("short.wav"), "TCNative.diarize(\"r1\",1)", "TCNative.diarize(\"s1\",2)");
        JSONObject done = json(seen, "\"r1\"");
        assertEquals("0", speakers(done));
        // A single segment spans the whole clip: the data bytes after the 44-byte WAV header
        // divided by 32000 bytes per second.
        assertEquals((clip("two.wav").length() - 44) / 32000.0, done.getJSONArray("segments").getJSONObject(0).getDouble("e"), 1e-6);
        assertTrue(seen, seen.contains("{\"id\":\"s1\",\"state\":\"failed\",\"message\":\"short\"}"));
    }

    @Test
    public void aRecordingSuspendsItUntilItStops() throws Exception {
        // A microphone source that returns 0 samples keeps the recording going with no input.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() { // a microphone giving nothing yet
            public int readInShortArray(short[] a, int offset, int size, boolean blocking) { return 0; }
        });
        // While whisperStart is recording, the diarize job waits with the message suspended.
        assertTrue(until("\"r1\"", 5000, "recording r1 " + clip("two.wav"), SEG, EMB,
                "TCNative.whisperStart(\"take1\",\"en\")", "TCNative.diarize(\"r1\",2)").contains("{\"id\":\"r1\",\"state\":\"waiting\",\"message\":\"suspended\"}"));
        // Once whisperStop ends the recording, the waiting job finishes with the same 0101 result.
        assertEquals("0101", speakers(json(until("\"done\"", 30000, "TCNative.whisperStop()"), "\"done\"")));
        // The source is static, so it is cleared for the cases that follow.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void keepsTheExpectedCountAndFollowsTheNetwork() throws Exception {
        run("TCNative.diarizeSettings(true,3)");
        // The count is read back from the diarize preferences; the default of 0 would show that it
        // was never stored.
        assertEquals(3, host.activity.speech.app.getSharedPreferences("diarize", 0).getInt("expected", 0));
        run("network wifi");
        // onWifi follows the host's network line in both directions.
        assertEquals(true, host.call("TCNative.onWifi()"));
        run("network cellular");
        assertEquals(false, host.call("TCNative.onWifi()"));
    }
}
