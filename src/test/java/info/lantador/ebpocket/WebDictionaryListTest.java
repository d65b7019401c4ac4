/*
 * Checks the web dictionary list screen against the loaded engines. It reads titles by position,
 * toggles rows 0 and 3, and presses OK. It then reads engines.txt from the app's files directory,
 * where each line holds one entry in list order and ends with a tab and its in-use flag.
 */
package info.lantador.ebpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class WebDictionaryListTest extends AppTestBase {
	@Test
	public void listsEnginesAndOkStoresUseFlags() throws Exception {
		loadWebDictionaries();
		WebDictionaryList screen = start(WebDictionaryList.class, null);
		ListView list = screen.getListView();
		assertEquals("Wikipedia (English)", list.getAdapter().getItem(0));
		assertEquals("Weblio", list.getAdapter().getItem(3));
		assertTrue(list.isItemChecked(0));

		// Row 0 starts checked, so this click should save it as false, while Weblio at row 3
		// should be saved as true.
		list.performItemClick(list, 0, 0);
		list.performItemClick(list, 3, 3);
		screen.findViewById(R.id.okButton).performClick();

		List<String> lines = Files.readAllLines(new File(app.getFilesDir(), "engines.txt").toPath(),
				Charset.defaultCharset());
		assertTrue(lines.get(0), lines.get(0).endsWith("\tfalse"));
		assertTrue(lines.get(3), lines.get(3).startsWith("Weblio\t") && lines.get(3).endsWith("\ttrue"));
		assertTrue(screen.isFinishing());
	}
}
