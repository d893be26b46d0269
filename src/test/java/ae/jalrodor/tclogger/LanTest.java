/*
 * Tests the app's LAN bridge on real sockets and Robolectric's NsdManager. bridge() sends TCNative
 * calls with JSON arguments. rest() collects the "lan" scripts the app sends to the page into an
 * event list. await() lets time pass until a matching event appears and removes it from that list.
 * Between them, the tests cover hosting, connecting, framing, the size limit, announcement fields,
 * discovery and shutting down.
 */
package ae.jalrodor.tclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class LanTest extends JobCase {
    /**
     * The prefix of every lan script; the event and payload follow it, and the script ends with
     * one closing parenthesis.
     */
    static final String LAN = "window.__tcNative&&__tcNative('lan',";
    static final String TEXT = "{\"t\":\"é ✓ 𝄞\"}";
    final List<String> events = new ArrayList<>();
    void bridge(String name, Object... args) throws Exception {
        // The JSON array loses its brackets to become the argument list; for example,
        // ("lanHost","s1","proj","Me","") gives TCNative.lanHost("s1","proj","Me","").
        String a = new JSONArray(Arrays.asList(args)).toString();
        host.line("TCNative." + name + "(" + a.substring(1, a.length() - 1) + ")");
    }

    /** The lan events that reached the page and were not taken yet, as `"event",payload`. */
    List<String> rest() {
        // Cuts off the prefix and the final ")" and leaves `"event",payload`; events stay in the
        // list until await removes them.
        for (String s : host.scripts()) if (s.startsWith(LAN)) events.add(s.substring(LAN.length(), s.length() - 1));
        return events;
    }

    /** Lets time pass until an event starting with `start` came (5 s at most), takes it and returns its payload. */
    String await(String start) throws Exception {
        // Checks before each pass, then passes 20 ms; 250 rounds come to the 5 s limit.
        for (int i = 0; i < 250; i++, host.pass(20)) {
            for (String e : rest()) if (e.startsWith(start)) { events.remove(e); return e.substring(e.indexOf(',') + 1); }
        }
        throw new AssertionError("no " + start + " in " + events);
    }

    String peer(String payload) throws Exception {
        return new JSONObject(payload).getString("peer");
    }

    NsdServiceInfo registered() {
        return shadowOf(host.activity.lan.nsd).getRegisteredServiceInfo(host.activity.lan.registration);
    }

    @Test
    public void hostsConnectsSendsBothWaysAndCloses() throws Exception {
        bridge("lanHost", "s1", "proj", "Me", "");
        bridge("lanConnect", "127.0.0.1", registered().getPort(), "t1");
        String a = await("\"open\""), b = await("\"open\"");
        // The open payload that contains true gives the in peer and the other gives the out peer.
        String in = peer(a.contains("true") ? a : b), out = peer(a.contains("true") ? b : a);
        assertEquals("{\"peer\":\"" + out + "\",\"tag\":\"t1\"}", await("\"connected\""));
        bridge("lanSend", out, TEXT);
        // TEXT mixes characters of two, three and four UTF-8 bytes, so this checks that they
        // survive the trip unchanged.
        assertEquals(new JSONObject().put("peer", in).put("data", TEXT).toString(), await("\"msg\""));
        bridge("lanSend", in, "[2]");
        assertEquals("{\"peer\":\"" + out + "\",\"data\":\"[2]\"}", await("\"msg\""));
        bridge("lanClose", out);
        // Closing one side reports a close for both peers, in either order, which is why the check
        // compares sets.
        assertEquals(new TreeSet<>(List.of(in, out)), new TreeSet<>(List.of(peer(await("\"closed\"")), peer(await("\"closed\"")))));
        host.pass(300);
        // After 300 ms no further lan event has arrived.
        assertEquals("[]", rest().toString());
    }

    @Test
    public void framesAreLengthPrefixedUtf8BoundedAndTheEndShutsAllDown() throws Exception {
        bridge("lanHost", "s1", "p", "Me", "");
        bridge("lanBrowse", true);
        int port = registered().getPort();
        Socket raw = new Socket("127.0.0.1", port), other = new Socket("127.0.0.1", port);
        raw.setSoTimeout(5000);
        other.setSoTimeout(5000);
        DataOutputStream o = new DataOutputStream(raw.getOutputStream());
        DataInputStream i = new DataInputStream(raw.getInputStream());
        byte[] bytes = TEXT.getBytes(StandardCharsets.UTF_8);
        // A frame is a four-byte big-endian length followed by the UTF-8 bytes.
        o.writeInt(bytes.length);
        o.write(bytes);
        JSONObject msg = new JSONObject(await("\"msg\""));
        assertEquals(TEXT, msg.getString("data"));
        // Sending to "*" reaches every peer; the other socket reads its copy as 4 + length bytes.
        bridge("lanSend", "*", TEXT);
        assertEquals(bytes.length, i.readInt());
        byte[] got = new byte[bytes.length];
        i.readFully(got);
        assertEquals(TEXT, new String(got, StandardCharsets.UTF_8));
        new DataInputStream(other.getInputStream()).readFully(new byte[4 + bytes.length]);
        // A frame over 32·10⁶ bytes closes that peer.
        o.writeInt(32_000_001);
        o.flush();
        assertEquals(msg.getString("peer"), peer(await("\"closed\"")));
        assertEquals(-1, i.read());
        // The activity's end closes the other peer, the server, the registration and discovery.
        NsdManager.RegistrationListener reg = host.activity.lan.registration;
        ServerSocket server = host.activity.lan.server;
        host.finish();
        assertEquals(-1, other.getInputStream().read());
        assertNull(shadowOf(host.activity.lan.nsd).getRegisteredServiceInfo(reg));
        assertTrue(HostLan.orNone(shadowOf(host.activity.lan.nsd).getDiscoveryListeners(Lan.TYPE)).isEmpty());
        // The host is already finished, so it is cleared to keep end() from finishing it a second
        // time.
        host = null;
        assertTrue("server still open", server.isClosed());
    }

    @Test
    public void announceCapsFieldsReportsFailuresAndStops() throws Exception {
        // This name is 201 bytes in UTF-8; the announced name field keeps the 199 a's and drops é,
        // not splitting it, while the service name keeps the whole name.
        String name = "a".repeat(199) + "é";
        // 61 four-byte characters come to 244 bytes; the project field keeps 60 of them (240
        // bytes).
        bridge("lanHost", "s1", "𝄞".repeat(61), name, "", "123456");
        assertEquals(name + " " + registered().getPort() + " code=123456 name=" + "a".repeat(199)
                + " project=" + "𝄞".repeat(60) + " session=s1 v=1", HostLan.describe(registered()));
        host.line("nsd refuse");
        // After "nsd refuse" the registration fails, and that reaches the page as an error event.
        assertEquals("\"register 0\"", await("\"error\""));
        bridge("lanHost", "s2", "p", "", "7", "12345");
        int port = registered().getPort();
        // An empty name is announced as "TC Logger"; "7" becomes since=7, and with the fifth
        // argument 12345 no code field appears.
        assertEquals("\"TC Logger\" " + port + " name=\"TC Logger\" project=p session=s2 since=7 v=1",
                HostLan.describe(registered()));
        NsdManager.RegistrationListener reg = host.activity.lan.registration;
        bridge("lanStopHost");
        assertNull(shadowOf(host.activity.lan.nsd).getRegisteredServiceInfo(reg));
        bridge("lanConnect", "127.0.0.1", port, "x");
        // Once hosting has stopped, connecting to the old port fails with the given tag.
        assertEquals("{\"tag\":\"x\"}", await("\"failed\""));
    }

    @Test
    public void browsingResolvesOthersOneAtATimeSkipsItselfAndStops() throws Exception {
        bridge("lanHost", "s", "p", "Me", "");
        host.line("nsd found Other 127.0.0.1 4000 session=s9 project=\"a b\" name=Bob since=12 code=654321");
        host.line("nsd found Bare 10.0.0.2 4001");
        bridge("lanBrowse", true);
        // The TXT fields come through as strings and the port as a number.
        assertEquals("{\"key\":\"Other\",\"host\":\"127.0.0.1\",\"port\":4000,\"session\":\"s9\",\"project\":\"a b\","
                + "\"name\":\"Bob\",\"since\":\"12\",\"code\":\"654321\"}", await("\"found\""));
        // A service with no TXT fields gives empty strings, and its name falls back to the service
        // key.
        assertEquals("{\"key\":\"Bare\",\"host\":\"10.0.0.2\",\"port\":4001,\"session\":\"\",\"project\":\"\","
                + "\"name\":\"Bare\",\"since\":\"\",\"code\":\"\"}", await("\"found\""));
        host.line("nsd lost Other");
        assertEquals("{\"key\":\"Other\"}", await("\"lost\""));
        bridge("lanBrowse", false);
        host.line("nsd found Late 127.0.0.1 4002");
        host.pass(100);
        // After browsing is switched off, a newly found service produces no event.
        assertEquals("[]", rest().toString());
    }
}
