/*
 * Extends WebView so that it takes focus when built and again on each touch press or release, can
 * reset itself to its computed initial zoom, and pauses or resumes its web content when its window
 * becomes GONE or VISIBLE. Every constructor ends in manageFocus, so all instances share the same
 * focus handling.
 */
package com.selderex.mobibac2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.selderex.mobibac2.Constants;

import java.lang.reflect.Method;

public class CustomWebView extends WebView {

    private static final String LOG_TAG = "CustomWebView";

    public CustomWebView(Context context) {
        super(context);
        manageFocus();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        manageFocus();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        manageFocus();
    }

    /**
     * Takes focus once at creation, then installs a listener that returns false so each touch
     * still reaches the WebView's own handling, such as scrolling.
     */
    private void manageFocus() {
        this.requestFocus(View.FOCUS_DOWN);


        // Get focus on every touch event
        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN falls through to here; moves and other actions skip the focus
                    // request.
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });


    }

    /**
     * Reset the webView to its initial zoom.
     */
    public void backToInitialZoom(){

        // Set the webview initial zoom
        int computedScale = Constants.getWVInitialScale(this.getContext(), this);
        // getScale returns a factor while computedScale is a percentage, hence the division by
        // 100: for 150 and a current scale of 1.56 the gap is 0.06, above the 0.05 tolerance, so
        // the loop below runs.
        this.setInitialScale(computedScale);

        // Zoom out as far as possible when the current scale differs from the computedScale
        if (Math.abs(this.getScale() - (computedScale / 100.0)) > 0.05) {
            Log.v(LOG_TAG, "backToInitialZoom : forcing zoomOut");

            // zoomOut returns false once no further zoom out is possible, so this empty loop stops
            // at the minimum scale, not at computedScale itself.
            while (this.zoomOut()) {
            }
        }
    }

    /**
     * Pause or resume the webView when the window visibility changes.
     */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.GONE) {
            try {
                // onPause and onResume are reached by reflection; if that fails, the error is
                // logged and the timers are still paused or resumed.
                Method onPause = WebView.class.getMethod("onPause");
                onPause.invoke(this);
            } catch (Exception e) {
                Log.e(LOG_TAG, "onWindowVisibilityChanged: " + "An exception has occurred.");
            }
            // pauseTimers acts on every WebView in the process, so hiding this view stops timers
            // in other WebViews until a VISIBLE change resumes them.
            pauseTimers();
        } else if (visibility == View.VISIBLE) {
            try {
                Method onResume = WebView.class.getMethod("onResume");
                onResume.invoke(this);
            } catch (Exception e) {
                Log.e(LOG_TAG, "onWindowVisibilityChanged: " + "An exception has occurred.");
            }
            resumeTimers();
        }
    }
}
