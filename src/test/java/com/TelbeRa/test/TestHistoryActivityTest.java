/*
 * Checks TestHistoryActivity against rows stored with EnglishTest.add. With none stored it shows
 * the empty text; with two completed tests it lists them newest first, and tapping a row opens
 * TestHistoryDetailsScreen with that test's ID and score. Each screen is built after the rows it
 * should show are stored.
 */
package com.TelbeRa.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.TelbeRa.database.entity.EnglishTest;
import com.telbera.test.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestHistoryActivityTest {

    /**
     * Stores a completed test whose start and completion share one timestamp and whose score is
     * always 71, the value the details screen must show.
     */
    private static void store(String testId, String completedOn) {
        EnglishTest test = new EnglishTest();
        test.setTestId(testId);
        test.setTestState("completed");
        test.setStartedOn(completedOn);
        test.setCompletedOn(completedOn);
        test.setScore(71);
        EnglishTest.add(test);
    }

    @Test
    public void historyListsStoredTestsNewestFirstAndOpensOne() {
        TestHistoryActivity empty = Robolectric.buildActivity(TestHistoryActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyText).getVisibility());

        store("OLD1", "2026-01-02 10:00:00");
        store("NEW2", "2026-03-04 10:00:00");
        TestHistoryActivity history = Robolectric.buildActivity(TestHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.test_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("NEW2", ((EnglishTest) list.getAdapter().getItem(0)).getTestId());

        // performItemClick on row 0's view fires the list's item listener, and the intent it
        // starts is read from the history activity's shadow.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent details = shadowOf(history).getNextStartedActivity();
        TestHistoryDetailsScreen screen = Robolectric.buildActivity(TestHistoryDetailsScreen.class, details).setup().get();
        assertEquals("NEW2", ((TextView) screen.findViewById(R.id.testNo)).getText().toString());
        assertEquals("71", ((TextView) screen.findViewById(R.id.testScore)).getText().toString());
    }
}
