/*
 * Shows a single-choice list whose first row means "search all dictionaries" and whose later rows
 * are the dictionaries of the current group, read from the shared Dictionary instance. The caller
 * passes the current dictionary number and search-all flag as extras, and the matching row is
 * checked. Tapping a row returns the choice in a result Intent and closes the screen. The edit
 * button, options menu and long-press menu open the group editor or dictionary info screens, and a
 * successful group edit rebuilds the rows. Because of the extra first row, list position p maps to
 * dictionary p-1 throughout.
 */
package info.lantador.ebpocket;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class DictionaryList extends ListActivity implements View.OnClickListener {

	/**
	 * Request codes for startActivityForResult; onActivityResult reacts only to
	 * REQCODE_GROUP_EDIT, so a return from the info screen changes nothing here.
	 */
	public static final int REQCODE_GROUP_EDIT = 0;
	public static final int REQCODE_DICT_INFO = 1;
	
	private static final int MENUID_EDIT = 1;
	private static final int CONTEXT_MENUID_DELETE = 1000;
	private static final int CONTEXT_MENUID_EDIT = 1001;
	private static final int CONTEXT_MENUID_COPYRIGHT = 1002;
	private static final int CONTEXT_MENUID_DICTINFO = 1003;
	private static final int CONTEXT_MENUID_CANCEL = 1004;

	/**
	 * Extra keys used both to read the caller's current choice in onCreate and to return the new
	 * choice in onListItemClick.
	 */
	public static final String INTENT_SEARCH_ALL_DICT= "SEARCHALLDICT";
	public static final String INTENT_DICTNO = "DICTNO";
	
	Dictionary mDictionary;
    ArrayAdapter<String> mAdapter;
    ListView mListView;

    /**
     * Dictionary index within the group, not a list position; it stays 0 when no extras arrive.
     */
    private int m_dictNumber;
	public boolean m_SearchAllDict;

	private Button mEditButton;
	
    @Override
    public void onCreate(Bundle oSavedInstanceState) {
        super.onCreate(oSavedInstanceState);
        // With no extras, m_dictNumber is 0 and m_SearchAllDict is false, so row 1 (the first
        // dictionary) ends up checked.
        int selectedIndex = 0;
        setContentView(R.layout.dictionary_list);

        Intent oIntent = getIntent();
        Bundle extra = oIntent.getExtras();

        if(extra != null) {
        	m_dictNumber = extra.getInt(DictionaryList.INTENT_DICTNO, 0);
        	m_SearchAllDict = extra.getBoolean(DictionaryList.INTENT_SEARCH_ALL_DICT, false);
        }        

        // The adapter starts empty, and rows are appended in order, so adapter positions equal
        // list positions.
        mAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.list_row, new ArrayList<String>());

        setListAdapter(mAdapter);

        mDictionary = Dictionary.getInstance();

        // Row 0 must be added before the dictionary names; every position-to-index conversion in
        // this class subtracts 1 on that basis.
        addStringData(getString(R.string.pref_searchAllDict));
        int nDics = mDictionary.getDictionaryCount();

        for(int i=0; i<nDics; i++) {
        	String s = mDictionary.getDictionaryName(i);
            addStringData(s);
        }

        mListView = getListView();
        registerForContextMenu(mListView);
        mListView.setItemsCanFocus(true);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        if(m_SearchAllDict) {
            selectedIndex = 0;
        }
        else {
            // For example, m_dictNumber 2 checks row 3, because rows 1..n hold dictionaries
            // 0..n-1.
            selectedIndex = m_dictNumber+1;
        }

        // setItemChecked shows the single-choice mark, and setSelection scrolls so that row is
        // visible.
        mListView.setItemChecked(selectedIndex, true);
        mListView.setSelection(selectedIndex);
        
        String szGrpName = Settings.getGrpName(this);
        // getGrpName returns null for an unknown group file name, and in that case the default
        // title is kept.
        String szGrpTitle = getGrpName(szGrpName);
        if(szGrpTitle != null) {
        	setTitle(szGrpTitle);	
        }
        
        mEditButton = (Button)findViewById(R.id.editButton);
        mEditButton.setOnClickListener(this);
    }
	
    private void addStringData(String oString) {
        mAdapter.add(oString);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent oIntent = new Intent();
        // Position 0 sends search-all true and DICTNO -1; position 3 sends false and DICTNO 2.
        oIntent.putExtra (DictionaryList.INTENT_SEARCH_ALL_DICT, position==0 ? true : false);
        oIntent.putExtra(DictionaryList.INTENT_DICTNO, position-1);

        setResult(RESULT_OK, oIntent);
        finish();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, MENUID_EDIT, Menu.NONE, R.string.ctxt_groupedit);

        return true;
    }    

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        boolean result;

        switch (item.getItemId()) {
        case MENUID_EDIT:
            {
                Intent oIntent = new Intent();

                oIntent.setClass(this, GroupEditor.class);
                // The editor receives the dictionary number from the extras, not the row currently
                // checked in the list.
                oIntent.putExtra("POSITION", m_dictNumber);
                startActivityForResult(oIntent, REQCODE_GROUP_EDIT);
                result = true;
                break;    
            }

        default:
            result = super.onContextItemSelected(item);
            break;
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu header repeats the long-pressed row's text, including row 0.
        menu.setHeaderTitle(mAdapter.getItem(info.position));

        // the first row ("search all dictionaries") has no copyright or info
        if(info.position > 0) {
            MenuItem oItem = menu.add(0, CONTEXT_MENUID_COPYRIGHT, Menu.NONE, R.string.ctxt_copyright);
            if(mDictionary.getCopyright(info.position-1) == null) {
                oItem.setEnabled(false);
            }
            menu.add(0, CONTEXT_MENUID_DICTINFO, Menu.NONE, R.string.ctxt_editinfo);
        }
        menu.add(0, CONTEXT_MENUID_CANCEL, Menu.NONE, R.string.cancel);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        boolean  result = false; 

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
        case CONTEXT_MENUID_EDIT:
            {
                Intent oIntent = new Intent();

                oIntent.setClass(this, GroupEditor.class);
                // Shift from list position to dictionary index, the same as onListItemClick.
                oIntent.putExtra("POSITION", info.position-1);
                startActivityForResult(oIntent, REQCODE_GROUP_EDIT);
            }
            result = true;
            break;

        case CONTEXT_MENUID_DICTINFO:
            {
                Intent oIntent = new Intent();
                oIntent.setClass(this, DictionaryInfo.class);
                oIntent.putExtra("POSITION", info.position-1);
                startActivityForResult(oIntent, REQCODE_DICT_INFO);
            }
            result = true;
            break;
        
        case CONTEXT_MENUID_COPYRIGHT:
            {
                position = info.position-1;
                showCopyright(position);
            }
            result = true;
            break;

        // Cancel only consumes the event so that the menu closes without any action.
        case CONTEXT_MENUID_CANCEL:
            result = true;
            break;

        default:
            result = super.onContextItemSelected(item);
            break;
        }

        return result;
    }

    private void showCopyright(int position) {
        if(position < 0) {
            return;
        }
        
        String s = mDictionary.getCopyright(position);

        if(s == null) {
            return;
        }

        WebView oWebview = new WebView(this);
        oWebview.setWebViewClient(new WebViewClient());

        StringBuffer oStringBuffer = new StringBuffer();
        oStringBuffer.append("<html><head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n" + "<meta name=\"viewport\" content=\"width=320\">\n" + "<title>help</title>\n" + "</head><body>\n");

        if(s != null) {
            oStringBuffer.append(s);
        }

        oStringBuffer.append("</body></html>");
        oWebview.loadDataWithBaseURL(null, oStringBuffer.toString(), "text/html", "utf-8", null);

        // The neutral button's listener is empty; pressing it just dismisses the dialog, as
        // AlertDialog buttons do by default.
        new AlertDialog.Builder(this)
        .setTitle(R.string.ctxt_copyright)
        .setView(oWebview)
        .setNeutralButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
     }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQCODE_GROUP_EDIT:
            if(resultCode == RESULT_OK) {
                // After a successful group edit, the dictionary set may differ, so all rows are
                // rebuilt in the same order as in onCreate, search-all row first.
                mAdapter.clear();
                addStringData(getString(R.string.pref_searchAllDict));
                int nDics = mDictionary.getDictionaryCount();

                for(int i=0; i<nDics; i++) {
                    String s = mDictionary.getDictionaryName(i);
                    addStringData(s);
                }

                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
            }
            break;
        }
    }

    public void onClick(View argView) {
    	
        if(argView.getId() == R.id.editButton) {
        	// getCheckedItemPosition gives -1 when nothing is checked; otherwise the value is
        	// shifted to a dictionary index, so both "no row" and the search-all row reach the
        	// editor as -1.
        	int idx = mListView.getCheckedItemPosition();
        	if(idx > -1) idx--;
        	
            Intent oIntent = new Intent();

            oIntent.setClass(this, GroupEditor.class);
            oIntent.putExtra("POSITION", idx);
            startActivityForResult(oIntent, REQCODE_GROUP_EDIT);
        }
    }

    /**
     * Maps a group file name to its display title. Slot 0 is "EBPOCKET.GRP" and slot i is
     * "EBPOCKET#(i+1).GRP". The title comes from the tab-separated names setting at the same slot,
     * or is "Group#(i+1)" when that entry is missing or empty. For example, "EBPOCKET#3.GRP"
     * matches slot 2 and gives names[2] or "Group#3". A name matching no slot returns null.
     */
    private String getGrpName(String grpName) {
    	ArrayList<String> alist = new ArrayList<String>();
    	int idx, maxgrp = Settings.getMaxGroups(this);
    	String tempval;
    	
		for (idx = 0; idx < maxgrp; idx++) {
			if(idx == 0) 
				tempval = "EBPOCKET.GRP";
			else 
				tempval = String.format("EBPOCKET#%d.GRP", idx+1);
			
			alist.add(tempval);
		}
		
    	String tmpn = Settings.getGrpNamesArray(this);
    	// Group names are stored as one tab-separated string, with entry i naming slot i; the
    	// array may be shorter than maxgrp, which the bounds check below allows for.
    	String[] grpn = tmpn.split("\t");
    	String grpname =null;
    	for (idx = 0; idx < maxgrp; idx++) {
    		if (alist.get(idx).compareTo(grpName) == 0) {
    			grpname = idx < grpn.length && grpn[idx].length() > 0 ? grpn[idx] : String.format("Group#%d", idx+1);
    			break;
    		}
    	}
    	
    	return grpname;
    }
}
