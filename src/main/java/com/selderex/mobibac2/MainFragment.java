/*
 * Builds the main page: a list of subjects read through PListTools, with a footer row that opens
 * an external link. Once per session, tracked in the SessionSave singleton, it also adds a popup
 * to the activity's main frame that announces the next scheduled tests. onCreateView keeps
 * references to the activity's settings and back buttons, and onResume later shows one and hides
 * the other. nextTest reads views from popupLayout, so it is only called after that layout has
 * been inflated and added. Pressing back sends the whole task to the background instead of leaving
 * this page.
 */
package com.selderex.mobibac2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selderex.mobibac2.adapter.SubjectsAdapter;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.PListTools;
import com.selderex.mobibac2.helper.SessionSave;
import com.selderex.mobibac2.model.Subject;
import com.selderex.mobibac2.model.TestDate;
import com.selderex.mobibac2.model.TestDateComparator;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MainFragment extends Fragment implements CustomFragmentInterface {

	ListView subjectsView;
	private LinearLayout subjectsLayout;
	private LinearLayout popupLayout;
	private PListTools plistTools;
	private Button settingsButton;
	private Button backButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// These buttons are found in the activity's view tree, not in this fragment's layout, so
		// they belong to the shared top bar; onResume relies on both references being set here.
		settingsButton = (Button)getActivity().findViewById(R.id.btn_settings);
		backButton = (Button)getActivity().findViewById(R.id.btn_back);
		
		// Inflated without attaching to the container; the list built below is added into it
		// afterwards.
		subjectsLayout = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);
		

		plistTools = PListTools.getInstance(getActivity());
		List<Subject> subjects = plistTools.getSubjects();

		SubjectsAdapter adapter = new SubjectsAdapter(getActivity(), getActivity(), subjects);
		adapter.setInflater(inflater);

		// The list is created in code rather than inflated, and fills its parent through
		// MATCH_PARENT parameters.
		subjectsView = new ListView(getActivity());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		subjectsView.setLayoutParams(params);
		
		View footer = inflater.inflate(R.layout.rbac_link, null);
		// Added as a footer, so the link row sits below the last subject. On older Android
		// versions footers must be added before setAdapter.
		subjectsView.addFooterView(footer);
		
		subjectsView.setAdapter(adapter);
		subjectsView.setDivider(null);
		// With the divider drawable removed, the divider height still sets the gap between rows,
		// so subjects are spaced apart by empty space rather than by a line.
		subjectsView.setDividerHeight(Constants.dpToPx(Constants.WEL_SUBJ_DIV_HEIGHT, getActivity()));
		subjectsView.setSelector(R.drawable.transparent);
		subjectsView.setPadding(Constants.dpToPx(Constants.WEL_SUBJ_PADDING_LEFT, subjectsLayout.getContext()), Constants.dpToPx(Constants.WEL_SUBJ_PADDING_TOP, subjectsLayout.getContext()), Constants.dpToPx(Constants.WEL_SUBJ_PADDING_RIGHT, subjectsLayout.getContext()), Constants.dpToPx(Constants.WEL_SUBJ_PADDING_BOTTOM, subjectsLayout.getContext()));
		// A zero (transparent) cache colour hint keeps the layout background visible while the
		// list scrolls.
		subjectsView.setCacheColorHint(0);


		subjectsView.requestFocus(0);
		subjectsView.setDrawSelectorOnTop(false);
		subjectsView.setScrollingCacheEnabled(false);
		
		
		TextView space = (TextView) footer.findViewById(R.id.rbac_link_margin);
		// The spacer below the link is given the tab bar's height, so the link row can scroll
		// clear of a bar of that size.
		space.setHeight(Constants.dpToPx(Constants.TABBAR_HEIGHT, getActivity()));
		RelativeLayout rbacLinkContainer = (RelativeLayout)footer.findViewById(R.id.rbac_link_container);
		rbacLinkContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The target comes from a string resource and is opened with ACTION_VIEW, so
				// whichever app handles that URI takes over.
				Uri uri = Uri.parse(getString(R.string.rbac_uri));
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
				getActivity().startActivity(browserIntent);
			}
		});
		subjectsLayout.addView(subjectsView);
        
        // The flag lives in the session singleton, not in this fragment, so recreating this view
        // later in the same session does not show the popup again.
        if(!SessionSave.getInstance().getNextTestDisplayed()) {

			popupLayout = (LinearLayout) inflater.inflate(R.layout.popup_main, null);

			FrameLayout mainFrame = (FrameLayout)getActivity().findViewById(R.id.main_frame);
			FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// The top margin equal to the nav bar height places the popup just below the
			// navigation bar.
			popupParams.setMargins(0, Constants.dpToPx(Constants.NAV_BAR_HEIGHT, getActivity()), 0, 0);
			mainFrame.addView(popupLayout, popupParams);
        	
    		// The flag is set even when nextTest finds nothing to announce, so the calendar is
    		// checked at most once per session.
    		nextTest();
    		SessionSave.getInstance().setNextTestDisplayed(true);

    		
        }

        AndroidUtils.BACK_ENABLED = true;
		
		return subjectsLayout;
	}

	@Override
	public void onResume() {
		super.onResume();

		settingsButton.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.GONE);
		CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);

		// The drawer is animated only when it is closed, so resuming while it is already open does
		// not replay the animation.
		if(!bottomBarLayout.isOpened())
		bottomBarLayout.animateOpen();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() throws InterruptedException {
		// The task moves to the background rather than finishing, so this page stays in place when
		// the user returns.
		getActivity().moveTaskToBack(true);

	}
	/**
	 * Picks the earliest calendar date after now and gathers every entry on exactly that date. If
	 * that date is within the allowed window, it joins their texts one per line into the
	 * next_tests string and shows the popup header for a limited time. Example: entries A
	 * yesterday, B and C at the same moment in 3 days, and D in 20 days give the message body "B",
	 * a line separator, then "C".
	 */
	private void nextTest() {
		

		
		List<TestDate> calendar = plistTools.getCalendar();

		// The loop below stops at the first future date it meets, so that date is the earliest one
		// only if the comparator sorts dates in ascending order.
		Collections.sort(calendar, new TestDateComparator());
		
		Date now = new Date();
		Date nextTestDate = null;
		
		for(TestDate testDate : calendar) {
			
			// Strictly later than now: an entry timed exactly at the current millisecond is
			// skipped.
			if(testDate.getDate().compareTo(now) > 0) {
				nextTestDate = testDate.getDate();
				break;
			}
			
		}
		
		if(nextTestDate != null) {
			
			// only announce tests taking place within the next 15 days
			if(nextTestDate.getTime() - now.getTime() <= (Constants.MAX_DAYS_BEFORE_NEXT_TEST * 24 * 60 * 60 * 1000)) {
				
				List<TestDate> nextTests = new ArrayList<TestDate>();
				
				for(TestDate test : calendar) {

					// compareTo equal to 0 means the same millisecond, so tests on the same day
					// but at different times are not grouped together.
					if(test.getDate().compareTo(nextTestDate) == 0) {
						nextTests.add(test);
					}
					
				}

				if(nextTests.size() > 0) {
					
					
					String nextTestMessage = "";

					// The separator is added between entries only, never after the last one.
					for(int i=0; i<nextTests.size(); i++) {
						nextTestMessage += nextTests.get(i).toString();
						if(i<nextTests.size() - 1) {
							nextTestMessage += System.getProperty("line.separator");
						}
					}
					
					nextTestMessage = getString(R.string.next_tests, nextTestMessage);				

					TextView popupTitle = (TextView)popupLayout.findViewById(R.id.popup_title);
					popupTitle.setText(nextTestMessage);
						
					final LinearLayout popupHeader = (LinearLayout)popupLayout.findViewById(R.id.popup_header);
					
					// The timers are started only when the header is hidden; if it is already
					// visible, only the title text changes.
					if(popupHeader.getVisibility() == View.GONE) {

						// The Handler is created on the UI thread during onCreateView, so both
						// runnables run there. The hide runnable is posted from inside the show
						// runnable, so the header appears after NEXT_TEST_POPUP_DELAY and
						// disappears NEXT_TEST_POPUP_DURATION after that.
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() { 
							@Override
							public void run() {
								popupHeader.setVisibility(View.VISIBLE);
								
								handler.postDelayed(new Runnable() { 
									@Override
									public void run() {
										popupHeader.setVisibility(View.GONE);
									}
								}, Constants.NEXT_TEST_POPUP_DURATION); // Set delay
								
							}
						}, Constants.NEXT_TEST_POPUP_DELAY); // Set delay
					}
					
				}

			}
		}
		
		
	}
	

}
