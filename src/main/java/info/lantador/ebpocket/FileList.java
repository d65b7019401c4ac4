package info.lantador.ebpocket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

/**
 * Picks a file with FileListDialog2 from the "ROOTPATH" extra (external storage when absent) and
 * returns its absolute path in the "FILEPATH" extra.
 */
public class FileList extends Activity implements FileListDialog2.onFileListDialogListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String root = getIntent().getStringExtra("ROOTPATH");
		if (root == null) {
			root = Environment.getExternalStorageDirectory().getPath();
		}
		FileListDialog2 dlg = new FileListDialog2(this);
		dlg.setOnFileListDialogListener(this);
		dlg.show(root, root);
	}

	public void onClickFileList(File file) {
		Intent intent = new Intent();
		intent.putExtra("FILEPATH", file.getAbsolutePath());
		setResult(RESULT_OK, intent);
		finish();
	}
}
