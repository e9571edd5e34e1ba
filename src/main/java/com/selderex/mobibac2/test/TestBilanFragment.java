/*
 * Shows the end-of-test summary for one document's test and records the attempt. onCreateView
 * reads the test's identifiers and per-question scores and totals from the arguments, then loads
 * the question ids from the subject database. It stores one UsersTest and one ContentProgress per
 * question through DataMethods, scales the summed points to Constants.MAX_SCORE, and fills the
 * score, stars, attempt number and comment views. onResume runs after onCreateView and reuses the
 * same scores and totals fields to decide which trophy dialogs to show. The redo button relaunches
 * the same test, the exit button hands off to the activity's back handling, and onBackPressed
 * rebuilds the test list.
 */
package com.selderex.mobibac2.test;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.data.ContentProgress;
import com.selderex.mobibac2.data.UsersTest;
import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.ImcdocTools;
import com.selderex.mobibac2.helper.PListTools;
import com.selderex.mobibac2.trophy.TrophiesDialogs;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * TestBilanFragment displays final results for a test.
 * Easy way to retry the test or exit.
 */
public class TestBilanFragment extends Fragment implements CustomFragmentInterface {
    private static final String LOG_TAG = "TestBilanFragment";

    /**
     * Shared activity views, looked up in onCreateView and shown or hidden in onResume; the
     * fragment lifecycle runs onCreateView first, so they are set by the time onResume reads them.
     */
    private Button settingsButton;
    private Button backButton;
    /**
     * Tree position the test was opened from, kept so the redo launch and onBackPressed can
     * rebuild the same screens.
     */
    private String treeSubjectId;
    private int treeContentIdx;
    private String treeSuffixe;
    /**
     * Identify the tested document and the subject database it lives in; all three are passed
     * unchanged to the redo launch.
     */
    private String imcdocId;
    private String imcdocTitle;
    private String subjectDb;
    /**
     * Passed unchanged as each UsersTest's coefficient and shown as the number on screen.
     */
    private int nbTests;
    /**
     * Parallel per-question lists, where scores.get(i) points were earned out of totals.get(i),
     * matched by index with the question ids loaded from the database. Both must hold at least as
     * many entries as there are question ids, or the storing loop throws
     * IndexOutOfBoundsException.
     */
    private ArrayList<Integer> scores;
    private ArrayList<Integer> totals;

    /**
     * Builds the page and, as a side effect, writes the test result to the database each time the
     * view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initialize buttons from main activity
        settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
        backButton = (Button) getActivity().findViewById(R.id.btn_back);

        // create layout for title
        LinearLayout pageLayout = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);
        LinearLayout pageHeader = (LinearLayout) pageLayout.findViewById(R.id.page_header);
        pageHeader.setVisibility(View.VISIBLE);
        // name title
        TextView pageTitle = (TextView) pageLayout.findViewById(R.id.page_title);
        pageTitle.setText(R.string.test_bilan_title);
        pageTitle.setVisibility(View.VISIBLE);

        // inflate bilan layout
        RelativeLayout bilanLayout = (RelativeLayout) inflater.inflate(
                R.layout.test_bilan, null);

        // **** Retrieve arguments from test fragment
        Bundle args = getArguments();
        treeSubjectId = args.getString("treeSubjectId");
        treeContentIdx = args.getInt("treeContentIdx");
        treeSuffixe = args.getString("treeSuffixe");
        Log.v(LOG_TAG, "IMCTREE - treeSubjectId: " + treeSubjectId
                + ", treeContentIdx: " + treeContentIdx + ", treeSuffixe: " + treeSuffixe);

        imcdocId = args.getString("imcdocId");
        imcdocTitle = args.getString("imcdocTitle");
        subjectDb = args.getString("subjectDb");
        nbTests = args.getInt("nbTests");
        // Unchecked casts: the caller must store ArrayList<Integer> values under these keys for
        // the element reads below to work.
        scores = (ArrayList<Integer>) args.getSerializable("scores");
        totals = (ArrayList<Integer>) args.getSerializable("totals");
        Log.v(LOG_TAG, "IMCDOC - imcdocId: " + imcdocId + ", imcdocTitle: "
                + imcdocTitle + ", subjectDb: " + subjectDb + ", nbTest: "
                + nbTests + ", scores: " + scores + ", totals: " + totals);

        // retrieve list of questions for the IMCDOC
        ImcdocTools imcdocTools = new ImcdocTools(subjectDb, getActivity(), false);
        // Question order here must match the order of scores and totals, since the three are
        // paired by index.
        List<String> contentIds = imcdocTools.loadImcdocTestQuestionIds(imcdocId);
        // must always close database when using ImcdocTool.
        imcdocTools.closeDatabase();

        // get datamethod instance, needed for UsersTest & ContentProgress addition
        DataMethods dataMethods = DataMethods.getInstance(getActivity());

        // scroll through the questions and save test result for user in
        // database.
        int finalTotal = Constants.MAX_SCORE;
        // Becomes true once any addContentProgress call returns true, so the global progress is
        // recomputed at most once, after the loop, and only in that case.
        boolean updateAllProgress = false;
        boolean isNew;
        int finalScore = 0, totalScore = 0;
        // For each question, records the attempt and the content progress, while summing raw
        // points and maxima for the scaled result.
        for (int i = 0; i < contentIds.size(); i++) {
            // *** Store UsersTest in database
            UsersTest usersTest = new UsersTest();
            usersTest.setDate(new Date());
            usersTest.setSubjectId(treeSubjectId);
            usersTest.setImcdocId(imcdocId);
            usersTest.setContentId(contentIds.get(i));
            usersTest.setCoefficient(nbTests);
            usersTest.setPoint(scores.get(i));
            usersTest.setMaximum(totals.get(i));
            // gets saved into database
            dataMethods.setCurrentUsersTest(usersTest);

            // *** Store ContentProgress into database
            ContentProgress contentProgress = new ContentProgress();
            contentProgress.setDate(new Date());
            contentProgress.setImcdocId(imcdocId);
            contentProgress.setContentId(contentIds.get(i));
            contentProgress.setContentType("test");
            contentProgress.setSubjectId(treeSubjectId);
            // add it for database
            isNew = dataMethods.addContentProgress(contentProgress);
            // Latches on the first true result; later false results never clear it.
            if (!updateAllProgress) {
                if (isNew) {
                    updateAllProgress = true;
                }
            }
            finalScore += scores.get(i);
            totalScore += totals.get(i);
        }

        // set final score
        if (totalScore != 0) {
            // Integer scaling to finalTotal, truncating: with a finalTotal of 20, for example, 8
            // points out of 14 give 160 / 14 = 11.
            finalScore = (finalScore * finalTotal) / totalScore;
        } else {
            // With no maximum points at all (no questions, or every total zero), the score shows 0
            // instead of dividing by zero.
            finalScore = 0;
        }

        // updated all progress
        if (updateAllProgress) {
            // update progress for now on.
            AllProgress.getInstance().updateProgress(
                    getActivity().getApplicationContext(),
                    treeSubjectId,
                    treeContentIdx,
                    contentIds.size()
            );
        }

        // redo test button
        Button btnTestRedo = (Button) bilanLayout.findViewById(R.id.test_redo);
        // Redo reopens the same document test with identical arguments, so the new test can hand
        // the same tree identifiers back to a new summary.
        btnTestRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Transaction to switch layout & fragment
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                AndroidUtils.launchImcdocTestFragment(
                        fragmentManager,
                        false,
                        imcdocId,
                        imcdocTitle,
                        subjectDb,
                        treeSubjectId,
                        treeContentIdx,
                        treeSuffixe
                );
            }
        });

        // score
        TextView testBilanScore = (TextView) bilanLayout.findViewById(R.id.test_bilan_score);
        // Shows the scaled score against finalTotal, for example 11/20 in the case traced above.
        testBilanScore.setText(finalScore + "/" + finalTotal);

        // stars
        RatingBar testBilanStars = (RatingBar) bilanLayout.findViewById(R.id.test_bilan_stars);
        // Star count is derived by AndroidUtils from the scaled score alone.
        testBilanStars.setRating(AndroidUtils.retrieveStarForScore(finalScore));

        // number
        TextView testBilanNumber = (TextView) bilanLayout.findViewById(R.id.test_bilan_number);
        testBilanNumber.setText(String.valueOf(nbTests));

        // comment
        TextView testBilanComment = (TextView) bilanLayout.findViewById(R.id.test_bilan_comment);
        // The comment bucket also uses the scaled score, matched against the 0 to 20 ranges in
        // retrieveCommentForScore.
        testBilanComment.setText(retrieveCommentForScore(finalScore));

        // exit button
        Button btnTestExit = (Button) bilanLayout.findViewById(R.id.test_exit);
        btnTestExit.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View arg0) {
                // Delegates to the activity's back handling instead of launching a fragment
                // directly.
                TestBilanFragment.this.getActivity().onBackPressed();
            }
        });

        // add class layout
        LinearLayout.LayoutParams bilanLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT

        );
        // MATCH_PARENT in both directions so the summary fills the space left under the header.
        pageLayout.addView(bilanLayout, bilanLayoutParams);

        AndroidUtils.BACK_ENABLED = true;

        // return layout
        return pageLayout;
    }

    /**
     * Runs on every resume, so the trophy checks below run again each time the fragment returns to
     * the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        // buttons only use here.
        settingsButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);


        // ********** SlidingMenu ********************
        // This fragment don't have a page content associated.
        // This block close menu when showing bilan layout.
        final CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
        if (bottomBarLayout.isOpened()) {
            bottomBarLayout.animateClose();
        }

        // Unlock / secrets
        int finalScore = 0;
        int totalScore = 0;
        // Recomputes raw, unscaled sums from the argument lists; unlike onCreateView, it iterates
        // over scores itself rather than over the question ids.
        for (int i = 0; i < scores.size(); i++) {
            finalScore += scores.get(i);
            totalScore += totals.get(i);
        }
        boolean minScored = false;
        boolean maxScored = false;
        // Zero points counts as the minimum even when totalScore is also zero, and only a nonzero
        // score equal to the full total counts as the maximum, so the two flags never both hold.
        // For example, 14/14 sets maxScored, 0/14 sets minScored and 8/14 sets neither.
        if (finalScore == 0) {
            minScored = true;
        } else if (finalScore == totalScore) {
            maxScored = true;
        }
        if (maxScored) {
            // Unlock - score maximal à un test (20/20)
            TrophiesDialogs.getInstance().showUnlock(getActivity(), 17);
            // now count how many perfect scored test.
            DataMethods dataMethods = DataMethods.getInstance(getActivity());
            int maxScoredTests = dataMethods.countMaxScoredTests();
            // Exact equality means this unlock shows only when the count from DataMethods is
            // exactly 5, not at 6 or more.
            if (maxScoredTests == 5) {
                // Unlock - 5 X 20/20 !
                TrophiesDialogs.getInstance().showUnlock(getActivity(), 18);
            }
        } else if (minScored) {
            // Unlock - 0/20 à un test !
            TrophiesDialogs.getInstance().showUnlock(getActivity(), 16);
        }

        AllProgress allProgress = AllProgress.getInstance();
        // Reads the aggregated progress stored for this tree content index; the check inside runs
        // only when it equals 100.
        if (allProgress.getProgressForContent(
                getActivity().getApplicationContext(),
                treeContentIdx) == 100) {
            // Unlock - Test(s) au-dessus de la moyenne.
            DataMethods dataMethods = DataMethods.getInstance(getActivity());
            // The unlock is shown only when DataMethods counts no below-average tests at all.
            int nbMinusAverage = dataMethods.countMinusAverageScoredTests();
            if (nbMinusAverage == 0) {
                TrophiesDialogs.getInstance().showUnlock(getActivity(), 19);
            }
        }

        // Subject-level unlock checks run on every resume, whatever the score.
        TrophiesDialogs.getInstance().checkSubjectUnlock(getActivity(), treeSubjectId);
    }

    // onBackPressed implementation, only used by back button
    @Override
    public void onBackPressed() throws InterruptedException {
        // go back to test list fragment
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Rebuilds the test list for the same subject and tree position from the fields read in
        // onCreateView.
        AndroidUtils.launchTestListFragmentTransaction(
                fragmentManager,
                true,
                treeSubjectId,
                subjectDb,
                treeContentIdx,
                treeSuffixe
        );
    }


    /**
     * Maps a scaled score to one of eight comments from PListTools: 0, 1 to 4, 5 to 8, 9, 10, 11
     * to 14, 15 to 19 and 20 select indexes 0 through 7, so 11 selects index 5. Scores outside 0
     * to 20 keep index 0. Returns null and logs an error when the list has no entry at the chosen
     * index.
     */
    private String retrieveCommentForScore(int score) {
        String comment = null;
        PListTools plistTools = PListTools.getInstance(getActivity());
        List<String> comments = plistTools.getComments();
        int idx = 0;
        if (score == 0) {
            idx = 0;
        } else if (score >= 1 && score <= 4) {
            idx = 1;
        } else if (score >= 5 && score <= 8) {
            idx = 2;
        } else if (score == 9) {
            idx = 3;
        } else if (score == 10) {
            idx = 4;
        } else if (score >= 11 && score <= 14) {
            idx = 5;
        } else if (score >= 15 && score <= 19) {
            idx = 6;
        } else if (score == 20) {
            idx = 7;
        }

        if (comments.size() > idx) {
            comment = comments.get(idx);
        } else {
            Log.e(LOG_TAG, "Index error for bilan comments.");
        }

        return comment;
    }
}
