/*
 * Shows the summary of a finished training session. It lists the chosen subject, priority and
 * planned duration beside the measured time, the counts of pages, sounds, lexicons and tests, and
 * an average score scaled to Constants.MAX_SCORE. Every input comes from the fragment arguments
 * and is read once in onCreateView into fields. onResume later reuses those fields to pick which
 * trophy dialog to show. Redo reopens the choice screen, exit hands over to the activity's back
 * handling, and this fragment's own onBackPressed opens the main fragment.
 */
package com.selderex.mobibac2.training;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.PListTools;
import com.selderex.mobibac2.model.Subject;
import com.selderex.mobibac2.model.TrainingChoice;
import com.selderex.mobibac2.trophy.TrophiesDialogs;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;

import java.util.ArrayList;
import java.util.List;

public class TrainingBilanFragment extends Fragment implements CustomFragmentInterface {

	private static final String LOG_TAG = "TrainingBilanFragment";
	private String subjectId;
	/**
	 * Counts five-minute steps: the display multiplies it by 5*60 to get the value passed to
	 * formatDuration. onResume also tests it against 1 and 4.
	 */
	private int duration;
	/**
	 * Index into the option list of the last revision choice, which holds the priorities.
	 */
	private int selectedPriority;
	/**
	 * Measured length in the unit formatDuration takes, cut to int when displayed.
	 */
	private long realDuration;
	private int nbPages;
	private int nbSounds;
	private int nbLexicons;
	private int nbTests;
	/**
	 * Parallel to totals: entry i of each belongs to the same test, so totals must have at least
	 * as many entries as scores.
	 */
	private ArrayList<Integer> scores;
	private ArrayList<Integer> totals;
	private PListTools plistTools;
	private Button settingsButton;
	private Button backButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The settings and back buttons belong to the activity, not this layout; they are kept so
		// onResume can switch their visibility.
		settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
		backButton = (Button) getActivity().findViewById(R.id.btn_back);
		plistTools = PListTools.getInstance(getActivity());

		LinearLayout pageLayout = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);

		LinearLayout pageHeader = (LinearLayout) pageLayout.findViewById(R.id.page_header);
		pageHeader.setVisibility(View.VISIBLE);

		TextView pageTitle = (TextView) pageLayout.findViewById(R.id.page_title);
		pageTitle.setText(R.string.revisions_title);
		pageTitle.setVisibility(View.VISIBLE);

		// Inflated without a parent; its layout params are supplied when it is added to pageLayout
		// at the end.
		RelativeLayout bilanLayout = (RelativeLayout) inflater.inflate(R.layout.training_bilan, null);

		// Arguments are required: a null Bundle throws here. A missing int or long key reads as 0,
		// and a missing list reads as null, which then fails in the score loop.
		Bundle args = getArguments();
		subjectId = args.getString("subjectId");
		duration = args.getInt("duration");
		selectedPriority = args.getInt("selectedPriority");
		Log.v(LOG_TAG, "CHOICES - subjectId: " + subjectId + ", duration: " + duration + ", selectedPriority: "
				+ selectedPriority);
		realDuration = args.getLong("realDuration");
		nbPages = args.getInt("nbPages");
		nbSounds = args.getInt("nbSounds");
		nbLexicons = args.getInt("nbLexicons");
		nbTests = args.getInt("nbTests");
		scores = (ArrayList<Integer>) args.getSerializable("scores");
		totals = (ArrayList<Integer>) args.getSerializable("totals");
		Log.v(LOG_TAG, "RESULTS - realDuration: " + realDuration + ", nbPages: " + nbPages + ", nbSounds: " + nbSounds
				+ ", nbLexicons: " + nbLexicons + ", nbTests: " + nbTests + ", scores: " + scores + ", totals: "
				+ totals);

		// Linear search by id. If no subject matches, subject stays null and setting the title
		// throws.
		List<Subject> subjects = plistTools.getSubjects();
		Subject subject = null;
		for (Subject s : subjects) {
			if (s.getId().equals(subjectId)) {
				subject = s;
				break;
			}
		}

		TextView trainingSubject = (TextView) bilanLayout.findViewById(R.id.training_bilan_subject);
		trainingSubject.setText(subject.getTitle());

		List<TrainingChoice> trainingChoices = plistTools.getRevisionsChoices();
		TextView trainingSelectedPriority = (TextView) bilanLayout.findViewById(R.id.training_bilan_priority);
		trainingSelectedPriority.setText(trainingChoices.get(trainingChoices.size() - 1).getChoices()
				.get(selectedPriority));

		TextView trainingDuration = (TextView) bilanLayout.findViewById(R.id.training_bilan_selected_duration);
		// Converts steps to the formatDuration argument, e.g. duration 2 gives 2*5*60 = 600.
		trainingDuration.setText(AndroidUtils.formatDuration(duration * 5 * 60));
		TextView trainingRealDuration = (TextView) bilanLayout.findViewById(R.id.training_bilan_real_duration);
		trainingRealDuration.setText(AndroidUtils.formatDuration((int) realDuration));

		TextView trainingPages = (TextView) bilanLayout.findViewById(R.id.training_bilan_pages);
		trainingPages.setText(String.valueOf(nbPages));
		TextView trainingSounds = (TextView) bilanLayout.findViewById(R.id.training_bilan_sounds);
		trainingSounds.setText(String.valueOf(nbSounds));
		TextView trainingLexicons = (TextView) bilanLayout.findViewById(R.id.training_bilan_lexicons);
		trainingLexicons.setText(String.valueOf(nbLexicons));
		TextView trainingTests = (TextView) bilanLayout.findViewById(R.id.training_bilan_tests);
		trainingTests.setText(String.valueOf(nbTests));

		// Sums every score and every total, then scales to MAX_SCORE with integer division. With
		// scores [3,4], totals [5,5] and a maximum of 20: 7*20/10 = 14, shown as "14/20".
		// Fractions are truncated.
		int formattedScore = 0;
		int formattedTotal = Constants.MAX_SCORE;
		int globalTotal = 0;
		for (int i = 0; i < scores.size(); i++) {
			formattedScore += scores.get(i);
			globalTotal += totals.get(i);
		}
		// A zero total (no tests) would divide by zero, so the average is forced to 0.
		if (globalTotal != 0) {
			formattedScore = formattedScore * formattedTotal / globalTotal;
		} else {
			formattedScore = 0;
		}
		TextView trainingAverage = (TextView) bilanLayout.findViewById(R.id.training_bilan_average);
		trainingAverage.setText(formattedScore + "/" + formattedTotal);

		Button btnTestRedo = (Button) bilanLayout.findViewById(R.id.test_redo);
		btnTestRedo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AndroidUtils.launchTrainingChoiceFragment(getActivity().getSupportFragmentManager(), true);
			}
		});

		Button btnTestExit = (Button) bilanLayout.findViewById(R.id.test_exit);
		btnTestExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().onBackPressed();
			}
		});

		LinearLayout.LayoutParams bilanLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		pageLayout.addView(bilanLayout, bilanLayoutParams);

		AndroidUtils.BACK_ENABLED = true;

		return pageLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The header buttons are shared with other screens, so their state is reset on every
		// resume.
		settingsButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);

		CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
		if (bottomBarLayout.isOpened()) {
			bottomBarLayout.animateClose();
		}

		// Trophies are checked only when at least one test was taken. The loop stops at the first
		// score below its total. If scores is empty, isMaxScored stays true.
		if (nbTests != 0) {
			boolean isMaxScored = true;
			int index = 0;
			while (isMaxScored && index < scores.size()) {
				if (scores.get(index) < totals.get(index)) {
					isMaxScored = false;
				}
				index++;
			}

			// Only durations 1 and 4 unlock anything. Duration 1 shows 9 for all-max scores and 8
			// otherwise; duration 4 shows 11 or 10. Any other duration shows no dialog.
			if (duration == 1) {
				if (isMaxScored) {
					TrophiesDialogs.getInstance().showUnlock(getActivity(), 9);
				} else {
					TrophiesDialogs.getInstance().showUnlock(getActivity(), 8);
				}
			} else if (duration == 4) {
				if (isMaxScored) {
					TrophiesDialogs.getInstance().showUnlock(getActivity(), 11);
				} else {
					TrophiesDialogs.getInstance().showUnlock(getActivity(), 10);
				}
			}
		}
	}

	@Override
	public void onBackPressed() throws InterruptedException {
		AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true, false);
	}

}
