/*
 * Checks the rules under the shell's jobs at their edges: the minute limits of the night and
 * early-morning launch windows, and that only time in front counts for the timed trophies. It also
 * covers the 25 % bands of overall and subject progress, the 30-day opt-in reminder and each
 * simulator upgrade step. Every test starts from a reset process with the opt-in form skipped.
 * Several loop over tables of inputs and expected trophies, clearing unlocks between rows so each
 * row stands alone.
 */
package com.selderex.mobibac2;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.GlobalPreferences;
import com.selderex.mobibac2.helper.TrophiesTools;
import com.selderex.mobibac2.settings.OptinsFragment;
import com.selderex.mobibac2.settings.SettingsFragment;
import com.selderex.mobibac2.trophy.TrophiesDialogs;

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
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import static com.selderex.mobibac2.ShellJobsTest.DAY;
import static com.selderex.mobibac2.ShellJobsTest.idleFor;
import static com.selderex.mobibac2.ShellJobsTest.popups;
import static com.selderex.mobibac2.ShellJobsTest.prefs;
import static com.selderex.mobibac2.ShellJobsTest.unlock;
import static com.selderex.mobibac2.ShellJobsTest.unlocked;
import static com.selderex.mobibac2.AppRunner.zoneAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the shell's jobs rest on: the launch time windows, the timed trophies, the progress bands of the
 * unlock pop-ups, the opt-in reminder and the simulator database upgrade steps.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {

    @Before
    public void setUp() throws Exception {
        AppRunner.resetProcess();
        AppRunner.skipOptins();
    }

    @Test
    public void nightAndEarlyMorningWindowsAndTheLongAbsence() throws Exception {
        ActivityController<MainActivity> main = AppRunner.start();
        // {hour, minute, trophy won by a launch then (0: none)}
        int[][] launches = { { 0, 1, 6 }, { 2, 59, 6 }, { 3, 1, 0 }, { 5, 59, 0 }, { 6, 1, 7 }, { 7, 59, 7 },
                { 8, 1, 0 }, { 23, 59, 0 } };
        // Each row clears the trophies, moves the local clock and counts a new launch by
        // pause/resume; popups() taps away whatever was queued.
        for (int[] launch : launches) {
            resetTrophies();
            TimeZone.setDefault(zoneAt(launch[0], launch[1]));
            main.pause().resume();
            popups();
            Set<Integer> won = unlocked();
            // Other trophies may come with any launch, so only the two window trophies are
            // compared: 6 from 00:00 to 02:59, 7 from 06:00 to 07:59, none from 03:00 to 05:59 or
            // from 08:00.
            won.retainAll(Arrays.asList(6, 7));
            assertEquals("launch at " + launch[0] + ":" + launch[1],
                    launch[2] == 0 ? Collections.emptySet() : Collections.singleton(launch[2]), won);
        }

        TimeZone.setDefault(zoneAt(12, 0));
        // A last launch 20 days back must not unlock trophy 4; ShellJobsTest's 21-day gap is the
        // other side of this edge.
        GlobalPreferences.getInstance().setLastLaunchDay(new Date(GlobalPreferences.getCurrentDay().getTime() - 20 * DAY));
        main.pause().resume();
        popups();
        assertFalse(unlocked().contains(4));
    }

    @Test
    public void timedTrophiesCountOnlyTimeInFrontEvenAfterAReset() throws Exception {
        ActivityController<MainActivity> main = AppRunner.start();
        // Ten minutes in front, then a full reset from settings: time counted before the reset
        // must not carry over.
        idleFor(Duration.ofMinutes(10));
        AppRunner.tap(main.get().findViewById(R.id.btn_settings));
        AppRunner.tap(AppRunner.center(main.get()).getView().findViewById(R.id.btn_reset));
        AppRunner.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));

        main.pause();
        // 41 paused minutes would pass both timed thresholds if background time counted, yet
        // neither trophy appears.
        idleFor(Duration.ofMinutes(41));
        assertFalse(unlocked().contains(1));
        assertFalse(unlocked().contains(2));
        main.resume();
        // 20 minutes in front after the reset reach trophy 1 but not trophy 2.
        idleFor(Duration.ofMinutes(20));
        popups();
        assertTrue(unlocked().contains(1));
        assertFalse(unlocked().contains(2));
    }

    @Test
    public void overallProgressTrophiesFollowTheShareOfTheOtherTrophies() throws Exception {
        MainActivity main = AppRunner.start().get();
        // the trophies that count, apart from trophy 1 (the one unlocked below) and the overall ones 22-25
        List<Integer> others = new ArrayList<Integer>();
        for (int id = 2; id <= 65; id++) {
            // Ids 2 to 65, less 20, 21 and 22 to 25, make 58.
            if (id != 20 && id != 21 && (id < 22 || id > 25)) {
                others.add(id);
            }
        }
        // The overall trophies 22 to 24 go last, so only the highest steps unlock them beforehand;
        // with trophy 1 these 61 ids make the 62 that count.
        others.addAll(Arrays.asList(22, 23, 24));
        // {unlocked trophies once trophy 1 is, overall trophy shown next (0: none)}; 62 trophies count
        int[][] steps = { { 15, 0 }, { 16, 22 }, { 30, 22 }, { 31, 23 }, { 46, 23 }, { 47, 24 }, { 61, 24 }, { 62, 25 } };
        for (int[] step : steps) {
            resetTrophies();
            // step[0] - 1 trophies are unlocked first, so unlocking trophy 1 brings the count to
            // step[0].
            List<Integer> before = others.subList(0, step[0] - 1);
            for (int id : before) {
                unlock(id);
            }
            // Trophy 1's pop-up is shown and tapped away; the overall trophy that follows must be
            // the only new stored id besides 1.
            TrophiesDialogs.getInstance().showUnlock(main, 1);
            AppRunner.tap(ShadowDialog.getLatestDialog().findViewById(R.id.trophy_popup));
            Set<Integer> shown = unlocked();
            shown.removeAll(before);
            shown.remove(1);
            assertEquals(step[0] + " unlocked", step[1] == 0 ? Collections.emptySet() : Collections.singleton(step[1]), shown);
            // Taps away the overall trophy's own pop-up before the next row.
            popups();
        }
    }

    @Test
    public void subjectProgressTrophiesFollowTheSubjectsProgressBand() throws Exception {
        MainActivity main = AppRunner.start().get();
        AllProgress progress = AllProgress.getInstance();
        // Starts the subject at zero progress so the first row checks the lowest band.
        progress.clearAllProgress();
        Set<Integer> bands = new TreeSet<Integer>();
        int index = 0;
        while (index <= 4) {
            int percent = progress.getProgressForSubject(main, "mat");
            resetTrophies();
            TrophiesDialogs.getInstance().checkSubjectUnlock(main, "mat");
            // Under 25 % gives none, 25 to 49 % gives 42, 50 to 74 % gives 43, 75 to 99 % gives
            // 44, and 100 % gives 45.
            int band = percent < 25 ? 0 : percent < 50 ? 42 : percent < 75 ? 43 : percent < 100 ? 44 : 45;
            assertEquals("at " + percent + " %", band == 0 ? Collections.emptySet() : Collections.singleton(band), unlocked());
            popups();
            bands.add(band);
            // one more item of the subject seen
            while (index <= 4 && !progress.updateProgress(main, "mat", index, 1)) {
                // Each false from updateProgress moves on to the next index. The inner loop stops
                // at the first call that returns true, or once indexes past 4 are used up, which
                // also ends the outer loop.
                index++;
            }
        }
        // Every band, the lowest included, must be reached on the way to 100 %.
        assertEquals(new TreeSet<Integer>(Arrays.asList(0, 42, 43, 44, 45)), bands);
    }

    @Test
    public void optinFormReturnsThirtyDaysAfterItWasLastShownUnlessDismissed() throws Exception {
        long today = GlobalPreferences.getCurrentDay().getTime();
        // 29 days since the last show: the form must not come back yet.
        prefs("mobiBacOptins").edit().putBoolean("showOnStart", true).putLong("lastShowDay", today - 29 * DAY).commit();
        MainActivity main = AppRunner.start().get();
        assertTrue(AppRunner.center(main) instanceof MainFragment);

        AppRunner.tap(main.findViewById(R.id.btn_settings));
        AppRunner.tap(AppRunner.center(main).getView().findViewById(R.id.btn_optins));
        View form = AppRunner.center(main).getView();
        // Ticking dont_remind shows its help text. Skipping then turns the start-up form off,
        // leaves the last show day untouched and returns to settings, where the form was opened.
        AppRunner.tap(form.findViewById(R.id.optins_dont_remind));
        assertEquals(View.VISIBLE, form.findViewById(R.id.optins_dont_remind_help).getVisibility());
        AppRunner.tap(form.findViewById(R.id.btn_optins_skip));
        SharedPreferences optins = prefs("mobiBacOptins");
        assertFalse(optins.getBoolean("showOnStart", true));
        assertEquals(today - 29 * DAY, optins.getLong("lastShowDay", 0));
        assertTrue(AppRunner.center(main) instanceof SettingsFragment);

        AppRunner.resetProcess();
        // Exactly 30 days back, the form opens at start; skipping it records today and keeps the
        // reminder on.
        optins.edit().putBoolean("showOnStart", true).putLong("lastShowDay", today - 30 * DAY).commit();
        main = AppRunner.start().get();
        assertTrue(AppRunner.center(main) instanceof OptinsFragment);
        AppRunner.tap(AppRunner.center(main).getView().findViewById(R.id.btn_optins_skip));
        assertEquals(today, optins.getLong("lastShowDay", 0));
        assertTrue(optins.getBoolean("showOnStart", false));
        assertTrue(AppRunner.center(main) instanceof MainFragment);
    }

    @Test
    public void simulatorUpgradeStepsClearWhatTheOlderVersionLeft() throws Exception {
        SharedPreferences settings = prefs("mobiBacSimulator");
        // v3: an OIB student's second retake was the first foreign language, now a first-round only test
        SQLiteDatabase db = simulator();
        // Marks for tests 1 and 9 are stored as retakes, and their row ids go into the two retake
        // settings; the file is then stored as version 3.
        long french = insertMark(db, 1);
        long language = insertMark(db, 9);
        db.setVersion(3);
        db.close();
        settings.edit().putInt("seriesId", 1).putBoolean("isOIB", true).putInt("rattrapage1", (int) french)
                .putInt("rattrapage2", (int) language).commit();
        // The v3 step sets the second retake setting to -1 but keeps the first one and both mark
        // rows.
        assertTrue(upgrade());
        assertEquals((int) french, settings.getInt("rattrapage1", -1));
        assertEquals(-1, settings.getInt("rattrapage2", 0));
        assertEquals(2, marks());

        // v2: ES with the TMD specialty loses its marks and its settings
        reset(settings.edit().putInt("seriesId", 5).putInt("specialtyId", 27), 2);
        // For series 5 with specialty 27 from version 2, the step deletes every mark, including
        // the two left by the v3 case, and sets seriesId to -1.
        assertTrue(upgrade());
        assertEquals(0, marks());
        assertEquals(-1, settings.getInt("seriesId", -1));

        // v4: the settings of series 3 to 5 are cleared, the others' kept
        db = simulator();
        // One mark, so the v4 step can be seen to keep marks while clearing settings.
        insertMark(db, 1);
        db.close();
        reset(settings.edit().putInt("seriesId", 3), 4);
        // Under v4, series 3 loses its settings but keeps its mark, while series 2 keeps its
        // seriesId.
        assertTrue(upgrade());
        assertEquals(-1, settings.getInt("seriesId", -1));
        assertEquals(1, marks());
        reset(settings.edit().putInt("seriesId", 2), 4);
        assertTrue(upgrade());
        assertEquals(2, settings.getInt("seriesId", -1));
    }

    /**
     * Clears every stored unlock so each table row starts from none.
     */
    private static void resetTrophies() {
        TrophiesTools trophies = new TrophiesTools(AppRunner.context());
        trophies.resetUnlockedTrophy();
        trophies.closeDatabase();
    }

    private static SQLiteDatabase simulator() {
        return new AndroidUtils().openWritableDatabase("tes_simulator.db", AppRunner.context(), 5);
    }

    private static long insertMark(SQLiteDatabase db, int testId) {
        // last_insert_rowid on the same connection gives the new mark's row id, which the v3 case
        // stores in the retake settings.
        db.execSQL("INSERT INTO bac_test_mark (TestId, Mark, IsRattrapage) VALUES (?, 11, '1')", new Object[] { testId });
        return DatabaseUtils.longForQuery(db, "SELECT last_insert_rowid()", null);
    }

    private static long marks() {
        SQLiteDatabase db = simulator();
        long count = DatabaseUtils.queryNumEntries(db, "bac_test_mark");
        db.close();
        return count;
    }

    /** A new process whose stored simulator database is of the given older version, with the given settings. */
    private static void reset(SharedPreferences.Editor settings, int olderVersion) throws Exception {
        // The editor was built before the process reset and is committed after it, so the new
        // process starts with these settings; the file is then opened at 5 and stamped with the
        // older version.
        AppRunner.resetProcess();
        settings.commit();
        SQLiteDatabase db = simulator();
        db.setVersion(olderVersion);
        db.close();
    }

    /** Opens the simulator database as the app does and tells whether it was upgraded. */
    private static boolean upgrade() {
        AndroidUtils utils = new AndroidUtils();
        // Opening at version 5 runs the helper's upgrade from the stamped version; wasUpgraded is
        // read before the connection is closed.
        utils.openWritableDatabase("tes_simulator.db", AppRunner.context(), 5);
        boolean upgraded = utils.getDbHelper().wasUpgraded();
        utils.closeDatabase();
        return upgraded;
    }
}
