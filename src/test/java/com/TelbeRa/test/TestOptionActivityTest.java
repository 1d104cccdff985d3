/*
 * Tests TestOptionActivity, opened from MainActivity's demo tests menu item. Tapping a demo
 * registers it on the server for the stored email, records it as started, clears IS_ACTIVE_TEST
 * and opens CATestActivity with the demo's JSON. A refused registration does none of this. setUp
 * sets IS_ACTIVE_TEST to true so that clearing it can be seen.
 */
package com.TelbeRa.test;

import static com.TelbeRa.test.PaidTestStartActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.TelbeRa.Certification.MainActivity;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.database.entity.EnglishTest;
import com.telbera.test.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class TestOptionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServerStandIn server = new ServerStandIn();

    @Before
    public void setUp() throws Exception {
        CAServerInterface.setServerUrl(app, server.start());
        Preferences.put(app, "IS_ACTIVE_TEST", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Follows the app's own route: the navigation item starts TestOptionActivity, which is built
     * from that intent, and then the row at position is clicked with its adapter item ID.
     */
    private TestOptionActivity tap(int position) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.demoTests));
        TestOptionActivity screen = Robolectric.buildActivity(TestOptionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.test_list);
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        return screen;
    }

    @Test
    public void tappedDemoTestIsRegisteredAndOpensInThePlayer() throws Exception {
        Preferences.put(app, "DEFAULT_EMAIL", "ann@example.com");
        TestOptionActivity screen = tap(2);
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still returns it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        String testId = screen.testId;
        assertTrue(testId.startsWith("Test_Casey_"));
        assertTrue(server.userTestOf("ann@example.com", testId).demo);
        assertEquals("started", EnglishTest.get(testId).testState);
        assertFalse(Preferences.get(app, "IS_ACTIVE_TEST", true));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CATestActivity.class.getName(), intent.getComponent().getClassName());
        // The demo's JSON file saved under testData must reach the player unchanged as testJson.
        String json = new String(Files.readAllBytes(new File(app.getFilesDir(), "testData/test_json_speaking_Test_Casey.json").toPath()), StandardCharsets.UTF_8);
        assertEquals(json, intent.getStringExtra("testJson"));
        assertTrue(screen.isFinishing());

        // Each of the six listed demo tests ships as a test the player opens
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.test_list)).getAdapter();
        assertEquals(6, adapter.getCount());
        // loadTestData is called for each row directly, without registration. Each player's
        // testNumber must equal the row index, so the list order and the test numbering have to
        // agree.
        for (int i = 0; i < adapter.getCount(); i++) {
            screen.loadTestData((String) adapter.getItem(i));
            intent = shadowOf(app).getNextStartedActivity();
            CATestActivity player = Robolectric.buildActivity(CATestActivity.class, intent).setup().get();
            assertFalse(adapter.getItem(i).toString(), player.isFinishing());
            assertEquals(String.valueOf(i), player.testNumber);
        }
    }

    @Test
    public void refusedRegistrationStartsNothing() throws Exception {
        // With an empty email the registration is refused, and the error toast marks the end of
        // the attempt.
        Preferences.put(app, "DEFAULT_EMAIL", "");
        TestOptionActivity screen = tap(0);
        waitFor(() -> "Error, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(EnglishTest.get(screen.testId));
        assertNull(shadowOf(app).getNextStartedActivity());
        // With a default of false, true here means the flag was kept, not merely left unset.
        assertTrue(Preferences.get(app, "IS_ACTIVE_TEST", false));
    }
}
