/*
 * Builds or reuses the list row view for one lexicon entry, using the same item layout and holder
 * as the tree item rows. It writes only the title, the check icon and the backgrounds; the time
 * text and the text colours are not set here. The checked and last-row states are fixed at
 * construction. Backgrounds alternate by position parity, with footer variants when isLastRow is
 * true.
 */
package com.selderex.mobibac2.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.model.ImctreeItem;
import com.selderex.mobibac2.model.ImctreeRow;

/**
 * ImctreeLexiconItemRow class
 */
public class ImctreeLexiconItemRow implements Row {
    private final LayoutInflater inflater;
    private final Context context;
    private final ImctreeItem item;
    private final boolean isChecked;
    /**
     * Given by the caller rather than computed from position, so the footer backgrounds go on
     * whichever row was built with true.
     */
    private final boolean isLastRow;

    public ImctreeLexiconItemRow(LayoutInflater inflater, Context context, ImctreeItem item, boolean isChecked, boolean isLastRow) {
        this.inflater = inflater;
        this.context = context;
        this.item = item;
        this.isChecked = isChecked;
        this.isLastRow = isLastRow;
    }

    /*
     * We override the getView method which returns the view which represent a row here
     */
    @Override
    public View getView(View convertView, int position) {
        // A reused view's tag must be an ImctreeItemHolder, which holds when it was inflated by a
        // row reporting ITEM_ROW.
        ImctreeItemHolder holder;
        View ret = convertView;

        // if convertView is empty, we render the whole View again
        if (ret == null) {
            // A null parent leaves the inflated root without XML layout params; the AbsListView
            // params set at the end give it full width and the tree row height.
            ret = inflater.inflate(R.layout.imctree_item, null);

            holder = new ImctreeItemHolder();
            holder.setLayout((LinearLayout) ret.findViewById(R.id.imctree_item));
            holder.setTxtTitle((TextView) ret.findViewById(R.id.imctree_item_text));
            holder.setTxtTime((TextView) ret.findViewById(R.id.imctree_item_time));
            holder.setImgCheck((ImageView) ret.findViewById(R.id.imctree_item_check_icon));

            // Each View holds a shortcut to its ViewHolder
            ret.setTag(holder);
        } else {
            // Just re-use the View, go to the ViewHolder
            holder = (ImctreeItemHolder) ret.getTag();
        }

        // Fill the ViewHolder with data to render
        if (isChecked) {
            // The check image is set in both branches, so a recycled view does not keep the
            // previous entry's tick.
            holder.getImgCheck().setImageResource(R.drawable.picto_darkblue_check);
        } else {
            holder.getImgCheck().setImageResource(R.drawable.transparent);
        }

        holder.getTxtTitle().setText(item.getTitle());

        // Example: with isLastRow true, position 6 is even and uses bkgrd_box_selected_bottom_even
        // with both column footers; at position 7 it would use the odd footer instead.
        if (position % 2 == 0) {
            if (isLastRow) {
                holder.getLayout().setBackgroundResource(R.drawable.bkgrd_box_selected_bottom_even);
                holder.getTxtTime().setBackgroundResource(R.drawable.bkgrd_right_column_footer);
                holder.getImgCheck().setBackgroundResource(R.drawable.bkgrd_left_column_footer);
            } else {
                holder.getLayout().setBackgroundResource(R.drawable.bkgrd_box_selected_tile2);
                holder.getTxtTime().setBackgroundResource(R.drawable.bkgrd_right_column_middle);
                holder.getImgCheck().setBackgroundResource(R.drawable.bkgrd_left_column_middle);
            }
        } else {
            if (isLastRow) {
                holder.getLayout().setBackgroundResource(R.drawable.bkgrd_box_selected_bottom_odd);
                holder.getTxtTime().setBackgroundResource(R.drawable.bkgrd_right_column_footer);
                holder.getImgCheck().setBackgroundResource(R.drawable.bkgrd_left_column_footer);
            } else {
                holder.getLayout().setBackgroundResource(R.drawable.bkgrd_box_selected_tile1);
                holder.getTxtTime().setBackgroundResource(R.drawable.bkgrd_right_column_middle);
                holder.getImgCheck().setBackgroundResource(R.drawable.bkgrd_left_column_middle);
            }
        }

        // Fix width and height
        ret.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Constants.dpToPx(Constants.TREE_ROW_HEIGHT, context)));

        return ret;
    }

    /*
     * Return view type
     */
    @Override
    public int getViewType() {
        // Same view type as ImctreeItemRow, so the list may recycle views between the two kinds.
        return ImctreeRowType.ITEM_ROW.ordinal();
    }

    /*
     * Return underlying item
     */
    @Override
    public ImctreeRow getImctreeRow() {
        return item;
    }
}
