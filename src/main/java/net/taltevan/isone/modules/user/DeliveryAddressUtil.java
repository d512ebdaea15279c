/*
 * Reads and edits a delivery-address record held as JSON, whose "addresses" object maps each
 * address id to an address object. Every public helper fetches that map through getAddresses
 * first. A null record or a missing map gives null, false or an empty list rather than an
 * exception. addAddress creates the map on first use. setAsDefaultAddress and getDefaultAddress
 * work together through each address's isDefault flag, and getDeliveryAddressValues turns the map
 * into a list. Every change is made in place on the objects passed in.
 */
package net.taltevan.isone.modules.user;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class DeliveryAddressUtil {
	
	public static JSONObject getAddresses(JSONObject jDeliveryAddress) throws Exception{
		if(jDeliveryAddress==null){
			return null;
		}
		return jDeliveryAddress.optJSONObject("addresses");
	}
	
	private static void putAddresses(JSONObject jDeliveryAddress,JSONObject addresses) throws Exception{
		if(jDeliveryAddress==null){
			return;
		}
		jDeliveryAddress.put("addresses", addresses);
	}
	
	public static void addAddress(JSONObject jDeliveryAddress,String key,JSONObject jAddress) throws Exception{
		if(jDeliveryAddress==null){
			return;
		}
		// The map is created and attached on the first add, so a record with no "addresses" key
		// gains one; a later add with an existing key replaces that address.
		JSONObject addresses = getAddresses(jDeliveryAddress);
		if(addresses==null){
			addresses = new JSONObject();
			putAddresses(jDeliveryAddress, addresses);
		}
		addresses.put(key, jAddress);
	}
	
	public static boolean removeAddress(JSONObject jDeliveryAddress,String key) throws Exception{
		if(jDeliveryAddress==null){
			return Boolean.FALSE;
		}
		JSONObject addresses = getAddresses(jDeliveryAddress);
		if(addresses==null){
			return Boolean.FALSE;
		}
		// A blank key is looked up as the literal string "null", so an address stored under that
		// text is what gets removed.
		if(StringUtils.isBlank(key)){
			key="null";
		}
		JSONObject address = addresses.optJSONObject(key);
		if(address==null){
			return Boolean.FALSE;
		}
		addresses.remove(key);
		return Boolean.TRUE;
	}
	
	public static JSONObject getAddress(JSONObject jDeliveryAddress,String key) throws Exception{
		if(jDeliveryAddress==null){
			return null;
		}
		JSONObject addresses = getAddresses(jDeliveryAddress);
		if(addresses==null){
			return null;
		}
		return addresses.optJSONObject(key);
	}
	
	@SuppressWarnings("unchecked")
	public static JSONObject getDefaultAddress(JSONObject jDeliveryAddress) throws Exception{
		if(jDeliveryAddress==null){
			return null;
		}
		JSONObject addresses = getAddresses(jDeliveryAddress);
		if(addresses==null){
			return null;
		}
		// The returned address is the first one flagged isDefault in the map's iteration order;
		// when none is flagged, it is the first non-null entry. Example: entries a (false) and b
		// (true) return b, and entries a (false) and c (false) return a.
		Map ms = addresses.getObjectMap();
		Iterator it = ms.entrySet().iterator();
		JSONObject firstAddress = null;
		boolean isFirst = true;
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			JSONObject address = (JSONObject) entry.getValue();
			if (address == null) {
				continue;
			}
			if(isFirst){
				firstAddress = address;
			}
			boolean isDefault = address.optBoolean("isDefault");
			if(isDefault==true){
				return address;
			}
			isFirst= false;
		}
		return firstAddress;
	}
	
	@SuppressWarnings("unchecked")
	public static boolean setAsDefaultAddress(JSONObject jDeliveryAddress,String id) throws Exception{
		if(jDeliveryAddress==null){
			return Boolean.FALSE;
		}
		JSONObject addresses = getAddresses(jDeliveryAddress);
		if(addresses==null){
			return Boolean.FALSE;
		}
		// An unknown or null id returns false before any flag is touched, so the current default
		// stays as it is.
		if(id==null || addresses.optJSONObject(id)==null){
			return Boolean.FALSE;
		}
		Map ms = addresses.getObjectMap();
		Iterator it = ms.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String)entry.getKey();
			JSONObject address = (JSONObject) entry.getValue();
			if (address == null) {
				continue;
			}
			// Exactly the matching address gets isDefault true and every other non-null address is
			// set to false, so getDefaultAddress afterwards finds this one.
			if(key.equals(id)){
				address.put("isDefault", true);
				continue;
			}
			address.put("isDefault", false);
		}
		
		return Boolean.TRUE;
	}
	
	@SuppressWarnings({"unchecked","rawtypes"})
	public static List<JSONObject> getDeliveryAddressValues(JSONObject jDeliveryAddress) throws Exception{
		List result = new Vector();
		if(jDeliveryAddress==null){
			return result;
		}
		JSONObject addresses = getAddresses(jDeliveryAddress);
		if(addresses==null){
			return result;
		}
		Map ms = addresses.getObjectMap();
		Iterator it = ms.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String)entry.getKey();
			JSONObject value = (JSONObject) entry.getValue();
			if (value == null) {
				continue;	
			}
			// Each map key is written into its address object as "id" in place, so the stored
			// objects carry their ids after this call.
			value.put("id", key);
			result.add(value);
		}
		return result;
	}
	
	/**
	 * 根据一定规则 从指定字符串path里 获取省/市/区
	 * @param regionPath
	 * @param splitChar
	 * @return
	 * @throws Exception
	 */
	public static String[] getProvinceCityAndCounty(String regionPath,String splitChar) throws Exception{
		String[] regions = null;
		if(StringUtils.isNotBlank(regionPath)){
			// splitChar is used as a regular expression, so "A/B/C" split on "/" gives three
			// parts; a blank path gives null rather than an empty array.
			regions = regionPath.split(splitChar);
		}	
		return regions;
	}

}
