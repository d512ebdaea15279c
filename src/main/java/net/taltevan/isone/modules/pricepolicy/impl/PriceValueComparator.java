/*
 * Orders price-value JSON objects ascending by their long "value" field, where a missing value
 * counts as 0.
 */
package net.taltevan.isone.modules.pricepolicy.impl;

import java.util.Comparator;

import org.json.JSONObject;

public class PriceValueComparator implements Comparator
{

	@Override
	public int compare(Object o1, Object o2) {
		JSONObject p1 = (JSONObject)o1;
		JSONObject p2 = (JSONObject)o2;
		long v1 = p1.optLong("value"), v2 = p2.optLong("value");
		return v1 < v2 ? -1 : (v1 == v2 ? 0 : 1);
	}

}
