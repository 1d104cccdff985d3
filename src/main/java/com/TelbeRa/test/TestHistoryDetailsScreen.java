/*
 * Reads one EnglishTest from the launching intent and fills a read-only screen with its ID, state,
 * dates and score. It finishes at once if no test arrives. The score report button opens an
 * external viewer only when the test holds a usable link, and is hidden otherwise.
 */
package com.TelbeRa.test;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.TelbeRa.app.CAActivity;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.database.entity.EnglishTest;
import com.telbera.test.R;

/**
 * Shows one stored test, passed as the Parcelable extra "testData" (from TestHistoryActivity or a
 * certified_test push message). A score below 0 means the test is not marked yet. The score
 * report button opens scoreLink when the test has one.
 */
public class TestHistoryDetailsScreen extends CAActivity {

    public EnglishTest test;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_history_details);

        ((Button) findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Bundle bundle = getIntent().getExtras();
        // getExtras is null when the activity is started without extras. Without a "testData"
        // entry test also stays null, and the activity closes before any view is filled.
        if (bundle != null) {
            test = bundle.getParcelable("testData");
        }
        if (test == null) {
            finish();
            // The return stops the view setup below from running on a finishing activity with a
            // null test.
            return;
        }

        ((TextView) findViewById(R.id.testNo)).setText(test.getTestId());
        ((TextView) findViewById(R.id.testState)).setText(test.getTestState());
        ((TextView) findViewById(R.id.startedOn)).setText(test.getStartedOn());
        ((TextView) findViewById(R.id.completedOn)).setText(test.getCompletedOn());
        TextView scoreView = findViewById(R.id.testScore);
        // For example, a score of 0 shows "0", while -1 shows the not-marked text.
        if (test.getScore() >= 0) {
            scoreView.setText(String.valueOf(test.getScore()));
        } else {
            scoreView.setText(R.string.test_history_not_marked);
        }

        Button scoreReportButton = findViewById(R.id.scoreReport);
        final String scoreLink = test.getScoreLink();
        // A link stored as the text "null" is treated like an empty one, so the button is hidden.
        if (CAUtility.isValidString(scoreLink) && !"null".equals(scoreLink)) {
            scoreReportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens in whichever app handles ACTION_VIEW for the URI. If none does,
                        // the exception is logged and the click has no effect.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(scoreLink)));
                    } catch (ActivityNotFoundException e) {
                        CAUtility.printStackTrace(e);
                    }
                }
            });
        } else {
            scoreReportButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
