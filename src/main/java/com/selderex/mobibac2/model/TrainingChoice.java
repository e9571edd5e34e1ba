package com.selderex.mobibac2.model;

import java.util.List;

/**
 * A group of training choices: its title, the label of "no choice" and the choices.
 */
public class TrainingChoice {
	private String title;
	private String noneChoice;
	private List<String> choices;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNoneChoice() {
		return noneChoice;
	}

	public void setNoneChoice(String noneChoice) {
		this.noneChoice = noneChoice;
	}

	public List<String> getChoices() {
		return choices;
	}

	public void setChoices(List<String> choices) {
		this.choices = choices;
	}
}
