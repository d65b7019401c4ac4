/*
 * Shows the dictionary groups as a single-choice list and returns the chosen group's file name to
 * the caller. onCreate builds two index-aligned lists of maxGroups entries: fixed file names, and
 * display names read from a tab-separated setting. It then checks the row whose file name matches
 * the current group. A tap finishes with that file name. A long press instead opens GroupNameEdit,
 * and onActivityResult stores the returned name, saves it and rebuilds the adapter, with bEditName
 * and mEditGrpNumber carrying the rename between those calls.
 */
package info.lantador.ebpocket;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class GroupList extends ListActivity {
    public static final String INTENT_GROUPNAME = "GROUPNAME";
    private static final int REQCODE_GROUPNAME = 0;
    private ArrayList<String> grpNamesArray;
    private static ArrayList<String> groupFileNames;
    ListView mListView;
    ArrayAdapter<String> mAdapter;
    /**
     * True from launching the rename screen until its result arrives; meanwhile onListItemClick
     * neither returns a result nor finishes.
     */
    private boolean bEditName = false;
    private int mEditGrpNumber;

    @Override
    public void onCreate (Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.group_list);
        mAdapter = new ArrayAdapter<String> (getApplicationContext(), R.layout.list_row, new ArrayList<String>());
        setListAdapter (mAdapter);
        String curGrpName = Settings.getGrpName(this);
        int maxGroups = Settings.getMaxGroups(this);
        // initialise group file name
        groupFileNames = new ArrayList<String>();
        // File names are fixed by position: slot 0 is EBPOCKET.GRP and slot i is
        // EBPOCKET#(i+1).GRP, so i = 2 gives EBPOCKET#3.GRP.
        for (int i=0; i<maxGroups; i++) {
        	String fname;
        	if (i == 0) { fname = "EBPOCKET.GRP"; }
        	else { fname = String.format("EBPOCKET#%d.GRP", i+1); }
        	groupFileNames.add(fname);
        }
        String grpNames = Settings.getGrpNamesArray(this);
        // String.split drops trailing empty strings, so the tab savePreferences leaves at the end
        // adds no extra slot.
        String[] tmpArray = grpNames.split("\t");
        grpNamesArray = new ArrayList<String>();
        for (int i=0; i<maxGroups; i++) {
        	String gname;
        	// A missing or empty entry gets a default label: with the setting "Work\t\tHome" and
        	// four groups the rows read Work, Group#2, Home, Group#4.
        	if ((i < tmpArray.length) && (tmpArray[i].length() > 0)) {
        		gname = tmpArray[i];
        	}
        	else {
        		gname = String.format("Group#%d", i+1);
        	}
        	grpNamesArray.add(gname);
        	addStringData (gname);
        }
        mListView = getListView();
        registerForContextMenu(mListView);
        mListView.setItemsCanFocus(true);
        // behaves like a radio button - only one item can be checked at a time
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // position
        int curPos = 0;
        // Slot 0 stays checked when the current group file name matches no slot.
        for (int i=0; i<maxGroups; i++) {
        	if ((i < groupFileNames.size()) && (curGrpName.compareTo(groupFileNames.get(i)) == 0)) {
        		curPos = i;
        		break;
        	}
        }
        mListView.setItemChecked(curPos, true);
        mListView.setSelection(curPos);
        bEditName = false;
        // The slot being renamed outlives a rotation while GroupNameEdit is open.
        if (savedInstanceState != null) {
        	mEditGrpNumber = savedInstanceState.getInt("EditGrpNumber");
        }
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt("EditGrpNumber", mEditGrpNumber);
    }
	
    private void addStringData (String s) {
    	mAdapter.add(s);
    }

	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (bEditName == false) {
	        Intent intent = new Intent();
	        // Returns the slot's file name, not its display name.
	        String grpFileName = groupFileNames.get(position);
	        intent.putExtra(INTENT_GROUPNAME, grpFileName);
	        setResult(RESULT_OK, intent);
	        finish();
		}
	}		
	/*
	 * in context menu, 'edit group name.'
	 */
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No menu items are added; the long press itself launches the rename screen with the row's
        // current name.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        bEditName = true;
        String grpName;
        if (info.position < grpNamesArray.size()) {
        	grpName = grpNamesArray.get(info.position);
        }
        else {
        	grpName = String.format("Group#%d", info.position+1);
        }
        mEditGrpNumber = info.position;
        Intent next = new Intent();
        next.setClass(this, GroupNameEdit.class);
        next.putExtra(GroupNameEdit.INTENT_GRPNAME, grpName);
        startActivityForResult(next, REQCODE_GROUPNAME);
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case REQCODE_GROUPNAME:
            // Cleared for every result code, so a cancelled edit re-enables taps.
            bEditName = false;
            if (resultCode == RESULT_OK) {
                String newGrpName = data.getStringExtra(GroupNameEdit.INTENT_NEW_GRPNAME);
                // GroupNameEdit's Cancel sets no result, so the caller sees RESULT_CANCELED and
                // the old name stays. An empty name is stored as is and shows as Group#n the next
                // time onCreate runs.
                if (newGrpName != null) {
                	grpNamesArray.set(mEditGrpNumber, newGrpName);
                	savePreferences();
                	// refresh list view
                	mAdapter.clear();
                    int maxGroups = Settings.getMaxGroups(this);
                	for (int i=0; i<maxGroups; i++) {
                    	String gname = grpNamesArray.get(i);
                    	addStringData (gname);
                	}
                	mAdapter.notifyDataSetChanged();
                	mListView.invalidateViews();
                }
            }
    		break;
    	}
    }
	/*
	 * preservation
	 */
    protected void savePreferences () {
     	// Joins every name with a trailing tab, e.g. Work and Home give "Work\tHome\t", which
     	// onCreate splits back on tabs.
     	String s = "";
        int maxGroups = Settings.getMaxGroups(this);
     	for (int i=0; i<maxGroups; i++) {
     		String g = grpNamesArray.get(i);
     		s = s.concat(g + "\t");
     	}
     	Settings.setGrpNamesArray(this, s);
    }
}
