/*
 * Exercises Settings' download preference against a local HTTP server: one case unpacks a zipped
 * book set and reloads the dictionaries, and two cases fail. The helper builds the zip in memory
 * from the sample book's HONMON.ebz, serves it, enters the URL in the preference's dialog and
 * waits for the progress dialog to close. The tests then check the dictionary folder, the latest
 * toast and the loaded dictionary count.
 */
package info.lantador.ebpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTestBase {
	/**
	 * Serves a zip of book set THIRD on 127.0.0.1 at /third.zip; enters url (%d: the server's port) in
	 * Settings' download dialog, OK, waits for the end.
	 */
	private void download(String url) throws Exception {
		EBPocket main = startApp();
		File dict = new File(Settings.getDictPath(app));
		// The zip holds a THIRD folder with its own CATALOGS, which names the book Third, and a
		// copy of the sample book's data file.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("THIRD/CATALOGS"));
			out.write("EDICT2 Third\n".getBytes());
			out.putNextEntry(new ZipEntry("THIRD/EDICT2/DATA/HONMON.ebz"));
			out.write(Files.readAllBytes(new File(dict, "EDICT2/EDICT2/DATA/HONMON.ebz").toPath()));
		}
		// Port 0 lets the system choose a free port, which is read back through getAddress when
		// the URL is formatted.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/third.zip", ex -> {
			// Only /third.zip has a handler, so a request for any other path gets the server's 404
			// answer.
			ex.sendResponseHeaders(200, zip.size());
			ex.getResponseBody().write(zip.toByteArray());
			ex.close();
		});
		server.start();
		try {
			NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
			main.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_settings));
			ListView prefs = ((Settings) next()).getListView();
			for (int i = 0; i < prefs.getCount(); i++) {
				if (prefs.getItemAtPosition(i) instanceof DownloadPreference) {
					// Clicks each row that is a DownloadPreference, which opens its URL dialog.
					prefs.performItemClick(null, i, i);
				}
			}
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.web_URL)).setText(String.format(url, server.getAddress().getPort()));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			// Up to 500 rounds of 10 ms, with the main looper run each time so the end of the
			// download can dismiss the dialog.
			waitWhile(500, () -> progress.isShowing());
			assertFalse(progress.isShowing());
		} finally {
			// Stopped in finally so that a failed assertion does not leave the server running into
			// the next test.
			server.stop(0);
		}
	}

	@Test
	public void downloadsUnpacksAndReloads() throws Exception {
		download("http://127.0.0.1:%d/third.zip");
		File dict = new File(Settings.getDictPath(app));
		assertTrue(new File(dict, "THIRD/CATALOGS").isFile());
		// Once the zip is unpacked, it is no longer in the folder.
		assertFalse(new File(dict, "third.zip").exists());
		Dictionary d = Dictionary.getInstance();
		// The sample book and Third, with Third at index 1.
		assertEquals(2, d.getDictionaryCount());
		assertEquals("Third", d.getDictionaryName(1));
	}

	@Test
	public void notFoundUnpacksNothing() throws Exception {
		download("http://127.0.0.1:%d/missing.zip");
		assertNothingAdded();
	}

	@Test
	public void emptyUrlIsReportedAsFailure() throws Exception {
		// An empty URL must end as a reported failure, with nothing added.
		download("");
		assertNothingAdded();
	}

	private void assertNothingAdded() {
		File dict = new File(Settings.getDictPath(app));
		// The dictionary folder still holds only its one original entry, with no zip left behind,
		// and the latest toast is not the completion message.
		assertEquals(1, dict.list().length);
		assertNotEquals(app.getString(R.string.str_complete), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Dictionary.getInstance().getDictionaryCount());
	}
}
