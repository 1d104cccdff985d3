/*
 * Shows an intro screen with a greeting, a title, a banner, instructions and an FAQ list, all
 * built from JSON saved in Preferences under HE_COMPETITION_PAGE_DETAILS, and then slowly
 * auto-scrolls the page. A start-demo button opens a confirmation box that launches CameraRecorder
 * with isDemo true. The startJam button opens a second box only when the record stored under
 * HE_COMPETITION_DEMO_TAKEN_DATA for the current studentId has demo set to true. onResume reads
 * that same record to dim or disable startJam, so both depend on studentId, which onCreate fills
 * from the intent extras. Every box action is logged to Firebase Analytics under one event name.
 */
package com.TelbeRa.hepsc;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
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
     * Set when the delayed auto-scroll starts. It stays null until then, which is why every cancel
     * site checks for null first.
     */
    public ObjectAnimator scrollAnimator;
    /**
     * Screen density read from resources in onCreate; nothing else in this class reads it.
     */
    public float density = 0;
    public LinearLayout instructionLayout,faqsLayout;
    public ScrollView scrollView;
    /**
     * Starts as an empty object, so the instruction and FAQ lookups below throw JSONException and
     * get caught when no details could be parsed.
     */
    public JSONObject competitionDetails=new JSONObject();
    /**
     * Stays -1 when the extras are missing. The demo-record lookups then use the key "-1".
     */
    public int studentId=-1;
    public String email="";
    public String name="";
    /**
     * Raw JSON copied from Preferences; it is left unchanged when nothing is stored.
     */
    public String competitionDetailsJson="";

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs once the window is attached, so the screen name is sent after the activity's window
        // exists.
        CAAnalyticsUtility.sendScreenName(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the activity closes with the left_in/right_out slide instead of
        // the default animation.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Colors the status bar on Lollipop and later. Any failure is swallowed so it cannot stop
        // onCreate.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor("#bbbbbb"));
            }
        } catch (Exception e) {

        }

        setContentView(R.layout.activity_hepsc_intro_he);

        // Below Lollipop only the not-supported panel and a back button are wired up. The early
        // return skips every other listener, the auto-scroll and the analytics log.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.deviceNotSupportedLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.backIcon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }
            });
            return;
        }

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        density = getResources().getDisplayMetrics().density;
        // If the intent has no extras, getExtras returns null and the exception is caught here.
        // studentId, email and name then keep their defaults.
        try{
            Bundle extras= getIntent().getExtras();
            studentId=extras.getInt("studentId");
            email=extras.getString("email");
            name=extras.getString("name");

        }catch(Exception e){
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.nameTv)).setText("Hi " + name.trim() + ",");
        System.out.println("jdoe intropage studentId:" + studentId);

        instructionLayout= findViewById(R.id.instructionLayout);
        faqsLayout= findViewById(R.id.faqsLayout);

        scrollView = findViewById(R.id.scrollView);
        // Cancels a running auto-scroll as soon as the user touches the list. Returning false
        // leaves the touch unhandled, so the ScrollView still scrolls by hand as normal.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if(scrollAnimator!=null&&scrollAnimator.isRunning()){
                        scrollAnimator.cancel();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                return false;
            }
        });

        // Slowly auto-scroll to the bottom of the page after a short delay
        faqsLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The target is the last child's bottom edge plus the bottom padding. For example,
                // a child ending at 3000 px with 40 px padding gives scrollY 3040, reached over 20
                // seconds.
                int bottom=scrollView.getChildAt(scrollView.getChildCount()-1).getBottom()+scrollView.getPaddingBottom();
                // Kept in the field so the touch listener and the button handlers can cancel it.
                scrollAnimator= ObjectAnimator.ofInt(scrollView, "scrollY",bottom);
                scrollAnimator.setDuration(20000).start();
            }
        },2000);

        try{
            // Only replaces the empty default when a non-empty value is stored. Otherwise parsing
            // "" below fails and the title and banner are not set.
            if(!Preferences.get(this, "HE_COMPETITION_PAGE_DETAILS","").equalsIgnoreCase("")){
                competitionDetailsJson=Preferences.get(this, "HE_COMPETITION_PAGE_DETAILS","");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        try {

            // Parsing, title and banner share one try block, so a missing "title" key also skips
            // loading the banner.
            competitionDetails=new JSONObject(competitionDetailsJson);
            ((TextView) findViewById(R.id.title)).setText(competitionDetails.getString("title"));
            Glide.with(this).load(competitionDetails.getString("banner")).into((ImageView) findViewById(R.id.banner));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Instructions and FAQs also share one try block. If "instructions" is missing, the
            // FAQ list is not built, and a bad FAQ entry stops the loop at that entry.
            JSONArray instructions=competitionDetails.getJSONArray("instructions");
            for(int i=0;i<instructions.length();i++){
                // Inflated with the parent but not attached (false), so the layout params come
                // from instructionLayout and addView adds each row in array order.
                View v= LayoutInflater.from(this).inflate(R.layout.hepsc_instruction_item,instructionLayout,false);
                ((TextView) v.findViewById(R.id.tv)).setText(instructions.getString(i));
                instructionLayout.addView(v);
            }
            JSONArray faq=competitionDetails.getJSONArray("faq");
            System.out.println("jdoe faq:"+faq.length());
            for(int i=0;i<faq.length();i++){
                // Each FAQ element must be an object with "question" and "answer" strings. One
                // missing key throws and stops the remaining rows.
                View v= LayoutInflater.from(this).inflate(R.layout.hepsc_faq_item,faqsLayout,false);
                ((TextView) v.findViewById(R.id.qtv)).setText(faq.getJSONObject(i).getString("question"));
                ((TextView) v.findViewById(R.id.atv)).setText(faq.getJSONObject(i).getString("answer"));
                faqsLayout.addView(v);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        findViewById(R.id.startDemo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the confirmation box also stops the auto-scroll, so the page does not
                // keep moving behind it.
                findViewById(R.id.demoWarningBox).setVisibility(View.VISIBLE);
                try {
                    if(scrollAnimator!=null&&scrollAnimator.isRunning()){
                        scrollAnimator.cancel();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                Bundle parameters = new Bundle();
                parameters.putString("startDemoWarning", "open");
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(HEPSC_Intro.this);
                firebaseAnalytics.logEvent("HEPSC_Intro_Screen", parameters);
            }
        });

        // Tapping the dimmed area outside the box closes it. The empty listener on its first child
        // stops taps on the box content from reaching this handler.
        findViewById(R.id.demoWarningBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.demoWarningBox).setVisibility(View.GONE);
                Bundle parameters = new Bundle();
                parameters.putString("startDemoWarning", "close");
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(HEPSC_Intro.this);
                firebaseAnalytics.logEvent("HEPSC_Intro_Screen", parameters);
            }
        });
        // Swallow clicks on the dialog content so they don't close the box
        ((RelativeLayout)findViewById(R.id.demoWarningBox)).getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Closes the box without launching anything and logs "no".
        findViewById(R.id.demoNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.demoWarningBox).setVisibility(View.GONE);
                Bundle parameters = new Bundle();
                parameters.putString("startDemoWarning", "no");
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(HEPSC_Intro.this);
                firebaseAnalytics.logEvent("HEPSC_Intro_Screen", parameters);
            }
        });

        findViewById(R.id.demoYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection the box stays open and only a toast is shown.
                if(!CAUtility.isConnectedToInternet(getApplicationContext())){
                    CAUtility.showToast(getString(R.string.network_error_1));
                    return;
                }

                findViewById(R.id.demoWarningBox).setVisibility(View.GONE);
                Intent intent = new Intent(HEPSC_Intro.this, CameraRecorder.class);
                // Forwards this screen's own extras (studentId, email, name) to the recorder. With
                // no extras, a fresh bundle with studentId 1 is used instead.
                Bundle data = getIntent().getExtras();
                if(data==null){
                    data = new Bundle();
                    data.putInt("studentId", 1);
                }
                data.putBoolean("isDemo",true);
                intent.putExtras(data);
                // Unlike the test path, this activity is not finished, so returning from the demo
                // lands back here and onResume re-reads the demo record.
                startActivity(intent);
                Bundle parameters = new Bundle();
                parameters.putString("startDemoWarning", "yes");
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(HEPSC_Intro.this);
                firebaseAnalytics.logEvent("HEPSC_Intro_Screen", parameters);
            }
        });


        // Same outside-tap-closes pattern as the demo box, logged under startTestWarning.
        findViewById(R.id.testWarningBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.testWarningBox).setVisibility(View.GONE);
                Bundle parameters = new Bundle();
                parameters.putString("startTestWarning", "close");
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(HEPSC_Intro.this);
                firebaseAnalytics.logEvent("HEPSC_Intro_Screen", parameters);
            }
        });
        // Swallow clicks on the dialog content so they don't close the box
        ((RelativeLayout)findViewById(R.id.testWarningBox)).getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.testNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.testWarningBox).setVisibility(View.GONE);
                Bundle parameters = new Bundle();
                parameters.putString("startTestWarning", "no");
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(HEPSC_Intro.this);
                firebaseAnalytics.logEvent("HEPSC_Intro_Screen", parameters);
            }
        });

        findViewById(R.id.testYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!CAUtility.isConnectedToInternet(getApplicationContext())){
                    CAUtility.showToast(getString(R.string.network_error_1));
                    return;
                }
                // Same extras forwarding as the demo path, with isDemo false.
                Intent intent = new Intent(HEPSC_Intro.this, CameraRecorder.class);
                Bundle data = getIntent().getExtras();
                if(data==null){
                    data = new Bundle();
                    data.putInt("studentId", 1);
                }
                data.putBoolean("isDemo",false);
                intent.putExtras(data);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);

                // Finishes after launching, so back from the recorder does not come back to this
                // intro screen.
                finish();
                Bundle parameters = new Bundle();
                parameters.putString("startTestWarning", "yes");
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(HEPSC_Intro.this);
                firebaseAnalytics.logEvent("HEPSC_Intro_Screen", parameters);
            }
        });

        findViewById(R.id.startJam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection check comes before the demo check, so offline users see the
                // network toast even if they have not taken the demo.
                if (!CAUtility.isConnectedToInternet(getApplicationContext())){
                    CAUtility.showToast(getString(R.string.network_error_1));
                    return;
                }
                try {
                    // The test is only allowed once the demo has been taken
                    JSONObject hePreviousData=new JSONObject(Preferences.get(getApplicationContext(), "HE_COMPETITION_DEMO_TAKEN_DATA", "{}"));
                    if (hePreviousData.has("" + studentId)) {
                        // getBoolean throws if the entry lacks "demo". That is caught below, so
                        // neither the box nor the toast appears.
                        if (hePreviousData.getJSONObject(String.valueOf(studentId)).getBoolean("demo") == true) {
                            findViewById(R.id.testWarningBox).setVisibility(View.VISIBLE);
                            try {
                                if (scrollAnimator != null && scrollAnimator.isRunning()) {
                                    scrollAnimator.cancel();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Bundle parameters = new Bundle();
                            parameters.putString("startTestWarning", "open");
                            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(HEPSC_Intro.this);
                            firebaseAnalytics.logEvent("HEPSC_Intro_Screen", parameters);
                        } else {
                            CAUtility.showToast("Take demo first!");
                            Bundle parameters = new Bundle();
                            parameters.putString("startTestWarning", "take demo first");
                            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(HEPSC_Intro.this);
                            firebaseAnalytics.logEvent("HEPSC_Intro_Screen", parameters);
                        }
                    }else{
                        CAUtility.showToast("Take demo first!");
                        Bundle parameters = new Bundle();
                        parameters.putString("startTestWarning", "take demo first");
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(HEPSC_Intro.this);
                        firebaseAnalytics.logEvent("HEPSC_Intro_Screen", parameters);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Logged once per onCreate, and only on devices that reached past the version check.
        FirebaseAnalytics.getInstance(this).logEvent("HEPSC_Intro_Screen_Seen",null);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, including after the demo recorder closes, so
        // startJam reflects the latest stored record.
        super.onResume();

        try {
            JSONObject hePreviousData = new JSONObject(Preferences.get(this, "HE_COMPETITION_DEMO_TAKEN_DATA", "{}"));
            if (hePreviousData.has("" + studentId)) {
                // Full opacity only marks the demo as taken. The click handler still re-checks the
                // record itself, since the button stays enabled at 0.5 alpha.
                if (hePreviousData.getJSONObject(String.valueOf(studentId)).getBoolean("demo") == true) {
                    findViewById(R.id.startJam).setAlpha(1.0f);
                } else {
                    findViewById(R.id.startJam).setAlpha(0.5f);
                }

                // A completed test both dims and disables startJam, overriding the demo result
                // above. If "demo" or "test" is missing, getBoolean throws and the earlier alpha
                // is left as is.
                if (hePreviousData.getJSONObject(String.valueOf(studentId)).getBoolean("test") == true) {
                    findViewById(R.id.startJam).setAlpha(0.5f);
                    findViewById(R.id.startJam).setEnabled(false);
                }
            }else{
                findViewById(R.id.startJam).setAlpha(0.5f);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
