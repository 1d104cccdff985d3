/*
 * Ignores connectivity broadcasts while offline; once online it starts SyncService and announces
 * CONNECTIVITY_CHANGE_ACTION to in-app listeners.
 */
package com.TelbeRa.common.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.TelbeRa.common.CAUtility;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    public static final String CONNECTIVITY_CHANGE_ACTION = "ConnectivityChangeAction";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CAUtility.isConnectedToInternet(context)) {
            return;
        }

        // An empty intent is enough, because SyncService takes its work from preferences, not from
        // the intent.
        SyncService.enqueueWork(context, new Intent());
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CONNECTIVITY_CHANGE_ACTION));
    }
}
