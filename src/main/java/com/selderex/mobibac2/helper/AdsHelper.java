package com.selderex.mobibac2.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;

import com.selderex.mobibac2.R;
import com.selderex.mobibac2.model.AdsInfos;
import com.selderex.mobibac2.model.JSONAds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton which prepares the splash screens and manages them.
 * Cache ads splash screen images and json.
 * @see JSONAds
 * @see AdsInfos
 */
public class AdsHelper
{
    // === ATTRIBUTES and GETTERS ===
    // TAG for log
    private static final String LOG_TAG = "AdsHelper";
    // UNIQUE_INSTANCE for singleton
    private static AdsHelper uniqueInstance;
    // JSONAds for JSON ads splash screen file
    private JSONAds jsonAds = null;
    // currentAdsIndex for current splash screen.
    private int currentAdsIndex = -1;
    // currentAdsImage bitmap for current splash screen. null mean there are no image.
    private Bitmap currentAdsImage = null;
    // the time at which the next ad may be displayed.
    // -1 is used for no delay.
    private long nextAdsDisplayTime = -1;
    /**
     * getCurrentAdsIndex() return the current index of splash screen
     * @return the current index of splash screen
     */
    public int getCurrentAdsIndex() {
        return currentAdsIndex;
    }
    /**
     * getCurrentAdsInfos() return the information for current splash screen
     * @return the information for current splash screen
     */
    public AdsInfos getCurrentAdsInfos()
    {
        // Returns null only before any ads data exists; after a failed prepare the index passed on
        // is -1.
        return jsonAds == null ? null : jsonAds.getAdsItem(currentAdsIndex);
    }
    /**
     * getCurrentAdsImage() return the image for current splash screen
     * @return the image for current splash screen, or null
     */
    public Bitmap getCurrentAdsImage() {
        return currentAdsImage;
    }
    /**
     * getNextAdsDisplayTime() return the time at which the next ad may be displayed.
     * @return the time at which the next ad may be displayed
     */
    public long getNextAdsDisplayTime() {
        return nextAdsDisplayTime;
    }
    /**
     * setNextAdsDisplayTime(long value)
     * @param value the time at which the next ad may be displayed
     */
    public void setNextAdsDisplayTime(long value) {
        this.nextAdsDisplayTime = value;
    }
    // === CONSTRUCTOR and METHODS ===
    /**
     * Singleton
     */
    private AdsHelper() {
    }
    /**
     * Singleton
     * @return the same instance of AdsHelper
     */
    public static AdsHelper getInstance()
    {
        // Created lazily on the first call; every later call returns that same instance.
        if (uniqueInstance == null)
        {
            uniqueInstance = new AdsHelper();
        }
        return uniqueInstance;
    }
    /**
     * manageAdsSplashScreens(Activity a) get and prepare JSON ads instance and prepare first splash screen
     * @param activity to display splash screen
     */
    public void manageAdsSplashScreens(Activity activity)
    {
        // Cleared first so nothing from an earlier run survives when there is neither a cached
        // file nor a successful download.
        jsonAds = null;
        String jsonUrl = activity.getString(R.string.ads_json_uri);
        String jsonFileName = jsonUrl.substring(jsonUrl.lastIndexOf('/') + 1);
        boolean needJSONLoad = false;
        File file = FileCache.getFileForKey(activity.getApplicationContext(), jsonFileName);
        if ((file != null)) {
            // If the file already exists in cache then it is loaded from there
            Log.d(LOG_TAG, "File for URL '" + jsonUrl + "' loaded from cache.");
            // create JSONAds
            jsonAds = new JSONAds();
            InputStream jsonInputStream;
            try {
                // load data
                jsonInputStream = activity.getApplicationContext().openFileInput(jsonFileName);
                jsonAds.loadDataOfJSON(jsonInputStream);
                jsonInputStream.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // jsonAds is non-null here even if reading failed, so the expiry check below runs on
            // whatever was parsed.
            Log.d(LOG_TAG, jsonAds.toString());
            // if file is expired
            Long lastModificationTime = FileCache.getLastModicationDateForFile(activity.getApplicationContext(), jsonFileName);
            if (lastModificationTime != null) {
                // get expiration time
                long modificationAndExpirationTime = lastModificationTime + jsonAds.getCacheExpiration() * 1000L;
                // if an expiration date is set, use the earlier of both
                if (jsonAds.getExpirationDate() != null)
                {
                    // With an absolute expiration date as well, the earlier of the two times wins.
                    modificationAndExpirationTime = Math.min(lastModificationTime + jsonAds.getCacheExpiration() * 1000L, jsonAds.getExpirationDate().getTime());
                }
                // compare with System
                if (System.currentTimeMillis() > modificationAndExpirationTime)
                {
                    Log.d(LOG_TAG, "JSON has expired.");
                    needJSONLoad = true;
                }
            } else {
                // An unknown modification time is treated as expired.
                needJSONLoad = true;
            }
        } else {
            needJSONLoad = true;
        }
        // if network is available
        if (needJSONLoad && AndroidUtils.isNetworkAvailable(activity)) {
            String result = FileDownloader.downloadTextFileAsString(activity.getApplicationContext(), jsonUrl, false);
            if (result != null)
            {
                // create JSON ads instance
                jsonAds = new JSONAds();
                jsonAds.loadDataOfJSON(result);
                // create list of files to keep
                List<String> keepKeyFileList = new ArrayList<>();
                // The JSON file itself must stay in the cache, or the next launch would always
                // download it again.
                keepKeyFileList.add(jsonFileName);
                // for each ads in jsonAds
                for (AdsInfos adsItem : jsonAds.getAds())
                {
                    // Resource images have no cache file, so only downloaded images are kept.
                    // contains() stops the same file name being added twice.
                    if (adsItem.isImageFromResources() == false)
                    {
                        String imageCacheFileName = adsItem.getImageCacheFileName();
                        // if it didn't exist already
                        if (keepKeyFileList.contains(imageCacheFileName) == false)
                        {
                            keepKeyFileList.add(imageCacheFileName);
                        }
                    }
                }
                // reset cache with only file in keyFileList
                FileCache.resetFileCacheExcludingFiles(activity.getApplicationContext(), keepKeyFileList);
                Log.d(LOG_TAG, jsonAds.toString());
            }
        }
        // Default will be set when no ads data
        boolean needToUseDefault = (jsonAds == null) || (jsonAds.getCacheExpiration() <= 0);
        if (needToUseDefault == false)
        {
            // prepare first splash screen
            // if splash Screen wasn't loaded
            needToUseDefault = prepareAdsSplashScreen(activity, 0);
        }
        // if needToUseDefault
        if (needToUseDefault)
        {
            // start default
            prepareDefaultAdsSplashScreen(activity);
        }
    }
    /**
     * prepareAdsSplashScreen loads the image related to index if possible
     * @param activity where to display the splash screen
     * @param index of the splash screen to prepare
     * @return true if failed
     */
    public boolean prepareAdsSplashScreen(Activity activity, int index) {
        // reset data
        currentAdsImage = null;
        // Reset before the bounds check, so an out-of-range index or a failed load leaves index -1
        // and no image.
        currentAdsIndex = -1;
        // if index exist
        if ((index >= 0) && (index < jsonAds.getAds().size()))
        {
            // set current data
            currentAdsIndex = index;
            AdsInfos adsSplashInfos = jsonAds.getAdsItem(index);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // The screen size is the target size for decoding, so the bitmap is sampled down to
            // roughly screen resolution.
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // if from resources
            if (adsSplashInfos.isImageFromResources())
            {
                Log.d(LOG_TAG, "First splash screen loaded from resources.");
                // For resource ads, getImageUrl() must hold a resource id as a decimal integer.
                // Anything else makes Integer.valueOf throw NumberFormatException.
                currentAdsImage = AndroidUtils.decodeSampledBitmapFromResource(
                        activity.getResources(),
                        Integer.valueOf(adsSplashInfos.getImageUrl()),
                        displayMetrics.widthPixels,
                        displayMetrics.heightPixels);
            }
            else
            {
                // get file
                String key = adsSplashInfos.getImageCacheFileName();
                File file = FileCache.getFileForKey(activity.getApplicationContext(), key);
                // if file exist in cache
                if (file != null) {
                    Log.d(LOG_TAG, "First splash screen loaded from cache.");
                    // set it
                    currentAdsImage = AndroidUtils.decodeSampledBitmapFromCache(
                            activity.getApplicationContext(),
                            key,
                            displayMetrics.widthPixels,
                            displayMetrics.heightPixels);
                } else {
                    // try to download
                    if (AndroidUtils.isNetworkAvailable(activity)) {
                        // A cache miss with no network leaves currentAdsImage null, which is
                        // reported as failure.
                        currentAdsImage = FileDownloader.downloadImageAsBitmap(activity.getApplicationContext(),
                                adsSplashInfos.getImageUrl(),
                                displayMetrics.widthPixels,
                                displayMetrics.heightPixels,
                                false);
                    }
                }
            }
        }
        // splash screen fail when it wasn't prepared.
        return (currentAdsImage == null);
    }
    /**
     * prepareDefaultAdsSplashScreen resets the ads data to the default splash screen
     * @param activity where to display the splash screen
     */
    private void prepareDefaultAdsSplashScreen(Activity activity) {
        Log.d(LOG_TAG, "Default splash screen called.");
        // get metrics
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // reset jsonAds
        jsonAds = new JSONAds();
        // reset current splash screen
        currentAdsImage = null;
        // The default state is an empty JSONAds with index 0 and no image.
        currentAdsIndex = 0;
    }
}
