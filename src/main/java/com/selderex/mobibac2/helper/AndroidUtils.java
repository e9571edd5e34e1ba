/*
 * Brings together three groups of code. An instance wraps DatabaseHelper and keeps at most one
 * asset-copied database open. Static launchers build the argument bundles and swap fragments into
 * the bar or center containers. Static helpers cover the network, streams, bitmaps, the keyboard,
 * list height, durations, sort keys, stars and marks. Every launcher goes through
 * replaceCenterFragment or replaceFragment, which apply an enter and exit pair, and contentArgs
 * and treeArgs supply the keys that related screens share. Database use runs open, then
 * getDbHelper, then closeDatabase, and any new open closes the previous database first.
 */
package com.selderex.mobibac2.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selderex.mobibac2.BottomBarFragment;
import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.ImctreeFragment;
import com.selderex.mobibac2.MainFragment;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.TopBarFragment;
import com.selderex.mobibac2.audio.SoundsFragment;
import com.selderex.mobibac2.calendar.CalendarFragment;
import com.selderex.mobibac2.data.UsersTest;
import com.selderex.mobibac2.imcdoc.ImcdocFragment;
import com.selderex.mobibac2.lexicon.LexiconFragment;
import com.selderex.mobibac2.model.SimulatorTest;
import com.selderex.mobibac2.model.Subject;
import com.selderex.mobibac2.settings.OptinsFragment;
import com.selderex.mobibac2.settings.SettingsFragment;
import com.selderex.mobibac2.simulator.SimulatorBilanFragment;
import com.selderex.mobibac2.simulator.SimulatorChoiceFragment;
import com.selderex.mobibac2.simulator.SimulatorChoiceSelectFragment;
import com.selderex.mobibac2.simulator.SimulatorMarksFragment;
import com.selderex.mobibac2.simulator.SimulatorOptionsMarksFragment;
import com.selderex.mobibac2.simulator.SimulatorTestSelectFragment;
import com.selderex.mobibac2.test.ImcdocTestFragment;
import com.selderex.mobibac2.test.TestBilanFragment;
import com.selderex.mobibac2.test.TestListFragment;
import com.selderex.mobibac2.training.TrainingBilanFragment;
import com.selderex.mobibac2.training.TrainingChoiceFragment;
import com.selderex.mobibac2.training.TrainingChoiceSelectFragment;
import com.selderex.mobibac2.training.TrainingItemFragment;
import com.selderex.mobibac2.trophy.TrophiesFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Screen navigation and shared utilities.
 * <p>
 * Every launcher creates its fragment, gives it a bundle with exactly the keys the fragment reads,
 * and replaces it into its container with an asynchronous commitAllowingStateLoss: the containers
 * may not be attached yet when MainActivity calls, and a call may come from the WebView's
 * JavaScript thread (the support FragmentManager queues the transaction and posts it to the
 * activity's handler). Nothing goes on the back stack: each screen's onBackPressed launches its
 * parent again, and the back flag only chooses the transition.
 * <p>
 * An instance wraps one DatabaseHelper and the database it opened.
 */
public class AndroidUtils {

	/**
	 * Gates MainActivity.onBackPressed. A launcher whose target fragment sets it back to true in its
	 * onCreateView clears it before committing, so a second back press cannot reach the old fragment
	 * while the transaction is pending. Launchers whose target never sets it leave it true.
	 */
	public static volatile boolean BACK_ENABLED = false;

	/** Number of stars shown by the score rating bars. */
	private static final int NB_STARS = 5;

	/** Transitions as {enter, exit} animations: none, back (slide to the right), settings (fade). */
	private static final int[] NO_ANIMATION = { 0, 0 };
	/**
	 * Each pair is read as [0] enter and [1] exit by replaceFragment. The arrays are shared
	 * statics, so changing an element would change every transition that uses it.
	 */
	private static final int[] BACK_ANIMATION = { android.R.anim.slide_in_left, android.R.anim.slide_out_right };
	private static final int[] SETTINGS_ANIMATION = { android.R.anim.fade_in, android.R.anim.fade_out };

	/**
	 * Replaced on every open; createHelper closes the previous one first.
	 */
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;

	public AndroidUtils() {

	}

	// ***********************************************************************************************************************************
	// DATABASE METHODS
	// ***********************************************************************************************************************************

	/**
	 * Opens a database for reading, copied from assets/databases on first use and upgraded through
	 * the helper when its version is older than the given one.
	 */
	public SQLiteDatabase openDatabase(String dbName, Context context, int version) {
		// createHelper closes whatever this instance had open, so reopening with another name
		// switches databases.
		createHelper(dbName, context, version);
		database = dbHelper.getReadableDatabase();
		return database;
	}

	/**
	 * Opens a database for writing, copied from assets/databases on first use and upgraded through
	 * the helper when its version is older than the given one.
	 */
	public SQLiteDatabase openWritableDatabase(String dbName, Context context, int version) {
		createHelper(dbName, context, version);
		database = dbHelper.getWritableDatabase();
		return database;
	}

	/**
	 * @return the helper of the last opened database, null before any open
	 */
	public DatabaseHelper getDbHelper() {
		return dbHelper;
	}

	/**
	 * Closes the opened database and its helper. Does nothing if nothing is open.
	 */
	public void closeDatabase() {
		if (database != null) {
			database.close();
			// Nulled so a second close does nothing. dbHelper is closed but kept, so getDbHelper
			// still returns the last helper afterwards.
			database = null;
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	private void createHelper(String dbName, Context context, int version) {
		// Without this the old helper and its database would stay open with no reference left to
		// close them.
		closeDatabase();
		dbHelper = new DatabaseHelper(context, dbName, version);
		try {
			// The copy from assets can fail with an IOException, which is rethrown unchecked, so
			// an open on a failed copy throws a RuntimeException.
			dbHelper.createDataBase();
		} catch (IOException e) {
			throw new RuntimeException("Cannot create database " + dbName, e);
		}
	}

	// ***********************************************************************************************************************************
	// NAVIGATION METHODS
	// ***********************************************************************************************************************************

	/**
	 * Puts the top bar into the given container.
	 */
	public static void launchTopBarFragment(FragmentManager fragmentManager, int containerId) {
		// The bars never touch BACK_ENABLED and never animate.
		replaceFragment(fragmentManager, containerId, new TopBarFragment(), NO_ANIMATION);
	}

	/**
	 * Puts the bottom bar into the given container.
	 */
	public static void launchBottomBarFragment(FragmentManager fragmentManager, int containerId) {
		replaceFragment(fragmentManager, containerId, new BottomBarFragment(), NO_ANIMATION);
	}

	/**
	 * Shows the home screen. Without animate there is no transition; settingsTransition fades
	 * when leaving the settings screen.
	 */
	public static void launchMainFragment(FragmentManager fragmentManager, boolean isBack, boolean animate,
			boolean settingsTransition) {
		// For example, animate with isBack and no settingsTransition gives the slide. Without
		// animate both other flags are ignored.
		int[] animation = NO_ANIMATION;
		if (animate) {
			animation = settingsTransition ? SETTINGS_ANIMATION : transition(isBack);
		}
		BACK_ENABLED = false;
		replaceCenterFragment(fragmentManager, new MainFragment(), animation);
	}

	/**
	 * Shows the settings screen, with a fade when settingsTransition is set.
	 */
	public static void launchSettingsFragment(FragmentManager fragmentManager, boolean isBack, boolean settingsTransition) {
		BACK_ENABLED = false;
		replaceCenterFragment(fragmentManager, new SettingsFragment(),
				settingsTransition ? SETTINGS_ANIMATION : transition(isBack));
	}

	/**
	 * Shows the opt-ins screen. autoLaunch tells it was opened at startup rather than from settings.
	 */
	public static void launchOptinsFragment(FragmentManager fragmentManager, boolean autoLaunch, boolean animate) {
		OptinsFragment fragment = new OptinsFragment();
		Bundle args = new Bundle();
		// This key is the only argument OptinsFragment gets.
		args.putBoolean("autoLaunch", autoLaunch);
		fragment.setArguments(args);
		BACK_ENABLED = false;
		// Here animate picks the fade; no isBack exists, so this screen never slides.
		replaceCenterFragment(fragmentManager, fragment, animate ? SETTINGS_ANIMATION : NO_ANIMATION);
	}

	public static void launchCalendarFragment(FragmentManager fragmentManager, boolean isBack) {
		BACK_ENABLED = false;
		replaceCenterFragment(fragmentManager, new CalendarFragment(), transition(isBack));
	}

	public static void launchTrophiesFragment(FragmentManager fragmentManager, boolean isBack) {
		BACK_ENABLED = false;
		replaceCenterFragment(fragmentManager, new TrophiesFragment(), transition(isBack));
	}

	/**
	 * Shows a content tree. isHealth is derived from the subject id (the coaching subject).
	 */
	public static void launchImctreeFragmentTransaction(FragmentManager fragmentManager, boolean isBack, String subjectId,
			String subjectDb, int contentIdx, String suffixe) {
		ImctreeFragment fragment = new ImctreeFragment();
		Bundle args = contentArgs(subjectId, contentIdx, suffixe);
		// Calling equals on the constant makes a null subjectId give false instead of throwing.
		args.putBoolean("isHealth", Constants.HEALTH_SUBJECT_ID.equals(subjectId));
		args.putString("subjectDb", subjectDb);
		fragment.setArguments(args);
		// Set to true rather than cleared, so MainActivity.onBackPressed is open as soon as this
		// returns, while the transaction is still pending.
		BACK_ENABLED = true;
		replaceCenterFragment(fragmentManager, fragment, transition(isBack));
	}

	public static void launchSoundsFragmentTransaction(FragmentManager fragmentManager, boolean isBack, String subjectId,
			int contentIdx, String suffixe) {
		SoundsFragment fragment = new SoundsFragment();
		// The sound screen needs only the shared content keys, with no database prefix.
		fragment.setArguments(contentArgs(subjectId, contentIdx, suffixe));
		BACK_ENABLED = true;
		replaceCenterFragment(fragmentManager, fragment, transition(isBack));
	}

	public static void launchLexiconFragment(FragmentManager fragmentManager, boolean isBack, String subjectId,
			String subjectDb, int contentIdx, String suffixe) {
		LexiconFragment fragment = new LexiconFragment();
		Bundle args = contentArgs(subjectId, contentIdx, suffixe);
		args.putString("subjectDb", subjectDb);
		fragment.setArguments(args);
		BACK_ENABLED = true;
		replaceCenterFragment(fragmentManager, fragment, transition(isBack));
	}

	public static void launchTestListFragmentTransaction(FragmentManager fragmentManager, boolean isBack, String subjectId,
			String subjectDb, int contentIdx, String suffixe) {
		TestListFragment fragment = new TestListFragment();
		Bundle args = contentArgs(subjectId, contentIdx, suffixe);
		args.putString("subjectDb", subjectDb);
		fragment.setArguments(args);
		BACK_ENABLED = true;
		replaceCenterFragment(fragmentManager, fragment, transition(isBack));
	}

	/**
	 * Shows an imcdoc page with no previous lexicon link.
	 */
	public static void launchImcdocFragment(FragmentManager fragmentManager, boolean isBack, String imcdocId,
			boolean isHealth, boolean isLexicon, String subjectDb, String treeSubjectId, int treeContentIdx,
			String treeSuffixe) {
		// The key previousLexiconId is still written, holding null, so the fragment reads null
		// rather than a missing key.
		launchImcdocFragment(fragmentManager, isBack, imcdocId, isHealth, isLexicon, subjectDb, treeSubjectId,
				treeContentIdx, treeSuffixe, null);
	}

	/**
	 * Shows an imcdoc page. previousLexiconId is the lexicon page the user came from, or null.
	 */
	public static void launchImcdocFragment(FragmentManager fragmentManager, boolean isBack, String imcdocId,
			boolean isHealth, boolean isLexicon, String subjectDb, String treeSubjectId, int treeContentIdx,
			String treeSuffixe, String previousLexiconId) {
		ImcdocFragment fragment = new ImcdocFragment();
		// treeArgs keeps the tree the page was opened from, so the page can go back to it.
		Bundle args = treeArgs(imcdocId, subjectDb, treeSubjectId, treeContentIdx, treeSuffixe);
		args.putBoolean("isLexicon", isLexicon);
		args.putBoolean("isHealth", isHealth);
		args.putString("previousLexiconId", previousLexiconId);
		fragment.setArguments(args);
		BACK_ENABLED = false;
		replaceCenterFragment(fragmentManager, fragment, transition(isBack));
	}

	public static void launchImcdocTestFragment(FragmentManager fragmentManager, boolean isBack, String imcdocId,
			String imcdocTitle, String subjectDb, String treeSubjectId, int treeContentIdx, String treeSuffixe) {
		ImcdocTestFragment fragment = new ImcdocTestFragment();
		Bundle args = treeArgs(imcdocId, subjectDb, treeSubjectId, treeContentIdx, treeSuffixe);
		args.putString("imcdocTitle", imcdocTitle);
		fragment.setArguments(args);
		BACK_ENABLED = false;
		replaceCenterFragment(fragmentManager, fragment, transition(isBack));
	}

	/**
	 * Shows the score page of a test. scores and totals hold one entry per question.
	 */
	public static void launchBilanTestFragment(FragmentManager fragmentManager, boolean isBack, String imcdocId,
			String imcdocTitle, String subjectDb, int nbTests, ArrayList<Integer> scores, ArrayList<Integer> totals,
			String treeSubjectId, int treeContentIdx, String treeSuffixe) {
		TestBilanFragment fragment = new TestBilanFragment();
		Bundle args = treeArgs(imcdocId, subjectDb, treeSubjectId, treeContentIdx, treeSuffixe);
		args.putString("imcdocTitle", imcdocTitle);
		args.putInt("nbTests", nbTests);
		// Copies, so changes the caller makes to its lists later do not reach the arguments the
		// fragment reads. A null list throws NullPointerException here.
		args.putSerializable("scores", new ArrayList<Integer>(scores));
		args.putSerializable("totals", new ArrayList<Integer>(totals));
		fragment.setArguments(args);
		BACK_ENABLED = false;
		replaceCenterFragment(fragmentManager, fragment, transition(isBack));
	}

	public static void launchTrainingChoiceFragment(FragmentManager fragmentManager, boolean isBack) {
		BACK_ENABLED = false;
		replaceCenterFragment(fragmentManager, new TrainingChoiceFragment(), transition(isBack));
	}

	public static void launchTrainingChoiceSelectFragment(FragmentManager fragmentManager, int trainingChoiceId) {
		TrainingChoiceSelectFragment fragment = new TrainingChoiceSelectFragment();
		Bundle args = new Bundle();
		args.putInt("trainingChoiceId", trainingChoiceId);
		fragment.setArguments(args);
		BACK_ENABLED = true;
		// There is no isBack parameter, so this screen always appears with no transition.
		replaceCenterFragment(fragmentManager, fragment, NO_ANIMATION);
	}

	/**
	 * Starts a training session. duration counts 5-minute blocks, selectedPriority is the option index.
	 */
	public static void launchTrainingItemFragment(FragmentManager fragmentManager, Subject subject, int duration,
			int selectedPriority) {
		TrainingItemFragment fragment = new TrainingItemFragment();
		Bundle args = new Bundle();
		// subject must not be null; only its id and database prefix travel in the bundle.
		args.putString("subjectId", subject.getId());
		args.putString("subjectDb", subject.getDbPrefix());
		args.putInt("duration", duration);
		args.putInt("selectedPriority", selectedPriority);
		fragment.setArguments(args);
		BACK_ENABLED = false;
		replaceCenterFragment(fragmentManager, fragment, NO_ANIMATION);
	}

	/**
	 * Shows the summary of a training session. realDuration is in seconds.
	 */
	public static void launchTrainingBilanFragment(FragmentManager fragmentManager, String subjectId, int duration,
			int selectedPriority, long realDuration, int nbPages, int nbSounds, int nbLexicons, int nbTests,
			ArrayList<Integer> scores, ArrayList<Integer> totals) {
		TrainingBilanFragment fragment = new TrainingBilanFragment();
		Bundle args = new Bundle();
		args.putString("subjectId", subjectId);
		args.putInt("duration", duration);
		args.putInt("selectedPriority", selectedPriority);
		// Stored as a long, so it must be read back with getLong.
		args.putLong("realDuration", realDuration);
		args.putInt("nbPages", nbPages);
		args.putInt("nbSounds", nbSounds);
		args.putInt("nbLexicons", nbLexicons);
		args.putInt("nbTests", nbTests);
		args.putSerializable("scores", new ArrayList<Integer>(scores));
		args.putSerializable("totals", new ArrayList<Integer>(totals));
		fragment.setArguments(args);
		BACK_ENABLED = false;
		replaceCenterFragment(fragmentManager, fragment, NO_ANIMATION);
	}

	public static void launchSimulatorChoiceFragment(FragmentManager fragmentManager, boolean isBack) {
		BACK_ENABLED = false;
		replaceCenterFragment(fragmentManager, new SimulatorChoiceFragment(), transition(isBack));
	}

	/**
	 * Shows the list of choices (serie or specialty) of the simulator settings.
	 */
	public static void launchSimulatorChoiceSelectFragment(FragmentManager fragmentManager, int simulatorChoiceIndex,
			String simulatorChoiceTitle, LinkedHashMap<Integer, String> choices) {
		SimulatorChoiceSelectFragment fragment = new SimulatorChoiceSelectFragment();
		Bundle args = new Bundle();
		args.putInt("simulatorChoiceIndex", simulatorChoiceIndex);
		args.putString("simulatorChoiceTitle", simulatorChoiceTitle);
		// The copy keeps the choices' insertion order at the time of the call and separates the
		// arguments from the caller's map.
		args.putSerializable("choices", new LinkedHashMap<Integer, String>(choices));
		fragment.setArguments(args);
		BACK_ENABLED = false;
		replaceCenterFragment(fragmentManager, fragment, NO_ANIMATION);
	}

	public static void launchSimulatorMarksFragment(FragmentManager fragmentManager, int testIndex, boolean isBack) {
		SimulatorMarksFragment fragment = new SimulatorMarksFragment();
		Bundle args = new Bundle();
		args.putInt("testIndex", testIndex);
		fragment.setArguments(args);
		BACK_ENABLED = false;
		replaceCenterFragment(fragmentManager, fragment, transition(isBack));
	}

	public static void launchSimulatorOptionsMarksFragment(FragmentManager fragmentManager, int testIndex, boolean isBack) {
		SimulatorOptionsMarksFragment fragment = new SimulatorOptionsMarksFragment();
		Bundle args = new Bundle();
		args.putInt("testIndex", testIndex);
		fragment.setArguments(args);
		BACK_ENABLED = false;
		replaceCenterFragment(fragmentManager, fragment, transition(isBack));
	}

	/**
	 * Shows the tests to choose from for one row of the marks page. The fragment removes entries
	 * from choices, so it gets copies.
	 */
	public static void launchSimulatorTestSelectFragment(FragmentManager fragmentManager, int marksIndex, int choiceIndex,
			LinkedHashMap<Integer, SimulatorTest> choices, ArrayList<Integer> currentChosenTests) {
		SimulatorTestSelectFragment fragment = new SimulatorTestSelectFragment();
		Bundle args = new Bundle();
		args.putInt("marksIndex", marksIndex);
		args.putInt("choiceIndex", choiceIndex);
		args.putSerializable("choices", new LinkedHashMap<Integer, SimulatorTest>(choices));
		args.putSerializable("currentChosenTests", new ArrayList<Integer>(currentChosenTests));
		fragment.setArguments(args);
		BACK_ENABLED = false;
		replaceCenterFragment(fragmentManager, fragment, NO_ANIMATION);
	}

	public static void launchSimulatorBilanFragment(FragmentManager fragmentManager, boolean afterRattrapage, boolean isBack) {
		SimulatorBilanFragment fragment = new SimulatorBilanFragment();
		Bundle args = new Bundle();
		// The only argument the summary screen gets.
		args.putBoolean("afterRattrapage", afterRattrapage);
		fragment.setArguments(args);
		BACK_ENABLED = false;
		replaceCenterFragment(fragmentManager, fragment, transition(isBack));
	}

	/**
	 * Arguments of the screens of one subject content: the subject, the content index and its suffix.
	 */
	private static Bundle contentArgs(String subjectId, int contentIdx, String suffixe) {
		// The key names here must match what the target fragments read, for every launcher that
		// uses this bundle.
		Bundle args = new Bundle();
		args.putString("subjectId", subjectId);
		args.putInt("contentIdx", contentIdx);
		args.putString("suffixe", suffixe);
		return args;
	}

	/**
	 * Arguments of the screens of one imcdoc, with the tree they were opened from.
	 */
	private static Bundle treeArgs(String imcdocId, String subjectDb, String treeSubjectId, int treeContentIdx,
			String treeSuffixe) {
		Bundle args = new Bundle();
		args.putString("imcdocId", imcdocId);
		args.putString("subjectDb", subjectDb);
		args.putString("treeSubjectId", treeSubjectId);
		args.putInt("treeContentIdx", treeContentIdx);
		args.putString("treeSuffixe", treeSuffixe);
		return args;
	}

	private static int[] transition(boolean isBack) {
		// Only a back move slides; forward moves have no transition.
		return isBack ? BACK_ANIMATION : NO_ANIMATION;
	}

	private static void replaceCenterFragment(FragmentManager fragmentManager, Fragment fragment, int[] animation) {
		replaceFragment(fragmentManager, R.id.centerInnerLayout_id, fragment, animation);
	}

	/**
	 * Replaces the fragment of a container without back stack. The commit is asynchronous and may be
	 * called from any thread: the transaction runs later on the activity's main thread.
	 */
	private static void replaceFragment(FragmentManager fragmentManager, int containerId, Fragment fragment,
			int[] animation) {
		// setCustomAnimations applies to the operations added after it, so it must come before
		// replace. A pair of 0 gives no animation.
		fragmentManager.beginTransaction()
				.setCustomAnimations(animation[0], animation[1])
				.replace(containerId, fragment)
				.commitAllowingStateLoss();
	}

	// ***********************************************************************************************************************************
	// UTILITY METHODS
	// ***********************************************************************************************************************************

	/**
	 * @return true if there is an active connected network
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without the system service, the device counts as offline.
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Only a network that is actually connected counts, not one still connecting.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Reads a whole UTF-8 stream, line breaks included. The stream is left open.
	 */
	public static String convertStreamToString(InputStream inputStream) throws IOException {
		return convertStreamToString(inputStream, false);
	}

	/**
	 * Reads a whole UTF-8 stream, line breaks included, and closes it if closeStream is set.
	 */
	public static String convertStreamToString(InputStream inputStream, boolean closeStream) throws IOException {
		try {
			// The charset is fixed to UTF-8 whatever the device default is. The reader is not
			// closed, since closing it would also close the stream the caller may want to keep
			// open.
			Reader reader = new InputStreamReader(inputStream, "UTF-8");
			StringBuilder builder = new StringBuilder();
			char[] buffer = new char[4096];
			int length;
			while ((length = reader.read(buffer)) != -1) {
				builder.append(buffer, 0, length);
			}
			return builder.toString();
		} finally {
			// The finally block closes the stream even when reading throws.
			if (closeStream) {
				inputStream.close();
			}
		}
	}

	/**
	 * Decodes a drawable resource, subsampled by a power of 2 while it stays at least the requested
	 * size.
	 *
	 * @return the bitmap, or null if it cannot be decoded
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass only fills outWidth and outHeight, without allocating pixels, so the
			// sample size can be chosen before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resId, options);
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeResource(res, resId, options);
		} catch (Resources.NotFoundException e) {
			// A missing resource or a lack of memory gives null, so callers must handle a null
			// bitmap.
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Decodes the cached file of the given key (see FileCache), subsampled like
	 * decodeSampledBitmapFromResource.
	 *
	 * @return the bitmap, or null if the file is missing or cannot be decoded
	 */
	public static Bitmap decodeSampledBitmapFromCache(Context context, String key, int reqWidth, int reqHeight) {
		File file = FileCache.getFileForKey(context, key);
		if (file == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A file that cannot be decoded leaves the bounds negative, so the sample size stays 1
			// and the second decode returns null.
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Doubles the factor while half the image, divided by it, still covers the request. For a
	 * 2000x1500 image and a request of 400x300, the halves are 1000x750. The factor goes 1 to 2
	 * (1000 and 750 still fit), then 2 to 4 (500 and 375 still fit), then stops at 4 because 250
	 * is below 400. The result is a 500x375 bitmap, still at least the size asked for. A width or
	 * height of 0 or less keeps the factor at 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			int halfWidth = options.outWidth / 2;
			int halfHeight = options.outHeight / 2;
			while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Hides the soft keyboard of the activity, if shown.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		View view = activity.getCurrentFocus();
		if (view == null) {
			// With nothing focused, the decor view still supplies a valid window token.
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Shows the soft keyboard for the focused view. Calling it again while shown keeps it shown.
	 */
	public static void showSoftKeyboard(Activity activity) {
		// With nothing focused there is no view to attach the keyboard to, so nothing is done.
		if (activity == null || activity.getCurrentFocus() == null) {
			return;
		}
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Height in pixels of a list showing all its rows (headers and footers included), dividers and
	 * vertical padding, measured at the device width before the list is laid out.
	 */
	public static int getListFullHeight(ListView listView) {
		// The height starts from the vertical padding alone; an adapter-less list returns just
		// that.
		int height = listView.getPaddingTop() + listView.getPaddingBottom();
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return height;
		}
		// The device width is used because the list may not have a width yet, and the horizontal
		// padding is taken off below.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(Constants.getDeviceWidth(listView.getContext()),
				View.MeasureSpec.EXACTLY);
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			// A null convertView makes the adapter build every row again, so the cost grows with
			// the number of rows.
			View row = adapter.getView(i, null, listView);
			ViewGroup.LayoutParams params = row.getLayoutParams();
			if (params == null) {
				// Rows built without a parent may have no params; these defaults match how a list
				// would lay them out.
				params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				row.setLayoutParams(params);
			}
			// getChildMeasureSpec removes the list's horizontal padding; a MATCH_PARENT row gets
			// that exact width.
			int rowWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
					listView.getPaddingLeft() + listView.getPaddingRight(), params.width);
			// Only a positive fixed height is enforced. WRAP_CONTENT, MATCH_PARENT and 0 are
			// measured unconstrained, so the row takes its content height.
			int rowHeightSpec = params.height > 0
					? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
					: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			row.measure(rowWidthSpec, rowHeightSpec);
			height += row.getMeasuredHeight();
		}
		if (count > 1) {
			// Dividers lie only between rows: 3 rows with 2 px dividers add 4 px, and a single row
			// adds none.
			height += listView.getDividerHeight() * (count - 1);
		}
		return height;
	}

	/**
	 * Formats a duration in seconds the way the app writes it: m'ss" under ten minutes (125 gives
	 * 2'05"), whole minutes above (754 gives 12', 3725 gives 62').
	 */
	public static String formatDuration(int seconds) {
		int minutes = seconds / 60;
		if (minutes < 10) {
			// The fixed locale keeps Latin digits whatever the device language is. %02d pads the
			// seconds, so 65 gives 1'05".
			return String.format(Locale.FRANCE, "%01d'%02d\"", minutes, seconds % 60);
		}
		// Minutes are never below 10 here, so the padding has no effect, and 125 minutes gives
		// 125'.
		return String.format(Locale.FRANCE, "%02d'", minutes);
	}

	/**
	 * Sort key of a label: diacritics removed, lower case, trimmed. null gives "".
	 */
	public static String formatString(String string) {
		if (string == null) {
			return "";
		}
		// NFD splits each accented letter into its base letter and combining marks, and \p{M}
		// removes the marks, so "Élève" becomes "Eleve" and then "eleve".
		String normalized = Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return normalized.toLowerCase(Locale.FRENCH).trim();
	}

	/**
	 * Stars for a score out of Constants.MAX_SCORE, on NB_STARS stars (20 gives 5, 10 gives 2.5).
	 * The rating bar rounds it to its step.
	 */
	public static float retrieveStarForScore(int score) {
		// Scores are clamped: a negative score counts as 0, and one above MAX_SCORE counts as
		// MAX_SCORE.
		int boundedScore = Math.max(0, Math.min(score, Constants.MAX_SCORE));
		// The float cast comes before the division, so with MAX_SCORE 20, 13 gives 3.25 rather
		// than the 3 of integer division.
		return (float) boundedScore * NB_STARS / Constants.MAX_SCORE;
	}

	/**
	 * Mark of the stored answers of a test, on Constants.MAX_SCORE as the test score page computes
	 * it: the sum of points times MAX_SCORE over the sum of maxima.
	 *
	 * @return [mark, maximum mark], or [-1, -1] when the test has no stored answers
	 */
	public static List<Integer> retrieveMarkFromDb(Context context, String subjectId, String imcdocId) {
		// An empty result leaves both sums at 0, which leads to the [-1, -1] case.
		List<UsersTest> usersTests = DataMethods.getInstance(context).getUsersTestByImcdocId(subjectId, imcdocId);
		int points = 0;
		int maximum = 0;
		for (UsersTest usersTest : usersTests) {
			points += usersTest.getPoint();
			maximum += usersTest.getMaximum();
		}
		List<Integer> markInfos = new ArrayList<Integer>(2);
		// This guards the division. Rows whose maxima are all 0 also give [-1, -1], even if they
		// hold points.
		if (maximum > 0) {
			// Multiplying before dividing, then truncating: 7 points of 12 with MAX_SCORE 20 gives
			// 140 / 12 = 11.
			markInfos.add(points * Constants.MAX_SCORE / maximum);
			markInfos.add(Constants.MAX_SCORE);
		} else {
			markInfos.add(-1);
			markInfos.add(-1);
		}
		return markInfos;
	}
}
