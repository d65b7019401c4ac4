/*
 * Supplies search suggestions to the platform search framework by running an incremental search on
 * the shared Dictionary and returning the hits as a MatrixCursor. The UriMatcher routes suggestion
 * and shortcut URIs, and query rejects any selection, arguments or sort order before delegating.
 * onCreate sets up the singleton Dictionary once from Settings (paths, group, dictionary), and
 * each suggestion query reapplies the search method and search-all settings before searching. The
 * provider is read-only: insert, delete and update throw.
 */
package info.lantador.ebpocket;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.util.List;
import java.util.regex.Pattern;

public class DictionaryProvider extends ContentProvider {

	/**
	 * URIs are matched against this authority, so it must equal the authority under which the
	 * provider is declared.
	 */
	public static String AUTHORITY = "info.lantador.ebpocket.DictionaryProvider";

	private static final int SEARCH_SUGGEST = 0;
	private static final int SHORTCUT_REFRESH = 1;
	/**
	 * Built once when the class loads and shared by query and getType.
	 */
	private static final UriMatcher sURIMatcher = buildUriMatcher();
	
	/**
	 * Column order must match the array built in columnValuesOfWord, since MatrixCursor.addRow
	 * fills columns by position.
	 */
	private static final String[] COLUMNS = { "_id",
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA,
        SearchManager.SUGGEST_COLUMN_SHORTCUT_ID};

	private Dictionary mDictionary = null;
	
	private static UriMatcher buildUriMatcher() {

		// Unmatched URIs yield NO_MATCH, which query and getType reject with
		// IllegalArgumentException.
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		// to get suggestions...
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

		// to get shortcut information
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);
		return matcher;
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		context.getResources();
		
		mDictionary = Dictionary.getInstance();
		// Setup is skipped when the shared instance is already initialized, so an existing group
		// and dictionary selection is kept.
		if (!mDictionary.mInitialized) {
			mDictionary.initialize();

			String szGrpName 	= Settings.getGrpName(context);
			String szDataPath 	= Settings.getDataPath(context);
			String szDictPath 	= Settings.getDictPath(context);
			int nDictNumber 	= Settings.getDictNumber(context);
			boolean autoScan 	= Settings.getAutoScanDict(context);
			mDictionary.setDictionaryPath(szDictPath);
			mDictionary.setDataPath(szDataPath);
			
			// Paths are always set, but the group and dictionary are selected only when external
			// storage is not removed.
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
				mDictionary.selectGroup(szGrpName, autoScan);
				mDictionary.selectDictionary(nDictNumber);
			}
		}
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection,
						String selection, String[] selectionArgs, String sortOrder) {
        if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("selection not allowed for " + uri);
        }
        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            throw new IllegalArgumentException("sortOrder not allowed for " + uri);
        }
        
        Cursor cursor = null;
        
		switch(sURIMatcher.match(uri)) {
		case SEARCH_SUGGEST:
		    {
    			String query = null;
    			// For ".../search_suggest_query/abc" there are two segments, so the query is
    			// "abc"; with no text segment, query stays null and getSuggestions searches for
    			// "".
    			if(uri.getPathSegments().size() > 1) {
    				query = uri.getLastPathSegment().toLowerCase();		
    			}
    			cursor = getSuggestions(query, projection);
    			break;
		    }
	
		case SHORTCUT_REFRESH:
			{
				String shortcutId = null;
				if(uri.getPathSegments().size() > 1) {
					shortcutId = uri.getLastPathSegment();
				}
				cursor = refreshShortcut(shortcutId, projection);
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
        }		

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		
		switch(sURIMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			type = SearchManager.SUGGEST_MIME_TYPE;
			break;
		case SHORTCUT_REFRESH:
			type = SearchManager.SHORTCUT_MIME_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	// Synchronized, since queries arrive on several provider threads and share one Dictionary.
	private synchronized Cursor getSuggestions(String query, String[] projection) {
		List<Dictionary.Word> matches = null;
       
		if (query == null) query = "";
        else query = query.toLowerCase();

		Context context = getContext();
		
		// Settings are read on every query, so changes to the search method or search-all setting
		// apply without restarting the provider.
		int searchMethod = Settings.getSearchMethod(context);			
		boolean sarchAllDict = Settings.getSearchAllDict(context);

	    mDictionary.setIncrementalSearch(true);
		mDictionary.selectSearchMethod(searchMethod);
		mDictionary.setSearchAllDict(sarchAllDict);
					
		mDictionary.searchWord(query);
		// Matches are read only after searchWord has run on the same instance, inside this
		// synchronized method, so another query cannot replace them in between.
		matches = Dictionary.getInstance().getMatches(false);

		// build suggestions cursor
		MatrixCursor suggestCursor = new MatrixCursor(COLUMNS);
		
		// Row ids are simply 0, 1, 2... in match order and are not stable across queries.
		long iIndex = 0;
		
		for(Dictionary.Word word : matches) {
			suggestCursor.addRow(columnValuesOfWord(iIndex++, word));
		}
		
		return suggestCursor;
	}
	
	private Object[] columnValuesOfWord(long id, Dictionary.Word word) {
		
		// Tags are removed non-greedily, and DOTALL lets a tag span line breaks. &amp; is decoded
		// last so "&amp;lt;" becomes "&lt;", not "<".
		Pattern pattern = Pattern.compile("<.+?>", Pattern.DOTALL);
		String strCleaned = pattern.matcher(word.word).replaceAll("");
		strCleaned = strCleaned.replaceAll("&lt;", "<");
		strCleaned = strCleaned.replaceAll("&gt;", ">");
		strCleaned = strCleaned.replaceAll("&amp;", "&");
		
		// The item number becomes the suggestion's intent data, and shortcuts are disabled for
		// every row.
		return new Object[] {
				id,									//_id
				strCleaned,							//suggest_text_1
				word.dictionaryName,				//suggest_text_2
				word.itemNumber,					//suggest_intent_data
				SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT	//suggest_shortcut_id
		};
	}
	
	private Cursor refreshShortcut(String shortcutId, String[] projection) {
		return null;
	}
}
