/*
 * Rows return ordinal() as their view type, so reordering these constants changes those ids.
 */
package com.selderex.mobibac2.row;

/**
 * ImctreeRowType enum
 */
public enum ImctreeRowType {
    SECTION_ROW,
    ITEM_ROW,
    SEPARATOR_ROW
}
