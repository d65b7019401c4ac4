package info.lantador.ebpocket;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the default shared preferences file, "<package>_preferences", under
 * MY_PREFS_BACKUP_KEY. Restore matches data by that key.
 */
public class MyPrefsBackupAgent  extends BackupAgentHelper {
    // A key to uniquely identify the set of backup data
    static final String MY_PREFS_BACKUP_KEY = "ebpocket_preferences";

    @Override
    public void onCreate() {
    	// 取得対象は share prefs
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
        	this,
        	// use syntax : public SharedPrefsBackupHelper(Context context, String... prefGroups)
            getPackageName() + "_preferences");
        // Add the helper to backup the ebpocket preferences
        addHelper(MY_PREFS_BACKUP_KEY, helper);
	}
}
