/*
 * Drives the simulator tab of a freshly started MainActivity under Robolectric, with one test for
 * each job: choosing a profile, typing first-round marks, picking options, and reading the result
 * with its retakes. Each test taps views of whatever fragment AppRunner reports as the centre
 * screen and reads any dialog through ShadowAlertDialog. It then checks both what the screen lists
 * and what was stored in the bac_test_mark table of tes_simulator.db. The list helpers read only
 * the laid-out children of the ListView on screen, so the tall screen qualifier in the config
 * gives every row room to be a child.
 */
package com.selderex.mobibac2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.SimulatorTools;
import com.selderex.mobibac2.simulator.SimulatorBilanFragment;
import com.selderex.mobibac2.simulator.SimulatorChoiceFragment;
import com.selderex.mobibac2.simulator.SimulatorMarksFragment;
import com.selderex.mobibac2.simulator.SimulatorOptionsMarksFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The simulator tab on the sample simulator database (serie 1 ES, specialty 1 Mathématiques), one test a job:
 * profile, marks, options, result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class SimulatorJobsTest {

    /**
     * The activity started anew for each test; every helper finds its views through this
     * activity's centre fragment.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The process is reset before each start, so a test doesn't see a profile or mark rows
        // saved by an earlier one. Opt-ins are skipped before the start is requested.
        AppRunner.resetProcess();
        AppRunner.skipOptins();
        main = AppRunner.start().get();
    }

    @Test
    public void profileChoiceRefusesIncompleteAsksBeforeChangeAndCreatesTheMarkRows() throws Exception {
        // With nothing saved, opening the tab shows the profile choice screen.
        AppRunner.tap(main.findViewById(R.id.btn_simulator));
        assertTrue(AppRunner.center(main) instanceof SimulatorChoiceFragment);

        // Next with neither a series nor a specialty chosen names both missing choices in one
        // message. The reset clears the latest dialog, so later checks see only dialogs shown
        // after this point.
        tap(R.id.btn_simulator_next);
        String refusal = message();
        assertTrue(refusal.contains("Vous devez choisir une série") && refusal.contains("Vous devez choisir une spécialité"));
        ShadowAlertDialog.reset();

        // Tapping an item opens its select list in the centre. choose taps an entry and comes back
        // to the profile screen, whose items then show the current choice.
        tap(R.id.simulator_choice_serie);
        assertEquals(Arrays.asList("ES", "L"), labels());
        choose("ES");
        tap(R.id.simulator_choice_specialty);
        assertEquals(Arrays.asList("Mathématiques", "Sciences sociales et politiques"), labels());
        choose("Mathématiques");
        assertEquals("ES", currentChoice(R.id.simulator_choice_serie));
        assertEquals("Mathématiques", currentChoice(R.id.simulator_choice_specialty));

        // OIB and the section box are ticked with no language picked for either, so Next refuses
        // again. This time it names only those two sections, not the series already chosen, and
        // the EPS complement needs nothing more.
        tap(R.id.simulator_choice_oib);
        tap(R.id.simulator_choice_eps_complement);
        tap(R.id.simulator_choice_section_euro_orient);
        tap(R.id.btn_simulator_next);
        refusal = message();
        assertTrue(refusal.contains("section OIB") && refusal.contains("section européenne"));
        assertFalse(refusal.contains("série"));
        ShadowAlertDialog.reset();

        // With a language picked for each ticked box, Next goes through and creates the
        // first-round mark rows.
        tap(R.id.simulator_oib_chinese);
        tap(R.id.simulator_euro_orient_lv1);
        tap(R.id.btn_simulator_next);
        assertTrue(AppRunner.center(main) instanceof SimulatorMarksFragment);
        // OIB in Chinese: the two OIB language tests and OIB maths replace LV1 and the specialty maths
        assertEquals("[1, 2, 3, 4, 5, 6, 8, 10, 11, 17, 18, 19, 21, 22]", testIds());

        // The 12 typed in the first row is stored as test 1's mark when Next leaves the page,
        // which is why marks(1) reads 12 further down.
        mark(0, "12");
        tap(R.id.btn_simulator_next);
        // the same profile again: no question, the marks stay
        tap(R.id.btn_simulator_change_choices);
        tap(R.id.btn_simulator_next);
        assertTrue(AppRunner.center(main) instanceof SimulatorMarksFragment);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[12]", marks(1));

        // a changed profile asks first; cancel keeps the saved profile and its marks
        tap(R.id.btn_simulator_change_choices);
        // Unticking OIB changes the profile, so Next asks first. The negative answer keeps the
        // saved profile and its rows.
        tap(R.id.simulator_choice_oib);
        tap(R.id.btn_simulator_next);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppRunner.center(main) instanceof SimulatorMarksFragment);
        assertEquals("[12]", marks(1));
        // OIB is still ticked on reopening, so cancelling also kept the saved choices. Confirming
        // rebuilds the rows: tests 9 and 12 take back the place of the OIB tests, and test 1
        // starts again at 0.
        tap(R.id.btn_simulator_change_choices);
        assertTrue(((CheckBox) view(R.id.simulator_choice_oib)).isChecked());
        tap(R.id.simulator_choice_oib);
        tap(R.id.btn_simulator_next);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRunner.center(main) instanceof SimulatorMarksFragment);
        assertEquals("[1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 17, 22]", testIds());
        assertEquals("[0]", marks(1));
    }

    @Test
    public void selectListsComeBackFromTheirParcelledArguments() throws Exception {
        // The series list is rebuilt from its parcelled arguments while it is shown, so its
        // entries must come from those arguments alone.
        AppRunner.tap(main.findViewById(R.id.btn_simulator));
        tap(R.id.simulator_choice_serie);
        restoreCenter();
        assertEquals(Arrays.asList("ES", "L"), labels());
        choose("ES");
        tap(R.id.simulator_choice_specialty);
        choose("Mathématiques");
        // The three Nexts pass both marks pages with their default zeros, which are valid, and
        // reach the options page. There the slot 1 select list is opened and restored the same
        // way.
        tap(R.id.btn_simulator_next);
        tap(R.id.btn_simulator_next);
        tap(R.id.btn_simulator_next);
        open(0);
        restoreCenter();
        assertEquals(Arrays.asList("Aucune", "Arts plastiques", "Langue vivante 3", "Latin"), labels());
    }

    @Test
    public void marksPagesShowNatureAndCoefficientRefuseOutOfRangeAndPreviousKeepsValidMarks() throws Exception {
        profile();

        // The first marks page for ES + Mathématiques has four tests of coefficient 2. Their icons
        // are written, oral, practical written and oral.
        assertEquals(Arrays.asList("Français", "Français", "Sciences", "Travaux personnels encadrés"), column(R.id.simulator_test_name));
        assertEquals(Arrays.asList("2", "2", "2", "2"), column(R.id.simulator_test_coefficient));
        assertEquals(Arrays.asList(R.drawable.picto_simulator_ecrit, R.drawable.picto_simulator_oral,
                R.drawable.picto_simulator_ecrit_pratique, R.drawable.picto_simulator_oral), icons());
        // A 21 makes Next refuse the whole page. None of its marks is stored, not even the valid
        // 12, and the page stays on screen.
        mark(0, "12");
        mark(3, "21");
        tap(R.id.btn_simulator_next);
        assertEquals("Les notes doivent être des nombres entiers compris entre 0 et 20.", message());
        assertTrue(AppRunner.center(main) instanceof SimulatorMarksFragment);
        assertEquals("[0, 0, 0, 0]", marks(1, 2, 3, 4));

        // With 20 instead, Next stores the page, putting 12 on test 1 and 20 on test 4. It then
        // shows the seven tests of the second page; LV1 has the written-and-oral icon and EPS the
        // CCF icon.
        mark(3, "20");
        tap(R.id.btn_simulator_next);
        assertEquals("[12, 0, 0, 20]", marks(1, 2, 3, 4));
        assertEquals(Arrays.asList("Mathématiques", "Sciences économiques et sociales", "Histoire-Géographie", "Philosophie",
                "Langue vivante 1", "Éducation physique et sportive", "Langue vivante 2"), column(R.id.simulator_test_name));
        assertEquals(Arrays.asList("7", "7", "5", "4", "3", "2", "2"), column(R.id.simulator_test_coefficient));
        assertEquals(R.drawable.picto_simulator_ecrit_oral, (int) icons().get(4));
        assertEquals(R.drawable.picto_simulator_ccf, (int) icons().get(5));

        // Previous still goes back with one invalid mark on the page. The valid 15 is stored on
        // test 12, while the -1 is dropped and test 8 keeps 0. The first page shows its stored
        // marks again.
        mark(0, "15");
        mark(1, "-1");
        tap(R.id.btn_simulator_previous);
        assertEquals(Arrays.asList("12", "0", "0", "20"), column(R.id.simulator_test_mark));
        assertEquals("[15, 0]", marks(12, 8));
    }

    @Test
    public void optionalTestsUpToTwoOrNoneThroughTheSelectList() throws Exception {
        // Both marks pages are passed with zeros. The options page starts with one empty slot, and
        // its Next button reads Calculer.
        profile();
        tap(R.id.btn_simulator_next);
        tap(R.id.btn_simulator_next);
        assertTrue(AppRunner.center(main) instanceof SimulatorOptionsMarksFragment);
        assertEquals(Arrays.asList("Option 1 : aucune"), column(R.id.simulator_test_name));
        assertEquals("Calculer", text(R.id.btn_simulator_next));

        // Slot 1 offers None and three options. Choosing Latin fills the row and adds an empty
        // second slot.
        open(0);
        assertEquals(Arrays.asList("Aucune", "Arts plastiques", "Langue vivante 3", "Latin"), labels());
        choose("Latin");
        assertEquals(Arrays.asList("Latin", "Option 2 : aucune"), column(R.id.simulator_test_name));
        mark(0, "16");
        // Slot 2 leaves out Latin, which is already taken by slot 1. Latin keeps its typed 16 when
        // the second row appears.
        open(1);
        assertEquals(Arrays.asList("Aucune", "Arts plastiques", "Langue vivante 3"), labels());
        choose("Arts plastiques");
        assertEquals(Arrays.asList("Latin", "Arts plastiques"), column(R.id.simulator_test_name));
        assertEquals(Arrays.asList("3", "1"), column(R.id.simulator_test_coefficient));
        assertEquals(Arrays.asList("16", "0"), column(R.id.simulator_test_mark));
        mark(1, "13");
        // Calculer stores the marks of tests 14 and 15 and reaches the result. Test 16, which was
        // offered but not chosen, has no row.
        tap(R.id.btn_simulator_next);
        assertTrue(AppRunner.center(main) instanceof SimulatorBilanFragment);
        assertEquals("[16, 13, -]", marks(14, 15, 16));

        // Going back from the result and passing the marks pages again shows both slots restored
        // from the stored rows.
        main.onBackPressed();
        AppRunner.idle();
        tap(R.id.btn_simulator_next);
        tap(R.id.btn_simulator_next);
        assertEquals(Arrays.asList("Latin", "Arts plastiques"), column(R.id.simulator_test_name));
        // none in slot 1 clears slot 2 as well
        open(0);
        // None in slot 1 removes slot 2's option as well. The rows of tests 14, 15 and 16 are all
        // gone.
        choose("Aucune");
        assertEquals(Arrays.asList("Option 1 : aucune"), column(R.id.simulator_test_name));
        assertEquals("[-, -, -]", marks(14, 15, 16));
    }

    @Test
    public void noneInPlaceOfTheSectionTestInSlotOneClearsBothOptions() throws Exception {
        // The euro/oriental section is ticked with LV1 as its language. The options page then
        // lists the section test after the empty slot 1.
        profile(R.id.simulator_choice_section_euro_orient, R.id.simulator_euro_orient_lv1);
        tap(R.id.btn_simulator_next);
        tap(R.id.btn_simulator_next);
        String section = "Langue vivante 1 (Section européenne ou de langue orientale)";
        assertEquals(Arrays.asList("Option 1 : aucune", section), column(R.id.simulator_test_name));

        // The section test can itself be chosen for slot 1, and Latin is then picked for slot 2
        // with a mark.
        open(0);
        choose(section);
        open(1);
        choose("Latin");
        mark(1, "16");
        // none in place of the section test: no row for test -1, and Latin goes with it as after any option 1
        open(0);
        // Choosing None where the section test stood brings back the first layout. Latin's row
        // goes, test 22 keeps its 0, and no row is created for test -1.
        choose("Aucune");

        assertEquals(Arrays.asList("Option 1 : aucune", section), column(R.id.simulator_test_name));
        assertEquals("[-, 0]", marks(14, 22));
        assertEquals("[]", query("SELECT TestMarkId FROM bac_test_mark WHERE TestId = ?", "-1"));
        tap(R.id.btn_simulator_next);
        // Every stored mark is still 0, so the result reads 0.00. The expected text uses
        // String.format with the same pattern and default locale as the screen text it is compared
        // with.
        assertEquals(String.format("%1.2f / 20", 0.0), text(R.id.simulator_bilan_score));
    }

    @Test
    public void resultSecondRoundWithTwoRetakesThenRedo() throws Exception {
        // First page: 9, 9, 9 and 14 for the TPE bonus. Second page: 9 in all seven tests.
        // Options: Latin 16 and Arts plastiques 13.
        profile();
        type("9", "9", "9", "14");
        tap(R.id.btn_simulator_next);
        type("9", "9", "9", "9", "9", "9", "9");
        tap(R.id.btn_simulator_next);
        open(0);
        choose("Latin");
        mark(0, "16");
        open(1);
        choose("Arts plastiques");
        mark(1, "13");
        tap(R.id.btn_simulator_next);

        // (9 x 36 + (14 - 10) x 2 + (16 - 10) x 3 + (13 - 10)) / 36 = 353 / 36
        assertEquals(String.format("%1.2f / 20", 9.81), text(R.id.simulator_bilan_score));
        // 9.81 falls in the retake band, so the result offers two empty retake slots. Calculer
        // refuses until both are chosen.
        assertEquals("Second groupe d'épreuves (rattrapage)", text(R.id.simulator_bilan_mention));
        assertEquals(Arrays.asList("Rattrapage 1 : aucune épreuve", "Rattrapage 2 : aucune épreuve"), column(R.id.simulator_test_name));
        assertEquals(Arrays.asList("Recommencer", "Calculer"), Arrays.asList(text(R.id.btn_simulator_previous),
                text(R.id.btn_simulator_next)));
        tap(R.id.btn_simulator_next);
        assertEquals("Vous devez choisir deux épreuves de rattrapage.", message());

        open(0);
        // The retake list holds None followed by the eight written tests of the first round, in
        // alphabetical order. Mathématiques keeps its coefficient of 7 as a retake.
        assertEquals(Arrays.asList("Aucune", "Français", "Histoire-Géographie", "Langue vivante 1", "Langue vivante 2",
                "Mathématiques", "Philosophie", "Sciences", "Sciences économiques et sociales"), labels());
        choose("Mathématiques");
        assertEquals(Arrays.asList("Mathématiques", "Rattrapage 2 : aucune épreuve"), column(R.id.simulator_test_name));
        assertEquals("7", column(R.id.simulator_test_coefficient).get(0));
        mark(0, "14");
        open(1);
        // Slot 2 leaves out the test already chosen in slot 1.
        assertFalse(labels().contains("Mathématiques"));
        choose("Sciences économiques et sociales");
        mark(1, "12");
        // Both retakes improve on their first-round 9. The new score of 11.36 is admitted, and the
        // Next button is hidden.
        tap(R.id.btn_simulator_next);

        // 353 + (14 - 9) x 7 + (12 - 9) x 7 = 409 points over 36
        assertEquals(String.format("%1.2f / 20", 11.36), text(R.id.simulator_bilan_score));
        assertEquals("Admis", text(R.id.simulator_bilan_mention));
        assertEquals(View.GONE, view(R.id.btn_simulator_next).getVisibility());

        // Previous (Recommencer) shows the first-round result again, and the retake rows keep
        // their 14 and 12. A second Previous returns to the first marks page with its stored
        // marks.
        tap(R.id.btn_simulator_previous);
        assertEquals(String.format("%1.2f / 20", 9.81), text(R.id.simulator_bilan_score));
        assertEquals(Arrays.asList("14", "12"), column(R.id.simulator_test_mark));
        tap(R.id.btn_simulator_previous);
        assertTrue(AppRunner.center(main) instanceof SimulatorMarksFragment);
        assertEquals(Arrays.asList("9", "9", "9", "14"), column(R.id.simulator_test_mark));
    }

    /** ES + Mathématiques, with the given boxes ticked, then Next. */
    private void profile(int... ticks) {
        // Starts from the main screen's simulator button, so it is called only before the tab is
        // open. The ticks are tapped after both choices and before Next, so a box can be followed
        // by its language picker.
        AppRunner.tap(main.findViewById(R.id.btn_simulator));
        tap(R.id.simulator_choice_serie);
        choose("ES");
        tap(R.id.simulator_choice_specialty);
        choose("Mathématiques");
        for (int tick : ticks) {
            tap(tick);
        }
        tap(R.id.btn_simulator_next);
    }

    /** Shows the centre screen again with its arguments as a parcel gives them back once the process was killed. */
    private void restoreCenter() throws Exception {
        // Writing the arguments into a Parcel and reading them back gives the fragment only what
        // survives parcelling, as after the process is killed.
        Fragment shown = AppRunner.center(main);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(shown.getArguments());
        // The data position is rewound to 0 so readBundle reads from the start of what writeBundle
        // wrote.
        parcel.setDataPosition(0);
        // newInstance needs the fragment's public no-argument constructor. The class loader passed
        // to readBundle is the one used to find any Parcelable classes inside the bundle.
        Fragment again = shown.getClass().newInstance();
        again.setArguments(parcel.readBundle(getClass().getClassLoader()));
        parcel.recycle();
        // The fresh instance replaces the shown one, and idle lets the committed transaction run
        // before the checks.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.centerInnerLayout_id, again).commit();
        AppRunner.idle();
    }

    /** The texts of one view of each row of the marks list. */
    private List<String> column(int id) {
        // Only laid-out rows are children of the ListView, so a row scrolled out of view would be
        // missing from the result.
        List<String> texts = new ArrayList<String>();
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The nature icons of the marks list, as drawable resources. */
    private List<Integer> icons() {
        List<Integer> icons = new ArrayList<Integer>();
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.simulator_test_type);
            // The shadow reports the drawable resource the image was loaded from, so the icon can
            // be compared with R.drawable ids.
            icons.add(shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        return icons;
    }

    /** Types a mark in a row of the marks list. */
    private void mark(int row, String value) {
        ((EditText) list().getChildAt(row).findViewById(R.id.simulator_test_mark)).setText(value);
    }

    /** Types the marks of the page, row by row. */
    private void type(String... marks) {
        // A page with a different number of rows fails here, rather than being only partly filled.
        assertEquals(marks.length, list().getChildCount());
        for (int i = 0; i < marks.length; i++) {
            mark(i, marks[i]);
        }
    }

    /** Taps the test name of a row, which opens the select list of that slot. */
    private void open(int row) {
        // The name container is the tap target that opens the slot's select list, whether the slot
        // is empty or already filled.
        AppRunner.tap(list().getChildAt(row).findViewById(R.id.simulator_test_name_container));
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View view(int id) {
        // Looks only inside the current centre fragment, so the id must belong to the screen that
        // is showing.
        return AppRunner.center(main).getView().findViewById(id);
    }

    private void tap(int id) {
        AppRunner.tap(view(id));
    }

    private String currentChoice(int item) {
        // Each profile item holds its own current-choice TextView, which is found inside the given
        // item.
        return ((TextView) view(item).findViewById(R.id.simulator_item_current_choice)).getText().toString();
    }

    private String message() {
        // A dialog must have been shown since the last reset. With none, getLatestAlertDialog
        // gives nothing to check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    /** Answers the question about discarding the marks. */
    private void answer(int button) {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the button answers the question about changing choices and
        // not some other dialog. idle then lets the resulting screen change run, and reset clears
        // the dialog for later checks.
        assertEquals("Modification des choix", shadowOf(ask).getTitle().toString());
        ask.getButton(button).performClick();
        AppRunner.idle();
        ShadowAlertDialog.reset();
    }

    private ListView list() {
        // Takes the first ListView found in the centre screen, which is the marks list or the
        // select list depending on the screen shown.
        return AppRunner.find(AppRunner.center(main).getView(), ListView.class);
    }

    /** The entries of a select list. */
    private List<String> labels() {
        List<String> labels = new ArrayList<String>();
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.simulator_select_item_choice)).getText().toString());
        }
        return labels;
    }

    /** Taps the entry of a select list that shows the given label. */
    private void choose(String label) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView choice = (TextView) list.getChildAt(i).findViewById(R.id.simulator_select_item_choice);
            if (label.equals(choice.getText().toString())) {
                // The label's TextView itself is tapped. A missing label fails the test and lists
                // the labels that were there.
                AppRunner.tap(choice);
                return;
            }
        }
        throw new AssertionError("No entry " + label + " in " + labels());
    }

    /** The tests of the stored first-round mark rows, in TestId order. */
    private String testIds() {
        // IsRattrapage '0' selects the first-round rows; retake rows are left out.
        return query("SELECT TestId FROM bac_test_mark WHERE IsRattrapage = ? ORDER BY TestId", "0");
    }

    /** The stored first-round mark of each given test, "-" where it has no row. */
    private String marks(int... testIds) {
        List<String> marks = new ArrayList<String>();
        for (int testId : testIds) {
            String found = query("SELECT Mark FROM bac_test_mark WHERE IsRattrapage = ? AND TestId = ?", "0", String.valueOf(testId));
            // One row comes back as "[12]" and has its brackets stripped, while "[]" means no row
            // and becomes "-". Several rows for one test would show up as "a, b".
            marks.add(found.equals("[]") ? "-" : found.substring(1, found.length() - 1));
        }
        return marks.toString();
    }

    private static String query(String sql, String... args) {
        AndroidUtils utils = new AndroidUtils();
        // The database is opened and closed on every call, so each read sees what the app stored
        // last. The arguments are bound as strings.
        Cursor cursor = utils.openWritableDatabase("tes_simulator.db", AppRunner.context(), SimulatorTools.DATABASE_VERSION).rawQuery(sql, args);
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        utils.closeDatabase();
        return values.toString();
    }
}
