/*
 * Shows the splash layout while a background task prepares the app, then hands over once at least
 * the splash duration has passed. onCreate records the start time and the launch mode, and
 * Preparation does the slow work on a worker thread. Its onPostExecute then schedules handOver on
 * the UI thread for the time that remains. On a first launch handOver starts the main screen.
 * Otherwise it returns a result that tells, through isVisible (kept by onResume and onPause),
 * whether the screen was still in front.
 */
package com.selderex.mobibac2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.selderex.mobibac2.apkhelper.ExpansionDownloaderService;
import com.selderex.mobibac2.helper.AdsHelper;
import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.GlobalPreferences;
import com.selderex.mobibac2.helper.SimulatorTools;

import java.io.IOException;

/**
 * Launcher screen. On a first launch it prepares what the main screen reads (version code,
 * progress, ads, expansion files) and then hands over to MainActivity. Started again by
 * MainActivity with "firstLaunch" false when an ad is due, it only refreshes the ads and returns.
 */
public class SplashActivity extends Activity {

    private static final String LOG_TAG = "SplashActivity";

    /**
     * Milliseconds at onCreate; onPostExecute subtracts the elapsed time from the splash duration.
     */
    private long displayTime;
    private boolean firstLaunch;
    /**
     * Written by prepareFirstLaunch on the worker thread, and read in handOver only after the task
     * has finished.
     */
    private boolean needDataReset;
    private boolean isVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        displayTime = System.currentTimeMillis();
        setContentView(R.layout.splash_main);
        getWindow().setWindowAnimations(0);

        // A missing extra, as from the launcher or MainActivity's restart, is a first launch.
        firstLaunch = getIntent().getBooleanExtra("firstLaunch", true);
        new Preparation().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    /**
     * Avoid app to return to splash page when clicking back button
     */
    @Override
    public void onBackPressed() {
        // super is not called, so the activity is not finished; the pending handOver still runs
        // and starts the main screen or returns its result.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Stores the running version code; after an app upgrade, any upgrade of the simulator database
     * is reported to MainActivity through needDataReset.
     */
    private void prepareFirstLaunch() throws PackageManager.NameNotFoundException {
        GlobalPreferences globalPreferences = GlobalPreferences.getInstance();
        globalPreferences.loadSettingsFromPreferences(this);
        int lastVersionCode = globalPreferences.getLastVersionCode();
        int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        // A stored 0 skips the check, as does a stored code equal to or above the running one. For
        // example, stored 12 and running 13 opens the database.
        if (lastVersionCode != 0 && lastVersionCode < versionCode) {
            Log.i(LOG_TAG, "Upgrade from version " + lastVersionCode + " to " + versionCode);
            AndroidUtils androidUtils = new AndroidUtils();
            // Opening for writing runs the helper's upgrade now, before MainActivity reads the
            // data, and wasUpgraded is read before the database is closed.
            androidUtils.openWritableDatabase(SimulatorTools.getDatabaseName(this), this,
                    SimulatorTools.DATABASE_VERSION);
            needDataReset = androidUtils.getDbHelper().wasUpgraded();
            androidUtils.closeDatabase();
        }
        // Saved on every first launch, so the upgrade branch runs once per installed upgrade.
        globalPreferences.setLastVersionCode(versionCode);
        globalPreferences.saveSettingsInPreferences(this);

        // The application context is passed because the singleton can outlive this short-lived
        // activity.
        AllProgress.getInstance().retrieveAllProgress(getApplicationContext());

        if (getResources().getBoolean(R.bool.use_apk_expansion_files)) {
            boolean mainFileFound;
            try {
                // Looks up the main expansion file of this version code with patch version 0. A
                // read error counts as a missing file, so the download service is started.
                mainFileFound = APKExpansionSupport.getAPKExpansionZipFile(this, versionCode, 0) != null;
            } catch (IOException e) {
                mainFileFound = false;
            }
            if (!mainFileFound) {
                startService(new Intent(this, ExpansionDownloaderService.class));
            }
        }
    }

    private void handOver() {
        // Only the first launch starts MainActivity and passes the reset flag. The ad-refresh
        // launch returns to its caller with a result instead.
        if (firstLaunch) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra("needDataReset", needDataReset);
            startActivity(mainIntent);
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("isInForeground", isVisible);
            setResult(RESULT_CANCELED, returnIntent);
        }
        // Finishes in both cases, so the splash is not left under the next screen.
        finish();
    }

    /**
     * Prepares data and ads off the UI thread, then keeps the splash shown for SPLASH_DURATION.
     */
    private class Preparation extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (firstLaunch) {
                    prepareFirstLaunch();
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Package not found", e);
            }
            if (getResources().getBoolean(R.bool.use_ads_splash_screen)) {
                // Runs on every launch, ad refresh included. The next ad time is pushed one
                // interval past now.
                AdsHelper.getInstance().manageAdsSplashScreens(SplashActivity.this);
                AdsHelper.getInstance().setNextAdsDisplayTime(
                        System.currentTimeMillis() + Constants.ADS_DISPLAY_TIME_INTERVAL);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If preparation took longer than the splash duration, remaining is negative and max
            // turns it into a 0 delay, so handOver runs at once. Otherwise the splash stays for
            // exactly the remainder.
            long remainingTime = Constants.SPLASH_DURATION - (System.currentTimeMillis() - displayTime);
            // onPostExecute runs on the UI thread, so this Handler posts handOver to the main
            // looper.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    handOver();
                }
            }, Math.max(remainingTime, 0));
        }
    }
}
