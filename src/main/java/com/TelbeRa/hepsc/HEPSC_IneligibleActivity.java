/*
 * Shows a competition page in a WebView whose address is the events_link of a JSON description.
 * That JSON comes from the HE_COMPETITION_PAGE_DETAILS preference when it is non-empty, and from
 * SignUp_HEPSC.pageDetail otherwise. The WebViewClient records each page's URL as it starts and
 * hides the loading overlay when it finishes. Script on the page reaches the activity through an
 * object registered as Android: goBack closes the screen, while getEmail and openURL first check,
 * through isEventsPageLoaded, that the page last started shares host and scheme with events_link.
 */
package com.TelbeRa.hepsc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.TelbeRa.Certification.NewDeeplinkUtility;
import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.b2b.hepsc.SignUp_HEPSC;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.views.CustomWebView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telbera.test.R;

import org.json.JSONException;
import org.json.JSONObject;

public class HEPSC_IneligibleActivity extends Activity {

    public CustomWebView myWebView;
    public JSONObject competitionJson = new JSONObject();
    public float density = 0;
    public int studentId = -1;
    public String email = "";
    public String competitionDetails = SignUp_HEPSC.pageDetail;
    public RelativeLayout loadingLayout;
    /**
     * Volatile because onPageStarted writes it on the UI thread while the JavaScript bridge
     * methods read it on the WebView's own background thread.
     */
    private volatile String currentPageUrl;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        CAAnalyticsUtility.sendScreenName(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hepsc_ineligible_he);

        //Getting the screen density
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = getResources().getDisplayMetrics().density;

        // With no stored details, the sign-up's built-in page details are used.
        try {
            // A stored value overrides the default only when non-empty. If parsing fails,
            // competitionJson stays the empty object set at declaration.
            if(!Preferences.get(this, "HE_COMPETITION_PAGE_DETAILS","").equalsIgnoreCase("")){
                competitionDetails = Preferences.get(this, "HE_COMPETITION_PAGE_DETAILS","");
            }
            competitionJson = new JSONObject(competitionDetails);
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            // With no extras the call throws and is caught, leaving studentId at -1 and email
            // empty. getString yields null when only the email key is missing.
            studentId = getIntent().getExtras().getInt("studentId");
            email = getIntent().getExtras().getString("email");
        }catch (Exception e){
            e.printStackTrace();
        }
        System.out.println("devuser studentId:" + studentId);

        myWebView = findViewById(R.id.myWebView);
        loadingLayout = findViewById(R.id.loadingLayout);

        try {
            // An absent events_link throws JSONException here, so no URL is loaded.
            myWebView.loadUrl(competitionJson.getString("events_link"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Bridge Java and JavaScript
        myWebView.addJavascriptInterface(new WebBrowserJSInterface(), "Android");

        myWebView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded at start rather than finish, so the bridge checks compare against the
                // page currently being loaded.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning the default lets the WebView follow links itself instead of handing
                // them to another app.
                return super.shouldOverrideUrlLoading(view, request);

            }

        });

        FirebaseAnalytics.getInstance(this).logEvent("HEPSC_Intro_Screen_Seen",null);
    }

    /**
     * Compares host and scheme case-insensitively and ignores path and query. A null current URL,
     * an empty events_link or a page URL without a host or scheme gives false.
     */
    private boolean isEventsPageLoaded() {
        String pageUrl = currentPageUrl;
        String eventsLink = competitionJson.optString("events_link", "");
        if (pageUrl == null || eventsLink.isEmpty()) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        Uri events = Uri.parse(eventsLink);
        return page.getHost() != null && page.getHost().equalsIgnoreCase(events.getHost())
                && page.getScheme() != null && page.getScheme().equalsIgnoreCase(events.getScheme());
    }

    public class WebBrowserJSInterface {

        @JavascriptInterface
        public void goBack() {
            // Called from the bridge thread. Finishing with the exit animation mirrors
            // onBackPressed.
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }

        @JavascriptInterface
        public String getEmail() {
            if (!isEventsPageLoaded()) {
                return "";
            }
            // Returns the stored DEFAULT_EMAIL preference rather than the email passed in the
            // intent, and an empty string when the page check fails.
            return Preferences.get(HEPSC_IneligibleActivity.this, "DEFAULT_EMAIL", "");
        }

        @JavascriptInterface
        public void openURL(String url) {

            if (!isEventsPageLoaded()) {
                return;
            }

            // The URL goes to NewDeeplinkUtility under the key url, with a slide-in transition
            // that is the reverse of the one goBack uses.
            Intent intent = new Intent(HEPSC_IneligibleActivity.this, NewDeeplinkUtility.class);
            Bundle bundle = new Bundle();
            bundle.putString("url",url);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
