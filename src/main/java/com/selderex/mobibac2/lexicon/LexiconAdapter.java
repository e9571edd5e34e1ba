package com.selderex.mobibac2.lexicon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.selderex.mobibac2.model.ImctreeItem;
import com.selderex.mobibac2.model.ImctreeSection;
import com.selderex.mobibac2.row.ImctreeLexiconItemRow;
import com.selderex.mobibac2.row.ImctreeLexiconSectionRow;
import com.selderex.mobibac2.row.ImctreeRowType;
import com.selderex.mobibac2.row.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Shows the lexicon as one flat list: for each letter, a section row with the letter, followed by
 * one item row per entry under that letter.
 */
public class LexiconAdapter extends BaseAdapter implements Filterable{


	private LayoutInflater inflater;
	private Context context;

	// All the data to be displayed on the list. Variable 'data' is
	// the data to display, but depending on the search, does not
	// necessarily contain all available data
	private SortedMap<String, List<ImctreeItem>> allData;
	/**
	 * Starts as the same map instance as allData; after a search it is replaced by the filtered
	 * map from publishResults.
	 */
	private SortedMap<String, List<ImctreeItem>> data;
	// All imcdoc IDs that have been viewed by the user
	private List<String> viewedImcdocIds;

	// list of all the rows to display
	final List<Row> rows;

	/**
	 * Class constructor
	 */
	public LexiconAdapter(Context context, LayoutInflater inflater, SortedMap<String, List<ImctreeItem>> data, List<String> viewedImcdocIds) {
		super();
		this.context = context;
		this.inflater = inflater;
		this.allData = data;
		this.data = data;
		this.viewedImcdocIds = viewedImcdocIds;
		rows = new ArrayList<Row>();
		buildRows();
	}

	// builds the rows for the data
	public void buildRows() {
		// clean previous data
		rows.clear();
		// Counts sections so the first heading and the last row of the last section can be
		// flagged.
		int sectionIdx = 0;
		// For each lexicon letter
		for (Map.Entry<String, List<ImctreeItem>> entry : data.entrySet()) {
			String letter = entry.getKey();
			List<ImctreeItem> itemsForLetter = entry.getValue();

			// add a row with letter heading (section)
			ImctreeSection section = new ImctreeSection();
			section.setTitle(letter);
			// check if it is the first position (no top border added, otherwise
			// space is added under the top title)
			if (sectionIdx == 0)
				rows.add(new ImctreeLexiconSectionRow(inflater, context, section, true));
			else
				rows.add(new ImctreeLexiconSectionRow(inflater, context, section, false));

			// add a row for each item for this letter
			for (int i = 0; i < itemsForLetter.size(); i++) {
				ImctreeItem item = itemsForLetter.get(i);
				boolean isChecked = viewedImcdocIds.contains(item.getImcdocId());
				// check if it is the last row of the last section
				if (sectionIdx == data.size() - 1 && i == itemsForLetter.size() - 1) {
					rows.add(new ImctreeLexiconItemRow(inflater, context, item, isChecked, true));
				} else {
					rows.add(new ImctreeLexiconItemRow(inflater, context, item, isChecked, false));
				}
			}
			sectionIdx++;
		}
	}

	@Override
	public int getCount() {
		return (rows != null) ? rows.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (rows != null) ? rows.get(position).getImctreeRow() : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever a search rebuilds the rows.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// ListView needs every getViewType() value to be between 0 and this count minus one.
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

	/**
	 * @override: called by search when request has changed to modify display
	 */
	@Override
	public void notifyDataSetChanged() {
		// Rows must be rebuilt before the base notification, or the ListView would read counts and
		// views from the old rows.
		buildRows();
		super.notifyDataSetChanged();

	}

	/**
	 * Manage the search function
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Filter getFilter() {
		return new Filter() {
			// Android runs this on a worker thread; publishResults runs afterwards on the UI
			// thread.
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A TreeMap keeps the letters in sorted order, like the unfiltered map.
				SortedMap<String, List<ImctreeItem>> results = new TreeMap<String, List<ImctreeItem>>();

				// Constraint is the string user has entered
				if (constraint != null) {
					// if no search string, show everything
					if (constraint.equals("")) {
						results.putAll(allData);
					} else {
						// for each letter of all the lexicon data (the shown map is only read on the UI thread)
						for (Map.Entry<String, List<ImctreeItem>> entry : allData.entrySet()) {
							String letter = entry.getKey();
							// all items for this letter
							List<ImctreeItem> itemsForLetter = entry.getValue();
							// display only the items that match
							List<ImctreeItem> newItemsForLetter = new ArrayList<ImctreeItem>();
							for (int i = 0; i < itemsForLetter.size(); i++) {
								ImctreeItem item = itemsForLetter.get(i);
								// keep only items that contain search string
								if (item.getTitle().toLowerCase(Locale.FRANCE).contains(constraint.toString().toLowerCase(Locale.FRANCE))) {
									// add it to the list of items for this
									// letter
									newItemsForLetter.add(item);
								}
							}
							// is there is result for this letter
							if (newItemsForLetter.size() > 0) {
								// add remaining items for this letter
								results.put(letter, newItemsForLetter);
							}
						}
					}

					// send results of search
					filterResults.values = results;
				}
				return filterResults;
			}

			// called after filtering (when displaying the output)
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// get the search results
				data = (SortedMap<String, List<ImctreeItem>>) results.values;
				// Calls the overridden notifyDataSetChanged, which rebuilds the rows from the new
				// data.
				notifyDataSetChanged();
			}
		};
	}
}
