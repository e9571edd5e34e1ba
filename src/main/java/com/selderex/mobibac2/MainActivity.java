/*
 * Hosts the app's screens: once the root frame is laid out, it builds a top bar, a centre area for
 * the current fragment and a bottom sliding drawer, and it forwards back presses to the centre
 * fragment. On each resume it either sends the user to the ads or splash activity, or counts the
 * launch in GlobalPreferences, checks launch-based trophies, posts the two timed trophies and
 * sends the stored opt-in email in the background. The adsDisplayed flag ties these together:
 * onCreate and onActivityResult set it from AdsHelper, and onResume reads it to decide whether
 * this resume counts as a launch.
 */
package com.selderex.mobibac2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibac2.helper.AdsHelper;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.GlobalPreferences;
import com.selderex.mobibac2.helper.OptinsPreferences;
import com.selderex.mobibac2.helper.SessionSave;
import com.selderex.mobibac2.helper.TrophiesTools;
import com.selderex.mobibac2.model.Trophy;
import com.selderex.mobibac2.trophy.TrophiesDialogs;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class of the application
 */
public class MainActivity extends FragmentActivity {

    private static final String LOG_TAG = "MainActivity";

    /**
     * Loaded in initTimedTrophies; their unlocked state decides whether the matching timer
     * runnables exist and are posted or removed.
     */
    private Trophy trophy1;
    private Trophy trophy2;
    private Handler handler;
    /**
     * Created only when the matching trophy is still locked, and every post or removal checks the
     * same condition, so a null runnable is never handed to the handler.
     */
    private Runnable trophyTimer1;
    private Runnable trophyTimer2;
    /**
     * The last launch day as stored before the current resume overwrote it; checkTrophies measures
     * the gap since then.
     */
    private Date previousLaunchDate;
    /**
     * Set from the launching intent and cleared once the reset warning has been shown.
     */
    private boolean needDataReset;

    private boolean useAdsSplashScreen;
    /**
     * True when no ad is waiting to be shown; while false, onResume sends the user to an ad or
     * splash screen instead of counting a launch.
     */
    private boolean adsDisplayed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Log.v(LOG_TAG, "onCreate: savedInstanceState null");
        } else {
            // The activity is recreated: restart from the splash screen
            Log.v(LOG_TAG, "onCreate: savedInstanceState not null");
            // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing splash instance in the
            // task before it is shown, and this instance finishes.
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        setContentView(R.layout.activity_main);

        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes the puller at the default density so the stored height is in unscaled units. It
        // is later passed through Constants.dpToPx for the drawer and the centre padding.
        o.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.btn_puller, o);
        // Stored before buildMainUI runs, because its layout listener reads this height for the
        // centre padding and the drawer size.
        SessionSave.getInstance().setMenuBarPullerHeight(bmp.getHeight());

        handler = new Handler();
        // Must run after the handler exists, since it clears the handler's pending callbacks.
        initTimedTrophies();

        useAdsSplashScreen = getResources().getBoolean(R.bool.use_ads_splash_screen);
        if (useAdsSplashScreen) {
            // With no current ad image there is nothing to show, so the ad counts as already
            // displayed.
            adsDisplayed = AdsHelper.getInstance().getCurrentAdsImage() == null;
        } else {
            adsDisplayed = false;
        }

        needDataReset = getIntent().getBooleanExtra("needDataReset", false);

        buildMainUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean needSplashDisplayFirst = false;
        // Once an ad was shown, reaching the next scheduled ad time marks an ad as pending again
        // and routes through the splash screen first; with nextAdsDisplayTime 5000 and a current
        // time of 6000 this triggers, while -1 means none is scheduled.
        if (useAdsSplashScreen && adsDisplayed) {
            // check if an ads is scheduled
            long nextAdsDisplayTime = AdsHelper.getInstance().getNextAdsDisplayTime();
            if ((nextAdsDisplayTime != -1) && (System.currentTimeMillis() >= nextAdsDisplayTime)) {
                adsDisplayed = false;
                needSplashDisplayFirst = true;
            }
        }

        // A launch is counted only when no ad is pending, so the resume that starts an ads
        // activity is not counted, but the resume after its result is.
        if (!useAdsSplashScreen || adsDisplayed) {

            GlobalPreferences globalPreferences = GlobalPreferences.getInstance();

            if (!globalPreferences.isLoaded()) {
                globalPreferences.loadSettingsFromPreferences(this);
            }

            globalPreferences.setAppLaunch(globalPreferences.getAppLaunch() + 1);
            Date now = GlobalPreferences.getCurrentDay();
            previousLaunchDate = globalPreferences.getLastLaunchDay();

            // Several launches on the same day raise the daily count, while the first launch of a
            // new day stores that day and resets the count to 1.
            if (previousLaunchDate.compareTo(now) == 0) {
                // launch this day
                globalPreferences.setNbLaunchByDay(globalPreferences.getNbLaunchByDay() + 1);
            } else {
                globalPreferences.setLastLaunchDay(now);
                globalPreferences.setNbLaunchByDay(1);
            }

            globalPreferences.saveSettingsInPreferences(this);
        }

        // Started for a result so that onActivityResult can refresh adsDisplayed before the next
        // onResume.
        if (useAdsSplashScreen && !adsDisplayed) {
            Intent adsIntent;
            if (needSplashDisplayFirst) {
                adsIntent = new Intent(this, SplashActivity.class);
                adsIntent.putExtra("firstLaunch", false);
            } else {
                adsIntent = new Intent(this, AdsActivity.class);
            }
            startActivityForResult(adsIntent, 0);
        } else {
            // Display dialog warning that data were reset after an upgrade
            if (needDataReset) {
                AlertDialog.Builder dataResetAlertBuilder = new AlertDialog.Builder(this);
                dataResetAlertBuilder.setTitle(R.string.reset_alert_title);
                dataResetAlertBuilder.setMessage(R.string.reset_alert_after_upgrade);
                dataResetAlertBuilder.setCancelable(false);
                dataResetAlertBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog dataResetAlert = dataResetAlertBuilder.create();
                dataResetAlert.show();
                TextView textview = (TextView) dataResetAlert.findViewById(android.R.id.message);
                // The message view exists only after show(), so centring its text must follow that
                // call.
                textview.setGravity(Gravity.CENTER);
                needDataReset = false;
            }
            // check for trophy which can be unlocked with the current launch
            checkTrophies();
            // Runs on every such resume; the task itself does nothing once the email has been
            // sent.
            sendOptinsData();
        }
    }

    /**
     * Unlocks trophies from the launch counters just saved by onResume, then posts the timed ones.
     * The exact equality tests fire on the 20th total launch and the 5th launch of a day, not on
     * later ones.
     */
    public void checkTrophies() {
        // trophies
        if (GlobalPreferences.getInstance().getAppLaunch() == 20) {
            TrophiesDialogs.getInstance().showUnlock(this, Constants.TROPHY3_ID);
        }

        // The gap is in milliseconds, from the previous launch day that onResume read before
        // storing today to today's day value.
        if ((GlobalPreferences.getCurrentDay().getTime() - previousLaunchDate.getTime()) >= 1814400000L) {
            TrophiesDialogs.getInstance().showUnlock(this, Constants.TROPHY4_ID);
        }

        if (GlobalPreferences.getInstance().getNbLaunchByDay() == 5) {
            TrophiesDialogs.getInstance().showUnlock(this, Constants.TROPHY5_ID);
        }

        // now is taken before the fields are reset; the same calendar is then moved to midnight
        // and to 03:00 of today to form the window.
        Calendar calendar = GregorianCalendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        long minValue = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 3);
        long maxValue = calendar.getTimeInMillis();

        // Both ends are inclusive, so a launch at 02:30 or at exactly 03:00:00.000 unlocks
        // TROPHY6_ID. Outside that window a second one from 06:00 to 08:00 is tried, so 07:15
        // unlocks TROPHY7_ID, and one launch never unlocks both.
        if ((now >= minValue) && (now <= maxValue)) {
            TrophiesDialogs.getInstance().showUnlock(this, Constants.TROPHY6_ID);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 6);
            minValue = calendar.getTimeInMillis();
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            maxValue = calendar.getTimeInMillis();
            if ((now >= minValue) && (now <= maxValue)) {
                TrophiesDialogs.getInstance().showUnlock(this, Constants.TROPHY7_ID);
            }
        }

        // Each resume posts fresh delays and onPause removes them, so a timer needs that much
        // uninterrupted foreground time; leaving after 15 minutes restarts the 20-minute wait on
        // return.
        if (!trophy1.isUnlocked()) {
            handler.postDelayed(trophyTimer1, 1200000); // 20 minutes
        }

        if (!trophy2.isUnlocked()) {
            handler.postDelayed(trophyTimer2, 2400000); // 40 minutes
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a result intent, the returning activity is treated as having been in the
        // foreground.
        boolean isInForeground = true;
        if (data != null) {
            isInForeground = data.getBooleanExtra("isInForeground", true);
        }
        if (isInForeground) {
            // The fade-out transition is applied only when the finished activity was in the
            // foreground.
            overridePendingTransition(R.anim.none, R.anim.fadeout);
        }
        // Recomputed the same way as in onCreate, so the onResume that follows sees whether
        // another ad is waiting.
        adsDisplayed = AdsHelper.getInstance().getCurrentAdsImage() != null ? false : true;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes pending timers so trophies cannot be unlocked while the activity is not in
        // front.
        if (!trophy1.isUnlocked()) {
            handler.removeCallbacks(trophyTimer1);
        }
        if (!trophy2.isUnlocked()) {
            handler.removeCallbacks(trophyTimer2);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        Log.v(LOG_TAG, "onBackPressed: BACK_ENABLED = " + AndroidUtils.BACK_ENABLED);
        // The fragment in the centre area must implement CustomFragmentInterface for this cast to
        // succeed.
        CustomFragmentInterface currentFragment = (CustomFragmentInterface) getSupportFragmentManager()
                .findFragmentById(R.id.centerInnerLayout_id);
        try {
            if (AndroidUtils.BACK_ENABLED) {
                currentFragment.onBackPressed();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialize the runnables unlocking the two timed trophies
     */
    public void initTimedTrophies() {
        // Timers posted before a re-init are dropped, as onPause could no longer remove them.
        handler.removeCallbacksAndMessages(null);
        // Both trophies are read through one TrophiesTools instance, which is closed as soon as
        // they are loaded.
        TrophiesTools trophiesTools = new TrophiesTools(this);
        trophy1 = trophiesTools.loadTrophyById(Constants.TROPHY1_ID);
        trophy2 = trophiesTools.loadTrophyById(Constants.TROPHY2_ID);
        trophiesTools.closeDatabase();

        if (!trophy1.isUnlocked()) {
            trophyTimer1 = new Runnable() {
                @Override
                public void run() {
                    TrophiesDialogs.getInstance().showUnlock(MainActivity.this, trophy1);
                }
            };
        }

        if (!trophy2.isUnlocked()) {
            trophyTimer2 = new Runnable() {
                @Override
                public void run() {
                    TrophiesDialogs.getInstance().showUnlock(MainActivity.this, trophy2);
                }
            };
        }
    }

    /**
     * Runs the upload through an AsyncTask so the network request happens off the main thread.
     */
    public void sendOptinsData() {
        OptinsAsyncTask task = new OptinsAsyncTask();
        task.execute();
    }

    private class OptinsAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            OptinsPreferences optinsPreferences = OptinsPreferences.getInstance();
            // The preferences singleton may not be loaded yet when this task first runs.
            if (!optinsPreferences.isLoaded()) {
                optinsPreferences.loadSettingsFromPreferences(MainActivity.this);
            }
            JSONObject jsonObject = null;
            // Posts only when the email has not yet been sent, is non-null and non-empty, and a
            // network is available; otherwise the task returns null and onPostExecute does
            // nothing.
            if (!optinsPreferences.sentToServer() && !(optinsPreferences.getEmail() == null)
                    && !optinsPreferences.getEmail().equalsIgnoreCase("")
                    && AndroidUtils.isNetworkAvailable(MainActivity.this)) {

                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(getString(R.string.optinsPostUrl));
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("email", optinsPreferences.getEmail()));
                    nameValuePairs.add(new BasicNameValuePair("appName", getString(R.string.app_name)));
                    nameValuePairs.add(new BasicNameValuePair("os", "Android"));
                    nameValuePairs.add(new BasicNameValuePair("appVersion", packageInfo.versionName));
                    nameValuePairs.add(new BasicNameValuePair("setDate", String.valueOf(optinsPreferences
                            .getEmailSetTime())));
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // The response body is read as text and parsed as JSON; any failure in the
                    // request, reading or parsing is printed and returns null, leaving the sent
                    // flag false so the next resume tries again.
                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {

                        String jsonContent = AndroidUtils.convertStreamToString(entity.getContent(), true);
                        jsonObject = new JSONObject(jsonContent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject != null) {

                boolean success = false;
                // A reply without a boolean success field is treated as a failure.
                try {
                    success = jsonObject.getBoolean("success");
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Optins return JSON does not have 'success' boolean in its structure. "
                            + "This is not supposed to happened");
                }
                Log.v(LOG_TAG, "Optins send with success ? : " + success);
                // Only a success reply marks the email as sent and saves the flag, which stops
                // later uploads.
                if (success) {
                    OptinsPreferences optinsPreferences = OptinsPreferences.getInstance();
                    if (!optinsPreferences.isLoaded()) {
                        optinsPreferences.loadSettingsFromPreferences(MainActivity.this);
                    }
                    optinsPreferences.setSentToServer(true);
                    optinsPreferences.saveSettingsInPreferences(MainActivity.this);
                }
            }
        }

    }

    /**
     * Defers building until the first layout pass of main_frame so that its size is known; the
     * listener removes itself at once, so the UI is built a single time.
     */
    protected void buildMainUI() {
        // main layout
        final FrameLayout mainFrame = (FrameLayout) findViewById(R.id.main_frame);
        // Do the rest of UI building when the mainFrame's global view tree listener is called.
        // This is because at this time, the mainFrame layout margins / padding / size...
        // are properly computed
        ViewTreeObserver vto = mainFrame.getViewTreeObserver();
        final Activity activity = this;
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                Log.v(LOG_TAG, "onGlobalLayout");
                // removeOnGlobalLayoutListener exists from API 16 on; older versions only have
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= 16)
                    mainFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    mainFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // main layout
                LinearLayout mainLayout = new LinearLayout(activity);
                mainLayout.setId(R.id.mainLayout_id);
                mainLayout.setOrientation(LinearLayout.VERTICAL);

                FragmentManager fragmentManager = getSupportFragmentManager();

                // top bar in the main layout
                LinearLayout.LayoutParams topBarParams;
                LinearLayout topInnerLayout = new LinearLayout(activity);
                // The top bar height, NAV_BAR_HEIGHT, goes through Constants.dpToPx.
                topBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        Constants.dpToPx(Constants.NAV_BAR_HEIGHT, activity));
                topInnerLayout.setId(R.id.topInnerLayout_id);
                mainLayout.addView(topInnerLayout, topBarParams);
                // add fragment on this empty layout
                AndroidUtils.launchTopBarFragment(fragmentManager, topInnerLayout.getId());

                // center bar in main layout
                LinearLayout.LayoutParams centerParams;
                LinearLayout centerInnerLayout = new LinearLayout(activity);
                centerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                // set to all available vertical space
                centerParams.weight = 1f;
                centerInnerLayout.setId(R.id.centerInnerLayout_id);
                // Bottom padding equal to the puller height keeps the lower edge of the centre
                // fragment clear of the puller drawn over it.
                centerInnerLayout.setPadding(0, 0, 0,
                        Constants.dpToPx(SessionSave.getInstance().getMenuBarPullerHeight(), activity));

                mainLayout.addView(centerInnerLayout, centerParams);

                // check if optins fragment must be displayed
                OptinsPreferences optinsPreferences = OptinsPreferences.getInstance();
                if (!optinsPreferences.isLoaded()) {
                    optinsPreferences.loadSettingsFromPreferences(MainActivity.this);
                }
                Date currentDate = new Date(System.currentTimeMillis());
                // The opt-in fragment is shown only while showOnStart is set and the current time
                // is strictly after the next show day; otherwise the main fragment fills the
                // centre area.
                if (optinsPreferences.showOnStart() && currentDate.compareTo(optinsPreferences.getNextShowDay()) > 0) {
                    AndroidUtils.launchOptinsFragment(fragmentManager, true, false);
                } else {
                    AndroidUtils.launchMainFragment(fragmentManager, false, false, false);
                }

                // bottom bar in main layout, foreground
                FrameLayout.LayoutParams bottomBarParams;
                // The drawer is inflated without a parent and added to mainFrame below, after the
                // main layout.
                CustomSlidingDrawer bottomInnerLayout = (CustomSlidingDrawer) getLayoutInflater().inflate(
                        R.layout.custom_sliding_view, null);
                AndroidUtils.launchBottomBarFragment(fragmentManager, R.id.bottomMenuFragment);
                // The drawer starts open.
                bottomInnerLayout.open();

                // now adds main layout to frame
                FrameLayout.LayoutParams mainLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                mainFrame.addView(mainLayout, mainLayoutParams);
                // Adding the drawer after the main layout places it above it in the FrameLayout.
                // Its height is the puller height plus TABBAR_HEIGHT, through Constants.dpToPx.
                bottomBarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        Constants.dpToPx(SessionSave.getInstance().getMenuBarPullerHeight() + Constants.TABBAR_HEIGHT, activity),
                        Gravity.BOTTOM);
                mainFrame.addView(bottomInnerLayout, bottomBarParams);

            }
        });

    }
}
