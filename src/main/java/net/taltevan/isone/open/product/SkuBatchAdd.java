/*
 * Validates a batch of SKU records and imports each one through the product import executor, then
 * returns a summary with success and failure counts, comma-joined outerIds and one result object
 * per processed entry. exec, batchAddSku and batchAddOrUpdateSku parse the JSON text and hand off
 * to batchAdd, which is the only path that imports. batchAdd converts each SKU with toProductInfo
 * and rewrites its attributes_name through changeDynaAttributesName and checkStandardValueName.
 * The import runs under a lock built from outerId and barcode. One jConfig object is shared by
 * every SKU in a batch, and its isCheckInventory flag is reset for each entry.
 */
package net.taltevan.isone.open.product;

import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.product.tools.ProductInfoHelper;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 批量添加SKU服务类
 */
public class SkuBatchAdd extends ProductCommon implements IOpenService {

	@Override
	public JSONObject exec(JSONObject jParamInfo) throws Exception {

		String appMerchantId = jParamInfo.optString("appMerchantId");
		String skus = jParamInfo.optString("skus");

		if (StringUtils.isBlank(skus)) {
			return MessageHelper.getMessage("101", "skus为空");
		}

		// An unparsable skus string leaves jSkus null, which is reported as code 102 rather than
		// thrown.
		JSONArray jSkus = null;
		try {
			jSkus = new JSONArray(skus);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (jSkus == null) {
			return MessageHelper.getMessage("102", "skus格式异常");
		}

		//head_merchant为超级管理员权限，jSkus中的merchantId不需要统一赋值
		//判断appMerchantId是否以og_开头,如果是，则仓库权限
		if (!appMerchantId.equals("head_merchant") && !appMerchantId.startsWith("og_")){
			// Every SKU is forced onto the caller's own merchant; with no appMerchantId parameter,
			// optString yields "", so every entry later fails with code 211.
			for (int i = 0; i < jSkus.length(); i++) {
				JSONObject jSkuInfo = jSkus.optJSONObject(i);
				if (jSkuInfo == null) {
					continue;
				}
				jSkuInfo.put("merchantId", appMerchantId);
			}
		}
		return batchAdd(appMerchantId, jSkus, null);
	}

	public static JSONObject batchAddSku(String skus) throws Exception {
		JSONArray jSkus = null;
		try {
			jSkus = new JSONArray(skus);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Passes no appMerchantId, so batchAdd skips the per-merchant privilege check; a parse
		// failure comes back as code 201.
		return batchAdd(jSkus, null);
	}

	public static JSONObject batchAddOrUpdateSku(String skus) throws Exception {
		JSONArray jSkus = null;
		try {
			jSkus = new JSONArray(skus);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject jConfig = new JSONObject();
		//只要sku价格不存在，就新增
		jConfig.put("isAddIfSamePrice", false);
		//只要一个出现库存不足的，就返回
		jConfig.put("isCheckInventory", true);
		//如果岁属性改变，商品名称又一样，直接新增，默认是false
		jConfig.put("isAddSameStyle2ProductName", false);
		//当属性值不存在时，自动加到属性树和属性值上去
		jConfig.put("isAddStandardValueWhenNotExist", true);
		//是否自动新增到ERP
		jConfig.put("isAutoAdd2Erp", false);
		//当原sku价格存在的情况下，是否可以更新sku的信息
		jConfig.put("isEnableSkuUpdate", true);
		//当商品存在的情况下，是否可以更新商品的基本信息
		jConfig.put("isNeedUpdateProductBaseInfo", true);
		// Unlike the default config built in batchAdd, this one also enables isEnableSkuUpdate and
		// isNeedUpdateProductBaseInfo, letting existing SKUs and products be updated.
		return batchAdd(jSkus, jConfig);
	}


	public static JSONObject batchAdd(JSONArray skus, JSONObject jConfig) throws Exception {
		return batchAdd(null, skus, jConfig);
	}
	/**
	 * A null appMerchantId disables the privilege check; a null jConfig gets the default add-only
	 * flags.
	 */
	public static JSONObject batchAdd(String appMerchantId, JSONArray skus, JSONObject jConfig) throws Exception {

		if (skus == null) {
			return MessageHelper.getMessage("201", "skus为空");
		}

		String userId = "u_sys";
		if (jConfig == null) {
			jConfig = new JSONObject();
			//只要sku价格不存在，就新增
			jConfig.put("isAddIfSamePrice", false);
			//只要一个出现库存不足的，就返回
			jConfig.put("isCheckInventory", true);
			//如果岁属性改变，商品名称又一样，直接新增
			jConfig.put("isAddSameStyle2ProductName", false);
			//当属性值不存在时，自动加到属性树和属性值上去
			jConfig.put("isAddStandardValueWhenNotExist", true);
			//是否自动新增到ERP
			jConfig.put("isAutoAdd2Erp", false);
		}

		JSONArray jExecResult = new JSONArray();
		int totalSuccess = 0;
		int totalFailed = 0;
		//成功的skuId，使用,分隔
		StringBuilder successSkuIds = new StringBuilder();
		StringBuilder errorSkuIds = new StringBuilder();
		for (int i = 0; i < skus.length(); i++) {

			JSONObject jSkuInfo = skus.optJSONObject(i);
			if (jSkuInfo == null) {
				continue;
			}

			// The flag is reset before each SKU because jConfig is shared; an entry without
			// isCheckInventory reads false, so for example only an entry with
			// "isCheckInventory":true is checked.
			jConfig.put("isCheckInventory", true);
			if (!jSkuInfo.optBoolean("isCheckInventory")) {
				jConfig.put("isCheckInventory", false);
			}

			String pMerchantId = jSkuInfo.optString("merchantId");
			if (StringUtils.isBlank(pMerchantId)) {
				totalFailed++;
				jExecResult.put(MessageHelper.getMessage("211", "merchantId为空"));
				continue;
			}

			// A single denied merchant ends the whole call with code 152, so results for entries
			// already imported earlier in the loop are not returned.
			if (appMerchantId != null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, pMerchantId)) {
				return MessageHelper.getMessage("152", "当前应用无权添加SKU到ID为【" + pMerchantId + "】的商家上");
			}

			String realSkuId = jSkuInfo.optString("outerId");
			String barcode = jSkuInfo.optString("barcode");
			if(StringUtils.isBlank(realSkuId)&&StringUtils.isBlank(barcode)){
				totalFailed++;
				jExecResult.put(MessageHelper.getMessage("212", "商品编码和条形码不能同时为空"));
				continue;
			}

			//toProductInfo
			JSONObject jProductInfo = toProductInfo(jSkuInfo);

			// Entries with the same outerId and barcode serialize on one lock; outerId "A1" with
			// no barcode gives "Lock_A1". The finally block releases it even when the import
			// throws.
			String lockId = "Lock_" + realSkuId + barcode;
			StaticPigeonEngine.pigeon.getLock().Lock(lockId);

			try {
				//处理属性名称的关系
				changeDynaAttributesName(jSkuInfo, jProductInfo);
				JSONObject jImportResult = IsoneProductEngine.normalProductImportExecutor.doImportProduct(pMerchantId, userId, jProductInfo, jConfig);

				// Only code "0" counts as success; failures are listed by outerId, so an entry
				// identified only by barcode adds an empty item to the list.
				if (jImportResult.optString("code").equals("0")) {
					totalSuccess++;
					appendString(successSkuIds, jSkuInfo.optString("outerId"));
				} else {
					totalFailed++;
					appendString(errorSkuIds, jSkuInfo.optString("outerId"));
				}
				jExecResult.put(jImportResult);
			} catch (Exception e) {
				// Thrown failures, including attribute validation errors, are counted and reported
				// as code 199 but are not added to errorSkuIds.
				e.printStackTrace();
				totalFailed++;
				jExecResult.put(MessageHelper.getMessage("199", e.getMessage()));
			} finally {
				StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
			}
		}

		JSONObject jResult = new JSONObject();
		// Code "0" means the loop finished; the outcome of each SKU is in total_success,
		// total_failed and result.
		jResult.put("code", "0");
		jResult.put("msg", "批量添加SKU执行完毕，请查看result中对应的返回结果");
		jResult.put("total_success", totalSuccess);
		jResult.put("total_failed", totalFailed);
		jResult.put("total_successSkuIds", successSkuIds.toString());
		jResult.put("total_failedSkuIds", errorSkuIds.toString());
		jResult.put("result", jExecResult);
		return jResult;
	}

	private static void appendString(StringBuilder skuIdString, String skuId) throws Exception {
		if (skuIdString.length() == 0) {
			skuIdString.append(skuId);
		} else {
			skuIdString.append(",").append(skuId);
		}
	}

	/**
	 * 将接口传入的sku信息转换为商品导入所需的商品信息
	 *
	 * @param jSkuInfo
	 * @return
	 * @throws Exception
	 */
	private static JSONObject toProductInfo(JSONObject jSkuInfo) throws Exception {
		// Missing input keys become empty strings through optString, so every listed key is
		// present; outerId is renamed realSkuId and attrs_name becomes inventoryPropertyInfo.
		JSONObject jProductInfo = new JSONObject();
		jProductInfo.put("productNumber", jSkuInfo.optString("productNumber"));
		jProductInfo.put("realSkuId", jSkuInfo.optString("outerId"));
		jProductInfo.put("barcode", jSkuInfo.optString("barcode"));
		jProductInfo.put("name", jSkuInfo.optString("name"));
		jProductInfo.put("content", jSkuInfo.optString("content"));
		jProductInfo.put("brandId", jSkuInfo.optString("brandId"));
		jProductInfo.put("brandName", jSkuInfo.optString("brandName"));
		jProductInfo.put("columnId", jSkuInfo.optString("columnId"));
		jProductInfo.put("columnPath", jSkuInfo.optString("columnPath"));
		jProductInfo.put("sellingPoint", jSkuInfo.optString("sellingPoint"));
		jProductInfo.put("tag", jSkuInfo.optString("tag"));
		jProductInfo.put("unit", jSkuInfo.optString("unit"));
		jProductInfo.put("weight", jSkuInfo.optString("weight"));
		jProductInfo.put("volume", jSkuInfo.optString("volume"));
		jProductInfo.put("marketPrice", jSkuInfo.optString("marketPrice"));
		jProductInfo.put("memberPrice", jSkuInfo.optString("memberPrice"));
		jProductInfo.put("securityPrice", jSkuInfo.optString("securityPrice"));
		jProductInfo.put("supplyPrice", jSkuInfo.optString("supplyPrice"));
		jProductInfo.put("sellableCount", jSkuInfo.optString("sellableCount"));
		jProductInfo.put("seo_title", jSkuInfo.optString("seo_title"));
		jProductInfo.put("seo_keywords", jSkuInfo.optString("seo_keywords"));
		jProductInfo.put("seo_description", jSkuInfo.optString("seo_description"));
		jProductInfo.put("content", jSkuInfo.optString("content"));
		jProductInfo.put("sellType", jSkuInfo.optString("sellType"));
		jProductInfo.put("attrs", jSkuInfo.optString("attrs"));
		jProductInfo.put("inventoryPropertyInfo", jSkuInfo.optString("attrs_name"));
		jProductInfo.put("attributes", jSkuInfo.optString("attributes"));
		jProductInfo.put("attributes_name", jSkuInfo.optString("attributes_name"));
		return jProductInfo;
	}

	/**
	 * 如果是单选，属性名称,属性值,1
	 * 如果是多选，属性名称,属性值1|属性值2,2
	 * 如果是自定义，属性名称,自定义属性值,0
	 *
	 * @param jSkuInfo
	 * @param jProductInfo
	 * @throws Exception
	 */
	private static void changeDynaAttributesName(JSONObject jSkuInfo, JSONObject jProductInfo) throws Exception {
		// Input such as "Color:Red,Blue|Size:M" becomes "Color,Red|Blue,2;Size,M,1", which is
		// stored as the dynamic property info.
		String tempAttributes = jSkuInfo.optString("attributes_name");
		if (StringUtils.isBlank(tempAttributes)) {
			return;
		}
		StringBuilder dynaPropertyInfo = new StringBuilder();
		//多个属性之间以|分隔
		String[] attributes = tempAttributes.split("[|]");
		//每个属性格式为 属性名称:属性值，多个属性值以,分隔
		String columnId = ProductValueUtil.getColumnId(jSkuInfo);
		// The template comes from the SKU's column, so attribute names are validated against that
		// category only.
		JSONObject jAttrTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);
		for (int i = 0; i < attributes.length; i++) {
			String tempAttr = attributes[i];
			// The limit of 2 keeps any later colons inside the value part.
			String[] attr = tempAttr.split(":", 2);
			String attrName = attr[0];
			String attrValue = attr[1];

			JSONObject jCompleteAttr = DynaAttrUtil.getAttrByAttrName(jAttrTemplate, attrName, "0");
			if (jCompleteAttr == null) {
				// Throwing instead of returning sends the error to batchAdd's catch, which reports
				// it as code 199 for this SKU only.
				throw new Exception("参数attributes_name中的属性名称为【" + attrName + "】在商品分类中不存在，请检查后再试");
			}

			JSONObject jCheckResult = checkStandardValueName(jCompleteAttr, attrName, attrValue);
			if (!jCheckResult.optString("code").equals("0")) {
				throw new Exception(jCheckResult.optString("msg"));
			}

			String value = jCheckResult.optString("value");
			if (dynaPropertyInfo.length() > 0) {
				dynaPropertyInfo.append(";").append(value);
			} else {
				dynaPropertyInfo.append(value);
			}
		}
		ProductInfoHelper.setDynaPropertyInfo(jProductInfo, dynaPropertyInfo.toString());
	}

	/**
	 * 检查属性值是否都已在属性的标准值中配置
	 *
	 * @param jCompleteAttr
	 * @param attrName
	 * @param attrValue
	 * @return
	 */
	private static JSONObject checkStandardValueName(JSONObject jCompleteAttr, String attrName, String attrValue) throws Exception {
		JSONObject jResult = new JSONObject();

		JSONObject inheritedConfig = jCompleteAttr.optJSONObject("inheritedConfig");
		JSONArray standardValues = jCompleteAttr.optJSONArray("standardValues");

		// An attribute with no standard values accepts any text; "Material" with "Cotton" yields
		// "Material,Cotton,0".
		if (standardValues == null || standardValues.length() == 0) {
			//此属性没有标准值，说明为自定义属性，直接通过
			String value = attrName + "," + attrValue + ",0";
			jResult.put("code", "0");
			jResult.put("value", value);
			return jResult;
		}


		String notExistValueNames = "";
		boolean isSingleSelection = false;
		if (inheritedConfig != null && inheritedConfig.optBoolean("singleSelection")) {
			isSingleSelection = true;
		}

		// Each comma-separated value must match a standard value name exactly, case included;
		// every missing name is collected so the error lists them all.
		String[] valueNames = attrValue.split(",");
		for (int k = 0; k < valueNames.length; k++) {
			boolean isExist = false;
			String valueName = valueNames[k];
			for (int i = 0; i < standardValues.length(); i++) {
				JSONObject jValue = standardValues.optJSONObject(i);
				String name = jValue.optString("name");
				if (valueName.equals(name)) {
					isExist = true;
					break;
				}
			}
			if(!isExist){
				if(notExistValueNames.length()==0){
					notExistValueNames = valueName;
				}else{
					notExistValueNames = notExistValueNames+","+valueName;
				}
			}
		}

		// Checked after the existence scan, so a multi-value entry on a single-selection attribute
		// reports this error even if some values are also missing.
		if (isSingleSelection && valueNames.length > 1) {
			jResult.put("code", "100");
			jResult.put("msg", "参数attributes_name中的属性名称为【" + attrName + "】为单选属性，只能填写一个属性值，请检查后再试");
			return jResult;
		}

		if(notExistValueNames.length()==0){
			String value;
			// Single selection keeps the value as given ("Size,M,1"); multiple selection turns
			// commas into pipes, so "Red,Blue" becomes "Color,Red|Blue,2".
			if (isSingleSelection) {
				value = attrName + "," + attrValue + ",1";
			} else {
				attrValue = attrValue.replace(",", "|");
				value = attrName + "," + attrValue + ",2";
			}
			jResult.put("code", "0");
			jResult.put("value", value);
		}else{
			jResult.put("code", "100");
			jResult.put("msg", "参数attributes_name中的属性名称为【" + attrName + "】的标准值【" + notExistValueNames + "】在属性中未配置，请检查后再试");
		}

		return jResult;
	}

}
