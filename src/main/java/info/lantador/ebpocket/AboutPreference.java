/*
 * Shows an about dialog built from the about layout and fills its version text with the installed
 * package's version name each time the dialog view is bound. The constructor keeps the context
 * that the binding step later uses for the package lookup.
 */
package info.lantador.ebpocket;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class AboutPreference extends DialogPreference {
	Context context;
	public AboutPreference(Context oContext, AttributeSet attrs) {
		super(oContext, attrs);
		context = oContext;
		PreferenceManager.getDefaultSharedPreferences(oContext);
		setDialogLayoutResource(R.layout.about);
	}	

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		TextView about_version = (TextView)v.findViewById(R.id.about_version);
		String packegeName = context.getPackageName();
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packegeName,
					PackageManager.GET_META_DATA);
			// If the package lookup fails, only a stack trace is printed and the version view
			// keeps whatever text the layout gave it.
			about_version.setText("Version " + packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
