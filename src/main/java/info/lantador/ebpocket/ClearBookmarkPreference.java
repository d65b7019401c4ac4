/*
 * Confirmation preference that, when the positive button is pressed, empties the recent-word and
 * user bookmark lists and calls clearGaijiCache on the dictionary instance. Any other button
 * leaves everything as it was.
 */
package info.lantador.ebpocket;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public final class ClearBookmarkPreference extends DialogPreference {

    public ClearBookmarkPreference(Context oContext, AttributeSet attrs) {
      super(oContext, attrs);
    }

    /**
     * Only the in-memory lists are emptied here; this method writes nothing to files.
     */
    public void onClick(DialogInterface argInf, int argWhich) {
        if (argWhich == DialogInterface.BUTTON_POSITIVE) {
          Recent mRecent = Recent.getInstance();
          mRecent.clear();
          UserBookmark mBookmark = UserBookmark.getInstance();
          mBookmark.clear();
          Dictionary mDictionary = Dictionary.getInstance();
          mDictionary.clearGaijiCache();
        }
    }
}
