/*
 * Simulates the LAN behind NsdManager for Host. line() edits a table of fake services or refuses
 * the app's registration; sync(), run after each line, prints the app's own registration when it
 * changes, sends each discovery listener only what changed since it was last told, and answers
 * queued resolves. The told and answered sets carry over between sync calls, so nothing is
 * reported twice.
 */
package ae.jalrodor.tclogger;

import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * The host's part for LAN discovery: the network behind Robolectric's NsdManager. On it are the
 * services of `nsd found` lines and the app's own registration (at 127.0.0.1). After each line every
 * discovery listener of the app's type is told what appeared and what went, and pending resolves are
 * answered, one at a time as Android does (a second concurrent one fails as already active).
 * Names and values holding spaces, quotes or '=' are written as JSON strings.
 */
final class HostLan {
    /**
     * An optional key= in group 1, then a JSON-style quoted string with backslash escapes or a run
     * of non-space: note="a b" gives key note and value a b.
     */
    static final Pattern TOKEN = Pattern.compile("(?:([^\\s=\"]+)=)?(\"(?:[^\"\\\\]|\\\\.)*\"|\\S+)");
    final Host host;
    final Map<String, NsdServiceInfo> services = new LinkedHashMap<>();
    /**
     * For each discovery listener, the names it has been told were found.
     */
    final Map<NsdManager.DiscoveryListener, Set<String>> told = new HashMap<>();
    /**
     * Resolve listeners already answered; each is answered only once.
     */
    final Set<NsdManager.ResolveListener> answered = new HashSet<>();
    /**
     * The registration that was refused; from then on it counts as no registration.
     */
    NsdManager.RegistrationListener refused;
    /**
     * The app's registration as last printed, or null.
     */
    NsdServiceInfo shown;

    HostLan(Host host) {
        this.host = host;
    }

    /** `nsd found NAME HOST PORT key=value…`, `nsd lost NAME`, `nsd refuse`; false for other lines. */
    boolean line(String line) throws Exception {
        // keys and w run in parallel; keys holds null for a token without key=.
        List<String> keys = new ArrayList<>(), w = new ArrayList<>();
        for (Matcher m = TOKEN.matcher(line); m.find(); ) {
            keys.add(m.group(1));
            // A quoted token is decoded by parsing it as a one-element JSON array, so escapes such
            // as \" work.
            w.add(m.group(2).startsWith("\"") ? new JSONArray("[" + m.group(2) + "]").getString(0) : m.group(2));
        }
        if (w.size() < 2 || !w.get(0).equals("nsd")) return false;
        if (w.get(1).equals("found") && w.size() >= 5) {
            NsdServiceInfo s = new NsdServiceInfo(w.get(2), Lan.TYPE);
            s.setHost(InetAddress.getByName(w.get(3)));
            s.setPort(Integer.parseInt(w.get(4)));
            // Tokens from the sixth on are the service's attributes.
            for (int i = 5; i < w.size(); i++) s.setAttribute(keys.get(i), w.get(i));
            // A found for a name already present replaces it but keeps its first place in the
            // order.
            services.put(w.get(2), s);
        } else if (w.get(1).equals("lost") && w.size() == 3) {
            services.remove(w.get(2));
        } else if (w.get(1).equals("refuse") && w.size() == 2 && host.activity.lan.registration != null) {
            refused = host.activity.lan.registration;
            refused.onRegistrationFailed(shown, NsdManager.FAILURE_INTERNAL_ERROR);
        } else {
            return false;
        }
        return true;
    }

    /** Prints the app's registration when it changes, then plays discovery and resolves. */
    void sync() throws Exception {
        ShadowNsdManager nsd = shadowOf(host.activity.lan.nsd);
        NsdManager.RegistrationListener r = host.activity.lan.registration;
        NsdServiceInfo own = r == null || r == refused ? null : nsd.getRegisteredServiceInfo(r);
        // Compared by identity: a new info object for the same name prints unregistered, then
        // registered.
        if (shown != null && own != shown) host.out.println("nsd unregistered " + tok(shown.getServiceName()));
        if (own != null && own != shown) host.out.println("nsd registered " + describe(own));
        shown = own;
        Map<String, NsdServiceInfo> all = new LinkedHashMap<>(services);
        if (own != null) {
            // The app's own service is placed at the loopback address and listed with the others.
            own.setHost(InetAddress.getLoopbackAddress());
            all.put(own.getServiceName(), own);
        }
        for (NsdManager.DiscoveryListener d : orNone(nsd.getDiscoveryListeners(Lan.TYPE))) {
            Set<String> seen = told.computeIfAbsent(d, k -> new LinkedHashSet<>());
            // A copy is walked so names can be removed; losses are told before finds.
            for (String n : new ArrayList<>(seen)) {
                if (!all.containsKey(n) && seen.remove(n)) d.onServiceLost(new NsdServiceInfo(n, Lan.TYPE));
            }
            for (String n : all.keySet()) if (seen.add(n)) d.onServiceFound(new NsdServiceInfo(n, Lan.TYPE));
        }
        // Repeats while any resolve was answered, since a callback may ask for another.
        for (boolean again = true; again; ) {
            again = false;
            List<Object[]> pending = new ArrayList<>();
            for (NsdServiceInfo s : all.values()) {
                // answered.add queues each listener only the first time it is seen.
                for (NsdManager.ResolveListener l : orNone(nsd.getResolveListeners(s))) if (answered.add(l)) pending.add(new Object[]{l, s});
            }
            for (Object[] p : pending) {
                NsdManager.ResolveListener l = (NsdManager.ResolveListener) p[0];
                // With two pending, the first gets the service and the second fails as already
                // active; a retry it makes is taken up in the next round.
                if (p == pending.get(0)) l.onServiceResolved((NsdServiceInfo) p[1]);
                else l.onResolveFailed((NsdServiceInfo) p[1], NsdManager.FAILURE_ALREADY_ACTIVE);
                again = true;
            }
        }
    }

    /** NAME PORT key=value… with the attributes in key order. */
    static String describe(NsdServiceInfo s) {
        StringBuilder b = new StringBuilder(tok(s.getServiceName()) + " " + s.getPort());
        // Attributes are sorted by key so the output does not depend on map order; a null value
        // prints as empty.
        for (Map.Entry<String, byte[]> a : new TreeMap<>(s.getAttributes()).entrySet()) {
            b.append(' ').append(a.getKey()).append('=').append(tok(a.getValue() == null ? "" : new String(a.getValue(), StandardCharsets.UTF_8)));
        }
        return b.toString();
    }

    static <T> List<T> orNone(List<T> list) {
        // A null list reads as empty, so loops need no check.
        return list == null ? List.of() : list;
    }

    static String tok(String s) {
        // "My Phone" becomes "\"My Phone\"" while a plain word stays bare; the empty string does
        // not match and is quoted.
        return s.matches("[^\\s\"=]+") ? s : JSONObject.quote(s);
    }
}
