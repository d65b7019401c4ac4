/*
 * Hosts a single WordFragment that shows a dictionary entry and hands it the launching intent's
 * extras as its arguments. It applies the app theme, sets a toolbar with an Up button that
 * finishes the activity, and adds the fragment only on a fresh start. On Lollipop and later, the
 * first text-selection action mode gets extra items from menu_action_mode. onActionItemClicked
 * sends the search and speech items to the fragment and then closes that mode.
 */
package info.lantador.ebpocket;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class WordActivity extends AppCompatActivity
{
	/**
	 * These are the intent extra keys; onCreate passes the extras to the fragment unchanged as its
	 * argument bundle.
	 */
	public final static String INTENT_CUSTOM_FONT = "customFont";
	public final static String INTENT_DEFINITION = "definition";
	public final static String INTENT_DICTNAME = "dictionaryName";
	public final static String INTENT_DICTNUMBER = "dictionaryNumber";
	public final static String INTENT_GRAPH_MENU = "graph_menu";
	public final static String INTENT_ITEMNUMBER = "itemNumber";
	public final static String INTENT_OFFS = "offs";
	public final static String INTENT_PAGE = "page";
	public final static String INTENT_THEME = "theme";
	public final static String INTENT_WORD = "word";

	/**
	 * Holds the action mode that received the extra items. It is set only on Lollipop and later
	 * and cleared when any mode finishes.
	 */
	private ActionMode mActionMode = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate and setContentView so the inflated views use
		// it.
		EBPocket.setCurrentTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_detail);
		Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
		setSupportActionBar(toolbar);

		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity.
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null)
		{
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			WordFragment fragment = new WordFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.item_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret;

		switch(item.getItemId())
		{
			case android.R.id.home:
				finish();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}

		return ret;
	}

	@Override
	public void onActionModeStarted(ActionMode mode)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// The null check inflates the extra items only into the first mode. A mode that starts
			// while another is still tracked keeps its default menu.
			if (null == mActionMode)
			{
				mActionMode = mode;
				Menu menu = mode.getMenu();
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.menu_action_mode, menu);
			}
		}

		super.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode)
	{
		mActionMode = null;

		super.onActionModeFinished(mode);
	}

	/**
	 * Returns true for the search and speech items even when no fragment is found, and closes the
	 * tracked mode. Any other item returns false and leaves the mode open.
	 */
	public boolean onActionItemClicked(MenuItem item)
	{
		boolean ret;
		WordFragment fragment;

		switch (item.getItemId()) {
			case R.id.action_menu_item_search:
				fragment = (WordFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
				if (fragment != null)
					fragment.getSelectedTextAndSearch();
				ret = true;
				break;
			case R.id.action_menu_item_tts:
				fragment = (WordFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
				if (fragment != null)
					fragment.getSelectedTextAndSpeech();
				ret = true;
				break;
			default:
				ret = false;
				break;
		}

		if (ret && mActionMode != null)
			mActionMode.finish();

		return ret;
	}
}
