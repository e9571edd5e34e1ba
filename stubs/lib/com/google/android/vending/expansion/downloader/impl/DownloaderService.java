/*
 * Stand-in for the Play APK expansion downloader service, which no registry serves. It is not
 * rebuilt: it downloads nothing and stops at once, leaving to the subclass the three members that
 * apkhelper/ExpansionDownloaderService overrides.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service {

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so nothing can bind to this service, unlike the library's, which
        // returns its service messenger's binder.
        return null;
    }
}
