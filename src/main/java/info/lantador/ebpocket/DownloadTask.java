package info.lantador.ebpocket;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads params[0] into the folder params[1] under the URL's file name and tells the callback
 * of success or failure. With showProgress, a progress dialog is shown while it runs.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

	private ProgressDialog mProgressDialog;
	private Context mContext;
	private AsyncTaskCallback mCallback;
	private boolean mShowProgress;
	private String mError;

	public DownloadTask(Context context, AsyncTaskCallback callback, boolean showProgress) {
		super();
		mContext = context;
		mCallback = callback;
		mShowProgress = showProgress;
	}

	@Override
	protected void onPreExecute() {
		if (mShowProgress) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(mContext.getString(R.string.str_downloading));
			mProgressDialog.show();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		String url = params[0];
		String outPath;
		try {
			// A URL that can't be used, or an HTTP error answer, throws here and is reported as a failure.
			URL address = new URL(url);
			outPath = params[1] + url.substring(url.lastIndexOf("/"));
			HttpURLConnection con = (HttpURLConnection) address.openConnection();
			InputStream input = con.getInputStream();
			FileOutputStream output = new FileOutputStream(outPath);
			byte[] buffer = new byte[8192];
			int size;
			while ((size = input.read(buffer)) > 0) {
				output.write(buffer, 0, size);
			}
			output.close();
			input.close();
			con.disconnect();
		} catch (IOException | RuntimeException e) {
			Log.e("error", e.toString());
			mError = e.toString();
			return null;
		}
		return outPath;
	}

	@Override
	protected void onPostExecute(String result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (result != null) {
			mCallback.onSuccessTask(result);
		} else {
			mCallback.onFailedTask(mError);
		}
	}
}
