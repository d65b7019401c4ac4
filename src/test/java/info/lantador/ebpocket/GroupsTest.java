/*
 * Taps the navigation drawer's header to swap the drawer menu over to the group list, switches to
 * the second group and renames it. After each step it checks the settings, the header text and the
 * menu titles.
 */
package info.lantador.ebpocket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

public class GroupsTest extends AppTestBase {
	/** The drawer header toggles to the group list; a group is chosen, then renamed. */
	@Test
	public void switchGroupAndRenameFromDrawer() throws Exception {
		EBPocket main = startApp();
		NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
		TextView header = (TextView) nav.getHeaderView(0).findViewById(R.id.nav_header_button);

		header.performClick();
		Menu menu = nav.getMenu();
		assertEquals("Group#2", menu.getItem(1).getTitle().toString());
		// Before the switch, item 0, the current group, is the checked one.
		assertEquals(true, menu.getItem(0).isChecked());
		menu.performIdentifierAction(menu.getItem(1).getItemId(), 0);
		idle();
		assertEquals("EBPOCKET#2.GRP", Settings.getGrpName(main));
		assertEquals("Group#2", ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_header_text)).getText().toString());

		header.performClick();
		nav.getMenu().performIdentifierAction(nav.getMenu().getItem(6).getItemId(), 0); // rename
		// peek leaves the request queued so that next() can still start GroupNameEdit from it.
		Intent asked = shadowOf(main).peekNextStartedActivityForResult().intent;
		GroupNameEdit edit = (GroupNameEdit) next();
		// The edit box starts out filled with the current group's name.
		assertEquals("Group#2", ((EditText) edit.findViewById(R.id.textField)).getText().toString());
		((EditText) edit.findViewById(R.id.textField)).setText("Verbs");
		edit.findViewById(R.id.okButton).performClick();
		// The edit's result goes back to the main screen for the request kept above.
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		idle();

		assertEquals("Verbs", Settings.getGroupTitle(main));
		// The drawer's group item shows the new name as well.
		assertEquals("Verbs", nav.getMenu().getItem(1).getTitle().toString());
	}
}
