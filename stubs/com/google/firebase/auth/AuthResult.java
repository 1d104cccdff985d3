/*
 * Stand-in for Firebase Authentication's sign-in result (com.google.firebase:firebase-auth, which the registry
 * refuses).
 */
package com.google.firebase.auth;

public interface AuthResult {
    /**
     * Only the user is offered.
     */
    FirebaseUser getUser();
}
