// Stands in for Google sign-in: ClientLogin (www.google.com), the OAuth 2 authorization URL and
// token endpoint (accounts.google.com), and the feeds' check for a token issued here.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URLEncoder;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.StandInServer.*;

class SignIn {
    final Set<String> tokens = new HashSet<>(), codes = new HashSet<>();

    static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    String issue() {
        String t = "ya29." + random();
        // Tokens here never expire, although the token answer says expires_in 3600.
        tokens.add(t);
        return t;
    }

    void check(Req r) {
        if (!tokens.contains(r.headers().getOrDefault("authorization", "").replaceFirst("^(Bearer |GoogleLogin auth=)", ""))) {
            throw new Fail(401, "Token invalid - AuthSub token has wrong scope or is not valid");
        }
    }

    Resp handle(Req r) {
        Map<String, String> f = StandInServer.form(r.text());
        if (r.path().endsWith("/ClientLogin")) {
            if (f.get("Email") == null || f.get("Passwd") == null) {
                throw new Fail(403, "Error=BadAuthentication");
            }
            return new Resp(200, "text/plain", "SID=" + random() + "\nLSID=" + random() + "\nAuth=" + issue() + "\n");
        }
        if (r.path().endsWith("/auth")) {
            // Any redirect_uri gets a code at once, with no sign-in or consent page and no
            // client_id check, unlike Google, which asks the user first.
            String u = r.q("redirect_uri"), code = "4/" + random();
            codes.add(code);
            return new Resp(302, "text/html", new byte[0], u + (u.contains("?") ? "&" : "?") + "code=" + code
                + (r.q("state") == null ? "" : "&state=" + URLEncoder.encode(r.q("state"), UTF_8)));
        }
        if (!r.path().endsWith("/token")) {
            throw new Fail(404, "Not Found");
        }
        boolean ok = switch (f.getOrDefault("grant_type", "")) {
            case "authorization_code" -> codes.remove(f.get("code"));
            // Any refresh token passes once a client_id is sent, and codes are taken without
            // client_secret or redirect_uri; Google rejects ones it did not issue to that client.
            case "refresh_token" -> f.get("refresh_token") != null && f.get("client_id") != null;
            case "urn:ietf:params:oauth:grant-type:jwt-bearer" -> jwt(f.get("assertion") + "");
            default -> throw new Fail(400, "{\"error\":\"unsupported_grant_type\"}");
        };
        if (!ok) {
            throw new Fail(400, "{\"error\":\"invalid_grant\"}");
        }
        return new Resp(200, "application/json", "{\"access_token\":\"" + issue()
            + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"1/" + random() + "\"}");
    }

    /** A JWT with an RS256 header and claims iss, scope, aud and an exp in the future (the signature is not checked). */
    static boolean jwt(String a) {
        String[] p = a.split("\\.");
        if (p.length != 3) {
            return false;
        }
        String h = new String(Base64.getUrlDecoder().decode(p[0]), UTF_8), c = new String(Base64.getUrlDecoder().decode(p[1]), UTF_8);
        Matcher exp = Pattern.compile("\"exp\"\\s*:\\s*(\\d+)").matcher(c);
        return h.contains("RS256") && c.contains("\"iss\"") && c.contains("\"scope\"") && c.contains("\"aud\"") && exp.find()
            && Long.parseLong(exp.group(1)) > System.currentTimeMillis() / 1000;
    }
}
