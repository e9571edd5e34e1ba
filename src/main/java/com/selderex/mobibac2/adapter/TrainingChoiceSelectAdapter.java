/*
 * Lists the options of one TrainingChoice so the user can pick one. Each call inflates a fresh
 * row. The first row also shows the choice's title, and option cells alternate backgrounds, with a
 * bottom variant on the last one. Tapping an option saves its position in the session under this
 * adapter's index, then opens the training choice screen again.
 */
package com.selderex.mobibac2.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.SessionSave;
import com.selderex.mobibac2.model.TrainingChoice;

public class TrainingChoiceSelectAdapter extends BaseAdapter {

	protected final FragmentActivity context;
	/**
	 * The slot in the session's training choices that a pick is saved under.
	 */
	private final int index;
	private final TrainingChoice choices;

	static class TrainingSelectChoiceHolder {
		TextView trainingSelectItemTitle;
		TextView trainingSelectItemChoice;
	}

	private final LayoutInflater inflater;

	public TrainingChoiceSelectAdapter(FragmentActivity context, LayoutInflater inflater, int index, TrainingChoice choices) {
		this.context = context;
		this.inflater = inflater;
		this.index = index;
		this.choices = choices;
	}

	@Override
	public int getCount() {
		return choices.getChoices().size();
	}

	@Override
	public String getItem(int position) {
		return choices.getChoices().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same fixed id, whatever its position.
		return 2131230832L;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final View row = inflater.inflate(R.layout.training_choice_select_item, parent, false);

		TrainingSelectChoiceHolder holder = new TrainingSelectChoiceHolder();

		TextView trainingSelectItemTitle = (TextView) row.findViewById(R.id.training_select_item_title);
		// Only the first row makes the title visible and fills it in; the other rows leave the
		// title view as inflated.
		if (position == 0) {
			trainingSelectItemTitle.setVisibility(View.VISIBLE);
			trainingSelectItemTitle.setText(choices.getTitle());
		}
		holder.trainingSelectItemTitle = trainingSelectItemTitle;

		TextView trainingSelectItemChoice = (TextView) row.findViewById(R.id.training_select_item_choice);
		trainingSelectItemChoice.setText(choices.getChoices().get(position));

		// Parity picks the tile, and the last option gets the bottom variant. With four options,
		// positions 0 to 3 get tile2, tile1, tile2, bottom_odd.
		if (position % 2 == 0) {
			if (position == getCount() - 1) {
				trainingSelectItemChoice.setBackgroundResource(R.drawable.bkgrd_box_selected_bottom_even);
			} else {
				trainingSelectItemChoice.setBackgroundResource(R.drawable.bkgrd_box_selected_tile2);
			}
		} else {
			if (position == getCount() - 1) {
				trainingSelectItemChoice.setBackgroundResource(R.drawable.bkgrd_box_selected_bottom_odd);
			} else {
				trainingSelectItemChoice.setBackgroundResource(R.drawable.bkgrd_box_selected_tile1);
			}
		}

		// Copied into a final local so the click listener can capture this row's position.
		final int selectedValue = position;
		trainingSelectItemChoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pick is stored before the choice screen opens, so that screen can read the
				// new value from the session.
				SessionSave.getInstance().setCurrentTrainingChoice(index, selectedValue);
				AndroidUtils.launchTrainingChoiceFragment(context.getSupportFragmentManager(), true);
			}

		});
		holder.trainingSelectItemChoice = trainingSelectItemChoice;
		row.setTag(holder);
		return row;
	}
}
