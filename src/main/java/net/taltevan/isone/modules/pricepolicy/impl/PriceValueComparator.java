package net.taltevan.isone.modules.pricepolicy.impl;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Orders price values ascending by their "value" field. A missing field counts as 0.
 */
public class PriceValueComparator implements Comparator
{

	@Override
	public int compare(Object o1, Object o2) {
		JSONObject p1 = (JSONObject)o1;
		JSONObject p2 = (JSONObject)o2;
		return (int)(p1.optLong("value")-p2.optLong("value"));
	}

}
