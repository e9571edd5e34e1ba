/*
 * Runs a multi-question test inside a WebView, one question at a time, with a bottom bar of info,
 * validate and next buttons. onCreateView reads the fragment arguments and opens the subject
 * database through ImcdocTools. It also loads the question ids, and updateImcdoc wraps the current
 * question's HTML in a page and loads it. Validating runs the page's validateTest script, and the
 * score comes back through JavaScriptInterface.handleScore into handleTestScore on the UI thread.
 * handleTestScore blocks input with an overlay, then shows the explanation dialog and switches the
 * buttons to the next-question state. Next either loads the following question or, on the last
 * one, pads the collected scores and opens the results fragment.
 */
package com.selderex.mobibac2.test;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.CustomWebChromeClient;
import com.selderex.mobibac2.helper.ImcdocTools;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;
import com.selderex.mobibac2.view.CustomWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements TestScoreManagerFragment so that JavaScriptInterface can hand each question's score
 * back through handleTestScore.
 */
public class ImcdocTestFragment extends Fragment implements CustomFragmentInterface, TestScoreManagerFragment
{
	private static final String LOG_TAG = "ImcdocTestFragment";

	/**
	 * A ZoomOutHandler given to JavaScriptInterface, so that a blur in the page resets the WebView
	 * zoom on the UI thread.
	 */
	private Handler handler;
	private JavaScriptInterface jsInterface;
	private Button settingsButton, backButton;
	private LinearLayout imcdocLayout, overlayLayout;
	private LinearLayout imcdocButtons;
	private CustomWebView imcdocWebView;
	private ImcdocTools imcdocTools;
	/**
	 * imcWhy holds the explanation for the current question; when it is null, the info button and
	 * the post-validation dialog show nothing.
	 */
	private String imcdocId, imcdocTitle, subjectDb, htmlPage, imcWhy;
	/**
	 * updateImcdoc resets both to 0 for each question, and handleTestScore sets them; the why
	 * dialog displays them.
	 */
	private int score, total;
	private int treeContentIdx;
	private String treeSubjectId, treeSuffixe;
	/**
	 * 1-based position in testIds; incrementCurrentTest never moves it past testIds.size().
	 */
	private int currentTest;

	private TextView testProgress;
	private Button btnTestInfo, btnTestValidate, btnTestNext; // Boutons validation, question suivante et pourquoi la
																														// reponse est vraie

	// Identifiants des questions du test
	private List<String> testIds;

	// Listeners a recreer
	private OnClickListener clickTestInfo, clickTestValidate, clickTestNext;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Boutons barre de navigation
		this.settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
		// These buttons belong to the activity's navigation bar, not to this layout; onResume sets
		// their visibility.
		this.backButton = (Button) getActivity().findViewById(R.id.btn_back);

		// Pour bloquer les requetes a imcdoc pendant l'affichage de l'ecran
		// blanc
		this.overlayLayout = new LinearLayout(getActivity());
		// The empty listener makes the overlay clickable, so while it sits on main_frame it
		// consumes touches meant for the views beneath it.
		this.overlayLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		this.overlayLayout.setLayoutParams(params);

		// Inflate le layout de base (layout contenant le lecteur et la barre de
		// titre de la lecon)
		this.imcdocLayout = (LinearLayout) inflater.inflate(R.layout.page_main,
				container, false);

		// The arguments must carry the tree context (treeSubjectId, treeContentIdx, treeSuffixe)
		// and the imcdocId, imcdocTitle and subjectDb strings read below.
		Bundle bundle = this.getArguments();
		treeSubjectId = bundle.getString("treeSubjectId");
		treeContentIdx = bundle.getInt("treeContentIdx");
		treeSuffixe = bundle.getString("treeSuffixe");
		Log.v(LOG_TAG, "IMCTREE - treeSubjectId: " + treeSubjectId + ", treeContentIdx: " + treeContentIdx
				+ ", treeSuffixe: " + treeSuffixe);

		this.imcdocId = bundle.getString("imcdocId");
		this.imcdocTitle = bundle.getString("imcdocTitle");
		this.subjectDb = bundle.getString("subjectDb");
		Log.v(LOG_TAG, "IMCDOC - imcdocId: " + this.imcdocId + ", imcdocTitle: " + this.imcdocTitle + ", subjectDb: "
				+ this.subjectDb);

		// Ouverture de la base de donnees de la matiere en cours
		this.imcdocTools = new ImcdocTools(this.subjectDb, getActivity(), false);
		this.currentTest = 1; // Commence au premier test
		// The list order sets the question order; currentTest indexes into it.
		this.testIds = imcdocTools.loadImcdocTestQuestionIds(this.imcdocId);

		// Barre de titre
		LinearLayout page_header = (LinearLayout) this.imcdocLayout.findViewById(R.id.page_header);
		page_header.setVisibility(View.VISIBLE);
		TextView page_title = (TextView) this.imcdocLayout.findViewById(R.id.page_title);
		page_title.setText(this.imcdocTitle);
		page_title.setVisibility(View.VISIBLE);

		// Gestion imcdoc webview
		this.imcdocWebView = new CustomWebView(getActivity());

		WebSettings webSettings = this.imcdocWebView.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setJavaScriptEnabled(true);
		this.imcdocWebView.setInitialScale(Constants.getWVInitialScale(getActivity(), this.imcdocWebView));
		// Le reglage ci dessous permet de remplir tout l'espace horizontal si
		// l'imcdoc est en mode "landscape"
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);

		// Vrai zoom
		webSettings.setBuiltInZoomControls(true);

		// Handler pour dezoomer apres un blur provoque par JS (cf plus loin)
		this.handler = new ZoomOutHandler(this);

		// importation des interfaces javascript
		this.jsInterface = new JavaScriptInterface(getActivity(), this, this.handler, this.subjectDb,
				this.treeSubjectId, this.treeContentIdx, this.treeSuffixe, this.imcdocId);
		// Exposes jsInterface to page scripts under the name "Android"; scores and blur events
		// reach Java through it.
		this.imcdocWebView.addJavascriptInterface(this.jsInterface, "Android");

		// webview chrome client pour les alerts
		this.imcdocWebView.setWebChromeClient(new CustomWebChromeClient());

		// Les boutons de la barre du bas
		this.imcdocButtons = (LinearLayout) inflater.inflate(R.layout.test_buttons, null);

		this.testProgress = (TextView) this.imcdocButtons.findViewById(R.id.test_progress);
		this.btnTestInfo = (Button) this.imcdocButtons.findViewById(R.id.btn_test_info);
		this.btnTestValidate = (Button) this.imcdocButtons.findViewById(R.id.btn_test_validate);
		this.btnTestNext = (Button) this.imcdocButtons.findViewById(R.id.btn_test_next);

		// The listeners must exist before updateImcdoc, whose onPageFinished attaches validate and
		// next; only info is attached directly here.
		createOnClickListeners();
		this.btnTestInfo.setOnClickListener(this.clickTestInfo);

		// Loads the first question before the WebView is added to the layout.
		updateImcdoc();

		LinearLayout.LayoutParams playerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Weight 1 lets the WebView take all the height the button bar leaves over.
		playerParams.weight = 1;
		this.imcdocLayout.addView(this.imcdocWebView, playerParams);

		LinearLayout.LayoutParams ButtonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		this.imcdocLayout.addView(this.imcdocButtons, ButtonsParams);

		// Lets the activity's back handling reach this fragment, which answers through
		// onBackPressed.
		AndroidUtils.BACK_ENABLED = true;
		return this.imcdocLayout;
	}

	/**
	 * Loads question currentTest: it installs a client that gates the buttons on page loading and
	 * resets the score. It then fetches the question content and explanation from the database and
	 * loads the wrapped page.
	 */
	private void updateImcdoc()
	{
		this.imcdocWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);

				// Fires the page's finishLoading jQuery event once the content is in place.
				view.loadUrl("javascript: $(window).trigger('finishLoading');");

				// Validate and next become usable only after the page has finished loading.
				ImcdocTestFragment.this.btnTestValidate.setOnClickListener(clickTestValidate);
				ImcdocTestFragment.this.btnTestNext.setOnClickListener(clickTestNext);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);

				// Detaching during loading keeps validate and next from running script against a
				// half-loaded page.
				ImcdocTestFragment.this.btnTestValidate.setOnClickListener(null);
				ImcdocTestFragment.this.btnTestNext.setOnClickListener(null);
			}
		});

		// Resets the score so that a why dialog opened before validating shows 0 out of 0 rather
		// than the previous question's result.
		this.score = 0;
		this.total = 0;

		// Boutons
		this.testProgress.setText(getActivity().getString(R.string.test_progress, this.currentTest, this.testIds.size()));

		// On va chercher le contenu du test
		String imcdocPage = this.imcdocTools.loadImcdocTestQuestionContent(this.imcdocId, this.testIds.get(this.currentTest - 1));

		// On va chercher le pourquoi que la reponse est vraie
		this.imcWhy = this.imcdocTools.loadImcWhyForImcdoc(this.imcdocId, this.testIds.get(this.currentTest - 1));

		// On recupere la largeur maximale de l'ecran
		int width = Constants.getViewportWidth(getActivity());

		// On injecte notre contenu dans la page preparee pour les tests par imcBac
		this.htmlPage = Constants.HTML_TEST_BEGIN(width) + "<style>body { width: " + width + "px }</style>" + imcdocPage
				+ "<div class='startGameHr'/></body></html>";

		// With this base URL, relative references in the page resolve under the app's assets www
		// folder.
		this.imcdocWebView.loadDataWithBaseURL("file:///android_asset/www/", this.htmlPage, "text/html", "UTF-8", null);
	}

	/**
	 * Caps the counter at the last question. With 5 questions, a value of 5 stays 5, which is how
	 * clickTestNext tells that the test is over.
	 */
	private void incrementCurrentTest()
	{
		if (this.currentTest < this.testIds.size())
		{
			this.currentTest++;
		}
	}

	private void createOnClickListeners()
	{
		this.clickTestInfo = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A second tap while the dialog is open does not stack another one.
				if (!TestImcWhyDialog.getInstance().isDialogShowing())
				{
					displayImcWhyDialog();
				}
			}
		};

		this.clickTestValidate = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dezoom
				ImcdocTestFragment.this.imcdocWebView.backToInitialZoom();

				ImcdocTestFragment.this.imcdocWebView.loadUrl("javascript:validateTest()");

				// Detached so that the same question cannot be validated twice; the next page load
				// attaches it again.
				ImcdocTestFragment.this.btnTestValidate.setOnClickListener(null);
			}
		};

		this.clickTestNext = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!TestImcWhyDialog.getInstance().isDialogShowing())
				{
					boolean isThatIt = false;
					// Comparing currentTest before and after incrementing tells whether a further
					// question exists. If it moved, that question loads; if it stayed at
					// testIds.size(), the test ends.
					int previousTest = ImcdocTestFragment.this.currentTest;
					incrementCurrentTest();
					if (ImcdocTestFragment.this.currentTest != previousTest) // On
																										// passe
																										// a la
																										// question
																										// suivante
					{
						// et que ce n'est pas la fin)
						ImcdocTestFragment.this.btnTestValidate.setVisibility(View.VISIBLE);
						ImcdocTestFragment.this.btnTestNext.setVisibility(View.GONE);
						ImcdocTestFragment.this.btnTestInfo.setVisibility(View.INVISIBLE);

						updateImcdoc(); // On actualise les questions du test
					} else if (ImcdocTestFragment.this.currentTest == ImcdocTestFragment.this.testIds.size())
					{
						isThatIt = true;
					} else
					{
						ImcdocTestFragment.this.btnTestNext.setOnClickListener(null);
					}

					if (isThatIt) // C'etait la derniere question du test, on
													// lance la vue du score (Bilan)
					{
						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

						// These lists hold one entry for each handleScore call, that is, for each
						// question whose score the page reported.
						ArrayList<Integer> globalScore = ImcdocTestFragment.this.jsInterface.getGlobalScore();
						ArrayList<Integer> globalTotal = ImcdocTestFragment.this.jsInterface.getGlobalTotal();

						// Questions with no reported score get 0, so both lists end with one entry
						// per question. For example, with 5 questions and 3 scores, two zeros are
						// appended. The lists are the interface's own, so they are changed in
						// place.
						while (globalScore.size() != ImcdocTestFragment.this.testIds.size())
						{
							globalScore.add(0);
							Log.v(LOG_TAG, "globalScore not ok");
						}

						Log.v(LOG_TAG, "globalScore ok");

						// Padded totals use Constants.MAX_SCORE, so an unscored question counts as
						// 0 out of the maximum.
						while (globalTotal.size() != ImcdocTestFragment.this.testIds.size())
						{
							globalTotal.add(Constants.MAX_SCORE);
							Log.v(LOG_TAG, "globalTotal not ok");
						}

						Log.v(LOG_TAG, "globalTotal ok");

						AndroidUtils.launchBilanTestFragment(fragmentManager, false, ImcdocTestFragment.this.imcdocId,
								ImcdocTestFragment.this.imcdocTitle, ImcdocTestFragment.this.subjectDb,
								ImcdocTestFragment.this.testIds.size(), globalScore, globalTotal, ImcdocTestFragment.this.treeSubjectId,
								ImcdocTestFragment.this.treeContentIdx, ImcdocTestFragment.this.treeSuffixe);
					}
				}
			}
		};
	}

	/**
	 * Called on the UI thread by JavaScriptInterface after validation. It stores the normalized
	 * score, hides validate and blocks input with the overlay, then defers testCorrected by
	 * Constants.IMCWHY_POPUP_DELAY.
	 */
	@Override
	public void handleTestScore(int score, int total)
	{
		Log.v(LOG_TAG, "handleTestScore called");
		this.score = score;
		this.total = total;

		this.btnTestValidate.setVisibility(View.INVISIBLE);

		// On affiche un overlay, le temps que la webView reagisse
		displayOverlay();

		// Puis on ouvre le Why le temps que la webView reagisse
		Handler handler = new Handler();

		// After a one-second delay the why dialog opens. Until then the overlay blocks input while
		// the WebView reacts to the correction. A test left in the meantime opens no dialog, and
		// onDestroy removes its overlay.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (isAdded())
				{
					testCorrected();
				}
			}
		}, Constants.IMCWHY_POPUP_DELAY);
	}
	
	/**
	 * Ends the correction phase: it shows the explanation, switches to the next-question buttons
	 * and removes the overlay added by handleTestScore.
	 */
	private void testCorrected()
	{	
		displayImcWhyDialog();
		this.btnTestNext.setVisibility(View.VISIBLE);
		this.btnTestValidate.setVisibility(View.GONE);
		this.btnTestInfo.setVisibility(View.VISIBLE);
		hideOverlay();
	}
	
	/**
	 * The overlay goes into the activity's main_frame rather than this fragment's layout, so it
	 * covers everything drawn in that frame.
	 */
	private void displayOverlay()
	{
		FrameLayout mainFrame = (FrameLayout) getActivity().findViewById(R.id.main_frame);
		mainFrame.addView(this.overlayLayout);
	}

	/**
	 * onDestroy calls this whether or not the overlay is currently shown.
	 */
	private void hideOverlay()
	{
		FrameLayout mainFrame = (FrameLayout) getActivity().findViewById(R.id.main_frame);
		mainFrame.removeView(this.overlayLayout);
	}

	/**
	 * The dialog shows the score from the last handleTestScore call, or 0 out of 0 if this
	 * question has not been validated yet.
	 */
	private void displayImcWhyDialog()
	{
		if (this.imcWhy != null)
		{
			TestImcWhyDialog.getInstance().showImcWhy(getActivity(), this.imcWhy, this.score, this.total);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.settingsButton.setVisibility(View.GONE);
		this.backButton.setVisibility(View.VISIBLE);

		// Barre de navigation, fermeture si ouverte
		CustomSlidingDrawer bottomBarLayout = (CustomSlidingDrawer) getActivity()
				.findViewById(R.id.slidingMenuDrawer);
		// Closes the activity's sliding menu if it was left open when this screen appeared.
		if (bottomBarLayout.isOpened())
		{
			bottomBarLayout.animateClose();
		}
	}

	@Override
	public void onDestroy()
	{
		// The database closes first. The overlay is then removed so that it does not outlive the
		// fragment, and the WebView is detached from the layout before it is destroyed.
		this.imcdocTools.closeDatabase();
		hideOverlay();
		this.imcdocLayout.removeAllViews();
		this.imcdocWebView.destroy();
		this.imcdocWebView = null;

		super.onDestroy();
	}

	/**
	 * Leaving a test asks for confirmation: continue only dismisses the dialog, while confirm
	 * opens the test list fragment with this tree context.
	 */
	@Override
	public void onBackPressed() throws InterruptedException
	{
		AndroidUtils.hideSoftKeyboard(getActivity());

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.test_cancel_dialog);
		// Not cancelable, so the dialog closes only through its two buttons.
		dialog.setCancelable(false);

		Button btnTestContinue = (Button) dialog.findViewById(R.id.test_cancel_continue);
		btnTestContinue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});

		Button btnTestConfirmEnding = (Button) dialog.findViewById(R.id.test_cancel_confirm_ending);
		btnTestConfirmEnding.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

				AndroidUtils.launchTestListFragmentTransaction(fragmentManager, true,
						ImcdocTestFragment.this.treeSubjectId, ImcdocTestFragment.this.subjectDb,
						ImcdocTestFragment.this.treeContentIdx, ImcdocTestFragment.this.treeSuffixe);
				dialog.cancel();
			}
		});

		dialog.show();
	}

	// Handler statique qui ne garde qu'une reference faible vers le fragment
	static class ZoomOutHandler extends Handler
	{
		/**
		 * The weak reference keeps queued messages from holding a destroyed fragment; once it is
		 * cleared, messages are ignored.
		 */
		WeakReference<ImcdocTestFragment> fragmentRef;

		public ZoomOutHandler(ImcdocTestFragment fragment)
		{
			this.fragmentRef = new WeakReference<ImcdocTestFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ImcdocTestFragment fragment = fragmentRef.get();
			if (fragment != null)
			{
				// What 0 is the empty message sent by JavaScriptInterface.handleBlur.
				switch (msg.what)
				{
				// Used when a javascript blur event is triggered
				case 0:
					fragment.imcdocWebView.backToInitialZoom();
					break;
				}
			}
		}
	}
}
