/*
 * Search suggestions provider that stores recent queries under AUTHORITY; MODE 1 equals
 * DATABASE_MODE_QUERIES, so only the query text is kept.
 */
package info.lantador.ebpocket;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionsProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "info.lantador.ebpocket.SuggestionsProvider";
    public final static int MODE = 1;

    public SuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
