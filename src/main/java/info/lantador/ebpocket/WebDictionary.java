/*
 * Keeps one process-wide list of web dictionary definitions, each an Info with a title, pre and
 * post strings, a text encoding and a use flag. ensureLoaded fills the list once on a background
 * thread, from files/engines.txt or, if that file is absent, from the bundled raw resource. save
 * writes the list back to files/engines.txt in the same tab-separated layout. size and get share
 * the instance lock with the loader, and set, add, remove and setUse edit entries by index.
 */
package info.lantador.ebpocket;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class to manage list of web dictionaries.
 */
public class WebDictionary {

    public static final int WEB_DICTIONARY_BASE = 1000;
    /**
     * The loaded list is padded with reserved, unused entries up to this count.
     */
    private static final int MIN_WEB_DICTIONARIES = 16;
    public static final int WEB_ENCODE_UTF8 = 0;
    public static final int WEB_ENCODE_EUC = 1;
    public static final int WEB_ENCODE_SJIS = 2;

    /**
     * Plain holder for one dictionary line; its public fields are changed in place by setUse.
     */
    public static class Info {
        public Info(String title, String pre, String post, int encode, boolean use) {
            this.title = title;
            this.pre = pre;
            this.post = post;
            this.encode = encode;
            this.use = use;
        }
        public String title;
        public String pre;
        public String post;
        public int encode;
        public boolean use;
    }

    private static final WebDictionary sInstance = new WebDictionary();

    public static WebDictionary getInstance() {
        return sInstance;
    }

    private WebDictionary() {
    }

    /**
     * Set only once loadEngines has parsed the whole source and added the padding.
     */
    private boolean mLoaded = false;
    private List<Info> infoList = new ArrayList<Info>();

    /*
     * Launch async loading of web dictionaries.
     */
    public synchronized void ensureLoaded(final Context context) {
        // This check only avoids starting a thread. Two calls made before the first load ends both
        // start one, and loadEngines checks mLoaded again under the lock, so the second returns
        // without reading.
        if (mLoaded) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    loadEngines(context);
                } catch (IOException e) {
                    // An IOException is rethrown unchecked on the worker thread, and mLoaded stays
                    // false.
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /*
     * Load the engines.txt file, which contains definitions of each web
     * dictionary.
     */
    private synchronized void loadEngines(Context context) throws IOException {
        if (mLoaded) {
            return;
        }

        Resources res = context.getResources();
        // A copy in the app's files directory, written by save, takes precedence over the bundled
        // R.raw.engines default.
        File f = new File(context.getFilesDir().toString() + "/engines.txt");
        BufferedReader br;
        if (f.exists() == true) {
            FileReader fr = new FileReader(f);
            br = new BufferedReader(fr);
        } else {
            InputStream is = res.openRawResource(R.raw.engines);
            // Both readers use the default charset.
            br = new BufferedReader(new InputStreamReader(is));
        }
        try {
            for (;;) {
                String s = br.readLine();
                if (s == null) {
                    break;
                }
                String[] strings = TextUtils.split(s, "\t");
                // Each line needs at least five tab-separated fields: title, pre, post, encoding
                // and use. Shorter lines are skipped and extra fields are ignored.
                if (strings.length >= 5) {
                	// Encoding names match case-insensitively after trimming; any name other than
                	// utf8, euc or sjis falls back to UTF-8.
                	int encode = WEB_ENCODE_UTF8;
                	if (strings[3].trim().equalsIgnoreCase("utf8")) {
                		encode = WEB_ENCODE_UTF8;
                	} else if (strings[3].trim().equalsIgnoreCase("euc")) {
                		encode = WEB_ENCODE_EUC;
                	} else if (strings[3].trim().equalsIgnoreCase("sjis")) {
                		encode = WEB_ENCODE_SJIS;
                	}
                	boolean use = true;
                	// Only the exact, untrimmed string true enables an entry; "True" or "true "
                	// reads as false.
                	if (strings[4].equals("true")) { use = true; }
                	else { use = false; }
                	
                    infoList.add(new Info(strings[0].trim(), strings[1].trim(), strings[2].trim(), encode, use));
                }
            }
        } finally {
            br.close();
        }
        // add reserved
        while (infoList.size() < MIN_WEB_DICTIONARIES) {
            infoList.add(new Info("(Reserved)", "", "", WEB_ENCODE_UTF8, false));
        }
        mLoaded = true;
    }

    /*
     * Save the engines.txt file, which contains definitions of each web
     * dictionary.
     */
    public void save(Context context) {
    	try {
    		// FileWriter replaces any existing file.
    		FileWriter fw = new FileWriter(context.getFilesDir().toString() + "/engines.txt");
    		BufferedWriter bw = new BufferedWriter(fw);
    		// Reserved padding entries are written like any other, so they come back from the file
    		// on the next load.
    		int nDics = infoList.size();
    		for (int i=0; i<nDics; i++) {
    			Info info = infoList.get(i);
    			String sEncode = "utf8";
    			switch (info.encode) {
    			// An unknown encode value falls through the default label into the UTF-8 case.
    			default:
				case WEB_ENCODE_UTF8: sEncode = "utf8"; break;
				case WEB_ENCODE_EUC:sEncode = "euc"; break;
				case WEB_ENCODE_SJIS: sEncode = "sjis"; break;
    			}
    			String sUse;
    			if (info.use == true) { sUse = "true"; }
    			else { sUse = "false"; }
    			// Uses the same five-field layout loadEngines parses, so a saved list reads back
    			// with the same titles, encodings and flags.
    			String s = info.title + "\t" + info.pre + "\t" + info.post + "\t" + sEncode + "\t" + sUse + "\n";
    			bw.write(s);
    		}
    		bw.close();
    	}
    	catch (FileNotFoundException e) {
    		Log.e("error", e.toString());
    	}
    	catch (IOException e) {
    		Log.e("error", e.toString());
    	}
    }


    // size and get wait for a load in progress, since loadEngines holds the same lock.
    public synchronized int size() {
        return infoList != null ? infoList.size() : 0;
    }
    public synchronized Info get(int location) {
        // Out-of-range indexes give null rather than an exception.
        return (location >= 0 && location < infoList.size()) ? infoList.get(location) : null;
    }
    public void set(int location, Info newInfo) {
        // Out-of-range indexes are ignored, as in remove and setUse.
        if (location >= 0 && location < infoList.size()) {
            infoList.set(location, newInfo);
        }
    }
    public int add(Info newInfo) {
    	infoList.add(newInfo);
    	// Returns the new size, which is the appended entry's index plus one.
    	return (infoList.size());
    }
    public void remove(int location) {
    	if (location >= 0 && location < infoList.size()) {
    		infoList.remove(location);
    	}
    }
    public void setUse(int location, boolean use) {
    	if (location >= 0 && location < infoList.size()) {
       		Info info = infoList.get(location);
       		// Changes the flag on the stored Info object itself; the set call then stores that
       		// same object again.
       		info.use = use;
       		infoList.set(location, info);
    	}
    }
}
