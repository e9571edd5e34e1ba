/*
 * Robolectric tests that pin the behaviour the home and content screens depend on: how ImcdocTools
 * reads a tree's table of contents and rewrites lexicon link markers, how AllProgress turns stored
 * ContentProgress rows into percentages, how the lexicon is grouped and filtered through
 * LexiconAdapter, when SwipingWebView reports a page turn, and when MainActivity shows the
 * next-test banner. Every test starts from AppRunner.resetProcess and skipOptins, so the progress
 * figures count only the rows a test adds itself. The private helpers at the end build bare
 * lexicon items, list their titles, replay one drag gesture, and count views with a given id in a
 * view tree.
 */
package com.selderex.mobibac2;

import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selderex.mobibac2.data.ContentProgress;
import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.ImcdocTools;
import com.selderex.mobibac2.lexicon.LexiconAdapter;
import com.selderex.mobibac2.model.ImctreeItem;
import com.selderex.mobibac2.model.TestDate;
import com.selderex.mobibac2.view.SwipingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the home and content jobs rest on: TOC and lexicon-link parsing, progress counting,
 * the lexicon's letters and search, the page swipe and the next-test banner's window.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    /**
     * Runs before each test, so singleton state such as AllProgress and the stored progress rows
     * does not leak from one test into the next.
     */
    @Before
    public void setUp() throws Exception {
        AppRunner.resetProcess();
        AppRunner.skipOptins();
    }

    @Test
    public void tocPartsAreJoinedAndLexiconMarkersBecomeLinksOnlyToExistingEntries() {
        // Opens the maths content database; closeDatabase at the end of the test releases it.
        ImcdocTools tools = new ImcdocTools("maths", AppRunner.context(), false);

        // The collection is copied into a list below only to reach its second entry by position,
        // so its iteration order matters.
        Collection<Map<String, String>> toc = tools.getParsedToc("mat_c1");
        Map<String, String> second = new HashMap<String, String>();
        second.put("imcdocId", "mat_c1");
        second.put("contentId", "2");
        second.put("contentType", "page");
        second.put("title", "Définition d'une suite");
        // Map equality also fails on any extra key, so an entry must carry exactly these four
        // fields.
        assertEquals(second, new ArrayList<Map<String, String>>(toc).get(1));
        assertEquals(2, toc.size());
        // The "page" part built from the TOC must equal the tree's own content followed by content
        // "2", joined in that order with nothing between them.
        assertEquals(tools.loadImcdocContent("mat_c1") + tools.loadImcdocContent("mat_c1", "2", "page"),
                tools.loadImcdocContentsFromToc("mat_c1", "toc", "toc").get("page"));
        // Question ids come back in their stored order; the duration is read from the document as
        // an int.
        assertEquals(Arrays.asList("q1", "q2"), tools.loadImcdocTestQuestionIds("mat_t1"));
        assertEquals(120, tools.loadImcdocDuration("mat_c1"));

        // Each marker sits between "##" signs, with "|" separating the target id, a number, the
        // type, another number and the label, all inside a div.
        String body = "a <div>##jdocLink|lex_suite|1|lexicon|0|suites##</div> b <div>##jdocLink|lex_absent|1|lexicon|0|absent##</div>"
                + " c <div>##jdocLink|mat_c2|1|page|0|page##</div>";
        // Only the lexicon marker whose target entry exists becomes a link, and its div is
        // replaced by the span. The marker to a missing entry is reduced to its label, and the
        // page-type marker is left exactly as it was.
        assertEquals("a <span class=\"aLinkDoc\"><a class=\"idocLinkLex\" href=\"javascript:goToLexicon('lex_suite')\" target=\"_BLANK\">"
                + "suites</a></span> b absent c <div>##jdocLink|mat_c2|1|page|0|page##</div>", tools.parseJdocLinkLexicon(body));
        // The text variant keeps only the label of every lexicon marker, whether its entry exists
        // or not, and still leaves page markers untouched.
        assertEquals("a suites b absent c <div>##jdocLink|mat_c2|1|page|0|page##</div>", tools.parseJdocLinkLexiconToText(body));
        tools.closeDatabase();
    }

    @Test
    public void progressCountsSeenContentsOfEachTreeOnceAndCapsAtItsSize() {
        // Each row is subject, content id, part id and type; the coaching and phi rows check that
        // other subjects are kept apart from mat.
        Context context = AppRunner.context();
        for (String[] row : new String[][] { { "mat", "mat_c1", "1", "page" }, { "mat", "mat_c2", "1", "page" },
                { "mat", "lex_suite", "1", "page" }, { "mat", "mat_t1", "q1", "test" }, { "mat", "mat_c9", "1", "page" },
                { "phi", "phi_c1", "1", "page" }, { "coaching", "coach_1", "1", "page" } }) {
            // The null first argument leaves the row id to the storage layer.
            DataMethods.getInstance(context).addContentProgress(new ContentProgress(null, new Date(), row[0], row[1], row[2], row[3]));
        }
        AllProgress progress = AllProgress.getInstance();
        // Loads the saved rows into the singleton; the percentages below are computed from this
        // loaded state.
        progress.retrieveAllProgress(context);

        // 40 means two of the five mat lessons are counted.
        assertEquals(40, progress.getProgressForSubjectContent(context, "mat", 0));
        // Content 2 has four entries, and lex_suite is one of them: 1 of 4 gives 25.
        assertEquals(25, progress.getProgressForSubjectContent(context, "mat", 2));
        // Content 3 has four questions, and only q1 of mat_t1 is seen: 1 of 4 gives 25.
        assertEquals(25, progress.getProgressForSubjectContent(context, "mat", 3));
        // 4 seen of 5 lessons + 3 sounds + 4 entries + 4 questions + 2 methods
        assertEquals(22, progress.getProgressForSubject(context, "mat"));
        // lessons of both subjects together: 3 of 10
        assertEquals(30, progress.getProgressForContent(context, 0));
        // Three lessons counted across subjects: two from mat and phi_c1.
        assertEquals(3, progress.getNbViewedForContent(context, 0));

        // With two of five lessons seen, adding 4 is refused and returns false. Adding 3 lands
        // exactly on 5, returns true and gives 100 percent.
        assertFalse(progress.updateProgress(context, "mat", 0, 4));
        assertTrue(progress.updateProgress(context, "mat", 0, 3));
        assertEquals(100, progress.getProgressForSubjectContent(context, "mat", 0));
        // The coaching subject is not updated this way, so the call returns false.
        assertFalse(progress.updateProgress(context, "coaching", 0, 1));
        // Clearing affects only the mat lessons, which drop back to 0.
        progress.clearAllProgressForSubjectContent(context, "mat", 0);
        assertEquals(0, progress.getProgressForSubjectContent(context, "mat", 0));
    }

    @Test
    public void lexiconIsGroupedByTheIdsLetterAndSortedWhateverTheCaseAndAccents() {
        ImcdocTools tools = new ImcdocTools("maths", AppRunner.context(), false);

        // Items are passed in unsorted, with mixed case and accents, and one id has no underscore
        // after lex.
        SortedMap<String, List<ImctreeItem>> letters = tools.loadLexiconMap(Arrays.asList(item("lex_etat", "état"),
                item("lexbateau", "bateau"), item("lex_eleve", "élève"), item("lex_ecole", "Ecole")));
        // Keys come out as upper-case unaccented letters, and the map keeps them sorted.
        assertEquals(Arrays.asList("B", "E"), new ArrayList<String>(letters.keySet()));
        assertEquals("[bateau]", titles(letters.get("B")).toString());
        // Titles within a letter sort ignoring case and accents, as ecole, eleve, etat, whatever
        // order they arrived in.
        assertEquals("[Ecole, élève, état]", titles(letters.get("E")).toString());
        // Reads the lexicon ids from the maths database itself, in sorted order.
        assertEquals(Arrays.asList("lex_derivee", "lex_limite", "lex_logarithme", "lex_suite"), tools.loadLexiconImcdocIds());
        tools.closeDatabase();
    }

    @Test
    public void lexiconSearchMatchesTitlesWhateverTheirCase() throws Exception {
        Context context = AppRunner.context();
        ImcdocTools tools = new ImcdocTools("philo", context, false);
        // The adapter is built straight from a grouped map, with an empty second list.
        LexiconAdapter adapter = new LexiconAdapter(context, LayoutInflater.from(context),
                tools.loadLexiconMap(Arrays.asList(item("lex_autrui", "Autrui"), item("lex_art", "art"))), new ArrayList<String>());
        tools.closeDatabase();

        // Filtering is asynchronous, so the count is read only after waitForFilter returns.
        adapter.getFilter().filter("autrui");
        HomeJobsTest.waitForFilter();
        // Two rows for one match: the entry sits at position 1, so one row precedes it.
        assertEquals(2, adapter.getCount());
        assertEquals("Autrui", ((ImctreeItem) adapter.getItem(1)).getTitle());
        adapter.getFilter().filter("A");
        HomeJobsTest.waitForFilter();
        // "A" matches both titles, whatever their case, and they share one letter, which gives the
        // same leading row plus two entries.
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void pageTurnsOnlyForALongDragPastTheEdge() {
        final List<String> turns = new ArrayList<String>();
        // The anonymous subclass records which callback fires, so the test can check both the
        // direction and the number of turns.
        SwipingWebView view = new SwipingWebView(AppRunner.context()) {
            @Override
            public void onLeftToRightSwipe() {
                turns.add("previous");
            }

            @Override
            public void onRightToLeftSwipe() {
                turns.add("next");
            }
        };
        // the host's WebView takes no layout here: give it its width directly
        view.setRight(1000);

        // A 300-pixel drag on a 1000-pixel width is too short, even past the edge.
        drag(view, 900, 600, true);
        // A long drag that never over-scrolled the page turns nothing.
        drag(view, 900, 100, false);
        assertTrue(turns.isEmpty());
        // Right-to-left past the edge turns to the next page; the reverse drag turns to the
        // previous one.
        drag(view, 900, 100, true);
        drag(view, 100, 900, true);
        assertEquals(Arrays.asList("next", "previous"), turns);
    }

    @Test
    public void bannerIsOnlyForTheNextTestWithinFifteenDaysAndOncePerRun() throws Exception {
        long now = System.currentTimeMillis();
        TestDate far = new TestDate();
        far.setSubject("Philosophie");
        // Sixteen days ahead is outside the fifteen-day window, and the other date is already a
        // minute past, so neither date qualifies for the banner.
        far.setDate(new Date(now + 16 * 24 * 60 * 60 * 1000L));
        TestDate past = new TestDate();
        past.setSubject("Mathématiques");
        past.setDate(new Date(now - 60 * 1000L));
        MainActivity main = HomeJobsTest.startWithCalendar(new ArrayList<TestDate>(Arrays.asList(far, past)));

        // Advances the main looper four seconds so any delayed banner work has had its chance to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, main.findViewById(R.id.popup_header).getVisibility());
        assertEquals("", ((TextView) main.findViewById(R.id.popup_title)).getText().toString());

        // Launching the main fragment again must still leave exactly one banner header inside the
        // main frame.
        AndroidUtils.launchMainFragment(main.getSupportFragmentManager(), true, false, false);
        AppRunner.idle();
        assertTrue(AppRunner.center(main) instanceof MainFragment);
        assertEquals(1, count(main.findViewById(R.id.main_frame), R.id.popup_header));
    }

    // ---------------------------------------------------------------------------------------------

    private static ImctreeItem item(String id, String title) {
        // Sets only the id and title, which are the only fields the lexicon grouping and filtering
        // tests read.
        ImctreeItem item = new ImctreeItem();
        item.setImcdocId(id);
        item.setTitle(title);
        return item;
    }

    private static List<String> titles(List<ImctreeItem> items) {
        List<String> titles = new ArrayList<String>();
        for (ImctreeItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /**
     * The down event is at time 0 and the up event at 300 ms, both at y 100. The over-scroll call
     * in between, with clampedX true, is what marks the drag as past the edge.
     */
    private static void drag(SwipingWebView view, float fromX, float toX, boolean pastTheEdge) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        if (pastTheEdge) {
            view.onOverScrolled(0, 0, true, false);
        }
        view.onTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /**
     * Depth-first count that includes the root itself; only ViewGroups are searched further.
     */
    private static int count(View root, int id) {
        int found = root.getId() == id ? 1 : 0;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                found += count(((android.view.ViewGroup) root).getChildAt(i), id);
            }
        }
        return found;
    }
}
