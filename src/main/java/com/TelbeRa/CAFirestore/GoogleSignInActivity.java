/*
 * Obtains a Google account, checks it against the stored user, and then runs Firebase
 * authentication. onCreate goes straight to authentication when an account token is already
 * stored; otherwise it launches sign-in through a CAGoogleSignIn helper. onActivityResult saves
 * the token and email when the account matches. On a mismatch it signs out and shows a dialog
 * whose OK button starts sign-in again. The activity finishes once authentication reports back.
 */
package com.TelbeRa.CAFirestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.TelbeRa.app.CAActivity;
import com.TelbeRa.common.CALogUtility;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.telbera.test.R;

import java.util.Locale;

public class GoogleSignInActivity extends CAActivity {

    public static final int GET_O_AUTH_VAL = 167;
    public CAGoogleSignIn signInHelper;

    /**
     * The background is dimmed with 50%-alpha black while authentication runs. Only success sets
     * RESULT_OK; on error the activity finishes without a result, so the caller gets Android's
     * default RESULT_CANCELED.
     */
    public final void startFirebaseAuthentication() {

        findViewById(R.id.main_layout).setBackgroundColor(Color.parseColor("#80000000"));
        CAUtility.firebaseAuthentication(this, new CompleteListener() {
            @Override
            public void success(Object data) {
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }

            @Override
            public void error(String message) {
                CALogUtility.i("GoogleSignIn", "error = " + message);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAGoogleSignIn.RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String userEmail = account.getEmail();
                String currentSignInEmail = CAUtility.getUserId(getApplicationContext());
                // The account is accepted when the stored id is the literal USER_ID, ignoring
                // case, or equals the picked email, ignoring case; any other email is signed out
                // so the user can pick again.
                if ("USER_ID".equalsIgnoreCase(currentSignInEmail) || currentSignInEmail.equalsIgnoreCase(userEmail)) {
                    Preferences.put(this, Preferences.KEY_ACCOUNT_TOKEN_ID,account.getIdToken());
                    Preferences.put(this, Preferences.KEY_USER_EMAIL,userEmail);
                    startFirebaseAuthentication();
                }else{
                    signInHelper.signOut(new CompleteListener() {
                        @Override
                        public void success(Object data) {
                            String firstAccountEmail = CAUtility.getUserId(getApplicationContext());
                            showHelpDialog(GoogleSignInActivity.this, firstAccountEmail);
                        }

                        @Override
                        public void error(String message) {
                            CALogUtility.i("GoogleSignIn", "error = " + message);
                        }
                    });
                }
            } catch (ApiException e) {
                // A failed or cancelled sign-in surfaces as ApiException and relaunches the
                // picker; when onCreate took the stored-token path the helper is null and nothing
                // is relaunched.
                if(signInHelper != null) {
                    signInHelper.signIn();
                }
            }
        } else if (requestCode == GET_O_AUTH_VAL && resultCode == RESULT_OK) {
            // A GET_O_AUTH_VAL result just copies RESULT_OK onto this activity's result.
            setResult(RESULT_OK);
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }

    }

    @Override
    public void onBackPressed() {
        // Back is ignored until CAUtility reports a valid Firebase auth id, so the user cannot
        // leave before authenticating.
        if (CAUtility.isValidString(CAUtility.getFirebaseAuthId())) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google);

        String accountToken = Preferences.get(this,Preferences.KEY_ACCOUNT_TOKEN_ID,"");
        // signInHelper is created only on the sign-in path, so it stays null when a stored token
        // is used.
        if(CAUtility.isValidString(accountToken)){
            startFirebaseAuthentication();
        }else{
            signInHelper = new CAGoogleSignIn(this);
            signInHelper.signIn();
        }

        // Being offline only shows a toast; the flow above has already started.
        if (!CAUtility.isConnectedToInternet(this)) {
            CAUtility.showToast(getString(R.string.network_error_1));
        }
    }

    public void showHelpDialog(final Activity mainActivity, String firstActiveEmail) {
        if (mainActivity == null)
            return;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            String dialogMessage = mainActivity.getString(R.string.google_sign_in_conflict_msg);
            // The conflict text is a format string that receives the stored email, formatted with
            // Locale.US.
            String title = String.format(Locale.US, dialogMessage, firstActiveEmail);
            builder.setTitle("");
            builder.setMessage(title);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // getSignInHelper reads the field at click time; the null check covers a
                    // helper that was never created.
                    if(getSignInHelper(GoogleSignInActivity.this) != null) {
                        getSignInHelper(GoogleSignInActivity.this).signIn();
                    }
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            // Outside taps cannot dismiss it, but back can, and that closes it without restarting
            // sign-in.
            alertDialog.setCancelable(true);

            if (!CAUtility.isActivityDestroyed(mainActivity))
                alertDialog.show();
        } catch (Exception e) {
            CAUtility.printStackTrace(e);
        }
    }

    public static CAGoogleSignIn getSignInHelper(GoogleSignInActivity activity) {
        return activity.signInHelper;
    }
}
