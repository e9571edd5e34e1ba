/*
 * Lists the tests of one subject, grouped in sections, and lets the user open a test, see the
 * subject average or reset the subject's test scores. onCreateView reads the subject and tree
 * position from the arguments, flattens the sections from PListTools into a single row list for an
 * ImctreeAdapter, and adds a footer holding the average and reset buttons. Tapping an item row
 * launches the document test with this fragment's subject fields, which the summary screen later
 * passes back to rebuild this list. onResume adjusts the activity's shared buttons and drawer, and
 * onBackPressed goes to the main fragment.
 */
package com.selderex.mobibac2.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.adapter.ImctreeAdapter;
import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.PListTools;
import com.selderex.mobibac2.model.ImctreeItem;
import com.selderex.mobibac2.model.ImctreeRow;
import com.selderex.mobibac2.model.ImctreeSection;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;

import java.util.ArrayList;
import java.util.List;

/**
 * TestListFragment displays tests list adding score stars.
 *
 * @see TestBilanFragment
 */
public class TestListFragment extends Fragment implements CustomFragmentInterface {
    private static final String LOG_TAG = "TestListFragment";

    /**
     * Shared activity buttons, found in onCreateView and toggled in onResume, which always runs
     * after it.
     */
    private Button settingsButton;
    private Button backButton;
    /**
     * Kept as a field so the reset confirmation can ask it to redraw after scores are cleared.
     */
    private ImctreeAdapter adapter;
    /**
     * Read from the arguments; subjectId keys the average and reset operations, and all four are
     * forwarded to each launched test.
     */
    private String subjectId;
    private int contentIdx;
    private String suffixe;
    private String subjectDb;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initialize buttons from main activity
        settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
        backButton = (Button) getActivity().findViewById(R.id.btn_back);

        // page_main holds the header; the list view is appended after it further below.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);

        // **** Retrieve arguments from list fragment
        Bundle args = getArguments();
        subjectId = args.getString("subjectId");
        contentIdx = args.getInt("contentIdx");
        suffixe = args.getString("suffixe");
        subjectDb = args.getString("subjectDb");
        Log.v(LOG_TAG, "IMCTREE - subjectId: " + subjectId
                + ", contentIdx: " + contentIdx + ", suffixe: " + suffixe + ", subjectDb: " + subjectDb);


        // Create list (Header / First column title)
        PListTools tools = PListTools.getInstance(getActivity());

        LinearLayout pageHeader = (LinearLayout) view.findViewById(R.id.page_header);
        pageHeader.setVisibility(View.VISIBLE);
        // The title is optional: when it is null, the header is shown but the title view is left
        // untouched.
        String title = tools.getImctreeTitle(subjectId, suffixe);
        if (title != null) {
            TextView pageTitle = (TextView) view.findViewById(R.id.page_title);
            pageTitle.setText(title);
            pageTitle.setVisibility(View.VISIBLE);
        }

        // *** start list ***
        // Create corresponding listview
        int listPaddingLeft = Constants.dpToPx(Constants.TREE_PADDING_LEFT, view.getContext());
        int listPaddingTop = Constants.dpToPx(Constants.TREE_PADDING_TOP, view.getContext());
        int listPaddingRight = Constants.dpToPx(Constants.TREE_PADDING_RIGHT, view.getContext());
        // Tree padding constants are in dp and converted to pixels for the current display; the
        // same padding is applied to the footer and to the list.
        int listPaddingBottom = Constants.dpToPx(Constants.TREE_PADDING_BOTTOM, view.getContext());

        // Test sections for the subject
        List<ImctreeSection> sections = tools.getImctreeTests(subjectDb, subjectId, suffixe);

        // Create complete list mixing sections & rows
        final List<ImctreeRow> allRows = new ArrayList<>();
        // Flattens sections into adapter order, with each section row followed by its own items,
        // so sections with 2 and 3 items give 7 rows. Section rows and item rows are told apart
        // later through isItem.
        for (ImctreeSection s : sections) {
            allRows.add(s);
            // s is a section, rows are rows of the section
            List<ImctreeItem> rows = s.getRows();
            // add them in mixed list
            allRows.addAll(rows);
        }

        // List settings for test list.
        final ListView sectionView = new ListView(getActivity());
        sectionView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        // average button area.
        View buttons = inflater.inflate(R.layout.test_list_buttons, null);
        buttons.setPadding(listPaddingLeft, listPaddingTop, listPaddingRight, listPaddingBottom);

        // display test average
        Button displayAverageBtn = (Button) buttons.findViewById(R.id.btn_test_average);
        // Shows the subject average text from DataMethods in a modal dialog with one confirm
        // button.
        displayAverageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // build alert for dialog.
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                // title
                adb.setTitle(R.string.average_popup_title);
                // get average for subject
                DataMethods dataMethods = DataMethods.getInstance(getActivity());
                String subjectAverage = dataMethods.getSubjectAverage(subjectId);
                adb.setMessage(subjectAverage);
                // cannot be canceled, only accept
                adb.setCancelable(false);
                adb.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = adb.create();
                dialog.show();
                // The message view is found only after show has built the dialog content, so
                // centring it has to happen after show.
                TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            }
        });

        // reset test scores
        Button resetScoreBtn = (Button) buttons.findViewById(R.id.btn_reset_scores);
        // Asks for confirmation before deleting anything; the cancel button leaves all stored data
        // untouched.
        resetScoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // first build alert for confirm dialog.
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setTitle(R.string.reset_score_popup_title);
                adb.setMessage(R.string.reset_score_popup_message);
                // not cancelable, only confirm or cancel buttons
                adb.setCancelable(false);
                adb.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        DataMethods dataMethods = DataMethods.getInstance(getActivity());
                        // Clears the stored attempts and the "test" content progress for the
                        // subject, then clears aggregated progress at Constants.TEST_CONTENT_INDEX
                        // rather than at the contentIdx argument, and finally notifies the adapter
                        // so the rows are redrawn.
                        dataMethods.clearUsersTestBySubject(subjectId);
                        dataMethods.clearContentProgressBySubjectAndType(subjectId, "test");
                        // clear progress for subject's tests

                        AllProgress allprogress = AllProgress.getInstance();
                        allprogress.clearAllProgressForSubjectContent(getActivity().getApplicationContext(), subjectId, Constants.TEST_CONTENT_INDEX);
                        // notify layout to be udpated.
                        adapter.notifyDataSetChanged();
                    }
                });
                adb.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = adb.create();
                dialog.show();
                TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            }
        });

        // installs button area in footer view
        sectionView.addFooterView(buttons);
        // FOOTER ends HERE


        adapter = new ImctreeAdapter(
                getActivity(),
                inflater,
                allRows,
                null,
                subjectId,
                false,
                false,
                true);

        // Set after the footer is added, the order older ListView implementations require for
        // footer views.
        sectionView.setAdapter(adapter);
        sectionView.setDivider(null);
        sectionView.setSelector(R.drawable.transparent);
        sectionView.setPadding(listPaddingLeft, listPaddingTop, listPaddingRight, listPaddingBottom);

        // A transparent cache colour hint lets the page background show through while the list
        // scrolls.
        sectionView.setCacheColorHint(Color.TRANSPARENT);
        sectionView.requestFocus(0);// steal focus
        sectionView.setDrawSelectorOnTop(false);
        sectionView.setScrollingCacheEnabled(false);

        view.addView(sectionView);

        sectionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer was added without data, so its position yields null, and section rows
                // fail isItem; both are ignored, and only item rows start a test.
                ImctreeRow rowClicked = (ImctreeRow) sectionView.getItemAtPosition(position);
                if (rowClicked != null) {
                    if (rowClicked.isItem()) {
                        String imcdocId = ((ImctreeItem) rowClicked).getImcdocId();
                        String imcdocTitle = ((ImctreeItem) rowClicked).getTitle();
                        // Launches the document test with this fragment's subject fields, so the
                        // summary screen can later rebuild this same list.
                        AndroidUtils.launchImcdocTestFragment(
                                getActivity().getSupportFragmentManager(),
                                false,
                                imcdocId,
                                imcdocTitle,
                                subjectDb,
                                subjectId,
                                contentIdx,
                                suffixe
                        );
                    }
                }
            }

        });

        return view;
    }

    /**
     * Reapplied on each resume because the activity's settings and back buttons are also changed
     * by other fragments, such as the test summary.
     */
    @Override
    public void onResume() {
        super.onResume();

        // buttons only use here.
        settingsButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);

        // ********** SlidingMenu ********************
        // This fragment don't have a page content associated.
        final CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
        // Closes the bottom drawer if it was left open, since this list has no page content for
        // it.
        if (bottomBarLayout.isOpened()) {
            bottomBarLayout.animateClose();
        }
    }

    // onBackPressed implementation, only used by back button
    @Override
    public void onBackPressed() throws InterruptedException {
        // Back from the list leaves the test section for the main fragment, whereas back from the
        // test summary returns to this list.
        AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true, false);
    }

}
