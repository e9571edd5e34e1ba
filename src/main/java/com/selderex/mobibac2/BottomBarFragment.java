/*
 * Inflates a bottom bar of four buttons (training, simulator, health and trophies) and wires each
 * one to open its screen through AndroidUtils, using the activity's support FragmentManager. Each
 * listener first reads the current view id from the SessionSave singleton. It does nothing when
 * that id matches its own screen, so tapping the active tab again does not relaunch it. The
 * simulator button also loads SimulatorSettings from preferences the first time. It then opens the
 * marks screen when those settings validate, and the choice screen otherwise.
 */
package com.selderex.mobibac2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.SessionSave;
import com.selderex.mobibac2.model.SimulatorSettings;

public class BottomBarFragment extends Fragment {

    /**
     * Each RelativeLayout container acts as a clickable button; the references are set in
     * onCreateView.
     */
    private RelativeLayout trainingBtn;
    private RelativeLayout simulatorBtn;
    private RelativeLayout healthBtn;
    private RelativeLayout trophyBtn;

    /**
     * Built by createOnClickListeners, which must run before the setOnClickListener calls or they
     * would receive null.
     */
    private View.OnClickListener clickTraining;
    private View.OnClickListener clickSimulator;
    private View.OnClickListener clickHealth;
    private View.OnClickListener clickTrophy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_bar, container, false);
        trainingBtn = (RelativeLayout) view.findViewById(R.id.btn_training);
        simulatorBtn = (RelativeLayout) view.findViewById(R.id.btn_simulator);
        healthBtn = (RelativeLayout) view.findViewById(R.id.btn_health);
        trophyBtn = (RelativeLayout) view.findViewById(R.id.btn_trophy);

        createOnClickListeners();

        trainingBtn.setOnClickListener(clickTraining);
        simulatorBtn.setOnClickListener(clickSimulator);
        healthBtn.setOnClickListener(clickHealth);
        trophyBtn.setOnClickListener(clickTrophy);

        return view;
    }

    /**
     * Each listener calls getActivity() only at click time, so it needs the fragment to be
     * attached to an activity when tapped.
     */
    private void createOnClickListeners() {

        // training mode
        clickTraining = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // current view loaded
                int currentView = SessionSave.getInstance().getCurrentViewId();

                // TRAINING_VIEW_ID is 100; any other current id, including one from another tab,
                // launches the training choice screen.
                if (currentView != Constants.TRAINING_VIEW_ID) {
                    AndroidUtils.launchTrainingChoiceFragment(getActivity().getSupportFragmentManager(), false);
                }
            }
        };

        // simulator mode
        clickSimulator = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentView = SessionSave.getInstance().getCurrentViewId();

                if (currentView != Constants.SIMULATOR_VIEW_ID) {
                    SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();
                    // The settings singleton is loaded from preferences only once; later taps
                    // reuse what is already in memory.
                    if (!simulatorSettings.isLoaded()) {
                        // settings need to be loaded from preferences
                        simulatorSettings.loadSettingsFromPreferences(getActivity());
                    }

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    // Valid settings skip the choice screen and open marks for
                    // SIMULATOR_TEST_ANTICIPATED_INDEX, which is 1.
                    if (simulatorSettings.validate()) {
                        // valid settings : give marks
                        AndroidUtils.launchSimulatorMarksFragment(
                                fragmentManager,
                                Constants.SIMULATOR_TEST_ANTICIPATED_INDEX,
                                false
                        );
                    } else {
                        // launch simulator choice fragment
                        AndroidUtils.launchSimulatorChoiceFragment(
                                getActivity().getSupportFragmentManager(),
                                false
                        );
                    }
                }
            }
        };

        // health coaching course and test
        clickHealth = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentView = SessionSave.getInstance().getCurrentViewId();

                if (currentView != Constants.HEALTH_VIEW_ID) {
                    // Health opens a tree screen for the "coaching" subject, using coaching.db,
                    // content index 0 and the "_coaching" suffix.
                    AndroidUtils.launchImctreeFragmentTransaction(
                            getActivity().getSupportFragmentManager(),
                            false,
                            Constants.HEALTH_SUBJECT_ID,
                            Constants.HEALTH_SUBJECT_DB,
                            Constants.IMCDOC_CONTENT_INDEX,
                            Constants.HEALTH_SUFFIXE);
                }
            }
        };

        // launch trophies home page
        clickTrophy = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentView = SessionSave.getInstance().getCurrentViewId();

                // The trophies home page opens only when trophies is not the current view, which
                // is id 103.
                if (currentView != Constants.TROPHY_VIEW_ID) {
                    AndroidUtils.launchTrophiesFragment(
                            getActivity().getSupportFragmentManager(),
                            false);
                }
            }
        };
    }
}
