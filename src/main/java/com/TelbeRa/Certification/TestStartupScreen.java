/*
 * Shows two buttons: yes opens CouponActivity and no opens MainActivity, and this screen stays in
 * the back stack either way. Back must be pressed twice to leave, with a toast shown on the first
 * press.
 */
package com.TelbeRa.Certification;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.TelbeRa.common.CAUtility;
import com.TelbeRa.defaults.Defaults;

public class TestStartupScreen extends Activity {
    public Button yesButton, noButton;
    /**
     * Set by the first back press and cleared in onResume, so returning to this screen requires
     * two presses again. There is no time limit between the two presses.
     */
    public boolean backPressedOnce;

    @Override
    public void onBackPressed() {
        // Different behavior will be executed on different press count of the back button

        if (!backPressedOnce) {
            // Just showing toast for the first time
            Toast toast = Toast.makeText(this, R.string.main_activity_back_pressed_toast, Toast.LENGTH_SHORT);
            // The toast text gets the special language typeface only when Defaults returns one.
            Typeface typeFaceSpecial = Defaults.getSpecialLanguageTypeface(this);
            if(typeFaceSpecial != null)
                CAUtility.setFontToAllTextView(this, toast.getView(), typeFaceSpecial);
            toast.show();
            backPressedOnce = true;
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_startup_screen);
        yesButton = findViewById(R.id.yes);
        noButton = findViewById(R.id.no);
        yesButton.setOnClickListener(clickListener);
        noButton.setOnClickListener(clickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        backPressedOnce = false;
    }

    /**
     * Created during construction, before onCreate runs, so it is non-null when attached to the
     * buttons. Clicks are matched by comparing the view with the stored button fields.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == yesButton) {
                Intent intent = new Intent(TestStartupScreen.this, CouponActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }else if (v == noButton) {
                Intent intent = new Intent(TestStartupScreen.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        }
    };
}
