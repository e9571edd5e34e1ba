package com.selderex.mobibac2.model;

import com.selderex.mobibac2.helper.AndroidUtils;

import java.text.Collator;
import java.util.Locale;

public class ImctreeItem implements ImctreeRow, Comparable<ImctreeItem> {
	private String title;
	private String imcdocId;
	private int duration;
	private String formattedDuration;
	private int mark = -1;
	private int maxMark = -1;
	private boolean isPlaying = false; //l'item est en cours de lecture

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImcdocId() {
		return imcdocId;
	}

	public void setImcdocId(String imcdocId) {
		this.imcdocId = imcdocId;
	}

	public String getFormattedDuration() {
		// Recomputed from duration on every call, so the cached field never lags behind
		// setDuration.
		formattedDuration = AndroidUtils.formatDuration(duration);
		return formattedDuration;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * -1 means "not set". The result is "" unless both values are set and 0 <= mark <= maxMark;
	 * mark 12 with maxMark 20 gives "12/20".
	 */
	public String getFormattedMark() {
		if (mark == -1 || maxMark == -1 || mark < 0 || maxMark < 0 || mark > maxMark)
			return "";
		else
			return mark + "/" + maxMark;
	}

	public int getMark() {
		return mark;
	}

	public void setMark(int mark) {
		this.mark = mark;
	}

	public int getMaxMark() {
		return maxMark;
	}

	public void setMaxMark(int maxMark) {
		this.maxMark = maxMark;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	@Override
	public String toString() {
		return "Row{title: " + title + ", imcdocId: " + imcdocId + ", duration: " + duration + ", mark: " + mark + "}";
	}

	@Override
	public boolean isItem() {
		return true;
	}

	@Override
	public int compareTo(ImctreeItem another) {
		//comparaison des titres selon les règles de tri de la langue française
		Collator coll = Collator.getInstance(Locale.FRENCH);
		// PRIMARY strength also ignores accents, so "élève" and "Eleve" compare equal. A new
		// Collator is built on every comparison.
		coll.setStrength(Collator.PRIMARY); //ne prend pas en compte la casse
		//Un résultat positif indique que le titre courant est supérieur à celui de another
		//Un résultat négatif indique qu'il est inférieur
		//Le résultat vaut zéro si les deux chaînes sont identiques.
		return coll.compare(getTitle(), another.getTitle());
	}
}
