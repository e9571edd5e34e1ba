/*
 * Shows the simulator's bac result and, in the first round, lets the user enter second-group
 * (rattrapage) marks. onCreateView computes the score with SimulatorTools and derives the mention
 * text with getBacMention. It stacks a score panel, then a list of rattrapage marks only when a
 * first-round score is at least 8 and below 10, then a row of buttons. Calculate validates and
 * saves those marks and opens the final result. Previous saves the valid marks and goes back, or,
 * after rattrapage, reopens the first-round result. The fields tests, currentChosenTests and marks
 * are only filled when the list is built, and the listeners touch marks only in that case.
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
import android.widget.TextView;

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

public class SimulatorBilanFragment extends GenericSimulatorFragment implements CustomFragmentInterface {

    /**
     * Rattrapage tests keyed by test id; set only when the rattrapage list is shown.
     */
    private LinkedHashMap<Integer, SimulatorTest> tests;
    /**
     * Parallel to marks: for each slot, the id of the chosen test, or -1 for a slot with no test
     * yet.
     */
    private ArrayList<Integer> currentChosenTests;
    private List<SimulatorTestMark> marks;
    /**
     * True when this screen shows the final result after rattrapage marks; read from the arguments
     * bundle.
     */
    private boolean afterRattrapage;
    private double bacScore;
    private String bacMention;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = this.getArguments();
        // The fragment must be launched with an arguments bundle holding "afterRattrapage".
        afterRattrapage = bundle.getBoolean("afterRattrapage");

        // The bilan panel, the optional list and the buttons are appended to this root in that
        // order.
        LinearLayout root = (LinearLayout)super.onCreateView(inflater, container, savedInstanceState);
        SimulatorSettings simuSettings = SimulatorSettings.getInstance();

        // Settings are loaded from preferences lazily, only the first time any screen needs them.
        if (!simuSettings.isLoaded()) {
            simuSettings.loadSettingsFromPreferences(getActivity());
        }

        SimulatorTools simulatorTools = new SimulatorTools(getActivity());

        // The score must be set before getBacMention runs, because that method reads the bacScore
        // field.
        bacScore = simulatorTools.calculateBacScore(afterRattrapage);
        bacMention = getBacMention(simulatorTools);

        // On ajoute ensuite l'affichage
        boolean rattrapage = (!afterRattrapage && bacScore >= 8 && bacScore < 10);

        // The rattrapage flag above can only be true in the first round; for example 9.2 gives
        // true, while 7.5 or 10.0 gives false.
        LinearLayout bilanLayout = (LinearLayout)inflater.inflate(R.layout.simulator_bilan, null);
        bilanLayout.setPadding(Constants.dpToPx(5, root.getContext()), Constants.dpToPx(15, root.getContext()),
                Constants.dpToPx(5, root.getContext()), Constants.dpToPx(0, root.getContext()));

        TextView scoreResult = (TextView) bilanLayout.findViewById(R.id.simulator_bilan_score);
        // Formats the score with two decimals in the default locale, for example 12.5 becomes
        // "12.50 / 20".
        scoreResult.setText(String.format("%1.2f", bacScore) + " / 20");

        TextView mentionResult = (TextView) bilanLayout.findViewById(R.id.simulator_bilan_mention);
        mentionResult.setText(bacMention);

        LinearLayout.LayoutParams paramsBilan;
        // Without a rattrapage list, the bilan panel takes the spare height (weight 1); with one,
        // the panel wraps its content and the list gets the weight.
        if (!rattrapage) {
            paramsBilan = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            paramsBilan.weight = 1;
        } else {
            paramsBilan = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        root.addView(bilanLayout, paramsBilan);

        // Ajout possibilité de choisir les rattrapages
        if(rattrapage) {
            // tests must be set before initMarks, which keeps only stored marks whose test id is
            // in this map.
            tests = simulatorTools.getRattrapageTests();
            Log.d("DEBUG", tests.toString());

            // Initialisation des marks possibles
            initMarks(simuSettings, simulatorTools);

            ListView list = new ListView(getActivity());
            list.setDivider(null);
            list.setDividerHeight(0);
            list.setSelector(R.drawable.transparent);
            list.setPadding(Constants.dpToPx(5, root.getContext()), Constants.dpToPx(15, root.getContext()),
                    Constants.dpToPx(5, root.getContext()), Constants.dpToPx(0, root.getContext()));
            list.setCacheColorHint(0);
            list.requestFocus(0);
            list.setDrawSelectorOnTop(false);
            list.setScrollingCacheEnabled(false);
            list.setItemsCanFocus(true);

            // The adapter receives the same marks list instance that the Previous and Calculate
            // buttons later validate and save.
            SimulatorMarksAdapter adapterListe = new SimulatorMarksAdapter(getActivity(), inflater, Constants.SIMULATOR_TEST_RATTRAPAGE_INDEX, marks);

            adapterListe.setTestSelect(tests, currentChosenTests);
            list.setAdapter(adapterListe);

            LinearLayout.LayoutParams paramsList = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            paramsList.weight = 1;

            root.addView(list, paramsList);
        }

        // All database reads for building the view are done here; each click handler opens and
        // closes its own SimulatorTools.
        simulatorTools.closeDatabase();

        // Ajout du choix entre bilan et rattrapages
        RelativeLayout marksButtonsLayout = (RelativeLayout)inflater.inflate(R.layout.simulator_marks_buttons, null);
        marksButtonsLayout.setPadding(Constants.dpToPx(5, root.getContext()), Constants.dpToPx(15, root.getContext()),
                Constants.dpToPx(5, root.getContext()), 15);

        Button previousButton = (Button) marksButtonsLayout.findViewById(R.id.btn_simulator_previous);

        // In the first round, Previous is turned into a "redo" button; after rattrapage it keeps
        // the layout's default look.
        if (!afterRattrapage) {
            previousButton.setBackgroundResource(R.drawable.btn_test_redo);
            previousButton.setText(R.string.label_redo);
        }
        // Copied into a final local so the anonymous click listeners can read it.
        final boolean rattrapageNeeded = rattrapage;

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.hideSoftKeyboard(getActivity());

                if (!afterRattrapage) {

                    // Only a partial save happens here: slots without a test, or with text outside
                    // 0..20 such as "25", are skipped rather than reported.
                    if (rattrapageNeeded) {
                        List<SimulatorTestMark> validMarks = new ArrayList<SimulatorTestMark>();
                        for(SimulatorTestMark mark : marks) {
                            if (mark.getTest() != null && validateMark(mark)) {
                                validMarks.add(mark);
                            }
                        }


                        // On enregistre les marks
                        SimulatorTools simulatorTools = new SimulatorTools(getActivity());
                        simulatorTools.updateTestMarks(validMarks);
                        simulatorTools.closeDatabase();
                    }

                    // After any save, the activity's own back handling leaves this screen.
                    getActivity().onBackPressed();
                } else {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // After rattrapage, Previous reopens this bilan with the flags (false, true),
                    // unlike the (true, false) that Calculate uses to reach the final result.
                    AndroidUtils.launchSimulatorBilanFragment(fragmentManager, false, true);
                }

            }
        });


        Button changeChoices = (Button) marksButtonsLayout.findViewById(R.id.btn_simulator_change_choices);
        changeChoices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.hideSoftKeyboard(getActivity());

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                AndroidUtils.launchSimulatorChoiceFragment(fragmentManager, true);
            }
        });

        Button nextButton = (Button) marksButtonsLayout.findViewById(R.id.btn_simulator_next);

        // Calculate only exists in the first round when a rattrapage is possible; in every other
        // case the button is hidden.
        if (rattrapage && !afterRattrapage) {
            nextButton.setBackgroundResource(R.drawable.btn_test_calculate);
            nextButton.setText(R.string.label_calculate);

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AndroidUtils.hideSoftKeyboard(getActivity());

                    boolean valid = true;

                    if (rattrapageNeeded) {

                        // On verifie les notes rentrées
                        if (SimulatorSettings.getInstance().getRattrapage1() == -1 || SimulatorSettings.getInstance().getRattrapage2() == -1) {
                            valid = false;
                            showErrorDialog(getString(R.string.simulator_rattrapages_error));
                        } else {
                            int i = 0;
                            // Stops at the first invalid mark; the marks before it have already
                            // had setMark applied by validateMark.
                            while (valid && i < marks.size()) {
                                valid = validateMark(marks.get(i));
                                i++;
                            }

                            if(!valid) {
                                showErrorDialog();
                            }
                        }

                        if (valid) {

                            // On enregistre les marks
                            SimulatorTools simulatorTools = new SimulatorTools(getActivity());
                            // Unlike Previous, this saves every mark, and only after all of them
                            // passed validation.
                            simulatorTools.updateTestMarks(marks);
                            simulatorTools.closeDatabase();

                            // On passe sur le bilan final
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            AndroidUtils.launchSimulatorBilanFragment(fragmentManager, true, false);
                        }
                    }
                }
            });
        } else {
            nextButton.setVisibility(View.GONE);
        }

        if (!afterRattrapage) {
            // Runs once while the view is built, and only in the first round, so it stores the
            // choices as they stand at that moment.
            simuSettings.saveRattrapagesInPreferences(getActivity());
        }

        LinearLayout.LayoutParams paramsButtons = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        root.addView(marksButtonsLayout, paramsButtons);

        return root;
    }

    /**
     * Maps the score to text. In the first round, 7.9 gives refused, 9 gives second group, and 13
     * gives accepted plus the AB mention (12 to 14), with B for 14 to 16 and TB for 16 and above.
     * After rattrapage, 9.9 gives refused and 10 or more gives accepted with no grade mention. The
     * euro/orient mention is added only in the first round at 10 or more.
     */
    private String getBacMention(SimulatorTools simulatorTools) {

        String bacMention = "";

        if ((!afterRattrapage && bacScore < 8) || (afterRattrapage && bacScore < 10)) {
            bacMention = getString(R.string.simulator_mention_refused);
        } else if (!afterRattrapage && bacScore >= 8 && bacScore < 10) {
            bacMention = getString(R.string.simulator_mention_second_group);
        } else if (bacScore >= 10) {
            bacMention = getString(R.string.simulator_mention_accepted);
        }

        if (!afterRattrapage && bacScore >= 10) {
            if(bacScore >= 12 && bacScore < 14) {
                bacMention += ", " + getString(R.string.simulator_mention_ab);
            } else if(bacScore >= 14 && bacScore < 16) {
                bacMention += ", " + getString(R.string.simulator_mention_b);
            } else if(bacScore >= 16) {
                bacMention += ", " + getString(R.string.simulator_mention_tb);
            }

            // Mention section euro/orient
            if(SimulatorSettings.getInstance().isSectionEuroOrient() && simulatorTools.hasEuroOrientMention()) {
                bacMention += ", " + getString(R.string.simulator_mention_euro_orient);
            }
        }

        return bacMention;
    }

    /**
     * Builds up to two mark slots from the stored rattrapage choices. For example, id1=5 found
     * with id2=-1 gives the loaded mark plus an empty slot. id1=-1 with id2 found gives an empty
     * slot plus the loaded mark. id1 set but not found leaves a single empty slot, because the
     * second branch then only adds an empty slot.
     */
    private void initMarks(SimulatorSettings simuSettings, SimulatorTools simulatorTools) {
        currentChosenTests = new ArrayList<Integer>();
        marks = new ArrayList<SimulatorTestMark>();

        // Récupération des marks, s'il y en a
        int testMarkId1 = simuSettings.getRattrapage1();
        int testMarkId2 = simuSettings.getRattrapage2();

        if (testMarkId1 != -1) {
            Map<Integer, SimulatorTestMark> markTmp = simulatorTools.getTestMarkByTestMarkId(testMarkId1);

            // ON ne peut avoir qu'un seul mark
            if(markTmp.size() == 1) {
                // The map's single key is the test id of the stored mark.
                int testId = markTmp.keySet().iterator().next();
                // A stored mark is dropped if its test is no longer among the current rattrapage
                // tests.
                if (tests.containsKey(testId)) {
                    SimulatorTestMark testMark = markTmp.get(testId);
                    testMark.setTest(tests.get(testId));

                    currentChosenTests.add(tests.get(testId).getTestId());
                    marks.add(testMark);
                }
            }
        } else {
            createNewTestMark();
        }

        if (marks.size() == 1 && testMarkId2 != -1) {
            Map<Integer, SimulatorTestMark> markTmp = simulatorTools.getTestMarkByTestMarkId(testMarkId2);

            // ON ne peut avoir qu'un seul mark
            if(markTmp.size() == 1) {
                int testId = markTmp.keySet().iterator().next();
                if (tests.containsKey(testId)) {
                    SimulatorTestMark testMark = markTmp.get(testId);
                    testMark.setTest(tests.get(testId));

                    currentChosenTests.add(tests.get(testId).getTestId());
                    marks.add(testMark);
                }
            }
        } else {
            createNewTestMark();
        }

    }

    /**
     * An empty slot has mark 0, is flagged as rattrapage and has no test; adding -1 keeps
     * currentChosenTests aligned with marks.
     */
    private void createNewTestMark() {
        SimulatorTestMark testMark = new SimulatorTestMark();
        testMark.setMark(0);
        testMark.setRattrapage(true);
        currentChosenTests.add(-1);
        marks.add(testMark);
    }



    @Override
    public void onBackPressed() throws InterruptedException {
        AndroidUtils.hideSoftKeyboard(getActivity());
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Back from the result returns to the marks screen for the anticipated tests.
        AndroidUtils.launchSimulatorMarksFragment(fragmentManager, Constants.SIMULATOR_TEST_ANTICIPATED_INDEX, true);
    }
}
