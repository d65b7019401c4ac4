/*
 * Keeps one shared list of search keywords, most recent first, loaded from and saved to an
 * app-private UTF-8 file with one keyword per line. add moves a keyword to the front, and load
 * replaces the whole list with the file's lines.
 */
package info.lantador.ebpocket;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

class History {
    private static final History sInstance = new History();
    public ArrayList<String> mList = new ArrayList<String>();

    public static History getInstance() {
        return sInstance;
    }

    public void load(Context ctx, String fileName) {
        // Cleared before reading, so a missing file leaves the list empty and a read error leaves
        // only the lines read so far.
        mList.clear();
        try {
            InputStream is = ctx.openFileInput(fileName);
            BufferedReader br = null;
            String s = null;

            br = new BufferedReader(new InputStreamReader (is, "UTF-8"));
            while ((s = br.readLine()) != null) {
                mList.add(s);
            }
            br.close();
        } catch (IOException e) {
            Log.e("EBPocket", e.toString());
        }
    }

    public void save(Context ctx, String fileName) {
        try {
            PrintWriter pw;
            OutputStream os = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            pw = new PrintWriter (new OutputStreamWriter (os, "UTF-8"));
            for (String s : mList) {
                // Empty entries are not written.
                if (s.length() > 0) {
                    pw.write(s + "\n");
                }
            }
            pw.close();
        } catch (IOException e) {
        	Log.e("EBPocket", e.getMessage());
        }
    }

    public void add(String keyword) {
        if (keyword == null || keyword.length() == 0) {
            return;
        }

        // Removes every copy, not just the first: with [b, a, b], adding b gives [b, a].
        for (int i = mList.indexOf(keyword); i != -1; i = mList.indexOf(keyword)) {
            mList.remove(i);
        }

        mList.add(0, keyword);
    }

    public void clear() {
        mList.clear();
    }
    
    public void remove(int position) {
    	// Out-of-range positions are ignored.
    	if (position >= 0 && position < mList.size()) {
    		mList.remove(position);
    	}
    }
}
