/*
 * Checks dictation through the system SpeechRecognizer as the runner shadows it. speechStart
 * listens in the given language, partial and final results reach the page's __tcSpeech hook, and
 * after a final result listening starts again until speechStop. Without the microphone permission,
 * the page gets a not-allowed error.
 */
package ae.jalrodor.tclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.RecognizerIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** System dictation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class DictationTest extends JobCase {
    /**
     * The intent of the newest recognizer's last listen; a different instance shows that listening
     * began again.
     */
    static Intent listening() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
    }

    @Test
    public void dictatesInTheLanguageAndListensAgainUntilStopped() throws Exception {
        assertEquals(true, host.call("TCNative.speechAvailable()"));
        run("TCNative.speechStart(\"de-DE\")");
        Intent first = listening();
        assertEquals("de-DE", first.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("window.__tcSpeech&&__tcSpeech('result',\"guten\",false)\n"
                + "window.__tcSpeech&&__tcSpeech('result',\"guten Tag\",true)", run("hear guten", "heard guten Tag"));
        run("wait 300");
        Intent again = listening();
        assertNotSame(first, again);
        // After speechStop, a final result starts no new listen, so the latest intent stays the
        // same.
        run("TCNative.speechStop()", "heard spät", "wait 300");
        assertSame(again, listening());
    }

    @Test
    public void withoutTheMicrophoneItIsNotAllowed() throws Exception {
        // Without the microphone permission, speechStart reports not-allowed.
        assertEquals("window.__tcSpeech&&__tcSpeech('error','not-allowed')",
                run("deny android.permission.RECORD_AUDIO", "TCNative.speechStart(\"en-US\")"));
    }
}
