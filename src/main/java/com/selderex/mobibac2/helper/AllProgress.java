package com.selderex.mobibac2.helper;

import android.content.Context;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.model.Progress;
import com.selderex.mobibac2.model.Subject;
import com.selderex.mobibac2.model.SubjectContent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton which manages AllProgress.
 * It browse the whole application and stores how much content has been read.
 * @see Progress
 */
public class AllProgress
{
    // === ATTRIBUTES and GETTERS ===
    // UNIQUE_INSTANCE for singleton
    private static AllProgress uniqueInstance;
    // allProgress is a Map<SubjectId, Map<ContentIndex,Progress>>
    private Map<String, Map<Integer,Progress>> allProgress;
    // === CONSTRUCTOR and METHODS ===
    /**
     * Singleton
     */
    private AllProgress() {
        // Starts with an empty map. An empty map passes checkIfExists, so the data is only filled
        // by an explicit retrieveAllProgress call.
        this.initAllProgress();
    }
    /**
     * Singleton
     * @return the same instance of AllProgress
     */
    public static AllProgress getInstance()
    {
        if (uniqueInstance == null)
        {
            uniqueInstance = new AllProgress();
        }
        return uniqueInstance;
    }
    /**
     * initAllProgress() resets allProgress to an empty map
     */
    public void initAllProgress() {
        allProgress = new LinkedHashMap<>();
    }
    /**
     * debug() clears every subject's progress so that it is retrieved again on next access
     */
    public void debug() {
        // Putting null on existing keys changes no map structure, so iterating the entry set while
        // doing it is allowed. Any null value then makes the next checkIfExists rebuild
        // everything.
        for (Map.Entry<String,Map<Integer,Progress>> e1Data : allProgress.entrySet()) {
            allProgress.put(e1Data.getKey(),null);
        }
    }
    /**
     * retrieveAllProgress(Context context) lists all the folders and ebook containing in the application using the plist and count sections.
     * initialize the Hashmap allProgress with all sections in the application.
     * @see PListTools
     * @param context for DB
     */
    public void retrieveAllProgress(Context context) {
        DataMethods dm = DataMethods.getInstance(context);
        PListTools pListTools = PListTools.getInstance(context);
        // list folders and ebook in the App
        List<Subject> subjectList = pListTools.getSubjects();
        List<SubjectContent> subjectContentList = pListTools.getSubjectContents();
        // for each folder or ebook
        for (int i = 0; i < subjectList.size(); i++) {
            // create local progress
            Map<Integer, Progress> local_progress_hash = new LinkedHashMap<>();
            // get current folder or ebook
            Subject subjectItem = subjectList.get(i);
            // list sections in folder or ebook
            List<SubjectContent> imctreeItemList = new ArrayList<>();
            for (Integer listIndex : subjectItem.getSubCategories()) {
                // getSubCategories() holds indexes into the full subject content list.
                imctreeItemList.add(subjectContentList.get(listIndex));
            }

            // for each section set the total count
            String subjectId = subjectItem.getId();
            String currentSubjectDB = subjectItem.getDbPrefix();
            // list subject imcdocId formatted like {section suffixe, [imcdocId]}
            Map<String, List<String>> sectionImcdocList;

            // Create a new ImcdocTools instance to access the imcdoc database who corresponds to the folder or ebook being viewed
            ImcdocTools imcdocTools = new ImcdocTools(currentSubjectDB, context, false);

            // loop on sections containing in the section List
            for (SubjectContent subjectContentItem : imctreeItemList) {
                int max_local = 0;
                int current_local = 0;
                int index = subjectContentItem.getIndex();
                // Section index 2 is the glossary and is counted from the lexicon instead of the
                // imctree.
                if (index != Constants.LEXICON_CONTENT_INDEX) {
                    // get section ImcdocId list
                    sectionImcdocList = pListTools.getImctreeImcdocIds(subjectId, subjectContentItem.getSuffixe());
                    for (Map.Entry<String, List<String>> entry : sectionImcdocList.entrySet()) {
                        List<String> imcdocList = entry.getValue();
                        for (String imcdocId : imcdocList) {
                            List<String> questionIds;
                            // Only tests (index 3) count each question. Other sections count each
                            // imcdoc once under content id "1". For example, a test section with
                            // two imcdocs of 5 and 3 questions gives max 8, while a lesson section
                            // with two imcdocs gives max 2.
                            if (index == Constants.TEST_CONTENT_INDEX) {
                                // get section imcdoc's questionIds list of test
                                questionIds = imcdocTools.loadImcdocTestQuestionIds(imcdocId);
                            } else {
                                // Fill the list to get all questions of the same imcdoc (lesson or fiche), as they all have ID "1"
                                questionIds = new ArrayList<>();
                                questionIds.add("1");
                            }

                            // max_local grows by the number of ids checked, and current_local
                            // grows by how many of those ids have stored progress.
                            max_local = max_local + questionIds.size();

                            // add the number of viewed contents
                            current_local = current_local + (int) dm.countContentProgressByImcdocIdAndContentIds(subjectId, imcdocId, questionIds);
                        }
                    }
                } else {
                    // ONLY FOR GLOSSAIRE
                    List<String> glossaryIdList = imcdocTools.loadLexiconImcdocIds();
                    for (String glossaryId : glossaryIdList) {
                        List<String> questionIds = new ArrayList<>();
                        questionIds.add("1");
                        max_local = max_local + questionIds.size();

                        // add the number of viewed contents
                        current_local = current_local + (int) dm.countContentProgressByImcdocIdAndContentIds(subjectId, glossaryId, questionIds);
                    }
                }
                // add entry to local_progress_hash
                local_progress_hash.put(index, new Progress(current_local, max_local));
            }
            // close connexion with DB
            imcdocTools.closeDatabase();
            // add current subject to allProgress
            allProgress.put(subjectId, local_progress_hash);
        }
    }
    /**
     * updateProgress() add value to Progress in place (SubjectId, ContentIndex), return false if object doesn't exist
     * @param context for checkIfExists()
     * @param subjectId is the current folder or ebook id
     * @param contentIndex is the current section index
     * @param value to add to current Progress
     * @return false if object doesn't exist
     */
    public boolean updateProgress(Context context, String subjectId, int contentIndex, int value) {
        boolean bRetval = false;
        // Check if an object exists
        checkIfExists(context);
        // checkIfExists never leaves allProgress null. The result is false when the subject or
        // section is unknown; otherwise it is whatever addToCurrentProgress returns.
        if (allProgress != null)
        {
            Map<Integer,Progress> temp = allProgress.get(subjectId);
            if (temp != null)
            {
                Progress progress = temp.get(contentIndex);
                if (progress != null)
                {
                    bRetval = progress.addToCurrentProgress(value);
                }
            }
        }
        return bRetval;
    }
    /**
     * clearAllProgress() reset current value of every Progress
     */
    public void clearAllProgress() {
        // Works on the map as it is, with no reload. Only the viewed counts go to 0; the max
        // totals are kept.
        for (Map.Entry<String, Map<Integer,Progress>> e1 : allProgress.entrySet()) {
            // A subject cleared by debug() is rebuilt from the stored data on its next access.
            if (e1.getValue() == null) {
                continue;
            }
            for (Map.Entry<Integer,Progress> e2 : e1.getValue().entrySet()) {
                e2.getValue().setCurrentProgress(0);
            }
        }
    }
    /**
     * clearAllProgressForSubjectContent(Context context, String subjectId, int contentIndex) reset value for progress in place (subjectId, contentIndex)
     * @param context for checkIfExists()
     * @param subjectId is the current folder or ebook id
     * @param contentIndex is the current section index
     */
    public void clearAllProgressForSubjectContent(Context context, String subjectId, int contentIndex) {
        // Check if an object exists
        checkIfExists(context);
        if (allProgress != null)
        {
            Map<Integer,Progress> temp = allProgress.get(subjectId);
            if (temp != null)
            {
                Progress progress = temp.get(contentIndex);
                if (progress != null)
                {
                    progress.setCurrentProgress(0);
                }
            }
        }
    }
    /**
     * getProgressForSubjectContent(Context context, String subjectId, int contentIndex) return Progress in per cent for (subjectId, contentIndex)
     * @param context for checkIfExists()
     * @param subjectId is the current folder or ebook id
     * @param contentIndex is the current section index
     * @return value for Progress in place
     */
    public int getProgressForSubjectContent(Context context, String subjectId, int contentIndex) {
        int returnValue = 0;
        // Check if an object exists
        checkIfExists(context);
        if (allProgress != null)
        {
            Map<Integer,Progress>  temp = allProgress.get(subjectId);
            if (temp != null)
            {
                Progress progress = temp.get(contentIndex);
                if (progress != null)
                {
                    // A missing subject or section gives 0%.
                    returnValue = progress.getProgressPerCent();
                }
            }
        }
        return returnValue;
    }
    /**
     * getProgressForSubject(Context context, String subjectId) return overall Progress for subjectId in per cent
     * @param context for checkIfExists()
     * @param subjectId is the current folder or ebook id
     * @return overall progress for subjectId in per cent
     */
    public int getProgressForSubject(Context context, String subjectId) {
        int currentProgress = 0;
        int maxProgress = 0;
        int returnValue;
        // Check if an object exists
        checkIfExists(context);
        // Unlike the methods above, this one has no null check on allProgress.
        Map<Integer,Progress> temp = allProgress.get(subjectId);
        if (temp != null)
        {
            for (Map.Entry<Integer, Progress> entry : temp.entrySet())
            {
                Progress progress = entry.getValue();
                currentProgress += progress.getCurrentProgress();
                maxProgress += progress.getMaxProgress();
            }
        }
        if (maxProgress > 0) {
            // Weighted by raw counts, not an average of section percentages. For example, sections
            // at 1/2 and 0/8 give 1*100/10 = 10; integer division truncates. A subject with no
            // content gives 0.
            returnValue = (currentProgress * 100) / maxProgress;
        } else {
            returnValue = 0;
        }
        return returnValue;
    }
    /**
     * getProgressForContent(Context context, int contentIndex) return overall progress for every subject for contentIndex in per cent
     * @param context for checkIfExists()
     * @param contentIndex is the current section index
     * @return overall progress for every subject for contentIndex in per cent
     */
    public int getProgressForContent(Context context, int contentIndex) {
        int currentProgress = 0;
        int maxProgress = 0;
        int returnValue;
        // Check if an object exists
        checkIfExists(context);
        for (Map.Entry<String, Map<Integer,Progress>> entry : allProgress.entrySet())
        {
            Map<Integer,Progress> temp = entry.getValue();
            // Subjects without this section are skipped. The total is pooled over all subjects,
            // e.g. 3/4 and 1/6 give 400/10 = 40.
            if (temp.containsKey(contentIndex)) {
                Progress progress = entry.getValue().get(contentIndex);
                currentProgress += progress.getCurrentProgress();
                maxProgress += progress.getMaxProgress();
            }
        }
        if (maxProgress > 0) {
            returnValue = (currentProgress * 100) / maxProgress;
        } else {
            returnValue = 0;
        }
        return returnValue;
    }
    /**
     * getNbViewedForContent(Context context, int contentIndex) return overall number of view for contentIndex for every subject
     * @param context for checkIfExists()
     * @param contentIndex is the current section index
     * @return overall number of view for contentIndex for every subject
     */
    public int getNbViewedForContent(Context context, int contentIndex)
    {
        int returnValue = 0;
        // Check if an object exists
        checkIfExists(context);
        for (Map.Entry<String, Map<Integer,Progress>> entry : allProgress.entrySet())
        {
            Map<Integer,Progress> temp = entry.getValue();
            if (temp.containsKey(contentIndex))
            {
                // A raw count of viewed contents, not a percentage.
                returnValue += temp.get(contentIndex).getCurrentProgress();
            }
        }
        return returnValue;
    }
    /**
     * checkIfExists(Context context) check if allProgress contains every subject and if it is not so call retrieveAllProgress() then store in allProgress
     * @param context for retrieveAllProgress()
     */
    private void checkIfExists(Context context)
    {
        boolean exists = true;
        if (allProgress == null)
        {
            exists = false;
        }
        else
        {
            for (Map.Entry<String, Map<Integer, Progress>> map : allProgress.entrySet())
            {
                // A single null subject map is enough to trigger a full rebuild of every subject.
                if (map.getValue() == null)
                {
                    exists = false;
                }
            }
        }

        if (exists == false)
        {
            this.initAllProgress();
            retrieveAllProgress(context);
        }
    }
    @Override
    public String toString() {
        return allProgress.toString();
    }
}
