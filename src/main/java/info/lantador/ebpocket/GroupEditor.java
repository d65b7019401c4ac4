/*
 * Lets the user edit the dictionaries of the current group, shown as a multiple-choice list built
 * from the Dictionary singleton. Every reorder, delete or add is applied to Dictionary and to
 * mItems by position, so row i keeps naming dictionary i. Adding goes through the FileList
 * activity and onActivityResult, which may start a DSLIndexerTask that adds the dictionary later
 * in its callback. The complete button saves the group under Settings.getGrpName only if something
 * changed, then finishes with RESULT_OK.
 */
package info.lantador.ebpocket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class GroupEditor extends Activity implements View.OnClickListener {
	public static final String INTENT_POSITION = "POSITION";

	private ImageButton mUpButton;
	private ImageButton mDownButton;
	private ImageButton mDeleteButton;
	private ImageButton mAddButton;
	private Button mDeleteAllButton;
	private Button mCompleteButton;
	private ListView mListView;
	private ArrayAdapter<String> mAdapter;
	/**
	 * Backing list of mAdapter; the adapter's add and clear act on this same list.
	 */
	private ArrayList<String> mItems;
	private Dictionary mDictionary;
	/**
	 * True while at least one row is checked; the up and down handlers do nothing without it.
	 */
	private boolean mInEdit;
	private boolean mEdited;
	/**
	 * Lowest checked position, or -1 when none; up, down and the delete check act on it.
	 */
	private int mFromPosition;

	private static final int REQCODE_FILELIST = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dictionary_list_editor);

		mListView = (ListView) findViewById(R.id.list);

		mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice,
				mItems = new ArrayList<String>());

		String s;
		int nDics = Dictionary.getInstance().getDictionaryCount();

		for (int i = 0; i < nDics; i++) {
			s = Dictionary.getInstance().getDictionaryName(i);
			mAdapter.add(s);
		}

		mListView.setAdapter(mAdapter);
		mDictionary = Dictionary.getInstance();
		mListView.setItemsCanFocus(true);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mUpButton = (ImageButton) findViewById(R.id.upButton);
		mDownButton = (ImageButton) findViewById(R.id.downButton);
		mDeleteButton = (ImageButton) findViewById(R.id.deleteButton);
		mAddButton = (ImageButton) findViewById(R.id.addButton);
		mCompleteButton = (Button) findViewById(R.id.completeButton);
		mDeleteAllButton = (Button) findViewById(R.id.deleteAllButton);

		mUpButton.setImageResource(R.drawable.ic_action_up_light);
		mDownButton.setImageResource(R.drawable.ic_action_down_light);
		mDeleteButton.setImageResource(R.drawable.ic_action_delete_light);
		mAddButton.setImageResource(R.drawable.ic_action_add);

		mUpButton.setOnClickListener(this);
		mDownButton.setOnClickListener(this);
		mCompleteButton.setOnClickListener(this);
		mDeleteButton.setOnClickListener(this);
		mAddButton.setOnClickListener(this);
		mDeleteAllButton.setOnClickListener(this);
		mDeleteButton.setEnabled(false);
		mUpButton.setEnabled(false);
		mDownButton.setEnabled(false);
		mDeleteAllButton.setEnabled(mAdapter.getCount() > 0);
		mFromPosition = -1;
		mInEdit = false;
		mEdited = false;

		setTitle(R.string.ctxt_groupedit);

		
		// 辞書の選択状態に応じてボタンを更新する
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					 SparseBooleanArray checked = mListView.getCheckedItemPositions();
					 int size = checked.size(); // number of name-value pairs in the array
					 int selecteditems = 0;
					 // Keys of the checked array come in ascending order, so the first true one is
					 // the lowest checked row. For example, rows 2 and 5 checked give
					 // mFromPosition 2 and two selected items, which enables delete but not up or
					 // down.
					 mFromPosition = -1;
					   for (int i = 0; i < size; i++) {
					     boolean value = checked.valueAt(i);
					     if(value==true){
					    	 selecteditems++;
					    	 if(mFromPosition<0){
					    		 mFromPosition=checked.keyAt(i);
					    	 }
					     }
					   }
				
				 mDeleteButton.setEnabled(selecteditems>0);
				 mUpButton.setEnabled(selecteditems==1);
				 mDownButton.setEnabled(selecteditems==1);
				
				 mDeleteAllButton.setEnabled(mAdapter.getCount() > 0);
				 if(selecteditems==1)
				 {
					 mUpButton.setImageResource(R.drawable.ic_action_up);
					 mDownButton.setImageResource(R.drawable.ic_action_down);
				 }
				 else
				 {
					 mUpButton.setImageResource(R.drawable.ic_action_up_light);
					 mDownButton.setImageResource(R.drawable.ic_action_down_light);
				 }
				 if(selecteditems>0) 
				 {
					 mDeleteButton.setImageResource(R.drawable.ic_action_delete);
				 }
				 else{
					 mDeleteButton.setImageResource(R.drawable.ic_action_delete_light);
				 }
				 mInEdit = (selecteditems>0);
				 
			}
		});
		
	}
	

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.upButton) { // 上へ移動ボタンを押した時の処理
			if (mInEdit) {
				// Row 0 cannot move up.
				if (mFromPosition > 0) {
					int newpos=mFromPosition-1;
					// The check is cleared before the move and set on the new row, so the
					// checkmark follows the moved dictionary.
					mListView.setItemChecked(mFromPosition,false);
					moveItem(mFromPosition,newpos);
					mFromPosition=newpos;
					mListView.setItemChecked(newpos,true) ;
					mListView.setSelection(newpos);
					
					mEdited = true;
				}
			}
		} else if (v.getId() == R.id.downButton) { // 下へ移動ボタンを押した時の処理
			if (mInEdit) {
				// The last row cannot move down; with 3 rows, position 2 is left alone.
				if (mFromPosition >= 0 && mFromPosition < mAdapter.getCount()-1 ) {
					int newpos=mFromPosition+1;
					mListView.setItemChecked(mFromPosition,false);
					moveItem(mFromPosition,newpos);
					mFromPosition=newpos;
					mListView.setItemChecked(newpos,true) ;
					mListView.setSelection(newpos);
					mEdited = true;
				}
			}
		} else if (v.getId() == R.id.addButton) { // 追加ボタンを押した時の処理
			if (mInEdit) {
				mInEdit = false;
			}
			Intent intent = new Intent(this, FileList.class);
			intent.putExtra("MODE", "OPEN");
			intent.putExtra("ROOTPATH", Settings.getDictPath(this));
			startActivityForResult(intent, REQCODE_FILELIST);
			
		} else if (v.getId() == R.id.deleteButton) { // 削除ボタンを押した時の処理
				// Acts only when the item listener recorded a checked row.
				if (mFromPosition >= 0) {
					 SparseBooleanArray checked = mListView.getCheckedItemPositions();
					 int size = checked.size(); // number of name-value pairs in the array
					   // Walks from the highest checked position down, so removing a row does not
					   // shift the lower ones still to go. With rows 1 and 3 checked, row 3 goes
					   // first and row 1 is still at index 1.
					   for (int i = size-1; i >= 0; i--) {
						     boolean value = checked.valueAt(i);
						     if(value==true)
						     {
						    	 int pos=checked.keyAt(i);
						    	 mListView.setItemChecked(pos,false);
						    	 mDictionary.delDictionary(pos);
						    	 // Removed by position, so with duplicate names the checked row goes.
						    	 mItems.remove(pos);
						    	 
						     }
						   }
						   mAdapter.notifyDataSetChanged();
						   mListView.invalidateViews();
						   mEdited = true;
						   mInEdit = false;
						   mFromPosition = -1;
				}
		} else if (v.getId() == R.id.deleteAllButton) { // 全削除ボタンを押した時の処理
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.str_delete_ok)
				       .setCancelable(false)
				       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // Removing index 0 until the count reaches zero empties the group
				        	   // whatever its size.
				        	   while(mDictionary.getDictionaryCount()>0)
				        	   {
				        		   mDictionary.delDictionary(0);
				        	   }
				        	   // clear also empties mItems, since the adapter was built on that
				        	   // list.
				        	   mAdapter.clear();
					    	 mAdapter.notifyDataSetChanged();
					    	 mListView.invalidateViews();
					    	 mEdited = true;
					    	 mInEdit = false;
					    	 mFromPosition = -1;
					    	 mDeleteAllButton.setEnabled(mAdapter.getCount() > 0);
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
		} else if (v.getId() == R.id.completeButton) {
			// Nothing is saved without an edit, so finishing unchanged leaves the stored group as
			// it was.
			if (mEdited) {
				String grpName = Settings.getGrpName(this);
				mDictionary.saveGroup(grpName);
			}

			Intent intent = new Intent();
			this.setResult(RESULT_OK, intent);
			finish();
		}

	}

	
	private void moveItem(int fromPostion,int toPosition)
	{
		// Moves one row by position in both Dictionary and mItems. A same or out-of-range target
		// returns with nothing changed; moving from 2 to 1 removes row 2 and reinserts it at 1.
		if(fromPostion==toPosition)
		{
			return;
		}
		if(toPosition<0 || toPosition>=mAdapter.getCount())
		{
			return;
		}
		mEdited=true;
		mDictionary.moveDictionary(fromPostion, toPosition);
		// Moved by position, so a name that also appears earlier stays where it is.
		mItems.add(toPosition, mItems.remove(fromPostion));
		mAdapter.notifyDataSetChanged();
		mListView.invalidateViews();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String fname;
		String filePath;
		String itemname;
		

		switch (requestCode) {
		case REQCODE_FILELIST:
			if (resultCode == RESULT_OK) {
				filePath = data.getStringExtra("FILEPATH");
				File file = new File(filePath);
				fname = file.getName();

				// When a folder is chosen, its first file in listFiles order that starts with
				// "catalog" or ends in idx, dic, ebd, ifo or mdx is used instead. If none matches,
				// the folder name itself goes on to the check below.
				if (file.isDirectory() == true) { // filePathがディレクトリ名の場合
					File[] files = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						File item = files[i];
						if (item.isFile() == true) {
							itemname = item.getName();
							if (itemname.toLowerCase().startsWith("catalog")
									|| getSuffix(itemname).compareToIgnoreCase(
											"idx") == 0
									|| getSuffix(itemname).compareToIgnoreCase(
											"dic") == 0
									|| getSuffix(itemname).compareToIgnoreCase(
											"ebd") == 0
									|| getSuffix(itemname).compareToIgnoreCase(
											"ifo") == 0
									|| getSuffix(itemname).compareToIgnoreCase(
											"mdx") == 0) {
								fname = itemname;
								filePath = (item.getAbsolutePath());
								break;
							}
						}
					}

				}
				// Accepts names starting with "catalog" in any case, or ending in one of the
				// listed suffixes. The folder scan above does not pick dsl or dz files; they are
				// accepted only here.
				if ((fname.length() >= 7 && fname.substring(0, 7)
						.compareToIgnoreCase("catalog") == 0)
						|| getSuffix(fname).compareToIgnoreCase("idx") == 0
						|| getSuffix(fname).compareToIgnoreCase("dic") == 0
						|| getSuffix(fname).compareToIgnoreCase("ebd") == 0
						|| getSuffix(fname).compareToIgnoreCase("ifo") == 0			
						|| getSuffix(fname).compareToIgnoreCase("mdx") == 0
						|| getSuffix(fname).compareToIgnoreCase("dsl") == 0
						|| getSuffix(fname).compareToIgnoreCase("dz") == 0
						) {
					
					// DSL sources are added through their index file: "a.dsl" maps to "a.dsl.ebd",
					// and "a.dsl.dz" also to "a.dsl.ebd". A .dz name not ending in ".dsl.dz"
					// leaves the switch with nothing added.
					if(getSuffix(fname).compareToIgnoreCase("dsl") ==0 || getSuffix(fname).compareToIgnoreCase("dz") ==0)
					{
						String ebdpath;
						if(getSuffix(fname).compareToIgnoreCase("dsl") ==0)
						{
							ebdpath =filePath+".ebd";
						}
						else
						{
							if(filePath.endsWith(".dsl.dz")==false)
							{
								break;
							}
							ebdpath= filePath.replace(".dsl.dz",".dsl.ebd");
						}
						File ebdFile=new File(ebdpath);
						// With no index yet, DSLIndexerTask builds it from the source in the
						// background, and the callback adds the path it reports. The break skips
						// the immediate add below.
						if(ebdFile.exists()==false)
						{
							// can not find *.ebd file
							//create here
							DSLIndexerTask task = new DSLIndexerTask(this);
							task.setCakkBack(new DSLIndexerTask.CallBackTask(){
							@Override
							public void CallBack(String result){
								super.CallBack(result);
								mDictionary.addCatalog(result);
								updateGroupList();
								mEdited = true;	
							}
								});
							task.execute(filePath);					
							break;
						}
						// An existing index is added in place of the source file.
						filePath = ebdpath;
					}
					
					Toast.makeText(this, filePath, Toast.LENGTH_SHORT).show();				
					mDictionary.addCatalog(filePath);
					updateGroupList();
					mEdited = true;
					
				} else {
					Toast.makeText(this, "invalid file name",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}

	}

	/**
	 * Rebuilds the rows from Dictionary after an add, so names appended by addCatalog appear;
	 * mItems is cleared and refilled through the adapter.
	 */
	private void updateGroupList() {
		// 辞書リストの表示を更新する
		mAdapter.clear();
		String s;
		int nDics = Dictionary.getInstance().getDictionaryCount();

		for (int i = 0; i < nDics; i++) {
			s = Dictionary.getInstance().getDictionaryName(i);
			mAdapter.add(s);
		}
		mAdapter.notifyDataSetChanged();
		mListView.invalidateViews();
	}

	/**
	 * Returns the text after the last dot, so "words.dsl.dz" gives "dz". A name without a dot is
	 * returned whole, and null gives null.
	 */
	public static String getSuffix(String fileName) {
		if (fileName == null)
			return null;
		int point = fileName.lastIndexOf(".");
		if (point != -1) {
			return fileName.substring(point + 1);
		}
		return fileName;
	}

}
