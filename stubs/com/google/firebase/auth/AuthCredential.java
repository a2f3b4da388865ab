// Stand-in for Firebase Authentication's AuthCredential (sign-in service, not served).
package com.google.firebase.auth;

/** A provider's proof of identity: the provider, what names the account there, and a secret. */
public class AuthCredential {
    final String providerId;
    final String id;
    final String secret;

    AuthCredential(String providerId, String id, String secret) {
        this.providerId = providerId;
        this.id = id;
        this.secret = secret;
    }

    String key() {
        return providerId + ":" + id;
    }
}
