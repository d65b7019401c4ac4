/*
 * Supplies the rows of the EBPocket activity's result list from a list of Dictionary.Word. A word
 * whose text starts with "----" is a section header: it is disabled, drawn with a header style
 * showing the dictionary name, and given its own view type. Other rows show the word as HTML with
 * inline images, or only the dictionary name for web dictionaries. Clicking an enabled row records
 * the query in History during incremental search, hides the keyboard, and asks the activity to
 * open the word.
 */
package info.lantador.ebpocket;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class WordAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
	/**
	 * The constructor casts its context to EBPocket, so any other context throws
	 * ClassCastException.
	 */
	private EBPocket savedContext;
	private List<Dictionary.Word> mWords;
	/**
	 * Holds the last clicked position, or -1 when nothing has been clicked since the last
	 * setItems.
	 */
	private int mShownCheckPosition = -1;
	private final LayoutInflater mInflater;

	public WordAdapter(Context context)
	{
		savedContext = (EBPocket) context;
		mWords = Collections.emptyList();
		mInflater = (LayoutInflater) savedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItems(List<Dictionary.Word> words)
	{
		mWords = words;
		mShownCheckPosition = -1;
	}

	public int getCount()
	{
		return mWords.size();
	}

	public Object getItem(int position)
	{
		// Returns null past the end of the list; isEnabled treats that as an enabled row.
		return position < mWords.size() ? mWords.get(position) : null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Header rows and word rows have separate view types, so a recycled view always comes from its
	 * own kind. Because of that, the header colours never need resetting for word rows.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView view;
		if (convertView != null)
			view = (TextView) convertView;
		else
			view = createView(parent);

		final Dictionary.Word theWord = mWords.get(position);
		if (!isEnabled(position))
		{
			view.setMinimumHeight(24);
			view.setText(theWord.dictionaryName);
			view.setBackgroundResource(R.drawable.gradient_header);
			view.setTextColor(0xffffffff);
			view.setTextSize(16);
			view.setEllipsize(TextUtils.TruncateAt.END);
		}
		else
			bindView(view, theWord);

		return view;
	}

	private TextView createView(ViewGroup parent)
	{
		TextView item = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);

		// Font size and typeface are set only when a view is created, so recycled views keep their
		// earlier settings.
		Integer titleFontSize = Settings.getTitleFontSize(savedContext);

		item.setMinimumHeight(32);
		item.setSingleLine();
		item.setEllipsize(TextUtils.TruncateAt.END);
		item.setTextSize(titleFontSize);

		String customFont = Settings.getCustomFont(savedContext);
		if (customFont != null && customFont.length() > 0)
		{
			// The value "(Serif)" selects the built-in serif face. Any other value is a font file
			// name inside the app's files directory.
			if (customFont.compareTo("(Serif)") == 0)
				item.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
			else
				item.setTypeface(Typeface.createFromFile( savedContext.getFilesDir().getAbsolutePath() + "/" + customFont ));
		}

		return item;
	}

	private void bindView(TextView view, Dictionary.Word word)
	{
		// Dictionary numbers at or above WEB_DICTIONARY_BASE are web dictionaries and show only
		// their name.
		if(word.dictionaryNumber >= WebDictionary.WEB_DICTIONARY_BASE)
		{
			view.setText(word.dictionaryName);
		}
		else
		{
			CharSequence wordStr;
			// Inline images are scaled by an integer factor to roughly match the text height
			Html.ImageGetter imgGetter = new Html.ImageGetter()
			{
				@Override
				public Drawable getDrawable(String source)
				{
					Drawable d = Drawable.createFromPath(source.replaceAll("file://",""));
					if (d != null)
					{
						float textSize = view.getTextSize();
						// Whole-number scaling: 32px text with a 12px image gives scale 2 and a
						// 24px image. An image taller than the text gives 0, which is raised to 1,
						// so images are never shrunk.
						int scale = (int)(textSize / d.getIntrinsicHeight());
						if (scale < 1)
							scale = 1;
						int h = d.getIntrinsicHeight() * scale;
						int w = d.getIntrinsicWidth() * scale;
						d.setBounds(0, 0, w, h);
					}
					return d;
				}
			};

			wordStr = Html.fromHtml(word.word, imgGetter, null);
			view.setText(wordStr);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Clicks on header rows do nothing.
		if (!isEnabled(position)) return;

		mShownCheckPosition = position;
		final Dictionary.Word theWord = mWords.get(position);

		if (savedContext.m_IncrementalSearch)
		{
			final String queryString = savedContext.getQueryString();
			History mHistory = History.getInstance();
			mHistory.add(queryString);
		}

		savedContext.hideIME();

		savedContext.mListView.requestFocus();
		savedContext.launchWord(theWord, 0);
	}

	public boolean isEnabled(int position)
	{
		Dictionary.Word theWord = (Dictionary.Word) getItem(position);
		// A missing word or null word text counts as enabled, not as a header.
		return ((theWord == null) || (theWord.word == null) || (!theWord.word.startsWith("----")));
	}

	public int getViewTypeCount()
	{
		// Type 0 is a word row and type 1 is a header row.
		return 2;
	}

	public int getItemViewType(int position)
	{
		return isEnabled(position) ? 0 : 1;
	}

}
