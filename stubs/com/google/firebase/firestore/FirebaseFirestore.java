/*
 * Stand-in for Cloud Firestore's client (com.google.firebase:firebase-firestore, which the registry refuses):
 * documents live in the server stand-in, reached through the app's server setting (function=firestore).
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseApp;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public static FirebaseFirestore getInstance(FirebaseApp app) {
        return INSTANCE;
    }

    /**
     * Settings are ignored here; Firestore applies them to the instance.
     */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }
}
