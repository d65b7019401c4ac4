/*
 * Adds books through the group editor the way a user does: options menu, dictionary list, edit
 * button, add button, file list. Each started activity is built by hand and each result is passed
 * back with receiveResult. After Complete, the new book is picked in the dictionary list and
 * searched, and the word page's HTML is checked for converted markup and for handlers that call
 * the page bridge. The request intents are kept in fields because the later results must be
 * delivered against them, so openEditor has to run before searchNewBook.
 */
package info.lantador.ebpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A .dsl added in the group editor is indexed into an .ebd book; .ebd links; an .ifo book. */
public class DslTest extends AppTestBase {
	/**
	 * The intents that started DictionaryList and GroupEditor; searchNewBook delivers each
	 * screen's result against its own intent.
	 */
	private Intent listRequest, editRequest;
	private DictionaryList dictList;

	/** Main screen → options menu "open" → DictionaryList → edit button → GroupEditor. */
	private GroupEditor openEditor(EBPocket a) {
		choose(a, R.id.menu_open);
		listRequest = shadowOf(app).getNextStartedActivity();
		dictList = start(DictionaryList.class, listRequest);
		dictList.findViewById(R.id.editButton).performClick();
		editRequest = shadowOf(app).getNextStartedActivity();
		return start(GroupEditor.class, editRequest);
	}

	/** The add button, and the file list returning the picked file; waits for the toast. */
	private void add(GroupEditor editor, File file) throws InterruptedException {
		// The count is taken first because indexing ends on another thread and shows a toast when
		// it is done, whether or not it succeeded.
		int toasts = ShadowToast.shownToastCount();
		editor.findViewById(R.id.addButton).performClick();
		Intent pick = shadowOf(app).getNextStartedActivity();
		// The add button must ask for FileList; the test skips that screen and returns FILEPATH
		// itself.
		assertEquals(FileList.class.getName(), pick.getComponent().getClassName());
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("FILEPATH", file.getPath()));
		// Waits up to 500 rounds of 10 ms for a new toast, running the main looper each time.
		waitWhile(500, () -> ShadowToast.shownToastCount() == toasts);
		idle();
	}

	/** Complete, pick the new book (row 2: after "all" and EDICT2) and search it. */
	private EBPocket searchNewBook(EBPocket a, GroupEditor editor, String query) {
		editor.findViewById(R.id.completeButton).performClick();
		// The editor's result code and intent go to DictionaryList as the answer to the edit
		// request.
		shadowOf(dictList).receiveResult(editRequest, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		ListView rows = dictList.getListView();
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		shadowOf((Activity) a).receiveResult(listRequest, shadowOf(dictList).getResultCode(), shadowOf(dictList).getResultIntent());
		idle();
		search(a, query);
		tapRow(a, 1);
		return a;
	}

	private File write(String name, String text) throws Exception {
		// Files are put in external storage, where the file list starts when no ROOTPATH is given.
		File f = new File(storage(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void addedDslIsIndexedAndItsReferenceSearches_missingOneReportsError() throws Exception {
		EBPocket a = startApp();
		GroupEditor editor = openEditor(a);
		// The file does not exist, so indexing shows the error toast and the book count stays at
		// 1.
		add(editor, new File(storage(), "none.dsl"));
		assertEquals(app.getString(R.string.str_indexing_dsl_error), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Dictionary.getInstance().getDictionaryCount());

		// Two entries, where alpha refers to beta through a [ref] tag.
		File dsl = write("test.dsl", "#NAME \"Test DSL\"\n\nalpha\n\t[m1][b]first[/b] letter, see [ref]beta[/ref][/m]\n"
				+ "beta\n\t[m1]second letter[/m]\n");
		add(editor, dsl);
		// Indexing writes the book next to the source file, as test.dsl.ebd.
		assertTrue(new File(dsl.getPath() + ".ebd").exists());
		// Row 1 of the editor's list is the new book, shown under its #NAME title.
		assertEquals("Test DSL", ((ListView) editor.findViewById(R.id.list)).getAdapter().getItem(1));

		String page = pageHtml(searchNewBook(a, editor, "alpha"), R.id.details);
		// [b] must become <b>, and [ref] must become a link that searches beta through the
		// window.android bridge.
		assertTrue(page, page.contains("<b>first</b> letter")
				&& page.contains("onclick=\"window.android.searchWord('beta')\">beta"));
	}

	@Test
	public void jumpByIdOnPlainEbdOpensReferencedEntry() throws Exception {
		EBPocket a = startApp();
		GroupEditor editor = openEditor(a);
		// A plain .ebd with @title and @entry lines, where gamma links to #delta.
		add(editor, write("plain.ebd", "@title Plain\n@entry gamma\nsee <A HREF=\"#delta\">delta</A>\n"
				+ "@entry delta\nfourth letter\n"));
		searchNewBook(a, editor, "gamma");
		// The anchor must be turned into a call to jumpById with the target entry's name.
		assertTrue(pageHtml(a, R.id.details).contains("window.android.jumpById('delta')"));

		// The call runs as the page's script would run it, after which the page shows the delta
		// entry.
		bridge(a, "jumpById", "delta");
		assertTrue(pageHtml(a, R.id.details).contains("fourth letter"));
	}

	@Test
	public void ifoPickedInFileListOpensAsStarDictBook() throws Exception {
		EBPocket a = startApp();
		GroupEditor editor = openEditor(a);
		// Written into the dictionary folder so that it appears in the file list's first listing.
		Files.write(new File(Settings.getDictPath(app), "words.ifo").toPath(),
				"@title Words\n@entry omega\nlast letter <img src=\"omega.png\">\n".getBytes(StandardCharsets.UTF_8));
		editor.findViewById(R.id.addButton).performClick();
		Activity files = next();
		FileListTest.pick("words.ifo");
		// deliver checks that the file list has finished and hands its FILEPATH result to the
		// editor.
		FileListTest.deliver(files, editor);
		assertEquals("Words", ((ListView) editor.findViewById(R.id.list)).getAdapter().getItem(1));

		searchNewBook(a, editor, "omega");
		// The .ifo book must open with the StarDict type.
		assertEquals(Dictionary.T_STAR, Dictionary.getInstance().getEBType());
		String page = pageHtml(a, R.id.details);
		// The image's src is rewritten to an absolute path in the res folder under the dictionary
		// folder.
		assertTrue(page, page.contains("last letter <img src=\"" + Settings.getDictPath(app) + "/res/omega.png"));
	}
}
