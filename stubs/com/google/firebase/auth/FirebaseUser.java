/*
 * Stand-in for Firebase Authentication's user (com.google.firebase:firebase-auth, which the registry refuses):
 * the uid FirebaseAuth read from the sign-in token.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    /**
     * Only the uid is known here.
     */
    final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
