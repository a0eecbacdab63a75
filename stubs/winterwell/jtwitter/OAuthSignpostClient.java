/*
 * Stand-in for jtwitter's OAuthSignpostClient. There is no Twitter service here: the stand-in
 * authorizes at once, so its authorize URL is already the callback URL carrying the request token
 * and the verifier, and the access token is issued only for that verifier. The account signed in
 * is ACCOUNT, the Twitter account of the backend stand-in's sample data (its _SocialProfiles).
 */
package winterwell.jtwitter;

import java.net.URI;
import java.util.UUID;

public class OAuthSignpostClient {

    /** The account that every sign-in signs in as. */
    static final String ACCOUNT = "twitter-lisa";

    private final String consumerKey;
    private final String callbackUrl;
    private String verifier;
    private String[] accessToken;

    public OAuthSignpostClient(String consumerKey, String consumerSecret, String callbackUrl) {
        this.consumerKey = consumerKey;
        this.callbackUrl = callbackUrl;
    }

    public URI authorizeUrl() {
        verifier = UUID.randomUUID().toString();
        return URI.create(callbackUrl + (callbackUrl.contains("?") ? "&" : "?")
                + "oauth_token=" + consumerKey + "-" + UUID.randomUUID() + "&oauth_verifier=" + verifier);
    }

    /**
     * Throws unless the verifier is the one the last authorize URL carried.
     */
    public void setAuthorizationCode(String verifier) {
        if (this.verifier == null || !this.verifier.equals(verifier)) {
            throw new IllegalStateException("unknown verifier " + verifier);
        }
        accessToken = new String[]{UUID.randomUUID().toString(), UUID.randomUUID().toString()};
    }

    /**
     * The token and its secret, or null before authorization.
     */
    public String[] getAccessToken() {
        return accessToken;
    }

    String getScreenName() {
        if (accessToken == null) {
            throw new IllegalStateException("not authorized");
        }
        return ACCOUNT;
    }
}
