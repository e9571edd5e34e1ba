/*
 * Robolectric tests for the AndroidUtils rules that the screens depend on. They check what a
 * fragment launcher passes to its screen and when the static BACK_ENABLED flag is cleared and set
 * again. They also check that each AndroidUtils instance opens and closes its own database, and
 * cover the duration, sort-key, mark and star helpers. Launcher tests need a running MainActivity
 * from AppRunner and call AppRunner.idle so the fragment transaction actually runs before anything
 * is checked.
 */
package com.selderex.mobibac2;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.selderex.mobibac2.data.UsersTest;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.SessionSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules of helper.AndroidUtils that the screens rest on: what a launcher hands its screen, the back gate,
 * one database per instance, and the text and score helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesAndroidUtilsTest {

    @Before
    public void setUp() throws Exception {
        AppRunner.resetProcess();
        AppRunner.skipOptins();
    }

    @Test
    public void launchersHandTheirScreensTheValuesWithTheTypesTheyRead() throws Exception {
        MainActivity main = AppRunner.start().get();
        FragmentManager fm = main.getSupportFragmentManager();

        ArrayList<Integer> scores = new ArrayList<Integer>(Arrays.asList(7));
        ArrayList<Integer> totals = new ArrayList<Integer>(Arrays.asList(10));
        // The 125L real duration has to reach the screen as a long for it to show as 2'05".
        AndroidUtils.launchTrainingBilanFragment(fm, "mat", 3, 0, 125L, 2, 1, 0, 1, scores, totals);
        AppRunner.idle();
        // realDuration is read back as a long
        assertEquals("2'05\"", ((TextView) main.findViewById(R.id.training_bilan_real_duration)).getText().toString());
        assertEquals("15'", ((TextView) main.findViewById(R.id.training_bilan_selected_duration)).getText().toString());

        // isHealth is worked out from the subject: only the coaching tree is the health tab
        AndroidUtils.launchImctreeFragmentTransaction(fm, false, "mat", "maths", 0, "_cours");
        AppRunner.idle();
        // A subject tree other than coaching leaves the current view id at -1.
        assertEquals(-1, SessionSave.getInstance().getCurrentViewId());
        AndroidUtils.launchImctreeFragmentTransaction(fm, false, Constants.HEALTH_SUBJECT_ID,
                Constants.HEALTH_SUBJECT_DB, 0, Constants.HEALTH_SUFFIXE);
        AppRunner.idle();
        assertEquals(Constants.HEALTH_VIEW_ID, SessionSave.getInstance().getCurrentViewId());
    }

    @Test
    public void backIsHeldUntilTheNewScreenReenablesItAndLeftOnForScreensThatDoNot() throws Exception {
        MainActivity main = AppRunner.start().get();
        FragmentManager fm = main.getSupportFragmentManager();

        AndroidUtils.launchTrainingChoiceFragment(fm, false);
        // The launcher clears the flag synchronously. The new screen sets it again only once the
        // transaction runs at idle.
        assertFalse(AndroidUtils.BACK_ENABLED);
        AppRunner.idle();
        assertTrue(AndroidUtils.BACK_ENABLED);

        // held, as the launcher of a screen that re-enables it leaves it
        AndroidUtils.BACK_ENABLED = false;
        AndroidUtils.launchTrainingChoiceSelectFragment(fm, 1);
        AppRunner.idle();
        assertTrue(AndroidUtils.BACK_ENABLED);
    }

    @Test
    public void eachInstanceKeepsItsOwnDatabaseOpen() {
        AndroidUtils lessons = new AndroidUtils();
        AndroidUtils trophies = new AndroidUtils();
        // Two instances, one opened read-only and one writable, each get their own helper, as the
        // next check shows.
        SQLiteDatabase lessonsDb = lessons.openDatabase("tes_maths_mobibac.db", AppRunner.context(), 3);
        SQLiteDatabase trophiesDb = trophies.openWritableDatabase("tes_success.db", AppRunner.context(), 3);
        assertNotSame(lessons.getDbHelper(), trophies.getDbHelper());

        // Closing one instance closes only its own database; the other stays open and can still be
        // queried.
        trophies.closeDatabase();

        assertFalse(trophiesDb.isOpen());
        assertTrue(lessonsDb.isOpen());
        assertTrue(DatabaseUtils.queryNumEntries(lessonsDb, "imcdoc") > 0);
        lessons.closeDatabase();
        assertFalse(lessonsDb.isOpen());
    }

    @Test
    public void textHelpersKeepPagesWholeAndWriteDurationsAndSortKeys() throws Exception {
        // The script comment, the accented letter and the trailing newline must all come back
        // unchanged, so the stream is read as UTF-8 and its line breaks are kept.
        String page = "<script>// élève\nvar a = 1;</script>\n";
        assertEquals(page, AndroidUtils.convertStreamToString(
                new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8))));

        assertEquals("0'00\"", AndroidUtils.formatDuration(0));
        assertEquals("2'05\"", AndroidUtils.formatDuration(125));
        // 754 s is 12 min 34 s, but only the minutes are written here, while 125 s keeps its
        // seconds.
        assertEquals("12'", AndroidUtils.formatDuration(754));

        List<String> natures = new ArrayList<String>(Arrays.asList("Orale", "espagnol", "Écrite et orale", "CCF"));
        // formatString is used as the sort key, so the order ignores case and accents: ccf,
        // ecrite, espagnol, orale.
        natures.sort(Comparator.comparing(AndroidUtils::formatString));
        assertEquals(Arrays.asList("CCF", "Écrite et orale", "espagnol", "Orale"), natures);
    }

    @Test
    public void markIsReadFromStoredScoresAndStarsFollowTheScore() {
        DataMethods data = DataMethods.getInstance(AppRunner.context());
        // With no stored rows, both the score and the scale are -1.
        assertEquals(Arrays.asList(-1, -1), AndroidUtils.retrieveMarkFromDb(AppRunner.context(), "mat", "mat_t1"));

        data.setCurrentUsersTest(new UsersTest(null, new Date(), "mat", "mat_t1", "q1", 2, 3, 4));
        data.setCurrentUsersTest(new UsersTest(null, new Date(), "mat", "mat_t1", "q2", 2, 4, 6));
        // This row has the subject phi, so it is left out of the mat mark.
        data.setCurrentUsersTest(new UsersTest(null, new Date(), "phi", "mat_t1", "q1", 1, 0, 5));
        // (3 + 4) out of (4 + 6), on 20, as the test score page shows it
        assertEquals(Arrays.asList(14, 20), AndroidUtils.retrieveMarkFromDb(AppRunner.context(), "mat", "mat_t1"));

        // Stars are the score divided by 4: 10 gives 2.5, 14 gives 3.5 and 20 gives 5.
        assertEquals(0f, AndroidUtils.retrieveStarForScore(0), 0f);
        assertEquals(2.5f, AndroidUtils.retrieveStarForScore(10), 0f);
        assertEquals(3.5f, AndroidUtils.retrieveStarForScore(14), 0f);
        assertEquals(5f, AndroidUtils.retrieveStarForScore(20), 0f);
    }
}
