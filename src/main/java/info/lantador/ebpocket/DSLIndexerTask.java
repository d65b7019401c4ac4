/*
 * Builds an index for a DSL dictionary file on a background thread while a progress dialog is
 * shown. doInBackground passes the path to Dictionary.CreateDSLIndex and returns the path only on
 * status 0, otherwise null. onPostExecute dismisses the dialog, reports the outcome in a toast and
 * hands the derived index data path to the callback.
 */
package info.lantador.ebpocket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

public class DSLIndexerTask extends AsyncTask<String, Integer, String>
{
	/**
	 * Set through setCakkBack before execute; when it is null the derived path is dropped.
	 */
	private CallBackTask callbacktask;
	private static final int SQL_IDX_FWD			= 1;
	private static final int SQL_IDX_BWD			= 4;
	private static final int SQL_IDX_CROSS			= 16;
	private static final int SQL_TEXT_DSL_INDEX		= 4;
	private ProgressDialog mProgressDialog;
	private Activity mActivity;

	public static class CallBackTask {
		public void CallBack(String result) {
		}
	}

	public DSLIndexerTask(Activity con) {
		mActivity = con;
	}

	@Override
	protected void onPreExecute()
	{
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(mActivity.getString(R.string.str_indexing_dsl));
		mProgressDialog.show();
	}

	@Override
	protected void onPostExecute(String result)
	{
		mProgressDialog.dismiss();
		if (result != null)
		{
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();

			Dictionary.getInstance();
			String strDataPath = result;
			// Example: "dict.dsl.dz" becomes "dict.dsl.ebd", and "dict.dsl" gets ".ebd" appended,
			// which gives the same result.
			if (strDataPath.endsWith(".dsl.dz")) {
				strDataPath = strDataPath.replace(".dsl.dz", ".dsl.ebd");
			} else {
				strDataPath += ".ebd";
			}
			if (callbacktask != null)
			{
				callbacktask.CallBack(strDataPath);
			}
		} else {
			Toast.makeText(mActivity, mActivity.getString(R.string.str_indexing_dsl_error), Toast.LENGTH_SHORT).show();
		}
	}

	public void setCakkBack(CallBackTask _obj) {
		callbacktask = _obj;
	}

	@Override
	protected String doInBackground(String... params)
	{
		String strDataPath = params[0];
		// Passes the forward index flag and the DSL text index type; any nonzero status makes the
		// task report an error.
		int status = Dictionary.getInstance().CreateDSLIndex(strDataPath, SQL_IDX_FWD, SQL_TEXT_DSL_INDEX);
		if (status == 0) {
			return strDataPath;
		}
		return null;
	}
}
