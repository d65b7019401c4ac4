/*
 * Dialog preference whose positive button re-reads the dictionary paths from Settings into the
 * shared Dictionary and reloads its group. It acts only when external storage reports a nonzero
 * block count, and it shows both paths in a long toast.
 */
package info.lantador.ebpocket;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

public final class ReloadDictPreference extends DialogPreference {
	Context saveContext;

	public ReloadDictPreference(Context oContext, AttributeSet _attrs) {
		super(oContext, _attrs);
		saveContext = oContext;
	}

	@Override
	public void onClick (DialogInterface argInf, int argWhich) {
		if (argWhich == DialogInterface.BUTTON1) {
			String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath();
			StatFs stat = new StatFs(sdpath);
			long megAvailable = 0;
			megAvailable = stat.getBlockCount();
			if (megAvailable > 0) {
				Dictionary mDictionary = Dictionary.getInstance();
				if (saveContext != null) {
					String dictPath = Settings.getDictPath(saveContext);
					// A null primary path leaves the dictionary's current path in place, while the
					// second path is passed on even when null.
					if (dictPath != null) {
						mDictionary.setDictionaryPath(dictPath);
					}
					String dictPath2 = Settings.getDictPath2(saveContext);
					mDictionary.setDictionaryPath2(dictPath2);
					Toast.makeText(saveContext, String.format("%s %s", dictPath, dictPath2), Toast.LENGTH_LONG).show();
				}
				mDictionary.reloadGroup(null);
			}
		}
	}
}
