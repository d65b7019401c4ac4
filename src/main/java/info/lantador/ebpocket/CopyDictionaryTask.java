/*
 * AsyncTask that unpacks the bundled dictionary from the app assets into files/epwing under the
 * data path passed as its first parameter. onPreExecute shows a progress dialog. doInBackground
 * then builds the EDICT2 folder tree, copies CATALOGS, joins the asset parts into DATA/HONMON.ebz
 * and writes a marker file. onPostExecute closes the dialog, toasts any error text and reloads the
 * dictionary groups. Existing CATALOGS and HONMON.ebz files are kept, so a rerun only rebuilds
 * missing pieces plus the marker.
 */
package info.lantador.ebpocket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

public class CopyDictionaryTask extends AsyncTask<String, Integer, String> {

	private ProgressDialog mProgressDialog;
	/**
	 * Source of assets and strings, and the context for the progress dialog and the toast.
	 */
	private Activity mActivity;

	public CopyDictionaryTask(Activity con) {
		super();
		mActivity = con;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(mActivity.getString(R.string.str_copying)); // 表示
		mProgressDialog.show(); // ダイアログ スタート
	}

	@Override
	protected void onPostExecute(String result) {
		mProgressDialog.dismiss(); // ダイアログ 停止
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
		}
	    // Runs even when copying failed; result then holds the error, shown above.
	    Dictionary.getInstance().reloadGroup(null);

	}

	@Override
	protected String doInBackground(String... params) {
		String strDataPath = params[0];
		String dirName = "EDICT2";
		String strDBPath = strDataPath+"/files/epwing";

		// 辞書ディレクトリ
		File outFile = null;
		File mOutFile = null;
		FileOutputStream mOutput = null;

		try {
			// ディレクトリ作成
			outFile = new File(strDBPath);
			// mkdir creates only the last folder of a path, so each level is made parent first.
			if (outFile.exists() == false)
				outFile.mkdir();
			outFile = new File(strDBPath + "/" + dirName);
			if (outFile.exists() == false)
				outFile.mkdir();
			outFile = new File(strDBPath + "/" + dirName + "/DATA");
			if (outFile.exists() == false)
				outFile.mkdir();
			outFile = new File(strDBPath + "/" + dirName + "/GAIJI");
			if (outFile.exists() == false)
				outFile.mkdir();

			// CATALOG ファイル
			outFile = new File(strDataPath+"/files/epwing/CATALOGS");
			if (outFile == null || outFile.exists() == false) {
				InputStream input = mActivity.getAssets().open("epwing/CATALOGS");
				// The whole asset is read into one buffer sized by available().
				byte[] buffer = new byte[input.available()];
				input.read(buffer);
				FileOutputStream output = new FileOutputStream(outFile.getPath());
				output.write(buffer);
				output.close();
				input.close();
			}

			// アセットのファイル一覧を名前順に並べる
			String[] listDir = mActivity.getAssets().list("epwing");
			// Natural String order sets the order the parts are appended in, e.g. xaa, then xab,
			// then xac.
			Arrays.sort(listDir, new Comparator<String>() {
				@Override
				public int compare(String arg0, String arg1) {
					return arg0.compareTo(arg1);
				}
			});

			// 辞書パッケージを集めて honmon 
			mOutFile = new File(strDBPath + "/" + dirName + "/DATA/HONMON.ebz");
			if (mOutFile == null || mOutFile.exists() == false) {

				mOutput = new FileOutputStream(mOutFile.getPath());
				for (String file : listDir) {
					// Only assets whose names start with "x" are dictionary parts; CATALOGS and
					// any other asset are skipped.
					if(file.toString().substring(0,1).equals("x") == false){
						continue;
					}
					InputStream mInput = mActivity.getAssets().open("epwing/" + file);
					byte[] buffer = new byte[1024]; // 1024バイトごとちっちゃく処理
					int size = 0;
					while ((size = mInput.read(buffer)) > 0) {
						mOutput.write(buffer, 0, size);
					}
					mInput.close();
				}
				mOutput.flush();
				mOutput.close();
			}
			
			// バージョン用ファイル配置
			strDBPath = strDataPath+"/files/" + "20130328";
			// A marker file named by a fixed string under files/ is rewritten on every successful
			// run, holding its own path as text.
			mOutput = new FileOutputStream(strDBPath);
			mOutput.write(strDBPath.getBytes());
			mOutput.close();

			
		} catch (FileNotFoundException e) {
			// The error is returned, so onPostExecute shows it; the reload still runs.
			Log.e("error", e.toString());
			return failed(e, mOutput, mOutFile);
		} catch (IOException e) {
			Log.e("error", e.toString());
			return failed(e, mOutput, mOutFile);
		}

		// null means success, so onPostExecute shows no toast.
		return null;
	}

	/**
	 * A HONMON.ebz left partly written is deleted, so the next start copies it again.
	 */
	static String failed(IOException e, FileOutputStream output, File outFile) {
		// Close errors are ignored, so the returned text is always that of the original exception.
		if (output != null) {
			try {
				output.close();
			} catch (IOException ex) {
			}
			outFile.delete();
		}
		return e.toString();
	}

}
