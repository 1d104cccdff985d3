/*
 * Checks the startup done by CAApplication under Robolectric, which creates the application named
 * in the manifest, and the database helpers that depend on it. Payment.update and
 * TestResponse.update insert or replace rows by their keys, and the sync queries filter on
 * DBHelper's sync status constants. The last test drives SessionTracker through background and
 * foreground. It moves CATTSUtility.lastInitTimeMillis back so the next foreground counts as
 * stale.
 */
package com.TelbeRa.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.speech.tts.TextToSpeech;

import com.TelbeRa.app.SessionTracker;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.tts.CATTSUtility;
import com.TelbeRa.database.DBHelper;
import com.TelbeRa.database.entity.Payment;
import com.TelbeRa.database.entity.TestResponse;
import com.TelbeRa.defaults.Defaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CAApplicationTest {

    @Test
    public void applicationFromManifestOpensDatabaseDefaultsAndPreferences() {
        assertTrue(CAApplication.getApplication() instanceof CAApplication);
        assertNotNull(Defaults.instance);
        List<String> tables = new ArrayList<>();
        // sqlite_master lists every table; containsAll allows extra tables, and the message shows
        // the actual list when one is missing.
        Cursor cursor = DBHelper.getReadable().rawQuery("select name from sqlite_master where type='table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        assertTrue(tables.toString(), tables.containsAll(List.of("Test", "Payment", "Testtable")));
        // A put followed by a get through the application context proves preferences are usable
        // right after startup.
        Preferences.put(CAApplication.getApplication(), Preferences.KEY_TEST_ID, "T1");
        assertEquals("T1", Preferences.get(CAApplication.getApplication(), Preferences.KEY_TEST_ID, ""));
    }

    @Test
    public void paymentUpdateInsertsThenUpdatesByTransactionId() {
        Payment payment = new Payment();
        payment.setTransactionId("tx1");
        payment.setPaymentId("");
        payment.setSyncStatus(DBHelper.SYNC_STATUS_NOT_SYNCED);
        // No row with transaction id tx1 exists yet, so this inserts a single unsynced payment.
        Payment.update(payment);
        assertEquals(1, Payment.getUnsyncedPayment().size());

        payment.setPaymentId("pay_1");
        payment.setSyncStatus(DBHelper.SYNC_STATUS_SYNCED);
        // The same transaction id updates that row rather than adding one, so one payment remains,
        // now synced and excluded from the unsynced query.
        Payment.update(payment);
        assertEquals(1, Payment.get().size());
        assertEquals("pay_1", Payment.get("tx1").getPaymentId());
        assertTrue(Payment.getUnsyncedPayment().isEmpty());
    }

    @Test
    public void testResponseUpdateKeysOnTestAndQuestionAndUnsyncedQueriesSplitByStatus() {
        TestResponse first = response("q1", DBHelper.SYNC_STATUS_NOT_SYNCED);
        // Rows are keyed on test id plus question id, so updating q1 twice still leaves two rows
        // for T1.
        TestResponse.update(first);
        TestResponse.update(response("q2", DBHelper.SYNC_STATUS_SYNCING));
        first.setUserResponse("changed");
        TestResponse.update(first);

        assertEquals(2, TestResponse.get("T1").size());
        assertEquals("changed", TestResponse.get("T1", "q1").getUserResponse());
        // Only the NOT_SYNCED row counts as unsynced; the combined query also returns the SYNCING
        // row, giving 2.
        assertEquals(1, TestResponse.getUnsyncedTests("T1").size());
        assertEquals(2, TestResponse.getUnsyncedAndSyncingTests("T1").size());

        // Marks the one unsynced row, q1, as syncing.
        TestResponse.setSyncStatusSyncing(TestResponse.getUnsyncedTests("T1"));
        assertEquals(DBHelper.SYNC_STATUS_SYNCING, TestResponse.get("T1", "q1").getSyncStatus());
    }

    /** Back in the foreground within half an hour keeps the speech engine; later the old one is shut down for a new one. */
    @Test
    public void foregroundKeepsTheSpeechEngineForHalfAnHourThenReplacesIt() {
        SessionTracker tracker = SessionTracker.getSessionTracker(CAApplication.getApplication());
        // The first resume sets up the engine, which the assertions then compare against.
        tracker.onResume();
        TextToSpeech engine = CATTSUtility.mLearningTTS;
        tracker.enterBackground();
        tracker.onResume();
        assertSame(engine, CATTSUtility.mLearningTTS);

        // Moving the last init back exactly 30 minutes is enough to count as stale on the next
        // resume.
        CATTSUtility.lastInitTimeMillis -= 1000 * 60 * 30;
        tracker.enterBackground();
        tracker.onResume();
        assertNotSame(engine, CATTSUtility.mLearningTTS);
        // The replaced engine is shut down, not just dropped.
        assertTrue(shadowOf(engine).isShutdown());
    }

    /**
     * All responses here belong to test T1 with the same answer text, so only the question id and
     * sync status vary.
     */
    private static TestResponse response(String questionId, int syncStatus) {
        TestResponse response = new TestResponse();
        response.setTestId("T1");
        response.setQuestionId(questionId);
        response.setUserResponse("answer");
        response.setSyncStatus(syncStatus);
        return response;
    }
}
