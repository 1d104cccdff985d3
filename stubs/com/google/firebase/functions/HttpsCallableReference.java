/*
 * Stand-in for Firebase Cloud Functions' HttpsCallableReference (see FirebaseFunctions in stubs/).
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import standin.StandInHttp;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(final Object data) {
        return Tasks.call(StandInHttp.EXECUTOR, () -> {
            JSONObject body = new JSONObject();
            body.put("data", StandInHttp.toJson(data));
            JSONObject answer = StandInHttp.post(name, body);
            if (answer.has("error")) {
                // A plain Exception, where the real client fails with FirebaseFunctionsException
                // carrying the error's code.
                throw new Exception(name + ": " + answer.opt("error"));
            }
            return new HttpsCallableResult(StandInHttp.toJava(answer.opt("result")));
        });
    }
}
