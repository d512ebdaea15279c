package net.taltevan.isone.modules.businessruleEx.plan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.bom.BomUtil;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.DeliveryPoint;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.DeliveryRuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.DeliveryTime;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.PresentRecord;
import net.taltevan.isone.modules.delivery.DeliveryUtil;
import net.taltevan.isone.modules.deliveryPoint.DeliveryPointUtil;
import net.taltevan.isone.modules.filemanagement.ImageRelatedFileUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.modules.shoppingcart.ShoppingCartUtil;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Package-private helpers that fill a BuyOrderOrCart with its delivery rule options, its delivery
 * point, rule and time selections, and the details, weights and prices of its present records.
 */
public class BusinessRuleUtil {

    /**
     * Replaces the order's available delivery rule results with a freshly built list. When no
     * region applies it returns early and leaves the previous list in place.
     */
    static void calculateDeliveryRules(BuyOrderOrCart oc) throws Exception {
        JSONObject cxt = new JSONObject();
        cxt.put("totalProductPrice", PriceUtil.multiply100(oc.getTotalOrderProductPrice()));
        cxt.put("totalWeight", oc.getTotalWeight());
        cxt.put("totalVolume", oc.getTotalVolume());

        String moneyTypeName = "&yen;";
        //1. filter delivery rules
        String regionId = oc.getRegionId();
        // Gift orders are matched against the gift region, not the buyer's region.
        if (oc.isGift()) {
            regionId = oc.getGiftRegionId();
        }
        if (StringUtils.isBlank(regionId)) {
            return;
        }
        List<JSONObject> deliveryRules = DeliveryUtil.getAllValidDeliveryRuleByOrderType(oc.getMerchantId(), regionId, oc, cxt);

        // A rule survives only if it is allowed by the delivery rules configured on the products
        // in the order. See filterAvailableRuleByItemCustomRule.
        deliveryRules = filterAvailableRuleByItemCustomRule(oc, deliveryRules);

        //2. construct DeliveryRuleResult
        List<DeliveryRuleResult> availableRuleResults = new ArrayList<DeliveryRuleResult>();
        for (JSONObject rule : deliveryRules) {
            DeliveryRuleResult ruleResult = new DeliveryRuleResult();
            ruleResult.setName(rule.optString("name"));
            ruleResult.setRuleId(rule.optString("id"));
            ruleResult.setDescription(rule.optString("calculateDescription"));
            ruleResult.setRemark(rule.optString("remark"));

            // A rule with no totalPrice reads as 0 through optLong, so it is shown as free.
            ruleResult.setTotalPrice(PriceUtil.divide100(new BigDecimal(rule.optLong("totalPrice"))));

            ruleResult.setTotalPriceString(PriceUtil.getMoneyValue(rule.optLong("totalPrice")));
            ruleResult.setMoneyTypeName(moneyTypeName);

            ruleResult.setDeliveryWayId(rule.optString("deliveryWayId"));

            ruleResult.setDeliveryWayDescription(rule.optString("deliveryWayDescription"));

            ruleResult.setAccording(rule.optString("according"));

            // Only the exact string "1" switches a flag on. Any other value, or a missing key,
            // gives false.
            if (rule.optString("isGroupon") != null && StringUtils.equals("1", rule.optString("isGroupon"))) {
                ruleResult.setGroupon(true);
            } else {
                ruleResult.setGroupon(false);
            }

            if (rule.optString("isSupportDP") != null && StringUtils.equals("1", rule.optString("isSupportDP"))) {
                ruleResult.setSupportDP(true);
            } else {
                ruleResult.setSupportDP(false);
            }

            if (rule.optString("enableCOD") != null && StringUtils.equals("1", rule.optString("enableCOD"))) {
                ruleResult.setEnableCOD(true);
            } else {
                ruleResult.setEnableCOD(false);
            }

            // Points are listed for every rule that supports delivery points. The order's chosen
            // point is copied only onto the rule the order has already selected.
            if (ruleResult.isSupportDP()) {
                if (StringUtils.equals(oc.getSelectedDeliveryRuleId(), ruleResult.getRuleId())) {
                    ruleResult.setSelectedDeliveryPointId(oc.getSelectedDeliveryPointId());
                }
                // construct deliveryPoints;
                List<DeliveryPoint> availableDeliveryPoints = new ArrayList<DeliveryPoint>();
                // Points come from the delivery point region, not from the region used to pick the
                // rules.
                List<JSONObject> deliveryPoints = DeliveryPointUtil.getDeliveryPointByRegionId(oc.getMerchantId(), oc.getDeliveryPointRegionId());
                for (JSONObject jp : deliveryPoints) {
                    DeliveryPoint dp = new DeliveryPoint();
                    dp.setAddress(jp.optString("address"));
                    dp.setId(jp.optString("id"));
                    dp.setPhone(jp.optString("phone"));
                    dp.setName(jp.optString("name"));
                    dp.setFee(BigDecimal.ZERO);
                    dp.setDeliveryRuleId(ruleResult.getRuleId());

                    // A blank or non-numeric freight leaves the fee at zero. Rounding is half-even
                    // to two places, so "5.125" becomes 5.12 and "5.135" becomes 5.14.
                    String freight = jp.optString("freight");
                    if (StringUtils.isNotBlank(freight) && Util.isNumb(freight)) {
                        try {
                            dp.setFee(new BigDecimal(freight).setScale(2, BigDecimal.ROUND_HALF_EVEN));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A selected point is marked even when it is disabled. Only an enabled point
                    // ("1") replaces the rule's price with its fee. The price string then becomes
                    // the plain decimal, for example "5.00".
                    if (StringUtils.equals(dp.getId(), ruleResult.getSelectedDeliveryPointId())) {
                        dp.setSelected(true);
                        if(jp.optString("enable").equals("1")){
                            ruleResult.setTotalPrice(dp.getFee());
                            ruleResult.setTotalPriceString(dp.getFee().toString());
                        }
                    }

                    availableDeliveryPoints.add(dp);
                    // The rule receives a point list only when at least one point exists.
                    ruleResult.setAvailableDeliveryPoints(availableDeliveryPoints);
                }
            }

            availableRuleResults.add(ruleResult);
        }
        oc.setAvailableDeliveryRuleResults(availableRuleResults);
    }

    /**
     * One available rule is always forced as the selection. With several, a still-valid existing
     * selection is kept. Otherwise the first rule is selected and the selected point id is left as
     * it was.
     */
    static void selectDeliveryRule(BuyOrderOrCart oc) throws Exception {
        List<DeliveryRuleResult> availableRuleResults = oc.getAvailableDeliveryRuleResults();
        if (availableRuleResults == null || availableRuleResults.size() == 0) {
            return;
        }
        if (availableRuleResults.size() == 1) {
            oc.setSelectedDeliveryRuleId(availableRuleResults.get(0).getRuleId());
            if (availableRuleResults.get(0).isSupportDP()) {
                selectDeliveryPoint(oc, availableRuleResults.get(0));
            } else {
                oc.setSelectedDeliveryPointId("");
            }
            return;
        }
        String selectedDeliveryRuleId = oc.getSelectedDeliveryRuleId();
        if (StringUtils.isNotBlank(selectedDeliveryRuleId)) {
            for (DeliveryRuleResult rule : availableRuleResults) {
                if (StringUtils.equals(rule.getRuleId(), selectedDeliveryRuleId)) {
                    if (rule.isSupportDP()) {
                        selectDeliveryPoint(oc, rule);
                    } else {
                        oc.setSelectedDeliveryPointId("");
                    }
                    return;
                }
            }
        }
        //如果选定的运输工具没有在可用的列表中,自动选定第一个
        oc.setSelectedDeliveryRuleId(availableRuleResults.get(0).getRuleId());
    }

    /**
     * A single point is forced even if it is disabled. A selected point that matches is written
     * onto the rule, not the order. A selection that matches nothing is cleared, and a blank
     * selection stays blank.
     */
    static void selectDeliveryPoint(BuyOrderOrCart oc, DeliveryRuleResult rule) throws Exception {
        if (rule == null || oc == null) {
            return;
        }
        List<DeliveryPoint> availableDeliveryPoints = rule.getAvailableDeliveryPoints();
        if (availableDeliveryPoints == null || availableDeliveryPoints.size() == 0) {
            return;
        }
        if (availableDeliveryPoints.size() == 1) {
            oc.setSelectedDeliveryPointId(availableDeliveryPoints.get(0).getId());
            return;
        }

        String selectedDeliveryPointId = oc.getSelectedDeliveryPointId();
        if (StringUtils.isNotBlank(selectedDeliveryPointId)) {
            for (DeliveryPoint point : availableDeliveryPoints) {
                // Each point carries the id of the rule it was built for, so a point listed under
                // another rule never matches here.
                if (StringUtils.equals(rule.getRuleId(), point.getDeliveryRuleId()) && StringUtils.equals(point.getId(), selectedDeliveryPointId)) {
                    rule.setSelectedDeliveryPointId(selectedDeliveryPointId);
                    return;
                }
            }

            oc.setSelectedDeliveryPointId("");
        }
    }

    /**
     * Same policy as the point selection, with no fallback: an unknown time is cleared rather than
     * replaced by the first one.
     */
    static void selectDeliveryTime(BuyOrderOrCart oc) throws Exception {
        List<DeliveryTime> availableDeliveryTimes = oc.getAvailableDeliveryTimes();
        if (availableDeliveryTimes == null || availableDeliveryTimes.size() == 0) {
            return;
        }
        if (availableDeliveryTimes.size() == 1) {
            oc.setSelectedDeliveryTime(availableDeliveryTimes.get(0).getId());
            return;
        }
        String selectedDeliveryTimeId = oc.getSelectedDeliveryTime();
        if (StringUtils.isNotBlank(selectedDeliveryTimeId)) {
            for (DeliveryTime rule : availableDeliveryTimes) {
                if (StringUtils.equals(rule.getId(), selectedDeliveryTimeId)) {
                    return;
                }
            }
            oc.setSelectedDeliveryTime("");
        }
    }


    /**
     * Keeps a rule only if every item other than combination and free-group items falls inside its
     * included categories and outside its excluded ones. With no items, every rule is kept.
     */
    private static List<JSONObject> filterAvailableRuleByItemCategories(BuyOrderOrCart oc, List<JSONObject> deliveryRules) throws Exception {
        List<JSONObject> finalAvailableRuleResults = new ArrayList<JSONObject>();
        HashMap<String, List<String>> cacheColumnIds = new HashMap<String, List<String>>();

        for (BuyItem item : oc.getBuyItems()) {
            // Keyed by product id, so items sharing a product share one column list, and the last
            // one wins.
            cacheColumnIds.put(item.getProductId(), ProductUtil.stringToList(item.getColumnIds(), ","));
        }
        for (JSONObject rule : deliveryRules) {
            boolean isGoodRule = true;
            for (BuyItem item : oc.getBuyItems()) {
                if (item.isCombiProduct() || item.isFreeGroupProduct()) {
                    continue;
                }
                List<String> columnIds = cacheColumnIds.get(item.getProductId());
                boolean isIncluded = DeliveryUtil.checkForIncludedCategories(columnIds, rule);
                if (!isIncluded) {
                    isGoodRule = false;
                    break;
                }
                boolean isExcluded = DeliveryUtil.checkForExcludedCategories(columnIds, rule);
                if (isExcluded) {
                    isGoodRule = false;
                    break;
                }
            }
            if (isGoodRule) {
                finalAvailableRuleResults.add(rule);
            }
        }
        return finalAvailableRuleResults;
    }


    /**
     * Intersects the allowed rule ids across items. Items without product rules contribute the
     * full list. An item whose configured rules match none of the available ones adds nothing and
     * does not constrain the result. Example: available {A,B,C}, item1 allows {B,C}, item2 has
     * none, item3 allows {C,D}. This gives [B,C], [A,B,C], [C], so the result is [C].
     */
    private static List<JSONObject> filterAvailableRuleByItemCustomRule(BuyOrderOrCart oc, List<JSONObject> availableRuleResults) throws Exception {
        List<JSONObject> finalAvailableRuleResults = new ArrayList<JSONObject>();
        List<List<JSONObject>> executeTimeRules = new ArrayList<List<JSONObject>>();
        boolean isExistItemConfig = false;
        for (BuyItem item : oc.getBuyItems()) {
            // get item config rule
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(item.getProductId());
            JSONArray productDeliveryRules = ProductValueUtil.getDeliveryRules(jProduct);
            if (productDeliveryRules != null && productDeliveryRules.length() != 0) {
                List<JSONObject> availableProductRules = getProductDeliveryRules(availableRuleResults, productDeliveryRules);
                if (availableProductRules.size() > 0) {
                    executeTimeRules.add(availableProductRules);
                    isExistItemConfig = true;
                }
            } else {
                executeTimeRules.add(availableRuleResults);
            }
        }

        // If no item has a usable configuration, the input list is returned unchanged.
        if (!isExistItemConfig) {
            return availableRuleResults;
        }
        // This list is never empty here because isExistItemConfig was set. The result keeps the
        // order of this first list.
        List<JSONObject> firstItemRules = executeTimeRules.get(0);
        // eachDeliveryRule
        for (JSONObject deliveryRule : firstItemRules) {
            String ruleId = deliveryRule.optString("id");
            boolean isOK = true;
            for (int i = 1; i < executeTimeRules.size(); i++) {
                List<JSONObject> itemRules = executeTimeRules.get(i);
                boolean isExist = false;
                for (JSONObject dRuleResult : itemRules) {
                    String rId = dRuleResult.optString("id");
                    if (rId.equals(ruleId)) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    isOK = false;
                }
            }
            if (isOK) {
                finalAvailableRuleResults.add(deliveryRule);
            }
        }
        return finalAvailableRuleResults;
    }

    /**
     * Keeps the order of availableRuleResults. A rule id repeated in productDeliveryRules is added
     * once per repeat.
     */
    private static List<JSONObject> getProductDeliveryRules(List<JSONObject> availableRuleResults, JSONArray productDeliveryRules) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0 ; i < availableRuleResults.size(); i++) {
            JSONObject deliveryRule = availableRuleResults.get(i);
            for (int j = 0 ; j < productDeliveryRules.length(); j++) {
                JSONObject jTempRule = productDeliveryRules.optJSONObject(j);
                if (deliveryRule.optString("id").equals(jTempRule.optString("id"))) {
                    result.add(deliveryRule);
                }
            }
        }
        return result;
    }

    /**
     * Fills names, icons, weights and prices of all presents, and adds the weight of the presents
     * on checked items to the order total.
     */
    static void statPresents(BuyOrderOrCart oc) throws Exception {
        List<PresentRecord> allPresents = new ArrayList<PresentRecord>();
        allPresents = oc.getAllPresents();

        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < allPresents.size(); i++) {
            PresentRecord p = allPresents.get(i);
            ids.add(p.getProductId());
        }

        List<JSONObject> jProducts = IsoneModulesEngine.productService.getListDataByIds(ids, true);
        try {
            // Icon lookup failures are ignored for presents. The same lookup for combination
            // sub-products below is not guarded.
            ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(jProducts, "40X40", "/upload/nopic_40.gif");
        } catch (Exception e) {
        }

        for (int i = 0; i < allPresents.size(); i++) {
            PresentRecord record = allPresents.get(i);
            // Pairs each present with its product by position. This relies on getListDataByIds
            // returning one product per id, in the same order.
            JSONObject jProduct = jProducts.get(i);
            boolean isCombiProduct = false;
            if (StringUtils.equals(jProduct.optString("combiType"), "1")) {
                isCombiProduct = true;
                record.setCombiProduct(true);
            }
            record.setName(jProduct.optString("name"));
            record.setIcon(jProduct.optString("image0"));
            record.setUnitWeight(ShoppingCartUtil.getOneProductWeight(jProduct));
            // Quantities are truncated to whole units here, so 2.5 counts as 2.
            record.setTotalWeight(record.getUnitWeight() * record.getNumber().longValue());
            if (record.isCombiProduct()) {
                long subTotalWeight = 0L;
                List<JSONObject> jSubBoms = BomUtil.getListByObjid(record.getProductId());
                ids = new ArrayList<String>();
                for (int j = 0; j < jSubBoms.size(); j++) {
                    JSONObject jSubBom = jSubBoms.get(j);
                    ids.add(jSubBom.optString("relObjId"));
                }
                List<JSONObject> jSubProducts = IsoneModulesEngine.productService.getListDataByIds(ids, true);
                ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(jSubProducts, "40X40", "/upload/nopic_40.gif");

                List<BuyItem> subItems = new ArrayList<BuyItem>();
                for (int j = 0; j < jSubBoms.size(); j++) {
                    JSONObject jSubBom = jSubBoms.get(j);
                    JSONObject jSubProduct = jSubProducts.get(j);
                    BuyItem subItem = new BuyItem();
                    subItem.setProductName(jSubProduct.optString("name"));
                    subItem.setProductVersionId(jSubProduct.optString("_v"));
                    subItem.setBrandId(jSubProduct.optString("brandColumnId"));
                    subItem.setColumnId(jSubProduct.optString("columnId"));

                    subItem.setProductId(jSubBom.optString("relObjId"));
                    subItem.setSkuId(jSubBom.optString("relSkuId"));
                    subItem.setRealSkuId(jSubBom.optString("relRealSkuId"));
                    subItem.setIcon(jSubProduct.optString("image0"));
                    subItem.setNumber(new BigDecimal(jSubBom.optLong("amount")));

                    subItems.add(subItem);
                    subItem.setUnitWeight(ShoppingCartUtil.getOneProductWeight(jSubProduct));
                    subItem.setTotalWeight(subItem.getUnitWeight() * subItem.getNumber().longValue());
                    subTotalWeight += subItem.getTotalWeight();
                    subItem.setColumnIds(ProductUtil.getStringColumnIds(subItem.getProductId()));
                }
                record.setCombiItems(subItems);
                // A combination's own weight is replaced by the sum of its parts. Example: part A
                // weighs 200 × 2 and part B weighs 50 × 1, giving 450.
                record.setTotalWeight(subTotalWeight);
                record.setBrandId(jProduct.optString("brandColumnId"));
                record.setColumnId(jProduct.optString("columnId"));
                record.setSellUnitName(jProduct.optString("sellUnitName"));
                // Stored on the same product object that is later passed to the price lookup, and
                // only for combination presents.
                jProduct.put("price_skuId", record.getSkuId());
                record.setProductVersionId(jProduct.optString("_v"));
            }
        }

        // Weight is taken from the free and low-price presents of checked items, not from
        // allPresents. It is added to the existing total, so a second call adds it again.
        long totalWeight = 0L;
        for (BuyItem item : oc.getBuyItems()) {
            if (!item.isChecked()) {
                continue;
            }
            if (item.getFreePresents() != null) {
                for (PresentRecord record : item.getFreePresents()) {
                    totalWeight += record.getTotalWeight();
                }
            }
            if (item.getLowPricePresents() != null) {
                for (PresentRecord record : item.getLowPricePresents()) {
                    totalWeight += record.getTotalWeight();
                }
            }
        }
        oc.setTotalWeight(oc.getTotalWeight().add(new BigDecimal(totalWeight)));

        String priceContext = "{factories:[{factory:RPF}]}";
        JSONObject jContext = new JSONObject(priceContext);
        Map ctx = jContext.getObjectMap();
        // Fills "priceValues" on each product object in jProducts, which are read back by position
        // below.
        PricePolicyHelper.getPriceValueList(jProducts, oc.getBuyerId(), oc.getMerchantId(), ctx, "normalPricePolicy");
        for (int i = 0; i < allPresents.size(); i++) {
            PresentRecord item = allPresents.get(i);
            JSONObject jProduct = jProducts.get(i);
            JSONArray jPriceValues = jProduct.optJSONArray("priceValues");
            if (jPriceValues != null && jPriceValues.length() != 0) {
                // itemPrice
                item.setName(jProduct.optString("name"));
                // Only the first price value is used. A totalPrice of 1250 with 3 units gives 3750
                // before divide100. The unit price is not multiplied.
                JSONObject jPrice = jPriceValues.optJSONObject(0);
                item.setOriginTotalPrice(BigDecimal.ZERO);
                item.setOriginUnitPrice(BigDecimal.ZERO);
                if (jPrice != null) {
                    long totalProductPrice = jPrice.optLong("totalPrice");
                    totalProductPrice *= item.getNumber().longValue();
                    item.setOriginTotalPrice(PriceUtil.divide100(new BigDecimal(totalProductPrice)));
                    item.setOriginUnitPrice(PriceUtil.divide100(new BigDecimal(jPrice.optLong("unitPrice"))));
                    item.setPriceId(jPrice.optString("priceId"));
                    item.setPriceVersionId(jPrice.optString("priceVersionId"));
                    item.setPriceEntityId(jPrice.optString("entityId"));
                    item.setPriceEntityTypeId(jPrice.optString("entityTypeId"));
                    item.setMoneyTypeId(jPrice.optString("moneyTypeId"));
                    item.setMoneyTypeName(jPrice.optString("moneyTypeName"));
                    item.setLimitCount(jPrice.optInt("limitCount"));
                }
            } else {
                // Without price values only the total is zeroed. The unit price and price ids keep
                // whatever the record already held.
                item.setOriginTotalPrice(BigDecimal.ZERO);
            }
        }
    }
}
