/*
 * Finds and connects app instances on the local network. browse() feeds each found service into a
 * resolve queue handled one at a time, and reports every resolved address as found, skipping the
 * service this instance registered through host(). host() opens a server socket on a free port,
 * accepts peers on a background thread and registers the service with its TXT attributes. Accepted
 * and dialled sockets both go through add(), which puts each peer in the shared peers map under a
 * lanN id and starts its read thread; close() removes that entry and emits closed. shutdown()
 * tears all of this down.
 */
package ae.jalrodor.tclogger;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * LAN transport: mDNS discovery of hosts, the host's TCP server and its DNS-SD announce, and
 * framed-TCP peers. Each frame is a {@code [4-byte big-endian length][UTF-8 text]} pair, capped at
 * 32·10⁶ bytes. Every event goes out through {@link Emit} with a JSON payload.
 */
final class Lan {

    /** Receives an event name and its JSON payload. */
    public interface Emit {
        /**
         * Called from the connect, accept and per-peer read threads and from NSD callbacks, so
         * implementations must accept calls from several threads at once.
         */
        void on(String event, String payloadJson);
    }

    /** DNS-SD service type (RFC 6763) a TC Logger host announces. */
    static final String TYPE = "_tclogger-lan._tcp";

    final NsdManager nsd;
    final Emit emit;
    /**
     * Live peers keyed by id; an entry exists from add() until close(), and its removal is what
     * limits the closed event to one per peer.
     */
    final Map<String, Peer> peers = new ConcurrentHashMap<>();
    final AtomicInteger seq = new AtomicInteger(1);
    /**
     * Read by the resolve callback for the self check while host() and stopHost() replace it from
     * other threads, hence volatile.
     */
    volatile ServerSocket server;
    volatile NsdManager.RegistrationListener registration;
    volatile NsdManager.DiscoveryListener discovery;
    /** Six-character code added to the announce as {@code code}; any other value leaves it out. */
    volatile String masterCode = "";
    /** Our own registered service name, used to drop our own server from browsing results. */
    volatile String ownName;

    /** Serial queue + gate for mDNS resolves, so they are started one after another. */
    final java.util.ArrayDeque<NsdServiceInfo> toResolve = new java.util.ArrayDeque<>();
    /**
     * Read and written only while holding the toResolve monitor; true while one resolveService
     * call is outstanding.
     */
    boolean resolving;

    /** Single worker for deferred sends, stopped in {@link #shutdown}. */
    final java.util.concurrent.ExecutorService sender =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    public Lan(Context context, Emit emit) {
        this.nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.emit = emit;
    }

    /**
     * (Re)start or stop discovery, emitting every resolved host as a {@code found} payload
     * {@code {key, host, port, session, project, name, since, code}} and every lost one as
     * {@code lost}. A new call replaces the previous listener.
     */
    public void browse(boolean active) {
        // Stopping first means a repeated browse(true) restarts discovery with a fresh listener
        // instead of running two at once.
        if (discovery != null) {
            try { nsd.stopServiceDiscovery(discovery); } catch (Exception ignored) {}
            discovery = null;
        }
        if (!active) return;
        discovery = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String s) {}
            @Override public void onDiscoveryStopped(String s) {}
            @Override public void onStartDiscoveryFailed(String s, int e) {}
            @Override public void onStopDiscoveryFailed(String s, int e) {}
            @Override public void onServiceFound(NsdServiceInfo info) {
                // Queue the resolve instead of firing concurrently; resolves run one at a time.
                synchronized (toResolve) { toResolve.add(info); }
                resolveNext();
            }
            @Override public void onServiceLost(NsdServiceInfo info) {
                emit.on("lost", "{\"key\":" + org.json.JSONObject.quote(info.getServiceName()) + "}");
            }
        };
        // Stopping discovery does not clear toResolve, so services queued before a stop or restart
        // are still resolved.
        nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
    }

    /** Close one peer by id, or all ("*"). Does NOT touch the server or the discovery resolver. */
    public void close(String id) {
        if ("*".equals(id)) { for (Peer p : peers.values()) p.close(); return; }
        Peer p = peers.get(id);
        if (p != null) p.close();
    }

    /**
     * Dial a host and wrap the socket as a peer. Fire-and-forget: runs on its own thread and answers
     * via {@code connected} (with the new peer id) or {@code failed}, both carrying {@code tag}.
     */
    public void connect(String host, int port, String tag) {
        new Thread(() -> {
            try {
                Socket socket = new Socket();
                // Connect timeout is 5000 ms; a timeout, a refusal or an unresolvable host lands
                // in the catch and is reported as failed.
                socket.connect(new InetSocketAddress(host, port), 5000);
                // add() emits open and starts the read thread before connected is emitted, so for
                // a dialled peer open always comes first; an exception from add() is also reported
                // as failed.
                Peer peer = add(socket, false);
                emit.on("connected", "{\"peer\":\"" + peer.id + "\",\"tag\":" + org.json.JSONObject.quote(tag) + "}");
            } catch (Exception e) {
                emit.on("failed", "{\"tag\":" + org.json.JSONObject.quote(tag) + "}");
            }
        }, "tc-lan-connect").start();
    }

    /**
     * Start the host's LAN server and announce it. The TXT attributes (session/project/name/since/code)
     * are what a joiner reads back off a discovered host (see {@link #browse}).
     *
     * @param sessionId announce id.
     * @param project project id, capped at 60 code points.
     * @param name service and display name, capped at 200 UTF-8 bytes; "" announces as "TC Logger".
     * @param since optional value for the {@code since} attribute; null or "" leaves it out.
     */
    public void host(String sessionId, String project, String name, String since) {
        // Tearing down the previous server and registration first lets a second host() call
        // replace the announce rather than add another one.
        stopHost();
        try {
            ServerSocket ss = new ServerSocket(0); // ephemeral port
            server = ss;
            // accept incoming peers until the server is closed
            new Thread(() -> {
                while (!ss.isClosed()) {
                    try {
                        add(ss.accept(), true);
                    } catch (Exception e) {
                        break;
                    }
                }
            }, "tc-lan-accept").start();
            NsdServiceInfo info = new NsdServiceInfo();
            // name must not be null, since isEmpty() is called on it.
            String serviceName = name.isEmpty() ? "TC Logger" : name;
            info.setServiceName(serviceName);
            // Set before registering so the self check works at once; onServiceRegistered
            // overwrites it with the name the registration actually received.
            ownName = serviceName;
            info.setServiceType(TYPE);
            info.setPort(ss.getLocalPort());
            info.setAttribute("v", "1");
            info.setAttribute("session", sessionId);
            info.setAttribute("project", codePoints(project, 60));
            // Example with cap 200: 199 ASCII characters followed by é (two bytes) keep only the
            // 199 characters.
            info.setAttribute("name", utf8Bytes(serviceName, 200)); // truncate on a codepoint boundary, ≤200 bytes
            if (since != null && !since.isEmpty()) info.setAttribute("since", since);
            // A code of any other length, including the empty default, is not announced.
            if (masterCode != null && masterCode.length() == 6) info.setAttribute("code", masterCode);
            registration = new NsdManager.RegistrationListener() {
                @Override public void onServiceRegistered(NsdServiceInfo s) {
                    if (s != null && s.getServiceName() != null) ownName = s.getServiceName();
                }
                @Override public void onRegistrationFailed(NsdServiceInfo s, int e) {
                    // Unlike the other events, this error payload is a bare JSON string, register
                    // followed by the error code, not an object.
                    emit.on("error", org.json.JSONObject.quote("register " + e));
                }
                @Override public void onServiceUnregistered(NsdServiceInfo s) {}
                @Override public void onUnregistrationFailed(NsdServiceInfo s, int e) {}
            };
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
        } catch (Exception e) {
            emit.on("error", org.json.JSONObject.quote(String.valueOf(e.getMessage())));
        }
    }

    /** Run {@code task} on the single worker; dropped once the worker is shut down. */
    public void later(Runnable task) {
        // After shutdown() the executor rejects new work, which is swallowed here, so late sends
        // vanish without any event.
        try { sender.execute(task); } catch (java.util.concurrent.RejectedExecutionException ignored) {}
    }

    /**
     * Start the next queued mDNS resolve unless one is already running. The gate is released when
     * that resolve completes or fails, which chains here again, so a failed host never stalls the
     * rest of {@code toResolve}.
     */
    public void resolveNext() {
        final NsdServiceInfo info;
        synchronized (toResolve) {
            // The check, the flag and the poll happen under one lock, so two callbacks cannot both
            // start a resolve.
            if (resolving || toResolve.isEmpty()) return;
            resolving = true;
            info = toResolve.poll();
        }
        nsd.resolveService(info, new NsdManager.ResolveListener() {
            public void done() {
                synchronized (toResolve) { resolving = false; }
                resolveNext();
            }
            @Override public void onResolveFailed(NsdServiceInfo s, int e) { done(); }
            @Override public void onServiceResolved(NsdServiceInfo r) {
                // skip our own server (same device runs host + consumer and sees itself)
                ServerSocket ss = server;
                String own = ownName;
                // A service is skipped only when both its port and its name match this instance's
                // server.
                boolean self = ss != null && r.getPort() == ss.getLocalPort()
                        && own != null && own.equals(r.getServiceName());
                if (!self) {
                    // project + sessionId (+ name/since/master code) live in the service's TXT attributes
                    Map<String, byte[]> a = r.getAttributes();
                    // Without an address no found event is sent, but done() below still runs, so
                    // the queue keeps moving.
                    InetAddress host = r.getHost();
                    if (host != null) {
                        try {
                            // Any exception while building or emitting the payload is swallowed,
                            // including one thrown by the emit callback.
                            emit.on("found", new org.json.JSONObject()
                                    .put("key", r.getServiceName())
                                    .put("host", host.getHostAddress())
                                    .put("port", r.getPort())
                                    .put("session", str(a.get("session")))
                                    .put("project", str(a.get("project")))
                                    // fall back to the mDNS service name when `name` is absent
                                    .put("name", a.get("name") != null ? str(a.get("name")) : r.getServiceName())
                                    .put("since", str(a.get("since")))
                                    .put("code", str(a.get("code")))
                                    .toString());
                        } catch (Exception ignored) {}
                    }
                }
                // Runs on every path of this callback, releasing the gate for the next queued
                // service.
                done();
            }
        });
    }

    /** Send a JSON message to one peer id, or to all ("*"). */
    public void send(String id, String text) {
        if ("*".equals(id)) { for (Peer p : peers.values()) p.send(text); return; }
        Peer p = peers.get(id);
        if (p != null) p.send(text);
    }

    /** Send on the {@link #later} worker so the caller does not block on the socket. */
    public void sendLater(String id, String text) {
        // id and text are captured now, but the peer is looked up only when the task runs, so a
        // peer closed in the meantime just receives nothing.
        later(() -> send(id, text));
    }

/** One framed-TCP peer: id + socket + the open outbound stream (the inbound side is the read loop). */
    public final class Peer {
        final String id;
        final Socket socket;
        final DataOutputStream out;
        public Peer(String id, Socket socket) throws IOException {
            this.id = id;
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        /** Frame + write under a lock so concurrent sends don't interleave their parts. */
        public void send(String text) {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            try {
                synchronized (out) {
                    out.writeInt(data.length);
                    out.write(data);
                    out.flush();
                }
            } catch (Exception e) {
                // Any write failure closes the whole peer, which emits closed; the closed socket
                // also ends its read loop.
                close();
            }
        }

        /** Read length-prefixed frames off this peer's socket and emit each as {@code msg}. */
        public void read() {
            // Runs on the thread started by add(); closing this stream on exit also closes the
            // socket.
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    // readInt reads four bytes big-endian, so a length of 5 arrives as the bytes
                    // 00 00 00 05; EOF here throws and ends the loop.
                    int len = in.readInt();
                    // An out-of-range length ends the connection rather than skipping one frame,
                    // since the bytes that follow can no longer be framed.
                    if (len < 0 || len > 32000000) break; // length sanity bound
                    byte[] payload = new byte[len];
                    in.readFully(payload);
                    emit.on("msg", "{\"peer\":\"" + id + "\",\"data\":"
                            + org.json.JSONObject.quote(new String(payload, StandardCharsets.UTF_8)) + "}");
                }
            } catch (Exception ignored) {
                // socket closed / EOF — fall through to a clean close
            }
            close();
        }

        /** Drop this peer from the registry and close the socket, emitting {@code closed} exactly once. */
        public void close() {
            // Removal from the map is the once-only gate, so racing calls from a failed send and
            // from the read loop emit closed just once.
            if (peers.remove(id) == null) return; // already closed — emit once
            try { socket.close(); } catch (Exception ignored) {}
            emit.on("closed", "{\"peer\":\"" + id + "\"}");
        }
    }

    /** Longest prefix of {@code s} that fits in {@code cap} UTF-8 bytes, without splitting a code point. */
    public static String utf8Bytes(String s, int cap) {
        if (s == null) return "";
        int bytes = 0, i = 0;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            // Byte width of the code point in UTF-8. Example: "aé€😀" takes 1+2+3+4 bytes; cap 6
            // gives "aé€", and cap 5 gives "aé".
            int b = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
            if (bytes + b > cap) break;
            bytes += b;
            i += Character.charCount(cp);
        }
        return s.substring(0, i);
    }

    /** Cap a string to at most {@code cap} Unicode code points. */
    public static String codePoints(String s, int cap) {
        if (s == null) return "";
        int n = s.codePointCount(0, s.length());
        // Example: 62 code points with cap 60 keep the first 60; offsetByCodePoints turns that
        // count into a char index, which is larger when surrogate pairs occur.
        return n <= cap ? s : s.substring(0, s.offsetByCodePoints(0, cap));
    }

    /** Decode a TXT attribute value as UTF-8 ("" when absent). */
    public static String str(byte[] v) {
        return v == null ? "" : new String(v, StandardCharsets.UTF_8);
    }

    /** Wrap an inbound/connected socket as a new peer and start its read thread. */
    public Peer add(Socket socket, boolean incoming) throws IOException {
        // Small frames go out without Nagle delay, and keep-alive lets TCP detect a dead peer
        // during long idle periods.
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        Peer peer = new Peer("lan" + seq.getAndIncrement(), socket);
        // Registered before open is emitted and before the read thread starts, so send and close
        // find the peer as soon as its id is known.
        peers.put(peer.id, peer);
        emit.on("open", "{\"peer\":\"" + peer.id + "\",\"incoming\":" + incoming + "}");
        new Thread(peer::read, "tc-lan-" + peer.id).start();
        return peer;
    }

    /** Stop discovery and the host, close every peer and stop the send worker. */
    public void shutdown() {
        // Order: discovery stops first so no new found events arrive, then the server and the
        // peers close, and finally queued sends are dropped and any running one is interrupted.
        browse(false);
        stopHost();
        close("*");
        sender.shutdownNow();
    }

    /** Tear down the host side only (unregister + close the server). */
    public void stopHost() {
        if (registration != null) {
            try { nsd.unregisterService(registration); } catch (Exception ignored) {}
            registration = null;
        }
        ServerSocket ss = server;
        if (ss != null) {
            try { ss.close(); } catch (Exception ignored) {}
            server = null;
        }
        ownName = null;
    }
}
