/*
 * Maps ContentProgress entities to the content_progress SQLite table for the greenDAO framework.
 * createTable and dropTable manage the schema. bindValues writes an entity into an insert or
 * update statement by position, and readKey and readEntity read it back from a cursor at a column
 * offset, so all of them must follow the one column order set by Properties and createTable. After
 * an insert the framework hands the generated row id back through updateKeyAfterInsert. The unique
 * index allows at most one row per subject, imcdoc and content id combination.
 */
package com.selderex.mobibac2.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table content_progress.
*/
public class ContentProgressDao extends AbstractDao<ContentProgress, Long> {

    /**
     * Must match the table name written literally in createTable, dropTable and the index
     * statement.
     */
    public static final String TABLENAME = "content_progress";

    /**
     * Properties of entity ContentProgress.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 5 match statement slots (ordinal + 1) in bindValues and cursor columns
         * (offset + ordinal) in readEntity; reordering them requires changing all three.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Date = new Property(1, Date.class, "date", false, "Date");
        public final static Property SubjectId = new Property(2, String.class, "subjectId", false, "SubjectId");
        public final static Property ImcdocId = new Property(3, String.class, "imcdocId", false, "ImcdocId");
        public final static Property ContentId = new Property(4, String.class, "contentId", false, "ContentId");
        public final static Property ContentType = new Property(5, String.class, "contentType", false, "ContentType");
    };


    public ContentProgressDao(DaoConfig config) {
        super(config);
    }
    
    public ContentProgressDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix guards both the table and the index, so with true a repeated call does
        // nothing; with false, SQLite rejects creating a table or index that already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'content_progress' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'Date' INTEGER NOT NULL ," + // 1: date
                "'SubjectId' TEXT NOT NULL ," + // 2: subjectId
                "'ImcdocId' TEXT NOT NULL ," + // 3: imcdocId
                "'ContentId' TEXT NOT NULL ," + // 4: contentId
                "'ContentType' TEXT);"); // 5: contentType
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "content_progress_idx ON content_progress"
                + " (SubjectId,ImcdocId,ContentId);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'content_progress'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ContentProgress entity) {
        // The statement is reused between entities, so clearing first keeps a previous entity's id
        // or content type from leaking into this one.
        stmt.clearBindings();
 
        // A null id leaves slot 1 as NULL, so SQLite assigns the next AUTOINCREMENT key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The date is stored as milliseconds since the epoch and read back with new Date(long);
        // these four NOT NULL columns are bound without null checks, so a null date throws here.
        stmt.bindLong(2, entity.getDate().getTime());
        stmt.bindString(3, entity.getSubjectId());
        stmt.bindString(4, entity.getImcdocId());
        stmt.bindString(5, entity.getContentId());
 
        // Only nullable column; when null it stays unbound and is stored as NULL.
        String contentType = entity.getContentType();
        if (contentType != null) {
            stmt.bindString(6, contentType);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets these readers work when the entity's columns start partway through a
        // wider row, e.g. offset 3 reads the id from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ContentProgress readEntity(Cursor cursor, int offset) {
        // Only the id and content type are null-checked, because the schema declares the other
        // columns NOT NULL.
        ContentProgress entity = new ContentProgress( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            new java.util.Date(cursor.getLong(offset + 1)), // date
            cursor.getString(offset + 2), // subjectId
            cursor.getString(offset + 3), // imcdocId
            cursor.getString(offset + 4), // contentId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // contentType
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContentProgress entity, int offset) {
        // Refreshes an existing instance in place, using the same column mapping as the
        // constructor path above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDate(new java.util.Date(cursor.getLong(offset + 1)));
        entity.setSubjectId(cursor.getString(offset + 2));
        entity.setImcdocId(cursor.getString(offset + 3));
        entity.setContentId(cursor.getString(offset + 4));
        entity.setContentType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ContentProgress entity, long rowId) {
        // Copies the generated row id into the entity so later updates and deletes target the
        // inserted row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ContentProgress entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true permits update calls for this entity type.
        return true;
    }
    
}
