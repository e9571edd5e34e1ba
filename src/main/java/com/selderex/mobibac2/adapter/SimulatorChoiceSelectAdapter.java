/*
 * Lists simulator choices from a map of integer keys to labels, one tappable row per entry; the
 * first row also shows the list's title. Positions follow the iteration order of the map's key
 * set, so getItem and getItemKey return matching label and key for a position as long as the map
 * is not changed. Tapping a row writes its key into the SimulatorSettings singleton, as the serie
 * or the specialty depending on index, and then launches the simulator choice fragment.
 */
package com.selderex.mobibac2.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.model.SimulatorSettings;

import java.util.Map;

public class SimulatorChoiceSelectAdapter extends BaseAdapter {
	protected final FragmentActivity context;
	
    static class SimulatorSelectChoiceHolder {
        TextView simulatorSelectItemChoice;
        TextView simulatorSelectItemTitle;
    }
        
	private final LayoutInflater inflater;
	private final Map<Integer, String> choices;

	private final String title;
	private final int index;


	public SimulatorChoiceSelectAdapter(FragmentActivity context, LayoutInflater inflater, int index,
			String title, Map<Integer, String> choices) {
		super();
		this.context = context;
		this.inflater = inflater;
		this.index = index;
		this.title = title;
		this.choices = choices;
	}

	@Override
	public int getCount() {
		return choices.size();
	}

	@Override
	public String getItem(int position) {

		// Each call copies the key set into a new array sized to the map and indexes into it, so a
		// lookup costs time in proportion to the number of choices.
		Integer[] choicesKeys = new Integer[getCount()];

		choicesKeys = choices.keySet().toArray(choicesKeys);

		return choices.get(choicesKeys[position]);
	}

	public int getItemKey(int position) {

		Integer[] choicesKeys = new Integer[getCount()];

		choicesKeys = choices.keySet().toArray(choicesKeys);

		return choicesKeys[position];
	}
	
	@Override
	public long getItemId(int position) {
		return 2131230827L;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		

		View row = this.inflater.inflate(R.layout.simulator_choice_select_item, parent, false);

        SimulatorSelectChoiceHolder holder = new SimulatorSelectChoiceHolder();
        
        holder.simulatorSelectItemTitle = (TextView)row.findViewById(R.id.simulator_select_item_title);

        // Only the first row shows the title; other rows keep the visibility set in the layout.
        if(position == 0) {
        	holder.simulatorSelectItemTitle.setVisibility(View.VISIBLE);
	        holder.simulatorSelectItemTitle.setText(title);
        }
        
        holder.simulatorSelectItemChoice = (TextView)row.findViewById(R.id.simulator_select_item_choice);

        holder.simulatorSelectItemChoice.setText(getItem(position));

		// Rows alternate between two tile backgrounds by parity, and the last row uses the
		// matching bottom variant instead. Example: with 3 choices, row 0 gets tile2, row 1 gets
		// tile1, and row 2 gets bottom_even.
		if(position % 2 == 0) {
			
			if(position == getCount() -  1) {
				holder.simulatorSelectItemChoice.setBackgroundResource(R.drawable.bkgrd_box_selected_bottom_even);
			}
			else {
				holder.simulatorSelectItemChoice.setBackgroundResource(R.drawable.bkgrd_box_selected_tile2);
			}
		}
		else {
			if(position == getCount() -  1) {
				holder.simulatorSelectItemChoice.setBackgroundResource(R.drawable.bkgrd_box_selected_bottom_odd);
			}
			else {
				holder.simulatorSelectItemChoice.setBackgroundResource(R.drawable.bkgrd_box_selected_tile1);
			}			
		}
		

		holder.simulatorSelectItemChoice.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();
				// position is captured as a final value, so the key is looked up at click time
				// from the current map order.
				int selectedKey = getItemKey(position);

				if(index == Constants.SIMULATOR_SERIE_CHOICE_INDEX) {
					// Picking a different serie clears the specialty to -1; picking the serie that
					// is already selected keeps the current specialty.
					if(simulatorSettings.getSerieId() != selectedKey) {
						simulatorSettings.setSpecialtyId(-1);
						simulatorSettings.setSerieId(selectedKey);
					}
				}
				
				else if(index == Constants.SIMULATOR_SPECIALTY_CHOICE_INDEX) {
					simulatorSettings.setSpecialtyId(selectedKey);
				}

				// The stored activity is a FragmentActivity so that its support fragment manager
				// can be used to switch fragments.
				FragmentManager fragmentManager = context.getSupportFragmentManager();
				
				AndroidUtils.launchSimulatorChoiceFragment(fragmentManager, true);
				
			}
		});

        row.setTag(holder);

        return row;
	}
	
}
