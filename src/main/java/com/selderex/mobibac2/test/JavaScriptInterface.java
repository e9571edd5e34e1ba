/*
 * Bridges page scripts and the test fragment. handleScore scales each reported score to
 * Constants.MAX_SCORE, appends it to the per-question lists and forwards it to the fragment on the
 * UI thread. handleBlur posts message 0 to the fragment's handler, and the lexicon methods open
 * another imcdoc fragment carrying the tree context and the current imcdocId.
 */
package com.selderex.mobibac2.test;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.helper.AndroidUtils;

import java.util.ArrayList;

public class JavaScriptInterface
{
	private static final String LOG_TAG = "JavaScriptInterface";

	private Context context;
	private FragmentActivity activity;
	private TestScoreManagerFragment fragment;
	private Handler handler;

	private ArrayList<Integer> globalScore, globalTotal;

	private String subjectDb, treeSubjectId, treeSuffixe, imcdocId;
	private int treeContentIdx;

	public JavaScriptInterface(FragmentActivity activity, TestScoreManagerFragment fragment, Handler handler,
			String subjectDb, String treeSubjectId, int treeContentIdx, String treeSuffixe, String imcdocId)
	{
		this.context = activity.getApplicationContext();
		this.activity = activity;
		this.fragment = fragment;
		this.handler = handler;

		this.subjectDb = subjectDb;
		this.treeSubjectId = treeSubjectId;
		this.treeContentIdx = treeContentIdx;
		this.treeSuffixe = treeSuffixe;
		this.imcdocId = imcdocId;

		this.globalScore = new ArrayList<Integer>();
		this.globalTotal = new ArrayList<Integer>();
	}

	@JavascriptInterface
	public void showToast(String toast)
	{
		Toast.makeText(this.context, toast, Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public void handleScore(int score, int scoreMax)
	{
		Log.v(LOG_TAG, "handleScore called");
		// Score ramene sur 20
		final int newScore = scoreMax > 0 ? (score * Constants.MAX_SCORE / scoreMax) : 0;
		// Every call appends, with no deduplication, so the list length is the number of scores
		// the page has reported.
		this.globalScore.add(newScore);
		this.globalTotal.add(Constants.MAX_SCORE);
		if (this.activity != null && this.fragment != null)
		{
			// JavascriptInterface methods run on a WebView background thread, so the fragment's
			// view changes are posted to the UI thread.
			this.activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					JavaScriptInterface.this.fragment.handleTestScore(newScore, Constants.MAX_SCORE);
				}
			});
		}
	}

	@JavascriptInterface
	public void handleBlur()
	{
		Log.v(LOG_TAG, "handleBlur called");
		// Sends through the Handler so that the zoom reset runs on the thread that owns the
		// WebView.
		this.handler.sendEmptyMessage(0);
	}

	@JavascriptInterface
	public void goToLexicon(String newimcdocId)
	{
		Log.v(LOG_TAG, "goToLexicon called");
		FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
		// Differs from goToPreviousLexicon only in passing false instead of true as the second
		// argument.
		AndroidUtils.launchImcdocFragment(fragmentManager, false, newimcdocId, false, true, this.subjectDb,
				this.treeSubjectId, this.treeContentIdx, this.treeSuffixe, this.imcdocId);
	}

	@JavascriptInterface
	public void goToPreviousLexicon(String newimcdocId)
	{
		Log.v(LOG_TAG, "goToLexicon called");
		FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
		AndroidUtils.launchImcdocFragment(fragmentManager, true, newimcdocId, false, true, this.subjectDb,
				this.treeSubjectId, this.treeContentIdx, this.treeSuffixe, this.imcdocId);
	}

	/**
	 * Returns the live list rather than a copy, so the fragment's padding changes this object's
	 * state.
	 */
	public ArrayList<Integer> getGlobalScore()
	{
		return this.globalScore;
	}

	public ArrayList<Integer> getGlobalTotal()
	{
		return this.globalTotal;
	}
}
