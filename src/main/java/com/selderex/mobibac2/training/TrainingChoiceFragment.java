/*
 * Builds the revision setup screen: a list of choice rows with a start button as its footer. The
 * selected index for each choice lives in the SessionSave singleton's current training choices, so
 * selections outlive this fragment instance. On first use every entry is -1. When there is only
 * one subject, its row is dropped from the list and subject 0 is preselected. The start button
 * checks the first three entries and either launches the training item fragment or shows a
 * warning. onResume and onPause set and clear the current view id.
 */
package com.selderex.mobibac2.training;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.adapter.TrainingChoiceAdapter;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.PListTools;
import com.selderex.mobibac2.helper.SessionSave;
import com.selderex.mobibac2.model.Subject;
import com.selderex.mobibac2.model.TrainingChoice;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;

import java.util.List;

public class TrainingChoiceFragment extends Fragment implements CustomFragmentInterface {

	private boolean singleSubject;
	private Button settingsButton;
	private Button backButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
		backButton = (Button) getActivity().findViewById(R.id.btn_back);

		LinearLayout revisionsLayout = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);

		LinearLayout pageHeader = (LinearLayout) revisionsLayout.findViewById(R.id.page_header);
		pageHeader.setVisibility(View.VISIBLE);

		TextView pageTitle = (TextView) revisionsLayout.findViewById(R.id.page_title);
		pageTitle.setText(R.string.revisions_title);
		pageTitle.setVisibility(View.VISIBLE);

		final PListTools plistTools = PListTools.getInstance(getActivity());
		List<TrainingChoice> choices = plistTools.getRevisionsChoices();
		// The first TrainingChoice holds the subjects; a single option there means there is
		// nothing to pick.
		singleSubject = choices.get(0).getChoices().size() == 1;

		SessionSave sessionSave = SessionSave.getInstance();
		final List<Integer> currentChoices = sessionSave.getCurrentTrainingChoices();
		// Initialised only when empty, so earlier picks survive returning to this screen. For 3
		// choices this gives [-1,-1,-1]. In single-subject mode add(0,0) inserts at the front,
		// giving [0,-1,-1,-1], and the validation below reads only the first three.
		if (currentChoices.size() == 0) {
			for (int i = 0; i < choices.size(); i++) {
				currentChoices.add(i, -1);
			}
			if (singleSubject) {
				currentChoices.add(0, 0);
			}
			sessionSave.setCurrentTrainingChoices(currentChoices);
		}

		final ListView trainingChoices = new ListView(revisionsLayout.getContext());

		View trainingBegin = inflater.inflate(R.layout.training_choice_button, null);
		Button trainingBeginButton = (Button) trainingBegin.findViewById(R.id.btn_training_begin);
		trainingBeginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Read again at click time from SessionSave, not from the list captured when the
				// view was built.
				List<Integer> userChoices = SessionSave.getInstance().getCurrentTrainingChoices();
				List<Subject> subjects = plistTools.getSubjects();

				boolean isValid = true;
				String errorMessage = "";

				// A negative entry means unset. Each missing pick appends its own message, so all
				// gaps are reported in one dialog.
				if (userChoices.get(0) < 0) {
					isValid = false;
					errorMessage += "Vous n'avez pas choisi quelle matière réviser.\n";
				}
				if (userChoices.get(1) < 0) {
					isValid = false;
					errorMessage += "\nVous n'avez pas choisi pendant combien de temps réviser.\n";
				}
				if (userChoices.get(2) < 0) {
					isValid = false;
					errorMessage += "\nVous n'avez pas choisi quelles notions réviser en priorité.";
				}

				if (isValid) {
					// The duration index is passed plus one, so the first duration option arrives
					// as 1.
					AndroidUtils.launchTrainingItemFragment(getActivity().getSupportFragmentManager(),
							subjects.get(userChoices.get(0)), userChoices.get(1) + 1, userChoices.get(2));
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.warning_dialog);
					builder.setMessage(errorMessage);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
					((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
				}
			}
		});
		// Added before setAdapter, which older ListView versions require for footers.
		trainingChoices.addFooterView(trainingBegin);

		TrainingChoiceAdapter adapter;
		// In single-subject mode the adapter gets both lists without their first entry, so no
		// subject row appears. subList returns a view, so writes the adapter makes reach the
		// session list, shifted by one.
		if (!singleSubject) {
			adapter = new TrainingChoiceAdapter(getActivity(), inflater, choices, singleSubject);
			adapter.setCurrentChoices(currentChoices);
		} else {
			adapter = new TrainingChoiceAdapter(getActivity(), inflater, choices.subList(1, choices.size()),
					singleSubject);
			adapter.setCurrentChoices(currentChoices.subList(1, currentChoices.size()));
		}
		trainingChoices.setAdapter(adapter);
		trainingChoices.setDivider(null);
		trainingChoices.setDividerHeight(Constants.dpToPx(Constants.WEL_TRAINING_CHOICE_SEPARATOR_HEIGHT, revisionsLayout.getContext()));
		trainingChoices.setSelector(R.drawable.transparent);
		trainingChoices.setPadding(Constants.dpToPx(Constants.WEL_TRAINING_CHOICE_PADDING_LEFT, revisionsLayout.getContext()), Constants.dpToPx(Constants.WEL_TRAINING_CHOICE_PADDING_TOP,
				revisionsLayout.getContext()), Constants.dpToPx(Constants.WEL_TRAINING_CHOICE_PADDING_RIGHT, revisionsLayout.getContext()), Constants.dpToPx(Constants.WEL_TRAINING_CHOICE_PADDING_BOTTOM,
				revisionsLayout.getContext()));
		// A transparent cache hint keeps the list background from flashing while scrolling.
		trainingChoices.setCacheColorHint(0x00000000);
		trainingChoices.requestFocus(0);
		trainingChoices.setDrawSelectorOnTop(false);
		trainingChoices.setScrollingCacheEnabled(false);

		// The height comes from AndroidUtils.getListFullHeight on the fully set-up list instead of
		// filling the parent.
		LinearLayout.LayoutParams trainingChoicesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, AndroidUtils.getListFullHeight(trainingChoices));
		revisionsLayout.addView(trainingChoices, trainingChoicesParams);

		AndroidUtils.BACK_ENABLED = true;

		return revisionsLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		settingsButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		
		// The view id is set while this screen is resumed and reset to -1 in onPause, so
		// SessionSave only reports it while visible.
		SessionSave.getInstance().setCurrentViewId(Constants.TRAINING_VIEW_ID);
        CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer)getActivity().findViewById(R.id.slidingMenuDrawer);
        if(bottomBarLayout.isOpened()){
        	bottomBarLayout.animateClose();
        }
	}
	
    @Override
    public void onPause(){
        super.onPause();
        
        SessionSave.getInstance().setCurrentViewId(-1);
    }
	
	@Override
    public void onBackPressed() throws InterruptedException {
    	AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true, false);
    }

}
