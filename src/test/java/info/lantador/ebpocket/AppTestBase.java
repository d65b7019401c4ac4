package info.lantador.ebpocket;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part, as a device and its user give it: storage mounted, the storage permission
 * granted, /data/data/<package> being the app's data folder. The app's singletons outlive a test in
 * the shared sandbox, so each test starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;

	@Before
	public void setUpHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Path link = Paths.get(Environment.getDataDirectory().getPath(), "data", app.getPackageName());
		Files.createDirectories(link.getParent());
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, app.getFilesDir().getParentFile().toPath());
		if (Dictionary.getInstance().mInitialized) {
			Dictionary.getInstance().terminate();
		}
		WebDictionary web = WebDictionary.getInstance();
		Field loaded = WebDictionary.class.getDeclaredField("mLoaded");
		loaded.setAccessible(true);
		loaded.setBoolean(web, false);
		Field list = WebDictionary.class.getDeclaredField("infoList");
		list.setAccessible(true);
		((List<?>) list.get(web)).clear();
	}

	/** Loads the web dictionaries as the main screen does and waits for its worker thread. */
	protected WebDictionary loadWebDictionaries() throws InterruptedException {
		WebDictionary web = WebDictionary.getInstance();
		web.ensureLoaded(app);
		for (int i = 0; i < 500 && web.size() == 0; i++) {
			Thread.sleep(10);
		}
		return web;
	}

	protected <T extends Activity> T start(Class<T> activity, Intent intent) {
		if (intent == null) {
			intent = new Intent(app, activity);
		}
		intent.setClass(app, activity);
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		idle();
		return started;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected File storage() {
		return Environment.getExternalStorageDirectory();
	}
}
