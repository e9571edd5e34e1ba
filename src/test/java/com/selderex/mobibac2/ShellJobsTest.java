/*
 * Drives the app through MainActivity as it is launched, one job per test. Each test first seeds
 * shared preferences and the stored SQLite files, then taps views and checks pop-ups, fragments,
 * preferences and stored rows. Tests that should not see the opt-in form call skipOptins before
 * start. The static helpers at the bottom read and write trophies through TrophiesTools, advance
 * the main looper's clock and tap through queued trophy pop-ups. ShellRulesTest imports them, so
 * changing them changes both classes.
 */
package com.selderex.mobibac2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibac2.calendar.CalendarFragment;
import com.selderex.mobibac2.data.ContentProgress;
import com.selderex.mobibac2.data.UsersTest;
import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.GlobalPreferences;
import com.selderex.mobibac2.helper.TrophiesTools;
import com.selderex.mobibac2.model.Trophy;
import com.selderex.mobibac2.settings.OptinsFragment;
import com.selderex.mobibac2.settings.SettingsFragment;
import com.selderex.mobibac2.trophy.TrophiesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shell's jobs, one test each, through the app as its launcher starts it: launch counters and their
 * trophies, unlock pop-ups, the trophy list, the opt-in form, settings, the calendar page and database upgrades.
 * The local clock is pinned by the default time zone (see {@link AppRunner#zoneAt}), so the tests pass at any hour.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * One day in milliseconds, used to move stored launch and show days back by whole days.
     */
    static final long DAY = 86400000L;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetProcess();
    }

    @Test
    public void launchCountersAndTimeInFrontUnlockTheirTrophies() throws Exception {
        // Sets the default zone so local time reads 07:00, inside the early-morning window, before
        // today is read.
        TimeZone.setDefault(AppRunner.zoneAt(7, 0));
        long today = GlobalPreferences.getCurrentDay().getTime();
        AppRunner.skipOptins();
        // Seeds each counter one step short: 19 launches so this start is the 20th, a last launch
        // 21 days back, and 4 launches counted on that old day.
        prefs("mobiBacGlobal").edit().putInt("appLaunch", 19).putLong("lastLaunchDay", today - 21 * DAY)
                .putInt("nbLaunchByDay", 4).commit();

        ActivityController<MainActivity> main = AppRunner.start();
        // 20th launch, back after 21 days, early morning; the day's count restarts at 1
        assertEquals(Arrays.asList("Fidèle", "Le retour", "Lève-tôt"), popups());
        // Each pause/resume counts as a launch: four more make 24 in all and 5 today, the count
        // that gives Mordu.
        for (int i = 0; i < 4; i++) {
            main.pause().resume();
        }
        assertEquals(Arrays.asList("Mordu"), popups());
        SharedPreferences global = prefs("mobiBacGlobal");
        assertEquals(24, global.getInt("appLaunch", 0));
        assertEquals(5, global.getInt("nbLaunchByDay", 0));
        // The last launch day is now today, which is why the day's count restarted at 1 instead of
        // going on from 4.
        assertEquals(today, global.getLong("lastLaunchDay", 0));

        // Advances the looper's clock with the activity in front: 20 minutes give trophy 1 but not
        // 2, and 40 minutes in all give trophy 2.
        idleFor(Duration.ofMinutes(20));
        assertTrue(unlocked().contains(1));
        assertFalse(unlocked().contains(2));
        idleFor(Duration.ofMinutes(20));
        assertTrue(unlocked().contains(2));
    }

    @Test
    public void dataResetAfterAnUpgradeIsAnnouncedOnce() throws Exception {
        AppRunner.skipOptins();
        // Seeds an earlier version code and a simulator file stored one version behind (4 under
        // the current 5); with both in place, the start shows the reset warning.
        prefs("mobiBacGlobal").edit().putInt("lastVersionCode", 13).commit();
        setVersion("tes_simulator.db", 5, 4);

        ActivityController<MainActivity> main = AppRunner.start();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(AppRunner.context().getString(R.string.reset_alert_after_upgrade),
                shadowOf(warning).getMessage().toString());
        AppRunner.tap(warning.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(warning.isShowing());
        // A later resume must not announce it again: the latest alert is still the same dismissed
        // one.
        main.pause().resume();
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(warning.isShowing());
    }

    @Test
    public void unlockPopupsQueueAndCloseOnTapOrAfterTheirTime() throws Exception {
        AppRunner.skipOptins();
        long today = GlobalPreferences.getCurrentDay().getTime();
        prefs("mobiBacGlobal").edit().putInt("appLaunch", 19).putLong("lastLaunchDay", today)
                .putInt("nbLaunchByDay", 4).commit();
        // 15 of the 62 countable trophies: the next unlock reaches 25 % of them
        unlock(8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 26, 27, 28);

        AppRunner.start();
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals("Fidèle", popupName(first));
        // The queue at work: trophy 3, shown now, is stored, while trophy 5 waits behind it and is
        // not stored yet.
        assertTrue(unlocked().contains(3));
        assertFalse(unlocked().contains(5));
        // Tapping the pop-up closes it and brings up the next one, Collectionneur, for the unlock
        // that reaches 16 of 62, about 26 %.
        AppRunner.tap(first.findViewById(R.id.trophy_popup));
        assertFalse(first.isShowing());
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals("Collectionneur", popupName(second));
        // Left alone, a pop-up closes by itself within 8 seconds of looper time.
        idleFor(Duration.ofSeconds(8));
        assertFalse(second.isShowing());
        // Mordu, from the fifth launch of the day, is still queued after the other two.
        assertEquals(Arrays.asList("Mordu"), popups());
        assertTrue(unlocked().containsAll(Arrays.asList(3, 5, 22)));
    }

    @Test
    public void trophyListShowsEveryTrophyInOrderWithItsDetails() throws Exception {
        AppRunner.skipOptins();
        // GregorianCalendar months count from zero, so the month in the details text is one higher
        // than this argument.
        GregorianCalendar won = new GregorianCalendar(2024, 2, 5, 14, 7);
        SQLiteDatabase db = new AndroidUtils().openWritableDatabase("tes_success.db", AppRunner.context(), 3);
        // Trophy 2 is stored as unlocked at that instant in milliseconds; trophy 65 gets Order 0
        // so it sorts before trophy 1.
        db.execSQL("UPDATE trophies SET IsUnlocked = '1', UnlockDate = ? WHERE Id = 2", new Object[] { won.getTimeInMillis() });
        db.execSQL("UPDATE trophies SET `Order` = 0 WHERE Id = 65");
        db.close();

        MainActivity main = AppRunner.start().get();
        AppRunner.tap(main.findViewById(R.id.btn_trophy));
        assertTrue(AppRunner.center(main) instanceof TrophiesFragment);
        ListView list = AppRunner.find(AppRunner.center(main).getView(), ListView.class);
        ListAdapter rows = list.getAdapter();
        // The adapter's item ids are trophy ids, in the order of the Order column.
        assertEquals(63, rows.getCount());
        assertEquals(Arrays.asList(65L, 1L, 2L, 3L), Arrays.asList(rows.getItemId(0), rows.getItemId(1),
                rows.getItemId(2), rows.getItemId(3)));

        // Row 1 is trophy 1, still locked, and row 2 is trophy 2, unlocked above; locked rows get
        // the grey title colour and the grey picture.
        View locked = rows.getView(1, null, list);
        View open = rows.getView(2, null, list);
        assertEquals("Studieux", ((TextView) open.findViewById(R.id.trophy_title)).getText().toString());
        assertEquals(main.getResources().getColor(R.color.mainTextColor), titleColor(open));
        assertEquals(main.getResources().getColor(R.color.grayTrophyColor), titleColor(locked));
        assertSamePicture(R.drawable.p_thm, open);
        assertSamePicture(R.drawable.p_thm_grey, locked);

        AppRunner.tap(open.findViewById(R.id.trophies_list_item));
        Dialog details = ShadowDialog.getLatestDialog();
        // The unlock instant is shown as day/month/year and hour:minute.
        assertEquals("Débloqué le 05/03/2024 à 14:07", detailsText(details));
        AppRunner.tap(details.findViewById(R.id.trophy_popup));
        assertFalse(details.isShowing());
        AppRunner.tap(locked.findViewById(R.id.trophies_list_item));
        details = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.lock_label), detailsText(details));
        // A locked trophy's details show the lock label and also close on their own after 8
        // seconds.
        idleFor(Duration.ofSeconds(8));
        assertFalse(details.isShowing());
    }

    @Test
    public void optinFormComesFirstPrefilledAndTakesOnlyAValidEmail() throws Exception {
        // An address stored earlier must prefill the form; opt-ins are not skipped here, so the
        // form is the first fragment shown.
        prefs("mobiBacOptins").edit().putString("email", "ancien@example.fr").commit();

        MainActivity main = AppRunner.start().get();
        assertTrue(AppRunner.center(main) instanceof OptinsFragment);
        View form = AppRunner.center(main).getView();
        EditText email = (EditText) form.findViewById(R.id.optins_email);
        assertEquals("ancien@example.fr", email.getText().toString());
        assertFalse(((CheckBox) form.findViewById(R.id.optins_dont_remind)).isChecked());

        // An invalid address is refused with an alert, the form stays, and the stored address is
        // left as it was.
        email.setText("pas une adresse");
        AppRunner.tap(form.findViewById(R.id.btn_optins_validate));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.optins_invalid_email), shadowOf(refused).getMessage().toString());
        AppRunner.tap(refused.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(AppRunner.center(main) instanceof OptinsFragment);
        assertEquals("ancien@example.fr", prefs("mobiBacOptins").getString("email", null));

        // emailSetTime is compared in seconds, hence the millisecond clock divided by 1000.
        long before = System.currentTimeMillis() / 1000L;
        email.setText("eleve@example.fr");
        AppRunner.tap(form.findViewById(R.id.btn_optins_validate));
        SharedPreferences optins = prefs("mobiBacOptins");
        assertEquals("eleve@example.fr", optins.getString("email", null));
        assertTrue(optins.getLong("emailSetTime", 0) >= before);
        // A valid address turns the start-up form off, marks the address as not yet sent, records
        // today as the last show day and returns home.
        assertFalse(optins.getBoolean("showOnStart", true));
        assertFalse(optins.getBoolean("sentToServer", true));
        assertEquals(GlobalPreferences.getCurrentDay().getTime(), optins.getLong("lastShowDay", 0));
        assertTrue(AppRunner.center(main) instanceof MainFragment);
    }

    @Test
    public void settingsShowVersionLegalPageOptinsAndResetEverything() throws Exception {
        AppRunner.skipOptins();
        Context context = AppRunner.context();
        DataMethods data = DataMethods.getInstance(context);
        data.addContentProgress(new ContentProgress(null, new Date(), "mat", "mat_c1", "1", "page"));
        data.getUsersTestDao().insert(new UsersTest(null, new Date(), "mat", "mat_t1", "q1", 1, 20, 20));
        unlock(3);
        // appLaunch 7 becomes 8 at start; after the reset it must read 1.
        prefs("mobiBacGlobal").edit().putInt("appLaunch", 7).commit();
        prefs("mobiBacSimulator").edit().putInt("seriesId", 1).commit();
        // Opens the simulator file at its current version 5 to add a mark the reset must remove.
        SQLiteDatabase sim = new AndroidUtils().openWritableDatabase("tes_simulator.db", context, 5);
        sim.execSQL("INSERT INTO bac_test_mark (TestId, Mark) VALUES (9, 12)");
        sim.close();

        MainActivity main = AppRunner.start().get();
        AppRunner.tap(main.findViewById(R.id.btn_settings));
        assertTrue(AppRunner.center(main) instanceof SettingsFragment);
        View page = AppRunner.center(main).getView();
        // The page title carries the version string shown here.
        assertEquals("Réglages (V2.9-TES)", ((TextView) page.findViewById(R.id.page_title)).getText().toString());
        WebView legal = (WebView) page.findViewById(R.id.legal_info);
        assertTrue(shadowOf(legal).getLastLoadDataWithBaseURL().data.contains("Mentions légales"));
        AppRunner.tap(page.findViewById(R.id.btn_optins));
        assertTrue(AppRunner.center(main) instanceof OptinsFragment);
        // Back from the opt-in form returns to settings, where the form was opened, not to the
        // home fragment.
        AppRunner.tap(main.findViewById(R.id.btn_back));
        assertTrue(AppRunner.center(main) instanceof SettingsFragment);

        // Reset goes through a confirmation alert, whose positive button is tapped next.
        AppRunner.tap(AppRunner.center(main).getView().findViewById(R.id.btn_reset));
        AppRunner.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // After the reset these are all empty: progress and scores, the subject progress, the
        // trophies, the simulator's series setting and its marks.
        assertEquals(0, data.getContentProgressDao().count());
        assertEquals(0, data.getUsersTestDao().count());
        assertEquals(0, AllProgress.getInstance().getProgressForSubject(context, "mat"));
        assertTrue(unlocked().isEmpty());
        assertEquals(-1, prefs("mobiBacSimulator").getInt("seriesId", -1));
        sim = new AndroidUtils().openWritableDatabase("tes_simulator.db", context, 5);
        assertEquals(0, DatabaseUtils.queryNumEntries(sim, "bac_test_mark"));
        sim.close();
        // the reset counts the running session again as the first launch
        assertEquals(1, prefs("mobiBacGlobal").getInt("appLaunch", 0));
        // The opt-in start-up flag is still false after the reset.
        assertFalse(prefs("mobiBacOptins").getBoolean("showOnStart", true));
    }

    @Test
    public void calendarPageOpensFromTheTopBarAndGoesBackHome() throws Exception {
        AppRunner.skipOptins();
        MainActivity main = AppRunner.start().get();

        // The calendar button is looked up on the activity, not inside the home fragment's view.
        AppRunner.tap(main.findViewById(R.id.btn_calendar));
        assertTrue(AppRunner.center(main) instanceof CalendarFragment);
        View page = AppRunner.center(main).getView();
        assertEquals(main.getString(R.string.calendar_title), ((TextView) page.findViewById(R.id.page_title)).getText().toString());
        // The calendar content is loaded into a WebView as data, so finding one phrase in it shows
        // it was loaded.
        assertTrue(shadowOf(AppRunner.find(page, WebView.class)).getLastLoadDataWithBaseURL().data.contains("Bac blanc"));
        AppRunner.tap(main.findViewById(R.id.btn_back));
        assertTrue(AppRunner.center(main) instanceof MainFragment);
    }

    @Test
    public void olderStoredDatabasesAreUpgradedInPlaceOrReinstalled() throws Exception {
        AppRunner.skipOptins();
        unlock(3);
        // The trophies file is stored as version 2 under the current 3, with trophy 3 unlocked; an
        // in-place upgrade must keep that row.
        setVersion("tes_success.db", 3, 2);
        // a content database of an older version whose pages were lost
        SQLiteDatabase maths = new AndroidUtils().openWritableDatabase("tes_maths_mobibac.db", AppRunner.context(), 3);
        // The content file loses every imcdoc row and is stored as version 2. After start it must
        // be at 3 with rows again, so it was replaced rather than upgraded in place.
        maths.execSQL("DELETE FROM imcdoc");
        maths.setVersion(2);
        maths.close();

        AppRunner.start();
        assertTrue(unlocked().contains(3));
        assertEquals(3, storedVersion("tes_success.db"));
        assertEquals(3, storedVersion("tes_maths_mobibac.db"));
        // Opened read-only and directly, so no helper upgrade runs while checking.
        maths = SQLiteDatabase.openDatabase(AppRunner.context().getDatabasePath("tes_maths_mobibac.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        assertTrue(DatabaseUtils.queryNumEntries(maths, "imcdoc") > 0);
        maths.close();
    }

    // ---- helpers shared with ShellRulesTest ----

    static SharedPreferences prefs(String name) {
        // Private-mode preferences of the given file name, as the app reads them.
        return AppRunner.context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static void idleFor(Duration duration) {
        // Moves the main looper's clock forward and runs every task falling due in that span,
        // delayed posts such as pop-up timeouts included.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static void unlock(int... ids) {
        // One TrophiesTools for all the ids, closed once they are all written.
        TrophiesTools trophies = new TrophiesTools(AppRunner.context());
        for (int id : ids) {
            trophies.unlockTrophy(id);
        }
        trophies.closeDatabase();
    }

    /** The ids of the trophies stored as unlocked. */
    static Set<Integer> unlocked() {
        TrophiesTools trophies = new TrophiesTools(AppRunner.context());
        // The TreeSet keeps ids sorted, and callers may retain or remove ids in the returned set.
        Set<Integer> ids = new TreeSet<Integer>();
        for (Trophy trophy : trophies.loadTrophies()) {
            if (trophy.isUnlocked()) {
                ids.add(trophy.getId());
            }
        }
        trophies.closeDatabase();
        return ids;
    }

    static String popupName(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.trophy_name)).getText().toString();
    }

    /** Taps through the trophy pop-ups on screen, one after the other, and returns their names. */
    static List<String> popups() {
        List<String> names = new ArrayList<String>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Stops at the first dialog that is missing, closed or has no trophy_popup view, such as
        // an alert. Tapping a pop-up closes it and lets the next queued one become the latest
        // dialog.
        while (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.trophy_popup) != null) {
            names.add(popupName(dialog));
            AppRunner.tap(dialog.findViewById(R.id.trophy_popup));
            dialog = ShadowDialog.getLatestDialog();
        }
        return names;
    }

    /** Stores the database as the given older version left it. */
    static void setVersion(String name, int current, int older) {
        // Opens at the current version so the file and its tables exist, then stores the older
        // number, so the app's next open finds an upgrade to do.
        SQLiteDatabase db = new AndroidUtils().openWritableDatabase(name, AppRunner.context(), current);
        db.setVersion(older);
        db.close();
    }

    private static int storedVersion(String name) {
        // Read-only and outside any helper, so reading the version never triggers an upgrade.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppRunner.context().getDatabasePath(name).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        int version = db.getVersion();
        db.close();
        return version;
    }

    private static int titleColor(View row) {
        return ((TextView) row.findViewById(R.id.trophy_title)).getCurrentTextColor();
    }

    private static String detailsText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.trophy_description)).getText().toString();
    }

    private static void assertSamePicture(int expected, View row) {
        Drawable shown = ((ImageView) row.findViewById(R.id.trophy_picto)).getDrawable();
        assertNotNull(shown);
        // Compares the resource id the shown drawable was created from, not its pixels.
        assertEquals(expected, shadowOf(shown).getCreatedFromResId());
    }
}
