/*
 * Inflates the top bar and wires its buttons: settings opens the settings fragment, back forwards
 * to the activity's back handling, and calendar opens the calendar fragment. The larger containers
 * around the buttons pass taps on to whichever button inside them is visible, which makes the
 * touch area bigger. Settings and back share one container, and other code switches which of them
 * is visible. All listener fields stay null until createOnClickListeners runs, so it is called
 * before any listener is attached.
 */
package com.selderex.mobibac2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selderex.mobibac2.helper.AndroidUtils;

public class TopBarFragment extends Fragment {

	private FrameLayout settingsBackButtonsContainer;
	private RelativeLayout calendarButtonContainer;
	private Button settingsButton;
	private Button backButton;
	private Button calendarButton;
	private android.view.View.OnClickListener clickSettingsBackContainer;
	private android.view.View.OnClickListener clickCalendarContainer;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

     	final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.top_bar, container, false);
 
     	settingsBackButtonsContainer = (FrameLayout)view.findViewById(R.id.top_bar_settings_back);
     	calendarButtonContainer = (RelativeLayout)view.findViewById(R.id.top_bar_calendar);
     	settingsButton = (Button)view.findViewById(R.id.btn_settings);
     	backButton = (Button)view.findViewById(R.id.btn_back);
     	calendarButton = (Button)view.findViewById(R.id.btn_calendar);
	
     	createOnClickListeners();

     	settingsBackButtonsContainer.setOnClickListener(clickSettingsBackContainer);
     	calendarButtonContainer.setOnClickListener(clickCalendarContainer);
     	settingsButton.setOnClickListener(clickSettings);
     	backButton.setOnClickListener(clickBack);
     	calendarButton.setOnClickListener(clickCalendar);
     	
 		return view;
	}
	
	private void createOnClickListeners() {
	
		clickCalendarContainer = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// A tap on the container does nothing while the calendar button is hidden.
				if(calendarButton.getVisibility() == View.VISIBLE) {

					calendarButton.performClick();
				
				}
				
			}
		};
		
		clickSettingsBackContainer = new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				// Back is checked first, so if both buttons are visible back wins; if neither is
				// visible the tap is ignored.
				if(backButton.getVisibility() == View.VISIBLE) {
					backButton.performClick();
				}
				else if(settingsButton.getVisibility() == View.VISIBLE) {
					settingsButton.performClick();
				}
			}
		};

	
	clickSettings = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AndroidUtils.launchSettingsFragment(getActivity().getSupportFragmentManager(), false, true);
		}
	};
	
	
	clickBack = new View.OnClickListener() {
			
		@Override
		public void onClick(View v) {
			// Goes through the activity's back handling, so the current page decides what back
			// does.
			getActivity().onBackPressed();
		}
	};

	clickCalendar = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AndroidUtils.launchCalendarFragment(getActivity().getSupportFragmentManager(), false);
		}
	};
	
	}
	
	private android.view.View.OnClickListener clickSettings;
	private android.view.View.OnClickListener clickBack;
	private android.view.View.OnClickListener clickCalendar;
		

	
	}
