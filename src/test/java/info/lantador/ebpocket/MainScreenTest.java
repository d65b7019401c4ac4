/*
 * Exercises the main EBPocket screen: incremental, full-text and menu-chosen search methods, the
 * draggable border between list and details, keyboard movement through the hits, the back key and
 * voice input. Keys go through press, which sends a down and an up event and then idles so posted
 * work runs. Typing goes through type, which sets the box text without submitting. Results are
 * read back from the window title, the History singleton, the details page and the activities the
 * screen starts.
 */
package info.lantador.ebpocket;

import static info.lantador.ebpocket.WordPageTest.later;
import static info.lantador.ebpocket.WordPageTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's search modes, dual pane, back key and voice input. */
public class MainScreenTest extends AppTestBase {
	/**
	 * Sends both halves of a key press, so a handler tied to either the down or the up event sees
	 * it. The idle lets the resulting work finish before the caller checks.
	 */
	private static void press(Activity a, int key) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		idle();
	}

	/**
	 * Passing false sets the query without submitting it, so only incremental search reacts and no
	 * history entry is written.
	 */
	private static void type(EBPocket main, String text) {
		((SearchView) main.findViewById(R.id.search)).setQuery(text, false);
		idle();
	}

	@Test
	public void incrementalWhileTypingAndFullTextWithCancel() throws Exception {
		// Incremental search must be on before the app starts, so that typing alone triggers a
		// search.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IncrementalSearch", true).commit();
		EBPocket main = startApp();
		type(main, "tabe");
		assertEquals("EDICT2 (2)", main.getTitle().toString());
		assertTrue(History.getInstance().mList.isEmpty()); // keystrokes are no history
		// Row 0 is the book's header, so row 2 is the second hit.
		tapRow(main, 2);
		assertEquals("tabe", History.getInstance().mList.get(0)); // opening a hit is

		choose(main, R.id.menu_method_full);
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "drink")); // no idle yet
		// The app has not idled, so the full-text search is still running and its progress dialog
		// is the latest dialog, still showing; its positive button cancels.
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Button cancel = progress.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Cancel", cancel.getText().toString());
		cancel.performClick();
		idle();
		assertFalse(progress.isShowing());
		waitWhile(100, () -> !main.getTitle().toString().endsWith("(1)")); // the worker still hands over what it found
		assertEquals("EDICT2 (1)", main.getTitle().toString());

		// started by shared text in onCreate, before the menu has made the search box
		EBPocket shared = start(EBPocket.class,
				new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "drink"));
		// Full-text mode also holds for this second screen. Its title only reaches one hit for
		// drink once the worker delivers, so the title is polled with waitWhile.
		waitWhile(100, () -> !shared.getTitle().toString().endsWith("(1)"));
		assertEquals("EDICT2 (1)", shared.getTitle().toString());

		choose(main, R.id.menu_method_inc); // incremental again, by the menu
		type(main, "tabe");
		assertEquals("EDICT2 (2)", main.getTitle().toString());
	}

	@Test
	public void draggingTheBorderResizesTheListAndStoresTheRatio() throws Exception {
		EBPocket main = startApp();
		View border = main.findViewById(R.id.h_border), list = main.findViewById(R.id.LinearLayoutListPane);
		// The list pane starts at 23 percent of the display height: for a display 1000 pixels
		// high, 1000 * 23 / 100 = 230.
		int height = list.getHeight(), display = main.getWindowManager().getDefaultDisplay().getHeight();
		assertEquals(display * 23 / 100, height);
		// The border goes down at y 200 and moves to y 260, a 60-pixel drag downwards. The x
		// values change too, but only the vertical distance shows in the new height.
		touch(border, MotionEvent.ACTION_DOWN, 0, 200);
		touch(border, MotionEvent.ACTION_MOVE, 50, 260);
		later(50);
		touch(border, MotionEvent.ACTION_UP, 100, 260);
		assertEquals(height + 60, list.getHeight());
		// The ratio is stored as a whole percent, rounded down: with a display of 1000 and a
		// height of 230, (230 + 60) * 100 / 1000 = 29.
		assertEquals((height + 60) * 100 / display, Settings.getVSplitRatio(app));
	}

	@Test
	public void arrowKeysPreviewAndEnterOpensTheWord() throws Exception {
		EBPocket main = startApp();
		search(main, "tabe");
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// The list takes focus so the arrow keys move its selection. Two presses move from the
		// header at 0 to position 2, and selecting alone previews that hit in the details pane.
		list.requestFocus();
		press(main, KeyEvent.KEYCODE_DPAD_DOWN);
		press(main, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(2, list.getSelectedItemPosition());
		assertTrue(pageHtml(main, R.id.details).contains("(n) food; something to eat"));
		// Enter on the selected row opens it in its own WordActivity.
		press(main, KeyEvent.KEYCODE_ENTER);
		WordActivity word = (WordActivity) next();
		assertTrue(pageHtml(word, R.id.item_detail_container).contains("(n) food; something to eat"));
	}

	@Test
	public void backClearsTheQueryThenLeaves() throws Exception {
		EBPocket main = startApp();
		search(main, "nomu");
		SearchView box = (SearchView) main.findViewById(R.id.search);
		// The first back press only empties the non-empty query. The second, with nothing left to
		// clear, finishes the screen.
		press(main, KeyEvent.KEYCODE_BACK);
		assertEquals("", box.getQuery().toString());
		assertFalse(main.isFinishing());
		press(main, KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());
	}

	@Test
	public void voiceInputFromSearchBoxFillsTheQuery() throws Exception {
		EBPocket main = startApp();
		SearchView box = (SearchView) main.findViewById(R.id.search);
		// A long click on the search box brings up a list dialog; its first item starts speech
		// recognition for a result.
		box.performLongClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Voice input"
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("neko", "nekko")));
		// Two candidates come back, so the app asks which one was meant; picking item 0 puts neko
		// into the box.
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, heard);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Did you mean"
		assertEquals("neko", box.getQuery().toString());
	}
}
