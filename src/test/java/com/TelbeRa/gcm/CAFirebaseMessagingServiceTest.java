/*
 * Feeds CAFirebaseMessagingService a "certified_test" message and checks that it notifies only for
 * a test stored on the device. The notification's content intent must open
 * TestHistoryDetailsScreen with that test. The receive helper builds the same message each time,
 * changing only the test id.
 */
package com.TelbeRa.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.TelbeRa.database.entity.EnglishTest;
import com.TelbeRa.test.TestHistoryDetailsScreen;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CAFirebaseMessagingServiceTest {

    /**
     * The field is set when JUnit creates the test instance, after Robolectric has made the
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The "message" data is a JSON string carrying testId, title and description; the service
     * reads the title and matches the test id against stored tests.
     */
    private void receive(String testId) {
        Robolectric.buildService(CAFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm").addData("type", "certified_test")
                        .addData("message", "{\"testId\":\"" + testId + "\",\"title\":\"Your score is ready\",\"description\":\"Tap to see it\"}")
                        .build());
    }

    @Test
    public void certifiedTestMessageNotifiesAndOpensThatTestsDetails() {
        EnglishTest test = new EnglishTest();
        test.setTestId("T42");
        test.setTestState("completed");
        // Only T42 is stored, and with state "completed".
        EnglishTest.add(test);

        // A test id with no stored test produces no notification at all.
        receive("UNKNOWN");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        receive("T42");
        // The service posts under tag "testScore" with id 100, so the notification can be fetched
        // by both.
        Notification notification = shadowOf(manager).getNotification("testScore", 100);
        assertNotNull(notification);
        assertEquals(CAFirebaseMessagingService.DEFAULT_CHANNEL, notification.getChannelId());
        // The channel the notification names has been created, as it must be for the notification
        // to show on newer Android versions.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals("Your score is ready", shadowOf(notification).getContentTitle());
        // The pending intent holds more than one intent; the second one is the screen that opens,
        // so index 1 is checked.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntents()[1];
        assertEquals(TestHistoryDetailsScreen.class.getName(), opens.getComponent().getClassName());
        // The parcelable "testData" extra carries the stored test, not only its id.
        assertEquals("T42", ((EnglishTest) opens.getParcelableExtra("testData")).getTestId());
    }
}
