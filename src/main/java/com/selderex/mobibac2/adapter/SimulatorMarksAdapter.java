/*
 * Fills a list with one row per SimulatorTestMark of a single simulator section, chosen by
 * marksIndex, and keeps each row's typed mark in step with its model object. getView builds every
 * row from scratch: it labels the section on the first row, takes the nature icon and coefficient
 * from the mark's test, and writes edits back through a TextWatcher. In the optional and
 * rattrapage sections, tapping a row's name saves the valid marks through SimulatorTools. It then
 * opens the test selection fragment with the test map and chosen ids given to setTestSelect, which
 * must be called first for the optional section.
 */
package com.selderex.mobibac2.adapter;

import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.SimulatorTools;
import com.selderex.mobibac2.model.SimulatorTest;
import com.selderex.mobibac2.model.SimulatorTestMark;
import com.selderex.mobibac2.simulator.GenericSimulatorFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SimulatorMarksAdapter extends BaseAdapter
{
    private final FragmentActivity context;
    private final LayoutInflater inflater;
    /**
     * Section this adapter shows; it is compared against the Constants section indexes to pick the
     * header text, the coefficient rules, the placeholder rows and whether names are clickable.
     */
    private final int marksIndex;
    /**
     * Rows are backed directly by this list: getItem returns its elements and the mark field's
     * TextWatcher changes them in place, so the list held by the caller sees typed marks with no
     * extra copy step.
     */
    private final List<SimulatorTestMark> marks;
    /**
     * Only forwarded to the test selection fragment on a name click; null until setTestSelect
     * runs.
     */
    private LinkedHashMap<Integer, SimulatorTest> tests;
    /**
     * Its size drives the optional section's coefficient labels and which row loses its clickable
     * name, so in that section it must be set through setTestSelect before the list is drawn,
     * since it is dereferenced without a null check.
     */
    private ArrayList<Integer> currentChosenTests;

    public SimulatorMarksAdapter(FragmentActivity context, LayoutInflater inflater, int marksIndex, List<SimulatorTestMark> marks)
    {
        this.context = context;
        this.inflater = inflater;
        this.marksIndex = marksIndex;
        this.marks = marks;
    }

    /**
     * Stores both references as given; the click handler reads the fields only when tapped, so
     * whatever was set last is what the selection fragment receives.
     */
    public void setTestSelect(LinkedHashMap<Integer, SimulatorTest> tests, ArrayList<Integer> currentChosenTests)
    {
        this.tests = tests;
        this.currentChosenTests = currentChosenTests;
    }

    @Override
    public int getCount()
    {
        return marks.size();
    }

    @Override
    public SimulatorTestMark getItem(int position)
    {
        return marks.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is the mark's own test mark id, not its position.
        return marks.get(position).getTestMarkId();
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup)
    {
        // A new row is inflated on every call and the recycled view argument is ignored, so each
        // EditText below receives exactly one TextWatcher and no listener from another position
        // can linger on it.
        View row = inflater.inflate(R.layout.simulator_marks_item, viewGroup, false);
        final SimulatorMarkHolder holder = new SimulatorMarkHolder();
        holder.markHeader = (LinearLayout) row.findViewById(R.id.simulator_marks_header);
        holder.markHeaderTitle = (TextView) row.findViewById(R.id.simulator_marks_title);
        holder.markContent = (LinearLayout) row.findViewById(R.id.simulator_marks_content);
        holder.markContentNameContainer = (RelativeLayout) row.findViewById(R.id.simulator_test_name_container);
        holder.markContentName = (TextView) row.findViewById(R.id.simulator_test_name);
        holder.markContentNamePicto = (ImageView) row.findViewById(R.id.simulator_test_name_picto);
        holder.markContentTypeContainer = (RelativeLayout) row.findViewById(R.id.simulator_test_type_container);
        holder.markContentType = (ImageView) row.findViewById(R.id.simulator_test_type);
        holder.markContentCoefficient = (TextView) row.findViewById(R.id.simulator_test_coefficient);
        holder.markContentMarkContainer = (RelativeLayout) row.findViewById(R.id.simulator_test_mark_container);
        holder.markContentMark = (EditText) row.findViewById(R.id.simulator_test_mark);

        // Only the first row shows the section header; a marksIndex outside the four cases leaves
        // the layout's own title text.
        if (position == 0)
        {
            switch (marksIndex)
            {
                case Constants.SIMULATOR_TEST_ANTICIPATED_INDEX:
                    holder.markHeaderTitle.setText(R.string.simulator_test_anticipated);
                    break;
                case Constants.SIMULATOR_TEST_MANDATORY_INDEX:
                    holder.markHeaderTitle.setText(R.string.simulator_test_mandatory);
                    break;
                case Constants.SIMULATOR_TEST_OPTIONAL_INDEX:
                    holder.markHeaderTitle.setText(R.string.simulator_test_optional);
                    break;
                case Constants.SIMULATOR_TEST_RATTRAPAGE_INDEX:
                    holder.markHeaderTitle.setText(R.string.simulator_test_rattrapage);
                    break;
            }
            holder.markHeader.setVisibility(View.VISIBLE);
        }

        final SimulatorTestMark simulatorTestMark = getItem(position);
        if (simulatorTestMark.getTest() != null)
        {
            holder.markContentName.setText(simulatorTestMark.getTest().getName());
            // Nature is matched by exact, case-sensitive string comparison; any other value leaves
            // the icon that the layout provides.
            if (simulatorTestMark.getTest().getNature().equals("CCF"))
            {
                holder.markContentType.setImageResource(R.drawable.picto_simulator_ccf);
            }
            else if (simulatorTestMark.getTest().getNature().equals("Orale"))
            {
                holder.markContentType.setImageResource(R.drawable.picto_simulator_oral);
            }
            else if (simulatorTestMark.getTest().getNature().equals("Écrite"))
            {
                holder.markContentType.setImageResource(R.drawable.picto_simulator_ecrit);
            }
            else if (simulatorTestMark.getTest().getNature().equals("Pratique"))
            {
                holder.markContentType.setImageResource(R.drawable.picto_simulator_pratique);
            }
            else if (simulatorTestMark.getTest().getNature().equals("Écrite et pratique"))
            {
                holder.markContentType.setImageResource(R.drawable.picto_simulator_ecrit_pratique);
            }
            else if (simulatorTestMark.getTest().getNature().equals("Écrite et orale"))
            {
                holder.markContentType.setImageResource(R.drawable.picto_simulator_ecrit_oral);
            }

            //pour les options
            if (marksIndex == Constants.SIMULATOR_TEST_OPTIONAL_INDEX && position > 0)
            {
                if (currentChosenTests.size() >= 2 && position == 1)
                {
                    holder.markContentCoefficient.setText("1");
                }
                else if (position == currentChosenTests.size())
                {
                    holder.markContentCoefficient.setText("-");
                }
            }
            else
            {
                holder.markContentCoefficient.setText(String.valueOf(simulatorTestMark.getTest().getCoefficient()));
            }

        }
        else
        {
            // A mark without a test is a placeholder slot: only its name stays visible, picked by
            // position, and its mark field is disabled so nothing can be typed into it.
            if (marksIndex == Constants.SIMULATOR_TEST_OPTIONAL_INDEX)
            {
                holder.markContentTypeContainer.setVisibility(View.GONE);
                holder.markContentCoefficient.setVisibility(View.GONE);
                holder.markContentMarkContainer.setVisibility(View.GONE);
                holder.markContentType.setImageResource(R.drawable.picto_simulator_oral);
                switch (position)
                {
                    case 0:
                        holder.markContentName.setText(R.string.simulator_option_none_1);
                        holder.markContentCoefficient.setText("2");
                        break;
                    case 1:
                        holder.markContentName.setText(R.string.simulator_option_none_2);
                        holder.markContentCoefficient.setText("1");
                        break;
                    default:
                        holder.markContentCoefficient.setText("-");
                }
                holder.markContentMark.setEnabled(false);
            }
            else if (marksIndex == Constants.SIMULATOR_TEST_RATTRAPAGE_INDEX)
            {
                holder.markContentTypeContainer.setVisibility(View.GONE);
                holder.markContentCoefficient.setVisibility(View.GONE);
                holder.markContentMarkContainer.setVisibility(View.GONE);
                holder.markContentType.setImageResource(R.drawable.picto_simulator_oral);
                switch (position)
                {
                    case 0:
                        holder.markContentName.setText(R.string.simulator_rattrapage_none_1);
                        break;
                    case 1:
                        holder.markContentName.setText(R.string.simulator_rattrapage_none_2);
                        break;
                }
                holder.markContentMark.setEnabled(false);
            }
        }

        // The stored input is written before the watcher is attached, so filling the field does
        // not call back into setMarkInputValue; the cursor is then placed after the existing text.
        holder.markContentMark.setText(simulatorTestMark.getMarkInputValue());
        holder.markContentMark.setSelection(holder.markContentMark.getText().length());
        // The watcher and click handler look the mark up again by this position when they fire,
        // instead of holding on to simulatorTestMark.
        final int rowId = position;
        holder.markContentMark.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                getItem(rowId).setMarkInputValue(editable.toString());
            }
        });

        //Couleur par défaut
        if (position % 2 == 0)
        {
            if (position == getCount() - 1)
            {
                holder.markContent.setBackgroundResource(R.drawable.bkgrd_box_selected_bottom_even);
            }
            else
            {
                holder.markContent.setBackgroundResource(R.drawable.bkgrd_box_selected_tile2);
            }
        }
        else
        {
            if (position == getCount() - 1)
            {
                holder.markContent.setBackgroundResource(R.drawable.bkgrd_box_selected_bottom_odd);
            }
            else
            {
                holder.markContent.setBackgroundResource(R.drawable.bkgrd_box_selected_tile1);
            }
        }

        // Even rows use tile2 and odd rows tile1, while the last row takes the bottom box and
        // column footer drawables; for example, with 3 rows, row 2 gets bottom_even with footers.
        final boolean isLastChild = position == getCount() - 1;
        if (position % 2 == 0)
        {
            if (isLastChild)
            {
                holder.markContent.setBackgroundResource(R.drawable.bkgrd_box_selected_bottom_even);

                holder.markContentTypeContainer.setBackgroundResource(R.drawable.bkgrd_right_column_footer);
                holder.markContentCoefficient.setBackgroundResource(R.drawable.bkgrd_right_column_footer);
                holder.markContentMarkContainer.setBackgroundResource(R.drawable.bkgrd_left_column_footer);
            }
            else
            {
                holder.markContent.setBackgroundResource(R.drawable.bkgrd_box_selected_tile2);
                holder.markContentTypeContainer.setBackgroundResource(R.drawable.bkgrd_right_column_middle);
                holder.markContentCoefficient.setBackgroundResource(R.drawable.bkgrd_right_column_middle);
                holder.markContentMarkContainer.setBackgroundResource(R.drawable.bkgrd_left_column_middle);
            }
        }
        else
        {
            if (isLastChild)
            {
                holder.markContent.setBackgroundResource(R.drawable.bkgrd_box_selected_bottom_odd);
                holder.markContentTypeContainer.setBackgroundResource(R.drawable.bkgrd_right_column_footer);
                holder.markContentCoefficient.setBackgroundResource(R.drawable.bkgrd_right_column_footer);
                holder.markContentMarkContainer.setBackgroundResource(R.drawable.bkgrd_left_column_footer);
            }
            else
            {
                holder.markContent.setBackgroundResource(R.drawable.bkgrd_box_selected_tile1);
                holder.markContentTypeContainer.setBackgroundResource(R.drawable.bkgrd_right_column_middle);
                holder.markContentCoefficient.setBackgroundResource(R.drawable.bkgrd_right_column_middle);
                holder.markContentMarkContainer.setBackgroundResource(R.drawable.bkgrd_left_column_middle);
            }
        }


        holder.markContentMarkContainer.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // On the first touch of the mark cell, focus moves to the EditText and the soft
                // keyboard opens; returning false lets the touch go on to normal handling.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (!holder.markContentMark.isFocused())
                    {
                        holder.markContentMark.requestFocus();
                        AndroidUtils.showSoftKeyboard(context);
                    }
                }
                return false;
            }
        });

        // && binds tighter than ||, so every rattrapage row is clickable, while in the optional
        // section the row at index currentChosenTests.size() is not; with two chosen tests, row 2
        // gets no picto and no click. currentChosenTests is only read when the section is
        // optional.
        if (marksIndex == Constants.SIMULATOR_TEST_OPTIONAL_INDEX && position != currentChosenTests.size() || marksIndex == Constants.SIMULATOR_TEST_RATTRAPAGE_INDEX)
        {
            holder.markContentNamePicto.setVisibility(View.VISIBLE);
            holder.markContentNameContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    //sauvegarde toutes les notes
                    List<SimulatorTestMark> validMarks = new ArrayList<SimulatorTestMark>();
                    // Marks are saved before the fragment switch so typed values are not lost;
                    // only marks that have a test and pass GenericSimulatorFragment.validateMark
                    // are written, so placeholders and invalid input are skipped.
                    for (SimulatorTestMark mark : marks)
                    {
                        if (mark.getTest() != null && GenericSimulatorFragment.validateMark(mark))
                        {
                            validMarks.add(mark);
                        }
                    }
                    // A SimulatorTools is opened per click and its database is closed right after
                    // the update; the selection fragment then gets the section, this row's
                    // position as the slot to replace, and the tests map and chosen ids from
                    // setTestSelect.
                    SimulatorTools simulatorTools = new SimulatorTools(context);
                    simulatorTools.updateTestMarks(validMarks);
                    simulatorTools.closeDatabase();

                    //lancement fragment
                    AndroidUtils.launchSimulatorTestSelectFragment(context.getSupportFragmentManager(),
                            marksIndex, rowId,
                            tests, currentChosenTests);
                }
            });
        }

        row.setTag(holder);
        return row;
    }

    /**
     * Holds the row's views, filled once for each inflated row.
     */
    static class SimulatorMarkHolder
    {
        public TextView markHeaderTitle;
        public LinearLayout markHeader;
        public LinearLayout markContent;
        public RelativeLayout markContentNameContainer;
        public TextView markContentName;
        public ImageView markContentNamePicto;
        public RelativeLayout markContentTypeContainer;
        public ImageView markContentType;
        public TextView markContentCoefficient;
        public EditText markContentMark;
        public RelativeLayout markContentMarkContainer;
    }
}
