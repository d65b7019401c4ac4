/*
 * Keeps the app's user settings in the default SharedPreferences and shows them on a preference
 * screen built from the settings XML resource. The activity's listeners copy each chosen list
 * entry or typed path into that preference's summary. Static getters and setters let the rest of
 * the app read typed values with fixed defaults, parsing the list values that are stored as
 * strings. save writes most settings as key=value lines to a private Preferences.txt and then
 * copies that file, along with group, ini and db files, out to the app's external files directory.
 * load copies them back first and then replays the lines into the preferences.
 */
package info.lantador.ebpocket;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Preference screen plus static accessors; the string constants below are the SharedPreferences
 * keys, and the ones passed to findPreference in onCreate must also match keys declared in the
 * settings resource.
 */
public class Settings extends PreferenceActivity {
	public static final String DICT_PATH = "DictPath";
	public static final String DICT_PATH2 = "DictPath2";
	public static final String DATA_PATH = "DataPath";
	public static final String DICT_NUM = "DictNum";
	public static final String CURRENT_TAB = "CurrentTab";
	public static final String VSPLIT_RATIO = "VSplitRatio";
	public static final String SEARCH_METHOD = "SearchMethod";
	public static final String MAX_HIT = "MaxHit";
	public static final String SEARCH_ALL_DICT = "SearchAllDict";
	public static final String CONTINUOUS_MODE = "ContinuousMode";
	public static final String PDIC_PHONETIC = "PDicPhonetic";
	public static final String CLIPBOARD_SEARCH = "ClipboardSearch";
	public static final String CLIPBOARD_CHANGE_DETECT = "ClipboardChangeDetect";
    public static final String INCREMENTAL_SEARCH = "IncrementalSearch";
    public static final String ROMA_KANA = "Romakana";
	public static final String USE_UNICODE = "UseUnicode";
	public static final String THEME = "Theme";
	public static final String NIGHT_MODE = "nightMode";
	public static final String FONTSIZE = "FontSize";
	public static final String LINEGAP = "LineGap";
	public static final String PANE_MODE = "PaneMode";
	public static final String WORD_INFLECTOR = "WordInflect";
	public static final String UNACCENTED_STRING = "UnaccentedString";
	public static final String RESEARCH_DICT = "ResearchDict";
	public static final String CUSTOM_FONT = "CustomFont";
	public static final String ZOOM = "Zoom";
	public static final String HIGHLIGHT = "Highlight";
	public static final String WIKIPEDIA = "Wikipedia";
	public static final String GESTURE = "Gesture";
	public static final String MAX_GROUPS = "MaxGroups";
	public static final String GRP_NAMES_ARRAY = "GrpNamesArray";
	public static final String GRP_NAME = "GrpName";
	public static final String SCREEN_ORIENTATION = "ScreenOrientation";
	public static final String USE_KEYBOARD = "UseKeyboard";
	public static final String TITLEFONTSIZE = "TitleFontSize";
	public static final String LINKUNDERLINE = "LinkUnderLine";
	public static final String SEPARATOR = "Separator";
	public static final String SUGGESTION = "SuggestionHistory";
    public static final String OVERSCROLL = "OverScroll";
    public static final String LOCALE = "Locale";
    public static final String TTS_LOCALE = "TTSLocale";
	public static final String ABOUT = "about";
	public static final String SHOWALLITEMS = "showAllItems";
	public static final String AUTO_SCAN_DICT = "AutoScanDict";
	public static final String SPEECH_SPEED = "speechSpeed";
	public static final String SPEECH_PITCH = "speechPitch";
	/**
	 * Theme codes as plain ints; the THEME preference holds them as strings, which getTheme turns
	 * back into an int.
	 */
	public static final int THEME_DAYNIGHT = -1;
	public static final int THEME_LIGHT = 0;
	public static final int THEME_BLACK = 1;
	public static final int THEME_LIGHTYELLOW = 2;
	public static final int THEME_DARKBLUE = 3;
	public static final int THEME_LIGHTBLUE = 4;
	public static final int THEME_DARKGRAY = 5;
	/**
	 * Pane layout codes; getPaneMode parses the stored PANE_MODE string and falls back to "1", the
	 * value of PANE_DUAL_ALWAYES.
	 */
	public static final int PANE_SINGLE = 0;
	public static final int PANE_DUAL_ALWAYES = 1;
	public static final int PANE_DUAL_LANDSCAPE = 2;


	/**
	 * Folder names that getDictPath appends to the external storage root and tries in this order;
	 * the first one that exists is taken, so on a case-sensitive file system /EBPocket wins over
	 * /EBPOCKET and the root folders win over the external_sd ones.
	 */
	public static final String defaultDictPath[] = {
		"/EBPocket",
		"/EBPOCKET",
		"/EPWING",
		"/external_sd/EBPocket",
		"/external_sd/EBPOCKET",
		"/external_sd/EPWING"
	};

	/**
	 * Builds the screen from the settings resource, then gives each list preference the shared
	 * listener and seeds its summary with the label of the value already stored, so the current
	 * choice is visible before anything is changed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);

		ListPreference listPref;
		String paceageName;
		PackageInfo packageInfo;

		listPref = (ListPreference) findPreference(MAX_HIT);
		listPref.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
		listPref.setSummary(listPref.getEntry());

		listPref = (ListPreference) findPreference(PANE_MODE);
		listPref.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
		listPref.setSummary(listPref.getEntry());

		listPref = (ListPreference) findPreference(MAX_GROUPS);
		listPref.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
		listPref.setSummary(listPref.getEntry());
		
		listPref = (ListPreference) findPreference(THEME);
		listPref.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
		listPref.setSummary(listPref.getEntry());

		listPref = (ListPreference) findPreference(FONTSIZE);
		listPref.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
		listPref.setSummary(listPref.getEntry());

		listPref = (ListPreference) findPreference(TITLEFONTSIZE);
		listPref.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
		listPref.setSummary(listPref.getEntry());

		listPref = (ListPreference) findPreference(LINEGAP);
		listPref.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
		listPref.setSummary(listPref.getEntry());

		listPref = (ListPreference) findPreference(SCREEN_ORIENTATION);
		listPref.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
		listPref.setSummary(listPref.getEntry());

		listPref = (ListPreference) findPreference(LOCALE);
		listPref.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
		listPref.setSummary(listPref.getEntry());

		listPref = (ListPreference) findPreference(TTS_LOCALE);
		listPref.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
		listPref.setSummary(listPref.getEntry());

		// NIGHT_MODE is the only lookup checked for null, so the screen still opens when the
		// settings resource does not declare that preference.
		listPref = (ListPreference) findPreference(NIGHT_MODE);
		if (listPref != null) {
			listPref.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
			listPref.setSummary(listPref.getEntry());
		}

		EditTextPreference editTextPref;

		// The second dictionary path shows its typed text as its summary, and the edit text
		// listener keeps it current after edits.
		editTextPref = (EditTextPreference) findPreference(DICT_PATH2);
		editTextPref.setOnPreferenceChangeListener(editTextPreference_OnPreferenceChangeListener);
		editTextPref.setSummary(editTextPref.getText());

		// The About entry's summary shows the package's versionName; if the package lookup fails,
		// the trace is printed and the summary is left unchanged.
		AboutPreference aboutPref = (AboutPreference) findPreference(ABOUT);
		paceageName = getPackageName();
		try{
			packageInfo = getPackageManager().getPackageInfo(paceageName,PackageManager.GET_META_DATA); 
			aboutPref.setSummary(packageInfo.versionName);
		} catch(PackageManager.NameNotFoundException e){ 
			e.printStackTrace(); 
		}
	}

	/**
	 * One listener instance is shared by every list preference wired in onCreate; it only forwards
	 * to listPreference_OnPreferenceChange.
	 */
	private Preference.OnPreferenceChangeListener listPreference_OnPreferenceChangeListener =
	new Preference.OnPreferenceChangeListener(){
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return listPreference_OnPreferenceChange(preference, newValue);
		}
	};

	/**
	 * Android calls this before the new value is stored, so getEntry would still return the old
	 * label; the label is instead looked up from newValue's position in the values array. For
	 * example, with values "500","1000" and newValue "1000", index 1 selects the second entry
	 * label. Returning true lets the framework save the value.
	 */
	private boolean listPreference_OnPreferenceChange(
		Preference preference, Object newValue) {
		ListPreference listpref = (ListPreference)preference;
		int listId = listpref.findIndexOfValue((String)newValue);
		CharSequence []entries = listpref.getEntries();
		preference.setSummary(entries[listId]);
		return true;
	}

	private Preference.OnPreferenceChangeListener editTextPreference_OnPreferenceChangeListener =
	new Preference.OnPreferenceChangeListener(){
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return editTextPreference_OnPreferenceChange(preference, newValue);
		}
	};

	/**
	 * The new value arrives as Object, so toString turns it into the summary text; returning true
	 * accepts the value as typed.
	 */
	private boolean editTextPreference_OnPreferenceChange(
		Preference preference, Object newValue) {
		String sNewValue = newValue.toString();
		preference.setSummary(sNewValue);
		return true;
	}

	/**
	 * Index of the selected dictionary, stored as an int with 0 when unset; within this class only
	 * load writes it.
	 */
	public static int getDictNumber(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getInt(DICT_NUM, 0);
	}

	public static int getCurrentTab(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getInt(CURRENT_TAB, 0);
	}

	/**
	 * commit writes synchronously, so the tab is persisted before this returns.
	 */
	public static void setCurrentTab(final Context mc, int tab) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putInt(CURRENT_TAB, tab);
		prefEditor.commit();
	}

	/**
	 * Stored as an int through setVSplitRatio, with 23 when never set; the ratio is not part of
	 * save or load.
	 */
	public static int getVSplitRatio(final Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getInt(VSPLIT_RATIO, 23);
	}

	public static void setVSplitRatio(final Context mc, int vsplitratio) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putInt(VSPLIT_RATIO, vsplitratio);
		prefEditor.commit();
	}

	public static int getSearchMethod(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getInt(SEARCH_METHOD, 0);
	}

	/**
	 * List preferences store their chosen value as a String, so this and the other list-backed
	 * getters parse it with Integer.parseInt; the fallback string supplies the default, here 0.
	 */
	public static int getScreenOrientation(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return Integer.parseInt(pref.getString(SCREEN_ORIENTATION, "0"));
	}

	/**
	 * Each boolean getter returns its declared default until the settings screen or load writes
	 * the key.
	 */
	public static boolean getSearchAllDict(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return  pref.getBoolean(SEARCH_ALL_DICT, false);
	}

	public static boolean getContinuousMode(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return  pref.getBoolean(CONTINUOUS_MODE, true);
	}

    public static boolean getIncrementalSearch(Context mc) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
        return pref.getBoolean(INCREMENTAL_SEARCH, false);
    }

    public static boolean getRomakana(Context mc) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
        return pref.getBoolean(ROMA_KANA, false);
    }

	public static boolean getUseUnicode(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return  pref.getBoolean(USE_UNICODE, true);
	}

	public static boolean getClipboardSearch(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return  pref.getBoolean(CLIPBOARD_SEARCH, false);
	}

	public static boolean getClipboardChangeDetect(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return  pref.getBoolean(CLIPBOARD_CHANGE_DETECT, false);
	}

    public static boolean getWordInflect(Context mc) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
        return  pref.getBoolean(WORD_INFLECTOR, false);
    }

    public static boolean getUnaccentedString(Context mc) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
        return  pref.getBoolean(UNACCENTED_STRING, false);
    }

    public static boolean getLinkUnderLine(Context mc) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
        return  pref.getBoolean(Settings.LINKUNDERLINE, true);
    }

    public static boolean getSeparator(Context mc) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
        return  pref.getBoolean(Settings.SEPARATOR, true);
    }

    public static boolean getSuggestion(Context mc) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
        return  pref.getBoolean(Settings.SUGGESTION, false);
    }

    public static boolean getOverScroll(Context mc) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
        return pref.getBoolean(Settings.OVERSCROLL, true);
    }

    /**
     * The default "1" equals PANE_DUAL_ALWAYES.
     */
    public static int getPaneMode(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
        return Integer.parseInt(pref.getString(PANE_MODE, "1"));
	}

	public static boolean getPDicPhonetic(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getBoolean(PDIC_PHONETIC, true);
	}

	public static boolean getUseKeyboard(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getBoolean(USE_KEYBOARD, true);
	}

	/**
	 * Returns the stored dictionary folder. When none is stored and the storage state is not
	 * MEDIA_REMOVED, it stores and returns the first existing defaultDictPath entry under the
	 * storage root, or else creates root/EBPocket and stores that path. When the state is
	 * MEDIA_REMOVED, the empty string is returned and nothing is stored, so the search runs again
	 * on the next call.
	 */
	public static String getDictPath(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		String sDictPath = pref.getString(DICT_PATH,"");
		if (sDictPath == null || (sDictPath != null && sDictPath.length() == 0)) {
			String state = android.os.Environment.getExternalStorageState();
			String defDictPath = android.os.Environment.getExternalStorageDirectory().getPath();
			if(!state.equals(android.os.Environment.MEDIA_REMOVED)) {
				for (int i = 0; i < defaultDictPath.length; i++) {
					File subPath = new File(defDictPath + defaultDictPath[i]);
					if (subPath.exists()) {
						sDictPath = defDictPath + defaultDictPath[i];
						setDictPath(mc,sDictPath);
						return sDictPath;
					}
				}
				// We'll make new directory
				sDictPath = defDictPath + "/EBPocket";
				File newPath = new File(sDictPath);
				// A failed mkdir is only logged; the path is still stored, so later calls return
				// it directly without searching or retrying.
				if(!newPath.mkdir()) {
					Log.v("mkdir failed: ", sDictPath);
				}
				setDictPath(mc,sDictPath);
			}
		}

		return sDictPath;
	}

	public static void setDictPath(final Context mc, String dictpath) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(DICT_PATH, dictpath);
		prefEditor.commit();
	}

	/**
	 * Empty string when unset; onCreate shows this value as the DICT_PATH2 summary.
	 */
	public static String getDictPath2(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getString(DICT_PATH2, "");
	}

	/**
	 * Built from the system data directory and the package name rather than read from
	 * SharedPreferences, so a DATA_PATH value restored by load does not change what this returns.
	 */
	public static String getDataPath(Context mc) {
		String path = android.os.Environment.getDataDirectory().getPath()
				+ "/data/" + mc.getPackageName();
		return path;
	}

	/**
	 * List-backed like the other numeric settings; "1000" is parsed when unset.
	 */
	public static int getMaxHit(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return Integer.parseInt(pref.getString(MAX_HIT, "1000"));
	}

	public static boolean getResearchDict(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getBoolean(RESEARCH_DICT, true);
	}

    /**
     * File name of the active group; getGroupTitle maps it back to a group index and display name.
     */
    public static String getGrpName(Context mc) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
        return pref.getString(GRP_NAME, "EBPOCKET.GRP");
    }

	public static String getCustomFont(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getString(CUSTOM_FONT, "");
	}

	public static int getTheme(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return Integer.parseInt(pref.getString(THEME, "0"));
	}

	public static int getFontSize(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return Integer.parseInt(pref.getString(FONTSIZE, "16"));
	}

	public static int getTitleFontSize(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return Integer.parseInt(pref.getString(TITLEFONTSIZE, "18"));
	}

	public static int getLineGap(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return Integer.parseInt(pref.getString(LINEGAP, "125"));
	}

	public static boolean getZoom(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getBoolean(ZOOM,true);
	}

	public static boolean getHighlight(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getBoolean(HIGHLIGHT,true);
	}

	public static boolean getWikipedia(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getBoolean(WIKIPEDIA,true);
	}

	public static boolean getGesture(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getBoolean(GESTURE,false);
	}

	/**
	 * Group count from a list preference, default 5; it also sizes the default names in
	 * getGrpNamesArray and bounds the search in getGroupTitle.
	 */
	public static int getMaxGroups(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return Integer.parseInt(pref.getString(MAX_GROUPS, "5"));
	}

	/**
	 * Group names are kept as one tab-separated string. The default is built from the current
	 * group count, e.g. 3 groups gives "Group#1\tGroup#2\tGroup#3\t" with a trailing tab. It is
	 * used only when no names are stored, so a later change to MAX_GROUPS does not resize a stored
	 * list.
	 */
	public static String getGrpNamesArray(Context mc) {
		String initGrpNames = "";
		int maxGroups = getMaxGroups(mc);

		for(int i = 0; i < maxGroups; i++) {
			initGrpNames += String.format("Group#%d",i+1) + "\t";
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getString(GRP_NAMES_ARRAY, initGrpNames);
	}

	public static void setGrpNamesArray(final Context mc, String grpnames) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(GRP_NAMES_ARRAY, grpnames);
		prefEditor.commit();
	}

    public static String getLocale(Context mc) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
        return pref.getString(LOCALE, "system");
    }

    public static String getTTSLocale(Context mc) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
        return pref.getString(TTS_LOCALE, "ja");
    }

	public static boolean getShowAllItems(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getBoolean(SHOWALLITEMS,false);
	}

	public static boolean getAutoScanDict(Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getBoolean(AUTO_SCAN_DICT,true);
	}

	/**
	 * Finds the index whose group file name equals the current one: index 0 is EBPOCKET.GRP and
	 * any index i above 0 is EBPOCKET#(i+1).GRP. For EBPOCKET#3.GRP, i is 2, so it returns the
	 * third stored name or, if the stored list is shorter, "Group#3". A name not matched within
	 * the first getMaxGroups indexes gives the empty string.
	 */
	public static String getGroupTitle(Context mc) {
		String curGrpName = getGrpName(mc);
		// split drops the trailing empty string left by the final tab, so the default list for 5
		// groups yields exactly 5 names.
		String[] array = getGrpNamesArray(mc).split("\t");
		String grpfname;

		for (int i = 0; i < getMaxGroups(mc); i++) {
			if (i == 0)
				grpfname = "EBPOCKET.GRP";
			else
				grpfname = String.format("EBPOCKET#%d.GRP",i+1);

			// compareTo returning 0 means exact, case-sensitive equality of the two names.
			if (curGrpName.compareTo(grpfname) == 0) {
				if (i < array.length)
					return array[i];
				else
					return String.format("Group#%d",i+1);
			}
		}

		return "";
	}

	/**
	 * Restores settings. It first copies GRP, txt, ini and db files from the external files
	 * directory into the private files folder, then reads Preferences.txt line by line and writes
	 * each known key with the type its getter expects. It returns false only when external storage
	 * is unavailable; a missing or unreadable file is logged and still returns true.
	 */
	public static boolean load(Context mc) {
		String sdPath = createSDDataPath(mc);

		if (sdPath == null)
			return false;

		String dataPath = getDataPath(mc) + "/files";

		// The copy must run before the read so that a Preferences.txt on external storage replaces
		// the private one before it is parsed.
		copyFiles(sdPath, dataPath);
		try {
			InputStream in = mc.openFileInput("Preferences.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
			SharedPreferences.Editor prefEditor = pref.edit();

			String line;
			String []toks;

			while((line = reader.readLine()) != null) {
				toks = line.split("=");
				String key = toks[0];
				// Only the first '=' separates key from value, because substring keeps everything
				// after it; "DictPath2=/a=b" gives key DictPath2 and value /a=b.
				String value = line.substring(key.length() + 1);
				// Keys not listed are ignored. List-backed keys such as MaxHit, Theme and FontSize
				// go back in as strings, DictNum and SearchMethod as ints, and flags through
				// Boolean.parseBoolean, which yields false for anything other than "true" in any
				// letter case.
				if (key.equals(GRP_NAME)) {
					prefEditor.putString(GRP_NAME, value);
				} else  if (key.equals(DICT_PATH)) {
					prefEditor.putString(DICT_PATH, value);
				} else  if (key.equals(DICT_PATH2)) {
					prefEditor.putString(DICT_PATH2, value);
				} else  if (key.equals(DATA_PATH)) {
					prefEditor.putString(DATA_PATH, value);
				} else  if (key.equals(DICT_NUM)) {
					prefEditor.putInt(DICT_NUM, Integer.parseInt(value));
				} else if (key.equals(SEARCH_METHOD)) {
					prefEditor.putInt(SEARCH_METHOD, Integer.parseInt(value));
				} else if (key.equals(MAX_HIT)) {
					prefEditor.putString(MAX_HIT, value);
				} else if (key.equals(SEARCH_ALL_DICT)) {
					prefEditor.putBoolean(SEARCH_ALL_DICT, Boolean.parseBoolean(value));
				} else if (key.equals(CONTINUOUS_MODE)) {
					prefEditor.putBoolean(CONTINUOUS_MODE, Boolean.parseBoolean(value));
				} else if (key.equals(PDIC_PHONETIC)) {
					prefEditor.putBoolean(PDIC_PHONETIC, Boolean.parseBoolean(value));
				} else if (key.equals(CLIPBOARD_SEARCH)) {
					prefEditor.putBoolean(CLIPBOARD_SEARCH, Boolean.parseBoolean(value));
				} else if (key.equals(CLIPBOARD_CHANGE_DETECT)) {
					prefEditor.putBoolean(CLIPBOARD_CHANGE_DETECT, Boolean.parseBoolean(value));
				} else if (key.equals(INCREMENTAL_SEARCH)) {
					prefEditor.putBoolean(INCREMENTAL_SEARCH, Boolean.parseBoolean(value));
				} else if (key.equals(ROMA_KANA)) {
					prefEditor.putBoolean(ROMA_KANA, Boolean.parseBoolean(value));
				} else if (key.equals(USE_UNICODE)) {
					prefEditor.putBoolean(USE_UNICODE, Boolean.parseBoolean(value));
				} else if (key.equals(THEME)) {
					prefEditor.putString(THEME, value);
				} else if (key.equals(FONTSIZE)) {
					prefEditor.putString(FONTSIZE, value);
				} else if (key.equals(TITLEFONTSIZE)) {
					prefEditor.putString(TITLEFONTSIZE, value);
				} else if (key.equals(LINEGAP)) {
					prefEditor.putString(LINEGAP, value);
				} else if (key.equals(PANE_MODE)) {
					prefEditor.putString(PANE_MODE, value);
				} else if (key.equals(WORD_INFLECTOR)) {
					prefEditor.putBoolean(WORD_INFLECTOR, Boolean.parseBoolean(value));
				} else if (key.equals(UNACCENTED_STRING)) {
					prefEditor.putBoolean(UNACCENTED_STRING, Boolean.parseBoolean(value));
				} else if (key.equals(CUSTOM_FONT)) {
					prefEditor.putString(CUSTOM_FONT, value);
				} else if (key.equals(RESEARCH_DICT)) {
					prefEditor.putBoolean(RESEARCH_DICT, Boolean.parseBoolean(value));
				} else  if (key.equals(ZOOM)) {
					prefEditor.putBoolean(ZOOM,Boolean.parseBoolean(value));
				} else  if (key.equals(HIGHLIGHT)) {
					prefEditor.putBoolean(HIGHLIGHT,Boolean.parseBoolean(value));
				} else  if (key.equals(WIKIPEDIA)) {
					prefEditor.putBoolean(WIKIPEDIA,Boolean.parseBoolean(value));
				} else  if (key.equals(GESTURE)) {
					prefEditor.putBoolean(GESTURE,Boolean.parseBoolean(value));
				} else  if (key.equals(GRP_NAMES_ARRAY)) {
					// Group names go through setGrpNamesArray, which commits on its own editor
					// straight away rather than with this batch.
					setGrpNamesArray(mc, value);
				} else  if (key.equals(SCREEN_ORIENTATION)) {
					prefEditor.putString(SCREEN_ORIENTATION, value);
				} else  if (key.equals(USE_KEYBOARD)) {
					prefEditor.putBoolean(USE_KEYBOARD, Boolean.parseBoolean(value));
				} else  if (key.equals(MAX_GROUPS)) {
					prefEditor.putString(MAX_GROUPS, value);
				} else  if (key.equals(LINKUNDERLINE)) {
					prefEditor.putBoolean(LINKUNDERLINE, Boolean.parseBoolean(value));
				} else  if (key.equals(SEPARATOR)) {
					prefEditor.putBoolean(SEPARATOR, Boolean.parseBoolean(value));
				} else  if (key.equals(SUGGESTION)) {
					prefEditor.putBoolean(SUGGESTION, Boolean.parseBoolean(value));
				} else  if (key.equals(OVERSCROLL)) {
					prefEditor.putBoolean(OVERSCROLL, Boolean.parseBoolean(value));
				}
			}

			// Every other value is applied in this single commit after the whole file is read; an
			// IOException while reading jumps past it, so none of those values are applied.
			prefEditor.commit();
			reader.close();
		} catch (IOException e) {
			Log.e("EBPocket", e.toString());
		}

		return true;
	}

	/**
	 * Copies only .ini files from the external files directory into the private files folder and
	 * leaves the preferences untouched; it does nothing when external storage is unavailable.
	 */
	public static void loadIni(Context mc) {
		String sdPath = createSDDataPath(mc);

		if (sdPath == null)
			return;

		String dataPath = getDataPath(mc) + "/files";

		copyIni(sdPath, dataPath);
	}

	/**
	 * Writes the same key set that load reads as key=value lines to the private Preferences.txt,
	 * then copies the private folder's GRP, txt, ini and db files to external storage. Values come
	 * from the getters, so unset keys are saved with their defaults, and getDictPath may choose
	 * and store a folder while saving. Flags print as true/false via %b and list-backed numbers
	 * via %d, which load stores back as strings.
	 */
	public static boolean save(Context mc) {
		try {
			// MODE_PRIVATE replaces any earlier Preferences.txt instead of appending to it.
			OutputStream out = mc.openFileOutput("Preferences.txt", MODE_PRIVATE);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));

			writer.format("%s=%s\n", GRP_NAME, getGrpName(mc));
			writer.format("%s=%s\n", DICT_PATH, getDictPath(mc));
			writer.format("%s=%s\n", DICT_PATH2, getDictPath2(mc));
			writer.format("%s=%s\n", DATA_PATH, getDataPath(mc));
			writer.format("%s=%d\n", DICT_NUM, getDictNumber(mc));
			writer.format("%s=%d\n", SEARCH_METHOD, getSearchMethod(mc));
			writer.format("%s=%d\n", MAX_HIT, getMaxHit(mc));
			writer.format("%s=%b\n", SEARCH_ALL_DICT, getSearchAllDict(mc));
			writer.format("%s=%b\n", CONTINUOUS_MODE, getContinuousMode(mc));
			writer.format("%s=%b\n", PDIC_PHONETIC, getPDicPhonetic(mc));
			writer.format("%s=%b\n", CLIPBOARD_SEARCH, getClipboardSearch(mc));
			writer.format("%s=%b\n", CLIPBOARD_CHANGE_DETECT, getClipboardChangeDetect(mc));
			writer.format("%s=%b\n", INCREMENTAL_SEARCH, getIncrementalSearch(mc));
			writer.format("%s=%b\n", ROMA_KANA, getRomakana(mc));
			writer.format("%s=%b\n", USE_UNICODE, getUseUnicode(mc));
			writer.format("%s=%d\n", THEME, getTheme(mc));
			writer.format("%s=%d\n", FONTSIZE, getFontSize(mc));
			writer.format("%s=%d\n", PANE_MODE, getPaneMode(mc));
			writer.format("%s=%b\n", WORD_INFLECTOR, getWordInflect(mc));
			writer.format("%s=%b\n", UNACCENTED_STRING, getUnaccentedString(mc));
			writer.format("%s=%b\n", RESEARCH_DICT, getResearchDict(mc));
			writer.format("%s=%s\n", CUSTOM_FONT, getCustomFont(mc));
			writer.format("%s=%b\n", ZOOM, getZoom(mc));
			writer.format("%s=%b\n", HIGHLIGHT, getHighlight(mc));
			writer.format("%s=%b\n", WIKIPEDIA, getWikipedia(mc));
			writer.format("%s=%b\n", GESTURE, getGesture(mc));
			// The tab separators are written inside this one line; readLine splits only on line
			// ends, so load gets the tabs back intact.
			writer.format("%s=%s\n", GRP_NAMES_ARRAY, getGrpNamesArray(mc));
			writer.format("%s=%d\n", TITLEFONTSIZE, getTitleFontSize(mc));
			writer.format("%s=%d\n", SCREEN_ORIENTATION, getScreenOrientation(mc));
			writer.format("%s=%d\n", LINEGAP, getLineGap(mc));
			writer.format("%s=%b\n", USE_KEYBOARD, getUseKeyboard(mc));
			writer.format("%s=%d\n", MAX_GROUPS, getMaxGroups(mc));
			writer.format("%s=%b\n", LINKUNDERLINE, getLinkUnderLine(mc));
			writer.format("%s=%b\n", SEPARATOR, getSeparator(mc));
			writer.format("%s=%b\n", SUGGESTION, getSuggestion(mc));
			writer.format("%s=%b\n", OVERSCROLL, getOverScroll(mc));

			writer.close();
		} catch (IOException e) {
			Log.e("EBPocket", e.getMessage());
		}

		// Preferences.txt has already been written at this point, so a false return means only the
		// copy to external storage was skipped.
		String sdPath = createSDDataPath(mc);
		if (sdPath == null)
			return false;

		String dataPath = getDataPath(mc) + "/files";

		copyFiles(dataPath, sdPath);

		return true;
	}

	/**
	 * Returns the absolute path of the app-specific external files directory, or null while
	 * external storage is unavailable.
	 */
	private static String createSDDataPath(Context mc) {
		File dir = mc.getExternalFilesDir(null);
		String dataPath = (dir != null) ? dir.getAbsolutePath() : null;

		return dataPath;
	}

	/**
	 * Copies every plain file in fromPath whose suffix is GRP, txt, ini or db, ignoring case, into
	 * toPath under the same name, replacing any existing file there; subfolders are skipped. Each
	 * file is read into one buffer sized by available() and written out whole. An error on one
	 * file is printed and the loop goes on to the next.
	 */
	private static void copyFiles(String fromPath, String toPath) {
		File dir = new File(fromPath);
		File[] files = dir.listFiles();

		for (int i = 0; i < files.length; i++) {
			File infile = files[i];
			if (infile.isFile()) {
				String suffix = getSuffix(infile.getName());
				if (suffix.equalsIgnoreCase("GRP") ||
					suffix.equalsIgnoreCase("txt") ||
					suffix.equalsIgnoreCase("ini") ||
					suffix.equalsIgnoreCase("db")) {
					File outFile = new File(toPath + File.separator + infile.getName());
					try {
						InputStream is = new FileInputStream(infile);
						byte readBytes[] = new byte[is.available()];
						is.read(readBytes);
						OutputStream os = new FileOutputStream(outFile);
						os.write(readBytes);
						os.close();
						is.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Same per-file copy as copyFiles, limited to files whose suffix is ini in any letter case;
	 * load uses the wider copy and loadIni this one.
	 */
	private static void copyIni(String fromPath, String toPath) {
		File dir = new File(fromPath);
		File[] files = dir.listFiles();

		for (int i = 0; i < files.length; i++) {
			File infile = files[i];
			if (infile.isFile() && getSuffix(infile.getName()).equalsIgnoreCase("ini")) {
				File outFile = new File(toPath + File.separator + infile.getName());
				try {
					InputStream is = new FileInputStream(infile);
					byte readBytes[] = new byte[is.available()];
					is.read(readBytes);
					OutputStream os = new FileOutputStream(outFile);
					os.write(readBytes);
					os.close();
					is.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the text after the last dot, e.g. "EBPOCKET#2.GRP" gives "GRP"; a name with no dot
	 * is returned whole, so a file named just "db" also passes the suffix check in copyFiles.
	 */
	private static String getSuffix(String fileName){
		String prefix = fileName;
		if(fileName == null){
			return null;
		}
		int point = fileName.lastIndexOf(".");
		if(point != -1){
			prefix = fileName.substring(point+1);
		}
		return prefix;
	}

	/**
	 * Speech rate and pitch are stored as ints with default 5; like the locale, night mode,
	 * show-all and auto-scan settings, they are not part of save or load.
	 */
	public static int getSpeechSpeed(final Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getInt(SPEECH_SPEED, 5);
	}

	public static int getSpeechPitch(final Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return pref.getInt(SPEECH_PITCH, 5);
	}

	/**
	 * Night mode is list-backed, so its string value is parsed; when unset, "-1" is used, the same
	 * number as THEME_DAYNIGHT.
	 */
	public static int getNightMode(final Context mc) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mc);
		return Integer.parseInt(pref.getString(NIGHT_MODE, "-1"));
	}
}
