package info.lantador.ebpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, search, search methods, opening a hit, search-all, copyright, dictionary info. */
public class StartAndSearchTest extends AppTestBase {
	@Test
	public void firstStartCopiesAndLoadsSampleBook() throws Exception {
		EBPocket main = startApp();
		File book = new File(Settings.getDictPath(app), "EDICT2");
		assertTrue(new File(book, "CATALOGS").isFile());
		long joined = 0; // the assets epwing/x* joined
		// Adds up the sizes of the assets under epwing whose names start with x. The copied
		// HONMON.ebz must be exactly that long, so every part was joined in full.
		for (String x : app.getAssets().list("epwing")) {
			joined += x.startsWith("x") ? app.getAssets().open("epwing/" + x).available() : 0;
		}
		assertEquals(joined, new File(book, "EDICT2/DATA/HONMON.ebz").length());
		assertEquals("EDICT2", Dictionary.getInstance().getDictionaryName(0));
		assertEquals("EDICT2", title(main));
		WebView greeting = (WebView) main.findViewById(R.id.greeting);
		assertEquals(View.VISIBLE, greeting.getVisibility());
		assertTrue(shadowOf(greeting).getLastLoadDataWithBaseURL().data.contains("<b>EBPocket</b>"));
		assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().size() > 0);

		File notAFolder = new File(storage(), "books.txt");
		assertTrue(notAFolder.createNewFile());
		// The target is a plain file, so no book folder can be made beneath it; the failure comes
		// back as a toast that names CATALOGS.
		new CopyDictionaryTask2(main).execute(notAFolder.getPath()); // a copy that cannot be written
		waitWhile(100, () -> ShadowToast.getLatestToast() == null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("CATALOGS"));
	}

	@Test
	public void searchListsHitsUnderHeaderAndOpensOne() throws Exception {
		EBPocket main = startApp();
		search(main, "ta");
		// The prefix ta matches two entries. Row 0 is a disabled header named EDICT2(2), and the
		// hits start at row 1.
		assertEquals("EDICT2 (2)", title(main));
		ListAdapter rows = ((ListView) main.findViewById(android.R.id.list)).getAdapter();
		assertEquals("EDICT2(2)", ((Dictionary.Word) rows.getItem(0)).dictionaryName);
		assertFalse(rows.isEnabled(0));
		tapRow(main, 2);
		assertTrue(pageHtml(main, R.id.details).contains("(n) food; something to eat"));
		assertEquals("食べ物【たべもの】", Recent.getInstance().mList.get(0).word);

		// An empty query empties the list, and the title drops its count.
		search(main, "");
		assertEquals(0, rows.getCount());
		assertEquals("EDICT2", title(main));
	}

	@Test
	public void searchMethodFromMenuChangesHits() throws Exception {
		EBPocket main = startApp();
		int[] methods = {R.id.menu_method_bwd, R.id.menu_method_fwd, R.id.menu_method_comp, R.id.menu_method_kwd};
		// The arrays are paired by index: backward n gives 1 hit, forward n gives 3, the third
		// method lists nothing for n (a bare title), and keyword food gives 3.
		String[] words = {"n", "n", "n", "food"};
		String[] titles = {"EDICT2 (1)", "EDICT2 (3)", "EDICT2", "EDICT2 (3)"};
		for (int i = 0; i < methods.length; i++) {
			choose(main, methods[i]);
			search(main, words[i]);
			assertEquals(words[i], titles[i], title(main));
		}
		assertTrue(menuItem(main, R.id.menu_method_kwd).isChecked());
	}

	@Test
	public void nextPageAndJumpLinkInDefinition() throws Exception {
		EBPocket main = startApp();
		search(main, "taberu");
		Dictionary.Word taberu = Recent.getInstance().mList.get(0);
		// Links read jumpPage('page:offset'); the first two on taberu's page point at 飲む and 食べ物.
		Matcher link = Pattern.compile("jumpPage\\('(\\w+:\\w+)'\\)").matcher(pageHtml(main, R.id.details));
		link.find(); // 飲む, the next entry
		String nomu = link.group(1);
		link.find(); // 食べ物
		String tabemono = link.group(1);

		// nextPage moves to the entry after taberu, and bookmarking it gives the same address as
		// its link. prevPage returns to taberu's own address.
		bridge(main, "nextPage");
		assertTrue(pageHtml(main, R.id.details).contains("to drink; to swallow"));
		assertEquals(nomu, bookmark(main));
		bridge(main, "prevPage");
		// Page as 8 uppercase hex digits, then the offset as 4: page 0x1A with offset 0x2C gives
		// 0000001A:002C.
		assertEquals(String.format("%08X:%04X", taberu.page, taberu.offs), bookmark(main));

		bridge(main, "jumpPage", tabemono);
		assertTrue(pageHtml(main, R.id.details).contains("(n) food; something to eat"));
		assertEquals("食べ物【たべもの】", Recent.getInstance().mList.get(0).word);
	}

	@Test
	public void searchAllDictionariesThenPickOne() throws Exception {
		File second = new File(storage(), "Second");
		new File(second, "SMALL/DATA").mkdirs();
		// The second folder holds a plain-text book, SMALL, titled Small book, with one entry for
		// taberu. DictPath2 points the app at it before the start, and loading is awaited.
		Files.write(new File(second, "CATALOGS").toPath(), "SMALL Small book\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(second, "SMALL/DATA/HONMON").toPath(),
				"@entry 食べる\n@word taberu\nto eat (small)\n".getBytes(StandardCharsets.UTF_8));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DictPath2", second.getPath()).commit();
		EBPocket main = startApp();
		waitWhile(500, () -> Dictionary.getInstance().getDictionaryCount() < 2);

		pickDictionary(main, 0);
		search(main, "taberu");
		// Row 0 of the dictionary list searches every book of group 1, so the title counts 2 hits
		// across both books. Row 2 is the small book's header, after EDICT2's header and its hit.
		assertEquals(main.getString(R.string.pref_searchAllDict) + "Group#1 (2)", title(main));
		ListAdapter rows = ((ListView) main.findViewById(android.R.id.list)).getAdapter();
		assertEquals("Small book(1)", ((Dictionary.Word) rows.getItem(2)).dictionaryName);

		// Row 2 picks the small book alone. Its menu then disables keyword search and enables
		// backward search.
		pickDictionary(main, 2);
		search(main, "taberu");
		assertEquals("Small book (1)", title(main));
		assertTrue(pageHtml(main, R.id.details).contains("to eat (small)"));
		assertFalse(menuItem(main, R.id.menu_method_kwd).isEnabled()); // the small book has no keywords
		assertTrue(menuItem(main, R.id.menu_method_bwd).isEnabled());
	}

	@Test
	public void copyrightFromDrawerAndDictionaryList() throws Exception {
		EBPocket main = startApp();
		NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
		main.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_copyright));
		View shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.help);
		assertTrue(shadowOf((WebView) shown).getLastLoadDataWithBaseURL().data.contains("EDICT2 (sample)"));

		main.onOptionsItemSelected(menuItem(main, R.id.menu_open));
		contextMenu((ListActivity) next(), 1, R.string.ctxt_copyright);
		shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(shadowOf((WebView) shown).getLastLoadDataWithBaseURL().data.contains("EDICT2 (sample)"));
	}

	@Test
	public void dictionaryInfoSavesProfileAndGaijiMapApplies() throws Exception {
		EBPocket main = startApp();
		search(main, "toukyou");
		// Before any map is set, the toukyou entry shows its external characters as gaiji markup.
		// After the map is applied below, the page holds Tōkyō.
		assertTrue(pageHtml(main, R.id.details).contains("class=\"gaiji\""));
		main.onOptionsItemSelected(menuItem(main, R.id.menu_open));
		contextMenu((ListActivity) next(), 1, R.string.ctxt_editinfo);
		DictionaryInfo info = (DictionaryInfo) next();
		info.findViewById(R.id.gaijiSelectButton).performClick();
		// Item 0 of the map list is gaiji_unicode.map. The stop code and count fields are saved as
		// STOP and STOPCOUNT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((EditText) info.findViewById(R.id.stopcode)).setText("0x1F41");
		((EditText) info.findViewById(R.id.stopcount)).setText("2");
		info.findViewById(R.id.okButton).performClick();
		assertTrue(info.isFinishing());

		// profile.ini is decoded as MS932. Its section starts with the book's name and its DICT
		// line.
		String ini = new String(Files.readAllBytes(new File(app.getFilesDir(), "profile.ini").toPath()), "MS932");
		assertTrue(ini, ini.startsWith("[EDICT2]\nDICT=EDICT2\n") && ini.contains("GAIJIMAP=gaiji_unicode.map\n")
				&& ini.contains("STOP=0x1F41\n") && ini.contains("STOPCOUNT=2\n"));
		search(main, "toukyou");
		assertTrue(pageHtml(main, R.id.details).contains("Tōkyō"));
		// Reopening with the same intent reads the saved map name back into the form.
		info = start(DictionaryInfo.class, info.getIntent());
		assertEquals("gaiji_unicode.map", ((EditText) info.findViewById(R.id.gaiji_mapname)).getText().toString());
	}

	private static String title(EBPocket main) {
		return main.getTitle().toString();
	}

	/** Opens DictionaryList from the options menu, taps a row and hands its result back. */
	private void pickDictionary(EBPocket main, int row) {
		main.onOptionsItemSelected(menuItem(main, R.id.menu_open));
		// peek keeps the start queued so next() can build the list. The list's result is then
		// delivered to main by hand, against the original request.
		ShadowActivity.IntentForResult asked = shadowOf(main).peekNextStartedActivityForResult();
		ListActivity list = (ListActivity) next();
		list.getListView().performItemClick(list.getListView(), row, row);
		shadowOf(main).receiveResult(asked.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		idle();
	}

	/** Bookmarks the details page from the options menu; gives the bookmark's address as links write it. */
	private static String bookmark(EBPocket main) {
		main.onOptionsItemSelected(menuItem(main, R.id.menu_bookmark));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// The entry at index 0 of the bookmark list is taken as the one just saved.
		Dictionary.Word mark = UserBookmark.getInstance().mList.get(0);
		return String.format("%08X:%04X", mark.page, mark.offs);
	}

}
