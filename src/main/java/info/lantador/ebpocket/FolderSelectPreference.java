/*
 * Holds a folder path as a preference, picked through FileListDialog2 in directory-select mode.
 * onClick opens that browser at the current value. The chosen folder comes back through
 * onClickFileList, is placed in this preference's own dialog message, and that dialog is shown.
 * Only a positive close of it writes the path under the key.
 */
package info.lantador.ebpocket;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class FolderSelectPreference extends android.preference.DialogPreference
		implements FileListDialog2.onFileListDialogListener {

	private String _defaultPath = "";

	public FolderSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// デフォルト値の取得。
		// 設定XMLのキーバリューから取得。
		// 取得できない場合は設定値から取る
		String default_value = attrs
				.getAttributeValue(null, "defaultValue");

		// Without a defaultValue attribute, the default comes from Settings for the two known
		// keys; any other key keeps the empty string.
		if (default_value == null) {
			String _key = getKey();
			if (_key.compareTo("DictPath") == 0) {
				_defaultPath = Settings.getDictPath(context);
			} else if (_key.compareTo("DictPath2") == 0) {
				_defaultPath = Settings.getDictPath2(context);
			}
		} else {
			_defaultPath = default_value;
		}
	}

	@Override
	protected void onBindView(View view) {
		// プリファレンスの値を読み込む
		SharedPreferences pref = getSharedPreferences();
		if (pref != null) {
			// A stored value wins over the default and becomes the start folder for the next
			// click.
			_defaultPath = pref.getString(getKey(), _defaultPath);
		}

		// サマリー（プリファレンス画面で表示される文字）をセット
		setSummary(_defaultPath);

		super.onBindView(view);
	}

	@Override
	protected void onClick() {
		// ファイルリストダイアログを表示
		FileListDialog2 dlg = new FileListDialog2(getContext());
		dlg.setOnFileListDialogListener(this);
		dlg.setDirectorySelect(true);

		File file = new File(_defaultPath);
		dlg.show(file.getPath(), file.getPath());
	}

	public void onClickFileList(File file) {
		if (file == null) {
			setDialogMessage("");
			showDialog(null);

			return;
		}

		setDialogMessage(file.getAbsolutePath());

		showDialog(null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			SharedPreferences.Editor editor = getEditor();
			editor.putString(getKey(), (String) getDialogMessage());
			editor.commit();

			notifyChanged();
		}
	}
}
