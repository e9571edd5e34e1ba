/*
 * Lists the names a user can pick for one optional or rattrapage slot, and on a tap applies the
 * choice and moves on. Each name maps to a test id through choicesId. Tapping the name whose id
 * equals currentChoice just goes back. Any other name updates the stored marks through
 * SimulatorTools, adjusts the option settings for the two European section names, and opens the
 * options marks or bilan fragment.
 */
package com.selderex.mobibac2.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.SimulatorTools;
import com.selderex.mobibac2.model.SimulatorSettings;

import java.util.List;
import java.util.Map;

public class SimulatorTestSelectAdapter extends BaseAdapter
{
    protected final FragmentActivity context;
    private final LayoutInflater inflater;
    private final int marksIndex;
    /**
     * Slot being replaced: 0 pairs with option1 and 1 with option2 in the settings switches below,
     * and other values skip those switches.
     */
    private final int choiceIndex;
    /**
     * Maps each displayed name to its test id; getItemId unboxes the value for the name at a
     * position, so every name in choices needs an entry.
     */
    private final Map<String, Integer> choicesId;
    private final List<String> choices;
    /**
     * Id already in the slot; picking it again saves nothing and just goes back.
     */
    private final int currentChoice;

    public SimulatorTestSelectAdapter(FragmentActivity context, LayoutInflater inflater,
                                      int marksIndex, int choiceIndex,
                                      Map<String, Integer> choicesId, List<String> choices,
                                      int currentChoice)
    {
        this.context = context;
        this.inflater = inflater;
        this.marksIndex = marksIndex;
        this.choiceIndex = choiceIndex;
        this.choicesId = choicesId;
        this.choices = choices;
        this.currentChoice = currentChoice;
    }

    @Override
    public int getCount()
    {
        return choices.size();
    }

    @Override
    public String getItem(int position)
    {
        return choices.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return choicesId.get(choices.get(position));
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup)
    {
        // Rows are inflated fresh on each call and the recycled view is not used.
        View row = inflater.inflate(R.layout.simulator_choice_select_item, viewGroup, false);
        SimulatorSelectChoiceHolder holder = new SimulatorSelectChoiceHolder();
        holder.simulatorSelectItemTitle = (TextView) row.findViewById(R.id.simulator_select_item_title);
        // Only the first row shows the prompt title, worded by section; any other section leaves
        // the layout's text.
        if (position == 0)
        {
            holder.simulatorSelectItemTitle.setVisibility(View.VISIBLE);
            if (marksIndex == Constants.SIMULATOR_TEST_OPTIONAL_INDEX)
            {
                holder.simulatorSelectItemTitle.setText(R.string.simulator_option_choice);
            }
            else if (marksIndex == Constants.SIMULATOR_TEST_RATTRAPAGE_INDEX)
            {
                holder.simulatorSelectItemTitle.setText(R.string.simulator_rattrapage_choice);
            }
        }

        holder.simulatorSelectItemChoice = (TextView) row.findViewById(R.id.simulator_select_item_choice);
        holder.simulatorSelectItemChoice.setText(getItem(position));

        //Couleur par défaut
        if (position % 2 == 0)
        {
            // Even rows get tile2 and odd rows tile1, and the last row gets the matching bottom
            // drawable; in a list of 4, row 3 gets bottom_odd.
            if (position == getCount() - 1)
            {
                holder.simulatorSelectItemChoice.setBackgroundResource(R.drawable.bkgrd_box_selected_bottom_even);
            }
            else
            {
                holder.simulatorSelectItemChoice.setBackgroundResource(R.drawable.bkgrd_box_selected_tile2);
            }
        }
        else
        {
            if (position == getCount() - 1)
            {
                holder.simulatorSelectItemChoice.setBackgroundResource(R.drawable.bkgrd_box_selected_bottom_odd);
            }
            else
            {
                holder.simulatorSelectItemChoice.setBackgroundResource(R.drawable.bkgrd_box_selected_tile1);
            }
        }


        holder.simulatorSelectItemChoice.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (marksIndex == Constants.SIMULATOR_TEST_OPTIONAL_INDEX)
                {
                    // Settings are read before anything changes, so the comparisons below use the
                    // slot values as they were at tap time.
                    int option1TestMarkId = SimulatorSettings.getInstance().getOption1();
                    int option2TestMarkId = SimulatorSettings.getInstance().getOption2();
                    int optionEuroId = SimulatorSettings.getInstance().getOptionEuro();

                    // The choice is compared by id, not by name.
                    int optionSelected = (int) getItemId(position);
                    if (optionSelected != currentChoice)
                    {
                        String optionSelectedName = getItem(position);

                        //sauvegarde
                        SimulatorTools simulatorTools = new SimulatorTools(context);

                        //maj si nécessaire (que si pas european)
                        if (!optionSelectedName.equals("Langue vivante 1 (Section européenne ou de langue orientale)") &&
                                !optionSelectedName.equals("Langue vivante 2 (Section européenne ou de langue orientale)"))
                        {
                            // A regular option: if this slot currently holds the European id, the
                            // slot setting is first cleared to -1, then changeOptionTestMarks
                            // replaces the slot's test. For a choiceIndex other than 0 or 1, only
                            // that last call runs.
                            switch (choiceIndex)
                            {
                                case 0:
                                    if (option1TestMarkId == optionEuroId)
                                    {
                                        SimulatorSettings.getInstance().setOption1(-1);
                                    }
                                    break;
                                case 1:
                                    if (option2TestMarkId == optionEuroId)
                                    {
                                        SimulatorSettings.getInstance().setOption2(-1);
                                    }
                                    break;
                            }

                            simulatorTools.changeOptionTestMarks(choiceIndex, optionSelected);
                        }
                        else
                        {
                            //suppression
                            switch (choiceIndex)
                            {
                                // A European section choice: unless the slot already holds the
                                // European id, its existing test mark is deleted and the slot
                                // setting is set to the European id; changeOptionTestMarks is not
                                // called on this path.
                                case 0:
                                    if (option1TestMarkId != optionEuroId)
                                    {
                                        simulatorTools.deleteTestMarkByTestMarkId(option1TestMarkId);
                                        SimulatorSettings.getInstance().setOption1(optionEuroId);
                                    }
                                    break;
                                case 1:
                                    if (option2TestMarkId != optionEuroId)
                                    {
                                        simulatorTools.deleteTestMarkByTestMarkId(option2TestMarkId);
                                        SimulatorSettings.getInstance().setOption2(optionEuroId);
                                    }
                                    break;
                            }
                        }
                        // The database is closed on both branches before the options marks
                        // fragment is launched.
                        simulatorTools.closeDatabase();
                        FragmentManager fragmentManager = context.getSupportFragmentManager();
                        AndroidUtils.launchSimulatorOptionsMarksFragment(fragmentManager, marksIndex, true);
                    }
                    else
                    {
                        // Same option again: nothing is saved and the selection screen is simply
                        // left.
                        context.onBackPressed();
                    }
                }
                else if (marksIndex == Constants.SIMULATOR_TEST_RATTRAPAGE_INDEX)
                {
                    int choiceId = (int) getItemId(position);
                    if (choiceId != currentChoice)
                    {
                        //sauvegarde
                        SimulatorTools simulatorTools = new SimulatorTools(context);
                        // Rattrapage choices have no European special case; the slot's marks are
                        // changed by id and the bilan fragment is shown.
                        simulatorTools.changeRattrapageTestMarks(choiceIndex, choiceId);
                        simulatorTools.closeDatabase();

                        //lance
                        AndroidUtils.launchSimulatorBilanFragment(context.getSupportFragmentManager(), false, true);
                    }
                    else
                    {
                        context.onBackPressed();
                    }
                }
            }
        });
        row.setTag(holder);
        return row;
    }

    static class SimulatorSelectChoiceHolder
    {
        TextView simulatorSelectItemTitle;
        TextView simulatorSelectItemChoice;
    }
}
