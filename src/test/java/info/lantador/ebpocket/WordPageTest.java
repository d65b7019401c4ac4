/*
 * Covers the word page in the main screen and in WordActivity: the single-pane preference, show
 * all items, pulling down for the previous page, tap to search, double tap to full screen, and
 * share, find and read aloud. Gestures are built from synthetic touch events, and the main
 * looper's clock is advanced for handling that runs after a delay. Where the page answers through
 * a script, the test checks the loaded URL or the evaluated JavaScript. It then calls bridge to
 * play the script's call back into the app.
 */
package info.lantador.ebpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The word page, its variants, and its actions. */
public class WordPageTest extends AppTestBase {
	/**
	 * Builds an event with down time 0, the given event time, x at 10 and the given y, with no
	 * meta state. It dispatches the event straight to the view, so callers choose the times to
	 * give gestures their gaps.
	 */
	static void touch(View v, int action, long time, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 10, y, 0));
	}

	/**
	 * Moves the main looper's clock forward by ms, so messages posted with delays up to that time
	 * are run.
	 */
	static void later(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void singlePaneOpensWordActivity() throws Exception {
		// With PaneMode set to "0" there is no details view, and a tapped row starts WordActivity
		// instead.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PaneMode", "0").commit();
		EBPocket main = startApp();
		search(main, "nomu");
		assertNull(main.findViewById(R.id.details));
		tapRow(main, 1);
		WordActivity word = (WordActivity) next();
		assertTrue(pageHtml(word, R.id.item_detail_container).contains("(v5m,vt) to drink; to swallow"));
		// The title joins the entry's heading and its dictionary name with " : ".
		assertEquals("飲む【のむ】 : EDICT2", word.getTitle().toString());
	}

	@Test
	public void showAllItemsJoinsEveryHit() throws Exception {
		EBPocket main = startApp();
		search(main, "tabe");
		choose(main, R.id.menu_showALlItems);
		String html = pageHtml(main, R.id.details);
		assertTrue(html, html.contains("(v1,vt) to eat") && html.contains("(n) food; something to eat"));
		// Choosing the menu item also stores the mode, which is read back here through Settings.
		assertTrue(Settings.getShowAllItems(app));
	}

	@Test
	public void pullingDownPastTheTopShowsPreviousPage() throws Exception {
		EBPocket main = startApp();
		search(main, "nomu");
		CustomWebView page = page(main);
		touch(page, MotionEvent.ACTION_DOWN, 0, 100);
		// A vertical overscroll of -60 given as a touch event matches the 60-pixel drag from y 100
		// to 160 that follows.
		page.overScrollBy(0, -60, 0, 0, 0, 0, 0, 0, true); // the engine's scroll while the finger pulls
		touch(page, MotionEvent.ACTION_MOVE, 50, 160);
		touch(page, MotionEvent.ACTION_UP, 100, 160);
		later(200);
		// The gesture does not change the page itself: it loads a javascript: URL. Calling bridge
		// with prevPage then plays that script's call, and the earlier "to eat" entry shows.
		assertEquals("javascript:window.android.prevPage()", shadowOf(page).getLastLoadedUrl());
		bridge(main, "prevPage");
		assertTrue(pageHtml(main, R.id.details).contains("(v1,vt) to eat"));
	}

	@Test
	public void tappedSelectionIsSearched() throws Exception {
		EBPocket main = startApp();
		search(main, "taberu");
		CustomWebView page = page(main);
		touch(page, MotionEvent.ACTION_DOWN, 0, 100);
		touch(page, MotionEvent.ACTION_UP, 50, 100);
		// Down and up 50 ms apart at one point make a single tap. The test waits 400 ms before it
		// expects the selection script.
		later(400);
		assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("window.android.searchSelectedText(txt)"));
		bridge(main, "searchSelectedText", "nomu"); // the script hands over the selection
		// The selected text starts an activity through the app. That intent is handed back to the
		// running main screen as a new intent, and idle lets the search finish.
		controller.newIntent(shadowOf(app).getNextStartedActivity());
		idle();
		assertEquals("EDICT2 (1)", main.getTitle().toString());
		assertTrue(pageHtml(main, R.id.details).contains("to drink; to swallow"));
	}

	@Test
	public void doubleTapOpensPageFullScreen() throws Exception {
		EBPocket main = startApp();
		search(main, "taberu");
		CustomWebView page = page(main);
		touch(page, MotionEvent.ACTION_DOWN, 0, 100);
		touch(page, MotionEvent.ACTION_UP, 50, 100);
		// The second tap begins 100 ms after the first one ends. No clock advance is needed before
		// next() finds WordActivity.
		touch(page, MotionEvent.ACTION_DOWN, 150, 100);
		touch(page, MotionEvent.ACTION_UP, 200, 100);
		WordActivity full = (WordActivity) next();
		assertTrue(pageHtml(full, R.id.item_detail_container).contains("(v1,vt) to eat"));
	}

	@Test
	public void shareFindInPageAndReadAloud() throws Exception {
		EBPocket main = startApp();
		search(main, "nomu");
		choose(main, R.id.menu_share);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The shared text holds the definition and ends with the dictionary name in brackets
		// followed by a newline.
		assertTrue(text, text.contains("(v5m,vt) to drink; to swallow") && text.endsWith("[EDICT2]\n"));

		choose(main, R.id.menu_search);
		AlertDialog find = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(find).getView()).setText("drink");
		find.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Pressing the positive button runs the find for "drink", and the test checks only that
		// the dialog closes.
		assertFalse(find.isShowing());

		choose(main, R.id.menu_tts);
		CustomWebView page = page(main);
		assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("window.android.speechText(txt)"));
		bridge(main, "speechText", ""); // nothing selected: the whole page is read
		// The speech engine is the static EBPocket.tts, so the spoken text is read from it and not
		// from the activity.
		String spoken = shadowOf(EBPocket.tts).getLastSpokenText();
		assertTrue(spoken, spoken.contains("to drink; to swallow") && !spoken.contains("Next page"));
	}
}
