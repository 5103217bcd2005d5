/*
 * Returns one record for the script engine's OAuth calls. It holds either the authorization URL
 * built from the input's scope, callback, prompt, access type and state, or the record
 * GoogleAuth.getAccessToken returns, with one field added.
 */
package DrasaVio;

/**
 * The OAuth operations of the scripts: the authorization URL, and an access token from a
 * verifier code (grant_type CODE) or a refresh token (REFRESH).
 */
public class googlesheetsadoOAuth implements Operation {
    public Record[] execute(ScriptEngine engine, Record p) throws SqlException {
        ConnectionContext ctx = engine.getContext();
        Record r;
        // The operation name is compared without regard to case. Every other name falls through to
        // the token exchange, where grant_type picks between the verifier and the refresh token.
        if (p.get("operation").equalsIgnoreCase("googleauthGetOAuthAuthorizationURL")) {
            r = new Record();
            r.set("URL", GoogleAuth.getAuthorizationUrl(ctx, p.get("Scope"), p.get("CallbackURL"), p.get("ApprovalPrompt"), p.get("AccessType"), p.get("State")));
        } else {
            r = GoogleAuth.getAccessToken(ctx, p.get("grant_type"), p.get("Verifier"), p.get("OAuthRefreshToken"), p.get("CallbackURL"), p.get("Scope"));
            // The access token is copied under OAuthAuthToken too, so callers reading either name
            // get the same value.
            r.set("OAuthAuthToken", r.get("OAuthAccessToken"));
        }
        return new Record[] { r };
    }
}
