/*
 * Shows the optional-test marks page: up to two options the user chose, plus, for a euro/orient
 * section, the section's own option mark. onCreateView loads the optional tests map first, since
 * initMarks looks up the stored option1 and option2 in it. It then adds an empty slot and may
 * append the euro/orient mark. The adapter receives the marks and also the tests map with the id
 * chosen for each slot, so rows can offer a test choice. "Calculate" and "previous" both save the
 * marks that have a test and validate, then open the bilan page or go back to mandatory marks. The
 * option settings are written to preferences each time the view is built.
 */
package com.selderex.mobibac2.simulator;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import com.selderex.mobibac2.model.SimulatorTest;
import com.selderex.mobibac2.model.SimulatorTestMark;
import com.selderex.mobibac2.view.CustomFragmentInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment used to display optional marks fields.
 *
 */
@SuppressWarnings("FieldCanBeLocal")
public class SimulatorOptionsMarksFragment extends GenericSimulatorFragment implements CustomFragmentInterface {

    /**
     * Taken from the arguments; the buttons act only when it equals the optional index.
     */
    private int testIndex;

    /**
     * Optional tests keyed by test id; every mark shown must have its test id present here.
     */
    private LinkedHashMap<Integer, SimulatorTest> tests;

    /**
     * One entry per displayed row, built by initMarks and then extended in onCreateView.
     */
    private List<SimulatorTestMark> marks;

    /**
     * The test id chosen for each option slot, or -1 for an empty slot; initMarks fills it in step
     * with marks.
     */
    private ArrayList<Integer> currentChosenTests;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        testIndex = args.getInt("testIndex");

        // main layout is vertical linear layout
        LinearLayout view = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

        // get optional test
        SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();
        if (!simulatorSettings.isLoaded()) simulatorSettings.loadSettingsFromPreferences(getActivity());

        SimulatorTools simulatorTools = new SimulatorTools(getActivity());


        tests = simulatorTools.getOptionalTests();

        // Must follow the getOptionalTests call, because initMarks checks every stored option
        // against the tests map.
        initMarks(simulatorSettings, simulatorTools);

        // add an empty choice for the second option
        if (currentChosenTests.size() < 2)
            currentChosenTests.add(-1);

        // add free optional marks
        if (marks.size() < 2) {
            // Placeholder mark with mark 0, not rattrapage and no test. The save loops skip it
            // while getTest() is null. Example: with only option1 stored, marks [m1] and chosen
            // [id1] become [m1, empty] and [id1, -1].
            SimulatorTestMark simulatorTestMark = new SimulatorTestMark();
            simulatorTestMark.setMark(0);
            simulatorTestMark.setRattrapage(false);

            marks.add(simulatorTestMark);
        }

        // load the euro/orient section option if not set yet
        if (simulatorSettings.getOptionEuro() == -1) {

            int optionMarkTestId = simulatorSettings.getOptionEuro();

            if (optionMarkTestId == -1) {

                // The euro/orient option id is looked up once and cached in the settings;
                // saveOptionsInPreferences below persists it.
                optionMarkTestId = simulatorTools.getSectionEuroOrientTestMark();
                simulatorSettings.setOptionEuro(optionMarkTestId);
            }
        }

        // include euro/orient section option if it differs from the chosen options
        if (marks.size() < 3 && simulatorSettings.isSectionEuroOrient() &&
                simulatorSettings.getOptionEuro() != simulatorSettings.getOption1() &&
                simulatorSettings.getOptionEuro() != simulatorSettings.getOption2()) {

            // Reached only with fewer than three marks, a euro/orient section, and an id that
            // matches neither chosen option, so the same test is never listed twice.
            Map<Integer, SimulatorTestMark> optionMap = simulatorTools.getTestMarkByTestMarkId(simulatorSettings.getOptionEuro());

            // The lookup must give exactly one entry; an empty or larger result adds nothing.
            if (optionMap.size() == 1) {

                // The single key is the test id, used to attach the SimulatorTest; a test missing
                // from the optional map is ignored.
                int testId = optionMap.keySet().iterator().next();

                if (tests.containsKey(testId)) {
                    SimulatorTestMark optionEuroOrient = optionMap.get(testId);
                    optionEuroOrient.setTest(tests.get(testId));

                    marks.add(optionEuroOrient);
                }
            }
        }


        // Closed only after the euro/orient lookup, which still needs the open database.
        simulatorTools.closeDatabase();


        ListView marksView = new ListView(getActivity());
        marksView.setDivider(null);
        marksView.setDividerHeight(0);
        marksView.setSelector(R.drawable.transparent);
        marksView.setPadding(Constants.dpToPx(5, view.getContext()),
                Constants.dpToPx(15, view.getContext()),
                Constants.dpToPx(5, view.getContext()),
                Constants.dpToPx(0, view.getContext()));
        marksView.setCacheColorHint(0);
        marksView.requestFocus(0);
        marksView.setDrawSelectorOnTop(false);
        marksView.setScrollingCacheEnabled(false);
        marksView.setItemsCanFocus(true);

        SimulatorMarksAdapter adapter = new SimulatorMarksAdapter(getActivity(), inflater, testIndex, marks);
        // Gives the adapter the full tests map and the per-slot chosen ids, alongside the marks.
        adapter.setTestSelect(tests, currentChosenTests);
        marksView.setAdapter(adapter);

        LinearLayout.LayoutParams marksViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        marksViewParams.weight = 1;

        view.addView(marksView, marksViewParams);


        RelativeLayout buttonsView = (RelativeLayout) inflater.inflate(R.layout.simulator_marks_buttons, null);
        buttonsView.setPadding(Constants.dpToPx(5, view.getContext()),
                Constants.dpToPx(15, view.getContext()),
                Constants.dpToPx(5, view.getContext()), 15);

        // This page is opened with the optional index, so the button is shown here and its
        // listener is attached.
        Button previousButton = (Button) buttonsView.findViewById(R.id.btn_simulator_previous);


        // if anticipated marks
        if (testIndex == Constants.SIMULATOR_TEST_ANTICIPATED_INDEX)
            previousButton.setVisibility(View.GONE);
        else
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AndroidUtils.hideSoftKeyboard(getActivity());

                    // Marks without a test, such as the empty placeholder, and marks that fail
                    // validation are left out of the save.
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


                    // The return to mandatory marks happens only on the optional index; otherwise
                    // the marks are saved and the page stays.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    // go back to mandatory marks
                    if (testIndex == Constants.SIMULATOR_TEST_OPTIONAL_INDEX)
                        AndroidUtils.launchSimulatorMarksFragment(fragmentManager, Constants.SIMULATOR_TEST_MANDATORY_INDEX, true);
                }
            });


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
        // The shared buttons layout is restyled so "next" reads as a calculate action on this last
        // marks page.
        nextButton.setBackgroundResource(R.drawable.btn_test_calculate);
        nextButton.setText(R.string.label_calculate);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AndroidUtils.hideSoftKeyboard(getActivity());

                // Unlike the mandatory page, invalid marks do not stop the action; they are simply
                // not saved before the bilan opens.
                List<SimulatorTestMark> validMarks = new ArrayList<SimulatorTestMark>();
                for (SimulatorTestMark mark : marks) {
                    if (mark.getTest() != null && validateMark(mark)) {
                        validMarks.add(mark);
                    }
                }

                // save valid marks
                SimulatorTools simulatorTools = new SimulatorTools(getActivity());
                simulatorTools.updateTestMarks(validMarks);
                simulatorTools.closeDatabase();


                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                if (testIndex == Constants.SIMULATOR_TEST_OPTIONAL_INDEX)
                    AndroidUtils.launchSimulatorBilanFragment(fragmentManager, false, false);
            }
        });

        // Runs during view creation, not on a click, so the euro/orient id cached above is stored
        // even if the user leaves without saving.
        simulatorSettings.saveOptionsInPreferences(getActivity());

        LinearLayout.LayoutParams buttonsViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        view.addView(buttonsView, buttonsViewParams);

        return view;
    }

    /**
     * Rebuilds both lists from the stored option1 and option2. Option2 is loaded only when option1
     * produced a mark (marks.size() == 1). Example: option1 = -1 and option2 = 7 gives empty
     * lists, which onCreateView pads to one placeholder and [-1].
     */
    private void initMarks(SimulatorSettings simulatorSettings, SimulatorTools simulatorTools) {
        currentChosenTests = new ArrayList<Integer>();
        marks = new ArrayList<SimulatorTestMark>();

        // loads marks chosen previously (if they exist)

        int optionId1 = simulatorSettings.getOption1();
        int optionId2 = simulatorSettings.getOption2();

        // get marks for the chosen options tests
        if (optionId1 != -1) {
            Map<Integer, SimulatorTestMark> optionMap1 = simulatorTools.getTestMarkByTestMarkId(optionId1);

            // Any lookup that does not return exactly one entry leaves the slot empty.
            if (optionMap1.size() == 1) {
                int testId = optionMap1.keySet().iterator().next();

                if (tests.containsKey(testId)) {
                    SimulatorTestMark option1 = optionMap1.get(testId);
                    option1.setTest(tests.get(testId));

                    // The id recorded for the slot is read from the SimulatorTest itself, not
                    // taken from the map key.
                    currentChosenTests.add(tests.get(testId).getTestId());
                    marks.add(option1);
                }
            }
        }

        if (marks.size() == 1 && optionId2 != -1) {
            Map<Integer, SimulatorTestMark> optionMap2 = simulatorTools.getTestMarkByTestMarkId(optionId2);

            if (optionMap2.size() == 1) {
                int testId = optionMap2.keySet().iterator().next();

                if (tests.containsKey(testId)) {
                    SimulatorTestMark option2 = optionMap2.get(testId);
                    option2.setTest(tests.get(testId));

                    currentChosenTests.add(tests.get(testId).getTestId());
                    marks.add(option2);
                }
            }
        }
    }


    /**
     * Goes back to mandatory marks without saving anything typed on this page.
     */
    @Override
    public void onBackPressed() throws InterruptedException {

        AndroidUtils.hideSoftKeyboard(getActivity());

        // go back to mandatory marks
        AndroidUtils.launchSimulatorMarksFragment(
                getActivity().getSupportFragmentManager(), Constants.SIMULATOR_TEST_MANDATORY_INDEX, true);

    }
}
