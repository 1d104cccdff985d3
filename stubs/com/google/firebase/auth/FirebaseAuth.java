/*
 * Stand-in for Firebase Authentication's client (com.google.firebase:firebase-auth, which the registry refuses):
 * signing in with a Google credential reads the user from the ID token itself (the payload of a JWT:
 * "sub" is the uid); a token that carries no subject fails the sign-in. The signed-in user
 * is kept per FirebaseApp in the app's SharedPreferences, so it lasts until signOut, as the library's does.
 */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseAuth {

    /** Sign-ins complete off the main thread, as the library's do. */
    static final Executor EXECUTOR = Executors.newCachedThreadPool();

    final FirebaseApp app;

    FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        // A new object on each call, unlike Firebase's one per app; state still matches because
        // every object reads the same preferences file.
        return new FirebaseAuth(app);
    }

    SharedPreferences store() {
        return app.getApplicationContext()
                .getSharedPreferences("firebase_auth_standin_" + app.getName(), Context.MODE_PRIVATE);
    }

    public FirebaseUser getCurrentUser() {
        String uid = store().getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid);
    }

    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        return Tasks.call(EXECUTOR, new Callable<AuthResult>() {
            @Override
            public AuthResult call() throws Exception {
                JSONObject claims = claims(credential.idToken);
                String uid = claims.optString("sub", "");
                if (uid.isEmpty()) {
                    throw new IllegalArgumentException("The supplied auth credential is malformed");
                }
                store().edit().putString("uid", uid).commit();
                final FirebaseUser user = new FirebaseUser(uid);
                return new AuthResult() {
                    @Override
                    public FirebaseUser getUser() {
                        return user;
                    }
                };
            }
        });
    }

    public void signOut() {
        // Clears the whole stored entry; no auth state listeners are told, as none can be
        // registered here.
        store().edit().clear().commit();
    }

    /** The payload (second part) of a JWT-like token, as JSON. */
    static JSONObject claims(String idToken) throws Exception {
        String[] parts = idToken == null ? new String[0] : idToken.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("The supplied auth credential is malformed");
        }
        byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }
}
