/*
 * Open API that deletes a product category. After the head_merchant app check, deleteCategory
 * refuses ids without the c_ prefix, unknown or non-product columns, and columns that still have
 * child categories or head_merchant products, each with its own error code. Only then is the
 * column deleted and its name-path mapping removed.
 */
package net.taltevan.isone.open.product;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.pigeon.list.ISortList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CategoryDelete implements IOpenService {

	/**
	 * Same access rule as the other category APIs: any app other than head_merchant gets code 100.
	 */
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");
		if (!appMerchantId.equals("head_merchant")) {
			return MessageHelper.getMessage("100", "当前应用无此API接口权限");
		}

		return deleteCategory(jParamInfo);
	}

	public static JSONObject deleteCategory(JSONObject jParamInfo)
			throws Exception {
		String cid = jParamInfo.optString("cid");

		if (StringUtils.isBlank(cid)) {
			return MessageHelper.getMessage("101", "必要的参数cid为空");
		}
		// The prefix check runs before any lookup, so malformed ids never reach the column
		// service.
		if (!cid.startsWith("c_")) {
			return MessageHelper.getMessage("103", "cid【" + cid
					+ "】非法，因为其不是以c_为前缀");
		}

		JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(cid);
		if (jColumn == null) {
			return MessageHelper.getMessage("104", "cid【" + cid
					+ "】对应的分类不存在");
		}

		String columnType = jColumn.optString("columntype");
		if (!columnType.equals("coltype_standardProduct")) {
			return MessageHelper.getMessage("105", "cid【" + cid
					+ "】对象非法，因为其不是商品主分类");
		}

		/*
		 * 检查本栏目下是否有子栏目。如果有则拒绝删除
		 */
		ISortList childrenList = IsoneBaseEngine.columnService
				.getChildren(cid);
		if (childrenList.getSize() > 0) {
			return MessageHelper.getMessage("106", "cid【" + cid
					+ "】存在子分类，不允许删除");
		}

		/*
		 * 检查本栏目下是否有商品。如果有则拒绝删除
		 */

		ISortList slist = IsoneModulesEngine.productService.getList(cid,
				"head_merchant");
		// Only products listed under head_merchant for this column are counted.
		if (slist.getSize() > 0) {
			return MessageHelper.getMessage("107", "cid【" + cid
					+ "】存在商品信息，不允许删除");
		}

		// The path is built the same way as in CategoryAdd, so removePath2Id clears the mapping
		// that bindPath2Id created. It is built before the delete, which hides the column.
		String path = IsoneBaseEngine.columnService
				.getColumnNamePathWithoutFirst(cid,
						"c_10000", "|");
		IsoneBaseEngine.columnService.deleteColumn(cid);
		IsoneModulesEngine.productCategoryService.removePath2Id(path);

		// Success carries code 0 and no cid.
		JSONObject jResult = new JSONObject();
		jResult.put("code", "0");
		jResult.put("msg", "删除商品分类成功");
		return jResult;
	}

}
