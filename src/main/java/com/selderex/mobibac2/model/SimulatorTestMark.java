/*
 * Pairs a SimulatorTest with a mark, a retake flag and the raw text typed for that mark, and
 * defines MIN_MARK and MAX_MARK as the bounds of a mark, 0 to 20.
 */
package com.selderex.mobibac2.model;

public class SimulatorTestMark {
	//note min et max
	public static final int MIN_MARK = 0;
	public static final int MAX_MARK = 20;

	private int testMarkId;

	/**
	 * The test this mark belongs to; toString reads its name, nature and coefficient.
	 */
	private SimulatorTest test;

	//si c'est un rattrapage
	private boolean isRattrapage;

	private int mark;
	private String markInputValue = "";


	public int getTestMarkId() {
		return testMarkId;
	}

	public void setTestMarkId(int testMarkId) {
		this.testMarkId = testMarkId;
	}

	public SimulatorTest getTest() {
		return test;
	}

	public void setTest(SimulatorTest test) {
		this.test = test;
	}

	public int getMark() {
		return mark;
	}

	public void setMark(int mark) {
		this.mark = mark;
	}

	public boolean isRattrapage() {
		return isRattrapage;
	}

	public void setRattrapage(boolean isRattrapage) {
		this.isRattrapage = isRattrapage;
	}

	public String getMarkInputValue() {
		return markInputValue;
	}

	public void setMarkInputValue(String markInputValue) {
		this.markInputValue = markInputValue;
	}

	@Override
	public String toString() {
		// Needs setTest to have been called first, since the test's fields are read directly.
		return "SimulatorTestMark(" + testMarkId + "){"
				+ "name: " + test.getName()
				+ ", nature: " + test.getNature()
				+ ", coefficient: " + test.getCoefficient()
				+ ", mark: " + mark
				+ ", isRattrapage: " + isRattrapage
				+ ", markInputValue: " + markInputValue
				+ "}";
	}
}
