/*
 * Shows three tabs, for saved bookmarks, recent words and search history. Each tab is a list view
 * made in onCreate over the list of the UserBookmark, Recent or History singleton, so clearing or
 * deleting here changes those lists in place. Tapping a history entry, or a saved word in
 * dual-pane mode, hands it back to the caller through setResult and finishes; otherwise the word's
 * text is looked up and WordActivity is started. The options menu clears or shares the current
 * tab, a long press asks before deleting one entry, and the chosen tab is stored through Settings.
 */
package info.lantador.ebpocket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TwoLineListItem;

import java.security.NoSuchAlgorithmException;
import java.util.List;

public class BookmarkActivity extends AppCompatActivity {

	/**
	 * These indices follow the order in which onCreate adds the tabs: bookmarks, then recent, then
	 * history.
	 */
	private static final int TAB_BOOKMARK = 0;
	private static final int TAB_RECENT = 1;
	private static final int TAB_HISTORY = 2;

	public static final String INTENT_HISTWORD = "HISTWORD";
	public static final String INTENT_BMWORD = "BMWORD";
	public static final String INTENT_BMDICTNO = "BMDICTNO";
	public static final String INTENT_BMPAGE = "BMPAGE";
	public static final String INTENT_BMOFFS = "BMOFFS";
	public static final String INTENT_CUSTOM_FONT = "customFont";
	public static final String INTENT_THEME = "theme";
	/**
	 * onCreate reads this key as an int tab index, while results put a MODE_ string under the same
	 * key.
	 */
	public static final String INTENT_MODE = "MODE";
	public static final String MODE_HISTORY = "HISTORY";
	public static final String MODE_BOOKMARK = "BOOKMARK";

	private TabHost mTabs;
	private ListView histListView;
	private ListView rcListView;
	private ListView bmListView;
	private ArrayAdapter<String> mHistAdapter;
	private BookmarkAdapter mRecentAdapter;
	private BookmarkAdapter mBookmarkAdapter;
	private String m_customFont;
	private int m_theme;
	private int m_mode;

	private static final int MENUID_CLEAR = Menu.FIRST;
	private static final int MENUID_SHERE = Menu.FIRST + 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		final Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras m_mode stays 0, so the bookmarks tab opens.
		if (extras != null) {
			m_theme = extras.getInt(INTENT_THEME, 0);
			m_customFont = extras.getString(INTENT_CUSTOM_FONT);
			m_mode = extras.getInt(INTENT_MODE, 0);
		}

		mTabs = (TabHost) findViewById(R.id.tabhost);
		mTabs.setup();

		TabHost.TabSpec tab3 = mTabs.newTabSpec("tab3");
		tab3.setIndicator(getString(R.string.bookmarks_open), getResources()
				.getDrawable(android.R.drawable.ic_input_get));
		tab3.setContent(R.id.content3);
		mTabs.addTab(tab3);

		TabHost.TabSpec tab2 = mTabs.newTabSpec("tab2");
		tab2.setIndicator(getString(R.string.str_recent), getResources().getDrawable(android.R.drawable.ic_menu_view));
		tab2.setContent(R.id.content2);
		mTabs.addTab(tab2);

		TabHost.TabSpec tab1 = mTabs.newTabSpec("tab1");
		tab1.setIndicator(getString(R.string.str_history), getResources().getDrawable(R.drawable.ic_dialog_time));
		tab1.setContent(R.id.content1);
		mTabs.addTab(tab1);

		// A negative mode restores the tab stored by Settings; any other value is used directly as
		// the tab index, so 1 opens the recent tab.
		if (m_mode > -1) {
			mTabs.setCurrentTab(m_mode);
		} else {
			mTabs.setCurrentTab(Settings.getCurrentTab(this));
		}

		// Stores each newly shown tab so that a later start with a negative mode comes back to it.
		mTabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (tabId == "tab1") {
					Settings.setCurrentTab(BookmarkActivity.this, TAB_HISTORY);
				} else if (tabId == "tab2") {
					Settings.setCurrentTab(BookmarkActivity.this, TAB_RECENT);
				} else if (tabId == "tab3") {
					Settings.setCurrentTab(BookmarkActivity.this, TAB_BOOKMARK);
				}
			}
		});

		// History
		histListView = new ListView(this);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.content1);
		linearLayout.addView(histListView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		History mHistory = History.getInstance();
		// The adapter works on the history list itself, so removing through it edits the History
		// singleton.
		mHistAdapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.list_row, mHistory.mList);
		histListView.setAdapter(mHistAdapter);

		// ListView clicked.
		histListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> lv, View v, int position,
									long id) {
				// Returns the tapped string under INTENT_HISTWORD with MODE_HISTORY, leaving the
				// caller to search for it.
				final Intent intent = new Intent();
				intent.putExtra(INTENT_MODE, MODE_HISTORY);
				intent.putExtra(INTENT_HISTWORD,
						mHistAdapter.getItem(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		registerForContextMenu(histListView);

		// Recent
		rcListView = new ListView(this);
		LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.content2);
		linearLayout2.addView(rcListView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		Recent mRecent = Recent.getInstance();
		// The same adapter both draws the recent list and handles its taps, and it edits the
		// Recent list directly.
		mRecentAdapter = new BookmarkAdapter(mRecent.mList);
		rcListView.setAdapter(mRecentAdapter);

		// ListView clicked.
		rcListView.setOnItemClickListener(mRecentAdapter);

		registerForContextMenu(rcListView);

		// Bookmark
		bmListView = new ListView(this);
		LinearLayout linearLayout3 = (LinearLayout) findViewById(R.id.content3);
		linearLayout3.addView(bmListView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		UserBookmark mBookmark = UserBookmark.getInstance();
		mBookmarkAdapter = new BookmarkAdapter(mBookmark.mList);
		bmListView.setAdapter(mBookmarkAdapter);

		// ListView clicked.
		bmListView.setOnItemClickListener(mBookmarkAdapter);

		// context menu
		registerForContextMenu(bmListView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENUID_CLEAR, 0, R.string.ctxt_clear);
		menu.add(0, MENUID_SHERE, 0, R.string.str_share);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case MENUID_CLEAR:
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.str_clear_yesno))
					.setNeutralButton("YES", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The tab is read when YES is pressed, so the list cleared is the one
							// showing at that moment.
							int tab = mTabs.getCurrentTab();
							if (tab == TAB_HISTORY) {
								History mHistory = History.getInstance();
								mHistory.clear();
								// The list was emptied underneath the adapter, so it must be told
								// before the view redraws.
								mHistAdapter.notifyDataSetChanged();
								histListView.invalidateViews();
							} else if (tab == TAB_RECENT) {
								Recent mRecent = Recent.getInstance();
								mRecent.clear();
								mRecentAdapter.notifyDataSetChanged();
								rcListView.invalidateViews();
							} else if (tab == TAB_BOOKMARK) {
								UserBookmark mBookmark = UserBookmark
										.getInstance();
								mBookmark.clear();
								mBookmarkAdapter.notifyDataSetChanged();
								bmListView.invalidateViews();
							}
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.show();
			break;
			case MENUID_SHERE:
			// Only an unknown tab index gives null; an empty list gives an empty string, which is
			// still shared.
			String recomendation = convertArrayToText(mTabs.getCurrentTab());
			if (recomendation != null) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, recomendation);
				Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.str_share_select));
				startActivity(shareIntent);
			}
			break;
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	/**
	 * History entries become one word per line. Recent and bookmark entries become the word text
	 * after EBPocket.htmlToUnicodeText, a tab and the dictionary name, so a word "apple" from
	 * dictionary "D" gives "apple\tD\n".
	 */
	private String convertArrayToText(int tab) {
		String content;
		String recomendation = null;
		StringBuffer appStrBuf = new StringBuffer();

		if(tab == TAB_HISTORY) {
			History mHistory = History.getInstance();
			for (int i=0; i<mHistory.mList.size(); i++) {
				appStrBuf.append(mHistory.mList.get(i) + "\n");
			}
			recomendation = appStrBuf.toString();
		} else if (tab == TAB_RECENT) {
			Recent mRecent = Recent.getInstance();
			for (int i=0; i<mRecent.mList.size(); i++) {
				Dictionary.Word word = mRecent.mList.get(i);
				content =  EBPocket.htmlToUnicodeText(word.word);
				appStrBuf.append(content + "\t");
				appStrBuf.append(word.dictionaryName + "\n");
			}
			recomendation = appStrBuf.toString();
		} else if (tab == TAB_BOOKMARK) {
			UserBookmark mBookmark = UserBookmark.getInstance();
			for (int i=0; i<mBookmark.mList.size(); i++) {
				Dictionary.Word word = mBookmark.mList.get(i);
				content =  EBPocket.htmlToUnicodeText(word.word);
				appStrBuf.append(content + "\t");
				appStrBuf.append(word.dictionaryName + "\n");
			}
			recomendation = appStrBuf.toString();
		}
		return recomendation;
	}

	/**
	 * context menu: asks before deleting the selected item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		// The position in info is captured here and used later when YES is pressed.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// No menu items are added; each registered list shows a yes/no dialog right away, and YES
		// deletes the entry at the long-pressed position.
		if (v == bmListView) {
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.str_delete_yesno))
					.setNeutralButton("YES", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mBookmarkAdapter.remove(info.position);
							mBookmarkAdapter.notifyDataSetChanged();
							bmListView.invalidateViews();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.show();
		} else if (v == rcListView) {
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.str_delete_yesno))
					.setNeutralButton("YES", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mRecentAdapter.remove(info.position);
							mRecentAdapter.notifyDataSetChanged();
							rcListView.invalidateViews();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.show();
		} else if (v == histListView) {
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.str_delete_yesno))
					.setNeutralButton("YES", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// ArrayAdapter.remove takes out the first string equal to the pressed
							// one, so with duplicates an earlier copy is the one removed.
							mHistAdapter.remove(mHistAdapter.getItem(info.position));
							mHistAdapter.notifyDataSetChanged();
							histListView.invalidateViews();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.show();
		}
	}

	/**
	 * Adapter listing saved words with their dictionary names.
	 */

	class BookmarkAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private final LayoutInflater mInflater;
		private List<Dictionary.Word> mWords;

		/**
		 * Keeps the given list by reference, so add and remove change the owning singleton's list
		 * and the display together.
		 */
		public BookmarkAdapter(List<Dictionary.Word> words) {
			mWords = words;
			mInflater = (LayoutInflater) BookmarkActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void add(Dictionary.Word theWord) {
			mWords.add(theWord);
		}

		public void remove(int position) {
			mWords.remove(position);
		}

		public int getCount() {
			return mWords.size();
		}

		public Object getItem(int position) {
			// Returns null rather than throwing for a position past the end.
			return (position < mWords.size()) ? (mWords.get(position)) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows are cast back to TwoLineListItem; this holds because every row here comes
		 * from createView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem item;
			if (convertView != null) {
				item = (TwoLineListItem) convertView;
			} else {
				item = createView(parent);
			}
			bindView(item, mWords.get(position));
			return item;
		}

		private TwoLineListItem createView(ViewGroup parent) {
			TwoLineListItem item = (TwoLineListItem) mInflater.inflate(
					android.R.layout.simple_list_item_2, parent, false);
			item.getText1().setSingleLine();
			item.getText1().setEllipsize(TextUtils.TruncateAt.END);
			item.getText2().setSingleLine();
			item.getText2().setEllipsize(TextUtils.TruncateAt.END);
			return item;
		}

		private void bindView(TwoLineListItem view, Dictionary.Word word) {
			// The word is stored as HTML; image sources are loaded from local files at their own
			// size, and null is returned when a file cannot be decoded.
			CharSequence text = Html.fromHtml(word.word, new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {

					Drawable d = Drawable.createFromPath(source.replaceAll(
							"file://", ""));
					if (d == null) {
						return null;
					}
					int w = d.getIntrinsicWidth();
					int h = d.getIntrinsicHeight();
					d.setBounds(0, 0, w, h);

					return d;
				}
			}, null);
			view.getText1().setText(text);
			view.getText2().setText(word.dictionaryName);
		}

		// ListView clicked.
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			final Intent intent = new Intent();

			Dictionary.Word theWord = mWords.get(position);
			// It stays -1 if hashing fails, and then a tap does nothing.
			int dictionaryNumber = -1;
			try {
				dictionaryNumber = Bookmark.getDictionaryNumber(theWord);
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			}

			if (dictionaryNumber != -1) {
				// In dual-pane mode the caller shows the entry, so its dictionary index, page,
				// offset and word go back as a MODE_BOOKMARK result.
				if (EBPocket.mDualPane) {
					intent.putExtra(INTENT_BMDICTNO, dictionaryNumber);
					intent.putExtra(INTENT_BMPAGE, theWord.page);
					intent.putExtra(INTENT_BMOFFS, theWord.offs);
					intent.putExtra(INTENT_BMWORD, theWord.word);
					intent.putExtra(INTENT_MODE, MODE_BOOKMARK);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					// getTextByAddr takes no dictionary argument, so the dictionary is selected
					// first to read the right text.
					Dictionary mDictionary = Dictionary.getInstance();
					mDictionary.selectDictionary(dictionaryNumber);

					String definition = mDictionary.getTextByAddr(theWord.page, theWord.offs);
					// Dictionaries of type T_STAR get the word added as a bold heading before the
					// text.
					if (mDictionary.getEBType() == Dictionary.T_STAR) {
						definition = "<b><div class=\"head\">" + theWord.word + "</div></b>" + definition;
					}

					final Intent i = new Intent();
					i.setClass(BookmarkActivity.this, WordActivity.class);
					i.putExtra("word", theWord.word);
					i.putExtra("definition", definition);
					i.putExtra("dictionaryName", mDictionary.getDictionaryName(dictionaryNumber));
					i.putExtra("dictionaryNumber", dictionaryNumber);
					i.putExtra("page", theWord.page);
					i.putExtra("offs", theWord.offs);
					i.putExtra("graph_menu", 0);
					i.putExtra(INTENT_THEME, m_theme);
					i.putExtra(INTENT_CUSTOM_FONT, m_customFont);
					BookmarkActivity.this.startActivity(i);
				}
			}
		}
	}
}
