/*
 * Supplies a plain separator row for the tree list. It inflates the separator layout once, reuses
 * any recycled view as it is, and gives it full width and a fixed height. It binds no model, so
 * getImctreeRow returns null, and callers must expect null at separator positions.
 */
package com.selderex.mobibac2.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.model.ImctreeRow;

// Class defining a separator row for a responsive design.
public class ImctreeSeparatorRow implements Row {

    private final LayoutInflater inflater;
    private final Context context;

    public ImctreeSeparatorRow(final LayoutInflater inflater, Context context) {
        this.inflater = inflater;
        this.context = context;
    }

    @Override
    public View getView(View convertView, final int position) {
        View view;

        // No holder or tag is needed because nothing is bound into the separator.
        if (convertView == null) {
            view = inflater.inflate(R.layout.imctree_separator, null);
        } else {
            view = convertView;
        }

        // A recycled view is reused as is; only its height is reset, from
        // Constants.dpToPx(TREE_SEPARATOR_HEIGHT, context).
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, Constants.dpToPx(Constants.TREE_SEPARATOR_HEIGHT, this.context));
        view.setLayoutParams(params);

        return view;
    }

    @Override
    public int getViewType() {
        // The SEPARATOR_ROW ordinal keeps recycled separators apart from section and item views.
        return ImctreeRowType.SEPARATOR_ROW.ordinal();
    }

    @Override
    public ImctreeRow getImctreeRow() {
        return null;
    }
}
