/*
 * Animates a view open or shut by rewriting its layout height on every frame and asking for a new
 * layout. The constructor reads the visibility once to pick the direction and the end height, and
 * when opening it shows the view at zero height. applyTransformation then scales that height by
 * the interpolated time, and on the last frame it restores the saved layout height. The view must
 * have a parent and layout params when the animation is built, and the animation must be built
 * before it is started.
 */
package com.selderex.mobibac2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens or shuts a view by animating its height. The direction comes from the view's visibility
 * when the animation is built: a GONE view is made VISIBLE and grows from 0 to the height of its
 * content; a VISIBLE view shrinks to 0 and is then made GONE. At the end the view gets back its
 * own layout height.
 */
public class ExpandCollapseAnimation extends Animation {

    private final View target;
    private final boolean expand;
    /** Height of the open view, in px. */
    private final int fullHeight;
    /** Layout height of the view, given back at the end. */
    private final int layoutHeight;

    /**
     * @param target the view to open (if GONE) or shut (if VISIBLE)
     * @param duration duration in ms
     * @param flag not used: callers pass true or false for both directions, so the direction is
     * read from the view's visibility only
     */
    public ExpandCollapseAnimation(View target, int duration, boolean flag) {
        this.target = target;
        setDuration(duration);
        // Saved before the opening branch writes 0 into the same params object, so the last frame
        // restores the original value, for example the WRAP_CONTENT set by
        // setHeightForWrapContent.
        layoutHeight = target.getLayoutParams().height;
        expand = target.getVisibility() == View.GONE;
        if (expand) {
            // Height of the content at the width the parent gives it.
            int width = ((View) target.getParent()).getWidth();
            // The width is capped at the parent's current width and the height is left free, so
            // the measured height is the content's full height at that width.
            target.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            fullHeight = target.getMeasuredHeight();
            // Shown at once, but 0 high, so that the animation is drawn and starts.
            target.getLayoutParams().height = 0;
            target.setVisibility(View.VISIBLE);
        } else {
            // When shutting, the start is the height currently drawn, so the view must already be
            // laid out; an unlaid view reads 0 and does not visibly shrink.
            fullHeight = target.getHeight();
        }
    }

    /**
     * Lets the view take the height of its content (wrap_content), which the animation gives back
     * at its end.
     * @param activity not needed: the animation measures the view at its parent's width
     * @param view the view to animate
     */
    public static void setHeightForWrapContent(Activity activity, View view) {
        // Call this before building the animation, since the constructor saves this value as the
        // height to restore.
        view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (interpolatedTime < 1) {
            // The cast truncates. With fullHeight 200 and time 0.25, height is 50: opening sets 50
            // and shutting sets 150.
            int height = (int) (fullHeight * interpolatedTime);
            params.height = expand ? height : fullHeight - height;
        } else {
            // Restoring the layout height rather than fullHeight lets the view size itself again.
            // A shut view becomes GONE, so it takes no space despite the restored height.
            params.height = layoutHeight;
            if (!expand) {
                target.setVisibility(View.GONE);
            }
        }
        // Writing the params field alone does not relayout the view, so each frame must request a
        // layout.
        target.requestLayout();
    }
}
