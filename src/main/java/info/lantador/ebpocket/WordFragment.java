/*
 * Shows one dictionary definition in a WebView and turns the links inside it into calls back into
 * Java. onCreateView reads the values packed by newInstance, then loadPage rewrites the raw
 * definition HTML for the current dictionary type and wraps it in a themed page. It also registers
 * AndroidBridge under the name "android". Page links and injected selection scripts call bridge
 * methods, which post to the main-thread handler and then open a replacement WordFragment through
 * launchNewPage, start search, image or video activities, play audio, or speak text. Before a
 * fragment is replaced, its scroll position is written into its own arguments as "scrollY", and
 * onStart scrolls back to it when the fragment returns from the back stack.
 */
package info.lantador.ebpocket;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.zip.ZipFile;

	public class WordFragment extends Fragment {
	private static final String TAG = "EBPocket";

	/**
	 * True when the activity has a visible R.id.details frame; it decides the container
	 * launchNewPage replaces, whether the title is set, whether the options menu is shown and
	 * whether a double tap opens a full-screen copy.
	 */
	private boolean mDualPane;
	private CustomWebView mWebView;
	/**
	 * At most one player is kept: playData releases the previous player before creating a new one,
	 * and onPause releases the current one.
	 */
	private MediaPlayer mMediaPlayer;

	private String mSearchWord;
	private String mDefinitionStr;
	private String mDictionaryName;
	private int mItemNumber;
	private int mDictionaryNumber;

	/**
	 * Address of the displayed text, copied into the Word records built for bookmarks, recents and
	 * the last-page record; prevPage updates it in place because it adds no back stack entry.
	 */
	private int mPage;
	private int moffs;
	/**
	 * When this equals 1, loadPage never adds the next-page button.
	 */
	private int mGraphMenu;
	private int m_theme;
	private String m_customFont;
	
	/**
	 * Created with the fragment on the main thread; bridge methods are invoked from the WebView's
	 * JavaScript thread and post here before touching views or fragments.
	 */
	private final Handler handler = new Handler();
	private final String mimeType = "text/html";
	private final String encoding = "utf-8";
	
	public static final Pattern pat_url = Pattern.compile("(http://|https://){1}[\\w\\.\\,\\-/:\\#\\?\\=\\&\\;\\%\\~\\+\\@]+");
	/**
	 * Any INDENT tag with a digit run, removed from PDIC text after the optional INDENT=01 to hr
	 * conversion.
	 */
	public static final Pattern pat_pdic_head = Pattern.compile("<INDENT=[0-9]*>");
	/**
	 * Internal SQL anchors in uppercase form; group 1 is the key after '#', passed to jumpById or
	 * searchWord.
	 */
	public static final Pattern pat_sql_idkey = Pattern.compile("<A HREF=\"#(.*?)\">");
	/**
	 * Uppercase SQL media links; group 1 is the path without extension and group 2 is the
	 * extension. The match is case-sensitive, so lowercase tags are left alone.
	 */
	public static final Pattern pat_sql_mmpath = Pattern.compile("<A HREF=[\"'](.*?)\\.(wav|mp4|mp3)[\"'](.*?)>");
	/**
	 * StarDict word links; group 1 is the target word handed to searchWord.
	 */
	public static final Pattern pat_star_idkey = Pattern.compile("<a href=[\"']bword://(.*?)[\"']>");
	/**
	 * Lowercase StarDict media links with the same groups as the SQL form.
	 */
	public static final Pattern pat_star_mmpath = Pattern.compile("<a href=[\"'](.*?)\\.(wav|mp4|mp3)[\"'](.*?)>");
	public static final Pattern pat_mdict_entry = Pattern.compile("<a (.*?)href=[\"']entry://(.*?)[\"']");
	public static final Pattern pat_mdict_entry2 = Pattern.compile("<a (.*?)href=[\"']entry://#(.*?)[\"']");
	/**
	 * Image tags with a known image extension; group 1 keeps the attributes before src, so only
	 * the path gains the data-directory prefix.
	 */
	public static final Pattern pat_mdict_imgpath = Pattern.compile("<img (.*?)src=[\"'](.*?)\\.(bmp|gif|jpg|jpeg|png)[\"']");
	/**
	 * MDict sound links; group 2 is the resource name relative to the data directory.
	 */
	public static final Pattern pat_mdict_mmpath = Pattern.compile("<a (.*?)href=[\"']sound://(.*?)[\"']");
	/**
	 * Any link tag's href, normally stylesheets that CopyMDictCss places in the data directory.
	 */
	public static final Pattern pat_mdict_csspath = Pattern.compile("<link (.*?)href=[\"'](.*?)[\"']");
	/**
	 * Hiragana, katakana and CJK ideograph ranges; a single hit makes text_to_speech pick a
	 * Chinese or Japanese locale instead of English.
	 */
	public static final Pattern pat_CJK = Pattern.compile("[\\u3041-\\u3096\\u30A1-\\u30FA\\u3400-\\u9FFF]");
	
	// newInstance creator
	public static WordFragment newInstance(String searchWord,String definitionStr,String dictionaryName,
			int itemNumber,int dictionaryNumber,int page,int offs, int graphMenu,int mtheme,String customFont) {
		// Packs every value into arguments so the framework can recreate the fragment, and
		// onCreateView reads the same keys back. The "scrollY" key is not set here; launchNewPage
		// adds it later to the outgoing fragment's arguments.
		WordFragment f = new WordFragment();
		Bundle args = new Bundle();
		args.putString("word", searchWord);
		args.putString("definition", definitionStr);
		args.putString("dictionaryName", dictionaryName);
		args.putInt("itemNumber", itemNumber);
		args.putInt("dictionaryNumber", dictionaryNumber);
		args.putInt("page", page);
		args.putInt("offs", offs);
		args.putInt("graph_menu", graphMenu);
		args.putInt("theme", mtheme);
		args.putString("customFont", customFont);
		f.setArguments(args);

		return f;
	}

	/**
	 * The framework needs a public no-argument constructor to recreate fragments; all state comes
	 * from the arguments.
	 */
	public WordFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			// We have different layouts, and in one of them this
			// fragment's containing frame doesn't exist.  The fragment
			// may still be created from its saved state, but there is
			// no reason to try to create its view hierarchy because it
			// won't be displayed.  Note this is not needed -- we could
			// just run the code below, where we would create and return
			// the view hierarchy; it would just never be used.
			return null;
		}else{
			// The fields are reloaded from the arguments each time the view is recreated, so
			// changes made to them on this instance, such as a dictionary switch in jumpPage, do
			// not survive a return from the back stack.
			mSearchWord = getArguments().getString("word");
			mDefinitionStr = getArguments().getString("definition");
			mDictionaryName = getArguments().getString("dictionaryName");
			mItemNumber = getArguments().getInt("itemNumber", 0);
			mDictionaryNumber = getArguments().getInt("dictionaryNumber", 0);
			mPage = getArguments().getInt("page", 0);
			moffs = getArguments().getInt("offs", 0);
			mGraphMenu = getArguments().getInt("graph_menu", 0);
			m_theme = getArguments().getInt("theme", 0);
			m_customFont = getArguments().getString("customFont");

			// The WebView is the whole view hierarchy and is created fresh for each onCreateView;
			// the other methods use it only after this point.
			mWebView = new CustomWebView(getActivity());

			mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			// Same theme color that loadPage writes as the page background.
			mWebView.setBackgroundColor(getThemeColor(android.R.attr.colorBackground));
			
			boolean overscroll = Settings.getOverScroll(getActivity());
			if (overscroll) {
				mWebView.setOverScroll(WebView.OVER_SCROLL_ALWAYS);
			} else {
				mWebView.setOverScroll(WebView.OVER_SCROLL_NEVER);
			}
			
			mMediaPlayer = null;
			
			View detailsFrame = getActivity().findViewById(R.id.details);
			// A details frame that exists but is hidden still counts as single pane.
			mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
			if(!mDualPane) {
				// mSearchWord must not be null here. The title becomes, for example, "apple :
				// MyDict", with HTML in the word converted to plain text first.
				if ( mSearchWord.length() > 0 ) {
					String _titleStr = EBPocket.htmlToUnicodeText(mSearchWord);
					getActivity().setTitle(_titleStr+" : "+mDictionaryName);
				}else{
					getActivity().setTitle(mDictionaryName);
				}
			}

			boolean zoom = Settings.getZoom(getActivity());

			WebSettings webSettings = mWebView.getSettings();
			webSettings.setBuiltInZoomControls(zoom);

			// From API 11 the on-screen zoom buttons are hidden while pinch zoom stays as
			// configured. Older versions set the private field by reflection, and if that fails
			// built-in zoom is switched off completely.
			if (Build.VERSION.SDK_INT >= 11) {
				webSettings.setDisplayZoomControls(false);		
			} else {
				try {
					Field nameField = webSettings.getClass().getDeclaredField("mBuiltInZoomControls");
					nameField.setAccessible(true);
					nameField.set(webSettings, false);
				} catch (Exception e) {
					// Exceptions from Java reflection are not interesting.
					webSettings.setBuiltInZoomControls(false);
				}
			}

			int fontSize = Settings.getFontSize(getActivity());

			// Sizes outside 10..48 keep the WebView default; for example, 8 is ignored.
			if (fontSize >= 10 && fontSize <= 48) {
				webSettings.setDefaultFontSize(fontSize);
			}

			// An empty or null definition leaves the WebView blank and registers no bridge.
			if (mDefinitionStr != null && mDefinitionStr.length() > 0) {
				loadPage(mDefinitionStr);
			}

			registerForContextMenu(mWebView);

			// Options menu only in single-pane mode
			setHasOptionsMenu(!mDualPane);

			final GestureDetector gesture;

			// Double tap acts only in dual pane: it reopens the page last stored by
			// EBPocket.saveLastPage in a full-screen WordActivity. A confirmed single tap runs the
			// selection script, and searchSelectedText ignores an empty selection.
			gesture = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// Both last_word and last_definition must have been set, which launchNewPage
					// does through saveLastPage.
					if (mDualPane == true && EBPocket.last_word != null && EBPocket.last_definition != null) {
						Dictionary.Word last_word = EBPocket.last_word;
						
						Intent next = new Intent();
						next.setClass(getActivity(), WordActivity.class);
						next.putExtra("word", last_word.word);
						next.putExtra("definition",EBPocket.last_definition);
						next.putExtra("dictionaryName", last_word.dictionaryName);
						next.putExtra("dictionaryNumber", last_word.dictionaryNumber);
						next.putExtra("page", last_word.page);
						next.putExtra("offs", last_word.offs);
						next.putExtra("graph_menu", EBPocket.last_graphMenu);
						next.putExtra("theme", m_theme);
						next.putExtra("customFont", m_customFont);
						startActivity(next);

						return true;
					} else {
						return super.onDoubleTap(e);
					}
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					// e.g. select text and then search it.
					getSelectedTextAndSearch();
					return super.onSingleTapConfirmed(e);
				}
			});

			mWebView.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Stop text-to-speech if any operation is done
					if( EBPocket.tts != null && EBPocket.tts.isSpeaking() ){
						EBPocket.tts.stop(); 
					}
					return gesture.onTouchEvent(event);
				}			     
			});

			mWebView.setOnKeyListener(new View.OnKeyListener(){
				@Override 
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean bResult = false;
					int eventAction = event.getAction();

					// If the event is a key-up event on the "enter" button
					if ((keyCode == KeyEvent.KEYCODE_ENTER) && (eventAction == KeyEvent.ACTION_UP)) {
						getSelectedTextAndSearch();
						bResult = true;
					}
					return bResult;
				}
			});

			return mWebView;
		}
	}

	protected void getSelectedTextAndSearch(){
		// The script reads the selection through whichever selection API the page supports and
		// hands it to the bridge's searchSelectedText. The bridge exists only after loadPage has
		// run, so this needs a loaded definition.
		String js = "(function getSelectedText() {"+
				"var txt;"+
				"if (window.getSelection) {"+
				"txt = window.getSelection().toString();"+
				"} else if (window.document.getSelection) {"+
				"txt = window.document.getSelection().toString();"+
				"} else if (window.document.selection) {"+
				"txt = window.document.selection.createRange().text;"+
				"}"+
				"window.android.searchSelectedText(txt);"+
				"})()";
		// evaluateJavascript exists from KitKat; older versions run the same script through a
		// javascript: URL.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			mWebView.evaluateJavascript("javascript:"+js, null);
		}else{
			mWebView.loadUrl("javascript:"+js);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// launchNewPage stores "scrollY" in this fragment's arguments before replacing it, so a
		// value above 0 means the fragment is coming back from the back stack. The scroll is
		// posted to run after the current work and calls scrollToY, which loadPage defines in the
		// page.
		int yPos = getArguments().getInt("scrollY", 0);
		if (yPos > 0) {
			// scroll webview
			handler.post(new Runnable() {
				@Override
				public void run() {
					int yPos = getArguments().getInt("scrollY", 0);
					if (mWebView != null) {
						mWebView.loadUrl("javascript:scrollToY("+Integer.toString(yPos)+")");						
					}
				}});
		}		
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Playback and speech are stopped whenever the fragment pauses, including on rotation.
		if (mMediaPlayer != null){
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;     
		}
		// Stop text-to-speech when rotate screen
		if( EBPocket.tts != null && EBPocket.tts.isSpeaking() ){
			EBPocket.tts.stop(); 
		}
	}

	// -------------------------------------------------------------------------------------

	private void playData(String data){
		try {
			// For StarDict, MDict and SQL types, loadPage has already written absolute paths into
			// the links. For other types a value without "file:" is resolved under the app files
			// directory, so "snd/a.wav" becomes "<filesDir>/snd/a.wav".
			Dictionary mDictionary = Dictionary.getInstance();
			Uri uri;
			if (mDictionary.getEBType() == Dictionary.T_STAR || mDictionary.getEBType() == Dictionary.T_MDICT || mDictionary.getEBType() == Dictionary.T_SQL) {
				uri = Uri.parse(data);
			} else {
				if (data.startsWith("file:")) {
					uri = Uri.parse(data);
				} else {
					String basePath = getActivity().getFilesDir().getAbsolutePath() + "/";
					uri = Uri.parse(basePath+data);
				}
			}

			if (uri != null) {
				if (mMediaPlayer != null) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}

				mMediaPlayer = MediaPlayer.create(getActivity(), uri);
				mMediaPlayer.seekTo(0);
				mMediaPlayer.start();
			}
		} catch(Exception e){

		}
	}

	private void showImage(String data) {
		if (data != null) {
			String basePath = getActivity().getFilesDir().getAbsolutePath() + "/";
			Intent next = new Intent();
			next.setClass(getActivity(), FigureActivity.class);
			if (data.startsWith("file:")) {
				next.putExtra("imagePath", data);
			}else{
				next.putExtra("imagePath", "file://" + basePath + data);
			}
			next.putExtra("dictionaryName", mDictionaryName);
			startActivity(next);
		}
	}

	private void playMovie(String data) {
		if (data != null) {
			String _moviePath = data.replaceAll("file://","").trim() + ".mp4";
			Intent next = new Intent();
			next.setClass(getActivity(), VideoActivity.class);
			next.putExtra("moviePath", _moviePath);
			next.putExtra("dictionaryName", mDictionaryName);
			startActivity(next);
		}
	}

	// -------------------------------------------------------------------------------------
	private void launchNewPage(String definition,int page,int offs,boolean bAddToBackStack){
		// save scroll-Y
		int yPos = mWebView.getScrollY();
		// Stored in this fragment's own arguments so that onStart can restore the position if the
		// fragment is popped back.
		getArguments().putInt("scrollY", yPos);

		// Create new fragment and transaction
		WordFragment wf = newInstance(mSearchWord, definition, mDictionaryName, mItemNumber, mDictionaryNumber, page,offs,mGraphMenu,m_theme,m_customFont);
		FragmentManager fm = getFragmentManager();
		// These early returns also skip saveLastPage, so the last-page record keeps its previous
		// value.
		if( fm == null )
			return;

		FragmentTransaction ft =  fm.beginTransaction();
		if( ft == null )
			return;

		// Replace whatever is in the fragment_container view with this fragment,
		// and add the transaction to the back stack if needed
		if (mDualPane) {
			// The container matches the layout found in onCreateView: the details pane in dual
			// pane, otherwise the single detail container.
			ft.replace(R.id.details, wf);
		} else {
			ft.replace(R.id.item_detail_container, wf);
		}

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

		if (bAddToBackStack) {
			ft.addToBackStack(null);
		} else {
			// for prevPage: keep the shown page as current
			mPage = page;
			moffs = offs;
			mDefinitionStr = definition;
		}

		// Commit the transaction
		ft.commitAllowingStateLoss();
		
		// Records the newly shown page as the last page, which the double-tap handler in another
		// fragment reads back.
		Dictionary.Word theWord = new Dictionary.Word(mSearchWord,null,mDictionaryName,mItemNumber,mDictionaryNumber,page,offs,null,0);
		EBPocket.saveLastPage(definition,theWord,mGraphMenu);
	}

	// -------------------------------------------------------------------------------------
	public void loadPage (final String definition){

		// The branch taken depends on the type of the Dictionary singleton's current selection.
		// The four type blocks are independent, and every type then gets the shared CSS wrapper
		// below.
		Dictionary mDictionary = Dictionary.getInstance();
		StringBuffer sb = new StringBuffer();
		// Base URL for relative resources. It is also removed from the definition text at the end,
		// so absolute links under the files directory become relative to it.
		String baseURL = "file://"+getActivity().getFilesDir().getAbsolutePath()+"/";
		
		String def = definition;

		if ( mDictionary.getEBType() == Dictionary.T_PDIC ) {
			// Japan-style PlainText
			boolean bEB = Settings.getContinuousMode(getActivity());

			// In continuous mode, entry starts marked with INDENT=01 become separators before all
			// indent tags are removed; for example, "<INDENT=01>a<INDENT=02>b" becomes "<hr/>ab".
			if (bEB) { // attach separator if EB full-text
				def = def.replaceAll("<INDENT=01>", "<hr/>");
			}

			// remove <INDENT=0x> tag
			Matcher matcher = pat_pdic_head.matcher(def);
			def = matcher.replaceAll("");
		}

		if ( mDictionary.getEBType() == Dictionary.T_SQL ) {
			// SQLITE Type
			int dictNumber = mDictionaryNumber;
			// Resource archive lookup: "/d/x.ebd" tries "/d/x.files.zip" and then
			// "/d/x.dz.files.zip"; if neither exists, resources are read from the catalog's
			// folder. String.replace changes every occurrence of ".ebd".
			String dictPath = mDictionary.getCatalog(dictNumber);
			String dsl_zipfile = dictPath.replace(".ebd", ".files.zip");
			File dpath = new File(dsl_zipfile);
			if ( !dpath.exists()) {
				dsl_zipfile = dictPath.replace(".ebd", ".dz.files.zip");
				dpath = new File(dsl_zipfile);
				if ( !dpath.exists()) {				
					dsl_zipfile= null;
				}
			}
			boolean isDSL = false;
			// DSL internal links are looked up as words, while other SQL links jump by row key.
			if (mDictionary.getCatalog(dictNumber).endsWith(".dsl.ebd"))
				isDSL = true;

			if ( dsl_zipfile != null ) {
				// Files are extracted into a per-dictionary folder numbered with three digits;
				// dictionary 7 uses ".../files/007/".
				dictPath = Settings.getDataPath(getActivity()) + String.format("/files/%03d/", dictNumber);

				// Need making all parent-path before extract file from zip
				String[] sarray = new File(dictPath).getPath().split("/");
				String middlePath = "";
				for (int ix =1;ix < sarray.length ;ix++) {
					middlePath = middlePath + "/" + sarray[ix];
					File tmpf = new File(middlePath);
					if( !tmpf.exists() )
						tmpf.mkdir();
				}

				try {
					// ZIP Extract
					ZipFile zf = new ZipFile(dsl_zipfile);
					// <IMG SRC="abc.bmp">
					Pattern p = Pattern.compile("<IMG SRC=\"(.+?)\"");
					// Each uppercase image reference is extracted once; an existing file is
					// reused, and a failing entry is printed and skipped without stopping the
					// others.
					Matcher m = p.matcher(def);
					while (m.find()){
						String entry = m.group(1);
						try {
							File outFile = new File(dictPath + entry);
							// The entry name is resolved against the target folder and written
							// only when it stays inside that folder.
							if( isWithinDir(new File(dictPath), outFile) && !outFile.exists() ) {
								byte[] readBytes = ZipHelper.extract(zf,entry);
								OutputStream out = new FileOutputStream(outFile);
								out.write(readBytes);
								out.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// <A HREF="xyz.wav">
					Pattern p1 = Pattern.compile("<A HREF=\"(.+?)\"");
					Matcher m1 = p1.matcher(def);
					// Uppercase link targets are extracted the same way, mainly audio files; "#"
					// anchors are internal jumps and have no file.
					while (m1.find()){
						String entry = m1.group(1);
						if( !entry.startsWith("#" )){
							try {
								File outFile = new File(dictPath + entry); 
								if( isWithinDir(new File(dictPath), outFile) && !outFile.exists() ) {
									byte[] readBytes = ZipHelper.extract(zf,entry);
									OutputStream out = new FileOutputStream(outFile);
									out.write(readBytes);
									out.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					// done
					zf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}				
			} else {
				// Without an archive, resources are taken from the catalog file's own folder; ipos
				// must be above 0, so a path whose only slash is the first character is left
				// unchanged.
				int ipos = dictPath.lastIndexOf( "/" );
				if (ipos > 0) {
					dictPath = dictPath.substring(0, ipos) + "/";
				}
			}

			// Runs after extraction, which scans the original uppercase tags; the rewrite
			// lowercases the tag and makes its path absolute.
			def = def.replaceAll("<IMG SRC=\"", "<img src=\""+dictPath);

			// find is only a presence check, since replaceAll resets the matcher and replaces
			// every match.
			Matcher matcher = pat_sql_idkey.matcher(def);
			if (matcher.find()) {
				if (isDSL) {
					def = matcher.replaceAll("<a href=\"#\" onclick=\"window.android.searchWord('$1')\">");
				} else {
					def = matcher.replaceAll("<a href=\"#\" onclick=\"window.android.jumpById('$1')\">");
				}
			}

			matcher = pat_sql_mmpath.matcher(def);
			if (matcher.find()) {
				// The escaped dot becomes a literal dot in the output, so <A HREF="a.wav"> becomes
				// an onclick calling mediaPlayer('<dictPath>a.wav').
				def = matcher.replaceAll("<a href=\"#\" onclick=\"window.android.mediaPlayer('" + dictPath + "$1\\.$2')\">");
			}
		}

		if ( mDictionary.getEBType() == Dictionary.T_STAR ) {
			// StarDict Type
			// get catalog to find res path
			int dictNumber = mDictionaryNumber;
			// StarDict resources live in a "res" folder next to the catalog file, so "/sd/dict/x"
			// resolves to "/sd/dict/res/".
			String dictPath = mDictionary.getCatalog(dictNumber);
			int ipos = dictPath.lastIndexOf( "/" );
			if (ipos > 0) {
				dictPath = dictPath.substring(0, ipos) + "/res/";
			}
			def = def.replaceAll("<img src=\"", "<img src=\"" + dictPath);

			Matcher matcher = pat_star_idkey.matcher(def);
			if (matcher.find()) {
				def = matcher.replaceAll("<a href=\"#\" onclick=\"window.android.searchWord('$1')\">");
			}

			matcher = pat_star_mmpath.matcher(def);
			if (matcher.find()) {
				def = matcher.replaceAll("<a href=\"#\" onclick=\"window.android.mediaPlayer('" + dictPath + "$1\\.$2')\">");
			}
		}

		if ( mDictionary.getEBType() == Dictionary.T_MDICT ) {
			// MDX Type

			int dictNumber = mDictionaryNumber;
			// MDict resources use the same numbered data folder as extracted SQL resources;
			// images, sounds and stylesheets are all pointed there.
			String dataPath = Settings.getDataPath(getActivity()) + String.format("/files/%03d/", dictNumber);

			Matcher matcher = pat_mdict_imgpath.matcher(def);
			if (matcher.find()) {
				def = matcher.replaceAll("<img $1src=\"" + dataPath + "$2\\.$3\"");
			}

			// Same-page anchors must be rewritten before general entry links, as explained on the
			// patterns.
			matcher = pat_mdict_entry2.matcher(def);
			if (matcher.find()) {
				def = matcher.replaceAll("<a $1href=\"#$2\"");
			}

			matcher = pat_mdict_entry.matcher(def);
			if (matcher.find()) {
				def = matcher.replaceAll("<a $1href=\"#\" onclick=\"window.android.searchWord('$2')\"");
			}

			matcher = pat_mdict_mmpath.matcher(def);
			if (matcher.find()) {
				def = matcher.replaceAll("<a $1href=\"#\" onclick=\"window.android.mediaPlayer('" + dataPath + "$2')\"");
			}

			matcher = pat_mdict_csspath.matcher(def);
			if (matcher.find()) {
				def = matcher.replaceAll("<link $1href=\"" + dataPath + "$2\"");
			}

			String dictPath = mDictionary.getCatalog(dictNumber);
			int ipos = dictPath.lastIndexOf("/");
			if (ipos > 0) {
				dictPath = dictPath.substring(0, ipos) + "/";
			}

			// Stylesheets from the catalog folder are copied on every load so that the rewritten
			// link hrefs in dataPath resolve.
			CopyMDictCss(dictPath, dataPath);
		}

		// StarDict and MDict content already carries its own anchors, so only the other types get
		// bare URLs turned into links.
		if ( mDictionary.getEBType() != Dictionary.T_STAR && mDictionary.getEBType() != Dictionary.T_MDICT  ) {
			Matcher matcher = pat_url.matcher(def);
			if (matcher.find()) {
				def = matcher.replaceAll("<a href=\"$0\">$0</a>");
			}
		}

		sb.append("<html><head>");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");	
		sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0 user-scalable=yes\" />");
		sb.append("<style>");

		// The alpha byte is masked off so %06X prints exactly six digits; 0xFF202020 gives
		// "202020".
		int fg = getThemeColor(android.R.attr.textColorPrimary) & 0x00FFFFFF;
		int bg = getThemeColor(android.R.attr.colorBackground) & 0x00FFFFFF;
		
		boolean nightMode = false;
		nightMode = EBPocket.isNightMode();

		// Night mode forces white text while the background still follows the theme.
		if( nightMode ){
			fg = 0xFFFFFF; // light white for dark-content
		}

		sb.append(String.format("body,p,div { background-color:#%06X; color:#%06X; } \n",bg,fg));

		boolean bTable = true;

		// No table styling for StarDict & MDX
		if ( mDictionary.getEBType() == Dictionary.T_STAR || mDictionary.getEBType() == Dictionary.T_MDICT ) {
			bTable = false;
		}

		if( bTable ){
			sb.append(String.format("table{width:280px;border-collapse:collapse;border-width:thin;border-style:solid;border-color:darkgray;}\n"));
			sb.append(String.format("table{border-collapse:collapse;border-width:thin;border-style:solid;border-color:darkgray;}\n"));
			sb.append(String.format("td{border-width:thin;border-style:solid;padding:0.3em;}\n"));
		}
		
		int key_r,key_g,key_b;
		int link_r,link_g,link_b;
		
		// Default value shoud be assigned
		key_r = 255;key_g = 250;key_b = 205;
		link_r = 0;link_g = 0;link_b = 255;

		switch( m_theme ){
		case Settings.THEME_LIGHT:
			if( bTable ){
				sb.append(String.format("td.th{background:lightgray;border-color:darkgray;}\n"));
				sb.append(String.format("td{background:#eeeeee;border-color:darkgray;}\n"));
			}
			
			sb.append(".head {font-size:large; color:brown; }\n");
			break;
		case Settings.THEME_DAYNIGHT:
			if( bTable ){
				sb.append(String.format("td.th{background:lightgray;border-color:darkgray;}\n"));
				sb.append(String.format("td{background:#eeeeee;border-color:darkgray;}\n"));
			}
			
			// Only the day/night theme switches colors at runtime, based on the current night-mode
			// flag.
			if( nightMode ){
				key_r = 0;key_g = 114;key_b = 153;
				link_r = 135;link_g = 206;link_b = 235;
				sb.append(".head {font-size:large; color:tomato; }\n");
			}else{
				key_r = 255;key_g = 250;key_b = 205;
				link_r = 0;link_g = 0;link_b = 255;
				sb.append(".head {font-size:large; color:brown; }\n");
			}
			break;
		case Settings.THEME_BLACK: 
			if( bTable ){
				sb.append(String.format("td.th{background:gray;border-color:lightgray;}\n"));
				sb.append(String.format("td{background:#aaaaaa;border-color:lightgray;}\n"));
			}
			
			sb.append(".head {font-size:large;}\n");
			sb.append("a {color:lightblue;}\n");
			key_r = 0;key_g = 114;key_b = 153;
			link_r = 135;link_g = 206;link_b = 235;
			break;
		case Settings.THEME_LIGHTYELLOW: 
			if( bTable ){
				sb.append(String.format("td.th{background:lightgray;border-color:darkgray;}\n"));
				sb.append(String.format("td{background:#eeeeee;border-color:darkgray;}\n"));
			}
			
			sb.append(".head {font-size:large; color:brown; }\n");
			key_r = 255;key_g = 250;key_b = 205;
			link_r = 0;link_g = 0;link_b = 255;
			break;
		case Settings.THEME_DARKBLUE: 
			if( bTable ){
				sb.append(String.format("td.th{background:gray;border-color:lightgray;}\n"));
				sb.append(String.format("td{background:#aaaaaa;border-color:lightgray;}\n"));
			}
			
			sb.append(".head {font-size:large;}\n");
			sb.append("a {color:lightblue;}\n");
			key_r = 0;key_g = 114;key_b = 153;
			link_r = 135;link_g = 206;link_b = 235;
			break;
		case Settings.THEME_LIGHTBLUE: 
			if( bTable ){
				sb.append(String.format("td.th{background:lightgray;border-color:darkgray;}\n"));
				sb.append(String.format("td{background:#eeeeee;border-color:darkgray;}\n"));
			}
			
			sb.append(".head {font-size:large; color:brown; }\n");
			key_r = 255;key_g = 250;key_b = 205;
			link_r = 0;link_g = 0;link_b = 255;
			break;
		case Settings.THEME_DARKGRAY: 
			if( bTable ){
				sb.append(String.format("td.th{background:gray;border-color:lightgray;}\n"));
				sb.append(String.format("td{background:#aaaaaa;border-color:lightgray;}\n"));
			}
			
			sb.append(".head {font-size:large;}\n");
			sb.append("a {color:lightblue;}\n");
			key_r = 0;key_g = 114;key_b = 153;
			link_r = 135;link_g = 206;link_b = 235;
			break;
		}

		// Components are printed as two hex digits each; the default 255,250,205 gives "#FFFACD".
		sb.append(String.format(".key{background:#%02X%02X%02X;\r",key_r,key_g,key_b));
		sb.append("\t-webkit-border-radius:0.2em; \r");
		sb.append("\t-webkit-box-shadow:1px 1px 1px gray;\r");
		sb.append("}\r");

		sb.append(" button { width:100%; padding:0.5em 0 0.5em 0; }\n");

		// Indent classes step 8px per level, starting at 8px for i2 and reaching 72px for i10.
		sb.append(".i2{margin-left:8px;}\n");
		sb.append(".i3{margin-left:16px;}\n");
		sb.append(".i4{margin-left:24px;}\n");
		sb.append(".i5{margin-left:32px;}\n");
		sb.append(".i6{margin-left:40px;}\n");
		sb.append(".i7{margin-left:48px;}\n");
		sb.append(".i8{margin-left:56px;}\n");
		sb.append(".i9{margin-left:64px;}\n");
		sb.append(".i10{margin-left:72px;}\n");

		if( m_customFont != null && m_customFont.length() > 0 ){
			if( m_customFont.compareTo("(Serif)") == 0 ){
				sb.append("body,p,div{font-family: serif;}\n");
			}else{
				sb.append("@font-face {font-family: 'cool_font';\n");
				sb.append("src: url('");
				sb.append( m_customFont );
				sb.append("');}\n");
				sb.append("body,p,div{font-family: 'cool_font', Verdana, sans-serif;}\n");
			}
		}

		sb.append("a{word-break:break-all;}\n");

		if( Settings.getLinkUnderLine(getActivity() )){
			sb.append("a{text-decoration: none;border-bottom-style : dotted;\tborder-bottom-width : 1px;}\n");		
		}else{
			sb.append("a{text-decoration: none;border-bottom-style : none;}\n");
		}

		sb.append(String.format("a:link {color:#%02X%02X%02X;}\n",link_r,link_g,link_b));
		sb.append(String.format("a:hover {color:#%02X%02X%02X;}\n",link_r,link_g,link_b));
		sb.append(String.format("a:active {color:#%02X%02X%02X;}\n",link_r,link_g,link_b));
		sb.append(String.format("a:visited {color:#%02X%02X%02X;}\n",link_r,link_g,link_b));

		sb.append("p.resizeimage img{max-width:100%}\n");
		
		if ( mDictionary.getEBType() == Dictionary.T_STAR ) {
			// StarDict
			sb.append("blockquote{ margin:0.25em 10px;}\n");
			sb.append("k{ display:none;}\n");
		}

		int lineGap = Settings.getLineGap(getActivity());
		// Values outside 101..200 fall back to 125, so 100 becomes 125 and 150 is kept.
		if( lineGap <= 100 || lineGap >200 )
			lineGap = 125;
		sb.append(String.format("body{line-height:%d%%;}\n",lineGap));

		sb.append("</style>");
		// scrollToY is the function that onStart calls to restore the saved position.
		sb.append("<script>function scrollToY(y) { window.scrollTo(0, y); }</script>\n");
		sb.append("</head><body><div>\n");

		// When separators are turned off, every <hr/> is removed, including those created from
		// INDENT=01.
		if( Settings.getSeparator(getActivity()) ){
			sb.append( def.replaceAll(baseURL, ""));
		}else{
			sb.append( def.replaceAll(baseURL, "").replaceAll("<hr/>", ""));
		}
		
		
		// The next-page button appears only for types outside the four handled above, in
		// continuous mode without show-all, when mGraphMenu is not 1, and when the rewritten text
		// does not end with the "<!-- EOF -->" marker.
		if( mGraphMenu != 1 && mDictionary.getEBType() != Dictionary.T_PDIC && mDictionary.getEBType() != Dictionary.T_SQL
			&& mDictionary.getEBType() != Dictionary.T_STAR && mDictionary.getEBType() != Dictionary.T_MDICT
			&& Settings.getContinuousMode(getActivity() ) 
			&& !Settings.getShowAllItems(getActivity() ) 
			&&  !def.endsWith("<!-- EOF -->") ){
			sb.append("<button onclick=\"window.android.nextPage()\">" + getString(R.string.str_nextPage)+ "</button>");
		}
		sb.append("</div></body></html>");

		mWebView.clearCache(false);
		// JavaScript and the "android" bridge must be in place before the page loads, since its
		// links and onclick handlers call window.android.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Add this class to to be bridged between Java and JavaScript
		mWebView.addJavascriptInterface(new AndroidBridge(), "android");
		// The file base URL lets relative image, sound and stylesheet paths resolve inside the
		// files directory.
		mWebView.loadDataWithBaseURL(baseURL, sb.toString(), "text/html", "utf-8", null);
	}

	// -------------------------------------------------------------------------------------
	private static boolean isWithinDir(File baseDir, File target) throws IOException {
		// Canonical paths resolve ".." and links. The trailing separator keeps "/a/b" from
		// accepting "/a/bc/x", and an entry such as "../x" lands outside and is refused.
		String basePath = baseDir.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Copies each top-level .css file of fromPath into toPath, overwriting existing copies; a file
	 * that fails is printed and the loop continues.
	 */
	private void CopyMDictCss(String fromPath,String toPath){
		File dir=new File(fromPath);
		File[] files=dir.listFiles();

		for(int i=0;i<files.length;i++){
			File infile=files[i];
			if (infile.isFile() && infile.getName().endsWith(".css")) {
				File outFile = new File(toPath + File.separator + infile.getName());
				try{
					InputStream is = new FileInputStream(infile);
					// The whole file is read with one read into a buffer sized by available().
					byte[] readBytes = new byte[is.available()];
					is.read(readBytes);
					OutputStream os = new FileOutputStream(outFile);
					os.write(readBytes);
					os.close();
					is.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	// -------------------------------------------------------------------------------------
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_word, menu);
	}

	/**
	 * Builds a minimal page with theme colors only: no rewriting, no base URL, no bridge.
	 */
	public void loadData(String data) {
		StringBuffer sb = new StringBuffer();
		sb.append("<html><head>");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");	
		sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0 user-scalable=yes\" />");
		sb.append("<style>");
		int fg = getThemeColor(android.R.attr.textColorPrimary) & 0x00FFFFFF;
		int bg = getThemeColor(android.R.attr.colorBackground) & 0x00FFFFFF;
		sb.append(String.format("body,p,div { background-color:#%06X; color:#%06X; } \n",bg,fg));		
		sb.append("</style></head><body><div>\n");
		sb.append(data);
		sb.append("</div></body></html>");
		mWebView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
	}

	public void loadUrl(String url){
		// A client that returns false keeps every navigation inside this WebView instead of
		// handing it to another app.
		mWebView.setWebViewClient(new WebViewClient() {
			// prevent loading content in external browser
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
		mWebView.loadUrl(url);
		mWebView.requestFocus();
	}
	// -------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown items fall through to the superclass, which decides the result.
		boolean result = true;

		switch (item.getItemId()) {		
		case R.id.menu_share:
			share();
			break;
		case R.id.menu_bookmark:
			doBookmark();
			break;
		case R.id.menu_search:
			findDialog();
			break;
		case R.id.menu_tts:
			tts();
			break;
		default:
			result = super.onContextItemSelected(item);
		break;
		}

		return result;
	}

	public void findDialog() {
		// API 11 to 18 use the WebView's own find dialog; from API 19 a text dialog feeds
		// findAllAsync; below 11 nothing happens.
		if(Build.VERSION.SDK_INT>=11){
			if(Build.VERSION.SDK_INT<19){
				mWebView.showFindDialog("", true);
			}else{
				final EditText editText = new EditText(getActivity());
				new AlertDialog.Builder(getActivity())
				           .setTitle(getString(R.string.search_hint))
				           .setView(editText)
				           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        	   public void onClick(DialogInterface dialog, int which) {
				        		   String value = editText.getText().toString();
				        		   mWebView.findAllAsync(value);
				        	   }
				        	})
				       .show();
			}
		}
	}

	public void selectAndCopyText() {
		try {
			// Sends a left-shift key-down to the WebView; any exception is rethrown as an
			// AssertionError.
			KeyEvent shiftPressEvent = new KeyEvent(0,0,KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT,0,0);
			shiftPressEvent.dispatch(mWebView);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public void doBookmark() {
		new AlertDialog.Builder(getActivity())
			.setMessage(getString(R.string.str_bookmark_yesno))
			.setNeutralButton("YES",new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {
					String titleStr = "";

					Dictionary mDictionary = Dictionary.getInstance();
					// For types outside the four, the title is the first <BR>-separated piece
					// whose text is non-empty after removing tags; for "<b></b><BR><b>apple</b>
					// n." that is "apple n.", and if every piece is empty the title stays "". The
					// other types use the search word.
					if ( mDictionary.getEBType() != Dictionary.T_PDIC && mDictionary.getEBType() != Dictionary.T_SQL
						&& mDictionary.getEBType() != Dictionary.T_STAR && mDictionary.getEBType() != Dictionary.T_MDICT ){
						// Use 1st line for title
						String[] strs = mDefinitionStr.split("<BR>");
						for(int i=0;i<strs.length;i++){
							// strip all html tag using regexp
							titleStr = strs[i].replaceAll("<.+?>", "");
							if (titleStr.length() > 0) {
								break;
							}
						}
					}else{
						titleStr = mSearchWord;
					}

					Dictionary.Word theWord = new Dictionary.Word(titleStr,null,mDictionaryName,0,mDictionaryNumber,mPage,moffs,null,0);
					// Only positive pages are bookmarked, and the item number is stored as 0.
					if(theWord.page > 0){
						UserBookmark mBookmark = UserBookmark.getInstance();
						try {
							mBookmark.add(theWord);
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						}					
					}
				}
		}).setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).show();
	}

	private void addRecent(int page,int offs,String definition) {
		// Use 1st line for title
		String[] strs = definition.split("<BR>");
		String titleStr = "";

		for(int i=0;i<strs.length;i++){
			// strip all html tag using regexp
			titleStr = strs[i].replaceAll("<.+?>", "");
			if (titleStr.length() > 0) {
				break;
			}
		}

		Dictionary.Word theWord = new Dictionary.Word(titleStr, null,mDictionaryName, 0, mDictionaryNumber, page, offs, null, 0);
		// Page 0 or below is not recorded, so a SQL row id of 0 reached through jumpById never
		// enters the recent list.
		if (theWord.page > 0) {
			try {
				Recent mRecent = Recent.getInstance();
				mRecent.add(theWord);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
	}

	public void share(){
		ClipboardManager clipboard =
		(ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);

		if( mDefinitionStr == null || mDefinitionStr.length() == 0 )
			return;

		// The shared text is the definition as plain text followed by the dictionary name in
		// brackets and a newline.
		String content = EBPocket.htmlToUnicodeText( mDefinitionStr ) + "[" + mDictionaryName + "]\n";
		// launch share intent
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, content);

		startActivity(Intent.createChooser(intent, getString(R.string.str_share_select)));
	}

	public void tts() {
		// Without an engine nothing happens; otherwise the selection script calls back speechText.
		if( EBPocket.tts != null ){
			getSelectedTextAndSpeech();
		}
	}

	public void getSelectedTextAndSpeech(){
		// Same selection script as getSelectedTextAndSearch, but the result goes to the bridge's
		// speechText.
		String js = "(function getSelectedText() {"+
				"var txt;"+
				"if (window.getSelection) {"+
				"txt = window.getSelection().toString();"+
				"} else if (window.document.getSelection) {"+
				"txt = window.document.getSelection().toString();"+
				"} else if (window.document.selection) {"+
				"txt = window.document.selection.createRange().text;"+
				"}"+
				"window.android.speechText(txt);"+
				"})()";
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			mWebView.evaluateJavascript("javascript:"+js, null);
		}else{
			mWebView.loadUrl("javascript:"+js);
		}
	}

	public void text_to_speech(String content) {
		if( EBPocket.tts == null ){ 
			return;
		}

		// No selection: speak the whole definition
		if( content == null || ( content != null && content.length() == 0 )) {
			if( mDefinitionStr == null || mDefinitionStr.length() == 0 )
				return;

			content = EBPocket.htmlToUnicodeText( mDefinitionStr );
			content = content.replace(getString(R.string.str_nextPage),"");
		}

		// Middle-dot characters are removed before speaking.
		content = content.replaceAll("[\u30fb\u00b7]","");

		if ( content.length() > 0 ){
			// A call while speech is playing only stops it, so the menu item works as a play/stop
			// toggle.
			if ( EBPocket.tts.isSpeaking() ) {
				EBPocket.tts.stop(); 
			} else {

				Locale locale = Locale.ENGLISH;

				Matcher matcher = pat_CJK.matcher(content);
				// A single CJK character picks Chinese when the TTS locale setting is "cn",
				// otherwise Japanese. If the engine reports the language unavailable, the previous
				// language stays set.
				if (matcher.find()) {
					if(Settings.getTTSLocale(getActivity()).compareTo("cn") == 0){
						locale = Locale.CHINESE;
					}else{
						locale = Locale.JAPANESE;
					}
				}

				if( EBPocket.tts.isLanguageAvailable(locale) >= 0 ){
					EBPocket.tts.setLanguage(locale);
				}else{
					Log.d(TAG,"Error SetLocale");
				}

				int _speed = Settings.getSpeechSpeed(getContext());
				int _pitch = Settings.getSpeechPitch(getContext());
				// Settings are raised to at least 1 and divided by 5, so 5 gives the normal rate
				// 1.0, 10 gives 2.0, and 0 becomes 0.2.
				if(_speed < 1)_speed = 1;
				if(_pitch < 1)_pitch = 1;
				setSpeechRate(_speed / 5f);
				setSpeechPitch(_pitch / 5f);

				String UTT_ID = "messageID";
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// QUEUE_FLUSH drops anything queued before; the utterance id goes through the
					// Bundle overload from Lollipop and the HashMap overload before it.
					EBPocket.tts.speak(content, TextToSpeech.QUEUE_FLUSH, null, UTT_ID);
				}else{
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTT_ID);
					EBPocket.tts.speak(content, TextToSpeech.QUEUE_FLUSH, map);					
				}
				
				// The listener is attached after speak is called, and it only logs progress.
				setTtsListener();
			}
		}
	}

	private void setSpeechRate(float rate) {
		if (EBPocket.tts != null) {
			EBPocket.tts.setSpeechRate(rate);
		}
	}
	
	private void setSpeechPitch(float pitch) {
		if (EBPocket.tts != null) {
			EBPocket.tts.setPitch(pitch);
		}
	}

	@SuppressLint("NewApi") private void setTtsListener() {
		// UtteranceProgressListener exists from API 15; older versions only log.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			int listenerResult =
					EBPocket.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
						@Override
						public void onDone(String utteranceId)
						{
							Log.d(TAG,"progress on Done " + utteranceId);
						}
						
						@Override
						public void onError(String utteranceId)
						{
							Log.d(TAG, "progress on Error " + utteranceId);
						}

						@Override
						public void onStart(String utteranceId)
						{
							Log.d(TAG, "progress on Start " + utteranceId);
						}
					});

			if (listenerResult != TextToSpeech.SUCCESS) {
				Log.e(TAG, "failed to add utterance progress listener");
			}
		} else {
			Log.e(TAG, "Build VERSION is less than API 15");
		}
	}

	/**
	 * One button with no action, so the dialog only shows the message and is dismissed.
	 */
	private void showDialog(String msg) {
		new AlertDialog.Builder(getActivity())
				.setMessage(msg)
				.setNeutralButton("YES",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	public int getThemeColor(int id) {
		TypedValue typedValue = new TypedValue();
		// The attribute must resolve to a color resource, since its resource id is passed to
		// getColor.
		getActivity().getTheme().resolveAttribute(id, typedValue, true);
		int color = getResources().getColor(typedValue.resourceId);
		return color;
	}

	void show_toast(String text) {
		Toast t = Toast.makeText(getActivity(), text,Toast.LENGTH_SHORT);
		t.show();
	}

	// this interface can be used from other class to get url of current page 
	public Dictionary.Word getLastWord(){
		// Rebuilds the address of the displayed text from the current fields so that another class
		// can record or restore it.
		Dictionary.Word theWord = new Dictionary.Word(mSearchWord,null,mDictionaryName,mItemNumber,mDictionaryNumber,mPage,moffs,null,0);
		return theWord;
	}
	public String getLastDefinitionStr(){
		return mDefinitionStr;
	}

	// ==================================================================================
	private class AndroidBridge {
		// Jump to a page, optionally in another dictionary
		@JavascriptInterface
		public void jumpPage( final String arg ) {
			handler.post(new Runnable() {
				public void run ( ){
					// Address format is "page:offs[:dict]" with hexadecimal page and offset and a
					// decimal dictionary number; "1520:166A:2" gives page 5408, offset 5738 in
					// dictionary 2. Other token counts do nothing.
					StringTokenizer aSt = new StringTokenizer(arg,":");
					int nTokes = aSt.countTokens();

					if (nTokes == 2 || nTokes == 3) {
						// <A HREF="#1520:166A[:2]>
						int page = Integer.parseInt(aSt.nextToken(), 16);
						int offs = Integer.parseInt(aSt.nextToken(), 16);

						if( page >= 0 && (offs >= 0 || offs <= 2048) ){
							int _dictNo = mDictionaryNumber;

							// Switching dictionaries changes the global selection and this
							// fragment's number and name before the text is fetched, so the new
							// page and its recent entry use the target dictionary.
							if( nTokes == 3){
								_dictNo = Integer.parseInt(aSt.nextToken(),10);
								if( mDictionaryNumber != _dictNo ){
									// Need to select other dictionary
									Dictionary mDictionary = Dictionary.getInstance();
									mDictionary.selectDictionary(_dictNo);
									mDictionaryNumber = _dictNo;
									mDictionaryName = mDictionary.getDictionaryName(_dictNo);
								}
							}

							Dictionary mDict = Dictionary.getInstance();
							// The text is fetched, recorded as recent and then shown in a new
							// fragment that goes on the back stack.
							String definition = mDict.getTextByAddr(page, offs);
							addRecent(page,offs,definition);
							launchNewPage(definition,page,offs,true);
						}
					}
				}
			}); 
		}

		// Get jump link from sql-dictionary
        @JavascriptInterface
        public void jumpById( final String arg ) {
			// When show-all and search-all are both enabled, id jumps are ignored.
			if (Settings.getShowAllItems(getActivity())
				&& Settings.getSearchAllDict(getActivity())) {
				;// All-Dict mode and Jump by id does not supported
			}else{
				handler.post(new Runnable() {
					public void run ( ){
						// <A HREF="#key">
						Dictionary mDict = Dictionary.getInstance();
						// A negative row id means the key was not found, and nothing happens.
						int row_id = mDict.SearchByID(arg);
						if (row_id >= 0) {
							String definition = mDict.GetTextByRowId(row_id);
							addRecent(row_id, 0, definition);
							launchNewPage(definition, row_id, 0, true);
						}
					}
				});
			}
        }

        // Search word in dictionary
        @JavascriptInterface
        public void searchWord(final String arg) {
            handler.post(new Runnable() {  
                @Override
                public void run ( ){
                	String word = arg;
                    // Need word without anchor for mdict
                    String[] strs = arg.split("#");
                    if (strs.length > 1) {
                    	word = strs[0];
                    }

                    String packegeName = getActivity().getPackageName();
                    // The search stays within this app's package and clears activities above the
                    // search target; "individual" marks it as a single-word lookup.
                    Intent intent = new Intent(Intent.ACTION_SEARCH);
                    intent.setPackage(packegeName);
                    intent.putExtra(SearchManager.QUERY, word);
                    intent.putExtra("individual", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
        
		// Next Page
		@JavascriptInterface
		public void nextPage( ) {
			if (Settings.getShowAllItems(getActivity())) {
				;// all-dict mode does not support next-page
			}else{
				handler.post(new Runnable() {  
					@Override
					public void run ( ){
						// getNextText advances the dictionary's position, and page and offset are
						// read afterwards for that new position. Empty text means the end was
						// reached and nothing changes.
						Dictionary mDict = Dictionary.getInstance();
						String definition = mDict.getNextText();
						int page = mDict.ebxGetPage();
						int offs = mDict.ebxGetOffs();

						if( definition != null && definition.length() > 0 ){
							launchNewPage(definition,page,offs,true);
							// Scrolls this fragment's WebView, which is being replaced, not the
							// new one.
							mWebView.scrollTo(0, 0);
						}
					}
				}); 
			}
		}

		// Previous Page
		@JavascriptInterface
		public void prevPage( ) {
			if (Settings.getShowAllItems(getActivity())) {
				;// all-dict mode does not support prev-page
			}else{
				handler.post(new Runnable() {  
					@Override
					public void run ( ){
						Dictionary mDict = Dictionary.getInstance();
						String definition = mDict.getPrevText();
						int page = mDict.ebxGetPage();
						int offs = mDict.ebxGetOffs();

						if( definition != null && definition.length() > 0 ){
							// Passing false replaces the fragment without a back stack entry and
							// updates this fragment's address fields instead.
							launchNewPage(definition,page,offs,false);
							mWebView.scrollTo(0, 0);
						}
					}
				}); 
			}
		}

		// Play audio files(wav,mp3)
		@JavascriptInterface
		public void mediaPlayer( final String arg ) {
			handler.post(new Runnable() {
				public void run ( ){
					// playData resolves the path according to the dictionary type.
					playData(arg);
				}
			});
		}

		// Movie player
		@JavascriptInterface
		public void moviePlayer( final String arg ) {
			handler.post(new Runnable() {  
				public void run ( ){
					playMovie(arg);
				}});				 
		}

		// Image
		@JavascriptInterface
		public void image( final String arg ) {
			handler.post(new Runnable() {  
				public void run ( ){
					showImage(arg);
				}});
		}

        // Search selected text in dictionary
        @JavascriptInterface
        public void searchSelectedText(final String arg) {
		    	// Runs directly on the bridge thread without posting. In single pane the word
		    	// activity is finished before the search starts; a null or empty selection does
		    	// nothing.
		    	if(arg != null && arg.length() > 0){
				// Finish if not dual-pane
				if( mDualPane != true )
					getActivity().finish();

				String packegeName = getActivity().getPackageName();
				Intent intent = new Intent(Intent.ACTION_SEARCH);
				intent.setPackage(packegeName);
				intent.putExtra(SearchManager.QUERY, arg);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
        }
        
		// Speech text
		@JavascriptInterface
		public void speechText( final String arg) {
			handler.post(new Runnable() {  
				@Override
				public void run ( ){
					// text_to_speech treats a null or empty selection as "speak the whole
					// definition".
					text_to_speech(arg);
				}
			}); 
		}
	}
}
