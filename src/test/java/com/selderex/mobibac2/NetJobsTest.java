/*
 * Robolectric tests for the two jobs that reach a server: the ad screen shown at start and the
 * upload of a stored opt-in email. A JDK HttpServer on the loopback address, port 8765, is created
 * before and stopped after each test. It serves ad files from stubs/server/ads and records posted
 * opt-in forms, answering each with whatever JSON the test has put in optinAnswer. The app's
 * network work runs as AsyncTasks, so each step calls finishBackgroundWork before checking
 * results. That call drains the serial executor and then runs what the tasks posted to the main
 * looper.
 */
package com.selderex.mobibac2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

import com.selderex.mobibac2.helper.AdsHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two jobs that talk to a server (the ad screen and the opt-in upload), with the server's answers served
 * from this test on the address the app's strings name.
 */
@RunWith(RobolectricTestRunner.class)
public class NetJobsTest {

    /** Only this test's own posts are counted: other suites on this machine may post to the same port. */
    private static final String EMAIL = "net.jobs@lycee.fr";

    private HttpServer server;
    /**
     * Filled by the server's handler thread and read by the test thread, hence the concurrent
     * list.
     */
    private final List<Map<String, String>> optinForms = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test thread writes it between steps while the handler thread reads it.
     */
    private volatile String optinAnswer;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetProcess();
        AppRunner.skipOptins();
        // A backlog of 0 leaves the queue length to the system. Binding fails if another process
        // already holds the port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/optins", this::takeOptin);
        server.start();
    }

    @After
    public void tearDown() {
        // Stops at once, freeing the port for the next test's server.
        server.stop(0);
    }

    @Test
    public void adFromTheStartIsShownForItsDurationWhileTheNextOneIsPrepared() throws Exception {
        // the stand-in's ads (two of 5 s each) and their images
        server.createContext("/ads/", exchange -> {
            // Only the file name of the request path is kept, so any directory in the URL is
            // ignored when picking the stub file.
            Path file = Path.of("stubs/server/ads").resolve(Path.of(exchange.getRequestURI().getPath()).getFileName());
            answer(exchange, Files.readAllBytes(file));
        });

        MainActivity main = AppRunner.start().get();

        // MainActivity must already have opened AdsActivity for a result, with request code 0, and
        // loaded the first image before that screen exists.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AdsActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(0, opened.requestCode);
        Bitmap first = AdsHelper.getInstance().getCurrentAdsImage();
        assertNotNull(first);

        // The ad screen shows the very bitmap instance the helper held, not a reloaded copy.
        AdsActivity ads = Robolectric.buildActivity(AdsActivity.class, opened.intent).setup().get();
        ImageView image = (ImageView) ads.findViewById(R.id.splash_image);
        assertSame(first, ((BitmapDrawable) image.getDrawable()).getBitmap());

        // Once background work finishes, the helper has moved to index 1 and holds a different
        // bitmap, ready for the next run.
        finishBackgroundWork();
        assertEquals(1, AdsHelper.getInstance().getCurrentAdsIndex());
        assertNotNull(AdsHelper.getInstance().getCurrentAdsImage());
        assertNotSame(first, AdsHelper.getInstance().getCurrentAdsImage());

        // Three seconds in, the ad is still shown; two more seconds make the five-second duration,
        // and only then does the screen finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(ads.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ads.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ads).getResultCode());
        // The result is RESULT_CANCELED, but it carries isInForeground set to true.
        assertTrue(shadowOf(ads).getResultIntent().getBooleanExtra("isInForeground", false));
    }

    @Test
    public void storedEmailIsPostedOnResumeUntilTheServerAcceptsIt() throws Exception {
        Context context = AppRunner.context();
        SharedPreferences optins = context.getSharedPreferences("mobiBacOptins", Context.MODE_PRIVATE);
        // commit writes synchronously, so the app reads these values as soon as it starts.
        optins.edit().putString("email", EMAIL).putLong("emailSetTime", 1700000000L)
                .putBoolean("sentToServer", false).commit();
        optinAnswer = "{\"success\": false}";

        ActivityController<MainActivity> main = AppRunner.start();
        finishBackgroundWork();

        // The first failed answer still counts as one post. setDate is the stored long written as
        // its decimal string.
        assertEquals(1, optinForms.size());
        Map<String, String> form = optinForms.get(0);
        assertEquals(EMAIL, form.get("email"));
        assertEquals("mobiBac", form.get("appName"));
        assertEquals("Android", form.get("os"));
        assertEquals(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName,
                form.get("appVersion"));
        assertEquals("1700000000", form.get("setDate"));
        // A false success leaves the flag unset, so the next resume posts again.
        assertFalse(optins.getBoolean("sentToServer", true));

        optinAnswer = "{\"success\": true}";
        // Each pause and resume cycle is what triggers another upload attempt.
        main.pause().resume();
        finishBackgroundWork();
        assertEquals(2, optinForms.size());
        assertTrue(optins.getBoolean("sentToServer", false));

        // Once the flag is set, a further resume posts nothing, and the count stays at 2.
        main.pause().resume();
        finishBackgroundWork();
        assertEquals(2, optinForms.size());
    }

    private void takeOptin(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        // The body is decoded as ISO-8859-1, matching the decoding of each value below.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            // The limit of 2 keeps any "=" inside a value. Pairs without one are skipped.
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.ISO_8859_1));
            }
        }
        if (EMAIL.equals(form.get("email"))) {
            optinForms.add(form);
        }
        // Every post gets the current answer, including posts that are not recorded.
        answer(exchange, optinAnswer.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        // Sending the exact length gives a fixed-length body; closing the stream completes the
        // exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Waits for the AsyncTasks started so far (they run one after another), then runs what they posted back. */
    private static void finishBackgroundWork() throws InterruptedException {
        // The latch task runs only after every task queued before it, because the serial executor
        // runs them in order. The 30-second bound turns a hung download into a failure rather than
        // a stall.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Runs the onPostExecute work and other callbacks the finished tasks posted to the main
        // looper.
        ShadowLooper.idleMainLooper();
    }
}
