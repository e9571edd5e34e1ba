package com.selderex.mobibac2.row;

import android.view.View;

import com.selderex.mobibac2.model.ImctreeRow;

// Interface defining a Row for a responsive design.
public interface Row {

    /**
     * convertView is either null or a view recycled from a row of the same view type. position is
     * the row's index.
     */
    public View getView(View convertView, final int position);

    /**
     * View type id, an ImctreeRowType ordinal.
     */
    public int getViewType();

    /**
     * May return null, as separators do.
     */
    public ImctreeRow getImctreeRow();
}
