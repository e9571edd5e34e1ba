package com.selderex.mobibac2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The sliding drawer at the root of layout custom_sliding_view, which holds the bottom bar.
 */
public class CustomSlidingDrawer extends SlidingDrawer {

    public CustomSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
