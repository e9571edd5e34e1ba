/*
 * Checks the rules behind the simulator's result directly on SimulatorTools and the bac_test_mark
 * table, going through a screen only to read mentions. setUp puts the profile into the
 * SimulatorSettings instance, and each test then calls profile() to save it and build the mark
 * rows. Marks are written with plain SQL updates, and results come back from calculateBacScore or
 * from the result fragment's mention text. Every helper opens its own database handle and closes
 * it before returning.
 */
package com.selderex.mobibac2;

import android.database.Cursor;
import android.widget.TextView;

import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.SimulatorTools;
import com.selderex.mobibac2.model.SimulatorSettings;
import com.selderex.mobibac2.model.SimulatorTestMark;
import com.selderex.mobibac2.simulator.GenericSimulatorFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the simulator's result rests on, on the sample database with the profile ES + Mathématiques, whose
 * plain tests weigh 36: Français written 2 and oral 2, Sciences 2, Philosophie 4, Histoire-Géographie 5,
 * Mathématiques (specialty) 7, SES 7, LV1 3, LV2 2, EPS 2. TPE (coefficient 2) is a bonus; Latin (3) and
 * Arts plastiques (2) are options.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulatorRulesTest {

    /**
     * TestIds in the sample database of the tests named in the class comment; 22 is the LV1
     * section test.
     */
    private static final int TPE = 4, PHILO = 5, SES = 8, LV1 = 9, MATHS = 12, LATIN = 14, ARTS = 15, SECTION = 22;

    private SimulatorSettings settings;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetProcess();
        // Series 1 and specialty 1 are the ES + Mathématiques profile every test starts from.
        settings = SimulatorSettings.getInstance();
        settings.setSerieId(1);
        settings.setSpecialtyId(1);
    }

    @Test
    public void averageWeighsPlainTestsAndAddsOnlyBonusAndOptionPointsAboveTen() {
        profile();
        setAll(10);
        set(TPE, 8);
        // All marks at 10 give 360 points over 36; a TPE of 8 takes nothing off that.
        assertEquals(10.0, score(false), 1e-9);          // a bonus under 10 takes nothing away

        set(SES, 16);
        set(TPE, 14);
        // SES at 16 adds 6 × 7 to the 360, and a TPE of 14 adds 4 × 2 as a bonus, giving 410 / 36.
        assertEquals((360 + 6 * 7 + 4 * 2) / 36.0, score(false), 1e-9);

        option(0, LATIN, 16);
        option(1, ARTS, 13);
        // option 1 counts with its coefficient, option 2 without
        assertEquals((410 + 6 * 3 + 3) / 36.0, score(false), 1e-9);

        set(LATIN, 7);
        // Latin at 7 is below 10 and adds nothing, so only Arts' 3 points stay on top of 410.
        assertEquals((410 + 3) / 36.0, score(false), 1e-9);
    }

    @Test
    public void retakesCountOnlyOnceBothAreChosenAndOnlyWhatTheyImprove() {
        // The EPS complement is set before profile() saves it, which raises the plain weight from
        // 36 to 38.
        settings.setEPSComplement(true);
        profile();
        setAll(9);
        // written tests of the first round, by name: no oral (French oral, TPE), no CCF (EPS and its complement)
        SimulatorTools tools = tools();
        assertEquals("[1, 6, 9, 10, 12, 5, 3, 8]", tools.getRattrapageTests().keySet().toString());
        tools.closeDatabase();

        // A single retake leaves the after-retake score at 9.0.
        retake(0, MATHS, 14);
        assertEquals(9.0, score(true), 1e-9);            // one retake alone changes nothing
        // Philosophie's 5 is under its first-round 9 and adds nothing; Maths adds 5 × 7.
        // score(false) ignores the retake rows.
        retake(1, PHILO, 5);
        // 38 with the EPS complement; the better retake adds (14 - 9) x 7, the worse one nothing
        assertEquals((9 * 38 + 5 * 7) / 38.0, score(true), 1e-9);
        assertEquals(9.0, score(false), 1e-9);
    }

    @Test
    public void mentionBandsOnTheResultScreen() throws Exception {
        AppRunner.skipOptins();
        // The mention is read from the result screen, so this test needs a started activity.
        MainActivity main = AppRunner.start().get();
        // Section and LV1 section are set before profile() so that test 22 gets a row.
        settings.setSectionEuroOrient(true);
        settings.setLV1EuroOrient(true);
        profile();

        // Through level, the average equals the given mark. 7 is refused, 8 gives the retake band,
        // 10 is admitted, and 12, 14 and 16 give the three honours.
        level(7);
        assertEquals("Refusé", mention(main, false));
        level(8);
        assertEquals("Second groupe d'épreuves (rattrapage)", mention(main, false));
        level(10);
        assertEquals("Admis", mention(main, false));
        level(12);
        assertEquals("Admis, mention Assez bien", mention(main, false));
        level(14);
        assertEquals("Admis, mention Bien", mention(main, false));
        level(16);
        assertEquals("Admis, mention Très bien", mention(main, false));

        // the section mention needs 12 in LV1 and 10 in the section test
        level(12);
        set(SECTION, 10);
        assertEquals("Admis, mention Assez bien, mention section européenne ou de langue orientale", mention(main, false));
        set(LV1, 11);
        assertEquals("Admis", mention(main, false));    // (12 x 36 - 3) / 36 = 11.92

        // after the second round: admitted from 10, with no honours; refused below
        level(16);
        set(SECTION, 10);
        assertEquals("Admis", mention(main, true));
        level(9);
        assertEquals("Refusé", mention(main, true));
    }

    @Test
    public void sectionGetsTheTestOfItsOwnLanguageOnly() {
        // beside the sample's LV1 section test (22), an LV2 one
        update("INSERT INTO bac_subject (SubjectId, Name) VALUES (?, ?)", 18, SimulatorTools.SIMULATOR_SUBJECT_EUROORIENT_LV2);
        update("INSERT INTO bac_test (TestId, SerieId, SubjectId, Name, Nature, Coefficient, IsOption, IsSectionEuroOrient) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", 31, 1, 18, SimulatorTools.SIMULATOR_SUBJECT_EUROORIENT_LV2, "Orale", 1, "1", "1");
        settings.setSectionEuroOrient(true);
        settings.setLV1EuroOrient(true);
        profile();
        assertEquals("[22]", sectionRows());
        // Calling profile() again after the change rebuilds the rows, so only test 31 is left.
        settings.setLV1EuroOrient(false);
        profile();
        assertEquals("[31]", sectionRows());
    }

    @Test
    public void marksAreWholeNumbersFromZeroToTwenty() {
        // 0 and 20 are the bounds. Over 20, negative, decimal, empty or null input is refused.
        assertTrue(valid("0") && valid("20"));
        assertFalse(valid("21") || valid("-1") || valid("12.5") || valid("") || valid(null));
        // A refused input leaves the mark already held, 11, as it was.
        SimulatorTestMark kept = new SimulatorTestMark();
        kept.setMark(11);
        kept.setMarkInputValue("25");
        GenericSimulatorFragment.validateMark(kept);
        assertEquals(11, kept.getMark());
    }

    /** Every plain test at the given mark; the bonus at 10 and the section test at 9 count for nothing. */
    private static void level(int mark) {
        // Every first-round row, options included, gets the mark. TPE 10 and section 9 then make
        // the bonus and section add nothing.
        setAll(mark);
        set(TPE, 10);
        set(SECTION, 9);
    }

    private static String mention(MainActivity main, boolean afterRetakes) {
        // Opens the result fragment directly with the afterRetakes flag. idle runs the transaction
        // before the mention is read.
        AndroidUtils.launchSimulatorBilanFragment(main.getSupportFragmentManager(), afterRetakes, false);
        AppRunner.idle();
        return ((TextView) AppRunner.center(main).getView().findViewById(R.id.simulator_bilan_mention)).getText().toString();
    }

    private static boolean valid(String input) {
        SimulatorTestMark mark = new SimulatorTestMark();
        // Only the typed input is set; validateMark decides from it alone.
        mark.setMarkInputValue(input);
        return GenericSimulatorFragment.validateMark(mark);
    }

    /** Saves the profile and creates its mark rows, as the profile screen's Next does on first use. */
    private void profile() {
        // Settings are saved before the rows are built, so the rows follow the profile just set.
        settings.saveSettingsInPreferences(AppRunner.context());
        SimulatorTools tools = tools();
        tools.initBacTestMarks();
        tools.closeDatabase();
    }

    private static SimulatorTools tools() {
        return new SimulatorTools(AppRunner.context());
    }

    private double score(boolean afterRetakes) {
        SimulatorTools tools = tools();
        double score = tools.calculateBacScore(afterRetakes);
        tools.closeDatabase();
        return score;
    }

    private void option(int slot, int testId, int mark) {
        SimulatorTools tools = tools();
        // The slot's row is created first, and the mark is then written on it as a first-round
        // mark.
        tools.changeOptionTestMarks(slot, testId);
        tools.closeDatabase();
        set(testId, mark);
    }

    private void retake(int slot, int testId, int mark) {
        SimulatorTools tools = tools();
        tools.changeRattrapageTestMarks(slot, testId);
        tools.closeDatabase();
        // The mark is written on the retake row only (IsRattrapage 1), so the first-round mark
        // stays as it was.
        update("UPDATE bac_test_mark SET Mark = ? WHERE TestId = ? AND IsRattrapage = ?", mark, testId, "1");
    }

    /** Every first-round mark, bonus, options and section test included. */
    private static void setAll(int mark) {
        // IsRattrapage '0' limits the update to first-round rows, leaving any retake rows alone.
        update("UPDATE bac_test_mark SET Mark = ? WHERE IsRattrapage = ?", mark, "0");
    }

    private static void set(int testId, int mark) {
        update("UPDATE bac_test_mark SET Mark = ? WHERE TestId = ? AND IsRattrapage = ?", mark, testId, "0");
    }

    /** The tests of the stored section mark rows. */
    private static String sectionRows() {
        AndroidUtils utils = new AndroidUtils();
        // Joins each mark row to its test and keeps the rows whose test is flagged as a section
        // test, from both rounds.
        Cursor cursor = utils.openWritableDatabase("tes_simulator.db", AppRunner.context(), SimulatorTools.DATABASE_VERSION).rawQuery(
                "SELECT tm.TestId FROM bac_test_mark tm, bac_test t WHERE tm.TestId = t.TestId AND t.IsSectionEuroOrient = ? ORDER BY tm.TestId",
                new String[] { "1" });
        List<Integer> tests = new ArrayList<Integer>();
        while (cursor.moveToNext()) {
            tests.add(cursor.getInt(0));
        }
        cursor.close();
        utils.closeDatabase();
        return tests.toString();
    }

    private static void update(String sql, Object... args) {
        AndroidUtils utils = new AndroidUtils();
        // execSQL binds the Object arguments in order, one for each ? in the statement.
        utils.openWritableDatabase("tes_simulator.db", AppRunner.context(), SimulatorTools.DATABASE_VERSION).execSQL(sql, args);
        utils.closeDatabase();
    }
}
