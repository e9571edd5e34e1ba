/*
 * Checks the shared open/shut animation inside a real activity. The view's visibility when the
 * animation starts decides whether it opens or shuts, whatever boolean is passed. An opened view
 * ends at its content's height.
 */
package com.selderex.mobibac2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The open/shut animation of the subject rows, the sound player and the option blocks: its direction comes from
 * the view's visibility, whatever its boolean.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesViewTest {

    @Test
    public void animationOpensAGoneViewToItsContentAndShutsAVisibleOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        LinearLayout target = new LinearLayout(activity);
        // The single 40-pixel-high child sets the height an opened target must reach.
        target.addView(new View(activity), new LinearLayout.LayoutParams(100, 40));
        target.setVisibility(View.GONE);
        root.addView(target, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        // Idling lets the pending layout run, so the views have sizes before any animation starts.
        AppRunner.idle();

        // the sound player passes false to open
        target.startAnimation(new ExpandCollapseAnimation(target, 330, false));
        // Running the looper lets the animation finish, so the checks see its end state.
        AppRunner.idle();
        assertEquals(View.VISIBLE, target.getVisibility());
        // 40 is the child's height, so the opened view wrapped its content.
        assertEquals(40, target.getHeight());

        // the option blocks pass true both ways
        target.startAnimation(new ExpandCollapseAnimation(target, 50, true));
        AppRunner.idle();
        assertEquals(View.GONE, target.getVisibility());

        // This call comes before the second opening. The checks after it show the view opening to
        // 40 with its layout height back at WRAP_CONTENT, not a fixed number.
        ExpandCollapseAnimation.setHeightForWrapContent(activity, target);
        target.startAnimation(new ExpandCollapseAnimation(target, 330, true));
        AppRunner.idle();
        assertEquals(View.VISIBLE, target.getVisibility());
        assertEquals(40, target.getHeight());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, target.getLayoutParams().height);
    }
}
