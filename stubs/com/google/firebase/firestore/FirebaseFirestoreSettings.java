/*
 * Stand-in for Cloud Firestore's settings (see FirebaseFirestore in stubs/); the stand-in keeps no local copy,
 * so the persistence setting has no effect.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {

    public static class Builder {
        public Builder setPersistenceEnabled(boolean enabled) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
