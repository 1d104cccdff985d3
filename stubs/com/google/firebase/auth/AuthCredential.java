/*
 * Stand-in for Firebase Authentication's credential (com.google.firebase:firebase-auth, which the registry
 * refuses): holds the ID token FirebaseAuth signs in with.
 */
package com.google.firebase.auth;

/**
 * Not abstract and has no getProvider, unlike Firebase's.
 */
public class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
