/*
 * Stand-in for Cloud Firestore's Query (see FirebaseFirestore in stubs/): the query is sent whole to the
 * server stand-in, which answers with the matching documents.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInHttp;

public class Query {

    final String collection;
    final long limit;

    Query(String collection, long limit) {
        this.collection = collection;
        this.limit = limit;
    }

    public Query limit(long limit) {
        return new Query(collection, limit);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.call(StandInHttp.EXECUTOR, () -> {
            JSONObject request = new JSONObject().put("op", "query").put("collection", collection);
            if (limit > 0) {
                request.put("limit", limit);
            }
            JSONArray documents = StandInHttp.post("firestore", request).getJSONArray("documents");
            List<QueryDocumentSnapshot> result = new ArrayList<>();
            for (int i = 0; i < documents.length(); i++) {
                JSONObject document = documents.getJSONObject(i);
                result.add(new QueryDocumentSnapshot(document.getString("id"),
                        (Map<String, Object>) StandInHttp.toJava(document.getJSONObject("data"))));
            }
            return new QuerySnapshot(result);
        });
    }
}
