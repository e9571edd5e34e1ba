package com.selderex.mobibac2.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A subject of subjects.plist: [id, title, dbPrefix, [subCategories], iconCode].
 */
public class Subject {
	private String id;
	private String title;
	/** Base name of the subject's content DB, e.g. "maths" for tes_maths_mobibac.db. */
	private String dbPrefix;
	/**
	 * Indexes into the subject contents. Empty, not null, when the plist entry gives no list.
	 */
	private List<Integer> subCategories = new ArrayList<Integer>();
	/** Name of the string resource holding the subject's icon. */
	private String iconCode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDbPrefix() {
		return dbPrefix;
	}

	public void setDbPrefix(String dbPrefix) {
		this.dbPrefix = dbPrefix;
	}

	public List<Integer> getSubCategories() {
		return subCategories;
	}

	public void setSubCategories(List<Integer> subCategories) {
		this.subCategories = subCategories;
	}

	public String getIconCode() {
		return iconCode;
	}

	public void setIconCode(String iconCode) {
		this.iconCode = iconCode;
	}
}
