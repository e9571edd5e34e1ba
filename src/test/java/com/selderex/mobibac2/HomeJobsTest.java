/*
 * Runs the app from the launcher in Robolectric and checks the home list and the screens it opens:
 * subject rows with their progress and stars, the next-tests banner, lesson, methodology and
 * coaching trees, page reading with swipes, and the lexicon with its search and letter bar.
 * Progress is set up through DataMethods before the app starts, and the calendar is put into
 * PListTools' cache by reflection between the activity's create and start. The helpers below find
 * rows by their shown text, tap or swipe through the real view calls, and read the HTML the web
 * view last loaded, so the checks go through the same paths as a user.
 */
package com.selderex.mobibac2;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selderex.mobibac2.data.ContentProgress;
import com.selderex.mobibac2.data.UsersTest;
import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.PListTools;
import com.selderex.mobibac2.helper.SessionSave;
import com.selderex.mobibac2.imcdoc.ImcdocFragment;
import com.selderex.mobibac2.lexicon.LexiconFragment;
import com.selderex.mobibac2.model.TestDate;
import com.selderex.mobibac2.test.JavaScriptInterface;
import com.selderex.mobibac2.view.SwipingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen and the subject content jobs, run as a user reaches them from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * One day in milliseconds, used to place calendar dates relative to now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void setUp() throws Exception {
        // Gives each test a fresh process state, with the opt-in screens already passed, so that
        // the progress set up below is the only progress.
        AppRunner.resetProcess();
        AppRunner.skipOptins();
    }

    @Test
    public void homeListsSubjectsWithProgressAndOpensTheirContents() throws Exception {
        // Marks the first page of the first lesson as seen before the app starts, so the home
        // screen reads it on its first load.
        seen("mat", "mat_c1", "1", "page");
        DataMethods.getInstance(AppRunner.context())
                .setCurrentUsersTest(new UsersTest(null, new Date(), "mat", "mat_t1", "q1", 2, 16, 20));
        MainActivity main = AppRunner.start().get();
        ListView subjects = AppRunner.find(AppRunner.center(main).getView(), ListView.class);
        View maths = subjects.getChildAt(0);

        assertEquals(Arrays.asList("M", "Mathématiques"), texts(maths.findViewById(R.id.row_subject)));
        // 1 seen of 18 contents: 5 lessons, 3 sounds, 4 lexicon entries, 4 test questions, 2 methods
        assertEquals(5, ((ProgressBar) maths.findViewById(R.id.subject_header_progress)).getProgress());
        assertEquals("Philosophie", ((TextView) subjects.getChildAt(1).findViewById(R.id.subject_header_text)).getText());
        // A subject's content tabs stay hidden until its header is tapped.
        assertEquals(View.GONE, maths.findViewById(R.id.row_contents).getVisibility());

        AppRunner.tap(maths);

        ViewGroup contents = (ViewGroup) maths.findViewById(R.id.row_contents);
        assertEquals(View.VISIBLE, contents.getVisibility());
        assertEquals(Arrays.asList("Cours", "Podcasts", "Concepts clés", "Tests", "Méthodologie"), texts(contents));
        // The lesson tab counts one seen page of five lessons, giving 20.
        assertEquals(20, ((ProgressBar) contents.getChildAt(0).findViewById(R.id.subject_item_progress)).getProgress());
        RatingBar stars = (RatingBar) contents.getChildAt(3).findViewById(R.id.subject_item_stars);
        assertEquals(View.VISIBLE, stars.getVisibility());
        // The stored 16/20 at a quarter star per point shows 4 stars on the tests tab.
        assertEquals(4f, stars.getRating(), 0f);
        // Expanding maths makes subject 0 the current one in the session.
        assertEquals(0, SessionSave.getInstance().getCurrentSubject());

        // The third row of the list carries the link that opens the web address from the rbac_uri
        // string in a browser.
        AppRunner.tap(subjects.getChildAt(2).findViewById(R.id.rbac_link_container));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(main.getString(R.string.rbac_uri)), browser.getData());

        // the row of maths, handed back by the scrolling list for philosophy, shows and opens philosophy's tabs
        ViewGroup philo = (ViewGroup) subjects.getAdapter().getView(1, maths, subjects).findViewById(R.id.row_contents);
        // Philosophy has no seen content, so its first tab shows 0 even though the reused row
        // showed 20 for maths.
        assertEquals(0, ((ProgressBar) philo.getChildAt(0).findViewById(R.id.subject_item_progress)).getProgress());
        AppRunner.tap(philo.getChildAt(0));
        // Tapping the reused tab opens philosophy's content, which proves the click target was
        // rebound too.
        assertEquals("phi", AppRunner.center(main).getArguments().getString("subjectId"));
    }

    @Test
    public void nextTestBannerAppearsAfterItsDelayAndHidesAfterItsDuration() throws Exception {
        List<TestDate> calendar = new ArrayList<TestDate>();
        long now = System.currentTimeMillis();
        // Places one date nine days ahead, two dates two days ahead and one in the past.
        calendar.add(testDate("Histoire", now + 9 * DAY));
        calendar.add(testDate("Mathématiques", now + 2 * DAY));
        calendar.add(testDate("Anglais", now - DAY));
        calendar.add(testDate("Philosophie", now + 2 * DAY));
        MainActivity main = startWithCalendar(calendar);
        View banner = main.findViewById(R.id.popup_header);

        // The banner starts hidden and shows only once three seconds of main-looper time have
        // passed.
        assertEquals(View.GONE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Only the two subjects two days away are listed, in calendar order and joined by the
        // system line separator; the past date and the one nine days off are left out.
        assertEquals(main.getString(R.string.next_tests, "Mathématiques" + System.getProperty("line.separator")
                + "Philosophie"), ((TextView) main.findViewById(R.id.popup_title)).getText().toString());
        // Five more seconds, eight in all, hide the banner again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void lessonAndMethodologyTreesShowSectionsDurationsAndTicks() throws Exception {
        // Only the first lesson page is seen, so only its row is ticked below.
        seen("mat", "mat_c1", "1", "page");
        MainActivity main = AppRunner.start().get();

        ListView tree = openTab(main, 0, "Cours");

        assertTrue(AppRunner.center(main) instanceof ImctreeFragment);
        assertEquals("Cours", ((TextView) main.findViewById(R.id.page_title)).getText().toString());
        // The tree lists chapter headings, then each section title followed by its duration in
        // minutes and seconds.
        assertEquals(Arrays.asList("Chapitre 1 : les suites", "Définition d'une suite", "2'00\"", "Suites arithmétiques",
                "1'30\"", "Suites géométriques", "1'30\"", "Chapitre 2 : les fonctions", "Limites de fonctions", "2'00\"",
                "Dérivation", "2'00\""), texts(tree));
        assertTrue(ticked(row(tree, "Définition d'une suite")));
        assertFalse(ticked(row(tree, "Suites arithmétiques")));

        main.onBackPressed();
        // Lets the return to the home list finish before the next tab is looked up in it.
        AppRunner.idle();
        tree = openTab(main, 0, "Méthodologie");

        assertEquals("Méthodologie", ((TextView) main.findViewById(R.id.page_title)).getText().toString());
        assertEquals(Arrays.asList("Méthodes", "Rédiger une démonstration", "2'30\"", "Lire un énoncé", "1'30\""), texts(tree));
    }

    @Test
    public void readingAPageShowsItsBodySwipesAndCountsItOnce() throws Exception {
        MainActivity main = AppRunner.start().get();
        ListView tree = openTab(main, 0, "Cours");

        tapRow(tree, "Définition d'une suite");

        assertTrue(AppRunner.center(main) instanceof ImcdocFragment);
        // The title above a page is its chapter, not the section that was tapped.
        assertEquals("Chapitre 1 : les suites", ((TextView) main.findViewById(R.id.page_title)).getText().toString());
        String page = page(main);
        // Lexicon words in the body become links that call goToLexicon with the entry id.
        assertTrue(page.contains("<p>Une <span class=\"aLinkDoc\"><a class=\"idocLinkLex\" href=\"javascript:goToLexicon('lex_suite')\""
                + " target=\"_BLANK\">suite</a></span> numérique"));
        assertTrue(page.contains("réel noté u<sub>n</sub>.</p><p>Une suite se définit"));
        // Opening the page records it as seen at once, which keeps lesson progress at 1 of 5.
        assertTrue(DataMethods.getInstance(main).existContentProgressByImcdocIdAndContentId("mat", "mat_c1", "1"));
        assertEquals(20, AllProgress.getInstance().getProgressForSubjectContent(main, "mat", 0));

        // A leftward drag past the edge moves to the next section and counts it, 2 of 5 giving 40.
        swipe(main, 300, 20);
        assertTrue(page(main).contains("<h2>Suites arithmétiques</h2>"));
        assertEquals(40, AllProgress.getInstance().getProgressForSubjectContent(main, "mat", 0));

        // A rightward drag goes back one section; that page is already counted, so progress stays
        // 40.
        swipe(main, 20, 300);
        assertTrue(page(main).contains("<h2>Définition d'une suite</h2>"));
        assertEquals(40, AllProgress.getInstance().getProgressForSubjectContent(main, "mat", 0));

        main.onBackPressed();
        AppRunner.idle();
        tree = AppRunner.find(AppRunner.center(main).getView(), ListView.class);
        // The tree shown after going back is rebuilt and ticks the section that was reached by
        // swiping.
        assertTrue(ticked(row(tree, "Suites arithmétiques")));
    }

    @Test
    public void coachingTabShowsItsTreeAndAwardsEachSectionTrophy() throws Exception {
        MainActivity main = AppRunner.start().get();

        AppRunner.tap(main.findViewById(R.id.btn_health));

        ListView tree = AppRunner.find(AppRunner.center(main).getView(), ListView.class);
        // The coaching tree is opened from its own button, not from a subject row.
        assertEquals(Constants.HEALTH_VIEW_ID, SessionSave.getInstance().getCurrentViewId());
        assertEquals("Santé", ((TextView) main.findViewById(R.id.page_title)).getText().toString());
        assertEquals(Arrays.asList("Sommeil", "Bien dormir avant l'examen", "1'00\"", "La sieste", "0'45\"",
                "Alimentation", "Bien manger pendant les révisions", "1'00\""), texts(tree));

        tapRow(tree, "Bien manger pendant les révisions");

        // Coaching pages take their section heading as the title.
        assertEquals("Alimentation", ((TextView) main.findViewById(R.id.page_title)).getText().toString());
        assertTrue(page(main).contains("<h2>Bien manger pendant les révisions</h2>"));
        // Coaching progress is stored under "coaching" rather than a subject id.
        assertTrue(DataMethods.getInstance(main).existContentProgressByImcdocIdAndContentId("coaching", "coach_3", "1"));
        // Reading the only page of the Alimentation section turns unlocked(12) true, while 13
        // stays false until both Sommeil pages have been read.
        assertTrue(AppRunner.unlocked(12));
        assertFalse(AppRunner.unlocked(13));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Swiping back from the first Alimentation page crosses into the previous section and
        // opens its last page.
        swipe(main, 20, 300);
        assertTrue(page(main).contains("<h2>La sieste</h2>"));
        assertFalse(AppRunner.unlocked(13));
        swipe(main, 20, 300);
        assertTrue(page(main).contains("<h2>Bien dormir avant l'examen</h2>"));
        // Reading the second Sommeil page completes that section, and only then is 13 unlocked.
        assertTrue(AppRunner.unlocked(13));
    }

    @Test
    public void lexiconListsEntriesByLetterFiltersAndLinksBackToThePreviousWord() throws Exception {
        MainActivity main = AppRunner.start().get();
        ListView list = openTab(main, 0, "Concepts clés");
        View letters = main.findViewById(R.id.sideIndex);

        assertTrue(AppRunner.center(main) instanceof LexiconFragment);
        // Entries are grouped under the letter headings, which take list positions of their own.
        assertEquals(Arrays.asList("D", "dérivée", "L", "limite", "logarithme", "S", "suite"), texts(list));
        assertEquals(Arrays.asList("D", "L", "S"), texts(letters));

        EditText search = (EditText) main.findViewById(R.id.filterText);
        // Upper-case input still finds "limite", so the search ignores case.
        search.setText("LIM");
        waitForFilter();
        assertEquals(Arrays.asList("L", "limite"), texts(list));
        // The letter bar is hidden while a filter is applied and comes back once the search is
        // cancelled.
        assertEquals(View.GONE, letters.getVisibility());
        AppRunner.tap(main.findViewById(R.id.cancel_search));
        waitForFilter();
        assertEquals(7, list.getCount());
        assertEquals(View.VISIBLE, letters.getVisibility());

        // A touch halfway down a bar of three letters falls on the middle letter L, which selects
        // its heading at position 2.
        letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letters.getHeight() / 2, 0));
        AppRunner.idle();
        assertEquals(2, list.getSelectedItemPosition());

        tapRow(list, "dérivée");
        assertEquals("Concepts clés", ((TextView) main.findViewById(R.id.page_title)).getText().toString());
        assertTrue(page(main).contains("href=\"javascript:goToLexicon('lex_limite')\""));
        // The first entry opened has no earlier word, so its page carries no back link.
        assertFalse(page(main).contains("goToPreviousLexicon"));

        // Calls the bridge as the page link would, so the next page is built by the app and not by
        // the script.
        bridge(main).goToLexicon("lex_limite");
        AppRunner.idle();
        assertTrue(page(main).contains("<h2>limite</h2>"));
        assertTrue(page(main).endsWith("href=\"javascript:goToPreviousLexicon('lex_derivee')\" target=\"_BLANK\">Mot précédent"
                + "</strong></a></span></div></body></html>"));

        bridge(main).goToLexicon("lex_suite");
        AppRunner.idle();
        // Each new entry links back to the entry it was reached from.
        assertTrue(page(main).contains("goToPreviousLexicon('lex_limite')"));

        bridge(main).goToPreviousLexicon("lex_limite");
        AppRunner.idle();
        assertTrue(page(main).contains("<h2>limite</h2>"));
        // Going back to limite shows its own earlier word, dérivée, again rather than suite.
        assertTrue(page(main).contains("goToPreviousLexicon('lex_derivee')"));
        // Three distinct entries were opened of the four, giving 75; opening limite a second time
        // does not count twice.
        assertEquals(75, AllProgress.getInstance().getProgressForSubjectContent(main, "mat", 2));
    }

    @Test
    public void lexiconWithoutEntriesShowsAnEmptyListWhoseLetterBarDoesNothing() throws Exception {
        SQLiteDatabase maths = new AndroidUtils().openWritableDatabase("tes_maths_mobibac.db", AppRunner.context(), 3);
        // Removes every lexicon row from the maths database before the app starts, so the lexicon
        // has nothing to list.
        maths.execSQL("DELETE FROM imcdoc WHERE Type = 'lexicon'");
        maths.close();
        MainActivity main = AppRunner.start().get();
        ListView list = openTab(main, 0, "Concepts clés");
        View letters = main.findViewById(R.id.sideIndex);

        // A touch on the empty letter bar must leave the lexicon shown, with an empty list.
        letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letters.getHeight() / 2, 0));
        AppRunner.idle();
        assertTrue(AppRunner.center(main) instanceof LexiconFragment);
        assertEquals(0, list.getCount());
    }

    // ---------------------------------------------------------------------------------------------

    private static void seen(String subjectId, String imcdocId, String contentId, String type) {
        // Writes a seen record straight to the store, as opening the page would.
        DataMethods.getInstance(AppRunner.context())
                .addContentProgress(new ContentProgress(null, new Date(), subjectId, imcdocId, contentId, type));
    }

    private static TestDate testDate(String subject, long time) {
        TestDate date = new TestDate();
        date.setSubject(subject);
        date.setDate(new Date(time));
        return date;
    }

    /** Starts the app with the given calendar in PListTools' cache, where the home screen will read it. */
    static MainActivity startWithCalendar(List<TestDate> calendar) throws Exception {
        // Runs the splash screen first and uses the intent it starts, so MainActivity receives the
        // same extras as after a launch.
        Intent next = AppRunner.runSplash(Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get());
        // Only create runs here, so that PListTools can be reached through the activity's context
        // before the home screen reads the calendar in the later lifecycle steps.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).create();
        Field testDates = PListTools.class.getDeclaredField("testDates");
        testDates.setAccessible(true);
        // Replaces the cached calendar held in the private field, so the banner uses these dates
        // instead of the bundled ones.
        testDates.set(PListTools.getInstance(controller.get()), calendar);
        controller.start().postCreate(null).resume().visible();
        AppRunner.idle();
        return controller.get();
    }

    /** Expands the subject at this position if needed and taps its content tab; returns the list shown. */
    private static ListView openTab(MainActivity main, int subject, String title) {
        ListView subjects = AppRunner.find(AppRunner.center(main).getView(), ListView.class);
        View header = subjects.getChildAt(subject);
        // A tap is made only while the contents are hidden, because the subject may already have
        // been expanded by an earlier call.
        if (header.findViewById(R.id.row_contents).getVisibility() != View.VISIBLE) {
            AppRunner.tap(header);
        }
        AppRunner.tap(row((ViewGroup) header.findViewById(R.id.row_contents), title));
        // The list is taken from the fragment now in the centre, not from the home screen.
        return AppRunner.find(AppRunner.center(main).getView(), ListView.class);
    }

    /** The texts of the shown text views under root, in screen order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        // Hidden views and everything under them give no text, so collapsed rows add nothing;
        // empty text views are skipped as well.
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The child of the list or layout that shows this text. */
    private static View row(ViewGroup parent, String text) {
        // The first child whose text anywhere below it contains the exact string is returned.
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (texts(parent.getChildAt(i)).contains(text)) {
                return parent.getChildAt(i);
            }
        }
        // The message lists the texts found, so a missing row shows what was on screen.
        throw new AssertionError("No row " + text + " in " + texts(parent));
    }

    private static void tapRow(ListView list, String text) {
        View row = row(list, text);
        // Clicks through the list with the row's own position and id, so the fragment's item
        // listener runs as it would on a real tap.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppRunner.idle();
    }

    private static boolean ticked(View row) {
        ImageView check = (ImageView) row.findViewById(R.id.imctree_item_check_icon);
        // A row is ticked when its check icon was created from the dark blue check drawable.
        return shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.picto_darkblue_check;
    }

    private static SwipingWebView webView(MainActivity main) {
        return AppRunner.find(AppRunner.center(main).getView(), SwipingWebView.class);
    }

    private static String page(MainActivity main) {
        // The page is the HTML last passed to loadDataWithBaseURL, read back from the Robolectric
        // shadow.
        return shadowOf((WebView) webView(main)).getLastLoadDataWithBaseURL().data;
    }

    /** A drag across the page that the web view reports as pushing past its edge. */
    private static void swipe(MainActivity main, float fromX, float toX) {
        SwipingWebView view = webView(main);
        // A touch down at fromX, an overscroll reported as clamped horizontally, then a touch up
        // 300 ms later at toX; from 300 to 20 goes to the next page and from 20 to 300 to the
        // previous one.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.onOverScrolled(0, 0, true, false);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, toX, 100, 0));
        AppRunner.idle();
    }

    /** The page's "Android" bridge, which imcdoc.js calls from the lexicon links. */
    private static JavaScriptInterface bridge(MainActivity main) {
        // Fetches the object the web view holds under the name "Android", so tests can call the
        // lexicon links directly.
        return (JavaScriptInterface) shadowOf((WebView) webView(main)).getJavascriptInterface("Android");
    }

    /** The search runs on the filter thread and publishes on the main looper. */
    static void waitForFilter() throws InterruptedException {
        // Ten rounds of a 20 ms sleep give the filter thread real time to work, and each round
        // then runs up to 100 ms of main-looper work so the published result reaches the list.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
