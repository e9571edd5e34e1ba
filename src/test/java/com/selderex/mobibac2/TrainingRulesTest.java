/*
 * Robolectric tests of how a training session is built and run. The private docs list that a
 * launched session plans is read by reflection and compared with the mathematics blocks as
 * space-separated imcdoc ids. The private progressBarThread is watched to see it end when the
 * session is left, and a ruler is drawn on a recording canvas to read its labels. Every launch
 * goes through the main activity started in setUp, and progress or test results written between
 * launches stay in the data store for the next one.
 */
package com.selderex.mobibac2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.selderex.mobibac2.data.ContentProgress;
import com.selderex.mobibac2.data.UsersTest;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.PListTools;
import com.selderex.mobibac2.model.TrainingItem;
import com.selderex.mobibac2.training.TrainingChoiceFragment;
import com.selderex.mobibac2.training.TrainingItemFragment;
import com.selderex.mobibac2.view.TrainingRuler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules a training session rests on: which blocks fill the chosen duration, how the priority
 * chooses among blocks of the same length, the end of the session's ticker, and the ruler's labels.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingRulesTest {

    // the mathematics blocks of revtes_mat.plist, by their items
    private static final String FIRST = "mat_c1 mat_s1 lex_suite mat_t1 ";
    private static final String SECOND = "mat_c4 mat_s3 lex_limite mat_t2 ";
    /**
     * The six-item block the tests call ten minutes; each id ends in a space, so joined strings
     * match exactly what items returns.
     */
    private static final String LONG = "mat_c2 mat_c3 mat_s2 lex_derivee mat_t1 mat_t2 ";

    /**
     * Kept so the ticker test can pause, stop and destroy the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetProcess();
        AppRunner.skipOptins();
        controller = AppRunner.start();
        main = controller.get();
    }

    @Test
    public void theDurationIsFilledWithTheLongestBlocksThatFit() throws Exception {
        // (each session saves its first page as seen: here always the 10-minute block's, so the 5-minute blocks stay even)
        assertEquals(LONG + FIRST + SECOND, items(4, 0));
        // Duration 3 is 15 minutes: the 10-minute block and one 5-minute block.
        assertEquals(LONG + FIRST, items(3, 0));
        // the 10-minute block alone, rather than the two 5-minute ones
        assertEquals(LONG, items(2, 0));
        // Duration 1 is 5 minutes: only a 5-minute block fits.
        assertEquals(FIRST, items(1, 0));
    }

    @Test
    public void thePriorityChoosesAmongBlocksOfTheSameLength() throws Exception {
        // 15 minutes: the 10-minute block, then the priority picks one of the 5-minute blocks
        DataMethods data = DataMethods.getInstance(main);
        // all unseen, but the second block's test was failed (3/10): only "weak points" takes it
        data.setCurrentUsersTest(new UsersTest(null, new Date(), "mat", "mat_t2", "q1", 1, 3, 10));
        // Priority 0 ignores the failed test and keeps the first block.
        assertEquals(LONG + FIRST, items(3, 0));
        // Priority 2 takes the block holding the failed test.
        assertEquals(LONG + SECOND, items(3, 2));
        // half the marks is no weak point
        data.setCurrentUsersTest(new UsersTest(null, new Date(), "mat", "mat_t2", "q1", 1, 5, 10));
        assertEquals(LONG + FIRST, items(3, 2));

        // the first block's lesson seen: "unseen" takes the second block
        data.addContentProgress(new ContentProgress(null, new Date(), "mat", "mat_c1", "1", "page"));
        assertEquals(LONG + SECOND, items(3, 0));
        // two of the second block's items seen: "seen" takes it, "unseen" goes back to the first
        data.addContentProgress(new ContentProgress(null, new Date(), "mat", "mat_c4", "1", "page"));
        data.addContentProgress(new ContentProgress(null, new Date(), "mat", "mat_s3", "1", "sound"));
        // The first block now has one of its four items seen and the second two, so priority 1
        // takes the second block and priority 0 the first.
        assertEquals(LONG + SECOND, items(3, 1));
        assertEquals(LONG + FIRST, items(3, 0));
    }

    @Test
    public void theTickerEndsWhenTheSessionIsLeft() throws Exception {
        // quitting through back's confirmation returns to the setup
        Thread ticker = ticker(launch(1, 0));
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.training_cancel_confirm_ending).performClick();
        AppRunner.idle();
        assertTrue(AppRunner.center(main) instanceof TrainingChoiceFragment);
        // A bounded join, so a ticker that keeps running fails the assertion instead of hanging
        // the test.
        ticker.join(3000);
        assertFalse(ticker.isAlive());

        // the app left during a session parks the ticker; the screen destroyed later must end it
        ticker = ticker(launch(1, 0));
        controller.pause();
        // Poll up to five seconds for the ticker's own thread to reach WAITING after the pause.
        for (int i = 0; i < 100 && ticker.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(50);
        }
        assertEquals(Thread.State.WAITING, ticker.getState());
        // Only stop and destroy, after the pause, are expected to end the parked thread.
        controller.stop().destroy();
        ticker.join(3000);
        assertFalse(ticker.isAlive());
    }

    @Test
    public void theRulerLabelsCountFromItsMinimum() {
        TrainingRuler ruler = new TrainingRuler(main);
        ruler.setMinGraduationValue(10);
        ruler.setMaxGraduationValue(20);
        ruler.layout(0, 0, 500, 40);
        List<String> labels = new ArrayList<>();
        // This canvas records every drawText call instead of drawing, so labels holds the texts in
        // drawing order.
        ruler.draw(new Canvas(Bitmap.createBitmap(500, 40, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        });
        // Labels every two minutes from 10 to 20, six in all, start at the minimum rather than at
        // zero.
        assertEquals(Arrays.asList("10'", "12'", "14'", "16'", "18'", "20'"), labels);
    }

    /** Starts a mathematics session as Begin does and returns its screen. */
    private TrainingItemFragment launch(int duration, int priority) {
        AndroidUtils.launchTrainingItemFragment(main.getSupportFragmentManager(),
                PListTools.getInstance(main).getSubjects().get(0), duration, priority);
        AppRunner.idle();
        return (TrainingItemFragment) AppRunner.center(main);
    }

    /** The imcdoc ids of the items the session will play, in order. */
    @SuppressWarnings("unchecked")
    private String items(int duration, int priority) throws Exception {
        StringBuilder ids = new StringBuilder();
        // docs is the session's private list of planned items, read by reflection.
        for (TrainingItem item : (List<TrainingItem>) field(launch(duration, priority), "docs")) {
            ids.append(item.getImcdocId()).append(' ');
        }
        return ids.toString();
    }

    private static Thread ticker(TrainingItemFragment session) throws Exception {
        return (Thread) field(session, "progressBarThread");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        // The fields read here are private, so access has to be opened first.
        field.setAccessible(true);
        return field.get(owner);
    }
}
