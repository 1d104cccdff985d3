/*
 * Opens HEPSC_IneligibleActivity with the link stored as "events_link" in the competition page
 * details and checks that the page's JavaScript bridge only works on pages under that link. On
 * another host, getEmail returns an empty string and openURL starts nothing; under the events
 * link, both work. The page's loads are simulated by calling its WebViewClient's onPageStarted by
 * hand.
 */
package com.TelbeRa.hepsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.TelbeRa.Certification.NewDeeplinkUtility;
import com.TelbeRa.common.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The competition's page for an ineligible class, opened with the intent SignUp_HEPSC sends. */
@RunWith(RobolectricTestRunner.class)
public class HEPSC_IneligibleActivityTest {

    @Test
    public void loadsTheEventsLinkAndAnswersItsBridgeOnlyOnThatHost() {
        Application app = RuntimeEnvironment.getApplication();
        String link = "https://events.example/jaipur";
        // The activity takes the allowed link from this stored JSON, and the e-mail from
        // DEFAULT_EMAIL.
        Preferences.put(app, "HE_COMPETITION_PAGE_DETAILS", "{\"events_link\":\"" + link + "\"}");
        Preferences.put(app, "DEFAULT_EMAIL", "asha.rao@example.com");
        Intent intent = new Intent().putExtra("studentId", 1).putExtra("email", "asha.rao@example.com")
                .putExtra("name", "Asha Rao").putExtra("url", link);
        HEPSC_IneligibleActivity page = Robolectric.buildActivity(HEPSC_IneligibleActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf(page.myWebView);
        // The link passed in the "url" extra is the one loaded.
        assertEquals(link, web.getLastLoadedUrl());
        HEPSC_IneligibleActivity.WebBrowserJSInterface bridge = (HEPSC_IneligibleActivity.WebBrowserJSInterface) web.getJavascriptInterface("Android");

        // Starting a page on another host switches the bridge off.
        web.getWebViewClient().onPageStarted(page.myWebView, "https://other.example/page", null);
        assertEquals("", bridge.getEmail());
        bridge.openURL("https://other.example/competition/X");
        // With the bridge off, openURL starts no activity.
        assertNull(shadowOf(page).getNextStartedActivity());

        // A page under the events link switches the bridge back on.
        web.getWebViewClient().onPageStarted(page.myWebView, link + "/faq", null);
        assertEquals("asha.rao@example.com", bridge.getEmail());
        bridge.openURL("https://app.example/competition/ABC");
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(NewDeeplinkUtility.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://app.example/competition/ABC", opened.getStringExtra("url"));
        // goBack finishes the activity.
        bridge.goBack();
        assertTrue(page.isFinishing());
    }
}
