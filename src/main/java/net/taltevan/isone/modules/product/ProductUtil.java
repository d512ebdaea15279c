/*
 * Static helpers that read, check and change product records held as JSON objects, backed by
 * engine services for columns, merchants, brands, SKUs and stored content. Most readers go through
 * getNoversion, which gives an empty object when the nested "noversion" data is missing, so absent
 * values read as empty strings, zero or false instead of failing. The publish and buy checks
 * combine several tests: the column id, the deletion flag, the publish state, the publish end time
 * against the current clock, and the certification state. The certification type they use comes
 * from a column or a merchant, with system arguments as the fallback. Column-id lookups gather a
 * product's column paths, its multi-column entries and its brand columns into a set, which is
 * cached per product through ProductCacheUtil.
 */
package net.taltevan.isone.modules.product;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static methods and no fields, so nothing is kept between calls; all state lives in the JSON
 * objects passed in and in the engine services.
 */
public class ProductUtil {

	/**
	 * A null product gives ""; optString also gives "" for a missing key, so callers never receive
	 * null.
	 */
	public static String getCreateUserId(JSONObject jProduct) throws Exception {

		if (jProduct == null) {
			return "";
		}

		return jProduct.optString("createUserId");
	}

	/**
	 * Same contract as getCreateUserId, but it reads the lastModifier key.
	 */
	public static String getLastModifyUserId(JSONObject jProduct)
			throws Exception {

		if (jProduct == null) {
			return "";
		}

		return jProduct.optString("lastModifier");
	}

	/**
	 * Checks the recycle-bin column (the meaning given by the message in checkBuyStatus) before
	 * getCertifyType, so those products cause no column or merchant lookup. The product's own
	 * merchant and column then pick the certification type for the overload below.
	 */
	public static boolean isCanPublish(String objId, JSONObject headProduct)
			throws Exception {

		if (StringUtils.isBlank(objId) || (headProduct == null)) {
			return false;
		}
		String oriMerchantId = headProduct.optString("merchantId");
		String oriColumnId = headProduct.optString("columnId");
		if (oriColumnId.equals("c_20000")) {
			return false;
		}

		String certifyType = getCertifyType(oriMerchantId, oriColumnId);

		return isCanPublish(objId, headProduct, certifyType);
	}

	/**
	 * Runs the checks in a fixed order and returns false at the first one that fails; true means
	 * every check passed for the given certifyType.
	 */
	public static boolean isCanPublish(String objId, JSONObject headProduct,
			String certifyType) throws Exception {

		if (StringUtils.isBlank(objId) || (headProduct == null)) {
			return false;
		}

		String id = headProduct.optString("id");
		// The record must be the head copy of objId; for example, objId "p1" requires the id
		// "p1_hd", and any other id fails.
		if (!id.equals(objId + "_" + "hd")) {
			return false;
		}

		String oriColumnId = headProduct.optString("columnId");
		if (oriColumnId.equals("c_20000")) {
			return false;
		}

		boolean isDelete = isDeleted(headProduct);
		if (isDelete) {
			return false;
		}

		JSONObject noversionObj = getNoversion(headProduct);
		if (noversionObj == null) {
			return false;
		}

		// A product with no noversion data reads publishState as "", which is not "1", so it fails
		// here.
		String publishState = noversionObj.optString("publishState");
		if (!publishState.equals("1")) {
			return false;
		}

		// optLong gives 0 when the key is absent, and 0 is always before the current time, so a
		// product without an end time can never be published.
		long publishEndTime = noversionObj.optLong("publishEndTime");
		if (publishEndTime < System.currentTimeMillis()) {
			return false;
		}

		String certifyState = getCertifyState(headProduct);

		// For types "0" and "1", only certifyState "2" blocks publishing. Type "2" also blocks
		// "-1" and "0". Any other type value, such as a "-1" left by the lookups, skips the
		// certification test.
		if (certifyType.equals("0")) {
			if (certifyState.equals("2")) {
				return false;
			}
		} else if (certifyType.equals("1")) {
			if (certifyState.equals("2")) {
				return false;
			}
		} else if (certifyType.equals("2")) {
			if (certifyState.equals("-1")
					|| certifyState.equals("0")
					|| certifyState.equals("2")) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns a user-facing reason for the first failing condition, or "" when the product can be
	 * bought. Unlike isCanPublish, it has no id check, blocks only certifyState "2" whatever the
	 * certification type, and also checks canBuy.
	 */
	public static String checkBuyStatus(JSONObject jProduct) throws Exception {

		if (jProduct == null) {
			return "商品为空。";
		}

		String oriColumnId = jProduct.optString("columnId");
		if (oriColumnId.equals("c_20000")) {
			return "商品在回收站中";
		}

		boolean isDelete = isDeleted(jProduct);
		if (isDelete) {
			return "已经被删除";
		}

		JSONObject noversionObj = getNoversion(jProduct);
		if (noversionObj == null) {
			return "商品资料不全，没有上下架状态。";
		}

		String publishState = noversionObj.optString("publishState");
		if (!publishState.equals("1")) {
			return "商品已经下架。";
		}

		long publishEndTime = noversionObj.optLong("publishEndTime");
		if (publishEndTime < System.currentTimeMillis()) {
			return "商品已经下架。";
		}

		String certifyState = getCertifyState(jProduct);
		if (certifyState.equals("2")) {
			return "商品未通过审核。";
		}

		// Only an explicit "0" blocks buying; a missing canBuy reads as "" and allows it.
		String buyState = noversionObj.optString("canBuy");
		if (buyState.equals("0")) {
			return "商品只用于展示，不能购买";
		}

		return "";
	}

	/**
	 * A product is buyable exactly when checkBuyStatus gives a blank reason.
	 */
	public static boolean isCanBeBuy(JSONObject jProduct) throws Exception {
		String reason = checkBuyStatus(jProduct);
		if (StringUtils.isBlank(reason)) {
			return true;
		}

		return false;
	}

	/**
	 * Never returns null: a null product or a missing key gives a new empty object, so callers can
	 * read optional values from it without a null check.
	 */
	public static JSONObject getNoversion(JSONObject jProduct) throws Exception {

		if (jProduct != null) {
			JSONObject noversionObj = jProduct.optJSONObject("noversion");
			if (noversionObj != null) {
				return noversionObj;
			}
		}

		return new JSONObject();
	}

	public static String getCertifyState(JSONObject product) throws Exception {
		return ProductValueUtil.getCertifyState(product);
	}

	public static String getPublishState(JSONObject product) throws Exception {
		return ProductValueUtil.getPublishState(product);
	}

	/**
	 * Prefers noversion.lastPublishTime and falls back to createTime when that is 0 or absent. For
	 * example, no lastPublishTime and createTime 1000 gives 1000. A null product gives 0.
	 */
	public static long getLastPublishTime(JSONObject product) throws Exception {

		JSONObject noversionObj = getNoversion(product);

		if (product == null) {
			return 0L;
		}

		long lastPublishTime = noversionObj.optLong("lastPublishTime");
		if (lastPublishTime == 0L) {
			lastPublishTime = product.optLong("createTime");
		}

		return lastPublishTime;
	}

	/**
	 * Reads the value as a string; "" when it is absent or the product is null.
	 */
	public static String getValidPublishDay(JSONObject product)
			throws Exception {

		JSONObject noversionObj = getNoversion(product);

		return noversionObj.optString("validPublishDay");
	}

	/**
	 * 0 when the end time or the noversion data is absent; isCanPublish and checkBuyStatus treat
	 * that as already ended.
	 */
	public static long getPublishEndTime(JSONObject product) throws Exception {

		JSONObject noversionObj = getNoversion(product);

		return noversionObj.optLong("publishEndTime");
	}

	/**
	 * Null for a null product and also when customStandardValues is absent, because optJSONObject
	 * gives null for a missing key.
	 */
	public static JSONObject getCustomStandardValue(JSONObject jProduct)
			throws Exception {

		if (jProduct == null) {
			return null;
		}

		return jProduct.optJSONObject("customStandardValues");
	}

	/**
	 * Flattens the two-level map attrId → svId → value into one list of every value object across
	 * all attributes, in map iteration order. A null product gives null; no custom values gives an
	 * empty list. Each value is cast to JSONObject, so a non-object entry throws
	 * ClassCastException.
	 */
	public static List<JSONObject> getCustomStandardValueByFormat(JSONObject jProduct)
			throws Exception{
		if (jProduct == null) {
			return null;
		}
		JSONObject customStandardValue = getCustomStandardValue(jProduct);
		List jallValues= new ArrayList();
		if (customStandardValue != null) {
			Map attrValueMap = customStandardValue.getObjectMap();
			Iterator it = attrValueMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String attrKey = (String) entry.getKey();
				JSONObject attrValue = (JSONObject) entry.getValue();
				if (attrValue != null) {
					Map standardValueMap = attrValue.getObjectMap();
					Iterator standardIt = standardValueMap.entrySet().iterator();

					while (standardIt.hasNext()) {
						Map.Entry standardEntry = (Map.Entry) standardIt.next();
						String key = (String) standardEntry.getKey();
						JSONObject value = (JSONObject) standardEntry.getValue();
						jallValues.add(value);
					}
				}
			}
		}
		return jallValues;
	}
	
	/**
	 * Same walk as above, but only the entry whose key equals attrId contributes. A null product,
	 * a blank attrId or no customStandardValues gives null; a missing attribute gives an empty
	 * array.
	 */
	public static JSONArray getCustomStandardValues(JSONObject jProduct,
                                                    String attrId) throws Exception {

		if ((jProduct == null) || StringUtils.isBlank(attrId)) {
			return null;
		}

		JSONObject customStandardValue = getCustomStandardValue(jProduct);

		JSONArray jallValues = null;

		if (customStandardValue != null) {
			jallValues = new JSONArray();
			Map attrValueMap = customStandardValue.getObjectMap();
			Iterator it = attrValueMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String attrKey = (String) entry.getKey();
				JSONObject attrValue = (JSONObject) entry.getValue();
				if (attrValue != null && attrKey.equals(attrId)) {
					Map standardValueMap = attrValue.getObjectMap();
					Iterator standardIt = standardValueMap.entrySet().iterator();

					while (standardIt.hasNext()) {
						Map.Entry standardEntry = (Map.Entry) standardIt.next();
						String key = (String) standardEntry.getKey();
						JSONObject value = (JSONObject) standardEntry.getValue();
						jallValues.put(value);
					}
				}
			}
		}

		return jallValues;
	}

	/**
	 * Looks up customStandardValues[attrId][svId] directly; null when any argument is blank or any
	 * level is missing.
	 */
	public static JSONObject getStandardValue(JSONObject jProduct,
			String attrId, String svId) throws Exception {

		if ((jProduct == null) || StringUtils.isBlank(attrId)
				|| StringUtils.isBlank(svId)) {
			return null;
		}

		JSONObject customStandardValue = getCustomStandardValue(jProduct);

		return getStandardValueInCustom(customStandardValue, attrId, svId);
	}

	/**
	 * The same two-level lookup on an already extracted customStandardValues object; null at the
	 * first missing level.
	 */
	public static JSONObject getStandardValueInCustom(
			JSONObject jCustomStandardValue, String attrId, String svId)
			throws Exception {

		if ((jCustomStandardValue == null) || StringUtils.isBlank(attrId)
				|| StringUtils.isBlank(svId)) {
			return null;
		}

		JSONObject jAttrValue = jCustomStandardValue.optJSONObject(attrId);

		if (jAttrValue == null) {
			return null;
		}

		JSONObject value = jAttrValue.optJSONObject(svId);
		return value;
	}

	/**
	 * Creates customStandardValues and the attrId bucket when needed, so after the call the
	 * product always has both. Each element is stored under its id. An element with a blank id
	 * gets a new id from standardValueService, and that id is written into the element. A repeated
	 * id overwrites the earlier entry. addStandValues and every element in it must be non-null.
	 */
	public static boolean addStandardValue(JSONObject jProduct, String attrId,
			JSONArray addStandValues) throws Exception {

		if (jProduct == null) {
			return false;
		}

		JSONObject customStandardValues = getCustomStandardValue(jProduct);
		if (customStandardValues == null) {
			customStandardValues = new JSONObject();
			jProduct.put("customStandardValues", customStandardValues);
		}

		JSONObject standardValues = customStandardValues.optJSONObject(attrId);
		if (standardValues == null) {
			standardValues = new JSONObject();
			customStandardValues.put(attrId, standardValues);
		}
		for (int i = 0; i < addStandValues.length(); i++) {
			JSONObject jStand = addStandValues.optJSONObject(i);
			String svId = jStand.optString("id");
			if (StringUtils.isBlank(svId)) {
				svId = IsoneBaseEngine.standardValueService.getNewValueId();
				jStand.put("id", svId);
			}

			standardValues.put(svId, jStand);
		}

		return true;
	}

	/**
	 * Returns false only for a null product; a missing attribute or value still gives true. As a
	 * side effect, it adds an empty customStandardValues when none exists.
	 */
	public static boolean removeStandardValue(JSONObject jProduct,
			String attrId, String valueId) throws Exception {
		if (jProduct == null) {
			return false;
		}

		JSONObject customStandardValues = getCustomStandardValue(jProduct);
		if (customStandardValues == null) {
			customStandardValues = new JSONObject();
			jProduct.put("customStandardValues", customStandardValues);
		}

		JSONObject standardValues = customStandardValues.optJSONObject(attrId);
		if (standardValues == null) {
			return true;
		}

		standardValues.remove(valueId);
		return true;
	}

	/**
	 * A null product counts as deleted; otherwise the noversion isDeleted flag decides, and a
	 * missing flag reads as false.
	 */
	public static boolean isDeleted(JSONObject headProduct) throws Exception {

		if (headProduct == null) {
			return true;
		}

		JSONObject noversionObj = getNoversion(headProduct);

		return noversionObj.optBoolean("isDeleted");

	}

	/**
	 * productOwnerMerchantId must be non-null because equals is called on it. Products owned by
	 * "head_merchant" take their type from the column; all others take it from their merchant.
	 */
	public static String getCertifyType(String productOwnerMerchantId,
			String productOriColumnId) throws Exception {

		if (productOwnerMerchantId.equals("head_merchant")) {
			return getSystemProductCertifyType(productOriColumnId);
		} else {
			return getMerchantProductCertifyType(productOwnerMerchantId);
		}

	}

	/**
	 * The column's non-empty productCertifyType wins. Otherwise the SystemProductCertifyType
	 * argument is used when its value is non-blank. A missing argument gives "2", and a present
	 * but blank argument leaves "-1", which makes isCanPublish skip the certification test.
	 */
	public static String getSystemProductCertifyType(String infoOriColumnId)
			throws Exception {

		String certifyType = "-1";

		JSONObject column = IsoneBaseEngine.columnService
				.getColumn(infoOriColumnId);
		if (column != null) {
			if (!column.optString("productCertifyType").equals("")) {
				certifyType = column.optString("productCertifyType");
			}
		}

		if (certifyType.equals("-1")) {

			JSONObject argObj = SysArgumentFunction.getSysArgument(
					"head_merchant",
					"col_sysargument",
					"SystemProductCertifyType");
			if (argObj != null) {
				String value = argObj.optString("value");
				if (value.trim().length() > 0) {
					certifyType = value;
				}
			} else {
				certifyType = "2";
			}
		}

		return certifyType;
	}

	/**
	 * Same fallback scheme as the system variant: merchant setting first, then the
	 * MerchantProductCertifyType argument, and "0" when that argument is missing; a blank argument
	 * leaves "-1".
	 */
	public static String getMerchantProductCertifyType(
			String infoOwnerMerchantId) throws Exception {

		String certifyType = "-1";

		JSONObject merchant = IsoneModulesEngine.merchantService
				.getMerchant(infoOwnerMerchantId);
		if (merchant != null) {
			certifyType = MerchantValueUtil.getProductCertifyType(merchant);
		}

		if (certifyType.equals("-1")) {

			JSONObject argObj = SysArgumentFunction.getSysArgument(
					"head_merchant",
					"col_sysargument",
					"MerchantProductCertifyType");
			if (argObj != null) {
				String value = argObj.optString("value");
				if (value.trim().length() > 0) {
					certifyType = value;
				}
			} else {
				certifyType = "0";
			}
		}

		return certifyType;
	}

	public static String getProductInventorySource(JSONObject product)
			throws Exception {
		JSONObject noversionObj = getNoversion(product);
		return noversionObj.optString("productInventorySource");
	}

	/**
	 * items maps keys to entries holding productId and amount. Each product's weight is multiplied
	 * by its amount and added up; products that are not found are skipped, and a missing weight
	 * counts as 0. For example, weights 150×2 and 40×1 give 340.
	 */
	public static long getProductWeight(JSONObject items) throws Exception {

		if (items == null) {
			return 0L;
		}

		long weight = 0L;

		Map itemsMap = items.getObjectMap();
		Iterator it = itemsMap.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			JSONObject item = (JSONObject) entry.getValue();

			String productId = item.optString("productId");
			int amount = item.optInt("amount");

			JSONObject jProduct = IsoneModulesEngine.productService
					.getProduct(productId);
			if (jProduct == null) {
				continue;
			}
			weight += jProduct.optLong("weight") * amount;
		}

		return weight;
	}

	/**
	 * Reads title1.value; "" when the product or title1 is missing.
	 */
	public static String getTitle(JSONObject jProduct) throws Exception {
		String result = "";
		if (jProduct != null) {
			JSONObject jTitle = jProduct.optJSONObject("title1");
			if (jTitle != null) {
				result = jTitle.optString("value");
			}
		}
		return result;
	}

	/**
	 * Title falls back to the product name, and the HTML title falls back to the escaped plain
	 * title. name is set only when blank, but htmlname is always overwritten. The same object is
	 * returned, or null for a null product.
	 */
	public static JSONObject setProductTile(JSONObject jProduct)
			throws Exception {
		if (jProduct != null) {
			String title = getTitle(jProduct);
			String htmlTitle = getHtmlTitle(jProduct);

			if (StringUtils.isBlank(title)) {
				title = ProductValueUtil.getProductName(jProduct);
			}
			if (StringUtils.isBlank(htmlTitle)) {
				htmlTitle = StringEscapeUtils.escapeHtml(title);
			}

			if (StringUtils.isBlank(jProduct.optString("name"))) {
				jProduct.put("name", title);
			}

			jProduct.put("htmlname", htmlTitle);
		}

		return jProduct;
	}

	/**
	 * Returns "" when there is no title1; a blank value or blank color takes the plain escaped
	 * branch below.
	 */
	public static String getHtmlTitle(JSONObject jProduct) throws Exception {
		String result = "";
		String color = "";
		if (jProduct != null) {
			JSONObject jTitle = jProduct.optJSONObject("title1");
			if (jTitle != null) {

				result = jTitle.optString("value");
				JSONObject jStyle = jTitle.optJSONObject("style");
				if (jStyle != null) {
					color = jStyle.optString("color");
				}

			}
		}
		// Both the color and the text are escaped before being put into markup. For example, value
		// "A&B" with color "red" gives <span style="color:red;">A&amp;B</span>.
		if (StringUtils.isNotBlank(result) && StringUtils.isNotBlank(color)) {
			StringBuffer htmlTitle = new StringBuffer();
			htmlTitle.append("<span style=\"color:");
			htmlTitle.append(StringEscapeUtils.escapeHtml(color));
			htmlTitle.append(";\">");
			htmlTitle.append(StringEscapeUtils.escapeHtml(result));
			htmlTitle.append("</span>");
			result = htmlTitle.toString();
		} else {
			result = StringEscapeUtils.escapeHtml(result);
		}
		return result;
	}

	/**
	 * The brand column "c_brand_other" uses the free-text otherBrandName; any other id is looked
	 * up in brandService. Any exception, including the one a null product causes, is printed, and
	 * "" is returned.
	 */
	public static String getBrandName(JSONObject jProduct) {
		String result = "";
		try {
			String brandColumnId = jProduct.optString("brandColumnId");
			if (brandColumnId.equals("c_brand_other")) {
				result = jProduct.optString("otherBrandName");
			} else {
				JSONObject jBrand = IsoneModulesEngine.brandService
						.getBrand(brandColumnId);
				if (jBrand != null) {
					result = jBrand.optString("name");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static List<JSONObject> getProductList(String merchantId,
			JSONArray realSkus) {
		try {

			// Three lists are kept aligned by index: SKU ids, product ids, and the lookups done
			// below. Unmapped SKUs get a null placeholder rather than being dropped, so positions
			// stay in step.
			List<String> productIds = new Vector<String>();
			List<String> skuIds = new Vector<String>();

			for (int i = 0; i < realSkus.length(); i++) {
				JSONObject jsacsku = realSkus.optJSONObject(i);
				String realSkuId = jsacsku.optString("sku");
				skuIds.add(realSkuId);
				String productId = IsoneModulesEngine.pskuService.getProductId(
						merchantId, realSkuId);

				if (StringUtils.isBlank(productId)) {
					productIds.add(null);
				} else {
					productIds.add(productId);
				}
			}

			// Both result lists are read with the same index i as productIds, so they must line up
			// position for position with it.
			List<List> productSkus = IsoneModulesEngine.pskuService
					.getAllList(productIds);

			List<JSONObject> products = IsoneModulesEngine.productService
					.getListDataByIds(productIds, true);

			for (int i = 0; i < productIds.size(); i++) {
				JSONObject jProduct = products.get(i);
				if (jProduct != null) {
					// Products whose SKU list lacks the requested real SKU get the marker
					// "emptySkuId" instead of a SKU id.
					String price_skuId = "emptySkuId";
					List<JSONObject> skus = productSkus.get(i);
					JSONObject sku = SkuUtil.getSkuByRealSkuId(skus, skuIds
							.get(i));
					if (sku != null) {
						price_skuId = sku.optString("id");
					}
					jProduct.put("price_skuId", price_skuId);
				}
			}

			return products;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Vector<JSONObject>();
	}

	/**
	 * A blank merchant maps to "head_merchant"; for example, ("", "c1") gives
	 * "head_merchant_c1_PosOrder".
	 */
	public static String getSortPosKey(String merchantId, String columnId)
			throws Exception {
		if (StringUtils.isBlank(merchantId)) {
			merchantId = "head_merchant";
		}
		return merchantId + "_" + columnId + "_" + "PosOrder";
	}

	public static JSONObject getDefaultConfig() throws Exception {
		return IsoneModulesEngine.productService.getDefaultConfig();
	}

	/**
	 * The normal flag takes precedence: when both flags are "1", the result is "normal". With
	 * neither flag or no buyFlow, it is also "normal".
	 */
	public static String getBuyFlow(JSONObject jProduct) throws Exception {
		JSONObject jNoversion = getNoversion(jProduct);
		if (jNoversion == null) {
			return "normal";
		}

		JSONObject jBuyFlow = jNoversion.optJSONObject("buyFlow");

		if (jBuyFlow != null) {
			if (jBuyFlow.optString("normal").equals("1")) {
				return "normal";
			} else if (jBuyFlow.optString("virtualCard").equals("1")) {
				return "virtualCard";
			}
		}

		return "normal";
	}

	/**
	 * Only the virtualCard flow maps to "virtual_at_once"; every other flow value gives
	 * "normal_add2cart".
	 */
	public static String getFrontendBuyFlowType(JSONObject jProduct)
			throws Exception {

		String buyFlow = getBuyFlow(jProduct);

		if (buyFlow.equals("virtualCard")) {
			return "virtual_at_once";
		}
		if (buyFlow.equals("normal")) {
			return "normal_add2cart";
		}

		return "normal_add2cart";
	}

	/**
	 * 取得SKU的存库模式。
	 */
	public static String getInventoryMode(String productId, String realSkuId)
			throws Exception {
		String inventoryMode = "";
		// Finds the SKU whose real SKU id matches among the product's SKUs. A SKU that is not
		// found, or a blank mode, yields "default".
		List<JSONObject> skus = IsoneModulesEngine.pskuService
				.getAllList(productId);
		JSONObject jSku = SkuUtil.getSkuByRealSkuId(skus, realSkuId);
		if (jSku != null) {
			inventoryMode = jSku.optString("inventoryMode");
		}

		if (StringUtils.isBlank(inventoryMode)) {
			inventoryMode = "default";
		}

		return inventoryMode;
	}

	/**
	 * Resolves the full attribute template from the product's column; any failure is printed and
	 * gives "".
	 */
	public static String getSameStyleValue(JSONObject jProduct) {
		try {
			String columnId = ProductValueUtil.getColumnId(jProduct);
			JSONObject jAttrTemplate = DynaAttrUtil
					.getCompleteAttrTemplateByColumnId(columnId);

			return getSameStyleValue(jProduct, jAttrTemplate);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The template names the attribute; the result is DynaAttrs[attrId].value, and "" when any
	 * part is missing or a call throws.
	 */
	public static String getSameStyleValue(JSONObject jProduct,
			JSONObject jAttrTemplate) {
		try {
			if (jProduct == null || jAttrTemplate == null) {
				return "";
			}

			String attrId = DynaAttrUtil.getSameStyleAttrId(jAttrTemplate);

			JSONObject jDynaAttrs = ProductValueUtil.getDynaAttrs(jProduct);

			if (jDynaAttrs == null) {
				return "";
			}

			JSONObject jValue = jDynaAttrs.optJSONObject(attrId);
			if (jValue == null) {
				return "";
			}

			return jValue.optString("value");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 是否上传了商品图
	 */
	public static boolean isExistProductPic(JSONObject jProduct) {
		int picSize = getProductPicSize(jProduct);
		return picSize > 0;
	}

	/**
	 * 商品上传图片张数
	 */
	public static int getProductPicSize(JSONObject jProduct) {
		// Counts the entries of DynaAttrs.attr_10000.value; 0 when any level is missing or is not
		// the expected JSON type.
		if (jProduct != null) {
			JSONObject attrList = jProduct
					.optJSONObject("DynaAttrs");
			if (attrList != null) {
				String picAttrId = "attr_10000";
				JSONObject attrValue = attrList.optJSONObject(picAttrId);
				if (attrValue != null) {
					JSONArray picList = attrValue
							.optJSONArray("value");
					if (picList != null) {
						return picList.length();
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Reads the product's stored content and splits its comma-separated columnIds. The HashSet
	 * drops duplicates, so the list order is not the stored order. Blank content gives an empty
	 * list.
	 */
	public static List<String> getCombiProductColumnIds(String productId)
			throws Exception {
		Set<String> columnIds = new HashSet<String>();
		String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(
				productId);
		if (StringUtils.isBlank(s)) {
			return new ArrayList<String>(columnIds);
		}
		JSONObject jProduct = new JSONObject(s);
		String tempColumnIds = jProduct.optString("columnIds");
		if (StringUtils.isNotBlank(tempColumnIds)) {
			String[] ids = tempColumnIds.split(",");
			for (int i = 0; i < ids.length; i++) {
				String cid = ids[i];
				columnIds.add(cid);
			}
		}
		return new ArrayList<String>(columnIds);
	}

	/**
	 * Adds to the set it is given and returns that same set. It adds the product's column and
	 * every column on its path to "rootcolumn", the path of each multi-column entry, and the brand
	 * id itself when the brand exists. It also adds the paths of the brand's semicolon-separated
	 * columnSortId entries, which are trimmed, with blank pieces skipped.
	 */
	private static Set<String> getColumnIds(Set<String> columnIds,
			JSONObject jProduct) throws Exception {
		String productId = ProductValueUtil.getProductId(jProduct);
		String columnId = ProductValueUtil.getColumnId(jProduct);
		columnIds.add(columnId);
		List<JSONObject> cols = IsoneBaseEngine.columnService.getColumnPath(
				columnId, "rootcolumn");
		String id = null;
		if (cols != null) {
			for (JSONObject json : cols) {
				id = json.optString("id");
				if (id != null) {
					columnIds.add(id);
				}
			}
		}

		ISortList cList = IsoneModulesEngine.productService
				.getMultiColumnList(productId);
		List<SortListObject> list = cList.getRange(0, -1);
		for (int i = 0; i < list.size(); i++) {
			String multiCid = list.get(i).getObjid();
			cols = IsoneBaseEngine.columnService.getColumnPath(multiCid,
					"rootcolumn");
			if (cols != null) {
				for (JSONObject json : cols) {
					id = json.optString("id");
					if (id != null) {
						columnIds.add(id);
					}
				}
			}
		}

		String brandId = ProductValueUtil.getBrandId(jProduct);

		if (StringUtils.isNotBlank(brandId)) {
			JSONObject jBrand = IsoneModulesEngine.brandService
					.getBrand(brandId);
			if (jBrand != null) {
				columnIds.add(brandId);

				String brandColIdsString = jBrand.optString("columnSortId");
				if (StringUtils.isNotBlank(brandColIdsString)) {
					String[] brandColIds = brandColIdsString.split(";");
					for (String colId : brandColIds) {
						if (StringUtils.isBlank(colId)) {
							continue;
						}

						cols = IsoneBaseEngine.columnService.getColumnPath(colId
								.trim(), "rootcolumn");
						if (cols != null) {
							for (JSONObject json : cols) {
								id = json.optString("id");
								if (id != null) {
									columnIds.add(id);
								}
							}
						}
					}

				}

			}
		}

		return columnIds;
	}

	/**
	 * Default overload: the delete state is checked and the cache is used.
	 */
	public static List<String> getColumnIds(String productId) throws Exception {
		return getColumnIds(productId, true, true);
	}

	/**
	 * Same as the three-argument form with the cache turned on.
	 */
	public static List<String> getColumnIds(String productId,
			boolean checkProductDeleteState) throws Exception {
		return getColumnIds(productId, checkProductDeleteState, true);
	}

	/**
	 * productId must be non-null. Ids starting with "combiProduct_" are read from stored content
	 * and never use the cache or the standard product.
	 */
	public static List<String> getColumnIds(String productId,
			boolean checkProductDeleteState, boolean useCache) throws Exception {
		if (productId.startsWith("combiProduct_")) { // 组合产品
			// 不处理standard,不使用缓存
			return getCombiProductColumnIds(productId);
		}

		if (useCache) {
			// A cached array, read with the age argument 600, is returned as is; a null means no
			// usable cache entry, and the ids are then rebuilt.
			JSONObject jProductCache = ProductCacheUtil
					.getProductCache(productId);
			JSONArray cacheColumnIds = (JSONArray) ProductCacheUtil
					.getCacheValue(jProductCache, "productColumnIdsCT",
							"productColumnIdsV", (long) 600);
			if (cacheColumnIds != null) {
				List<String> columnIds = new ArrayList<String>();
				for (int i = 0; i < cacheColumnIds.length(); i++) {
					columnIds.add(cacheColumnIds.optString(i));
				}
				return columnIds;
			}
		}
		Set<String> columnIds = new HashSet<String>();

		// 先看有没有standardProductId
		JSONObject jProduct = IsoneModulesEngine.productService.getProduct(
				productId, checkProductDeleteState);
		// A missing product returns an empty list without writing to the cache.
		if (jProduct == null) {
			return new ArrayList<String>(columnIds);
		}
		String standardProductId = jProduct.optString("standardProductId");
		// When a standard product is linked and exists, its columns replace this product's own;
		// otherwise the product's own columns are used.
		if (StringUtils.isNotBlank(standardProductId)) {
			JSONObject jStandProduct = IsoneModulesEngine.productService
					.getProduct(standardProductId, checkProductDeleteState);
			if (jStandProduct != null) {
				columnIds = getColumnIds(columnIds, jStandProduct);
			} else {// 标准产品不存在时，使用本商品的分类
				columnIds = getColumnIds(columnIds, jProduct);
			}
		} else {

			columnIds = getColumnIds(columnIds, jProduct);
		}

		List<String> result = new ArrayList<String>(columnIds);
		// The fresh result is cached only when useCache is set, so calls with the cache off never
		// refresh it.
		if (useCache) {
			ProductCacheUtil.saveProductCacheValue(productId,
					"productColumnIdsCT", "productColumnIdsV",
					result);
		}
		return result;
	}
	
	/**
	 * Joins the cached column ids with commas; for example, ["c1","c2"] gives "c1,c2", and no ids
	 * give "".
	 */
	public static String getStringColumnIds(String productId) throws Exception{
		StringBuilder s = new StringBuilder();
		List<String> productColumnIds = ProductUtil.getColumnIds(productId);
		if(productColumnIds != null && productColumnIds.size() > 0){
			for (String columnId: productColumnIds) {
				if(s.length() >0){
					s.append(",").append(columnId);
				}else{
					s.append(columnId);
				}
			}
		}
		
		return s.toString();
	}
	
	/**
	 * String.split treats spex as a regular expression, so separators such as "|" or "." must be
	 * escaped, and trailing empty pieces are dropped. Blank input or a null spex gives an empty
	 * list.
	 */
	public static List<String> stringToList(String columnIds,String spex) throws Exception{
		List<String> result = new ArrayList<String>();
		if(StringUtils.isNotBlank(columnIds) && null != spex){
			String[] s = columnIds.split(spex);
			for (int i=0;i <s.length;i++) {
				result.add(s[i]);
			}
		}
				
		return result;
	}
	
	/**
	 * A "v2" product first tries its first images entry. Otherwise the first DynaAttrs.attr_10000
	 * entry is used, taking its fileId or, failing that, its id. defaultPath is the final fallback
	 * when no URL results.
	 */
	public static String getProductLogo(JSONObject jProduct,String size,String defaultPath) throws Exception{
		String icon = "";
		if (jProduct != null) {
			
			String v = jProduct.optString("v");
			String name = jProduct.optString("name");
			String objId = jProduct.optString("objId");		
			
			if (StringUtils.equals(v, "v2")) {
				
				JSONArray jImages = jProduct.optJSONArray("images");
				if (jImages != null && jImages.length() > 0) {
					// getJSONObject throws when the first image is not an object; the exception
					// propagates to the caller.
					JSONObject jImage = jImages.getJSONObject(0);
					
					String pigeonFileId = jImage.optString("fileId");
					icon = IsoneBaseEngine.fileService.getRelatedUrl(pigeonFileId, size, defaultPath);
				} 
			}
			
			if (StringUtils.isBlank(icon)) {
				JSONObject attrList = jProduct
						.optJSONObject("DynaAttrs");
				if (attrList != null) {
					String picAttrId = "attr_10000";
					JSONObject attrValue = attrList.optJSONObject(picAttrId);
					if (attrValue != null) {
						JSONArray picList = attrValue
								.optJSONArray("value");
						if (picList != null) {

							JSONObject jFile = picList.optJSONObject(0);
							if (jFile != null) {
								String pigeonFileId = jFile.optString("fileId");	
								
								if (StringUtils.isBlank(pigeonFileId)) {
									pigeonFileId = jFile.optString("id");
								}


								// An id with the "file_" prefix points to a stored record whose
								// own fileId is used for the URL; the prefixed id is kept when
								// that content is blank.
								if (StringUtils.startsWith(pigeonFileId, "file_")) {
									String sFile = StaticPigeonEngine.pigeon
											.getFlexObjectFactory().getContent(
													pigeonFileId);
									if (StringUtils.isNotBlank(sFile)) {
										JSONObject oFile = new JSONObject(
												sFile);
										pigeonFileId = oFile.optString("fileId");
									}
								}
								
								icon = IsoneBaseEngine.fileService.getRelatedUrl(pigeonFileId, size, defaultPath);
							}
						}
					}
				}
			}
		}
		
		if (StringUtils.isBlank(icon)) {
			icon = defaultPath;
		}
		
		return icon;
	}	
	
	/**
	 * "" for a blank id, a missing product, or a product without a name.
	 */
	public static String getProductName(String productId) throws Exception{
		if(StringUtils.isBlank(productId))
		{
			return "";
		}
		
		JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
		if(jProduct == null){
			return "";
		}
		
		return jProduct.optString("name");
	}
	
	/**
	 * Reads the stored "WarehouseTypeRangeValues" object and returns its values array. Missing
	 * content, a missing array or any exception gives a new empty array.
	 */
	public static JSONArray getWarehouseTypeRangeValues() {
		try {
			String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(
					"WarehouseTypeRangeValues");
			if (StringUtils.isNotBlank(s)) {
				JSONObject jObj = new JSONObject(s);
				JSONArray jResult = jObj.optJSONArray("values");
				if (jResult != null) {
					return jResult;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}

	/**
	 * Same pattern as getWarehouseTypeRangeValues, applied to the "TemperatureControlRangeValues"
	 * object.
	 */
	public static JSONArray getTemperatureControlRangeValues() {
		try {
			String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(
					"TemperatureControlRangeValues");
			if (StringUtils.isNotBlank(s)) {
				JSONObject jObj = new JSONObject(s);
				JSONArray jResult = jObj.optJSONArray("values");
				if (jResult != null) {
					return jResult;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}
	
	/**
	 * Uses the cached, delete-checked column ids, which include ancestor columns, so asking about
	 * a parent column of the product's column also gives true.
	 */
	public static boolean checkProductBelongCategory(String productId,String columnId)
			throws Exception {
		if(StringUtils.isBlank(productId) || StringUtils.isBlank(columnId) )
		{
			return false;
		}
		
		List<String> colIds = getColumnIds(productId);
		if(colIds != null && colIds.size() > 0 && colIds.contains(columnId)){
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * Loads the linked standard product; if it is not found, the two-argument form returns without
	 * changing anything.
	 */
	public static void copyProductInfoFromStandardProduct(JSONObject jProduct) throws Exception {
		
		if (null == jProduct) {
			return;
		}
		
		String standardProductId = jProduct.optString("standardProductId");
		if (StringUtils.isBlank(standardProductId)) {
			return;
		}
		
		JSONObject jStandardProduct = IsoneModulesEngine.productService.getProduct(standardProductId);
		
		copyProductInfoFromStandardProduct(jProduct, jStandardProduct);
		
	}
	
	/**
	 * Overwrites each listed field with the standard product's value read as a string, so fields
	 * missing there become "", and weight is stored as a string. DynaAttrs is replaced as a whole,
	 * with an empty object when the standard product has none.
	 */
	public static void copyProductInfoFromStandardProduct(JSONObject jProduct, JSONObject jStandardProduct) throws Exception {
		
		if (null == jProduct || null == jStandardProduct) {
			return;
		}
		
		
		jProduct.put("name", jStandardProduct.optString("name"));
		jProduct.put("columnId", jStandardProduct.optString("columnId"));
		jProduct.put("sellUnitName", jStandardProduct.optString("sellUnitName"));
		jProduct.put("warehouseType", jStandardProduct.optString("warehouseType"));
		jProduct.put("weight", jStandardProduct.optString("weight"));
		
		jProduct.put("volume", jStandardProduct.optString("volume"));
		jProduct.put("length", jStandardProduct.optString("length"));
		jProduct.put("wide", jStandardProduct.optString("wide"));
		jProduct.put("high", jStandardProduct.optString("high"));
		jProduct.put("high", jStandardProduct.optString("high"));
		
		jProduct.put("afterServiceTime", jStandardProduct.optString("afterServiceTime"));
		jProduct.put("afterServiceTimeType", jStandardProduct.optString("afterServiceTimeType"));
		jProduct.put("brandColumnId", jStandardProduct.optString("brandColumnId"));
		jProduct.put("otherBrandName", jStandardProduct.optString("otherBrandName"));
		jProduct.put("content", jStandardProduct.optString("content"));
		
		JSONObject jDynaAttrs = jStandardProduct.optJSONObject("DynaAttrs");
		if (jDynaAttrs == null) {
			jDynaAttrs = new JSONObject();
		}
		
		jProduct.put("DynaAttrs", jDynaAttrs);		
	}
	
	/**
	 * needCertifyColumns is a non-null, semicolon-separated list of field keys. The result is true
	 * at the first listed field whose old and new values differ; StringUtils.equals treats two
	 * nulls as equal. For example, "name;weight" with only the content changed gives false.
	 */
	public static boolean needCertifyAfterUpdated(String needCertifyColumns, JSONObject jOldProduct, JSONObject jNewProduct) throws Exception {
		String[] needCertifyColumnValues  = needCertifyColumns.split(";");
		
		String old_columnId = ProductValueUtil.getColumnId(jOldProduct);
		String old_name = ProductValueUtil.getProductName(jOldProduct);
		String old_brandName = ProductValueUtil.getBrandName(jOldProduct);	
		
		String old_unit = ProductValueUtil.getSellUnitName(jOldProduct);
		String old_weight = ProductValueUtil.getWeight(jOldProduct);
		String old_volume = ProductValueUtil.getVolume(jOldProduct);
		String old_length = ProductValueUtil.getLength(jOldProduct);
		String old_wide = ProductValueUtil.getWide(jOldProduct);
		String old_high = ProductValueUtil.getHigh(jOldProduct);

		String old_tag = ProductValueUtil.getTag(jOldProduct);
		String old_sellingPoint = ProductValueUtil.getSellingPoint(jOldProduct);
		String old_content = ProductValueUtil.getContent(jOldProduct);
		String old_mobileContent = ProductValueUtil.getMobileContent(jOldProduct);		
		
		String columnId = ProductValueUtil.getColumnId(jNewProduct);
		String name = ProductValueUtil.getProductName(jNewProduct);
		String brandName = ProductValueUtil.getBrandName(jNewProduct);	
		
		String unit = ProductValueUtil.getSellUnitName(jNewProduct);
		String weight = ProductValueUtil.getWeight(jNewProduct);
		String volume = ProductValueUtil.getVolume(jNewProduct);
		String length = ProductValueUtil.getLength(jNewProduct);
		String wide = ProductValueUtil.getWide(jNewProduct);
		String high = ProductValueUtil.getHigh(jNewProduct);

		String tag = ProductValueUtil.getTag(jNewProduct);
		String sellingPoint = ProductValueUtil.getSellingPoint(jNewProduct);
		String content = ProductValueUtil.getContent(jNewProduct);
		String mobileContent = ProductValueUtil.getMobileContent(jNewProduct);
		
		if(isNeedCertifyColumn(needCertifyColumnValues,"columnId") && !StringUtils.equals(columnId, old_columnId)){
			return true;
		}else if(isNeedCertifyColumn(needCertifyColumnValues,"name") && !StringUtils.equals(name, old_name)){
			return true;
		}else if(isNeedCertifyColumn(needCertifyColumnValues,"brandName") && !StringUtils.equals(brandName, old_brandName)){
			return true;
		}else if(isNeedCertifyColumn(needCertifyColumnValues,"unit") && !StringUtils.equals(unit, old_unit)){
			return true;
		}else if(isNeedCertifyColumn(needCertifyColumnValues,"weight") && !StringUtils.equals(weight, old_weight)){
			return true;
		}else if(isNeedCertifyColumn(needCertifyColumnValues,"volume") && !StringUtils.equals(volume, old_volume)){
			return true;
		}else if(isNeedCertifyColumn(needCertifyColumnValues,"length") && !StringUtils.equals(length, old_length)){
			return true;
		}else if(isNeedCertifyColumn(needCertifyColumnValues,"wide") && !StringUtils.equals(wide, old_wide)){
			return true;
		}else if(isNeedCertifyColumn(needCertifyColumnValues,"high") && !StringUtils.equals(high, old_high)){
			return true;
		}else if(isNeedCertifyColumn(needCertifyColumnValues,"tag") && !StringUtils.equals(tag, old_tag)){
			return true;
		}else if(isNeedCertifyColumn(needCertifyColumnValues,"sellingPoint") && !StringUtils.equals(sellingPoint, old_sellingPoint)){
			return true;
		}else if(isNeedCertifyColumn(needCertifyColumnValues,"content") && !StringUtils.equals(content, old_content)){
			return true;
		}else if(isNeedCertifyColumn(needCertifyColumnValues,"mobileContent") && !StringUtils.equals(mobileContent, old_mobileContent)){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Exact, case-sensitive match with no trimming, so " name" in the setting does not match
	 * "name".
	 */
	public static boolean isNeedCertifyColumn(String[] needCertifyColumns,String key) throws Exception{
		for (int i=0;i<needCertifyColumns.length;i++) {
			if (needCertifyColumns[i].equals(key)) {
				return true;
			}
		}
		return false;
	}
}
