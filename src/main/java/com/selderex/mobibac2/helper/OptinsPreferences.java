/*
 * Keeps one shared in-memory copy of the opt-in prompt state and stores it in a private
 * SharedPreferences file. That state is whether to show the prompt on start, when it last showed,
 * an email with the time it was set, and whether it was sent to a server. Callers fetch the
 * singleton and call loadSettingsFromPreferences so isLoaded turns true. They then read or change
 * fields through the accessors and write back everything, or one field through the narrower save
 * methods. The prompt is due again DAYS_BEFORE_NEXT_SHOW days after lastShowDay.
 */
package com.selderex.mobibac2.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class OptinsPreferences {

	private static final String OPTINS_PREFERENCES = "mobiBacOptins";
	/**
	 * Gap in calendar days between two showings; it is also used to back-date a first load so the
	 * prompt is due at once.
	 */
	private static final int DAYS_BEFORE_NEXT_SHOW = 30;

	private boolean showOnStart;
	private Date lastShowDay;
	private String email;
	private long emailSetTime;
	private boolean sentToServer;

	private boolean isLoaded;

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static OptinsPreferences uniqueInstance;

	private OptinsPreferences() {
		this.showOnStart = true;
		// These defaults apply until loadSettingsFromPreferences runs; isLoaded stays false so
		// callers can tell.
		this.lastShowDay = GlobalPreferences.getCurrentDay();
		this.email = null;
		this.emailSetTime = 0;
		this.sentToServer = false;

		this.isLoaded = false;
	}

	public static OptinsPreferences getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new OptinsPreferences();
		}
		return uniqueInstance;
	}

	public void loadSettingsFromPreferences(Context context) {
		SharedPreferences optinsPreferences = context.getSharedPreferences(OPTINS_PREFERENCES, Context.MODE_PRIVATE);
		this.showOnStart = optinsPreferences.getBoolean("showOnStart", true);

		// 0 is the getLong fallback, so it marks a key that was never stored.
		long lastShowLong = optinsPreferences.getLong("lastShowDay", 0);
		if (lastShowLong == 0) {
			// With nothing stored, lastShowDay is set DAYS_BEFORE_NEXT_SHOW days back so
			// getNextShowDay gives today: for current day D, lastShowDay is D minus 30 and the
			// next show is D.
			this.lastShowDay = getDateFromDateWithDays(GlobalPreferences.getCurrentDay(), -DAYS_BEFORE_NEXT_SHOW);
		} else {
			this.lastShowDay = new Date(lastShowLong);
		}

		this.email = optinsPreferences.getString("email", null);

		this.emailSetTime = optinsPreferences.getLong("emailSetTime", 0);

		this.sentToServer = optinsPreferences.getBoolean("sentToServer", false);
		this.isLoaded = true;
	}

	public void saveSettingsInPreferences(Context context) {
		SharedPreferences optinsPreferences = context.getSharedPreferences(OPTINS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = optinsPreferences.edit();
		editor.putBoolean("showOnStart", showOnStart);
		// lastShowDay must be non-null here because getTime is called on it; the same holds in
		// saveLastShowDayInPreferences.
		editor.putLong("lastShowDay", lastShowDay.getTime());
		editor.putString("email", email);
		editor.putLong("emailSetTime", emailSetTime);
		editor.putBoolean("sentToServer", sentToServer);
		// commit writes synchronously, so the file is up to date when this method returns.
		editor.commit();
	}

	/**
	 * Writes only showOnStart and leaves the other stored keys untouched; the two methods below do
	 * the same for their own single key.
	 */
	public void saveRemindStateInPreferences(Context context) {
		SharedPreferences optinsPreferences = context.getSharedPreferences(OPTINS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = optinsPreferences.edit();
		editor.putBoolean("showOnStart", showOnStart);
		editor.commit();
	}

	public void saveLastShowDayInPreferences(Context context) {
		SharedPreferences optinsPreferences = context.getSharedPreferences(OPTINS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = optinsPreferences.edit();
		editor.putLong("lastShowDay", lastShowDay.getTime());
		editor.commit();
	}

	public void saveSentToServerInPreferences(Context context) {
		SharedPreferences optinsPreferences = context.getSharedPreferences(OPTINS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = optinsPreferences.edit();
		editor.putBoolean("sentToServer", sentToServer);
		editor.commit();
	}

	/**
	 * Shifts refDate by whole calendar days in the default time zone and keeps the time of day;
	 * negative values go back across year ends, e.g. 10 January minus 30 days gives 11 December of
	 * the year before.
	 */
	public static Date getDateFromDateWithDays(Date refDate, int modifDays) {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeInMillis(refDate.getTime());

		calendar.add(Calendar.DAY_OF_YEAR, modifDays);

		return calendar.getTime();
	}

	// Variable accessors
	public boolean showOnStart() {
		return showOnStart;
	}

	public void setShowOnStart(boolean showOnStart) {
		this.showOnStart = showOnStart;
	}

	public Date getLastShowDay() {
		return lastShowDay;
	}

	public void setLastShowDay(Date lastShowDay) {
		this.lastShowDay = lastShowDay;
	}

	/**
	 * Recomputed on each call from lastShowDay, so changing lastShowDay moves it too.
	 */
	public Date getNextShowDay() {
		return getDateFromDateWithDays(lastShowDay, DAYS_BEFORE_NEXT_SHOW);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public long getEmailSetTime() {
		return emailSetTime;
	}

	public void setEmailSetTime(long emailSetTime) {
		this.emailSetTime = emailSetTime;
	}

	public boolean sentToServer() {
		return sentToServer;
	}

	public void setSentToServer(boolean sentToServer) {
		this.sentToServer = sentToServer;
	}

	public boolean isLoaded() {
		return isLoaded;
	}
}
