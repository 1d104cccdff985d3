/*
 * Runs an email-verification screen that polls the server every 10 seconds until the account is
 * verified, or until the user enters a code, asks for a new link, or switches to a new address.
 * Each server call runs in one of four AsyncTask inner classes. Their onPreExecute and
 * onPostExecute hooks call back into the activity on the UI thread, where the matching
 * "PreExecute" and "Result" methods turn buttons off and on and restart the poll. The poll is a
 * single self-rescheduling Runnable on a Handler, and runPollNow and cancelPolling are the only
 * ways it is started and stopped. Every call returns a map whose "status" key picks the success,
 * error or fallback branch.
 */
package com.TelbeRa.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TelbeRa.app.CAActivity;
import com.TelbeRa.common.CATextWatcher;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.defaults.Defaults;
import com.TelbeRa.test.StartTestActivity;
import com.telbera.test.R;

import java.util.HashMap;

public class VerifyScreen extends CAActivity {

    /**
     * Read by onBackPressed to block leaving the screen while it is true; the result handlers
     * clear it.
     */
    public boolean isLoading;
    /**
     * Delay between poll runs; 10000 ms gives one verification request every 10 seconds while
     * polling is active.
     */
    public int pollIntervalMillis = 10000; // 10 seconds

    public EditText codeBox, newEmailBox, passwordBox;
    public Button submitCodeButton, resendButton, changeEmailButton, submitEmailButton;
    public RelativeLayout contentView;
    public Typeface fontRegular, fontBold;
    public TextView codeErrorText, emailErrorText;
    public String userEmail;

    /**
     * One live reference per kind of request, so starting a new request of a kind cancels the one
     * still in flight, and onDestroy can cancel whatever is left.
     */
    public VerifyEmailTask verifyEmailTask;
    public CheckCodeTask checkCodeTask;
    public ResendEmailTask resendTask;
    public UpdateEmailTask updateEmailTask;
    public Handler handler;
    public Runnable verifyRunnable;
    /**
     * Set after the first poll response that is shown, so later failing polls stay silent for the
     * life of this activity.
     */
    public boolean pollErrorShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);

        contentView = findViewById(R.id.contentView);
        // Both faces come from the condensed sans-serif family; regular is applied to every
        // TextView in the layout first, then bold overrides the header and two link buttons.
        fontRegular = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        fontBold = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        CAUtility.setFontToAllTextView(this, contentView, fontRegular);

        TextView headerTitle = findViewById(R.id.headerTitle);

        headerTitle.setTypeface(fontBold);
        codeBox = findViewById(R.id.verificationCodeBox);
        newEmailBox = findViewById(R.id.newEmailBox);
        passwordBox = findViewById(R.id.passwordBox);
        submitCodeButton = findViewById(R.id.submitCode);
        codeErrorText = findViewById(R.id.codeInvalidText);
        emailErrorText = findViewById(R.id.emailInvalidText);
        changeEmailButton = findViewById(R.id.changeEmail);
        submitEmailButton = findViewById(R.id.submitNewEmail);
        // The new-email submit button starts disabled and dimmed to 20% alpha; the two text
        // watchers below enable it only when both the email and password fields hold text.
        submitEmailButton.setEnabled(false);
        submitEmailButton.setAlpha(0.2f);
        resendButton = findViewById(R.id.resendlink_button);
        changeEmailButton.setTypeface(fontBold);
        resendButton.setTypeface(fontBold);

        // A no-argument Handler binds to the thread running onCreate, the main thread, so the poll
        // Runnable runs there, where AsyncTasks must be started.
        handler = new Handler();
        setupListeners();
    }

    public final void setupListeners() {
        // Typing any character stops the poll, so the server check cannot finish the screen while
        // a code is being entered; clearing the box restarts the poll at once and hides the submit
        // button again.
        codeBox.addTextChangedListener(new CATextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    cancelPolling();
                    submitCodeButton.setVisibility(View.VISIBLE);
                } else {
                    runPollNow();
                    submitCodeButton.setVisibility(View.GONE);
                }
            }
        });

        submitCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trim means a code made only of spaces, such as "   ", shows the error and
                // sends nothing, even though the watcher above already stopped polling for it.
                if (codeBox.getText().toString().trim().isEmpty()) {
                    codeErrorText.setVisibility(View.VISIBLE);
                    codeErrorText.setText(getResources().getString(R.string.test_app_verification_code_error_1));
                    return;
                }
                codeErrorText.setVisibility(View.GONE);
                startCheckCodeTask();
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startResendTask();
            }
        });

        // Reveals the email and password fields and stops polling, so the old address is not
        // checked while the user switches to a new one.
        changeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newEmailBox.setVisibility(View.VISIBLE);
                passwordBox.setVisibility(View.VISIBLE);
                changeEmailButton.setVisibility(View.GONE);
                submitEmailButton.setVisibility(View.VISIBLE);
                cancelPolling();
            }
        });

        submitEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The blank check comes first, so an empty box gets the "blank" message rather
                // than the "invalid" one; only text passing Patterns.EMAIL_ADDRESS reaches
                // startUpdateEmailTask.
                if (newEmailBox.getText().toString().trim().isEmpty()) {
                    emailErrorText.setVisibility(View.VISIBLE);
                    emailErrorText.setText(getResources().getString(R.string.test_app_blank_email));
                    return;
                } else if (!Patterns.EMAIL_ADDRESS.matcher(newEmailBox.getText()).matches()) {
                    emailErrorText.setVisibility(View.VISIBLE);
                    emailErrorText.setText(getResources().getString(R.string.test_app_invalid_email));
                    return;
                }
                emailErrorText.setVisibility(View.GONE);
                startUpdateEmailTask();
            }
        });

        newEmailBox.addTextChangedListener(new CATextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() > 0 && passwordBox.getText().length() > 0) {

                    submitEmailButton.setEnabled(true);
                    submitEmailButton.setAlpha(1f);
                } else {
                    submitEmailButton.setEnabled(false);
                    submitEmailButton.setAlpha(0.2f);
                }
            }
        });

        passwordBox.addTextChangedListener(new CATextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() > 0 && newEmailBox.getText().length() > 0) {
                    submitEmailButton.setEnabled(true);
                    submitEmailButton.setAlpha(1f);
                } else {
                    submitEmailButton.setEnabled(false);
                    submitEmailButton.setAlpha(0.2f);
                }
            }
        });

        // The address every request uses; it is read from preferences here and later replaced only
        // by applyNewEmail.
        userEmail = Preferences.get(getActivity(), "USER_EMAIL", "");

        // Runnable to perform verification repeatedly
        verifyRunnable = new Runnable() {
            // Each run cancels the previous verify task, starts a new one with the current
            // userEmail, and posts itself again after pollIntervalMillis, so the chain continues
            // until removeCallbacks breaks it.
            @Override
            public void run() {
                String[] params = { userEmail };
                if (verifyEmailTask != null) {
                    verifyEmailTask.cancel(true);
                }
                verifyEmailTask = new VerifyEmailTask();
                verifyEmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        params);
                handler.postDelayed(verifyRunnable, pollIntervalMillis);

            }
        };
    }

    /**
     * Removing any pending callback before running keeps a single chain alive; without it, each
     * call would add a second chain and double the request rate.
     */
    public final void runPollNow() {
        cancelPolling();
        verifyRunnable.run();
    }

    public final void cancelPolling() {
        handler.removeCallbacks(verifyRunnable);
    }

    @Override
    public void onBackPressed() {
        if (!isLoading) {
            super.onBackPressed();
        }
    }

    /**
     * Success is tested before pollErrorShown, so a verified result always navigates away even
     * after an earlier error toast was shown.
     */
    public final void onVerifyEmailResult(HashMap<String, String> response) {
        isLoading = false;
        Toast toast = null;
        if (response != null && response.get("status").equals("success")) {
            String message = null;
            if (response.containsKey("message")) {
                message = response.get("message");
            } else message = getResources().getString(R.string.test_app_verfiication_successful);
            toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
            navigateToStartTest();

        } else if (pollErrorShown) {
            // The poll repeats every 10 seconds, so its error is told once, not on every check.
            return;
        } else if (response != null && response.get("status").equals("error")) {
            toast = Toast.makeText(getActivity(), response.get("error"), Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(getActivity(), "Something went wrong.", Toast.LENGTH_LONG);
        }
        pollErrorShown = true;

        // When Defaults supplies a language-specific typeface, it is applied to the toast's own
        // view before showing it; every result handler repeats this step.
        Typeface specialFont = Defaults.getSpecialLanguageTypeface(getActivity());
        if (specialFont != null) {
            CAUtility.setFontToAllTextView(getActivity(), toast.getView(), specialFont);
        }

        toast.show();
    }

    /**
     * On success, the new address is saved under both email keys and the password is stored in the
     * form LoginSignup.convertPassMd5 gives, the same form startUpdateEmailTask sent.
     * applyNewEmail then restarts polling for the new address. On failure, polling restarts for
     * the unchanged address.
     */
    public final void onUpdateEmailResult(HashMap<String, String> response) {
        isLoading = false;
        Toast toast = null;
        Log.i("jdoe", "response = " + response);
        if (response != null && response.get("status").equals("success")) {
            String message = null;
            if (response.containsKey("message")) {
                message = response.get("message");
            } else
                message = "Email has been updated We have sent an link to your email id " + newEmailBox.getText().toString() + " , please click on the link and verify email";
            toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);

            Preferences.put(getActivity(), "USER_EMAIL", newEmailBox.getText().toString());
            Preferences.put(getActivity(), Preferences.KEY_USER_EMAIL_DEFAULT, newEmailBox.getText().toString());
            Preferences.put(getActivity(), "USER_PASSWD", LoginSignup.convertPassMd5(passwordBox.getText().toString()));
            applyNewEmail();

        } else if (response != null && response.get("status").equals("error")) {
            toast = Toast.makeText(getActivity(), response.get("error"), Toast.LENGTH_LONG);
            runPollNow();
        } else {
            toast = Toast.makeText(getActivity(), "Something went wrong.", Toast.LENGTH_LONG);
            runPollNow();
        }

        // These controls were disabled in onUpdateEmailPreExecute and are re-enabled in every
        // branch, including failures.
        resendButton.setEnabled(true);
        changeEmailButton.setEnabled(true);
        codeBox.setEnabled(true);

        Typeface specialFont = Defaults.getSpecialLanguageTypeface(getActivity());
        if (specialFont != null) {
            CAUtility.setFontToAllTextView(getActivity(), toast.getView(), specialFont);
        }
        toast.show();

    }

    /**
     * Runs on the UI thread before the update request starts; stopping the poll and locking
     * resend, change-email and code entry keeps other requests from running alongside the address
     * change.
     */
    public final void onUpdateEmailPreExecute() {
        cancelPolling();
        resendButton.setEnabled(false);
        changeEmailButton.setEnabled(false);
        codeBox.setEnabled(false);
    }


    /**
     * Unlike the update handler, polling restarts before the branches, so the link check resumes
     * whatever the resend outcome.
     */
    public final void onResendResult(HashMap<String, String> response) {
        isLoading = false;
        resendButton.setEnabled(true);
        changeEmailButton.setEnabled(true);
        codeBox.setEnabled(true);
        runPollNow();
        Log.i("jdoe", "response = " + response);
        Toast toast = null;
        if (response != null && response.get("status").equals("success")) {
            String message = null;
            if (response.containsKey("message")) {
                message = response.get("message");
            } else
                message = "Verification Link has been successfully sent on your email ID " + userEmail;
            toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);

        } else if (response != null && response.get("status").equals("error")) {
            toast = Toast.makeText(getActivity(), response.get("error"), Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(getActivity(), "Something went wrong.", Toast.LENGTH_LONG);
        }

        Typeface specialFont = Defaults.getSpecialLanguageTypeface(getActivity());
        if (specialFont != null) {
            CAUtility.setFontToAllTextView(getActivity(), toast.getView(), specialFont);
        }
        toast.show();
    }

    public final void onResendPreExecute() {
        cancelPolling();
        resendButton.setEnabled(false);
        changeEmailButton.setEnabled(false);
        codeBox.setEnabled(false);
    }

    /**
     * The code box stays enabled here because onCheckCodePreExecute never disables it. A failed
     * check restarts polling so the link can still verify the account, and success leaves through
     * navigateToStartTest.
     */
    public final void onCheckCodeResult(HashMap<String, String> response) {
        Log.i("jdoe", "response = " + response);
        resendButton.setEnabled(true);
        changeEmailButton.setEnabled(true);
        Toast toast = null;
        if (response != null && response.get("status").equals("success")) {
            String message = null;
            if (response.containsKey("message")) {
                message = response.get("message");
            } else
                message = getResources().getString(R.string.test_app_verfiication_successful);
            toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
            navigateToStartTest();

        } else if (response != null && response.get("status").equals("error")) {
            toast = Toast.makeText(getActivity(), response.get("error"), Toast.LENGTH_LONG);
            runPollNow();
        } else {
            toast = Toast.makeText(getActivity(), "Something went wrong.", Toast.LENGTH_LONG);
            runPollNow();
        }

        Typeface specialFont = Defaults.getSpecialLanguageTypeface(getActivity());
        if (specialFont != null) {
            CAUtility.setFontToAllTextView(getActivity(), toast.getView(), specialFont);
        }
        toast.show();
    }

    public final void onCheckCodePreExecute() {
        cancelPolling();
        resendButton.setEnabled(false);
        changeEmailButton.setEnabled(false);
    }

    /**
     * Polling stops and KEY_IS_VERIFIED is stored before leaving. CLEAR_TOP with NEW_TASK and the
     * finish call drop this screen, so going back does not return to verification.
     */
    public final void navigateToStartTest() {
        cancelPolling();
        Preferences.put(getActivity(), "KEY_IS_VERIFIED", true);

        Intent startTestIntent = new Intent(getActivity(),
                StartTestActivity.class);

        startTestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startTestIntent);
        finish();

    }


    /**
     * Must run after the new address is saved, so the restarted poll checks the updated userEmail.
     */
    public final void applyNewEmail() {
        userEmail = newEmailBox.getText().toString();
        runPollNow();
    }

    /**
     * Nulling the handler and calling cancel(true) on every task mean that AsyncTask calls
     * onCancelled instead of onPostExecute, so no result handler touches this destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        handler = null;

        if (verifyEmailTask != null) {
            verifyEmailTask.cancel(true);
        }
        if (resendTask != null) {
            resendTask.cancel(true);
        }
        if (updateEmailTask != null) {
            updateEmailTask.cancel(true);
        }
        if (checkCodeTask != null) {
            checkCodeTask.cancel(true);
        }
    }

    /**
     * Every time the screen returns, the poll restarts with an immediate check instead of waiting
     * a full interval.
     */
    @Override
    public void onResume() {
        super.onResume();
        runPollNow();
    }

    /**
     * Only the pending repeat is removed; a request already running can still deliver its result.
     */
    @Override
    public void onStop() {
        super.onStop();
        cancelPolling();
    }

    /**
     * Sends the code untrimmed together with the current userEmail as params[0] and params[1] for
     * CheckCodeTask.
     */
    public final void startCheckCodeTask() {
        String[] params = { userEmail, codeBox.getText().toString()};
        if (checkCodeTask != null) {
            checkCodeTask.cancel(true);
        }
        checkCodeTask = new CheckCodeTask();
        checkCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public final void startResendTask() {
        String[] params = { userEmail };
        if (resendTask != null) {
            resendTask.cancel(true);
        }
        resendTask = new ResendEmailTask();
        resendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }


    /**
     * The password is converted with LoginSignup.convertPassMd5 before it is sent, and the params
     * order (old email, new email, password) must match the indexes UpdateEmailTask reads.
     */
    public final void startUpdateEmailTask() {
        String oldEmail = userEmail;
        String newEmail = newEmailBox.getText().toString();
        String password = LoginSignup.convertPassMd5(passwordBox.getText().toString());

        String[] params = { oldEmail, newEmail, password };
        if (updateEmailTask != null) {
            updateEmailTask.cancel(true);
        }
        updateEmailTask = new UpdateEmailTask();
        updateEmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }


    /**
     * Has no pre-execute hook, so poll requests never disable controls; its result goes to
     * onVerifyEmailResult.
     */
    public class VerifyEmailTask extends AsyncTask<String, Void, HashMap<String, String>> {

        @Override
        public HashMap<String, String> doInBackground(String... params) {
            // A task cancelled before it starts returns null, which any result handler would treat
            // as the generic failure; any exception from the request is also turned into null.
            if (isCancelled())
                return null;

            String email = params[0];
            HashMap<String, String> resultMap = null;
            try {
                resultMap = LoginSignup.verifyEmail(getActivity(),
                        email);
            } catch (Exception e1) {
                resultMap = null;
                e1.printStackTrace();
            }
            return resultMap;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute(HashMap<String, String> response) {
            onVerifyEmailResult(response);
        }
    }

    /**
     * onPreExecute runs on the UI thread before doInBackground, so resend and change-email are
     * locked before the code is sent.
     */
    public class CheckCodeTask extends AsyncTask<String, Void, HashMap<String, String>> {

        @Override
        public HashMap<String, String> doInBackground(String... params) {
            if (isCancelled())
                return null;

            String email = params[0];
            String code = params[1];
            HashMap<String, String> resultMap = null;
            try {
                resultMap = LoginSignup.CheckVerificationCode(getActivity(),
                        email, code);
            } catch (Exception e1) {
                resultMap = null;
                e1.printStackTrace();
            }
            return resultMap;
        }

        @Override
        public void onPreExecute() {
            onCheckCodePreExecute();
        }

        @Override
        public void onPostExecute(HashMap<String, String> response) {
            onCheckCodeResult(response);
        }
    }

    /**
     * Sends only the current userEmail; its hooks lock and unlock the same three controls as the
     * update flow.
     */
    public class ResendEmailTask extends AsyncTask<String, Void, HashMap<String, String>> {

        @Override
        public HashMap<String, String> doInBackground(String... params) {
            if (isCancelled())
                return null;

            String email = params[0];
            HashMap<String, String> resultMap = null;
            try {
                resultMap = LoginSignup.resendEmail(getActivity(),
                        email);
            } catch (Exception e1) {
                resultMap = null;
                e1.printStackTrace();
            }
            return resultMap;
        }

        @Override
        public void onPreExecute() {
            onResendPreExecute();
        }

        @Override
        public void onPostExecute(HashMap<String, String> response) {
            onResendResult(response);
        }
    }

    /**
     * Reads old email, new email and converted password from params by position, matching the
     * array built in startUpdateEmailTask.
     */
    public class UpdateEmailTask extends AsyncTask<String, Void, HashMap<String, String>> {

        @Override
        public HashMap<String, String> doInBackground(String... params) {
            if (isCancelled())
                return null;

            String oldEmail = params[0];
            String newEmail = params[1];
            String password = params[2];
            HashMap<String, String> resultMap = null;
            try {
                resultMap = LoginSignup.updateEmail(getActivity(),
                        oldEmail, newEmail, password);
            } catch (Exception e1) {
                resultMap = null;
                e1.printStackTrace();
            }
            return resultMap;
        }

        @Override
        public void onPreExecute() {
            onUpdateEmailPreExecute();
        }

        @Override
        public void onPostExecute(HashMap<String, String> response) {
            onUpdateEmailResult(response);
        }
    }

    /**
     * Gives listeners and inner tasks the outer activity as a Context, since plain "this" there
     * means the anonymous or inner object.
     */
    public final VerifyScreen getActivity() {
        return VerifyScreen.this;
    }
}
