/*
 * Each accepted connection runs on its own thread: serve hands it to answer, which for a CONNECT
 * line replies 200, wraps the same socket in TLS as the server side using the context that tls
 * builds once per host and caches, and reads one request from inside; plain requests are read
 * directly. Both paths end in http, which records the request with a body read only by
 * Content-Length (a chunked body is recorded empty), replies once and closes. Every host
 * certificate reuses the authority's key pair, with a serial number that follows the count of
 * hosts already cached.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the outside servers the app fetches from (the model hosts, the boomcat page and the
 * AI endpoints), which can't be reached here. It listens on loopback as the JVM's HTTP and HTTPS
 * proxy: plain requests are answered directly, CONNECT tunnels are answered over TLS with a
 * certificate made for the tunnel's host and signed by a certificate authority that the JVM's
 * default HTTPS trust is set to. Every method is answered with the file at the request's path
 * under root, with its length, or 404; each request is kept. Closing it leaves the proxy setting in
 * place, so the app finds nothing reachable; offline() keeps the port (which another process could
 * otherwise take) and drops every connection at once.
 */
public final class Origin implements Closeable {
    public final File root;
    /** "METHOD url", then each header line, a blank line and the body, per request. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final ServerSocket server;
    final KeyPair keys;
    final X509Certificate authority;
    final Map<String, SSLContext> hosts = new HashMap<>();
    volatile boolean offline;

    public Origin(File root) throws Exception {
        this.root = root;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        keys = generator.generateKeyPair();
        authority = certificate(null);
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("authority", authority);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String port = String.valueOf(server.getLocalPort());
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        Thread t = new Thread(this::serve, "standin-origin");
        t.setDaemon(true);
        t.start();
    }

    /** The authority's own certificate (host null), or one for host that the authority signs. */
    X509Certificate certificate(String host) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=standin authority"),
                BigInteger.valueOf(host == null ? 1 : hosts.size() + 2), new Date(now - 86_400_000L),
                new Date(now + 3650 * 86_400_000L), new X500Name(host == null ? "CN=standin authority" : "CN=" + host),
                keys.getPublic());
        if (host == null) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        else b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, host)));
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
    }

    /** The TLS side of the server for host, made on its first tunnel. */
    synchronized SSLContext tls(String host) throws Exception {
        SSLContext tls = hosts.get(host);
        if (tls == null) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            store.setKeyEntry(host, keys.getPrivate(), new char[0],
                    new Certificate[] {certificate(host), authority});
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(store, new char[0]);
            tls = SSLContext.getInstance("TLS");
            tls.init(km.getKeyManagers(), null, null);
            hosts.put(host, tls);
        }
        return tls;
    }

    void serve() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                if (offline) { s.setSoLinger(true, 0); s.close(); continue; }
                new Thread(() -> answer(s), "standin-request").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void answer(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            String first = readLine(in);
            if (first.startsWith("CONNECT ")) {
                while (!readLine(in).isEmpty()) { }
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                String[] hostPort = first.split(" ")[1].split(":");
                SSLSocket secure = (SSLSocket) tls(hostPort[0]).getSocketFactory().createSocket(socket, hostPort[0],
                        Integer.parseInt(hostPort[1]), true);
                secure.setUseClientMode(false);
                InputStream tin = secure.getInputStream();
                http(readLine(tin), tin, secure.getOutputStream(), "https://" + hostPort[0]);
                secure.close();
            } else {
                http(first, in, socket.getOutputStream(), "");
            }
        } catch (Exception ignored) {
            // the client went away
        }
    }

    void http(String line, InputStream in, OutputStream out, String origin) throws IOException {
        String[] parts = line.split(" ");
        StringBuilder request = new StringBuilder(parts[0] + " " + origin + parts[1] + "\n");
        int length = 0;
        for (String h; !(h = readLine(in)).isEmpty(); ) {
            request.append(h).append('\n');
            if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
        }
        byte[] body = in.readNBytes(length);
        requests.add(request.append('\n').append(new String(body, StandardCharsets.UTF_8)).toString());
        String path = URI.create(parts[1]).getPath();
        File file = new File(root, path);
        boolean found = !path.contains("..") && file.isFile();
        long size = found ? file.length() : 0;
        out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: " + size
                + "\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        if (found) Files.copy(file.toPath(), out);
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    public void offline() {
        offline = true;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
