/*
 * Runs the screen where a user picks a demo or paid English test, loads it and opens the recorder.
 * `loadTest` fetches the test's parameters and questions. `loadVideoUrls` then picks a random
 * subset of questions and requests signed video URLs for them. `showInstructions` then displays
 * the instructions. The start button calls `startTest`, which consumes one purchased unit for a
 * paid test before `beginTest` reports the start and hands over to `CameraRecorder`. Results pass
 * between steps through the static fields, so each step depends on the one before it having filled
 * them.
 */
package com.TelbeRa.hepsc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.TelbeRa.app.CAFragmentActivity;
import com.TelbeRa.common.CALogUtility;
import com.TelbeRa.common.CAUtility;
import com.telbera.test.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class StartEnglishTest extends CAFragmentActivity {

    /**
     * Serves three purposes: the product requested from the backend, the purchase unit consumed
     * before a paid run, and the `productId` in the reported status.
     */
    public static final String HES_PRODUCTID = "he_test";

    /**
     * Defaults to "test1" and is replaced by the intent's "testType" extra when one is supplied.
     */
    public String testType = "test1";
    /**
     * Set in `onCreate` to the current time in milliseconds as a string, then sent as `testId`
     * when the test is reported as started.
     */
    public static String testId;
    /**
     * Static: taken from the intent, then set by loadTest to the kind of test loaded, which
     * startTest checks.
     */
    public static boolean isDemo;
    /**
     * Filled from the backend's "params" map. This class reads `totalQuestions` and `instructions`
     * from it.
     */
    public static Map<String, Object> testParams;
    /**
     * Starts as the full backend question list and is then replaced by a shuffled sublist of
     * `totalQuestions` entries.
     */
    public static List<Map<String, Object>> questionList;
    /**
     * Maps each question's `docId` to its signed video URL. It is rebuilt only when the signed-URL
     * reply carries a "success" entry, so before that it may be null.
     */
    public static HashMap<String, String> videoPath;

    @Override
    public void onBackPressed() {
        // When the instructions are showing over the demo/real choice, Back returns to the choice
        // and restores the title instead of closing the screen.
        if (findViewById(R.id.instructionLayout).getVisibility() == View.VISIBLE && findViewById(R.id.buttonLayout).getVisibility() == View.VISIBLE) {
            findViewById(R.id.instructionLayout).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.title)).setText("HES test");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hello_score_test);

        // Taken once per screen creation, so every status report from this instance shares the
        // same id.
        testId = Calendar.getInstance().getTime().getTime() + "";

        Bundle extras = getIntent().getExtras();
        // With no extras at all, this block neither starts loading nor reveals the button layout.
        if (extras != null) {
            testType = extras.getString("testType", testType);
            isDemo = extras.getBoolean("isDemo", isDemo);
            // A deep link skips the demo/real choice and loads straight away, using the `isDemo`
            // extra.
            if (extras.getBoolean("isDeepLink")) {
                loadTest(isDemo);
            } else {
                findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
            }
        }

        findViewById(R.id.demoTest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadingTest(StartEnglishTest.this, true);
            }
        });
        findViewById(R.id.realTest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadingTest(StartEnglishTest.this, false);
            }
        });
        findViewById(R.id.startTest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartTestClicked(StartEnglishTest.this);
            }
        });
        findViewById(R.id.backIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Swallows clicks so the views below stay inactive while loading
        findViewById(R.id.progressBar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Like `onQuestionsLoaded`, `onVideoUrlsLoaded`, `onStartTestClicked` and `onPaymentConsumed`,
     * this static helper only forwards to the matching instance method on the given activity.
     */
    public static void startLoadingTest(StartEnglishTest test, boolean isDemo) {
        test.loadTest(isDemo);
    }

    public final void loadTest(boolean isDemo) {
        // The flag is stored before the connectivity check, so it changes even when loading stops
        // because the device is offline.
        StartEnglishTest.isDemo = isDemo;

        if (!CAUtility.isConnectedToInternet(getApplicationContext())) {
            CAUtility.showToast(getString(R.string.network_error_1));
            return;
        }
        // The overlay stays visible across both requests. On the success path it is hidden only
        // after the signed-URL reply arrives.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        TestUtils.getHESTest(this, isDemo, HES_PRODUCTID, new TestUtils.CompleteListener() {
            @Override
            public void onSuccess(Object obj) {
                HashMap<String, Object> result = (HashMap<String, Object>) obj;
                // A reply without a "success" entry just hides the progress bar and shows no
                // message.
                if (result.get("success") != null) {
                    HashMap<String, Object> resultData = (HashMap<String, Object>) result.get("success");
                    CALogUtility.i("StartEnglishTest", "result = " + resultData);
                    testParams = (HashMap<String, Object>) resultData.get("params");
                    questionList = (ArrayList<Map<String, Object>>) resultData.get("questions");
                    CALogUtility.i("StartEnglishTest", "testParams = " + testParams);
                    CALogUtility.i("StartEnglishTest", "questionList = " + questionList);
                    onQuestionsLoaded(StartEnglishTest.this);
                } else {
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error) {
                CAUtility.showToast(error);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });

    }

    public static void onQuestionsLoaded(StartEnglishTest test) {
        test.loadVideoUrls();
    }

    public final void loadVideoUrls() {
        // Parsed through a string so that both numeric and text values work; for example Integer 5
        // or "5" both give 5. The value must not exceed the number of questions returned, or
        // `subList` throws.
        long qCount = Long.parseLong("" + testParams.get("totalQuestions"));
        // Shuffling first makes the kept prefix a random pick. For example, 20 questions with
        // `totalQuestions` 5 leave 5 random questions, held as a view of the shuffled list.
        Collections.shuffle(questionList);
        questionList = questionList.subList(0, (int) qCount);
        ArrayList<String> fileNameList = new ArrayList<>();
        for (int i = 0; i < questionList.size(); i++) {
            // Each requested file name is the question's `docId` plus ".mp4", so "q7" requests
            // "q7.mp4".
            fileNameList.add(questionList.get(i).get("docId") + ".mp4");
        }

        TestUtils.getSignedUrls(this, fileNameList, new TestUtils.CompleteListener() {
            @Override
            public void onSuccess(Object obj) {
                HashMap<String, Object> result = (HashMap<String, Object>) obj;
                if (result.get("success") != null) {
                    ArrayList<HashMap<String, Object>> resultData = (ArrayList<HashMap<String, Object>>) result.get("success");
                    videoPath = new HashMap<>();
                    for (HashMap<String, Object> video : resultData) {
                        String input = (String) video.get("input");
                        // Stripping ".mp4" from the echoed input turns "q7.mp4" back into "q7", so
                        // URLs are keyed by `docId`.
                        videoPath.put(input.replace(".mp4", ""), (String) video.get("signedUrl"));
                    }
                }
                CALogUtility.i("getSignedUrls", "videoPath = " + videoPath);
                // Instructions are shown whether or not URLs came back, so a failed URL request
                // does not block the flow; `videoPath` may then be incomplete or null.
                onVideoUrlsLoaded(StartEnglishTest.this);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                onVideoUrlsLoaded(StartEnglishTest.this);
            }
        });
    }

    public static void onVideoUrlsLoaded(StartEnglishTest test) {
        test.showInstructions();
    }

    public static void onStartTestClicked(StartEnglishTest test) {
        test.startTest();
    }

    public final void startTest() {
        // A demo run starts immediately, without any purchase step.
        if (isDemo) {
            beginTest();
        } else {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            // Consumes one unit of `HES_PRODUCTID`. The test begins only if consumption succeeds;
            // otherwise the error is shown and the user stays here.
            PaymentUtils.consumeProductByQuantity(this, HES_PRODUCTID, 1, "consumable", new PaymentUtils.CompleteListener() {
                @Override
                public void onSuccess(Object obj) {
                    onPaymentConsumed(StartEnglishTest.this);
                }

                @Override
                public void onError(String error) {
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    CAUtility.showToast(error);
                }
            });
        }
    }

    public static void onPaymentConsumed(StartEnglishTest test) {
        test.beginTest();
    }

    public final void showInstructions() {
        // Any failure here, such as missing or non-JSON instructions, is swallowed, leaving the
        // instruction panel hidden and the title unchanged.
        try {
            String instructions = (String) testParams.get("instructions");
            JSONArray arr = new JSONArray(instructions);
            String allInstructions = "";
            // The first entry becomes "1. text". Later entries are appended after a blank line
            // with their 1-based number.
            for (int i = 0; i < arr.length(); i++) {
                if ("".equalsIgnoreCase(allInstructions)) {
                    allInstructions = (i + 1) + ". " + arr.optString(i);
                } else {
                    allInstructions += "\n\n" + (i + 1) + "." + arr.optString(i);
                }
            }
            ((TextView) findViewById(R.id.instructions)).setText(allInstructions);
            findViewById(R.id.instructionLayout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.title)).setText("Instructions");
        } catch (Exception e) {
        }
    }

    public final void beginTest() {
        Map<String, Object> params = new HashMap<>();
        params.put("testId", testId);
        params.put("status", "started");
        params.put("productId", HES_PRODUCTID);
        // Status reporting is fire-and-forget: the recorder opens regardless of whether the report
        // succeeds.
        TestUtils.setHETestStatus(StartEnglishTest.this, params);

        // Signals local listeners registered for "com.hes.refresh" that a test has started.
        LocalBroadcastManager.getInstance(StartEnglishTest.this).sendBroadcast(new Intent("com.hes.refresh"));
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        startActivity(new Intent(StartEnglishTest.this, CameraRecorder.class));
        // Finishing the activity removes this screen from the back stack, so Back from the
        // recorder does not return to it.
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }
}
