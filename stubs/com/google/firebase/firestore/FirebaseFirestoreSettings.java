/*
 * Stand-in for Cloud Firestore's settings (see FirebaseFirestore in stubs/); the stand-in keeps no local copy,
 * so persistence is only recorded.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {

    final boolean persistenceEnabled;

    FirebaseFirestoreSettings(boolean persistenceEnabled) {
        this.persistenceEnabled = persistenceEnabled;
    }

    public static class Builder {
        private boolean persistenceEnabled = true;

        public Builder setPersistenceEnabled(boolean enabled) {
            persistenceEnabled = enabled;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(persistenceEnabled);
        }
    }
}
