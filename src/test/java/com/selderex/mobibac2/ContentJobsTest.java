package com.selderex.mobibac2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.webkit.WebView;

import com.selderex.mobibac2.audio.SoundsFragment;
import com.selderex.mobibac2.data.ContentProgress;
import com.selderex.mobibac2.data.UsersTest;
import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.test.ImcdocTestFragment;
import com.selderex.mobibac2.test.JavaScriptInterface;
import com.selderex.mobibac2.test.TestBilanFragment;
import com.selderex.mobibac2.test.TestImcWhyDialog;
import com.selderex.mobibac2.test.TestListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The subject content jobs on sounds and tests, run through the app from its home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetProcess();
        AppRunner.skipOptins();
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /** Opens a tab (content index) of a subject (row of the home list). */
    private static MainActivity openTab(int subject, int content) throws Exception {
        MainActivity main = AppRunner.start().get();
        ListView subjects = AppRunner.find(AppRunner.center(main).getView(), ListView.class);
        ViewGroup tabs = (ViewGroup) subjects.getChildAt(subject).findViewById(R.id.row_contents);
        AppRunner.tap(tabs.getChildAt(content));
        return main;
    }

    /** Opens the first test of the maths test list. */
    private static MainActivity openFirstTest() throws Exception {
        MainActivity main = openTab(0, 3);
        ListView list = AppRunner.find(AppRunner.center(main).getView(), ListView.class);
        list.performItemClick(list.getChildAt(2), 2, 2);
        AppRunner.idle();
        return main;
    }

    private static int drawableOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void soundIsPlayedInThePlayerAndSavedAsHeardWhenItCompletes() throws Exception {
        // a sound asset is named by its place in the package, as a fresh descriptor is opened on each play
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = AppRunner.context().getAssets().openFd("sounds/mat_s2.m4a");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);

        MainActivity main = openTab(0, 1);

        SoundsFragment sounds = (SoundsFragment) AppRunner.center(main);
        ListView list = AppRunner.find(sounds.getView(), ListView.class);
        View row = list.getChildAt(3);  // separator, section, mat_s1, mat_s2
        TextView title = (TextView) row.findViewById(R.id.imctree_item_text);
        assertEquals("Podcast : les suites géométriques", title.getText().toString());
        assertEquals("0'03\"", ((TextView) row.findViewById(R.id.imctree_item_time)).getText().toString());

        list.performItemClick(row, 3, 3);
        AppRunner.idle();
        SeekBar bar = (SeekBar) sounds.getView().findViewById(R.id.audioplayer_seekbar);
        ImageView playPause = (ImageView) sounds.getView().findViewById(R.id.audioplayer_btn_playpause);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, ((View) bar.getParent()).getVisibility());
        assertEquals("Podcast : les suites géométriques",
                ((TextView) sounds.getView().findViewById(R.id.soundTitle)).getText().toString());
        assertEquals(R.drawable.audioplayer_btn_pause, drawableOf(playPause));
        row = list.getChildAt(3);
        assertEquals(main.getResources().getColor(R.color.playingSoundColor),
                ((TextView) row.findViewById(R.id.imctree_item_text)).getCurrentTextColor());

        AppRunner.tap(playPause);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.audioplayer_btn_play, drawableOf(playPause));
        // the bar dragged to its middle, as the seek bar reports it
        sounds.onStartTrackingTouch(bar);
        bar.setProgress(50);
        sounds.onStopTrackingTouch(bar);
        AppRunner.idle();
        assertEquals(1500, player.getCurrentPosition());
        assertEquals(50, bar.getProgress());

        AppRunner.tap(sounds.getView().findViewById(R.id.audioplayer_btn_stop));
        assertEquals(0, player.getCurrentPosition());
        AppRunner.tap(playPause);
        assertTrue(player.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertFalse(player.isPlaying());
        assertEquals(R.drawable.audioplayer_btn_play, drawableOf(playPause));
        assertTrue(DataMethods.getInstance(main).getListenedSoundsImcdocIds("mat").contains("mat_s2"));
        assertEquals(33, AllProgress.getInstance().getProgressForSubjectContent(main, "mat", 1));
        row = list.getChildAt(3);
        assertEquals(R.drawable.picto_darkblue_check, drawableOf((ImageView) row.findViewById(R.id.imctree_item_check_icon)));
        assertEquals(main.getResources().getColor(R.color.mainTextColor),
                ((TextView) row.findViewById(R.id.imctree_item_text)).getCurrentTextColor());

        list.performItemClick(row, 3, 3);
        main.onBackPressed();
        AppRunner.idle();
        assertTrue(AppRunner.center(main) instanceof MainFragment);
        // the screen left releases its player and its seek bar is updated no more
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        bar.setProgress(77);
        AppRunner.idle();
        assertEquals(77, bar.getProgress());
    }

    @Test
    public void testListShowsMarksAndAverageAndResetsTheSubjectScores() throws Exception {
        DataMethods data = DataMethods.getInstance(AppRunner.context());
        data.setCurrentUsersTest(new UsersTest(null, new Date(), "mat", "mat_t1", "q1", 2, 20, 20));
        data.setCurrentUsersTest(new UsersTest(null, new Date(), "mat", "mat_t1", "q2", 2, 10, 20));
        data.setCurrentUsersTest(new UsersTest(null, new Date(), "phi", "phi_t1", "q1", 2, 5, 20));
        data.addContentProgress(new ContentProgress(null, new Date(), "mat", "mat_t1", "q1", "test"));
        data.addContentProgress(new ContentProgress(null, new Date(), "mat", "mat_t1", "q2", "test"));
        data.addContentProgress(new ContentProgress(null, new Date(), "mat", "mat_c1", "1", "page"));

        MainActivity main = openTab(0, 3);

        assertTrue(AppRunner.center(main) instanceof TestListFragment);
        ListView list = AppRunner.find(AppRunner.center(main).getView(), ListView.class);
        assertEquals("15/20", markOf(list, 2));
        assertEquals("", markOf(list, 5));
        assertEquals(50, AllProgress.getInstance().getProgressForSubjectContent(main, "mat", 3));

        AppRunner.tap(list.findViewById(R.id.btn_test_average));
        AlertDialog average = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("15/20", ((TextView) average.findViewById(android.R.id.message)).getText().toString());
        AppRunner.tap(average.getButton(AlertDialog.BUTTON_POSITIVE));

        AppRunner.tap(list.findViewById(R.id.btn_reset_scores));
        AppRunner.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals("", markOf(list, 2));
        assertEquals("0/20", data.getSubjectAverage("mat"));
        assertEquals(0, AllProgress.getInstance().getProgressForSubjectContent(main, "mat", 3));
        assertEquals(0, data.getAllViewedByContentType("mat", "test").size());
        // the other subject's scores and the subject's pages are kept
        assertEquals("5/20", data.getSubjectAverage("phi"));
        assertEquals(1, data.getViewedPageImcdocIds("mat").size());
    }

    private static String markOf(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.test_item_mark)).getText().toString();
    }

    @Test
    public void testIsTakenQuestionAfterQuestionWithItsExplanationAndBackAsksToConfirm() throws Exception {
        MainActivity main = openFirstTest();

        ImcdocTestFragment test = (ImcdocTestFragment) AppRunner.center(main);
        View screen = test.getView();
        WebView page = AppRunner.find(screen, WebView.class);
        assertEquals("Test : les suites", ((TextView) screen.findViewById(R.id.page_title)).getText().toString());
        assertEquals("Question 1/2", ((TextView) screen.findViewById(R.id.test_progress)).getText().toString());
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("u<sub>n+1</sub> = u<sub>n</sub> + 3"));

        main.onBackPressed();
        AppRunner.tap(ShadowDialog.getLatestDialog().findViewById(R.id.test_cancel_continue));
        assertSame(test, AppRunner.center(main));

        Dialog why = answer(page, 0, 1);
        assertEquals(main.getResources().getColor(R.color.testWrongAnswerDialog), backgroundOf(why));
        assertEquals("Mauvaise réponse", titleOf(why));
        assertTrue(shadowOf((WebView) why.findViewById(R.id.test_popup_content)).getLastLoadDataWithBaseURL().data
                .contains("la suite est arithmétique de raison 3"));
        AppRunner.tap(why.findViewById(R.id.test_popup_close_button));
        AppRunner.tap(screen.findViewById(R.id.btn_test_info));
        assertNotSame(why, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppRunner.tap(ShadowDialog.getLatestDialog().findViewById(R.id.test_popup_close_button));

        AppRunner.tap(screen.findViewById(R.id.btn_test_next));
        assertEquals("Question 2/2", ((TextView) screen.findViewById(R.id.test_progress)).getText().toString());
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Quelles suites sont géométriques"));
        why = answer(page, 1, 2);
        assertEquals(main.getResources().getColor(R.color.testIncompleteResponseDialog), backgroundOf(why));
        assertEquals("Réponse incomplète", titleOf(why));
        AppRunner.tap(why.findViewById(R.id.test_popup_close_button));

        main.onBackPressed();
        AppRunner.tap(ShadowDialog.getLatestDialog().findViewById(R.id.test_cancel_confirm_ending));
        assertTrue(AppRunner.center(main) instanceof TestListFragment);
        assertEquals("0/20", DataMethods.getInstance(main).getSubjectAverage("mat"));
    }

    @Test
    public void testLeftWithinASecondOfValidatingOpensNoExplanationAndFreesTheScreen() throws Exception {
        MainActivity main = openFirstTest();
        WebView page = AppRunner.find(AppRunner.center(main).getView(), WebView.class);
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.main_frame);
        int layers = frame.getChildCount();
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/www/");
        AppRunner.tap(((View) page.getParent()).findViewById(R.id.btn_test_validate));
        ((JavaScriptInterface) shadowOf(page).getJavascriptInterface("Android")).handleScore(1, 1);

        main.onBackPressed();
        AppRunner.tap(ShadowDialog.getLatestDialog().findViewById(R.id.test_cancel_confirm_ending));

        assertTrue(AppRunner.center(main) instanceof TestListFragment);
        assertFalse(TestImcWhyDialog.getInstance().isDialogShowing());
        assertEquals(layers, frame.getChildCount());
    }

    @Test
    public void testResultShowsTheMarkStarsAndCommentAndStoresTheScores() throws Exception {
        MainActivity main = openFirstTest();
        View screen = AppRunner.center(main).getView();
        WebView page = AppRunner.find(screen, WebView.class);
        Dialog why = answer(page, 1, 1);
        assertEquals(main.getResources().getColor(R.color.testGoodResponseDialog), backgroundOf(why));
        AppRunner.tap(why.findViewById(R.id.test_popup_close_button));
        AppRunner.tap(screen.findViewById(R.id.btn_test_next));
        AppRunner.tap(answer(page, 1, 2).findViewById(R.id.test_popup_close_button));
        AppRunner.tap(screen.findViewById(R.id.btn_test_next));

        assertTrue(AppRunner.center(main) instanceof TestBilanFragment);
        View result = AppRunner.center(main).getView();
        assertEquals("15/20", ((TextView) result.findViewById(R.id.test_bilan_score)).getText().toString());
        assertEquals(4f, ((RatingBar) result.findViewById(R.id.test_bilan_stars)).getRating(), 0f);
        assertEquals("2", ((TextView) result.findViewById(R.id.test_bilan_number)).getText().toString());
        assertEquals("Très bien : tu maîtrises presque tout.",
                ((TextView) result.findViewById(R.id.test_bilan_comment)).getText().toString());
        DataMethods data = DataMethods.getInstance(main);
        assertEquals(10, data.getUsersTestByImcdocIdAndContentId("mat", "mat_t1", "q2").get(0).getPoint());
        assertEquals("15/20", data.getSubjectAverage("mat"));
        assertEquals(50, AllProgress.getInstance().getProgressForSubjectContent(main, "mat", 3));

        AppRunner.tap(result.findViewById(R.id.test_redo));
        assertTrue(AppRunner.center(main) instanceof ImcdocTestFragment);
        assertEquals("Question 1/2",
                ((TextView) AppRunner.center(main).getView().findViewById(R.id.test_progress)).getText().toString());
    }

    /**
     * Answers the question on the page: the page is loaded, Validate is tapped, and the page's script
     * (www/js/imctests.js validateTest) reports the score through its bridge; returns the explanation shown.
     */
    private static Dialog answer(WebView page, int score, int max) {
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/www/");
        AppRunner.tap(((View) page.getParent()).findViewById(R.id.btn_test_validate));
        assertEquals("javascript:validateTest()", shadowOf(page).getLastLoadedUrl());
        ((JavaScriptInterface) shadowOf(page).getJavascriptInterface("Android")).handleScore(score, max);
        AppRunner.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static int backgroundOf(Dialog why) {
        return ((ColorDrawable) why.findViewById(R.id.test_imcwhy_layout).getBackground()).getColor();
    }

    private static String titleOf(Dialog why) {
        return ((TextView) why.findViewById(R.id.test_popup_title)).getText().toString();
    }
}
