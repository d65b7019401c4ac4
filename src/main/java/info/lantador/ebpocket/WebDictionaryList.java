/*
 * Lists the titles of all WebDictionary entries in a multiple-choice list, with each check
 * mirroring the entry's use flag. OK copies every check state back with setUse and saves the
 * dictionary. Cancel finishes without writing anything. A long press opens a context menu whose
 * Edit item starts WebDictionaryInfo for that row. When the edit returns RESULT_OK, the rows are
 * rebuilt from the singleton so changed titles appear. Row positions equal WebDictionary indices,
 * and both the check mapping and the edit extra depend on that.
 */
package info.lantador.ebpocket;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class WebDictionaryList extends ListActivity implements View.OnClickListener
{
	private static final int CONTEXT_MENUID_DELETE = 1000;
	private static final int CONTEXT_MENUID_EDIT = 1001;
	private static final int CONTEXT_MENUID_CANCEL = 1002;

	private ArrayAdapter<String> mAdapter;
	private ListView mListView;
	private Button mOkButton;
	private Button mCancelButton;

	private WebDictionary mWebDictionary;

	private final static int REQCODE_WEB_EDIT = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_dictionary_list);

		// Rows are added in index order, so row i always shows entry i.
		mAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.checked_list_row, new ArrayList<String>());
		setListAdapter(mAdapter);

		mWebDictionary = WebDictionary.getInstance();
		int nDics = mWebDictionary.size();
		for (int i = 0; i < nDics; i++)
		{
			WebDictionary.Info info_2 = mWebDictionary.get(i);
			addStringData(info_2.title);
		}

		mListView = getListView();
		registerForContextMenu(mListView);
		mListView.setItemsCanFocus(true);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// This runs after setChoiceMode because setItemChecked does nothing while the list is in
		// CHOICE_MODE_NONE.
		for (int i = 0; i < nDics; i++)
		{
			WebDictionary.Info info_2 = mWebDictionary.get(i);
			if (info_2.use)
				mListView.setItemChecked(i, true);
		}

		mOkButton = (Button) findViewById(R.id.okButton);
		mCancelButton = (Button) findViewById(R.id.cancelButton);
		mOkButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
	}

	public void onClick(View v)
	{
		if (v.getId() == R.id.okButton)
		{
			// Positions that were never checked read back as false from the SparseBooleanArray, so
			// those dictionaries are marked unused.
			SparseBooleanArray use = mListView.getCheckedItemPositions();
			int nDics = mWebDictionary.size();
			for (int i = 0; i < nDics; i++)
				mWebDictionary.setUse(i, use.get(i));
			// save runs once, after every flag is set. It also stores titles and URLs changed
			// earlier through WebDictionaryInfo.
			mWebDictionary.save(this);

			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
		}

		finish();
	}

	private void addStringData(String objstr)
	{
		mAdapter.add(objstr);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The menu header shows the title of the pressed row.
        menu.setHeaderTitle(mAdapter.getItem(info.position));
        menu.add(0, CONTEXT_MENUID_EDIT, 0, R.string.ctxt_edit);
        menu.add(0, CONTEXT_MENUID_CANCEL, 0, R.string.cancel);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
		boolean ret = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId())
		{
		case CONTEXT_MENUID_EDIT:
			Intent intent = new Intent();
		    intent.setClass(this, WebDictionaryInfo.class);
		    // The row position is used directly as the WebDictionary index.
		    intent.putExtra(WebDictionaryInfo.INTENT_POSITION, info.position);
			this.startActivityForResult(intent, REQCODE_WEB_EDIT);
			break;
        case CONTEXT_MENUID_CANCEL:
            break;
        default:
			ret = super.onContextItemSelected(item);
			break;
        }
        return ret;
    }

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode) {
		case REQCODE_WEB_EDIT:
			if (resultCode == RESULT_OK) {
				// All rows are rebuilt rather than just the edited one. The entry count is
				// unchanged, so every row keeps its position.
				mAdapter.clear();
				int nDics = mWebDictionary.size();
				for (int i = 0; i < nDics; i++)
				{
					WebDictionary.Info info_2 = mWebDictionary.get(i);
					addStringData(info_2.title);
				}
				mAdapter.notifyDataSetChanged();
				mListView.invalidateViews();
			}
			break;
		default:
			break;
		}
	}
}
