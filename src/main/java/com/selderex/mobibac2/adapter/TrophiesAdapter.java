/*
 * Lists trophies, one row per trophy, with its name, description and thumbnail. A locked trophy
 * gets grey text and a grey image. Row padding is converted from dp once, in the constructor, and
 * applied to every row. Tapping a row opens that trophy's detail dialog through TrophiesDialogs.
 */
package com.selderex.mobibac2.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.model.Trophy;
import com.selderex.mobibac2.trophy.TrophiesDialogs;

import java.util.List;

public class TrophiesAdapter extends BaseAdapter {

	private final FragmentActivity activity;
	private final LayoutInflater inflater;
	private final List<Trophy> trophies;
	/**
	 * Pixel padding for each row, computed once from dp constants for the activity's display.
	 */
	private final int paddingLeft, paddingTop, paddingRight, paddingBottom;

	public TrophiesAdapter(FragmentActivity activity, LayoutInflater inflater, List<Trophy> trophies) {
		this.activity = activity;
		this.inflater = inflater;
		this.trophies = trophies;
		this.paddingLeft = Constants.dpToPx(Constants.WEL_TROPHIES_LIST_ITEM_PADDING_LEFT, this.activity);
		this.paddingTop = Constants.dpToPx(Constants.WEL_TROPHIES_LIST_ITEM_PADDING_TOP, this.activity);
		this.paddingRight = Constants.dpToPx(Constants.WEL_TROPHIES_LIST_ITEM_PADDING_RIGHT, this.activity);
		this.paddingBottom = Constants.dpToPx(Constants.WEL_TROPHIES_LIST_ITEM_PADDING_BOTTOM, this.activity);
	}

	@Override
	public int getCount() {
		return trophies.size();
	}

	@Override
	public Trophy getItem(int position) {
		return trophies.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the trophy's own id, not its position.
		return trophies.get(position).getId();
	}

	static class TrophyHolder {
		LinearLayout trophyListItem;
		TextView trophyTitle;
		TextView trophyDescription;
		ImageView trophyPicto;
	}

	/**
	 * Resources.getColor and getDrawable without a theme are deprecated, hence the suppression.
	 * Each call inflates a fresh row and ignores convertView.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final View row = inflater.inflate(R.layout.trophies_list_item, parent, false);

		final Trophy trophy = getItem(position);

		TrophyHolder holder = new TrophyHolder();

		holder.trophyListItem = (LinearLayout) row.findViewById(R.id.trophies_list_item);
		holder.trophyListItem.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);

		holder.trophyTitle = (TextView) row.findViewById(R.id.trophy_title);
		holder.trophyTitle.setText(trophy.getName());

		holder.trophyDescription = (TextView) row.findViewById(R.id.trophy_description);
		holder.trophyDescription.setText(trophy.getDescription());

		holder.trophyPicto = (ImageView) row.findViewById(R.id.trophy_picto);
		holder.trophyPicto.setContentDescription(trophy.getName());
		// The image is found by name at run time: the prefix plus _thm, with _grey added when
		// locked. A prefix p gives drawable/p_thm or drawable/p_thm_grey.
		String pictoName = "drawable/" + trophy.getPictoPrefix() + "_thm";

		// Unlocked trophies use the main text colour for title and description; locked ones use
		// the grey trophy colour.
		if (trophy.isUnlocked()) {
			holder.trophyTitle.setTextColor(activity.getResources().getColor(R.color.mainTextColor));
			holder.trophyDescription.setTextColor(activity.getResources().getColor(R.color.mainTextColor));
		} else {
			holder.trophyTitle.setTextColor(activity.getResources().getColor(R.color.grayTrophyColor));
			holder.trophyDescription.setTextColor(activity.getResources().getColor(R.color.grayTrophyColor));
			pictoName += "_grey";
		}

		holder.trophyListItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The listener captures this row's trophy, so the dialog always shows the trophy
				// that was tapped.
				TrophiesDialogs.showTrophyDetails(activity, trophy);
			}
		});

		// The drawable/ part of the name carries the resource type, so getIdentifier is called
		// with a null type.
		int pictoResource = activity.getResources().getIdentifier(pictoName, null, activity.getPackageName());
		holder.trophyPicto.setImageDrawable(activity.getResources().getDrawable(pictoResource));
		row.setTag(holder);
		return row;
	}
}
