/*
 * Shows trophy pop-ups one at a time. Unlock requests go into a queue held by the single shared
 * instance, and the first request made while nothing is showing starts a chain: each dialog closes
 * on a tap or after Constants.TROPHY_POPUP_DURATION, and closing it opens the next queued trophy.
 * Showing a trophy also marks it unlocked through TrophiesTools, and the new overall unlocked
 * percentage can queue one of the trophies 22 to 25. Subject progress from AllProgress picks one
 * of four trophies per subject in the same way. A separate static method shows one trophy's
 * details without touching the queue.
 */
package com.selderex.mobibac2.trophy;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.TrophiesTools;
import com.selderex.mobibac2.model.Trophy;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be reached through getInstance so that every caller shares the same queue and started flag.
 */
public class TrophiesDialogs {
	
	/**
	 * Constants
	 */
	private final static int PROGRESS_STEP_25 = 25;
	/**
	 * These percent thresholds split progress into four bands: 25 to 49, 50 to 74, 75 to 99, and
	 * exactly 100. Below 25, no trophy is chosen.
	 */
	private final static int PROGRESS_STEP_50 = 50;
	private final static int PROGRESS_STEP_75 = 75;
	private final static int PROGRESS_STEP_100 = 100;
	
	/**
	 * Tag
	 */
	private static final String LOG_TAG = "TrophiesDialogs";
	
	/**
	 * Members
	 */
	private Dialog dialog;
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static TrophiesDialogs uniqueInstance;
	/**
	 * Trophies waiting to be shown, oldest first; the head is removed when its dialog opens, so
	 * the trophy on screen is no longer in the list.
	 */
	private List<Trophy> trophiesQueue = new ArrayList<Trophy>();
	/**
	 * True from the moment a dialog chain starts until closeDialog finds the queue empty; while it
	 * is true, new trophies are only queued.
	 */
	private boolean isStarted = false;
	/**
	 * Maps each subject id to its four progress trophy ids in band order, so index 0 is the 25
	 * percent trophy and index 3 is the 100 percent trophy.
	 */
	private Map<String, List<Integer>> subjectProgressTrophies = new LinkedHashMap<String, List<Integer>>();

	private TrophiesDialogs(){
		List<Integer> trophyIdsFra = new ArrayList<Integer>();
		trophyIdsFra.add(26);
		trophyIdsFra.add(27);
		trophyIdsFra.add(28);
		trophyIdsFra.add(29);
		subjectProgressTrophies.put("fra", trophyIdsFra);
		List<Integer> trophyIdsHis = new ArrayList<Integer>();
		trophyIdsHis.add(30);
		trophyIdsHis.add(31);
		trophyIdsHis.add(32);
		trophyIdsHis.add(33);
		subjectProgressTrophies.put("his", trophyIdsHis);
		List<Integer> trophyIdsGeo = new ArrayList<Integer>();
		trophyIdsGeo.add(34);
		trophyIdsGeo.add(35);
		trophyIdsGeo.add(36);
		trophyIdsGeo.add(37);
		subjectProgressTrophies.put("geo", trophyIdsGeo);
		List<Integer> trophyIdsPhi = new ArrayList<Integer>();
		trophyIdsPhi.add(38);
		trophyIdsPhi.add(39);
		trophyIdsPhi.add(40);
		trophyIdsPhi.add(41);
		subjectProgressTrophies.put("phi", trophyIdsPhi);
		List<Integer> trophyIdsMat = new ArrayList<Integer>();
		trophyIdsMat.add(42);
		trophyIdsMat.add(43);
		trophyIdsMat.add(44);
		trophyIdsMat.add(45);
		subjectProgressTrophies.put("mat", trophyIdsMat);
		List<Integer> trophyIdsAng = new ArrayList<Integer>();
		trophyIdsAng.add(46);
		trophyIdsAng.add(47);
		trophyIdsAng.add(48);
		trophyIdsAng.add(49);
		subjectProgressTrophies.put("ang", trophyIdsAng);
		List<Integer> trophyIdsSes = new ArrayList<Integer>();
		trophyIdsSes.add(50);
		trophyIdsSes.add(51);
		trophyIdsSes.add(52);
		trophyIdsSes.add(53);
		subjectProgressTrophies.put("ses", trophyIdsSes);
		List<Integer> trophyIdsPch = new ArrayList<Integer>();
		trophyIdsPch.add(54);
		trophyIdsPch.add(55);
		trophyIdsPch.add(56);
		trophyIdsPch.add(57);
		subjectProgressTrophies.put("pch", trophyIdsPch);
		List<Integer> trophyIdsSvt = new ArrayList<Integer>();
		trophyIdsSvt.add(58);
		trophyIdsSvt.add(59);
		trophyIdsSvt.add(60);
		trophyIdsSvt.add(61);
		subjectProgressTrophies.put("svt", trophyIdsSvt);
		List<Integer> trophyIdsEdc = new ArrayList<Integer>();
		trophyIdsEdc.add(62);
		trophyIdsEdc.add(63);
		trophyIdsEdc.add(64);
		trophyIdsEdc.add(65);
		subjectProgressTrophies.put("edc", trophyIdsEdc);
	}
	
	public static TrophiesDialogs getInstance(){
		if(uniqueInstance == null)
			uniqueInstance = new TrophiesDialogs();
		
		return uniqueInstance;
	}
	
	/**
	 * subjectId must be one of the ten keys filled in by the constructor. For example, progress 60
	 * for "his" falls in the 50 band, index 1, so trophy 31 is requested.
	 */
	public void checkSubjectUnlock(Context context, String subjectId){
		int subjectProgress = AllProgress.getInstance().getProgressForSubject(context.getApplicationContext(), subjectId);
		if(subjectProgress >= PROGRESS_STEP_25 && subjectProgress < PROGRESS_STEP_50)
			showUnlock(context, subjectProgressTrophies.get(subjectId).get(0));
		else if(subjectProgress >= PROGRESS_STEP_50 && subjectProgress < PROGRESS_STEP_75)
			showUnlock(context, subjectProgressTrophies.get(subjectId).get(1));
		else if(subjectProgress >= PROGRESS_STEP_75 && subjectProgress < PROGRESS_STEP_100)
			showUnlock(context, subjectProgressTrophies.get(subjectId).get(2));
		else if(subjectProgress == PROGRESS_STEP_100)
			showUnlock(context, subjectProgressTrophies.get(subjectId).get(3));
	}
	
	/**
	 * Loads the trophy by id and closes the database before the queue logic runs, since that logic
	 * may open its own TrophiesTools.
	 */
	public void showUnlock(Context context, int id){
		TrophiesTools trophiesTools = new TrophiesTools(context);
		Trophy trophy = trophiesTools.loadTrophyById(id);
		trophiesTools.closeDatabase();
		showUnlock(context, trophy);
	}
	
	public void showUnlock(Context context, Trophy newTrophy){
		// Already unlocked or already queued trophies are ignored, so calling this again in the
		// same band shows nothing.
		if(!newTrophy.isUnlocked()){			
			for(Trophy queuedTrophy : trophiesQueue)
				if(queuedTrophy.getId() == newTrophy.getId())
					return;
			
			Log.v(LOG_TAG, "Add trophy " + newTrophy.getId() + " to the trophies stack.");
			trophiesQueue.add(newTrophy);
			
			// Starts the chain only when no dialog is active; otherwise the running chain will
			// pick up this trophy when the current dialog closes.
			if(!isStarted){
				Log.v(LOG_TAG, "Launch of trophies' unlock.");
				unlockTrophyWithShow(context);
			}
		}
	}
	
	/**
	 * Both the initial start and closeDialog call this, each time with a queue that is not empty,
	 * so get(0) has an element to take.
	 */
	private void unlockTrophyWithShow(final Context context){
		isStarted = true;
		final Trophy trophy = trophiesQueue.get(0);
		trophiesQueue.remove(0);
		
		Log.v(LOG_TAG, "Unlock of trophy " + trophy.getId());

		dialog = new Dialog(context);
		// The dialog field is replaced whenever the next trophy is shown, so this local copy lets
		// the delayed close check that the timer still belongs to the dialog that is on screen.
		final Dialog shownDialog = dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.trophy_dialog);
		dialog.setCancelable(false);

		TextView trophyName = (TextView)dialog.findViewById(R.id.trophy_name);
		trophyName.setText(trophy.getName());

		ImageView trophyPicto = (ImageView)dialog.findViewById(R.id.trophy_picto);
		trophyPicto.setImageResource(context.getResources().getIdentifier(
											trophy.getPictoPrefix(),
												   "drawable",
												   context.getPackageName()));
		
		
		
		TextView trophyDescription = (TextView)dialog.findViewById(R.id.trophy_description);
		trophyDescription.setText(trophy.getDescription());

		TextView trophyCondition = (TextView)dialog.findViewById(R.id.trophy_condition);
		trophyCondition.setText(trophy.getCondition());

		LinearLayout popuplayout = (LinearLayout)dialog.findViewById(R.id.trophy_popup);
		popuplayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog(context);
			}
		});

		// The trophy is marked unlocked only after its dialog is shown, so the percentage read
		// below already counts it.
		dialog.show();

		trophy.setUnlocked(true);
		trophy.setUnlockDate(new Date());
		TrophiesTools trophiesTools = new TrophiesTools(context);
		trophiesTools.unlockTrophy(trophy.getId());
		int trophiesProgress = trophiesTools.getUnlockedTrophyProgress();
		trophiesTools.closeDatabase();
		
		// Check if the overall trophies progress unlocks one of the progress trophies.
		if(trophiesProgress >= PROGRESS_STEP_25 && trophiesProgress < PROGRESS_STEP_50)
			showUnlock(context, 22);
		else if(trophiesProgress >= PROGRESS_STEP_50 && trophiesProgress < PROGRESS_STEP_75)
			showUnlock(context, 23);
		else if(trophiesProgress >= PROGRESS_STEP_75 && trophiesProgress < PROGRESS_STEP_100)
			showUnlock(context, 24);
		else if(trophiesProgress == PROGRESS_STEP_100)
			showUnlock(context, 25);

		// The Handler is bound to the calling thread's Looper, so the delayed close runs on that
		// same thread.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Only close if this dialog was not already closed by a click
				if(dialog == shownDialog && shownDialog.isShowing())
					closeDialog(context);
			}
		}, Constants.TROPHY_POPUP_DURATION);
	}
	
	/**
	 * A tap and the timer both lead here. It cancels the current dialog, then either shows the
	 * next queued trophy or ends the chain so that a later showUnlock can start a new one.
	 */
	private void closeDialog(Context context){
		dialog.cancel();
		
		if(trophiesQueue.size() > 0)
			unlockTrophyWithShow(context);
		else{
			isStarted = false;
			Log.v(LOG_TAG, "End of unlock task.");
		}
	}
	
	/**
	 * Static and separate from the queue, so it can open while an unlock dialog is showing, and it
	 * never changes the trophy's state.
	 */
	public static void showTrophyDetails(Context context, Trophy trophy){
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.trophy_dialog);
		dialog.setCancelable(false);
		
		TextView trophyName = (TextView)dialog.findViewById(R.id.trophy_name);
		trophyName.setText(trophy.getName());
		
		ImageView trophyPicto = (ImageView)dialog.findViewById(R.id.trophy_picto);
		TextView trophyDescription = (TextView)dialog.findViewById(R.id.trophy_description);
		TextView trophyCondition = (TextView)dialog.findViewById(R.id.trophy_condition);
		
		// An unlocked trophy shows its normal picture and its unlock date in upright text. A
		// locked one shows the drawable named by the picture prefix with "_grey" appended, in
		// italic text, with a white condition.
		if(trophy.isUnlocked()){
			trophyPicto.setImageResource(context.getResources().getIdentifier(
					trophy.getPictoPrefix(),
					"drawable",
					context.getPackageName()));
			trophyDescription.setTypeface(trophyDescription.getTypeface(), Typeface.NORMAL);
			trophyDescription.setText(context.getString(R.string.unlock_label, trophy.getFormattedUnlockDate()));
			trophyCondition.setTextColor(context.getResources().getColor(R.color.trophyConditionColor));
		}
		else{
			trophyPicto.setImageResource(context.getResources().getIdentifier(
					trophy.getPictoPrefix() + "_grey",
					"drawable",
					context.getPackageName()));
			trophyDescription.setTypeface(trophyDescription.getTypeface(), Typeface.ITALIC);
			trophyDescription.setText(R.string.lock_label);
			trophyCondition.setTextColor(context.getResources().getColor(R.color.white));
		}
		
		trophyCondition.setText(trophy.getCondition());
		
		LinearLayout popuplayout = (LinearLayout)dialog.findViewById(R.id.trophy_popup);
		popuplayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();

		// This timer cancels the dialog even if a tap has already closed it.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.cancel();
			}
		}, Constants.TROPHY_POPUP_DURATION);
	}
}
