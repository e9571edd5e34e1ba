/*
 * Orders TestDate objects ascending by the natural ordering of the values getDate returns.
 */
package com.selderex.mobibac2.model;

import java.util.Comparator;

/**
 * TestDate Comparator
 */
public class TestDateComparator implements Comparator<TestDate> {
    @Override
    public int compare(TestDate tDate1, TestDate tDate2) {
        return tDate1.getDate().compareTo(tDate2.getDate());
    }
}
