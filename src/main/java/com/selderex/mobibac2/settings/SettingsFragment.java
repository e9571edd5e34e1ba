/*
 * Builds the settings page inside the shared page_main layout. Its title carries the app version
 * name. A reset button wipes stored progress, marks, trophies and settings after confirmation, and
 * an opt-in button appears only while no email is stored. Legal information is read from an HTML
 * asset and shown in a WebView. onResume adjusts the activity's top buttons and closes the sliding
 * drawer, and back always returns to the main fragment.
 */
package com.selderex.mobibac2.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.MainActivity;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.CustomWebViewClient;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.GlobalPreferences;
import com.selderex.mobibac2.helper.OptinsPreferences;
import com.selderex.mobibac2.helper.SimulatorTools;
import com.selderex.mobibac2.helper.TrophiesTools;
import com.selderex.mobibac2.model.SimulatorSettings;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;
import com.selderex.mobibac2.view.CustomWebView;

import java.io.IOException;
import java.io.InputStream;

public class SettingsFragment extends Fragment implements CustomFragmentInterface {

    private Button settingsButton, backButton;

    /**
     * Assembled in onCreateView from the HTML header, a width style, the legal asset's content and
     * closing tags.
     */
    private String htmlPage;

    private static final String LOG_TAG = "SettingsFragment";
    // Variables for the webview
    private static final String LEGAL_FILE_PATH = "www/legal_info.html";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        settingsButton = (Button) getActivity().findViewById( R.id.btn_settings);
        backButton = (Button) getActivity().findViewById(R.id.btn_back);

        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity().getApplicationContext());
        final LinearLayout settingsLayout = (LinearLayout) layoutInflater.inflate(R.layout.page_main, container, false);

        settingsLayout.findViewById(R.id.page_header).setVisibility(View.VISIBLE);
        final TextView pageTitle = ((TextView) settingsLayout.findViewById(R.id.page_title));

        String text = getResources().getString(R.string.settings_title);
        // The title becomes the settings title followed by " (V" + versionName + ")". Any failure
        // is swallowed and leaves the plain title.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            text += " (V" + version + ")";
        } catch (Exception e) {

        }
        pageTitle.setText(text);
        pageTitle.setVisibility(View.VISIBLE);

        /*
        Add settings content.
         */
        final LinearLayout settingsContent = (LinearLayout) layoutInflater.inflate(R.layout.settings_main, settingsLayout, false);

        final Button resetButton = (Button) settingsContent.findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {

                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setTitle(R.string.reset_alert_title);
                adb.setMessage(R.string.reset_alert_message);
                adb.setCancelable(false);

                // On confirm, the data is cleared in this order: stored test data, content
                // progress, in-memory progress, simulator marks and settings, unlocked trophies,
                // then global preferences. Each tools object is created for this use and closes
                // its database right after. Opt-in preferences are not cleared.
                adb.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DataMethods dataMethods = DataMethods.getInstance(getActivity());
                        dataMethods.clearUsersTest();
                        dataMethods.clearContentProgress();
                        AllProgress.getInstance().clearAllProgress();

                        SimulatorTools simulatorTools = new SimulatorTools(getActivity());
                        simulatorTools.clearBacTestMarks();
                        simulatorTools.closeDatabase();
                        SimulatorSettings.getInstance().clearSettings(getActivity());

                        TrophiesTools trophiesTools = new TrophiesTools(getActivity());
                        trophiesTools.resetUnlockedTrophy();
                        trophiesTools.closeDatabase();

                        // Reinitialize global preferences.
                        GlobalPreferences.getInstance().clearSettings(getActivity());

                        // Notify the MainActivity that all its progress and settings have been
                        // removed.
                        FragmentActivity activity = getActivity();
                        // Only a MainActivity host is told about the reset: its timed trophies are
                        // rebuilt and its onResume is called directly to refresh what it shows.
                        if(activity instanceof  MainActivity) {
                            ((MainActivity) activity).initTimedTrophies();
                            ((MainActivity) activity).onResume();
                        }
                    }
                });

                // Cancel only closes the dialog and leaves all data untouched.
                adb.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = adb.create();
                alert.show();
                ((TextView) alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            }
        });

        OptinsPreferences optinsPreferences = OptinsPreferences.getInstance();

        // The singleton is loaded on demand so the stored email can be checked below.
        if(!optinsPreferences.isLoaded()) {
            optinsPreferences.loadSettingsFromPreferences(getActivity());
        }

        final Button optinsButton = (Button) settingsContent.findViewById(R.id.btn_optins);
        // The opt-in button is hidden as soon as a non-empty email is stored; otherwise it opens
        // the opt-in page.
        if (optinsPreferences.getEmail() != null && !optinsPreferences.getEmail().equalsIgnoreCase("")) {
            optinsButton.setVisibility(View.GONE);
        } else {

            optinsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View button) {
                    AndroidUtils.launchOptinsFragment(getActivity().getSupportFragmentManager(), false, true);
                }
            });
        }

        /* Render Legal Information with a webview. */
        final WebView legalInfoWebView = (CustomWebView) settingsContent.findViewById(R.id.legal_info);

        WebSettings webSettings = legalInfoWebView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");

        // The initial scale, overview mode and wide viewport together fit the page built at
        // viewportWidth to the screen, with zoom controls left available.
        legalInfoWebView.setInitialScale(Constants.getWVInitialScale(getActivity(), legalInfoWebView));
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setBuiltInZoomControls(true);

        legalInfoWebView.setWebViewClient(new CustomWebViewClient(getActivity()));

        final int viewportWidth = Constants.getViewportWidth(getActivity());

        // The page starts with HTML_BEGIN for the viewport width, and the body is fixed to that
        // same width in pixels.
        htmlPage = Constants.HTML_BEGIN(viewportWidth) +
                "<style>body { width: " + viewportWidth + "px }</style>";

        InputStream is;
        // If the asset cannot be opened or converted, the error is logged and the page still loads
        // with only its header and closing tags.
        try {
            is = getActivity().getAssets().open(LEGAL_FILE_PATH);
            htmlPage += AndroidUtils.convertStreamToString(is);
        } catch (IOException ioe) {
            Log.e(LOG_TAG, "File not found in assets :" + LEGAL_FILE_PATH);
            ioe.printStackTrace();
        } catch (Exception e) {
            Log.e(LOG_TAG, "An exception has occurred during conversion of file " + LEGAL_FILE_PATH + " to string.");
            e.printStackTrace();
        }
        // The closing tags are appended whether or not the asset was read.
        htmlPage += "</body></html>";

        // The base URL points into the www asset folder, so relative links and images in the legal
        // file resolve there.
        legalInfoWebView.loadDataWithBaseURL("file:///android_asset/www/",
                htmlPage, "text/html", "UTF-8", null);
        /* End Render Legal Information with a webview. */

        AndroidUtils.BACK_ENABLED = true;

        settingsLayout.addView(settingsContent);

        return settingsLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        settingsButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
        if(bottomBarLayout.isOpened()){
            bottomBarLayout.animateClose();
        }
    }

    @Override
    public void onBackPressed() throws InterruptedException {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Back from settings always goes to the main fragment.
        AndroidUtils.launchMainFragment(fm, true, true, true);
    }
}
