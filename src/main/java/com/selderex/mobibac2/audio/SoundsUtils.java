/*
 * Static conversions between a position in milliseconds and a whole percentage for a seek bar.
 */
package com.selderex.mobibac2.audio;

/**
 * Arithmetic between a sound player's position and a 0 to 100 seek bar.
 */
public class SoundsUtils {

	/**
	 * @param currentDuration position in the sound, in ms
	 * @param totalDuration length of the sound, in ms
	 * @return the position as a percentage from 0 to 100; 0 when the length is not known (0 or less)
	 */
	public static int getProgressPercentage(long currentDuration, long totalDuration) {
		if (totalDuration <= 0) {
			return 0;
		}
		// Multiplying before dividing keeps precision: 30000 of 120000 ms gives 25. min caps a
		// position past the end at 100.
		return (int) Math.min(100, currentDuration * 100 / totalDuration);
	}

	/**
	 * @param progress seek bar value, from 0 to 100
	 * @param totalDuration length of the sound, in ms
	 * @return the position in the sound, in ms
	 */
	public static int progressToTimer(int progress, int totalDuration) {
		// The long cast keeps progress times duration from overflowing int; 50 on 180000 ms gives
		// 90000.
		return (int) ((long) progress * totalDuration / 100);
	}
}
