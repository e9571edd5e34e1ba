/*
 * Flattens a list of sections and items into Row objects, each of which builds its own view and
 * reports its view type. A separator row is put before every section. In test mode items become
 * test rows; otherwise they become item rows whose checked state comes from viewedImcdocIds.
 * Before each redraw, notifyDataSetChanged refreshes the model: in test mode it reloads marks from
 * the database, and in sound mode it syncs the playing flags with playingRow.
 */
package com.selderex.mobibac2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.model.ImctreeItem;
import com.selderex.mobibac2.model.ImctreeRow;
import com.selderex.mobibac2.model.ImctreeSection;
import com.selderex.mobibac2.row.ImctreeItemRow;
import com.selderex.mobibac2.row.ImctreeRowType;
import com.selderex.mobibac2.row.ImctreeSectionRow;
import com.selderex.mobibac2.row.ImctreeSeparatorRow;
import com.selderex.mobibac2.row.ImctreeTestItemRow;
import com.selderex.mobibac2.row.Row;

import java.util.ArrayList;
import java.util.List;

public class ImctreeAdapter extends BaseAdapter {


	private Context context;
	private List<ImctreeRow> data;
	private LayoutInflater inflater;
	private final boolean isHealth;
	private final boolean isSound;
	private final boolean isTest;
	private boolean isPlaying;
	private List<String> viewedImcdocIds;
	private final List<Row> rows;
	private String subjectId;
	private int playingRow;

	public ImctreeAdapter(Context context, LayoutInflater inflater, List<ImctreeRow> data, List<String> viewedImcdocIds, String subjectId, boolean isHealth, boolean isSound, boolean isTest) {
		this.context=context;

		this.inflater=inflater;
		this.data=data;
		this.viewedImcdocIds = viewedImcdocIds;
		this.subjectId = subjectId;
		this.isHealth = isHealth;
		this.isSound = isSound;
		this.isTest = isTest;
		this.rows = new ArrayList<Row>();
		// buildRows uses the inflater, context, mode flags and viewed ids, so those fields are set
		// before it is called.
		buildRows();

	}



	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	
	public void setIsPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	
	public void setPlayingRow(int playingRow) {
		// The value is stored minus one, and every use adds one back. Example: setPlayingRow(3)
		// stores 2, and the row at index 3 is the one treated as playing.
		this.playingRow = playingRow - 1;
	}

	public void buildRows() {
		
		// A running index just past the end of the current section: each section adds its own row
		// count plus 2, one for the separator and one for the header. Example: sections of 3 and 2
		// rows give 5 to the first section's items and 9 to the second's, which matches their
		// positions in rows. Items before any section get 0.
		int sectionEndIndex = 0;
		
		for(ImctreeRow row : data) {
			
			if(!row.isItem()) {
				rows.add(new ImctreeSeparatorRow(inflater, context));
				rows.add(new ImctreeSectionRow(inflater, context, (ImctreeSection)row, isHealth, isTest));
				sectionEndIndex = sectionEndIndex + ((ImctreeSection)row).getRows().size() + 2;
			}
			else {
				if(!isTest) {
					ImctreeItem item = ((ImctreeItem)row);
					boolean isChecked = viewedImcdocIds.contains(item.getImcdocId());
					rows.add(new ImctreeItemRow(inflater, context, item, isChecked, sectionEndIndex));
				}
				else {
					rows.add(new ImctreeTestItemRow(inflater, context, (ImctreeItem)row, sectionEndIndex));
				}
			}
			
		}
	}
	
	@Override
	public int getCount() {
		return rows != null ? rows.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return rows != null ? rows.get(position).getImctreeRow() : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
	    // Every Row's getViewType must return a value from 0 to the number of ImctreeRowType
	    // values minus one, as the list's view recycling requires.
	    return ImctreeRowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
	    return rows.get(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return rows.get(position).getView(convertView, position);
	}
	
	@Override
	public void notifyDataSetChanged() {

		if(isTest) {
			
		    for (ImctreeRow imctreeRow : data) {

		    	if(imctreeRow instanceof ImctreeItem) {

			    	ImctreeItem imctreeItem = (ImctreeItem)imctreeRow;

					// Index 0 of the result is taken as the mark and index 1 as the maximum mark.
					List<Integer> markInfos = AndroidUtils.retrieveMarkFromDb(context, subjectId, imctreeItem.getImcdocId());
						
			    	imctreeItem.setMark(markInfos.get(0));
			    	imctreeItem.setMaxMark(markInfos.get(1));

		    	}
		        
		    }
			
		}
		else if(isSound) {
			
			// While playing, only the item row at index playingRow + 1 keeps its playing flag, and
			// every other item is switched off. When playback has stopped, that same row is marked
			// checked and no longer playing; it is cast to ImctreeItemRow, so playingRow must
			// point at an item row built outside test mode.
			if(isPlaying) {

				for(int i=0; i<rows.size(); i++) {
					
					ImctreeRow imctreeRow = rows.get(i).getImctreeRow();
					
					if(imctreeRow instanceof ImctreeItem) {
						
						ImctreeItem imctreeItem = (ImctreeItem)imctreeRow;

						if(imctreeItem.isPlaying() && i != playingRow + 1) {
							imctreeItem.setIsPlaying(false);
						}

						else if(!imctreeItem.isPlaying() && i == playingRow + 1) {
							imctreeItem.setIsPlaying(true);							
						}
						
					}
									
				}
			}
			else {
				((ImctreeItemRow)rows.get(playingRow + 1)).setIsChecked(true);
				((ImctreeItem)rows.get(playingRow + 1).getImctreeRow()).setIsPlaying(false);
			}
			
		}
		// The superclass is notified only after the model updates, so the redrawn views show the
		// new marks and playing states.
		super.notifyDataSetChanged();
	}


}
