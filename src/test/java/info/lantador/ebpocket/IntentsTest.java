/*
 * Drives the app from outside through Robolectric: shared and processed text, clipboard text,
 * picks from the two suggestion providers, and the backup agent's registration. Each test starts
 * the app with the AppTestBase helpers and reads or replaces its app and controller fields. It
 * then feeds in an intent or a content query and checks the title, the page HTML or the next
 * started activity. The clipboard test replaces controller with a second main screen, so both
 * screens are torn down at its end.
 */
package info.lantador.ebpocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.backup.BackupAgentHelper;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Text from other apps, search suggestions, the backup agent. */
public class IntentsTest extends AppTestBase {
	@Test
	public void sharedAndProcessedTextIsLookedUp() throws Exception {
		startApp();
		// ACTION_SEND with plain text is handled by the main screen itself: the text becomes the
		// query, so the title shows one hit and the search box holds the word.
		EBPocket shared = start(EBPocket.class,
				new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "nomu"));
		assertEquals("EDICT2 (1)", shared.getTitle().toString());
		assertTrue(pageHtml(shared, R.id.details).contains("to drink; to swallow"));
		assertEquals("nomu", ((SearchView) shared.findViewById(R.id.search)).getQuery().toString());

		// ACTION_PROCESS_TEXT instead finishes the started screen and opens the hit in a
		// WordActivity, which is the next started activity.
		EBPocket processed = start(EBPocket.class, new Intent(Intent.ACTION_PROCESS_TEXT)
				.setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "neko"));
		assertTrue(processed.isFinishing());
		WordActivity word = (WordActivity) next();
		assertTrue(pageHtml(word, R.id.item_detail_container).contains("(n) cat"));
	}

	@Test
	public void clipboardSearchedAtStartAndWhenItChanges() throws Exception {
		startApp();
		// The first main screen is kept so it can be destroyed at the end, because controller is
		// replaced below by the screen that the splash launches.
		ActivityController<EBPocket> first = controller;
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip holds more than the word; the check below only asks that the dog entry is
		// shown.
		clip.setPrimaryClip(ClipData.newPlainText("", "inu\tdog"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ClipboardSearch", true).commit();
		// Building SplashActivity records a start of EBPocket. The main screen is built from that
		// intent, so the clipboard preference is read as it is created.
		Robolectric.buildActivity(SplashActivity.class).setup(); // the app opened again
		controller = Robolectric.buildActivity(EBPocket.class, shadowOf(app).getNextStartedActivity()).setup();
		idle();
		EBPocket main = controller.get();
		assertTrue(pageHtml(main, R.id.details).contains("(n) dog"));

		// With change detection on, a new clip makes the app start the main screen again. That
		// intent is delivered to the live screen through newIntent.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ClipboardChangeDetect", true).commit();
		clip.setPrimaryClip(ClipData.newPlainText("", "neko"));
		controller.newIntent(shadowOf(app).getNextStartedActivity());
		idle();
		assertTrue(pageHtml(main, R.id.details).contains("(n) cat"));
		// After the clip is searched it is emptied, so the text reads back as an empty string.
		assertEquals("", clip.getText().toString());

		// Both screens are destroyed and the started list is cleared, so the null below means the
		// later clip change started nothing and left the clip as set.
		first.pause().stop().destroy();
		controller.pause().stop().destroy();
		shadowOf(app).clearNextStartedActivities();
		clip.setPrimaryClip(ClipData.newPlainText("", "inu"));
		assertNull(shadowOf(app).getNextStartedActivity()); // closed screens search no more
		assertEquals("inu", clip.getText().toString());
	}

	@Test
	public void suggestionsListWordsPickedOneOpensRecentQueriesKept() throws Exception {
		EBPocket main = startApp();
		search(main, "nomu");
		// Word suggestions for the prefix Tabe. Position 1 holds 食べ物 with the book name in the
		// second text column, plus a URI in the intent-data column that opens the entry.
		Cursor words = app.getContentResolver().query(Uri.parse(
				"content://info.lantador.ebpocket.DictionaryProvider/search_suggest_query/Tabe?limit=50"), null, null, null, null);
		words.moveToPosition(1);
		assertEquals("食べ物【たべもの】", words.getString(words.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals("EDICT2", words.getString(words.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
		String picked = words.getString(words.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		// The picked row's URI goes back to the main screen as ACTION_VIEW, and the details pane
		// then shows that entry.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(picked)));
		idle();
		assertTrue(pageHtml(main, R.id.details).contains("(n) food; something to eat"));

		Uri recent = Uri.parse("content://info.lantador.ebpocket.SuggestionsProvider/search_suggest_query");
		Cursor queries = null;
		// The earlier query nomu is saved by a worker thread, so the recent-query provider is
		// polled every 10 ms, at most 100 times (about one second), until the cursor has rows. The
		// selection argument no is the prefix matched.
		for (int i = 0; i < 100 && (queries == null || queries.getCount() == 0); i++) {
			Thread.sleep(10); // saved by a worker thread
			queries = app.getContentResolver().query(recent, null, null, new String[] {"no"}, null);
		}
		queries.moveToFirst();
		assertEquals("nomu", queries.getString(queries.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
	}

	@Test
	public void backupAgentCoversDefaultPreferences() throws Exception {
		// The manifest must name this agent, and its helper under the key ebpocket_preferences
		// must back up exactly the default shared-preferences file. The helper map and the group
		// array are private framework fields, so they are read by reflection.
		assertEquals(MyPrefsBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
		BackupAgentHelper agent = Robolectric.buildBackupAgent(MyPrefsBackupAgent.class).create().get();
		Map<String, Object> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
		String[] files = ReflectionHelpers.getField(helpers.get("ebpocket_preferences"), "mPrefGroups");
		assertArrayEquals(new String[] {PreferenceManager.getDefaultSharedPreferencesName(app)}, files);
	}
}
