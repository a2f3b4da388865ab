// Stand-in for Firebase Authentication's FacebookAuthProvider (sign-in service, not served).
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    /** The access token names the account: the same token signs in the same user. */
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken, null);
    }
}
