/*
 * Holds dictionary profiles as a list of string maps, one per section of an INI-style text file
 * read and written in MS932. load turns each [section] header into a map with the header line
 * under NAME and each key=value line as an entry, and save writes the maps back in that shape.
 * find and replace look a map up by its DICT value, and dump shows all maps in a toast.
 */
package info.lantador.ebpocket;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Profile {
    /**
     * Keys and values are Strings; NAME holds the whole header line including its brackets.
     */
    public ArrayList<Map> mList = new ArrayList<Map>();

    public void load(Context ctx, String fname) {
        mList.clear();
        // Entries that come before the first header go into this initial map, which has no NAME.
        Map<String, String>data = new HashMap<String, String>();
        try {
            InputStream is = ctx.openFileInput(fname);
            BufferedReader br = null;
            String s = null;

            br = new BufferedReader(new InputStreamReader(is, "MS932"));
            while ((s = br.readLine()) != null) {
                s = s.trim();
                // Lines are trimmed first, so an indented # also marks a comment.
                if (s.length() == 0 || s.substring(0, 1).equals("#")) {
                    // skip empty line or comment line
                }
                else {
                	if (s.substring(0, 1).equals("[")) {		// section name
                		// A finished section is kept only if it has a DICT entry, while the
                		// section open at end of file is kept whenever it has any entry: "[A]
                		// foo=1 [B] DICT=y" keeps only B, and "[A] DICT=x [B] foo=1" keeps both.
                		if (data.size() > 0 && data.get("DICT") != null) {
                			mList.add(data);
                		}
                		data = new HashMap<String, String>();
                		data.put("NAME", s);
                	}
                	else {
                		String[] strAry = s.split("=");
                		// A line without '=' is skipped, and so is "key=" with an empty value,
                		// because split drops the trailing empty string.
                		if (strAry.length > 1) {
                            data.put(strAry[0], strAry[1]);
                		}
                	}
                }
            }
            // 最後のプロファイルデータを保存
            if (data.size() > 0) {
            	mList.add(data);
            }
            br.close();
        }
        catch (IOException e) {
            Log.e("EBPocket", e.toString());
        }
    }

    public void save(Context ctx, String fname) {
        try {
            PrintWriter pw;
            OutputStream os = ctx.openFileOutput(fname, Context.MODE_PRIVATE);
            pw = new PrintWriter (new OutputStreamWriter(os, "MS932"));
            /*
         	# profile
         	#[MYPROFILE]
         	DICT=genius english-japanese
         	hoge=huga
         	die=bunrui
            */
            for (Map m : mList) {
                String nam;
                // Writes the header first, then DICT, then the other keys in HashMap order. A
                // section without a header or a DICT is written without that line.
                nam = (String)m.get("NAME");
                if (nam != null)
                	pw.write(nam + "\n");
                String dic = (String)m.get("DICT");
                if (dic != null)
                	pw.write("DICT=" + dic + "\n");
                Set set = m.keySet();
                Iterator valItr = set.iterator();
                while (valItr.hasNext()) {
                	String key = (String)valItr.next();
                    String val = (String)m.get(key); 
                    if (key.equals("NAME") || key.equals("DICT")) continue;
                	pw.write(key + "=" + val + "\n");
                }
            	// A blank line ends each section; load skips blank lines when reading back.
            	pw.write("\n");
            }
            pw.close();
        } catch (IOException e) {
           	Log.e("EBPocket", e.getMessage());
        }
    }

    /**
     * Writes COMMENT entries with a leading # and the NAME header bare, all in HashMap order, and
     * shows the whole text in one long toast.
     */
    public void dump(Context context) {
        String text = "";
        for (Map m : mList) {
        	Set set = m.keySet();
        	Iterator valItr = set.iterator();
        	while (valItr.hasNext()) {
        		String key = (String)valItr.next();
        		String val = (String)m.get(key);
        		if (key.equals("COMMENT")) {
                	text = text + "#" + val + "\n";
        		}
        		else if (key.equals("NAME")) {
                	text = text + val + "\n";
        		}
        		else {
            		text = text + key + "=" + val + "\n";
        		}
        	}
            text = text + "\n";
        }
        show_toast(context, text);
    }

    private void show_toast(Context context, String text) {
        Toast t = Toast.makeText(context, text, Toast.LENGTH_LONG);
        t.show();
    }

	/**
	 * Returns the first map whose DICT equals gname, or null; the map is the live list entry, so
	 * changes to it show up in later saves.
	 */
	public Map<String, String> find(String gname) {
		for (Map m : mList) {
			String sVal = (String)m.get("DICT");
			if (sVal != null && sVal.equals(gname)) {
				return m;
			}
		}
		return null;
	}
	
	/**
	 * Only the first map with the same DICT value is replaced; a newMap without DICT never matches
	 * and is appended.
	 */
	public void replace(Map<String, String> newMap) {
		// newMap の辞書名と対応する old Map と置き換え
		for (int i = 0; i < mList.size(); i++) {
			Map oldMap = mList.get(i);
			String sDict = (String)oldMap.get("DICT");
			String sName = newMap.get("DICT");
			if (sDict != null && sName != null && sDict.equals(sName)) {
				mList.set(i, newMap);
				return;
			}
		}
		// new map の辞書に一致するエントリーが無かった場合は末尾に追加
		mList.add(newMap);
	}

}
