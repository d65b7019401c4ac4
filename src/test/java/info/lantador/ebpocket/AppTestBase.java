package info.lantador.ebpocket;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.pm.PackageManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part, as a device and its user give it: storage mounted, /data/data/<package> being
 * the app's data folder, the storage permission granted when the app asks (startApp). The app's singletons outlive a test in
 * the shared sandbox, so each test starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	/** The main screen that startApp opened. */
	protected ActivityController<EBPocket> controller;

	@Before
	public void setUpHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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

	/**
	 * Starts the app from its launcher as on a first start: the storage permission is asked for,
	 * the user grants it, and the sample dictionary is copied and loaded.
	 */
	protected EBPocket startApp() throws InterruptedException {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent main = shadowOf(app).getNextStartedActivity();
		controller = Robolectric.buildActivity(EBPocket.class, main).setup();
		EBPocket activity = controller.get();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		shadowOf(app).getNextStartedActivity(); // the system's permission dialog
		shadowOf(app).grantPermissions(asked);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				asked, new int[] {PackageManager.PERMISSION_GRANTED});
		waitWhile(500, () -> Dictionary.getInstance().getDictionaryCount() == 0);
		idle();
		return activity;
	}

	/** The search box's text submitted: the system hands EBPocket an ACTION_SEARCH intent. */
	protected void search(EBPocket activity, String query) {
		SearchView box = (SearchView) activity.findViewById(R.id.search);
		box.setQuery(query, false);
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		controller.newIntent(intent);
		idle();
	}

	/** Taps a row of the main screen's result list. */
	protected void tapRow(EBPocket activity, int position) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** Starts the activity that the app last asked for. */
	protected Activity next() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return start(c, intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The HTML that the word page in the given container shows. */
	protected static String pageHtml(FragmentActivity activity, int container) {
		WebView view = (WebView) activity.getSupportFragmentManager().findFragmentById(container).getView();
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/** The word page in the main screen's details pane. */
	protected static CustomWebView page(EBPocket main) {
		return (CustomWebView) main.getSupportFragmentManager().findFragmentById(R.id.details).getView();
	}

	/** An item of the main screen's options menu (the toolbar's). */
	protected static MenuItem menuItem(EBPocket main, int id) {
		return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Chooses an item of the main screen's options menu, as a tap does: a disabled item does nothing. */
	protected static void choose(EBPocket main, int id) {
		((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		idle();
	}

	/** The details page's script calling window.android.name(args), as the WebView's engine runs it. */
	protected static void bridge(EBPocket main, String name, Object... args) throws Exception {
		Object bridge = shadowOf(page(main)).getJavascriptInterface("android");
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				m.invoke(bridge, args);
			}
		}
		idle();
	}

	/** Long-presses a row as the user does and picks the context menu item with that title. */
	protected static void contextMenu(ListActivity screen, int row, int title) {
		ListView list = screen.getListView();
		list.showContextMenuForChild(list.getChildAt(row));
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getTitle().toString().equals(screen.getString(title))) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		idle();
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

	/** Runs the main looper every 10 ms while the condition holds, at most the given number of times. */
	protected static void waitWhile(int tries, BooleanSupplier pending) throws InterruptedException {
		for (int i = 0; i < tries && pending.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected File storage() {
		return Environment.getExternalStorageDirectory();
	}
}
