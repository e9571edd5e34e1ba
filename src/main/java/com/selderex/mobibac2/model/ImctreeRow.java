package com.selderex.mobibac2.model;

/**
 * interface de l'élément d'un arbre
 */
public interface ImctreeRow {
	/**
	 * true for an ImctreeItem leaf, false for an ImctreeSection that holds items.
	 */
	boolean isItem();
}
