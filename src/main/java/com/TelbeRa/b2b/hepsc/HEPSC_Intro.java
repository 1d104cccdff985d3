/*
 * Shows the intro screen for a recorded competition. It greets the student by the name from the
 * launching intent, fills a title, a banner, instruction rows and FAQ rows from a page-details
 * JSON string, then slowly auto-scrolls the page until the user touches it. Two overlay warning
 * boxes gate the launch of CameraRecorder, one for a demo run and one for the real test, and the
 * user's choices in them are logged as Firebase events. The test button only opens its warning
 * when a per-student record in preferences says the demo was taken, and onResume re-reads that
 * record to dim or disable the button. Below Lollipop only a not-supported panel with a back
 * button is set up.
 */
package com.TelbeRa.b2b.hepsc;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telbera.test.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HEPSC_Intro extends Activity {
    /**
     * Screen density scale factor, set in onCreate on Lollipop and later; it stays 0 on older
     * devices.
     */
    public float density = 0;
    /**
     * Default page-details JSON, read from SignUp_HEPSC's static field when the activity is built;
     * onCreate replaces it with the cached HE_COMPETITION_PAGE_DETAILS preference when that is
     * non-empty.
     */
    public String pageDetailJson = SignUp_HEPSC.pageDetail;
    /**
     * Parsed page details. If parsing fails it stays an empty object, so the later getJSONArray
     * calls throw and both lists stay empty.
     */
    public JSONObject pageDetails = new JSONObject();
    public LinearLayout instructionLayout;
    public LinearLayout faqsLayout;
    public ScrollView scrollView;
    /**
     * Auto-scroll animation, null until the delayed runnable creates it two seconds after
     * creation; it is cancelled by a touch on the scroll view and when either warning box opens.
     */
    public ObjectAnimator scrollAnimator;
    /**
     * Starts at -1 and is also the key into the demo-taken preference JSON. If extras exist
     * without a studentId key, Bundle.getInt gives 0.
     */
    public int studentId = -1;
    public String email = "";
    public String name = "";

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        CAAnalyticsUtility.sendScreenName(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse slide, entering from the left and leaving to the right, after the
        // default back handling has finished the activity.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status bar colouring needs the Lollipop API; any failure is ignored so the layout still
        // loads.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor("#bbbbbb"));
            }
        } catch (Exception e) {
        }

        setContentView(R.layout.activity_hepsc_intro);
        // Below Lollipop only the not-supported panel and its back button are wired. The early
        // return skips all content, all listeners and the screen-seen event at the end of
        // onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.deviceNotSupportedLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.backIcon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HEPSC_Intro.this.finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    return;
                }
            });
            return;
        } else {
            // metrics is filled, but only the resources' density is kept.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            density = getResources().getDisplayMetrics().density;

            // With no extras, getExtras() returns null and the resulting exception is caught,
            // leaving the field defaults in place.
            try {
                studentId = getIntent().getExtras().getInt("studentId");
                email = getIntent().getExtras().getString("email");
                name = getIntent().getExtras().getString("name");
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((TextView) findViewById(R.id.nameTv)).setText("Hi "+name.trim() + ",");

            System.out.println("devlog intropage studentId:" + studentId);

            instructionLayout = findViewById(R.id.instructionLayout);
            faqsLayout = findViewById(R.id.faqsLayout);
            scrollView = findViewById(R.id.scrollView);

            // Any touch cancels a running auto-scroll so the user takes over. Returning false lets
            // the scroll view still handle the touch itself.
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (scrollAnimator != null && scrollAnimator.isRunning()) {
                            scrollAnimator.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });


            // The two-second delay gives the lists time to be inflated and laid out before the
            // bottom position is measured.
            faqsLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The target offset is the bottom edge of the scroll view's last child plus
                    // the view's bottom padding; a child ending at 3000 px with 40 px padding
                    // gives 3040. ObjectAnimator then drives scrollY from its current value to
                    // that target over 20 seconds.
                    int to = getScrollView(HEPSC_Intro.this).getChildAt(getScrollView(HEPSC_Intro.this).getChildCount() - 1).getBottom() + getScrollView(HEPSC_Intro.this).getPaddingBottom(); //you can also replace your child with a specific view if you want to scroll to the end of specific view
                    scrollAnimator = ObjectAnimator.ofInt(getScrollView(HEPSC_Intro.this), "scrollY", to);
                    scrollAnimator.setDuration(20000).start();
                }
            }, 2000);

            try {
                // A non-empty cached page-details string overrides the default; an empty
                // preference keeps SignUp_HEPSC's value.
                if (!Preferences.get(HEPSC_Intro.this, "HE_COMPETITION_PAGE_DETAILS", "").equalsIgnoreCase("")) {
                    pageDetailJson = Preferences.get(HEPSC_Intro.this, "HE_COMPETITION_PAGE_DETAILS", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                // A missing title or banner skips only the rest of this block; instructions and
                // FAQs are tried separately below.
                pageDetails = new JSONObject(pageDetailJson);
                ((TextView) findViewById(R.id.title)).setText(pageDetails.getString("title"));

                Glide.with(HEPSC_Intro.this).load(pageDetails.getString("banner")).into((ImageView) findViewById(R.id.banner));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Each instruction string becomes one inflated row. Inflating with attachToRoot
                // false applies the parent's layout params, then addView attaches the row.
                JSONArray instructionsArr = pageDetails.getJSONArray("instructions");


                for (int i = 0; i < instructionsArr.length(); i++) {
                    View view = LayoutInflater.from(HEPSC_Intro.this).inflate(R.layout.hepsc_instruction_item, instructionLayout, false);
                    ((TextView) view.findViewById(R.id.tv)).setText(instructionsArr.getString(i));

                    instructionLayout.addView(view);
                }


                // FAQ entries are objects with question and answer strings. A bad entry throws and
                // stops the loop, keeping the rows already added. Both loops share one try, so a
                // missing instructions array means no FAQs are built either.
                JSONArray faqsArr = pageDetails.getJSONArray("faq");

                System.out.println("devlog faq:" + faqsArr.length());

                for (int i = 0; i < faqsArr.length(); i++) {
                    View view = LayoutInflater.from(HEPSC_Intro.this).inflate(R.layout.hepsc_faq_item, faqsLayout, false);
                    ((TextView) view.findViewById(R.id.qtv)).setText(faqsArr.getJSONObject(i).getString("question"));
                    ((TextView) view.findViewById(R.id.atv)).setText(faqsArr.getJSONObject(i).getString("answer"));

                    faqsLayout.addView(view);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // Opens the demo warning overlay and stops the auto-scroll so the page doesn't move
            // underneath it.
            findViewById(R.id.startDemo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.demoWarningBox).setVisibility(View.VISIBLE);

                    try {
                        if (scrollAnimator != null) {
                            if (scrollAnimator.isRunning()) {
                                scrollAnimator.cancel();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Bundle param = new Bundle();
                    param.putString("startDemoWarning", "open");

                    FirebaseAnalytics.getInstance(HEPSC_Intro.this).logEvent("HEPSC_Intro_Screen", param);
                }
            });


            // Tapping the overlay backdrop dismisses it; the content child gets its own no-op
            // listener just below.
            findViewById(R.id.demoWarningBox).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.demoWarningBox).setVisibility(View.GONE);

                    Bundle param = new Bundle();
                    param.putString("startDemoWarning", "close");
                    FirebaseAnalytics.getInstance(HEPSC_Intro.this).logEvent("HEPSC_Intro_Screen", param);
                }
            });

            // Swallow clicks on the dialog content so the backdrop's close handler doesn't fire
            ((RelativeLayout) findViewById(R.id.demoWarningBox)).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            findViewById(R.id.demoNo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.demoWarningBox).setVisibility(View.GONE);

                    Bundle param = new Bundle();
                    param.putString("startDemoWarning", "no");
                    FirebaseAnalytics.getInstance(HEPSC_Intro.this).logEvent("HEPSC_Intro_Screen", param);
                }
            });

            // Confirming the demo needs a network connection. Without one, only a toast is shown
            // and the overlay stays open.
            findViewById(R.id.demoYes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!CAUtility.isConnectedToInternet(getApplicationContext())) {
                        CAUtility.showToast(getString(R.string.network_error_1));
                    } else {
                        findViewById(R.id.demoWarningBox).setVisibility(View.GONE);

                        Intent intent = new Intent(HEPSC_Intro.this, CameraRecorder.class);
                        // The original extras are forwarded, so studentId, email and name reach
                        // CameraRecorder; with no extras, a new bundle sets studentId to 1. Unlike
                        // the test path, this activity stays on the back stack.
                        Bundle bundle = HEPSC_Intro.this.getIntent().getExtras();
                        if (bundle == null) {
                            bundle = new Bundle();
                            bundle.putInt("studentId", 1);
                        }
                        bundle.putBoolean("isDemo", true);
                        intent.putExtras(bundle);
                        HEPSC_Intro.this.startActivity(intent);

                        Bundle param = new Bundle();
                        param.putString("startDemoWarning", "yes");
                        FirebaseAnalytics.getInstance(HEPSC_Intro.this).logEvent("HEPSC_Intro_Screen", param);
                    }
                }
            });


            findViewById(R.id.testWarningBox).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.testWarningBox).setVisibility(View.GONE);

                    Bundle param = new Bundle();
                    param.putString("startTestWarning", "close");
                    FirebaseAnalytics.getInstance(HEPSC_Intro.this).logEvent("HEPSC_Intro_Screen", param);

                }
            });

            // Swallow clicks on the dialog content so the backdrop's close handler doesn't fire
            ((RelativeLayout) findViewById(R.id.testWarningBox)).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            findViewById(R.id.testNo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.testWarningBox).setVisibility(View.GONE);

                    Bundle param = new Bundle();
                    param.putString("startTestWarning", "no");
                    FirebaseAnalytics.getInstance(HEPSC_Intro.this).logEvent("HEPSC_Intro_Screen", param);

                }
            });

            findViewById(R.id.testYes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!CAUtility.isConnectedToInternet(getApplicationContext())) {
                        CAUtility.showToast(getString(R.string.network_error_1));
                    } else {
                        Intent intent = new Intent(HEPSC_Intro.this, CameraRecorder.class);
                        Bundle bundle = HEPSC_Intro.this.getIntent().getExtras();
                        if (bundle == null) {
                            bundle = new Bundle();
                            bundle.putInt("studentId", 1);
                        }
                        // Same extras forwarding as the demo path but with isDemo false. The intro
                        // then finishes, so back does not return to it.
                        bundle.putBoolean("isDemo", false);
                        intent.putExtras(bundle);
                        HEPSC_Intro.this.startActivity(intent);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        finish();

                        Bundle param = new Bundle();
                        param.putString("startTestWarning", "yes");
                        FirebaseAnalytics.getInstance(HEPSC_Intro.this).logEvent("HEPSC_Intro_Screen", param);

                    }
                }
            });

            // The test flow needs a connection, then reads HE_COMPETITION_DEMO_TAKEN_DATA, a JSON
            // object keyed by studentId as a string, such as {"12":{"demo":true,"test":false}}.
            // The test warning opens only when this student's entry has demo true. A missing entry
            // or demo false shows a toast and logs "take demo first".
            findViewById(R.id.startJam).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!CAUtility.isConnectedToInternet(getApplicationContext())) {
                        CAUtility.showToast(getString(R.string.network_error_1));
                    } else {
                        try {
                            // The test may only start once the demo has been taken for this student
                            JSONObject demoTakenJSON = new JSONObject(Preferences.get(getApplicationContext(), "HE_COMPETITION_DEMO_TAKEN_DATA", "{}"));
                            // A missing "demo" key inside an existing entry throws JSONException,
                            // which is caught below, and nothing is shown.
                            if (demoTakenJSON.has(studentId + "")) {
                                if (demoTakenJSON.getJSONObject(String.valueOf(studentId)).getBoolean("demo")) {
                                    findViewById(R.id.testWarningBox).setVisibility(View.VISIBLE);

                                    try {
                                        if (scrollAnimator != null) {
                                            if (scrollAnimator.isRunning()) {
                                                scrollAnimator.cancel();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    Bundle param = new Bundle();
                                    param.putString("startTestWarning", "open");
                                    FirebaseAnalytics.getInstance(HEPSC_Intro.this).logEvent("HEPSC_Intro_Screen", param);

                                } else {
                                    CAUtility.showToast("Take demo first!");

                                    Bundle param = new Bundle();
                                    param.putString("startTestWarning", "take demo first");
                                    FirebaseAnalytics.getInstance(HEPSC_Intro.this).logEvent("HEPSC_Intro_Screen", param);

                                }
                            } else {
                                CAUtility.showToast("Take demo first!");

                                Bundle param = new Bundle();
                                param.putString("startTestWarning", "take demo first");
                                FirebaseAnalytics.getInstance(HEPSC_Intro.this).logEvent("HEPSC_Intro_Screen", param);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }

        // Logged once per creation, and only on Lollipop and later.
        FirebaseAnalytics.getInstance(HEPSC_Intro.this).logEvent("HEPSC_Intro_Screen_Seen", null);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void onResume() {
        // Re-reads the demo-taken record each time the screen returns, for example after the demo
        // run. The test button gets full opacity when demo is true, and half opacity when demo is
        // false or there is no entry. A test value of true dims and disables it whatever the demo
        // flag says. Alpha alone does not disable the button, so a dimmed button's clicks still
        // reach the startJam handler, which shows the toast.
        super.onResume();

        try {
            JSONObject demoTakenJSON = new JSONObject(Preferences.get(this, "HE_COMPETITION_DEMO_TAKEN_DATA", "{}"));
            if (demoTakenJSON.has(studentId + "")) {
                if (demoTakenJSON.getJSONObject(String.valueOf(studentId)).getBoolean("demo")) {
                    findViewById(R.id.startJam).setAlpha(1f);
                } else {
                    findViewById(R.id.startJam).setAlpha(0.5f);
                }

                // An entry with no "test" key throws here after the alpha is already set, so the
                // button stays enabled.
                if (demoTakenJSON.getJSONObject(String.valueOf(studentId)).getBoolean("test")){
                    findViewById(R.id.startJam).setAlpha(0.5f);
                    findViewById(R.id.startJam).setEnabled(false);
                }
            } else {
                findViewById(R.id.startJam).setAlpha(0.5f);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Static accessor used by the delayed scroll runnable. It returns the field directly, so the
     * result is null before onCreate assigns it.
     */
    public static ScrollView getScrollView(HEPSC_Intro activity){
        return activity.scrollView;
    }
}
