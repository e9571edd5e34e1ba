/*
 * Shows a calendar page inside the host activity. onCreateView inflates the shared page layout,
 * shows a titled header, and adds a web view that loads an HTML string built from a viewport-sized
 * prefix, the bundled calendar asset and closing tags. onResume then adjusts controls owned by the
 * activity: it hides settings, shows back, and closes the bottom sliding drawer if it is open.
 * Back presses arrive through the custom fragment interface and return to the main fragment. The
 * two button fields are filled in onCreateView and used in onResume, so onCreateView must run
 * first.
 */
package com.selderex.mobibac2.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.CustomWebViewClient;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;
import com.selderex.mobibac2.view.CustomWebView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Calendar Fragment class
 *
 */
public class CalendarFragment extends Fragment implements CustomFragmentInterface {

    private static final String LOG_TAG = "CalendarFragment";
    private static final String CALENDAR_FILE_PATH = "www/calendar.html";
    /**
     * These buttons belong to the activity's layout, not this fragment's view, and are cached here
     * for onResume.
     */
    private Button settingsButton, backButton;
    /**
     * Holds the assembled page, which is rebuilt from scratch on every onCreateView call.
     */
    private String htmlPage;

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateView(LayoutInflater,
     * ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Looked up through the activity, so its layout must already contain these ids; a missing
        // id leaves the field null and onResume then throws a NullPointerException.
        settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
        backButton = (Button) getActivity().findViewById(R.id.btn_back);
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        LinearLayout calendarLayout = (LinearLayout) inflater.inflate(
                R.layout.page_main, container, false);

        calendarLayout.setBackgroundColor(getResources().getColor(R.color.white));


        // Header
        LinearLayout pageHeader = (LinearLayout) calendarLayout.findViewById(R.id.page_header);

        pageHeader.setVisibility(View.VISIBLE);

        TextView pageTitle = (TextView) calendarLayout.findViewById(R.id.page_title);
        pageTitle.setText(R.string.calendar_title);
        pageTitle.setVisibility(View.VISIBLE);

        // Page body
        WebView calendarWebView = new CustomWebView(getActivity().getApplicationContext());
        WebSettings webSettings = calendarWebView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");

        calendarWebView.setInitialScale(Constants.getWVInitialScale(getActivity(), calendarWebView));

        // Overview mode plus a wide viewport make the page lay out at the viewport width and zoom
        // out to fit; built-in zoom lets the user enlarge it.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setBuiltInZoomControls(true);

        calendarWebView.setWebViewClient(new CustomWebViewClient(getActivity()));

        // Insert HTML content
        int viewportWidth = Constants.getViewportWidth(getActivity());
        // The prefix from Constants and the inline style share one pixel width, e.g. a width of
        // 800 gives "body { width: 800px }".
        htmlPage = Constants.HTML_BEGIN(viewportWidth)
                + "<style>body { width: " + viewportWidth + "px }</style>";

        // Read failures are only logged; the page is still closed and loaded, showing an empty
        // body below the header.
        try {
            InputStream is = getActivity().getAssets().open(CALENDAR_FILE_PATH);
            htmlPage += AndroidUtils.convertStreamToString(is);

        } catch (IOException ioe) {
            Log.e(LOG_TAG, "File not found in assets :" + CALENDAR_FILE_PATH);
            ioe.printStackTrace();
        } catch (Exception e) {
            Log.e(LOG_TAG,
                    "An exception has occurred during conversion of file "
                            + CALENDAR_FILE_PATH + " to string.");
            e.printStackTrace();
        }
        // Appended whether or not the asset was read, so the markup is always closed.
        htmlPage += "</body></html>";

        // With the base URL at the asset www folder, relative links inside calendar.html resolve
        // against bundled assets.
        calendarWebView.loadDataWithBaseURL("file:///android_asset/www/", htmlPage, "text/html",
                "UTF-8", null);

        // Insert calendar html content
        LinearLayout.LayoutParams calendarWebViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // MATCH_PARENT in both directions makes the web view fill the space left below the header.
        calendarLayout.addView(calendarWebView, calendarWebViewParams);

        // Enable back navigation
        AndroidUtils.BACK_ENABLED = true;

        return calendarLayout;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {

        super.onResume();

        // Hide settings
        settingsButton.setVisibility(View.GONE);

        // Show/activate back button
        backButton.setVisibility(View.VISIBLE);

        final CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity()
                .findViewById(R.id.slidingMenuDrawer);
        // animateClose is called only when the drawer is open.
        if (bottomBarLayout.isOpened()) {

            bottomBarLayout.animateClose();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.selderex.mobibac2.view.CustomFragmentInterface#onBackPressed()
     */
    @Override
    public void onBackPressed() throws InterruptedException {

        // Replaces this screen with the main fragment through the activity's support fragment
        // manager, passing the flags as AndroidUtils defines them.
        AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true,
                false);
    }
}
