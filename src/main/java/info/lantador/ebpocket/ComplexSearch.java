/*
 * Activity that builds one tab per complex-search group of the chosen dictionary, with a text box
 * per item, and either runs a complex search or lets the user fill a box from a candidate menu.
 * onCreate reads the dictionary number and name from the starting Intent. It asks Dictionary for
 * the groups, items and candidate markup, and records the boxes and candidate strings in per-group
 * tables. onClick tells the two button kinds apart by tag. The search button gathers the current
 * tab's boxes and returns the match count as the activity result, while a candidate button has
 * parseMenu split the markup into shared arrays that invokeMenu lists in a dialog, possibly
 * nesting further menus.
 */
package info.lantador.ebpocket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

/* 複合検索の条件を入力する */
public class ComplexSearch extends AppCompatActivity implements View.OnClickListener {
	private TabHost mTabs;
	/**
	 * Raw candidate markup per [group][item], null where Dictionary returned none; it is parsed
	 * again each time that item's candidate button is pressed.
	 */
	String[][] m_menuString;
	/**
	 * Page and offset for each entry of the menu last parsed by parseMenu, paired by index with
	 * m_menuItem; a page of 0 marks an entry that is a final value rather than a link to a
	 * submenu.
	 */
	int[] m_menuPage;
	int[] m_menuOffs;
	String m_menuItem[];
	int m_menuItems;
	/**
	 * Index of the item whose candidate button opened the current menu, so a chosen final entry
	 * knows which box to fill.
	 */
	int m_curGrpItem;

	/**
	 * Edit boxes per [group][item]; only the first five slots of a row are ever filled because
	 * onCreate caps items at five.
	 */
	Object m_editBoxTable[][];
	/**
	 * Number of boxes actually created per group, which bounds the loop that reads keywords in
	 * onClick.
	 */
	int m_nGrpItems[];
	private int m_dictNumber;
	private int m_nCplxGrp;
	private String m_dictionaryName;
	public static final String INTENT_DICTNO = "DICTNO";
	public static final String INTENT_DICTNAME = "DICTNAME";
	public static final String INTENT_SEARCH_RESULT = "SEARCH_RESULT";
	Dictionary mDictionary = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_dictNumber = 0; // 辞書の選択状態を表す
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			m_dictNumber = extras.getInt(INTENT_DICTNO, 0);
			m_dictionaryName = extras.getString(INTENT_DICTNAME);
		}

		setContentView(R.layout.complex);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setTitle(m_dictionaryName);
		mTabs = (TabHost) findViewById(R.id.tabhost);
		mTabs.setup();
		
		mDictionary = Dictionary.getInstance();
		// 複合検索を行うグループの数を取得する
		m_nCplxGrp = mDictionary.getComplexCount(m_dictNumber);

		// With no groups the screen stays empty and the tables stay null, and no button exists
		// that could reach onClick.
		if (m_nCplxGrp == 0) {
			return;
		}

		m_editBoxTable = new Object[m_nCplxGrp][10];
		m_menuString = new String[m_nCplxGrp][10];
		m_nGrpItems = new int[m_nCplxGrp];

		// Only groups 0 to 4 get a tab id and content view from the switch; for any higher group
		// tab stays null and that group is skipped.
		for (int grp = 0; grp < m_nCplxGrp; grp++) {
			TabHost.TabSpec tab = null;
			int contentId = R.id.content1;
			switch (grp) {
				case 0:
					tab = mTabs.newTabSpec("tab1");
					contentId = R.id.content1;
					break;
				case 1:
					tab = mTabs.newTabSpec("tab2");
					contentId = R.id.content2;
					break;
				case 2:
					tab = mTabs.newTabSpec("tab3");
					contentId = R.id.content3;
					break;
				case 3:
					tab = mTabs.newTabSpec("tab4");
					contentId = R.id.content4;
					break;
				case 4:
					tab = mTabs.newTabSpec("tab5");
					contentId = R.id.content5;
					break;
				default:
					break;
			}
			
			if (tab != null) {
				String _titleName = mDictionary.getComplexTitle(m_dictNumber, grp);
				// An empty title falls back to the 1-based group number, e.g. group 2 is labelled
				// "3"; the heading below still shows the raw title.
				if (_titleName.length() == 0) {
					_titleName = String.format("%d", grp + 1);
				}
				tab.setIndicator(_titleName);
				tab.setContent(contentId);
				mTabs.addTab(tab);

				LinearLayout linearLayout = (LinearLayout) findViewById(contentId);

				TextView groupTitle = new TextView(this);
				groupTitle.setText(mDictionary.getComplexTitle(m_dictNumber, grp));
				linearLayout.addView(groupTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				// 複合検索の項目の数を取得する
				int n = mDictionary.getComplexItemCount(m_dictNumber, grp);
				if (n > 5) { // 現在は 5 まで許可
					n = 5;
				}
	
				for (int i = 0; i < n; i++) {
					String itemName = mDictionary.getComplexItemTitle(m_dictNumber, grp, i);
					LinearLayout innerLayout = new LinearLayout(this);
					linearLayout.addView(innerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
					EditText editText = new EditText(this);
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
					editText.setHint(itemName);
					innerLayout.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
					// Kept so onClick can read the keyword and the candidate dialog can write the
					// chosen value into it.
					m_editBoxTable[grp][i] = editText;
					// i 番目の項目に有効な候補があるか調べる
					String menuStr = mDictionary.getComplexCandidate(m_dictNumber, grp, i);
					if (menuStr != null) {
						m_menuString[grp][i] = menuStr; // あれば候補のキャッシュを作り
						Button menuButton = new Button(this); // ボタンを作る
						menuButton.setOnClickListener(this);
						// The tag is the item index 0 to 4, always below 100, which is how onClick
						// tells it from a search button.
						menuButton.setTag(new Integer(i));
						menuButton.setText(">>");
						innerLayout.addView(menuButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
				}
				
				m_nGrpItems[grp] = n;
				
				Button button2 = new Button(this);
				button2.setText(getString(R.string.str_search)); // ボタンを作る
				button2.setOnClickListener(this);
				// Search buttons are tagged (group+1)*100, e.g. 300 for group 2; onClick only
				// tests that the tag is at least 100 and takes the group from the current tab.
				button2.setTag(new Integer((grp + 1) * 100));
				linearLayout.addView(button2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		// Tabs were added in group order, so the current tab index equals the group number that
		// onClick and invokeMenu use as a table index.
		mTabs.setCurrentTab(0);
	}

	/* 複合検索を行う、または候補を表示する */
	public void onClick(View v) {
		// Every button built in onCreate carries an Integer tag, so the cast and unboxing hold for
		// them.
		Integer tag = (Integer) v.getTag();
		int cplxGrpNo = mTabs.getCurrentTab();

		if (tag >= 100) { // 検索ボタン
			int maxItem;
			String keyword1 = "";
			String keyword2 = "";
			String keyword3 = "";
			String keyword4 = "";
			String keyword5 = "";
			EditText editText;

			// 編集ボックスの中身を取得する
			maxItem = m_nGrpItems[cplxGrpNo];
			// Keywords for items this group lacks stay empty strings, so complexSearch always
			// receives five arguments.
			for (int n = 0; n < maxItem; n++) {
				switch (n) {
					case 0:
						editText = ((EditText) m_editBoxTable[cplxGrpNo][n]);
						if (editText != null) {
							keyword1 = editText.getText().toString().trim();
						}
						break;
					case 1:
						editText = ((EditText) m_editBoxTable[cplxGrpNo][n]);
						if (editText != null) {
							keyword2 = editText.getText().toString().trim();
						}
						break;
						case 2:
							editText = ((EditText) m_editBoxTable[cplxGrpNo][n]);
							if (editText != null) {
								keyword3 = editText.getText().toString().trim();
							}
							break;
						case 3:
							editText = ((EditText) m_editBoxTable[cplxGrpNo][n]);
							if (editText != null) {
								keyword4 = editText.getText().toString().trim();
							}
							break;
						case 4:
							editText = ((EditText) m_editBoxTable[cplxGrpNo][n]);
							if (editText != null) {
								keyword5 = editText.getText().toString().trim();
							}
							break;
					default:
						break;
				}
			}

			// キーワードが入力されていなければ検索しない
			if (keyword1.length() > 0 || keyword2.length() > 0 || keyword3.length() > 0 || keyword4.length() > 0 || keyword5.length() > 0) {
				// 完全一致検索を行う
				mDictionary.setIncrementalSearch(false);
				// The match count goes back to the caller as SEARCH_RESULT with RESULT_OK and the
				// screen closes; when every box is blank nothing happens and the screen stays
				// open.
				int nMatch = mDictionary.complexSearch(m_dictNumber, cplxGrpNo, keyword1, keyword2, keyword3, keyword4, keyword5);

				Intent intent = new Intent();
				intent.putExtra(INTENT_SEARCH_RESULT, nMatch);
				setResult(RESULT_OK, intent);
				finish();
			}
			
		} else {
			m_curGrpItem = tag; // どの項目の候補を選択しようとしているかを保存する
			// ダイアログボックスに表示するデータを取り出す
			String menuStr = m_menuString[cplxGrpNo][tag];
			// ダイアログボックスに表示するデータを分解する
			parseMenu(menuStr);
			// ダイアログボックスを表示する
			invokeMenu();
		}
	}

	/* 候補を分解する */
	private void parseMenu(String menuStr) {
		// Tags are stripped and each "]>" and "</MENU[" becomes a line break, leaving label lines
		// and address lines alternately; for example the address "0000001A:0010" yields page 26
		// and offset 16.
		String[] strs = menuStr.replaceAll("<BODY>", "").replaceAll("</BODY>", "").replaceAll("<BR>", "").replaceAll("\\]>", "\n").replaceAll("<MENU>", "").replaceAll("</MENU\\[", "\n").split("\n");

		// Each entry takes two lines, so the arrays hold half the line count.
		m_menuItem = new String[strs.length / 2];
		m_menuPage = new int[strs.length / 2];
		m_menuOffs = new int[strs.length / 2];

		int i;
		int nItems;

		// 項目名と "ページ:オフセット" が交互に並んでいる
		for (i = nItems = 0; i < strs.length; i++) {
			m_menuItem[nItems] = strs[i++];
			// Characters 0 to 7 are the hex page and 9 to 12 the hex offset; character 8 is the
			// separator between them.
			m_menuPage[nItems] = Integer.parseInt(strs[i].substring(0, 8), 16);
			m_menuOffs[nItems] = Integer.parseInt(strs[i].substring(9, 13), 16);
			nItems++;
		}
		m_menuItems = nItems;
	}

	/* 候補を一覧表示する */
	private void invokeMenu() {
		// The dialog lists the labels from the most recent parseMenu call.
		CharSequence[] items = new CharSequence[m_menuItems];
		for (int i = 0; i < m_menuItems; i++) {
			items[i] = m_menuItem[i];
		}

		int cplxGrpNo = mTabs.getCurrentTab();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String menuTitle = mDictionary.getComplexItemTitle(m_dictNumber, cplxGrpNo,m_curGrpItem);
		builder.setTitle(menuTitle);
		// The listener reads the shared menu arrays at tap time, so they must still hold this
		// dialog's entries.
		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				// A non-zero page means the entry links to another menu: its markup is fetched by
				// address, parsed over the shared arrays and shown as a new dialog; otherwise the
				// label itself is the value placed in the box.
				if (m_menuPage[item] > 0) {
					String menuStr = mDictionary.getRawTextByAddr(m_menuPage[item], m_menuOffs[item]);
					parseMenu(menuStr);
					// 候補メニューを表示する
					invokeMenu();
				} else {
					// 選択されたメニュー項目を編集ボックスに設定する
					int cplxGrpNo = mTabs.getCurrentTab();
					EditText editText;
					editText = ((EditText) m_editBoxTable[cplxGrpNo][m_curGrpItem]);
					if (editText != null) {
						editText.setText(m_menuItem[item]);
					}
				}

			}
		});
		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Shows msg in a dialog whose single button only closes it.
	 */
	private void showDialog(String msg) {
		new AlertDialog.Builder(this).setMessage(msg).setNeutralButton("YES", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			// The up arrow enabled in onCreate closes the screen without setResult, so the caller
			// receives the default canceled result.
			case android.R.id.home:
				finish();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}
}
