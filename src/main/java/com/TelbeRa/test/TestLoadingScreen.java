/*
 * Shows a loading screen that fetches the current test's definition from the server, downloads its
 * speaking archive and listening audio into app storage while showing progress, and then lets the
 * user start the test. onCreate or Try again runs checkTest on a background thread. checkTest
 * calls fetchTestData, which parses the JSON, splits 100 progress points between speaking and
 * listening, and calls downloadSoundFiles and then downloadListeningFile for each file, posting
 * every view change through runOnUiThread. Success reveals Start test, which records the test as
 * started on another thread while walking a permission chain (camera, microphone, read and write
 * storage) that ends in openTestActivity with the test JSON. A two-minute timer offers Try again
 * if the download hasn't finished, and an atomic flag keeps checks from overlapping.
 */
package com.TelbeRa.test;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.app.CAActivity;
import com.TelbeRa.common.CAApplication;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.common.server.CAServerParameter;
import com.TelbeRa.common.unzip.FileUnzipper;
import com.TelbeRa.database.entity.EnglishTest;
import com.TelbeRa.defaults.Defaults;
import com.telbera.test.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are changed only on the UI thread; work running in checkTest reaches them through
 * runOnUiThread and the static helpers at the end of the class.
 */
public class TestLoadingScreen extends CAActivity {
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; each
     * must stay distinct so that a result goes to the right step of the chain.
     */
    public static final int REQUEST_CODE_ASK_CAMERA_PERMISSIONS = 19882;
    public static final int REQUEST_CODE_ASK_MICROPHONE_PERMISSIONS = 19883;
    public static final int REQUEST_CODE_ASK_WRITE_EXTERNAL_PERMISSIONS = 19884;
    public static final int REQUEST_CODE_ASK_READ_EXTERNAL_PERMISSIONS = 19885;
    /**
     * Read from the TEST_ID preference by checkTest, with "-1" when the preference is unset, and
     * written into the EnglishTest record when the test starts.
     */
    public String testId = "";
    public TextView statusText;
    public Button startTestButton, writeToHeButton, mainMenuButton, tryAgainButton;
    public CountDownTimer timeoutTimer;
    public ProgressBar downloadProgressBar;
    public TextView downloadText;
    public RelativeLayout progressDetails;
    /**
     * Parsed from the server's data field in fetchTestData and null until then; the permission
     * checks and openTestActivity read it and assume a successful fetch has already set it.
     */
    public JSONObject testData;
    /**
     * Audio paths of the listening sets
     */
    public ArrayList<String> listeningAudioPaths;

    /**
     * Levels are visited in this order, so listening files download from A2 up to C2; a level
     * missing from the Listening object is skipped.
     */
    public String[] listeningLevels = {"A2", "B1", "B2", "C1", "C2"};
    /**
     * Loop position for that walk, reset to 0 at the start of each parse.
     */
    public int listeningLevelIndex = 0;

    /**
     * Name of the speaking archive, appended both to the download URL and to the local path under
     * testData.
     */
    public String speakingAudioPath = "";

    /**
     * Points of the progress bar given to each part: 100/0, 80/20 or 0/100 for speaking/listening,
     * depending on which parts exist; both stay 0 when the test has neither part, and
     * fetchTestData treats that as an immediate success.
     */
    public int listeningProgressShare, speakingProgressShare;
    public AtomicInteger progressCounter;
    /**
     * Set by showDownloadSuccess and cleared by showDownloadFailure; the timeout timer reads it to
     * decide whether to reveal Try again.
     */
    public boolean testDownloaded = false;
    /**
     * True while checkTest runs, so a second call returns at once instead of starting an
     * overlapping fetch.
     */
    public final AtomicBoolean checking = new AtomicBoolean(false);

    @Override
    public void onAttachedToWindow() {
        // Reports this screen to analytics each time it is attached to a window.
        CAAnalyticsUtility.sendScreenName(this);
        super.onAttachedToWindow();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_loading_screen);
        statusText = findViewById(R.id.title);
        startTestButton = findViewById(R.id.startTest);
        writeToHeButton = findViewById(R.id.writeToHE);
        mainMenuButton = findViewById(R.id.mainMenu);
        downloadProgressBar = findViewById(R.id.downloadProgress);
        tryAgainButton = findViewById(R.id.tryAgain);
        downloadText = findViewById(R.id.downloadText);
        progressDetails = findViewById(R.id.progress_details);
        /*
         * Counter is started when the test data is fetched.
         * If the test is not downloaded within 2 minutes,
         * tryAgain button will be shown
         */
        timeoutTimer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Only onFinish acts, since onTick is empty. A success that arrived before the
                // deadline keeps the button hidden here, and showDownloadFailure cancels the timer
                // because it already shows Try again.
                if (!testDownloaded) {
                    tryAgainButton.setVisibility(View.VISIBLE);
                } else {
                    tryAgainButton.setVisibility(View.GONE);
                }
            }
        };
        // Listeners are wired before any download starts, so Try again works as soon as it becomes
        // visible.
        setupClickListeners();
        Log.d("TestPre", "Calleed checkTest()");
        // fetchTestData makes a synchronous server call and downloads files, so checkTest runs off
        // the UI thread. When offline, the check never starts, and only the offline message with
        // Try again is shown.
        if (CAUtility.isConnectedToInternet(getApplicationContext())) {
            new Thread(new Runnable() {
                public void run() {
                    checkTest();

                }
            }).start();
        } else {
            showMessage(String.format(getResources().getString(R.string.test_app_paid_test_last_fragment_text5)));
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Each grant moves to the next step of the chain: camera, then microphone (only for tests
        // with a Speaking part), then read storage, then write storage, then openTestActivity. A
        // denial shows the rationale dialog when Android says one is due. Otherwise it shows the
        // dialog that sends the user to app settings, because a request denied for good would not
        // show the system prompt again.
        switch (requestCode) {
            case REQUEST_CODE_ASK_CAMERA_PERMISSIONS: {
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A test without a Speaking part needs no microphone, so the chain goes
                    // straight to read storage.
                    if (testData.has("Speaking")) {
                        checkMicrophonePermission();

                    } else {
                        checkReadStoragePermission();
                    }
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    showPermissionRationaleDialog(R.string.perm_camera_why_we_need_message);
                } else {
                    showSettingsPermissionDialog(R.string.perm_camera_go_to_settings_message);
                }
            }
            break;
            case REQUEST_CODE_ASK_MICROPHONE_PERMISSIONS: {
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkReadStoragePermission();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    showPermissionRationaleDialog(R.string.perm_microphone_why_we_need_message);
                } else {
                    showSettingsPermissionDialog(R.string.perm_microphone_go_to_settings_message);
                }
            }
            break;
            case REQUEST_CODE_ASK_WRITE_EXTERNAL_PERMISSIONS: {
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openTestActivity();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionRationaleDialog(R.string.perm_writeexternal_why_we_need_message);
                } else {
                    showSettingsPermissionDialog(R.string.perm_writeexternal_go_to_settings_message);
                }
            }
            break;
            case REQUEST_CODE_ASK_READ_EXTERNAL_PERMISSIONS: {
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkWriteStoragePermission();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionRationaleDialog(R.string.perm_readexternal_why_we_need_message);
                } else {
                    showSettingsPermissionDialog(R.string.perm_readexternal_go_to_settings_message);
                }
            }
            break;
            default: {
                // Codes not issued by this screen go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing here; the screen closes only through Main menu, the settings dialog or
        // openTestActivity.
        return;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * On API 23 and later, asks for the camera if it is missing; the answer comes back through
     * onRequestPermissionsResult. When the camera is already granted, the chain continues to the
     * microphone or to read storage.
     */
    public final void checkCameraPermission() {
        Log.d("PermissionRevamped", "checkCamera");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_CAMERA_PERMISSIONS);
            } else {
                if (testData.has("Speaking")) {
                    checkMicrophonePermission();
                } else {
                    checkReadStoragePermission();
                }
            }
        }
    }

    /**
     * Only a test with a Speaking part needs the microphone; without one, the chain ends here and
     * opens the test directly, skipping the storage checks.
     */
    public final void checkMicrophonePermission() {
        Log.d("PermissionRevamped", "checkForMicrophonePermissions");
        if (testData.has("Speaking")) {
            Log.d("PermissionRevamped", "hasPermission ");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_ASK_MICROPHONE_PERMISSIONS);
                } else {
                    checkReadStoragePermission();
                }
            } else {
                Log.d("PermissionRevamped", "not hasPermission ");
            }
        } else {
            openTestActivity();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final void checkReadStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_READ_EXTERNAL_PERMISSIONS);
            } else {
                checkWriteStoragePermission();
            }
        }
    }

    /**
     * Last link of the chain: once write storage is held, openTestActivity launches the test and
     * closes this screen.
     */
    public final void checkWriteStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_WRITE_EXTERNAL_PERMISSIONS);
            } else {
                openTestActivity();
            }
        }
    }

    /**
     * Used for the offline message and for server error text; hides progress and every action
     * except Try again, so retrying is the only way forward.
     */
    public final void showMessage(String message) {
        statusText.setText(message);
        downloadProgressBar.setVisibility(View.GONE);
        progressDetails.setVisibility(View.GONE);
        startTestButton.setVisibility(View.GONE);
        writeToHeButton.setVisibility(View.GONE);
        mainMenuButton.setVisibility(View.GONE);
        tryAgainButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the analytics event with the stored TEST_ID, or NOT_SET when it is absent. Leaves only
     * Start test visible and sets testDownloaded, so a later timer finish keeps Try again hidden.
     */
    public final void showDownloadSuccess() {
        CAAnalyticsUtility.sendEvent("Test download",
                "TestDownloaded", Preferences.get(getApplicationContext(), "TEST_ID", "NOT_SET"));
        statusText.setText(getString(R.string.test_app_paid_test_last_fragment_text2));
        downloadProgressBar.setVisibility(View.GONE);
        progressDetails.setVisibility(View.GONE);
        startTestButton.setVisibility(View.VISIBLE);
        writeToHeButton.setVisibility(View.GONE);
        mainMenuButton.setVisibility(View.GONE);
        tryAgainButton.setVisibility(View.GONE);
        testDownloaded = true;
    }

    /**
     * Shows the failure text with Try again and cancels the timeout, since the button is already
     * offered; the catch swallows any exception from cancel so that the failure screen still
     * stands.
     */
    public final void showDownloadFailure() {
        CAAnalyticsUtility.sendEvent("Test download",
                "TestDownloadFailed", Preferences.get(getApplicationContext(), "TEST_ID", "NOT_SET"));
        statusText.setText(getString(R.string.test_app_paid_test_last_fragment_text3));
        downloadProgressBar.setVisibility(View.GONE);
        progressDetails.setVisibility(View.GONE);
        startTestButton.setVisibility(View.GONE);
        tryAgainButton.setVisibility(View.VISIBLE);
        testDownloaded = false;
        try {
            timeoutTimer.cancel();
        } catch (Exception e) {

        }
    }

    /**
     * Wires the four buttons; only Start test and Try again start work, and both run it on new
     * threads.
     */
    public final void setupClickListeners() {
        startTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled and dimmed at once so that a second tap cannot create a second started
                // record; it is enabled again only if recording throws.
                startTestButton.setEnabled(false);
                startTestButton.setAlpha(0.7f);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The record is stored with sync status 2 before the server is told.
                            // setTestStatus then decides the final status: 1 when it returns 1,
                            // and 0 otherwise, after which the row is updated. StartedOn and
                            // CompletedOn both get the current time, formatted as yyyy-MM-dd
                            // HH:mm:ss in the US locale.
                            EnglishTest englishTest = new EnglishTest();
                            englishTest.setTestId(testId);
                            englishTest.setLanguage("English");
                            englishTest.setTestState("started");
                            englishTest.setPaymentId(Preferences.get(getApplicationContext(), "PAYMENT_ID", "NA"));
                            SimpleDateFormat format = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss", Locale.US);
                            englishTest.setStartedOn(format.format(new Date()));
                            englishTest.setCompletedOn(format.format(new Date()));
                            englishTest.setSyncStatus(2);
                            EnglishTest.add(englishTest);
                            int response = CAUtility.setTestStatus(
                                    getApplicationContext(), "started");
                            if (response == 1)
                                englishTest.setSyncStatus(1);
                            else
                                englishTest.setSyncStatus(0);
                            EnglishTest.update(englishTest);
                            // Clears the active and prepaid flags; the test is counted as used
                            // through usedTest only when IS_SIGNUP_TEST_ENABLE is false.
                            Preferences.put(getApplicationContext(), "IS_ACTIVE_TEST", false);
                            Preferences.put(getApplicationContext(), "IS_PREPAID_TEST", false);
                            if (!Preferences.get(getApplicationContext(), "IS_SIGNUP_TEST_ENABLE", false)) {
                                CAUtility.usedTest(getApplicationContext());
                            }
                        } catch (Throwable e) {
                            // Any failure, errors included, restores the button on the UI thread
                            // so the user can tap it again.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    startTestButton.setEnabled(true);
                                    startTestButton.setAlpha(1.0f);
                                }
                            });
                        }
                    }
                }).start();

                // The permission chain starts right away on the UI thread and does not wait for
                // the record thread. isPhotoClickAllow is true when the test JSON lacks it, so the
                // camera is requested unless the server turns it off. With photos off, a Speaking
                // test still asks for the microphone, and any other test opens directly. Below API
                // 23 permissions are granted at install, so the test opens at once.
                boolean isPhotoClickAllow = testData.optBoolean("isPhotoClickAllow", true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (isPhotoClickAllow) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            checkCameraPermission();
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (testData.has("Speaking")) {
                                checkMicrophonePermission();
                            } else {
                                openTestActivity();
                            }
                        }
                    }
                } else {
                    openTestActivity();
                }
            }
        });
        writeToHeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mainMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen with the left_in/right_out transition.
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When online, restores the progress views and loading text and hides Try again
                // before starting checkTest on a new thread; checkTest's guard turns a tap during
                // a running check into a timer restart. When offline, only a short toast appears,
                // using the special language typeface when one is set.
                if (CAUtility.isConnectedToInternet(getApplicationContext())) {
                    downloadProgressBar.setVisibility(View.VISIBLE);
                    progressDetails.setVisibility(View.VISIBLE);
                    statusText.setText(String.format(getResources().getString(
                            R.string.test_app_paid_test_last_fragment_text1)));
                    tryAgainButton.setVisibility(View.GONE);
                    new Thread(new Runnable() {
                        public void run() {
                            checkTest();
                        }

                    }).start();
                } else {
                    String networkAlert = getString(R.string.network_error_1);
                    Toast toast = Toast.makeText(getApplicationContext(), networkAlert, Toast.LENGTH_SHORT);
                    Typeface typeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
                    if (typeface != null)
                        CAUtility.setFontToAllTextView(TestLoadingScreen.this, toast.getView(), typeface);
                    toast.show();
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void showSettingsPermissionDialog(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.unlock_confirm_accept,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:"
                                    + getPackageName()));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivity(intent);
                        }
                        TestLoadingScreen.this.finish();
                    }
                });
        builder.create();
        builder.show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void showPermissionRationaleDialog(final int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.unlock_confirm_accept,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (message == R.string.perm_camera_why_we_need_message) {
                            Log.d("PermissionRevamped", "Called 1 ");
                            requestCameraPermission(TestLoadingScreen.this);
                        } else if (message == R.string.perm_microphone_why_we_need_message) {
                            Log.d("PermissionRevamped", "Called 2 ");
                            requestMicrophonePermission(TestLoadingScreen.this);
                        } else if (message == R.string.perm_readexternal_why_we_need_message) {
                            Log.d("PermissionRevamped", "Called 3 ");
                            requestReadStoragePermission(TestLoadingScreen.this);
                        } else if (message == R.string.perm_writeexternal_why_we_need_message) {
                            Log.d("PermissionRevamped", "Called 4 ");
                            requestWriteStoragePermission(TestLoadingScreen.this);
                        }

                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Resets IS_TEST_DATA_UPLOADED and passes the whole test JSON as the testJson string extra,
     * with isSampleTest false. Finishes this screen so it is not left under the test. testData
     * must already be set by a successful fetch, or toString throws.
     */
    public final void openTestActivity() {
        Preferences.put(getApplicationContext(), "IS_TEST_DATA_UPLOADED", false);
        Intent intent = new Intent(TestLoadingScreen.this,
                CATestActivity.class);
        intent.putExtra("isSampleTest", false);
        intent.putExtra("testJson", (testData).toString());
        TestLoadingScreen.this.startActivity(intent);
        TestLoadingScreen.this.finish();
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Synchronized, and clamped at 100 so that increments which overshoot, such as 98 plus 6,
     * still show a full bar; values below 0 pass through unchanged.
     */
    public final synchronized void setDownloadProgress(int progress) {
        if (progress > 100) progress = 100;

        downloadProgressBar.setProgress(progress);
    }

    /**
     * Same clamp for the label, written as the number followed by a percent sign.
     */
    public final synchronized void setDownloadPercent(int progress) {
        if (progress > 100) progress = 100;

        downloadText.setText(progress + "%");
    }

    /**
     * Runs on a background thread from checkTest. Starts the timeout and requests getTestData with
     * the test id, the stored email, the test flags and TEST_TYPE (speaking when unset). Collects
     * audio paths from the JSON, then downloads speaking first and listening after, posting every
     * view update to the UI thread. IOException and JSONException end in the failure screen here;
     * other exceptions reach checkTest, which shows the same screen.
     */
    public final void fetchTestData(String testID) throws Exception {
        // Start timer to check if test is successfully downloaded or not
        timeoutTimer.start();
        ArrayList<CAServerParameter> params = new ArrayList<>();
        params.add(new CAServerParameter("testId", testID));
        params.add(new CAServerParameter("email", Preferences.get(CAApplication.getApplication(), "DEFAULT_EMAIL", "")));
        params.add(new CAServerParameter("test", "true"));
        params.add(new CAServerParameter("certified_test", "true"));
        params.add(new CAServerParameter("testType", Preferences.get(getApplicationContext(), "TEST_TYPE", "speaking")));

        // A fresh list on each fetch keeps paths from an earlier try from being downloaded twice.
        listeningAudioPaths = new ArrayList<>();
        progressCounter = new AtomicInteger(0);
        try {

            String responseJSON = CAServerInterface.callPHPActionSync(this, "getTestData", params);

            JSONObject responseObject = new JSONObject(responseJSON);
            Log.i("TestTest", "response = " + responseObject);
            // A success value of 1 parses the data field, itself a JSON string, as the test. Any
            // other success value counts as a failure, and an error field shows the server's own
            // text through showMessage.
            if (responseObject.has("success")) {
                if (responseObject.getInt("success") == 1) {

                    String jsonData = responseObject.getString("data");
                    testData = new JSONObject(jsonData);

                    // Only a test with a Speaking part has an AudioPath; its name is what
                    // downloadSoundFiles fetches.
                    if (testData.has("Speaking")) {
                        JSONObject speakingAudioObj = testData.getJSONObject("Speaking");

                        if (speakingAudioObj.has("AudioPath")) {
                            speakingAudioPath = speakingAudioObj.optString("AudioPath");
                        }
                    }

                    if (testData.has("Listening")) {
                        JSONObject listeningObj = testData.getJSONObject("Listening");

                        listeningLevelIndex = 0;
                        while (listeningLevelIndex < listeningLevels.length) {
                            String levelName = listeningLevels[listeningLevelIndex];
                            if (listeningObj.has(levelName)) {
                                JSONObject levelObj = listeningObj.getJSONObject(levelName);

                                // levels has Set_0,Set_1 ..... so on
                                for (int i = 0; i < 10; i++) {
                                    // Only Set_0 through Set_9 are looked up, so Set_10 and above
                                    // are not read; missing numbers in between are simply skipped.
                                    String setName = "Set_" + i;

                                    if (levelObj.has(setName)) {
                                        JSONObject setObj = levelObj.getJSONObject(setName);

                                        // check if audio_path is present in the set
                                        if (setObj.has("audio_path")) {
                                            String audioPath = setObj.getString("audio_path");

                                            // Skips empty paths and the literal text null, so a
                                            // set without audio adds nothing to the list.
                                            if (audioPath != null && !"".equals(audioPath) &&
                                                    !"null".equals(audioPath) && !audioPath.isEmpty()) {
                                                listeningAudioPaths.add(audioPath);
                                            }
                                        }
                                    }
                                }

                            }
                            listeningLevelIndex++;
                        }
                    }

                    // NOW DOWNLOAD STEP
                    downloadProgressBar.setMax(100);
                    // For example, speaking plus three listening files gives 80 and 20, speaking
                    // alone gives 100, and listening alone gives 0 and 100.
                    if (CAUtility.isValidString(speakingAudioPath)) {
                        speakingProgressShare = 100;
                        if (listeningAudioPaths != null && listeningAudioPaths.size() > 0) {
                            listeningProgressShare = 20;
                            speakingProgressShare = 80;
                        }
                    } else {
                        if (listeningAudioPaths != null && listeningAudioPaths.size() > 0) {
                            speakingProgressShare = 0;
                            listeningProgressShare = 100;
                        }
                    }

                    // With neither part to download, the bar is filled and success is shown
                    // straight away.
                    if (listeningProgressShare <= 0 && speakingProgressShare <= 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                downloadProgressBar.setMax(100);
                                setDownloadProgressStatic(TestLoadingScreen.this, 100);
                                setDownloadPercentStatic(TestLoadingScreen.this, 100);
                                onDownloadSuccessStatic(TestLoadingScreen.this);
                            }
                        });
                    } else {
                        if (speakingProgressShare > 0) {
                            // The speaking archive comes first; its progress fills the bar from 0
                            // up to speakingProgressShare, and a failure ends the whole fetch.
                            if (!downloadSoundFiles()) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        onDownloadFailureStatic(TestLoadingScreen.this);
                                    }
                                });
                                return;
                            }
                        }

                        if (listeningProgressShare > 0) {
                            // Integer share per file: 20 points over 3 files gives 6 each, so the
                            // bar goes 80, 86, 92, 98, and the final step below sets 100. With
                            // more than 20 files the increment is 0, and the bar holds until that
                            // final step.
                            final int increment = listeningProgressShare / listeningAudioPaths.size();

                            for (String it : listeningAudioPaths) {
                                if (downloadListeningFile(it)) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // Reads the bar's value when the posted runnable runs,
                                            // so each increment builds on what the UI already
                                            // shows.
                                            int progress = downloadProgressBar.getProgress();
                                            setDownloadProgressStatic(TestLoadingScreen.this, progress + increment);
                                            setDownloadPercentStatic(TestLoadingScreen.this, progress + increment);
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            onDownloadFailureStatic(TestLoadingScreen.this);
                                        }
                                    });
                                    // The first failed listening file stops the loop and shows
                                    // failure. Files already saved stay in ListenTest and are
                                    // reused on a later try, because downloadListeningFile treats
                                    // an existing file as done.
                                    return;
                                }
                            }
                        }

                        // Reached only when every part succeeded; forces 100 because integer
                        // shares can fall short of it.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                setDownloadProgressStatic(TestLoadingScreen.this, 100);
                                setDownloadPercentStatic(TestLoadingScreen.this, 100);
                                onDownloadSuccessStatic(TestLoadingScreen.this);
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onDownloadFailureStatic(TestLoadingScreen.this);
                        }
                    });

                }
            } else if (responseObject.has("error")) {
                // The server's error text replaces the status, and Try again is shown.
                final String errorStr = responseObject.getString("error");
                runOnUiThread(new Runnable() {
                    public void run() {
                        showMessageStatic(TestLoadingScreen.this, errorStr);
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                public void run() {
                    onDownloadFailureStatic(TestLoadingScreen.this);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                public void run() {
                    onDownloadFailureStatic(TestLoadingScreen.this);
                }
            });
        }
    }

    /**
     * Clears the testData folder and downloads the speaking archive into it, showing progress up
     * to speakingProgressShare. Then unpacks it with FileUnzipper into the same folder and deletes
     * the archive. Returns the unzip result, or true when the archive is already present. Returns
     * false when the path escapes the folder, when the download fails, or on any throwable.
     */
    public boolean downloadSoundFiles() {

        String zipLoc = getFilesDir() + "/testData/";
        // clear previously extracted test data

        File testDataDir = new File(zipLoc);
        // Deletes the folder's direct entries and then the folder, so each fetch starts from an
        // empty extraction folder.
        if (testDataDir.exists()) {
            File[] oldFiles = testDataDir.listFiles();
            if (oldFiles != null) {
                for (File temp : oldFiles) {
                    temp.delete();
                }
            }
            testDataDir.delete();
        }
        String fileName = getFilesDir() + "/testData/" + this.speakingAudioPath;
        // The files are on the server's own host, unless the server setting is the default
        Uri server = Uri.parse(CAServerInterface.getServerUrl(this));
        // For a server other than the default, only its scheme and authority are kept, so any path
        // in the server setting is dropped before /Test-App/test_mp3/ is added.
        String fileHost = CAServerInterface.DEFAULT_SERVER_URL.equals(server.toString()) ? "https://files.example" : server.getScheme() + "://" + server.getEncodedAuthority();
        String downloadURL = fileHost + "/Test-App/test_mp3/" + this.speakingAudioPath;

        File zipFile = new File(fileName);
        // The archive name comes from the server, so a name with .. or separators that resolves
        // outside testData is refused before anything is written.
        if (!isInsideFolder(new File(zipLoc), zipFile)) {
            return false;
        }
        // An archive already on disk counts as downloaded: the bar moves to the speaking share,
        // and the method returns true without unpacking it again.
        if (zipFile.exists()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    setDownloadProgressStatic(TestLoadingScreen.this, getProgressMax(TestLoadingScreen.this));
                    setDownloadPercentStatic(TestLoadingScreen.this, getProgressMax(TestLoadingScreen.this));
                }
            });
            return true;
        }
        try {
            URL url = new URL(downloadURL);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Only the connect step has a 30-second limit; reads use the connection's default.
            urlConnection.setConnectTimeout(30000);
            urlConnection.connect();

            BufferedInputStream is = new BufferedInputStream(urlConnection.getInputStream());
            zipFile.getParentFile().mkdirs();

            FileOutputStream os = new FileOutputStream(zipFile);
            int total = 0;
            int len;
            byte data[] = new byte[4096];
            // Content length is -1 when the server does not send one; percent then stays 0 until
            // the final 100.
            int size = urlConnection.getContentLength();

            while ((len = is.read(data)) > 0) {
                total += len;
                os.write(data, 0, len);
                // Widened to long before multiplying so that large files don't overflow: with a
                // share of 80 and 40 MB read, 80 times 41943040 is past the int range. For
                // example, a share of 80 with 512000 of 1024000 bytes read gives 40.
                final int percent = size > 0 ? (int) ((long) speakingProgressShare * total / size) : 0;
                runOnUiThread(new Runnable() {
                    public void run() {
                        setDownloadProgressStatic(TestLoadingScreen.this, Math.round(percent));
                        setDownloadPercentStatic(TestLoadingScreen.this, Math.round(percent));

                    }
                });
            }

            // Closing streams
            os.flush();
            os.close();
            is.close();

            // Unpacks into the same testData folder, then removes the archive whether or not
            // unzipping worked.
            FileUnzipper unziper = new FileUnzipper(fileName, zipLoc);
            boolean unzipped = unziper.unzip();
            zipFile.delete();
            return unzipped;
        } catch (Throwable e) {
            if (zipFile.exists())
                zipFile.delete();
            return false;
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The base gets a trailing
     * separator so that a sibling such as testDataX does not pass as being inside testData. A path
     * that cannot be resolved counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    public final void checkTest() {
        // One check and download at a time: Try again while one still runs leaves it to report,
        // and the timer offers Try again once more after another two minutes.
        if (checking.getAndSet(true)) {
            timeoutTimer.start();
            return;
        }
        try {
            Log.i("TestTest", "checkTest()");
            // TEST_ID is read again on each check, so a retry uses the current preference.
            testId = Preferences.get(TestLoadingScreen.this, "TEST_ID", "-1");
            fetchTestData(testId);
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                public void run() {
                    onDownloadFailureStatic(TestLoadingScreen.this);
                }
            });
        } finally {
            // Cleared in finally so that any exit, failure included, lets the next Try again run.
            checking.set(false);
        }
    }

    /**
     * Downloads one listening file into ListenTest, named after the last segment of its URL. Only
     * the first space is encoded as %20, and .mp3 is appended when missing, so the URL and the
     * saved name agree. An existing file counts as done, which lets a retry skip files already
     * fetched. On any exception the partial file is deleted and false is returned.
     */
    public final boolean downloadListeningFile(String fileURL) {

        fileURL = fileURL.replaceFirst(" ", "%20");
        if (!fileURL.endsWith(".mp3")) {
            fileURL += ".mp3";
        }

        // File is used only to take the last path segment of the URL as the local name; two URLs
        // that end in the same name share one local file.
        File f = new File(fileURL);
        String fileName = f.getName();

        fileName = getFilesDir() + "/ListenTest/" + fileName;
        File audioFile = new File(fileName);

        audioFile.getParentFile().mkdirs();
        if (audioFile.exists()) {
            return true;
        }

        try {
            URL url = new URL(fileURL);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");

            FileOutputStream fileOutput = new FileOutputStream(audioFile);

            InputStream inputStream = urlConnection.getInputStream();

            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
            }

            fileOutput.close();
            inputStream.close();

            return true;

        } catch (final Exception e) {
            if (audioFile.exists()) {
                audioFile.delete();
            }

            return false;
        }
    }

    /**
     * The static helpers from here on delegate to the instance members; the permission ones are
     * how the rationale dialog resumes the chain.
     */
    public static void requestCameraPermission(TestLoadingScreen testLoadingScreen) {
        testLoadingScreen.checkCameraPermission();
    }

    public static void requestMicrophonePermission(TestLoadingScreen testLoadingScreen) {
        testLoadingScreen.checkMicrophonePermission();
    }

    public static void requestReadStoragePermission(TestLoadingScreen testLoadingScreen) {
        testLoadingScreen.checkReadStoragePermission();
    }

    public static void requestWriteStoragePermission(TestLoadingScreen testLoadingScreen) {
        testLoadingScreen.checkWriteStoragePermission();
    }

    public static void runCheckTest(TestLoadingScreen testLoadingScreen) {
        testLoadingScreen.checkTest();
    }

    public static Button getStartTestButton(TestLoadingScreen testLoadingScreen) {
        return testLoadingScreen.startTestButton;
    }

    public static String getTestId(TestLoadingScreen testLoadingScreen) {
        return testLoadingScreen.testId;
    }

    public static JSONObject getTestData(TestLoadingScreen testLoadingScreen) {
        return testLoadingScreen.testData;
    }

    public static void startTestActivity(TestLoadingScreen testLoadingScreen) {
        testLoadingScreen.openTestActivity();
    }

    /**
     * Used from posted runnables to update the bar and its label; both clamp at 100.
     */
    public static void setDownloadProgressStatic(TestLoadingScreen testLoadingScreen, int progress) {
        testLoadingScreen.setDownloadProgress(progress);
    }


    public static void setDownloadPercentStatic(TestLoadingScreen testLoadingScreen, int progress) {
        testLoadingScreen.setDownloadPercent(progress);
    }

    public static void showMessageStatic(TestLoadingScreen testLoadingScreen, String message) {
        testLoadingScreen.showMessage(message);
    }

    public static boolean isTestDownloaded(TestLoadingScreen testLoadingScreen) {
        return testLoadingScreen.testDownloaded;
    }

    public static Button getTryAgainButton(TestLoadingScreen testLoadingScreen) {
        return testLoadingScreen.tryAgainButton;
    }

    public static RelativeLayout getProgressDetails(TestLoadingScreen testLoadingScreen) {
        return testLoadingScreen.progressDetails;
    }

    public static TextView getStatusText(TestLoadingScreen testLoadingScreen) {
        return testLoadingScreen.statusText;
    }

    public static ProgressBar getDownloadProgressBar(TestLoadingScreen testLoadingScreen) {
        return testLoadingScreen.downloadProgressBar;
    }

    /**
     * Success and failure entry points that fetchTestData and checkTest post onto the UI thread.
     */
    public static void onDownloadSuccessStatic(TestLoadingScreen testLoadingScreen) {
        testLoadingScreen.onDownloadSuccess();
    }

    /**
     * Returns speakingProgressShare, the value the bar jumps to when the speaking archive is
     * already on disk.
     */
    public static int getProgressMax(TestLoadingScreen testLoadingScreen) {
        return testLoadingScreen.speakingProgressShare;
    }


    public static void onDownloadFailureStatic(TestLoadingScreen testLoadingScreen) {
        testLoadingScreen.showDownloadFailure();
    }

    /**
     * Forwards to showDownloadSuccess.
     */
    public final void onDownloadSuccess() {
        showDownloadSuccess();
    }
}
