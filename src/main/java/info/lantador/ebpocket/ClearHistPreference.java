/*
 * Confirmation preference whose positive button empties the History list and also clears the saved
 * search suggestions through SearchRecentSuggestions. Both kinds of search history are thus wiped
 * together.
 */
package info.lantador.ebpocket;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.provider.SearchRecentSuggestions;
import android.util.AttributeSet;

public final class ClearHistPreference extends DialogPreference {

    public ClearHistPreference(Context oContext, AttributeSet attrs) {
      super(oContext, attrs);
    }
    public void onClick(DialogInterface argInf, int argWhich) {
        if (argWhich == DialogInterface.BUTTON_POSITIVE) {
          History mHistory = History.getInstance();
          mHistory.clear();
			// The authority and mode must match those set up in SuggestionsProvider, or
			// clearHistory would not reach the stored suggestions.
			SearchRecentSuggestions suggest = new SearchRecentSuggestions(
					getContext(),
					SuggestionsProvider.AUTHORITY, SuggestionsProvider.MODE);
          suggest.clearHistory();
        }
    }
}
