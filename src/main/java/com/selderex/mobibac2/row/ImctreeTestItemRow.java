/*
 * Renders one item row of a test tree list, showing the item's title and formatted mark. Row
 * backgrounds are picked from the row's position parity and from whether it is the last row of its
 * section. View lookups are cached in an ImctreeTestItemHolder on the view's tag so recycled rows
 * are only rebound. The row reports ITEM_ROW as its view type and returns its item as the model.
 */
package com.selderex.mobibac2.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.model.ImctreeItem;
import com.selderex.mobibac2.model.ImctreeRow;

// Class defining an ImctreeTestItem for a responsive design.
public class ImctreeTestItemRow implements Row {

    private final LayoutInflater inflater;
    private final ImctreeItem item;
    private final Context context;
    /**
     * Rows in the list up to the end of this item's section, used only to detect the section's
     * last position.
     */
    private final int nbRows;

    public ImctreeTestItemRow(LayoutInflater inflater, Context context, ImctreeItem item, int nbRows) {
        this.inflater = inflater;
        this.context = context;
        this.item = item;
        this.nbRows = nbRows;
    }

    @Override
    public View getView(View convertView, final int position) {
        View view;
        final ImctreeTestItemHolder holder;

        // Only a freshly inflated view gets a new holder; a recycled view reuses the holder stored
        // in its tag.
        if (convertView == null) {
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.test_list_item, null);
            holder = new ImctreeTestItemHolder();
            holder.setLayout((LinearLayout) viewGroup.findViewById(R.id.test_item));
            holder.setTxtTitle((TextView) viewGroup.findViewById(R.id.test_item_text));
            holder.setTxtMark((TextView) viewGroup.findViewById(R.id.test_item_mark));
            viewGroup.setTag(holder);

            view = viewGroup;
        } else {
            view = convertView;
            holder = (ImctreeTestItemHolder) convertView.getTag();
        }


        // Both texts are rewritten on every call since a recycled view may carry another item's
        // values.
        holder.getTxtTitle().setText(this.item.getTitle());
        holder.getTxtMark().setText(item.getFormattedMark());

        // Position is compared with nbRows - 1, so nbRows must count rows from the start of the
        // list. For example, with nbRows 5, only position 4 is treated as the last child.
        boolean isLastChild   = (position == (this.nbRows - 1));

        // Every branch sets both the layout and the mark backgrounds, so a recycled view loses its
        // earlier styling. Even positions use tile2 and odd ones use tile1. For example, position
        // 4 with nbRows 5 is even and last, so it gets bottom_even and the footer mark background.
        if(position%2 == 0) {
            if(isLastChild) {
                holder.getLayout().setBackgroundResource(R.drawable.bkgrd_box_selected_bottom_even);
                holder.getTxtMark().setBackgroundResource(R.drawable.bkgrd_right_column_footer);
            }
            else {
                holder.getLayout().setBackgroundResource(R.drawable.bkgrd_box_selected_tile2);
                holder.getTxtMark().setBackgroundResource(R.drawable.bkgrd_right_column_middle);
            }
        } else {
            if(isLastChild) {
                holder.getLayout().setBackgroundResource(R.drawable.bkgrd_box_selected_bottom_odd);
                holder.getTxtMark().setBackgroundResource(R.drawable.bkgrd_right_column_footer);
            }
            else {
                holder.getLayout().setBackgroundResource(R.drawable.bkgrd_box_selected_tile1);
                holder.getTxtMark().setBackgroundResource(R.drawable.bkgrd_right_column_middle);
            }
        }


        // The height is reset each call from Constants.dpToPx(TREE_ROW_HEIGHT, context).
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, Constants.dpToPx(Constants.TREE_ROW_HEIGHT, this.context));
        view.setLayoutParams(params);

        return view;
    }

    @Override
    public int getViewType() {
        return ImctreeRowType.ITEM_ROW.ordinal();
    }

    @Override
    public ImctreeRow getImctreeRow() {
        return this.item;
    }
}
