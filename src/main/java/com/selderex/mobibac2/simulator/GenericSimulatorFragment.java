/*
 * Base for the simulator screens, supplying the shared page header, back-button handling, mark
 * validation and error dialogs. onCreateView inflates a page with a visible header and title and
 * looks up the activity's settings and back buttons. onResume then hides the settings button,
 * shows the back button, closes the sliding drawer if it is open and records the simulator view id
 * in SessionSave. onPause resets that id to -1. Subclasses call validateMark to check a mark's
 * typed text and showErrorDialog to report bad input.
 */
package com.selderex.mobibac2.simulator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.SessionSave;
import com.selderex.mobibac2.model.SimulatorTestMark;
import com.selderex.mobibac2.view.CustomSlidingDrawer;

public class GenericSimulatorFragment extends Fragment {

    /**
     * Both buttons belong to the hosting activity, not to this fragment's layout; they are looked
     * up in onCreateView and toggled in onResume, which runs after it.
     */
    private Button backButton;
    private Button settingsButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get the top buttons
        settingsButton = ((Button)getActivity().findViewById(R.id.btn_settings));
        backButton = ((Button)getActivity().findViewById(R.id.btn_back));

        // Inflate the layout with the header
        View v = inflater.inflate(R.layout.page_main, container, false);
        LinearLayout layoutHeader = (LinearLayout) v.findViewById(R.id.page_header);
        layoutHeader.setVisibility(View.VISIBLE);

        // Set the title
        TextView title = (TextView) v.findViewById(R.id.page_title);
        title.setText(R.string.simulator_title);
        title.setVisibility(View.VISIBLE);

        // Special settings to allow the fragment to go back
        AndroidUtils.BACK_ENABLED = true;

        return v;
    }

    /**
     * Parses the mark's input text and stores it only when it lies in 0..20; for example "15" sets
     * the mark to 15 and returns true, while "21", "-1", "abc" or null return false and leave the
     * stored mark unchanged.
     */
    public static boolean validateMark(SimulatorTestMark simulatorTestMark) {

        boolean validMark = false;
        try {
            int txtValue = Integer.parseInt(simulatorTestMark.getMarkInputValue());
            if (txtValue < 0 || txtValue > 20) {
                validMark = false;
            } else {
                simulatorTestMark.setMark(txtValue);
                validMark = true;
            }
        } catch (NumberFormatException e) {
            validMark = false;
        }

        return validMark;
    }

    protected void showErrorDialog() {

        // The message is formatted with the bounds 0 and 20, the same range that validateMark
        // accepts.
        showErrorDialog(getString(R.string.simulator_marks_error, 0, 20));
    }

    protected void showErrorDialog(String label) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.warning_dialog);
        builder.setMessage(label);
        // The dialog cannot be dismissed with back or an outside touch; only the confirm button
        // closes it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        // Center dialog labels
        TextView message = (TextView)alert.findViewById(android.R.id.message);
        // The message view is looked up after show(), once the dialog's views exist.
        message.setGravity(Gravity.CENTER);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Display/hide the corresponding buttons used
        settingsButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);

        // Close drawer
        CustomSlidingDrawer drawer = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
        // Closing is only animated when the drawer is actually open.
        if (drawer.isOpened()) {
            drawer.animateClose();
        }

        SessionSave.getInstance().setCurrentViewId(Constants.SIMULATOR_VIEW_ID);
    }

    @Override
    public void onPause() {
        super.onPause();
        // -1 records that no simulator view is current while this fragment is paused.
        SessionSave.getInstance().setCurrentViewId(-1);
    }
}
