/*
 * Holds one process-wide set of launch counters: last run version code, total launches, day of the
 * last launch and launches on that day. They are mirrored in a private SharedPreferences file.
 * Callers get the shared object with getInstance, fill it with loadSettingsFromPreferences, change
 * it through the setters and persist it with saveSettingsInPreferences. Nothing is written before
 * that save.
 */
package com.selderex.mobibac2.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class GlobalPreferences {

	private static GlobalPreferences uniqueInstance = null;

	private static final String GLOBAL_PREFERENCES = "mobiBacGlobal";

	private int lastVersionCode = 0; // dernier code de version executee

	private int appLaunch = 0; // nombre de lancements

	/**
	 * Today at local midnight until a load replaces it.
	 */
	private Date lastLaunchDay = getCurrentDay();

	private int nbLaunchByDay = 0;

	/**
	 * Becomes true once a load has run, including the reload inside clearSettings.
	 */
	private boolean isLoaded = false;

	public static GlobalPreferences getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new GlobalPreferences();
		}
		return uniqueInstance;
	}

	private GlobalPreferences() {

	}

	public void loadSettingsFromPreferences(Context ctx) {
		SharedPreferences globalPreferences = ctx.getSharedPreferences(GLOBAL_PREFERENCES, Context.MODE_PRIVATE);
		// Si la cle n'existe pas, on met la valeur par defaut 0
		lastVersionCode = globalPreferences.getInt("lastVersionCode", 0);
		appLaunch = globalPreferences.getInt("appLaunch", 0);
		// Zero means the key was never stored, so today is used instead of the epoch.
		long lastLaunchMsec = globalPreferences.getLong("lastLaunchDay", 0);
		if (lastLaunchMsec == 0) {
			lastLaunchDay = getCurrentDay();
		} else {
			lastLaunchDay = new Date(lastLaunchMsec);
		}
		nbLaunchByDay = globalPreferences.getInt("nbLaunchByDay", 0);

		isLoaded = true;
	}

	public void saveSettingsInPreferences(Context ctx) {
		SharedPreferences globalPreferences = ctx.getSharedPreferences(GLOBAL_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor = globalPreferences.edit();
		settingsEditor.putInt("lastVersionCode", lastVersionCode);
		settingsEditor.putInt("appLaunch", appLaunch);
		settingsEditor.putLong("lastLaunchDay", lastLaunchDay.getTime());
		settingsEditor.putInt("nbLaunchByDay", nbLaunchByDay);
		// commit writes synchronously before returning.
		settingsEditor.commit();
	}

	/**
	 * Zeroes the launch counts, sets the last-launch day to today, and also writes 0 under
	 * nbMaxScoredTests. lastVersionCode is not written, so it survives a clear.
	 */
	private void clearSettingsInPreferences(Context ctx) {
		SharedPreferences globalPreferences = ctx.getSharedPreferences(GLOBAL_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor = globalPreferences.edit();
		settingsEditor.putInt("appLaunch", 0);
		settingsEditor.putLong("lastLaunchDay", getCurrentDay().getTime());
		settingsEditor.putInt("nbLaunchByDay", 0);
		settingsEditor.putInt("nbMaxScoredTests", 0);
		settingsEditor.commit();
	}

	public void clearSettings(Context ctx) {
		clearSettingsInPreferences(ctx);
		// The reload keeps the in-memory fields in step with what was just written.
		loadSettingsFromPreferences(ctx);
	}

	/**
	 * Truncates now to 00:00:00.000 in the default time zone, so a call at 14:35:12 returns
	 * midnight of that day, and two calls on one day give equal dates.
	 */
	public static Date getCurrentDay() {
		Calendar today = GregorianCalendar.getInstance();
		today.setTimeInMillis(System.currentTimeMillis());
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today.getTime();
	}

	public int getLastVersionCode() {
		return lastVersionCode;
	}

	public void setLastVersionCode(int newLastRunVersionCode) {
		this.lastVersionCode = newLastRunVersionCode;
	}

	public int getAppLaunch() {
		return appLaunch;
	}

	public void setAppLaunch(int newAppLaunch) {
		this.appLaunch = newAppLaunch;
	}

	public Date getLastLaunchDay() {
		return lastLaunchDay;
	}

	public void setLastLaunchDay(Date newLastLaunchDay) {
		this.lastLaunchDay = newLastLaunchDay;
	}

	public int getNbLaunchByDay() {
		return nbLaunchByDay;
	}

	public void setNbLaunchByDay(int newNbLaunchByDay) {
		this.nbLaunchByDay = newNbLaunchByDay;
	}

	public boolean isLoaded() {
		return isLoaded;
	}
}
