package com.selderex.mobibac2.trophy;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.adapter.TrophiesAdapter;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.SessionSave;
import com.selderex.mobibac2.helper.TrophiesTools;
import com.selderex.mobibac2.model.Trophy;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;

import java.util.List;

/*
 * description : partial view that displays the trophies list
 *
 */

public class TrophiesFragment extends Fragment implements CustomFragmentInterface{
	
	// components
	private Button settingsButton;
	/**
	 * Both buttons belong to the activity layout and are looked up in onCreateView, which must run
	 * before onResume uses them.
	 */
	private Button backButton;

	
    /*
     * called by the system when the this fragment gets to interract with user.
     * Called after onCreateView
     */
    @Override
    public void onResume() { 
        super.onResume();
        
        // Set buttons
 		settingsButton.setVisibility(View.GONE);
 		// The shared header is switched to show back navigation while this page is visible.
 		backButton.setVisibility(View.VISIBLE);
 		
 		// Update used view.
 		SessionSave.getInstance().setCurrentViewId(103);
 		
 		// Close the menu if it is open
 		CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer)getActivity().findViewById(R.id.slidingMenuDrawer);
 		// The drawer is part of the activity, so it is closed here to keep it from staying open
 		// over this page.
 		if(bottomBarLayout.isOpened())			
 			bottomBarLayout.animateClose();
    }
    
    /*
     * called by the system when the fragment is displayed.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	
    	// buttons
        settingsButton = (Button)getActivity().findViewById(R.id.btn_settings);
        backButton = (Button)getActivity().findViewById(R.id.btn_back);

    	// Get root layout
    	LinearLayout rootLayout = (LinearLayout)inflater.inflate(R.layout.page_main, container, false);
    	
    	// Set header layout
    	LinearLayout headerLayout = (LinearLayout)rootLayout.findViewById(R.id.page_header);
    	headerLayout.setVisibility(View.VISIBLE);    	    	    	    	
    	
    	// Set page title
    	TextView title = (TextView)rootLayout.findViewById(R.id.page_title);    	
    	title.setText(R.string.trophies_title);
    	title.setVisibility(View.VISIBLE);
    	
    	// Load the trophies
    	TrophiesTools trophiesTools = new TrophiesTools(getActivity());
        // The database is closed right after loading, so the adapter only works with the loaded
        // list.
        List<Trophy> trophies = trophiesTools.loadTrophies();
        trophiesTools.closeDatabase();
        
        // Create ListView and inject trophies inside 
        final ListView trophiesList = new ListView(getActivity());
        TrophiesAdapter trophiesAdapter = new TrophiesAdapter(getActivity(), inflater, trophies);
        trophiesList.setAdapter(trophiesAdapter);
        trophiesList.setDivider(getResources().getDrawable(R.drawable.picto_bilantest_separator));
        trophiesList.setSelector(R.drawable.transparent);
        // Horizontal padding of 15 through Constants.dpToPx, with no vertical padding.
        trophiesList.setPadding(Constants.dpToPx(Constants.WEL_TROPHIES_LIST_PADDING_LEFT, rootLayout.getContext()), Constants.dpToPx(Constants.WEL_TROPHIES_LIST_PADDING_TOP, rootLayout.getContext()),
                   								Constants.dpToPx(Constants.WEL_TROPHIES_LIST_PADDING_RIGHT, rootLayout.getContext()), Constants.dpToPx(Constants.WEL_TROPHIES_LIST_PADDING_BOTTOM, rootLayout.getContext())); // left ,top, right, bottom
        // A transparent cache hint keeps the list background from flashing a solid colour while
        // scrolling.
        trophiesList.setCacheColorHint(Color.TRANSPARENT); // transparent cache color hint
		trophiesList.requestFocus(0);
		trophiesList.setDrawSelectorOnTop(false);
		trophiesList.setScrollingCacheEnabled(false);        
        LinearLayout.LayoutParams llTrophiesList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);      
        rootLayout.addView(trophiesList, llTrophiesList);
        
        // Manage back strategy
        AndroidUtils.BACK_ENABLED = true;
        
        return rootLayout;
    }
    
    
    /*
     * called when the system quit this fragement
     */    
    @Override
    public void onPause() { 
        super.onPause();	
        
        // Update used view
        SessionSave.getInstance().setCurrentViewId(-1);       
    }
    
    /*
     * called by the system when back key is pressed.
     */
    @Override
    public void onBackPressed() throws InterruptedException{
    	// Back always returns to the main fragment instead of popping the back stack.
    	AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true, false);
    }
}
