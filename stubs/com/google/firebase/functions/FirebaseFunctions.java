/*
 * Stand-in for Firebase Cloud Functions' client (com.google.firebase:firebase-functions, which the registry
 * refuses): a callable is a POST of {"data": ...} to the app's server setting, answered with {"result": ...}.
 */
package com.google.firebase.functions;

import com.google.firebase.FirebaseApp;

public class FirebaseFunctions {

    public static FirebaseFunctions getInstance(FirebaseApp app) {
        return new FirebaseFunctions();
    }

    /**
     * Region is ignored; the real client sends callables to that region.
     */
    public static FirebaseFunctions getInstance(FirebaseApp app, String region) {
        return new FirebaseFunctions();
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
