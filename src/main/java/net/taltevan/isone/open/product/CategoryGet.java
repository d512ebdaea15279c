/*
 * Open API that reads one product category. After the head_merchant app check, getCategory applies
 * the same id, existence and type checks as the delete API, then returns under cat only the fields
 * named in the fields parameter. The field set comes from getReturnColumns in the parent class and
 * is applied by getSmallColumn.
 */
package net.taltevan.isone.open.product;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CategoryGet extends AbstractCategoryGet implements IOpenService {

	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");
		if (!appMerchantId.equals("head_merchant")) {
			return MessageHelper.getMessage("100", "当前应用无此API接口权限");
		}

		return getCategory(jParamInfo);
	}

	public static JSONObject getCategory(JSONObject jParamInfo) throws Exception {
		String cid = jParamInfo.optString("cid");
		String fields = jParamInfo.optString("fields");

		if (StringUtils.isBlank(cid)) {
			return MessageHelper.getMessage("101", "必要的参数cid为空");
		}
		if (!cid.startsWith("c_")) {
			return MessageHelper.getMessage("103", "cid【" + cid
					+ "】非法，因为其不是以c_为前缀");
		}

		JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(cid);
		if (jColumn == null) {
			return MessageHelper.getMessage("104", "cid【" + cid
					+ "】对应的分类不存在");
		}

		// Only columns of type coltype_standardProduct are returned; any other type gets code 105.
		String columnType = jColumn.optString("columntype");
		if (!columnType.equals("coltype_standardProduct")) {
			return MessageHelper.getMessage("105", "cid【" + cid
					+ "】对象非法，因为其不是商品主分类");
		}

		// 返回字段初始化
		JSONObject jReturnColumns = getReturnColumns(fields);

		JSONObject jSmallColumn = getSmallColumn(jColumn, jReturnColumns);

		// Success is code 0 even when cat is empty.
		JSONObject jResult = new JSONObject();
		jResult.put("code", "0");
		jResult.put("msg", "获取商品分类成功");
		jResult.put("cat", jSmallColumn);
		return jResult;
	}

	/**
	 * A null column, or a null or empty field set, gives an empty cat object. Each field is copied
	 * when its key holds a non-null value in returnColumns; pos and lev default to 0, and isParent
	 * to false, when the column lacks them.
	 */
	private static JSONObject getSmallColumn(JSONObject jColumn,
			JSONObject returnColumns) throws Exception {
		JSONObject smallColumn = new JSONObject();
		if (jColumn == null || returnColumns == null
				|| returnColumns.length() == 0) {
			return smallColumn;
		}

		if (!returnColumns.isNull("id")) {
			smallColumn.put("id", jColumn.optString("id"));
		}
		if (!returnColumns.isNull("name")) {
			smallColumn.put("name", jColumn.optString("name"));
		}
		if (!returnColumns.isNull("parentId")) {
			smallColumn.put("parentId", jColumn.optString("parentId"));
		}
		if (!returnColumns.isNull("pos")) {
			smallColumn.put("pos", jColumn.optInt("pos"));
		}
		if (!returnColumns.isNull("isParent")) {
			smallColumn.put("isParent", jColumn.optBoolean("isParent"));
		}
		if (!returnColumns.isNull("lev")) {
			smallColumn.put("lev", jColumn.optInt("lev"));
		}
		if (!returnColumns.isNull("attrTemplateId")) {
			smallColumn.put("attrTemplateId",
					jColumn.optString("attrTemplateId"));
		}
		return smallColumn;
	}
}
