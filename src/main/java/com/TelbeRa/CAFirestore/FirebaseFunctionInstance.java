/*
 * Lazily creates three FirebaseFunctions clients on the "secondary" app: default region,
 * asia-south1 and asia-east2. Each getter first stores its context in the shared weak reference,
 * then calls the matching init method under the class lock, and that method reads the reference.
 * If the context is null or already collected, the field stays null, the getter returns null, and
 * a later call retries.
 */
package com.TelbeRa.CAFirestore;

import android.content.Context;

import com.google.firebase.functions.FirebaseFunctions;

import java.lang.ref.WeakReference;

public class FirebaseFunctionInstance {
    /**
     * Shared by all three init methods; it is null until a getter has run, so calling an init
     * method first dereferences null.
     */
    public static WeakReference<Context> contextWeakReference;

    public static FirebaseFunctions mFunctions = null;
    public static FirebaseFunctions mMumbaiRegionFunctions = null; //Firebase functions of mumbai region
    public static FirebaseFunctions mRegionFunctions = null;

    public static void initDefaultFunctions(){
        if(contextWeakReference.get() != null) {
            mFunctions = FirebaseFunctions.getInstance(FirebaseAppInstance.getAppInstance(contextWeakReference.get()));
        }
    }

    public static void initMumbaiRegionFunctions(){
        if(contextWeakReference.get() != null) {
            mMumbaiRegionFunctions = FirebaseFunctions.getInstance(FirebaseAppInstance.getAppInstance(contextWeakReference.get()),"asia-south1");
        }
    }

    public static void initRegionFunctions(){
        if(contextWeakReference.get() != null) {
            mRegionFunctions = FirebaseFunctions.getInstance(FirebaseAppInstance.getAppInstance(contextWeakReference.get()),"asia-east2");
        }
    }

    public static FirebaseFunctions getFunctionInstance(Context ctx){
        contextWeakReference = new WeakReference<>(ctx);
        // The unlocked check skips locking once the client exists; the second check inside the
        // lock stops two threads from both initializing it.
        if(mFunctions == null){

            synchronized (FirebaseFunctionInstance.class) {
                if(mFunctions == null)
                    initDefaultFunctions();
            }
        }
        return mFunctions;
    }

    public static FirebaseFunctions getMumbaiRegionFunctionInstance(Context ctx){
        contextWeakReference = new WeakReference<>(ctx);
        if(mMumbaiRegionFunctions == null){

            synchronized (FirebaseFunctionInstance.class) {
                if(mMumbaiRegionFunctions == null)
                    initMumbaiRegionFunctions();
            }
        }
        return mMumbaiRegionFunctions;
    }

    public static FirebaseFunctions getRegionFunctionInstance(Context ctx){
        contextWeakReference = new WeakReference<>(ctx);
        if(mRegionFunctions == null){

            synchronized (FirebaseFunctionInstance.class) {
                if(mRegionFunctions == null)
                    initRegionFunctions();
            }
        }
        return mRegionFunctions;
    }

}
