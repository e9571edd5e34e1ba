package com.selderex.mobibac2.model;

import java.util.Date;

/**
 * A test of the calendar plist: the subject and the day it takes place.
 */
public class TestDate {
	private String subject;
	private Date date;

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * The subject, as shown in the next tests banner.
	 */
	@Override
	public String toString() {
		return subject;
	}
}
