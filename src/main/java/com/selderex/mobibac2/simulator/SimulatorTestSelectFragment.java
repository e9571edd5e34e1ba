/*
 * Shows the list of tests that can fill one option slot. The arguments give the calling page
 * (marksIndex), the slot being edited (choiceIndex), the available tests and the chosen id for
 * each slot. Tests already chosen in other slots are removed first, so one test cannot fill two
 * slots. It then builds a label-to-id map that starts with a "none" entry of -1 and a sorted list
 * of names, and hands both to SimulatorTestSelectAdapter with the slot's current id. Back returns
 * to the options marks page or the bilan page, depending on marksIndex.
 */
package com.selderex.mobibac2.simulator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.adapter.SimulatorTestSelectAdapter;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.SessionSave;
import com.selderex.mobibac2.model.SimulatorTest;
import com.selderex.mobibac2.model.SimulatorTestComparator;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment used to display alternative optional tests list.
 *
 */
@SuppressWarnings("FieldCanBeLocal")
public class SimulatorTestSelectFragment extends Fragment implements CustomFragmentInterface {

    /**
     * marksIndex names the page that opened this list; choiceIndex is the position in
     * currentChosenTests being edited and must be below its size.
     */
    private int marksIndex, choiceIndex;

    /**
     * Available tests keyed by test id; entries are removed from it in onCreateView.
     */
    private Map<Integer, SimulatorTest> choices;

    private ArrayList<Integer> currentChosenTests;

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        marksIndex = args.getInt("marksIndex");
        choiceIndex = args.getInt("choiceIndex");
        // Unchecked casts: the arguments must hold a map of tests and an ArrayList of slot ids
        // under these keys.
        choices = (Map<Integer, SimulatorTest>) args.getSerializable("choices");
        currentChosenTests = (ArrayList<Integer>) args.getSerializable("currentChosenTests");


        LinearLayout selectChoiceLayout = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);
        LinearLayout header = (LinearLayout) selectChoiceLayout.findViewById(R.id.page_header);
        header.setVisibility(View.VISIBLE);

        // set page title
        TextView pageTitle = (TextView) selectChoiceLayout.findViewById(R.id.page_title);
        pageTitle.setText(R.string.simulator_title);
        pageTitle.setVisibility(View.VISIBLE);


        ListView simulatorChoices = new ListView(getActivity());

        // remove displayed tests for other alternative tests from list
        for (int i = 0; i < currentChosenTests.size(); i++) {
            // The edited slot and empty slots (-1) are skipped. Example: chosen [12, -1] with
            // choiceIndex 1 removes test 12, so it cannot be picked twice.
            if (i != choiceIndex && currentChosenTests.get(i) != -1)
                choices.remove(currentChosenTests.get(i));
        }

        // Insertion order keeps the "none" entry first, then tests in map order. Because it is
        // keyed by name, two tests with the same name keep only the later id.
        Map<String, Integer> choiceList = new LinkedHashMap<String, Integer>();
        List<SimulatorTest> tests = new ArrayList<SimulatorTest>();

        // Only the optional and rattrapage pages get a -1 entry, each with its own label; other
        // indexes get none.
        if (marksIndex == Constants.SIMULATOR_TEST_OPTIONAL_INDEX) {
            choiceList.put(getString(R.string.simulator_option_none_choice), -1);
        } else if (marksIndex == Constants.SIMULATOR_TEST_RATTRAPAGE_INDEX) {
            choiceList.put(getString(R.string.simulator_rattrapage_non_choice), -1);
        }

        for (Map.Entry<Integer, SimulatorTest> entry : choices.entrySet()) {
            choiceList.put(entry.getValue().getName(), entry.getKey());

            tests.add(entry.getValue());
        }

        // sort tests for display
        Collections.sort(tests, new SimulatorTestComparator());

        List<String> testsNames = new ArrayList<String>();
        // The name list always starts with the option "none" label, followed by the test names in
        // sorted order.
        testsNames.add(getString(R.string.simulator_option_none_choice));

        for (SimulatorTest test : tests) {
            testsNames.add(test.getName());
        }

        // The slot's current id (-1 when empty) is the last argument, alongside both collections.
        SimulatorTestSelectAdapter adapter = new SimulatorTestSelectAdapter(getActivity(), inflater,
                marksIndex,
                choiceIndex,
                choiceList,
                testsNames,
                currentChosenTests.get(choiceIndex));
        simulatorChoices.setAdapter(adapter);

        simulatorChoices.setDivider(null);
        simulatorChoices.setDividerHeight(0);
        simulatorChoices.setSelector(R.drawable.transparent);
        simulatorChoices.setPadding(Constants.dpToPx(Constants.SIMULATOR_CHOICE_PADDING_LEFT, selectChoiceLayout.getContext()),
                Constants.dpToPx(Constants.SIMULATOR_CHOICE_PADDING_TOP, selectChoiceLayout.getContext()),
                Constants.dpToPx(Constants.SIMULATOR_CHOICE_PADDING_RIGHT, selectChoiceLayout.getContext()),
                Constants.dpToPx(Constants.SIMULATOR_CHOICE_PADDING_BOTTOM, selectChoiceLayout.getContext()));
        simulatorChoices.setCacheColorHint(0);
        simulatorChoices.requestFocus(0);
        simulatorChoices.setDrawSelectorOnTop(false);
        simulatorChoices.setScrollingCacheEnabled(false);

        ViewGroup.LayoutParams simulatorChoicesParams = new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        selectChoiceLayout.addView(simulatorChoices, simulatorChoicesParams);

        // Static flag shared across the app, set each time this view is built.
        AndroidUtils.BACK_ENABLED = true;

        return selectChoiceLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // close sliding drawer if it is open
        CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
        // The cast requires the activity's slidingMenuDrawer view to be a CustomSlidingDrawer.
        if (bottomBarLayout.isOpened()) {
            bottomBarLayout.animateClose();
        }

        // The simulator view id is recorded only while this fragment is resumed; onPause clears it
        // to -1.
        SessionSave.getInstance().setCurrentViewId(Constants.SIMULATOR_VIEW_ID);
    }

    @Override
    public void onPause() {
        super.onPause();

        SessionSave.getInstance().setCurrentViewId(-1);
    }

    @Override
    public void onBackPressed() throws InterruptedException {

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // Any other marksIndex makes back do nothing.
        if (marksIndex == Constants.SIMULATOR_TEST_OPTIONAL_INDEX)
            AndroidUtils.launchSimulatorOptionsMarksFragment(fragmentManager, marksIndex, true);
        else if (marksIndex == Constants.SIMULATOR_TEST_RATTRAPAGE_INDEX)
            AndroidUtils.launchSimulatorBilanFragment(fragmentManager, false, true);
    }
}
