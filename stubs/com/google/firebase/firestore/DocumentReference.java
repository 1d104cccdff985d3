/*
 * Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore in stubs/): set() replaces the
 * document, set(data, SetOptions.merge()) writes only the given fields.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.util.Map;

import standin.StandInHttp;

public class DocumentReference {

    private final String collection;
    private final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        return write(data, options.merge);
    }

    private Task<Void> write(Map<String, Object> data, boolean merge) {
        // Firestore caches and retries writes offline; this stub posts once, failing the task on
        // error.
        return Tasks.call(StandInHttp.EXECUTOR, () -> {
            StandInHttp.post("firestore", new JSONObject().put("op", "set").put("collection", collection)
                    .put("document", id).put("data", StandInHttp.toJson(data)).put("merge", merge));
            return null;
        });
    }
}
