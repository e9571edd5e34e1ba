package com.selderex.mobibac2.row;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// Class defining an ImctreeItemHolder to manage an ImctreeItem (page, sound or lexicon entry) for a responsive design.
public class ImctreeItemHolder {

    /**
     * Caches the views found once at inflation so recycled rows skip the lookups. Fields stay null
     * until set.
     */
    private LinearLayout layout;
    private TextView txtTitle;
    private TextView txtTime;
    private ImageView imgCheck;

    public LinearLayout getLayout() {
        return layout;
    }

    public void setLayout(LinearLayout view) {
        this.layout = view;
    }

    public TextView getTxtTitle() {
        return txtTitle;
    }

    public void setTxtTitle(TextView title) {
        this.txtTitle = title;
    }

    public TextView getTxtTime() {
        return txtTime;
    }

    public void setTxtTime(TextView time) {
        this.txtTime = time;
    }

    public ImageView getImgCheck() {
        return imgCheck;
    }

    public void setImgCheck(ImageView check) {
        this.imgCheck = check;
    }
}
