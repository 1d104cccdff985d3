/*
 * Sets up three buttons once in onCreate, using stored preferences and the launching intent to
 * decide visibility, subtitle and animation, while each click handler rereads preferences when
 * clicked to pick its destination. Forward moves slide in from the right, and the main menu button
 * slides the other way and closes this screen.
 */
package com.TelbeRa.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.TelbeRa.Certification.CouponActivity;
import com.TelbeRa.Certification.MainActivity;
import com.TelbeRa.app.CAActivity;
import com.TelbeRa.common.preferences.Preferences;
import com.telbera.test.R;

/**
 * Start screen of the sign-up test, opened after e-mail verification and after a test. It offers
 * the certified test (the paid test steps when a test is active, else the coupon screen) and, when
 * the coupon allows it, a practice test. With "isHighlight" (after a practice test) the certified
 * test button is pulsed.
 */
public class StartTestActivity extends CAActivity {

    /**
     * These are null until onCreate assigns them from the layout.
     */
    public Button certifiedTestButton, practiceTestButton, mainMenuButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_test);

        certifiedTestButton = findViewById(R.id.certified_test);
        practiceTestButton = findViewById(R.id.practice_test);
        mainMenuButton = findViewById(R.id.mainMenu);

        // The flag defaults to false, so if it was never stored the practice button is hidden, and
        // GONE frees its layout space.
        if (!Preferences.get(getApplicationContext(), "IS_SAMPLE_TEST_ENABLE", false)) {
            practiceTestButton.setVisibility(View.GONE);
        }

        Bundle bundle = getIntent().getExtras();
        // The extras bundle is null when the screen starts without extras, so it is checked first,
        // and a missing flag counts as false.
        if (bundle != null && bundle.getBoolean("isHighlight", false)) {
            ((TextView) findViewById(R.id.subTitle)).setText(R.string.start_test_after_practice);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.pulse);
            // Without INFINITE the pulse would stop after its configured count, but here it keeps
            // running while the screen is shown.
            animation.setRepeatCount(Animation.INFINITE);
            certifiedTestButton.startAnimation(animation);
        }

        certifiedTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // This is read on each click rather than in onCreate, so a change to the flag
                // after the screen was built is still honoured.
                if (Preferences.get(getApplicationContext(), "IS_ACTIVE_TEST", false)) {
                    intent = new Intent(StartTestActivity.this, PaidTestStartActivity.class);
                } else {
                    intent = new Intent(StartTestActivity.this, CouponActivity.class);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        practiceTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartTestActivity.this, RequirementsActivity.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        mainMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartTestActivity.this, MainActivity.class);
                // CLEAR_TOP drops any screens above an existing main menu, and finish() also
                // closes this one, so back never returns here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                finish();
            }
        });
    }
}
