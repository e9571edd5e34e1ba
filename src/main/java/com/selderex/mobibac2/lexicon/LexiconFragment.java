package com.selderex.mobibac2.lexicon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.ImcdocTools;
import com.selderex.mobibac2.model.ImctreeItem;
import com.selderex.mobibac2.model.ImctreeRow;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Key concepts page: a searchable lexicon list with a side bar of letters that jumps to each
 * letter's section.
 */
public class LexiconFragment extends Fragment implements CustomFragmentInterface {

	private String subjectDb;
	private String subjectId;
	private int contentIdx;
	private String suffixe;

	private LexiconAdapter adapter;
	// Listview bound to the data
	private ListView lexiconView;
	// All the entries of the lexicon
	private List<ImctreeItem> lexiconItems;
	private SortedMap<String, List<ImctreeItem>> lexiconMap;
	// id of the imcdocs that have been viewed by the user
	private List<String> viewedImcdocIds;
	// list position of the first row (section heading) of each lexicon letter
	private ArrayList<Integer> sideIndexCounter;
	// Layout (side bar) containing the lexicon letter shortcuts
	private LinearLayout sideIndex;
	// detect finger gesture on sideindex
	private GestureDetector mGestureDetector;
	// top and bottom button of the main activity
	private Button settingsButton;
	private Button backButton;

	// position of user finger (when clicking on the lexicon letter shortcuts)
	private static float sideIndexX;
	/**
	 * These are static, so they are shared by all instances. The last touch position carries over
	 * into the scroll gestures.
	 */
	private static float sideIndexY;
	private int sideIndexHeight;

	/**
	 * Create View to display lexicon
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
		backButton = (Button) getActivity().findViewById(R.id.btn_back);

		// Get layout according to page definition
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);

		// Get gesture detection on the sideindex
		mGestureDetector = new GestureDetector(getActivity(), new SideIndexGestureListener());

		// Get bundle passed as argument
		Bundle args = getArguments();
		// Arguments must be present; these keys are passed on when an entry is opened.
		subjectDb = args.getString("subjectDb");
		subjectId = args.getString("subjectId");
		contentIdx = args.getInt("contentIdx");
		suffixe = args.getString("suffixe");
		// Page title
		String title = "Concepts cl\u00e9s";

		// Get container layout of page_main for page_header and
		// content
		// Browse to insert page_header: title and help button
		if (title != null) {
			LinearLayout pageHeader = (LinearLayout) view.findViewById(R.id.page_header);
			pageHeader.setVisibility(View.VISIBLE);
			TextView pageTitle = (TextView) view.findViewById(R.id.page_title);
			pageTitle.setText(title);
			pageTitle.setVisibility(View.VISIBLE);
		}

		// add lexicon content: get view from lexicon_main layout
		View globalView = inflater.inflate(R.layout.lexicon_main, null);
		// Loads all the lexicon items
		ImcdocTools imcdocTools = new ImcdocTools(subjectDb, getActivity(), false);
		lexiconItems = imcdocTools.loadLexiconItems();
		// group the lexicon items by letter
		lexiconMap = imcdocTools.loadLexiconMap(lexiconItems);
		// Both loads finish before the database is closed.
		imcdocTools.closeDatabase();

		// build the table according to the content
		sideIndexCounter = new ArrayList<Integer>();
		// Each letter takes one heading row plus one row per item. For example, A with 3 items, B
		// with 2, then C gives start positions 0, 4 and 7.
		int accum = 0;
		for (Map.Entry<String, List<ImctreeItem>> entry : lexiconMap.entrySet()) {
			sideIndexCounter.add(accum);
			accum += entry.getValue().size() + 1;
		}

		// Text field: filter the list when the user enter some data
		final EditText filterText = (EditText) globalView.findViewById(R.id.filterText);
		// disable autocompletion
		filterText.setInputType(InputType.TYPE_CLASS_TEXT);
		// Fires on every change, including the setText("") from the cancel button.
		filterText.addTextChangedListener(filterTextWatcher);

		lexiconView = (ListView) globalView.findViewById(R.id.lexiconList);

		sideIndex = (LinearLayout) globalView.findViewById(R.id.sideIndex);

		// get all imcdocs already viewed by the user
		DataMethods dataMethods = DataMethods.getInstance(getActivity());
		// Read once, so the check marks show what had been viewed when this view was created.
		viewedImcdocIds = dataMethods.getViewedPageImcdocIds(subjectId);

		// set adapter (allows to add search function)
		adapter = new LexiconAdapter(getActivity(), inflater, lexiconMap, viewedImcdocIds);
		lexiconView.setAdapter(adapter);
		// no vertical separator, since they are already present on section
		// (letters)
		lexiconView.setDivider(null);
		// no selection when clicking (only white)
		lexiconView.setSelector(R.drawable.transparent);
		lexiconView.setPadding(Constants.dpToPx(Constants.TREE_PADDING_LEFT, view.getContext()), Constants.dpToPx(Constants.TREE_PADDING_TOP, view.getContext()), Constants.dpToPx(Constants.TREE_PADDING_RIGHT, view.getContext()), Constants.dpToPx(Constants.TREE_PADDING_BOTTOM, view.getContext()));
		sideIndex.setPadding(0, Constants.dpToPx(Constants.TREE_PADDING_TOP, view.getContext()), 0, Constants.dpToPx(Constants.TREE_PADDING_BOTTOM, view.getContext()));
		lexiconView.setCacheColorHint(Color.TRANSPARENT);
		lexiconView.requestFocus(0);
		lexiconView.setDrawSelectorOnTop(false);
		lexiconView.setScrollingCacheEnabled(false);
		// setting on item click listener (React on user selection: click,
		// longclick...)
		lexiconView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Action on click
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// get data model for the row
				ImctreeRow rowClicked = (ImctreeRow) lexiconView.getItemAtPosition(position);
				// open imcdoc only if is item (an not section)
				if (rowClicked != null && rowClicked.isItem()) {
					// open imcdoc
					// get id from the selected item
					ImctreeItem itemClicked = (ImctreeItem) rowClicked;
					String imcdocId = itemClicked.getImcdocId();
					// hide soft keyboard
					AndroidUtils.hideSoftKeyboard(getActivity());
					AndroidUtils.launchImcdocFragment(getActivity().getSupportFragmentManager(), false, imcdocId, false, true, subjectDb, subjectId, contentIdx, suffixe);

				}

			}

		});
		// cancel research when click on X task
		ImageButton cancelSearch = (ImageButton) globalView.findViewById(R.id.cancel_search);
		cancelSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v("Lexicon", "btn clicked");
				// hide keyboard and clear text
				AndroidUtils.hideSoftKeyboard(getActivity());
				// This goes through filterTextWatcher, which shows the full list and the side bar
				// again.
				filterText.setText("");
				lexiconView.requestFocus();

			}
		});

		// Add to display the page title and content
		view.addView(globalView);

		createIndexView();

		// get gesture detection
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Sends touches on the whole page to the side-index gesture listener.
				return mGestureDetector.onTouchEvent(event);
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// display button bar
		settingsButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);

		// Clear the stored previous lexicon entry
		SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("previousLexicon");
		// Clears the stored previous lexicon entry each time this page comes to the front.
		editor.commit();

		// hide other panels
		CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);
		// close the bottom bar if it is open
		if (bottomBarLayout.isOpened()) {
			bottomBarLayout.animateClose();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() throws InterruptedException {
		// hide soft keyboard
		AndroidUtils.hideSoftKeyboard(getActivity());
		// go back to the main content
		AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), true, true, false);
	}

	/**
	 * Text change listener to display changes when text is entered on filter
	 * area
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// when user enter some data, call adapter to filter the content
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Filtering is asynchronous, so the list changes only after publishResults.
			adapter.getFilter().filter(s);
			// hide side bar when there is something writen in the text...
			if (s.toString().equals("")) {
				sideIndex.setVisibility(View.VISIBLE);

			} else {
				sideIndex.setVisibility(View.GONE);
				AndroidUtils.showSoftKeyboard(getActivity());

			}

		}

	};

	/**
	 * create the image of the lexicon shortcut
	 */
	public void createIndexView() {

		Log.v("LEXICON", "createIndex() called");
		// Before the first layout pass this can be 0; displayListItem reads it again on every
		// call.
		sideIndexHeight = sideIndex.getMeasuredHeight();
		sideIndex.removeAllViews();
		for (Map.Entry<String, List<ImctreeItem>> entry : lexiconMap.entrySet()) {
			String letter = entry.getKey();
			TextView letterView = new TextView(getActivity());
			letterView.setText(letter);
			letterView.setGravity(Gravity.CENTER);
			letterView.setTextSize(12);
			letterView.setTextColor(getResources().getColor(R.color.indexLetterColor));
			// first param: width, second param: height
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
			// A height of 0 with weight 1 shares the bar height equally among the letters.
			params.height = 0;
			letterView.setLayoutParams(params);
			sideIndex.addView(letterView);
		}

		// set on touch listener for letters: jump to the touched letter
		sideIndex.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				sideIndexX = event.getX();
				sideIndexY = event.getY();
				// Subtracting the top padding makes offset 0 fall on the first letter.
				displayListItem(sideIndexY - sideIndex.getPaddingTop());
				// Returning true consumes the touch, so move events keep arriving while the finger
				// slides.
				return true;
			}
		});
		sideIndexHeight = sideIndex.getMeasuredHeight();
	}

	/**
	 * Scroll the list to the section matching the vertical offset on the side
	 * index
	 * 
	 * @param yOffset
	 */
	public void displayListItem(float yOffset) {
		// A lexicon with no entry has no letter to jump to.
		if (lexiconMap.isEmpty())
			return;

		// get height of the letters of the side index, inside its padding
		sideIndexHeight = sideIndex.getMeasuredHeight() - sideIndex.getPaddingTop() - sideIndex.getPaddingBottom();
		// get height for one letter
		double pixelPerIndexItem = (double) sideIndexHeight / lexiconMap.size();
		Log.v("Lexicon", "pixelPerIndexItem = " + pixelPerIndexItem);
		// get section number according to finger position
		int itemPosition = (int) (yOffset / pixelPerIndexItem);
		
		// For example, a height of 260 with 26 letters gives 10 px per letter, so y = 35 selects
		// index 3. Offsets above the bar go to the first letter and offsets below it go to the
		// last.
		if (itemPosition <= 0)
			itemPosition = 0;
		if (itemPosition > lexiconMap.size() - 1)
			itemPosition = lexiconMap.size() - 1;
		Log.v("Lexicon", "itemPosition = " + itemPosition + " / sideIndexCounter.size() = " + sideIndexCounter.size());
		// Scrolls so the letter's heading row is at the top.
		lexiconView.setSelection(sideIndexCounter.get(itemPosition));
	}

	/**
	 * Manage gestures on side indexes
	 */
	class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The scroll distances are the previous position minus the current one, so subtracting
			// them follows the finger.
			sideIndexX = sideIndexX - distanceX;
			sideIndexY = sideIndexY - distanceY;

			// Positions left of or above the origin are ignored.
			if (sideIndexX >= 0 && sideIndexY >= 0) {
				displayListItem(sideIndexY - sideIndex.getPaddingTop());
			}
			return super.onScroll(e1, e2, distanceX, distanceY);

		}
	}
}
