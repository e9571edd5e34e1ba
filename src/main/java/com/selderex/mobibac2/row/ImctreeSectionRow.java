/*
 * Builds the list-row view for one section header of a tree list. It inflates either the normal or
 * the test section layout, caches the title TextView in an ImctreeSectionHolder stored as the
 * view's tag, and rebinds the title and a fixed height on every call. getViewType returns the
 * SECTION_ROW ordinal so a list adapter can recycle section views only among themselves, and
 * getImctreeRow hands back the section model.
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
import com.selderex.mobibac2.model.ImctreeRow;
import com.selderex.mobibac2.model.ImctreeSection;

// Class defining an ImctreeSection for a responsive design.
public class ImctreeSectionRow implements Row {

    private final LayoutInflater inflater;
    private final ImctreeSection section;
    private final Context context;
    /**
     * When true, the header background is replaced by the health drawable; this happens only while
     * a new view is inflated.
     */
    private final boolean isHealth;
    /**
     * Chooses the test section layout instead of the normal one.
     */
    private final boolean isTest;


    public ImctreeSectionRow(final LayoutInflater inflater, Context context, final ImctreeSection section, boolean isHealth, boolean isTest) {
        this.inflater = inflater;
        this.section = section;
        this.context = context;
        this.isHealth = isHealth;
        this.isTest = isTest;
    }

    @Override
    public View getView(View convertView, final int position) {
        View view;
        final ImctreeSectionHolder holder;
        ViewGroup viewGroup;

        // A new view is built only when no recycled view is passed. Otherwise the holder is read
        // back from the tag, which assumes the adapter only passes views of this same view type.
        if (convertView == null) {
            if (!isTest)
                viewGroup = (ViewGroup) inflater.inflate(R.layout.imctree_section, null);
            else
                viewGroup = (ViewGroup) inflater.inflate(R.layout.imctree_test_section, null);

            holder = new ImctreeSectionHolder();
            // The health background and the holder's layout reference are set only here, so a
            // recycled view keeps the background it got when first inflated, and the layout field
            // stays null for non-health sections.
            if(this.isHealth) {
                LinearLayout layout = (LinearLayout) viewGroup.findViewById(R.id.section_header);
                layout.setBackgroundResource(R.drawable.bkgrd_boxheader_health);
                holder.setLayout(layout);
            }
            holder.setTxtTitle((TextView) viewGroup.findViewById(R.id.section_header_text));
            viewGroup.setTag(holder);

            view = viewGroup;
        } else {
            view = convertView;
            holder = (ImctreeSectionHolder) convertView.getTag();
        }

        // Rebound on every call because a recycled view may still show another section's title.
        holder.getTxtTitle().setText(this.section.getTitle());

        // The height is reset on every call, including recycled views, from
        // Constants.dpToPx(TREE_SECTION_HEIGHT, context).
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, Constants.dpToPx(Constants.TREE_SECTION_HEIGHT, this.context));
        view.setLayoutParams(params);

        return view;
    }

    @Override
    public int getViewType() {
        return ImctreeRowType.SECTION_ROW.ordinal();
    }

    @Override
    public ImctreeRow getImctreeRow() {
        return this.section;
    }
}
