/*
 * Lists training settings, one row per TrainingChoice, each showing its title and the option
 * picked so far. currentChoices holds one index per row into that choice's option list, with -1
 * meaning nothing is picked. It starts as all -1 and can be replaced. Tapping a row opens the
 * selection screen for that row.
 */
package com.selderex.mobibac2.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.model.TrainingChoice;

import java.util.ArrayList;
import java.util.List;

public class TrainingChoiceAdapter extends BaseAdapter {

	protected final FragmentActivity context;
	private final List<TrainingChoice> choices;
	private final LayoutInflater inflater;
	private final boolean singleSubject;
	/**
	 * Read by position in getView, so any list passed to setCurrentChoices needs at least getCount
	 * entries.
	 */
	private List<Integer> currentChoices;

	public TrainingChoiceAdapter(FragmentActivity context, LayoutInflater inflater, List<TrainingChoice> choices, boolean singleSubject) {
		this.context = context;
		this.inflater = inflater;
		this.choices = choices;
		this.singleSubject = singleSubject;
		this.currentChoices = new ArrayList<Integer>();
		for (int i = 0; i < this.choices.size(); i++) {
			currentChoices.add(i, -1);
		}
	}

	public void setCurrentChoices(List<Integer> currentChoices) {
		this.currentChoices = currentChoices;
	}

	static class TrainingChoiceHolder {
		protected RelativeLayout trainingItemChoice;
		protected TextView trainingItemTitle;
		protected TextView trainingItemCurrentChoice;
	}

	@Override
	public int getCount() {
		return choices.size();
	}

	@Override
	public TrainingChoice getItem(int position) {
		return choices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same fixed id, whatever its position.
		return 2131230913L;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row; convertView is not reused, and the holder is kept only
		// as the row's tag.
		final View row = inflater.inflate(R.layout.training_choice_item, parent, false);
		TrainingChoice rowObject = getItem(position);

		TrainingChoiceHolder holder = new TrainingChoiceHolder();

		TextView trainingItemTitle = (TextView) row.findViewById(R.id.training_item_title);
		trainingItemTitle.setText(rowObject.getTitle());
		holder.trainingItemTitle = trainingItemTitle;

		TextView trainingItemCurrentChoice = (TextView) row.findViewById(R.id.training_item_current_choice);
		// -1 shows the choice's none text. Any other value selects an option by index, so 2 shows
		// the third option.
		if (currentChoices.get(position) == -1) {
			trainingItemCurrentChoice.setText(rowObject.getNoneChoice());
		} else {
			trainingItemCurrentChoice.setText(rowObject.getChoices().get(currentChoices.get(position)));
		}
		holder.trainingItemCurrentChoice = trainingItemCurrentChoice;

		RelativeLayout trainingItemChoice = (RelativeLayout) row.findViewById(R.id.training_item_choice);
		// With singleSubject, position 0 is sent as id 1, 1 as 2 and so on; otherwise the position
		// is sent unchanged.
		final int choiceId = (singleSubject) ? position + 1 : position;

		trainingItemChoice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AndroidUtils.launchTrainingChoiceSelectFragment(context.getSupportFragmentManager(), choiceId);
			}
		});

		holder.trainingItemChoice = trainingItemChoice;
		row.setTag(holder);
		return row;
	}
}
