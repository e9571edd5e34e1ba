/*
 * Groups TrainingItem entries under one time block id, keeping the items in insertion order.
 */
package com.selderex.mobibac2.model;

import java.util.ArrayList;
import java.util.List;

/**
 * TrainingBlock object
 */
public class TrainingBlock {
    private int timeBlockId;
    private List<TrainingItem> items;

    /**
     * The id stays 0 here; both constructors start with an empty ArrayList.
     */
    public TrainingBlock() {
        items = new ArrayList<>();
    }

    public TrainingBlock(int id) {
        timeBlockId = id;
        items = new ArrayList<>();
    }

    public int getTimeBlockId() {
        return timeBlockId;
    }

    public void setTimeBlockId(int timeBlockId) {
        this.timeBlockId = timeBlockId;
    }

    public List<TrainingItem> getItems() {
        return items;
    }

    /**
     * Replaces the list outright, so later addItem calls go into the given list; passing null
     * makes them throw NullPointerException.
     */
    public void setItems(List<TrainingItem> items) {
        this.items = items;
    }

    public void addItem(TrainingItem item) {
        items.add(item);
    }

    public String toString() {
        return "TrainingBlock{" + "timeBlockId: " + timeBlockId + ", items: " + items + "}";
    }
}
