/*
 * Runs the main search screen of a dictionary app. It loads saved settings into the m_ fields,
 * picks a one- or two-pane layout, and opens the shared Dictionary singleton on the chosen group
 * and dictionary. Search intents, the search box, clipboard changes, voice input and menu choices
 * all end in doSearch. doSearch fills the static WordAdapter list. launchWord and showDetail then
 * render a chosen entry, either into the WordFragment in the details pane or into a separate
 * WordActivity. savePreferences writes the fields back after each change and on stop.
 * onActivityResult merges results from child screens and restarts the app through SplashActivity
 * when a layout-affecting setting changes.
 */
package info.lantador.ebpocket;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives four kinds of callback: DrawableClickListener handles taps on the search box's right
 * icon, OnTouchListener handles drags of the pane divider, the NavigationView listener handles
 * drawer picks, and OnInitListener reports the TextToSpeech startup result.
 */
public class EBPocket extends
        AppCompatActivity
		implements DrawableClickListener,
		View.OnTouchListener,
		NavigationView.OnNavigationItemSelectedListener,
		TextToSpeech.OnInitListener
{
	public static final boolean internalDictionary = false;
    public static final boolean freeVersion = false;
	public static final boolean customVersion = false;
    public static final String INTERNAL_DICT_VERSION = "20130328";
	private static final String TAG = "EBPocket";
	public static final String PROFILE_FILE = "profile.ini";
	public static final String HISTORY_FILE = "history.txt";
	public static final String RECENT_FILE = "recent2.txt";
	public static final String BOOKMARK_FILE = "bookmark.txt";
	public static final String PREFERENCES_FILE = "Preferences.txt";
    private static final int REQCODE_PERMISSION = 11;
    private static final int REQCODE_DICTLIST = 0;
    private static final int REQCODE_SEARCH_METHOD = 1;
	private static final int REQCODE_SETTINGS = 2;
	private static final int REQCODE_BOOKMARKS = 3;
	private static final int REQCODE_COMPLEX_SEARCH = 4;
	private static final int REQCODE_RECOGNIZE = 5;
	private static final int REQCODE_GROUPLIST = 6;
	private static final int REQCODE_CUSTOM_FONT = 7;
	private static final int REQCODE_GROUPNAME = 10;
	private static final int CONTEXT_MENUID_RECOGNIZE = 1000;
    private static final int MENUID_GROUPS = 101;
	private static final int MENUID_GROUP_EDIT = 1;
	private static final int MENUID_GROUP_NAME_EDIT = 2;
	/**
	 * last_graphMenu, last_word and last_definition hold the entry most recently shown.
	 * saveLastPage sets them on every showDetail call, and the back-stack listener in onCreate
	 * resets them after a pop.
	 */
	public static int last_graphMenu = 0;
	public static Dictionary.Word last_word = null;
	public static String last_definition = null;
	private static final String mimeType = "text/html";
	private static final String encoding = "utf-8";
	/**
	 * Computed once per onCreate, before the theme is applied. isNightMode and the static
	 * setCurrentTheme read it, so it is also visible to code that has no activity instance.
	 */
	private static boolean mNightModeFlags = false;
	/**
	 * Follows the inflated layout, not the pane setting: true only when a visible details frame
	 * exists. handleIntent clears it before opening an entry in WordActivity, so showDetail takes
	 * the single-pane path.
	 */
	public static boolean mDualPane;
	public static WordAdapter mWordAdapter;
	/**
	 * Created only on API 15 and later, so it stays null on older systems; onDestroy shuts it
	 * down.
	 */
	public static TextToSpeech tts = null;
	/**
	 * Kept so that onDestroy can unregister the same listener object that onCreate registered.
	 */
	private ClipboardManager.OnPrimaryClipChangedListener mClipChangedListener = null;

	/**
	 * Defaults to the file name that getGroupFileNames gives group 0; loadPreferences replaces it
	 * with the stored group.
	 */
	public String m_strGrpName = "EBPOCKET.GRP";
	public String m_strDictinaryPath;
	public String m_strDictinaryPath2;
	public String m_strDataPath;
	/**
	 * Index of the current dictionary inside the selected group. launchWord sets it to -1 for a
	 * moment in search-all mode and then puts the first value back.
	 */
	public int m_dictNumber;
	public int m_searchMethod;
	public int m_maxHit;
	public boolean m_showAllItems;
	public boolean m_autoScanDict;
	public boolean m_SearchAllDict;
	public boolean m_ContinuousMode;
	public boolean m_PDicPhonetic;
	public boolean m_IncrementalSearch;
	public boolean m_Romakana;
	public boolean m_UseUnicode;
	public int m_theme;
	/**
	 * 1 requests landscape, 2 requests portrait, and any other value leaves the orientation to the
	 * system (see onCreate).
	 */
	public int m_orientation = 0;
	public int m_paneMode;
	/**
	 * 0 while the drawer shows its normal menu, 1 while it lists groups; the drawer-close and
	 * header-click handlers use it to toggle back.
	 */
	private int m_navigationViewType = 0;
	public boolean m_wordInflect;
	public boolean m_unaccentedString;
	public boolean m_ResearchDict;
	public String m_customFont;
	public boolean m_Wikipedia;
	public boolean m_zoom;
	public boolean m_Highlight;
	public int m_fontSize;
	public int m_titleFontSize;
	public boolean m_UseKeyboard;
	public boolean m_LinkUnderLine;
	public boolean m_Suggestion;
	public boolean m_OverScroll;
	public String m_locale;
	public ListView mListView;

	/**
	 * The divider between the list pane and the details pane. It exists only in layouts that
	 * define it, which is why onCreate checks it for null. onTouch drags it to resize the list.
	 */
	private TextView m_border;

	/**
	 * screenY holds the raw Y of the last handled touch event; targetLocalX and targetLocalY hold
	 * the divider's left and top while it is dragged.
	 */
	private int screenX = 0;
	private int screenY = 0;
	private int targetLocalX = 0;
	private int targetLocalY = 0;
	public int rightDrawable;
	private Display m_display;
	/**
	 * Query of the last doSearch call; onCreateOptionsMenu puts it back into a rebuilt search box.
	 */
	private String m_lastQueryString;
	/**
	 * Null until onCreateOptionsMenu runs, so getQueryString, setQueryString and hideIME all guard
	 * against that.
	 */
	private SearchView mSearchView = null;
	private TitlesFragment mTitlesFragment;

    private ArrayAdapter<CharSequence> searchMethodAdapter;

	Dictionary mDictionary = null;
	WebDictionary mWebDictionary = null;
	public History mHistory;
	public Recent mRecent;
	public UserBookmark mBookmark;
    /**
     * Slots 0 to 6 and 10 get labels in onCreate; slots 7 to 9 stay null.
     */
    String[] m_methodShortName;
    /**
     * False only while the first intent of this instance is handled. handleIntent sets it to true
     * afterwards, and so does a granted permission. It decides whether an incoming search shows
     * its top hit in place or opens the entry and finishes.
     */
    private boolean m_standalone_search = false;
    /**
     * Saved in onPrepareOptionsMenu so that code outside menu callbacks can refresh the
     * search-method checks.
     */
    private Menu mOptionsMenu;
    /**
     * Holds the action mode currently shown, so onActionModeStarted adds items only to the first
     * one and onActionItemClicked can close it.
     */
    private ActionMode mActionMode = null;
    private WebView mWebView;
    /**
     * Night-mode setting captured just before the settings screen opens; REQCODE_SETTINGS compares
     * against it to decide whether to restart.
     */
    private int sv_nightmode;

    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        // The night mode and the theme are set before super.onCreate, so the window and the first
        // inflated views already use them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            int nightMode = Settings.getNightMode(this);
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                mNightModeFlags = true;
            } else if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
                mNightModeFlags = false;
            } else {
                // MODE_NIGHT_FOLLOW_SYSTEM and the other modes fall through to here, which reads
                // the night bit of the current configuration.
                int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                mNightModeFlags = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
            }
        } else {
            mNightModeFlags = false;
        }
        // Must follow the mNightModeFlags computation, because setCurrentTheme picks the DayNight
        // style from that flag.
        setCurrentTheme(this);

        super.onCreate(savedInstanceState);

		// Loaded before any layout is chosen, because m_paneMode, m_orientation and the paths
		// below come from these fields.
		loadPreferences();
        // Only the four codes setLocale knows are applied; any other value keeps the system
        // locale. It runs before setContentView so that the inflated strings use the chosen
        // language.
        String localeSetting = Settings.getLocale(this);
        if (localeSetting.equals("en") || localeSetting.equals("ja")
                || localeSetting.equals("zh-rCN") || localeSetting.equals("zh-rTW")) {
            setLocale(localeSetting);
        }
        setContentView(R.layout.activity_main);

		CoordinatorLayout app_bar_main = (CoordinatorLayout) findViewById(R.id.app_bar_main);
		// PANE_SINGLE always uses the single-pane layout. Large and xlarge screens on API 11+
		// always get the fragment layout. PANE_DUAL_LANDSCAPE on other screens uses two panes only in
		// landscape.
		if (m_paneMode == Settings.PANE_SINGLE) {
			getLayoutInflater().inflate(R.layout.main, app_bar_main);
		} else if (isHoneycombTablet(this)) {
			getLayoutInflater().inflate(R.layout.main_fragment, app_bar_main);
		} else if (m_paneMode == Settings.PANE_DUAL_LANDSCAPE && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			getLayoutInflater().inflate(R.layout.main, app_bar_main);
		} else {
			getLayoutInflater().inflate(R.layout.main_fragment, app_bar_main);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            switch (m_orientation) {
                case 1:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 2:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                default:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
            }
        }

		WindowManager windowmanager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		m_display = windowmanager.getDefaultDisplay();

		// Eleven slots are enough for searchMethodMenu, which can list at most inc, fwd, bwd,
		// comp, cross, kwd, auto, full, multi, menu and graphic menu.
		m_methodIDs = new int[11];
		// History, Recent and UserBookmark are singletons read from their files here; onStop
		// writes them back.
		mHistory = History.getInstance();
		mHistory.load(this, HISTORY_FILE);
		mRecent = Recent.getInstance();
		mRecent.load(this, RECENT_FILE);
		mBookmark = UserBookmark.getInstance();
		mBookmark.load(this, BOOKMARK_FILE);

		// The word list lives in TitlesFragment. mListView must be set before setUseKeyboard and
		// every list refresh.
		mTitlesFragment = (TitlesFragment)getSupportFragmentManager().findFragmentById(R.id.list);
		mListView = mTitlesFragment.getListView();

		mWordAdapter = new WordAdapter(this);

		setUseKeyboard();
        m_border = (TextView) findViewById(R.id.h_border);
        if (m_border != null) {
			m_border.setOnTouchListener(this);
            m_border.setBackgroundColor(getThemeColor(android.R.attr.colorBackground));
        }

        // Indexed by the ST_ search method value, which is why the incremental label sits at index
        // 10.
        m_methodShortName = new String[11];
		m_methodShortName[0] = getString(R.string.method_s_fwd);		//前方
		m_methodShortName[1] = getString(R.string.method_s_bwd);		//後方
		m_methodShortName[2] = getString(R.string.method_s_comp);		//後方完全
		m_methodShortName[3] = getString(R.string.method_s_cross);		//語尾
		m_methodShortName[4] = getString(R.string.method_s_kwd);		//キーワード
		m_methodShortName[5] = getString(R.string.method_s_full);		//全文
		m_methodShortName[6] = getString(R.string.method_s_auto);		//自動
		m_methodShortName[10] = getString(R.string.method_s_inc);		//インクリメンタル

		// Uses m_strDataPath, so it has to run after loadPreferences.
		copyAssets();
		Settings.loadIni(this);
		mDictionary = Dictionary.getInstance();

		mWebDictionary = WebDictionary.getInstance();
		mWebDictionary.ensureLoaded(this);

		String sdState = Environment.getExternalStorageState();
		// The Dictionary singleton can outlive this activity. When it is already initialized, for
		// example after a restart, the paths and group are kept and only the dictionary number is
		// selected again.
		if (!mDictionary.mInitialized) {
			mDictionary.initialize();

			mDictionary.setDictionaryPath(m_strDictinaryPath);
			mDictionary.setDictionaryPath2(m_strDictinaryPath2);
			mDictionary.setDataPath(m_strDataPath);

			// With the storage removed, no group or dictionary is selected and only a toast is
			// shown.
			if (sdState.equals(Environment.MEDIA_REMOVED)) {
				Toast.makeText(this, "SD CARD not found...", Toast.LENGTH_SHORT).show();
			} else {
				mDictionary.selectGroup(m_strGrpName, m_autoScanDict);
				mDictionary.selectDictionary(m_dictNumber);			
			}
		} else {
			if (!sdState.equals(Environment.MEDIA_REMOVED)) {
				mDictionary.selectDictionary(m_dictNumber);			
			}
		}
		// In search-all mode the dictionaries of the group are prepared up front through preOpen.
		if (m_SearchAllDict) {
			mDictionary.preOpen();
		}
		// Runs after mDictionary is set, because it passes the theme colours to the dictionary.
		setBMPColor(m_theme);

		mWebView = (WebView) findViewById(R.id.greeting);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// The greeting stays visible until showSearchResult hides this WebView.
		showGreeting(getGreetingHtml());

	    View detailsFrame = findViewById(R.id.details);
	    mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
	    if (mDualPane) {
			View borderFrame = findViewById(R.id.border);
			if (borderFrame != null && detailsFrame != null) {
				// The border view becomes 1 pixel wide and as tall as the display.
				borderFrame.setLayoutParams(
						new LinearLayout.LayoutParams(1, m_display.getHeight()));
			}

			// In portrait the list pane height is the display height times the stored percentage;
			// for example 1280 px at 40 gives 512 px. onTouch keeps that percentage up to date.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				View listFrame = findViewById(R.id.LinearLayoutListPane);
				if (listFrame != null) {
					float vsplit_ratio = (float) (Settings.getVSplitRatio(this) / 100.0);
					listFrame.setLayoutParams(
							new LinearLayout.LayoutParams(m_display.getWidth(), (int)(m_display.getHeight() * vsplit_ratio)));
				}
			}
	    }

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			tts = new TextToSpeech(this, this);
		}

        // ClipboardManager clip listeners exist from API 11, hence the check.
        if (isHoneycomb()) {
            ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            cm.addPrimaryClipChangedListener(mClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged(){
                    ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    // Acts only when detection is enabled, the search method is not full text, and
                    // the clip holds text. getClipboardText keeps the first line, 1 to 64
                    // characters long.
                    if (m_searchMethod != Dictionary.ST_SEARCH_FULL_TEXT && Settings.getClipboardChangeDetect(EBPocket.this)
                            && cm != null && cm.getText() != null && cm.getText().length() > 0) {
                        String queryString = getClipboardText(cm.getText());
                        if (queryString != null) {
                            // The clipboard is replaced with an empty clip before searching, so
                            // the same text does not trigger another search.
                            ClipData clipData = ClipData.newPlainText("", "");
                            cm.setPrimaryClip(clipData);
                            // Starting this activity with ACTION_SEARCH sends the text through
                            // handleIntent, as for any external search.
                            Intent intent = new Intent(EBPocket.this, EBPocket.class);
                            intent.setAction(Intent.ACTION_SEARCH);
                            intent.putExtra(SearchManager.QUERY, queryString);
                            startActivity(intent);
                        }
                    }
                }
            });
        }

		// In dual pane, a back-stack pop can bring back an entry from another dictionary. The
		// listener switches m_dictNumber to that entry's dictionary, saves it, and refreshes
		// last_word and last_definition to match.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				getSupportFragmentManager().getBackStackEntryCount();
				if (mDualPane) {
					WordFragment _wordFragment = (WordFragment)
							getSupportFragmentManager().findFragmentById(R.id.details);
					if (_wordFragment != null) {
						Dictionary.Word theWord = _wordFragment.getLastWord();
						if (theWord.dictionaryNumber != m_dictNumber) {
							m_dictNumber = theWord.dictionaryNumber;
							mDictionary.selectDictionary(m_dictNumber);
							savePreferences();
							showTitle();
						}
						last_word = theWord;
						last_definition = _wordFragment.getLastDefinitionStr();
					}
				}
			}
		});

		// Opening the drawer hides the keyboard; closing it while the group list is shown brings
		// the normal menu back for next time.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
					@Override
					public void onDrawerOpened(View drawerView) {
						hideIME();
					}

					@Override
					public void onDrawerClosed(View drawerView) {
						if (m_navigationViewType != 0) {
							changeNavigationViewNormal();
						}
					}
		};
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		// A long press on the search box offers voice input (onContextItemSelected).
		registerForContextMenu(findViewById(R.id.search));

        // Runs last, so the dictionary, the list and the layout flags are ready for the search it
        // may start.
        handleIntent(getIntent());
	}

	/**
	 * Maps a setting code to a Locale: "en" and "ja" are languages, and the resource-style codes
	 * "zh-rCN" and "zh-rTW" become zh with country CN or TW. Unknown codes return without changing
	 * anything.
	 */
	public void setLocale(String lang) {
		Locale locale;
		if (lang.equals("en") || lang.equals("ja")) {
			locale = new Locale(lang);
		} else if (lang.equals("zh-rCN")) {
			locale = new Locale("zh", "CN");
		} else if (lang.equals("zh-rTW")) {
			locale = new Locale("zh", "TW");
		} else {
			return;
		}

		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getResources().updateConfiguration(config, null);
	}

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only with the drawer closed does the normal back
        // handling run.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

	/**
	 * The key listener checks the keyboard setting on every event, so a settings change takes
	 * effect without a restart. Keys are handled only in dual pane; returning false leaves the
	 * normal list navigation in place.
	 */
	private void setUseKeyboard() {
		mListView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (Settings.getUseKeyboard(EBPocket.this)) {
					ListView listView = (ListView) v;
					if (mDualPane) {
						switch (keyCode) {
							// Enter opens the selected entry full screen in WordActivity. It acts
							// on key up only, so a single press does not fire twice.
							case KeyEvent.KEYCODE_ENTER: {
								if (event.getAction() == KeyEvent.ACTION_UP) {
									int position = listView.getSelectedItemPosition();
									if (mDictionary.getCount() > 0 && position >= 0) {
										Dictionary.Word theWord = (Dictionary.Word) mWordAdapter.getItem(position);
										if (theWord != null && theWord.dictionaryNumber < WebDictionary.WEB_DICTIONARY_BASE) {
											String definition;
											// PDIC, SQL, STAR and MDICT types read the text of the
											// dictionary's current item; the other types read it
											// by page and offset. The same split appears in
											// launchWord.
											if (mDictionary.getEBType() == Dictionary.T_PDIC
													|| mDictionary.getEBType() == Dictionary.T_SQL
													|| mDictionary.getEBType() == Dictionary.T_STAR
													|| mDictionary.getEBType() == Dictionary.T_MDICT) {
												definition = mDictionary.getText();
											} else {
												definition = mDictionary.getTextByAddr(theWord.page, theWord.offs);
											}
											Intent next = new Intent();
											next.setClass(EBPocket.this, WordActivity.class);
											next.putExtra("word", theWord.word);
											next.putExtra("definition", definition);
											next.putExtra("dictionaryName", theWord.dictionaryName);
											next.putExtra("dictionaryNumber", theWord.dictionaryNumber);
											next.putExtra("page", theWord.page);
											next.putExtra("offs", theWord.offs);
											next.putExtra("graph_menu", 0);
											next.putExtra("theme", m_theme);
											next.putExtra("customFont", m_customFont);
											startActivity(next);
										}
									}
								}
								break;
							}
							// Up or Down has already moved the selection by key-up time, so the
							// newly selected entry is shown in the details pane.
							case KeyEvent.KEYCODE_DPAD_UP:
							case KeyEvent.KEYCODE_DPAD_DOWN: {
								if (event.getAction() == KeyEvent.ACTION_UP) {
									int position = listView.getSelectedItemPosition();
									if (mDictionary.getCount() > 0 && position >= 0) {
										Dictionary.Word theWord = (Dictionary.Word) mWordAdapter.getItem(position);
										if (theWord != null && theWord.dictionaryNumber < WebDictionary.WEB_DICTIONARY_BASE) {
											launchWord(theWord, 0);
										}
									}
								}
								break;
							}
							// Delete moves focus to the search box and consumes the key when the
							// box does not yet have focus.
							case KeyEvent.KEYCODE_DEL: {
								if (mSearchView != null && !mSearchView.hasFocus()) {
									mSearchView.requestFocus();
									return true;
								}
								break;
							}
						}
					}
				}

				return false;
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
	    handleIntent(intent);
	}

	/**
	 * Nothing in the intent is processed without storage write permission. Permission is requested
	 * instead, and onRequestPermissionsResult selects the group and dictionary once it is granted.
	 */
	private void handleIntent(Intent intent) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQCODE_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQCODE_PERMISSION);
            }
        } else {
            String queryAction = intent.getAction();

            if (Intent.ACTION_SEARCH.equals(queryAction)) {
                String queryString = intent.getStringExtra(SearchManager.QUERY);
                // An "individual" search runs as an exact search on the current dictionary only
                // (see doSearch).
                boolean individual = intent.getBooleanExtra("individual", false);
                setQueryString(queryString);
                doSearch(queryString, false, individual);

                // If this instance was already running, the top hit goes to the details pane. On
                // the first intent, the activity opens the adapter item at position 1, the same
                // one showTopItem uses, in WordActivity and finishes, so an outside search leaves
                // only the entry screen open.
                if (m_standalone_search) {
                    showTopItem();
                } else if (mDictionary.getCount() > 0) {
                    Dictionary.Word theWord = (Dictionary.Word) mWordAdapter.getItem(1);
                    if (theWord != null && theWord.dictionaryNumber < WebDictionary.WEB_DICTIONARY_BASE) {
                        mDualPane = false;
                        launchWord(theWord, 0);
                        this.finish();
                    }
                }
            } else if (Intent.ACTION_SEND.equals(queryAction)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    CharSequence ext = extras.getCharSequence(Intent.EXTRA_TEXT);
                    if (ext != null) {
                        String queryString = ext.toString();
                        // Shared text is used only if it is 1 to 63 characters long; longer shares
                        // are ignored.
                        if (queryString != null && queryString.length() > 0 && queryString.length() < 64) {
                            setQueryString(queryString);
                            doSearch(queryString, false, false);
                            showTopItem();
                        }
                    }
                }
            } else if (Intent.ACTION_PROCESS_TEXT.equals(queryAction)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    CharSequence ext = extras.getCharSequence(Intent.EXTRA_PROCESS_TEXT);
                    if (ext != null) {
                        String queryString = ext.toString();
                        // Selected text from another app gets the same length limit. When there is
                        // a hit, the entry opens and this activity finishes.
                        if (queryString != null && queryString.length() > 0 && queryString.length() < 64) {
                            setQueryString(queryString);
                            doSearch(queryString, false, false);
                            if (mDictionary.getCount() > 0 ) {
                                Dictionary.Word theWord = (Dictionary.Word) mWordAdapter.getItem(1);
                                if (theWord != null && theWord.dictionaryNumber < WebDictionary.WEB_DICTIONARY_BASE) {
                                    mDualPane = false;
                                    launchWord(theWord, 0);
                                    this.finish();
                                }
                            }
                        }
                    }
                }
            } else if (Intent.ACTION_VIEW.equals(queryAction)) {
                // The data string is taken as the decimal index of an entry in the current match
                // list, so the list must still hold the results that index refers to.
                String numstr = intent.getDataString();
                if (numstr == null) {
                    return;
                }
                Dictionary.Word theWord = Dictionary.getInstance().getMatches(false).get(Integer.parseInt(numstr));
                if (mDualPane) {
                    mDictionary.setContinuousMode(m_ContinuousMode);
                    mDictionary.setPDicPhonetic(m_PDicPhonetic);
                    mDictionary.setUseUnicode(m_UseUnicode);
                    mDictionary.setHighlight(m_Highlight);
                    mDictionary.setWikipedia(m_Wikipedia);
                    mDictionary.setFontSize(m_fontSize);
                    mDictionary.selectItem(theWord.itemNumber);
                    String definition = mDictionary.getText();
                    showDetail(definition, theWord, 0);
                } else {
                    launchWord(theWord, 0);
                    this.finish();
                }
            } else {
                android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (m_searchMethod != Dictionary.ST_SEARCH_FULL_TEXT && Settings.getClipboardSearch(this)
                        && cm != null && cm.getText() != null && cm.getText().length() > 0) {
                    String queryString = getClipboardText(cm.getText());
                    if (queryString != null) {
                        setQueryString(queryString);
                        doSearch(queryString, false, false);
                        showTopItem();
                    }
                } else if (mDictionary.getCount() > 0) {
                    showSearchResult();
                    showTopItem();
                } else {
                    showMenu();
                }
            }
            m_standalone_search = true;
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQCODE_PERMISSION: {
                // After permission is granted the dictionary folder is created if needed. An empty
                // folder gets the bundled dictionary copied in by CopyDictionaryTask2. The title
                // is set at once, before the copy has finished.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    File dpath = new File(m_strDictinaryPath);
                    if (!dpath.exists()) {
                        dpath.mkdir();
                    }
                    File[] list = dpath.listFiles();
                    if (list != null && list.length == 0) {
                        CopyDictionaryTask2 task = new CopyDictionaryTask2(this);
                        task.execute(new String[]{m_strDictinaryPath});
                        setTitle("EDICT2");
                    }
                    m_standalone_search = true;
                    mDictionary.selectGroup(m_strGrpName, m_autoScanDict);
                    mDictionary.selectDictionary(m_dictNumber);
                }
                break;
            }
        }
    }

	@Override
	protected void onStart() {
		super.onStart();

		// Settings are read again each time the activity becomes visible, so changes written by
		// other screens reach the m_ fields.
		loadPreferences();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Settings, history, recent entries and bookmarks are saved on every stop; the process may
		// be killed after that.
		savePreferences(); 
		mHistory.save(this, HISTORY_FILE);
		mRecent.save(this, RECENT_FILE, 100);
		mBookmark.save(this, BOOKMARK_FILE, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// bmp, jpg, mp3 and wav files under the data folder's files directory are deleted at exit;
		// other files there, such as copied assets, stay.
		if (m_strDataPath != null) {
			cleanupFolder(new File(m_strDataPath + "/files"), 0);
		}
		if (tts != null) {
			tts.shutdown();
		}
		if (mClipChangedListener != null) {
			((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(mClipChangedListener);
		}
		// Written last, after the temporary files are removed.
		Settings.save(this);
	}

    private void setBMPColor(int theme) {
        // The alpha byte is masked off, leaving 24-bit RGB. In night mode the foreground is forced
        // to white.
        int fg = getThemeColor(android.R.attr.textColorPrimary) & 0xffffff;
        int bg = getThemeColor(android.R.attr.colorBackground) & 0xffffff;

        if (isNightMode()) {
            fg = 0xffffff;
        }
        // Split into channels, e.g. 0x1E90FF gives 30, 144 and 255. The dictionary then uses these
        // to colour its bitmaps.
        int fR = ((fg >> 16) & 0xff);
        int fG = ((fg >> 8) & 0xff);
        int fB = (fg & 0xff);
        int bR = ((bg >> 16) & 0xff);
        int bG = ((bg >> 8) & 0xff);
        int bB = (bg & 0xff);
        mDictionary.setBMPColor(fR, fG, fB, bR, bG, bB);
    }

	@Override
	public void onInit(int status) {
		// A failed TextToSpeech start is only logged; tts stays set and later speech calls go
		// through it.
		if (status != TextToSpeech.SUCCESS) {
			Log.e(TAG, "faile to initialize TextToSpeech");
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		// The dual-pane menu holds items that act on the details fragment, such as share, bookmark
		// and show-all.
		if (mDualPane) {
			menuInflater.inflate(R.menu.main_dual_pane, menu);
		} else {
			menuInflater.inflate(R.menu.main, menu);
		}

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// The SearchView comes from the activity layout, not from the inflated menu, so it exists
		// before any menu item does.
		mSearchView = (SearchView) findViewById(R.id.search);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Searchable info makes a submit start an ACTION_SEARCH intent for this activity,
            // which handleIntent then processes.
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
		mSearchView.setIconifiedByDefault(false);
		mSearchView.setSubmitButtonEnabled(true);
		mSearchView.setIconified(false);
		mSearchView.setQueryHint(getString(R.string.search_hint));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo
					.IME_FLAG_NO_FULLSCREEN);
		}

		if (m_lastQueryString != null && m_lastQueryString.length() > 0) {
			mSearchView.setQuery(m_lastQueryString, false);
		}

		// With suggestions turned off, the recent-query suggestions are detached from the box.
		if (!Settings.getSuggestion(this)) {
			mSearchView.setSuggestionsAdapter(null);
		}

		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// In incremental mode every edit runs a quick search limited to 10 hits that
				// records no history. Clearing the box does not search.
				if (m_IncrementalSearch) {
					String queryString = mSearchView.getQuery().toString();
					if (queryString.length() > 0) {
						doSearch(queryString, true, false);
					}
				}
				return false;
			}
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false lets SearchView submit as usual through the searchable intent;
				// only the keyboard is hidden here.
				hideIME();
				return false;
			}
		});

		showTitle();

		// The header views sit in the drawer header; any failure to find or fill them is logged
		// and the menu is still shown.
		try {
			String groupTitle = Settings.getGroupTitle(this);
			TextView nav_header_text = (TextView)findViewById(R.id.nav_header_text);

			// Tapping the header text or the arrow switches the drawer between its normal menu and
			// the group list.
			nav_header_text.setText(getString(R.string.group_title) + ":" + groupTitle);
			nav_header_text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (m_navigationViewType != 0) {
						changeNavigationViewNormal();
					} else {
						changeNavigationViewGroup();
					}
				}
			});

			TextView nav_header_button = (TextView)findViewById(R.id.nav_header_button);
			nav_header_button.setText("▼");
			nav_header_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (m_navigationViewType != 0) {
						changeNavigationViewNormal();
					} else {
						changeNavigationViewGroup();
					}
				}
			});
		} catch (Exception e) {
			Log.e("error", e.toString());
		}

		return true;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		Intent intent;

		int id = item.getItemId();
		int maxGroups = Settings.getMaxGroups(this);

		switch (id) {
			// Bookmarks, recent entries and history all open BookmarkActivity, with MODE 0, 1 or
			// 2. REQCODE_BOOKMARKS handles the choice that comes back.
			case R.id.menu_bookmarks: {
				intent = new Intent(this, BookmarkActivity.class);
				intent.putExtra("theme", m_theme);
				intent.putExtra("customFont", m_customFont);
				intent.putExtra("MODE", 0);
				startActivityForResult(intent, REQCODE_BOOKMARKS);

				break;
			}
			case R.id.menu_recent: {
				intent = new Intent(this, BookmarkActivity.class);
				intent.putExtra("theme", m_theme);
				intent.putExtra("customFont", m_customFont);
				intent.putExtra("MODE", 1);
				startActivityForResult(intent, REQCODE_BOOKMARKS);

				break;
			}
			case R.id.menu_history: {
				intent = new Intent(this, BookmarkActivity.class);
				intent.putExtra("theme", m_theme);
				intent.putExtra("customFont", m_customFont);
				intent.putExtra("MODE", 2);
				startActivityForResult(intent, REQCODE_BOOKMARKS);

				break;
			}
			// MENUID_GROUP_EDIT and MENUID_GROUP_NAME_EDIT are the ids changeNavigationViewGroup
			// gives its two extra items.
			case MENUID_GROUP_EDIT: {
				intent = new Intent();
				intent.setClass(this, GroupEditor.class);
				intent.putExtra("POSITION", m_dictNumber);
				startActivity(intent);

				changeNavigationViewNormal();

				break;
			}
			case MENUID_GROUP_NAME_EDIT: {
				ArrayList<String> groupFileNames = getGroupFileNames();
				String grpName = null;
				ArrayList<String> grpNamesArray = getGroupNamesArray();

				String curGrpName = Settings.getGrpName(this);
				// Finds the display name of the current group by matching its file name. If
				// nothing matches, grpName stays null and no editor opens.
				for (int ix = 0; ix < maxGroups; ix++) {
					if (ix < groupFileNames.size() && curGrpName.compareTo(groupFileNames.get(ix)) == 0) {
						grpName = grpNamesArray.get(ix);
						break;
					}
				}

				if (grpName != null) {
					intent = new Intent();
					intent.setClass(this, GroupNameEdit.class);
					intent.putExtra("GRPNAME", grpName);
					startActivityForResult(intent, REQCODE_GROUPNAME);
					// Returns before the drawer is closed, so the group list is still visible when
					// REQCODE_GROUPNAME rebuilds it with the new name.
					return true;
				}

				break;
			}
			case R.id.menu_web: {
				intent = new Intent();
				intent.setClass(this, WebDictionaryList.class);
				startActivity(intent);

				break;
			}
			case R.id.menu_custom_font: {
				intent = new Intent(this, CustomFontList.class);
				startActivityForResult(intent, REQCODE_CUSTOM_FONT);

				break;
			}
			case R.id.menu_settings: {
				// The night-mode setting is captured so REQCODE_SETTINGS can see whether it
				// changed.
				sv_nightmode = Settings.getNightMode(this);
				intent = new Intent(this, Settings.class);
				startActivityForResult(intent, REQCODE_SETTINGS);

				break;
			}
			case R.id.menu_copyright: {
				showDictionaryCopyright(m_dictNumber);

				break;
			}
			case R.id.menu_about: {
				showManual();

				break;
			}
			default: {
				// Group items use ids from MENUID_GROUPS upward: id 102 picks index 1,
				// "EBPOCKET#2.GRP". Choosing a different group selects it, saves it, and resets to
				// its first dictionary.
				if (id >= MENUID_GROUPS && id < MENUID_GROUPS + maxGroups) {
					ArrayList<String> groupFileNames = getGroupFileNames();
					String newGrpName = groupFileNames.get(id - MENUID_GROUPS);
					if (newGrpName != null && newGrpName.length() > 0 && m_strGrpName.compareTo(newGrpName) != 0) {
						m_strGrpName = newGrpName;
						mDictionary.selectGroup(m_strGrpName, m_autoScanDict);
						mDictionary.saveGroup(m_strGrpName);
						m_dictNumber = 0;
						mDictionary.selectDictionary(m_dictNumber);
						savePreferences();
						showTitle();
					}

					changeNavigationViewNormal();

					String groupTitle = Settings.getGroupTitle(this);
					TextView nav_header_text = (TextView)findViewById(R.id.nav_header_text);
					nav_header_text.setText(groupTitle);
				}
				break;
			}
		}

		// Every handled pick closes the drawer, except the rename case that returned above.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);

		return true;
	}

	private void showDictionaryCopyright(int dictNumber) {
		if (dictNumber >= 0) {
			String s = mDictionary.getCopyright(dictNumber);
			if (s != null) {
				LayoutInflater inflater = LayoutInflater.from(this);
				View helpView = inflater.inflate(R.layout.help, null);
				WebView webView = (WebView) helpView.findViewById(R.id.help);

				StringBuffer sb = new StringBuffer();
				sb.append("<html><head>\n" +
						"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n" +
						"<meta name=\"viewport\" content=\"width=320\">\n" +
						"<title>help</title>\n" +
						"</head><body>\n");


				if (s != null) {
					sb.append(s);
				}
				sb.append("</body></html>");

				webView.loadDataWithBaseURL(null, sb.toString(), mimeType, encoding, null);

				new AlertDialog.Builder(this)
						.setTitle(R.string.ctxt_copyright)
						.setView(helpView)
						.setNeutralButton("YES", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.show();
			}
		}
	}

	/**
	 * The menu is cleared and inflated again, giving the default drawer items, and the header
	 * arrow points down.
	 */
	private void changeNavigationViewNormal() {
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

		navigationView.getMenu().clear();
		navigationView.inflateMenu(R.menu.activity_main_drawer);
		m_navigationViewType = 0;

		TextView nav_header_button = (TextView)findViewById(R.id.nav_header_button);
		nav_header_button.setText("▼");
	}

	private void changeNavigationViewGroup() {
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		Menu menu = navigationView.getMenu();

		// Group items go into menu group 0 with ids MENUID_GROUPS + i, and the edit and rename
		// items go into group 1. Because the groups are added first, menu position ix is group ix,
		// which the check below relies on.
		menu.clear();
		menu.setGroupCheckable(0, true, true);

		int maxGroups = Settings.getMaxGroups(this);
		ArrayList<String> grpNamesArray = getGroupNamesArray();
		for (int i = 0; i < maxGroups; i++) {
			String gname = grpNamesArray.get(i);
			menu.add(0, MENUID_GROUPS + i, 0, gname);
		}
		menu.add(1, MENUID_GROUP_EDIT, 0, R.string.ctxt_groupedit);
		menu.add(1, MENUID_GROUP_NAME_EDIT, 0, R.string.str_rename);

		ArrayList<String> groupFileNames = getGroupFileNames();
		String curGrpName = Settings.getGrpName(this);
		// Only the group whose file name matches the stored group name is checked.
		for (int ix = 0; ix < maxGroups; ix++) {
			if (ix < groupFileNames.size() && curGrpName.compareTo(groupFileNames.get(ix)) == 0) {
				MenuItem item = menu.getItem(ix);
				item.setChecked(true);
				break;
			}
		}

		m_navigationViewType = 1;

		TextView nav_header_button = (TextView)findViewById(R.id.nav_header_button);
		nav_header_button.setText("▲");
	}

	/**
	 * Always returns maxGroups names. Index 0 is "EBPOCKET.GRP" and index i above 0 is "EBPOCKET#"
	 * + (i+1) + ".GRP"; for example, i = 2 gives "EBPOCKET#3.GRP".
	 */
	private ArrayList<String> getGroupFileNames() {
		int maxGroups = Settings.getMaxGroups(this);
		ArrayList<String> groupFileNames = new ArrayList<String>();
		for (int i = 0; i < maxGroups; i++) {
			String fname;
			if (i == 0) {
				fname = "EBPOCKET.GRP";
			} else {
				fname = String.format("EBPOCKET#%d.GRP", i + 1);
			}
			groupFileNames.add(fname);
		}

		return groupFileNames;
	}

	/**
	 * Display names are stored tab-separated. Missing or empty entries become "Group#n", so
	 * "Eng\t\tMed" with four groups gives Eng, Group#2, Med, Group#4.
	 */
	private ArrayList<String> getGroupNamesArray() {
		int maxGroups = Settings.getMaxGroups(this);
		String tmpArray[] = Settings.getGrpNamesArray(this).split("\t");
		ArrayList<String> grpNamesArray = new ArrayList<String>();
		for (int i = 0; i < maxGroups; i++) {
			String gname;
			if (i < tmpArray.length && tmpArray[i].length() > 0) {
				gname = tmpArray[i];
			} else {
				gname = String.format("Group#%d", i + 1);
			}
			grpNamesArray.add(gname);
		}

		return grpNamesArray;
	}

	/**
	 * Opens the online manual in whatever app handles ACTION_VIEW for that address.
	 */
	private void showManual() {
		Uri uri = Uri.parse("http://dictionary-app.example/manual/EBPocket_android/");
		Intent next = new Intent();
		next.setAction(Intent.ACTION_VIEW);
		next.setData(uri);
		startActivity(next);
	}

	/**
	 * Returns quietly when the menu has not been built yet or has no search-method item. Only the
	 * item for m_searchMethod gets a check mark; multi, menu and graphic menu are never checked
	 * because they run an action instead of becoming the method.
	 */
	private void updateSearchMethodOnOptionsMenu(Menu menu) {
		if (menu == null) {
			return;
		}
		MenuItem search_method_item = menu.findItem(R.id.menu_search_method);
		if (search_method_item == null) {
			return;
		}
		SubMenu submemu = search_method_item.getSubMenu();
		for (int index = 0; index < submemu.size(); index++) {
			MenuItem item = submemu.getItem(index);
			boolean enabled = false;
			boolean checked = false;
			switch (item.getItemId()) {
				case R.id.menu_method_inc: {
					// Incremental needs the same capability as forward search. Forward,
					// auto and full-text are always enabled. Under search-all every method is
					// enabled.
					if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, Dictionary.ST_SEARCH_WORD)) {
						enabled = true;
					}
					if (m_searchMethod == Dictionary.ST_SEARCH_INCREMENT) {
						checked = true;
					}
					break;
				}
				case R.id.menu_method_fwd: {
					enabled = true;
					if (m_searchMethod == Dictionary.ST_SEARCH_WORD) {
						checked = true;
					}
					break;
				}
				case R.id.menu_method_bwd: {
					if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, Dictionary.ST_SEARCH_ENDWORD)) {
						enabled = true;
					}
					if (m_searchMethod == Dictionary.ST_SEARCH_ENDWORD) {
						checked = true;
					}
					break;
				}
				case R.id.menu_method_comp: {
					if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, Dictionary.ST_SEARCH_EXACT)) {
						enabled = true;
					}
					if (m_searchMethod == Dictionary.ST_SEARCH_EXACT) {
						checked = true;
					}
					break;
				}
				case R.id.menu_method_cross: {
					if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, Dictionary.ST_SEARCH_CROSS)) {
						enabled = true;
					}
					if (m_searchMethod == Dictionary.ST_SEARCH_CROSS) {
						checked = true;
					}
					break;
				}
				case R.id.menu_method_kwd: {
					if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, Dictionary.ST_SEARCH_KEYWORD)) {
						enabled = true;
					}
					if (m_searchMethod == Dictionary.ST_SEARCH_KEYWORD) {
						checked = true;
					}
					break;
				}
				case R.id.menu_method_auto: {
					enabled = true;
					if (m_searchMethod == Dictionary.ST_SEARCH_AUTO) {
						checked = true;
					}
					break;
				}
				case R.id.menu_method_full: {
					enabled = true;
					if (m_searchMethod == Dictionary.ST_SEARCH_FULL_TEXT) {
						checked = true;
					}
					break;
				}
				case R.id.menu_method_multi: {
					if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, Dictionary.ST_SEARCH_MULTI)) {
						enabled = true;
					}
					break;
				}
				case R.id.menu_method_menu: {
					if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, Dictionary.ST_SEARCH_MENU)) {
						enabled = true;
					}
					break;
				}
				case R.id.menu_method_graph_menu: {
					if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, Dictionary.ST_SEARCH_GRAPH_MENU)) {
						enabled = true;
					}
					break;
				}
			}
			submemu.getItem(index).setEnabled(enabled);
			submemu.getItem(index).setChecked(checked);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Kept so that onActivityResult and handleSearchMethod can refresh the checks later.
		mOptionsMenu = menu;

		updateSearchMethodOnOptionsMenu(menu);

		// The show-all item exists only in the dual-pane menu, so it is looked up only in that
		// mode.
		if (mDualPane) {
			MenuItem item = menu.findItem(R.id.menu_showALlItems);
			item.setChecked(m_showAllItems);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		WordFragment _wordFragment = null;

		if (mDualPane) {
			_wordFragment = (WordFragment) getSupportFragmentManager().findFragmentById(R.id.details);
		}

		switch (item.getItemId())
		{
			case android.R.id.home: {
				// The home button finishes this activity.
				finish();
				break;
			}
			case R.id.menu_method_inc: {
				handleSearchMethod(Dictionary.ST_SEARCH_INCREMENT);
				break;
			}
			case R.id.menu_method_fwd: {
				handleSearchMethod(Dictionary.ST_SEARCH_WORD);
				break;
			}
			case R.id.menu_method_bwd: {
				handleSearchMethod(Dictionary.ST_SEARCH_ENDWORD);
				break;
			}
			case R.id.menu_method_comp: {
				handleSearchMethod(Dictionary.ST_SEARCH_EXACT);
				break;
			}
			case R.id.menu_method_cross: {
				handleSearchMethod(Dictionary.ST_SEARCH_CROSS);
				break;
			}
			case R.id.menu_method_kwd: {
				handleSearchMethod(Dictionary.ST_SEARCH_KEYWORD);
				break;
			}
			case R.id.menu_method_auto: {
				handleSearchMethod(Dictionary.ST_SEARCH_AUTO);
				break;
			}
			case R.id.menu_method_full: {
				handleSearchMethod(Dictionary.ST_SEARCH_FULL_TEXT);
				break;
			}
			case R.id.menu_method_multi: {
				handleSearchMethod(Dictionary.ST_SEARCH_MULTI);
				break;
			}
			case R.id.menu_method_menu: {
				handleSearchMethod(Dictionary.ST_SEARCH_MENU);
				break;
			}
			case R.id.menu_method_graph_menu: {
				handleSearchMethod(Dictionary.ST_SEARCH_GRAPH_MENU);
				break;
			}
			case R.id.menu_open: {
				// DictionaryList returns its choice under the same DICTNO and SEARCHALLDICT keys,
				// read in REQCODE_DICTLIST.
				Intent intent = new Intent(this, DictionaryList.class);
				intent.putExtra("DICTNO", m_dictNumber);
				intent.putExtra("SEARCHALLDICT", m_SearchAllDict);
				startActivityForResult(intent, REQCODE_DICTLIST);
				break;
			}
			case R.id.menu_grouplist: {
				startActivityForResult(new Intent(this, GroupList.class), REQCODE_GROUPLIST);
				break;
			}
			case R.id.menu_share: {
				// Share, bookmark, find and speech act on the entry in the details pane, so they
				// do nothing without a WordFragment.
				if (mDualPane && _wordFragment != null)
					_wordFragment.share();
				break;
			}
			case R.id.menu_bookmark: {
				if (mDualPane && _wordFragment != null)
					_wordFragment.doBookmark();
				break;
			}
			case R.id.menu_showALlItems: {
				// Toggling show-all saves the new value and shows the top item again, so
				// launchWord can rebuild it as one combined page.
				m_showAllItems = !m_showAllItems;
				savePreferences();
				item.setChecked(m_showAllItems);
				showTopItem();
				break;
			}
			case R.id.menu_search: {
				if (mDualPane && _wordFragment != null)
					_wordFragment.findDialog();
				break;
			}
			case R.id.menu_tts: {
				if (mDualPane && _wordFragment != null)
					_wordFragment.tts();
				break;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The search box, registered in onCreate, gets this single voice-input item.
		menu.add(0, CONTEXT_MENUID_RECOGNIZE, 0, "Voice input");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case CONTEXT_MENUID_RECOGNIZE: {
				VoiceRecognition();
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int nBackStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
			// Back in single pane, or with no fragment on the back stack, first clears a non-empty
			// query and focuses the box. Only a second Back finishes the activity, after calling
			// clear on the dictionary for the four types listed. With fragments stacked in dual
			// pane, the super call pops one.
			if (!mDualPane || nBackStackEntryCount == 0) {
				String queryString = getQueryString();
				if (queryString.length() > 0) {
					setQueryString(null);
					if (mSearchView != null && !mSearchView.hasFocus()) {
						mSearchView.requestFocus();
					}
					return true;
				}
				if (mDictionary.getEBType() == Dictionary.T_PDIC
						|| mDictionary.getEBType() == Dictionary.T_SQL
						|| mDictionary.getEBType() == Dictionary.T_STAR
						|| mDictionary.getEBType() == Dictionary.T_MDICT) {
					mDictionary.clear();
				}
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}

		// Keys other than Back return false without reaching super.
		return false;
	}

	private void VoiceRecognition()	{
		try
		{
			// Free-form speech recognition; REQCODE_RECOGNIZE receives the result. With no
			// recognizer installed a toast is shown.
			Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
			intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
			intent.putExtra("android.speech.extra.PROMPT", "EBPocket");
			startActivityForResult(intent, REQCODE_RECOGNIZE);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(this, "voicesearch not installed!", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQCODE_DICTLIST: {
				if (resultCode == RESULT_OK) {
					int newDictNumber = data.getIntExtra("DICTNO", 0);
					boolean searchAllDict = data.getBooleanExtra("SEARCHALLDICT", false);

					// Choosing search-all keeps m_dictNumber as it was. Choosing one dictionary
					// selects it and either runs the current query again or clears the list,
					// depending on m_ResearchDict.
					if (searchAllDict) {
						m_SearchAllDict = true;
						savePreferences();
						showTitle();
					} else {
						m_SearchAllDict = false;
						m_dictNumber = newDictNumber;
						mDictionary.selectDictionary(m_dictNumber);
						savePreferences();
						showTitle();
						if (m_ResearchDict) {
							String queryString = getQueryString();
							doSearch(queryString, false, false);
							if (mDictionary.getCount() > 0) {
								showTopItem();
							} else {
								showMenu();
							}
						} else {
							clearList();
						}
					}
					// The menu is refreshed because the set of enabled search methods depends on
					// the dictionary.
					updateSearchMethodOnOptionsMenu(mOptionsMenu);
				}
				break;
			}
			case REQCODE_SETTINGS: {
				// Each setting is compared with its m_ field. Changes that affect theme, layout,
				// locale or link style set bRestart; the rest are copied in and apply to the next
				// search.
				boolean bRestart = false;
				// A theme change outside night mode recolours the dictionary bitmaps and clears
				// the WebView cache (clearCache(false) leaves disk files), so pages are rendered
				// again in the new colours.
				if (!isNightMode() && (Settings.getTheme(this) != m_theme)) {
					m_theme = Settings.getTheme(this);
					setBMPColor(m_theme);
					WebView webview = new WebView(this);
					webview.clearCache(false);
					bRestart = true;
				}
				if (sv_nightmode != Settings.getNightMode(this)) {
					m_theme = Settings.getTheme(this);
					bRestart = true;
				}
				if (Settings.getScreenOrientation(this) != m_orientation) {
					m_orientation = Settings.getScreenOrientation(this);
					bRestart = true;
				}
				if (Settings.getSuggestion(this) != m_Suggestion) {
					m_Suggestion = Settings.getSuggestion(this);
					bRestart = true;
				}
				if (Settings.getOverScroll(this) != m_OverScroll) {
					m_OverScroll = Settings.getOverScroll(this);
					bRestart = true;
				}
				m_SearchAllDict = Settings.getSearchAllDict(this);
				m_ContinuousMode = Settings.getContinuousMode(this);
				m_PDicPhonetic = Settings.getPDicPhonetic(this);
				m_maxHit = Settings.getMaxHit(this);
				m_IncrementalSearch = Settings.getIncrementalSearch(this);
				m_Romakana = Settings.getRomakana(this);
				m_UseUnicode = Settings.getUseUnicode(this);
				m_showAllItems = Settings.getShowAllItems(this);
				m_autoScanDict = Settings.getAutoScanDict(this);
				if (Settings.getPaneMode(this) != m_paneMode) {
					m_paneMode = Settings.getPaneMode(this);
					bRestart = true;
				}
				m_wordInflect = Settings.getWordInflect(this);
				m_unaccentedString = Settings.getUnaccentedString(this);
				m_ResearchDict = Settings.getResearchDict(this);
				m_zoom = Settings.getZoom(this);
				m_Highlight = Settings.getHighlight(this);
				m_Wikipedia = Settings.getWikipedia(this);
				m_fontSize = Settings.getFontSize(this);
				m_titleFontSize = Settings.getTitleFontSize(this);
				// A keyboard change needs no restart, because setUseKeyboard's listener reads the
				// setting on each key.
				if (Settings.getUseKeyboard(this) != m_UseKeyboard) {
					m_UseKeyboard = Settings.getUseKeyboard(this);
				}
				if (Settings.getLinkUnderLine(this) != m_LinkUnderLine) {
					m_LinkUnderLine = Settings.getLinkUnderLine(this);
					bRestart = true;
				}
				if (Settings.getLocale(this).compareTo(m_locale) != 0) {
					m_locale = Settings.getLocale(this);
					bRestart = true;
				}
				String s = Settings.getDictPath(this);
				// The first path changes only when a non-null new value differs; the second path
				// is always copied as it is.
				if (s != null && !s.equals(m_strDictinaryPath)) {
					m_strDictinaryPath = s;
					mDictionary.setDictionaryPath(m_strDictinaryPath);
				}
				s = Settings.getDictPath2(this);
				m_strDictinaryPath2 = s;
				mDictionary.setDictionaryPath2(m_strDictinaryPath2);
				savePreferences();
				showTitle();
				mListView.invalidateViews();
				if (bRestart) {
					// The restart is posted instead of run directly, so this result callback
					// finishes before restartHandler starts SplashActivity and finishes this
					// activity.
					Handler hdl = new Handler();
					hdl.postDelayed(new restartHandler(), 0);
				}
				break;
			}
			case REQCODE_BOOKMARKS: {
				if (resultCode == RESULT_OK) {
					String mode = data.getStringExtra("MODE");
					// A history pick runs its word again. A bookmark pick needs a dictionary
					// number of 0 or more and a page above 0, and reads the entry straight from
					// that address.
					if (mode.equals("HISTORY")) {
						String queryString = data.getStringExtra("HISTWORD");
						setQueryString(queryString);
						doSearch(queryString, false, false);
						showTopItem();
					} else if (mode.equals("BOOKMARK")) {
						int dictNumber = data.getIntExtra("BMDICTNO", -1);
						int page = data.getIntExtra("BMPAGE", 0);
						int offs = data.getIntExtra("BMOFFS", 0);
						String word = data.getStringExtra("BMWORD");
						if (dictNumber >= 0 && page > 0) {
							if (dictNumber != m_dictNumber) {
								m_dictNumber = dictNumber;
								mDictionary.selectDictionary(m_dictNumber);
								savePreferences();
								showTitle();
							}
							mDictionary.selectDictionary(dictNumber);
							String definition = mDictionary.getTextByAddr(page, offs);
							// For STAR dictionaries the headword is put in front as a head div.
							if (mDictionary.getEBType() == Dictionary.T_STAR) {
								definition = "<b><div class=\"head\">" + word + "</div></b>" + definition;
							}
							// Item number -1 marks the word as not coming from the match list, so
							// launchWord would use its stored definition instead of selecting an
							// item.
							Dictionary.Word theWord = new Dictionary.Word(word, definition,
									mDictionary.getDictionaryName(dictNumber), -1,
									dictNumber, page, offs, null, 0);
							showBookmarkResult(theWord);
							showDetail(definition, theWord, 0);
						}
					}
				} else {
					// On cancel, BookmarkActivity may have left another dictionary selected in the
					// shared singleton, so m_dictNumber is synced to it.
					int dictNumber = mDictionary.getDictionaryNumber();
					if (dictNumber != m_dictNumber) {
						m_dictNumber = dictNumber;
						mDictionary.selectDictionary(m_dictNumber);
						savePreferences();
						showTitle();
					}
				}
				break;
			}
			case REQCODE_COMPLEX_SEARCH: {
				if (resultCode == RESULT_OK) {
					showSearchResult();
					showTopItem();
				}
				break;
			}
			case REQCODE_RECOGNIZE: {
				if (resultCode == RESULT_OK) {
					final ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					String[] str_array = results.toArray(new String[0]);
					// With several candidates the user picks one; a single result is used
					// directly. Either way only the search box is filled and no search runs.
					if (results.size() > 1) {
						new AlertDialog.Builder(this)
								.setTitle(R.string.recognizeDidYouMean)
								.setItems(str_array, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										setQueryString(results.get(which));
									}
								})
								.create()
								.show();
					} else if (results.size() == 1) {
						setQueryString(results.get(0));
					}
				}
				break;
			}
            case REQCODE_GROUPLIST: {
				if (resultCode == RESULT_OK) {
					String newGrpName = data.getStringExtra("GROUPNAME");
					if (newGrpName != null && newGrpName.length() > 0) {
						// A group picked from GroupList is selected and saved, and its first
						// dictionary becomes current.
						m_strGrpName = newGrpName;
						mDictionary.selectGroup(m_strGrpName, m_autoScanDict);
						mDictionary.saveGroup(m_strGrpName);

						m_dictNumber = 0;
						mDictionary.selectDictionary(m_dictNumber);
						savePreferences();
						showTitle();
					}
                }
                break;
            }
			case REQCODE_CUSTOM_FONT: {
				if (resultCode == RESULT_OK) {
					String fontName = data.getStringExtra("FONTNAME");
					// The font name is saved and passed along with each entry opened later.
					m_customFont = fontName;
					savePreferences();
				}
				break;
			}
			case REQCODE_GROUPNAME: {
				if (resultCode == RESULT_OK) {
					String newGrpName = data.getStringExtra("NEW_GRPNAME");
					if (newGrpName != null) {
						ArrayList<String> grpNamesArray = getGroupNamesArray();
						ArrayList<String> groupFileNames = getGroupFileNames();
						int maxGroups = Settings.getMaxGroups(this);

						String curGrpName = Settings.getGrpName(this);
						// Only the current group's display name is replaced. The list is then
						// written back tab-joined with a trailing tab, e.g. "A\tB\tC\t" for three
						// groups, and the drawer group list is rebuilt.
						for (int ix = 0; ix < maxGroups; ix++) {
							if (ix < groupFileNames.size() && curGrpName.compareTo(groupFileNames.get(ix)) == 0) {
								grpNamesArray.set(ix, newGrpName);
								break;
							}
						}

						String str = "";
						for (int i = 0; i < maxGroups; i++) {
							str = str.concat(grpNamesArray.get(i) + "\t");
						}
						Settings.setGrpNamesArray(this, str);
						changeNavigationViewGroup();
					}
				}
				break;
			}
		}
	}

	/**
	 * Needs the search view's window token, so it does nothing before the search view exists.
	 */
	public void hideIME() {
		InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (mSearchView != null) {
			inputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
		}
	}

	/**
	 * Maps a row of the searchMethodMenu dialog to a Dictionary search method; only the first
	 * nItems entries are valid.
	 */
	int[] m_methodIDs;

	/**
	 * Lists the methods the current dictionary supports, or every method in search-all mode.
	 * Incremental and forward are added together under the forward capability, and auto and full
	 * text are always listed. A dictionary with only forward and exact lists inc, fwd, comp, auto
	 * and full, plus any of multi, menu and graphic menu it has.
	 */
	private void searchMethodMenu() {
		List<String> list = new ArrayList<String>();
        int nItems = 0;
		if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, Dictionary.ST_SEARCH_WORD))
		{
			list.add(getString(R.string.method_inc));
            m_methodIDs[nItems++] = Dictionary.ST_SEARCH_INCREMENT;
			list.add(getString(R.string.method_fwd));
            m_methodIDs[nItems++] = Dictionary.ST_SEARCH_WORD;
        }
		if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, Dictionary.ST_SEARCH_ENDWORD))
		{
			list.add(getString(R.string.method_bwd));
            m_methodIDs[nItems++] = Dictionary.ST_SEARCH_ENDWORD;
        }
		if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, Dictionary.ST_SEARCH_EXACT))
		{
			list.add(getString(R.string.method_comp));
            m_methodIDs[nItems++] = Dictionary.ST_SEARCH_EXACT;
        }
		if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, Dictionary.ST_SEARCH_CROSS))
		{
			list.add(getString(R.string.method_cross));
            m_methodIDs[nItems++] = Dictionary.ST_SEARCH_CROSS;
        }
		if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, Dictionary.ST_SEARCH_KEYWORD))
		{
			list.add(getString(R.string.method_kwd));
            m_methodIDs[nItems++] = Dictionary.ST_SEARCH_KEYWORD;
        }
		list.add(getString(R.string.method_auto));
        m_methodIDs[nItems++] = Dictionary.ST_SEARCH_AUTO;
		list.add(getString(R.string.method_full));
        m_methodIDs[nItems++] = Dictionary.ST_SEARCH_FULL_TEXT;

		if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, Dictionary.ST_SEARCH_MULTI))
		{
			list.add(getString(R.string.method_multi));
            m_methodIDs[nItems++] = Dictionary.ST_SEARCH_MULTI;
        }
		if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, Dictionary.ST_SEARCH_MENU))
		{
			list.add(getString(R.string.method_menu));
            m_methodIDs[nItems++] = Dictionary.ST_SEARCH_MENU;
        }
		if (m_SearchAllDict || mDictionary.haveSearchMethod(m_dictNumber, Dictionary.ST_SEARCH_GRAPH_MENU))
		{
			list.add(getString(R.string.method_graph_menu));
            m_methodIDs[nItems++] = Dictionary.ST_SEARCH_GRAPH_MENU;
        }

        int def = 0;
        for (int i = 0; i < nItems; i++) {
            if (m_searchMethod == m_methodIDs[i]) {
                def = i;
                break;
            }
        }
        String[] items = list.toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.search_method_title));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                int menuId = m_methodIDs[item];
                handleSearchMethod(menuId);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
	}

	/**
	 * Multi, menu and graphic menu run an action and leave m_searchMethod unchanged. Every other id
	 * becomes the stored method, and choosing incremental also turns incremental search on.
	 */
	private void handleSearchMethod(int menuId) {
		if (menuId == Dictionary.ST_SEARCH_MENU) {
			// The dictionary's menu text becomes the detail page, and parseMenu turns its entries
			// into the match list shown beside it.
			String definition = mDictionary.getMenu(m_dictNumber);
			if (definition != null) {
				mDictionary.parseMenu(m_dictNumber);
				showSearchResult();
				showTopItem();
				Dictionary.Word theWord = new Dictionary.Word("", definition,
						mDictionary.getDictionaryName(m_dictNumber), 0, m_dictNumber, 0, 0, null, 0);
				showDetail(definition, theWord, 0);
			}
		} else if (menuId == Dictionary.ST_SEARCH_GRAPH_MENU) {
			String definition = mDictionary.getGraphicMenu(m_dictNumber);
			if (definition != null) {
				Dictionary.Word theWord = new Dictionary.Word("", definition,
						mDictionary.getDictionaryName(m_dictNumber), 0, m_dictNumber, 0, 0, null, 0);
				// Graph menu 1 tells the detail view to treat the text as a graphic menu.
				showDetail(definition, theWord, 1);
			}
		} else if (menuId == Dictionary.ST_SEARCH_MULTI) {
			// ComplexSearch runs with the current hit limit; a RESULT_OK then shows its matches
			// through REQCODE_COMPLEX_SEARCH.
			mDictionary.setMaxHit(m_maxHit);
			Intent intent = new Intent(this, ComplexSearch.class);
			intent.putExtra("DICTNO", m_dictNumber);
			intent.putExtra("DICTNAME", mDictionary.getDictionaryName(m_dictNumber));
			intent.putExtra("graph_menu", 0);
			startActivityForResult(intent, REQCODE_COMPLEX_SEARCH);
		} else {
			m_searchMethod = menuId;
			m_IncrementalSearch = (m_searchMethod == Dictionary.ST_SEARCH_INCREMENT);
			savePreferences();
			updateSearchMethodOnOptionsMenu(mOptionsMenu);
		}
	}

	/**
	 * A null query is ignored and an empty one clears the list. Every setting is pushed into the
	 * shared dictionary before each search, because the singleton keeps whatever values were set
	 * last.
	 */
	private void doSearch(String queryString, boolean incrementalSearch, boolean individual) {
		if (queryString == null)
		{
			return;
		}
		if (queryString.length() == 0)
		{
			clearList();
			return;
		}
		// Only full searches go into history and the recent-query suggestions; incremental
		// keystrokes do not.
		if (!incrementalSearch) {
			mHistory.add(queryString);

			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					SuggestionsProvider.AUTHORITY, SuggestionsProvider.MODE);
			suggestions.saveRecentQuery(queryString, null);
		}
		m_lastQueryString = queryString;
		// An "individual" search always uses exact search on the current dictionary alone, with at
		// most 10 hits.
		if (individual) {
			mDictionary.setMaxHit(10);
			mDictionary.selectSearchMethod(Dictionary.ST_SEARCH_EXACT);
			mDictionary.setSearchAllDict(false);
		} else {
			// Incremental searches are capped at 10 hits so typing stays fast; full searches use
			// m_maxHit.
			mDictionary.setMaxHit(incrementalSearch ? 10 : m_maxHit);
			mDictionary.selectSearchMethod(m_searchMethod);
			mDictionary.setSearchAllDict(m_SearchAllDict);
		}
		mDictionary.setContinuousMode(m_ContinuousMode);
		mDictionary.setPDicPhonetic(m_PDicPhonetic);
		mDictionary.setIncrementalSearch(incrementalSearch);
		mDictionary.setRomakana(m_Romakana);
		mDictionary.setUseUnicode(m_UseUnicode);
		mDictionary.setWordInflect(m_wordInflect);
		mDictionary.setUnaccentString(m_unaccentedString);
		mDictionary.setHighlight(m_Highlight);
		mDictionary.setWikipedia(m_Wikipedia);
		mDictionary.setFontSize(m_fontSize);

		// full text search runs on a worker thread
		if (m_searchMethod == Dictionary.ST_SEARCH_FULL_TEXT) {
			searchInBackground(queryString);
		} else {
			mDictionary.searchWord(queryString);
			showSearchResult();
		}
	}

	private void clearList() {
		// The adapter and click listener are bound again so the list drops old rows. In dual pane
		// the detail page is emptied too.
		mWordAdapter.setItems(Collections.EMPTY_LIST);
		mListView.setAdapter(mWordAdapter);
		mListView.setOnItemClickListener(mWordAdapter);
		mDictionary.clear();
		showTitle();

		if (mDualPane) {
			WordFragment _wordFragment = (WordFragment) getSupportFragmentManager().findFragmentById(R.id.details);
			if (_wordFragment != null) {
				_wordFragment.loadData("");
			}
		}
	}

	private void clearStackEntry(int n) {
	}

	/**
	 * クイック検索結果を表示
	 */
	private void showSearchResult() {
		// The adapter is filled with the dictionary's current matches and bound again, the title
		// count is refreshed, and the greeting is hidden.
		mWordAdapter.setItems(mDictionary.getMatches(true));
		mListView.setAdapter(mWordAdapter);
		mListView.setOnItemClickListener(mWordAdapter);

		showTitle();
        mWebView.setVisibility(View.GONE);
	}

	/**
	 * Dual pane only: shows the adapter item at position 1 in the details pane unless it is a web
	 * dictionary row.
	 */
	private void showTopItem() {
		if (mDualPane && mDictionary.getCount() > 0) {
			Dictionary.Word theWord = (Dictionary.Word) mWordAdapter.getItem(1);
			if (theWord != null && theWord.dictionaryNumber < WebDictionary.WEB_DICTIONARY_BASE)	{
				launchWord(theWord, 0);
			}
		}
	}

	private void showCopyright()
	{
		String s = mDictionary.getCopyright(m_dictNumber);
		if (mDualPane) {
			Dictionary.Word theWord = new Dictionary.Word("", "",
					mDictionary.getDictionaryName(m_dictNumber), 0, m_dictNumber, 0, 0, null, 0);
			if (s == null) {
				s = "";
			}
			showDetail(s, theWord, 0);
		}
	}

	private void showMenu()
	{
		if (mDualPane) {
			String definition = mDictionary.getMenu(m_dictNumber);
			if (definition != null) {
				mDictionary.parseMenu(m_dictNumber);
				showSearchResult();
				Dictionary.Word theWord = new Dictionary.Word("", definition,
						mDictionary.getDictionaryName(m_dictNumber), 0, m_dictNumber, 0, 0, null, 0);
				showDetail(definition, theWord, 0);
			} else {
				String graphicMenu = mDictionary.getGraphicMenu(m_dictNumber);
				if (graphicMenu != null) {
					Dictionary.Word theWord = new Dictionary.Word("", graphicMenu,
							mDictionary.getDictionaryName(m_dictNumber), 0, m_dictNumber, 0, 0, null, 0);
					showDetail(graphicMenu, theWord, 1);
				} else {
					showCopyright();
				}
			}
		}
	}

	/**
	 * Shows only the bookmarked word as a one-row list.
	 */
	private void showBookmarkResult(Dictionary.Word theWord) {
		List<Dictionary.Word> list = new ArrayList<Dictionary.Word>();
		list.add(theWord);
		mWordAdapter.setItems(list);
		mListView.setAdapter(mWordAdapter);
		mListView.setOnItemClickListener(mWordAdapter);
	}

	private final Runnable setIconifiedFunc = new Runnable(){
		@Override
		public void run() {
			mSearchView.setIconified(false);
		}
	};

	/**
	 * Full-text search can take long, so it runs on a worker thread behind a spinner. Cancel calls
	 * stop on the dictionary and closes the dialog.
	 */
	private void searchInBackground(final String queryString) {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Searching...");
		progressDialog.setMax(100);
		progressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mDictionary.stop();
				progressDialog.cancel();
			}
		});

		// The handler is created on the UI thread and runs there. Progress 100 shows the results
		// and the top hit and dismisses the dialog.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				int total = msg.arg1;
				progressDialog.setProgress(total);
				if (total >= 100) {
					showSearchResult();
					showTopItem();
					progressDialog.dismiss();
				}
			}
		};

		new Thread(new Runnable() {
			public void run() {
				// After searchWord returns, even when stopped, the worker always posts 100, so
				// whatever matches exist get shown.
				mDictionary.searchWord(queryString);

				Message msg = handler.obtainMessage();
				msg.arg1 = 100;
				handler.sendMessage(msg);
			}
		}).start();

		progressDialog.show();
	}

	public void launchWord(Dictionary.Word theWord, int graphMenu) {
		String definition;

		// Numbers from 1000 up stand for web dictionaries: 1002 reads entry 2 of mWebDictionary.
		// The URL is pre + encoded query + post, and nothing is loaded while the query is empty.
		if (theWord.dictionaryNumber >= WebDictionary.WEB_DICTIONARY_BASE) {
			String queryString = getQueryString();
			if (queryString.length() > 0) {
				WebDictionary.Info info = mWebDictionary.get(theWord.dictionaryNumber - WebDictionary.WEB_DICTIONARY_BASE);
				if (mDualPane) {
					WordFragment _wordFragment = (WordFragment) getSupportFragmentManager().findFragmentById(R.id.details);
					if (_wordFragment != null) {
						_wordFragment.loadUrl(info.pre + Uri.encode(queryString) + info.post);
					}
				} else {
					Uri uri = Uri.parse(info.pre + Uri.encode(queryString) + info.post);
					Intent next = new Intent();
					next.setAction(Intent.ACTION_VIEW);
					next.setData(uri);
					startActivity(next);
				}
			}

			return;
		}

		mDictionary.setPDicPhonetic(m_PDicPhonetic);
		mDictionary.setUseUnicode(m_UseUnicode);
		mDictionary.setHighlight(m_Highlight);
		mDictionary.setWikipedia(m_Wikipedia);
		mDictionary.setFontSize(m_fontSize);

		// In show-all mode, clicking item 0 builds one page of every match from that item to the
		// end, with a "[name]" heading each time the owning dictionary changes.
		if ((m_showAllItems && theWord.itemNumber == 0)) {
			if (theWord.itemNumber > -1)
			{
				mDictionary.setContinuousMode(false);

				int firstDictNo = m_dictNumber;
				StringBuilder sb = new StringBuilder();
				String s;

				// Setting -1 in search-all mode makes sure the first item gets a heading too.
				if (m_SearchAllDict) {
					m_dictNumber = -1;
				}

				for (int pos = theWord.itemNumber; pos < mDictionary.getCount(); pos++) {
					if (mDictionary.selectItem(pos) == -1) {
						break;
					}

					if (m_dictNumber != mDictionary.ebxGetCurrentDictionaryNumber()) {
						m_dictNumber = mDictionary.ebxGetCurrentDictionaryNumber();
						mDictionary.selectDictionary(m_dictNumber);
						sb.append("<h3>[");
						sb.append(mDictionary.getDictionaryName(m_dictNumber));
						sb.append("]</h3>\n");
					}
					if (mDictionary.getEBType() == Dictionary.T_PDIC
							|| mDictionary.getEBType() == Dictionary.T_SQL
							|| mDictionary.getEBType() == Dictionary.T_STAR
							|| mDictionary.getEBType() == Dictionary.T_MDICT) {
						s = mDictionary.getText();
					} else {
						s = mDictionary.getTextByAddr(mDictionary.ebxGetPage(), mDictionary.ebxGetOffs());
					}
					sb.append(s);
					// When the separator option is on, a rule follows each entry, except in PDIC
					// dictionaries.
					if (Settings.getSeparator(this)
							&& mDictionary.getEBType() != Dictionary.T_PDIC) {
						sb.append("<hr/>\n");
					}
				}

				definition = sb.toString();

				// The first dictionary and the clicked item are selected again, so the dictionary
				// state matches the list after the loop has moved through it.
				m_dictNumber = firstDictNo;
				mDictionary.selectDictionary(m_dictNumber);
				if (mDictionary.selectItem(theWord.itemNumber) == -1) {
					return;
				}
			}
			else
			{
				definition = theWord.definition;
			}
		} else {
			mDictionary.setContinuousMode(m_ContinuousMode);
			// Opening an entry from another dictionary makes that dictionary current and saves it.
			if (m_dictNumber != theWord.dictionaryNumber)
			{
				m_dictNumber = theWord.dictionaryNumber;
				mDictionary.selectDictionary(m_dictNumber);
				savePreferences();
				showTitle();
			}
			if (theWord.itemNumber > -1)
			{
				if (mDictionary.selectItem(theWord.itemNumber) == -1) {
					return;
				}
				if (mDictionary.getEBType() == Dictionary.T_PDIC
						|| mDictionary.getEBType() == Dictionary.T_SQL
						|| mDictionary.getEBType() == Dictionary.T_STAR
						|| mDictionary.getEBType() == Dictionary.T_MDICT) {
					definition = mDictionary.getText();
				} else {
					definition = mDictionary.getTextByAddr(theWord.page, theWord.offs);
				}
			}
			else
			{
				definition = theWord.definition;
			}
			// Entries with a page above 0 are added to the recent list; Recent.add can throw
			// NoSuchAlgorithmException, which is only printed.
			if (theWord.page > 0)
			{
				try {
					Recent mRecent = Recent.getInstance();
					mRecent.add(theWord);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
		}
		showDetail(definition, theWord, graphMenu);
	}

	/**
	 * A null word does nothing. In dual pane the details fragment is replaced;
	 * commitAllowingStateLoss lets this run from onActivityResult or after state is saved without
	 * throwing.
	 */
	public void showDetail(String definition, Dictionary.Word theWord, int graphMenu) {
		if (theWord != null) {
			saveLastPage(definition, theWord, graphMenu);

			if (mDualPane) {
				WordFragment df = WordFragment.newInstance(
						theWord.word, definition, theWord.dictionaryName, theWord.itemNumber,
						theWord.dictionaryNumber, theWord.page, theWord.offs, graphMenu, m_theme, m_customFont);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.details, df);
				ft.commitAllowingStateLoss();
			} else {
				Intent next = new Intent();
				next.setClass(this, WordActivity.class);
				next.putExtra("word", theWord.word);
				next.putExtra("definition", definition);
				next.putExtra("dictionaryName", theWord.dictionaryName);
				next.putExtra("dictionaryNumber", theWord.dictionaryNumber);
				next.putExtra("page", theWord.page);
				next.putExtra("offs", theWord.offs);
				next.putExtra("graph_menu", graphMenu);
				next.putExtra("theme", m_theme);
				next.putExtra("customFont", m_customFont);
				startActivity(next);
			}
		}
	}

	/**
	 * Static, so the last shown entry stays reachable without an activity instance.
	 */
	public static void saveLastPage(String definition, Dictionary.Word theWord, int graphMenu) {
		last_definition = definition;
		last_word = theWord;
		last_graphMenu = graphMenu;
	}

	protected void loadPreferences() {
		m_strGrpName = Settings.getGrpName(this);
		m_strDictinaryPath = Settings.getDictPath(this);
		m_strDictinaryPath2 = Settings.getDictPath2(this);
        m_strDataPath = Settings.getDataPath(this);
        // Without a stored data path the external storage root is used; copyAssets and onDestroy
        // build their paths from it.
        if (m_strDataPath == null) {
            m_strDataPath = Environment.getExternalStorageDirectory().getPath();
        }
        m_dictNumber = Settings.getDictNumber(this);
		m_searchMethod = Settings.getSearchMethod(this);
		m_maxHit = Settings.getMaxHit(this);
		m_SearchAllDict = Settings.getSearchAllDict(this);
		m_ContinuousMode = Settings.getContinuousMode(this);
		m_PDicPhonetic = Settings.getPDicPhonetic(this);
		m_IncrementalSearch = Settings.getIncrementalSearch(this);
		m_Romakana = Settings.getRomakana(this);
		m_UseUnicode = Settings.getUseUnicode(this);
        if (isNightMode()) {
            // THEME_DAYNIGHT marks night mode. savePreferences skips "Theme" for it, so the stored day theme
            // survives.
            m_theme = Settings.THEME_DAYNIGHT;
        } else {
            m_theme = Settings.getTheme(this);
        }
		m_paneMode = Settings.getPaneMode(this);
		m_wordInflect = Settings.getWordInflect(this);
		m_unaccentedString = Settings.getUnaccentedString(this);
		m_ResearchDict = Settings.getResearchDict(this);
		m_customFont = Settings.getCustomFont(this);
		m_zoom = Settings.getZoom(this);
		m_Highlight = Settings.getHighlight(this);
		m_Wikipedia = Settings.getWikipedia(this);
		m_fontSize = Settings.getFontSize(this);
		m_titleFontSize = Settings.getTitleFontSize(this);
		m_orientation = Settings.getScreenOrientation(this);
		m_UseKeyboard = Settings.getUseKeyboard(this);
		m_LinkUnderLine = Settings.getLinkUnderLine(this);
		m_Suggestion = Settings.getSuggestion(this);
		m_OverScroll = Settings.getOverScroll(this);
		m_locale = Settings.getLocale(this);
		m_showAllItems = Settings.getShowAllItems(this);
		m_autoScanDict = Settings.getAutoScanDict(this);
	}

	/**
	 * MaxHit, Theme, PaneMode, FontSize, TitleFontSize and ScreenOrientation are written as
	 * strings, while DictNum and SearchMethod are ints, so Settings must read each key with the
	 * same type. commit writes synchronously.
	 */
	protected void savePreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString("GrpName", m_strGrpName);
		prefEditor.putString("DictPath", m_strDictinaryPath);
		prefEditor.putString("DictPath2", m_strDictinaryPath2);
        prefEditor.putString("DataPath", m_strDataPath);
        prefEditor.putInt("DictNum", m_dictNumber);
		prefEditor.putInt("SearchMethod", m_searchMethod);
		prefEditor.putString("MaxHit", Integer.toString(m_maxHit));
		prefEditor.putBoolean("SearchAllDict", m_SearchAllDict);
		prefEditor.putBoolean("ContinuousMode", m_ContinuousMode);
		prefEditor.putBoolean("PDicPhonetic", m_PDicPhonetic);
		prefEditor.putBoolean("IncrementalSearch", m_IncrementalSearch);
		prefEditor.putBoolean("Romakana", m_Romakana);
		prefEditor.putBoolean("UseUnicode", m_UseUnicode);
        // Never write THEME_DAYNIGHT back; see loadPreferences.
        if (m_theme != Settings.THEME_DAYNIGHT) {
            prefEditor.putString("Theme", Integer.toString(m_theme));
        }
		prefEditor.putString("PaneMode", Integer.toString(m_paneMode));
		prefEditor.putBoolean("WordInflect", m_wordInflect);
		prefEditor.putBoolean("UnaccentedString", m_unaccentedString);
		prefEditor.putString("CustomFont", m_customFont);
		prefEditor.putBoolean("ResearchDict", m_ResearchDict);
		prefEditor.putBoolean("Zoom", m_zoom);
		prefEditor.putBoolean("Highlight", m_Highlight);
		prefEditor.putBoolean("Wikipedia", m_Wikipedia);
		prefEditor.putString("FontSize", Integer.toString(m_fontSize));
		prefEditor.putString("TitleFontSize", Integer.toString(m_titleFontSize));
		prefEditor.putString("ScreenOrientation", Integer.toString(m_orientation));
		prefEditor.putBoolean("UseKeyboard", m_UseKeyboard);
		prefEditor.putBoolean("LinkUnderLine", m_LinkUnderLine);
		prefEditor.putBoolean("SuggestionHistory", m_Suggestion);
		prefEditor.putBoolean("OverScroll", m_OverScroll);
		prefEditor.putString("Locale", m_locale);
		prefEditor.putBoolean("showAllItems", m_showAllItems);
		prefEditor.putBoolean("AutoScanDict", m_autoScanDict);
		prefEditor.commit();
	}

	public String getQueryString() {
		// Returns the trimmed query, or null before the search view exists.
		return (mSearchView != null) ? mSearchView.getQuery().toString().trim() : null;
	}

	public void setQueryString(String queryString) {
		if (mSearchView != null) {
			// A null query empties the box without submitting.
			mSearchView.setQuery(queryString, false);
		}
	}

	/**
	 * Shows the bundled help page in a dialog 40 pixels smaller than the display, with the width
	 * capped at 780; a 1080 by 1920 display gives 780 by 1880. Older systems load the page from a
	 * different asset path.
	 */
	private void showAbout() {
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
            webView.loadUrl("file:///android_asset/www/help.html");
        } else {
            webView.loadUrl("file:///android_asset/help.html");
        }

		WindowManager windowmanager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display disp = windowmanager.getDefaultDisplay();
		int width = disp.getWidth() - 40;
		int height = disp.getHeight() - 40;
		if (width > 780) {
			width = 780;
		}

		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(webView, new LinearLayout.LayoutParams(width, height));
		dialog.show();
	}

	/**
	 * Walks subfolders recursively and deletes only bmp, jpg, mp3 and wav files; folders
	 * themselves stay. indent only counts depth.
	 */
	private static void cleanupFolder(File dir, int indent) {
	    String[] contents = dir.list();
	    if (contents == null) {
	        return;
	    }

	    for(int i = 0; i < contents.length; i++) {
			File sdir = new File(dir, contents[i]);
			if (sdir.isDirectory()) {
				cleanupFolder(sdir, indent + 1);
			} else {
		    	String suffix = getSuffix(contents[i]);
	    		if (suffix.equals("bmp") || suffix.equals("jpg") || suffix.equals("mp3") || suffix.equals("wav")) {
	    			sdir.delete();
	    		}
			}
	    }
	}

    /**
     * Returns the text after the last dot, so "a.b.mp3" gives "mp3". A name without a dot comes
     * back whole, so "README" matches none of the media suffixes.
     */
    private static String getSuffix(String fileName) {
        if (fileName == null) {
            return null;
        }

        int point = fileName.lastIndexOf(".");
        if (point != -1) {
            return fileName.substring(point + 1);
        }

        return fileName;
    }

	/**
	 * Copies each asset under "common", then sound.png and movie.png, into the app's private
	 * files, skipping any file that already exists under the data path's files folder. The first
	 * I/O error is logged and ends the copy.
	 */
	private void copyAssets() {
	    try {
	        String[] fileList = getAssets().list("common");
	        for (String file : fileList) {
	        	File outFile = new File(m_strDataPath + "/files/" + file);
	        	if (!outFile.exists()) {
		        	InputStream in = getAssets().open("common/" + file);
		        	// The buffer size comes from available(), and the file is read with a single
		        	// read call.
		        	byte[] readBytes = new byte[in.available()];
		        	in.read(readBytes);
		        	OutputStream out = openFileOutput(file, MODE_PRIVATE);
		        	out.write(readBytes);
		        	out.close();
		        	in.close();
	        	}
	        }
	        
	        File outFile;
	        outFile = new File(m_strDataPath + "/files/sound.png");
	        if (!outFile.exists()) {
	        	InputStream in = getAssets().open("sound.png");
	        	byte[] readBytes = new byte[in.available()];
	        	in.read(readBytes);
	        	OutputStream out = openFileOutput("sound.png", MODE_PRIVATE);
	        	out.write(readBytes);
	        	out.close();
	        	in.close();
	        }
	        outFile = new File(m_strDataPath + "/files/movie.png");
	        if (!outFile.exists()) {
	        	InputStream in = getAssets().open("movie.png");
	        	byte[] readBytes = new byte[in.available()];
	        	in.read(readBytes);
	        	OutputStream out = openFileOutput("movie.png", MODE_PRIVATE);
	        	out.write(readBytes);
	        	out.close();
	        	in.close();
	        }
	    } catch (FileNotFoundException e) {
	    	Log.e("error", e.toString());
	    } catch (IOException e) {
	    	Log.e("error", e.toString());
	    }
	}

	/**
	 * The bundled dictionary is copied only when its versioned folder is missing under the data
	 * path.
	 */
	private void copyDictionaryFromAsset() {

        String outFilePath = m_strDataPath + "/files/" + INTERNAL_DICT_VERSION;
        File dictDir = new File(outFilePath);
        if (!dictDir.exists()) {
            CopyDictionaryTask task = new CopyDictionaryTask(this);
            task.execute(new String[]{m_strDataPath});
        }
	}

	/**
	 * Returns the stored group name only if it also appears among the display names; otherwise
	 * null.
	 */
	private String getGrpName() {
		String  s = null;

		String grpName = Settings.getGrpName(this);
		if (grpName != null) {
			String tmpArray[] = Settings.getGrpNamesArray(this).split("\t");
			for (int ix = 0; ix < tmpArray.length; ix++) {
				if (grpName.compareTo(tmpArray[ix]) == 0) {
					s = tmpArray[ix];
					break;
				}
			}
		}
		return s;
	}

	/**
	 * The title is the dictionary name, or the search-all label followed by the group title, plus
	 * " (n)" when there are matches, e.g. "MyDict (25)". The drawer header shows the same name
	 * without the count.
	 */
	private void showTitle() {
		StringBuffer sb = new StringBuffer();
		String dictname;
		if (m_SearchAllDict) {
			String s = Settings.getGroupTitle(this);
			sb.append(getString(R.string.pref_searchAllDict) + s);
		} else {
			String s = mDictionary.getDictionaryName(m_dictNumber);
			if (s != null) {
				sb.append(s);
			}
		}
		dictname = sb.toString();

		if (mDictionary.getCount() > 0) {
			sb.append(" (" + String.format("%d", mDictionary.getCount()) + ")");
		}
		String title = sb.toString();
		if (title != null) {
			setTitle(title);
		}

		TextView nav_header_dictname = (TextView)findViewById(R.id.nav_header_dictname);
		if (nav_header_dictname != null) {
			nav_header_dictname.setText(dictname);
		}
	}

	private void showDialog(String msg) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setNeutralButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.show();
	}

	/**
	 * Restarts through SplashActivity and finishes this instance, so settings that need a fresh
	 * onCreate take effect.
	 */
	class restartHandler implements Runnable {
		@Override
		public void run() {
			Intent intent = new Intent(getApplication(), SplashActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Runs an incremental search, capped at 10 hits, after each edit when incremental mode is on
	 * and the text is not empty.
	 */
	public class UITextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String queryString = getQueryString();
			if (m_IncrementalSearch && queryString.length() > 0) {
				doSearch(queryString, true, false);
			}
		}
	}

	private String getGreetingHtml() {
        StringBuffer sb = new StringBuffer();
        sb.append("<div align=\"center\"><h2><b>EBPocket</b></h2>");
        String versionNumber = "";
        try {
            String packegeName = getPackageName();
            // The version name comes from the package manager; if the package is not found it
            // stays empty.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packegeName, PackageManager.GET_META_DATA);
            versionNumber = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sb.append("<p><i>Professional &nbsp;" + versionNumber + "</i></p>");
        sb.append("<p>&copy;2010-2016 ksato</p>");
        sb.append("<hr/></div>");

        return sb.toString();
	}

	/**
	 * Wraps the given HTML in a page styled with the theme's text and background colours. The
	 * greeting WebView becomes visible until the next result list hides it.
	 */
	public void showGreeting(String data) {
        mWebView.setVisibility(View.VISIBLE);

        StringBuffer sb = new StringBuffer();
        sb.append("<html><head>\n" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n" +
                "<meta name=\"viewport\" content=\"width=device-width\">\n" +
                "<title>help</title>\n" +
                "<style type=\"text/css\"><!--h2 {" +
                "\tfont-family: Verdana, Helvetica, sans-serif;\n" +
                "\tfont-weight: bold;\n" +
                "\tfont-size:32pt;\n" +
                "\tmargin-top:30px;\n" +
                "\ttext-shadow:5px 5px 5px lightgray;\n" +
                "}\n");

        int fg = getThemeColor(android.R.attr.textColorPrimary) & 0xffffff;
        int bg = getThemeColor(android.R.attr.colorBackground) & 0xffffff;
        // Colours are printed as six hex digits, e.g. 0xFFFFFF becomes "#FFFFFF".
        sb.append(String.format("body,p,div { background-color:#%06X; color:#%06X; } \n", bg, fg));
        sb.append("</style></head><body>\n");
        if (data != null) {
            sb.append(data);
        }
        sb.append("</body></html>");

        mWebView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
    }

    /**
     * Resolves a theme attribute to its resource id and reads that colour, so the attribute must
     * point to a colour resource, not an inline value.
     */
    public int getThemeColor(int id) {
        final TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(id, typedValue, true);
        final int color = getResources().getColor(typedValue.resourceId);
        return color;
    }

	/**
	 * Must be called before views are created, as onCreate does before super.onCreate.
	 */
	public static final void setCurrentTheme(Context context) {
        if (isNightMode()) {
            context.setTheme(R.style.Theme_DayNight);
        } else {
            // Only the THEME_ values are known; any other value falls back to White. Night mode overrides
            // the setting.
            switch (Settings.getTheme(context)) {
                case Settings.THEME_LIGHT:
                    context.setTheme(R.style.Theme_White);
                    break;
                case Settings.THEME_BLACK:
                    context.setTheme(R.style.Theme_Dark);
                    break;
                case Settings.THEME_LIGHTYELLOW:
                    context.setTheme(R.style.Theme_LightYellow);
                    break;
                case Settings.THEME_DARKBLUE:
                    context.setTheme(R.style.Theme_DarkBlue);
                    break;
                case Settings.THEME_LIGHTBLUE:
                    context.setTheme(R.style.Theme_LightBlue);
                    break;
                case Settings.THEME_DARKGRAY:
                    context.setTheme(R.style.Theme_DarkGray);
                    break;
                default:
                    context.setTheme(R.style.Theme_White);
                    break;
            }
        }
	}

	public static boolean isHoneycomb() {
		// Can use static final constants like HONEYCOMB, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * True only on API 11 or later with a large or xlarge screen; onCreate then always uses the
	 * fragment layout.
	 */
	public static boolean isHoneycombTablet(Context context) {
		int screenLayout = (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK);
		return isHoneycomb() &&
				(screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	/**
	 * Returns false when there is no active network or it is unavailable, and true while it is
	 * connected or connecting.
	 */
	public static boolean checkConnectivity(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		if(network == null) {
			return false;
		}

		if(!network.isAvailable()) {
			return false;
		}

		if(!network.isConnectedOrConnecting()) {
			return false;
		}

		return true;
	}

	@Override
	public void onClick(DrawablePosition target) {
		switch(target) {
			// The right icon of the search box clears a non-empty query; on an empty box it starts
			// voice input.
			case RIGHT:
				String queryString = getQueryString();
				if (queryString.length() > 0) {
					setQueryString(null);
				} else {
					VoiceRecognition();
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Takes the first tab- or line-separated field and accepts it only if it is 1 to 64 characters
	 * long. "apple\tred" gives "apple", while text starting with a newline gives an empty first
	 * field and so null.
	 */
	protected String getClipboardText(CharSequence cs) {
		if (cs == null)
			return null;

		if (cs.length() == 0)
			return null;

		String queryString = null;
		String[] sarray = cs.toString().split("[\t\r\n]");
		if (sarray.length == 0)
			return null;

		queryString = sarray[0];
		if (queryString.length() == 0) {
			return null;
		}

		if (queryString.length() > 64) {
			return null;
		}

		return queryString;
	}

	/*
	 * タッチイベント処理
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Raw screen coordinates are used because the divider moves while it is dragged, so
		// view-local coordinates would shift under the finger.
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		View listFrame = findViewById(R.id.LinearLayoutListPane);

		switch (event.getAction()) {
			// On press the divider's position is recorded and it turns gray while held.
			case MotionEvent.ACTION_DOWN: {
				targetLocalX = m_border.getLeft();
				targetLocalY = m_border.getTop();
				screenY = y;
                m_border.layout(targetLocalX, targetLocalY,
                        targetLocalX + m_border.getWidth(), targetLocalY + m_border.getHeight());
                m_border.setBackgroundColor(0xFFBBBBBB);
                break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (listFrame != null) {
					// diffY is the previous Y minus the current Y. Dragging down 30 px gives -30,
					// which moves the divider down 30 and makes the list 30 px taller. A move is
					// applied only while the divider stays below the list's top and above three
					// quarters of the display height.
					int diffY = screenY - y;
					if (targetLocalY - diffY > listFrame.getTop()
							&& targetLocalY - diffY < m_display.getHeight() * 0.75) {
						targetLocalY -= diffY;
						screenY = y;
                        m_border.layout(targetLocalX, targetLocalY,
                                targetLocalX + m_border.getWidth(), targetLocalY + m_border.getHeight());
                        listFrame.setLayoutParams(
                                new LinearLayout.LayoutParams(listFrame.getWidth(), listFrame.getHeight() - diffY));
                    }
                }
                break;
			}
			// On release the divider's colour is restored and the list height is saved as a
			// percentage of the display, e.g. 600 of 1600 px gives 37. onCreate applies that
			// percentage in portrait.
			case MotionEvent.ACTION_UP: {
				screenY = y;

                m_border.layout(targetLocalX, targetLocalY,
                        targetLocalX + m_border.getWidth(), targetLocalY + m_border.getHeight());
                m_border.setBackgroundColor(getThemeColor(android.R.attr.colorBackground));

				if (listFrame != null) {
					int ratio = (int) (listFrame.getHeight() * 100.0 / m_display.getHeight());
					Settings.setVSplitRatio(getApplicationContext(), ratio);
				}
                break;
            }
        }

        // Every event is consumed, so the divider receives the whole gesture.
        return true;
    }

	// システムユーザーインターフェースの非表示 （ナビゲーションバー・ステータスバーの非表示）
	private void hideSystemUI() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			// Sticky immersive mode hides both bars; a swipe shows them for a moment.
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	// システムユーザーインターフェースの再表示 （ナビゲーションバー・ステータスバーの再表示）
	private void showSystemUI() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			// Keeps the layout flags but clears the hide flags, so the bars come back without the
			// content jumping.
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}
    
	@Override
	public void onActionModeStarted(ActionMode mode) {
        // Only the first action mode is changed, on API 21 and later. A menu with paste or cut, or
        // one holding only select-all, is treated as editing in a text field and left alone. Any
        // other selection, such as text in a definition, gets the app's search and speech items.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (mActionMode == null) {
                mActionMode = mode;
                Menu menu = mode.getMenu();
                boolean bSearchView = false;
                MenuItem item = null;
                for (int i = 0; i < menu.size(); i++) {
                    item = menu.getItem(i);
                    if (item.getItemId() == android.R.id.paste || item.getItemId() == android.R.id.cut) {
                        bSearchView = true;
                        break;
                    }
                }

                if (menu.size() == 1 && item.getItemId() == android.R.id.selectAll) {
                    bSearchView = true;
                }

                if (!bSearchView) {
                    getMenuInflater().inflate(R.menu.menu_action_mode, menu);
                }
            }
        }
        super.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		// Cleared so that the next action mode is inspected again.
		mActionMode = null;
		super.onActionModeFinished(mode);
	}

    /**
     * Search and speech pass the selected text to the details fragment in dual pane, then close
     * the action mode; other ids return false.
     */
    public boolean onActionItemClicked(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_menu_item_search: {
                if (mDualPane) {
                    WordFragment _wordFragment = (WordFragment) getSupportFragmentManager().findFragmentById(R.id.details);
                    if (_wordFragment != null)
                        _wordFragment.getSelectedTextAndSearch();
                }
                break;
            }
            case R.id.action_menu_item_tts: {
                if (mDualPane) {
                    WordFragment _wordFragment = (WordFragment) getSupportFragmentManager().findFragmentById(R.id.details);
                    if (_wordFragment != null)
                        _wordFragment.getSelectedTextAndSpeech();
                }
                break;
            }
            default:
                return false;
        }

        if (mActionMode != null) mActionMode.finish();
        return true;
    }

	/**
	 * Strips tags, decodes "&lt;", "&gt;" and "&amp;", and turns decimal character references into
	 * characters: "&#65;" becomes "A".
	 */
	public static final String htmlToUnicodeText(String content) {
		// Tags are removed before entities are decoded, so "&lt;b&gt;" ends up as the literal text
		// "<b>" instead of being stripped. Images with a height attribute become "_" and
		// subscripts go in brackets.
		String s = content.replaceAll("<hr/>", "\n").replaceAll("<BR>", "\n")
				.replaceAll("<SUB>", "(").replaceAll("</SUB>", ")")
				.replaceAll("<img height=.+?/>", "_")
				.replaceAll("<.+?>", "").replaceAll("&lt;", "<")
				.replaceAll("&gt;", ">").replaceAll("&amp;", "&");
		Pattern pattern = Pattern.compile("&#[0-9]+;");
		Matcher m = pattern.matcher(s);
		StringBuffer appStrBuf = new StringBuffer();
		while (m.find()) {
			String matchstr = m.group();
			// Each decimal reference is parsed and cast to char; quoteReplacement keeps a "$" or
			// "\" result literal in appendReplacement.
			int code = Integer.parseInt(matchstr.substring(2,
					matchstr.length() - 1), 10);
			char c = (char) code;
			m.appendReplacement(appStrBuf, Matcher.quoteReplacement(String.valueOf(c)));
		}
		m.appendTail(appStrBuf);

		return appStrBuf.toString();
	}

	/**
	 * Reflects the state computed in the last onCreate, not live changes to the system setting.
	 */
	public static boolean isNightMode () {
		return mNightModeFlags;
	}
}
