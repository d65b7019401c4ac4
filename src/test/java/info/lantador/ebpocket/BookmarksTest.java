/*
 * Drives the history, recent and bookmarks lists end to end through the main screen. Words are
 * searched and opened, a bookmark is added from the toolbar, and each list screen is opened from
 * the drawer. Results of the list screens are passed back to the main screen by hand with
 * receiveResult, as the system would, and then the details page's HTML is checked. Seed lines are
 * written before startApp in an older seven-field form, so these tests also check that such lines
 * still list and share.
 */
package info.lantador.ebpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class BookmarksTest extends AppTestBase {
	/** Opens a drawer item of the main screen and starts the screen it asks for. */
	private BookmarkActivity openList(EBPocket main, int drawerItem) {
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
		// next() starts whatever screen the drawer item asked for; the cast fails if that was not
		// a BookmarkActivity.
		return (BookmarkActivity) next();
	}

	private static ListView list(BookmarkActivity screen, int content) {
		// Each tab's list is the first child of its content container: content1 for history,
		// content2 for recent, content3 for bookmarks.
		return (ListView) ((ViewGroup) screen.findViewById(content)).getChildAt(0);
	}

	private static void yes() {
		// Confirmation dialogs in these lists are answered with the neutral button, not the
		// positive one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
	}

	/** A line of the older seven-field form, which carries no catalog digest. */
	private void oldLine(String file, String word) throws Exception {
		// Written into the files folder before startApp loads it: the word, an empty field, the
		// book name EDICT2 and four numbers, seven tab-separated fields in all.
		Files.write(new File(app.getFilesDir(), file).toPath(), (word + "\t\tEDICT2\t0\t0\t1\t0\n").getBytes("UTF-8"));
	}

	/** A bookmark added from the word page opens from the Bookmarks tab; history searches again. */
	@Test
	public void addBookmarkAndOpenEntries() throws Exception {
		oldLine(EBPocket.BOOKMARK_FILE, "inu");
		EBPocket main = startApp();
		search(main, "taberu");
		tapRow(main, 1);
		// Calls onOptionsItemSelected directly with the toolbar's bookmark item; yes() then
		// confirms the dialog it opens.
		main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_bookmark));
		yes();
		search(main, "mizu");
		tapRow(main, 1);

		BookmarkActivity history = openList(main, R.id.menu_history);
		// The request is kept so that this screen's result, and later the bookmarks screen's, can
		// be delivered against it.
		Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
		ListView rows = list(history, R.id.content1);
		assertEquals("taberu", rows.getAdapter().getItem(1));
		rows.performItemClick(rows, 1, 1);
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, shadowOf(history).getResultIntent());
		idle();
		assertTrue(pageHtml(main, R.id.details).contains("to eat"));

		search(main, "mizu");
		tapRow(main, 1);
		BookmarkActivity bookmarks = openList(main, R.id.menu_bookmarks);
		rows = list(bookmarks, R.id.content3);
		// Two bookmarks: the one added for taberu at row 0 and the seeded old line at row 1.
		assertEquals(2, rows.getCount());
		rows.performItemClick(rows, 1, 1); // the old line's book is not known: nothing opens
		// The screen stays open, so the tap set no result.
		assertFalse(bookmarks.isFinishing());
		rows.performItemClick(rows, 0, 0);
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, shadowOf(bookmarks).getResultIntent());
		idle();
		assertTrue(pageHtml(main, R.id.details).contains("to eat"));
	}

	/** In the Recent tab one entry is deleted, the tab shared as text, then cleared. */
	@Test
	public void deleteShareAndClearRecent() throws Exception {
		oldLine(EBPocket.RECENT_FILE, "US&#36;1");
		EBPocket main = startApp();
		search(main, "taberu");
		tapRow(main, 1);
		search(main, "mizu");
		tapRow(main, 1);
		BookmarkActivity recent = openList(main, R.id.menu_recent);
		ListView rows = list(recent, R.id.content2);
		// The seeded line plus taberu and mizu.
		assertEquals(3, rows.getCount());

		rows.showContextMenuForChild(rows.getChildAt(0));
		// Long-pressing row 0 brings up a confirm dialog; answering yes deletes that entry,
		// leaving two.
		yes();
		assertEquals(2, Recent.getInstance().mList.size());

		// RoboMenu collects the items that onCreateOptionsMenu adds; item 1 shares the list and
		// item 0 clears it.
		RoboMenu menu = new RoboMenu(recent);
		recent.onCreateOptionsMenu(menu);
		recent.onOptionsItemSelected(menu.getItem(1));
		Intent chooser = shadowOf(recent).getNextStartedActivity();
		// Sharing goes through a chooser, so the text sits in the wrapped intent's EXTRA_TEXT,
		// with one word and its book name per line.
		String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("食べる【たべる】\tEDICT2\n"));
		// The seeded word's character entity must appear as US$1 in the shared text.
		assertTrue(text, text.endsWith("US$1\tEDICT2\n"));

		recent.onOptionsItemSelected(menu.getItem(0));
		yes();
		// The rows variable still holds the list, and after the clear is confirmed its adapter is
		// empty.
		assertEquals(0, rows.getAdapter().getCount());
	}
}
