/*
 * Reads course documents from a SQLite database: content rows in imcdoc_content and document rows
 * in imcdoc, each keyed by an ImcdocId. A table of contents is itself a stored content row whose
 * text is split into pipe-separated entries, and several methods walk those entries to list or
 * fetch the content they point to. Lexicon entries are grouped by a letter taken from their id.
 * jdocLink markers in HTML are turned into lexicon links or plain text depending on whether the
 * target id exists. The database is opened in the constructor and released with closeDatabase.
 */
package com.selderex.mobibac2.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selderex.mobibac2.R;
import com.selderex.mobibac2.model.ImctreeItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImcdocTools {
	private static final String TAG = "ImcdocTools";

	/**
	 * Reassigned on every openDatabase, so it holds the handle that closeDatabase releases.
	 */
	private AndroidUtils androidUtils;

	private Context context;
	private SQLiteDatabase db;

	public static final int DATABASE_VERSION = 3;

	/**
	 * Unless isHealth is set, dbPath is a subject key expanded by getSubjectDatabaseName. If the
	 * helper reports an upgrade on the first open, the database is closed and opened again, so
	 * queries run on the second handle.
	 */
	public ImcdocTools(String dbPath, Context context, boolean isHealth) {
		this.context = context;
		if (!isHealth) {
			dbPath = getSubjectDatabaseName(this.context, dbPath);
		}
		openDatabase(dbPath);

		if (databaseWasUpgraded()) {
			Log.d(TAG, "Imcdoc database updated: relaunch it");
			closeDatabase();
			openDatabase(dbPath);
		}
	}

	private void openDatabase(String dbPath) {
		this.androidUtils = new AndroidUtils();
		this.db = this.androidUtils.openDatabase(dbPath, context, DATABASE_VERSION);
	}

	private boolean databaseWasUpgraded() {
		return this.androidUtils.getDbHelper().wasUpgraded();
	}

	/**
	 * For example, a plist_prefix string of "x" and dbPath "maths" give "x_maths_mobibac.db".
	 */
	public static String getSubjectDatabaseName(Context context, String dbPath) {
		return context.getString(R.string.plist_prefix) + "_" + dbPath + "_mobibac.db";
	}

	// ***********************************************************************************************************************************
	// CONTENT METHODS
	// ***********************************************************************************************************************************
	public String loadImcdocContent(String imcdocId) {
		// A page's body is looked up as contentId "1" with type "page" in html format.
		return loadImcdocContent(imcdocId, "1", "page");
	}

	public String loadImcdocTestQuestionContent(String imcdocTestId, String questionId) {
		return loadImcdocContent(imcdocTestId, questionId, "test");
	}

	public List<String> loadImcdocContentIds(String imcdocId) {
		return loadImcdocContentIdsFromToc(imcdocId, "toc", "toc");
	}

	public List<String> loadImcdocTestQuestionIds(String imcdocTestId) {
		// Question ids come from the TOC stored under contentId "tocTest" with type "misc".
		return loadImcdocContentIdsFromToc(imcdocTestId, "tocTest", "misc");
	}

	/**
	 * The duration is in seconds. Hours are dropped by the modulo, and seconds are shown only
	 * under ten minutes. 125 s gives " - durée : 2'05\"", 754 s gives " - durée : 12'", and 3725 s
	 * wraps to 2'05".
	 */
	public String loadFormattedImcdocDuration(String imcdocId) {
		int duration = loadImcdocDuration(imcdocId);
		int minutes = (duration / 60) % 60;
		int secondes = duration % 60;
		String message = " - durée : ";
		if (minutes < 10) {
			message += String.format(Locale.FRANCE, "%01d\'%02d\"", minutes, secondes);
		} else {
			message += String.format(Locale.FRANCE, "%02d\'", minutes);
		}

		return message;
	}

	public Collection<Map<String, String>> getParsedToc(String imcdocId) {
		return getParsedToc(imcdocId, "toc");
	}

	/**
	 * Only the main TOC "toc" is looked up with content type "toc"; any other TOC id uses "misc".
	 */
	public Collection<Map<String, String>> getParsedToc(String imcdocId, String tocId) {
		String contentTypeTOC = "misc";
		if (tocId.equals("toc")) {
			contentTypeTOC = "toc";
		}

		return getParsedToc(imcdocId, tocId, contentTypeTOC);
	}

	/**
	 * The TOC text is split on "</div><div>" into one segment per entry, and each segment on "|".
	 * Field 1 is the document id, 2 the content id, 3 the content type, and 5 the title with a
	 * trailing "</div>" and then "##" removed. Fields 0 and 4 are ignored. For example,
	 * "##x|doc1|3|page|y|Intro##</div>" gives doc1, 3, page and Intro. The TOC row must exist, and
	 * each segment needs at least six fields.
	 */
	public Collection<Map<String, String>> getParsedToc(String imcdocId, String tocId, String contentTypeTOC) {
		String TOC = loadImcdocContent(imcdocId, tocId, contentTypeTOC);
		String[] TOClines = TOC.split("</div><div>");

		Collection<Map<String, String>> parsedTocContent = new ArrayList<Map<String, String>>();
		for (int i = 0; i < TOClines.length; i++) {
			String line = TOClines[i];
			String[] elements = line.split("\\|");

			Map<String, String> parsedToc = new HashMap<String, String>();

			parsedToc.put("imcdocId", elements[1]);
			parsedToc.put("contentId", elements[2]);
			parsedToc.put("contentType", elements[3]);
			String title = elements[5].replaceAll("</div>$", "").replaceAll("##$", "");
			parsedToc.put("title", title);
			parsedTocContent.add(parsedToc);
		}

		return parsedTocContent;
	}

	public int loadImcdocDuration(String imcdocId) {
		return loadImcdocDuration(imcdocId, "misc", "txt");
	}

	// *****************************************************************************************************************************************************************************
	// BASIC TABLE-SPECIFIC OPERATIONS
	// ******************************************************************************************************************************************************************************
	public String loadImcdocContent(String imcdocId, String contentId, String contentType) {
		return loadImcdocContent(imcdocId, contentId, contentType, "html");

	}

	/**
	 * Returns the Content of the first row matching all four keys, or null if none matches.
	 * Further matching rows are ignored.
	 */
	public String loadImcdocContent(String imcdocId, String contentId, String contentType, String contentFormat) {
		String tableContent = "imcdoc_content";
		String[] projectionContent = { "Content" };
		String selectionContent = "ImcdocId=? AND ContentId =? AND ContentType =? AND ContentFormat =?";
		String[] selectionArgsContent = { imcdocId, contentId, contentType, contentFormat };
		Cursor cursorContent = db.query(tableContent, projectionContent, selectionContent, selectionArgsContent, null,
				null, null);
		String imcDoc = null;
		cursorContent.moveToFirst();
		// On an empty result moveToFirst fails and the cursor counts as after-last, so null is
		// returned.
		if (!cursorContent.isAfterLast()) {
			imcDoc = cursorContent.getString(0);
		}
		cursorContent.close();
		return imcDoc;
	}

	/**
	 * Concatenates, per content type, the contents of all TOC entries in TOC order. For example,
	 * entries of types page, page and test give "page" mapped to both page bodies joined and
	 * "test" mapped to one body.
	 */
	public Map<String, String> loadImcdocContentsFromToc(String imcdocId, String tocId, String tocContentType) {
		Map<String, String> imcdocContents = new HashMap<String, String>();
		Collection<Map<String, String>> parsedToc = getParsedToc(imcdocId, tocId, tocContentType);

		for (Iterator<Map<String, String>> it = parsedToc.iterator(); it.hasNext();) {
			Map<String, String> elements = it.next();
			String imcId = elements.get("imcdocId");
			String contentId = elements.get("contentId");
			String contentType = elements.get("contentType");
			if (imcdocContents.containsKey(contentType)) {
				imcdocContents.put(contentType,
						imcdocContents.get(contentType) + loadImcdocContent(imcId, contentId, contentType));
			} else {
				imcdocContents.put(contentType, loadImcdocContent(imcId, contentId, contentType));
			}
		}

		return imcdocContents;
	}

	/**
	 * Content ids in TOC order, with duplicates kept.
	 */
	public List<String> loadImcdocContentIdsFromToc(String imcdocId, String tocId, String tocContentType) {
		List<String> imcdocIds = new ArrayList<String>();
		Collection<Map<String, String>> parsedToc = getParsedToc(imcdocId, tocId, tocContentType);

		for (Iterator<Map<String, String>> it = parsedToc.iterator(); it.hasNext();) {
			Map<String, String> elements = it.next();
			String contentId = elements.get("contentId");
			imcdocIds.add(contentId);
		}
		return imcdocIds;
	}

	/**
	 * Sums the integer Content of every row whose ContentId starts with "time" (SQLite LIKE,
	 * case-insensitive for ASCII letters), so several timed parts add up. With no such row the
	 * result is 0.
	 */
	public int loadImcdocDuration(String imcdocId, String contentType, String contentFormat) {
		int imcdocDuration = 0;
		String tableContent = "imcdoc_content";
		String[] projectionContent = { "Content" };
		String selectionContent = "ImcdocId=? AND ContentType=? AND ContentFormat=? AND ContentId LIKE 'time%'";
		String[] selectionArgsContent = { imcdocId, contentType, contentFormat };
		Log.v(TAG, "loadImcdocTime : ImcdocId=" + imcdocId + " / ContentType=" + contentType + " / ContentFormat="
				+ contentFormat);
		Cursor cursorContent = db.query(tableContent, projectionContent, selectionContent, selectionArgsContent, null,
				null, null);
		while (cursorContent.moveToNext()) {
			imcdocDuration += cursorContent.getInt(0);
		}
		cursorContent.close();
		return imcdocDuration;
	}

	public String loadImcWhyForImcdoc(String imcdocId, String contentId) {
		return loadImcWhyForImcdoc(imcdocId, contentId, "misc", "html");
	}

	public String loadImcWhyForImcdoc(String imcdocId, String contentId, String contentType, String contentFormat) {
		// The explanation of a content is stored under its id plus "_w", so "q3" looks up "q3_w".
		// Returns null when absent.
		String imcWhyContentId = contentId + "_w";
		String tableContent = "imcdoc_content";
		String[] projectionContent = { "Content" };
		String selectionContent = "ImcdocId = ? AND ContentId = ? AND ContentType = ? AND ContentFormat = ?";
		String[] selectionArgsContent = { imcdocId, imcWhyContentId, contentType, contentFormat };
		Cursor cursorContent = db.query(tableContent, projectionContent, selectionContent, selectionArgsContent, null,
				null, null);
		String imcWhy = null;
		cursorContent.moveToFirst();
		if (!cursorContent.isAfterLast()) {
			imcWhy = cursorContent.getString(0);
		}
		cursorContent.close();
		return imcWhy;
	}

	/**
	 * Every imcdoc row of type lexicon, in ascending ROWID order.
	 */
	public List<ImctreeItem> loadLexiconItems() {

		List<ImctreeItem> lexiconItems = new ArrayList<ImctreeItem>();

		String tableContent = "imcdoc";
		String[] projectionContent = { "ImcdocId", "Title" };
		String selectionContent = "Type=?";
		String[] selectionArgsContent = { "lexicon" };
		String orderContent = "ROWID ASC";

		Cursor cursorContentId = db.query(tableContent, projectionContent, selectionContent, selectionArgsContent,
				null, null, orderContent);
		while (cursorContentId.moveToNext()) {
			ImctreeItem lexiconItem = new ImctreeItem();
			lexiconItem.setImcdocId(cursorContentId.getString(0));
			lexiconItem.setTitle(cursorContentId.getString(1));
			lexiconItems.add(lexiconItem);
		}
		cursorContentId.close();
		return lexiconItems;
	}

	/**
	 * Flattens the letter map, so ids come out letter by letter and, within a letter, in the
	 * items' sorted order rather than ROWID order.
	 */
	public List<String> loadLexiconImcdocIds() {
		List<String> imcdocIds = new ArrayList<String>();
		List<ImctreeItem> items = loadLexiconItems();
		SortedMap<String, List<ImctreeItem>> lexiconMap = loadLexiconMap(items);
		for (Map.Entry<String, List<ImctreeItem>> entry : lexiconMap.entrySet()) {
			for (ImctreeItem it : entry.getValue()) {
				String imcdocId = it.getImcdocId();
				imcdocIds.add(imcdocId);
			}
		}
		return imcdocIds;

	}

	/**
	 * Charge les clés de la hashMap contenant le lexique (première lettre des
	 * imcdocId)
	 * 
	 * @param lexiconItems
	 * 
	 * @return la hashmap sous forme de SortedMap
	 */
	public SortedMap<String, List<ImctreeItem>> loadLexiconMap(List<ImctreeItem> lexiconItems) {
		// Récupère les clés de lexique
		SortedMap<String, List<ImctreeItem>> dictLexicon = new TreeMap<String, List<ImctreeItem>>();

		for (int i = 0; i < lexiconItems.size(); i++) {
			ImctreeItem item = lexiconItems.get(i);
			String firstLetter;
			// The key is the character right after the first underscore of the id, upper-cased
			// with French rules. Without an underscore it is the fourth character. So
			// "lex_abeille" files under "A" and "lexzebu" under "Z". The id must have a character
			// at that position.
			int underscoreIndex = item.getImcdocId().indexOf("_");
			if (underscoreIndex >= 0) {
				firstLetter = item.getImcdocId().substring(underscoreIndex + 1, underscoreIndex + 2)
						.toUpperCase(Locale.FRANCE);
			} else {
				firstLetter = item.getImcdocId().substring(3, 4).toUpperCase(Locale.FRANCE);
			}

			List<ImctreeItem> itemsForLetter;
			if (dictLexicon.containsKey(firstLetter)) {
				itemsForLetter = dictLexicon.get(firstLetter);
			} else {
				itemsForLetter = new ArrayList<ImctreeItem>();
			}

			itemsForLetter.add(item);

			// Putting the list back matters only for a new letter; an existing list was already
			// changed in place.
			dictLexicon.put(firstLetter, itemsForLetter);
		}

		for (Map.Entry<String, List<ImctreeItem>> entry : dictLexicon.entrySet()) {
			// Collections.sort uses ImctreeItem's natural ordering, so ImctreeItem must be
			// Comparable.
			Collections.sort(entry.getValue());
		}

		return dictLexicon;
	}

	public boolean isImcdocInDb(String imcdocId) {
		String tableName = "imcdoc";
		String[] projection = { "Type" };
		String selection = "ImcdocId=?";
		String[] selectionArgs = { imcdocId };
		Cursor cursor = db.query(tableName, projection, selection, selectionArgs, null, null, null);

		// Only whether any row matches matters; the Type value is never read.
		boolean hasRows = (cursor.getCount() != 0);
		cursor.close();
		return hasRows;
	}

	/**
	 * A marker such as "<div>##jdocLink|lex_a|x|lexicon|y|Abeille##</div>" (fourth field
	 * "lexicon") becomes a link calling goToLexicon('lex_a') with text "Abeille" when lex_a is in
	 * the imcdoc table, and plain "Abeille" otherwise. elements[1] is the id because element 0 is
	 * "<div>##jdocLink". Group 1 is the last field, whose leading pipe substring(1) removes.
	 */
	public String parseJdocLinkLexicon(String imcdocContent) {

		String myPatternLex = "<div>##jdocLink(?:\\|[^|]*?){2}\\|lexicon(?:\\|[^|]*?)(\\|[^|]*?)##</div>";
		Pattern pLex = Pattern.compile(myPatternLex);
		Matcher mLex = pLex.matcher(imcdocContent);

		while (mLex.find()) {
			String[] elements = mLex.group().split("\\|");
			String imcdocid = elements[1];
			String link = "<span class=\"aLinkDoc\"><a class=\"idocLinkLex\" href=\"javascript:goToLexicon('"
					+ imcdocid + "')\" target=\"_BLANK\">" + mLex.group(1).substring(1) + "</a></span>";

			if (isImcdocInDb(imcdocid)) {
				imcdocContent = imcdocContent.substring(0, mLex.start()) + link + imcdocContent.substring(mLex.end());
			} else {
				imcdocContent = imcdocContent.substring(0, mLex.start()) + mLex.group(1).substring(1)
						+ imcdocContent.substring(mLex.end());
			}
			// group() must be read before reset, which discards the match.
			Log.v("IMCDOCTOOLS", mLex.group(1).substring(1) + " " + imcdocid);
			// The text changed length, so the matcher restarts from the start of the new string.
			mLex.reset(imcdocContent);
		}
		return imcdocContent;
	}

	/**
	 * Uses the same marker pattern as parseJdocLinkLexicon, but each marker becomes its plain
	 * label whether or not the id exists. The id is read only for logging.
	 */
	public String parseJdocLinkLexiconToText(String imcdocContent) {

		String myPatternLex = "<div>##jdocLink(?:\\|[^|]*?){2}\\|lexicon(?:\\|[^|]*?)(\\|[^|]*?)##</div>";
		Pattern pLex = Pattern.compile(myPatternLex);
		Matcher mLex = pLex.matcher(imcdocContent);

		while (mLex.find()) {
			String[] elements = mLex.group().split("\\|");
			String imcdocid = elements[1];

			imcdocContent = imcdocContent.substring(0, mLex.start()) + mLex.group(1).substring(1)
					+ imcdocContent.substring(mLex.end());

			Log.v("IMCDOCTOOLS", mLex.group(1).substring(1) + " " + imcdocid);
			mLex.reset(imcdocContent);
		}
		return imcdocContent;
	}

	/**
	 * Appends after the whole page a block whose link calls goToPreviousLexicon with oldDocid.
	 */
	public String addLinkToPreviousLexicon(String oldDocid, String htmlPage) {
		String link = "<div class=\"idocPreviousLexicon\"><span class=\"aLinkDoc\"><a class=\"idocLinkLex\" href=\"javascript:goToPreviousLexicon('"
				+ oldDocid + "')\" target=\"_BLANK\">Mot précédent</strong></a></span></div>";
		Log.v("IMCDOCTOOLS", link);
		htmlPage += link;
		return htmlPage;
	}

	/**
	 * Closes the handle from the latest openDatabase. Nothing in this class reopens it afterwards.
	 */
	public void closeDatabase() {
		androidUtils.closeDatabase();
	}
}
