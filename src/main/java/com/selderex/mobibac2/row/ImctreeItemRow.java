/*
 * Builds or reuses the list row view for one tree item. On first inflation it fills a holder of
 * the row's views, and on reuse it reads the holder back from the view tag. Text colours and the
 * check icon follow the item's state, with playing taking precedence over checked. Backgrounds
 * alternate by position parity, with footer variants on the section's last row. setIsChecked
 * changes the checked state after construction, and the next getView call shows it.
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
 * ImctreeItemRow class
 */
public class ImctreeItemRow implements Row {
    private final LayoutInflater inflater;
    private final Context context;
    private final ImctreeItem item;
    private boolean isChecked;
    /**
     * Rows in the list up to the end of this item's section. Only position nbRows - 1, the
     * section's last row, gets the footer backgrounds; with 5, that is position 4.
     */
    private final int nbRows;

    public ImctreeItemRow(LayoutInflater inflater, Context context, ImctreeItem item, boolean isChecked, int nbRows) {
        this.inflater = inflater;
        this.context = context;
        this.item = item;
        this.isChecked = isChecked;
        this.nbRows = nbRows;
    }

    /*
     * We override the getView method which returns the view which represent a row here
     */
    @Override
    public View getView(View convertView, int position) {
        // A reused convertView must carry an ImctreeItemHolder tag, as views inflated by either
        // ITEM_ROW row class do; any other tag fails the cast.
        ImctreeItemHolder holder;
        View ret = convertView;

        // if convertView is empty, we render the whole View again
        if (ret == null) {
            // With a null parent the inflated root gets no layout params from the XML; the
            // AbsListView params set below supply its width and height.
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
        if (item.isPlaying()) {
            // Bleu HP
            holder.getTxtTitle().setTextColor(context.getResources().getColor(R.color.playingSoundColor));
            holder.getTxtTime().setTextColor(context.getResources().getColor(R.color.playingSoundColor));
            holder.getImgCheck().setImageResource(R.drawable.picto_bluehp);
        } else if (isChecked) {
            // Every branch sets both text colours and the check image, so a recycled view never
            // keeps the previous row's state.
            holder.getTxtTitle().setTextColor(context.getResources().getColor(R.color.mainTextColor));
            holder.getTxtTime().setTextColor(context.getResources().getColor(R.color.mainTextColor));
            holder.getImgCheck().setImageResource(R.drawable.picto_darkblue_check);
        } else {
            holder.getTxtTitle().setTextColor(context.getResources().getColor(R.color.mainTextColor));
            holder.getTxtTime().setTextColor(context.getResources().getColor(R.color.mainTextColor));
            holder.getImgCheck().setImageResource(R.drawable.transparent);
        }

        holder.getTxtTitle().setText(item.getTitle());
        holder.getTxtTime().setText(item.getFormattedDuration());

        // The last row uses the footer backgrounds
        boolean isLastRow = false;
        // Example: with nbRows 4, position 3 is the last row and odd, so it takes
        // bkgrd_box_selected_bottom_odd, while position 2 is even and takes tile2.
        if (position == nbRows - 1) {
            isLastRow = true;
        }

        // All three backgrounds are reset on every call, so a recycled view keeps none from its
        // earlier position. Only the layout background depends on parity; the two column
        // backgrounds depend only on isLastRow.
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
        // Shares ITEM_ROW with ImctreeLexiconItemRow, which inflates the same layout and holder
        // type, so the list may recycle views between the two.
        return ImctreeRowType.ITEM_ROW.ordinal();
    }

    /*
     * Return underlying item
     */
    @Override
    public ImctreeRow getImctreeRow() {
        // Returns the item as its ImctreeRow supertype, so callers can reach the model behind any
        // Row.
        return item;
    }


    /**
     * Only the stored flag changes; the view shows it once getView runs again.
     */
    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
