/*
 * Tests the Settings screen opened from the main screen's drawer: summaries, a pane-mode change
 * that restarts the app, choosing dictionary folders and reloading, clearing history and
 * bookmarks, exporting and importing settings, and About. openSettings starts the app once per
 * test and keeps the main screen and the Settings request in fields, so a result can be handed
 * back by hand. tap finds a preference by its title, ok presses the latest dialog's positive
 * button and idles, and book writes a minimal book folder holding one text entry.
 */
package info.lantador.ebpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

public class SettingsTest extends AppTestBase {
	/**
	 * This stays null until a test starts the app; openSettings then starts it once, and later
	 * calls reuse it.
	 */
	private EBPocket main;
	/**
	 * The Settings request is kept so that a result can be delivered to main as if Settings had
	 * returned it.
	 */
	private Intent asked;

	/** The app started, then Settings opened from the drawer. */
	private Settings openSettings() throws Exception {
		if (main == null) {
			main = startApp();
		}
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
		// peek leaves the start queued, so next() can still build Settings from it.
		asked = shadowOf(main).peekNextStartedActivityForResult().intent;
		return (Settings) next();
	}

	/** Taps the preference with this title in the settings list. */
	private static void tap(Settings settings, String title) {
		ListView list = settings.getListView();
		// Items are matched on title text and clicked by position; items that are not preferences
		// are skipped, and an unknown title fails with that title as the message.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && title.contentEquals(((Preference) item).getTitle())) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError(title);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void book(File folder, String title) throws Exception {
		// Makes B/DATA, then a CATALOGS line naming subfolder B with the title (Second gives "B
		// Second"), then a HONMON with one plain-text entry.
		new File(folder, "B/DATA").mkdirs();
		Files.write(new File(folder, "CATALOGS").toPath(), ("B " + title + "\n").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, "B/DATA/HONMON").toPath(), "@entry sake\nrice wine\n".getBytes(StandardCharsets.UTF_8));
	}

	/** Summaries show the values; a pane mode change restarts the app through SplashActivity. */
	@Test
	public void summariesAndPaneModeChangeRestarts() throws Exception {
		Settings settings = openSettings();
		// The summaries show the values in force: White theme, 1000 maximum hits, version 1.0 and
		// two panes.
		assertEquals("White", settings.findPreference("Theme").getSummary());
		assertEquals("1000", settings.findPreference("MaxHit").getSummary());
		assertEquals("1.0", settings.findPreference("about").getSummary());
		assertEquals("Two panes", settings.findPreference("PaneMode").getSummary());

		tap(settings, "Pane mode");
		// Item 0 of the pane-mode list is single pane.
		shadowOf(dialog()).clickOnItem(0);
		idle();
		assertEquals("Single pane", settings.findPreference("PaneMode").getSummary());
		settings.finish();
		// Settings returns RESULT_CANCELED, yet the main screen still acts on the pane change: it
		// finishes and restarts through SplashActivity, and the new screen has no details pane.
		shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(main.isFinishing());
		assertTrue(next() instanceof SplashActivity);
		EBPocket restarted = (EBPocket) next();
		assertNull(restarted.findViewById(R.id.details));
		assertFalse(EBPocket.mDualPane);
	}

	/** The dictionary folder chosen in the file list, a second folder typed, then a reload. */
	@Test
	public void chooseFoldersAndReload() throws Exception {
		Settings settings = openSettings();
		book(new File(storage(), "Second"), "Second");
		book(new File(storage(), "Third"), "Third");

		tap(settings, "Dictionary folder");
		ListView files = (ListView) dialog().findViewById(R.id.filerList);
		// Row 0 is .., the parent folder. In the listing that follows, row 2 is Second/, and that
		// row is picked.
		files.performItemClick(null, 0, 0); // ..
		assertEquals("Second/", files.getAdapter().getItem(2));
		files.performItemClick(null, 2, 2);
		// Two positive presses confirm the folder choice and the dialog that follows it.
		ok();
		ok();
		assertEquals(storage() + "/Second", Settings.getDictPath(app));

		tap(settings, "Second dictionary folder");
		((EditTextPreference) settings.findPreference("DictPath2")).getEditText().setText(storage() + "/Third");
		ok();
		// Gives the storage path StatFs figures (1000 blocks, 500 free and 500 available) before
		// the reload, so space queries on it have values.
		ShadowStatFs.registerStats(storage(), 1000, 500, 500); // the device's storage
		tap(settings, "Reload dictionaries");
		ok();

		Dictionary dictionary = Dictionary.getInstance();
		// After the reload both folders are loaded in order: the first folder's book, then the
		// second's.
		assertEquals(2, dictionary.getDictionaryCount());
		assertEquals("Second", dictionary.getDictionaryName(0));
		assertEquals("Third", dictionary.getDictionaryName(1));
	}

	/** Clearing history also clears the saved suggestions; clearing bookmarks also clears recent. */
	@Test
	public void clearHistoryAndBookmarks() throws Exception {
		main = startApp();
		search(main, "taberu");
		tapRow(main, 1);
		// The neutral button of the bookmark dialog saves the bookmark. The earlier search and
		// open add one recent item, and one saved suggestion appears once a worker writes it,
		// hence the wait.
		main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_bookmark));
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		Uri saved = Uri.parse("content://info.lantador.ebpocket.SuggestionsProvider/suggestions");
		waitWhile(500, () -> suggestions(saved) == 0);
		assertEquals(1, suggestions(saved));
		assertEquals(1, UserBookmark.getInstance().mList.size());
		assertEquals(1, Recent.getInstance().mList.size());

		Settings settings = openSettings();
		tap(settings, "Clear search history");
		ok();
		assertTrue(History.getInstance().mList.isEmpty());
		assertEquals(0, suggestions(saved));
		tap(settings, "Clear bookmarks");
		ok();
		assertTrue(UserBookmark.getInstance().mList.isEmpty());
		assertTrue(Recent.getInstance().mList.isEmpty());
	}

	private int suggestions(Uri uri) {
		// try-with-resources closes the cursor once it has been counted.
		try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	/** Settings and group files saved to external storage, changed, then loaded back. */
	@Test
	public void saveChangeAndLoadBack() throws Exception {
		main = startApp();
		NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
		// The header button is pressed first, then menu item 1; after that, group file
		// EBPOCKET#2.GRP exists to be exported.
		nav.getHeaderView(0).findViewById(R.id.nav_header_button).performClick();
		nav.getMenu().performIdentifierAction(nav.getMenu().getItem(1).getItemId(), 0); // group 2, saved
		Settings settings = openSettings();
		tap(settings, "Export settings");
		ok();
		File exported = app.getExternalFilesDir(null);
		assertTrue(new File(exported, "Preferences.txt").exists());
		assertTrue(new File(exported, "EBPOCKET#2.GRP").exists());

		tap(settings, "Text size");
		shadowOf(dialog()).clickOnItem(0);
		idle();
		// Item 0 of the text-size list is not 16, the size held in the export.
		assertFalse(Settings.getFontSize(app) == 16);
		// The group file in internal storage is deleted, so that the import has to restore it.
		File group = new File(app.getFilesDir(), "EBPOCKET#2.GRP");
		assertTrue(group.delete());

		tap(settings, "Import settings");
		ok();
		assertEquals(16, Settings.getFontSize(app));
		assertTrue(group.exists());
	}

	/** The About dialog shows the version name; the drawer's manual item asks for a browser. */
	@Test
	public void aboutShowsVersionAndManualOpensBrowser() throws Exception {
		Settings settings = openSettings();
		tap(settings, "About");
		// The version text is "Version " followed by the app's version name.
		assertEquals("Version 1.0", ((TextView) dialog().findViewById(R.id.about_version)).getText().toString());

		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_about, 0);
		// The manual item starts a view intent with an http URI, leaving the page to a browser.
		Intent manual = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, manual.getAction());
		assertEquals("http", manual.getData().getScheme());
	}
}
