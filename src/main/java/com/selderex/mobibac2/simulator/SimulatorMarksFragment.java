/*
 * Builds one page of the mark-entry sequence, for either the anticipated or the mandatory tests,
 * depending on the "testIndex" argument. onCreateView loads the matching marks through
 * SimulatorTools, shows them in a ListView through SimulatorMarksAdapter, and adds a row of
 * buttons below the list. "Next" saves the marks only when every one passes validateMark, then
 * moves from anticipated to mandatory or from mandatory to the optional page. "Previous" saves
 * only the marks that have a test and validate, then goes from mandatory back to anticipated. The
 * click listeners read the same marks list that was handed to the adapter.
 */
package com.selderex.mobibac2.simulator;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.adapter.SimulatorMarksAdapter;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.SimulatorTools;
import com.selderex.mobibac2.model.SimulatorSettings;
import com.selderex.mobibac2.model.SimulatorTestMark;
import com.selderex.mobibac2.view.CustomFragmentInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used to display test marks fields.
 *
 */
@SuppressWarnings("FieldCanBeLocal")
public class SimulatorMarksFragment extends GenericSimulatorFragment implements CustomFragmentInterface {

    private static final String LOG_TAG = "SimulatorMarksFragment";

    /**
     * Read once from the arguments; it picks which list is loaded and where each button and the
     * back key lead.
     */
    private int testIndex;

    /**
     * Set in onCreateView and shared with the adapter and all three button listeners; stays null
     * when testIndex matches neither known index.
     */
    private List<SimulatorTestMark> marks;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Bundle.getInt returns 0 when the key is absent, so a missing argument is treated as
        // index 0.
        testIndex = getArguments().getInt("testIndex");

        // main layout is vertical linear layout
        LinearLayout view = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

        SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();
        // The settings singleton is filled from preferences only the first time; later views reuse
        // the loaded state.
        if (!simulatorSettings.isLoaded()) simulatorSettings.loadSettingsFromPreferences(getActivity());

        SimulatorTools simulatorTools = new SimulatorTools(getActivity());

        // Reset on every view creation so a recreated view never keeps the list of an earlier one.
        marks = null;
        switch (testIndex) {
            case Constants.SIMULATOR_TEST_ANTICIPATED_INDEX:
                marks = simulatorTools.getAnticipatedTests();
                break;
            case Constants.SIMULATOR_TEST_MANDATORY_INDEX:
                marks = simulatorTools.getMandatoryTests();
                break;
            default:
                // An unknown index is only logged, and marks is left null.
                Log.e(LOG_TAG, "Invalid index for marks array : " + testIndex);
                break;
        }

        // The database is closed once the list is read; each button listener later opens its own
        // SimulatorTools for saving.
        simulatorTools.closeDatabase();

        ListView marksView = new ListView(getActivity());
        marksView.setDivider(null);
        marksView.setDividerHeight(0);
        marksView.setSelector(R.drawable.transparent);
        // Padding is left 5, top 15, right 5, bottom 0, each passed through Constants.dpToPx.
        marksView.setPadding(Constants.dpToPx(5, view.getContext()),
                Constants.dpToPx(15, view.getContext()),
                Constants.dpToPx(5, view.getContext()),
                Constants.dpToPx(0, view.getContext()));
        // A cache colour hint of 0 is transparent, so the list does not paint a solid background
        // while it scrolls.
        marksView.setCacheColorHint(0);
        marksView.requestFocus(0);
        marksView.setDrawSelectorOnTop(false);
        marksView.setScrollingCacheEnabled(false);
        // Lets focusable views inside the rows take focus instead of the whole row.
        marksView.setItemsCanFocus(true);

        SimulatorMarksAdapter adapter = new SimulatorMarksAdapter(getActivity(), inflater, testIndex, marks);
        marksView.setAdapter(adapter);

        LinearLayout.LayoutParams marksViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 makes the list fill the height left over after the buttons row, which is added
        // below with WRAP_CONTENT.
        marksViewParams.weight = 1;

        view.addView(marksView, marksViewParams);


        // Inflated without a parent. Its layout params are supplied when it is added to view. The
        // bottom padding of 15 is passed without dpToPx.
        RelativeLayout buttonsView = (RelativeLayout) inflater.inflate(R.layout.simulator_marks_buttons, null);
        buttonsView.setPadding(Constants.dpToPx(5, view.getContext()),
                Constants.dpToPx(15, view.getContext()),
                Constants.dpToPx(5, view.getContext()), 15);

        // The anticipated page is the first in the sequence, so it has no "previous" button.
        Button previousButton = (Button) buttonsView.findViewById(R.id.btn_simulator_previous);

        // if anticipated marks
        if (testIndex == Constants.SIMULATOR_TEST_ANTICIPATED_INDEX)
            previousButton.setVisibility(View.GONE);
        else
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AndroidUtils.hideSoftKeyboard(getActivity());

                    // Marks without a test or failing validation are dropped rather than blocking
                    // the user, so going back never shows an error.
                    List<SimulatorTestMark> validMarks = new ArrayList<SimulatorTestMark>();
                    for (SimulatorTestMark mark : marks) {
                        if (mark.getTest() != null && validateMark(mark)) {
                            validMarks.add(mark);
                        }
                    }

                    // save valid marks before going back
                    SimulatorTools simulatorTools = new SimulatorTools(getActivity());
                    simulatorTools.updateTestMarks(validMarks);
                    simulatorTools.closeDatabase();


                    // Only the mandatory page has a target; on any other index the marks are saved
                    // and the page stays.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    // if mandatory marks
                    if (testIndex == Constants.SIMULATOR_TEST_MANDATORY_INDEX)
                        AndroidUtils.launchSimulatorMarksFragment(fragmentManager, Constants.SIMULATOR_TEST_ANTICIPATED_INDEX, true);

                }
            });


        // Opens the choice screen without saving the marks entered on this page.
        Button modifyButton = (Button) buttonsView.findViewById(R.id.btn_simulator_change_choices);

        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AndroidUtils.hideSoftKeyboard(getActivity());

                AndroidUtils.launchSimulatorChoiceFragment(
                        getActivity().getSupportFragmentManager(), true);
            }
        });


        Button nextButton = (Button) buttonsView.findViewById(R.id.btn_simulator_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AndroidUtils.hideSoftKeyboard(getActivity());

                boolean isValid = true;

                // isValid is part of the loop condition, so checking stops at the first invalid
                // mark; an empty list counts as valid.
                for (int i = 0; isValid && i < marks.size(); i++) {
                    isValid = validateMark(marks.get(i));
                }

                if (!isValid)
                    showErrorDialog();
                else {

                    // save test marks
                    SimulatorTools simulatorTools = new SimulatorTools(getActivity());
                    // Unlike "previous", the whole list is saved, once every mark has passed
                    // validation.
                    simulatorTools.updateTestMarks(marks);
                    simulatorTools.closeDatabase();


                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    // Anticipated leads to mandatory; mandatory leads to the options page, which
                    // is opened with the optional index.
                    if (testIndex == Constants.SIMULATOR_TEST_ANTICIPATED_INDEX)
                        AndroidUtils.launchSimulatorMarksFragment(fragmentManager, Constants.SIMULATOR_TEST_MANDATORY_INDEX, false);
                    else if (testIndex == Constants.SIMULATOR_TEST_MANDATORY_INDEX)
                        AndroidUtils.launchSimulatorOptionsMarksFragment(fragmentManager, Constants.SIMULATOR_TEST_OPTIONAL_INDEX, false);
                }
            }
        });

        LinearLayout.LayoutParams buttonsViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Added after the list, so the buttons sit under it in the vertical layout.
        view.addView(buttonsView, buttonsViewParams);

        return view;
    }


    /**
     * Matches "previous" in its targets but saves nothing: anticipated goes to the main fragment,
     * mandatory goes to anticipated, and any other index is only logged.
     */
    @Override
    public void onBackPressed() throws InterruptedException {

        AndroidUtils.hideSoftKeyboard(getActivity());

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        switch (testIndex) {
            case Constants.SIMULATOR_TEST_ANTICIPATED_INDEX:
                AndroidUtils.launchMainFragment(fragmentManager, true, true, false);
                break;
            case Constants.SIMULATOR_TEST_MANDATORY_INDEX:
                AndroidUtils.launchSimulatorMarksFragment(fragmentManager, Constants.SIMULATOR_TEST_ANTICIPATED_INDEX, true);
                break;
            default:
                Log.e(LOG_TAG, "Invalid test index : " + testIndex);
                break;
        }

    }
}
