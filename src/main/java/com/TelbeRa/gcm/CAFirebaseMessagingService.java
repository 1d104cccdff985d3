/*
 * Receives Firebase push messages, logs each one to analytics, and turns a data payload of type
 * certified_test into a system notification that opens the matching test's details screen.
 * onMessageReceived hands non-empty data to handleRemoteData. handleRemoteData parses the JSON
 * message, looks the test up, fetches an optional image through loadCachedBitmap and posts the
 * notification. The image is saved under the app's files directory, so a later message with the
 * same image name skips the download.
 */
package com.TelbeRa.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.TelbeRa.common.CAUtility;
import com.TelbeRa.database.entity.EnglishTest;
import com.TelbeRa.events.Events;
import com.TelbeRa.test.TestHistoryDetailsScreen;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telbera.test.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.json.JSONObject;

public class CAFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Used as the channel id and also as the channel's name and description when the channel is
     * created.
     */
    public static final String DEFAULT_CHANNEL = "Helpline";
    public FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("MyMessagingService", "onMessageReceived called");
        // Stored in the field so handleRemoteData can log its detailed event with the same object.
        firebaseAnalytics = Events.getFirebaseAnalyticsInstance();
        if (firebaseAnalytics != null) {
            try {
                firebaseAnalytics.logEvent("MessageReceived", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (remoteMessage != null) {
            Map<String, String> data = remoteMessage.getData();
            // Messages without a data payload are logged but otherwise ignored.
            if (data != null && data.size() > 0) {
                Log.i("MyMessagingService", "data = " + data);
                handleRemoteData(data);
            }
        }
    }

    /**
     * Returns the bitmap at path, downloading it from url first when the file is absent and the
     * device is online. With no file and no connection it returns null.
     */
    public final Bitmap loadCachedBitmap(String url, String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                return CAUtility.getBitmap(path, null, 100, 100);
            } else {
                if (CAUtility.isConnectedToInternet(getApplicationContext())) {
                    URL downloadUrl = new URL(url);
                    URLConnection connection = downloadUrl.openConnection();
                    InputStream input = connection.getInputStream();

                    // Creates missing folders, such as the "test images" directory, before the
                    // file is opened for writing.
                    file.getParentFile().mkdirs();
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    FileOutputStream output = new FileOutputStream(file);

                    byte data[] = new byte[4096];
                    int count;
                    // read returns -1 at the end of the stream, which ends the copy. Each pass
                    // writes only the count bytes actually read.
                    while ((count = input.read(data)) > 0) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();

                    return CAUtility.getBitmap(path, null, 100, 100);
                }
            }
        } catch (Exception e) {
            // Any failure deletes the file at path, so a partial download is not taken for a
            // cached image next time.
            new File(path).delete();
            return null;
        }

        return null;
    }

    public final void handleRemoteData(Map<String, String> data) {
        String type = data.get("broadcast_type");
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                // String.valueOf turns a missing id into the text "null" instead of failing.
                bundle.putString("notifId", String.valueOf(data.get("id")));
                bundle.putString("notificationType", type);
                bundle.putString("notificationMode", "online");
                firebaseAnalytics.logEvent("MessageReceived", bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (data.size() > 0 && data.containsKey("message")) {
            // Other message types, or data without a message key, post nothing.
            if (data.containsKey("type") && "certified_test".equalsIgnoreCase(data.get("type"))) {
                try {
                    JSONObject jsonObject = new JSONObject(data.get("message"));
                    String testId = jsonObject.optString("testId");
                    String title = jsonObject.optString("title");
                    String message = jsonObject.optString("description");
                    String testImage = jsonObject.optString("image");

                    EnglishTest englishTest = EnglishTest.get(testId);
                    // When EnglishTest.get finds no test for the id, no notification is posted.
                    if (englishTest == null) {
                        return;
                    }
                    Intent destinationIntent = new Intent(this, TestHistoryDetailsScreen.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("testData", englishTest);
                    destinationIntent.putExtras(bundle);
                    // The back stack built from the screen's declared parents makes back
                    // navigation from the details screen return into the app. Request code 100
                    // with FLAG_CANCEL_CURRENT replaces the pending intent of an earlier
                    // notification.
                    PendingIntent pendingIntent = TaskStackBuilder.create(this)
                            .addParentStack(TestHistoryDetailsScreen.class)
                            .addNextIntent(destinationIntent)
                            .getPendingIntent(100, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


                    Notification notification;
                    NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(getApplicationContext(), DEFAULT_CHANNEL);
                    Bitmap image = null;
                    String imageSavePath = "";
                    if (CAUtility.isValidString(testImage)) {
                        // The cached file takes the last segment of the image path, so
                        // "a/b/score.png" is saved as "test images/score.png".
                        String imageFile = new File(testImage).getName();
                        imageSavePath = this.getFilesDir() + "/test images/" + imageFile;
                        image = loadCachedBitmap(testImage, imageSavePath);
                    }

                    compatBuilder.setSmallIcon(R.drawable.ic_launcher)
                            .setTicker(title)
                            .setWhen(0)
                            .setAutoCancel(true)
                            .setContentTitle(title)
                            .setColor(ContextCompat.getColor(this, R.color.ca_red_darker_10))
                            .setContentIntent(pendingIntent)
                            .setLargeIcon(image != null ? image : BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher))
                            .setContentText(message);
                    notification = compatBuilder.build();
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                    // Notification channels are required on API 26 and above
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = CAUtility.notificationChannel(DEFAULT_CHANNEL, DEFAULT_CHANNEL, DEFAULT_CHANNEL);
                        notificationManager.createNotificationChannel(channel);
                    }

                    // The fixed tag and id make each new test-score notification replace the
                    // previous one instead of stacking.
                    notificationManager.notify("testScore", 100, notification);
                } catch (Exception e) {
                }
            }
        }
    }

}
