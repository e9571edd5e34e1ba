package com.selderex.mobibac2.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selderex.mobibac2.R;
import com.selderex.mobibac2.model.SimulatorSettings;
import com.selderex.mobibac2.model.SimulatorTest;
import com.selderex.mobibac2.model.SimulatorTestMark;
import com.selderex.mobibac2.model.SimulatorTestMarkComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the bac simulator database (series, specialties, tests and the user's test
 * marks) using the choices held in SimulatorSettings. The "1"/"0" strings below are the flag
 * values stored in the boolean-like columns.
 */
public class SimulatorTools
{
	private static final String LOG_TAG = "SimulatorTools";

	public static final int DATABASE_VERSION = 5;

	private Context context;
	private SQLiteDatabase db;
	private AndroidUtils androidUtils;

	/**
	 * Flags are stored as "1"/"0" and passed as strings, since selection arguments are bound as
	 * text.
	 */
	private final static String TRUE = "1", FALSE = "0";

	public static final int DEFAULT_FIRST_OPTION_COEFFICIENT = 2;
	public static final int DEFAULT_SECOND_OPTION_COEFFICIENT = 1;

	public static final String TEST_NATURE_WRITTEN = "Écrite",
			TEST_NATURE_SPOKEN = "Orale",
			TEST_NATURE_WRITTEN_SPOKEN = "Écrite et orale",
			TEST_NATURE_PRACTICE = "Pratique",
			TEST_NATURE_WRITTEN_PRACTICE = "Écrite et pratique", TEST_NATURE_CCF = "CCF";

	private static final int SIMULATOR_SUBJECT_ID_FRENCH = 1;

	private static final String SIMULATOR_SUBJECT_LV1 = "Langue vivante 1",
			SIMULATOR_SUBJECT_LV2 = "Langue vivante 2";

	private static final String SIMULATOR_SUBJECT_OIB_LV1 = "Langue et littérature";
	private static final String SIMULATOR_SUBJECT_HISTGEO = "Histoire-Géographie";
	private static final String SIMULATOR_SUBJECT_MATHS = "Mathématiques";

	public static final String SIMULATOR_SUBJECT_EUROORIENT_LV1 = "Langue vivante 1 (Section européenne ou de langue orientale)",
			SIMULATOR_SUBJECT_EUROORIENT_LV2 = "Langue vivante 2 (Section européenne ou de langue orientale)";

	public static final int SIMULATOR_SUBJECT_ID_LV1 = 9;

	public SimulatorTools(Context context)
	{
		this.context = context;

		this.androidUtils = new AndroidUtils();
		String databaseName = SimulatorTools.getDatabaseName(this.context);

		// DATABASE_VERSION is handed to the open helper together with the name built below.
		this.db = this.androidUtils.openWritableDatabase(databaseName, context, SimulatorTools.DATABASE_VERSION);
	}

	public static String getDatabaseName(Context context)
	{
		// The name is the prefix string resource followed by "_simulator.db".
		return context.getString(R.string.plist_prefix) + "_" + "simulator.db";
	}

	public LinkedHashMap<Integer, String> loadSeries()
	{
		String tableContent = "bac_serie";
		// Both columns are given in one string, which goes into the SELECT as is; the cursor still
		// holds them at indexes 0 and 1.
		String[] projectionContent = { "SerieId, Name" };
		String selectionContent = "IsVisible = ?";
		String[] selectionArgsContent = { SimulatorTools.TRUE };
		String orderContent = "SerieId ASC";
		Cursor cursorContent = this.db.query(tableContent, projectionContent, selectionContent, selectionArgsContent, null, null, orderContent);
		// LinkedHashMap keeps the SerieId ascending order of the query.
		LinkedHashMap<Integer, String> series = new LinkedHashMap<Integer, String>();
		while (cursorContent.moveToNext())
		{
			series.put(cursorContent.getInt(0), cursorContent.getString(1));
		}
		cursorContent.close();

		return series;
	}

	public LinkedHashMap<Integer, String> loadSpecialties(int serieId)
	{
		String tableContent = "bac_specialty";
		String[] projectionContent = { "SpecialtyId, Name" };
		String selectionContent = "SerieId = ?";
		String[] selectionArgsContent = { String.valueOf(serieId) };
		String orderContent = "SpecialtyId ASC";
		Cursor cursorContent = this.db.query(tableContent, projectionContent, selectionContent, selectionArgsContent, null, null, orderContent);
		LinkedHashMap<Integer, String> specialties = new LinkedHashMap<Integer, String>();

		while (cursorContent.moveToNext())
		{
			specialties.put(cursorContent.getInt(0), cursorContent.getString(1));
		}
		cursorContent.close();

		return specialties;
	}

	/**
	 * Init the mandatory bac tests marks for the initial bac tests mark setup.
	 */
	public void initBacTestMarks()
	{
		// Delete all tests marks from the table.
		this.clearBacTestMarks();

		// Load the user's simulator settings.
		SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();
		// If the settings are not loaded yet.
		if (!simulatorSettings.isLoaded())
		{
			// Loads it from SharedPreferences.
			simulatorSettings.loadSettingsFromPreferences(this.context);
		}

		// Order matters: subjects picked up by OIB and then by the specialty go into
		// excludedSubjects before the common query runs, so a subject is never given both a
		// specific and a generic test.
		List<Integer> bacTests = new ArrayList<Integer>();
		List<Integer> excludedSubjects = new ArrayList<Integer>();

		// If OIB mode is activated.
		if (simulatorSettings.isOIB())
		{
			// The OIB "Langue et littérature" replaces the LV1 studies.
			excludedSubjects.add(SimulatorTools.SIMULATOR_SUBJECT_ID_LV1);

			for (Map.Entry<Integer, Integer> entry : this.getOIBBySerieAndSubject(simulatorSettings.getSerieId(), SimulatorTools.SIMULATOR_SUBJECT_OIB_LV1).entrySet())
			{
				bacTests.add(entry.getKey());
				if (!excludedSubjects.contains(entry.getValue()))
				{
					excludedSubjects.add(entry.getValue());
				}
			}

			// If chinese is selected, just take "Mathématiques" as second
			// subject.
			if (simulatorSettings.isOIBChinois())
			{
				for (Map.Entry<Integer, Integer> entry : this.getOIBBySerieAndSubject(simulatorSettings.getSerieId(), SimulatorTools.SIMULATOR_SUBJECT_MATHS).entrySet())
				{
					bacTests.add(entry.getKey());
					if (!excludedSubjects.contains(entry.getValue()))
					{
						excludedSubjects.add(entry.getValue());
					}
				}
			}
			// No chinese, just take "histoire-géographie".
			else
			{
				for (Map.Entry<Integer, Integer> entry : this.getOIBBySerieAndSubject(simulatorSettings.getSerieId(), SimulatorTools.SIMULATOR_SUBJECT_HISTGEO).entrySet())
				{
					bacTests.add(entry.getKey());
					if (!excludedSubjects.contains(entry.getValue()))
					{
						excludedSubjects.add(entry.getValue());
					}
				}
			}
		}

		// If a specialty is selected.
		if (simulatorSettings.getSpecialtyId() != -1)
		{
			for (Map.Entry<Integer, Integer> entry : this.getCommonBySerieAndSpecialtyExcludingSubjects(simulatorSettings.getSerieId(), simulatorSettings.getSpecialtyId(), excludedSubjects).entrySet())
			{
				bacTests.add(entry.getKey());
				if (!excludedSubjects.contains(entry.getValue()))
				{
					excludedSubjects.add(entry.getValue());
				}
			}
		}

		// Gets the other common tests missing, excluding the subjects already
		// selected above.
		for (Map.Entry<Integer, Integer> entry : this.getCommonBySerieAndSpecialtyExcludingSubjects(simulatorSettings.getSerieId(), null, excludedSubjects).entrySet())
		{
			bacTests.add(entry.getKey());
		}

		// If EPS "complément" is activated.
		if (simulatorSettings.isEPSComplement())
		{
			for (int testId : this.getEPSComplementBySerie(simulatorSettings.getSerieId()))
			{
				bacTests.add(testId);
			}
		}

		// If section européenne ou de langue orientale.
		if (simulatorSettings.isSectionEuroOrient())
		{
			String subject = "";
			// If the section is on LV1.
			if (simulatorSettings.isLV1EuroOrient())
			{
				subject = SimulatorTools.SIMULATOR_SUBJECT_EUROORIENT_LV1;
			}
			// Otherwise the section is on LV2.
			else
			{
				subject = SimulatorTools.SIMULATOR_SUBJECT_EUROORIENT_LV2;
			}
			for (int testId : this.getOptionsEuroOrientBySerieAndSubject(simulatorSettings.getSerieId(), subject))
			{
				bacTests.add(testId);
			}
		}

		Log.v(SimulatorTools.LOG_TAG, "Bac tests: " + bacTests);

		// Adds the records.
		this.initTestMarks(bacTests);
	}

	/**
	 * Removes every mark row, option and rattrapage rows included.
	 */
	public void clearBacTestMarks()
	{
		this.db.delete("bac_test_mark", null, null);
	}

	/**
	 * Maps TestId to SubjectId in query order; the caller uses the SubjectId to exclude those
	 * subjects from the common query.
	 */
	private Map<Integer, Integer> getOIBBySerieAndSubject(int serieId, String subjectName)
	{
		Map<Integer, Integer> testsIds = new LinkedHashMap<Integer, Integer>();

		// Gets the tests marks for the series and subject
		String query = "SELECT t.TestId, t.SubjectId FROM bac_test t, bac_subject s WHERE t.SubjectId = s.SubjectId AND t.SerieId = ? AND s.Name = ? AND t.IsOption = ? AND t.IsEPSComplement = ? AND t.IsOIB = ? AND t.IsSectionEuroOrient = ?";

		String[] selectionArgs = { String.valueOf(serieId), subjectName, SimulatorTools.FALSE, SimulatorTools.FALSE, SimulatorTools.TRUE, SimulatorTools.FALSE };
		Cursor cursorContent = this.db.rawQuery(query, selectionArgs);
		while (cursorContent.moveToNext())
		{
			testsIds.put(cursorContent.getInt(0), cursorContent.getInt(1));
		}
		cursorContent.close();

		return testsIds;
	}

	private Map<Integer, Integer> getCommonBySerieAndSpecialtyExcludingSubjects(int serieId, Integer specialtyId, List<Integer> excludedSubjects)
	{
		Map<Integer, Integer> testsIds = new LinkedHashMap<Integer, Integer>();

		// Gets the tests marks for the series and specialty
		String query = "SELECT TestId, SubjectId FROM bac_test WHERE SerieId = ? AND SpecialtyId";
		// A null specialty needs "IS NULL", because "= NULL" never matches in SQL.
		if (specialtyId == null)
		{
			query += " IS NULL";
		}
		else
		{
			query += " = '" + specialtyId + "'";
		}

		// The specialty value and the NOT IN list are written into the text, so selectionArgs has
		// exactly five entries, matching the five '?' placeholders: serie then the four flags.
		query += " AND IsOption = ? AND IsEPSComplement = ? AND IsOIB = ? AND IsSectionEuroOrient = ?";

		String[] selectionArgs = { String.valueOf(serieId), SimulatorTools.FALSE, SimulatorTools.FALSE, SimulatorTools.FALSE, SimulatorTools.FALSE };

		// With an empty list the NOT IN clause is left out altogether.
		if (excludedSubjects.size() > 0)
		{
			String subjectsIds = "";
			for (int i = 0; i < excludedSubjects.size(); i++)
			{
				subjectsIds += "'" + excludedSubjects.get(i) + "'";
				if (i != (excludedSubjects.size() - 1))
				{
					subjectsIds += ", ";
				}
			}
			query += " AND SubjectId NOT IN (" + subjectsIds + ") ";
		}

		Cursor cursorContent = this.db.rawQuery(query, selectionArgs);
		while (cursorContent.moveToNext())
		{
			testsIds.put(cursorContent.getInt(0), cursorContent.getInt(1));
		}
		cursorContent.close();

		return testsIds;
	}

	private List<Integer> getEPSComplementBySerie(int serieId)
	{
		List<Integer> testsIds = new ArrayList<Integer>();

		// Gets the tests marks for the series and subject
		String tableContent = "bac_test";
		String[] projectionContent = { "TestId" };
		String selectionContent = "SerieId = ? AND IsEPSComplement = ?";
		String[] selectionArgsContent = { String.valueOf(serieId), SimulatorTools.TRUE };

		Cursor cursorContent = this.db.query(tableContent, projectionContent, selectionContent, selectionArgsContent, null, null, null);
		while (cursorContent.moveToNext())
		{
			testsIds.add(cursorContent.getInt(0));
		}
		cursorContent.close();

		return testsIds;
	}

	private List<Integer> getOptionsEuroOrientBySerieAndSubject(int serieId, String subjectName)
	{
		List<Integer> testsIds = new ArrayList<Integer>();

		// Gets the tests marks for the series and subject
		String query = "SELECT t.TestId FROM bac_test t, bac_subject s WHERE t.SubjectId = s.SubjectId AND t.SerieId = ? AND t.IsEPSComplement = ? AND t.IsSectionEuroOrient = ? AND t.IsOIB = ? AND s.Name = ? ORDER BY t.Name ASC, t.Nature ASC";

		String[] selectionArgs = { String.valueOf(serieId), SimulatorTools.FALSE, SimulatorTools.TRUE, SimulatorTools.FALSE, subjectName };

		Cursor cursorContent = this.db.rawQuery(query, selectionArgs);
		while (cursorContent.moveToNext())
		{
			testsIds.add(cursorContent.getInt(0));
		}
		cursorContent.close();

		return testsIds;
	}

	public List<SimulatorTestMark> getAnticipatedTests()
	{
		List<SimulatorTestMark> testMarks = new ArrayList<SimulatorTestMark>();

		// Gets the tests marks.
		String query = "SELECT tm.TestMarkId, tm.TestId, t.SubjectId, t.Name, t.Nature, t.Coefficient, tm.Mark, tm.IsRattrapage FROM bac_test t, bac_test_mark tm WHERE t.TestId = tm.TestId AND tm.IsRattrapage = ? AND t.IsAnticipated = ? AND t.IsOption = ? AND t.IsEPSComplement = ? AND t.IsSectionEuroOrient = ? AND t.IsOIB = ? ORDER BY t.Coefficient DESC, t.Name ASC, t.Nature ASC";

		String[] selectionArgs = { SimulatorTools.FALSE, SimulatorTools.TRUE, SimulatorTools.FALSE,
				SimulatorTools.FALSE, SimulatorTools.FALSE, SimulatorTools.FALSE };

		Cursor cursorContent = this.db.rawQuery(query, selectionArgs);
		while (cursorContent.moveToNext())
		{
			testMarks.add(SimulatorTools.cursorToSimulatorTestMark(cursorContent));
		}
		cursorContent.close();

		// Prepare a new list for the french marks.
		List<SimulatorTestMark> newTestMarks = new ArrayList<SimulatorTestMark>();
		// For each test marks.
		for (SimulatorTestMark testMark : testMarks)
		{
			// If the current test/mark is a french one.
			if (testMark.getTest().getSubjectId() == SimulatorTools.SIMULATOR_SUBJECT_ID_FRENCH)
			{
				// Move the test mark to the new list.
				newTestMarks.add(testMark);
			}
		}
		// Deletes the french test marks from the list.
		testMarks.removeAll(newTestMarks);

		// Build the comparator to sort the tests.
		SimulatorTestMarkComparator comparator = new SimulatorTestMarkComparator(false, true, true);

		// Sort the french exams.
		Collections.sort(newTestMarks, comparator);
		// Sort the others.
		Collections.sort(testMarks, comparator);

		// Appends the others to the french marks list.
		newTestMarks.addAll(testMarks);

		return newTestMarks;
	}

	/**
	 * Combines common marks with OIB and EPS complement marks only when those settings are on;
	 * options and section tests are not included.
	 */
	public List<SimulatorTestMark> getMandatoryTests()
	{
		// Load the user's simulator settings.
		SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();
		// If the settings are not loaded yet.
		if (!simulatorSettings.isLoaded())
		{
			// Loads it from SharedPreferences.
			simulatorSettings.loadSettingsFromPreferences(this.context);
		}

		List<SimulatorTestMark> testMarks = new ArrayList<SimulatorTestMark>();

		testMarks.addAll(this.getCommonMarks());

		if (simulatorSettings.isOIB())
		{
			testMarks.addAll(this.getOIBMarks());
		}

		if (simulatorSettings.isEPSComplement())
		{
			testMarks.addAll(this.getEPSComplementMarks());
		}

		// Build the comparator to sort the tests.
		SimulatorTestMarkComparator comparator = new SimulatorTestMarkComparator(false, true, true);

		// Sort the tests.
		Collections.sort(testMarks, comparator);

		return testMarks;
	}

	private List<SimulatorTestMark> getCommonMarks()
	{
		List<SimulatorTestMark> testMarks = new ArrayList<SimulatorTestMark>();

		// Gets the tests marks.
		String query = "SELECT tm.TestMarkId, tm.TestId, t.SubjectId, t.Name, t.Nature, t.Coefficient, tm.Mark, tm.IsRattrapage FROM bac_test t, bac_test_mark tm WHERE t.TestId = tm.TestId AND tm.IsRattrapage = ? AND t.IsAnticipated = ? AND t.IsOption = ? AND t.IsEPSComplement = ? AND t.IsSectionEuroOrient = ? AND t.IsOIB = ? ORDER BY t.Coefficient DESC, t.Name ASC, t.Nature ASC";

		String[] selectionArgs = { SimulatorTools.FALSE, SimulatorTools.FALSE, SimulatorTools.FALSE,
				SimulatorTools.FALSE, SimulatorTools.FALSE, SimulatorTools.FALSE };

		Cursor cursorContent = this.db.rawQuery(query, selectionArgs);
		while (cursorContent.moveToNext())
		{
			testMarks.add(SimulatorTools.cursorToSimulatorTestMark(cursorContent));
		}
		cursorContent.close();

		return testMarks;
	}

	private List<SimulatorTestMark> getOIBMarks()
	{
		List<SimulatorTestMark> testMarks = new ArrayList<SimulatorTestMark>();

		// Gets the tests marks.
		String query = "SELECT tm.TestMarkId, tm.TestId, t.SubjectId, t.Name, t.Nature, t.Coefficient, tm.Mark, tm.IsRattrapage FROM bac_test t, bac_test_mark tm WHERE t.TestId = tm.TestId AND tm.IsRattrapage = ? AND t.IsAnticipated = ? AND t.IsOption = ? AND t.IsEPSComplement = ? AND t.IsSectionEuroOrient = ? AND t.IsOIB = ? ORDER BY t.Coefficient DESC, t.Name ASC, t.Nature ASC";

		String[] selectionArgs = { SimulatorTools.FALSE, SimulatorTools.FALSE, SimulatorTools.FALSE,
				SimulatorTools.FALSE, SimulatorTools.FALSE, SimulatorTools.TRUE };

		Cursor cursorContent = this.db.rawQuery(query, selectionArgs);
		while (cursorContent.moveToNext())
		{
			testMarks.add(SimulatorTools.cursorToSimulatorTestMark(cursorContent));
		}
		cursorContent.close();

		return testMarks;
	}

	private List<SimulatorTestMark> getEPSComplementMarks()
	{
		List<SimulatorTestMark> testMarks = new ArrayList<SimulatorTestMark>();

		// Gets the tests marks.
		String query = "SELECT tm.TestMarkId, tm.TestId, t.SubjectId, t.Name, t.Nature, t.Coefficient, tm.Mark, tm.IsRattrapage FROM bac_test t, bac_test_mark tm WHERE t.TestId = tm.TestId AND tm.IsRattrapage = ? AND t.IsAnticipated = ? AND t.IsOption = ? AND t.IsEPSComplement = ? AND t.IsSectionEuroOrient = ? AND t.IsOIB = ? ORDER BY t.Coefficient DESC, t.Name ASC, t.Nature ASC";

		String[] selectionArgs = { SimulatorTools.FALSE, SimulatorTools.FALSE, SimulatorTools.FALSE,
				SimulatorTools.TRUE, SimulatorTools.FALSE, SimulatorTools.FALSE };

		Cursor cursorContent = this.db.rawQuery(query, selectionArgs);
		while (cursorContent.moveToNext())
		{
			testMarks.add(SimulatorTools.cursorToSimulatorTestMark(cursorContent));
		}
		cursorContent.close();

		return testMarks;
	}

	public LinkedHashMap<Integer, SimulatorTest> getOptionalTests()
	{
		// Load the user's simulator settings.
		SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();
		// If the settings are not loaded yet.
		if (!simulatorSettings.isLoaded())
		{
			// Loads it from SharedPreferences.
			simulatorSettings.loadSettingsFromPreferences(this.context);
		}

		LinkedHashMap<Integer, SimulatorTest> options = new LinkedHashMap<Integer, SimulatorTest>();

		if (simulatorSettings.isSectionEuroOrient())
		{
			String subjectEuroOrient = "";
			if (simulatorSettings.isLV1EuroOrient())
			{
				subjectEuroOrient = SimulatorTools.SIMULATOR_SUBJECT_EUROORIENT_LV1;
			}
			else
			{
				subjectEuroOrient = SimulatorTools.SIMULATOR_SUBJECT_EUROORIENT_LV2;
			}

			// Euro-orient options go in first so they head the map; a later put with the same
			// TestId replaces the value but keeps the first position.
			for (SimulatorTest test : this.getObjectOptionsEuroOrientBySerieAndSubject(simulatorSettings.getSerieId(), subjectEuroOrient))
			{
				options.put(test.getTestId(), test);
			}
		}

		for (SimulatorTest test : this.getOptionsBySerie(simulatorSettings.getSerieId()))
		{
			options.put(test.getTestId(), test);
		}

		return options;
	}

	private List<SimulatorTest> getObjectOptionsEuroOrientBySerieAndSubject(int serieId, String subjectName)
	{
		List<SimulatorTest> options = new ArrayList<SimulatorTest>();

		// Gets the tests marks for the series and subject
		String query = "SELECT t.TestId, t.SubjectId, t.Name, t.Nature, t.Coefficient, t.IsSectionEuroOrient FROM bac_test t, bac_subject s WHERE t.SubjectId = s.SubjectId AND t.SerieId = ? AND t.IsOption = ? AND t.IsEPSComplement = ? AND t.IsSectionEuroOrient = ? AND t.IsOIB = ? AND s.Name = ? ORDER BY t.Name ASC, t.nature ASC";

		String[] selectionArgs = { String.valueOf(serieId), SimulatorTools.TRUE, SimulatorTools.FALSE, SimulatorTools.TRUE, SimulatorTools.FALSE, subjectName };

		Cursor cursorContent = this.db.rawQuery(query, selectionArgs);
		while (cursorContent.moveToNext())
		{
			options.add(SimulatorTools.cursorToSimulatorTest(cursorContent));
		}
		cursorContent.close();

		return options;
	}

	private List<SimulatorTest> getOptionsBySerie(int serieId)
	{
		List<SimulatorTest> options = new ArrayList<SimulatorTest>();

		// Gets the tests marks for the series
		String query = "SELECT t.TestId, t.SubjectId, t.Name, t.Nature, t.Coefficient, t.IsSectionEuroOrient FROM bac_test t WHERE t.SerieId = ? AND t.IsOption = ? AND t.IsEPSComplement = ? AND t.IsSectionEuroOrient = ? AND t.IsOIB = ? ORDER BY t.Name ASC, t.nature ASC";

		String[] selectionArgs = { String.valueOf(serieId), SimulatorTools.TRUE, SimulatorTools.FALSE, SimulatorTools.FALSE, SimulatorTools.FALSE };

		Cursor cursorContent = this.db.rawQuery(query, selectionArgs);
		while (cursorContent.moveToNext())
		{
			options.add(SimulatorTools.cursorToSimulatorTest(cursorContent));
		}
		cursorContent.close();

		return options;
	}

	public LinkedHashMap<Integer, SimulatorTest> getRattrapageTests()
	{
		// Load the user's simulator settings.
		SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();
		// If the settings are not loaded yet.
		if (!simulatorSettings.isLoaded())
		{
			// Loads it from SharedPreferences.
			simulatorSettings.loadSettingsFromPreferences(this.context);
		}

		LinkedHashMap<Integer, SimulatorTest> rattrapages = new LinkedHashMap<Integer, SimulatorTest>();

		List<String> testNatures = new ArrayList<String>();
		testNatures.add(SimulatorTools.TEST_NATURE_WRITTEN);
		testNatures.add(SimulatorTools.TEST_NATURE_WRITTEN_SPOKEN);
		testNatures.add(SimulatorTools.TEST_NATURE_WRITTEN_PRACTICE);

		// Keying by TestId keeps one entry per test even if several marks point at it.
		List<SimulatorTest> testsMarks = this.getRattrapagesByNature(testNatures);

		for (SimulatorTest test : testsMarks)
		{
			rattrapages.put(test.getTestId(), test);
		}

		return rattrapages;
	}

	private List<SimulatorTest> getRattrapagesByNature(List<String> natures)
	{
		List<SimulatorTest> rattrapages = new ArrayList<SimulatorTest>();

		String allNatures = "";

		for (int i = 0; i < natures.size(); i++)
		{
			allNatures += "'" + natures.get(i) + "'";
			if (i != (natures.size() - 1))
			{
				allNatures += ", ";
			}
		}

		// Gets the tests marks for the series and subject
		String query = "SELECT t.TestId, t.SubjectId, t.Name, t.Nature, t.Coefficient, t.IsSectionEuroOrient FROM bac_test_mark tm, bac_test t WHERE tm.TestId = t.TestId AND tm.IsRattrapage = ? AND t.IsOption = ? AND t.Nature IN (" + allNatures + ") ORDER BY t.Name ASC, t.nature ASC";

		String[] selectionArgs = { SimulatorTools.FALSE, SimulatorTools.FALSE };

		Cursor cursorContent = this.db.rawQuery(query, selectionArgs);
		while (cursorContent.moveToNext())
		{
			rattrapages.add(SimulatorTools.cursorToSimulatorTest(cursorContent));
		}
		cursorContent.close();

		return rattrapages;
	}

	/**
	 * Averages first-round marks only: plain tests add mark × coefficient to the points and their
	 * coefficient to the divisor, while bonus and option tests add only points, so they can raise
	 * the result but never lower it. Example: 14 with coefficient 4 gives 56/4 = 14; a bonus of 13
	 * with coefficient 2 adds 6 points, giving 62/4 = 15.5. With no plain test the divisor stays 0
	 * and the double division yields NaN.
	 */
	public double calculateBacScore(boolean isRattrapage)
	{
		// Load the user's simulator settings.
		SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();
		// If the settings are not loaded yet.
		if (!simulatorSettings.isLoaded())
		{
			// Loads it from SharedPreferences.
			simulatorSettings.loadSettingsFromPreferences(this.context);
		}

		List<SimulatorTestMark> markRecords = this.getTestMarksByRattrapage(false);

		double bacTotalPoints = 0;
		double bacTotalCoefficient = 0;
		// For each test mark.
		for (SimulatorTestMark mark : markRecords)
		{
			// If the mark is not an option.
			if (!mark.getTest().isOption())
			{
				// If the mark is not a bonus.
				if (!mark.getTest().isBonus())
				{
					bacTotalPoints += mark.getMark() * mark.getTest().getCoefficient();
					bacTotalCoefficient += mark.getTest().getCoefficient();
				}
				// If the mark is a bonus, only add the exceeding points.
				else if (mark.getMark() > 10)
				{
					bacTotalPoints += (mark.getMark() - 10) * mark.getTest().getCoefficient();
				}
			}
			// If the test is an option.
			else
			{
				// If it's the first option.
				if (mark.getTestMarkId() == simulatorSettings.getOption1())
				{
					// If the mark is above 10.
					if (mark.getMark() > 10)
					{
						// Add the points above to the bac global points.
						bacTotalPoints += (mark.getMark() - 10) * mark.getTest().getCoefficient();
					}
				}
				// Second option.
				else if (mark.getTestMarkId() == simulatorSettings.getOption2())
				{
					if (mark.getMark() > 10)
					{
						// The second option ignores its coefficient: a 15 always adds exactly 5
						// points.
						bacTotalPoints += mark.getMark() - 10;
					}
				}
			}
		}

		// If the form is a rattrapage form.
		if (isRattrapage)
		{

			// Rattrapage counts only when both slots are filled; with one slot still -1 the
			// first-round score is returned unchanged.
			if (simulatorSettings.getRattrapage1() != -1
					&& simulatorSettings.getRattrapage2() != -1)
			{
				List<Integer> rattrapageIds = new ArrayList<Integer>();
				rattrapageIds.add(simulatorSettings.getRattrapage1());
				rattrapageIds.add(simulatorSettings.getRattrapage2());

				// For each rattrapages ids.
				for (int rattrapageId : rattrapageIds)
				{
					SimulatorTestMark rattrapageRecord = this.getMarkByTestMarkId(rattrapageId);

					// Gets the first round record.
					SimulatorTestMark markRecord = this.getRattrapageFirstGroupRecord(rattrapageRecord.getTest().getTestId());

					// If the rattrapage is better than the first round.
					if (rattrapageRecord.getMark() > markRecord.getMark())
					{
						// The diff of points is added to the total bac
						// points.
						bacTotalPoints += (rattrapageRecord.getMark() - markRecord.getMark()) * markRecord.getTest().getCoefficient();
					}
				}
			}
		}

		return bacTotalPoints / bacTotalCoefficient;
	}

	private List<SimulatorTestMark> getTestMarksByRattrapage(boolean isRattrapage)
	{
		List<SimulatorTestMark> testMarks = new ArrayList<SimulatorTestMark>();

		// Gets the tests marks.
		String query = "SELECT tm.TestMarkId, tm.TestId, t.SubjectId, t.Name, t.Nature, t.Coefficient, t.isOption, t.isBonus, t.isSectionEuroOrient, tm.Mark, tm.IsRattrapage FROM bac_test t, bac_test_mark tm WHERE t.TestId = tm.TestId AND tm.IsRattrapage = ?";

		// Both flag values are accepted; calculateBacScore asks only for first-round marks.
		String[] selectionArgs = { isRattrapage ? SimulatorTools.TRUE : SimulatorTools.FALSE };

		Cursor cursorContent = this.db.rawQuery(query, selectionArgs);
		while (cursorContent.moveToNext())
		{
			testMarks.add(SimulatorTools.cursorToFullSimulatorTestMark(cursorContent));
		}
		cursorContent.close();

		return testMarks;
	}

	/**
	 * Gets a test mark by its test mark ID.
	 * 
	 * @param database
	 *            The database to search in.
	 * @param testMarkId
	 *            The test mark ID to search for.
	 * @return A {@link SimulatorTestMark} object linked with the searched
	 *         record, or an empty {@link SimulatorTestMark} object.
	 */
	public static SimulatorTestMark getMarkByTestMarkId(SQLiteDatabase database, int testMarkId)
	{
		// Get the records in the SQLITE table.

		// Gets the tests marks.
		String query = "SELECT tm.TestMarkId, tm.TestId, t.SubjectId, t.Name, t.Nature, t.Coefficient, t.isOption, t.isBonus, t.isSectionEuroOrient, tm.Mark, tm.IsRattrapage FROM bac_test t, bac_test_mark tm WHERE t.TestId = tm.TestId AND tm.TestMarkId = ?";
		String[] selectionArgs = { String.valueOf(testMarkId) };
		Cursor cursorContent = database.rawQuery(query, selectionArgs);

		SimulatorTestMark simulatorTestMark = new SimulatorTestMark();

		// Just go to the first record to get it.
		cursorContent.moveToFirst();
		// Just add if there is a record.
		if (!cursorContent.isAfterLast())
		{
			simulatorTestMark = SimulatorTools.cursorToFullSimulatorTestMark(cursorContent);
		}
		// Close the cursor object.
		cursorContent.close();

		// Return the record.
		return simulatorTestMark;
	}

	/**
	 * Gets a test mark by its test mark ID.
	 * 
	 * @param testMarkId
	 *            The test mark ID to search for.
	 * @return A {@link SimulatorTestMark} object linked with the searched
	 *         record, or an empty {@link SimulatorTestMark} object.
	 */
	private SimulatorTestMark getMarkByTestMarkId(int testMarkId)
	{
		return getMarkByTestMarkId(this.db, testMarkId);
	}

	/**
	 * Gets the first round record of a test.
	 * 
	 * @param testId
	 *            The test ID that has been rattraped of which first
	 *            round record to get.
	 * @return A {@link SimulatorTestMark} object linked with the searched
	 *         record on the first round, or an empty
	 *         {@link SimulatorTestMark} object.
	 */
	private SimulatorTestMark getRattrapageFirstGroupRecord(int testId)
	{
		// Get the records in the SQLITE table.

		// Gets the tests marks.
		String query = "SELECT tm.TestMarkId, tm.TestId, t.SubjectId, t.Name, t.Nature, t.Coefficient, t.isOption, t.isBonus, t.isSectionEuroOrient, tm.Mark, tm.IsRattrapage FROM bac_test t, bac_test_mark tm WHERE t.TestId = tm.TestId AND t.TestId = ? AND tm.IsRattrapage = ?";
		String[] selectionArgs = { String.valueOf(testId), SimulatorTools.FALSE };
		Cursor cursorContent = this.db.rawQuery(query, selectionArgs);

		SimulatorTestMark simulatorTestMark = new SimulatorTestMark();

		// Just go to the first record to get it.
		cursorContent.moveToFirst();
		// Just add if there is a record.
		if (!cursorContent.isAfterLast())
		{
			simulatorTestMark = SimulatorTools.cursorToFullSimulatorTestMark(cursorContent);
		}
		// Close the cursor object.
		cursorContent.close();

		// Return the record.
		return simulatorTestMark;
	}

	public boolean hasEuroOrientMention()
	{
		// Load the user's simulator settings.
		SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();
		// If the settings are not loaded yet.
		if (!simulatorSettings.isLoaded())
		{
			// Loads it from SharedPreferences.
			simulatorSettings.loadSettingsFromPreferences(this.context);
		}

		String subjectEuroOrient = "";

		if (simulatorSettings.isLV1EuroOrient())
		{
			subjectEuroOrient = SimulatorTools.SIMULATOR_SUBJECT_EUROORIENT_LV1;
		}
		else
		{
			subjectEuroOrient = SimulatorTools.SIMULATOR_SUBJECT_EUROORIENT_LV2;
		}

		SimulatorTestMark testMark = this.getSectionEuroOrient(subjectEuroOrient);

		String mandatorySubject = "";
		if (simulatorSettings.isLV1EuroOrient())
		{
			mandatorySubject = SimulatorTools.SIMULATOR_SUBJECT_LV1;
		}
		else
		{
			mandatorySubject = SimulatorTools.SIMULATOR_SUBJECT_LV2;
		}

		SimulatorTestMark simulatorTestMark = this.getFirstBySubject(mandatorySubject);

		// Needs at least 12 in the matching mandatory language and at least 10 in the section
		// test.
		return simulatorTestMark.getMark() >= 12 && testMark.getMark() >= 10;
	}

	/**
	 * Matches the test Name, not the subject name, and returns only the first first-round row;
	 * with no row, a new empty SimulatorTestMark is returned.
	 */
	private SimulatorTestMark getSectionEuroOrient(String subjectName)
	{
		// Get the records in the SQLITE table.

		// Gets the tests marks.
		String query = "SELECT tm.TestMarkId, tm.TestId, t.SubjectId, t.Name, t.Nature, t.Coefficient, t.IsOption, t.IsBonus, t.IsSectionEuroOrient, tm.Mark, tm.IsRattrapage FROM bac_test t, bac_test_mark tm WHERE t.TestId = tm.TestId AND tm.IsRattrapage = ? AND t.IsAnticipated = ? AND t.IsEPSComplement = ? AND t.IsSectionEuroOrient = ? AND t.IsOIB = ? AND t.Name = ?";
		String[] selectionArgs = { SimulatorTools.FALSE, SimulatorTools.FALSE, SimulatorTools.FALSE, SimulatorTools.TRUE, SimulatorTools.FALSE, subjectName };
		Cursor cursorContent = this.db.rawQuery(query, selectionArgs);

		SimulatorTestMark simulatorTestMark = new SimulatorTestMark();

		// Just go to the first record to get it.
		cursorContent.moveToFirst();
		// Just add if there is a record.
		if (!cursorContent.isAfterLast())
		{
			simulatorTestMark = SimulatorTools.cursorToFullSimulatorTestMark(cursorContent);
		}
		// Close the cursor object.
		cursorContent.close();

		// Return the record.
		return simulatorTestMark;
	}

	/**
	 * Matches the test Name among first-round marks. With several matching rows, which one comes
	 * first is not fixed because there is no ORDER BY.
	 */
	private SimulatorTestMark getFirstBySubject(String subjectName)
	{
		// Get the records in the SQLITE table.

		// Gets the tests marks.
		String query = "SELECT tm.TestMarkId, tm.TestId, t.SubjectId, t.Name, t.Nature, t.Coefficient, t.isOption, t.isBonus, t.isSectionEuroOrient, tm.Mark, tm.IsRattrapage FROM bac_test t, bac_test_mark tm WHERE t.TestId = tm.TestId AND tm.IsRattrapage = ? AND t.Name = ?";
		String[] selectionArgs = { SimulatorTools.FALSE, subjectName };
		Cursor cursorContent = this.db.rawQuery(query, selectionArgs);

		SimulatorTestMark simulatorTestMark = new SimulatorTestMark();

		// Just go to the first record to get it.
		cursorContent.moveToFirst();
		// Just add if there is a record.
		if (!cursorContent.isAfterLast())
		{
			simulatorTestMark = SimulatorTools.cursorToFullSimulatorTestMark(cursorContent);
		}
		// Close the cursor object.
		cursorContent.close();

		// Return the record.
		return simulatorTestMark;
	}

	private void initTestMarks(List<Integer> testsId)
	{
		// All inserts share one transaction. An exception is logged and ends the transaction
		// without success, so the whole batch is rolled back.
		try
		{
			// Start a new transaction.
			this.db.beginTransaction();

			for (int testId : testsId)
			{
				// Prepare the datas to insert.
				ContentValues values = new ContentValues();
				// TestMarkId is left null so that the database assigns the id.
				values.putNull("TestMarkId");
				values.put("TestId", testId);
				values.put("Mark", 0);
				values.put("IsRattrapage", SimulatorTools.FALSE);

				// Inserts the test mark in the database.
				this.db.insert("bac_test_mark", null, values);
			}

			// Set the transaction successful.
			this.db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Log.e(SimulatorTools.LOG_TAG, "initTestMarks: Error during the data insertions...");
			e.printStackTrace();
		}
		finally
		{
			// Ends the transaction.
			this.db.endTransaction();
		}
	}

	/**
	 * Returns the test mark id of the section test, or -1 when the section is off.
	 */
	public int getSectionEuroOrientTestMark()
	{
		// Load the user's simulator settings.
		SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();
		// If the settings are not loaded yet.
		if (!simulatorSettings.isLoaded())
		{
			// Loads it from SharedPreferences.
			simulatorSettings.loadSettingsFromPreferences(this.context);
		}

		SimulatorTestMark testMark;
		// If section européenne ou de langue orientale.
		if (simulatorSettings.isSectionEuroOrient())
		{
			String subject = "";
			// If the section is on LV1.
			if (simulatorSettings.isLV1EuroOrient())
			{
				subject = SimulatorTools.SIMULATOR_SUBJECT_EUROORIENT_LV1;
			}
			// Otherwise the section is on LV2.
			else
			{
				subject = SimulatorTools.SIMULATOR_SUBJECT_EUROORIENT_LV2;
			}

			testMark = this.getSectionEuroOrient(subject);
			return testMark.getTestMarkId();
		}

		return -1;
	}

	/**
	 * Returns a map with at most one entry, keyed by TestId; it is empty when the id is not found.
	 * Mark is read both as an int and as text, the text kept as the input value.
	 */
	public Map<Integer, SimulatorTestMark> getTestMarkByTestMarkId(int testMarkId)
	{
		// Gets the tests marks.
		String tableContent = "bac_test_mark";
		String[] projectionContent = { "TestMarkId, TestId, Mark, IsRattrapage" };
		String selectionContent = "TestMarkId = ?";
		String[] selectionArgsContent = { String.valueOf(testMarkId) };
		Cursor cursorContent = this.db.query(tableContent, projectionContent, selectionContent, selectionArgsContent, null, null, null);
		Map<Integer, SimulatorTestMark> testMark = new LinkedHashMap<Integer, SimulatorTestMark>();

		// Just go to the first record to get it.
		cursorContent.moveToFirst();
		// Just add if there is a record.
		if (!cursorContent.isAfterLast())
		{
			SimulatorTestMark simulatorTestMark = new SimulatorTestMark();
			simulatorTestMark.setTestMarkId(cursorContent.getInt(0));
			simulatorTestMark.setMark(cursorContent.getInt(2));
			simulatorTestMark.setRattrapage(cursorContent.getString(3).equals(SimulatorTools.TRUE));
			simulatorTestMark.setMarkInputValue(cursorContent.getString(2));

			testMark.put(cursorContent.getInt(1), simulatorTestMark);
		}
		// Close the cursor object.
		cursorContent.close();

		// Return the record.
		return testMark;
	}

	public int deleteTestMarkByTestMarkId(int testMarkId)
	{
		return this.db.delete("bac_test_mark", "TestMarkId = ?", new String[] { String.valueOf(testMarkId) });
	}

	public void changeOptionTestMarks(int position, int testId)
	{
		// Load the user's simulator settings.
		SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();
		// If the settings are not loaded yet.
		if (!simulatorSettings.isLoaded())
		{
			// Loads it from SharedPreferences.
			simulatorSettings.loadSettingsFromPreferences(this.context);
		}

		// Position 0, 1 and 2 mean option 1, option 2 and the euro option. Any other position
		// leaves -1, so a row is inserted but no setting records its id.
		int testMarkId = -1;
		switch (position)
		{
			case 0:
				testMarkId = simulatorSettings.getOption1();
				break;
			case 1:
				testMarkId = simulatorSettings.getOption2();
				break;
			case 2:
				testMarkId = simulatorSettings.getOptionEuro();
				break;
		}

		ContentValues values = new ContentValues();
		values.put("TestId", testId);
		// Switching an existing slot to another test resets its mark to 0.
		values.put("Mark", 0);

		// TestMarkId found, or "Aucune" in place of the euro test (the slot is already -1).
		if (testMarkId != -1 || testId == -1)
		{
			String selectionContent = "TestMarkId = ?";
			String[] selectionArgs = { String.valueOf(testMarkId) };
			// If an option is selected.
			if (testId != -1)
			{
				this.db.update("bac_test_mark", values, selectionContent, selectionArgs);
			}
			// If "Aucune" is selected.
			else
			{
				this.db.delete("bac_test_mark", selectionContent, selectionArgs);
				switch (position)
				{
					// Clearing the first option also deletes and clears the second one, so option
					// 2 is never set while option 1 is empty.
					case 0:
						simulatorSettings.setOption1(-1);
						// If the second option is not reseted to "Aucune".
						if (simulatorSettings.getOption2() != -1)
						{
							this.db.delete("bac_test_mark", selectionContent, new String[] { String.valueOf(simulatorSettings.getOption2()) });
							simulatorSettings.setOption2(-1);
						}
						break;
					case 1:
						simulatorSettings.setOption2(-1);
						break;
					case 2:
						simulatorSettings.setOptionEuro(-1);
						break;
				}

			}
		}
		// No testmarkid found (was "aucune").
		else
		{
			values.putNull("TestMarkId");
			values.put("IsRattrapage", SimulatorTools.FALSE);
			// insert returns the new row id, or -1 on failure, which is also the "none" value kept
			// in the settings.
			long newId = this.db.insert("bac_test_mark", null, values);

			switch (position)
			{
				case 0:
					simulatorSettings.setOption1((int) newId);
					break;
				case 1:
					simulatorSettings.setOption2((int) newId);
					break;
				case 2:
					simulatorSettings.setOptionEuro((int) newId);
					break;
			}
		}

	}

	/**
	 * Same slot handling as changeOptionTestMarks, for the two rattrapage slots (positions 0 and
	 * 1). New rows are stored with IsRattrapage set to "1".
	 */
	public void changeRattrapageTestMarks(int position, int testId)
	{
		// Load the user's simulator settings.
		SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();
		// If the settings are not loaded yet.
		if (!simulatorSettings.isLoaded())
		{
			// Loads it from SharedPreferences.
			simulatorSettings.loadSettingsFromPreferences(this.context);
		}

		int testMarkId = -1;
		switch (position)
		{
			case 0:
				testMarkId = simulatorSettings.getRattrapage1();
				break;
			case 1:
				testMarkId = simulatorSettings.getRattrapage2();
				break;
		}

		ContentValues values = new ContentValues();
		values.put("TestId", testId);
		values.put("Mark", 0);

		// TestMarkId found.
		if (testMarkId != -1)
		{
			String selectionContent = "TestMarkId = ?";
			String[] selectionArgs = { String.valueOf(testMarkId) };
			// If an option is selected.
			if (testId != -1)
			{
				this.db.update("bac_test_mark", values, selectionContent, selectionArgs);
			}
			// If "Aucune" is selected.
			else
			{
				this.db.delete("bac_test_mark", selectionContent, selectionArgs);
				switch (position)
				{
					case 0:
						simulatorSettings.setRattrapage1(-1);
						break;
					case 1:
						simulatorSettings.setRattrapage2(-1);
						break;
				}
			}
		}
		// No testmarkid found (was "aucune").
		else
		{
			values.putNull("TestMarkId");
			// Marking the row as rattrapage keeps it out of every first-round query in this class.
			values.put("IsRattrapage", SimulatorTools.TRUE);
			long newId = this.db.insert("bac_test_mark", null, values);

			switch (position)
			{
				case 0:
					simulatorSettings.setRattrapage1((int) newId);
					break;
				case 1:
					simulatorSettings.setRattrapage2((int) newId);
					break;
			}
		}
	}

	/**
	 * Writes only the Mark column of each row, all in one transaction; an exception rolls back
	 * every update in the batch.
	 */
	public void updateTestMarks(List<SimulatorTestMark> marks)
	{
		String selectionContent = "TestMarkId = ?";

		try
		{
			// Start a new transaction.
			this.db.beginTransaction();

			for (SimulatorTestMark mark : marks)
			{
				// Prepare the datas to update.
				ContentValues values = new ContentValues();
				values.put("Mark", mark.getMark());

				// Updates the test mark in the database.
				this.db.update("bac_test_mark", values, selectionContent, new String[] { String.valueOf(mark.getTestMarkId()) });
			}

			// Set the transaction successful.
			this.db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Log.e(SimulatorTools.LOG_TAG, "updateTestMarks: Error during the data updates...");
			e.printStackTrace();
		}
		finally
		{
			// Ends the transaction.
			this.db.endTransaction();
		}
	}

	/**
	 * Expects the eight columns of the first-round queries in this order: TestMarkId, TestId,
	 * SubjectId, Name, Nature, Coefficient, Mark, IsRattrapage.
	 */
	private static SimulatorTestMark cursorToSimulatorTestMark(Cursor cursorContent)
	{
		SimulatorTestMark simulatorTestMark = new SimulatorTestMark();

		simulatorTestMark.setTestMarkId(cursorContent.getInt(0));

		SimulatorTest simulatorTest = new SimulatorTest();

		simulatorTest.setTestId(cursorContent.getInt(1));
		simulatorTest.setSubjectId(cursorContent.getInt(2));
		simulatorTest.setName(cursorContent.getString(3));
		simulatorTest.setNature(cursorContent.getString(4));
		simulatorTest.setCoefficient(cursorContent.getInt(5));

		simulatorTestMark.setTest(simulatorTest);

		simulatorTestMark.setMark(cursorContent.getInt(6));
		// Only the text "1" counts as true; any other value gives false.
		simulatorTestMark.setRattrapage(cursorContent.getString(7).equals(SimulatorTools.TRUE));

		simulatorTestMark.setMarkInputValue(cursorContent.getString(6));

		return simulatorTestMark;
	}

	/**
	 * Expects eleven columns: the same first six, then IsOption, IsBonus, IsSectionEuroOrient,
	 * Mark, IsRattrapage. Moving a column in a query shifts every index here.
	 */
	private static SimulatorTestMark cursorToFullSimulatorTestMark(Cursor cursorContent)
	{
		SimulatorTestMark simulatorTestMark = new SimulatorTestMark();

		simulatorTestMark.setTestMarkId(cursorContent.getInt(0));

		SimulatorTest test = new SimulatorTest();

		test.setTestId(cursorContent.getInt(1));
		test.setSubjectId(cursorContent.getInt(2));
		test.setName(cursorContent.getString(3));
		test.setNature(cursorContent.getString(4));
		test.setCoefficient(cursorContent.getInt(5));

		test.setOption(cursorContent.getString(6).equals(SimulatorTools.TRUE));
		test.setBonus(cursorContent.getString(7).equals(SimulatorTools.TRUE));
		test.setSectionEuroOrient(cursorContent.getString(8).equals(SimulatorTools.TRUE));

		simulatorTestMark.setTest(test);

		simulatorTestMark.setMark(cursorContent.getInt(9));
		simulatorTestMark.setRattrapage(cursorContent.getString(10).equals(SimulatorTools.TRUE));

		simulatorTestMark.setMarkInputValue(cursorContent.getString(9));

		return simulatorTestMark;
	}


	/**
	 * Expects six columns: TestId, SubjectId, Name, Nature, Coefficient, IsSectionEuroOrient.
	 */
	private static SimulatorTest cursorToSimulatorTest(Cursor cursorContent)
	{
		SimulatorTest simulatorTest = new SimulatorTest();

		simulatorTest.setTestId(cursorContent.getInt(0));
		simulatorTest.setSubjectId(cursorContent.getInt(1));
		simulatorTest.setName(cursorContent.getString(2));
		simulatorTest.setNature(cursorContent.getString(3));
		simulatorTest.setCoefficient(cursorContent.getInt(4));
		simulatorTest.setSectionEuroOrient(cursorContent.getString(5).equals(SimulatorTools.TRUE));

		return simulatorTest;
	}

	/**
	 * Closes the database through the same helper that opened it.
	 */
	public void closeDatabase()
	{
		this.androidUtils.closeDatabase();
	}
}
