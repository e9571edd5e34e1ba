/*
 * A tree node holding a title and a list of ImctreeItem rows; isItem returns false so code holding
 * ImctreeRow values can tell a section from an item.
 */
package com.selderex.mobibac2.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Section d'un arbre. C'est un noeud qui contient d'autres noeuds
 */
public class ImctreeSection implements ImctreeRow {
	private String title;
	/**
	 * getRows returns this same list, so callers add rows to it directly.
	 */
	private List<ImctreeItem> rows = new ArrayList<ImctreeItem>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<ImctreeItem> getRows() {
		return rows;
	}

	public void setRows(List<ImctreeItem> rows) {
		this.rows = rows;
	}

	@Override
	public String toString() {
		return "Section{title: " + title + ", rows: " + rows.toString() + "}";
	}

	@Override
	public boolean isItem() {
		return false;
	}
}
