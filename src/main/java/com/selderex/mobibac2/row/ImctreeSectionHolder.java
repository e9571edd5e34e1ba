package com.selderex.mobibac2.row;

import android.widget.LinearLayout;
import android.widget.TextView;

// Class defining an ImctreeSectionHolder to manage an ImctreeSection header for a responsive design.
public class ImctreeSectionHolder {

    /**
     * Caches the views found once at inflation so recycled rows skip the lookups. Fields stay null
     * until set.
     */
    private TextView txtTitle;
    private LinearLayout layout;

    public TextView getTxtTitle() {
        return txtTitle;
    }

    public void setTxtTitle(TextView title) {
        this.txtTitle = title;
    }

    public LinearLayout getLayout() {
        return layout;
    }

    public void setLayout(LinearLayout view) {
        this.layout = view;
    }
}
