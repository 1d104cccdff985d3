/*
 * Keeps a queue of request URLs still to be sent, stored as a JSON array string under
 * Preferences.KEY_UNSYNCED_URLS, and replays it in the background. Callers add or remove entries
 * through updateUnsyncedUrls. onHandleWork reads the queue, sends each URL through
 * CAServerInterface.doSync, and removes those that returned a non-null result or are malformed.
 */
package com.TelbeRa.common.server;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.CAJobIntentService;
import androidx.core.app.JobIntentService;

import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SyncService extends CAJobIntentService {

    public static void enqueueWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, SyncService.class, 1003, intent);
    }

    @Override
    public void onHandleWork(@NonNull Intent workIntent) {
        try {
            // Loops over a snapshot: removals rewrite preferences but leave this array unchanged,
            // so every URL read here is still visited.
            JSONArray unsyncedUrls = getUnsyncedUrls(this);

            for (int i = 0; i < unsyncedUrls.length(); i++) {
                String syncUrl = unsyncedUrls.getString(i);
                try {
                    // A null result or any other exception leaves the URL queued for a later run.
                    if (CAServerInterface.doSync(syncUrl) != null) {
                        updateUnsyncedUrls(this, syncUrl, true);
                    }
                }
                catch (MalformedURLException mue) {
                    // A malformed URL can never sync, so drop it.
                    updateUnsyncedUrls(this, syncUrl, true);
                }
                catch (Throwable t) {}
            }
        }
        catch (Throwable t) {
        }

        stopSelf();
    }

    public static JSONArray getUnsyncedUrls(Context context) throws JSONException{
        JSONArray unsyncedUrls = new JSONArray();
        // A missing key gives the default "[]", so the first read returns an empty array.
        String unsyncedUrlString = Preferences.get(context, Preferences.KEY_UNSYNCED_URLS, unsyncedUrls.toString());
        unsyncedUrls = new JSONArray(unsyncedUrlString);
        return unsyncedUrls;
    }

    /**
     * Synchronized on the class, so two calls of these methods cannot interleave their read and
     * write of the stored queue.
     */
    public synchronized static JSONArray updateUnsyncedUrls(Context context, String url, boolean remove) throws JSONException {
        JSONArray unsyncedUrls = getUnsyncedUrls(context);

        if(url == null || url.length() == 0) {
            return unsyncedUrls;
        }

        // Removes every copy, so queue [a, b, a] with url a becomes [b].
        if(remove) {
            for (int i = 0; i < unsyncedUrls.length(); i++) {
                if(url.equals(unsyncedUrls.getString(i))) {
                    // The next entry has moved into index i, so i is checked again.
                    unsyncedUrls = CAUtility.removeObjectAtIndex(i--, unsyncedUrls);
                }
            }
        }
        else {
            // Appends without a duplicate check, so adding a URL twice stores it twice.
            unsyncedUrls.put(url);
        }

        Preferences.put(context, Preferences.KEY_UNSYNCED_URLS, unsyncedUrls.toString());
        return unsyncedUrls;
    }

    public synchronized static JSONArray updateUnsyncedUrls(Context context, String domainUrl, String commandPrefix, ArrayList<CAServerParameter> parameters, boolean remove) throws JSONException {

        // A later removal matches only if buildUrl produces the identical string.
        String request = CAServerInterface.buildUrl(domainUrl, commandPrefix, parameters);
        return updateUnsyncedUrls(context, request, remove);
    }
}
