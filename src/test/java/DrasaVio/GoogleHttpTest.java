/*
 * Exercises GoogleHttp.request and GoogleAuth through one local HTTPS server, which all tests
 * share and reach as a proxy. ctx sets the base properties first and then the test's own pairs, so
 * a test can override any base value. Each test checks one sign-in path (access token, refresh
 * token, a JWT signed with a PKCS12 key, client login), a firewall route, or a failure. Success is
 * judged by whether the feed text contains the spreadsheet Budget.
 */
package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class GoogleHttpTest {
    static final String FEED = "https://spreadsheets.google.com/feeds/spreadsheets/private/full";
    static StandInServer server;
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        server = StandInServer.start(0, Path.of("stubs/data"));
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * ProxyPort is read from the running server, so ctx works only after start().
     */
    static ConnectionContext ctx(String... pairs) {
        ConnectionContext c = new ConnectionContext("t");
        String[] base = { "ProxyAutoDetect", "false", "ProxyServer", "127.0.0.1", "ProxyPort", "" + server.getPort(),
            "SSLCert", server.getCertificatePath().toString(), "OAuthClientId", "c", "Timeout", "20" };
        // Base pairs go in before the test's pairs, so an entry such as ProxyServer "" replaces
        // the base value.
        for (String[] kv : new String[][] { base, pairs }) {
            for (int i = 0; i < kv.length; i += 2) {
                c.setProperty(kv[i], kv[i + 1]);
            }
        }
        return c;
    }

    static String feed(ConnectionContext c) throws Exception {
        return GoogleHttp.request(c, "GET", FEED, null, null, null).text();
    }

    /** Signs in with a refresh token through the context's route, then reads the feed. */
    static String signedFeed(ConnectionContext c) throws Exception {
        // The access token from the returned map is stored on the context, so the following
        // request carries it.
        c.setProperty("OAuthAccessToken", GoogleAuth.getAccessToken(c, "REFRESH", null, "r", null, null).get("OAuthAccessToken"));
        return feed(c);
    }

    @Test
    void unknownCertificateIsRefused() {
        // With SSLCert emptied, the server's certificate cannot be validated, and the handshake's
        // PKIX error appears in the SqlException message.
        assertTrue(assertThrows(SqlException.class, () -> feed(ctx("SSLCert", "", "OAuthAccessToken", "x"))).getMessage().contains("PKIX"));
    }

    @Test
    void errorStatusRaisesServerText() {
        // The message begins with the HTTP status of the rejected token.
        assertTrue(assertThrows(SqlException.class, () -> feed(ctx("OAuthAccessToken", "bad"))).getMessage().startsWith("401 "));
    }

    @Test
    void refreshWritesSettingsFile() throws Exception {
        Path f = dir.resolve("oauth/settings.txt");
        ConnectionContext c = ctx("InitiateOAuth", "REFRESH", "OAuthRefreshToken", "r", "OAuthSettingsLocation", f.toString());
        // With InitiateOAuth=REFRESH and no access token, the request obtains a token itself and
        // stores it both on the context and in the settings file, inside a new oauth folder.
        assertTrue(feed(c).contains("Budget"));
        assertTrue(Files.readString(f).contains("OAuthAccessToken=" + c.getProperty("OAuthAccessToken")));
    }

    @Test
    void serviceAccountSignsJwt() throws Exception {
        Path p12 = dir.resolve("svc.p12");
        Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
        // The running JDK's keytool writes an RSA key pair to a PKCS12 store, and a nonzero exit
        // code fails the test before any request is made.
        assertEquals(0, new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "svc", "-keyalg", "RSA", "-dname", "CN=svc",
            "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", "secret").start().waitFor());
        assertTrue(feed(ctx("OAuthJWTCert", p12.toString(), "OAuthJWTCertPassword", "secret", "OAuthJWTIssuer", "svc@x")).contains("Budget"));
    }

    @Test
    void clientLoginTokenAuthorizes() throws Exception {
        ConnectionContext c = ctx();
        // clientLogin leaves its token on the context, so the feed request needs no OAuth token.
        GoogleAuth.clientLogin(c, "u", "p", "wise");
        assertTrue(feed(c).contains("Budget"));
    }

    @Test
    void firewallsReachTheFeed() throws Exception {
        // ProxyServer is cleared so the server is reached only as a firewall of each type, and the
        // type is passed as the assertion message.
        for (String type : new String[] { "TUNNEL", "SOCKS5" }) {
            assertTrue(signedFeed(ctx("ProxyServer", "", "FirewallType", type, "FirewallServer", "127.0.0.1",
                "FirewallPort", "" + server.getPort())).contains("Budget"), type);
        }
    }
}
