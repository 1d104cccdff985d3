/*
 * Routes an incoming link to a screen and then closes itself. onCreate asks Firebase Dynamic Links
 * for a pending link in the launch intent. Both the success and failure callbacks call
 * handleDeepLink, which falls back to the intent's "url" extra or data URI when no dynamic link is
 * found. The chosen string is either handed to the system as a plain view intent or, for links on
 * the app's own hosts, parsed by path segment to open a coupon, course or test screen. Every
 * branch ends with finish(), and any exception sends the user to LauncherActivity instead.
 */
package com.TelbeRa.Certification;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.TaskStackBuilder;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.app.CAActivity;
import com.TelbeRa.hepsc.CourseLandingPage;
import com.TelbeRa.hepsc.StartEnglishTest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class NewDeeplinkUtility extends CAActivity {


    @Override
    public void onAttachedToWindow() {
        CAAnalyticsUtility.sendScreenName(this);
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listeners are bound to this activity, so they are removed if it stops before the
        // lookup completes.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Log.i("ReferralTesting1", "onSuccess called pendingDynamicLinkData = "+pendingDynamicLinkData);
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        // Passing null here makes handleDeepLink read the launch intent instead.
                        handleDeepLink(deepLink != null ? deepLink.toString() : null);
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed lookup is treated like no link at all, so the launch intent is
                        // still used.
                        handleDeepLink(null);
                    }
                });

    }

    /**
     * Picks the link string in this order: the dynamic link, then the intent's "url" extra, then
     * the intent data. If none exists, data stays null and the external branch below receives it.
     */
    public final void handleDeepLink(String pendingData) {
        Intent intentData = getIntent();
        String data;
        boolean isFromTelbeRa = false;
        if(pendingData == null) {
            if (intentData != null && intentData.hasExtra("url")) {
                data = intentData.getStringExtra("url");
                // Only a "url" extra can mark the link as coming from inside the app, and only
                // when isCalledFromApp is the string "true" in any letter case. This flag later
                // decides whether a back stack is built under the target screen.
                isFromTelbeRa = intentData.hasExtra("isCalledFromApp") && "true".equalsIgnoreCase(intentData.getStringExtra("isCalledFromApp"));
            } else if (intentData != null && intentData.getData() != null) {
                data = intentData.getData().toString();
            } else {
                data = pendingData;
            }
        } else {
            data = pendingData;
        }

        Log.d("DeeplinkAnalytics", "data is "+data);
        String questionTagData;
        if(data != null && data.contains("?") && data.split("[?]+").length > 1) {
            questionTagData = data.split("[?]+")[1];
            Log.d("DeeplinkAnalytics", "questionTagData is "+questionTagData);
        }

        Log.i("NewDeepSiteStructure", "data = "+data);
        try {
            // The link is treated as external and passed to the system when data is null, contains
            // "customLink", has none of the three schemes, or names none of the app's own hosts.
            // Only links that pass all of these checks are parsed by path below.
            if(data == null || data.contains("customLink") || !(data.contains("http://")|| data.contains("android://") || data.contains("https://"))
                    || !(data.contains("www.com.vendor.langapp.example") || data.contains("langapp.example") || data.contains("courses.langapp.example") || data.contains("com.langapp"))) {
                Log.d("ExternalLinks", "4: "+data);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                // If no app can handle the view intent, the error is swallowed and this screen
                // still closes.
                try {
                    startActivity(intent);
                }catch (Exception e) {
                    //Just to skip "No App available" Error.
                }
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            } else {
                Log.d("ExternalLinks", "2");
                System.out.println("jdoe data:"+data);

                String [] dataParts = data.split("[?]+");
                if(dataParts.length > 1) {
                    String [] parameters = dataParts[1].split("&");
                    for(int i = 0 ; i<parameters.length; i++) {
                        String parameter = parameters[i];
                        parameter.toLowerCase().indexOf("isfrom=he");
                    }
                }

                String[] tokens = data.split("[?]+")[0].split("[/]+");
                for(int i = 0; i<tokens.length;i++){
                    Log.i("NewDeepSiteStructure", "tokens = "+tokens[i]);
                }
                String token = tokens[2];

                Log.d("NewDeepSiteStructure", "token is "+token);
                if(token.contains("adaptiveTest")){

                    // The test id is the value of the passCode parameter. From
                    // "passCode=AB12&lang=hi", the text is cut at "&" to "passCode=AB12" and split
                    // on "=" to give "AB12". A passCode with no value makes index 1 throw and
                    // routes to the launcher.
                    int indexOfPassCode = data.indexOf("passCode");
                    if (indexOfPassCode >= 0) {
                        String passCodeDataToBeProcessed = data.substring(indexOfPassCode);
                        int indexOfAmpersand = passCodeDataToBeProcessed.indexOf("&");
                        if (indexOfAmpersand >= 0) {
                            passCodeDataToBeProcessed = passCodeDataToBeProcessed.substring(0, indexOfAmpersand);
                        }
                        String testId = passCodeDataToBeProcessed.split("=")[1].trim();
                        Intent intent = new Intent(getApplicationContext(), CouponActivity.class);
                        intent.putExtra("testId", testId);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, 0);
                        finish();
                    }else{
                        // Without a passCode the launcher opens on its first fragment, with
                        // CLEAR_TOP removing any activities above an existing launcher in the
                        // task.
                        Intent intent = new Intent(this, LauncherActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // Extras.
                        intent.putExtra("fragmentNumber", 0);

                        startActivity(intent);

                        finish();

                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }
                else if(token.contains("competition") && tokens.length >= 4){
                    Intent intent = new Intent(getApplicationContext(), CouponActivity.class);
                    intent.putExtra("testId",tokens[3]);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, 0);
                    finish();
                }
                else if(token.contains("TelbeRaTest")){
                    Intent launcherIntent = null;
                    // A link with no segment after this one throws here and is handled by the
                    // catch block below.
                    String testId = tokens[3];
                    boolean isDemo = "demo".equalsIgnoreCase(testId);
                    Bundle extras = new Bundle();
                    // The second segment selects the target: "list" opens the course list page,
                    // "demo" opens StartEnglishTest, and any other value opens the score course
                    // page. The isDemo and isDeepLink extras are set only for the last two.
                    if("list".equalsIgnoreCase(testId)) {
                        extras.putString("urlType", "adultCourseList");
                        extras.putString("url", "https://courses.langapp.example/live-courses-list?isApp");
                        extras.putString("data", "https://courses.langapp.example/live-courses-list?isApp");
                        launcherIntent = new Intent(this, CourseLandingPage.class);
                    } else {
                        extras.putBoolean("isDemo", isDemo);
                        extras.putBoolean("isDeepLink", true);
                        if (isDemo) {
                            launcherIntent = new Intent(this, StartEnglishTest.class);
                        } else {
                            extras.putString("urlType", "adultCourse");
                            extras.putString("url", "https://courses.langapp.example/hello-english-score?hidePayButton=true&isApp");
                            extras.putString("data", "https://courses.langapp.example/hello-english-score?hidePayButton=true&isApp");
                            launcherIntent = new Intent(this, CourseLandingPage.class);
                        }
                    }
                    launcherIntent.putExtras(extras);
                    // Links opened from inside the app start on top of the current stack. External
                    // ones get the target's declared parent chain built beneath it, so Back leads
                    // into the app rather than out of it.
                    if(isFromTelbeRa) {
                        startActivity(launcherIntent);
                    } else {
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                        // Add the intent, which inflates the back stack
                        stackBuilder.addNextIntentWithParentStack(launcherIntent);
                        stackBuilder.startActivities();
                    }
                    finish();
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
                else{
                    // Own-host links with an unrecognised first segment are handed to the system
                    // like external ones.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                    try {
                        startActivity(intent);
                    }catch (Exception e) {
                        //Just to skip "No App available" Error.
                    }
                    finish();
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            }
        }catch(Exception e){
            // Any exception from parsing or launching ends here, opening the launcher on its first
            // fragment.
            Intent intent = new Intent(this, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Extras.
            intent.putExtra("fragmentNumber", 0);

            startActivity(intent);

            finish();

            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }


    }
}
