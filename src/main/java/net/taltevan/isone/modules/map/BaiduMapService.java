/*
 * Declares saving and looking up map locations by address and fetching location keys, plus a
 * shared Random with a fixed seed of 3.
 */
package net.taltevan.isone.modules.map;

import java.util.Random;

import org.json.JSONArray;

public interface BaiduMapService {
	public static Random _random = new Random(3L);
	
	void save(JSONArray location, String address) throws Exception;
	JSONArray getLocation(String address) throws Exception;
	String getLocationKey() throws Exception;
	String getLocationKey(String key) throws Exception;
}
