package com.selderex.mobibac2.model;

/**
 * maxProgress: valeur maximale
 * currentProgress: valeur de la progression
 */
public class Progress {

	private int currentProgress;
	private final int maxProgress;

	/**
	 * @param maxProgress
	 */
	public Progress(int maxProgress) {
		this.currentProgress = 0;
		this.maxProgress = maxProgress;
	}

	/**
	 * @param currentProgress
	 * @param maxProgress
	 */
	public Progress(int currentProgress, int maxProgress) {
		this.currentProgress = currentProgress;
		this.maxProgress = maxProgress;
	}

	/**
	 * retourne la progression en pourcentage
	 */
	public int getProgressPerCent() {
		// Integer division truncates: 2 of 3 gives 66. A max of 0 or less gives 0 rather than
		// dividing by zero.
		if (maxProgress > 0)
			return currentProgress * 100 / maxProgress;
		else
			return 0;
	}

	/**
	 * retourne la progression
	 */
	public int getCurrentProgress() {
		return currentProgress;
	}

	/**
	 * set progress
	 *
	 * @param newProgress
	 */
	public void setCurrentProgress(int newProgress) {
		this.currentProgress = newProgress;
	}

	/**
	 * ajoute newProgress à la valeur de la progession actuelle, si le maximum n'est pas dépassé
	 *
	 * @param newProgress
	 */
	public boolean addToCurrentProgress(int newProgress) {
		boolean success = false;
		// The add is refused, returning false and leaving the value unchanged, when the total
		// would pass maxProgress. The constructors and setCurrentProgress apply no such bound.
		if (currentProgress + newProgress <= maxProgress) {
			success = true;
			currentProgress += newProgress;
		}
		return success;
	}

	/**
	 * Retourne la progression maximum
	 */
	public int getMaxProgress() {
		return maxProgress;
	}

	@Override
	public String toString() {
		return "Progress(){"
				+ "currentProgress: " + currentProgress
				+ ", maxProgress: " + maxProgress
				+ "}";
	}
}
