/*
 * Shows one subject's imctree as a single scrolling list of section and item rows, read through
 * PListTools and displayed by an ImctreeAdapter. onCreateView reads every setting from the
 * arguments bundle, flattens the sections into one row list, and attaches a click listener that
 * opens the imcdoc fragment for an item row with those same settings. onResume and onPause toggle
 * the activity's shared buttons and, for health instances only, the current view id in
 * SessionSave. Back returns to the main fragment.
 */
package com.selderex.mobibac2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibac2.adapter.ImctreeAdapter;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.PListTools;
import com.selderex.mobibac2.helper.SessionSave;
import com.selderex.mobibac2.model.ImctreeItem;
import com.selderex.mobibac2.model.ImctreeRow;
import com.selderex.mobibac2.model.ImctreeSection;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment component to display imctree as a list.<br>
 * It can display imctree for trunk and health integrations.<br>
 * Display several {@link ImctreeRow} in a {@link ListView}.
 */
public class ImctreeFragment extends Fragment implements CustomFragmentInterface {

    /**
     * All three are copied from the arguments in onCreateView and reused when an item row opens
     * its imcdoc page.
     */
    private String subjectId, suffixe, subjectDb;
    /**
     * Both buttons belong to the activity layout, not this fragment's view, so they are looked up
     * on the activity and changed in onResume.
     */
    private Button settingsButton, backButton;

    // list view displaying the imctree rows
    private ListView sectionView;
    // flag indicating if this instance is for trunk or health
    private boolean isHealth;
    /**
     * Read from the arguments and only forwarded to the imcdoc fragment on click.
     */
    private int contentIdx;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
        backButton = (Button) getActivity().findViewById(R.id.btn_back);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);

        // The arguments bundle is dereferenced directly, so the fragment must be created with one.
        Bundle args = getArguments();
        subjectId = args.getString("subjectId");
        contentIdx = args.getInt("contentIdx");
        suffixe = args.getString("suffixe");
        isHealth = args.getBoolean("isHealth");
        subjectDb = args.getString("subjectDb");
        Log.d("IMCTREE", "subjectId=" + subjectId + " :: contentIdx=" + contentIdx + " :: suffixe=" + suffixe
                + " :: isHealth=" + isHealth);
        PListTools tools = PListTools.getInstance(getActivity());
        String title = tools.getImctreeTitle(this.subjectId, this.suffixe);
        // With no title, the header views are left as the layout inflates them.
        if (title != null) {
            LinearLayout header = (LinearLayout) view.findViewById(R.id.page_header);
            header.setVisibility(View.VISIBLE);
            TextView text = (TextView) view.findViewById(R.id.page_title);
            text.setText(title);
            text.setVisibility(View.VISIBLE);
        }

        List<ImctreeSection> sections = tools.getImctreeContent(subjectDb, subjectId, suffixe);
        // Each section is added before its own rows, giving one flat list: sections A with rows
        // a1, a2 and B with b1 become A, a1, a2, B, b1, and list positions index this order.
        List<ImctreeRow> allRows = new ArrayList<ImctreeRow>();
        for (ImctreeSection s : sections) {
            allRows.add(s);
            allRows.addAll(s.getRows());
        }

        // retrieve viewed pages ImcdocId for this subject
        DataMethods dataMethods = DataMethods.getInstance(getActivity());
        // The viewed page ids go to the adapter along with the rows.
        List<String> viewedImcdocIds = dataMethods.getViewedPageImcdocIds(subjectId);

        sectionView = new ListView(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        sectionView.setLayoutParams(params);

        ImctreeAdapter adapter = new ImctreeAdapter(getActivity(), inflater, allRows, viewedImcdocIds, subjectId,
                isHealth, false, false);
        sectionView.setAdapter(adapter);

        sectionView.setDivider(null);
        sectionView.setSelector(R.drawable.transparent);
        // The tree padding goes through Constants.dpToPx with this view's context.
        sectionView.setPadding(Constants.dpToPx(Constants.TREE_PADDING_LEFT, view.getContext()), Constants.dpToPx(Constants.TREE_PADDING_TOP, view.getContext()),
                Constants.dpToPx(Constants.TREE_PADDING_RIGHT, view.getContext()), Constants.dpToPx(Constants.TREE_PADDING_BOTTOM, view.getContext()));
        sectionView.setCacheColorHint(0);

        sectionView.requestFocus(0);
        sectionView.setDrawSelectorOnTop(false);
        sectionView.setScrollingCacheEnabled(false);

        view.addView(sectionView);

        sectionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImctreeRow rowClicked = (ImctreeRow) sectionView.getItemAtPosition(position);
                // Section rows are ImctreeRow entries too, so only rows reporting isItem open a
                // page, and clicks on section rows do nothing.
                if (rowClicked != null && rowClicked.isItem()) {
                    ImctreeItem itemClicked = (ImctreeItem) rowClicked;
                    String imcdocId = itemClicked.getImcdocId();
                    AndroidUtils.launchImcdocFragment(getActivity().getSupportFragmentManager(), false, imcdocId,
                            isHealth, false, subjectDb, subjectId, contentIdx, suffixe);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // display uniquely the back button
        settingsButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        // Only health instances record their view id, and onPause clears it to -1 under the same
        // condition, so the two calls stay paired.
        if (isHealth) {
            // Update SessionSave
            SessionSave.getInstance().setCurrentViewId(Constants.HEALTH_VIEW_ID);
        }
        // close sliding menu if open
        CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(
                R.id.slidingMenuDrawer);
        // The drawer is looked up in the activity layout, so it must exist there whenever this
        // fragment resumes.
        if (bottomBarLayout.isOpened()) {
            bottomBarLayout.animateClose();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isHealth) {
            SessionSave.getInstance().setCurrentViewId(-1);
        }
    }

    @Override
    public void onBackPressed() throws InterruptedException {
        // Back always replaces this view with the main fragment through AndroidUtils.
        AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true, false);
    }
}
