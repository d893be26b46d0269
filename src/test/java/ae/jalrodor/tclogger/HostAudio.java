/*
 * Plays the phone's audio and system side under Robolectric for Host's script lines. The
 * constructor resets the app's statics, sets up notification policy and a built-in mic, and routes
 * every AudioRecord read through read(). line() changes the mic file, battery and input devices.
 * tick() then does what Android would between lines: it runs started and stopped services and
 * prints changes to notifications and do not disturb. The mic file and its cursor are shared with
 * the recording thread and guarded by this object's monitor.
 */
package ae.jalrodor.tclogger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.BatteryManager;
import android.service.notification.StatusBarNotification;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's audio side of the phone, for Host: the microphone (a wav file played at real time,
 * then silence), input devices, the battery, notification-policy access, the
 * app's services run as Android would, and the notifications shown.
 */
class HostAudio {
    /**
     * Mic changes, notification changes and do-not-disturb changes are all printed here.
     */
    final PrintStream out;
    final Application app = RuntimeEnvironment.getApplication();
    final AudioManager am = app.getSystemService(AudioManager.class);
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Started services by class name; each is created once and kept until stopped, so later starts
     * reach the same instance.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Notification id to the text printed at the last tick, so only differences are printed.
     */
    final Map<Integer, String> shown = new HashMap<>();
    /**
     * Replaced whole under the lock, never written in place, so a reader sees either the old file
     * or the new one.
     */
    volatile short[] sound = new short[0];
    /**
     * at is the next sample of sound to play; nextId gives each made device its own id from 1;
     * startId counts start commands over all services.
     */
    int at, nextId = 1, startId;
    /**
     * The System.nanoTime by which the audio delivered so far should have been heard; read()
     * sleeps until then.
     */
    long due;
    /**
     * The last device description printed, so a "mic:" line appears only on a change.
     */
    String heard = "";
    /**
     * The last interruption filter printed; the constructor reads the current one so the first
     * tick reports nothing.
     */
    int filter = -1;

    HostAudio(PrintStream out) {
        this.out = out;
        // A fresh process: the app's statics start over.
        MainActivity.shared = null;
        Battery.watching = false;
        Battery.level = -1;
        Battery.charging = false;
        Battery.warned = 0;
        Battery.lastGen = -1;
        WorkService.active = false;
        // Access must be granted before the policy can be set; the policy lets calls from any
        // sender through.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setNotificationPolicy(new NotificationManager.Policy(NotificationManager.Policy.PRIORITY_CATEGORY_CALLS,
                NotificationManager.Policy.PRIORITY_SENDERS_ANY, NotificationManager.Policy.PRIORITY_SENDERS_ANY));
        filter = nm.getCurrentInterruptionFilter();
        // Clearing first leaves exactly one input: the built-in mic with a blank name and one
        // channel, id 1.
        shadowOf(am).setInputDevices(new java.util.ArrayList<>());
        shadowOf(am).addInputDevice(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, "", 1), false);
        // Every AudioRecord from here on gets its samples from read().
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] b, int off, int n, boolean blocking) { return read(rec, b, off, n); }
        });
    }

    /** Runs one of the lines below; false when the line is not one of them. */
    boolean line(String[] w) throws Exception {
        if (w[0].equals("mic") && w.length == 2) {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(w[1]))).order(ByteOrder.LITTLE_ENDIAN);
            // The file is little-endian RIFF; offset 12 is the first chunk after the RIFF header,
            // and each chunk is a 4-byte id and a 4-byte size followed by its body.
            int p = 12;
            while (wav.getInt(p) != 0x61746164) p += 8 + wav.getInt(p + 4); // up to the "data" chunk
            // The size is in bytes and samples are 16-bit, so a 32000-byte chunk gives 16000
            // samples; the file must be 16-bit PCM.
            short[] s = new short[wav.getInt(p + 4) / 2];
            ((ByteBuffer) wav.position(p + 8)).asShortBuffer().get(s);
            // File and cursor change together, so the new file plays from its start.
            synchronized (this) { sound = s; at = 0; }
        } else if (w[0].equals("battery") && w.length == 3) {
            boolean charging = Boolean.parseBoolean(w[2]);
            // Sticky, so a receiver registered later still gets the last state; level is given on
            // a scale of 100.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(w[1])).putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                    .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
                            : BatteryManager.BATTERY_STATUS_DISCHARGING));
        } else if (w[0].equals("input") && w.length == 4) {
            // input TYPE NAME CHANNELS: the type word names an AudioDeviceInfo TYPE_ constant, so
            // "usb_device" means TYPE_USB_DEVICE.
            int type = ReflectionHelpers.getStaticField(AudioDeviceInfo.class, "TYPE_" + w[1].toUpperCase());
            // Unlike the built-in mic, this addition is passed with true so registered device
            // callbacks hear of it.
            shadowOf(am).addInputDevice(device(type, w[2], Integer.parseInt(w[3])), true);
        } else if (w[0].equals("unplug") && w.length == 2) {
            // Every input whose product name equals the word goes, so two devices of one name both
            // go.
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS))
                if (w[1].contentEquals(d.getProductName())) shadowOf(am).removeInputDevice(d, true);
        } else {
            return false;
        }
        return true;
    }

    /** An input device of that type, name and channel count, with its own id. */
    AudioDeviceInfo device(int type, String name, int channels) {
        // The builder is given only the type; id, name and channels go into the device's port by
        // reflection.
        AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(d, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", nextId++);
        // An input: its own type mapping and the source role.
        ReflectionHelpers.setField(port, "mType", ReflectionHelpers.callStaticMethod(AudioDeviceInfo.class,
                "convertDeviceTypeToInternalInputDevice", ReflectionHelpers.ClassParameter.from(int.class, type)));
        ReflectionHelpers.setField(port, "mRole", 1);
        ReflectionHelpers.setField(port, "mName", name);
        ReflectionHelpers.setField(port, "mChannelMasks", new int[0]);
        // One index mask with the low channels bits set: two channels give 0b11, that is 3.
        ReflectionHelpers.setField(port, "mChannelIndexMasks", new int[] {(1 << channels) - 1});
        return d;
    }

    /** The microphone: n samples at real time, each frame the file's next sample on every channel. */
    int read(AudioRecord rec, short[] b, int off, int n) {
        // At least one channel, so the frame loop always advances.
        int channels = Math.max(1, rec.getChannelCount());
        AudioDeviceInfo from = rec.getPreferredDevice();
        // With no preferred device this reads "default, 1 channel(s)" for a mono recorder.
        String now = (from == null ? "default" : from.getProductName()) + ", " + channels + " channel(s)";
        long wake;
        synchronized (this) {
            if (!now.equals(heard)) out.println("mic: " + (heard = now));
            long t = System.nanoTime();
            // More than 0.2 s behind, as after a pause, the clock restarts at now instead of
            // delivering a burst without sleeping.
            if (due < t - 200_000_000L) due = t;
            // Each call adds its frames' playing time: 3200 shorts on 2 channels are 1600 frames,
            // adding 1600 / RATE seconds; the long multiply keeps the nanoseconds from
            // overflowing.
            due += n / channels * 1_000_000_000L / Speech.RATE;
            wake = due;
            for (int i = 0; i < n; i += channels) {
                // After the file's end every frame is silence, so recording can go on without end.
                short v = at < sound.length ? sound[at++] : 0;
                // One sample fills every channel of a frame; the i + c < n check keeps a last
                // partial frame inside the buffer.
                for (int c = 0; c < channels && i + c < n; c++) b[off + i + c] = v;
            }
        }
        // The sleep is outside the lock so a mic line can swap the file meanwhile; an interrupt is
        // kept as a flag and n is still returned.
        long sleep = (wake - System.nanoTime()) / 1_000_000L;
        if (sleep > 0) try { Thread.sleep(sleep); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return n;
    }

    /** As Android would: runs the services the app started or stopped, and prints notification changes. */
    void tick() {
        // Start requests are drained in order; the first start of a class builds and creates the
        // service.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> s = services.get(i.getComponent().getClassName());
            if (s == null) {
                try {
                    s = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create();
                } catch (ClassNotFoundException e) {
                    // A started class that cannot be found is a setup error and ends the run.
                    throw new IllegalStateException(e);
                }
                services.put(i.getComponent().getClassName(), s);
            }
            // Each start gets the next start id, counted over all services.
            s.withIntent(i).startCommand(0, ++startId);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            // A stop for a service that is not running does nothing.
            ServiceController<? extends Service> s = services.remove(i.getComponent().getClassName());
            if (s != null) s.destroy();
        }
        // Services that stopped themselves are destroyed and dropped as well.
        services.values().removeIf(s -> {
            boolean stopped = shadowOf(s.get()).isStoppedBySelf();
            if (stopped) s.destroy();
            return stopped;
        });
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification n : shadowOf(nm).getActiveNotifications())
            now.put(n.getId(), String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        for (Map.Entry<Integer, String> e : now.entrySet())
            if (!e.getValue().equals(shown.get(e.getKey()))) out.println("notification " + e.getKey() + ": " + e.getValue());
        for (Integer id : shown.keySet()) if (!now.containsKey(id)) out.println("notification " + id + " ended");
        shown.clear();
        shown.putAll(now);
        int f = nm.getCurrentInterruptionFilter();
        // For priority the line reads "priority only, calls from" and the policy's call-senders
        // value.
        if (f != filter) out.println("do not disturb: " + ((filter = f) == NotificationManager.INTERRUPTION_FILTER_PRIORITY
                ? "priority only, calls from " + nm.getNotificationPolicy().priorityCallSenders
                : f == NotificationManager.INTERRUPTION_FILTER_ALL ? "off" : "filter " + f));
    }

    /** The app's work ends with the host: the recording and the meter stop. */
    void finish() {
        Speech s = MainActivity.shared;
        // Only when an activity has shared its Speech.
        if (s != null) { s.running = false; s.stopMeter(); }
    }
}
