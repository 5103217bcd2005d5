// Stands in for the network between the driver and Google: an HTTP and SOCKS proxy on 127.0.0.1
// whose tunnels end in TLS under a self-signed certificate, and behind it the Google hosts and
// the licence server (which refuses every activation).
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;

/** The stand-in server: HTTP proxy (CONNECT or absolute URLs), SOCKS4 and SOCKS5 on one port. */
public class StandInServer {
    static final String PASS = "changeit";
    final Path dir = Path.of(System.getProperty("standin.dir", "target/standin")).toAbsolutePath();
    final Set<Socket> open = ConcurrentHashMap.newKeySet();
    final SignIn signIn = new SignIn();
    final Sheets sheets;
    final SSLContext tls = SSLContext.getInstance("TLS");
    final ServerSocket server;

    /** A request as the Google host sees it: lower-case header names, decoded query. */
    record Req(String host, String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
        String q(String name) {
            return query.get(name);
        }

        int n(String name, int def) {
            return Integer.parseInt(query.getOrDefault(name, "" + def));
        }

        String text() {
            return new String(body, UTF_8);
        }
    }

    record Resp(int status, String type, byte[] body, String location) {
        Resp(int status, String type, String body) {
            this(status, type, body.getBytes(UTF_8), null);
        }
    }

    /** An error answer with its status. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    public static synchronized StandInServer start(int port, Path dataDir) throws Exception {
        return new StandInServer(port, dataDir);
    }

    StandInServer(int port, Path data) throws Exception {
        if (!Files.exists(getTrustStorePath())) {
            Files.createDirectories(dir);
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=Google stand-in", "-keystore", "server.p12", "-ext", "SAN=dns:spreadsheets.google.com,"
                + "dns:docs.google.com,dns:accounts.google.com,dns:www.google.com,dns:licensing.northwind.example,"
                + "dns:localhost,ip:127.0.0.1");
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", "server.p12", "-file", "standin.pem");
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", "standin.pem", "-keystore", "truststore.p12");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(dir.resolve("server.p12").toFile(), PASS.toCharArray()), PASS.toCharArray());
        tls.init(kmf.getKeyManagers(), null, null);
        sheets = new Sheets(data);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    daemon(() -> serve(s));
                }
            } catch (IOException e) {
                // stopped
            }
        });
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        cmd.addAll(List.of("-storetype", "PKCS12", "-storepass", PASS));
        if (new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start().waitFor() != 0) {
            throw new IOException("keytool failed");
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public Path getCertificatePath() {
        return dir.resolve("standin.pem");
    }

    public Path getTrustStorePath() {
        return dir.resolve("truststore.p12");
    }

    public void stop() throws IOException {
        server.close();
        for (Socket s : open) {
            s.close();
        }
    }

    /** The first byte tells SOCKS4 (4) or SOCKS5 (5) from HTTP. */
    void serve(Socket s) {
        open.add(s);
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            in.mark(1);
            int v = in.read();
            if (v == 4) {
                byte[] a = in.readNBytes(7);
                while (in.read() > 0) { } // user id
                while (a[3] == 0 && in.read() > 0) { } // SOCKS4a: the host name follows when the address is 0.0.0.x
                // Every SOCKS4 request is granted without connecting to the target, and the zero
                // port and address in the reply mean nothing; a real SOCKS4 server connects first
                // and may answer 0x5b instead.
                out.write(new byte[] {0, 0x5a, 0, 0, 0, 0, 0, 0});
                tunnel(s, out);
            } else if (v == 5) {
                // No authentication is chosen when the client offers it, otherwise
                // username/password even if the client never listed it, whereas RFC 1928 has the
                // server answer 0xFF when no offered method suits.
                int m = new String(in.readNBytes(in.read()), "ISO-8859-1").indexOf(0) >= 0 ? 0 : 2;
                out.write(new byte[] {5, (byte) m});
                out.flush();
                if (m == 2) { // user/password: any is accepted
                    in.read();
                    in.readNBytes(in.read());
                    in.readNBytes(in.read());
                    out.write(new byte[] {1, 0});
                    out.flush();
                }
                byte[] h = in.readNBytes(4);
                // The destination address and port are read and thrown away, and the reply always
                // reports success, where a SOCKS5 server reports a failed connection in the
                // reply's second byte.
                in.readNBytes((h[3] == 1 ? 4 : h[3] == 4 ? 16 : in.read()) + 2);
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                tunnel(s, out);
            } else {
                in.reset();
                http(s, in, out);
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            open.remove(s);
        }
    }

    void tunnel(Socket s, OutputStream out) throws IOException {
        out.flush();
        SSLSocket t = (SSLSocket) tls.getSocketFactory().createSocket(s, null, true);
        http(t, new BufferedInputStream(t.getInputStream()), t.getOutputStream());
    }

    /** Serves HTTP/1.1 requests on one connection until it closes; CONNECT turns it into a TLS tunnel. */
    void http(Socket s, InputStream in, OutputStream out) throws IOException {
        for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
            String[] rl = line.split(" ");
            Map<String, String> h = new HashMap<>();
            for (String l; !(l = readLine(in)).isEmpty(); ) {
                int c = l.indexOf(':');
                h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
            }
            if (rl[0].equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                tunnel(s, out);
                return;
            }
            byte[] body = h.containsKey("content-length") ? in.readNBytes(Integer.parseInt(h.get("content-length")))
                : "chunked".equalsIgnoreCase(h.get("transfer-encoding")) ? chunked(in) : new byte[0];
            String[] t = rl[1].replaceFirst("^https?://[^/]*", "").split("\\?", 2);
            Resp r;
            try {
                r = handle(new Req(h.getOrDefault("host", "").replaceFirst(":\\d+$", ""), rl[0], t[0],
                    form(t.length > 1 ? t[1] : ""), h, body));
            } catch (Fail f) {
                r = new Resp(f.status, "text/plain", f.getMessage() + "\n");
            } catch (Throwable e) {
                r = new Resp(400, "text/plain", "Bad request: " + e + "\n");
            }
            // The reason phrase follows only the status range, so a 401 reads Error and a 304
            // would read Found, unlike the standard phrases.
            out.write(("HTTP/1.1 " + r.status + (r.status < 300 ? " OK" : r.status < 400 ? " Found" : " Error") + "\r\nContent-Type: "
                + r.type + "\r\nContent-Length: " + r.body.length
                + (r.location == null ? "" : "\r\nLocation: " + r.location) + "\r\n\r\n").getBytes(UTF_8));
            out.write(r.body);
            out.flush();
            if ("close".equalsIgnoreCase(h.get("connection"))) {
                return;
            }
        }
    }

    synchronized Resp handle(Req r) throws Exception {
        switch (r.host) {
            case "licensing.northwind.example":
                throw new Fail(403, "activation refused: unknown serial key");
            case "accounts.google.com", "www.google.com":
                return signIn.handle(r);
            case "spreadsheets.google.com", "docs.google.com":
                signIn.check(r);
                return r.host.startsWith("docs") ? Docs.handle(sheets, r) : sheets.handle(r);
            default:
                throw new Fail(404, "Unknown host " + r.host);
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                return sb.length() == 0 ? null : sb.toString();
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    static byte[] chunked(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
            b.write(in.readNBytes(n));
        }
        while (!readLine(in).isEmpty()) { } // trailers
        return b.toByteArray();
    }

    /** Decodes a query string or form body; empty values are left out. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String p : s.split("&")) {
            int e = p.indexOf('=');
            if (e > 0 && e + 1 < p.length()) {
                m.put(URLDecoder.decode(p.substring(0, e), UTF_8), URLDecoder.decode(p.substring(e + 1), UTF_8));
            }
        }
        return m;
    }

    /** Arguments: [port [data folder]]; serves until killed. */
    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, Path.of(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("port=" + s.getPort() + " pem=" + s.getCertificatePath() + " truststore=" + s.getTrustStorePath());
        Thread.currentThread().join();
    }
}
