/*
 * Shows the opt-in form page inside the shared page_main layout: an email field, a "don't remind"
 * checkbox with help text, and Skip and Validate buttons. Every handler reads and writes the
 * OptinsPreferences singleton, first loading it from stored preferences if it is not loaded yet.
 * The autoLaunch argument decides whether skipping or validating records the current day as the
 * last show day. It also decides where back navigation leads: the main fragment when
 * auto-launched, the settings fragment otherwise. Both buttons finish by clicking the activity's
 * back button.
 */
package com.selderex.mobibac2.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibac2.ExpandCollapseAnimation;
import com.selderex.mobibac2.MainActivity;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.GlobalPreferences;
import com.selderex.mobibac2.helper.OptinsPreferences;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;

public class OptinsFragment extends Fragment implements CustomFragmentInterface {

    /**
     * These buttons belong to the activity, not to this fragment's layout. They are looked up in
     * onCreateView and shown or hidden in onResume.
     */
    private Button settingsButton, backButton;
    private boolean autoLaunch;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
        backButton = (Button) getActivity().findViewById(R.id.btn_back);

        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity().getApplicationContext());
        final LinearLayout optinsLayout = (LinearLayout) layoutInflater.inflate(R.layout.page_main, container, false);

        // Arguments must be set before the view is created. A missing key reads as false, which
        // gives the settings-page behaviour.
        autoLaunch = getArguments().getBoolean("autoLaunch");

        optinsLayout.findViewById(R.id.page_header).setVisibility(View.VISIBLE);
        final TextView pageTitle = ((TextView) optinsLayout.findViewById(R.id.page_title));
        pageTitle.setText(R.string.optins_title);
        pageTitle.setVisibility(View.VISIBLE);

        /*
        Add optins content.
         */
        final View optinsContent = layoutInflater.inflate(R.layout.optins_form, optinsLayout, false);

        OptinsPreferences optinsPreferences = OptinsPreferences.getInstance();

        // The singleton may not be loaded yet when this page opens first, so it is filled from
        // stored preferences before anything is read.
        if(!optinsPreferences.isLoaded()) {
            optinsPreferences.loadSettingsFromPreferences(getActivity());
        }

        final EditText emailTextView = ((EditText) optinsContent.findViewById(R.id.optins_email));
        String emailFromPreferences = optinsPreferences.getEmail();

        // The field is prefilled only when a non-empty email is already stored.
        if (emailFromPreferences != null && !emailFromPreferences.equalsIgnoreCase("")) {
            emailTextView.setText(emailFromPreferences);
        }

        final CheckBox dontRemindChoice = ((CheckBox) optinsContent.findViewById(R.id.optins_dont_remind));
        final TextView dontRemindHelp = ((TextView) optinsContent.findViewById(R.id.optins_dont_remind_help));

        // The checkbox shows the inverse of showOnStart, and the help text starts visible only
        // when the box starts checked.
        if (!optinsPreferences.showOnStart()) {
            dontRemindChoice.setChecked(true);
            dontRemindHelp.setVisibility(View.VISIBLE);
        } else {
            dontRemindChoice.setChecked(false);
        }

        dontRemindChoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                OptinsPreferences optinsPreferences = OptinsPreferences.getInstance();

                if(!optinsPreferences.isLoaded()) {
                    optinsPreferences.loadSettingsFromPreferences(getActivity());
                }

                // We do not save preference now but when user clicks on "Skip" or "Validate" button.
                optinsPreferences.setShowOnStart(!isChecked);
                // The animation runs only when the help text's visibility disagrees with the new
                // checked state, so a view already in the right state is not animated.
                if ((isChecked && (dontRemindHelp.getVisibility() == View.GONE)) ||
                        (!isChecked && (dontRemindHelp.getVisibility() == View.VISIBLE))) {
                    ExpandCollapseAnimation animation = new ExpandCollapseAnimation(dontRemindHelp, 50, true);
                    dontRemindHelp.startAnimation(animation);
                }
            }
        });

        final View skipButton = optinsContent.findViewById( R.id.btn_optins_skip );
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View skipButton) {
                OptinsPreferences optinsPreferences = OptinsPreferences.getInstance();

                if(!optinsPreferences.isLoaded()) {
                    optinsPreferences.loadSettingsFromPreferences(getActivity());
                }

                // Skip persists only the remind choice and, when auto-launched, the last show day;
                // the email field is ignored.
                optinsPreferences.saveRemindStateInPreferences(getActivity());
                if(autoLaunch) {
                    optinsPreferences.setLastShowDay(GlobalPreferences.getCurrentDay());
                    optinsPreferences.saveLastShowDayInPreferences(getActivity());
                }
                // Leaving goes through the activity's back button, so it follows the same
                // navigation as a manual back press.
                backButton.performClick();
            }
        });

        final View validateButton = optinsContent.findViewById( R.id.btn_optins_validate );
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {

                String email = emailTextView.getText().toString();

                // Patterns.EMAIL_ADDRESS must match the whole text, so an empty field fails and
                // the warning dialog is shown instead.
                if (isEmailValid(email)) {
                    OptinsPreferences optinsPreferences = OptinsPreferences.getInstance();

                    if(!optinsPreferences.isLoaded()) {
                        optinsPreferences.loadSettingsFromPreferences(getActivity());
                    }

                    optinsPreferences.setEmail(email);
                    // Stored in seconds, for example 1700000000123 ms gives 1700000000.
                    optinsPreferences.setEmailSetTime(System.currentTimeMillis() / 1000L);
                    // A valid email also turns off showing the form on start, whatever the
                    // checkbox says.
                    optinsPreferences.setShowOnStart(false);
                    optinsPreferences.setSentToServer(false); // We set this information to use
                                                             // it to send data at a later time if needed.

                    if(autoLaunch)
                        optinsPreferences.setLastShowDay(GlobalPreferences.getCurrentDay());

                    // One save writes the email, time, flags and any last show day together,
                    // including the checkbox choice made earlier.
                    optinsPreferences.saveSettingsInPreferences(getActivity());

                    ((MainActivity) getActivity()).sendOptinsData();

                    backButton.performClick();
                } else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setTitle(R.string.warning_dialog);
                    adb.setMessage(R.string.optins_invalid_email);
                    adb.setCancelable(false);

                    adb.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = adb.create();
                    alert.show();
                    ((TextView) alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                }
            }
        });

        AndroidUtils.BACK_ENABLED = true;

        optinsLayout.addView(optinsContent);

        return optinsLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the page comes forward, the settings button is hidden, the back button is
        // shown, and the sliding drawer is closed if it is open.
        settingsButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
        if (bottomBarLayout.isOpened()) {
            bottomBarLayout.animateClose();
        }
    }

    @Override
    public void onBackPressed() throws InterruptedException {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Back returns to the main fragment when the form was auto-launched, otherwise to the
        // settings page.
        if(autoLaunch) {
            AndroidUtils.launchMainFragment(fm, true, true, false);
        }
        else {
            AndroidUtils.launchSettingsFragment(fm, true, false);
        }
    }

    private boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
