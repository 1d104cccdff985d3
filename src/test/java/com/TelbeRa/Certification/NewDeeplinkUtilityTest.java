/*
 * Robolectric tests that launch NewDeeplinkUtility with a VIEW intent carrying a link, then check
 * which screen it opens and with which extras. open() sets up the activity and drains the main
 * looper so any posted work runs. It then keeps only the last activity started. screen() names
 * that target by its component class or, for an implicit intent, by its action. Each test reads
 * the outcome only through these two helpers.
 */
package com.TelbeRa.Certification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.TelbeRa.hepsc.CourseLandingPage;
import com.TelbeRa.hepsc.StartEnglishTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewDeeplinkUtilityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent open(String link) {
        Robolectric.buildActivity(NewDeeplinkUtility.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // Idling the main looper first lets any start that the activity posts happen before the
        // started intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each getNextStartedActivity call consumes an entry, so the loop leaves nothing behind
        // for the next open() call in the same test.
        Intent started = shadowOf(app).getNextStartedActivity();
        // A parent stack comes first; the link's own screen is the last one started.
        for (Intent more; (more = shadowOf(app).getNextStartedActivity()) != null; ) {
            started = more;
        }
        return started;
    }

    private static String screen(Intent intent) {
        // A plain link is passed on as an implicit intent with no component, so its action
        // (ACTION_VIEW) is what gets compared.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void passCodeAndCompetitionLinksOpenTheCouponScreenWithTheCode() {
        // The extra src parameter is ignored: only the passCode value, ABC12, comes through as
        // testId.
        Intent coupon = open("https://langapp.example/adaptiveTest?passCode=ABC12&src=mail");
        assertEquals(CouponActivity.class.getName(), screen(coupon));
        assertEquals("ABC12", coupon.getStringExtra("testId"));
        assertEquals("JPSC7", open("https://langapp.example/competition/JPSC7").getStringExtra("testId"));
    }

    @Test
    public void videoTestLinksOpenTheCoursePageOrTheDemo() {
        Intent list = open("https://courses.langapp.example/TelbeRaTest/list");
        assertEquals(CourseLandingPage.class.getName(), screen(list));
        assertEquals("adultCourseList", list.getStringExtra("urlType"));
        assertEquals("adultCourse", open("https://langapp.example/TelbeRaTest/course1").getStringExtra("urlType"));
        Intent demo = open("https://langapp.example/TelbeRaTest/demo");
        assertEquals(StartEnglishTest.class.getName(), screen(demo));
        assertEquals(true, demo.getBooleanExtra("isDemo", false));
    }

    @Test
    public void otherLinksOpenAsAPlainViewAndDynamicLinksAreReadFirst() {
        Intent other = open("https://news.example/story");
        assertEquals(Intent.ACTION_VIEW, screen(other));
        assertEquals("https://news.example/story", other.getDataString());

        // The real link is URL-encoded inside the link query parameter, so the coupon screen gets
        // DYN9 only if that parameter is decoded and routed like a direct link.
        Intent dynamic = open("https://app.page.example/?link="
                + Uri.encode("https://langapp.example/adaptiveTest?passCode=DYN9") + "&apn=com.telbera.test");
        assertEquals(CouponActivity.class.getName(), screen(dynamic));
        assertEquals("DYN9", dynamic.getStringExtra("testId"));
    }
}
