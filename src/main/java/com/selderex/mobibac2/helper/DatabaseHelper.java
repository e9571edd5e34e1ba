package com.selderex.mobibac2.helper;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selderex.mobibac2.model.SimulatorSettings;
import com.selderex.mobibac2.model.SimulatorTestMark;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";

    private final Context myContext;
    private SQLiteDatabase myDataBase;
    private final String DB_NAME;
    private static final String SQL_ASSETS_DIR = "sql";
    private static final String UPGRADE_FILE_PREFIX = "upgrade-";
    private static final String UPGRADE_FILE_SUFFIX = ".sql";
    private static final String UPGRADE_FILE_SEPARATOR = "-";

    private final String DB_PATH;

    /** true if the database was upgraded */
    private boolean upgraded;

    public DatabaseHelper(Context context, String dbName, int databaseVersion) {
        /* NOTE: you must implement your own constructor and can not use a default constructor from the superclass. */
        super(context, dbName, null, databaseVersion);
        DB_NAME = dbName;
        DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        myContext = context;
        upgraded = false;
        Log.v(TAG, "DB_NAME = " + DB_NAME + " ; DB_VERSION = " + databaseVersion);
    }

    /**
     * Indique si les données ont été réinstallées suite à la mise à jour de la base de données.
     * @return true si les données ont été réinstallées, sinon false
     */
    public boolean wasUpgraded() {
        return upgraded;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() throws IOException {
        // The copy from assets happens only when no database file exists yet. An existing file is
        // never overwritten here.
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            //By calling this method and empty database will be created into the default system path
            // of your application so we are gonna be able to overwrite that database with our database.
            this.getReadableDatabase().close();
            try {
                copyDataBase();
            } catch (IOException e) {
                // The IOException becomes an Error, which ordinary catch (Exception) blocks do not
                // intercept.
                throw new Error("Error copying database " + DB_NAME);
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    public boolean checkDataBase() {
        String myPath = DB_PATH + DB_NAME;
        File dbFile = myContext.getDatabasePath(myPath);
        return dbFile.exists();
    }

    private boolean deleteDataBase() {
        String myPath = DB_PATH + DB_NAME;
        File dbFile = myContext.getDatabasePath(myPath);
        return dbFile.delete();
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     * */
    private void copyDataBase() throws IOException {
        //Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open("databases/" + DB_NAME);

        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;

        //Open the empty db as the output stream
        OutputStream myOutput = null;
        try {
            myOutput = new FileOutputStream(outFileName);

            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        } finally {
            //Close the streams, also when the copy fails
            if (myOutput != null) {
                myOutput.close();
            }
            myInput.close();
        }

        Log.i(TAG, "Database " + DB_NAME + " copied!");
    }

    /**
     * Exécute le fichier de requêtes SQL dont le nom est passé en paramètre.
     * @param sqlFile le nom du fichier
     * @param db base de données sur laquelle les requêtes sont exécutées
     * @throws SQLException en cas d'erreur liée à une requête
     * @throws IOException en cas d'erreur de lecture du fichier
     */
    protected void execSQLFile(String sqlFile, SQLiteDatabase db) throws SQLException, IOException {
        Log.i(TAG, "Execute SQL file: " + sqlFile);

        // Statements run in file order. The first one that fails throws, and the statements after
        // it are not executed.
        for (String sqlInstruction : SQLParser.parseSQLFile(SQL_ASSETS_DIR + "/" + sqlFile, myContext.getAssets())) {
            Log.d(TAG, "    SQL: " + sqlInstruction);
            db.execSQL(sqlInstruction);
        }
    }

    public void openDataBase() throws SQLException {
        //Open the database
        String myPath = DB_PATH + DB_NAME;
        // This is a connection separate from the one SQLiteOpenHelper manages. close() releases
        // both.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        Log.i(TAG, "Database " + DB_NAME + " opened!");
    }

    @Override
    public synchronized void close() {
        if (myDataBase != null) {
            myDataBase.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Met à jour les données de la base de données si nécessaire.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.v(TAG, "Upgrade from version " + oldVersion + " to version " + newVersion);
        // Only the trophies and simulator databases are migrated in place by SQL files, so their
        // user data is kept. Every other database is replaced by its asset copy.
        if (DB_NAME.equals(TrophiesTools.getDatabaseName(myContext))
                || DB_NAME.equals(SimulatorTools.getDatabaseName(myContext))) {
            // DB_NAME must contain a '.', or substring throws. A name "x.db" gives the prefix
            // "upgrade-x-".
            String databaseName = DB_NAME.substring(0, DB_NAME.lastIndexOf('.'));
            String upgradeFilePrefix = UPGRADE_FILE_PREFIX + databaseName + UPGRADE_FILE_SEPARATOR;
            try {
                // rattrapage may hold LV1 for OIB students, check if we have to update settings
                if (DB_NAME.equals(SimulatorTools.getDatabaseName(myContext))) {
                    // Runs before the SQL files, so the saved marks are read with the old schema.
                    // -1 marks an empty rattrapage slot. Only the first slot whose test has
                    // subject 9 is cleared.
                    if (oldVersion < 4 && newVersion >= 4) {
                        SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();

                        // load settings
                        if (!simulatorSettings.isLoaded()) {
                            simulatorSettings.loadSettingsFromPreferences(myContext);
                        }

                        if (simulatorSettings.isOIB()) {
                            boolean lv1RattrapageFound = false;
                            // first check rattrapage 1
                            int rattrapageId1 = simulatorSettings.getRattrapage1();
                            if (rattrapageId1 != -1) {
                                SimulatorTestMark rattrapage1Mark = SimulatorTools.getMarkByTestMarkId(db, rattrapageId1);
                                if (rattrapage1Mark.getTest().getSubjectId() == SimulatorTools.SIMULATOR_SUBJECT_ID_LV1) {
                                    lv1RattrapageFound = true;
                                    simulatorSettings.setRattrapage1(-1);
                                }
                            }

                            if (!lv1RattrapageFound) {
                                // then check rattrapage 2
                                int rattrapageId2 = simulatorSettings.getRattrapage2();
                                if (rattrapageId2 != -1) {
                                    SimulatorTestMark rattrapage2Mark = SimulatorTools.getMarkByTestMarkId(db, rattrapageId2);
                                    if (rattrapage2Mark.getTest().getSubjectId() == SimulatorTools.SIMULATOR_SUBJECT_ID_LV1) {
                                        lv1RattrapageFound = true;
                                        simulatorSettings.setRattrapage2(-1);
                                    }
                                }
                            }
                            if (lv1RattrapageFound) {
                                // if modification then save rattrapages in preferences
                                simulatorSettings.saveRattrapagesInPreferences(myContext);
                            }
                        }
                    }
                }

                // Files run in the order the listing returns them, which is by version.
                for (String sqlFile : AssetsUtils.list(SQL_ASSETS_DIR, myContext.getAssets())) {
                    if (sqlFile.startsWith(upgradeFilePrefix) && sqlFile.endsWith(UPGRADE_FILE_SUFFIX)) {
                        // Extraire le numéro de version du nom du fichier
                        int sqlFileVersion = Integer.parseInt(
                                sqlFile.substring(upgradeFilePrefix.length(),
                                        sqlFile.length() - UPGRADE_FILE_SUFFIX.length()));
                        /*
                         * Analyse de la version : le fichier sera exécuté si et seulement si :
                         *   - oldVersion < sqlFileVersion
                         *   - sqlFileVersion <= newVersion
                         */
                        if (sqlFileVersion > oldVersion && sqlFileVersion <= newVersion) {
                            execSQLFile(sqlFile, db);
                        }
                    }
                }

                // reset users preferences data
                if (DB_NAME.equals(SimulatorTools.getDatabaseName(myContext))) {
                    // Runs after the SQL files, so it sees the upgraded schema.
                    if (oldVersion < 3 && newVersion >= 3) {
                        SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();

                        // load settings
                        if (!simulatorSettings.isLoaded()) {
                            simulatorSettings.loadSettingsFromPreferences(myContext);
                        }

                            // clean simulator scores if ES TMD
                        if (simulatorSettings.getSerieId() == 5
                                && simulatorSettings.getSpecialtyId() == 27) {
                            // clean simulator scores
                            db.execSQL("DELETE FROM `bac_test_mark`");

                            // clean preferences
                            simulatorSettings.clearSettings(myContext);
                        }
                    }
                    if (oldVersion < 5 && newVersion >= 5) {
                        SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();

                        // load settings
                        if (!simulatorSettings.isLoaded()) {
                            simulatorSettings.loadSettingsFromPreferences(myContext);
                        }

                        // clean preferences for these series
                        if (simulatorSettings.getSerieId() == 3
                                || simulatorSettings.getSerieId() == 4
                                || simulatorSettings.getSerieId() == 5) {

                            // clean preferences
                            simulatorSettings.clearSettings(myContext);
                        }
                    }
                }
            } catch (IOException ioe) {
                throw new RuntimeException("Database " + DB_NAME + " upgrade failed!", ioe);
            }
        }
        else {
            // Pour tous les autres types de bases de données, on les supprime puis on recopie
            // la base fournie dans les assets.
            if (checkDataBase()) {
                deleteDataBase();
            }
            try {
                copyDataBase();
            } catch (IOException e) {
                e.printStackTrace();
                throw new Error("Error copying database " + DB_NAME);
            }
        }
        // Set only when the upgrade finished without throwing.
        upgraded = true;
    }
}
