/*
 * Process-wide singleton holding two time-limited caches: a bounded map of IdBitmap images keyed
 * by string id for MOREGAMES_CACHE_TYPE, and a single list of MoreGame entries. The public methods
 * are synchronized on the instance, so the private helpers run under that lock. An entry older
 * than CACHE_TIME_LIMIT is dropped when it is next read, and evicted or expired images have their
 * bitmaps recycled.
 */
package com.melberen.helpout.jewels.resources;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class CacheManager {

	public static final int  MOREGAMES_CACHE_TYPE = 3;
	
	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	private final long		CACHE_TIME_LIMIT	= 10 * 60 * 1000;
	/**
	 * Indexed by cache type minus one, so type 3 maps to index 2, a limit of 8 images.
	 */
	private final int[]     CACHE_ENTRY_LIMIT	= {8, 2, 8};
	
	private LinkedHashMap<String, CacheEntry>	moreGamesCache;
	
	private Vector<MoreGame>					moreGames;
	private long								moreGamesTime;
	
	private CacheManager() {
		moreGamesCache			= new LinkedHashMap<String, CacheEntry>();
	}
	
	public static CacheManager getInstance() {
		return CacheManagerHolder.INSTANCE;		
	}

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class.
     */
    private static class CacheManagerHolder {
        private final static CacheManager INSTANCE = new CacheManager();
    }
  
    // **** CACHE GENERICA **** 
    
    public synchronized IdBitmap getEntry(int cacheType, String id) {
    	// Any type other than MOREGAMES_CACHE_TYPE returns null, as if the id were missing.
    	return 
    		cacheType == MOREGAMES_CACHE_TYPE ?
    			getEntry(moreGamesCache, id) :
    			null; 			
    }	

    public synchronized void putEntry(int cacheType, String id, IdBitmap obj) {    	
    	LinkedHashMap<String, CacheEntry> cache = null;
    	
    	if (cacheType == MOREGAMES_CACHE_TYPE)
    		cache = moreGamesCache;
    	
    	if (cache != null) 
    		putEntry(cache, id, obj);
    }
    
    private class CacheEntry {
    	public IdBitmap obj;
    	public long		timestamp;
    	
    	public CacheEntry(IdBitmap o, long gcTime) {
    		obj			= o;
    		timestamp	= gcTime;
    	}
    }
    
    // service method
    private void cleanOlds(LinkedHashMap<String, CacheEntry> cache) {
    	// limitazione numero elementi
    	int entryLimit = 0;
    	
    	// cache types are numbered from 1
    	if (cache == moreGamesCache)
    		entryLimit = CACHE_ENTRY_LIMIT[MOREGAMES_CACHE_TYPE - 1];

    	// The map iterates in insertion order, and getEntry reinserts an id on each hit, so the
    	// first key is the least recently used. With a limit of 8, putting a ninth id recycles and
    	// removes that first key.
    	while (cache.size() > entryLimit) {      		
    		Iterator<String> i = cache.keySet().iterator();
    		
    		if (i.hasNext()) {
    			String firstKey = i.next();
    			if (cache.get(firstKey) != null)
    				cache.get(firstKey).obj.recycle();
    			cache.remove(firstKey);
    		}
    	}
    }
    
    private void putEntry(LinkedHashMap<String, CacheEntry> cache, String id, IdBitmap obj) { 
    	// An id that is already present keeps its old bitmap and timestamp, and the new obj is not
    	// stored.
    	if (!cache.containsKey(id)) {
			CacheEntry ce = new CacheEntry(obj, Calendar.getInstance().getTimeInMillis());
			cache.put(id, ce);
			cleanOlds(cache);
    	}
	}
    
	private IdBitmap getEntry(LinkedHashMap<String, CacheEntry> cache, String id) {
		if (cache.containsKey(id)) {
			CacheEntry ce = cache.get(id);
			// A fresh hit is removed and put back, which moves it to the end of the order. A stale
			// entry is recycled and removed, and null is returned.
			if (Calendar.getInstance().getTimeInMillis() - ce.timestamp < CACHE_TIME_LIMIT) {
				cache.remove(id);
				cache.put(id, ce);
				return ce.obj;
			}
			else {
				if (cache.get(id) != null)
					cache.get(id).obj.recycle();
				cache.remove(id);
			}
		}
		
		return null;
	}
	
	// **** MORE GAMES CACHE **** 
    
	public synchronized Vector<MoreGame> getMoreGames() {
		Vector<MoreGame> moreGames = null;
		
		if (this.moreGames != null) {
			// The list is kept for ten minutes from the last putMoreGames. Once stale, it is
			// discarded here and null is returned.
			if (Calendar.getInstance().getTimeInMillis() - moreGamesTime < CACHE_TIME_LIMIT) {
				moreGames = this.moreGames;
			}
			else {
				this.moreGames = null;
			}
		}
		
		return moreGames;
	}

    public synchronized void putMoreGames(Vector<MoreGame> moreGames) {
 		moreGamesTime = Calendar.getInstance().getTimeInMillis();
	    this.moreGames = moreGames;
	}
	
    public synchronized void clearMoreGames() {
		this.moreGames = null;
	}
	
    public synchronized void clearAll() {
		moreGamesCache.clear();
		moreGames		= null;

		System.gc();
	}
}
