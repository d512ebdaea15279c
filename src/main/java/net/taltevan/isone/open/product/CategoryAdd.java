/*
 * Open API that adds a product category under an existing parent. exec admits only the
 * head_merchant app, and addCategory then validates the inputs. When a sibling already has the
 * same name, it returns that existing category; otherwise it creates the column and registers its
 * name path. Responses carry a code and a message, plus the category id in cid on success or on a
 * duplicate.
 */
package net.taltevan.isone.open.product;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CategoryAdd implements IOpenService {

	/**
	 * Any appMerchantId other than head_merchant, including a missing one, gets code 100 before
	 * any parameter is read.
	 */
	public JSONObject exec(JSONObject jParamInfo) throws Exception {
		String appMerchantId = jParamInfo.optString("appMerchantId");
		if (!appMerchantId.equals("head_merchant")) {
			return MessageHelper.getMessage("100", "当前应用无此API接口权限");
		}

		return addCategory(jParamInfo);
	}

	public static JSONObject addCategory(JSONObject jParamInfo)
			throws Exception {
		String parentId = jParamInfo.optString("parentId");
		String columnName = jParamInfo.optString("name");
		String erpColumnId = jParamInfo.optString("erpColumnId");

		if (StringUtils.isBlank(parentId)) {
			return MessageHelper
					.getMessage("101", "必要的参数parentId为空");
		}
		if (StringUtils.isBlank(columnName)) {
			return MessageHelper.getMessage("102", "必要的参数name为空");
		}

		JSONObject jParentColumn = IsoneBaseEngine.columnService
				.getColumn(parentId);
		if (jParentColumn == null) {
			return MessageHelper.getMessage("103", "parentId【"
					+ parentId + "】对应的分类不存在");
		}

		ISortList checkChildrenList = IsoneBaseEngine.columnService
				.getChildren(parentId);
		List<SortListObject> list = checkChildrenList.getRange(0, -1);
		List<JSONObject> listData = IsoneBaseEngine.columnService
				.getListData(list, false);
		// Names are compared exactly against the parent's direct children; a match returns code
		// 104 with that child's id instead of adding a second one.
		for (int i = 0; i < listData.size(); i++) {
			JSONObject column = listData.get(i);
			String name = column.optString("name");
			if (name.equals(columnName)) {
				JSONObject jResult = new JSONObject();
				jResult.put("code", "104");
				jResult.put("msg", "parentId为【"
						+ parentId
						+ "】的子分类【"
						+ columnName
						+ "】已经存在，对应的分类ID为【"
						+ column.optString("id") 
						+ "】");
				jResult.put("cid", column.optString("id"));
				return jResult;
			}
		}

		JSONObject newColumn = new JSONObject();
		String newId = IsoneBaseEngine.columnService.getNewColumnId();
		newColumn.put("id", newId);
		newColumn.put("parentId", parentId);
		newColumn.put("isBlankLink", "1");
		newColumn.put("isShow", "1");
		newColumn.put("name", columnName);
		newColumn.put("title", columnName);
		// New columns are always standard product categories owned by head_merchant, which is the
		// type that CategoryGet and CategoryDelete require.
		newColumn.put("columntype", "coltype_standardProduct");
		newColumn.put("merchantId", "head_merchant");
		newColumn.put("createTime", System.currentTimeMillis());
		if(StringUtils.isNotBlank(erpColumnId)){
			newColumn.put("erpColumnId", erpColumnId);
		}
		IsoneBaseEngine.columnService.addToColumn(parentId, newColumn);
		/*
		 * 维护PATH到ID的映射。
		 */
		String path = IsoneBaseEngine.columnService
				.getColumnNamePathWithoutFirst(newId,
						"c_10000", "|");
		// The path is taken after addToColumn, from the new id, with the same root id and
		// separator as CategoryDelete, so a later delete removes this exact mapping.
		IsoneModulesEngine.productCategoryService.bindPath2Id(path, newId);

		JSONObject jResult = new JSONObject();
		jResult.put("code", "0");
		jResult.put("msg", "添加分类成功");
		jResult.put("cid", newId);
		return jResult;
	}
}
