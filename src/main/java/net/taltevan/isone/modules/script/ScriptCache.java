/*
 * Holds objects in one process-wide synchronized map shared by the static put and get, capped at
 * 5000 entries.
 */
package net.taltevan.isone.modules.script;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ScriptCache {
    private static final int MAX_ENTRIES = 5000;
	
	@SuppressWarnings("unchecked")
	private static Map scriptCache =  Collections.synchronizedMap(new LinkedHashMap() {
    	
		// The map keeps insertion order, so once a put makes the size 5001 the earliest-inserted
		// entry is dropped; a get does not move an entry forward.
		@Override
		protected boolean removeEldestEntry(Map.Entry eldest) {
            if (size() > MAX_ENTRIES) return true;
            return false;
		}

    });

	private ScriptCache() {

	}


	@SuppressWarnings("unchecked")
	public static void put(Object objKey, Object objValue) {
        scriptCache.put(objKey, objValue);
	}

	public static Object get(Object objKey) {
		return scriptCache.get(objKey);
	}
}
