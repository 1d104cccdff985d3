package com.TelbeRa.CAFirestore;

import android.content.Context;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;

import java.lang.ref.WeakReference;

/**
 * Lazily creates one Firestore bound to the "secondary" app, with local persistence turned off.
 */
public class FirebaseDBInstance {
    public static volatile FirebaseFirestore db = null;
    public static WeakReference<Context> contextWeakReference = null;
    public static FirebaseFirestore getDBInstance(Context ctx){
        // This is replaced on every call, and initializeDB reads only the latest context.
        contextWeakReference = new WeakReference<>(ctx);
        if(db == null){
            synchronized (FirebaseDBInstance.class){
                if(db == null){
                    initializeDB();
                }
            }
        }
        return db;
    }

    public static void initializeDB(){
        // If the context has been collected, db stays null, null is returned, and the next call
        // retries.
        if(contextWeakReference.get() != null) {
            FirebaseFirestore instance = FirebaseFirestore.getInstance(FirebaseAppInstance.getAppInstance(contextWeakReference.get()));
            FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                    .setPersistenceEnabled(false)
                    .build();
            // Settings must be applied before the instance is first used, so this stays right
            // after creation, and db is published only once they are set.
            instance.setFirestoreSettings(settings);
            db = instance;
        }
    }
}
