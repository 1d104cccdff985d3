/*
 * Wraps four Firebase callable functions, `getHESTest`, `getSignedUrlForFile`,
 * `saveHESTestResponse` and `setTestStatus`, all on the instance from
 * `getMumbaiRegionFunctionInstance`. Each low-level method returns a `Task` whose continuation
 * casts the callable's data to a map or string. The public helpers build request maps, adding
 * account fields where needed, and attach completion handlers. `getHESTest` and `getSignedUrls`
 * report back through `CompleteListener`, while the save and status helpers only log their
 * outcome.
 */
package com.TelbeRa.hepsc;

import android.content.Context;

import androidx.annotation.NonNull;

import com.TelbeRa.CAFirestore.FirebaseFunctionInstance;
import com.TelbeRa.common.CALogUtility;
import com.TelbeRa.common.CAUtility;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TestUtils {

    /**
     * Sends `productId` and `isDemoQuestion`. On success the listener receives the backend map
     * unchanged; on failure it receives the exception's message. A null listener is allowed and
     * skips the callback.
     */
    public static void getHESTest(Context context, boolean demoTest, String productId, final CompleteListener listener) {
        Map<String, Object> data = new HashMap<>();
        data.put("productId", productId);
        data.put("isDemoQuestion", demoTest);
        getHESTest(context, data)
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                        if (task.isSuccessful()) {
                            if (listener != null) {
                                listener.onSuccess(task.getResult());
                            }
                        } else {
                            if (listener != null) {
                                listener.onError(task.getException().getMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Requests signed URLs for every name in `fileNameList`, together with the user's auth id,
     * email, platform, bucket name and a `timeInSeconds` of 900. The reply map is passed on uncast
     * to the listener.
     */
    public static void getSignedUrls(Context context, ArrayList<String> fileNameList, final CompleteListener listener) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("authId", CAUtility.getFirebaseAuthId());
        data.put("email", CAUtility.getUserId(context));
        data.put("userPlatform", "android");
        data.put("bucketName", "hes_data_bucket");
        data.put("timeInSeconds", 900);
        data.put("filePath", fileNameList);

        CALogUtility.i("getSignedUrls", "data = " + data);

        getSignedUrlForFile(context, data)
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                        if (task.isSuccessful()) {
                            if (listener != null) {
                                listener.onSuccess(task.getResult());
                            }
                            // Logging happens after the listener runs, so a listener that throws
                            // skips this log line.
                            CALogUtility.i("getSignedUrls", "result = " + task.getResult());
                        } else {
                            if (listener != null) {
                                listener.onError(task.getException().getMessage());
                            }
                            CALogUtility.i("getSignedUrls", "result = " + task.getException().getMessage());
                        }
                    }
                });
    }

    /**
     * Builds the response payload from the question map. `questionNumber` joins `testId` and
     * `position` with an underscore; for example, `testId` "12345" and `position` 3 give
     * "12345_3". Keys missing from `questionParams` are sent as null values.
     */
    public static void saveQuestionResponse(Context context, Map<String, Object> questionParams) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("authId", CAUtility.getFirebaseAuthId());
        params.put("email", CAUtility.getUserId(context));
        params.put("userPlatform", "android");
        params.put("helloCode", CAUtility.getUserHelloCode(context));
        params.put("questionId", questionParams.get("docId"));
        params.put("questionText", questionParams.get("questionText"));
        params.put("youtubeLink", questionParams.get("youtubeLink"));
        params.put("answerVideoUrl", questionParams.get("answerVideoUrl"));
        params.put("questionNumber", questionParams.get("testId") + "_" + questionParams.get("position"));
        params.put("productId", questionParams.get("productId"));

        // Fire-and-forget: the outcome is only logged, and callers get nothing to wait on.
        saveResponse(context, params)
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                        if (task.isSuccessful()) {
                            CALogUtility.i("saveQuestionResponse", "result = " + task.getResult());
                        } else {
                            CALogUtility.i("saveQuestionResponse", "result = " + task.getException().getMessage());
                        }
                    }
                });
    }

    /**
     * Adds `authId`, `email`, `userPlatform` and `helloCode` directly into the caller's map,
     * overwriting any existing values, so the map must be mutable.
     */
    public static void setHETestStatus(Context context, Map<String, Object> params) {
        params.put("authId", CAUtility.getFirebaseAuthId());
        params.put("email", CAUtility.getUserId(context));
        params.put("userPlatform", "android");
        params.put("helloCode", CAUtility.getUserHelloCode(context));
        setTestStatus(context, params)
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (task.isSuccessful()) {
                            CALogUtility.i("setHETestStatus", "result = " + task.getResult());
                        } else {
                            CALogUtility.i("setHETestStatus", "result = " + task.getException().getMessage());
                        }
                    }
                });
    }

    /**
     * If the callable fails, `getResult` inside the continuation throws. That fails the returned
     * task, so listeners see the failure as an error with its message.
     */
    public static Task<HashMap<String, Object>> getHESTest(Context context, Map<String, Object> data) {
        return FirebaseFunctionInstance.getMumbaiRegionFunctionInstance(context)
                .getHttpsCallable("getHESTest")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // Assumes the function returns a JSON object. Any other shape makes the
                        // cast throw, which also fails the task.
                        return (HashMap<String, Object>) task.getResult().getData();
                    }
                });
    }

    public static Task<HashMap<String, Object>> saveResponse(Context context, Map<String, Object> params) {
        return FirebaseFunctionInstance.getMumbaiRegionFunctionInstance(context)
                .getHttpsCallable("saveHESTestResponse")
                .call(params)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        return (HashMap<String, Object>) task.getResult().getData();
                    }
                });
    }

    public static Task<String> setTestStatus(Context context, Map<String, Object> params) {
        return FirebaseFunctionInstance.getMumbaiRegionFunctionInstance(context)
                .getHttpsCallable("setTestStatus")
                .call(params)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // Unlike the other wrappers, this one expects the function to return a
                        // plain string.
                        return (String) task.getResult().getData();
                    }
                });
    }

    public static Task<HashMap<String, Object>> getSignedUrlForFile(Context context, Map<String, Object> data) {
        return FirebaseFunctionInstance.getMumbaiRegionFunctionInstance(context)
                .getHttpsCallable("getSignedUrlForFile")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // The result is logged here, and `getSignedUrls` logs it again on
                        // completion.
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        CALogUtility.i("getSignedUrls", "result = " + result);
                        return result;
                    }
                });
    }

    /**
     * Shared callback for the listener-based helpers. `onSuccess` receives the raw result object,
     * and `onError` receives only the exception's message text.
     */
    public interface CompleteListener {
        void onSuccess(Object obj);

        void onError(String error);
    }
}
