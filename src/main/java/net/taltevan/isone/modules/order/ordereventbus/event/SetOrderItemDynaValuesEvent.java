/*
 * Enriches each item of an order with lookup data and stamps the order with the seller's technical
 * service fee rate. For each item it loads the product and copies its warehouseType onto the item.
 * It then gathers several values into the item's dyna values: third-party category and brand
 * codes, promotion ids from the matching price value, and a spec value whose attribute id comes
 * from a system argument. The order is changed in place in the context map, and the method returns
 * 1. Any exception after the rule check is printed and swallowed, so items already handled keep
 * their changes.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.PriceValueUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置订单项动态属性（第三方分类、品牌、促销编号、商品规格）及技术服务费率
 *
 */
public class SetOrderItemDynaValuesEvent implements EventHandler {

    private String eventName;
    /**
     * Rule expression passed to OrderRuleHelper.isMatch; when the order does not match, the
     * handler changes nothing.
     */
    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;

        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            return 1;
        }

        try {
            // Read once before the loop and shared by all items; when blank, the productSpec step
            // is skipped for every item.
            String productSpecAttrId = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "productSpecAttrId");

            JSONArray jItemArray = OrderUtil.getItems(jOrder);
            JSONObject jItem = null;
            JSONObject jItemPriceInfo = null;

            for (int i = 0, len = jItemArray.length(); i < len; i++) {
                jItem = jItemArray.optJSONObject(i);
                // Entries in the item array that are not JSON objects are skipped.
                if (jItem == null) {
                    continue;
                }
                jItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
                String productId = OrderItemUtil.getProductId(jItem);
                String skuId = OrderItemUtil.getSkuId(jItem);
                JSONObject jItemDynaValues = OrderItemUtil.getItemDynaValues(jItem);
                // Tracks whether any dyna value was added, so items with nothing new keep their
                // dyna values untouched.
                boolean hadUpdated = false;

                //获取商品信息
                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                // When the product is not found, the item gets neither warehouseType nor dyna
                // values, and the loop moves to the next item.
                if (jProduct != null) {
                    // A missing dyna values object is replaced by a new one here, but it is
                    // written back to the item only when hadUpdated becomes true.
                    if (jItemDynaValues == null) {
                        jItemDynaValues = new JSONObject();
                    }

                    // warehouseType is set on the item itself even when no dyna value changes.
                    jItem.put("warehouseType", jProduct.optString("warehouseType"));
                    //设置第三方分类及品牌
                    String thirdCategoryCode = ProductValueUtil.getAttrValue(jProduct, "attr_12203");
                    String thirdBrandCode = ProductValueUtil.getAttrValue(jProduct, "attr_12207");
                    // An existing dyna value under any of these keys is overwritten only when the
                    // new value is not blank.
                    if (StringUtils.isNotBlank(thirdCategoryCode)) {
                        jItemDynaValues.put("thirdCategoryCode", thirdCategoryCode);
                        hadUpdated = true;
                    }
                    if (StringUtils.isNotBlank(thirdBrandCode)) {
                        jItemDynaValues.put("thirdBrandCode", thirdBrandCode);
                        hadUpdated = true;
                    }

                    //获取第三方促销活动编号及erp促销活动编号
                    String priceId = jItemPriceInfo.optString("priceId");
                    //去掉priceId中的_hd后缀后再获取价格原始信息
                    priceId = priceId.replace("_hd", "");
                    // The priceId above has had each "_hd" removed wherever it occurs, so "p8_hd"
                    // is looked up as "p8"; the version, entity and price value ids are used as
                    // stored on the item.
                    String priceVersionId = jItemPriceInfo.optString("priceVersionId");
                    String entityTypeId = jItemPriceInfo.optString("entityTypeId");
                    String entityId = jItemPriceInfo.optString("entityId");
                    String priceValueId = jItemPriceInfo.optString("priceValueId");

                    JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId, priceVersionId);
                    // Without a price record no promotion ids are set, but the spec step still
                    // runs.
                    if (jPrice != null) {
                        // The price value is chosen by the item's skuId together with the entity
                        // type, entity and price value ids.
                        JSONObject jPriceValue = PriceUtil.getPriceValue(jPrice, skuId, entityTypeId, entityId, priceValueId);
                        String thirdPromotionId = PriceValueUtil.getPriceValueDynaValue(jPriceValue, "PGPOPBILLNO");
                        if (StringUtils.isNotBlank(thirdPromotionId)) {
                            jItemDynaValues.put("thirdPromotionId", thirdPromotionId);
                            hadUpdated = true;
                        }
                        String erpPromotionId = PriceValueUtil.getPriceValueDynaValue(jPriceValue, "erpPromotionId");
                        if (StringUtils.isNotBlank(erpPromotionId)) {
                            jItemDynaValues.put("erpPromotionId", erpPromotionId);
                            hadUpdated = true;
                        }
                    }

                    if (StringUtils.isNotBlank(productSpecAttrId)) {
                        // 获取productSpec的值
                        String productSpec = ProductValueUtil.getAttrValue(jProduct, productSpecAttrId);
                        if (StringUtils.isNotBlank(productSpec)) {
                            jItemDynaValues.put("productSpec", productSpec);
                            hadUpdated = true;
                        }
                    }
                }

                // setItemDynaValues runs only after at least one put, which also covers a newly
                // created object.
                if (hadUpdated) {
                    OrderItemUtil.setItemDynaValues(jItem, jItemDynaValues);
                }

            }

            // The fee rate is set once per order from the seller's merchant record, after all
            // items; an exception in the item loop skips it.
            String merchantId = OrderUtil.getSellerId(jOrder);
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            String technicalServiceFeeRate = MerchantValueUtil.getTechnicalServiceFeeRate(jMerchant);
            OrderUtil.setTechnicalServiceFeeRate(jOrder, technicalServiceFeeRate);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 1;
    }

    /* (non-Javadoc)
     * @see net.taltevan.isone.modules.order.ordereventbus.EventHandler#getEventName()
     */
    @Override
    public String getEventName() {
        return eventName;
    }

    /** Setter for property name.
     * @param eventName New value of property name.
     *
     */
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /** Getter for property condition.
     * @return Value of property condition.
     *
     */
    public String getCondition() {
        return condition;
    }

    /** Setter for property condition.
     * @param condition New value of property condition.
     *
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }

}
