/*
 * Shows a course landing page in a WebView and a footer whose call-to-action depends on whether
 * the user has an active test purchase. onCreate builds the page URL from the launching Intent
 * plus stored user details, then loads it. When the page finishes loading, or a REFRESH_REQUEST
 * local broadcast arrives, checkPaymentStatus asks PaymentUtils for the purchase state. The shared
 * isActive flag then makes the footer button either start a test or open the coupon dialog. Page
 * JavaScript reaches the activity through WebBrowserJSInterface, exposed to scripts as "Android".
 */
package com.TelbeRa.hepsc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.TelbeRa.Certification.NewDeeplinkUtility;
import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.app.CAActivity;
import com.TelbeRa.common.CAApplication;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.views.CustomWebView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.telbera.test.R;

import java.io.File;
import java.util.HashMap;

public class CourseLandingPage extends CAActivity {
    RelativeLayout loadingLayout;
    public CustomWebView myWebView;
    /**
     * cachedImagePath is built from imageUrl under the app's files directory and is only read in
     * onCreate to show a locally cached header image.
     */
    String imageUrl,cachedImagePath;
    /**
     * Set only by payment-status and coupon responses; it stays false until one succeeds, so the
     * footer button opens the coupon dialog by default.
     */
    boolean isActive;
    TextView ctaButton;
    String ctaTextPrefix, ctaTextSuffix;
    /**
     * Action for the local broadcast that makes an open page re-query payment status;
     * refreshReceiver is registered for it in onCreate and unregistered in onDestroy.
     */
    public static final String REFRESH_REQUEST = "com.hes.refresh";
    /**
     * Read from the "urlType" extra only when the URL did not come from a VIEW action; the value
     * "adultCourse" turns on the payment-status check.
     */
    String urlType;

    @Override
    public void finish() {
        super.finish();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        CAAnalyticsUtility.sendScreenName(this);
    }

    /**
     * Back navigates the WebView's own history first and closes the activity only when no earlier
     * page remains.
     */
    @Override
    public void onBackPressed() {
        if (myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            super.onBackPressed();

            overridePendingTransition(R.anim.left_in,R.anim.right_out);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_course_landing_webview);
        ctaButton = findViewById(R.id.ctaButton);
        loadingLayout = findViewById(R.id.loadingLayout);
        myWebView = findViewById(R.id.myWebView);
        // Posted so the SwipeRefreshLayout has been laid out before its refreshing spinner is
        // switched on.
        findViewById(R.id.pullToRefreshInLoading).post(new Runnable() {
            @Override
            public void run() {
                SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.pullToRefreshInLoading);
                // Set the animation to play when we start refreshing
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        String url = "";
        String action = "";
        Uri uri = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imageUrl = extras.getString("image");
            // When the "image" extra is missing, the path ends in "null", so the existence check
            // below simply finds no file.
            cachedImagePath = getFilesDir() + "/CAWebCache/" + imageUrl;
            action = extras.getString("action");
            uri = extras.getString("data") == null ? null : Uri.parse(extras.getString("data"));
        }

        // A VIEW action with a "data" extra takes priority: its URI becomes the page URL, and the
        // "url" and "urlType" extras are then ignored.
        if (Intent.ACTION_VIEW.equals(action) && uri != null) {
            url = uri.toString();
        } else {
            if (extras != null) {
                if (extras.containsKey("url")) {
                    url = extras.getString("url");
                }

                if (extras.containsKey("urlType")) {
                    urlType = extras.getString("urlType");
                }
            }
        }

        // Glide is told to skip both disk and memory caches because the file on disk is already
        // the cache.
        if(CAUtility.isValidString(cachedImagePath) && new File(cachedImagePath).exists())
        {
            Glide.with(this).load(cachedImagePath).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).apply(RequestOptions.skipMemoryCacheOf(true)).into((ImageView) findViewById(R.id.image));

        }
        Log.i("CommonWebViewActivity","inside activity url = "+url);
        // Without a URL there is nothing to show, so the activity backs out, and the return stops
        // the rest of the setup.
        if(!CAUtility.isValidString(url))
        {
            onBackPressed();

            return;
        }

        // Runs on the URL before the user parameters are appended, so only parameters supplied by
        // the caller can set the orientation.
        applyOrientationFromUrl(url);

        // Add user and app info to webview url
        String appVersion = CAUtility.getAppVersionName(CAApplication.getApplication());

        StringBuffer bffrSearchURL = new StringBuffer(url);

        bffrSearchURL.append("&name=" +Preferences.get(getApplicationContext(),"USER_FIRST_NAME",""));
        bffrSearchURL.append("&email=" +Preferences.get(getApplicationContext(),"USER_EMAIL",""));
        bffrSearchURL.append("&hellocode=" + CAUtility.getUserHelloCode(getApplicationContext()));
        bffrSearchURL.append("&source=" + "androidTest");
        bffrSearchURL.append("&appversion=" + appVersion);


        url = bffrSearchURL.toString();

        // A "facebook_live" or "userAgent" substring anywhere in the final URL, including the
        // appended values, switches to a desktop browser user agent.
        if(url.contains("facebook_live") || url.contains("userAgent")){
            myWebView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.108 Safari/537.36");
        }

        myWebView.loadUrl(url);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        WebBrowserJSInterface jsInterface = new WebBrowserJSInterface();
        // Page scripts call the methods of WebBrowserJSInterface through the global name
        // "Android", for example Android.goBack().
        myWebView.addJavascriptInterface(jsInterface, "Android");

        // If the transparent colour cannot be resolved, the WebView is hidden instead;
        // onPageFinished makes it visible again.
        try {
            myWebView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
        } catch (Exception e) {
            myWebView.setVisibility(View.INVISIBLE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging follows the app's debuggable flag, so it is on only in
            // debuggable builds.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        myWebView.setWebChromeClient(new WebChromeClient() {


        });

        // The loading layout is hidden only after the first page finishes, and the purchase check
        // starts then, so the footer appears only once status has been fetched.
        myWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingLayout.setVisibility(View.GONE);
                myWebView.setVisibility(View.VISIBLE);
                if("adultCourse".equals(urlType)){
                    checkPaymentStatus();
                }
            }

        });

        logEvent("hello_score_interview_test_100");



        UnderlineSpan u = new UnderlineSpan();
        // Wraps the label's existing text in an underline span covering its whole length, so it
        // looks like a link.
        SpannableString text = new SpannableString(((TextView)findViewById(R.id.applyCouponCode)).getText());
        text.setSpan(u, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ((TextView)findViewById(R.id.applyCouponCode)).setText(text);

        findViewById(R.id.demoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchTest(true);

            }
        });

        findViewById(R.id.applyCouponCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCouponDialog();
            }
        });

        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an active purchase the button starts a real test; otherwise it offers the
                // coupon dialog to unlock one.
                if(isActive) {
                    launchTest(false);
                } else {
                    openCouponDialog();

                }
            }
        });
        // An empty listener makes the progress overlay absorb taps, so views beneath it cannot be
        // pressed while a request is running.
        findViewById(R.id.progressBar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(REFRESH_REQUEST));

    }
    /**
     * Lets other screens, for example after a purchase, ask this page to refresh its footer; it
     * acts only for "adultCourse" pages.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if("adultCourse".equals(urlType)){
                checkPaymentStatus();
            }
        }
    };
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    /**
     * Offline, only a toast is shown and the footer stays hidden. Online, the progress overlay
     * stays up until PaymentUtils answers, and both outcomes reveal the footer.
     */
    private void checkPaymentStatus(){
        if (CAUtility.isConnectedToInternet(this)) {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            PaymentUtils.getPaymentStatus(this, "he_test", "consumable", new PaymentUtils.CompleteListener() {
                @Override
                public void onError(String error) {
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    findViewById(R.id.footerRL).setVisibility(View.VISIBLE);
                    findViewById(R.id.footerShadow).setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(Object o) {
                    // The response is expected to be a map whose "success" entry is itself a map
                    // holding "isActive" and "availableQuantity"; without those keys the button
                    // keeps its previous text.
                    HashMap<String ,Object > map = (HashMap<String, Object>) o;
                    if (map.get("success") != null) {
                        HashMap<String, Object> userStatus = (HashMap<String, Object>) map.get("success");
                        if (userStatus != null && userStatus.get("isActive") != null) {
                            isActive = (boolean) userStatus.get("isActive");
                            if (isActive) {
                                // For example, availableQuantity 2 gives "Start test(2 active)",
                                // and the coupon link is hidden because a purchase already exists.
                                ctaButton.setText("Start test(" + userStatus.get("availableQuantity") + " active)");
                                findViewById(R.id.applyCouponCode).setVisibility(View.GONE);

                            } else {
                                String pattern = ctaTextPrefix + ctaTextSuffix;
                                ctaButton.setText("TAKE A REAL TEST");
                                findViewById(R.id.applyCouponCode).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Runs whether or not the response had usable status, so the footer is always
                    // revealed after a reply.
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    findViewById(R.id.footerRL).setVisibility(View.VISIBLE);
                    findViewById(R.id.footerShadow).setVisibility(View.VISIBLE);
                }
            });
        } else {
            CAUtility.showToast(getString(R.string.network_error_1));
        }

    }
    /**
     * An empty or whitespace-only code is rejected locally with a toast, and nothing is sent.
     */
    private void applyCouponCode(EditText queryDialogPhoneNumber) {
        hideKeyboard(queryDialogPhoneNumber);
        String couponCode = queryDialogPhoneNumber.getText().toString().trim();
        if(CAUtility.isValidString(couponCode)) {
            if(CAUtility.isConnectedToInternet(this)){
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                PaymentUtils.applyCouponCode(this,"he_test",couponCode, new PaymentUtils.CompleteListener() {
                    @Override
                    public void onError(String error) {
                        CAUtility.showToast(error);
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        // Any "success" entry counts as applied and sets isActive true, so the
                        // next button tap launches a real test without re-querying status.
                        HashMap<String ,Object > map = (HashMap<String, Object>) o;
                        if (map.get("success") != null) {
                            HashMap<String, Object> userStatus = (HashMap<String, Object>) map.get("success");
                            CAUtility.showToast("Coupon code successfully applied");
                            isActive = true;
                            ctaButton.setText("Start test(" + userStatus.get("availableQuantity") + " active)");
                            findViewById(R.id.applyCouponCode).setVisibility(View.GONE);

                        } else {
                            // Otherwise the map's "error" value is shown; string concatenation
                            // turns a missing value into the text "null".
                            CAUtility.showToast(map.get("error")+"");
                        }
                    }
                });

            }else{
                CAUtility.showToast(getString(R.string.network_error_1));
            }
        }else{
            CAUtility.showToast("Invalid coupon code");
        }
    }

    /**
     * Failures from the input method service are swallowed, so closing the dialog never throws
     * here.
     */
    private void hideKeyboard(EditText queryDialogPhoneNumber) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(queryDialogPhoneNumber.getWindowToken(), 0);
            queryDialogPhoneNumber.clearFocus();

        } catch (Exception e) {

        }
    }

    /**
     * Forwards every extra this activity was started with, plus isDemo, so StartEnglishTest
     * receives the same course data; the demo button passes true.
     */
    private void launchTest(boolean isDemo) {
        Intent intent = new Intent(this, StartEnglishTest.class);
        intent.putExtras(getIntent().getExtras());
        intent.putExtra("isDemo", isDemo);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in,R.anim.left_out);

    }

    public class WebBrowserJSInterface {
        @JavascriptInterface
        public void setUserAgent(String userAgent) {
            String userAgent1 = userAgent;
            if (!CAUtility.isValidString(userAgent1)) {
                userAgent1 = "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.108 Safari/537.36";
            }

            final String agent = userAgent1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myWebView.getSettings().setUserAgentString(agent);
                }
            });
        }

        @JavascriptInterface
        public void goBack() {
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }

        @JavascriptInterface
        public void updateApp() {
            // Tries the store app first through a market URI, then the store's web page, and shows
            // a toast if neither can be opened.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException anfe) { // no Google Play: the store page in a browser
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    CAUtility.showToast("play store not exists");
                }
            }
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }

        @JavascriptInterface
        public void goBackToPaymentPage(String data){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("response",data);
            setResult(Activity.RESULT_OK,returnIntent);
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }

        @JavascriptInterface
        public void openURL(String url) {

            // Empty or missing URLs are ignored; valid ones are handed to NewDeeplinkUtility,
            // marked as coming from inside the app.
            if(CAUtility.isValidString(url)){
                Intent intent = new Intent(CourseLandingPage.this, NewDeeplinkUtility.class);
                intent.putExtra("isCalledFromApp", "true");
                intent.putExtra("url", url);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in,R.anim.left_out);
            }


        }

        @JavascriptInterface
        public void speakButtonClicked(){
            Log.d("CommonWebInfo","speakButtonClicked");

            Intent intent = new Intent(CourseLandingPage.this, NewDeeplinkUtility.class);
            intent.putExtra("isCalledFromApp", "true");
            intent.putExtra("url", "https://app.example/chathead/974/liveWebinar");

            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(intent);
        }
    }


    private void logEvent(String event){

    }

    /**
     * Only the text after the first "?" is parsed. For example, "page?orientation=landscape&x=1"
     * locks landscape, "portrait" locks portrait, and any other value leaves the orientation
     * unchanged.
     */
    private void applyOrientationFromUrl(String url) {
        if(url.contains("?")){
            String[] split = url.split("[?]+");
            HashMap<String, String> params = CAUtility.getQueryMap(split[1]);
            if(params.containsKey("orientation")){
                if(!params.get("orientation").isEmpty()){
                    String orientation = params.get("orientation");
                    if(orientation.equals("landscape")){
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }else if(orientation.equals("portrait")){
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }
        }
    }

    /**
     * Builds the coupon dialog from the shared alert_edittext layout, reusing its phone-number
     * field as a single-line text field for the code.
     */
    private void showCouponDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.alert_edittext, null);
        if (CAUtility.isTablet(this)) {
            CAUtility.setFontSizeToAllTextView(this, dialogView);
        }
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setInverseBackgroundForced(true);

        TextView textView = dialogView.findViewById(R.id.queryDialogText);
        textView.setText("Add coupon code");
        final EditText queryDialogPhoneNumber = dialogView.findViewById(R.id.queryDialogPhoneNumber);
        queryDialogPhoneNumber.setSingleLine(true);
        queryDialogPhoneNumber.setInputType(InputType.TYPE_CLASS_TEXT);
        queryDialogPhoneNumber.setHint("Enter coupon code");
        final TextView cancelButton = dialogView.findViewById(R.id.queryCancelButtonDialog);
        final TextView submitButton = dialogView.findViewById(R.id.querySubmitButtonDialog);
        submitButton.setText("SUBMIT");
        final AlertDialog dialog = dialogBuilder.create();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(queryDialogPhoneNumber);
                dialog.dismiss();
            }
        });

        queryDialogPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action submits the code but leaves the dialog open, so a
                // rejected code can be corrected.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    applyCouponCode(queryDialogPhoneNumber);
                    return true;
                }
                return false;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Submit button applies the code and always dismisses the dialog; the result
                // is reported by toast afterwards.
                applyCouponCode(queryDialogPhoneNumber);
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        // Back still cancels the dialog, but a tap outside it does not, so a half-typed code is
        // not lost by accident.
        dialog.setCanceledOnTouchOutside(false);
        // Showing a dialog on a destroyed activity would fail, so the dialog is built but not
        // shown in that case.
        if (CAUtility.isActivityDestroyed(this)) {
            return;
        }
        dialog.show();
    }

    /**
     * The footer button reaches the same coupon dialog as the underlined coupon link.
     */
    private void openCouponDialog(){
        showCouponDialog();
    }

}
