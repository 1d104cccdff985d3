/*
 * Calls three Firebase callable functions (applyCouponCode, consumeProduct, getPaymentStatus)
 * through the instance returned by getMumbaiRegionFunctionInstance. Each Task-returning method
 * sends a map, casts the function's returned data to a HashMap, and hands back a Task of it. The
 * listener-style wrappers build that map from the auth id, the user id as "email", and their
 * arguments, then send the Task's result or error message to a CompleteListener.
 */
package com.TelbeRa.hepsc;

import android.content.Context;

import androidx.annotation.NonNull;

import com.TelbeRa.CAFirestore.FirebaseFunctionInstance;
import com.TelbeRa.common.CAUtility;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.HashMap;
import java.util.Map;

public class PaymentUtils {


    /**
     * Sends productId and coupon code with usedFrom "android". The listener gets the server's map
     * on success, or the exception message on failure.
     */
    public static void applyCouponCode(Context context, String productId,String coupouCode, CompleteListener completeListener) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("authId", CAUtility.getFirebaseAuthId());
        dataMap.put("productId", productId);
        dataMap.put("email", CAUtility.getUserId(context));
        dataMap.put("couponCode",coupouCode);
        dataMap.put("usedFrom","android");
        applyCouponCode(context, dataMap)
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                        // A null listener is allowed; the call still runs and its outcome is just
                        // dropped.
                        if (completeListener != null) {
                            if (task.isSuccessful()) {
                                completeListener.onSuccess(task.getResult());
                            } else {
                                // In the Tasks API, a failed call makes task.getResult() throw
                                // inside the continuation, so the chained task fails with that
                                // exception and its message lands here.
                                completeListener.onError(task.getException().getMessage());
                            }
                        }
                    }
                });
    }


    /**
     * Sends dataMap unchanged to the consumeProduct function. The cast assumes the function
     * returns an object; other shapes fail the returned task with a ClassCastException.
     */
    public static Task<HashMap<String, Object>> consumeProduct(Context context, Map<String, Object> dataMap) {

        return FirebaseFunctionInstance.getMumbaiRegionFunctionInstance(context)
                .getHttpsCallable("consumeProduct")
                .call(dataMap)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                });
    }


    /**
     * Asks the server to consume quantity units of productId for the given purchaseType. Callers
     * get the outcome only through completeListener.
     */
    public static void consumeProductByQuantity(Context context, String productId, int quantity, String purchaseType, CompleteListener completeListener) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("authId", CAUtility.getFirebaseAuthId());
        dataMap.put("productId", productId);
        dataMap.put("purchaseType", purchaseType);
        dataMap.put("consumeQuantity", quantity);
        dataMap.put("email", CAUtility.getUserId(context));

        consumeProduct(context, dataMap)
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                        if (completeListener != null) {
                            if (task.isSuccessful()) {
                                completeListener.onSuccess(task.getResult());
                            } else {
                                completeListener.onError(task.getException().getMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Same request shape as consumeProductByQuantity but without a quantity, sent to the
     * getPaymentStatus function.
     */
    public static void getPaymentStatus(Context context, String productId, String purchaseType, CompleteListener completeListener) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("authId", CAUtility.getFirebaseAuthId());
        dataMap.put("productId", productId);
        dataMap.put("purchaseType", purchaseType);
        dataMap.put("email", CAUtility.getUserId(context));

        getStatus(context, dataMap)
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                        if (completeListener != null) {
                            if (task.isSuccessful()) {
                                completeListener.onSuccess(task.getResult());
                            } else {
                                completeListener.onError(task.getException().getMessage());
                            }
                        }
                    }
                });
    }


    /**
     * Uses the same call-and-cast chain as consumeProduct, sent to the function named
     * getPaymentStatus.
     */
    public static Task<HashMap<String, Object>> getStatus(Context context, Map<String, Object> dataMap) {

        return FirebaseFunctionInstance.getMumbaiRegionFunctionInstance(context)
                .getHttpsCallable("getPaymentStatus")
                .call(dataMap)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                });
    }


    /**
     * Overload taking a prebuilt map; the String overload above builds the map and delegates here.
     */
    public static Task<HashMap<String, Object>> applyCouponCode(Context context, Map<String, Object> dataMap) {

        return FirebaseFunctionInstance.getMumbaiRegionFunctionInstance(context)
                .getHttpsCallable("applyCouponCode")
                .call(dataMap)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                });
    }


    /**
     * Gets one callback per request: onSuccess with the result map as an Object, or onError with
     * the exception message.
     */
    public static interface CompleteListener {
        public void onSuccess(Object data);

        public void onError(String errorMessage);
    }
}
