/*
 * Robolectric tests that walk the training tab as a user would: the setup list with its three
 * choice rows and Begin's refusals, a five-minute mathematics session played item by item through
 * lesson, podcast, key concept and test, a session left right after a correction, and the result
 * screen with its trophies. The session test hooks the shadow media player so every podcast lasts
 * two seconds and keeps the created player in a field to check its release at the end. The private
 * helpers read rows of the centre fragment's first ListView and act through AppRunner.tap, so each
 * step works on whatever fragment is shown at that moment.
 */
package com.selderex.mobibac2;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.PListTools;
import com.selderex.mobibac2.test.JavaScriptInterface;
import com.selderex.mobibac2.test.TestImcWhyDialog;
import com.selderex.mobibac2.training.TrainingChoiceFragment;
import com.selderex.mobibac2.training.TrainingChoiceSelectFragment;
import com.selderex.mobibac2.training.TrainingItemFragment;
import com.selderex.mobibac2.view.TrainingProgressBar;
import com.selderex.mobibac2.view.TrainingRuler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The training jobs from the bottom bar's training tab: setup, session and result.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingJobsTest {

    /**
     * Set by the media player create listener, so the session test can check the podcast player's
     * state after the session is left.
     */
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetProcess();
        AppRunner.skipOptins();
    }

    @Test
    public void setupOffersTheChoicesAndBeginRefusesAnIncompleteOne() throws Exception {
        MainActivity main = AppRunner.start().get();
        AppRunner.tap(main.findViewById(R.id.btn_training));
        Fragment setup = AppRunner.center(main);
        assertTrue(setup instanceof TrainingChoiceFragment);
        // Row 0 is the subject, row 1 the duration and row 2 the priority; with nothing chosen
        // yet, row 0 shows its prompt.
        assertEquals("Durée", rowText(main, 1, R.id.training_item_title));
        assertEquals("Choisir une matière", rowText(main, 0, R.id.training_item_current_choice));

        AppRunner.tap(main.findViewById(R.id.btn_training_begin));
        // With no choice made, the refusal names all three: subject, duration and priority.
        String refused = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(refused, refused.contains("quelle matière") && refused.contains("combien de temps")
                && refused.contains("en priorité"));
        // Closing the dialog leaves the setup screen ready for the next tap.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Option 1 in the subject list is Philosophie.
        choose(main, 0, 1);
        assertEquals("Philosophie", rowText(main, 0, R.id.training_item_current_choice));
        AppRunner.tap(main.findViewById(R.id.btn_training_begin));
        refused = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Once the subject is set, its part leaves the message while the duration's stays.
        assertTrue(refused, !refused.contains("quelle matière") && refused.contains("combien de temps"));

        // Duration option 1, then priority option 2, which is Points faibles.
        choose(main, 1, 1);
        choose(main, 2, 2);
        assertEquals("Points faibles", rowText(main, 2, R.id.training_item_current_choice));
        AppRunner.tap(main.findViewById(R.id.btn_training_begin));
        Fragment session = AppRunner.center(main);
        assertTrue(session instanceof TrainingItemFragment);
        // The session receives subject phi with its database philo.
        assertEquals("phi", session.getArguments().getString("subjectId"));
        assertEquals("philo", session.getArguments().getString("subjectDb"));
        // Duration option 1 arrives as 2; the other tests map 1, 3 and 4 to 5, 15 and 20 minutes,
        // so this is ten minutes.
        assertEquals(2, session.getArguments().getInt("duration"));
        // Priority option 2 arrives unchanged as 2.
        assertEquals(2, session.getArguments().getInt("selectedPriority"));
    }

    @Test
    public void sessionPlaysTheBlockItemAfterItemAndEndsOnTheResult() throws Exception {
        // every podcast lasts two seconds for the host's player
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Keeps the player the session creates, so the end of the test can check that it was
        // released.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        MainActivity main = AppRunner.start().get();
        // Subject 0 with duration 1 and priority 0, launched directly as Begin would;
        // TrainingRulesTest shows this session's four items as mat_c1, mat_s1, lex_suite and
        // mat_t1.
        AndroidUtils.launchTrainingItemFragment(main.getSupportFragmentManager(),
                PListTools.getInstance(main).getSubjects().get(0), 1, 0);
        AppRunner.idle();
        TrainingItemFragment session = (TrainingItemFragment) AppRunner.center(main);
        View screen = session.getView();
        WebView web = (WebView) screen.findViewById(R.id.training_web_view);
        TextView counter = (TextView) screen.findViewById(R.id.training_progress);
        TextView title = (TextView) screen.findViewById(R.id.page_title);
        View next = screen.findViewById(R.id.btn_training_next);
        View validate = screen.findViewById(R.id.btn_training_validate);
        // Kept to check, after the session ends, that nothing keeps updating it.
        SeekBar soundBar = (SeekBar) screen.findViewById(R.id.audioplayer_seekbar);

        // 1/4: the block's lesson page, its lexicon links turned to text, saved as seen
        assertEquals("Élément 1/4", counter.getText().toString());
        assertEquals("Cours", title.getText().toString());
        // Pages are loaded as data with a base URL, so the shadow's last such call holds the HTML.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Définition d'une suite") && !page.contains("jdocLink"));
        assertTrue(DataMethods.getInstance(main).existContentProgressByImcdocIdAndContentId("mat", "mat_c1", "1"));
        // pageLoaded reports the finished load to the session's WebViewClient, since the shadow
        // web view never calls it by itself.
        pageLoaded(web);
        // the bar marks the four items, its ruler counts five minutes, the ticker moves it by a second of them
        TrainingProgressBar bar = (TrainingProgressBar) screen.findViewById(R.id.training_progress_bar);
        // There is one marker per item; the podcast's 2 matches the two-second length the media
        // info gives every podcast.
        assertEquals(Arrays.asList(120, 2, 30, 60), bar.getMarkersValues());
        assertEquals(5, ((TrainingRuler) screen.findViewById(R.id.training_progress_graduation)).getMaxGraduationValue());
        // The ticker runs on its own thread, so this polls at most 100 times 50 ms, five seconds,
        // idling the main looper each time until the bar moves.
        for (int i = 0; i < 100 && bar.getProgress() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Five minutes are 300 seconds, so each tick is expected to add max / 300: with a max of
        // 3000, steps of 10.
        assertTrue(bar.getProgress() > 0 && bar.getProgress() % (bar.getMax() / 300) == 0);
        // back asks first; continuing keeps the session
        main.onBackPressed();
        // training_cancel_continue closes the question and keeps the very same fragment instance.
        ShadowDialog.getLatestDialog().findViewById(R.id.training_cancel_continue).performClick();
        assertSame(session, AppRunner.center(main));

        // 2/4: the podcast plays in the player; when it ends it is saved as heard
        AppRunner.tap(next);
        assertEquals("Élément 2/4", counter.getText().toString());
        assertEquals("Podcasts", title.getText().toString());
        // A podcast hides the web view and shows the audio player instead.
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.audioplayer).getVisibility());
        // Starting the podcast does not mark it heard; progress is saved only once playback
        // completes.
        assertFalse(DataMethods.getInstance(main).existContentProgressByImcdocIdAndContentId("mat", "mat_s1", "1"));
        // Three seconds of main-looper time outlast the two-second podcast, so its completion
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(DataMethods.getInstance(main).existContentProgressByImcdocIdAndContentId("mat", "mat_s1", "1"));

        // 3/4: the key concept, saved as seen
        AppRunner.tap(next);
        assertEquals("Élément 3/4", counter.getText().toString());
        assertEquals("Concepts clés", title.getText().toString());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Fonction définie sur les entiers"));
        assertTrue(DataMethods.getInstance(main).existContentProgressByImcdocIdAndContentId("mat", "lex_suite", "1"));
        pageLoaded(web);

        // 4/4: the test question: Next waits for the correction, which shows the explanation
        AppRunner.tap(next);
        assertEquals("Élément 4/4", counter.getText().toString());
        assertEquals("Tests", title.getText().toString());
        // On a test item, Next stays hidden until the answer is corrected.
        assertEquals(View.GONE, next.getVisibility());
        pageLoaded(web);
        AppRunner.tap(validate);
        // Validate asks the page to check its answer by running validateTest() in the web view.
        assertEquals("javascript:validateTest()", shadowOf(web).getLastLoadedUrl());
        ((JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android")).handleScore(1, 1);
        AppRunner.idle();
        // After the correction, the explanation dialog shows and Next comes back.
        assertTrue(TestImcWhyDialog.getInstance().isDialogShowing());
        assertEquals(View.VISIBLE, next.getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.test_popup_close_button).performClick();

        // Next after the last item ends the session and shows the result screen.
        AppRunner.tap(next);
        View result = AppRunner.center(main).getView();
        // one item of each kind, the test perfect: the 5-minute perfect trophy
        assertEquals("1111", text(result, R.id.training_bilan_pages) + text(result, R.id.training_bilan_sounds)
                + text(result, R.id.training_bilan_lexicons) + text(result, R.id.training_bilan_tests));
        // Duration 1 is shown as 5'00", while the real time spent is only seconds, hence a leading
        // 0'.
        assertEquals("5'00\"", text(result, R.id.training_bilan_selected_duration));
        assertTrue(text(result, R.id.training_bilan_real_duration).startsWith("0'"));
        // One test at one out of one is shown as 20/20.
        assertEquals("20/20", text(result, R.id.training_bilan_average));
        // Trophy 9 is unlocked and trophy 8 is not, so the perfect trophy comes alone.
        assertTrue(AppRunner.unlocked(9));
        assertFalse(AppRunner.unlocked(8));
        // the session left releases its player and its seek bar is updated no more
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // The bar is moved by hand and the looper idled: the value stays 77, so no update task
        // still writes to it.
        soundBar.setProgress(77);
        AppRunner.idle();
        assertEquals(77, soundBar.getProgress());
    }

    @Test
    public void sessionLeftWithinASecondOfACorrectionOpensNoExplanationAndFreesTheScreen() throws Exception {
        MainActivity main = AppRunner.start().get();
        AndroidUtils.launchTrainingItemFragment(main.getSupportFragmentManager(),
                PListTools.getInstance(main).getSubjects().get(0), 1, 0);
        AppRunner.idle();
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.main_frame);
        // Counted with the session on screen, to show later that nothing the correction added is
        // left in the frame.
        int layers = frame.getChildCount();
        WebView web = (WebView) AppRunner.center(main).getView().findViewById(R.id.training_web_view);
        ((JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android")).handleScore(1, 1);
        // idleMainLooper runs only what is due now, so whatever the correction holds back for a
        // second is still pending when the session is left.
        ShadowLooper.idleMainLooper();

        main.onBackPressed();
        // Confirming the end of the session returns to the setup screen.
        AppRunner.tap(ShadowDialog.getLatestDialog().findViewById(R.id.training_cancel_confirm_ending));
        assertTrue(AppRunner.center(main) instanceof TrainingChoiceFragment);
        // The held-back explanation must not open once the session is gone.
        assertFalse(TestImcWhyDialog.getInstance().isDialogShowing());
        assertEquals(layers, frame.getChildCount());
    }

    @Test
    public void resultShowsTheSessionAndGivesItsTrophy() throws Exception {
        MainActivity main = AppRunner.start().get();
        // Subject phi, duration 4, priority 2 and 754 seconds spent, then 2 pages, 1 sound, 1
        // lexicon and 2 tests, with two score lists: 20 and 7, and 20 and 20.
        AndroidUtils.launchTrainingBilanFragment(main.getSupportFragmentManager(), "phi", 4, 2, 754, 2, 1, 1, 2,
                new ArrayList<>(Arrays.asList(20, 7)), new ArrayList<>(Arrays.asList(20, 20)));
        AppRunner.idle();
        View result = AppRunner.center(main).getView();
        assertEquals("Philosophie", text(result, R.id.training_bilan_subject));
        assertEquals("Points faibles", text(result, R.id.training_bilan_priority));
        // Duration 4 shows as 20', four times five minutes.
        assertEquals("20'", text(result, R.id.training_bilan_selected_duration));
        // 754 seconds are 12 minutes 34, shown in whole minutes as 12'.
        assertEquals("12'", text(result, R.id.training_bilan_real_duration));
        assertEquals("2112", text(result, R.id.training_bilan_pages) + text(result, R.id.training_bilan_sounds)
                + text(result, R.id.training_bilan_lexicons) + text(result, R.id.training_bilan_tests));
        // 20 and 7 out of 20 average 13.5, shown as 13.
        assertEquals("13/20", text(result, R.id.training_bilan_average));
        // not every test was perfect: the 20-minute trophy, not its perfect one
        assertTrue(AppRunner.unlocked(10));
        assertFalse(AppRunner.unlocked(11));

        // Redo goes back to the setup; a second result screen is then launched over it.
        AppRunner.tap(result.findViewById(R.id.test_redo));
        assertTrue(AppRunner.center(main) instanceof TrainingChoiceFragment);
        // Duration 1 with no items and empty score lists.
        AndroidUtils.launchTrainingBilanFragment(main.getSupportFragmentManager(), "mat", 1, 0, 30, 1, 0, 0, 0,
                new ArrayList<Integer>(), new ArrayList<Integer>());
        AppRunner.idle();
        // With no tests, the average shows 0/20.
        assertEquals("0/20", text(AppRunner.center(main).getView(), R.id.training_bilan_average));
        // Trophy 8 stays locked for a session with no tests.
        assertFalse(AppRunner.unlocked(8));
        // Exit leaves training for the home list of subjects.
        AppRunner.tap(AppRunner.center(main).getView().findViewById(R.id.test_exit));
        assertTrue(AppRunner.center(main) instanceof MainFragment);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The host's side of a page load: the web view client hears that the page finished. */
    private static void pageLoaded(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    private static ListView list(MainActivity main) {
        // This is the first ListView under the centre fragment's view, whatever that fragment is
        // at the time of the call.
        return AppRunner.find(AppRunner.center(main).getView(), ListView.class);
    }

    private static String rowText(MainActivity main, int row, int id) {
        // Rows are read by child position, so a row counts only once the ListView has laid it out
        // as a child.
        return ((TextView) list(main).getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Opens a group's select list from its row and taps one of its options. */
    private static void choose(MainActivity main, int row, int option) {
        // The row's choice button opens the select list, which replaces the setup screen in the
        // centre.
        AppRunner.tap(list(main).getChildAt(row).findViewById(R.id.training_item_choice));
        assertTrue(AppRunner.center(main) instanceof TrainingChoiceSelectFragment);
        // list now finds the select fragment's ListView, so option is a position in that list;
        // tapping it is expected to bring the setup back.
        View choice = list(main).getChildAt(option).findViewById(R.id.training_select_item_choice);
        AppRunner.tap(choice);
    }
}
