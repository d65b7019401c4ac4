/*
 * Keeps an ordered list of dictionary words and stores it in app-private storage as a UTF-8,
 * tab-separated text file, one entry per line. Entries are identified by an MD5 hex digest of
 * their dictionary's catalog string, a document id, a page and an offset. This lets add, remove
 * and getDictionaryNumber match saved entries against the dictionaries that Dictionary.getInstance
 * currently holds. add puts the newest word first, and save can cut the file to the first entries.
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

class Bookmark {
	public ArrayList<Dictionary.Word> mList = new ArrayList<Dictionary.Word>();

	public Bookmark() {
	}

	public void load(Context context, String fileName) {
		mList.clear();
		try {
			InputStream in = context.openFileInput(fileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in, "UTF-8"));
			String s;
			while ((s = reader.readLine()) != null) {
				// item
				// Word<TAB>Definition<TAB>DictionaryName<TAB>itemNumber<TAB>dictionaryNumber<TAB>page<TAB>offset<\n>
				String[] strAry = s.split("\t");
				// save ends each line with a tab, but split drops the trailing empty string, so a
				// saved line yields nine fields; seven is the shorter form without digest and
				// document id, and any other count skips the line.
				if (strAry.length != 7 && strAry.length != 9) {
					// invalid format.
					continue;
				}
				try {
					String word = strAry[0];
					String definition = strAry[1];
					String dictionaryName = strAry[2];
					int itemNumber = Integer.parseInt(strAry[3]);
					int dictionaryNumber = Integer.parseInt(strAry[4]);
					int page = Integer.parseInt(strAry[5]);
					int offs = Integer.parseInt(strAry[6]);

					String md5 = null;
					// Seven-field lines keep a null digest and document id 0, so
					// getDictionaryNumber can never match them.
					int docId = 0;
					if (strAry.length >= 9) {
						// md5 of the catalog and document id follow
						md5 = strAry[7];
						docId = Integer.parseInt(strAry[8]);
					}

					mList.add(new Dictionary.Word(word, definition,
							dictionaryName, itemNumber, dictionaryNumber, page,
							offs, md5, docId));

				} catch (NumberFormatException nfe) {
					// A non-numeric field skips only that line; the rest of the file is still
					// read.
					continue;
				}
			}
			reader.close();
		} catch (IOException e) {
			// An I/O failure, including a file that does not exist yet, is only logged and leaves
			// whatever was read so far in the list.
			Log.e("EBPocket", e.toString());
		}
	}

	public void save(Context context, String fileName, int max) {
		try {
			OutputStream out = context.openFileOutput(fileName,
					android.content.Context.MODE_PRIVATE);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(out,
					"UTF-8"));

			// A negative max also means no limit, since the check below needs max > 0.
			int num = 0;// counter. if max=0 then no limit.
			for (Dictionary.Word item : mList) {
				writer.write(item.word + "\t" + item.definition + "\t"
						+ item.dictionaryName + "\t"
						+ String.valueOf(item.itemNumber) + "\t"
						+ String.valueOf(item.dictionaryNumber) + "\t"
						+ String.valueOf(item.page) + "\t"
						+ String.valueOf(item.offs) + "\t" + item.md5 + "\t"
						+ String.valueOf(item.docId) + "\t\n");
				num++;

				// With max 3 and five entries, the first three are written, which are the newest
				// because add inserts at index 0.
				if (max > 0 && num >= max)
					break;
			}
			writer.close();
		} catch (IOException e) {
			Log.e("EBPocket", e.getMessage());
		}
	}

	/**
	 * Finds the digest and document id of the word's dictionary, drops an existing entry at the
	 * same digest, document id, page and offset, then inserts a copy at index 0 without its
	 * definition. The list thus stays newest first with one entry per location. A
	 * NullPointerException, such as no dictionary instance, is swallowed and the word is not
	 * added.
	 */
	public void add(Dictionary.Word word) throws NoSuchAlgorithmException {
		try {
			Dictionary mDictionary = Dictionary.getInstance();
			String md5 = getStringDigest(mDictionary
					.getCatalog(word.dictionaryNumber));
			int docId = mDictionary.getDocID(word.dictionaryNumber);

			// check same item...
			int arraySize = mList.size();
			for (int i = 0; i < arraySize; i++) {
				Dictionary.Word theWord = mList.get(i);
				if (null != theWord && md5.equals(theWord.md5)
						&& theWord.docId == docId && theWord.page == word.page
						&& theWord.offs == word.offs) {
					// remove old item
					mList.remove(i);

					// Only the first match is removed; stopping here also keeps the loop from
					// reading past the shortened list.
					break;
				}
			}
			mList.add(0, new Dictionary.Word(word.word, null,
					word.dictionaryName, word.itemNumber,
					word.dictionaryNumber, word.page, word.offs, md5, docId));
		} catch (NullPointerException e) {
			// mDictionary is null.
		}
	}

	public void remove(Dictionary.Word word) {
		int arraySize = mList.size();
		// Walks from the end so that removing index i does not shift entries still to be checked;
		// every matching entry is removed, not just the first.
		for (int i = arraySize - 1; i >= 0; i--) {
			Dictionary.Word theWord = mList.get(i);
			// md5 is null for words loaded from seven-field lines.
			if ((theWord.md5 == null ? word.md5 == null : theWord.md5.equals(word.md5))
					&& theWord.docId == word.docId
					&& theWord.page == word.page && theWord.offs == word.offs) {
				mList.remove(i);
			}
		}
	}

	/**
	 * Returns the index of the loaded dictionary whose catalog digest and document id equal the
	 * stored ones, or -1 when none does, for example when that dictionary is not loaded.
	 */
	public static int getDictionaryNumber(Dictionary.Word theWord)
			throws NoSuchAlgorithmException {
		Dictionary mDictionary = Dictionary.getInstance();

		int ix = 0;
		for (ix = 0; ix < mDictionary.getDictionaryCount(); ix++) {
			String catalogName = mDictionary.getCatalog(ix);
			int docId = mDictionary.getDocID(ix);
			if (getStringDigest(catalogName).equals(theWord.md5)
					&& theWord.docId == docId) {
				return ix;
			}
		}
		return -1;
	}

	public void clear() {
		mList.clear();
	}

	/**
	 * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
	 * digits.
	 */
	public static String getStringDigest(String str)
			throws NoSuchAlgorithmException {
		StringBuilder hex = new StringBuilder();
		MessageDigest md = null;
		md = MessageDigest.getInstance("MD5");
		md.update(str.getBytes());
		byte[] digest = md.digest();
		for (int i = 0; i < digest.length; i++) {
			// toHexString drops a leading zero, so byte 0x0a alone would give "a"; padding keeps
			// it "0a" and every byte two digits wide.
			if ((digest[i] & 0xff) < 0x10) {
				hex.append("0");
			}
			hex.append(Integer.toHexString(digest[i] & 0xff));
		}
		return hex.toString();
	}
}
