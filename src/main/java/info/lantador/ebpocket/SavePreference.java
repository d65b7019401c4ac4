/*
 * Dialog preference whose positive button (BUTTON1) calls Settings.save and reports success or
 * failure in a short toast; other buttons do nothing.
 */
package info.lantador.ebpocket;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

public final class SavePreference extends DialogPreference {
	Context context;

	public SavePreference(Context oContext, AttributeSet _attrs) {
		super(oContext, _attrs);
		context = oContext;
	}

	@Override
	public void onClick (DialogInterface argInf, int argWhich) {
		if (argWhich == DialogInterface.BUTTON1) {
			if (Settings.save(context) == true) {
				Toast.makeText(context, "preference saved", Toast.LENGTH_SHORT).show();	
			}
			else {
				Toast.makeText(context, "Failed when saving files", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
