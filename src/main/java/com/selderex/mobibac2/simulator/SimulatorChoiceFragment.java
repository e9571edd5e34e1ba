/*
 * Builds the simulator settings screen inside the parent's layout: a serie row, a specialty row
 * that depends on the chosen serie, and OIB, EPS complement and euro section checkboxes, where OIB
 * and euro section each reveal a radio sub-choice. Every widget reads its start value from the
 * shared SimulatorSettings singleton, which is loaded from preferences first if needed, and each
 * listener writes changes straight back into it. The serie and specialty rows open a separate
 * selection fragment with the loaded id-to-label map. The Next button validates the singleton,
 * then saves it and initialises test marks, asks for confirmation when
 * compareSettingsWithPreferences returns true, or goes straight to the marks screen.
 */
package com.selderex.mobibac2.simulator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selderex.mobibac2.ExpandCollapseAnimation;
import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.SimulatorTools;
import com.selderex.mobibac2.model.SimulatorSettings;
import com.selderex.mobibac2.view.CustomFragmentInterface;

import java.util.LinkedHashMap;

/**
 * Fragment to get user's choices
 */
public class SimulatorChoiceFragment extends GenericSimulatorFragment implements CustomFragmentInterface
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

        // The parent's view is cast to LinearLayout because the inflated choices layout is
        // appended to it at the end; if the parent returned another layout type this cast would
        // throw ClassCastException.
        LinearLayout view = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);


        // Every listener below and saveSettingsAndGoToNext use this same singleton; the listeners
        // fetch it again through getInstance rather than using this local.
        final SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();

        if (!simulatorSettings.isLoaded())
        {
            // Preferences are read only when the singleton reports it is not loaded, so values
            // already held in memory, including choices not yet saved, are kept when this view is
            // rebuilt.
            simulatorSettings.loadSettingsFromPreferences(getActivity());
        }

        // Used only for the series and specialty queries and closed at closeDatabase once both are
        // loaded; saveSettingsAndGoToNext creates its own instance.
        SimulatorTools simulatorTools = new SimulatorTools(getActivity());

        /*View
        *****************/
        RelativeLayout simulatorChoices = (RelativeLayout) inflater.inflate(R.layout.simulator_choice_main, null);

        /*Serie Choice
                *****************/
        View serieChoice = simulatorChoices.findViewById(R.id.simulator_choice_serie);

        // The serie row and the specialty row share an item layout, so both look up the same title
        // and current-choice ids inside their own row view.
        TextView serieChoiceTitle = (TextView) serieChoice.findViewById(R.id.simulator_item_title);
        serieChoiceTitle.setText(R.string.simulator_choice_serie);

        // A LinkedHashMap keeps the order returned by loadSeries; keys are serie ids and values
        // are the labels shown to the user.
        final LinkedHashMap<Integer, String> series = simulatorTools.loadSeries();

        // Gates the specialty section: specialties are loaded for getSerieId, so that row is built
        // only once a serie id is known.
        boolean serieChosen = false;
        //Multiple series - choice
        if (series.size() > 1)
        {
            //Current choice
            if (series.containsKey(simulatorSettings.getSerieId()))
            {
                // The label is shown only if the stored serie id is one of the loaded keys;
                // otherwise the row keeps its layout text and serieChosen stays false, so the
                // specialty row is not built.
                TextView serieCurrentChoice = (TextView) serieChoice.findViewById(R.id.simulator_item_current_choice);
                serieCurrentChoice.setText(series.get(simulatorSettings.getSerieId()));
                serieChosen = true;
            }

            serieChoice.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    // The selection screen receives the serie index, the title and the same map
                    // that was used to fill this row.
                    AndroidUtils.launchSimulatorChoiceSelectFragment(fragmentManager, Constants.SIMULATOR_SERIE_CHOICE_INDEX, getString(R.string.simulator_choice_serie), series);

                }
            });
        }
        //One serie - no choice
        else
        {
            //Hide item
            serieChoice.setVisibility(View.GONE);

            //Set serie
            Integer[] seriesIds = new Integer[series.size()];
            // With one serie, its id is stored without asking the user: toArray fills the array
            // sized to the map, and index 0 is the only key. This branch requires loadSeries to
            // return at least one entry, since index 0 is always read.
            simulatorSettings.setSerieId(series.keySet().toArray(seriesIds)[0]);
            serieChosen = true;
        }


        /*Specialty Choice
        *****************/
        if (serieChosen)
        {
            View specialtyChoice = simulatorChoices.findViewById(R.id.simulator_choice_specialty);

            TextView specialtyChoiceTitle = (TextView) specialtyChoice.findViewById(R.id.simulator_item_title);
            specialtyChoiceTitle.setText(R.string.simulator_choice_specialty);

            // Uses the serie id that is now in the settings, either the stored choice confirmed
            // above or the single serie set in the else branch.
            final LinkedHashMap<Integer, String> specialties = simulatorTools.loadSpecialties(simulatorSettings.getSerieId());

            //Current choice
            if (specialties.containsKey(simulatorSettings.getSpecialtyId()))
            {
                TextView specialtyCurrentChoice = (TextView) specialtyChoice.findViewById(R.id.simulator_item_current_choice);
                // Same rule as the serie row: the label appears only when the stored specialty id
                // is a key of the specialties loaded for this serie.
                specialtyCurrentChoice.setText(specialties.get(simulatorSettings.getSpecialtyId()));
            }

            specialtyChoice.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    // Passes the specialty index and the map for the current serie, so the
                    // selection screen lists only specialties of that serie.
                    AndroidUtils.launchSimulatorChoiceSelectFragment(fragmentManager, Constants.SIMULATOR_SPECIALTY_CHOICE_INDEX, getString(R.string.simulator_choice_specialty), specialties);
                }
            });


            //Show separator
            View separator = simulatorChoices.findViewById(R.id.simulator_choice_separator);
            // The separator and specialty row are made visible only in this branch; when no serie
            // is chosen they keep whatever visibility the layout declares.
            separator.setVisibility(View.VISIBLE);
            //Show item
            specialtyChoice.setVisibility(View.VISIBLE);
        }


        // Placed after the last query; nothing further in this method uses the database.
        simulatorTools.closeDatabase();

		/*OIB Choice
		 *****************/
        CheckBox oibChoice = (CheckBox) simulatorChoices.findViewById(R.id.simulator_choice_oib);
        //Add left padding when missing
        if (oibChoice.getPaddingLeft() == 0)
        {
            // Adds 5 pixels of left padding only when the padding is 0, for example 0 becomes 5
            // while a padding of 12 is left unchanged. The same check is repeated for each
            // checkbox and radio button below.
            oibChoice.setPadding(oibChoice.getPaddingLeft() + 5, oibChoice.getPaddingTop(), oibChoice.getPaddingRight(), oibChoice.getPaddingBottom());
        }

        // The start value is set before the change listener is attached, so this call neither
        // writes back into the settings nor starts the expand animation.
        oibChoice.setChecked(simulatorSettings.isOIB());

		/*OIB Chinois Choice
		 *****************/
        final RadioGroup oibChinoisChoice = (RadioGroup) simulatorChoices.findViewById(R.id.simulator_choice_oib_chinois);


        //Add left padding when missing
        RadioButton chineseButton = (RadioButton) oibChinoisChoice.findViewById(R.id.simulator_oib_chinese);
        if (chineseButton.getPaddingLeft() == 0)
        {
            chineseButton.setPadding(chineseButton.getPaddingLeft() + 5, chineseButton.getPaddingTop(), chineseButton.getPaddingRight(), chineseButton.getPaddingBottom());
        }

        RadioButton otherButton = (RadioButton) oibChinoisChoice.findViewById(R.id.simulator_oib_other);
        if (otherButton.getPaddingLeft() == 0)
        {
            otherButton.setPadding(otherButton.getPaddingLeft() + 5, otherButton.getPaddingTop(), otherButton.getPaddingRight(), otherButton.getPaddingBottom());
        }

        // Maps the checked radio to a three-state setting: chinese gives true and other gives
        // false. Any other id, such as -1 when nothing is checked, leaves the setting untouched,
        // so a null must be stored explicitly where needed.
        oibChinoisChoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                int checkedButtonId = group.getCheckedRadioButtonId();
                if (checkedButtonId == R.id.simulator_oib_chinese)
                {
                    SimulatorSettings.getInstance().setOIBChinois(true);
                }
                else if (checkedButtonId == R.id.simulator_oib_other)
                {
                    SimulatorSettings.getInstance().setOIBChinois(false);
                }
            }
        });


        // The block wrapping the radio group; it is expanded or collapsed together with the OIB
        // checkbox.
        final View oibChinoisChoiceBlock = simulatorChoices.findViewById(R.id.simulator_choice_oib_chinois_block);


        //Init value
        if (simulatorSettings.isOIB())
        {
            // isOIBChinois returns a Boolean where null means no sub-choice was made yet, in which
            // case no radio button is checked.
            if (simulatorSettings.isOIBChinois() != null)
            {
                //Get the appropriate radio button
                RadioButton checkedButton = (RadioButton) oibChinoisChoice.findViewById(simulatorSettings.isOIBChinois() ? R.id.simulator_oib_chinese : R.id.simulator_oib_other);
                // The radio group listener is already attached, so checking the button here also
                // writes the same value back into the settings.
                checkedButton.setChecked(true);
            }

            //checkbox is checked -> show additional block
            oibChinoisChoiceBlock.setVisibility(View.VISIBLE);
        }


        //Add values change listener
        oibChoice.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            // Registered after the start value is set, so it reacts only to user changes.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The checkbox state is stored before the sub-choice may be cleared below.
                SimulatorSettings.getInstance().setOIB(isChecked);

                //Animation
                if ((isChecked && oibChinoisChoiceBlock.getVisibility() == View.GONE) || (!isChecked && oibChinoisChoiceBlock.getVisibility() == View.VISIBLE))
                {
                    ExpandCollapseAnimation anim = new ExpandCollapseAnimation(oibChinoisChoiceBlock, 50, true);
                    oibChinoisChoiceBlock.startAnimation(anim);
                }

                //Case user choose chinese OIB option, unselect OIB and then select again
                if (!isChecked && SimulatorSettings.getInstance().isOIBChinois() != null)
                {
                    // When OIB is unchecked after a sub-choice was made, the checked radio is
                    // cleared so that checking OIB again starts with no sub-choice selected.
                    int checkedButtonId = oibChinoisChoice.getCheckedRadioButtonId();
                    RadioButton checkedButton = (RadioButton) oibChinoisChoice.findViewById(checkedButtonId);
                    checkedButton.setChecked(false);
                    // Stored after the uncheck, so the final value is null whatever the radio
                    // group listener wrote during the uncheck, since that listener never stores
                    // null itself.
                    SimulatorSettings.getInstance().setOIBChinois(null);
                }

            }
        });

		/*EPS Complement Choice
		 *****************/
        CheckBox epsComplementChoice = (CheckBox) simulatorChoices.findViewById(R.id.simulator_choice_eps_complement);
        //Add left padding when missing
        if (epsComplementChoice.getPaddingLeft() == 0)
        {
            epsComplementChoice.setPadding(epsComplementChoice.getPaddingLeft() + 5, epsComplementChoice.getPaddingTop(), epsComplementChoice.getPaddingRight(), epsComplementChoice.getPaddingBottom());
        }

        // Set before the listener is attached, so initialising does not write back into the
        // settings.
        epsComplementChoice.setChecked(simulatorSettings.isEPSComplement());


        //Add value change listener
        epsComplementChoice.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // EPS complement has no sub-choice, so the checkbox state is the whole setting.
                SimulatorSettings.getInstance().setEPSComplement(isChecked);
            }
        });


		/*Section euro orientation
		 *****************/
        final CheckBox sectionEuroOrientChoice = (CheckBox) simulatorChoices.findViewById(R.id.simulator_choice_section_euro_orient);

        //Add left padding when missing
        if (sectionEuroOrientChoice.getPaddingLeft() == 0)
        {
            sectionEuroOrientChoice.setPadding(sectionEuroOrientChoice.getPaddingLeft() + 5, sectionEuroOrientChoice.getPaddingTop(), sectionEuroOrientChoice.getPaddingRight(), sectionEuroOrientChoice.getPaddingBottom());
        }
        // Set before its listener is attached further down, so the start value neither animates
        // the block nor writes back into the settings.
        sectionEuroOrientChoice.setChecked(simulatorSettings.isSectionEuroOrient());


        /*Lv1/Lv2 choice
               *****************/
        final RadioGroup lv1EuroOrientChoice = (RadioGroup) simulatorChoices.findViewById(R.id.simulator_choice_lv1_euro_orient);

        //Add left padding when missing
        RadioButton lv1Button = (RadioButton) lv1EuroOrientChoice.findViewById(R.id.simulator_euro_orient_lv1);
        if (lv1Button.getPaddingLeft() == 0)
        {
            lv1Button.setPadding(lv1Button.getPaddingLeft() + 5, lv1Button.getPaddingTop(), lv1Button.getPaddingRight(), lv1Button.getPaddingBottom());
        }

        RadioButton lv2Button = (RadioButton) lv1EuroOrientChoice.findViewById(R.id.simulator_euro_orient_lv2);
        if (lv2Button.getPaddingLeft() == 0)
        {
            lv2Button.setPadding(lv2Button.getPaddingLeft() + 5, lv2Button.getPaddingTop(), lv2Button.getPaddingRight(), lv2Button.getPaddingBottom());
        }

        // Same three-state mapping as the OIB radio group: lv1 gives true, lv2 gives false, and
        // any other id leaves the setting unchanged.
        lv1EuroOrientChoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                int checkedButtonId = group.getCheckedRadioButtonId();
                if (checkedButtonId == R.id.simulator_euro_orient_lv1)
                {
                    SimulatorSettings.getInstance().setLV1EuroOrient(true);
                }
                else if (checkedButtonId == R.id.simulator_euro_orient_lv2)
                {
                    SimulatorSettings.getInstance().setLV1EuroOrient(false);
                }
            }
        });

        // The block wrapping the LV1/LV2 radio group, revealed only while the euro section
        // checkbox is checked.
        final View lv1EuroOrientChoiceBlock = simulatorChoices.findViewById(R.id.simulator_choice_lv1_euro_orient_block);


        //Init value
        if (simulatorSettings.isSectionEuroOrient())
        {
            // A null isLV1EuroOrient means no sub-choice yet, so no radio button is checked.
            if (simulatorSettings.isLV1EuroOrient() != null)
            {
                //Get the appropriate radio button
                RadioButton checkedButton = (RadioButton) lv1EuroOrientChoice.findViewById(simulatorSettings.isLV1EuroOrient() ? R.id.simulator_euro_orient_lv1 : R.id.simulator_euro_orient_lv2);
                // This also fires the radio group listener attached above, which stores the same
                // value again.
                checkedButton.setChecked(true);
            }

            //checkbox is checked -> show additional block
            lv1EuroOrientChoiceBlock.setVisibility(View.VISIBLE);
        }


        //Add value change listener
        sectionEuroOrientChoice.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Stored before any sub-choice reset below, mirroring the OIB listener.
                SimulatorSettings.getInstance().setSectionEuroOrient(isChecked);

                //Animation
                if ((isChecked && lv1EuroOrientChoiceBlock.getVisibility() == View.GONE) || (!isChecked && lv1EuroOrientChoiceBlock.getVisibility() == View.VISIBLE))
                {
                    ExpandCollapseAnimation anim = new ExpandCollapseAnimation(lv1EuroOrientChoiceBlock, 50, true);
                    lv1EuroOrientChoiceBlock.startAnimation(anim);
                }

                //Case user choose LV1/LV2 orientation, uncheck and then check euro orientation again
                if (!isChecked && SimulatorSettings.getInstance().isLV1EuroOrient() != null)
                {
                    // Clears the checked LV1/LV2 radio so that checking the euro section again
                    // shows no sub-choice.
                    int checkedButtonId = lv1EuroOrientChoice.getCheckedRadioButtonId();
                    RadioButton checkedButton = (RadioButton) lv1EuroOrientChoice.findViewById(checkedButtonId);
                    checkedButton.setChecked(false);
                    // Set after the uncheck so that null is the last value written, overriding any
                    // value the radio group listener stored during the uncheck.
                    SimulatorSettings.getInstance().setLV1EuroOrient(null);
                }
            }
        });


		/*Next Button
		 *****************/
        Button btnSimulatorNext = (Button) simulatorChoices.findViewById(R.id.btn_simulator_next);
        // All checks below read the singleton as it stands after the user's edits, not the
        // preferences.
        btnSimulatorNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Fetched again at click time; it is the same singleton instance that the
                // listeners above modified.
                SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();


                // When validation fails, the else branch shows getErrorMessage and nothing is
                // saved or navigated.
                if (simulatorSettings.validate())
                {
                    //First launch - save new settings
                    if (simulatorSettings.isFirstLaunch())
                    {
                        // On first launch the settings are saved without comparing them to
                        // preferences, since no prior choice needs confirming.
                        saveSettingsAndGoToNext();
                    }
                    //Check if settings have been modified
                    else if (!simulatorSettings.isFirstLaunch() && simulatorSettings.compareSettingsWithPreferences(getActivity()))
                    {
                        // Reached when compareSettingsWithPreferences returns true; the dialog
                        // lets the user either save the new settings or keep the stored ones.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle(R.string.simulator_choice_modified_title);
                        builder.setMessage(R.string.simulator_choice_modified);
                        // Not cancelable, so the user must press one of the two buttons and every
                        // exit from the dialog saves or reloads the settings.
                        builder.setCancelable(false);

                        builder.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Saves, re-initialises the test marks and navigates; the dialog
                                // is closed after navigation has been requested.
                                saveSettingsAndGoToNext();
                                dialog.cancel();
                            }
                        });

                        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                //Reset settings to preferences
                                SimulatorSettings.getInstance().loadSettingsFromPreferences(getActivity());
                                // Runs after the settings were reloaded from preferences, which
                                // discards the in-memory edits, so the marks screen uses the saved
                                // choices.
                                AndroidUtils.launchSimulatorMarksFragment(getActivity().getSupportFragmentManager(), Constants.SIMULATOR_TEST_ANTICIPATED_INDEX, false);
                                dialog.cancel();
                            }
                        });


                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // The message view exists only after show(), which is why gravity is set
                        // after the dialog is displayed.
                        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                        messageText.setGravity(Gravity.CENTER);

                    }
                    else
                    {
                        // Settings match preferences: navigates without saving and without calling
                        // initBacTestMarks.
                        AndroidUtils.launchSimulatorMarksFragment(getActivity().getSupportFragmentManager(), Constants.SIMULATOR_TEST_ANTICIPATED_INDEX, false);
                    }

                }
                else
                {
                    // Warning dialog built the same way as the confirmation dialog, but with a
                    // single button that only closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(R.string.warning_dialog);
                    builder.setMessage(simulatorSettings.getErrorMessage());
                    builder.setCancelable(false);

                    builder.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                    // Centres the validation message; as above, the lookup needs the dialog
                    // already shown.
                    messageText.setGravity(Gravity.CENTER);
                }
            }
        });

        view.addView(simulatorChoices);

        return view;
    }


    /**
     * Save settings and go to next view
     */
    private void saveSettingsAndGoToNext()
    {
        // Order: preferences are written first, then test marks are initialised through a new
        // SimulatorTools, whose database is closed before moving to the marks screen.
        SimulatorSettings.getInstance().saveSettingsInPreferences(getActivity());

        //Init tests marks
        SimulatorTools simulatorTools = new SimulatorTools(getActivity());
        simulatorTools.initBacTestMarks();

        simulatorTools.closeDatabase();
        AndroidUtils.launchSimulatorMarksFragment(getActivity().getSupportFragmentManager(), Constants.SIMULATOR_TEST_ANTICIPATED_INDEX, false);
    }


    @Override
    public void onBackPressed() throws InterruptedException
    {
        // Back from this screen leaves the simulator for the main fragment instead of going back
        // through the fragment stack.
        AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true, false);
    }

}
