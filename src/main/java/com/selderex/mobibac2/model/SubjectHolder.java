/*
 * Bundles the views of one subject row (container, title, icon, progress bar, state image and
 * contents layout) with the Subject they show, so all of them can be reached through one object.
 * Every member is a plain getter or setter with no checks, and each field stays null until its
 * setter is called.
 */
package com.selderex.mobibac2.model;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * SubjectHolder - shortcut to the View subjects
 */
public class SubjectHolder {
    private RelativeLayout subjectView;
    private TextView txtTitle;
    private TextView icon;
    private ProgressBar progBar;
    private ImageView imgState;
    private LinearLayout contentsView;
    /**
     * The Subject whose data these views display.
     */
    private Subject subject;

    public TextView getTxtTitle() {
        return txtTitle;
    }

    public void setTxtTitle(TextView txtTitle) {
        this.txtTitle = txtTitle;
    }

    public TextView getIcon() {
        return icon;
    }

    public void setIcon(TextView icon) {
        this.icon = icon;
    }

    public ProgressBar getProgBar() {
        return progBar;
    }

    /**
     * Named differently from getProgBar, so progBar is filled only through setProgressBar.
     */
    public void setProgressBar(ProgressBar progBar) {
        this.progBar = progBar;
    }

    public ImageView getImgState() {
        return imgState;
    }

    public void setImgState(ImageView imgState) {
        this.imgState = imgState;
    }


    public LinearLayout getContentsView() {
        return contentsView;
    }

    public void setContentsView(LinearLayout contentsView) {
        this.contentsView = contentsView;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public RelativeLayout getSubjectView() {
        return subjectView;
    }

    public void setSubjectView(RelativeLayout subjectView) {
        this.subjectView = subjectView;
    }
}
