/*
 * Builds options for, and lazily registers, a second FirebaseApp named "secondary" that the
 * Firestore and Functions helpers share; each option value has '#' removed first.
 */
package com.TelbeRa.CAFirestore;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public class FirebaseAppInstance {
    /**
     * Stays null until a call with a non-null context succeeds; later calls reuse it.
     */
    public static FirebaseApp secondary = null;

    public static FirebaseOptions setupSecondaryFirebase(String applicationId , String databaseURL,
                                                          String apiKey, String projectId){


        return new FirebaseOptions.Builder()
                .setApplicationId(stripHashes(applicationId))
                .setApiKey(stripHashes(apiKey))
                .setDatabaseUrl(stripHashes(databaseURL))
                .setProjectId(stripHashes(projectId)).build();
    }

    public static String stripHashes(String str){
        return str.replaceAll("#","");
    }
    public static FirebaseApp getAppInstance(Context ctx){
        // Double-checked under the class lock so concurrent first calls register the named app
        // once; with a null context nothing is registered, null is returned, and the next call
        // tries again.
        if(secondary == null){
            synchronized (FirebaseAppInstance.class){
                if(secondary == null){
                    FirebaseOptions options = setupSecondaryFirebase(
                            "YOUR_FIREBASE_APPLICATION_ID",
                            "https://your-project-id.firebaseio.example",
                            "YOUR_FIREBASE_API_KEY",
                            "your-project-id");
                    if(ctx != null){
                        FirebaseApp.initializeApp(ctx, options, "secondary");
                        secondary = FirebaseApp.getInstance("secondary");
                    }
                }
            }
        }
        return secondary;
    }
}
