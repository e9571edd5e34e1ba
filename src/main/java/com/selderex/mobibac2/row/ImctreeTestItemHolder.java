/*
 * Caches the title, mark and background layout views of one test list item, so a recycled row can
 * be rebound without calling findViewById again. ImctreeTestItemRow stores it as the row view's
 * tag.
 */
package com.selderex.mobibac2.row;

import android.widget.LinearLayout;
import android.widget.TextView;

// Class defining an ImctreeTestItemHolder to manage an ImctreeItem for a responsive design.
public class ImctreeTestItemHolder {

    private TextView txtTitle;
    private TextView txtMark;
    /**
     * Carries the alternating and bottom-of-section backgrounds set by the row.
     */
    private LinearLayout layout;

    public TextView getTxtTitle() {
        return txtTitle;
    }

    public void setTxtTitle(TextView title) {
        this.txtTitle = title;
    }

    public TextView getTxtMark() {
        return txtMark;
    }

    public void setTxtMark(TextView mark) {
        this.txtMark = mark;
    }

    public LinearLayout getLayout() {
        return layout;
    }

    public void setLayout(LinearLayout view) {
        this.layout = view;
    }
}
