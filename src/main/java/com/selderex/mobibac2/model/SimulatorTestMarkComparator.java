/*
 * Orders simulator test marks by their test's coefficient, then by formatted test name, then by
 * formatted test nature, each level ascending or descending on its own flag. The no-argument
 * constructor makes all three ascending. Only the first level at which two marks differ decides
 * the result, so the name and nature flags matter only among marks with equal coefficients.
 */
package com.selderex.mobibac2.model;

import com.selderex.mobibac2.helper.AndroidUtils;

import java.util.Comparator;

/**
 * SimulatorTestMark Comparator
 */
public class SimulatorTestMarkComparator implements Comparator<SimulatorTestMark> {
    /**
     * Direction flags, one per level; true keeps that level's natural order, false flips the sign
     * of its comparison.
     */
    private boolean coefficientAsc;
    private boolean nameAsc;
    private boolean natureAsc;

    public SimulatorTestMarkComparator() {
        coefficientAsc = true;
        nameAsc = true;
        natureAsc = true;
    }

    public SimulatorTestMarkComparator(boolean coefficientAsc, boolean nameAsc, boolean natureAsc) {
        this.coefficientAsc = coefficientAsc;
        this.nameAsc = nameAsc;
        this.natureAsc = natureAsc;
    }

    @Override
    public int compare(SimulatorTestMark markA, SimulatorTestMark markB) {
        int ret;

        if (markA.getTest().getCoefficient() == markB.getTest().getCoefficient()) {
            // Equality is checked on the formatted names, the ones the order uses, so names equal
            // once formatted are ordered by nature.
            if (AndroidUtils.formatString(markA.getTest().getName()).equals(AndroidUtils.formatString(markB.getTest().getName()))) {
                int mult = (!natureAsc) ? -1 : 1;
                String formattedANature = AndroidUtils.formatString(markA.getTest().getNature());
                String formattedBNature = AndroidUtils.formatString(markB.getTest().getNature());
                ret = mult * formattedANature.compareTo(formattedBNature);
            } else {
                int mult = (nameAsc) ? 1 : -1;
                String formattedAName = AndroidUtils.formatString(markA.getTest().getName());
                String formattedBName = AndroidUtils.formatString(markB.getTest().getName());
                ret = mult * formattedAName.compareTo(formattedBName);
            }
        } else {
            // Example: coefficients 2 and 3 with coefficientAsc false give -1 * -1 = 1, so the
            // mark with coefficient 3 sorts first.
            int mult = (coefficientAsc) ? 1 : -1;
            ret = mult * Integer.valueOf(markA.getTest().getCoefficient()).compareTo(markB.getTest().getCoefficient());
        }

        return ret;
    }
}
