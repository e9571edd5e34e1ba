/*
 * Runs a timed revision session: it picks a list of training items for a subject, shows them one
 * at a time as a web page, test or sound, and ends with a summary fragment. selectTrainingBlock
 * builds the list once in onCreateView, and updateImcdoc then renders the item at the 1-based
 * currentItem. The Next listener advances that index until the last item is reached. A background
 * thread ticks a session progress bar once per second through a Handler; the lifecycle methods
 * pause, resume and stop it. Test scores arrive through handleTestScore from the page's JavaScript
 * bridge, and sound completion and page views are recorded as content progress, which can unlock
 * trophies.
 */
package com.selderex.mobibac2.training;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.audio.SoundsUtils;
import com.selderex.mobibac2.data.ContentProgress;
import com.selderex.mobibac2.data.UsersTest;
import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.CustomWebChromeClient;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.GlobalPreferences;
import com.selderex.mobibac2.helper.ImcdocTools;
import com.selderex.mobibac2.helper.PListTools;
import com.selderex.mobibac2.model.SubjectContent;
import com.selderex.mobibac2.model.TrainingBlock;
import com.selderex.mobibac2.model.TrainingItem;
import com.selderex.mobibac2.test.JavaScriptInterface;
import com.selderex.mobibac2.test.TestImcWhyDialog;
import com.selderex.mobibac2.test.TestScoreManagerFragment;
import com.selderex.mobibac2.trophy.TrophiesDialogs;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;
import com.selderex.mobibac2.view.CustomWebView;
import com.selderex.mobibac2.view.TrainingProgressBar;
import com.selderex.mobibac2.view.TrainingRuler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment for one training session, which also listens for test scores, sound completion and seek
 * bar drags. The view fields are all bound in onCreateView, and the lifecycle and click code
 * assumes they are non-null from then on.
 */
public class TrainingItemFragment extends Fragment implements CustomFragmentInterface, TestScoreManagerFragment,
MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener
{
	private static final String LOG_TAG = "TrainingItemFragment";
	
	private LinearLayout imcdocLayout;
	private LinearLayout imcdocButtons;
	private TextView pageTitle;
	private TextView trainingProgress;
	private RelativeLayout audioplayerView;
	private CustomWebView imcdocWebView;
	private ImcdocTools imcdocTools;
	private String subjectId;	
	/**
	 * 1-based position in docs of the item on screen, so the item itself is docs.get(currentItem -
	 * 1).
	 */
	private int currentItem;
	private List<TrainingItem> docs;
	private String htmlPage;
	private TrainingProgressBar trainingProgressBar;
	/**
	 * Score and maximum of the last corrected test; updateImcdoc resets both to 0 for each new
	 * item, and they are passed to the explanation dialog.
	 */
	private int total;
	private int score;
	private LinearLayout overlayLayout;
	private TrainingRuler trainingRuler;
	private Button btnTrainingInfo;
	private Button btnTrainingValidate;
	private Button btnTrainingNext;
	/**
	 * Explanation text for the current test item, or null when the item is not a test or has none;
	 * the info button then shows nothing.
	 */
	private String imcWhy;
	
	private TextView soundTitleView;
	private TextView soundDurationView;
	/**
	 * Wall-clock start of the session in milliseconds, used to compute the real duration in
	 * seconds at the end.
	 */
	private long beginTime;
	private String subjectDb;
	private int duration;
	private Handler handler;
	private JavaScriptInterface jsInterface;
	/**
	 * Selects how matchingCriterionsForArray scores tied blocks (0, 1 or 2); any other value
	 * scores every block 0.
	 */
	private int selectedPriority;
	private View.OnClickListener clickTrainingInfo;
	private View.OnClickListener clickTrainingValidate;
	private View.OnClickListener clickTrainingNext;
	private Handler progressBarHandler;
	/**
	 * Shared by the ticker thread and the lifecycle methods, which pause, resume and stop it.
	 */
	private TrainingItemFragment.ProgressBarUpdater progressBarUpdater;
	private Thread progressBarThread;
	private Button settingsButton;
	private Button backButton;
	
	private MediaPlayer player;
	private SeekBar playerBar;
    private ImageButton playerPlayPauseBtn;
	private ImageButton playerStopBtn;
	// Handler to update UI timer, progress bar etc,.
    private Handler mHandler = new Handler();
    
    /**
	 * Updates the sound seek bar every 100 milliseconds
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			// Reads the player on every run, so this task must be removed before the player is
			// released.
			long totalDuration = player.getDuration();
			long currentDuration = player.getCurrentPosition();
			// Updating progress bar
			int progress = SoundsUtils.getProgressPercentage(currentDuration, totalDuration);
			// playSound sets the bar's max to 100, so the helper's value is applied on a 0–100
			// scale.
			playerBar.setProgress(progress);
			// Running this task again after 100 milliseconds
			mHandler.postDelayed(this, 100);
		}
	};
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// These title-bar buttons belong to the activity, not to this layout; onResume toggles
		// their visibility.
		settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
		backButton = (Button) getActivity().findViewById(R.id.btn_back);
		
		// Layout used for the overlay
		overlayLayout = new LinearLayout(getActivity());
		// An empty listener makes the overlay clickable, so touches stop at it instead of reaching
		// the views under it while a test is being corrected.
		overlayLayout.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) {}
		});
		LinearLayout.LayoutParams overlayParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		overlayLayout.setLayoutParams(overlayParams);
		
		imcdocLayout = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);
		
		LinearLayout pageHeader = (LinearLayout) imcdocLayout.findViewById(R.id.page_header);
		pageHeader.setVisibility(View.VISIBLE);
		pageTitle = (TextView) imcdocLayout.findViewById(R.id.page_title);
    	pageTitle.setText("");
    	pageTitle.setVisibility(View.VISIBLE);
    	
    	Bundle args = getArguments();
		// Arguments must supply all four keys; duration also sets the tick count and ruler length
		// below.
		subjectId = args.getString("subjectId");
		subjectDb = args.getString("subjectDb");
		duration = args.getInt("duration");
		selectedPriority = args.getInt("selectedPriority");
		
		Log.v(LOG_TAG, "TRAINING - subjectId: " + subjectId + ", subjectDb: " + subjectDb + ", duration: " + duration + ", selectedPriority: " + selectedPriority);
		
		// Starts at the first item; docs.get(0) below requires the selected list to be non-empty.
		currentItem = 1;
		docs = selectTrainingBlock();
		
		// Inflated without a parent; its layout params are given when it is added to imcdocLayout
		// further down.
		imcdocButtons = (LinearLayout) inflater.inflate(R.layout.training_item_buttons, null);
		trainingProgress = (TextView) imcdocButtons.findViewById(R.id.training_progress);
		trainingProgressBar = (TrainingProgressBar) imcdocButtons.findViewById(R.id.training_progress_bar);
		int mainTextColor = getActivity().getResources().getColor(R.color.mainTextColor);
		trainingProgressBar.setMarkerColor(mainTextColor);
		int markerMaxValue = 0;
		List<Integer> markersValues = new ArrayList<Integer>();
		// Each item's duration becomes a marker and the max is their sum, e.g. items of 120, 300
		// and 180 give markers 120, 300, 180 and a max of 600.
		for (TrainingItem item : docs) {
			markersValues.add(item.getDuration());
			markerMaxValue += item.getDuration();
		}
		trainingProgressBar.setMarkerMaxValue(markerMaxValue);
		trainingProgressBar.setMarkersValues(markersValues);
		
		// Progress added at each one-second tick
		int progressIncrementValue = trainingProgressBar.getMax() / (duration*5*60);
		progressBarHandler = new ProgressBarHandler(this, progressIncrementValue);
		progressBarUpdater = new ProgressBarUpdater();
		progressBarThread = new Thread(progressBarUpdater);
		trainingRuler = (TrainingRuler) imcdocButtons.findViewById(R.id.training_progress_graduation);
		trainingRuler.setGraduationColor(mainTextColor);
		trainingRuler.setMaxGraduationValue(duration*5);
		trainingRuler.setTextColor(mainTextColor);
		btnTrainingInfo = (Button) imcdocButtons.findViewById(R.id.btn_training_info);
		btnTrainingValidate = (Button) imcdocButtons.findViewById(R.id.btn_training_validate);
		btnTrainingNext = (Button) imcdocButtons.findViewById(R.id.btn_training_next);
		// A test hides Next until it is corrected; testCorrected then shows it.
		if (!docs.get(0).getContentType().equals("test")) {
			btnTrainingNext.setVisibility(View.VISIBLE);
		}
		// Must run before any setOnClickListener call below, since it creates the three listener
		// objects.
		createOnClickListeners();
		// The info button is already available for display since minute 0.
		btnTrainingInfo.setOnClickListener(clickTrainingInfo);
        
		RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.training_item_main, null);
		imcdocWebView = (CustomWebView) relativeLayout.findViewById(R.id.training_web_view);
		final WebSettings webSettings = imcdocWebView.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setJavaScriptEnabled(true);
        imcdocWebView.setInitialScale(Constants.getWVInitialScale(getActivity(), imcdocWebView));
        webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setBuiltInZoomControls(true);
		handler = new InnerHandler(this);
		// Exposed to page scripts as "Android"; it reports test scores back through
		// handleTestScore and can post messages to the InnerHandler.
		jsInterface = new JavaScriptInterface(getActivity(), this, handler, subjectDb, subjectId,0,"","");
		imcdocWebView.addJavascriptInterface(jsInterface, "Android");
		imcdocWebView.setWebChromeClient(new CustomWebChromeClient());
				
		audioplayerView = (RelativeLayout) relativeLayout.findViewById(R.id.audioplayer);
		initializeAudioPlayer();
			       	    
        LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams
        		(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);   
        frameLayoutParams.weight = 1.0f;
        // Weight 1 lets the content area take the space left after the button bar, which is added
        // below it with wrap-content height.
        imcdocLayout.addView(relativeLayout, frameLayoutParams);
        LinearLayout.LayoutParams imcdocButtonsParams = new LinearLayout.LayoutParams
        		(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);	        
		imcdocLayout.addView(imcdocButtons, imcdocButtonsParams);
		
		// Opened here and closed in onDestroy.
		imcdocTools = new ImcdocTools(subjectDb, getActivity(), false);
				
		// Renders the first item; the web view, audio player and imcdocTools must all exist before
		// this call.
		updateImcdoc();
		
		AndroidUtils.BACK_ENABLED = true; // ready to handle back button
		
		// Taken after the first item is loaded, so setup time is not counted in the session
		// duration.
		beginTime = System.currentTimeMillis();
		
		// ProgressBar updater
		progressBarThread.start();
		
		return imcdocLayout;
	}
	
	private void initializeAudioPlayer(){
		// Binds the player controls and creates one MediaPlayer that is reused for every sound and
		// released in onDestroy.
		playerPlayPauseBtn = (ImageButton)audioplayerView.findViewById(R.id.audioplayer_btn_playpause);
		playerStopBtn = (ImageButton)audioplayerView.findViewById(R.id.audioplayer_btn_stop);
		soundTitleView = (TextView)audioplayerView.findViewById(R.id.soundTitle);
		soundDurationView = (TextView)audioplayerView.findViewById(R.id.soundDuration);
		playerBar = (SeekBar)audioplayerView.findViewById(R.id.audioplayer_seekbar);
		// Media Player
		player = new MediaPlayer();
		// Listeners
		playerBar.setOnSeekBarChangeListener(this);
		player.setOnCompletionListener(this);
		
		// Toggles between playing and paused and swaps the button image so it always shows the
		// action a tap will take next.
		playerPlayPauseBtn.setOnClickListener(new View.OnClickListener()
	    {	
	    	@Override
	    	public void onClick(View v)
	    	{
	    		if (player.isPlaying()) {
	    			if(player != null){
	    	    		player.pause();
	    	    		// Changing button image to play button
	    	    		playerPlayPauseBtn.setImageResource(R.drawable.audioplayer_btn_play);
	    	    	}
	    		} else {
	    			// Resume song
	    	    	if(player != null){
	    	    		player.start();
	    	    		// Changing button image to pause button
	    	    		playerPlayPauseBtn.setImageResource(R.drawable.audioplayer_btn_pause);
	    	    	}
	    		}		    	
	    	}   	
	    });
		
		// Stop is a pause plus a rewind to 0, so the same player can be started again by the play
		// button without preparing it anew.
		playerStopBtn.setOnClickListener(new View.OnClickListener()
	    {
			@Override
	    	public void onClick(View v)
	    	{
				// Stop song and go back to the beginning
				if (player.isPlaying()) {
					player.pause();
				}
				player.seekTo(0);
				
				// Changing button image to play button
	    		playerPlayPauseBtn.setImageResource(R.drawable.audioplayer_btn_play);
			}
	    	
	    });
	}
	
	/**
	 * Greedy fill of the session time: blocks longer than duration are dropped, then each round
	 * discards blocks that no longer fit the time left, takes the longest remaining block and adds
	 * its items. Ties on length are broken by matchingCriterionsForArray. With duration 10 and
	 * block times 5, 5, 3, 2, the first round takes one of the 5s (total 5) and the second round
	 * the other (total 10), which ends the loop.
	 */
	private List<TrainingItem> selectTrainingBlock()
	{
		List<TrainingItem> revisions = new ArrayList<TrainingItem>();
		PListTools pListTools = PListTools.getInstance(getActivity());
		List<TrainingBlock> trainingBlocks = pListTools.getTrainingBlocks(subjectId);
	
		List<TrainingBlock> allRevisions = new ArrayList<TrainingBlock>();
		for (TrainingBlock trainingBlock : trainingBlocks)
		{
			// getTimeBlockId is compared with duration and summed into totalTime, so it is used as
			// the block's length in the same units as duration.
			if (trainingBlock.getTimeBlockId() <= duration) {
				allRevisions.add(trainingBlock);
			}
		}
		
		if (allRevisions.size() != 0)
		{
			int totalTime = 0;
			while (totalTime < duration)
			{
				for (int i = 0; i < allRevisions.size(); i++)
				{
					int timeForRevArray = allRevisions.get(i).getTimeBlockId();
					if (timeForRevArray > duration - totalTime)
					// we remove these revisions from list.
					{
						// Decrementing i after the remove keeps the next element, which shifted
						// into slot i, from being skipped.
						allRevisions.remove(i);
						i--;
					}
				}
				if (allRevisions.size() == 0)
				// revision are so long time that there is no more choices.
				{
					// Items already chosen are kept; the session is just shorter than duration.
					return revisions;
				}
				// we copy to another array only the revision with highest time.
				List<TrainingBlock> revisionsWithMaxTime = new ArrayList<TrainingBlock>();
				int maxTime = 0;
				for (int i = 0; i < allRevisions.size(); i++)
				{
					int timeForRevArray = allRevisions.get(i).getTimeBlockId();
					if (timeForRevArray > maxTime)
					{
						maxTime = timeForRevArray;
						// A strictly longer block restarts the list, so only blocks of the maximum
						// length end up in it.
						revisionsWithMaxTime = new ArrayList<TrainingBlock>();
						revisionsWithMaxTime.add(allRevisions.get(i));
					}
					else if (timeForRevArray == maxTime)
					{
						revisionsWithMaxTime.add(allRevisions.get(i));
					}
				}
				
				Log.d(LOG_TAG, "revisionsWithMaxTime = " + revisionsWithMaxTime);
				TrainingBlock revToAdd = matchingCriterionsForArray(revisionsWithMaxTime);
				revisions.addAll(revToAdd.getItems());
				// Removing the chosen block stops it from being picked twice in later rounds.
				allRevisions.remove(revToAdd);
				totalTime += maxTime;
			}
		}
		return revisions;
	}
	
	/**
	 * Scores each block by summing per-item points under selectedPriority and returns the first
	 * block with the highest score. If every score is 0 it returns the first block, so the list
	 * must not be empty.
	 */
	private TrainingBlock matchingCriterionsForArray(List<TrainingBlock> revisionArray)
	{
		int indexForCriterion = 0;
		float maxCriterionMatched = 0;
		
		DataMethods dataMethods = DataMethods.getInstance(getActivity());
		for (int i = 0; i < revisionArray.size(); i++)
		{
			List<TrainingItem> listOfDocs = revisionArray.get(i).getItems();
			float nbCriterionMatched = 0;
			for (int j = 0; j < listOfDocs.size(); j++)
			{	
                String imcdocId = listOfDocs.get(j).getImcdocId();
				String contentId = listOfDocs.get(j).getContentId();
				String contentType = listOfDocs.get(j).getContentType();
				
				// An empty content id is treated as "1", the id under which page, lexicon and
				// sound views are recorded.
				if (contentId.equals("")) {
					contentId = "1";
				}
				
				switch (selectedPriority) {
				case 0:
					// Priority 0 favours blocks with the most items never viewed.
					if (!dataMethods.existContentProgressByImcdocIdAndContentId(subjectId, imcdocId, contentId)) {
						nbCriterionMatched += 1;
					}
					break;
				case 1:
					// Priority 1 favours blocks with the most items already viewed.
					if (dataMethods.existContentProgressByImcdocIdAndContentId(subjectId, imcdocId, contentId)) {
						nbCriterionMatched += 1;
					}
					break;
				case 2:
					// Priority 2 favours weak tests and unseen items: a test whose summed score is
					// below half of its summed maximum adds 2 minus that ratio, e.g. 3/10 adds
					// 1.7. Any other item adds 1 only when it has no recorded progress.
					boolean isCriterionUsed = false;
					if (contentType.equals("test")) {
						List<UsersTest> results = dataMethods.getUsersTestByImcdocIdAndContentId(subjectId, imcdocId,
								contentId);
						if(results.size() > 0) {
							Log.d(LOG_TAG, "Results count " + results.size());
							int note = 0;
							int total = 0;
							for (int k = 0; k < results.size(); k++) {
								note += results.get(k).getPoint();
								total += results.get(k).getMaximum();
							}
							Log.d(LOG_TAG, "note/total="+note+"/"+total+" for rang "+i);
							
							// The total != 0 check keeps the division from running on tests with
							// no recorded maximum.
							if ((total != 0) && (((float) note / total) <  0.5) ) {
								nbCriterionMatched += (2 - ((float) note / total));
								isCriterionUsed = true;
							}
						}
					}
					if (!isCriterionUsed && 
							!dataMethods.existContentProgressByImcdocIdAndContentId(subjectId, imcdocId, contentId)) {
						nbCriterionMatched += 1;
					}
					break;
				default:
					break;
				}	    	
			}
			Log.d(LOG_TAG, nbCriterionMatched + " critères OK pour rang " + i);

			// The strict comparison keeps the earliest block when two score the same.
			if (nbCriterionMatched > maxCriterionMatched)
			{
				maxCriterionMatched = nbCriterionMatched;
				indexForCriterion = i;
			}
		}
		return revisionArray.get(indexForCriterion);
	}
	
	private void updateImcdoc()
	{		
		// final so the web client created below captures this call's item; each call installs a
		// new client bound to the new item.
		final TrainingItem currentTrainingItem = docs.get(this.currentItem-1);
		imcdocWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
            	super.onPageFinished(view, url);
            	// For tests the page script is told, through a 'finishLoading' event on window,
            	// that the content is in place.
            	if (currentTrainingItem.getContentType().equals("test")) {
                	view.loadUrl("javascript: $(window).trigger('finishLoading');");
            	}
            	// Listeners are bound again on both page start and page finish, because validating
            	// a test and the final Next tap clear them.
            	btnTrainingValidate.setOnClickListener(clickTrainingValidate);
        		btnTrainingNext.setOnClickListener(clickTrainingNext);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
            	super.onPageStarted(view, url, favicon);
            	btnTrainingValidate.setOnClickListener(clickTrainingValidate);
        		btnTrainingNext.setOnClickListener(clickTrainingNext);
            }
        });
		
		List<SubjectContent> subjectContents = PListTools.getInstance(getActivity()).getSubjectContents();

		score = 0;
		total = 0;
		imcWhy = null;
		
		// Fills the "current of total" label, e.g. 2 and 5 for the second of five items.
		trainingProgress.setText(getActivity().getString(R.string.training_progress,this.currentItem,docs.size()));
		if (currentTrainingItem.getContentType().equals("sound"))
		{
			pageTitle.setText(subjectContents.get(Constants.SOUND_CONTENT_INDEX).getTitle());
			if (imcdocWebView.getVisibility() == View.VISIBLE) {
				imcdocWebView.setVisibility(View.GONE);
			}
			if (audioplayerView.getVisibility() == View.GONE) {
				audioplayerView.setVisibility(View.VISIBLE);
			}
			btnTrainingNext.setOnClickListener(clickTrainingNext);
			// Sound items skip the web view entirely; the player starts at once, and the Next
			// listener is set here because no page load will set it.
			playSound(currentTrainingItem.getImcdocId(), currentTrainingItem.getTitle(), AndroidUtils.formatDuration(currentTrainingItem.getDuration()));
		}
		else
		{			
			if (audioplayerView.getVisibility() == View.VISIBLE) {
				audioplayerView.setVisibility(View.GONE);
			}
			if (imcdocWebView.getVisibility() == View.GONE) {
				imcdocWebView.setVisibility(View.VISIBLE);
			}
			
			if (currentTrainingItem.getContentType().equals("test"))
			{
				pageTitle.setText(subjectContents.get(Constants.TEST_CONTENT_INDEX).getTitle());
				String imcdocPage = imcdocTools.loadImcdocContent(currentTrainingItem.getImcdocId(), 
						currentTrainingItem.getContentId(), currentTrainingItem.getContentType());
				int viewportWidth = Constants.getViewportWidth(getActivity());
				// The test markup is wrapped in the shared test header, with the body fixed to the
				// device viewport width.
				htmlPage = Constants.HTML_TEST_BEGIN(viewportWidth)
		    			+ "<style>body { width: " + viewportWidth + "px }</style>"
		    			+ imcdocPage
		    			+ "<div class='startGameHr'/></body></html>";
				
				// Only tests load an explanation; for other types imcWhy stays null from the reset
				// above.
				imcWhy = imcdocTools.loadImcWhyForImcdoc(currentTrainingItem.getImcdocId(), currentTrainingItem.getContentId());
			}
			else if (currentTrainingItem.getContentType().equals("page"))
			{
				pageTitle.setText(subjectContents.get(Constants.IMCDOC_CONTENT_INDEX).getTitle());
                
				// Page items take the "page" entry of the contents read through the table of
				// contents.
				String imcdocPage = imcdocTools.loadImcdocContentsFromToc(currentTrainingItem.getImcdocId(),"toc","toc").get("page");
				imcdocPage = imcdocTools.parseJdocLinkLexiconToText(imcdocPage);
				
                int viewportWidth = Constants.getViewportWidth(getActivity());
				htmlPage = Constants.HTML_BEGIN(viewportWidth)
		    					+ "<style>body { width: " + viewportWidth + "px }</style>"
		    					+ imcdocPage
		    					+ "</body></html>";
			}
			else if (currentTrainingItem.getContentType().equals("lexicon"))
			{
				pageTitle.setText(subjectContents.get(Constants.LEXICON_CONTENT_INDEX).getTitle());
                
				// Lexicon entries are read as content id "1" of type "page", the same key used
				// when their view is recorded below.
				String imcdocPage = imcdocTools.loadImcdocContent(currentTrainingItem.getImcdocId(), "1", "page");
				imcdocPage = imcdocTools.parseJdocLinkLexiconToText(imcdocPage);
                
				int viewportWidth = Constants.getViewportWidth(getActivity());
				htmlPage = Constants.HTML_BEGIN(viewportWidth)
						+ "<style>body { width: " + viewportWidth + "px }</style>"
						+ imcdocPage
						+ "</body></html>";
			}
			else
			{
				Log.w(LOG_TAG, "Unknown content type '"+ currentTrainingItem.getContentType() + "'... Set the default title.");
				pageTitle.setText(R.string.revisions_title);
			}
			
			// The asset base URL lets relative links in the generated HTML resolve to files under
			// the app's www assets.
			imcdocWebView.loadDataWithBaseURL("file:///android_asset/www/", htmlPage, "text/html", "UTF-8", null);
		}
		
		// Only pages and lexicon entries are recorded on display; sounds are recorded in
		// onCompletion when they finish.
		if (!(currentTrainingItem.getContentType().equals("sound") || currentTrainingItem.getContentType().equals("test"))) {
			DataMethods dataMethods = DataMethods.getInstance(getActivity());
            ContentProgress contentProgress = new ContentProgress();
            contentProgress.setDate(new Date());
            contentProgress.setImcdocId(currentTrainingItem.getImcdocId());
            contentProgress.setContentId("1");
            contentProgress.setContentType("page");
            contentProgress.setSubjectId(subjectId);
			// Returns whether this view was new; only then is the subject's per-content count
			// raised by 1.
			boolean isNew = dataMethods.addContentProgress(contentProgress);
            if (isNew) {
            	int contentIndex = -1;
            	// Update total progression for the 'page' and 'lexicon' documents
            	if (currentTrainingItem.getContentType().equals("page")) {
            		contentIndex = Constants.IMCDOC_CONTENT_INDEX;
            	} else if (currentTrainingItem.getContentType().equals("lexicon")) {
            		contentIndex = Constants.LEXICON_CONTENT_INDEX;
            	}
            	if (contentIndex != -1) {
                    AllProgress.getInstance().updateProgress(getActivity().getApplicationContext(), subjectId, contentIndex, 1);
            	}
            }
            if (currentTrainingItem.getContentType().equals("page")) {
            	// The unlock is shown only when the page count is exactly 10 at this moment.
            	if (AllProgress.getInstance().getNbViewedForContent(getActivity().getApplicationContext(),Constants.IMCDOC_CONTENT_INDEX) == 10) {
                    TrophiesDialogs.getInstance().showUnlock(getActivity(),15);
            	}
            }
            
            // Runs for every recorded view, new or not.
            TrophiesDialogs.getInstance().checkSubjectUnlock(getActivity(), subjectId);
		}
	}
	
	private void incrementCurrentItem()
	{
		// Stops at the last item, so the Next listener can tell the end of the session by the
		// index not moving.
		if (currentItem < docs.size()) {
			currentItem++;
		}
	}
	
	private void createOnClickListeners()
    {  
		clickTrainingInfo = new View.OnClickListener()
	    {	
	    	@Override
	    	public void onClick(View v)
	    	{
	    		// Ignored while the dialog is already showing, so repeated taps don't open it
	    		// twice.
	    		if (!TestImcWhyDialog.getInstance().isDialogShowing()) {
	    			displayImcWhyDialog();	
	    		}
	    	}
	    };
	    
	    clickTrainingValidate = new View.OnClickListener()
	    {	
	    	@Override
	    	public void onClick(View v)
	    	{
				// Zoom is reset before the page script corrects the test; the score then arrives
				// through handleTestScore.
				imcdocWebView.backToInitialZoom();
				// call correction
				imcdocWebView.loadUrl("javascript:validateTest()");
				// Cleared so the test can't be corrected twice; the next page load binds it again.
				btnTrainingValidate.setOnClickListener(null);
	    	}
	    };
	    
	    clickTrainingNext = new View.OnClickListener()
	    {	
	    	@Override
	    	public void onClick(View v)
	    	{
	    		// Next is ignored while the explanation dialog is open.
	    		if (!TestImcWhyDialog.getInstance().isDialogShowing()) {
	    			if (player.isPlaying()) {
	    				if(player != null){
			    			player.stop();
			    		}
	    			}
					
	    			// Blanking the web view stops the current page before the next item loads.
	    			imcdocWebView.loadUrl("about:blank");
			    	int previousItem = currentItem;
			    	incrementCurrentItem();
			    	
			    	if (currentItem != previousItem)
			    	{
			    		TrainingItem currentTrainingItem = docs.get(currentItem-1);
				    	// Validate is shown again for the new item, and Next is hidden for tests
				    	// until they are corrected.
				    	btnTrainingValidate.setVisibility(View.VISIBLE);
				    	if (currentTrainingItem.getContentType().equals("test")) {
				    		btnTrainingNext.setVisibility(View.GONE);
				    	}
						btnTrainingInfo.setVisibility(View.INVISIBLE);
						updateImcdoc();
			    	}
			    	else if (currentItem == docs.size())
			    	{
			    		long trainingTime = System.currentTimeMillis();
			    		// Elapsed time in whole seconds, e.g. 754321 ms since beginTime gives 754.
			    		long realDuration = (trainingTime - beginTime) / 1000;
			    		
			    		int nbPages = 0;
						int nbSounds = 0;
						int nbLexicons = 0;
						int nbTests = 0;
						// Item types other than these four are not counted.
						for (TrainingItem trainingItem : docs) {
							if (trainingItem.getContentType().equals("page")) {
								nbPages++;
							} else if (trainingItem.getContentType().equals("sound")) {
								nbSounds++;
							} else if (trainingItem.getContentType().equals("lexicon")) {
								nbLexicons++;
							} else if (trainingItem.getContentType().equals("test")) {
								nbTests++;
							}
						}
			    	
            			// The ticker is stopped before the summary fragment replaces this one.
            			progressBarUpdater.stopProgressBar();
            			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			    		AndroidUtils.launchTrainingBilanFragment(fragmentManager,
			    				subjectId, duration, selectedPriority, realDuration,
			    				nbPages, nbSounds, nbLexicons, nbTests,
			    				jsInterface.getGlobalScore(), jsInterface.getGlobalTotal());
			    	}
			    	else
			    	{
			    		// Any other case clears the listener, so further taps do nothing until a
			    		// page load binds it again.
			    		btnTrainingNext.setOnClickListener(null);
			    	}
	    		}	    		
	    	}
	    };
    }
	
	@Override
	public void handleTestScore(int score, int total)
	{
		Log.v(LOG_TAG,"handleTestScore called");
		this.score = score;
		this.total = total;
		btnTrainingValidate.setVisibility(View.INVISIBLE);
		displayOverlay();
		Handler correctionHandler = new Handler();
		correctionHandler.postDelayed(new Runnable()
		{	
			@Override
			public void run()
			{
				// A session left in the meantime opens no dialog; onDestroy removes its overlay.
				if (isAdded())
					testCorrected();
			}
		}, Constants.IMCWHY_POPUP_DELAY);
	}
	
	/**
	 * Ends the correction phase: shows the explanation, swaps Validate for Next and Info, and
	 * removes the touch-blocking overlay.
	 */
	private void testCorrected()
	{
		displayImcWhyDialog();
		btnTrainingNext.setVisibility(View.VISIBLE);
		btnTrainingValidate.setVisibility(View.GONE);
		btnTrainingInfo.setVisibility(View.VISIBLE);
		hideOverlay();
	}
	
	private void displayOverlay()
	{
		// The overlay is added to the activity's main frame so it covers the title bar as well as
		// this fragment's views.
		FrameLayout mainFrame = (FrameLayout) getActivity().findViewById(R.id.main_frame);
		mainFrame.addView(overlayLayout);
	}
	
	private void hideOverlay()
	{
		FrameLayout mainFrame = (FrameLayout) getActivity().findViewById(R.id.main_frame);
		mainFrame.removeView(overlayLayout);
	}
	
	private void displayImcWhyDialog()
	{
		// Does nothing when the current item has no explanation, which covers every non-test item.
		if (imcWhy != null)
    	{
    		TestImcWhyDialog.getInstance().showImcWhy(getActivity(), imcWhy, score, total);
    	}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Remove the settings button in the title bar.
		settingsButton.setVisibility(View.GONE);
		// Show the back button in the title bar.
		backButton.setVisibility(View.VISIBLE);
		
        CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
        // Closes the bottom sliding menu if it is open when the session comes back to the front.
        if (bottomBarLayout.isOpened()) {
        	bottomBarLayout.animateClose();
        }
		
        // Progress bar
        progressBarUpdater.resumeProgressBar();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		 PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		 // With the screen on, a playing sound is paused. With the screen off, playback is left
		 // running.
		 if(powerManager.isScreenOn()){
			 if (player != null && player.isPlaying() ) {
				 // Changing button image to play button
				 playerPlayPauseBtn.setImageResource(R.drawable.audioplayer_btn_play);
				 player.pause();
			 }
		 }
		 // The ticker pauses only when nothing is playing, so a sound still playing with the
		 // screen off keeps the clock running; onCompletion pauses it later in that case.
		 if (player == null || !(player.isPlaying())) {
			 progressBarUpdater.pauseProgressBar();
		 }
	}
	
	@Override
	public void onDestroy()
	{
		// Releases in order: database, overlay, views and web view, ticker thread, seek bar task,
		// then the player.
		imcdocTools.closeDatabase();
		hideOverlay();
		imcdocLayout.removeAllViews();
        imcdocWebView.destroy();
        imcdocWebView = null;
        // Progress bar
        progressBarUpdater.stopProgressBar();
        // Sound: the seek bar task stops before the player it reads is released.
        mHandler.removeCallbacks(mUpdateTimeTask);
        player.release();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() throws InterruptedException
	{
		AndroidUtils.hideSoftKeyboard(getActivity());
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.training_item_cancel_dialog);
		dialog.setCancelable(false);
		
		Button btnTestContinue = (Button) dialog.findViewById(R.id.training_cancel_continue);
		btnTestContinue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		Button btnTestConfirmEnding = (Button) dialog.findViewById(R.id.training_cancel_confirm_ending);
		btnTestConfirmEnding.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ending the session stops the sound and the ticker before returning to the
				// training choice screen.
				if(player != null && player.isPlaying()){
					player.stop();
				}
				progressBarUpdater.stopProgressBar();
				AndroidUtils.launchTrainingChoiceFragment(getActivity().getSupportFragmentManager(), true);
				dialog.cancel();
			}
		});
		
		dialog.show();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		// Nothing to do here...
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// The seek bar task is removed while the user drags, so it can't overwrite the thumb's
		// position.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mHandler.removeCallbacks(mUpdateTimeTask);
		// The thumb's position on the 0–100 scale is converted back to a time within the sound
		// before seeking.
		int totalDuration = player.getDuration();
		int currentPosition = SoundsUtils.progressToTimer(seekBar.getProgress(), totalDuration);
		
		// forward or backward to certain seconds
		player.seekTo(currentPosition);
		
		// update timer progress again
		updateProgressBar();
	}
	
	/**
	 * When player completes playing a sound
	 * */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// Changing button image to play button
		playerPlayPauseBtn.setImageResource(R.drawable.audioplayer_btn_play);
		player.seekTo(0);
		
		if (null != getActivity()) {
			PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
			// With the screen off, the ticker stays running during playback; it is paused here
			// once the sound ends.
			if (!powerManager.isScreenOn()) {
				progressBarUpdater.pauseProgressBar();
			}
			
			DataMethods dataMethods = DataMethods.getInstance(getActivity());
			ContentProgress contentProgress = new ContentProgress();
			contentProgress.setDate(new Date());
			// The finished sound is the current item, since Next stops playback before the index
			// moves.
			contentProgress.setImcdocId(docs.get(currentItem-1).getImcdocId());
			contentProgress.setContentId("1");
			contentProgress.setContentType("sound");
			contentProgress.setSubjectId(subjectId);
			boolean isNew = dataMethods.addContentProgress(contentProgress);
			if (isNew) {
				AllProgress.getInstance().updateProgress(getActivity().getApplicationContext(), subjectId, Constants.SOUND_CONTENT_INDEX, 1);
			}
            // The unlock is shown only when the sound count is exactly 5 at this moment.
            if (AllProgress.getInstance().getNbViewedForContent(getActivity().getApplicationContext(),Constants.SOUND_CONTENT_INDEX) == 5) {
            	// Display the unlock dialog
            	TrophiesDialogs.getInstance().showUnlock(getActivity(),14);
            }
            TrophiesDialogs.getInstance().checkSubjectUnlock(getActivity(), subjectId);
		}
	}
	
	public void playSound(String soundId, String soundTitle, String soundDuration) {
		// Loads sounds/<soundId>.m4a from the expansion zip or the app assets, starts it and fills
		// the player's labels. Any failure is only printed, and the player labels are left as they
		// were.
		try {
			// Resetting puts the reused player back in its idle state, which setDataSource
			// requires.
			player.reset();
			String fileName = "sounds/"+ soundId + ".m4a";
			AssetFileDescriptor descriptor;
			if (getResources().getBoolean(R.bool.use_apk_expansion_files))
			// Get a AssetFileDescriptor slice from the expansion APK zip file,
			{
				// The main expansion file is opened for the stored version code, with 0 as the
				// patch version.
				ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile
						(getActivity(), GlobalPreferences.getInstance().getLastVersionCode(), 0);
				descriptor = expansionFile.getAssetFileDescriptor(fileName);
			}
			else
			{
				descriptor = getActivity().getAssets().openFd(fileName);
			}
			// Offset and length are passed because the sound is a slice of a larger file; the
			// descriptor may be closed as soon as setDataSource returns.
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			// prepare blocks until the sound is ready, so start can follow at once.
			player.prepare();
			player.start();
			
			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/stan0955.ttf");
			soundTitleView.setText(soundTitle);
			soundTitleView.setTypeface(tf);
			soundDurationView.setText("(" + soundDuration + ")");
			soundDurationView.setTypeface(tf);
		    
			// Changing button image to pause button
			playerPlayPauseBtn.setImageResource(R.drawable.audioplayer_btn_pause);
			
			// Max 100 matches the percentage scale used by mUpdateTimeTask and
			// onStopTrackingTouch.
			playerBar.setProgress(0);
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
	 * */
	private void updateProgressBar() {
		// The first update comes after 100 ms; mUpdateTimeTask then posts itself again each time
		// it runs.
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}
	
	/**
	 * Runs messages from the JavaScript interface on the thread that created it. The weak
	 * reference keeps a pending message from holding the fragment in memory.
	 */
	static class InnerHandler extends Handler
	{
		WeakReference<TrainingItemFragment> mFrag;

        public InnerHandler(TrainingItemFragment aFragment) {
        	mFrag = new WeakReference<TrainingItemFragment>(aFragment);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
        	TrainingItemFragment fragment = mFrag.get();
            switch (msg.what) {
            	// Message 0 resets the web view to its initial zoom.
            	case 0:
            		fragment.imcdocWebView.backToInitialZoom();
            		break;
            }
        }
	}
	
	/**
	 * Applies each one-second tick on the thread that created it, the one that owns the progress
	 * bar, adding the increment worked out in onCreateView.
	 */
	static class ProgressBarHandler extends Handler
	{
		WeakReference<TrainingItemFragment> mFrag;
		int progressIncrementValue;

        public ProgressBarHandler(TrainingItemFragment aFragment, int progressIncrementValue)
        {
        	mFrag = new WeakReference<TrainingItemFragment>(aFragment);
        	this.progressIncrementValue = progressIncrementValue;
        }
        
        @Override
        public void handleMessage(Message msg)
        {
        	TrainingItemFragment fragment = mFrag.get();
        	// the ticker's last message can come after the fragment is gone
        	if (fragment != null)
        		fragment.trainingProgressBar.incrementProgressBy(progressIncrementValue);
        }
	}
	
	/**
	 * Ticker run on its own thread: each second it sends one message to progressBarHandler, then
	 * blocks while paused.
	 */
	private class ProgressBarUpdater implements Runnable
	{	
		private volatile boolean isPaused = false;
		private volatile boolean isFinished = false;
		
		public ProgressBarUpdater() {}
		
		@Override
		public void run()
		{
			try
			{
				// Updates progress bar every second while not finished.
				while (!isFinished && trainingProgressBar.getProgress() <= trainingProgressBar.getMax())
				{
					Thread.sleep(1000);
					// The pause flag is checked only after each tick is sent, so a pause takes
					// effect after at most one more tick.
					progressBarHandler.sendMessage(progressBarHandler.obtainMessage());
					// Check if paused or not
					synchronized (this) {
						// isFinished is checked too, so stopProgressBar can end a paused thread by
						// waking it.
						while (!isFinished && isPaused) {
							this.wait();
						}
					}
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the loop, and the ticker stops for good.
				Log.e(LOG_TAG,"Progress bar for training has been interrupted.");
			}
		}
		
		/**
		 * Clears the pause flag and wakes the ticker if it is waiting. Only one thread ever waits
		 * on this object, so a single notify is enough.
		 */
		public void resumeProgressBar(){
			synchronized (this) {
				isPaused = false;
				synchronized (this) {
					this.notify();
				}
			}
		}
		
		/**
		 * The thread notices the flag after its current sleep, then waits until resumeProgressBar
		 * or stopProgressBar wakes it.
		 */
		public synchronized void pauseProgressBar(){
			isPaused = true;
		}
		
		/**
		 * Sets the flag and wakes a paused thread. The thread exits after its current sleep, or at
		 * once from wait().
		 */
		public synchronized void stopProgressBar(){
			isFinished = true;
			this.notify();
		}
	}
}
