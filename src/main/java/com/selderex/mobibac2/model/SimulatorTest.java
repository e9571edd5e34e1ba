package com.selderex.mobibac2.model;

import java.io.Serializable;

/**
 * A test of the bac simulator (row of the simulator DB). Serializable because maps of tests are
 * passed through fragment arguments.
 */
public class SimulatorTest implements Serializable {
	private static final long serialVersionUID = 1L;

	private int testId;
	private int subjectId;
	private String name;
	/** One of the nature constants of SimulatorTools ("Écrite", "Orale"...). */
	private String nature;
	private int coefficient;
	private boolean option;
	private boolean bonus;
	private boolean sectionEuroOrient;

	public int getTestId() {
		return testId;
	}

	public void setTestId(int testId) {
		this.testId = testId;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNature() {
		return nature;
	}

	public void setNature(String nature) {
		this.nature = nature;
	}

	public int getCoefficient() {
		return coefficient;
	}

	public void setCoefficient(int coefficient) {
		this.coefficient = coefficient;
	}

	public boolean isOption() {
		return option;
	}

	public void setOption(boolean option) {
		this.option = option;
	}

	public boolean isBonus() {
		return bonus;
	}

	public void setBonus(boolean bonus) {
		this.bonus = bonus;
	}

	public void setSectionEuroOrient(boolean sectionEuroOrient) {
		this.sectionEuroOrient = sectionEuroOrient;
	}
}
