/*
 * Lets the user pick the reading font from the font files in the app's private files directory,
 * add new fonts by copying a chosen file there, and delete them. onCreate builds customFontlist
 * from that directory, placing two fixed entries in front, and the ArrayAdapter mirrors it row for
 * row. Every add or delete therefore has to update both in the same order. The Add button goes
 * through FileList and comes back in onActivityResult, while OK returns the checked name to the
 * caller under INTENT_FONT_NAME.
 */
package info.lantador.ebpocket;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CustomFontList extends ListActivity implements View.OnClickListener
{
	/**
	 * Absolute path of getFilesDir(), set in onCreate before getFontList runs; removeFont and
	 * copyAssets also read it.
	 */
	private String _filesPath;
	/**
	 * Same order as the adapter rows: index 0 is the system font entry, 1 the serif entry, then
	 * the font file names.
	 */
	private List<String> customFontlist;
	private static final int REQCODE_CUSTOM_FONT = 0;
	private static final int REQCODE_FILELIST = 1;

	private ListView mListView;
	private Button mAddButton;
	private Button mOkButton;
	private Button mCancelButton;
	private ArrayAdapter<String> mAdapter;

	private static final int CONTEXT_MENUID_DELETE = 1000;
	private static final int CONTEXT_MENUID_CANCEL = 1001;
	public static final String INTENT_FONT_NAME = "FONTNAME";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_font_list);

        mAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.checked_list_row, new ArrayList<String>());
		setListAdapter(mAdapter);

		_filesPath = getFilesDir().getAbsolutePath();
		customFontlist = new ArrayList<String>();
		// getFontList returns a fresh list that replaces the one just created, so the two fixed
		// entries are inserted ahead of the scanned files.
		customFontlist = getFontList();
		customFontlist.add(0, "(System Font)");
		customFontlist.add(1, "(Serif)");

		String currentFontName = Settings.getCustomFont(this);
		int nFonts = customFontlist.size();
		// Stays 0, the system font row, when the saved font matches nothing; if several names
		// match ignoring case, the last one wins.
		int _checkPosition = 0;
		for (int i=0; i<nFonts; i++)
		{
			String fontName = customFontlist.get(i);
			addStringData(fontName);
			if (fontName.equalsIgnoreCase(currentFontName)) {
				_checkPosition = i;
			}
		}

		mListView = getListView();
		registerForContextMenu(mListView);

		mListView.setItemsCanFocus(true);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setItemChecked(_checkPosition, true);
		mListView.setSelection(_checkPosition);

		mAddButton = (Button) findViewById(R.id.addButton);
		mOkButton = (Button) findViewById(R.id.okButton);
		mCancelButton = (Button) findViewById(R.id.cancelButton);

		mAddButton.setOnClickListener(this);
		mOkButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Row 0 gets no menu at all; row 1 gets one, but its delete is refused below.
		if (info.position != 0)
		{
			menu.setHeaderTitle(mAdapter.getItem(info.position));
			menu.add(Menu.NONE, CONTEXT_MENUID_DELETE, 0, R.string.ctxt_delete);
			menu.add(Menu.NONE, CONTEXT_MENUID_CANCEL, 0, R.string.cancel);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean ret = false;
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		switch (item.getItemId())
		{
			case CONTEXT_MENUID_DELETE:
				// Only real font files, from index 2 on, can be deleted; for row 1 the handler
				// returns false.
				if (info.position > 1)
				{
					String mess = String.format("Do you really delete %s?", customFontlist.get(info.position));

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(mess).setCancelable(false)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// The file is removed first, then the list entry and
												// the adapter row at the same position, which keeps
												// the two aligned.
												removeFont(customFontlist.get(info.position));
												customFontlist.remove(info.position);

												String itemname = mAdapter.getItem(info.position);
												mAdapter.remove(itemname);
												mAdapter.notifyDataSetChanged();
												mListView.invalidateViews();

												dialog.cancel();
											}
										})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});

					AlertDialog alert = builder.create();
					alert.show();
					ret = true;
				}
				break;
			case CONTEXT_MENUID_CANCEL:
				ret = true;
				break;
			default:
				ret = super.onContextItemSelected(item);
				break;
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQCODE_CUSTOM_FONT:
				break;
			case REQCODE_FILELIST:
				if (resultCode == RESULT_OK)
				{
					String filePath = data.getStringExtra("FILEPATH");
					File file = new File(filePath);
					String fname = file.getName();
					// The check ignores case and also covers the fixed entries, so "Fonts.TTF" is
					// refused when "fonts.ttf" is already listed.
					for (int i=0; i<customFontlist.size(); i++) {
						String fontName = customFontlist.get(i);
						if (fontName.equalsIgnoreCase(fname)) {
							Toast.makeText(this, "already selected", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					if ((getSuffix(fname).compareToIgnoreCase("ttf") == 0) ||
							(getSuffix(fname).compareToIgnoreCase("otf") == 0) ||
							(getSuffix(fname).compareToIgnoreCase("ttc") == 0))
					{
						Toast.makeText(this, filePath, Toast.LENGTH_SHORT).show();
						// If a file of that name already exists in the files directory nothing is
						// copied, yet the name is still appended.
						copyAssets(file);
						customFontlist.add(file.getName());
						// The adapter is refilled from customFontlist, so the new font appears
						// last.
						mAdapter.clear();
						int nFonts = customFontlist.size();
						for (int i=0; i<nFonts; i++)
						{
							String fontName = customFontlist.get(i);
							addStringData(fontName);
						}
						mAdapter.notifyDataSetChanged();
						mListView.invalidateViews();
					} else {
						Toast.makeText(this, "invalid file name", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.addButton) {
			Intent intent = new Intent(this, FileList.class);
			intent.putExtra("MODE", "OPEN");
			startActivityForResult(intent, REQCODE_FILELIST);
		} else {
			if (v.getId() == R.id.okButton) {
				Intent intent = new Intent();
				String fontName = null;
				// Returns -1 when nothing is checked; both that and row 0 leave fontName null,
				// which stands for the system font, while row 1 returns the literal "(Serif)".
				int position = mListView.getCheckedItemPosition();
				if (position > 0) {
					fontName = customFontlist.get(position);
				}
				intent.putExtra(INTENT_FONT_NAME, fontName);
				setResult(RESULT_OK, intent);
			}
			// Cancel reaches here without setResult, so the caller receives RESULT_CANCELED.
			finish();
		}
	}

    private void removeFont(String fontName)
	{
		File dir = new File(_filesPath);
		String[] contents = dir.list();
		// Only the first non-directory entry whose name matches ignoring case is deleted.
		for (int i=0; i<contents.length; i++)
		{
			File sdir = new File(dir, contents[i]);
			if (!sdir.isDirectory())
			{
				if (fontName.equalsIgnoreCase(sdir.getName()))
				{
					sdir.delete();
					break;
				}
			}
		}
	}

	private List<String> getFontList()
	{
		List<String> list = new ArrayList<String>();
		File dir = new File(_filesPath);
		String[] contents = dir.list();
		for (int i=0; i<contents.length; i++)
		{
			File sdir = new File(dir, contents[i]);
			if (!sdir.isDirectory())
			{
				String suffix = getSuffix(contents[i]);
				// Example: "Mincho.TTF" gives suffix "TTF" and is kept; subdirectories are skipped
				// whatever their name.
				if (suffix.equalsIgnoreCase("ttf") || suffix.equalsIgnoreCase("otf") || suffix.equalsIgnoreCase("ttc")) {
					list.add(contents[i]);
				}
			}
		}
		return list;
	}

	// returns the whole name when there is no dot
	public static String getSuffix(String fileName)
	{
		// Example: "a.b.otf" gives "otf", since the last dot is used; a null name returns null.
		String suffix = fileName;
		if(fileName == null)
			return null;
		int point = fileName.lastIndexOf(".");
		if (point != -1)
			suffix = fileName.substring(point + 1);
		return suffix;
	}

	private void addStringData(String s)
	{
		mAdapter.add(s);
	}

	private void copyAssets(File file)
	{
		String fname = file.getName();
		try
		{
			File outFile = new File(_filesPath + "/" + fname);
			if (!outFile.exists())
			{
				InputStream in = new FileInputStream(file);
				// The buffer is sized from available() and filled by a single read before being
				// written to a private file of the same name.
				byte[] readBytes = new byte[in.available()];
				in.read(readBytes);
				OutputStream out = openFileOutput(fname, MODE_PRIVATE);
				out.write(readBytes);
				out.close();
				in.close();
			}
		}
		catch(FileNotFoundException e) {
			// Failures are only logged, so onActivityResult still lists the font even when no copy
			// was made.
			Log.e("error", e.toString());
		}catch(IOException e) {
			Log.e("error", e.toString());
		}
	}

}
