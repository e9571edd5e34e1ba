/*
 * Maps UsersTest entities to the users_test SQLite table for the greenDAO framework. The static
 * methods create and drop the table and its unique index on subject, imcdoc and content id, which
 * allows at most one row per combination. bindValues fills an insert or update statement by
 * position, while readKey and both readEntity methods decode cursor rows from a column offset, so
 * all of them depend on the column order fixed by Properties and createTable. After an insert,
 * updateKeyAfterInsert stores the generated row id back on the entity.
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
 * DAO for table users_test.
*/
public class UsersTestDao extends AbstractDao<UsersTest, Long> {

    /**
     * Must match the literal table name used in the CREATE, DROP and index statements below.
     */
    public static final String TABLENAME = "users_test";

    /**
     * Properties of entity UsersTest.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 7 give the column order: statement slot = ordinal + 1 and cursor column =
         * offset + ordinal.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Date = new Property(1, Date.class, "date", false, "Date");
        public final static Property SubjectId = new Property(2, String.class, "subjectId", false, "SubjectId");
        public final static Property ImcdocId = new Property(3, String.class, "imcdocId", false, "ImcdocId");
        public final static Property ContentId = new Property(4, String.class, "contentId", false, "ContentId");
        /**
         * Declared as primitive int, so these three values can never be null and are bound and
         * read without null checks.
         */
        public final static Property Coefficient = new Property(5, int.class, "coefficient", false, "Coefficient");
        public final static Property Point = new Property(6, int.class, "point", false, "Point");
        public final static Property Maximum = new Property(7, int.class, "maximum", false, "Maximum");
    };


    public UsersTestDao(DaoConfig config) {
        super(config);
    }
    
    public UsersTestDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Applied to both statements, so createTable(db, true) can run against an existing schema
        // without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'users_test' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'Date' INTEGER NOT NULL ," + // 1: date
                "'SubjectId' TEXT NOT NULL ," + // 2: subjectId
                "'ImcdocId' TEXT NOT NULL ," + // 3: imcdocId
                "'ContentId' TEXT NOT NULL ," + // 4: contentId
                "'Coefficient' INTEGER NOT NULL ," + // 5: coefficient
                "'Point' INTEGER NOT NULL ," + // 6: point
                "'Maximum' INTEGER NOT NULL );"); // 7: maximum
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "users_test_idx ON users_test"
                + " (SubjectId,ImcdocId,ContentId);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, SQLite rejects dropping a table that is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'users_test'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, UsersTest entity) {
        // Clears values left from the previously bound entity, since greenDAO reuses the
        // statement.
        stmt.clearBindings();
 
        // When the id is null, slot 1 stays NULL and SQLite assigns an AUTOINCREMENT key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Stored as epoch milliseconds; a null date or null id string throws while binding because
        // these columns are required.
        stmt.bindLong(2, entity.getDate().getTime());
        stmt.bindString(3, entity.getSubjectId());
        stmt.bindString(4, entity.getImcdocId());
        stmt.bindString(5, entity.getContentId());
        // The int values widen to long for binding, e.g. a point of 7 is bound as 7L and read back
        // with getInt.
        stmt.bindLong(6, entity.getCoefficient());
        stmt.bindLong(7, entity.getPoint());
        stmt.bindLong(8, entity.getMaximum());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset allows reading from rows where this entity's columns do not start at column
        // 0, e.g. in joined queries.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UsersTest readEntity(Cursor cursor, int offset) {
        // Builds a new instance; only the id is null-checked because every other column is NOT
        // NULL in the schema.
        UsersTest entity = new UsersTest( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            new java.util.Date(cursor.getLong(offset + 1)), // date
            cursor.getString(offset + 2), // subjectId
            cursor.getString(offset + 3), // imcdocId
            cursor.getString(offset + 4), // contentId
            cursor.getInt(offset + 5), // coefficient
            cursor.getInt(offset + 6), // point
            cursor.getInt(offset + 7) // maximum
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UsersTest entity, int offset) {
        // Overwrites an existing instance field by field, matching the column positions used by
        // the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDate(new java.util.Date(cursor.getLong(offset + 1)));
        entity.setSubjectId(cursor.getString(offset + 2));
        entity.setImcdocId(cursor.getString(offset + 3));
        entity.setContentId(cursor.getString(offset + 4));
        entity.setCoefficient(cursor.getInt(offset + 5));
        entity.setPoint(cursor.getInt(offset + 6));
        entity.setMaximum(cursor.getInt(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(UsersTest entity, long rowId) {
        // Gives the entity its generated id so later updates and deletes address the right row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(UsersTest entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets callers update existing rows of this type.
        return true;
    }
    
}
