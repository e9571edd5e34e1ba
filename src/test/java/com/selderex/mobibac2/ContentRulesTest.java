/*
 * Checks the rules behind a test's result screen and the subject average, by opening the result
 * fragment directly and by feeding scores to the page bridge and the data store. The first test
 * launches the result screen once per score pair, reading each mark, star rating and band comment
 * from the views and from PListTools' comment list, then checks what the store and the progress
 * kept. The second test follows a page score from handleScore to its value out of 20, then stores
 * UsersTest rows by hand and reads back the averages.
 */
package com.selderex.mobibac2;

import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selderex.mobibac2.data.UsersTest;
import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.PListTools;
import com.selderex.mobibac2.test.JavaScriptInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The rules the test jobs rest on: the score out of 20, its stars and comment band, and the subject average.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so that no earlier test's scores or progress remain; the second
        // test relies on this when it expects 0/20 before storing anything.
        AppRunner.resetProcess();
        AppRunner.skipOptins();
    }

    @Test
    public void resultScreenGivesTheMarkItsStarsAndTheCommentOfItsBand() throws Exception {
        MainActivity main = AppRunner.start().get();
        List<String> comments = PListTools.getInstance(main).getComments();
        // points of each of the two questions of mat_t1 (out of 20), then the mark, stars and comment shown
        // (in half stars: a quarter star per point, rounded by the bar to its half-star step)
        int[][] cases = { { 0, 0, 0, 0, 0 }, { 1, 1, 1, 1, 1 }, { 4, 4, 4, 2, 1 }, { 5, 5, 5, 3, 2 }, { 8, 8, 8, 4, 2 },
                { 9, 9, 9, 5, 3 }, { 10, 10, 10, 5, 4 }, { 11, 11, 11, 6, 5 }, { 20, 9, 14, 7, 5 }, { 15, 15, 15, 8, 6 },
                { 19, 19, 19, 10, 6 }, { 20, 20, 20, 10, 7 } };
        // The mixed case {20, 9} gives 29 of 40, which is 14.5 out of 20 and is shown as 14; 14
        // points at a quarter star each make 3.5 stars, so its half-star column holds 7.
        for (int[] c : cases) {
            AndroidUtils.launchBilanTestFragment(main.getSupportFragmentManager(), false, "mat_t1", "Test : les suites",
                    "maths", 2, new ArrayList<>(Arrays.asList(c[0], c[1])), new ArrayList<>(Arrays.asList(20, 20)),
                    "mat", 3, "_tests");
            AppRunner.idle();
            View result = AppRunner.center(main).getView();
            String mark = c[2] + "/20";
            // The expected mark is also the assertion message, so a failing assertion names the
            // case it failed on.
            assertEquals(mark, c[2] + "/20", ((TextView) result.findViewById(R.id.test_bilan_score)).getText().toString());
            // The table counts half stars, so halving gives the rating; for example 9 points give
            // 5 half stars, a rating of 2.5.
            assertEquals(mark, c[3] / 2f, ((RatingBar) result.findViewById(R.id.test_bilan_stars)).getRating(), 0f);
            assertEquals(mark, comments.get(c[4]), ((TextView) result.findViewById(R.id.test_bilan_comment)).getText().toString());
        }
        // a test taken again replaces its scores and counts its questions once in the progress
        DataMethods data = DataMethods.getInstance(main);
        // Twelve launches of mat_t1 leave only its two question rows, so each new launch replaces
        // the stored scores instead of adding to them.
        assertEquals(2, data.getUsersTestByImcdocId("mat", "mat_t1").size());
        // The last case stored 20 and 20, so the average is that test alone.
        assertEquals("20/20", data.getSubjectAverage("mat"));
        // Content 3 is the tests tab; mat_t1's two questions count once each, out of the four
        // maths test questions, giving 50.
        assertEquals(50, AllProgress.getInstance().getProgressForSubjectContent(main, "mat", 3));
        AppRunner.tap(AppRunner.center(main).getView().findViewById(R.id.test_exit));
        ListView list = AppRunner.find(AppRunner.center(main).getView(), ListView.class);
        // Exit leads back to the tests list, whose third row shows the latest mark of mat_t1.
        assertEquals("20/20", ((TextView) list.getChildAt(2).findViewById(R.id.test_item_mark)).getText().toString());
    }

    @Test
    public void pageScoreIsRescaledToTwentyAndTheSubjectAverageWeighsEachTestByItsQuestions() throws Exception {
        MainActivity main = AppRunner.start().get();
        JavaScriptInterface bridge = new JavaScriptInterface(main, null, null, "maths", "mat", 3, "_tests", "mat_t1");
        // Two of three gives 2 / 3 × 20 = 13.33, kept as 13.
        bridge.handleScore(2, 3);
        // An empty page with no questions gives 0 and does not fail on the zero total.
        bridge.handleScore(0, 0);
        bridge.handleScore(3, 3);
        assertEquals(Arrays.asList(13, 0, 20), bridge.getGlobalScore());
        // Every page total is stored as 20, whatever its question count.
        assertEquals(Arrays.asList(20, 20, 20), bridge.getGlobalTotal());

        DataMethods data = DataMethods.getInstance(main);
        // With no stored test the average is 0/20, not an error.
        assertEquals("0/20", data.getSubjectAverage("mat"));
        assertEquals(0, data.getSubjectAverageOnMaxScore("mat"));
        // a test of two questions (coefficient 2) at 20, one of three (coefficient 3) at 0: 80 / 13
        data.setCurrentUsersTest(new UsersTest(null, new Date(), "mat", "mat_t1", "q1", 2, 20, 20));
        data.setCurrentUsersTest(new UsersTest(null, new Date(), "mat", "mat_t1", "q2", 2, 20, 20));
        for (String question : new String[] { "q1", "q2", "q3" }) {
            data.setCurrentUsersTest(new UsersTest(null, new Date(), "mat", "mat_t9", question, 3, 0, 20));
        }
        // A philosophy row stays out of the maths average and is the only row behind the
        // philosophy average of 10/20.
        data.setCurrentUsersTest(new UsersTest(null, new Date(), "phi", "phi_t1", "q1", 2, 10, 20));
        assertEquals("6/20", data.getSubjectAverage("mat"));
        // The maths average, 80 / 13 ≈ 6.15, comes back as the whole number 6, both as text and as
        // a number.
        assertEquals(6, data.getSubjectAverageOnMaxScore("mat"));
        assertEquals("10/20", data.getSubjectAverage("phi"));
    }
}
