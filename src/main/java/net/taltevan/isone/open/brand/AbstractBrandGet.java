/*
 * Builds a field selection from a comma-separated list, defaulting to brandId only. getSmallBrand
 * uses that selection to copy chosen values from a brand record: id is returned as brandId and
 * name as brandName.
 */
package net.taltevan.isone.open.brand;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AbstractBrandGet{

	static JSONObject getReturnColumns(String fields) throws Exception {
		JSONObject returnColumns = new JSONObject();

		if (StringUtils.isBlank(fields)) {
			fields = "brandId";
		}
		String[] fieldList = fields.split("[,]");
		for (String field : fieldList) {
			if (StringUtils.isBlank(field)) {
				continue;
			}
			returnColumns.put(field, "1");
		}

		return returnColumns;

	}

	public static JSONObject getSmallBrand(JSONObject jBrand, JSONObject returnColumns) throws Exception {
		JSONObject smallBrand = new JSONObject();

		if (jBrand == null || returnColumns == null || returnColumns.length() == 0) {
			return smallBrand;
		}
		if (!returnColumns.isNull("brandId")) {
			// Output names differ from the record keys: brandId reads id and brandName reads name.
			smallBrand.put("brandId", jBrand.optString("id"));
		}
		if (!returnColumns.isNull("brandName")) {
			smallBrand.put("brandName", jBrand.optString("name"));
		}
		return smallBrand;
	}

}
