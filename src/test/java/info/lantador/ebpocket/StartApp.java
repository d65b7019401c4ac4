package info.lantador.ebpocket;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

/**
 * The start command (README): the app from its launcher, a query typed into the search box and
 * submitted (-Dquery, a sample word by default), the top hit opened.
 */
public class StartApp extends AppTestBase {
	@Test
	public void run() throws Exception {
		String query = System.getProperty("query", "taberu");
		EBPocket main = startApp();
		search(main, query);
		System.out.println("Title: " + main.getTitle());
		ListAdapter rows = ((ListView) main.findViewById(android.R.id.list)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Dictionary.Word word = (Dictionary.Word) rows.getItem(i);
			System.out.println("  " + (word.itemNumber < 0 ? "[" + word.dictionaryName + "]" : word.word));
		}
		for (int i = 0; i < rows.getCount(); i++) {
			Dictionary.Word word = (Dictionary.Word) rows.getItem(i);
			if (word.itemNumber < 0 || word.dictionaryNumber >= 1000) {
				continue;
			}
			tapRow(main, i);
			String html = EBPocket.mDualPane ? pageHtml(main, R.id.details)
					: pageHtml((WordActivity) next(), R.id.item_detail_container);
			System.out.println("Definition: " + html.replaceAll("(?s)<(style|script).*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
			break;
		}
	}
}
