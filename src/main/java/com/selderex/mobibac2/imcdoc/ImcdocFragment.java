/*
 * Shows one content page in a swipeable WebView and moves between neighbouring pages of the same
 * list. onCreateView reads the fragment arguments, builds the ordered id list from the lexicon
 * table or from the subject's plist sections, renders the page with updateImcdoc and records it as
 * viewed. onResume then checks trophy conditions, and swipes or the back button replace this
 * fragment through AndroidUtils. Lexicon pages get a JavaScript bridge and a trail of visited
 * lexicon entries. Health pages are grouped by section title for trophy checks, and other pages
 * feed the subject's overall progress.
 */
package com.selderex.mobibac2.imcdoc;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.data.ContentProgress;
import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.CustomWebChromeClient;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.ImcdocTools;
import com.selderex.mobibac2.helper.PListTools;
import com.selderex.mobibac2.model.ImctreeItem;
import com.selderex.mobibac2.model.ImctreeSection;
import com.selderex.mobibac2.test.JavaScriptInterface;
import com.selderex.mobibac2.trophy.TrophiesDialogs;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;
import com.selderex.mobibac2.view.SwipingWebView;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImcdocFragment extends Fragment implements CustomFragmentInterface {

	private LinearLayout imcdocLayout;
	private SwipingWebView imcdocWebView;
	private String htmlPage;

	private Button settingsButton;
	private Button backButton;

	private String imcdocId;

	private ImcdocTools imcdocTools;

	private boolean isLexicon;
	private boolean isHealth;

	private String subjectDb;
	private String treeSubjectId;
	private int treeContentIdx;
	private String treeSuffixe;

	private PListTools plistTools;

	// Ordered list of imcdoc ids
	private List<String> imcdocIds;
	/**
	 * Health mode only: maps each section title to that section's page ids, kept in plist order by
	 * the LinkedHashMap.
	 */
	private Map<String, List<String>> healthImcdocIds;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	@SuppressWarnings("deprecation")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
		backButton = (Button) getActivity().findViewById(R.id.btn_back);

		imcdocLayout = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);
		imcdocLayout.setBackgroundColor(getResources().getColor(R.color.white));

		// Arguments are required: with none, bundle is null and the reads below throw.
		Bundle bundle = this.getArguments();
		isLexicon = bundle.getBoolean("isLexicon");
		imcdocId = bundle.getString("imcdocId");
		isHealth = bundle.getBoolean("isHealth");
		subjectDb = bundle.getString("subjectDb");
		treeSubjectId = bundle.getString("treeSubjectId");
		treeContentIdx = bundle.getInt("treeContentIdx");
		treeSuffixe = bundle.getString("treeSuffixe");

		Log.v("IMCDOC", "treeSubjectId :" + treeSubjectId + ", treeContentIdx: " + treeContentIdx + ", treeSuffixe=" + treeSuffixe);

		imcdocIds = new ArrayList<String>();
		healthImcdocIds = new LinkedHashMap<String, List<String>>();

		// A left-to-right swipe opens the previous page and a right-to-left swipe the next one,
		// each only if such a neighbour exists in imcdocIds.
		imcdocWebView = new SwipingWebView(getActivity().getApplicationContext()) {
			@Override
			public void onLeftToRightSwipe() {
				imcdocWebView.setOnTouchListener(null);
				loadPreviousImcdoc();
			}

			@Override
			public void onRightToLeftSwipe() {
				imcdocWebView.setOnTouchListener(null);
				loadNextImcdoc();
			}

		};

		WebSettings webSettings = imcdocWebView.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8"); 
		webSettings.setJavaScriptEnabled(true);
		
		imcdocWebView.setInitialScale(Constants.getWVInitialScale(getActivity(), imcdocWebView));
		
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setBuiltInZoomControls(true);

		if (isLexicon) {
			// Only lexicon pages expose this bridge to page scripts, under the name Android.
			JavaScriptInterface jsInterface = new JavaScriptInterface(getActivity(), null, null, subjectDb, treeSubjectId, treeContentIdx, treeSuffixe, imcdocId);
			imcdocWebView.addJavascriptInterface(jsInterface, "Android");
		}

		imcdocWebView.setWebChromeClient(new CustomWebChromeClient());

		// PLIST tools
		plistTools = PListTools.getInstance(getActivity());

		// Database
		imcdocTools = new ImcdocTools(subjectDb, getActivity(), isHealth);

		// Retrieve imcdocIds for the fragment and fragments after and before
		retrieveImcdocIds();
		// Both calls read through imcdocTools, so they must run before its database is closed on
		// the next line.
		updateImcdoc();

		imcdocTools.closeDatabase();

		// Save progress
		DataMethods dataMethods = DataMethods.getInstance(getActivity());

		ContentProgress contentProgress = new ContentProgress();
		contentProgress.setDate(new Date());
		contentProgress.setImcdocId(imcdocId);
		contentProgress.setContentId("1");
		contentProgress.setContentType("page");
		contentProgress.setSubjectId(treeSubjectId);

		// If content has not been viewed before
		boolean isNew = dataMethods.addContentProgress(contentProgress);
		// addContentProgress reports whether this page had no earlier record; only then, and
		// outside health mode, does the subject's overall progress advance, so revisits are not
		// counted twice.
		if (!isHealth && isNew) {
			AllProgress.getInstance().updateProgress(getActivity().getApplicationContext(), treeSubjectId, treeContentIdx, 1);
		}

		LinearLayout.LayoutParams imcdocWebviewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		imcdocLayout.addView(imcdocWebView, imcdocWebviewParams);

		// Ensure back button will work
		AndroidUtils.BACK_ENABLED = true;

		// return layout
		return imcdocLayout;
	}

	/**
	 * Rebuilds the header title and the page HTML for the current imcdocId and loads them; it
	 * needs the imcdocTools database still open.
	 */
	public void updateImcdoc() {
		LinearLayout pageHeader = (LinearLayout) imcdocLayout.findViewById(R.id.page_header);
		pageHeader.setVisibility(View.VISIBLE);

		TextView pageTitleTxtView = (TextView) imcdocLayout.findViewById(R.id.page_title);

		String pageTitle = "";
		// Health pages take the title from the plist with the extra false flag, lexicon pages use
		// a fixed title, and other pages use the default lookup.
		if (isHealth) {
			pageTitle = plistTools.retrieveThemeName(imcdocId, treeSubjectId, treeSuffixe, false);
		} else if (isLexicon) {
			pageTitle = "Concepts cl\u00e9s";
		} else {
			pageTitle = plistTools.retrieveThemeName(imcdocId, treeSubjectId, treeSuffixe);
		}

		pageTitleTxtView.setText(pageTitle);
		pageTitleTxtView.setVisibility(View.VISIBLE);

		String htmlTxt = "";
		Bundle bundle = this.getArguments();

		// The page body comes from the "page" entry of the returned map, and lexicon links inside
		// it are then rewritten.
		Map<?, ?> content = imcdocTools.loadImcdocContentsFromToc(imcdocId, "toc", "toc");

		htmlTxt = (String) content.get("page");
		htmlTxt = imcdocTools.parseJdocLinkLexicon(htmlTxt);

		// The previousLexicon entry in the activity's preferences holds visited lexicon ids as
		// "a|b|", newest last; split drops the trailing empty piece, and an empty value splits to
		// a single empty string.
		if (bundle.getString("previousLexiconId") != null) {
			String previousLexiconId = bundle.getString("previousLexiconId");
			Log.v("TAG", "previousLexiconId=" + previousLexiconId);
			SharedPreferences prefs = getActivity().getPreferences(getActivity().MODE_PRIVATE);

			String oldLexiconIds = prefs.getString("previousLexicon", "");
			// The trail is left alone, and no back link is added, only when it holds exactly one
			// id and that id is this page.
			String[] oldLexiconIdsArray = oldLexiconIds.split("\\|");
			Log.v("TAG", "previousLexiconId:" + previousLexiconId + " oldLexiconIds:" + oldLexiconIds + " size =" + oldLexiconIdsArray.length + " imcdocId =" + imcdocId);
			// If last is a child and not the parent just pass
			if (oldLexiconIdsArray.length != 1 || !oldLexiconIdsArray[oldLexiconIdsArray.length - 1].equals(imcdocId)) {
				// If we return to previous link
				if (oldLexiconIdsArray[oldLexiconIdsArray.length - 1].equals(imcdocId)) {
					// Going back: when this page is the last id in the trail, that id is dropped
					// and the new last id becomes the back target, e.g. "a|b|" on page b becomes
					// "a|" with target a.
					oldLexiconIds = "";
					for (int i = 0; i < oldLexiconIdsArray.length - 1; i++) {
						Log.v("TAG", oldLexiconIdsArray[i]);
						oldLexiconIds += oldLexiconIdsArray[i] + "|";
					}
					String[] oldLexiconIdsArray2 = oldLexiconIds.split("\\|");
					previousLexiconId = oldLexiconIdsArray2[oldLexiconIdsArray2.length - 1];
					Log.v("TAG", previousLexiconId + " rebuilt");
				} else {
					// If previous is not already the last add it
					if (!oldLexiconIdsArray[oldLexiconIdsArray.length - 1].equals(previousLexiconId)) {
						// Going forward: the page we came from is appended unless it is already
						// last, e.g. "" when moving from a to c becomes "a|".
						oldLexiconIds += previousLexiconId + "|";
					}
				}

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("previousLexicon", oldLexiconIds);
				editor.commit();

				// An empty id, which can only come from the stored trail, adds no link.
				if (!previousLexiconId.equals("")) {
					htmlTxt = imcdocTools.addLinkToPreviousLexicon(previousLexiconId, htmlTxt);
				}
			}
		}

		int viewportWidth = Constants.getViewportWidth(getActivity());

		// The body width is pinned to the computed viewport width, and the asset base URL lets
		// relative links and resources in the page resolve from the app's www folder.
		htmlPage = Constants.HTML_BEGIN(viewportWidth) + "<style>body { width: " + viewportWidth + "px }</style>" + htmlTxt + "</body></html>";

		imcdocWebView.loadDataWithBaseURL("file:///android_asset/www/", htmlPage, "text/html", "UTF-8", null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Update header buttons
		settingsButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);

		CustomSlidingDrawer bottomBar = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);

		if (bottomBar.isOpened()) {
			bottomBar.animateClose();
		}

		if (!isHealth) {
			// Notifies the 10 exercices viewed
			if (treeContentIdx == Constants.IMCDOC_CONTENT_INDEX) {
				// Trophy 15 is offered when exactly 10 pages of this content index have been
				// viewed, so it fires on that view count alone.
				int nbViewed = AllProgress.getInstance().getNbViewedForContent(getActivity().getApplicationContext(), treeContentIdx);
				if (nbViewed == 10) {
					TrophiesDialogs.getInstance().showUnlock(getActivity(), 15);
				}
			}

			// If subject is complete
			TrophiesDialogs.getInstance().checkSubjectUnlock(getActivity(), treeSubjectId);
		} else {
			// Check if each health section is complete
			if (healthImcdocIds.keySet().size() == 2) {
				// Runs only when health pages form exactly two sections. A fully viewed first
				// section offers trophy 13 and a fully viewed second section trophy 12, each found
				// by comparing the stored view count with the section's id count.
				String[] keySet = healthImcdocIds.keySet().toArray(new String[2]);
				long[] counter = new long[2];
				DataMethods dataMethods = DataMethods.getInstance(getActivity());
				for (int i = 0; i < keySet.length; i++) {
					counter[i] = dataMethods.countContentProgressByImcdocIds(treeSubjectId, healthImcdocIds.get(keySet[i]));
				}

				if(counter[0] == healthImcdocIds.get(keySet[0]).size()){
					TrophiesDialogs.getInstance().showUnlock(getActivity(), 13);
				}
				if(counter[1] == healthImcdocIds.get(keySet[1]).size()){
					TrophiesDialogs.getInstance().showUnlock(getActivity(), 12);
				}
			}
		}
	}

	@Override
	public void onBackPressed() throws InterruptedException {
		FragmentManager manager = getActivity().getSupportFragmentManager();

		// Back returns to the lexicon list or to the content tree, passing the same subject
		// arguments.
		if (isLexicon) {
			AndroidUtils.launchLexiconFragment(manager, true, treeSubjectId, subjectDb, treeContentIdx, treeSuffixe);
		} else {
			AndroidUtils.launchImctreeFragmentTransaction(manager, true, treeSubjectId, subjectDb, treeContentIdx, treeSuffixe);
		}
	}

	// Private methods
	private void loadPreviousImcdoc() {
		// indexOf gives -1 for an id that is not in the list, and the pos > 0 test rejects it.
		int pos = imcdocIds.indexOf(imcdocId);
		if (pos > 0) {
			this.imcdocId = this.imcdocIds.get(pos - 1);
			FragmentManager manager = getActivity().getSupportFragmentManager();
			AndroidUtils.launchImcdocFragment(manager, true, imcdocId, isHealth, isLexicon, subjectDb, treeSubjectId, treeContentIdx, treeSuffixe);
		}
	}

	private void loadNextImcdoc() {
		int pos = imcdocIds.indexOf(imcdocId);
		// If imcdocId is missing, pos is -1, and a non-empty list then opens its first page.
		if (pos < imcdocIds.size() - 1) {
			this.imcdocId = this.imcdocIds.get(pos + 1);
			FragmentManager manager = getActivity().getSupportFragmentManager();
			AndroidUtils.launchImcdocFragment(manager, false, imcdocId, isHealth, isLexicon, subjectDb, treeSubjectId, treeContentIdx, treeSuffixe);
		}
	}

	private void retrieveImcdocIds() {
		// Lexicon mode replaces the list with the one from the database; other modes flatten every
		// section's rows in plist order.
		imcdocIds.clear();
		healthImcdocIds.clear();
		if(isLexicon){
			imcdocIds = this.imcdocTools.loadLexiconImcdocIds();
		} else{
			List<ImctreeSection> sections = this.plistTools.getImctreeContent(subjectDb, treeSubjectId, treeSuffixe);
			
			for(ImctreeSection s : sections){
				List<ImctreeItem> items = s.getRows();
				// This per-section list shadows the field, which is reached through
				// this.imcdocIds; a repeated section title replaces the earlier section's list in
				// the map.
				List<String> imcdocIds = new ArrayList<>();
				for (ImctreeItem i : items) {
					this.imcdocIds.add(i.getImcdocId());
					if (isHealth) {
						imcdocIds.add(i.getImcdocId());
					}
				}

				if(isHealth){
					healthImcdocIds.put(s.getTitle(), imcdocIds);
				}
			}
		}
	}
}
