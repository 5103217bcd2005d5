package DrasaVio;

import java.io.*;
import java.net.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.*;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Google sign-in: each request's Authorization (a ClientLogin token, a service account's token,
 * the OAuthSettingsLocation file's tokens, or OAuthAccessToken) and the OAuth/ClientLogin calls.
 * OAuthJWTCertType: PFXFILE (PKCS12, the default), JKSFILE, PEMKEY_FILE (PKCS#8 PEM key).
 */
public class GoogleAuth {
    static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";
    static final String SCOPE = "https://spreadsheets.google.com/feeds https://docs.google.com/feeds";

    /** The Authorization header; a service account's or a refreshed token is kept on the context until it expires. */
    static String authorization(ConnectionContext ctx) throws Exception {
        String login = ctx.getProperty("ClientLoginToken");
        if (!StringUtils.isEmpty(login)) {
            return "GoogleLogin auth=" + login;
        }
        boolean jwt = !StringUtils.isEmpty(ctx.getProperty("OAuthJWTCert"));
        String mode = StringUtils.orDefault(ctx.getProperty("InitiateOAuth"), "OFF").toUpperCase();
        long now = System.currentTimeMillis() / 1000;
        if ((jwt || !mode.equals("OFF")) && Long.parseLong(StringUtils.orDefault(ctx.getProperty("OAuthExpiresAt"), "0")) < now + 60) {
            Properties s = new Properties();
            if (jwt) {
                keep(s, token(ctx, AtomFeed.query("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer", "assertion", jwt(ctx, now))), now);
            } else {
                refresh(ctx, mode, s, now);
            }
            ctx.setProperty("OAuthAccessToken", s.getProperty("OAuthAccessToken"));
            ctx.setProperty("OAuthExpiresAt", s.getProperty("ExpiresAt"));
        }
        return "Bearer " + ctx.getProperty("OAuthAccessToken");
    }

    /**
     * Reads the settings file; an expired or missing token is refreshed (with the file's refresh
     * token, else OAuthRefreshToken), or for GETANDREFRESH with nothing stored signed in anew, and
     * the file is written.
     */
    private static void refresh(ConnectionContext ctx, String mode, Properties s, long now) throws Exception {
        String app = System.getenv("APPDATA");
        File f = new File(ctx.getProperty("OAuthSettingsLocation")
            .replace("%APPDATA%", app != null ? app : System.getProperty("user.home") + "/.config").replace('\\', File.separatorChar));
        if (f.exists()) {
            try (Reader r = new FileReader(f)) {
                s.load(r);
            }
        }
        if (Long.parseLong(s.getProperty("ExpiresAt", "0")) >= now + 60) {
            return;
        }
        String refresh = StringUtils.orDefault(s.getProperty("OAuthRefreshToken"), ctx.getProperty("OAuthRefreshToken"));
        Record t;
        if (!StringUtils.isEmpty(refresh)) {
            t = getAccessToken(ctx, "REFRESH", null, refresh, null, null);
        } else if (mode.equals("GETANDREFRESH")) {
            t = signIn(ctx);
        } else {
            throw new SqlException("Google Exception", "No OAuthRefreshToken to refresh the access token with.");
        }
        keep(s, t, now);
        s.setProperty("OAuthRefreshToken", StringUtils.orDefault(t.get("OAuthRefreshToken"), refresh));
        f.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer w = new FileWriter(f)) {
            s.store(w, null);
        }
    }

    private static void keep(Properties s, Record t, long now) {
        s.setProperty("OAuthAccessToken", t.get("OAuthAccessToken"));
        s.setProperty("ExpiresAt", String.valueOf(now + Long.parseLong(t.get("ExpiresIn"))));
    }

    /** Gets a code through the browser: a listener on 127.0.0.1 takes the redirect of the authorization URL. */
    private static Record signIn(ConnectionContext ctx) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String callback = "http://127.0.0.1:" + server.getLocalPort(), state = Long.toHexString(new SecureRandom().nextLong());
            String url = getAuthorizationUrl(ctx, SCOPE, callback, "force", "offline", state);
            ctx.log("Sign in to Google at: " + url, 1);
            System.err.println("Sign in to Google at: " + url);
            try {
                java.awt.Desktop.getDesktop().browse(new URI(url));
            } catch (Exception e) {
                // no browser here: the printed URL serves
            }
            try (Socket s = server.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nSigned in.\r\n".getBytes());
                Matcher m = Pattern.compile("[?&]code=([^&\\s]+)").matcher(line);
                if (!line.contains("state=" + state) || !m.find()) {
                    throw new SqlException("Google Exception", "Sign-in failed: " + line);
                }
                return getAccessToken(ctx, "CODE", URLDecoder.decode(m.group(1), UTF_8), null, callback, null);
            }
        }
    }

    /** A service account's assertion: an RS256-signed JWT with the key of OAuthJWTCert. */
    private static String jwt(ConnectionContext ctx, long now) throws Exception {
        String path = ctx.getProperty("OAuthJWTCert"), type = StringUtils.orDefault(ctx.getProperty("OAuthJWTCertType"), "PFXFILE").toUpperCase();
        String subject = StringUtils.orDefault(ctx.getProperty("OAuthJWTCertSubject"), "*"), sub = ctx.getProperty("OAuthJWTSubject");
        char[] password = StringUtils.orDefault(ctx.getProperty("OAuthJWTCertPassword"), "").toCharArray();
        PrivateKey key = null;
        if (type.startsWith("PEM")) {
            String pem = Files.readString(Path.of(path)).replaceAll("(?s).*-----BEGIN PRIVATE KEY-----|-----END PRIVATE KEY-----.*", "");
            key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        } else {
            KeyStore ks = KeyStore.getInstance(type.startsWith("JKS") ? "JKS" : "PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                ks.load(in, password);
            }
            for (String a : Collections.list(ks.aliases())) {
                if (ks.isKeyEntry(a) && (subject.equals("*") || a.equalsIgnoreCase(subject)
                    || ((X509Certificate) ks.getCertificate(a)).getSubjectX500Principal().getName().contains(subject))) {
                    key = (PrivateKey) ks.getKey(a, password);
                    break;
                }
            }
            if (key == null) {
                throw new SqlException("Google Exception", "No private key in " + path + " matches OAuthJWTCertSubject " + subject + ".");
            }
        }
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        String data = b.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "."
            + b.encodeToString(("{\"iss\":\"" + ctx.getProperty("OAuthJWTIssuer") + "\",\"scope\":\"" + SCOPE + "\",\"aud\":\"" + TOKEN_URL
            + "\",\"exp\":" + (now + 3600) + ",\"iat\":" + now + (StringUtils.isEmpty(sub) ? "" : ",\"sub\":\"" + sub + "\"") + "}")
            .getBytes(UTF_8));
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(key);
        sig.update(data.getBytes(UTF_8));
        return data + "." + b.encodeToString(sig.sign());
    }

    /** Signs in with ClientLogin and keeps the token on the context for the requests that follow. */
    public static String clientLogin(ConnectionContext ctx, String user, String password, String service) throws SqlException {
        String text = post(ctx, "https://www.google.com/accounts/ClientLogin",
            AtomFeed.query("accountType", "HOSTED_OR_GOOGLE", "Email", user, "Passwd", password, "service", service));
        String token = text.substring(text.indexOf("Auth=") + 5).split("\\s")[0];
        ctx.setProperty("ClientLoginToken", token);
        return token;
    }

    public static String getAuthorizationUrl(ConnectionContext ctx, String scope, String callbackUrl, String approvalPrompt,
                                             String accessType, String state) {
        return "https://accounts.google.com/o/oauth2/auth" + AtomFeed.query("client_id", ctx.getProperty("OAuthClientId"), "redirect_uri", callbackUrl,
            "response_type", "code", "scope", StringUtils.orDefault(scope, SCOPE), "state", state, "access_type", accessType, "approval_prompt", approvalPrompt);
    }

    /** Exchanges a code (grantType CODE, the verifier) or a refresh token (REFRESH): OAuthAccessToken, OAuthRefreshToken, ExpiresIn. */
    public static Record getAccessToken(ConnectionContext ctx, String grantType, String verifier, String refreshToken, String callbackUrl,
                                        String scope) throws SqlException {
        boolean code = "CODE".equalsIgnoreCase(grantType);
        return token(ctx, AtomFeed.query("grant_type", code ? "authorization_code" : "refresh_token", "code", code ? verifier : null,
            "refresh_token", code ? null : refreshToken, "redirect_uri", code ? callbackUrl : null, "scope", scope,
            "client_id", ctx.getProperty("OAuthClientId"), "client_secret", ctx.getProperty("OAuthClientSecret")));
    }

    private static Record token(ConnectionContext ctx, String form) throws SqlException {
        String json = post(ctx, TOKEN_URL, form);
        Record r = new Record();
        r.set("OAuthAccessToken", field(json, "access_token"));
        r.set("OAuthRefreshToken", field(json, "refresh_token"));
        r.set("ExpiresIn", field(json, "expires_in"));
        return r;
    }

    /** Posts the form, the pairs as AtomFeed.query writes them (after its '?'). */
    private static String post(ConnectionContext ctx, String url, String form) throws SqlException {
        return GoogleHttp.request(ctx, "POST", url, "application/x-www-form-urlencoded", form.substring(1).getBytes(UTF_8), null, false).text();
    }

    /** A string or number member of a flat JSON object. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}\\s]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
