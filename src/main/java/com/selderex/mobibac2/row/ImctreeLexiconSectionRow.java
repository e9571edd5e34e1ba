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

/**
 * ImctreeLexiconSectionRow class
 */
public class ImctreeLexiconSectionRow implements Row {
    /**
     * Section header row for the lexicon list. Its height comes from
     * Constants.dpToPx(TREE_SECTION_HEIGHT, context), half that of the item rows.
     */
    private final LayoutInflater inflater;
    private final ImctreeSection section;
    private final Context context;
    /**
     * Picks the header background for the first section; every later section uses the plain row
     * background.
     */
    private boolean isFirstSection;

    public ImctreeLexiconSectionRow(LayoutInflater inflater, Context context, ImctreeSection section, boolean isFirstSection) {
        this.inflater = inflater;
        this.section = section;
        this.context = context;
        this.isFirstSection = isFirstSection;
    }

    /*
     * We override the getView method which returns the view which represent a row here
     */
    @Override
    public View getView(View convertView, int position) {
        ImctreeSectionHolder holder;
        View ret = convertView;

        // if convertView is empty, we render the whole View again
        if (ret == null) {
            // Inflated with no parent, so the layout params are set explicitly after filling.
            ret = inflater.inflate(R.layout.lexicon_section, null);

            holder = new ImctreeSectionHolder();
            holder.setLayout((LinearLayout) ret.findViewById(R.id.section_header));
            holder.setTxtTitle((TextView) ret.findViewById(R.id.section_header_text));

            // Each View holds a shortcut to its ViewHolder
            ret.setTag(holder);
        } else {
            // Just re-use the View, go to the ViewHolder
            holder = (ImctreeSectionHolder) ret.getTag();
        }

        // Fill the ViewHolder with data to render
        if (isFirstSection) {
            // Both branches set a background, so a recycled header never keeps the previous one.
            holder.getLayout().setBackgroundResource(R.drawable.bkgrd_boxheader);
        } else {
            holder.getLayout().setBackgroundResource(R.drawable.bkgrd_box_row);
        }

        holder.getTxtTitle().setText(section.getTitle());

        // Fix width and height
        AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Constants.dpToPx(Constants.TREE_SECTION_HEIGHT, context));
        ret.setLayoutParams(param);

        return ret;
    }

    /*
     * Return view type
     */
    @Override
    public int getViewType() {
        // Keeps these views apart from item rows, whose holder type differs; the cast of getTag in
        // getView relies on that.
        return ImctreeRowType.SECTION_ROW.ordinal();
    }

    /*
     * Return underlying item
     */
    @Override
    public ImctreeRow getImctreeRow() {
        return section;
    }
}
