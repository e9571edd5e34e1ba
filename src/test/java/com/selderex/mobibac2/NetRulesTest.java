/*
 * Robolectric tests for the rules behind the ad screen: which ads JSONAds keeps from an ads JSON
 * and how it reads the expiration fields, and when AdsHelper reuses its cached ads.json instead of
 * downloading. A loopback HttpServer on port 8765 answers any /ads/ path ending in .json with
 * servedJson, and any other path with the bytes of ad1.png. The default time zone is saved when
 * the class is built and restored after each test, because one test switches it.
 */
package com.selderex.mobibac2;

import android.app.Activity;
import android.content.Context;

import com.selderex.mobibac2.helper.AdsHelper;
import com.selderex.mobibac2.helper.FileCache;
import com.selderex.mobibac2.helper.FileDownloader;
import com.selderex.mobibac2.model.JSONAds;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the ad screen rests on: what JSONAds keeps of an ads JSON, and when AdsHelper takes its cached
 * copy or downloads a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {

    /**
     * The %d is the cache time in seconds. The single 7-second ad tells a fresh download apart
     * from the cached 3-second ad that cacheAds writes.
     */
    private static final String NEW_ADS = "{\"cacheExpiration\": %d, \"ads\": "
            + "[{\"image-Android\": \"http://localhost:8765/ads/new.png\", \"duration\": 7}]}";

    /**
     * Captured at construction, which JUnit does for each test, so tearDown restores the zone that
     * was in force before this test.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private HttpServer server;
    private volatile String servedJson;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetProcess();
        byte[] image = Files.readAllBytes(Path.of("stubs/server/ads/ad1.png"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/ads/", exchange -> {
            // Strips the fixed prefix; the suffix then decides between the JSON and the image.
            String name = exchange.getRequestURI().getPath().substring("/ads/".length());
            byte[] body = name.endsWith(".json") ? servedJson.getBytes(StandardCharsets.UTF_8) : image;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void adsNeedAnImageAndAPositiveDurationAndTheExpirationDateIsLocalTime() {
        // Paris is fixed so that a local date-time string maps to a known instant.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        JSONAds json = new JSONAds();
        json.loadDataOfJSON("{\"cacheExpiration\": 60, \"expirationDate\": \"2030-01-02 03:04:05\", \"ads\": ["
                + "{\"image-Android\": \"http://host/a.png\", \"duration\": 4, \"link\": \"http://host/\"},"
                + "{\"image-Android\": \"http://host/b.png\", \"duration\": 3},"
                + "{\"image-Android\": \"http://host/c.png\"},"
                + "{\"duration\": 5},"
                + "{\"image-Android\": \"http://host/d.png\", \"duration\": 0}]}");

        assertEquals(60, json.getCacheExpiration());
        assertEquals(Date.from(LocalDateTime.of(2030, 1, 2, 3, 4, 5).atZone(ZoneId.of("Europe/Paris")).toInstant()),
                json.getExpirationDate());
        // Only the first two ads are kept: one has no duration, one has no image, and one has a
        // duration of 0.
        assertEquals(2, json.getAds().size());
        assertEquals("http://host/a.png", json.getAdsItem(0).getImageUrl());
        assertEquals(4, json.getAdsItem(0).getDuration());
        assertEquals("http://host/", json.getAdsItem(0).getLinkUrl());
        assertEquals("http://host/b.png", json.getAdsItem(1).getImageUrl());
        // A missing link reads back as an empty string, not null.
        assertEquals("", json.getAdsItem(1).getLinkUrl());

        JSONAds badDate = new JSONAds();
        // A date without a time is rejected, giving a null expiration date, while cacheExpiration
        // is still read.
        badDate.loadDataOfJSON("{\"cacheExpiration\": 60, \"expirationDate\": \"2030-01-02\", \"ads\": []}");
        assertNull(badDate.getExpirationDate());
        assertEquals(60, badDate.getCacheExpiration());
    }

    @Test
    public void cachedAdsJsonIsUsedUntilItsTimeOrDateRunsOut() throws Exception {
        // A bare Activity is enough, because the helper only needs it to reach the app's files and
        // to download.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsHelper ads = AdsHelper.getInstance();
        servedJson = String.format(NEW_ADS, 3600);

        // cached an hour ago for a day: taken as it is, with its cached image
        cacheAds(activity, "", System.currentTimeMillis() - 3600000L);
        // The file's age of 3600 s is within its 86400-s cache time, so the cached 3-second ad is
        // used.
        ads.manageAdsSplashScreens(activity);
        assertEquals(3, ads.getCurrentAdsInfos().getDuration());
        assertNotNull(ads.getCurrentAdsImage());

        // cached two days ago for a day: downloaded again, and the old image leaves the cache
        cacheAds(activity, "", System.currentTimeMillis() - 2 * 86400000L);
        // The file is 172800 s old, past its 86400 s, so the 7-second ad is downloaded. ads.json
        // is rewritten, new.png is stored and old.png is deleted.
        ads.manageAdsSplashScreens(activity);
        assertEquals(7, ads.getCurrentAdsInfos().getDuration());
        assertNotNull(ads.getCurrentAdsImage());
        List<String> files = Arrays.asList(activity.fileList());
        assertTrue(files.contains("ads.json") && files.contains("new.png"));
        assertFalse(files.contains("old.png"));

        // cached just now for a day, but past its expiration date: downloaded again
        cacheAds(activity, ", \"expirationDate\": \"2000-01-01 00:00:00\"", System.currentTimeMillis());
        // A fresh file is still replaced once its expiration date has passed.
        ads.manageAdsSplashScreens(activity);
        assertEquals(7, ads.getCurrentAdsInfos().getDuration());

        // a cache time of 0 in the new download turns the ads off
        servedJson = String.format(NEW_ADS, 0);
        cacheAds(activity, "", System.currentTimeMillis() - 2 * 86400000L);
        ads.manageAdsSplashScreens(activity);
        assertNull(ads.getCurrentAdsImage());
        assertNull(ads.getCurrentAdsInfos());
    }

    @Test
    public void downloadCutShortIsNeitherReturnedNorKeptInTheCache() throws Exception {
        // Declares 1000 bytes, then sends only a partial JSON and closes, so the client receives
        // fewer bytes than promised.
        server.createContext("/cut/", exchange -> {
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write("{\"cacheExpiration\": 3600, \"ads\": [".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            exchange.close();
        });
        Context context = AppRunner.context();
        // The short body yields null rather than partial text, and no ads.json entry is left
        // behind.
        assertNull(FileDownloader.downloadTextFileAsString(context, "http://localhost:8765/cut/ads.json", false));
        assertNull(FileCache.getFileForKey(context, "ads.json"));
    }

    /** Puts an ads JSON (one 3 s ad, kept for a day) and its image in the app's files, as written at the given time. */
    private static void cacheAds(Context context, String extra, long writtenAt) throws Exception {
        // extra is spliced in just after the cache time, so it must begin with a comma.
        File json = context.getFileStreamPath("ads.json");
        Files.writeString(json.toPath(), "{\"cacheExpiration\": 86400" + extra + ", \"ads\": "
                + "[{\"image-Android\": \"http://localhost:8765/ads/old.png\", \"duration\": 3}]}");
        // The modified time is what the helper compares with the cache time, so it stands for the
        // moment the file was written.
        assertTrue(json.setLastModified(writtenAt));
        Files.copy(Path.of("stubs/server/ads/ad1.png"), context.getFileStreamPath("old.png").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }
}
