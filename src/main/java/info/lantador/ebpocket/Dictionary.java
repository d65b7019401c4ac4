/*
 * Wraps a native dictionary engine, loaded through JNI, behind one shared instance and turns its
 * cursor-style interface into Java calls. Callers initialize once, set paths and select a group or
 * dictionary, then run searchWord or parseMenu. Either call sets the item count that selectItem,
 * nextItem and previousItem move within, and each selection changes what getTitle, getText,
 * ebxGetPage and ebxGetOffs report. getMatches walks that cursor over every hit to build a list of
 * Word rows, optionally with per-dictionary header rows, and appends enabled web-dictionary
 * entries after them. Most other methods forward straight to a native call, passing booleans as 1
 * or 0.
 */
package info.lantador.ebpocket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Define constants and members for EB Library
public class Dictionary {
    static {
    	// Runs at class initialization, before the static fields below are set, so the library is
    	// present before sInstance exists; if it cannot be found, class initialization fails with
    	// UnsatisfiedLinkError.
    	System.loadLibrary("eblib2-jni");
    }
    /**
     * Native entry points implemented in the loaded library; the Java wrappers below add cursor
     * bookkeeping or boolean-to-int conversion where needed.
     */
    public native void ebxInitializeDictionary();
    public native void ebxFinalizeDictionary();
    
    public native void ebxReloadProfile();
    public native void ebxPreOpen();
    public native int  ebxReloadGroup(String grpName);
    
    public native int ebxSetDictionaryPath(String path);
    public native int ebxSetDictionaryPath2(String path);
    public native int ebxSetDataPath(String path);
    public native int ebxSelectGroup(String grpName, boolean bFindGroup);
    public native void ebxSaveGroup(String grpName);
    public native int  ebxGetDictionaryCount();
    public native int  ebxSelectDictionary(int dictno);
    public native int  ebxGetCurrentDictionaryNumber();
    public native int  ebxGetDictionaryNumber();
    public native String  ebxGetDictionaryName(int dictno);
    public native String  ebxGetDirName(int dictno);
    
    public native int  ebxAddCatalog(String catalogname);
    public native int  ebxAddDictionary(String catalogname, int docId);
    public native int  ebxDelDictionary(int dictno);
    public native void ebxMoveDictionary(int from, int to);
    
    public native int  ebxGetDocID(int dictno);
    public native String  ebxGetCatalog(int dictno);
    
    public native int  ebxSearchWord(String keyword);
    public native int  ebxGetCount();
    public native int  ebxGetHitCount(int dictno);
    public native int  ebxSelectItem(int itemno);
    
    public native String ebxGetText();
    public native String ebxGetTextByAddr(int dictno, int page, int offs);
    public native String ebxGetNextText();
    public native String ebxGetPrevText();
    public native String ebxGetRawTextByAddr(int dictno, int page, int offs);
    public native String ebxGetTitle();
    public native int  ebxGetPage();
    public native int  ebxGetOffs();
    public native String ebxGetMenu(int dictno);
    public native String ebxGetGraphicMenu(int dictno);
    public native int  ebxParseMenu(int dictno);
    public native String ebxGetCopyright(int dictno);
    
    public native int  ebxGetEBType();
    public native int  ebxSetMaxHit(int maxHit);
    public native int  ebxSetContinuousMode(int associating);
    public native int  ebxSetPDicPhonetic(int phonetic);
    public native int  ebxSetSearchAllDict(int searchAll);
    public native int  ebxSelectSearchMethod(int searchMethod);
    public native int  ebxSetIncrementalSearch(int increment);
    public native int  ebxSetRomakana(int romakana);
    public native int  ebxSetUseUnicode(int useUCS);
    public native int  ebxSetWordInflect(int wordInflect);
    public native int  ebxSetUnaccentedString(int unaccentedString);
    public native int  ebxSetHighlight(int highlight);
    public native int  ebxSetWikipedia(int wikipedia);
    
    public native int  ebxSetFontSize(int fontsize);
    public native void ebxSetBMPColor(int fr, int fg, int fb, int br, int bg, int bb);
    public native void ebxClearGaijiCache();
    
    public native int  ebxComplexCount(int dictNo);
    public native String ebxComplexTitle(int dictNo, int cplxGrpNo);
    public native int  ebxComplexItemCount(int dictNo, int cplxGrpNo);
    public native String ebxComplexItemTitle(int dictNo, int cplxGrpNo, int itemNo);
    public native String ebxComplexCandidate(int dictNo, int cplxGrpNo, int itemNo);
    public native int  ebxComplexSearch(int dictNo, int cplxGrpNo, String word1,
    											String word2, String word3,
    											String word4, String word5 );
    public native int  ebxHaveSearchMethod(int groupNo, int searchMethod);

    ////// transfer search results                   //////
    public native int  ebxSearchByID(String strIDKey);
    public native String ebxGetTextByRowId(int row_id);
    
    ////// Create DSL_FTS database from DSL text     //////
    public native int  ebxCreateDSLIndex(String indexDir, int maxTerm, int maxWord);
    
    ////// Stop search                               //////
    public native void ebxStop();
 
    // Class used for returning search results (an array of words)
    public static class Word {
    	/**
    	 * One result row; getMatches also uses it for header rows, which carry the word "-----",
    	 * itemNumber -1 and the hit count inside dictionaryName.
    	 */
    	public Word(String wd, String def, String dictname, int itm, int dicno, int p, int o, String m, int doc)
    	{
    		word = wd;
    		definition = def;
    		dictionaryName = dictname;
    		itemNumber = itm;
    		dictionaryNumber = dicno;
    		page = p;
    		offs = o;
    		md5 = m;
    		docId = doc;
    	}
    
        public final String word;
        public final String definition;
        public final String dictionaryName;
    	public final String md5;
        public final int itemNumber;
        public final int dictionaryNumber;
        /**
         * page and offs are the values ebxGetPage and ebxGetOffs report for the selected item, the
         * same pair getTextByAddr and getRawTextByAddr take.
         */
        public final int page;
        public final int offs; 
        public final int docId;
    }

    /**
     * Search method codes passed to selectSearchMethod and haveSearchMethod; ST_SEARCH_INCREMENT
     * is never sent to the native side as is.
     */
    public static final int ST_SEARCH_WORD = 0;
    public static final int ST_SEARCH_ENDWORD = 1;
    public static final int ST_SEARCH_EXACT = 2;
    public static final int ST_SEARCH_CROSS = 3;
    public static final int ST_SEARCH_KEYWORD = 4;
    public static final int ST_SEARCH_FULL_TEXT = 5;
    public static final int ST_SEARCH_AUTO = 6;
    public static final int ST_SEARCH_MULTI = 7;
    public static final int ST_SEARCH_MENU = 8;
    public static final int ST_SEARCH_GRAPH_MENU = 9;
    public static final int ST_SEARCH_INCREMENT = 10;

    public static final int T_EB = 0;
    public static final int T_EPWING = 1;
    public static final int T_GAI = 2;
    public static final int T_DEFAULT = 3;
    public static final int T_PDIC = 4;
    public static final int T_SQL = 5;
    public static final int T_STAR = 6;
    public static final int T_MDICT = 7;

    /**
     * Removes bold, superscript and subscript tags in any letter case from titles, so "<B>cat</b>"
     * becomes "cat" in the word list.
     */
    public static final Pattern pat = Pattern.compile("</?b>|</?SU[PB]>|", 
                                                                     Pattern.CASE_INSENSITIVE);
    
    /** Singleton */
    private static final Dictionary sInstance = new Dictionary();

    // Class members
    public boolean mInitialized = false;
    public String m_dictionaryPath = null;
    public String m_dictionaryPath2 = null;
    public String m_dataPath = null;
    public String m_grpName = null;
    public String m_lastQuery = "";
    /**
     * mWords and mCurrentWord form the item cursor shared by searchWord, parseMenu, getMatches and
     * the select/next/previous methods; mWords bounds every selection.
     */
    private         int                             mWords = 0;
    private         int                             mCurrentWord = 0;
    /**
     * Progress counters that seachCallback overwrites; searchWord zeroes them so a new search does
     * not show the previous one's progress.
     */
    public          int                             m_nRead = 0;
    public          int                             m_blks = 0;
    /**
     * Dictionary used by getTextByAddr and getRawTextByAddr, so selectDictionary must be called
     * before reading text by address.
     */
    public          int                             m_dictNumber = 0;

    // Returns the singleton Dictionary object
    public static Dictionary getInstance() {
        return sInstance;
    }
    
    private Dictionary() {
        mInitialized = false;
    }
 
    protected void terminate() {
        // Clearing mInitialized lets a later initialize() run the native setup again after
        // finalization.
        this.ebxFinalizeDictionary();
        mWords = 0;
        mInitialized = false;
    }

    // Initialize the dictionary.
    public void initialize() {
        // Guarded so repeated calls do not reinitialize the native side while it is live.
        if (!mInitialized) {
            this.ebxInitializeDictionary();
            mInitialized = true;
        }
    }

    public void setDictionaryPath(String path) {
        // Unlike setDictionaryPath2, this calls trim() on the argument directly, so a null path
        // throws NullPointerException.
        m_dictionaryPath = path.trim();
        ebxSetDictionaryPath(m_dictionaryPath);
    }

    public void setDictionaryPath2(String path) {
        // A null path is kept as null in Java but sent to the native side as an empty string.
        m_dictionaryPath2 = (path != null) ? path.trim() : null;
        ebxSetDictionaryPath2((m_dictionaryPath2 != null) ? m_dictionaryPath2 : "");
    }

    public void reloadProfile() {
        this.ebxReloadProfile();
    }

    public void setDataPath(String path) {
        m_dataPath = path;
        ebxSetDataPath((m_dataPath != null) ? m_dataPath : "");
    }
    
    /**
     * Builds the result list in cursor order: item i of the native result set becomes a Word with
     * itemNumber i. When bGroup is true, a header row is inserted each time the dictionary number
     * differs from the previous item's.
     */
    public List<Word> getMatches(boolean bGroup) {
        List<Word> ret = new ArrayList<Word>();
        int dic = -1;
        String dicname = null;
        String wd = null;
        String def = null;
        int item = 0;
        String md5 = null;

        // Refreshes mWords from the native count first, since selectItem below ignores any index
        // not below mWords.
        mWords = ebxGetCount();
        for( int i = 0 ; i < mWords ; i++ ) {
            selectItem( i );
            Matcher m = pat.matcher(getTitle());
            wd = m.replaceAll("");
            // dic starts at -1, so the first hit always starts a new group; for example, hits from
            // dictionaries 0,0,1 give the header for 0, two rows, the header for 1, and one row.
            if (getDictionaryNumber() != dic) {
                dic = getDictionaryNumber();
                dicname = getDictionaryName(dic);
                if (bGroup)
                    ret.add(new Word("-----", "", dicname + "(" + ebxGetHitCount(dic) + ")", -1, dic, 0, 0, null, 0));
            }
            item = i;
            // Definitions and md5 are left null here; only the title and address are read per hit.
            def = null;
            int p = ebxGetPage();
            int o = ebxGetOffs();
            ret.add(new Word(wd, def, dicname, item, dic, p, o, md5, 0));
        }
        // Web dictionary entries are numbered after the search hits
        item = mWords;
        
        // Web rows reuse the last query as their word, because they stand for sending that query
        // to a web dictionary. itemNumber continues from mWords, and dictionaryNumber is
        // WEB_DICTIONARY_BASE plus the raw index. With 3 hits and web entries 0 (disabled) and 1
        // (enabled), the one web row gets item 3 and dictionary BASE+1.
        if (hasWebDictionary()) {
            final WebDictionary dict = WebDictionary.getInstance();
            // The header is added only when hasWebDictionary found at least one enabled entry with
            // a non-empty prefix.
            if (bGroup && dict.size() > 0)
                ret.add(new Word("-----", "", "Web Dictionary", -1, WebDictionary.WEB_DICTIONARY_BASE, 0, 0, null, 0));
            for (int i = 0; i < dict.size(); i++) {
                final WebDictionary.Info info = dict.get(i);
                if (info.use && info.pre.length() > 0) {
                    ret.add(new Word(m_lastQuery, null, info.title,
                                                item, i + WebDictionary.WEB_DICTIONARY_BASE, 0, 0, null, 0));
                    ++item;
                }
            }
        }
      
        if (ret == null)
            ret = Collections.emptyList();
        
        return ret;
    }

    /**
     * True as soon as one web dictionary entry is enabled and has a non-empty pre string; false
     * when the list is empty.
     */
    private boolean hasWebDictionary() {
       final WebDictionary dict = WebDictionary.getInstance();
       for (int i = 0; i < dict.size(); i++) {
           final WebDictionary.Info info = dict.get(i);
           if (info.use && info.pre.length() > 0) {
               return true;
           }
       }
       return false;
    }

    public int selectGroup(String grpName, boolean bFindGroup) {
        // The name is stored so that reloadGroup(null) can reload this same group later.
        m_grpName = grpName;
        int nDicts = ebxSelectGroup(grpName, bFindGroup);
        return nDicts;
    }
    
    public void saveGroup(String grpName) {
        this.ebxSaveGroup(grpName);
    }
    
    public void preOpen() {
        this.ebxPreOpen();
    }
    
    public int reloadGroup(String grpName) {
        // A null name keeps the previously selected group, so it must have been set by selectGroup
        // or an earlier reloadGroup.
        if (grpName != null)
            m_grpName = grpName;
        
        int nDicts = this.ebxReloadGroup(m_grpName);
        return nDicts;
    }
 
    public int getDictionaryCount() {
        return this.ebxGetDictionaryCount();
    }

    public int selectDictionary(int dictno) {
        // Stored before the native call so the address-based text methods use this dictionary even
        // if selection fails.
        m_dictNumber = dictno;
        return this.ebxSelectDictionary(dictno);
    }

    public String getDictionaryName(int dictno) {
        return this.ebxGetDictionaryName(dictno);
    }

    public String getDirName(int dictno) {
        return this.ebxGetDirName(dictno);
    }

	public int addCatalog(String catalogname) {
		return this.ebxAddCatalog(catalogname);
	}

	public int addDictionary(String catalogname, int docId) {
		return this.ebxAddDictionary(catalogname, docId);
	}

	public int delDictionary(int dictno) {
		return this.ebxDelDictionary(dictno);
	}

	public void moveDictionary(int from, int to) {
		this.ebxMoveDictionary(from, to);
	}
	

	
    public int getDictionaryNumber () {
        return this.ebxGetDictionaryNumber();
    }

    public int getDocID(int dictno) {
		return this.ebxGetDocID(dictno);
	}	
	
    public String getCatalog(int dictno) {
		return this.ebxGetCatalog(dictno);
	}
   
    public int searchWord(String keyword) {
        // Remembers the query for the web-dictionary rows in getMatches and resets the cursor to
        // the first item; the native hit count becomes the new bound.
        m_lastQuery = keyword;
        m_nRead =0;
        m_blks =0;
    	mCurrentWord = 0;
        mWords = this.ebxSearchWord(keyword);
        return mWords;
    }

    public void clear() {
        // Only empties the Java-side bound, so selectItem then refuses every index; native results
        // are not released.
        mWords = 0;
    }

    public int getCount() {
        return mWords;
    }

    public int getHitCount(int dictno) {
        return this.ebxGetHitCount(dictno);
    }

    public String getText() {
        return this.ebxGetText();
    }

    public String getTextByAddr(int page, int offs) {
        return this.ebxGetTextByAddr(m_dictNumber, page, offs);
    }

    public String getNextText() {
        return this.ebxGetNextText();
    }

    public String getPrevText() {
        return this.ebxGetPrevText();
    }

    public String getRawTextByAddr(int page, int offs) {
        return this.ebxGetRawTextByAddr(m_dictNumber, page, offs);
    }

    public String getTitle() {
        return this.ebxGetTitle();
    }

    public String getMenu(int dictno) {
        return this.ebxGetMenu(dictno);
    }

    public String getGraphicMenu(int dictno) {
        return this.ebxGetGraphicMenu(dictno);
    }

    public int  parseMenu(int dictno) {
        mCurrentWord = 0;
        // The parsed menu entries replace the search results as the item set the cursor walks.
        mWords = this.ebxParseMenu(dictno);
        return mWords;
    }

    public String getCopyright(int dictno) {
        return this.ebxGetCopyright(dictno);
    }

    public int  getEBType() {
        return this.ebxGetEBType();
    }

    public int selectItem(int itemno) {
        int nRet = 0;
        // An out-of-range index, including any index when mWords is 0, leaves the cursor unchanged
        // and returns 0 without a native call.
        if( itemno >= 0 && itemno < mWords) {
            mCurrentWord = itemno;
            nRet = ebxSelectItem(mCurrentWord);
        }
        return nRet;
    }

    public int nextItem() {
        // Clamped at the last item, so calling at the end reselects the same item instead of
        // running past it.
        if( mCurrentWord < mWords - 1 )
            mCurrentWord++;
        int ret = ebxSelectItem( mCurrentWord );

        return ret;
    }

    public int previousItem() {
        // Clamped at item 0, so calling at the start reselects the first item.
        if( mCurrentWord > 0 )
            mCurrentWord--;
        int ret = ebxSelectItem( mCurrentWord );

        return ret;
    }

    public void setMaxHit(int maxHit) {
        this.ebxSetMaxHit(maxHit);
    }

    public void setContinuousMode(boolean continuousMode) {
        this.ebxSetContinuousMode(continuousMode ? 1 : 0);
    }

    public void setPDicPhonetic(boolean phonetic) {
        this.ebxSetPDicPhonetic(phonetic ? 1 : 0);
    }

    public void setSearchAllDict(boolean searchAll) {
        this.ebxSetSearchAllDict(searchAll ? 1 : 0);
    }

    public void selectSearchMethod(int method) {
        // Incremental search is sent to the native side as a plain word search; the incremental
        // behaviour is switched separately through setIncrementalSearch.
        if (method == ST_SEARCH_INCREMENT) {
            this.ebxSelectSearchMethod(ST_SEARCH_WORD);
        } else {
            this.ebxSelectSearchMethod(method);
        }
    }

    public void setIncrementalSearch(boolean increment) {
        this.ebxSetIncrementalSearch(increment ? 1 : 0);
    }
    
    public void setRomakana(boolean romakana) {
        this.ebxSetRomakana(romakana ? 1 : 0);
    }
    
    public void setUseUnicode(boolean useUCS) {
        this.ebxSetUseUnicode(useUCS ? 1 : 0);
    }
    
    public void setWordInflect(boolean wordInflect) {
        this.ebxSetWordInflect(wordInflect ? 1 : 0);
    }
    
    public void setUnaccentString(boolean unaccentedString) {
    	this.ebxSetUnaccentedString(unaccentedString ? 1 : 0);
    }
    
    public void setHighlight(boolean highlight) {
        this.ebxSetHighlight(highlight ? 1 : 0);
    }
    
    public void setWikipedia(boolean Wikipedia) {
        this.ebxSetWikipedia(Wikipedia ? 1 : 0);
    }

    /** Set the font size for text width.
     */
    public void setFontSize(int fontsize) {
        this.ebxSetFontSize(fontsize);
    }

    /** Set the Foregroud-Background color for formated text.
     *    fr: font RED,    fg: font GREEN,    fb: font BLUE
     *    br: backgrd RED, bg: backgrd GREEN, bb: backgrd BLUE
     */
    public void setBMPColor(int fr, int fg, int fb, int br, int bg, int bb) {
        this.ebxSetBMPColor(fr, fg, fb, br, bg, bb);
    }
    
    /** Clear the Gaiji Cache.
      */
     public void clearGaijiCache() {
         this.ebxClearGaijiCache();
     }
     
     public int getComplexCount(int groupNo) {
         return this.ebxComplexCount(groupNo);
     }

     public String getComplexTitle(int groupNo, int itemNo) {
         return this.ebxComplexTitle(groupNo, itemNo);
     }

     public int getComplexItemCount(int groupNo, int itemNo1) {
         return this.ebxComplexItemCount(groupNo, itemNo1);
     }

     public String getComplexItemTitle(int groupNo, int itemNo1, int itemNo2) {
         return this.ebxComplexItemTitle(groupNo, itemNo1, itemNo2);
     }

     public String getComplexCandidate(int groupNo, int itemNo1, int itemNo2) {
         return this.ebxComplexCandidate(groupNo, itemNo1, itemNo2);
     }
     public int complexSearch( int groupNo, int itemNo1, String word1,
             String word2, String word3, String word4, String word5 ) {
         return this.ebxComplexSearch(groupNo, itemNo1, word1, word2, word3, word4, word5);
     }

     public boolean haveSearchMethod(int groupNo, int searchMethod) {
         // The native side reports availability as an int; any non-zero value counts as supported.
         return ( ebxHaveSearchMethod(groupNo, searchMethod) != 0 );
     }
     
     public void seachCallback(int nRead, int blks) {
         m_nRead = nRead;
         m_blks = blks;
     }
     
     public void stop() {
         this.ebxStop();
     }
     
    ////// transfer search results                   //////
    public int  SearchByID(String strIDKey) {
    	int row_id = ebxSearchByID(strIDKey);
    	return row_id;
    }
    public String  GetTextByRowId(int row_id) {
    	return ebxGetTextByRowId(row_id);
    }

    ////// create DSL_FTS database from DSL text     //////
    public int  CreateDSLIndex(String indexDir, int maxTerm, int maxWord) {
    	return ebxCreateDSLIndex(indexDir, maxTerm, maxWord);
    }
}
