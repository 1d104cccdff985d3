/*
 * Stand-in for Firebase Authentication's user (com.google.firebase:firebase-auth, which the registry refuses):
 * the uid and e-mail FirebaseAuth read from the sign-in token.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    final String uid;
    final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }
}
