/*
 * Gives the simulated phone a speech recognition service and plays more script lines against the
 * app: recognizer results, the active network type, a crash on a new thread, a recording copied
 * into the app's storage, and a content URI read as another app would. Most cases take the raw
 * rest of the line after the first word, so it may hold spaces.
 */
package ae.jalrodor.tclogger;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** More of the host's part: the phone's speech service and the lines hear, heard, network, uncaught, recording, content. */
final class HostMore {
    /** The phone has a speech recognition service, as phones do, and decodes no image from what is none. */
    static void phone(Host host) {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ComponentName voice = new ComponentName("phone.voice", "phone.voice.Recognizer");
        // A service answering the RecognitionService interface, so the app finds a recognizer to
        // use.
        shadowOf(host.app.getPackageManager()).addServiceIfNotPresent(voice);
        shadowOf(host.app.getPackageManager()).addIntentFilterForService(voice, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** Runs one of these lines; false when the line is none of them. */
    static boolean line(Host host, String[] w, String line) throws Exception {
        String rest = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "hear": case "heard": { // the recognizer hears TEXT (a partial result) or heard it (final)
                Bundle b = new Bundle();
                // The whole rest is one result; it goes to the most recently made recognizer, so
                // the app must have made one.
                b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(rest)));
                ShadowSpeechRecognizer r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
                if (w[0].equals("hear")) r.triggerOnPartialResults(b); else r.triggerOnResults(b);
                return true;
            }
            case "network": { // the active network is Wi-Fi or cellular
                ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
                // Wi-Fi is unmetered, cellular metered (isActiveNetworkMetered goes by the active network's type).
                shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        rest.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, true));
                // Capabilities are set as well, so both the network info and the capabilities give
                // the same type; any word but "wifi" means cellular.
                NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
                shadowOf(caps).addTransportType(rest.equals("wifi") ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
                shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
                return true;
            }
            case "uncaught": { // one of the app's threads dies of an uncaught exception
                // The exception goes to whatever uncaught-exception handler is installed; join
                // waits for it to finish before the next line.
                Thread t = new Thread(() -> { throw new IllegalStateException(rest); }, "tc-crash");
                t.start();
                t.join();
                return true;
            }
            case "recording": { // recording ID FILE: a wav made elsewhere is stored as the app's recording ID
                // The path comes from the app's own Speech, so the copy lands where the app looks;
                // an existing recording is replaced.
                File wav = host.activity.speech.wav(w[1]);
                wav.getParentFile().mkdirs();
                Files.copy(new File(w[2]).toPath(), wav.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            }
            case "content": { // another app reads a content URI: name, size, type and text
                Uri uri = Uri.parse(rest);
                try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null);
                     InputStream in = host.app.getContentResolver().openInputStream(uri)) {
                    // The first two columns are read as name and size; an empty cursor prints "-".
                    String name = c.moveToFirst() ? c.getString(0) + " " + c.getLong(1) : "-";
                    host.out.println("content " + name + " " + host.app.getContentResolver().getType(uri) + ": "
                            + new String(MainActivity.readAll(in), "UTF-8"));
                } catch (java.io.FileNotFoundException e) {
                    host.out.println("content not found");
                }
                return true;
            }
            default:
                return false;
        }
    }
}
