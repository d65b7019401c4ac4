/*
 * Covers the screens that take a file from the FileList activity. The group editor adds a book
 * set's CATALOGS, rejects other files, reorders and deletes books and saves on Complete; the
 * custom font list adds, chooses and deletes a font. The static helpers copy the sample book set,
 * tap rows in the FileList dialog and hand a finished activity's result back, and DslTest and
 * GroupListTest use them too. Each test calls startApp first, so the sample book is already in the
 * dictionary folder.
 */
package info.lantador.ebpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.design.widget.NavigationView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FileListTest extends AppTestBase {
	/** Copies the sample book set to <dictionary folder>/name under a CATALOGS title; returns its CATALOGS. */
	static File bookSet(String name, String title) throws Exception {
		// The sample set lives in the dictionary folder as EDICT2, and the copy is placed beside
		// it.
		Path from = new File(Settings.getDictPath(RuntimeEnvironment.getApplication()), "EDICT2").toPath();
		Path to = from.resolveSibling(name);
		// Files.walk lists a folder before its contents, so every folder is made (empty, by
		// Files.copy) before the files in it are copied.
		try (Stream<Path> all = Files.walk(from)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()));
			}
		}
		// Overwrites the copy's CATALOGS with a single line giving the book EDICT2 the new title,
		// so the copy lists under that name.
		return Files.write(to.resolve("CATALOGS"), ("EDICT2 " + title + "\n").getBytes()).toFile();
	}

	/** Taps the row with this label in the FileList dialog's listing. */
	static void pick(String label) {
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.filerList);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Labels must match exactly; folders are listed with a trailing slash, as in
			// "SECOND/".
			if (rows.getItem(i).equals(label)) {
				// Only the first matching row is tapped; if no row matches, the test fails.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(label + " not listed");
	}

	/** Hands the finished activity's result to the one that started it, as the system does. */
	static void deliver(Activity from, Activity to) {
		// A result is read only after the activity has called finish.
		assertTrue(from.isFinishing());
		// from.getIntent() is the request intent that the result is matched against.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	@Test
	public void groupEditorAddsBookSetAndRejectsOtherFiles() throws Exception {
		startApp();
		bookSet("SECOND", "Second");
		// A one-byte file that is not a book, used to check that it is rejected.
		Files.write(new File(Settings.getDictPath(app), "notes.txt").toPath(), new byte[1]);
		GroupEditor editor = start(GroupEditor.class, null);
		ListAdapter books = ((ListView) editor.findViewById(R.id.list)).getAdapter();
		// The editor starts with just the sample book.
		assertEquals(1, books.getCount());

		editor.findViewById(R.id.addButton).performClick();
		Activity files = next();
		// Tapping a folder row opens it, and tapping CATALOGS picks that file and finishes
		// FileList.
		pick("SECOND/");
		pick("CATALOGS");
		deliver(files, editor);
		assertEquals(2, books.getCount());
		assertEquals("Second", books.getItem(1));

		editor.findViewById(R.id.addButton).performClick();
		files = next();
		pick("notes.txt");
		deliver(files, editor);
		assertEquals("invalid file name", ShadowToast.getTextOfLatestToast());
		assertEquals(2, books.getCount());
	}

	@Test
	public void groupEditorMovesDeletesAndSavesOnComplete() throws Exception {
		startApp();
		bookSet("SECOND", "Second");
		bookSet("THIRD", "EDICT2"); // the same name as the first
		GroupEditor editor = start(GroupEditor.class, null);
		for (String book : new String[] {"SECOND/", "THIRD/"}) {
			editor.findViewById(R.id.addButton).performClick();
			Activity files = next();
			pick(book);
			pick("CATALOGS");
			deliver(files, editor);
		}
		ListView list = (ListView) editor.findViewById(R.id.list);
		// Row 2 (THIRD) moves up one place, which pushes Second down to row 2.
		list.performItemClick(null, 2, 2);
		editor.findViewById(R.id.upButton).performClick();
		assertEquals("Second", list.getAdapter().getItem(2));
		list.performItemClick(null, 0, 0);
		editor.findViewById(R.id.deleteButton).performClick();
		// After row 0 is deleted, one row remains; the saved group below holds only SECOND and
		// neither of the two sets titled EDICT2.
		assertEquals(1, list.getAdapter().getCount());
		editor.findViewById(R.id.completeButton).performClick();
		// Complete writes the group file named by Settings into the files folder.
		String group = new String(Files.readAllBytes(new File(app.getFilesDir(), Settings.getGrpName(app)).toPath()));
		assertTrue(group, group.contains("SECOND/CATALOGS") && !group.contains("EDICT2/CATALOGS") && !group.contains("THIRD/"));
		// The dictionary is reloaded, with Second as book 0.
		assertEquals("Second", Dictionary.getInstance().getDictionaryName(0));
	}

	@Test
	public void customFontAddedPickedAndStored() throws Exception {
		EBPocket main = startApp();
		// A small file with a .ttf name in external storage, which the file list shows.
		Files.write(new File(storage(), "Test.ttf").toPath(), new byte[] {0, 1, 0, 0});
		NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
		main.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_custom_font));
		CustomFontList fonts = (CustomFontList) next();
		fonts.findViewById(R.id.addButton).performClick();
		Activity files = next();
		pick("Test.ttf");
		deliver(files, fonts);
		ListView list = fonts.getListView();
		// Row 2, after the two entries listed before any added font; after the delete below, those
		// two are all that is left.
		assertEquals("Test.ttf", list.getAdapter().getItem(2));
		// Adding a font copies it into the app's files folder.
		assertTrue(new File(app.getFilesDir(), "Test.ttf").exists());

		list.performItemClick(null, 2, 2);
		fonts.findViewById(R.id.okButton).performClick();
		deliver(fonts, main);
		assertEquals("Test.ttf", Settings.getCustomFont(app));

		main.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_custom_font));
		fonts = (CustomFontList) next();
		// Long-presses row 2, chooses Delete and then confirms with the positive button.
		contextMenu(fonts, 2, R.string.ctxt_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, fonts.getListView().getAdapter().getCount());
		// Deleting removes the copied file as well as the row.
		assertFalse(new File(app.getFilesDir(), "Test.ttf").exists());
	}
}
