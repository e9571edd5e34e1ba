package com.selderex.mobibac2.helper;

import android.content.Context;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.model.ImctreeItem;
import com.selderex.mobibac2.model.ImctreeSection;
import com.selderex.mobibac2.model.Subject;
import com.selderex.mobibac2.model.SubjectContent;
import com.selderex.mobibac2.model.TestDate;
import com.selderex.mobibac2.model.TrainingBlock;
import com.selderex.mobibac2.model.TrainingChoice;
import com.selderex.mobibac2.model.TrainingItem;
import com.selderex.mobibac2.parser.PListParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class gives access to all plist files, using a PListParser, and stored thanks to related classes.
 * @see PListParser
 */
public class PListTools {
	
	private static final String LOG_TAG = "PListTools";
	
	/** For each app launching, just contains current app view context, just to check if it matches with the current unique instance. */
	private final Context context;
	
	/** All plist file names are usually prefixed by a constant, with underscore separator. */
	private final String plistPrefix;
	
	/**
	 * Valid Unique instance of PListTools.
	 * The unique instance is reloaded only when the context class changes, to reinitialize Cache.
	 */ 
	private static PListTools uniqueInstance;
	
	/** Directory prefix for config pList files. */
	final private static String dirConfig = "config/";
	
	/** Directory prefix for imctree and revision pList files. */
	final private static String dirPlist = "plist/";
	
	/** Prefix for revision plist files (revXXX.plist). */
	final private static String revPlistPrefix = "rev";

	/** List of concerned plist names. */
	private final static String calendarPList = "calendar.plist";
	
	/**
	 * Cache for Subject list, filled only once.
	 */
	private List<Subject> subjects;
	private final static String subjectsPList = "subjects.plist";

	/**
	 * Cache for SubjectContent list, filled only once.
	 */
	private List<SubjectContent> subjectContents;
	private final static String subjectContentsPList = "subjectcontents.plist";
	
	/**
	 * Cache for TestDate list, filled only once.
	 */
	private List<TestDate> testDates;

	/**
	 * Cache for TrainingChoice list, filled only once.
	 */
	private List<TrainingChoice> revisionsChoices;
	private final static String revisionsPList = "revisions.plist";
	
	/**
	 * Comments list, parsed once.
	 */
	private List<String> comments;
	private final static String commentsPList = "comments.plist";
	
	/**
	 * Subject id for imctrees.
	 */
	private String subjectId;
	
	/**
	 * Maps Imctree keys and titles.
	 * These titles are taken in cache after they are retrieved, to avoid multiple parsings.
	 * (key = subject + suffixe, value = title).
	 */
	private Map<String, String> imctreeTitles;
	
	/***
	 * Private Constructor, for Singleton pattern.
	 * Used by getInstance method.
	 */
	private PListTools(Context context) {
		super();
		this.context = context;
		// The prefix is read once per instance from resources and applies to every file this
		// instance opens.
		this.plistPrefix = this.context.getString(R.string.plist_prefix);
		imctreeTitles = new LinkedHashMap<String, String>(); 
	}
	
	/***
	 * Static factory method, for Unique instance, which is returned.
	 * If the current context class is different from the stored one, we create a new unique instance 
	 * (we cannot store static Context).
	 * @param context Current app view context (as in an Activity).
	 * @return Unique instance of PlistTools.
	 */
	public static PListTools getInstance(Context context) {
		// The instance is rebuilt only when a context of another class arrives, which also drops
		// every cache. A new context of the same class keeps the old instance, its stored context
		// and its filled caches.
		if (uniqueInstance == null || 
				!context.getClass().getName().equals(uniqueInstance.context.getClass().getName())) {
			Log.v(LOG_TAG, "PListTools reinitialization.");
			uniqueInstance = new PListTools(context);
		}
		return uniqueInstance;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}
	
	// *************************************************************************************
	// Public Imctree accessors
	// *************************************************************************************

	/**
	 * Public Calendar accessor
	 * @return List of TestDate : section title and date.
	 */
	public List<TestDate> getCalendar() {
		// Each cache is filled on first access and kept for the life of this instance. A list that
		// failed to parse is cached as an empty list.
		if (testDates == null) {
			testDates = parseCalendar();
		}
		return testDates;
	}
	
	/**
	 * Public Subjects list accessor.
	 * @see Subject
	 */
	public List<Subject> getSubjects() {
		if (subjects == null) {
			subjects = parseSubjectsList();
		}
		return subjects;
	}
	
	/**
	 * Public SubjectContent List accessor.
	 * @see SubjectContent
	 */
	public List<SubjectContent> getSubjectContents() {
		if (subjectContents == null) {
			subjectContents = parseSubjectContentsList();
		}
		return subjectContents;
	}

	/**
	 * Public revision blocks accessor.
	 * @param subject Subject.
	 * @return List of revision blocks.
	 */
	public List<TrainingBlock> getTrainingBlocks(String subject) {
		// A Revision plist name is rev + currentPlistPrefix + "_" + subject
		return parseTrainingBlockLists(revPlistPrefix + this.plistPrefix + "_" + subject + ".plist");
	}

	/**
	 * Public Imctree title accessor, with filter for "coaching" subject.
	 * First, check if title is in cache (stored in Map). If not, parse PList containing titles., and put it
	 * in cache.
	 * @param subject Subject.
	 * @param suffixe Imctree key, between main part of db basename and ".plist" (if it exists).
	 * @return Title for Imctree.
	 */
	public String getImctreeTitle(String subject, String suffixe) {
		// a filter for "coaching.db"
		boolean withPrefix = !"coaching".equals(subject);
		
		// The cache key is the plain concatenation subject + suffixe, so different pairs that join
		// to the same text share one entry.
		String imctreeKey = subject + suffixe;
		
		// containsKey is checked rather than the value, so a null title from an invalid file is
		// cached as well. That file is then never parsed again while this instance lives.
		if (!imctreeTitles.containsKey(imctreeKey)) {
			// Is not in cache, we parse
			imctreeTitles.put(imctreeKey, parseImctreeTitle(imctreeKey + ".plist", withPrefix));
		}
		
		return imctreeTitles.get(imctreeKey);
	}

	/**
	 * Public Imctree accessor, with filter for "coaching" subject.
	 * @param subjectDb DB name for subject.
	 * @param subject Subject.
	 * @param suffixe Imctree key, between main part of db basename and ".plist" (if it exists).
	 * @return Imctree content.
	 */
	public List<ImctreeSection> getImctreeContent(String subjectDb, String subject, String suffixe) {
		// a filter for "coaching.db"
		boolean withPrefix = !"coaching".equals(subject);
		// This result is not cached: every call re-parses the plist and re-reads each row's
		// duration.
		return parseImctree(subject + suffixe + ".plist", subjectDb, subject, withPrefix, false, false);
	}
	
	/**
	 * Public Imctree Map accessor, to get imcdoc ids used in this Imctree, with filter for "coaching" subject.
	 * @param subject Subject.
	 * @param suffixe Imctree key, between main part of db basename and ".plist" (if it exists).
	 * @return Imctree Map (themeNames, imcdocIds).
	 */
	public Map<String, List<String>> getImctreeImcdocIds(String subject, String suffixe) {
		// a filter for "coaching.db"
		boolean withPrefix = !"coaching".equals(subject);
		return parseImctreeImcdocIds(subject + suffixe + ".plist", withPrefix);
	}
	
	/**
	 * Public speakers Imctree accessor.
	 * @param subject Subject. There is no filter for "coaching" subject.
	 * @param suffixe Imctree key, between main part of db basename and ".plist" (if it exists).
	 * @return Imctree content.
	 */
	public List<ImctreeSection> getImctreeSounds(String subject, String suffixe) {
		// Sound durations are read from files, so no subject database is needed and null is
		// passed.
		return parseImctree(subject + suffixe + ".plist", null, subject, true, false, true);
	}
	
	/**
	 * Public tests Imctree accessor, with marks retrieved for each item. There is no filter for "coaching" subject.
	 * @param subjectDb DB name for subject.
	 * @param subject Subject.
	 * @param suffixe Imctree key, between main part of db basename and ".plist" (if it exists).
	 * @return Imctree content.
	 */
	public List<ImctreeSection> getImctreeTests(String subjectDb, String subject, String suffixe) {
		// Marks are read for every row on each call, so the returned values reflect the database
		// at call time.
		return parseImctree(subject + suffixe + ".plist", subjectDb, subject, true, true, false);
	}

	/**
	 * Public revisionsChoices accessor.
	 * Parse plist, if pList file is corresponding to revisions Choices.
	 * @return List of revisions choices (list of radio buttons for preferences).
	 * @see TrainingChoice
	 */
	public List<TrainingChoice> getRevisionsChoices() {
		if (revisionsChoices == null) {
			revisionsChoices = parseRevisionsChoicesList();
		}
		return revisionsChoices;
	}
	
	/**
	 * Public Comments accessor.
	 * Parse plist, if pList file is corresponding to Comments.
	 * @return List of comments.
	 */
	public List<String> getComments() {
		if (comments == null) {
			comments = parseComments();
		}
		return comments;
	}
	
	/**
	 * Public themeName accessor, always adding the prefix to the file name.
	 * @param imcdocId imcdocId to get versus themeName needed.
	 * @param subject Subject db name.
	 * @param suffixe Imctree key, between main part of db basename and ".plist" (if it exists).
	 * @return themeName corresponding to imcdocId, empty string if search failed.
	 */
	public String retrieveThemeName(String imcdocId, String subject, String suffixe) {
		return retrieveThemeName(imcdocId, subject, suffixe, true);
	}
	
	/**
	 * Public themeName accessor, to choose (or not) a filter for "coaching" subject.
	 * @param imcdocId imcdocId to get versus themeName needed.
	 * @param subject Subject db name.
	 * @param suffixe Imctree key, between main part of db basename and ".plist" (if it exists).
	 * @param withPrefix Flag to add prefix to file name for subject.
	 * @return themeName corresponding to imcdocId, empty string if search failed.
	 */
	public String retrieveThemeName(String imcdocId, String subject, String suffixe, boolean withPrefix) {
		// retrieve imcdoc theme name from the plist file
		return parseToRetrieveThemeName(imcdocId, subject + suffixe + ".plist", withPrefix);
	}

	// *************************************************************************************
	// Private Parsing methods
	// *************************************************************************************
	
	/**
	 * Parse plist calendar (calendar.plist).
	 * @return List of TestDate (Calendar section title and date).
	 * @see TestDate
	 */
	private List<TestDate> parseCalendar() {
		List<TestDate> testDates = new ArrayList<TestDate>();
		Object plistRoot;
		
		Calendar gregorianCalendar = GregorianCalendar.getInstance();
		
		plistRoot = parseConfigPList(calendarPList, dirConfig, true);

		if (plistRoot instanceof ArrayList<?>) {
			// to retrieve a list of test dates
			@SuppressWarnings("unchecked")
			List<Object> plistData = (ArrayList<Object>) plistRoot;
			
			for (Object dataElement : plistData) {
				if (dataElement instanceof ArrayList<?>) {
					// to retrieve a test date
					@SuppressWarnings("unchecked")
					List<String> calendarData = (ArrayList<String>) dataElement;
					
					if (calendarData.size() == 4) {
						// Each entry holds four strings: subject, day, month and year. A
						// non-numeric field throws NumberFormatException out of getCalendar.
						TestDate testDate = new TestDate();
						
						// to store settings data (Subject)
						testDate.setSubject(calendarData.get(0));
						
						// building date
						// calendarData.get(2) is the month; -1 because Calendar month begin at 0 for January
						gregorianCalendar.set(Integer.valueOf(calendarData.get(3)), 
								Integer.valueOf(calendarData.get(2)) - 1, Integer.valueOf(calendarData.get(1)));
						// One Calendar is reused for every entry. set changes only year, month and
						// day, so each date keeps the time of day at which parsing began. getTime
						// returns a new Date each call, so the stored dates do not share state.
						testDate.setDate(gregorianCalendar.getTime());
						
						testDates.add(testDate);
						
					} else {
						Log.e(LOG_TAG, "Invalid Calendar PList format.");
					}
				}
			}
		}
		
		return testDates;
	}
	
	/**
	 * Parse plist subjects list (subjects.plist).
	 * @return List of Subject (configuration data from subjects.plist).
	 * @see Subject
	 */
	private List<Subject> parseSubjectsList() {
		List<Subject> subjects = new ArrayList<Subject>();
		Object plistRoot;
		
		plistRoot = parseConfigPList(subjectsPList, dirConfig, true);

		if (plistRoot instanceof ArrayList<?>) {
			// List of Subjects
			@SuppressWarnings("unchecked")
			List<Object> plistData = (ArrayList<Object>) plistRoot;
			
			for (Object dataElement : plistData) {
				if (dataElement instanceof ArrayList<?>) {
					// to retrieve a subject
					@SuppressWarnings("unchecked")
					List<Object> subjectData = (ArrayList<Object>) dataElement;
					
					// An entry holds five elements: id, title, db prefix, sub-category list and
					// icon code. After the first failed check, the later checks are skipped.
					if (subjectData.size() == 5) {
						boolean noError = true;
						// Subject creation
						Subject subject = new Subject();
						
						// to store Subject data
						if (subjectData.get(0) instanceof String) {
							subject.setId(String.valueOf(subjectData.get(0)));
						} else {
							noError = false;
						}
						if (noError && subjectData.get(1) instanceof String) {
							subject.setTitle(String.valueOf(subjectData.get(1)));
						} else {
							noError = false;
						}
						if (noError && subjectData.get(2) instanceof String) {
							subject.setDbPrefix((String.valueOf(subjectData.get(2))));
						} else {
							noError = false;
						}
						// to store Array
						if (noError && subjectData.get(3) instanceof ArrayList<?>) {
							@SuppressWarnings("unchecked")
							List<Object> subCategoriesData = (ArrayList<Object>) subjectData.get(3);
							
							List<Integer> subCategories = new ArrayList<Integer>();
							for (Object subCategory : subCategoriesData) {
								// A single non-Integer sub-category drops the whole subject, not
								// just that value.
								if (noError && subCategory instanceof Integer) {
									subCategories.add((Integer)subCategory);
								} else {
									noError = false;
								}
							}
							// sub categories are stored only if all of them are valid
							if (noError) {
								// Sub-categories are set only when the whole list is valid, so the
								// subject never holds a partial list.
								subject.setSubCategories(subCategories);
							}
						}
						// A missing or non-string icon code does not invalidate the subject.
						// Likewise, a non-list element 3 leaves the subject without sub-categories
						// but keeps it.
						if (noError && subjectData.get(4) instanceof String) {
							subject.setIconCode(String.valueOf(subjectData.get(4)));
						} 
						
						// final adding to Subjects list
						if (noError) {
							subjects.add(subject);
						} else {
							Log.e(LOG_TAG, "Invalid Subjects PList format.");
						}
					} else {
						Log.e(LOG_TAG, "Invalid Subjects PList format.");
					}
				} else {
					Log.e(LOG_TAG, "Invalid Subjects PList format.");
				}
			}
		}
		
		return subjects;
	}

	/**
	 * Parse plist Revisions choices file (revisions.plist).
	 * @return List of revisions choices (list of radio buttons for preferences).
	 * @see TrainingChoice
	 */
	private List<TrainingChoice> parseRevisionsChoicesList() {
		List<TrainingChoice> revisionsChoices = new ArrayList<TrainingChoice>();
		Object plistRoot;
		
		plistRoot = parseConfigPList(revisionsPList, dirConfig, true);

		if (plistRoot instanceof ArrayList<?>) {
			// we retrieve all the dictionary of tables
			@SuppressWarnings("unchecked")
			List<Object> plistData = (ArrayList<Object>) plistRoot;
			
			for (Object dataElement : plistData) {
				// The first element is told apart by indexOf, which uses equals. A later element
				// with the same content as the first one is also handled as the subjects table.
				if (plistData.indexOf(dataElement) == 0) {
		            // First table is that of subjects, to choose among available subjects
					List<Subject> subjects = getSubjects();
					
					if (dataElement instanceof ArrayList<?>) {
						// to retrieve a Training choices
						@SuppressWarnings("unchecked")
						List<Object> revisionsChoiceData = (ArrayList<Object>) dataElement;
						
						if (revisionsChoiceData.size() == 2) {
							boolean noError = true;
							// to store Training data
							TrainingChoice choiceList = new TrainingChoice();
							
							if (revisionsChoiceData.get(0) instanceof String) {
								choiceList.setTitle(String.valueOf(revisionsChoiceData.get(0)));
							} else {
								noError = false;
							}
							if (noError && revisionsChoiceData.get(1) instanceof String) {
								choiceList.setNoneChoice(String.valueOf(revisionsChoiceData.get(1)));
							} else {
								noError = false;
							}
							if (noError) {
								// to retrieve related subjects
								List<String> choices = new ArrayList<String>();
								// Choices for the first table are the subject titles, read through
								// getSubjects. This parses subjects.plist if it is not cached yet.
								for (Subject subject : subjects) {
									choices.add(subject.getTitle());
								}
								choiceList.setChoices(choices);
								
								// final Training choices values adding to Training choices
								revisionsChoices.add(choiceList);
							} else {
								Log.e(LOG_TAG, "Invalid Revisions choices PList format.");
							}
						} else {
							Log.e(LOG_TAG, "Invalid Revisions choices PList format.");
						}
					}
				} else {
					if (dataElement instanceof ArrayList<?>) {
						// to retrieve a Training choices
						@SuppressWarnings("unchecked")
						List<Object> revisionsChoiceData = (ArrayList<Object>) dataElement;
						
						// Other tables hold a title, a "none" label and a list of strings. One
						// non-string choice drops the whole table.
						if (revisionsChoiceData.size() == 3) {
							boolean noError = true;
							// to store Training data
							TrainingChoice choiceList = new TrainingChoice();
							if (revisionsChoiceData.get(0) instanceof String) {
								choiceList.setTitle(String.valueOf(revisionsChoiceData.get(0)));
							} else {
								noError = false;
							}
							if (noError && revisionsChoiceData.get(1) instanceof String) {
								choiceList.setNoneChoice(String.valueOf(revisionsChoiceData.get(1)));
							} else {
								noError = false;
							}
							// to store Array
							if (noError && revisionsChoiceData.get(2) instanceof ArrayList<?>) {
								@SuppressWarnings("unchecked")
								List<Object> revisionsChoicesData = (ArrayList<Object>) revisionsChoiceData.get(2);
								
								List<String> choices = new ArrayList<String>();
								for (Object choiceData : revisionsChoicesData) {
									if (noError && choiceData instanceof String) {
										choices.add(String.valueOf(choiceData));
									} else {
										noError = false;
									}
								}
								// final adding to choices list
								if (noError) {
									choiceList.setChoices(choices);
								}
							} else {
								noError = false;
							}
							// final adding to Training choices list
							if (noError) {
								revisionsChoices.add(choiceList);
							} else {
								Log.e(LOG_TAG, "Invalid Revisions choices PList format.");
							}
						} else {
							Log.e(LOG_TAG, "Invalid Revisions choices PList format.");
						} 
					}
				}
			}			
		}
		
		return revisionsChoices;
	}

	/**
	 * Parse plist subjectcontent list (subjectcontents.plist).
	 * @return List of SubjectContent (configuration data from subjectcontents.plist).
	 * @see SubjectContent
	 */
	private List<SubjectContent> parseSubjectContentsList() {
		List<SubjectContent> subjectContents = new ArrayList<SubjectContent>();
		Object plistRoot;
		
		plistRoot = parseConfigPList(subjectContentsPList, dirConfig, true);

		if (plistRoot instanceof ArrayList<?>) {
			@SuppressWarnings("unchecked")
			List<Object> plistData = (ArrayList<Object>) plistRoot;
			
			for (Object dataElement : plistData) {
				if (dataElement instanceof ArrayList<?>) {
					// to retrieve a SubjectContent
					@SuppressWarnings("unchecked")
					List<Object> subjectContentData = (ArrayList<Object>) dataElement;
					
					if (subjectContentData.size() == 3) {
						boolean noError = true;
						// SubjectContent creation
						SubjectContent subjectContent = new SubjectContent();
						
						// The stored index is the position in the plist array, not in the returned
						// list. If entry 1 is invalid and skipped, entry 2 still gets index 2.
						int index = plistData.indexOf(dataElement);
						// store index
						subjectContent.setIndex(index);

						// to store SubjectContent data
						if (subjectContentData.get(0) instanceof String) {
							subjectContent.setId(String.valueOf(subjectContentData.get(0)));
						} else {
							noError = false;
						}
						if (noError && subjectContentData.get(1) instanceof String) {
							subjectContent.setTitle(String.valueOf(subjectContentData.get(1)));
						} else {
							noError = false;
						}
						if (noError && subjectContentData.get(2) instanceof String) {
							subjectContent.setSuffixe((String.valueOf(subjectContentData.get(2))));
						} else {
							noError = false;
						}

						if (noError) {
							// final adding to SubjectContents list
							subjectContents.add(subjectContent);
						} else {
							Log.e(LOG_TAG, "Invalid SubjectContents PList format.");
						}
					} else {
						Log.e(LOG_TAG, "Invalid SubjectContents PList format.");
					}
				} else {
					Log.e(LOG_TAG, "Invalid SubjectContents PList format.");
				}
			}
		}
		
		return subjectContents;
	}
	
	/**
	 * Parse plist training block list.
	 * @param filename Name of training tree plist file to parse.
	 * @return List of TrainingBlock (training tree data).
	 * @see TrainingBlock
	 */
	private List<TrainingBlock> parseTrainingBlockLists(String filename) {
		List<TrainingBlock> trainingBlocks = new ArrayList<TrainingBlock>();
		Object plistRoot;
		
		Log.v(LOG_TAG, "Training block PList parsing : " + filename);
		// No prefix is added here, because the file name built by getTrainingBlocks already holds
		// it. With prefix "p" and subject "math", the asset opened is "plist/revp_math.plist".
		plistRoot = parseConfigPList(filename, dirPlist, false);

		if (plistRoot instanceof ArrayList<?>) {
			@SuppressWarnings("unchecked")
			List<Object> plistData = (ArrayList<Object>) plistRoot;
			
			for (Object dataElement : plistData) {
				if (dataElement instanceof ArrayList<?>) {
					// to retrieve a TrainingBlock
					@SuppressWarnings("unchecked")
					List<Object> blockData = (ArrayList<Object>) dataElement;
					
					if (blockData.size() == 2) {
						boolean noError = true;
						// TrainingBlock creation
						TrainingBlock block = new TrainingBlock();
						
						// to store TrainingBlock data
						if (blockData.get(0) instanceof String) {
							String timeBlockIdString = String.valueOf(blockData.get(0));
							// The block id is stored as a string in the plist. A non-numeric value
							// throws NumberFormatException out of this method.
							int timeBlockId = Integer.valueOf(timeBlockIdString);
							block.setTimeBlockId(timeBlockId);
						} else {
							noError = false;
						}
						// to store Array
						if (noError && blockData.get(1) instanceof ArrayList<?>) {
							@SuppressWarnings("unchecked")
							List<Object> itemsData = (ArrayList<Object>) blockData.get(1);
							for (Object itemData : itemsData) {
								if (noError && itemData instanceof ArrayList<?>) {
									@SuppressWarnings("unchecked")
									List <String> item = (ArrayList<String>) itemData;
									// An item holds five strings, and the fourth must be numeric.
									// One malformed item stops the remaining items and drops the
									// whole block.
									if (item.size() == 5) {
										// to store TrainingItem data
										TrainingItem trainingItem = new TrainingItem(
												item.get(0), item.get(1), item.get(2), Integer.valueOf(item.get(3)), 
												item.get(4));
										block.addItem(trainingItem);
									} else {
										noError = false;
									}
								} else {
									noError = false;
								}
							}
						} else {
							noError = false;
						}
						// final adding to TrainingBlocks list
						if (noError) {
							trainingBlocks.add(block);
						} else {
							Log.e(LOG_TAG, "Invalid Revisions PList " + filename + " format.");
						}
					} else {
						Log.e(LOG_TAG, "Invalid Revisions PList " + filename + " format.");
					}
				} else {
					Log.e(LOG_TAG, "Invalid Revisions PList " + filename + " format.");
				}
			}
		}
		
		return trainingBlocks;
	}

	/**
	 * Parse plist Imctrees title file (imctree files).
	 * @param filename name of PList file to parse (imctree).
	 * @param withPrefix Flag to add prefix to file name for subject.
	 * @return Imctree title, null if the plist is invalid.
	 */
	private String parseImctreeTitle(String filename, boolean withPrefix) {
		String imctreeTitle = null;
		
		Object plistRoot = parseConfigPList(filename, dirPlist, withPrefix);
		if (plistRoot instanceof ArrayList<?>) {
			// complete Imctree
			@SuppressWarnings("unchecked")
			List<Object> plistData = (ArrayList<Object>) plistRoot;
			
			Object dataElement;
			// The title is the first element of the root array. An empty root array throws
			// IndexOutOfBoundsException, which is not caught here.
			dataElement = plistData.get(0);

			if (dataElement instanceof String) {
				imctreeTitle = String.valueOf(dataElement);
			} else {
				Log.e(LOG_TAG, "Invalid Imctree PList " + filename + " format.");
			}
		} else {
			Log.e(LOG_TAG, "Invalid Imctree PList " + filename + " format.");
		}
		return imctreeTitle;
	}
	
	/**
	 * Parse plist Imctrees file (imctree files).
	 * @param filename name of PList file to parse (imctree).
	 * @param subjectDb DB name for subject. Can be null (for imctree speaker scrolling method).
	 * @param subject Subject.
	 * @param withPrefix Flag to add prefix to file name for subject.
	 * @param isTest True if we want imctree tests.
	 * @param isSound True if we want imctree speaker scrolling method.
	 * @return List of ImctreeSection (all imctree data).
	 * @see ImctreeSection
	 */
	private List<ImctreeSection> parseImctree(
			String filename, String subjectDb, String subject, boolean withPrefix, 
			boolean isTest, boolean isSound) {
		List<ImctreeSection> imcTreeData = new ArrayList<ImctreeSection>();
		Object plistRoot = parseConfigPList(filename, dirPlist, withPrefix);
		if (plistRoot instanceof ArrayList<?>) {
			// complete Imctree
			@SuppressWarnings("unchecked")
			List<Object> plistData = (ArrayList<Object>) plistRoot;
			
			Object dataElement;
			// Section data is the second element of the root array, a dictionary of section title
			// to rows. A root with fewer than two elements throws IndexOutOfBoundsException.
			dataElement = plistData.get(1);

			// The parser's dictionary keeps file order, so sections come back in the order they
			// appear in the plist.
			if (dataElement instanceof LinkedHashMap<?, ?>) {
				@SuppressWarnings("unchecked")
				Map<String, Object> dictionary = (LinkedHashMap<String, Object>)dataElement;
				Iterator<?> iterator = dictionary.entrySet().iterator();
			    while (iterator.hasNext()) {
			        @SuppressWarnings("unchecked")
			        Map.Entry<String, Object> mapEntry = (Map.Entry<String, Object>) iterator.next();
			        
			        String title = mapEntry.getKey();
			        dataElement = mapEntry.getValue();
			        boolean noError = true;
			        
			        // we create a Section for any Hashmap key
			        ImctreeSection newSection = new ImctreeSection();
			        if (title instanceof String) {
			        	newSection.setTitle(title);
					} else {
						noError = false;
					}
					// we add each row "item" to the imctreeSection content. First, we retrieve item
					if (noError && dataElement instanceof ArrayList<?>) {
						@SuppressWarnings("unchecked")
						List<Object> rowsData = (ArrayList<Object>) dataElement;

						// we browse array content
						List<ImctreeItem> rows = new ArrayList<ImctreeItem>();
						for (Object rowData : rowsData) {
							if (rowData instanceof ArrayList<?>) {
								@SuppressWarnings("unchecked")
								List<String> rowStrings = (ArrayList<String>) rowData;
								
								// each ImctreeItem is a 2 String ArrayList
								if (rowStrings.size() == 2) {
									// we create a Row
									ImctreeItem newRow = new ImctreeItem();
									// we add each String
									newRow.setImcdocId(rowStrings.get(0));
									newRow.setTitle(rowStrings.get(1));
									// if it is a test, we have to retrieve mark
									if (isTest) {
										// The test branch is checked first, so isTest wins when
										// both flags are true. Each row costs one mark lookup; the
										// first value is the mark and the second is the maximum
										// mark.
										List<Integer> markInfos = 
												AndroidUtils.retrieveMarkFromDb(context, subject, rowStrings.get(0));
										newRow.setMark(markInfos.get(0));
										newRow.setMaxMark(markInfos.get(1));
									} else if (isSound) {
										// we add each imcdoc sound duration
										newRow.setDuration(retrieveDurationFromFile(rowStrings.get(0)));
									} else {
										// we add each imcdoc duration
										newRow.setDuration(retrieveDurationFromDb(subjectDb, rowStrings.get(0)));
									}
									// any row must be added to the imctreeSection content
									rows.add(newRow);
								} else {
									// A bad row marks the whole section invalid, but the loop
									// still reads the remaining rows. So the section is dropped
									// only after every row has been processed, including any
									// database or file reads.
									noError = false;
								}
							} else {
								noError = false;
							}
							// end of current row, either OK or KO
						} // end of array parsing loop
						
						// we add rows in imctreeSection
						newSection.setRows(rows);
					} else {
						noError = false;
					}
					// final adding to all Imctree data
					if (noError) {
						imcTreeData.add(newSection);
					} else {
						Log.e(LOG_TAG, "Invalid Imctree PList " + filename + " format.");
					}		        
			    } // end of sections loop
			} else {
				Log.e(LOG_TAG, "Invalid Imctree PList " + filename + " format.");
			}
		} else {
			Log.e(LOG_TAG, "Invalid Imctree PList " + filename + " format.");
		}
		return imcTreeData;
	}
	
	/**
	 * Parse plist Imctrees file (imctree files). Used to get all imcdocIds.
	 * @param filename name of PList file to parse (imctree).
	 * @param withPrefix Flag to add prefix to file name for subject.
	 * @return Map of Imctree imcdocIds, classed by topic title.
	 */
	private Map<String, List<String>> parseImctreeImcdocIds(String filename, boolean withPrefix) {
		Map<String, List<String>> imcTreeData = new LinkedHashMap<String, List<String>>();
		Object plistRoot = parseConfigPList(filename, dirPlist, withPrefix);
		if (plistRoot instanceof ArrayList<?>) {
			// complete Imctree
			@SuppressWarnings("unchecked")
			List<Object> plistData = (ArrayList<Object>) plistRoot;
			
			Object dataElement;
			dataElement = plistData.get(1);

			if (dataElement instanceof LinkedHashMap<?, ?>) {
				@SuppressWarnings("unchecked")
				Map<String, Object> dictionary = (LinkedHashMap<String, Object>)dataElement;
				Iterator<?> iterator = dictionary.entrySet().iterator();
			    while (iterator.hasNext()) {
			        @SuppressWarnings("unchecked")
			        Map.Entry<String, Object> mapEntry = (Map.Entry<String, Object>) iterator.next();
			        
			        String title = mapEntry.getKey();
			        dataElement = mapEntry.getValue();
			        boolean noError = true;
			        
					if (dataElement instanceof ArrayList<?>) {
						@SuppressWarnings("unchecked")
						List<Object> rowsData = (ArrayList<Object>) dataElement;

						// we browse array content
						List<String> imcdocIds = new ArrayList<String>();
						for (Object rowData : rowsData) {
						    // Once one row is invalid, the rest of the section is skipped and the
						    // section's ids are left out of the map.
						    if (noError && rowData instanceof ArrayList<?>) {
								@SuppressWarnings("unchecked")
								List<String> rowStrings = (ArrayList<String>) rowData;
								
								// each ImctreeItem is a 2 String ArrayList
								if (rowStrings.size() == 2) {
									// we add each String
									imcdocIds.add(rowStrings.get(0));
								} else {
									noError = false;
								}
							} else {
								noError = false;
							}
						}
						// final adding to all Imctree data
						if (noError) {
							imcTreeData.put(title, imcdocIds);
						} else {
							Log.e(LOG_TAG, "Invalid Imctree PList " + filename + " format.");
						}
			        }
			    } // end of sections loop
			} else {
				Log.e(LOG_TAG, "Invalid Imctree PList " + filename + " format.");
			}
		} else {
			Log.e(LOG_TAG, "Invalid Imctree PList " + filename + " format.");
		}
		return imcTreeData;
	}	

	/**
	 * Parse plist comments file (comments.plist).
	 * @return List of comments (Preferences section).
	 */
	private List<String> parseComments() {
		List<String> comments = new ArrayList<String>();
		Object plistRoot;
		
		plistRoot = parseConfigPList(commentsPList, dirConfig, true);

		if (plistRoot instanceof ArrayList<?>) {
			@SuppressWarnings("unchecked")
			List<Object> plistData = (ArrayList<Object>) plistRoot;
			
			for (Object dataElement : plistData) {
				// Non-string elements are logged and skipped; the other comments are kept in file
				// order.
				if (dataElement instanceof String) {
					comments.add(String.valueOf(dataElement));
				} else {
					Log.e(LOG_TAG, "Invalid comments pList format.");
				}
			}
		} else {
			Log.e(LOG_TAG, "Invalid comments pList format.");
		}
		
		return comments;
	}

	/**
	 * Parse plist Imctrees file (imctree files) to get the themeName corresponding to imcdocId parameter.
	 * @param filename name of PList file to parse (imctree).
	 * @param withPrefix Flag to add prefix to file name for subject.
	 * @param imcdocId imcdoc Id to search for.
	 * @return themeName corresponding to imcdocId, empty string if search failed.
	 */
	private String parseToRetrieveThemeName(String imcdocId, String filename, boolean withPrefix) {
		String themeName = "";
		Object plistRoot;
		
		plistRoot = parseConfigPList(filename, dirPlist, withPrefix);

		if (plistRoot instanceof ArrayList<?>) {
			// complete Imctree
			@SuppressWarnings("unchecked")
			List<Object> plistData = (ArrayList<Object>) plistRoot;
			
			Object dataElement;
			dataElement = plistData.get(1);
			if (dataElement instanceof LinkedHashMap<?, ?>) {
				@SuppressWarnings("unchecked")
				Map<String, Object> dictionary = (LinkedHashMap<String, Object>)dataElement;
				Iterator<?> iterator = dictionary.entrySet().iterator();
			    while (iterator.hasNext()) {
			        @SuppressWarnings("unchecked")
			        Map.Entry<String, Object> mapEntry = (Map.Entry<String, Object>) iterator.next();
			        
			        String title = mapEntry.getKey();
			        dataElement = mapEntry.getValue();
			        boolean noError = true;
			        
			        if (title instanceof String && dataElement instanceof ArrayList<?>) {
						@SuppressWarnings("unchecked")
						List<Object> rowsData = (ArrayList<Object>) dataElement;

						// we browse array content
						for (Object rowData : rowsData) {
							if (rowData instanceof ArrayList<?>) {
								@SuppressWarnings("unchecked")
								List<String> rowStrings = (ArrayList<String>) rowData;
								
								// each ImctreeItem is a 2 String ArrayList
								if (rowStrings.size() == 2) {
									// The loop does not stop on a match, so if an id appears in
									// several sections, the last matching section's title is
									// returned. A section is still searched when some of its rows
									// are invalid; it is only logged.
									if (rowStrings.get(0).equals(imcdocId)) {
			        					// a theme name has been found
										themeName = title;
			        				}
								} else {
									noError = false;
								}
							} else {
								noError = false;
							}
							// end of current row, either OK or KO
						} // end of array parsing loop
			        } else {
			        	noError = false;
			        }
	
			        if (!noError) {
						Log.e(LOG_TAG, "Retrieve themeName: invalid Imctree PList " + filename + " format.");
					}
			    } // end of sections loop
			} else {
				Log.e(LOG_TAG, "Retrieve themeName: invalid Imctree PList " + filename + " format.");
			}
		} else {
			Log.e(LOG_TAG, "Retrieve themeName: invalid Imctree PList " + filename + " format.");
		}
		
		return themeName;
	}

	// *************************************************************************************
	// Common treatment method
	// *************************************************************************************

	/**
	 * To parse PList and return root tree.
	 * @param plistFilename PList filename to parse.
	 * @param directory plist or Config dir ("plist/" or "config/").
	 * @param addPrefix True if we want to add current subject file prefix to base filename (false for "coaching.db").
	 * @return root tree.
	 */
	@SuppressWarnings("null")
	private Object parseConfigPList(String plistFilename, String directory, boolean addPrefix) {
		PListParser plistParser = null;
		// we eventually add current subject file prefix to base filename (except for "coaching.db"). 
		String plistFile = plistFilename;
		if (addPrefix) {
			// The prefix is added only when the resource is non-empty, so file names get no
			// leading underscore. With prefix "p", "calendar.plist" in "config/" opens
			// "config/p_calendar.plist".
			if (this.plistPrefix != null && this.plistPrefix.length() > 0) {
				plistFile = this.plistPrefix + "_" + plistFile;
			}
		}
		try {
            // Any exception while opening or parsing leaves the parser null, so this method
            // returns null. Every caller treats a null root like any other non-list root: as an
            // invalid file.
            plistParser = new PListParser(context.getAssets().open(directory + plistFile));
        } catch (Exception e) {
            Log.e(LOG_TAG, "An exception has occurred during PList parsing :" + directory + plistFile);
            e.printStackTrace();
        }
        
        Object plistRoot = null;
        if (plistParser != null) {
        	Log.v(LOG_TAG, "plistParser not null");
        	plistRoot = plistParser.getRoot(); 
        } else {
        	Log.v(LOG_TAG, "plistParser null");
        }
        return plistRoot;
	}
		
	/**
	 * Reads a sound duration from its ".m4a.length.txt" file, in the apk expansion file or in the assets.
	 * @param imcdocId imcdoc Id of the sound.
	 * @return Sound duration, 0 if it could not be read.
	 */
	private int retrieveDurationFromFile(String imcdocId) {
		int duration = 0;
		
	    String fileName = "sounds/" + imcdocId + ".m4a.length.txt";

	    try {
	    	InputStream is = null;
	    	// With expansion files, the main expansion file is looked up under the last stored
	    	// version code, with patch version 0. If it cannot be found, the duration stays 0.
	    	if (context.getResources().getBoolean(R.bool.use_apk_expansion_files)) {
	    		// data which are in apk expansion files
	    		ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(
		    			context, GlobalPreferences.getInstance().getLastVersionCode(), 0);
	    		if (expansionFile != null) {
	    			is = expansionFile.getInputStream(fileName);
	    		}
	    	} else {
	    		is = context.getAssets().open(fileName);
	    	}
	    	
	    	if (is != null) {
	    		BufferedReader reader;
				reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String resultString;
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				is.close();
				resultString = sb.toString();
				// The lines are joined without separators before parsing. Only IOException is
				// caught, so an empty or non-numeric file throws NumberFormatException to the
				// caller.
				duration = Integer.parseInt(resultString);
	    	}
		} catch (IOException e) {
			Log.e(LOG_TAG, "An exception has occurred during file reading :" + fileName);
			e.printStackTrace();
		}
        return duration;
	}
	
	
	/**
	 * To get an imcdoc duration from the subject database.
	 * @param subjectDb DB name for subject.
	 * @param imcdocId imcdoc Id to get duration.
	 * @return Duration of the imcdoc, 0 if subjectDb is null.
	 */
	private int retrieveDurationFromDb(String subjectDb, String imcdocId) {
		int time = 0;
		
		if (subjectDb != null) {
			// The coaching flag is set only for the exact name "coaching.db". A database is opened
			// and closed for every row, so large imctrees mean many opens.
			ImcdocTools imcdocTools = new ImcdocTools(
					subjectDb, context, "coaching.db".equals(subjectDb));
			time = imcdocTools.loadImcdocDuration(imcdocId);
			// The database is closed right after the single duration lookup, so no connection is
			// kept between rows.
			imcdocTools.closeDatabase();
		}
		return time;
	}
}
