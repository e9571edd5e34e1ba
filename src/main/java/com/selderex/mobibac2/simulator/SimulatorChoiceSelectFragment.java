/*
 * Shows a list of options for one simulator choice, such as the serie or the specialty, reading
 * the choice index, a title and a serializable id-to-label map from the fragment arguments. The
 * map is handed to SimulatorChoiceSelectAdapter, which renders the rows inside the shared page
 * layout. While resumed, the fragment closes the activity's sliding drawer and records the
 * simulator view id in SessionSave, setting it back to -1 on pause. Back returns to
 * SimulatorChoiceFragment.
 */
package com.selderex.mobibac2.simulator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.adapter.SimulatorChoiceSelectAdapter;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.SessionSave;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;

import java.util.Map;

/**
 * Fragment to select one of user's choice
 */
public class SimulatorChoiceSelectFragment extends Fragment implements CustomFragmentInterface
{

    /**
     * Create view
     *
     * @param inflater           inflater
     * @param container          container
     * @param savedInstanceState saved instance state
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The fragment must be created with arguments; getArguments returns null otherwise and the
        // reads below throw.
        Bundle args = getArguments();

        // The three keys must match those used by the code that builds the arguments; the map must
        // be stored as a Serializable for the cast below.
        int simulatorChoiceIndex = args.getInt("simulatorChoiceIndex");
        String simulatorChoiceTitle = args.getString("simulatorChoiceTitle");
        //noinspection unchecked
        Map<Integer, String> choices = (Map<Integer, String>) args.getSerializable("choices");


        // Inflated without attaching to the container; the list is added into this layout further
        // down.
        LinearLayout selectChoiceLayout = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);

        //Page head
        LinearLayout header = (LinearLayout) selectChoiceLayout.findViewById(R.id.page_header);
        header.setVisibility(View.VISIBLE);
        TextView pageTitle = (TextView) selectChoiceLayout.findViewById(R.id.page_title);
        pageTitle.setText(R.string.simulator_title);
        pageTitle.setVisibility(View.VISIBLE);


        /*Choices list
        *****************/
        ListView simulatorChoices = new ListView(getActivity());

        // The adapter gets the choice index and title along with the map, so its rows know which
        // setting they belong to.
        SimulatorChoiceSelectAdapter adapter = new SimulatorChoiceSelectAdapter(getActivity(), inflater, simulatorChoiceIndex, simulatorChoiceTitle, choices);
        simulatorChoices.setAdapter(adapter);

        //Remove dividers
        simulatorChoices.setDivider(null);
        // Dividers and the selector are removed so that only the adapter's own row views show.
        simulatorChoices.setDividerHeight(0);

        //Remove selector
        simulatorChoices.setSelector(R.drawable.transparent);

        //Padding
        simulatorChoices.setPadding(Constants.dpToPx(Constants.SIMULATOR_CHOICE_PADDING_LEFT, selectChoiceLayout.getContext()), Constants.dpToPx(Constants.SIMULATOR_CHOICE_PADDING_TOP, selectChoiceLayout.getContext()), Constants.dpToPx(Constants.SIMULATOR_CHOICE_PADDING_RIGHT, selectChoiceLayout.getContext()), Constants.dpToPx(Constants.SIMULATOR_CHOICE_PADDING_BOTTOM, selectChoiceLayout.getContext()));

        //Remove panel cache
        simulatorChoices.setCacheColorHint(0x00000000);
        simulatorChoices.requestFocus(0);
        simulatorChoices.setDrawSelectorOnTop(false);
        simulatorChoices.setScrollingCacheEnabled(false);


        // The list fills the page layout under the header.
        ViewGroup.LayoutParams simulatorChoicesParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        selectChoiceLayout.addView(simulatorChoices, simulatorChoicesParams);


        AndroidUtils.BACK_ENABLED = true;

        return selectChoiceLayout;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //Close sliding drawer
        CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
        // The drawer belongs to the activity and may still be open from the previous screen, so it
        // is closed with an animation on each resume.
        if (bottomBarLayout.isOpened())
        {
            bottomBarLayout.animateClose();
        }

        // Holds the simulator view id only while this fragment is resumed; onPause resets it.
        SessionSave.getInstance().setCurrentViewId(Constants.SIMULATOR_VIEW_ID);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SessionSave.getInstance().setCurrentViewId(-1);
    }


    @Override
    public void onBackPressed() throws InterruptedException
    {
        // Back returns to the choice screen, which rebuilds its rows from the SimulatorSettings
        // singleton.
        AndroidUtils.launchSimulatorChoiceFragment(getActivity().getSupportFragmentManager(), true);
    }

}
