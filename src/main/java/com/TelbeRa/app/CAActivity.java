/*
 * Base activity that adds shared behavior to every subclass. It scales tablet fonts after each
 * layout is set, sends a screen-name analytics event when the window attaches and applies the
 * special language typeface on every resume. It also reports pause and resume to the process-wide
 * SessionTracker, so a session spans screen changes.
 */
package com.TelbeRa.app;

import android.app.Activity;
import android.graphics.Typeface;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.defaults.Defaults;

public abstract class CAActivity extends Activity {

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        if(CAUtility.isTablet(getApplicationContext())) {
            CAUtility.setFontSizeToAllTextView(this, getWindow().getDecorView().findViewById(android.R.id.content));
        }
    }

    @Override
    public void onAttachedToWindow() {
        CAAnalyticsUtility.sendScreenName(this);
        super.onAttachedToWindow();
    }

    @Override
    public void onPause() {
        SessionTracker.getSessionTracker(this).onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        SessionTracker.getSessionTracker(this).onResume();
        super.onResume();

        // Runs after super.onResume, so the content view set in onCreate already exists when the
        // typeface is applied.
        Typeface typeFaceSpecial = Defaults.getSpecialLanguageTypeface(this);
        if(typeFaceSpecial != null)
            CAUtility.setFontToAllTextView(this, getWindow().getDecorView().findViewById(android.R.id.content), typeFaceSpecial);
    }
}
