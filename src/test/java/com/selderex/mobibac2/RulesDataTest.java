/*
 * Checks the storage rules against real SQLite files under Robolectric. Progress and score rows
 * are kept one per content, each holding the latest values, and a schema upgrade empties both
 * tables. An upgrade script is cut into statements SQLite can run one by one, and upgrade scripts
 * are listed by their numeric version. The helpers at the bottom build rows the way the screens do
 * and fake an asset package from in-memory text.
 */
package com.selderex.mobibac2;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selderex.mobibac2.data.ContentProgress;
import com.selderex.mobibac2.data.DaoMaster;
import com.selderex.mobibac2.data.DaoSession;
import com.selderex.mobibac2.data.UsersTest;
import com.selderex.mobibac2.helper.AssetsUtils;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.SQLParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The storage rules: progress and scores kept one row per content in mobibac2-db, dropped on a schema bump, and
 * the upgrade files of a database split into statements and run in version order.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesDataTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from a reset process, so the DataMethods instance fetched below is not
        // one an earlier test left open.
        AppRunner.resetProcess();
    }

    @Test
    public void progressAndScoresAreStoredOncePerContentAndReadBack() throws Exception {
        DataMethods data = DataMethods.getInstance(AppRunner.context());

        // The first progress for mat_c1 is reported as added and the second, for the same content,
        // returns false. The loadAll check further down still finds date 5000 rather than 1000, so
        // false means no new row, not that nothing was written.
        assertTrue(data.addContentProgress(progress(1000)));
        assertFalse(data.addContentProgress(progress(5000)));
        // The content comes back once for subject mat, not once per call.
        assertEquals(Arrays.asList("mat_c1"), data.getViewedPageImcdocIds("mat"));

        // Two scores for the same question q1: the second must replace every field of the first
        // rather than add a row.
        data.setCurrentUsersTest(score(1000, 2, 3, 10));
        data.setCurrentUsersTest(score(5000, 3, 7, 8));
        // Reopening makes the reads below come from the stored file, not from anything the open
        // instance holds in memory.
        data = reopen(data);
        List<UsersTest> scores = data.getUsersTestByImcdocId("mat", "mat_t1");
        assertEquals(1, scores.size());
        UsersTest score = scores.get(0);
        // Date 5000, coefficient 3, points 7 and maximum 8 are all from the second call, so it
        // replaced the first.
        assertEquals(5000, score.getDate().getTime());
        assertEquals("q1", score.getContentId());
        assertEquals(3, score.getCoefficient());
        assertEquals(7, score.getPoint());
        assertEquals(8, score.getMaximum());
        List<ContentProgress> progress = data.getContentProgressDao().loadAll();
        assertEquals(1, progress.size());
        assertEquals(5000, progress.get(0).getDate().getTime());
        assertEquals("page", progress.get(0).getContentType());
    }

    @Test
    public void schemaBumpDropsStoredProgressAndScores() {
        // Opens mobibac2-db through the generated helper with no cursor factory, so onUpgrade can
        // be called by hand on the same connection.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(AppRunner.context(), "mobibac2-db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoSession session = new DaoMaster(db).newSession();
        session.getContentProgressDao().insert(new ContentProgress(null, new Date(), "mat", "mat_c1", "1", "page"));
        session.getUsersTestDao().insert(new UsersTest(null, new Date(), "mat", "mat_t1", "q1", 1, 5, 10));

        // A bump of one version is enough. The rows inserted above must be gone, and count still
        // works, so the tables exist again after the drop.
        helper.onUpgrade(db, DaoMaster.SCHEMA_VERSION, DaoMaster.SCHEMA_VERSION + 1);

        assertEquals(0, session.getContentProgressDao().count());
        assertEquals(0, session.getUsersTestDao().count());
        helper.close();
    }

    @Test
    public void upgradeFileIsSplitIntoTheStatementsItHolds() throws Exception {
        AssetManager assets = assetsWith("sql/upgrade-tes_success-4.sql",
                "-- version 4; notes on the trophies\n"
                + "/* one table; two rows */\n"
                + "CREATE TABLE `note` (`Id` INTEGER PRIMARY KEY, `Text` TEXT);\n"
                + "INSERT INTO `note` VALUES (1, 'Bravo ; l''élève -- a tout vu'); -- first row\n"
                + "INSERT INTO \"note\" VALUES (2, 'a /* b */ c')\n");

        List<String> statements = SQLParser.parseSQLFile("sql/upgrade-tes_success-4.sql", assets);

        // Three statements: the header comment lines yield none, and the last INSERT counts even
        // without its semicolon.
        assertEquals(3, statements.size());
        // An in-memory database, so running each parsed statement shows it is valid SQL on its
        // own.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        for (String statement : statements) {
            db.execSQL(statement);
        }
        Cursor cursor = db.rawQuery("SELECT Text FROM note ORDER BY Id", null);
        assertTrue(cursor.moveToNext());
        // SQLite turns the doubled quote into one, and the quoted ';' and '--' are still there, so
        // the parser left the string whole.
        assertEquals("Bravo ; l'élève -- a tout vu", cursor.getString(0));
        assertTrue(cursor.moveToNext());
        assertEquals("a /* b */ c", cursor.getString(0));
        cursor.close();
        db.close();
    }

    @Test
    public void upgradeFilesAreListedInVersionOrder() throws Exception {
        AssetManager assets = assetsWith("sql/upgrade-tes_success-10.sql", "", "sql/upgrade-tes_success-4.sql", "",
                "sql/upgrade-tes_success-9.sql", "");

        // Numeric order is expected: a plain string sort would put version 10 before 4 and 9.
        assertArrayEquals(new String[] { "upgrade-tes_success-4.sql", "upgrade-tes_success-9.sql",
                "upgrade-tes_success-10.sql" }, AssetsUtils.list("sql", assets));
    }

    /** A page seen, built as the screens build it. */
    private static ContentProgress progress(long time) {
        ContentProgress progress = new ContentProgress();
        progress.setDate(new Date(time));
        progress.setImcdocId("mat_c1");
        progress.setContentId("1");
        progress.setContentType("page");
        progress.setSubjectId("mat");
        return progress;
    }

    /** The score of question q1, built as the test score page builds it. */
    private static UsersTest score(long time, int coefficient, int point, int maximum) {
        UsersTest score = new UsersTest();
        score.setDate(new Date(time));
        score.setSubjectId("mat");
        score.setImcdocId("mat_t1");
        score.setContentId("q1");
        score.setCoefficient(coefficient);
        score.setPoint(point);
        score.setMaximum(maximum);
        return score;
    }

    /** Closes the database and opens it again as a new process would, so rows are read from the file. */
    private static DataMethods reopen(DataMethods data) throws Exception {
        // Closing before the process reset lets the next getInstance open the file again instead
        // of reusing the old connection.
        data.close();
        AppRunner.resetProcess();
        return DataMethods.getInstance(AppRunner.context());
    }

    /** An AssetManager over a package holding the given assets (path, content, path, content...). */
    private static AssetManager assetsWith(String... files) throws Exception {
        // The fake package is a zip whose entries sit under assets/, as in an APK, and the file is
        // removed when the JVM exits.
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            // files must hold path/content pairs, so i steps by two and files[i + 1] is that
            // path's content.
            for (int i = 0; i < files.length; i += 2) {
                out.putNextEntry(new ZipEntry("assets/" + files[i]));
                out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // AssetManager's no-argument constructor and addAssetPath are not public API, so both are
        // reached by reflection; the manager then reads the zip's assets.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
        addAssetPath.setAccessible(true);
        addAssetPath.invoke(assets, apk.getPath());
        return assets;
    }
}
