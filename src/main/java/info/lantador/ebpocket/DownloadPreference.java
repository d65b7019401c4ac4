/*
 * Preference whose dialog asks for a URL and, on confirmation, downloads that file into the
 * configured dictionary folder with a DownloadTask, which reports back through the
 * AsyncTaskCallback methods. After a successful download, a .zip archive is unpacked in place,
 * deleted, and the dictionary group is reloaded.
 */
package info.lantador.ebpocket;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

public class DownloadPreference extends DialogPreference implements AsyncTaskCallback {
	
    public EditText web_url;
    
    Context context;
    
	public DownloadPreference(Context oContext, AttributeSet attrs) {
		super(oContext, attrs);
		this.context = oContext;
	    PreferenceManager.getDefaultSharedPreferences(oContext);
	    
        setDialogLayoutResource(R.layout.download);
	}
	
    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        web_url = (EditText) v.findViewById(R.id.web_URL);
        // The field is reset to this default every time the dialog view is bound.
        web_url.setText("http://dictionaries.example/download/dict/EDICT2.zip");
    }

    @Override
  	public void onClick(DialogInterface argInf, int argWhich) {
    	
    	if(argWhich == DialogInterface.BUTTON_POSITIVE) {
			
			String q = web_url.getText().toString(); 
			
			// Without connectivity, only a toast is shown; with no dictionary path, nothing
			// happens at all.
			if (EBPocket.checkConnectivity(context)) {
				DownloadTask task = new DownloadTask(context, this, true);
				
				String dictPath = Settings.getDictPath(context);
				if (dictPath != null ) {
					task.execute(q, dictPath);
				}
			} else {
				Toast.makeText(context, 
						context.getString(R.string.str_disactive),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onSuccessTask(String result) {
		String path = Settings.getDictPath(context);
		String fname = web_url.getText().toString();
		// Keeps the text from the last '/' onward, which is the downloaded file's name with its
		// leading slash.
		fname = fname.substring(fname.lastIndexOf("/"));
		int idx = fname.lastIndexOf(".");
		
		// Files without an extension get no toast; files with a non-.zip extension are left as
		// they are but still report completion.
		if (idx >= 0) {
			if(fname.substring(idx).compareToIgnoreCase(".zip") == 0) {
				fname = path + "/" + fname;
				File zipfile = new File(fname);
				if (zipfile.exists() == true) {
					// Extraction happens before deletion, and the group is reloaded afterwards so
					// that newly extracted dictionaries are found.
					ZipHelper.extractFiles(fname, path);	
					zipfile.delete();
					Dictionary.getInstance().reloadGroup(null);
				}
			}
			Toast.makeText(context, 
					context.getString(R.string.str_complete),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onFailedTask(String result) {
	}
}
