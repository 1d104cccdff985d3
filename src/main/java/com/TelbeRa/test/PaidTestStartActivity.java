/*
 * Walks the user through a sequence of pre-test screens shown one at a time in a single fragment
 * container, then opens TestLoadingScreen. onCreate picks the sequence from two stored preferences
 * (the prepaid flag and the test type) and from whether a front camera is found. The Next,
 * Cancel/Previous and Back controls move the shared currentIndex through the fragments array, swap
 * the container's fragment and animate a progress bar at ten units per screen. On Android M and
 * later, a speaking test stops at its requirement-check screen until camera, microphone,
 * read-storage and write-storage permissions are granted, in that order. Hosted fragments drive
 * the buttons, the title and the error popup through this activity's public methods.
 */
package com.TelbeRa.test;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.app.CAFragmentActivity;
import com.TelbeRa.common.CAAnimationListener;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.purchase.CACheckoutFragment;
import com.telbera.test.R;

public class PaidTestStartActivity extends CAFragmentActivity implements SetTitleListener, CACheckoutFragment.PaymentResultReceiver {

    /**
     * Screen sequence built once in onCreate. Its length sets the progress bar maximum (length ×
     * 10), and a Next click that moves past the last entry leaves for TestLoadingScreen.
     */
    public Fragment[]         fragments;
    public TextView           titleText;
    public int                defaultStep = 1;
    /**
     * Index into fragments of the screen on show. The Next and Cancel handlers, onBackPressed and
     * the permission chain all read and change it. It can reach -1 or fragments.length just before
     * the activity finishes.
     */
    public volatile int currentIndex = 0;

    public TextView tryAgainText;
    public TextView errorText;
    public Button   crossErrorButton;
    public RelativeLayout  errorPopup;
    public RelativeLayout  nextButton;
    public RelativeLayout  cancelButton;
    public RelativeLayout  startButton;
    public RelativeLayout  backIcon;
    public String          testType;
    public  boolean         isTestRunning        = false;
    public  boolean         isLoading            = false;
    /**
     * While false, Next clicks return at once. Only onBackPressed sets it, from the result of
     * popping the back stack.
     */
    public boolean         canNavigate          = true;
    public boolean         isPrepaidTest        = false;
    public boolean         isPaused             = false;
    public ProgressBar     progressBar;
    /**
     * progressValue and progressTarget are the cursor and goal shared by both progress runnables.
     * Each update method resets them before posting its runnable.
     */
    public int             progressValue;
    public int             progressTarget;
    public Handler         progressHandler;
    public Handler         backProgressHandler;
    public Fragment        currentFragment;

    /**
     * The four request codes below are matched in onRequestPermissionsResult. Each grant passes
     * the chain on to the next permission.
     */
    public static final int REQUEST_CODE_ASK_CAMERA_PERMISSIONS     = 19882;

    public static final int REQUEST_CODE_ASK_MICROPHONE_PERMISSIONS = 19883;

    public static final int REQUEST_CODE_ASK_WRITE_EXTERNAL_PERMISSIONS = 19884;

    public static final int REQUEST_CODE_ASK_READ_EXTERNAL_PERMISSIONS = 19885;


    @Override
    public void onAttachedToWindow() {
        CAAnalyticsUtility.sendScreenName(this);
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paid_test_start);

        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // When no test type is stored, contains("speaking") is false below, so a non-speaking
        // sequence is chosen.
        testType = Preferences.get(getApplicationContext(), "TEST_TYPE", "");

        errorPopup   = findViewById(R.id.errorPopup);
        crossErrorButton = findViewById(R.id.crossErrorPopup);
        errorText        = findViewById(R.id.errorText);
        tryAgainText     = findViewById(R.id.tryAgain);
        titleText        = findViewById(R.id.title);
        progressBar      = findViewById(R.id.test_progress);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("message")) {
                // A "message" extra in the launching intent is shown in an OK-only dialog as soon
                // as the activity is created.
                showMessageDialog(bundle.getString("message"));
            }
        }
        // On tablets the title is set to a fixed 20sp.
        if (CAUtility.isTablet(this)) {
            TextView title_tv = findViewById(R.id.title);
            title_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        }

        progressHandler     = new Handler();
        backProgressHandler = new Handler();
        isPrepaidTest = Preferences.get(getApplicationContext(), "IS_PREPAID_TEST", false);
        Log.d("CKNNS", "14: "+isPrepaidTest);
        if (isPrepaidTest) {
            // With a front camera the camera check screen is included
            int cameraId = findFrontCameraIndex();
            Log.d("CKNNS", "12: "+cameraId);

            // findFrontCameraIndex returns 1 when it finds a front camera or when reading camera
            // info throws. Either case gives the five-screen prepaid flow with the camera check,
            // whatever the test type.
            if (cameraId == 1) {
                Log.d("CKNNS", "21: ");
                fragments = new Fragment[5];
                fragments[0] = new TestNextRulesFragment();
                fragments[1] = new TestNextListeningRulesFragment();
                fragments[2] = new TestRequirementCheckFragment();
                fragments[3] = new TestCameraCheckFragment();
                fragments[4] = new CAMicrophoneTestFragmentNew();
            } else {
                Log.d("CKNNS", "22: ");
                // Without that result, a prepaid speaking test drops only the camera check (four
                // screens), and any other prepaid test keeps just the rules and requirement check
                // (two screens).
                if (testType.contains("speaking")) {
                    fragments = new Fragment[4];
                    fragments[0] = new TestNextRulesFragment();
                    fragments[1] = new TestNextListeningRulesFragment();
                    fragments[2] = new TestRequirementCheckFragment();
                    fragments[3] = new CAMicrophoneTestFragmentNew();
                } else {
                    fragments = new Fragment[2];
                    fragments[0] = new TestNextRulesFragment();
                    fragments[1] = new TestRequirementCheckFragment();
                }
            }
        } else {
            // A non-prepaid flow opens with TestFirstFragment. A speaking test adds the listening
            // rules and microphone screens for six screens, and any other test has four.
            if (testType.contains("speaking")) {
                fragments = new Fragment[6];
                fragments[0] = new TestFirstFragment();
                fragments[1] = new TestNextRulesFragment();
                fragments[2] = new TestNextListeningRulesFragment();
                fragments[3] = new TestRequirementCheckFragment();
                fragments[4] = new TestCameraCheckFragment();
                fragments[5] = new CAMicrophoneTestFragmentNew();
            } else {
                fragments = new Fragment[4];
                fragments[0] = new TestFirstFragment();
                fragments[1] = new TestNextRulesFragment();
                fragments[2] = new TestRequirementCheckFragment();
                fragments[3] = new TestCameraCheckFragment();
            }
        }


        // Each screen is worth ten progress units. For example, four screens give a maximum of 40,
        // and screen 3 fills up to 30.
        progressBar.setMax(fragments.length * 10);

        backIcon = findViewById(R.id.backIcon);

        final FragmentManager fragmentManager = getSupportFragmentManager();

        nextButton = findViewById(R.id.next_button);
        cancelButton = findViewById(R.id.cancel_button);
        startButton = findViewById(R.id.start_button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ILDIB", "1: "+currentIndex);
                // onBackPressed sets canNavigate to false when popping the back stack fails, and
                // from then on Next does nothing.
                if(!canNavigate) {
                    return;
                }
                currentIndex = currentIndex + 1;

                // The left button reads "Previous" on any screen after the first. It reads
                // "cancel" on the first screen, which the Cancel handler labels "Cancel".
                if (currentIndex >= 1) {
                    ((TextView) findViewById(R.id.cancel_button_text)).setText("Previous");
                } else if (currentIndex < 1) {
                    ((TextView) findViewById(R.id.cancel_button_text)).setText("cancel");
                }
                Log.d("ILDIB", "2: "+fragments.length);
                // Moving one past the last screen replaces this activity with TestLoadingScreen.
                // Finishing here means Back from the loading screen does not return to these
                // steps.
                if (currentIndex == fragments.length) {
                    Log.d("ILDIB", "3");
                    Intent intent = new Intent(PaidTestStartActivity.this, TestLoadingScreen.class);
                    PaidTestStartActivity.this.startActivity(intent);
                    PaidTestStartActivity.this.finish();
                    PaidTestStartActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Log.d("ILDIB", "4");
                        // On M and later, reaching the requirement-check position of a speaking
                        // test (2 when prepaid, 3 otherwise) undoes the increment and starts the
                        // camera, microphone, read-storage and write-storage chain; the index
                        // moves on only when write storage is granted, in
                        // requestWriteStoragePermission or onRequestPermissionsResult.
                        if (currentIndex == (isPrepaidTest? 2: 3) && testType.contains("speaking")) {
                            currentIndex--;
                            requestCameraPermission();
                        } else {
                            Log.d("ILDIB", "5");
                            // Guards the array access if the index has already gone beyond the
                            // end.
                            if(currentIndex >= fragments.length) {
                                return;
                            }
                            Fragment fragment = fragments[currentIndex];
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
                            // If that fragment is already attached, the click ends here with
                            // currentIndex already advanced and no progress update.
                            if(fragment.isAdded()) {
                                return;
                            }
                            // Each screen receives this activity's launch extras as its arguments.
                            fragment.setArguments(getIntent().getExtras());
                            transaction.replace(R.id.fragment, fragment);
                            // Adding to the back stack lets onBackPressed pop this step.
                            transaction.addToBackStack(null);
                            transaction.commitAllowingStateLoss();
                            // Progress counts screens from 1: moving to index 2 animates the bar
                            // from 20 toward 30.
                            updateTestProgress(currentIndex + 1);
                        }
                    } else {
                        // Before Android M, permissions are granted at install time, so every step
                        // is shown directly with no permission gate.
                        Log.d("ILDIB", "6");
                        if(currentIndex >= fragments.length) {
                            return;
                        }
                        Fragment fragment = fragments[currentIndex];
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
                        if(fragment.isAdded()) {
                            return;
                        }
                        fragment.setArguments(getIntent().getExtras());
                        transaction.replace(R.id.fragment, fragment);
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                        updateTestProgress(currentIndex + 1);
                    }
                }
            }


        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stepping back from the first screen (index 0 to -1) closes the activity instead
                // of showing a fragment.
                currentIndex = currentIndex - 1;

                if (currentIndex < 0) {
                    finish();
                    PaidTestStartActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    return;
                } else if (currentIndex < 1) {
                    ((TextView) findViewById(R.id.cancel_button_text)).setText("Cancel");
                }

                // Unlike Next, this replacement is not added to the back stack, so Back after
                // Previous pops whatever entries Next pushed earlier.
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
                if(currentIndex >= fragments.length) {
                    return;
                }
                // If the target fragment is already attached, the click ends with currentIndex
                // already lowered and no progress update.
                if (fragments[currentIndex].isAdded()) {
                    return;
                }


                transaction.replace(R.id.fragment, fragments[currentIndex]);
                transaction.commitAllowingStateLoss();
                updateTestProgress(currentIndex + 1);


                System.out.println(currentIndex + "counter previous");
            }
        });

        tryAgainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrorPopup();
            }
        });

        crossErrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrorPopup();
            }
        });

        // Only a fresh start adds the opening screen; after recreation the fragment manager
        // restores what was shown. The opening screen is a new instance rather than fragments[0],
        // so returning to index 0 through Cancel shows fragments[0].
        if (savedInstanceState == null) {
            Fragment fragment = null;
            if (isPrepaidTest) {
                fragment = new TestNextRulesFragment();
            } else {
                fragment = new TestFirstFragment();
            }
            FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();

            // The fragment was just constructed, so it is not yet added and this check does not
            // return here.
            if (fragment.isAdded()) {
                return;
            }


            transaction.add(R.id.fragment, fragment).commitAllowingStateLoss();
            // With currentIndex at 0, this animates the bar up to the first screen's 10 units.
            updateTestProgress(currentIndex + 1);
        }


        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Dims the back icon while it is pressed or dragged and restores it on any other action.
        // Returning false lets the click listener still receive the tap.
        backIcon.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    backIcon.setAlpha(0.5f);
                } else {
                    backIcon.setAlpha(1f);
                }
                return false;
            }
        });
    }



    @Override
    public void setTitleText(int callingFragment) {
        // Hosting fragments pass a code from 0 to 6 to pick the title string. Any other value
        // leaves the current title unchanged.
        switch (callingFragment) {
            case 0:
                titleText.setText(getResources().getString(R.string.test_app_certified_test));
                break;
            case 1:
                titleText.setText(getResources().getString(R.string.test_app_id));
                break;
            case 2:
                titleText.setText(getResources().getString(R.string.test_app_payment_heading));
                break;
            case 3:
                titleText.setText(getResources().getString(R.string.test_app_instructions));
                break;
            case 4:
                titleText.setText(getResources().getString(R.string.test_app_test_prerequisites));
                break;
            case 5:
                titleText.setText(getResources().getString(R.string.test_app_battery_camera));
                break;
            case 6:
                titleText.setText(getResources().getString(R.string.test_app_battery_microphone_check));
                break;
        }
    }

    /**
     * Null checks allow this and disableNextButton to be called before onCreate has found the
     * button.
     */
    public void enableNextButton() {
        Log.i("Test", "enableNextButton");
        if(nextButton != null) {
            nextButton.setEnabled(true);
            nextButton.setAlpha(1.0f);
        }
    }

    public void disableNextButton() {
        Log.i("Test", "disableNextButton");
        if(nextButton != null) {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.2f);
        }
    }

    public void enableCancelButton() {
        cancelButton.setEnabled(true);
        cancelButton.setAlpha(1.0f);
    }


    public void disableCancelButton() {
        cancelButton.setEnabled(false);
        cancelButton.setAlpha(0.2f);
    }


    public void nextButtonVisibility(int visibility) {
        nextButton.setVisibility(visibility);
    }


    public void startButtonVisibility(int visibility) {
        startButton.setVisibility(visibility);
    }



    /**
     * Advances the flow as if Next were tapped, so the same canNavigate, permission and
     * end-of-sequence rules apply. callOnClick runs the listener directly (API 15 and later), and
     * older versions use performClick.
     */
    public void skipFragment() {
        if (nextButton != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                nextButton.callOnClick();
            } else {
                nextButton.performClick();
            }
        }
    }


    /**
     * Starts the permission chain. Each request method either asks for its permission, with the
     * answer arriving in onRequestPermissionsResult, or, if it is already granted, calls the next
     * method in turn. Below Android M, none of these methods does anything.
     */
    public final void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check = checkSelfPermission(Manifest.permission.CAMERA);

            if (check != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        REQUEST_CODE_ASK_CAMERA_PERMISSIONS);
            } else {
                // for Android M
                requestMicrophonePermission();

            }
        }
    }

    public final void requestMicrophonePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check = checkSelfPermission(Manifest.permission.RECORD_AUDIO);

            if (check != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_CODE_ASK_MICROPHONE_PERMISSIONS);
            } else {
                // for Android M
                requestReadStoragePermission();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final void requestReadStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

            if (check != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CODE_ASK_READ_EXTERNAL_PERMISSIONS);
            } else {
                // for Android M
                requestWriteStoragePermission();
            }
        }
    }

    public final void requestWriteStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (check != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_ASK_WRITE_EXTERNAL_PERMISSIONS);
            } else {
                // for Android M
                currentIndex = currentIndex + 1;

                // Every permission is now granted. The step the Next handler undid is taken again,
                // and the following screen is shown as Next would show it. Past the end of the
                // array nothing is shown.
                if(currentIndex >= fragments.length) {
                    return;
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragments[currentIndex];
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);

                if (fragment.isAdded()) {
                    return;
                }


                fragment.setArguments(getIntent().getExtras());
                transaction.replace(R.id.fragment, fragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
                updateTestProgress(currentIndex + 1);
            }
        }
    }

    /**
     * A grant moves the chain on to the next permission, and the write-storage grant advances to
     * the next screen. A denial leaves currentIndex where the Next handler left it, so the user
     * stays on the current screen and can tap Next to start the chain again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_CAMERA_PERMISSIONS: {
                // A null or empty grantResults array is treated as a denial.
                if ((grantResults != null) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    requestMicrophonePermission();
                } else {
                    // If Android says a rationale should be shown, the dialog only explains.
                    // Otherwise, for example after "don't ask again", the settings dialog offers
                    // the app's settings page and then closes the activity.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        showRationaleDialog(R.string.perm_camera_why_we_need_message);
                    } else {
                        showSettingsDialog(R.string.perm_camera_go_to_settings_message);
                    }
                }
                break;
            }
            case REQUEST_CODE_ASK_MICROPHONE_PERMISSIONS: {
                if ((grantResults != null) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    requestReadStoragePermission();
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                        showRationaleDialog(R.string.perm_microphone_why_we_need_message);
                    } else {
                        showSettingsDialog(R.string.perm_microphone_go_to_settings_message);
                    }
                }
                break;
            }
            case REQUEST_CODE_ASK_WRITE_EXTERNAL_PERMISSIONS: {
                if ((grantResults != null) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Same advance as the already-granted branch of requestWriteStoragePermission:
                    // the next screen is added to the back stack and its progress is animated.
                    currentIndex = currentIndex + 1;

                    if(currentIndex >= fragments.length) {
                        return;
                    }
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment fragment = fragments[currentIndex];
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);

                    if (fragment.isAdded()) {
                        return;
                    }


                    fragment.setArguments(getIntent().getExtras());
                    transaction.replace(R.id.fragment, fragment);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                    updateTestProgress(currentIndex + 1);
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showRationaleDialog(R.string.perm_writeexternal_why_we_need_message);
                    } else {
                        showSettingsDialog(R.string.perm_writeexternal_go_to_settings_message);
                    }
                }
                break;
            }
            case REQUEST_CODE_ASK_READ_EXTERNAL_PERMISSIONS: {
                if ((grantResults != null) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    requestWriteStoragePermission();
                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showRationaleDialog(R.string.perm_readexternal_why_we_need_message);
                    } else {
                        showSettingsDialog(R.string.perm_readexternal_go_to_settings_message);
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Non-cancelable dialog whose single button only dismisses it. The Material dialog theme it
     * uses needs API 21, which the annotation records.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void showRationaleDialog(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);

        builder.setCancelable(false);

        builder.setMessage(messageId);

        builder.setPositiveButton(R.string.unlock_confirm_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Non-cancelable dialog whose button opens this app's system settings page and then finishes
     * the activity. The user must restart the flow after changing permissions there.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void showSettingsDialog(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);

        builder.setCancelable(false);

        builder.setMessage(messageId);

        builder.setPositiveButton(R.string.unlock_confirm_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                    intent.setData(Uri.parse("package:" + getPackageName()));

                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    // If the device has no app-details settings screen, the general applications
                    // list opens instead.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);

                    startActivity(intent);
                }

                finish();
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Forwards activity results to currentFragment when that field is set, then to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With an empty back stack, Back closes the activity. Otherwise the current screen's fragment
     * is removed, the index steps down, and the top back-stack entry is popped at once. Exceptions
     * from both fragment operations are swallowed so Back still updates the index and progress.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        if (fm.getBackStackEntryCount() == 0) {
            super.onBackPressed();
            this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } else {
            if(currentIndex < fragments.length) {
                try {
                    FragmentTransaction transaction = fm.beginTransaction();
                    Fragment fragment = fragments[currentIndex];
                    transaction.remove(fragment).commit();
                } catch (Throwable ueException) {
                }
            }
            currentIndex = currentIndex - 1;

            try {
                // The pop's result also decides whether later Next clicks are accepted.
                canNavigate = fm.popBackStackImmediate();
            }catch (Throwable ueException){
            }

            // For example, going back from index 3 to 2 animates the bar down from 40 toward 30.
            updateBackTestProgress(currentIndex + 1);
        }
    }

    /**
     * Starts the forward animation one screen below the target. For index 3 the target is 30 and
     * the value starts at 20. Indexes of 0 or less are ignored.
     */
    public void updateTestProgress(int index) {
        if (index > 0) {
            this.progressTarget = index * 10;
            this.progressValue = this.progressTarget - 10;
            this.progressHandler.post(this.forwardProgressRunnable);
        }
    }

    /**
     * Mirror of updateTestProgress: for index 2 the target is 20 and the value starts at 30, one
     * screen above.
     */
    public void updateBackTestProgress(int index) {
        if (index > 0) {
            this.progressTarget = index * 10;
            this.progressValue = this.progressTarget + 10;
            this.backProgressHandler.post(this.backProgressRunnable);
        }
    }

    /**
     * Adds one unit every 10 ms while the value is at or below the target. With a target of 30
     * from 20, it sets 21 through 31 and then stops.
     */
    public Runnable forwardProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if(progressValue <= progressTarget) {
                progressBar.setProgress(++progressValue);
                progressHandler.postDelayed(forwardProgressRunnable, 10);
            } else {
                return;
            }
        }
    };

    /**
     * Removes one unit every 10 ms while the value is at or above the target. From 30 toward 20,
     * it sets 29 down to 19 and then stops.
     */
    public Runnable backProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if(progressValue >= progressTarget) {
                progressBar.setProgress(--progressValue);
                backProgressHandler.postDelayed(backProgressRunnable, 10);
            } else {
                return;
            }
        }
    };

    /**
     * Shows errorText in the popup and slides the popup up from its own height below its resting
     * place to rest over 500 ms.
     */
    public void showErrorPopup(String errorText) {
        // Measuring with 0, 0 (an unspecified measure spec) gives the popup's natural height even
        // while it is hidden, and that height sets the slide distance.
        errorPopup.measure(0, 0);
        System.out.println("alexx: " + errorPopup.getMeasuredHeight());

        this.errorText.setText(errorText);

        TranslateAnimation animate = new TranslateAnimation(0, 0, errorPopup.getMeasuredHeight(), 0);
        animate.setStartOffset(0);
        animate.setDuration(500);
        // fillAfter keeps the view at the animation's end position once it finishes.
        animate.setFillAfter(true);
        animate.setInterpolator(new LinearInterpolator());
        animate.setAnimationListener(new CAAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        errorPopup.startAnimation(animate);

        errorPopup.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the popup down by its measured height over 500 ms, then hides it.
     */
    public void hideErrorPopup() {
        errorPopup.measure(0, 0);
        System.out.println("alexx: " + errorPopup.getMeasuredHeight());

        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, errorPopup.getMeasuredHeight());
        animate.setStartOffset(0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        animate.setInterpolator(new LinearInterpolator());
        animate.setAnimationListener(new CAAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation is cleared before hiding because fillAfter would otherwise keep
                // the translated position applied when the popup is shown again.
                errorPopup.clearAnimation();
                errorPopup.setVisibility(View.GONE);
            }
        });
        errorPopup.startAnimation(animate);
    }


    /**
     * Returns 1, not a camera index, when a front-facing camera is found or when reading any
     * camera's info throws. It returns -1 otherwise, including when the device reports no cameras.
     * onCreate compares the result only with 1.
     */
    public final int findFrontCameraIndex() {
        Log.d("IFUTFTA", "124");
        int cameraIndex = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {

            try {
                Camera.getCameraInfo(camIdx, cameraInfo);
            } catch (Throwable ex) {
                ex.printStackTrace();
                // A failure reading camera info is handled the same way as finding a front camera.
                cameraIndex = 1;
                break;
            }
            Log.d("IFUTFTA", "123");
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Log.d("IFUTFTA", "122");
                cameraIndex = 1;
                break;
            }
        }
        return cameraIndex;
    }

    /**
     * Clears isPaused each time the activity returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    /**
     * Payment results from the checkout fragment are accepted, and both callbacks do nothing here.
     */
    @Override
    public void onSuccess() {

    }

    @Override
    public void onError() {

    }

    /**
     * Builds a custom-layout dialog that shows the message in its title field and offers a single
     * "OK" button that dismisses it. Any exception while building or showing it is swallowed, so a
     * failure simply shows no dialog.
     */
    public final void showMessageDialog(String message) {
        try {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            LayoutInflater li = LayoutInflater.from(this);
            View promptsView = li.inflate(R.layout.alert_dialog, null);
            final TextView no_btn = promptsView.findViewById(R.id.negativeButton);
            final TextView yes_btn = promptsView.findViewById(R.id.positiveButton);
            yes_btn.setTextColor(ContextCompat.getColor(this, R.color.ca_green));
            no_btn.setTextColor(ContextCompat.getColor(this, R.color.ca_red));
            final TextView alert_title = promptsView.findViewById(R.id.titleText);
            alert_title.setText(message);
            alertDialogBuilder.setView(promptsView);
            alertDialogBuilder.setInverseBackgroundForced(true);
            final AlertDialog dialog = alertDialogBuilder.create();
            // The negative button is made invisible rather than gone, so it keeps its space in the
            // layout.
            no_btn.setVisibility(View.INVISIBLE);
            yes_btn.setText("OK");

            yes_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Showing a dialog on a destroyed activity fails, so the dialog is shown only while
            // the activity is alive.
            if (!CAUtility.isActivityDestroyed(this)) {
                dialog.show();
            }
        } catch(Throwable e){

        }
    }


}
