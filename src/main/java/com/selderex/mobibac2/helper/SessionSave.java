/*
 * Holds screen state for the running app in one shared object reached through getInstance; nothing
 * here is written to storage, and -1 in the int fields marks a value not yet set.
 */
package com.selderex.mobibac2.helper;

import java.util.ArrayList;
import java.util.List;

public class SessionSave {
	private static SessionSave uniqueInstance;

	private boolean nextTestDisplayed = false;
    private int menuBarPullerHeight = -1;
	private int currentSubject = -1;
	private int currentViewId = -1;
    private List<Integer> currentTrainingChoices = new ArrayList<Integer>();

	private SessionSave() {

	}

	public static SessionSave getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new SessionSave();
		}
		return uniqueInstance;
	}

	public boolean getNextTestDisplayed() {
		return nextTestDisplayed;
	}

	public void setNextTestDisplayed(boolean nextTestDisplayed) {
		this.nextTestDisplayed = nextTestDisplayed;
	}

    public int getMenuBarPullerHeight() {
        return menuBarPullerHeight;
    }

	public int getCurrentSubject() {
		return currentSubject;
	}

	public int getCurrentViewId() {
		return currentViewId;
	}

    /**
     * Returns the live list, not a copy, so changes made by the caller alter the shared state.
     */
    public List<Integer> getCurrentTrainingChoices() {
        return currentTrainingChoices;
    }

    public void setMenuBarPullerHeight(int menuBarPullerHeight) {
        this.menuBarPullerHeight = menuBarPullerHeight;
    }

	public void setCurrentSubject(int currentSubject) {
		this.currentSubject = currentSubject;
	}

	public void setCurrentViewId(int currentViewId) {
		this.currentViewId = currentViewId;
	}

    public void setCurrentTrainingChoices(List<Integer> currentTrainingChoices) {
        this.currentTrainingChoices = currentTrainingChoices;
    }

    /**
     * Replaces an existing entry only; the list starts empty, so idx must be below its current
     * size or ArrayList.set throws IndexOutOfBoundsException.
     */
    public void setCurrentTrainingChoice(int idx, Integer val) {
        this.currentTrainingChoices.set(idx, val);
    }
}
