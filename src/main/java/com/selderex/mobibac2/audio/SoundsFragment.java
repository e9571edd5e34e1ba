/*
 * Shows one subject's sounds as a list of section headers and items, with a bottom audio player
 * that is revealed when an item is tapped. onCreateView reads the fragment arguments, builds a
 * flat row list and wires the player controls and the list click, which calls playSound. playSound
 * loads an m4a either from the expansion zip or from the app assets, starts playback and starts a
 * 100 ms loop that moves the seek bar. The one MediaPlayer is shared by that loop, the buttons,
 * the seek bar listener and onCompletion. onCompletion records the listen, updates progress and
 * checks trophies. The player is created in onCreateView and released in onDestroy.
 */
package com.selderex.mobibac2.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.ExpandCollapseAnimation;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.adapter.ImctreeAdapter;
import com.selderex.mobibac2.data.ContentProgress;
import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.GlobalPreferences;
import com.selderex.mobibac2.helper.PListTools;
import com.selderex.mobibac2.model.ImctreeItem;
import com.selderex.mobibac2.model.ImctreeRow;
import com.selderex.mobibac2.model.ImctreeSection;
import com.selderex.mobibac2.trophy.TrophiesDialogs;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SoundsFragment extends Fragment implements CustomFragmentInterface, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener{
	
	private Button settingsButton;
	private Button backButton;
	private ImctreeAdapter adapter;
	private RelativeLayout audioplayerView;
	private ImageButton playerPlayPauseBtn;
	private ImageButton playerStopBtn;
	private SeekBar playerBar;
	private TextView soundTitleView;
	private TextView soundDurationView;
	private MediaPlayer player;
	private ListView sectionView;
	private String subjectId;
	/**
	 * Index from the arguments, used both to update AllProgress and to count viewed sounds for the
	 * trophy check.
	 */
	private int contentIdx;
	/**
	 * Id of the last tapped sound; onCompletion uses it to record which document finished.
	 */
	private String imcdocId;
	private String suffixe;
	
	/**
	 * Created with the fragment, so it posts to the fragment's main thread, where the views may be
	 * touched.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Seek bar update, run on the main thread through mHandler
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		   // Reposts itself every 100 ms, so it keeps running until removeCallbacks is called;
		   // dragging the seek bar removes it so the thumb isn't pulled back mid-drag, and
		   // onDestroy removes it for good.
		   @Override
		   public void run() {
		       long totalDuration = player.getDuration();
		       long currentDuration = player.getCurrentPosition();

		       // Updating progress bar
		       int progress = SoundsUtils.getProgressPercentage(currentDuration, totalDuration);
		       // playSound sets the bar's max to 100, so the value is read as a share of that
		       // range.
		       playerBar.setProgress(progress);
		       
		       // Running this thread after 100 milliseconds
	           mHandler.postDelayed(this, 100);
		   }
		};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The audio player and the list are added to this layout later, the player first, so the
		// player comes before the list in the layout.
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);
		// Both buttons belong to the activity rather than this fragment's view; onResume sets
		// their visibility.
		settingsButton = (Button)getActivity().findViewById(R.id.btn_settings);
		backButton = (Button)getActivity().findViewById(R.id.btn_back);
		
		// The fragment must be created with arguments; with none, args is null and the next line
		// throws.
		Bundle args = getArguments();
		subjectId = args.getString("subjectId");
		contentIdx = args.getInt("contentIdx");
		suffixe = args.getString("suffixe");
		Log.d("IMCTREE :: SOUNDS", "subjectId=" + subjectId + " :: contentIdx=" + contentIdx + " :: suffixe=" + suffixe);
		
		PListTools tools = PListTools.getInstance(getActivity());
		
		// The header is shown only when a title exists; otherwise it keeps the layout's own
		// visibility.
		String title = tools.getImctreeTitle(subjectId, suffixe);
		if (title != null)
		{
			LinearLayout pageHeader = (LinearLayout) view.findViewById(R.id.page_header);
			pageHeader.setVisibility(View.VISIBLE);
			
			TextView pageTitle = (TextView) view.findViewById(R.id.page_title);
			pageTitle.setText(title);
			pageTitle.setVisibility(View.VISIBLE);
		}
		
		List<ImctreeSection> sections = tools.getImctreeSounds(subjectId, suffixe);

		// Flattens sections into one list, each section followed by its items: sections A with two
		// items and B with one give A, a1, a2, B, b1. The list click handler indexes into this
		// order.
		List<ImctreeRow> allRows = new ArrayList<ImctreeRow>();
		for (ImctreeSection s : sections) {
			allRows.add(s);
			List<ImctreeItem> rows = s.getRows();
			allRows.addAll(rows);
		}
		
		//add the audioplayer view but hide it on start
		audioplayerView = (RelativeLayout) inflater.inflate(R.layout.audioplayer, container, false);
		audioplayerView.setVisibility(View.GONE);
		view.addView(audioplayerView);
		
		playerPlayPauseBtn = (ImageButton) audioplayerView.findViewById(R.id.audioplayer_btn_playpause);
		playerStopBtn = (ImageButton) audioplayerView.findViewById(R.id.audioplayer_btn_stop);
		soundTitleView = (TextView) audioplayerView.findViewById(R.id.soundTitle);
		soundDurationView = (TextView) audioplayerView.findViewById(R.id.soundDuration);
		playerBar = (SeekBar) audioplayerView.findViewById(R.id.audioplayer_seekbar);
		// One player for the fragment's lifetime; playSound resets and reuses it for each sound.
		player = new MediaPlayer();
		
		playerBar.setOnSeekBarChangeListener(this);
		player.setOnCompletionListener(this);
		
		playerPlayPauseBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// check for already playing
				if (player.isPlaying()) {
					if (player != null) {
						player.pause();
						// Changing button image to play button
						playerPlayPauseBtn.setImageResource(R.drawable.audioplayer_btn_play);
					}
				} else {
					// Resume song
					if (player != null) {
						player.start();
						// Changing button image to pause button
						playerPlayPauseBtn.setImageResource(R.drawable.audioplayer_btn_pause);
					}
				}
			}
		});
		
		playerStopBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (player.isPlaying()) {
					player.pause();
				}
				// Pausing and rewinding instead of calling stop() keeps the player prepared, so
				// the play button can start it again from the beginning.
				player.seekTo(0);
				playerPlayPauseBtn.setImageResource(R.drawable.audioplayer_btn_play);
			}
		});
		
		//create the sections/subsections list view then add it to the view
		sectionView = new ListView(getActivity());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		sectionView.setLayoutParams(params);
		
		DataMethods dataMethods = DataMethods.getInstance(getActivity());
		// Ids of sounds already listened to in this subject, passed to the adapter so it can mark
		// those rows.
		List<String> viewedImcdocIds = dataMethods.getListenedSoundsImcdocIds(subjectId);
		
		adapter = new ImctreeAdapter(getActivity(), inflater, allRows,
				viewedImcdocIds, subjectId, false, true, false);

		sectionView.setAdapter(adapter);
		sectionView.setDivider(null);
		sectionView.setSelector(R.drawable.transparent);
		sectionView.setPadding(Constants.dpToPx(Constants.AUDIO_TREE_PADDING_LEFT, view.getContext()), Constants.dpToPx(Constants.AUDIO_TREE_PADDING_TOP, view.getContext()), Constants.dpToPx(Constants.AUDIO_TREE_PADDING_RIGHT, view.getContext()), Constants.dpToPx(Constants.AUDIO_TREE_PADDING_BOTTOM, view.getContext()));		
		sectionView.setCacheColorHint(Color.TRANSPARENT);
		sectionView.requestFocus(0);
		sectionView.setDrawSelectorOnTop(false);	
		sectionView.setScrollingCacheEnabled(false);
		
		view.addView(sectionView);
		
		sectionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position > 0 ) {//position=0 => header
					
					// Section rows are also list items, so only rows that report isItem start
					// playback.
					ImctreeRow rowClicked = (ImctreeRow)sectionView.getItemAtPosition(position);
					if (rowClicked != null && rowClicked.isItem()) {

						// The playing flag and row position let the adapter redraw the current
						// row; onCompletion clears the flag.
						adapter.setIsPlaying(true);
						// pass the position of the audio item clicked to the adapter
						adapter.setPlayingRow(position);
						adapter.notifyDataSetChanged();

						// show the bottom audio player
						if (audioplayerView.getVisibility() == View.GONE) {
							// Runs only while the player view is still hidden, so later taps don't
							// replay the animation.
							ExpandCollapseAnimation anim = new ExpandCollapseAnimation(
									audioplayerView, 330, false);
							audioplayerView.startAnimation(anim);
						}
						ImctreeItem itemClicked = (ImctreeItem)rowClicked;
						// Stored before playback so onCompletion records progress for this sound.
						imcdocId = itemClicked.getImcdocId();
						playSound(itemClicked.getImcdocId(),
								itemClicked.getTitle(),
								itemClicked.getFormattedDuration());
					}
				}
			}
		});

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		settingsButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		
		CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer)getActivity().findViewById(R.id.slidingMenuDrawer);
		// Closes the activity's sliding bottom drawer if it is open when this page comes back.
		if (bottomBarLayout.isOpened())
			bottomBarLayout.animateClose();	
	}
	
	@Override
	public void onPause(){
		super.onPause();
		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// Pauses only when the screen is on, so playback keeps going when the pause comes from the
		// screen turning off.
		if (pm.isScreenOn()) {
			if (player.isPlaying() && player != null) {
				playerPlayPauseBtn.setImageResource(R.drawable.audioplayer_btn_play);
				player.pause();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The seek bar task stops before the player it reads is released.
		mHandler.removeCallbacks(mUpdateTimeTask);
		// After release the player can no longer be used, which is why the update task is removed
		// just before.
		player.release();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() throws InterruptedException {
		if (player.isPlaying() && player != null) {
			// Playback is stopped before the main fragment replaces this one.
			player.stop();
		}
		
		AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true, false);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// change audio player button icon
		playerPlayPauseBtn
				.setImageResource(R.drawable.audioplayer_btn_play);
		// Rewinds so the next press of play starts the sound from the beginning.
		player.seekTo(0);
		
		// add the progress to the database
		DataMethods dataMethods = DataMethods.getInstance(getActivity());
		ContentProgress contentProgress = new ContentProgress();
		contentProgress.setDate(new Date());
		contentProgress.setImcdocId(imcdocId);
		// Every sound record uses content id "1" and type "sound"; the sound itself is identified
		// by imcdocId.
		contentProgress.setContentId("1");
		contentProgress.setContentType("sound");
		contentProgress.setSubjectId(subjectId);
		// Overall progress grows by one only when addContentProgress reports a new record, so
		// replaying a sound does not count it twice.
		boolean isNew = dataMethods.addContentProgress(contentProgress);
		if (isNew) {
			AllProgress.getInstance().updateProgress(
					getActivity().getApplicationContext(), subjectId,
					contentIdx, 1);
		}

		// update the list
		adapter.setIsPlaying(false);
		adapter.notifyDataSetChanged();
		
		// unlock the sounds trophy once 5 sounds have been listened to
		try {
			// The test is equality, so the unlock dialog shows only when the count is exactly 5.
			// Any exception here is swallowed so the subject trophy check below still runs.
			if (AllProgress.getInstance().getNbViewedForContent(
					getActivity().getApplicationContext(), contentIdx) == 5)
				TrophiesDialogs.getInstance().showUnlock(getActivity(), 14);
		} catch (Exception e) {

		}

		// check subject trophies
		TrophiesDialogs.getInstance()
				.checkSubjectUnlock(getActivity(), subjectId);

	}
	
	/**
	 * Left empty: the player is moved only when the touch ends, in onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// remove message Handler from updating progress bar
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Removed again before updateProgressBar posts the task, so only one copy of the loop
		// stays queued.
		mHandler.removeCallbacks(mUpdateTimeTask);
		int totalDuration = player.getDuration();
		// Maps the bar's 0 to 100 value back to a position within the sound's duration for seekTo.
		int currentPosition = SoundsUtils.progressToTimer(
				seekBar.getProgress(), totalDuration);

		// forward or backward to certain seconds
		player.seekTo(currentPosition);

		// update timer progress again
		updateProgressBar();
	}
	
	/**
	 * Play the selected sound
	 * @param soundId
	 * @param soundTitle
	 * @param soundDuration
	 */
	public void playSound(String soundId, String soundTitle, String soundDuration) {

		try {
			// reset returns the player to its idle state, so a new source can be set even while
			// another sound is playing.
			player.reset();
			// The path comes from the sound id: id "abc" gives "sounds/abc.m4a", looked up in
			// whichever source is chosen below.
			String fileName = "sounds/" + soundId + ".m4a";
			AssetFileDescriptor afd;
			// A boolean resource picks the source. The expansion zip is opened with the main
			// version taken from GlobalPreferences and patch version 0.
			if (getResources().getBoolean(R.bool.use_apk_expansion_files)) {
				ZipResourceFile expansionFile = APKExpansionSupport
						.getAPKExpansionZipFile(getActivity(), GlobalPreferences.getInstance()
								.getLastVersionCode(), 0);
				afd = expansionFile.getAssetFileDescriptor(fileName);
			} else {
				afd = getActivity().getAssets().openFd(fileName);
			}
			
			// Offset and length are passed because the sound lies inside a larger file, the zip or
			// the packed assets.
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
			// prepare() is synchronous, so playback can start right after it returns.
			player.prepare();
			player.start();

			// Displaying Song title
			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
					"fonts/stan0955.ttf");
			soundTitleView.setText(soundTitle);
			soundTitleView.setTypeface(tf);

			soundDurationView.setText("(" + soundDuration + ")");
			soundDurationView.setTypeface(tf);
			// Changing Button Image to pause image
			playerPlayPauseBtn
					.setImageResource(R.drawable.audioplayer_btn_pause);

			// set Progress bar values
			playerBar.setProgress(0);
			// A max of 100 matches the percentage range the update loop writes.
			playerBar.setMax(100);

			// Updating progress bar
			updateProgressBar();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Update timer on seekbar
	 */
	private void updateProgressBar() {
		// The first run happens after 100 ms; the task then reposts itself.
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}
}
