/*
 * Reads and updates trophy rows in a SQLite table that is opened writable when the object is built
 * and released through closeDatabase. loadTrophies and loadTrophyById turn rows into Trophy
 * objects through cursorToTrophy, which relies on the column order both queries share.
 * getUnlockedTrophyProgress turns two counts into a percentage, and unlockTrophy and
 * resetUnlockedTrophy change the string flag and the unlock time.
 */
package com.selderex.mobibac2.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;

import com.selderex.mobibac2.R;
import com.selderex.mobibac2.model.Trophy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrophiesTools {

	private static final String TROPHIES_TABLE = "trophies";

	/**
	 * IsUnlocked holds these strings rather than integers, and every query and update compares
	 * against them.
	 */
	private static final String TRUE = "1";
	private static final String FALSE = "0";

	public static final int DATABASE_VERSION = 3;

	private AndroidUtils androidUtils;
	private Context context;
	private SQLiteDatabase db;

	public TrophiesTools(Context context) {
		this.context = context;
		this.androidUtils = new AndroidUtils();
		String dbName = getDatabaseName(this.context);
		// Opened once per instance; every query method below uses this handle until closeDatabase.
		this.db = androidUtils.openWritableDatabase(dbName, this.context, DATABASE_VERSION);
	}

	/**
	 * The file name follows the value of this string resource, with "_success.db" appended.
	 */
	public static String getDatabaseName(Context context) {
		return context.getString(R.string.plist_prefix) + "_success.db";
	}

	//Load trophies
	public List<Trophy> loadTrophies() {
		String table = TROPHIES_TABLE;
		String[] columns = new String[] {"Id", "Name", "Description", "Condition", "PictoPrefix", "IsUnlocked", "UnlockDate"};
		// Order is quoted with backticks because it is an SQL keyword.
		String orderBy = "`Order` ASC, `Id` ASC";

		Cursor cursor = db.query(table, columns, null, null, null, null, orderBy);

		List<Trophy> trophies = new ArrayList<Trophy>();
		while (cursor.moveToNext()) {
			Trophy trophy = cursorToTrophy(cursor);
			trophies.add(trophy);
		}

		cursor.close();
		return trophies;
	}

	//Load a trophy by id
	public Trophy loadTrophyById(int trophyId) {
		String table = TROPHIES_TABLE;
		String[] columns = new String[] {"Id", "Name", "Description", "Condition", "PictoPrefix", "IsUnlocked", "UnlockDate"};
		String where = "Id = ?";
		String[] whereArgs = new String[] {String.valueOf(trophyId)};

		Cursor cursor = db.query(table, columns, where, whereArgs, null, null, null);

		Trophy trophy = null;
		// An unknown id leaves the cursor past the last row, so null is returned.
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			trophy = cursorToTrophy(cursor);
		}

		cursor.close();
		return trophy;
	}

	//Progress of trophies unlocking
	public int getUnlockedTrophyProgress() {
		int progress = 0;
		String query = "SELECT COUNT(Id) FROM trophies WHERE IsUnlocked = ?";
		String[] selectionArgs = {TRUE};

		Cursor cursor = db.rawQuery(query, selectionArgs);

		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			progress = cursor.getInt(0);
		}
		cursor.close();

		query = "SELECT COUNT(Id) FROM trophies";

		cursor = db.rawQuery(query, null);
		int total = 0;
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			// Divides by one less than the row count: with 21 rows of which 5 are unlocked,
			// progress is 5 * 100 / 20 = 25 in integer division. With one row the divisor is 0 and
			// the raw unlocked count is returned; with no rows the divisor is -1 and the result is
			// 0.
			total = cursor.getInt(0) - 1;
		}
		cursor.close();

		if(total!=0){
			progress = progress * 100 / total;
		}
		return progress;
	}

	//Change trophies state
	public int unlockTrophy(int trophyId) {
		ContentValues values = new ContentValues();
		values.put("IsUnlocked", TRUE);
		
		long nowMillis =  System.currentTimeMillis();
		// Stored as epoch milliseconds, which cursorToTrophy reads back with getLong.
		values.put("UnlockDate", nowMillis);

		String where = "Id = ?";
		String[] whereArgs = new String[] { String.valueOf(trophyId) };
		// Returns the number of rows changed, which is 0 when no trophy has that id.
		return db.update(TROPHIES_TABLE, values, where, whereArgs);
	}
	
	/**
	 * Only rows that are currently unlocked are touched, and the return value counts them.
	 */
	public int resetUnlockedTrophy() {
		ContentValues values = new ContentValues();
		values.put("IsUnlocked", FALSE);
		values.putNull("UnlockDate");

		String where = "IsUnlocked = ?";
		String[] whereArgs = new String[] { TRUE };
		return db.update(TROPHIES_TABLE, values, where, whereArgs);
	}

	//Tools
	private Trophy cursorToTrophy(Cursor cursor) {
		Trophy trophy = new Trophy();
		// Indexes 0 to 6 follow the columns array in both load methods, so the two must change
		// together.
		trophy.setId(cursor.getInt(0));
		// Html.fromHtml turns stored markup and entities into plain text.
		trophy.setName(Html.fromHtml(cursor.getString(1)).toString());
		trophy.setDescription(Html.fromHtml(cursor.getString(2)).toString());
		trophy.setCondition(Html.fromHtml(cursor.getString(3)).toString());
		trophy.setPictoPrefix(cursor.getString(4));
		trophy.setUnlocked(cursor.getString(5).equals(TRUE));
		// If reading the date column throws, the trophy gets a null unlock date instead of failing
		// the whole load.
		try {
            long unlockDate = cursor.getLong(6);

			trophy.setUnlockDate(new Date(unlockDate));
		} catch (Exception e) {
			trophy.setUnlockDate(null);
		}
		return trophy;
	}

	public void closeDatabase() {
		this.androidUtils.closeDatabase();
	}

}
