package DrasaVio;

import java.io.IOException;
import java.io.InputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The driver's HTTPS client: each request gets the connection's timeout, route (proxy, firewall),
 * SSLCert trust, the GData version header and the sign-in's authorization.
 */
public class GoogleHttp {
    /** A response: status, headers (lower-case names) and body. */
    public static class Response {
        public int status;
        public Map<String, String> headers = new HashMap<String, String>();
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static final Map<String, SslVerifier> VERIFIERS = new ConcurrentHashMap<String, SslVerifier>();
    private static final Map<String, SslSocketConfig> ROUTES = new ConcurrentHashMap<String, SslSocketConfig>();

    public static Response request(ConnectionContext ctx, String method, String url, String contentType, byte[] body,
                                   Map<String, String> headers) throws SqlException {
        return request(ctx, method, url, contentType, body, headers, true);
    }

    /** authorize=false for the sign-in endpoints. A status >= 400 raises the server's text. */
    public static Response request(ConnectionContext ctx, String method, String url, String contentType, byte[] body,
                                   Map<String, String> headers, boolean authorize) throws SqlException {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            int timeout = StringUtils.toInt(ctx.getProperty("Timeout"), 0) * 1000;
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            secure(ctx, c);
            c.setRequestMethod(method);
            c.setRequestProperty("GData-Version", "3.0");
            if (authorize) {
                c.setRequestProperty("Authorization", GoogleAuth.authorization(ctx));
            }
            if (headers != null) {
                headers.forEach(c::setRequestProperty);
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                c.getOutputStream().write(body);
            }
            Response r = new Response();
            r.status = c.getResponseCode();
            for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
                r.headers.put(c.getHeaderFieldKey(i).toLowerCase(), c.getHeaderField(i));
            }
            InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
            r.body = in == null ? new byte[0] : in.readAllBytes();
            if (r.status >= 400) {
                throw new SqlException("Google Exception", r.status + " " + c.getResponseMessage() + ": " + r.text());
            }
            return r;
        } catch (Exception e) {
            throw future.wrap(e);
        }
    }

    /**
     * Sets the socket factory (route and SSLCert trust) and host verifier. The route: a SOCKS
     * firewall and/or CONNECT hops (a TUNNEL firewall, then the JVM's proxy or ProxyServer).
     */
    private static void secure(ConnectionContext ctx, HttpsURLConnection c) throws Exception {
        String cert = StringUtils.orDefault(ctx.getProperty("SSLCert"), "");
        boolean strict = !cert.equals("*");
        String firewall = StringUtils.orDefault(ctx.getProperty("FirewallType"), "NONE").toUpperCase();
        String fwServer = ctx.getProperty("FirewallServer"), fwPort = ctx.getProperty("FirewallPort");
        String fwUser = ctx.getProperty("FirewallUser"), fwPassword = ctx.getProperty("FirewallPassword");
        Proxy socks = Proxy.NO_PROXY;
        List<String> hops = new ArrayList<String>();
        if (firewall.equals("TUNNEL")) {
            hop(hops, fwServer, StringUtils.toInt(fwPort, 80), fwUser, fwPassword);
        } else if (firewall.startsWith("SOCKS")) {
            socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(fwServer, StringUtils.toInt(fwPort, 1080)));
            System.setProperty("socksProxyVersion", firewall.equals("SOCKS4") ? "4" : "5");
            if (!StringUtils.isEmpty(fwUser)) {
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return getRequestingProtocol().startsWith("SOCKS") ? new PasswordAuthentication(fwUser, fwPassword.toCharArray()) : null;
                    }
                });
            }
        }
        if (ctx.getBooleanProperty("ProxyAutoDetect", false)) {
            Proxy p = ProxySelector.getDefault().select(c.getURL().toURI()).get(0);
            InetSocketAddress a = (InetSocketAddress) p.address();
            if (p.type() == Proxy.Type.HTTP) {
                hop(hops, a.getHostString(), a.getPort(), null, null);
            } else if (p.type() == Proxy.Type.SOCKS && socks == Proxy.NO_PROXY) {
                socks = p;
            }
        } else if (!StringUtils.isEmpty(ctx.getProperty("ProxyServer"))) {
            boolean basic = StringUtils.orDefault(ctx.getProperty("ProxyAuthScheme"), "BASIC").equalsIgnoreCase("BASIC");
            hop(hops, ctx.getProperty("ProxyServer"), StringUtils.toInt(ctx.getProperty("ProxyPort"), 80),
                basic ? ctx.getProperty("ProxyUser") : null, ctx.getProperty("ProxyPassword"));
        }
        SslVerifier v = VERIFIERS.get(cert);
        if (v == null) {
            VERIFIERS.put(cert, v = new SslVerifier(cert));
        }
        SslSocketConfig s = ROUTES.computeIfAbsent(socks + " " + hops, k -> new SslSocketConfig());
        synchronized (s) {
            if (!s.matches(strict, v)) {
                s.configure(new Route(v.socketFactory(), socks, hops), strict, v);
            }
        }
        c.setSSLSocketFactory(s.getSocketFactory());
        c.setHostnameVerifier(v);
    }

    /** Adds a CONNECT hop: "host:port", then its Basic Proxy-Authorization (null without a user). */
    private static void hop(List<String> hops, String server, int port, String user, String password) {
        hops.add(server + ":" + port);
        hops.add(StringUtils.isEmpty(user) ? null : "Basic " + Base64.getEncoder().encodeToString(
            (user + ":" + StringUtils.orDefault(password, "")).getBytes(StandardCharsets.UTF_8)));
    }

    /** Opens sockets along a route, then TLS over them. */
    private static class Route extends SSLSocketFactory {
        private final SSLSocketFactory tls;
        private final Proxy socks;
        private final List<String> hops;

        Route(SSLSocketFactory tls, Proxy socks, List<String> hops) {
            this.tls = tls;
            this.socks = socks;
            this.hops = hops;
        }

        /** The unconnected socket the HTTPS client connects to the server; TLS is layered on it later. */
        public Socket createSocket() {
            return new Socket(socks) {
                public void connect(SocketAddress address, int timeout) throws IOException {
                    InetSocketAddress target = (InetSocketAddress) address;
                    if (hops.isEmpty()) {
                        super.connect(address, timeout);
                        return;
                    }
                    String[] first = hops.get(0).split(":");
                    super.connect(new InetSocketAddress(first[0], Integer.parseInt(first[1])), timeout);
                    setSoTimeout(timeout);
                    for (int i = 0; i < hops.size(); i += 2) {
                        tunnel(i + 2 < hops.size() ? hops.get(i + 2) : target.getHostString() + ":" + target.getPort(), hops.get(i + 1));
                    }
                }

                private void tunnel(String to, String auth) throws IOException {
                    getOutputStream().write(("CONNECT " + to + " HTTP/1.1\r\nHost: " + to + "\r\n"
                        + (auth == null ? "" : "Proxy-Authorization: " + auth + "\r\n") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    InputStream in = getInputStream();
                    StringBuilder sb = new StringBuilder();
                    for (int b, last = 0; last != 0x0D0A0D0A && (b = in.read()) >= 0; last = last << 8 | b) {
                        sb.append((char) b);
                    }
                    String status = sb.toString().split("\r\n")[0];
                    if (!status.matches("HTTP/\\S+ 2\\d\\d.*")) {
                        throw new IOException("CONNECT " + to + ": " + status);
                    }
                }
            };
        }

        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return tls.createSocket(s, host, port, autoClose);
        }

        public String[] getDefaultCipherSuites() {
            return tls.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return tls.getSupportedCipherSuites();
        }

        // A route opens unconnected sockets only; the connected forms go straight to the host.
        public Socket createSocket(String host, int port) throws IOException {
            return tls.createSocket(host, port);
        }

        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return tls.createSocket(host, port, local, localPort);
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            return tls.createSocket(host, port);
        }

        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return tls.createSocket(host, port, local, localPort);
        }
    }
}
