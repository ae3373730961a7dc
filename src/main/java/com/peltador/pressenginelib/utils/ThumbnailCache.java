/*
 * Process-wide, lazily created cache of thumbnail drawables keyed by an identifier string, holding
 * each value through a SoftReference so the garbage collector can reclaim the bitmaps under memory
 * pressure. get returns null both for unknown keys and for entries already reclaimed, and put
 * prunes reclaimed entries on every insert, so dead keys linger only until the next put.
 */
package com.peltador.pressenginelib.utils;

import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThumbnailCache {

	private static ThumbnailCache singletonInstance;
	private Map<String,SoftReference<BitmapDrawable>> cache = new HashMap<String,SoftReference<BitmapDrawable>>();

	private ThumbnailCache() {
	}
	
	public static ThumbnailCache getInstance() {
		if (ThumbnailCache.singletonInstance==null) {
			synchronized(ThumbnailCache.class) {
				if (ThumbnailCache.singletonInstance==null) {
					ThumbnailCache.singletonInstance = new ThumbnailCache();
				}
			}
		}
		return ThumbnailCache.singletonInstance;
	}
	
	public void put(String identifier, BitmapDrawable thumb) {
		// A null thumbnail is ignored rather than stored, and an existing entry under the same
		// identifier is replaced.
		if (thumb!=null) {
			cache.put(identifier, new SoftReference<BitmapDrawable>(thumb));
			this.removeInvalidReferences();			
		}
	}
	
	private void removeInvalidReferences() {
		final List<String> removables = new ArrayList<String>();
		for(Map.Entry<String, SoftReference<BitmapDrawable>> me : cache.entrySet()) {
			final SoftReference<BitmapDrawable> reference = me.getValue(); 
			final BitmapDrawable storedValue = reference.get();
			if (storedValue==null) {
				removables.add(me.getKey());
			}
		}
		for(String removable : removables) {
			cache.remove(removable);
		}		
	}

	public BitmapDrawable get(String identifier) {
		final SoftReference<BitmapDrawable> reference = cache.get(identifier);
		if (reference!=null) {
			final BitmapDrawable value = reference.get();
			if (value!=null) return value;
		}
		return null;
	}
	
	public void clear() {
		cache.clear();
	}
}
