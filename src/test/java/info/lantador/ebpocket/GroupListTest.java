/*
 * Opens the group list from the toolbar with a second group file written by hand. It renames that
 * group through GroupNameEdit while the list screen is recreated, then picks the group and checks
 * that the main screen switches to the book in it.
 */
package info.lantador.ebpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GroupListTest extends AppTestBase {
	@Test
	public void menuOpensGroupListRenameAndPickSecondGroup() throws Exception {
		EBPocket main = startApp();
		File second = FileListTest.bookSet("SECOND", "Second");
		// One line holding the copied set's CATALOGS path, a tab and 0.
		Files.write(new File(app.getFilesDir(), "EBPOCKET#2.GRP").toPath(), (second + "\t0\n").getBytes());
		Toolbar bar = (Toolbar) main.findViewById(R.id.toolbar);
		main.onOptionsItemSelected(bar.getMenu().findItem(R.id.menu_grouplist));
		ActivityController<GroupList> screen = Robolectric.buildActivity(GroupList.class,
				shadowOf(app).getNextStartedActivity()).setup();
		ListView list = screen.get().getListView();
		assertEquals(5, list.getCount());
		assertEquals("Group#2", list.getAdapter().getItem(1));

		list.showContextMenuForChild(list.getChildAt(1));
		GroupNameEdit edit = (GroupNameEdit) next();
		// The rename result is later delivered to this recreated screen, whose adapter must then
		// show the new name.
		GroupList groups = screen.recreate().get(); // turned while the name is edited
		list = groups.getListView();
		((EditText) edit.findViewById(R.id.textField)).setText("Travel");
		edit.findViewById(R.id.okButton).performClick();
		FileListTest.deliver(edit, groups);
		assertEquals("Travel", list.getAdapter().getItem(1));
		// The stored group names are tab-separated, with the new name in the second slot.
		assertTrue(Settings.getGrpNamesArray(app).startsWith("Group#1\tTravel\tGroup#3\t"));

		// Picking row 1 makes EBPOCKET#2.GRP the current group, and the main title becomes the
		// name of its book, Second.
		list.performItemClick(list.getChildAt(1), 1, 1);
		FileListTest.deliver(groups, main);
		assertEquals("EBPOCKET#2.GRP", Settings.getGrpName(app));
		assertEquals("Second", main.getTitle().toString());
	}
}
