/*
 * Shows the options of a single revision choice, picked by the "trainingChoiceId" argument as an
 * index into PListTools' revision choices. The rows come from TrainingChoiceSelectAdapter in a
 * list that fills the shared page layout under the revisions header. The adapter receives both the
 * index and the choice, so it can tell which entry it edits. Back returns to the choice screen
 * rather than the main one.
 */
package com.selderex.mobibac2.training;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.adapter.TrainingChoiceSelectAdapter;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.PListTools;
import com.selderex.mobibac2.model.TrainingChoice;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;

import java.util.List;

public class TrainingChoiceSelectFragment extends Fragment implements CustomFragmentInterface {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		// A missing key reads as 0, the subjects choice. An index outside the list makes the get
		// below throw.
		int trainingChoiceId = args.getInt("trainingChoiceId");
		
		LinearLayout selectChoiceLayout = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);

		LinearLayout pageHeader = (LinearLayout) selectChoiceLayout.findViewById(R.id.page_header);
		pageHeader.setVisibility(View.VISIBLE);

		TextView pageTitle = (TextView) selectChoiceLayout.findViewById(R.id.page_title);
		pageTitle.setText(R.string.revisions_title);
		pageTitle.setVisibility(View.VISIBLE);

		final PListTools plistTools = PListTools.getInstance(getActivity());
		final List<TrainingChoice> revisionsChoices = plistTools.getRevisionsChoices();
		final TrainingChoice trainingChoice = revisionsChoices.get(trainingChoiceId); 

		final ListView trainingChoices = new ListView(selectChoiceLayout.getContext());
		
		TrainingChoiceSelectAdapter adapter;
		adapter = new TrainingChoiceSelectAdapter(getActivity(), inflater, trainingChoiceId, trainingChoice);
		trainingChoices.setAdapter(adapter);
		trainingChoices.setDivider(null);
		// No divider spacing here, unlike the choice screen, which uses a dp separator height.
		trainingChoices.setDividerHeight(0);
		trainingChoices.setSelector(R.drawable.transparent);
		trainingChoices.setPadding(Constants.dpToPx(Constants.WEL_TRAINING_CHOICE_PADDING_LEFT, selectChoiceLayout.getContext()), Constants.dpToPx(Constants.WEL_TRAINING_CHOICE_PADDING_TOP, selectChoiceLayout.getContext()), Constants.dpToPx(Constants.WEL_TRAINING_CHOICE_PADDING_RIGHT, selectChoiceLayout.getContext()), Constants.dpToPx(Constants.WEL_TRAINING_CHOICE_PADDING_BOTTOM, selectChoiceLayout.getContext()));
		trainingChoices.setCacheColorHint(0x00000000);
		trainingChoices.requestFocus(0);
		trainingChoices.setDrawSelectorOnTop(false);
		trainingChoices.setScrollingCacheEnabled(false);
		// Fills the remaining page space, whereas the choice screen sizes its list to the computed
		// content height.
		ViewGroup.LayoutParams trainingChoicesParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		selectChoiceLayout.addView(trainingChoices, trainingChoicesParams);

		return selectChoiceLayout;
	}
	
	@Override
	public void onResume() {
	    super.onResume();

        // Only the drawer is handled on resume; this screen leaves the header buttons and the
        // session view id as they are.
        CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer)getActivity().findViewById(R.id.slidingMenuDrawer);
        if(bottomBarLayout.isOpened()){
        	bottomBarLayout.animateClose();
        }
	}
	
	@Override
    public void onBackPressed() throws InterruptedException {
    	// Back goes one level up to the choice screen, whose picks are still held in SessionSave.
    	AndroidUtils.launchTrainingChoiceFragment(getActivity().getSupportFragmentManager(), true);
    }

}
