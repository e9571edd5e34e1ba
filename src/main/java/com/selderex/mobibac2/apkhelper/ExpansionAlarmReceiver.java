/*
 * Restarts the downloader service on each broadcast it gets, whatever the intent's action or
 * extras.
 */
package com.selderex.mobibac2.apkhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the retry alarm that ExpansionDownloaderService schedules, and starts the service again
 * so the expansion file download resumes.
 */
public class ExpansionAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, ExpansionDownloaderService.class));
    }
}
