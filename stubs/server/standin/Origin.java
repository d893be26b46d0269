package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the outside servers the app fetches from (the model hosts, the boomcat page and the
 * AI endpoints), which can't be reached here. It listens on loopback as the JVM's HTTP and HTTPS
 * proxy: plain requests are answered directly, CONNECT tunnels are answered over TLS with a
 * certificate for those hosts that the JVM's default HTTPS trust is set to. Every method is answered
 * with the file at the request's path under root, with its length, or 404; each request is kept.
 * Closing it leaves the proxy setting in place, so the app finds nothing reachable; offline() keeps
 * the port (which another process could otherwise take) and drops every connection at once.
 */
public final class Origin implements Closeable {
    static final String HOSTS = "dns:huggingface.co,dns:github.com,dns:server.example,dns:*.ts.net,"
            + "ip:192.168.70.66,ip:100.111.17.113";

    public final File root;
    /** "METHOD url", then each header line, a blank line and the body, per request. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final ServerSocket server;
    final SSLContext tls;
    volatile boolean offline;

    public Origin(File root, File keys) throws Exception {
        this.root = root;
        KeyStore store = keyStore(keys);
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(store, "standin".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(store);
        tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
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

    /** A key and self-signed certificate for the hosts, made once with the JDK's keytool. */
    static KeyStore keyStore(File file) throws Exception {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "standin",
                    "-alias", "origin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=standin", "-ext", "SAN=" + HOSTS).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, "standin".toCharArray());
        }
        return store;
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
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, hostPort[0],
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
