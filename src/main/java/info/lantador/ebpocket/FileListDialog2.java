/*
 * Shows a browsable file list in an AlertDialog on the given context and reports the chosen entry
 * to a listener. show builds the view, wires the Home and SD buttons and the list clicks, and
 * opens the dialog. Each later navigation goes through refreshList, which calls getDirItems to
 * rebuild both the shown names and the _dialog_file_list array that clicks index into. In
 * directory-select mode, file taps are ignored and the OK button reports currentPath instead.
 * setOnFileListDialogListener must be called before any selection can be reported.
 */
package info.lantador.ebpocket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileListDialog2 extends Activity {

	private Context _parent = null;
	private onFileListDialogListener _listener = null;
	private boolean _is_directory_select = false;
	private AlertDialog.Builder dialog = null;
	private AlertDialog shownDialog = null;

	private TextView pathName;
	private ImageButton homeButton;
	private ImageButton sdButton;

	private String currentPath;
	private ListView listView;
	/**
	 * Sorted entries of the directory being listed, filled by getDirItems; row i maps to entry i,
	 * or to entry i-1 when a ".." row comes first.
	 */
	private File[] _dialog_file_list;

	/**
	 * Storage roots from getExternalStorageDirectories: the Home button uses entry 0, and the SD
	 * button uses entry 1 when there is one.
	 */
	private ArrayList<String> mExternalStorageDirectory;

	public FileListDialog2(Context parent) {
		_parent = parent;
	}

	public void setDirectorySelect(boolean is_select) {
		_is_directory_select = is_select;
	}

	public boolean isDirectorySelect() {
		return _is_directory_select;
	}

	public void show(String path, String title) {
		// パスを保管
		currentPath = path;
		mExternalStorageDirectory = getExternalStorageDirectories(_parent);

		// パス内のファイルの種類を取得
		ArrayList<String> list = getDirItems(path);

		// 一覧をarray_list[]に変換
		String[] array_list = list.toArray(new String[0]);

		// ダイアログを作成
		dialog = new AlertDialog.Builder(_parent)
				.setTitle(R.string.pref_DictPath);

		// レイアウトファイルから表示のViewを取得
		View filerView = LayoutInflater.from(_parent).inflate(
				R.layout.filerlist2, null);

		pathName = (TextView) filerView.findViewById(R.id.pathname);
		// Homeボタン
		homeButton = (ImageButton) filerView.findViewById(R.id.homeButton);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentPath = mExternalStorageDirectory.get(0);
				refreshList(currentPath);
			}
		});
		// SDカードボタン
		sdButton = (ImageButton) filerView.findViewById(R.id.sdButton);
		sdButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mExternalStorageDirectory.size() > 1) {
					currentPath = mExternalStorageDirectory.get(1);
					refreshList(currentPath);
				}
			}
		});
		// With a single storage root there is nothing for the SD button to open, so it is hidden
		// but keeps its space in the layout.
		if (mExternalStorageDirectory.size() < 2) {
			sdButton.setVisibility(View.INVISIBLE);
		}

		listView = (ListView) filerView.findViewById(R.id.filerList);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(_parent,
				R.layout.dict_row, array_list);
		listView.setAdapter(adapter);

		// アイテムが選択された時のリスナ
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// At "/" getDirItems adds no ".." row, so positions map straight onto
				// _dialog_file_list.
				if (!currentPath.equals("/")) {

					// Row 0 is "..". Cutting at the last slash goes up one level:
					// "/storage/emulated/0" becomes "/storage/emulated", and "/storage" becomes
					// "", which is turned into "/".
					if (position == 0) {
						// 上のフォルダに移動
						currentPath = currentPath.substring(0,
								currentPath.lastIndexOf("/"));
						// ルートの場合は「/」とする
						if (currentPath.length() == 0)
							currentPath = "/";
						refreshList(currentPath);

						return;
					}

					// ".."の項目分、ファイル一覧との位置が一つずれるため1を引く
					position = position - 1;

				}

				// クリックされた項目
				File clickedItem = _dialog_file_list[position];
				// Directories open in place. A file is reported only when not selecting
				// directories; otherwise the tap does nothing.
				if (clickedItem.isDirectory()) {

					// 選択したものがディレクトリの場合、そのディレクトリ下を表示
					currentPath = clickedItem.getAbsolutePath();
					refreshList(currentPath);

				} else if (!_is_directory_select) {

					// ファイルをセットする
					_listener.onClickFileList(clickedItem);
				}
			}
		});

		dialog.setView(filerView);
		pathName.setText(currentPath);

		// ディレクトリ選択
		if (isDirectorySelect()) {

			// In directory-select mode the result is whatever folder is shown when OK is pressed,
			// not a tapped row.
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {

					File clickedItem = new File(currentPath);
					_listener.onClickFileList(clickedItem);
				}
			}).setNeutralButton("Cancel",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		}
		shownDialog = dialog.show();

	}

	// listviewを更新する
	private void refreshList(String _path) {
		// Rebuilding through getDirItems also replaces _dialog_file_list, so click positions line
		// up with the new rows.
		ArrayList<String> _list = getDirItems(_path);
		String[] _array_list = _list.toArray(new String[0]);
		// arrayadapterを更新
		ArrayAdapter<String> _adapter = new ArrayAdapter<String>(_parent,
				R.layout.dict_row, _array_list);
		// adapterをlistviewにセットし直す
		listView.setAdapter(_adapter);
		dialog.setTitle(_path);
		pathName.setText(_path);
		dialog.setTitle(_path);
		if (shownDialog != null)
			shownDialog.setTitle(_path);
	}

	// SDカードストレージを加える
	public static ArrayList<String> getExternalStorageDirectories(Context context) {

		ArrayList<String> results = new ArrayList<String>();

		if (Build.VERSION.SDK_INT >= 21) { // API Level 21
			File[] externalCacheDirs = context.getExternalFilesDirs(null);

			// Used only when more than one volume is reported; with one, the fallback below
			// supplies the single root.
			if (externalCacheDirs.length > 1) {
				for (File file : externalCacheDirs) {
					// A removed or unmounted volume gives a null entry.
					if (file == null)
						continue;
					try {
						String canonicalPath = file.getCanonicalPath();
						// Takes the root of each volume from its app files directory. For example,
						// "/storage/emulated/0/Android/data/x/files" gives "/storage/emulated/0".
						// Requiring index > 0 keeps an empty prefix out.
						int index = canonicalPath.indexOf("/Android/data/");
						if (index > 0) {
							String path = canonicalPath.substring(0, index);
							results.add(path);
						}
					} catch (IOException e) {
					}
				}
			}
		}

		// Fallback so the list holds at least one entry, which Home's get(0) relies on.
		if (results.size() == 0) {
			results.add(Environment.getExternalStorageDirectory().getPath());
		}

		return results;
	}

	// ディレクトリ内のファイル・ディレクトリ一覧を取得。
	private ArrayList<String> getDirItems(String _path) {
		ArrayList<String> list = new ArrayList<String>();
		// listFiles gives null for an unreadable path or a non-directory. The empty array that
		// replaces it leaves only "..", or nothing at all at "/".
		_dialog_file_list = new File(_path).listFiles();
		if (_dialog_file_list == null) {
			_dialog_file_list = new File[0];
		}

		// rootでなければ、戻る用の項目を入れる
		if (!_path.equals("/")) {
			list.add("..");
		}

		// ファイルをソート
		Arrays.sort(_dialog_file_list, new MyComparator());

		// Sorting happens before the names are built, so each name sits at the same index as its
		// File, plus one for "..".
		for (File file : _dialog_file_list) {
			String text;
			if (file.isDirectory()) {
				// ディレクトリなら表示名は「ディレクトリ名/」
				text = file.getName() + "/";
			} else {
				text = file.getName();
			}
			list.add(text);
		}

		return list;
	}

	/**
	 * Orders directories before files, and within each group by name ignoring case: "Music/" comes
	 * before "a.txt", and "b.txt" before "C.txt".
	 */
	public class MyComparator implements Comparator {
		public int compare(Object o1, Object o2) {

			File d1 = (File) o1;
			File d2 = (File) o2;

			if (d1.isDirectory() != d2.isDirectory()) {
				return d1.isDirectory() ? -1 : 1;
			} else {
				return d1.getName().compareToIgnoreCase(d2.getName());
			}
		}

		public boolean equals(Object o1, Object o2) {

			File d1 = (File) o1;
			File d2 = (File) o2;

			return d1.getName().equalsIgnoreCase(d2.getName());

		}
	}

	// リスナをセットする
	public void setOnFileListDialogListener(onFileListDialogListener listener) {
		_listener = listener;
	}

	public interface onFileListDialogListener {
		public void onClickFileList(File file);
	}
}
