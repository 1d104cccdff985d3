/*
 * Runs archive extraction as a queued background job. Callers pass a zip path and a target folder
 * as intent extras through enqueueWork. onHandleWork checks both and extracts through
 * FileUnzipper, and on success posts a notification built from the optional title, message and
 * PendingIntent extras. All notifications share one id, so each new one replaces the previous one.
 */
package com.TelbeRa.common.unzip;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.core.app.CAJobIntentService;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.telbera.test.R;

public class FileUnzipperService extends CAJobIntentService {

    public static final String EXTRA_ZIP_FILE = "ZIP_FILE_PATH";
    public static final String EXTRA_UNZIP_LOCATION = "WHERE_TO_UNZIP";

    public static final String EXTRA_NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    public static final String EXTRA_NOTIFICATION_MSG = "NOTIFICATION_MESSAGE";
    public static final String EXTRA_NOTIFICATION_INTENT = "NOTIFICATION_INTENT";

    public static final int NOTIFICATION_ID = 6458;

    public static void enqueueWork(Context context, Intent intent) {
        // Using the same job id for every request places all of this service's work in one
        // JobIntentService queue, where requests are handled one after another.
        JobIntentService.enqueueWork(context, FileUnzipperService.class, 1005, intent);
    }

    public final void showNotification(PendingIntent pendingIntent, String title, String msg) {

        // A missing or empty title falls back to the app name, and a missing message becomes an
        // empty string.
        if (title == null || title.isEmpty())
            title = getString(R.string.app_name);

        if (msg == null)
            msg = "";

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        // Where the device supports lights, the notification blinks green, 1000 ms on and 1000 ms
        // off. It opens pendingIntent when tapped and is then removed.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(title)
                        .setContentText(msg).setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(icon)
                        .setContentIntent(pendingIntent)
                        .setLights(Color.GREEN, 1000, 1000)
                        .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Extracts from the file path and overwrites existing files. False means there was no source
     * or an I/O error occurred partway, which can leave earlier files written.
     */
    public final boolean unzipFile(String zipFilePath, String destDirectory) {
        FileUnzipper fileUnzipper = new FileUnzipper(zipFilePath, destDirectory);
        return fileUnzipper.unzip();
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {

        // A missing or empty path or location skips all work without any notification.
        if(intent.hasExtra(EXTRA_ZIP_FILE) && intent.hasExtra(EXTRA_UNZIP_LOCATION)) {
            String zipPath = intent.getStringExtra(EXTRA_ZIP_FILE);
            String unzipLocation = intent.getStringExtra(EXTRA_UNZIP_LOCATION);

            if(null != zipPath && !zipPath.isEmpty() && null != unzipLocation && !unzipLocation.isEmpty()) {
                // Extraction runs synchronously on the job's worker thread, so the notification is
                // posted only after unzip returns, and only if extraction succeeded.
                if(unzipFile(zipPath, unzipLocation) && intent.hasExtra(EXTRA_NOTIFICATION_INTENT)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_NOTIFICATION_INTENT);
                    String title = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
                    String msg = intent.getStringExtra(EXTRA_NOTIFICATION_MSG);
                    showNotification(pendingIntent, title, msg);
                }
            }
        }
        // Reached on every path, whether extraction ran, failed or was skipped.
        stopSelf();
    }
}
