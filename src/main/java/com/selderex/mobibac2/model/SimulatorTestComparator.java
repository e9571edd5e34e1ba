package com.selderex.mobibac2.model;

import com.selderex.mobibac2.helper.AndroidUtils;

import java.util.Comparator;

/**
 * Comparateur des objets SimulatorTest
 */
public class SimulatorTestComparator implements Comparator<SimulatorTest> {
	//si le tri se fait ou non par ordre croissant
	private boolean nameAsc, natureAsc;

	//tri par ordre croissant par défaut
	public SimulatorTestComparator() {
		nameAsc = true;
		natureAsc = true;
	}

	public SimulatorTestComparator(boolean nameAsc, boolean natureAsc) {
		this.nameAsc = nameAsc;
		this.natureAsc = natureAsc;
	}

	@Override
	public int compare(SimulatorTest testA, SimulatorTest testB) {
		int result;
		// The formatString values decide which branch runs and the ordering; nature only breaks
		// ties between names equal once formatted.
		if (AndroidUtils.formatString(testA.getName()).equals(AndroidUtils.formatString(testB.getName()))) {
			//si le nom des matières sont les mêmes, comparer entre la nature
			int order = natureAsc ? 1 : -1;
			result = AndroidUtils.formatString(testA.getNature()).compareTo(AndroidUtils.formatString(testB.getNature())) * order;
		} else {
			//comparer entre le nom des matières
			int order = nameAsc ? 1 : -1;
			result = AndroidUtils.formatString(testA.getName()).compareTo(AndroidUtils.formatString(testB.getName())) * order;
		}
		return result;
	}
}
