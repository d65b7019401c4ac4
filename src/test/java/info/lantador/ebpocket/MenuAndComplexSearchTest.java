/*
 * Covers the sample book's menu search, its graphic menu page and the complex-search form, whose
 * result is handed back to the main screen by hand. words reads the hit list as shown and keeps
 * only the rows it counts as entries. The form is driven by child positions inside its first tab,
 * so the indices used here depend on that layout.
 */
package info.lantador.ebpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Menu search, graphic menu and complex search of the sample book. */
public class MenuAndComplexSearchTest extends AppTestBase {
	/**
	 * Rows with a negative item number, or with a dictionary number of 1000 or more, are skipped;
	 * the rest are returned in list order.
	 */
	static List<String> words(EBPocket a) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Dictionary.Word w = (Dictionary.Word) list.getAdapter().getItem(i);
			if (w.itemNumber >= 0 && w.dictionaryNumber < 1000) out.add(w.word);
		}
		return out;
	}

	@Test
	public void menuListsItemsAndOpensOne_graphicMenuShows() throws Exception {
		EBPocket a = startApp();
		choose(a, R.id.menu_method_menu);
		List<String> items = words(a);
		// There are twelve menu items. Index 8 of the filtered list is row 9 of the view, because
		// one row that words skips comes first.
		assertEquals(12, items.size());
		assertEquals("犬 (picture, sound, movie)", items.get(8));
		tapRow(a, 9);
		assertTrue(pageHtml(a, R.id.details).contains("(n) dog"));

		choose(a, R.id.menu_method_graph_menu);
		String page = pageHtml(a, R.id.details);
		// The graphic menu is a page that shows menu.png and holds jumpPage links.
		assertTrue(page, page.contains("menu.png") && page.contains("window.android.jumpPage("));
	}

	@Test
	public void complexSearchWithPickedCandidateListsHits_emptyFormDoesNot() throws Exception {
		EBPocket a = startApp();
		choose(a, R.id.menu_method_multi);
		// The main screen records a start of the form; the form is built from that same intent.
		Intent request = shadowOf(app).getNextStartedActivity();
		ComplexSearch form = start(ComplexSearch.class, request);
		ViewGroup tab = (ViewGroup) form.findViewById(R.id.content1);
		ViewGroup pos = (ViewGroup) tab.getChildAt(1);

		tab.getChildAt(3).performClick(); // search with nothing filled in
		assertFalse(form.isFinishing());

		pos.getChildAt(1).performClick(); // ">>": noun, adjective, verb >
		// Item 2 of the part-of-speech list opens a sub-list, and that list's item 2 fills the
		// field with godan verb.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // sub-list: godan verb
		idle();
		assertEquals("godan verb", ((EditText) pos.getChildAt(0)).getText().toString());
		tab.getChildAt(3).performClick();
		assertTrue(form.isFinishing());

		// The form's result code and intent are delivered to the main screen by hand, against the
		// original request. The search gives three hits, among them 飲む and 走る, and the details
		// pane shows the first.
		shadowOf((Activity) a).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		idle();
		List<String> hits = words(a);
		assertEquals(3, hits.size());
		assertTrue(hits.toString(), hits.contains("飲む【のむ】") && hits.contains("走る【はしる】"));
		assertTrue(pageHtml(a, R.id.details).contains("to drink"));
	}
}
