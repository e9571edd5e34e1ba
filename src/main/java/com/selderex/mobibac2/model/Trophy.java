/*
 * Describes one trophy: its id, texts and picture prefix, whether it is unlocked and when, plus a
 * display form of the unlock date. The two public suffix constants are not used by the class
 * itself.
 */
package com.selderex.mobibac2.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Trophy object
 */
public class Trophy {
    public static final String LIST_SUFFIXE = "_thm";
    public static final String LOCKED_SUFFIXE = "_grey";

    private int id;
    private String name;
    private String description;
    private String condition;
    private String pictoPrefix;

    /**
     * A new trophy starts locked with no unlock date; the flag and the date are set independently,
     * so one does not imply the other.
     */
    private boolean isUnlocked = false;
    private Date unlockDate = null;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getPictoPrefix() {
        return pictoPrefix;
    }

    public void setPictoPrefix(String pictoPrefix) {
        this.pictoPrefix = pictoPrefix;
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }

    public void setUnlocked(boolean isUnlocked) {
        this.isUnlocked = isUnlocked;
    }

    public Date getUnlockDate() {
        return unlockDate;
    }

    /**
     * Returns an empty string when unlockDate is null. Otherwise it returns day/month/four-digit
     * year, the quoted literal à, then 24-hour hours and minutes, in the device's default time
     * zone because none is set on the formatter. A new formatter is built on each call.
     */
    public String getFormattedUnlockDate() {
        String ret = "";

        if (unlockDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy 'à' HH:mm", Locale.FRANCE);
            ret = sdf.format(unlockDate);
        }

        return ret;
    }

    public void setUnlockDate(Date unlockDate) {
        this.unlockDate = unlockDate;
    }

    @Override
    public String toString() {
        return "Trophy(" + id + "){" +
                "name: " + name + ", " +
                "description: " + description + ", " +
                "condition: " + condition + ", " +
                "pictoPrefix: " + pictoPrefix + ", " +
                "isUnlocked: " + isUnlocked + ", " +
                "unlockDate: " + unlockDate + "}";
    }
}
