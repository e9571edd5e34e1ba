package com.selderex.mobibac2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.TrophiesTools;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its launcher does, for the tests and the start: each test begins in a fresh process state,
 * with the local clock at midday, goes through SplashActivity and lands on MainActivity.
 */
public final class AppRunner {

    private static final String[] SINGLETONS = { "helper.DataMethods", "helper.AllProgress", "helper.PListTools",
            "helper.GlobalPreferences", "helper.OptinsPreferences", "helper.SessionSave", "helper.AdsHelper",
            "model.SimulatorSettings", "trophy.TrophiesDialogs", "test.TestImcWhyDialog" };

    private AppRunner() {
    }

    /** Forgets the process-wide singletons that an earlier test of the same JVM left behind. */
    public static void resetProcess() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName("com.selderex.mobibac2." + name).getDeclaredField("uniqueInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        AndroidUtils.BACK_ENABLED = false;
        // midday: no launch-time trophy pops up unless a test asks for its hour
        TimeZone.setDefault(zoneAt(12, 0));
    }

    /** A fixed-offset zone in which the real instant now reads hour:minute and some seconds (no daylight saving). */
    public static TimeZone zoneAt(int hour, int minute) {
        long minutes = Math.floorMod((hour * 60L + minute) - Math.floorDiv(System.currentTimeMillis(), 60000L), 1440L);
        if (minutes >= 720) {
            minutes -= 1440;
        }
        return TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((int) minutes * 60));
    }

    /** Marks the opt-in form as answered, so that the start lands on the home screen. */
    public static void skipOptins() {
        context().getSharedPreferences("mobiBacOptins", Context.MODE_PRIVATE).edit()
                .putBoolean("showOnStart", false).commit();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the splash screen until it starts another activity or finishes, and returns that intent (or null). */
    public static Intent runSplash(Activity splash) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null || splash.isFinishing()) {
                return next;
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        throw new AssertionError("The splash screen never handed over");
    }

    /** From the launcher intent to MainActivity, resumed and laid out. */
    public static ActivityController<MainActivity> start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Intent next = runSplash(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return main;
    }

    /** Lets posted work (fragment transactions, layout listeners, animations) run. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The screen in the centre container. */
    public static Fragment center(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.centerInnerLayout_id);
    }

    /** The first view of the given class under root, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the trophy is stored as unlocked. */
    public static boolean unlocked(int trophyId) {
        TrophiesTools trophies = new TrophiesTools(context());
        boolean unlocked = trophies.loadTrophyById(trophyId).isUnlocked();
        trophies.closeDatabase();
        return unlocked;
    }

    /** Taps a view as a user does and lets the screen settle. */
    public static void tap(View view) {
        view.performClick();
        idle();
    }
}
