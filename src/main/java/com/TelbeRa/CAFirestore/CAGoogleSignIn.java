/*
 * Wraps a Google Sign-In client bound to one activity. The constructor configures it to request an
 * ID token and the email. signIn launches the account picker, whose result returns to that
 * activity's onActivityResult under RC_SIGN_IN. signOut reports completion through an optional
 * CompleteListener.
 */
package com.TelbeRa.CAFirestore;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class CAGoogleSignIn {

    public Activity activity;
    public GoogleSignInClient signInClient;
    /**
     * Request code handed to startActivityForResult; the hosting activity compares against it to
     * pick out the sign-in result.
     */
    public final static int RC_SIGN_IN = 9001;

    public CAGoogleSignIn(Activity activity){
        this.activity = activity;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(stripHashes("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"))
                .requestEmail()
                .build();
        signInClient = GoogleSignIn.getClient(activity,gso);

    }

    /**
     * Removes every '#' character, so input without any comes back unchanged.
     */
    public static String stripHashes(String str){
        return str.replaceAll("#","");
    }
    public void signIn(){
        Intent signInIntent = signInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);

    }

    /**
     * The callback is tied to the activity's lifecycle; a null listener drops the outcome, and
     * success passes null data.
     */
    public void signOut(CompleteListener listener){
        signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(listener != null){
                   if(task.isSuccessful()){
                       listener.success(null);
                   }else {
                       listener.error(task.getException().getMessage());
                   }
                }
            }
        });
    }
}
