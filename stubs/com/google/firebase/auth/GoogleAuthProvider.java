/*
 * Stand-in for Firebase Authentication's Google provider (com.google.firebase:firebase-auth, which the registry
 * refuses): a credential from a Google ID token.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    /**
     * The access token is ignored.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
