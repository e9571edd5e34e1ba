/*
 * Gives the app one shared access point to a greenDAO-backed SQLite database named "mobibac2-db",
 * which holds content progress records and user test scores. getInstance builds the single
 * instance on its first call and opens a writable database, a DaoMaster and one DaoSession that
 * every later query reuses through the two DAO getters. The save methods key both record kinds on
 * subject, imcdoc and content id: they insert when no row matches and update the stored row
 * otherwise. The count, list and average methods read those tables; two counters bypass greenDAO
 * with raw SQL on the same db handle, and close releases session, database and helper.
 */
package com.selderex.mobibac2.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selderex.mobibac2.data.ContentProgress;
import com.selderex.mobibac2.data.ContentProgressDao;
import com.selderex.mobibac2.data.DaoMaster;
import com.selderex.mobibac2.data.DaoSession;
import com.selderex.mobibac2.data.UsersTest;
import com.selderex.mobibac2.data.UsersTestDao;

import de.greenrobot.dao.query.CountQuery;
import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Hepler class to get db methods
 */
public class DataMethods {
    private static final String LOG_TAG = "DataMethods";

    private Context context;
    /**
     * Kept so close can release the open helper after the database itself.
     */
    private DaoMaster.DevOpenHelper helper;
    /** Database.*/
    private SQLiteDatabase db;
    /** GreenDAO master.*/
    private DaoMaster daoMaster;
    /** GreenDAO session (with contentProgress). */
    private DaoSession daoSession;

    /**
     * Private so instances come only from getInstance; getWritableDatabase creates the database
     * file when it is missing, so the first getInstance call does disk work.
     */
    private DataMethods(Context context) {
        this.context = context;
        helper = new DaoMaster.DevOpenHelper(this.context, "mobibac2-db", null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        // A single session serves the instance's whole life, so entities it loads stay cached in
        // it until close clears it.
        daoSession = daoMaster.newSession();
    }

    /**
     * Null until the first getInstance call; close does not reset it, so getInstance keeps
     * returning the same instance afterwards.
     */
    private static DataMethods uniqueInstance;

    /**
     * Only the context passed on the first call is kept; later calls ignore their argument and
     * return the existing instance.
     */
    public static DataMethods getInstance(Context context) {
        if (uniqueInstance == null) {
            Log.v(LOG_TAG, "DataMethods reinitialization.");
            if (uniqueInstance != null) {
                uniqueInstance.close();
            }
            uniqueInstance = new DataMethods(context);
        }
        return uniqueInstance;
    }

    public ContentProgressDao getContentProgressDao() {
        return daoSession.getContentProgressDao();
    }

    public UsersTestDao getUsersTestDao() {
        return daoSession.getUsersTestDao();
    }

    /**
     * Close database and handler.
     */
    public void close() {
        // The session is cleared first so its cached entities are dropped before the connection
        // they came from is closed.
        daoSession.clear();
        db.close();
        helper.close();
    }

    /**
     * Save or update content progress in db.
     * Only one is stored by subject, imcdoc and content.
     */
    public boolean addContentProgress(ContentProgress contentProgress) {
        // Returns true only when a new row was inserted. It returns false when an existing row was
        // updated, or when any of the three ids is null, in which case nothing is written.
        boolean isNew = true;

        Query<ContentProgress> queryContent = getContentProgressDao().queryBuilder()
                .where(ContentProgressDao.Properties.SubjectId.eq(contentProgress.getSubjectId()),
                        ContentProgressDao.Properties.ImcdocId.eq(contentProgress.getImcdocId()),
                        ContentProgressDao.Properties.ContentId.eq(contentProgress.getContentId())).build();
        if (contentProgress.getContentId() != null && contentProgress.getImcdocId() != null && contentProgress.getSubjectId() != null) {
            Log.v(LOG_TAG, "addContentProgress:contentProgress has none null element");
            // greenDAO's unique() returns null when no row matches and throws if several match;
            // this method keeps at most one row per id triple.
            ContentProgress contentProgressRecord = queryContent.unique();
            if (contentProgressRecord == null) {
                contentProgressRecord = contentProgress;

                getContentProgressDao().insert(contentProgressRecord);
            }
            else {
                isNew = false;
                // Only the date is copied onto the stored row; other fields of the argument, such
                // as its content type, are not applied.
                contentProgressRecord.setDate(contentProgress.getDate());

                getContentProgressDao().update(contentProgressRecord);
            }
        }
        else {
            isNew = false;
            Log.v(LOG_TAG, "addContentProgress:contentProgress has one null element");
        }
        return isNew;
    }

    /**
     * True when at least one row matches all three ids; a count query avoids loading entities.
     */
    public boolean existContentProgressByImcdocIdAndContentId(String subjectId, String imcdocId, String contentId) {
        CountQuery<ContentProgress> queryCount = getContentProgressDao().queryBuilder()
                .where(ContentProgressDao.Properties.SubjectId.eq(subjectId), ContentProgressDao.Properties.ImcdocId.eq(imcdocId),
                        ContentProgressDao.Properties.ContentId.eq(contentId)).buildCount();
        return queryCount.count() > 0;
    }

    /**
     * Count number of content progress saved for a imcdoc.
     * @param subjectId
     * @param imcdocId
     * @param contentIds
     * @return
     */
    public long countContentProgressByImcdocIdAndContentIds(String subjectId, String imcdocId, Collection<String> contentIds) {
        // The IN clause matches any listed content id, so the result is how many of those contents
        // have a progress row, at most one each under addContentProgress's one-row rule.
        CountQuery<ContentProgress> queryCount = getContentProgressDao().queryBuilder()
                .where(ContentProgressDao.Properties.SubjectId.eq(subjectId), ContentProgressDao.Properties.ImcdocId.eq(imcdocId),
                        ContentProgressDao.Properties.ContentId.in(contentIds)).buildCount();
        return queryCount.count();
    }

    /**
     * Count number of content progress saved for the given imcdocs in a subject.
     * @param imcdocIds
     * @return
     */
    public long countContentProgressByImcdocIds(String subjectId, Collection<String> imcdocIds) {
        CountQuery<ContentProgress> queryCount = getContentProgressDao().queryBuilder()
                .where(ContentProgressDao.Properties.SubjectId.eq(subjectId),
                        ContentProgressDao.Properties.ImcdocId.in(imcdocIds)).buildCount();
        return queryCount.count();
    }

    /**
     * Get pages id for a subject.
     * @param subjectId
     * @return
     */
    public List<String> getViewedPageImcdocIds(String subjectId) {
        // The type string must equal the content type stored with each record.
        return getAllViewedByContentType(subjectId, "page");
    }

    /**
     * Get sound id for a subject.
     * @param subjectId
     * @return
     */
    public List<String> getListenedSoundsImcdocIds(String subjectId) {
        return getAllViewedByContentType(subjectId, "sound");
    }

    public List<String> getAllViewedByContentType(String subjectId, String contentType) {
        List<String> imcdocIds = new ArrayList<String>();
        Query<ContentProgress> queryContent = getContentProgressDao().queryBuilder()
                .where(ContentProgressDao.Properties.SubjectId.eq(subjectId),
                        ContentProgressDao.Properties.ContentType.eq(contentType)).build();
        // Duplicates are dropped while keeping first-seen order; rows with imcdoc ids A, B, A give
        // [A, B]. contains scans the list, so the loop grows quadratically with the number of
        // rows.
        List<ContentProgress> contents = queryContent.list();
        for (ContentProgress contentProgress : contents) {
            String imcdocId = contentProgress.getImcdocId();
            if (!imcdocIds.contains(imcdocId)) {
                imcdocIds.add(imcdocId);
            }
        }
        return imcdocIds;
    }

    /**
     * Clear content progress db.
     * All records are removed.
     */
    public void clearContentProgress() {
        // Deletes in SQL without detaching, so entities already cached in the session or held by
        // callers stay in memory after their rows are gone.
        getContentProgressDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * Clear content progress db, by type and subject.
     * Only records of subject and type given in parameter are removed.
     * @param subjectId
     * @param contentType
     */
    public void clearContentProgressBySubjectAndType(String subjectId, String contentType) {
        getContentProgressDao().queryBuilder()
                .where(ContentProgressDao.Properties.SubjectId.eq(subjectId),
                        ContentProgressDao.Properties.ContentType.eq(contentType)).buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * Computes the coefficient-weighted mean of points with integer division. Points 12 and 15
     * with coefficients 2 and 1 give (24+15)/3 = 13. With no rows it returns 0.
     */
    public int getSubjectAverageOnMaxScore(String subjectId) {
        int average = 0;
        Query<UsersTest> queryContent = getUsersTestDao().queryBuilder()
                .where(UsersTestDao.Properties.SubjectId.eq(subjectId)).build();
        List<UsersTest> usersTests = queryContent.list();
        if (usersTests.size() > 0) {
            int score = 0;
            int totalCoefficient = 0;
            for (UsersTest ut : usersTests) {
                score += ut.getCoefficient() * ut.getPoint();
                totalCoefficient += ut.getCoefficient();
            }
            average = score / totalCoefficient;
        }
        return average;
    }

    /**
     * Formats the weighted mean of points over the weighted mean of maxima, each truncated. 12/20
     * with coefficient 2 and 9/10 with coefficient 1 give 33/3 = 11 and 50/3 = 16, so "11/16".
     * With no tests it returns "0/20".
     */
    public String getSubjectAverage(String subjectId) {
        String average = "0/20";
        Query<UsersTest> queryContent = getUsersTestDao().queryBuilder()
                .where(UsersTestDao.Properties.SubjectId.eq(subjectId)).build();
        List<UsersTest> usersTests = queryContent.list();
        if (usersTests.size() > 0) {
            int score = 0;
            int total = 0;
            int totalCoefficient = 0;
            for (UsersTest ut : usersTests) {
                score += ut.getCoefficient() * ut.getPoint();
                total += ut.getCoefficient() * ut.getMaximum();
                totalCoefficient += ut.getCoefficient();
            }
            average = (score / totalCoefficient) + "/" + (total / totalCoefficient);
        }
        return average;
    }

    /**
     * Get test scores for a chapter.
     * @param subjectId
     * @param imcdocId
     * @return
     */
    public List<UsersTest> getUsersTestByImcdocId(String subjectId, String imcdocId) {
        Query<UsersTest> queryContent = getUsersTestDao().queryBuilder()
                .where(UsersTestDao.Properties.SubjectId.eq(subjectId),
                        UsersTestDao.Properties.ImcdocId.eq(imcdocId)).build();
        return queryContent.list();
    }

    /**
     * Get user scores for a test.
     * @param subjectId
     * @param imcdocId
     * @param contentId
     */
    public List<UsersTest> getUsersTestByImcdocIdAndContentId(String subjectId, String imcdocId, String contentId) {
        Query<UsersTest> queryContent = getUsersTestDao().queryBuilder()
                .where(UsersTestDao.Properties.SubjectId.eq(subjectId),
                        UsersTestDao.Properties.ImcdocId.eq(imcdocId),
                        UsersTestDao.Properties.ContentId.eq(contentId)).build();
        return queryContent.list();
    }

    /**
     * Same upsert key as addContentProgress, but with no null check on the ids and no result
     * telling whether a row was added.
     */
    public void setCurrentUsersTest(UsersTest usersTest) {

        // Check if a record with the same test exists
        Query<UsersTest> queryContent = getUsersTestDao().queryBuilder()
                .where(UsersTestDao.Properties.SubjectId.eq(usersTest.getSubjectId()),
                        UsersTestDao.Properties.ImcdocId.eq(usersTest.getImcdocId()),
                        UsersTestDao.Properties.ContentId.eq(usersTest.getContentId())).build();

        UsersTest usersTestRecord = queryContent.unique();
        if (usersTestRecord == null) {
            // add
            usersTestRecord = usersTest;
            getUsersTestDao().insert(usersTestRecord);
        }
        else {
            // update
            usersTestRecord.setDate(usersTest.getDate());
            // Along with the date, coefficient, point and maximum replace the stored values; the
            // ids already match.
            usersTestRecord.setCoefficient(usersTest.getCoefficient());
            usersTestRecord.setPoint(usersTest.getPoint());
            usersTestRecord.setMaximum(usersTest.getMaximum());
            getUsersTestDao().update(usersTestRecord);
        }
    }

    /**
     * Count scored MAX and < -moyenes tests.
     */
    public int countMaxScoredTests() {
        // Raw SQL on the same handle greenDAO uses. It yields one row per imcdoc with summed
        // points in column 1 and summed maxima in column 2, across all subjects since no WHERE
        // clause filters them.
        String query = "SELECT ImcdocId, SUM(Point), SUM(Maximum) FROM users_test GROUP BY ImcdocId";
        Cursor cursorContent = db.rawQuery(query, null);

        int nbMaxScored = 0;
        while (cursorContent.moveToNext()) {
            // A group counts only when its total points equal its total maximum: 8+10 against
            // 10+10 does not count, 10+10 against 10+10 does.
            if (cursorContent.getInt(1) == cursorContent.getInt(2)) {
                ++nbMaxScored;
            }
        }
        // The cursor is closed here because the method never hands it out.
        cursorContent.close();

        return nbMaxScored;
    }

    public int countMinusAverageScoredTests() {
        String query = "SELECT ImcdocId, SUM(Point), SUM(Maximum) FROM users_test GROUP BY ImcdocId";
        Cursor cursorContent = db.rawQuery(query, null);

        int nbMinusAverageScored = 0;
        while (cursorContent.moveToNext()) {
            // An integer percentage below 50 counts: 9 of 20 gives 900/20 = 45, counted, while 10
            // of 20 gives exactly 50, not counted. Multiplying before dividing keeps partial
            // scores from truncating to 0.
            if (cursorContent.getInt(1) * 100 / cursorContent.getInt(2) < 50) {
                ++nbMinusAverageScored;
            }
        }
        cursorContent.close();

        return nbMinusAverageScored;
    }

    /**
     * Clear test scores db for a subject.
     * Only records of subject given in parameter are removed.
     * @param subjectId
     */
    public void clearUsersTestBySubject(String subjectId) {
        // Same non-detaching delete as the content progress clears, limited to one subject.
        getUsersTestDao().queryBuilder().where(UsersTestDao.Properties.SubjectId.eq(subjectId)).buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * Clear test scores db.
     */
    public void clearUsersTest() {
        // Removes every test score of every subject, leaving content progress rows untouched.
        getUsersTestDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
    }
}
