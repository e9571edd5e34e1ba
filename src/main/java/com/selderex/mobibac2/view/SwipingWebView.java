/*
 * Detects horizontal swipes made while the page is scrolled to its left or right edge, and reports
 * them through two hooks that are empty here and can be overridden. onOverScrolled records whether
 * a horizontal scroll was clamped, and onTouchEvent checks that flag on release along with edge
 * flags it recomputes on every event. Every event is still passed on to the WebView's own touch
 * handling.
 */
package com.selderex.mobibac2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class SwipingWebView extends CustomWebView {

    private final static String LOG_TAG = "CustomWebView";
    private float downX;
    private float upX;
    private float oldX;
    /**
     * Reset just before each event is handed to the superclass, so on release it only reflects
     * clamping reported since the previous event.
     */
    private boolean hasXOverScroll = false;
    private boolean overScrollLeft = false;
    private boolean overScrollRight = false;
    /**
     * True when the touch began away from both edges; such a touch never fires a swipe.
     */
    private boolean isScrolling = false;
    public SwipingWebView(Context context) {
        super(context);
    }

    public SwipingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipingWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        this.hasXOverScroll = clampedX;
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // All three values share the same scroll units: with extent 400, range 1000 and offset
        // 600, the right edge reaches 1000, so overScrollRight is set.
        int viewWidth = this.computeHorizontalScrollExtent();
        int innerWidth = this.computeHorizontalScrollRange();
        int scrollBarLeftPos = this.computeHorizontalScrollOffset();
        int scrollBarRightPos = scrollBarLeftPos + viewWidth;

        // Both flags are true at once when the content is no wider than the view.
        if (scrollBarLeftPos == 0)
            overScrollLeft = true;
        else
            overScrollLeft = false;

        Log.v(LOG_TAG, "SwippingWebView over scroll ? " + scrollBarRightPos + "/" + innerWidth + " -- " + this.getScale());

        if (scrollBarRightPos >= innerWidth)
            overScrollRight = true;
        else
            overScrollRight = false;

        switch (event.getAction()) {

            // touch starts
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                if (overScrollLeft || overScrollRight)
                    isScrolling = false;
                else
                    isScrolling = true;
                oldX = event.getX();
                break;

            case MotionEvent.ACTION_UP:

                // Without a clamped horizontal scroll the release is not treated as a swipe.
                if (hasXOverScroll == false)
                    return super.onTouchEvent(event);

                // The edge flags below come from the scroll position at release, while isScrolling
                // keeps the state at press, so the page must be at an edge both times.
                upX = event.getX();
                float deltaX = Math.abs(downX - upX);

                // 40% of the view width
                long min_distance = Math.round(0.4 * this.getWidth());

                // The move must exceed 40% of getWidth: on a 1080-pixel view min_distance is 432,
                // so a 432-pixel move is still too short.
                Log.v(LOG_TAG, "SwippingWebView onTouchEvent : ACTION_UP " + deltaX + " / " + min_distance);

                // touch started at a horizontal edge of the page
                if (!isScrolling && deltaX > min_distance) {

                    // left to right swipe
                    if (event.getX() > oldX && overScrollLeft) {
                        this.onLeftToRightSwipe();
                    }

                    // right to left swipe
                    if (event.getX() < oldX && overScrollRight) {
                        this.onRightToLeftSwipe();
                    }
                }
                break;
        }

        hasXOverScroll = false;
        return super.onTouchEvent(event);
    }

    /**
     * Called when a swipe is detected; empty here, so a plain SwipingWebView reacts to no swipe.
     */
    public void onLeftToRightSwipe() {
    }

    public void onRightToLeftSwipe() {
    }


}
