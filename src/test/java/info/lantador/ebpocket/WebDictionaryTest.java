/*
 * Edits a web dictionary, puts it in use and then opens it from a search. The list screen is
 * reached through the drawer's web menu item, and row 3 is edited through its context menu. The
 * edited entry is then checked and confirmed with OK, a search is run on the main screen, and the
 * last hit should load the edited URL.
 */
package info.lantador.ebpocket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebDictionaryTest extends AppTestBase {
	/** An entry edited and put in use is listed after the hits and opens as pre + query + post. */
	@Test
	public void editedEntryInUseOpensAfterHits() throws Exception {
		EBPocket main = startApp();
		loadWebDictionaries();
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_web, 0);
		WebDictionaryList screen = (WebDictionaryList) next();
		ListView list = screen.getListView();

		list.showContextMenuForChild(list.getChildAt(3));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Edit
		// Robolectric only records the start request, so the edit screen is started by hand from
		// that intent. Its result intent is then fed back to the list with receiveResult, and the
		// list row should show the new title.
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		WebDictionaryInfo info = start(WebDictionaryInfo.class, asked);
		assertEquals("Weblio", ((EditText) info.findViewById(R.id.web_title)).getText().toString());
		((EditText) info.findViewById(R.id.web_title)).setText("Local");
		((EditText) info.findViewById(R.id.web_URL)).setText("http://127.0.0.1/find?q=");
		((EditText) info.findViewById(R.id.web_post)).setText("&lang=ja");
		info.findViewById(R.id.okButton).performClick();
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, shadowOf(info).getResultIntent());
		// Row 3 keeps its place after editing, so the same position is then toggled into use.
		assertEquals("Local", list.getAdapter().getItem(3));
		list.performItemClick(list, 3, 3);
		screen.findViewById(R.id.okButton).performClick();

		search(main, "taberu");
		ListView rows = (ListView) main.findViewById(android.R.id.list);
		// The edited entry is expected to be the last row, with a row named "Web Dictionary" two
		// places above it.
		int last = rows.getCount() - 1;
		Dictionary.Word web = (Dictionary.Word) rows.getAdapter().getItem(last);
		assertEquals("Local", web.dictionaryName);
		assertEquals("Web Dictionary", ((Dictionary.Word) rows.getAdapter().getItem(last - 2)).dictionaryName);
		tapRow(main, last);
		WebView page = page(main);
		assertEquals("http://127.0.0.1/find?q=taberu&lang=ja", shadowOf(page).getLastLoadedUrl());
	}
}
