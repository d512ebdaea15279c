/*
 * Enriches a price-value JSON object in place with totals and display fields, and gives the
 * concrete price factories shared helpers. Subclasses find a raw price value and then call
 * setExtendedValue, which reads money types, other entities and the real SKU from the caller's
 * context map. When the first two are absent from the context, it falls back to the price service.
 * The getters read back the fields that setExtendedValue wrote, and getAllOwnGroups and compare
 * support group-based and price-based selection.
 */
package net.taltevan.isone.modules.pricepolicy.pricevaluefactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;

import org.json.JSONObject;

public abstract class AbstractPriceValueFactory implements IPriceValueFactory {
    /**
     * Changes priceValue itself rather than returning a copy, so anyone holding the same object
     * sees the added fields. A null priceValue is ignored, and a null context only removes the
     * SKU-related steps.
     */
    public void setExtendedValue(String productId, String userId, String merchantId, int amount,
                                 Map context, JSONObject priceValue) throws Exception {
        if (priceValue == null) return;
        JSONObject moneyTypes = null;
        JSONObject jOtherEntities = null;
        JSONObject jSku = null;

        if (context != null) {
            moneyTypes = (JSONObject) context.get("moneyTypes");
            jOtherEntities = (JSONObject) context.get("otherEntities");
            jSku = (JSONObject) context.get("sku"); //真正的sku用这一个，而不是实例对应的sku
        }

        if (moneyTypes == null) {
            moneyTypes = IsoneModulesEngine.priceService.getMoneyTypes();
        }

        if (jOtherEntities == null) {
            jOtherEntities = IsoneModulesEngine.priceService.getOtherEntities();
        }

        String moneyTypeName = PriceUtil.getMoneyTypeName(moneyTypes, priceValue.optString("moneyTypeId"), "code");

        long unitPrice = priceValue.optLong("unitPrice");
        // amount is widened to long before the multiplication, so amount 3 and unitPrice 1250 give
        // totalPrice 3750. A missing unitPrice reads as 0, which makes the total 0.
        long totalPrice = amount * unitPrice;

        String formatUnitPrice = PriceUtil.getMoneyValue(unitPrice);
        String formatTotalPrice = PriceUtil.getMoneyValue(totalPrice);

        String entityTypeId = priceValue.optString("entityTypeId");
        String entityId = priceValue.optString("entityId");

        String entityName = PriceUtil.getEntityName(jOtherEntities, priceValue);
        // optString returns an empty string for a missing key, so these equals calls cannot throw.
        // securitySellableCount is added only for the market-price entity, and only when the
        // context SKU is marked isHead.
        if (entityTypeId.equals("entitytype_other") && entityId.equals("entity_marketPrice")) { //填充市场价格的安全库存量
            if (jSku != null) {
                boolean isHead = jSku.optBoolean("isHead");
                if (isHead) { //只有头sku，才具有安全库存
                    String skuId = priceValue.optString("skuId");
                    String securitySellableCount = String.valueOf(IsoneModulesEngine.pskuService.getSecuritySellableCount(productId, skuId));
                    priceValue.put("securitySellableCount", securitySellableCount);
                }
            }


        }

        // realSkuId is taken from the context SKU's skuId key, not from the price value's own
        // skuId. It is left out when the context carries no SKU.
        if (jSku != null) {
            priceValue.put("realSkuId", jSku.optString("skuId"));
        }
        priceValue.put("isMobilePriceOnly", PriceUtil.isMobilePriceOnly(priceValue));
        priceValue.put("totalPrice", totalPrice);
        priceValue.put("formatTotalPrice", formatTotalPrice);
        priceValue.put("moneyTypeName", moneyTypeName);
        priceValue.put("formatUnitPrice", formatUnitPrice);
        priceValue.put("entityName", entityName);
    }

    /**
     * Gathers the ids on each member group's path up to c_100 into a set, so an id shared by
     * several groups appears once. A user without memberGroups gets only c_101. Any exception,
     * including one from a null jUser, is printed, and the ids gathered so far are returned.
     */
    protected Collection<JSONObject> getAllOwnGroups(JSONObject jUser) {
        Set result = new HashSet();

        try {
            JSONObject jMemberGroups = jUser.optJSONObject("memberGroups");
            if (jMemberGroups == null) {
                //没有会员分组时，归属到c_101的分组中
                result.add("c_101");
            } else {
                Map groupMap = jMemberGroups.getObjectMap();
                Iterator it = groupMap.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    JSONObject jGroupItem = (JSONObject) entry.getValue();
                    String groupId = jGroupItem.optString("groupId");
                    List entityIds = IsoneBaseEngine.columnService.getColumnPath(groupId, "c_100"); //获取分组到c_100的路径上的实体id
                    result.addAll(entityIds);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * True only when the first unit price is strictly greater, so equal prices give false, and a
     * missing unitPrice counts as 0.
     */
    protected boolean compare(JSONObject jPriceValue1, JSONObject jPriceValue2) {
        assert jPriceValue1 != null;
        assert jPriceValue2 != null;

        return (jPriceValue1.optLong("unitPrice") > jPriceValue2.optLong("unitPrice"));
    }

    /**
     * These getters return 0 or null for a null price value. Otherwise they read one field, giving
     * 0 or an empty string when the key is missing. The format and total fields exist only after
     * setExtendedValue has run.
     */
    public long getIntegralPrice(JSONObject jPriceValue) throws Exception {
        if (jPriceValue == null) return 0;
        return jPriceValue.optLong("integralPrice");
    }

    public String getFormatUnitPrice(JSONObject jPriceValue) throws Exception {
        if (jPriceValue == null) return null;
        return jPriceValue.optString("formatUnitPrice");
    }

    public long getUnitPrice(JSONObject jPriceValue) throws Exception {
        if (jPriceValue == null) return 0;
        return jPriceValue.optLong("unitPrice");
    }

    public String getFormatTotalPrice(JSONObject jPriceValue) throws Exception {
        if (jPriceValue == null) return null;
        return jPriceValue.optString("formatTotalPrice");
    }

    public long getTotalPrice(JSONObject jPriceValue) throws Exception {
        if (jPriceValue == null) return 0;
        return jPriceValue.optLong("totalPrice");
    }

    public long getTotalIntegralPrice(JSONObject jPriceValue) throws Exception {
        if (jPriceValue == null) return 0;
        return jPriceValue.optLong("totalIntegralPrice");
    }

    /**
     * True for an empty list; every element is checked without stopping early, and a null list
     * throws.
     */
    public boolean allIsNull(List<JSONObject> allPriceValue) {
        boolean allIsNull = true;
        for (JSONObject pv : allPriceValue) {
            if (pv != null) {
                allIsNull = false;
            }
        }
        return allIsNull;
    }
}
