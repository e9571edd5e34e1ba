/*
 * Shows a preloaded advertisement image full screen and, if the advertisement has a link, opens it
 * in a browser when tapped. While the image is shown, a background task prepares the next
 * advertisement. onCreate records the start time, binds the image and info from the AdsHelper
 * singleton, then starts NextAdsGeneration. That task's result reaches GenerationHandler on the
 * main thread, which finishes the activity once the advertisement's duration has passed, or at
 * once if it already has. The activity returns RESULT_CANCELED with an extra saying whether it was
 * in the foreground, which onResume and onPause keep current through isVisible.
 */
package com.selderex.mobibac2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.selderex.mobibac2.helper.AdsHelper;
import com.selderex.mobibac2.model.AdsInfos;

import java.lang.ref.WeakReference;

public class AdsActivity extends Activity {

    private static final String LOG_TAG = "AdsActivity";

    /**
     * Holds the creation timestamp in milliseconds until the handler overwrites it with the time
     * elapsed since creation, so its meaning changes once generation completes.
     */
    private long displayTime;
    private Handler generationHandler;
    private AdsInfos currentAdsInfos;
    private boolean isVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // store display time
        displayTime = System.currentTimeMillis();

        setContentView(R.layout.splash_main);

        // CANCEL Activity animation on opening
        getWindow().setWindowAnimations(0);

        // load Ads image preloaded by AdsHelper
        ImageView splashImage = (ImageView) findViewById(R.id.splash_image);
        // Both the bitmap and the info come from AdsHelper's current state, so they must have been
        // prepared before this activity starts.
        splashImage.setImageBitmap(AdsHelper.getInstance().getCurrentAdsImage());
        currentAdsInfos = AdsHelper.getInstance().getCurrentAdsInfos();

        // if an URL exists, attach listener
        if (currentAdsInfos != null && currentAdsInfos.getLinkUrl() != null
                && !currentAdsInfos.getLinkUrl().equals("")) {
            // Attached only when the link is non-null and non-empty; otherwise tapping the image
            // does nothing.
            splashImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri adsUri = Uri.parse(currentAdsInfos.getLinkUrl());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, adsUri);
                    startActivity(browserIntent);
                }
            });
        }

        // run the next Ads generation in background
        generationHandler = new GenerationHandler(this);
        // generationHandler is assigned before execute because onPostExecute sends its message
        // through it.
        NextAdsGeneration nextAdsGeneration = new NextAdsGeneration();
        nextAdsGeneration.execute();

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
        // Sends the user to the home screen instead of calling super, so Back never finishes this
        // screen early.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    private void backToPreviousActivity() {
        Intent returnIntent = new Intent();
        // The extra passes the isVisible value set by onResume and onPause, letting the caller
        // know whether the screen was shown when the delay ended.
        returnIntent.putExtra("isInForeground", isVisible);
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * Async task preparing the next Ads without blocking the UI
     */
    private class NextAdsGeneration extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Prepares the advertisement after the current index; the Boolean is forwarded in the
            // message but handleMessage never reads it.
            return AdsHelper.getInstance().prepareAdsSplashScreen(
                    AdsActivity.this,
                    AdsHelper.getInstance().getCurrentAdsIndex() + 1);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the UI thread; what 0 selects the only handled case, with the
            // result as obj.
            Message message = generationHandler.obtainMessage(0, result);
            generationHandler.sendMessage(message);
        }
    }

    /**
     * Handle asynchronous generation of the next list of Ads
     */
    static class GenerationHandler extends Handler {

        WeakReference<AdsActivity> activityRef;

        public GenerationHandler(AdsActivity activity) {
            activityRef = new WeakReference<AdsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AdsActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        // Example: duration 5 s and generation finishing 1200 ms after onCreate
                        // give displayTime 1200 and remainingTime 5000 - 1200 = 3800 ms of further
                        // display.
                        activity.displayTime = System.currentTimeMillis() - activity.displayTime;
                        long remainingTime = activity.currentAdsInfos.getDuration() * 1000L - activity.displayTime;

                        if (remainingTime > 0) {
                            // post delayed task
                            Log.d(LOG_TAG, "Remaining time before activity switch: " + remainingTime + "ms.");
                            // This Handler uses the current thread's looper, the main thread here,
                            // so backToPreviousActivity runs on the UI thread.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    activity.backToPreviousActivity();
                                }
                            }, remainingTime);
                        } else {
                            // Generation took the whole duration or longer, so the activity
                            // returns without further delay.
                            activity.backToPreviousActivity();
                        }

                        break;
                }
            }
        }
    }
}
