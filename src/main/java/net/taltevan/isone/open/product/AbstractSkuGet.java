/*
 * Builds a trimmed JSON view of one SKU for product read APIs. getSmallSku copies only the SKU
 * fields that the caller's returnColumns asks for, then hands the same result object to
 * setSkuPrice, which asks the price policy helper for this SKU's prices and adds the requested
 * price columns. A column is written only when returnColumns holds a non-null value under its
 * name, since org.json's isNull is true both for a missing key and for JSON null.
 */
package net.taltevan.isone.open.product;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractSkuGet extends AbstractProductGet {
	static JSONObject getSmallSku(String productId, String merchantId,
			JSONObject jProduct, JSONObject jSku, JSONObject returnColumns)
			throws Exception {
		JSONObject jSmallSku = new JSONObject();
		if (!returnColumns.isNull("skuId"))
			jSmallSku.put("skuId", jSku.optString("id"));
		if (!returnColumns.isNull("outerId"))
			jSmallSku.put("outerId", jSku.optString("skuId"));
		if (!returnColumns.isNull("barcode"))
			jSmallSku.put("barcode", jSku.optString("barcode"));
		if (!returnColumns.isNull("isHead"))
			jSmallSku.put("isHead", jSku.optBoolean("isHead"));
		if (!returnColumns.isNull("attrs"))
			jSmallSku.put("attrs", SkuUtil.getSkuAttrs(jSku));
		if (!returnColumns.isNull("attrNames"))
			jSmallSku.put("attrNames", SkuUtil.getSkuAttrNames(jProduct, jSku));
		if (!returnColumns.isNull("sellableCount"))
			jSmallSku.put("sellableCount", IsoneModulesEngine.pskuService.getSellableCount(jProduct,jSku));
		setSkuPrice(jSmallSku, productId, merchantId, jSku, returnColumns);

		return jSmallSku;
	}

	static void setSkuPrice(JSONObject jSmallResult, String productId,
			String merchantId, JSONObject jSku, JSONObject returnColumns)
			throws Exception {

		// Five factory specs are always added, so the factories length check below always passes
		// and only a null jSku skips the lookup; org.json's lenient parser accepts the unquoted
		// keys and values in these literals.
		JSONArray factories = new JSONArray();

		JSONObject jPrice = new JSONObject("{factory:MF,isBasePrice:true}");
		factories.put(jPrice);

		// 判断当前用户是否是会员价格
		jPrice = new JSONObject("{factory:UGF,isGroup:true,entityId:c_101}");
		factories.put(jPrice);

		jPrice = new JSONObject("{factory:SSF}");
		factories.put(jPrice);

		jPrice = new JSONObject("{factory:BPF}");
		factories.put(jPrice);

		jPrice = new JSONObject("{factory:SUPF}");
		factories.put(jPrice);

		// Each price stays an empty string unless a matching value comes back, so a null jSku or a
		// missing entity puts "" into every requested price column.
		String marketPrice = "";
		String memberPrice = "";
		String supplyPrice = "";
		String securityPrice = "";
		String bookingPrice = "";
		if (jSku != null && factories.length() > 0) {
			JSONObject jContext = new JSONObject();
			jContext.put("moneyTypeId", "moneytype_RMB");
			jContext.put("skuId", jSku.optString("id"));
			jContext.put("direction", "0");
			jContext.put("factories", factories);

			Map cxt = jContext.getObjectMap();
			List<JSONObject> priceValueList = PricePolicyHelper
					.getPriceValueList(productId, "-1", merchantId, 1, cxt,
							"normalPricePolicy");

			for (JSONObject jPriceValue : priceValueList) {
				if (jPriceValue == null) {
					continue;
				}
				String entityId = jPriceValue.optString("entityId");

				// Values are matched on entityId alone, so when several share one, the last in the
				// list wins; values for c_101 are the ones read into memberPrice.
				if (entityId.equals("entity_marketPrice")) {
					marketPrice = PriceUtil.divide100(jPriceValue
							.optLong("unitPrice"));
				} else if (entityId.equals("entity_securitySellPrice")) {
					securityPrice = PriceUtil.divide100(jPriceValue
							.optLong("unitPrice"));
				} else if (entityId.equals("entity_supplyPrice")) {
					supplyPrice = PriceUtil.divide100(jPriceValue
							.optLong("unitPrice"));
				} else if (entityId.equals("entity_bookingPrice")) {
					bookingPrice = PriceUtil.divide100(jPriceValue
							.optLong("unitPrice"));
				} else if (entityId.equals("c_101")) {
					memberPrice = PriceUtil.divide100(jPriceValue
							.optLong("unitPrice"));
				}
			}
		}

		if (!returnColumns.isNull("marketPrice"))
			jSmallResult.put("marketPrice", marketPrice);
		if (!returnColumns.isNull("memberPrice"))
			jSmallResult.put("memberPrice", memberPrice);
		if (!returnColumns.isNull("supplyPrice"))
			jSmallResult.put("supplyPrice", supplyPrice);
		if (!returnColumns.isNull("securityPrice"))
			jSmallResult.put("securityPrice", securityPrice);
		if (!returnColumns.isNull("bookingPrice"))
			jSmallResult.put("bookingPrice", bookingPrice);
	}
}
