/*
 * Builds one flat JSON record per order for sending to an external statistics service.
 * getSendDataJsonObject loads the order and fills order, buyer, merchant, time, state, payment and
 * delivery fields. getProductItem then adds one entry per line item to a shared array. Item state
 * and finish time come from the order's pack orders when it has any, otherwise from the order's
 * own process state. The static flag isNewDssSys is read throughout a call: it switches time
 * fields to FORMAT_DATETIME and enables the first-or-repeat purchase check.
 */
package net.taltevan.isone.modules.order.process;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.OrderItemHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PackOrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class OrderStatisticsProcessDss {
    public static boolean isRunning = false;

    public static final String LOCK_KEY = "OrderStatisticsProcessDss";

    private static Log log = LogFactory.getLog(OrderStatisticsProcessDss.class);
    /**
     * Quotes make T and Z literal characters in the output, so the trailing Z is printed as text
     * and is not a computed zone offset.
     */
    public static final String FORMAT_DATETIME = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * When true, create-time, confirm-time and finish-time use FORMAT_DATETIME and
     * userPurchaseType is added; when false, the legacy DateUtil.getLongDate text is used.
     */
    public static boolean isNewDssSys = false;

    public static void run(String[] args) throws Exception {
    }

    /**
     * Returns null when the order is missing, when any of the four required parts is missing, when
     * no item entries are produced, or when anything throws, because the outer catch swallows
     * every exception.
     */
    private static JSONObject getSendDataJsonObject(String orderId) {
        try {
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (jOrder == null) {
                return null;
            }
            JSONObject userInfo = OrderUtil.getBuyerInfo(jOrder);
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
            JSONArray items = OrderUtil.getItems(jOrder);
            JSONArray jPays = OrderUtil.getPayRecArrayInfo(jOrder);
            JSONObject jLogisticsInfo = OrderUtil.getLogisticsInfo(jOrder);
            // Delivery and logistics info may be null; later steps give them fallback labels
            // instead of rejecting the order.
            if (userInfo == null || jPriceInfo == null || items == null || jPays == null) {
                return null;
            }

            JSONObject tempOrder = new JSONObject();
            // aliasCode serves both as the record id and as the order-id metric.
            tempOrder.put("id", jOrder.optString("aliasCode"));
            tempOrder.put("metric_order-id", jOrder.optString("aliasCode"));
            // replaceAll removes every "u_" in the id, not only a prefix; for example "u_123"
            // becomes "123".
            tempOrder.put("metric_user-id", userInfo.optString("userId").replaceAll("u_", ""));
            tempOrder.put("tokenized_user-name", userInfo.optString("realName"));
            String orderMerchantName = "";
            String orderMerchantId = OrderUtil.getSellerId(jOrder);
            // If the merchant is not found, a fixed fallback name is stored alongside the raw
            // seller id.
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(orderMerchantId);
            if (jMerchant != null) {
                orderMerchantName = jMerchant.optString("name_cn");
            } else {
                orderMerchantName = "未知";
            }
            tempOrder.put("merchantId", orderMerchantId);
            tempOrder.put("merchant", orderMerchantName);
            tempOrder.put("tokenized_user-name", userInfo.optString("realName"));

            String typeInt = jOrder.optString("orderType");
            // valueOf throws for any orderType text that is not a constant name; the outer catch
            // then turns the whole record into null.
            OrderType orderType = OrderType.valueOf(typeInt);
            tempOrder.put("order-type", orderType.getDesc());
            try {
                String createTimeLong = jOrder.optString("createTime");
                // Legacy text is computed first and replaced when the new format is on. Month and
                // day below always use the legacy formatter.
                String createTime = DateUtil.getLongDate(createTimeLong, "", "yyyy-MM-dd HH:mm:ss");
                if (isNewDssSys) {
                    createTime =  DateUtil.getStringDate(jOrder.optLong("createTime"),FORMAT_DATETIME);
                }

                String createMoth = DateUtil.getLongDate(createTimeLong, "", "yyyy-MM");
                String createDay = DateUtil.getLongDate(createTimeLong, "", "yyyy-MM-dd");

                tempOrder.put("create-time", createTime);
                tempOrder.put("create-day", createDay);
                tempOrder.put("create-month", createMoth);
                JSONObject states = OrderUtil.getStates(jOrder);
                OrderState processState = OrderUtil.getProcessStateValue(states);
                String orderStateDesc = processState.getDesc();
                int addFlag = jOrder.optInt("addOrderDealFlag");
                // optInt returns 0 for a missing flag, so such orders also get the fixed label.
                // Flag 3 overrides the state description; flag 4 keeps it.
                if (addFlag < 4) {
                    orderStateDesc = "失败订单";
                }
                tempOrder.put("order-state", orderStateDesc);
                String time = "";
                JSONObject jProcessState = null;
                JSONObject jStateModifyInfo = null;
                String modifyTime = null;
                // A missing p101 entry leaves jStateModifyInfo null, and the resulting exception
                // sets confirm-time to "". A blank lastModifyTime also leaves it "".
                try {
                    jProcessState = OrderUtil.getProcessState(states);
                    jStateModifyInfo = jProcessState.optJSONObject(OrderState.p101.name());
                    modifyTime = jStateModifyInfo.optString("lastModifyTime");
                    if(StringUtils.isNotBlank(modifyTime)){
                        if (isNewDssSys) {
                            time =  DateUtil.getStringDate(jStateModifyInfo.optLong("lastModifyTime"),FORMAT_DATETIME);
                        } else {
                            modifyTime = jStateModifyInfo.optString("lastModifyTime");
                            time = DateUtil.getLongDate(modifyTime, "", "yyyy-MM-dd HH:mm:ss");
                        }
                    }
                    tempOrder.put("confirm-time", time);
                } catch (Exception e) {
                    tempOrder.put("confirm-time", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                tempOrder.put("order-state", "未知状态");
            }
            JSONObject payState = OrderUtil.getStates(jOrder);
            OrderState payStates = OrderUtil.getPayStateValue(payState);
            tempOrder.put("order-paystate", payStates.getDesc());
            try {
                String orderSourceId = jOrder.optString("orderSource");
                String orderSourceName = OrderUtil.getOrderSourceName(orderSourceId);
                tempOrder.put("order-source", orderSourceName);
            } catch (Exception e) {
                e.printStackTrace();
                tempOrder.put("order-source", "未知来源");
            }
            tempOrder.put("metric_total-price", jPriceInfo.optString("totalProductPrice"));
            if (jDeliveryInfo != null) {
                String regionId = jDeliveryInfo.optString("regionId");
                String region = IsoneBaseEngine.columnService.getColumnNamePath(regionId, "col_region", "/");
                tempOrder.put("region", region);
            } else {
                tempOrder.put("region", "无配送地区");
            }
            // Names are joined with a trailing comma that the substring removes; for example A and
            // B give "A,B,", then "A,B". An empty payment array makes substring(0, -1) throw, so
            // the record becomes null.
            StringBuffer payModes = new StringBuffer();
            for (int i = 0; i < jPays.length(); i++) {
                JSONObject jpay = jPays.optJSONObject(i);
                payModes.append(jpay.optString("paymentName")).append(",");
            }
            String paymentMode = payModes.toString();
            paymentMode = paymentMode.substring(0, paymentMode.length() - 1);
            tempOrder.put("pay-mode", paymentMode);
            if (jDeliveryInfo != null) {
                tempOrder.put("delivery-mode", jDeliveryInfo.optString("deliveryRuleName"));
            } else {
                tempOrder.put("delivery-mode", "无配方式");
            }
            tempOrder.put("promotion", "促销方式");
            if (jLogisticsInfo == null) {
                tempOrder.put("logisticsName", "");
            } else {
                tempOrder.put("logisticsName", jLogisticsInfo.optString("distributor"));
            }
            tempOrder.put("metric_collectPrice", "18523");
            tempOrder.put("metric_notCollectPrice", "156");
            tempOrder.put("metric_logisticsFee", jPriceInfo.optString("totalDeliveryPrice"));
            JSONArray tempItems = new JSONArray();
            JSONArray jPackOrderArray = PackOrderUtil.getPackOrderListByOrder(jOrder);
            // Shared across loop iterations. A pack order whose state matches no case reuses the
            // previous pack order's label, or null on the first iteration.
            String orderStateDesc=null;
            if (jPackOrderArray != null && jPackOrderArray.length() > 0) {
                //如果有备货单,则同步信息的状态改为备货单状态
                int packOrderLength = jPackOrderArray.length();
                JSONObject jPackOrder = null;
                for (int i = 0; i < packOrderLength; i++) {
                    jPackOrder = jPackOrderArray.getJSONObject(i);
                    if (jPackOrder == null) {
                        continue;
                    }
                    JSONObject jStates = OrderUtil.getStates(jPackOrder);
                    OrderState pkProcessState = OrderUtil.getPKProcessStateValue(jStates);
                    JSONArray jItems = OrderUtil.getItems(jPackOrder);
                    // Switching on a null enum throws NullPointerException, which ends the record
                    // as null through the outer catch.
                    switch (pkProcessState) {
                        case pkp100: //待审核
                            orderStateDesc="待审核";
                            break;
                        case pkp101: //已确认 未完成
                            orderStateDesc="已确认,已确认未完成";
                            break;
                        case pkp110: //已确认 完结
                            orderStateDesc="已确认,已完成";
                            break;
                        case pkp111: //已取消 完结
                        case pkp120: //已取消 完结
                            orderStateDesc ="已取消";
                            break;
                    }
                    // optLong yields 0 when finishTime is absent, and that 0 is then formatted
                    // like any other value.
                    String finishTime = "0";
                    if (isNewDssSys) {
                        finishTime = DateUtil.getStringDate(jPackOrder.optLong("finishTime"), FORMAT_DATETIME);
                    } else {
                        long time = jPackOrder.optLong("finishTime");
                        String ts = String.valueOf(time);
                        finishTime = DateUtil.getLongDate(ts, "", "yyyy-MM-dd HH:mm:ss");
                    }
                    // Each pack order's items are appended with that pack order's own label and
                    // finish time.
                    getProductItem(tempItems, jItems, orderStateDesc,finishTime,orderMerchantId);
                }

            } else {
                //否则就用原订单的状态同步
                JSONObject jStates = OrderUtil.getStates(jOrder);
                OrderState processState = OrderUtil.getProcessStateValue(jStates);

                // p101 and p102 share one label. Any other state leaves orderStateDesc null, and
                // items get an empty finish time.
                switch (processState) {
                    case p100: //待审核
                        orderStateDesc="待审核";
                        break;
                    case p101: //已确认 配货中
                    case p102: //已确认 出库
                        orderStateDesc="已确认,已确认未完成";
                        break;
                    case p112: //已确认 完结
                        orderStateDesc="已确认,已完成";
                        break;
                    case p111: //已取消 完结
                        orderStateDesc ="已取消";
                        break;
                }
                getProductItem(tempItems, items, orderStateDesc,"",orderMerchantId);

            }

            // An order that produces no item entries yields no record at all.
            if (tempItems == null || tempItems.length() == 0 || StringUtils.isBlank(String.valueOf(tempItems))) {
                return null;
            }

            tempOrder.put("item", tempItems);

            //判断是否第一次购买
            if (isNewDssSys) {
                String uuidOrderList = "c_o_u_1000";
                String column = "112";
                // The identifiers name which stored list of the user's orders is read.
                ISortList isList = IsoneOrderEngine.orderService.getList(userInfo.optString("userId"), uuidOrderList, column);
                List<SortListObject> list = isList.getRange(0, -1);
                // A list size of 0 or 1 counts as a first purchase; 2 or more counts as a repeat.
                if (list.size() <= 1) {
                    tempOrder.put("userPurchaseType", "第一次购买");
                } else {
                    tempOrder.put("userPurchaseType", "重复购买");
                }
            }

            return tempOrder;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Appends to tempItems in place and returns that same array. Exceptions propagate to
     * getSendDataJsonObject, so one bad item drops the whole order.
     */
    private static JSONArray getProductItem(JSONArray tempItems, JSONArray jItems, String orderStateValue,String finishTime,String merId) throws Exception {
        int length = jItems.length();
        JSONObject jItem = null;
        JSONObject tempJProduct = null;
        for (int i = 0; i < length; i++) {
            jItem = jItems.optJSONObject(i);
            OrderItemHelper.getItemObject(jItem);
            tempJProduct = new JSONObject();
            String productId=jItem.optString("productId");
            String productVersionId = jItem.optString("productVersionId");
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId,productVersionId);
            tempJProduct.put("product-id", productId);
            tempJProduct.put("product-vid", productVersionId);
            tempJProduct.put("tokenized_product-name", jItem.optString("name"));
            tempJProduct.put("productName", jItem.optString("name"));
            tempJProduct.put("finish-time", finishTime);
            // jProduct is used without a null check. A product lookup returning null throws here
            // and ends the order's record as null.
            String brandId = jProduct.optString("brandColumnId");
            // The brand key is written only when the product has a brand column id; it is empty if
            // that column no longer resolves.
            if(StringUtils.isNotBlank(brandId)){
                JSONObject jBarnd = IsoneBaseEngine.columnService.getColumn(brandId);
                if(jBarnd == null){
                    tempJProduct.put("brand","");
                }else{
                    tempJProduct.put("brand",jBarnd.optString("name"));
                }
            }
            String orderColumnId = jProduct.optString("columnId");
            String columnNamePath = IsoneBaseEngine.columnService.getColumnNamePath(orderColumnId, "c_10000", "/");
            // When the category path is empty, the path of the column c_10000 itself is used
            // instead.
            if(columnNamePath==null || "".equals(columnNamePath)){
                columnNamePath = IsoneBaseEngine.columnService.getColumnNamePath("c_10000", "c_10000", "/");
            }
            tempJProduct.put("category", columnNamePath);
            JSONObject jItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
            long productPrice = OrderPriceUtil.getPriceLongValue(jItemPriceInfo, OrderItemPriceKey.unitPrice);
            long productTotalPrice = OrderPriceUtil.getPriceLongValue(jItemPriceInfo, OrderItemPriceKey.totalPrice);
            int productNum = jItem.optInt("amount", 0);
            tempJProduct.put("metric_purchase-price", productPrice);  //商品价格
            tempJProduct.put("metric_purchase-amount", productNum); //购买商品 数量金额
            tempJProduct.put("metric_product-totalPrice", productTotalPrice); //购买商品 数量金额
            tempJProduct.put("product-skuAttrs", jItem.optString("attrsValue")); //商品sku属性值
            JSONObject jDynaAttrs = jProduct.optJSONObject("DynaAttrs");
             String dynaAttrsStrValue = DynaAttrUtil.generateAttrValueToString(jDynaAttrs);
            tempJProduct.put("product-attrs", dynaAttrsStrValue); //商品自定义属性值

            // Gross profit is the item total minus cost total for merchants flagged as working
            // with ERP, otherwise minus supply total. For example, a total of 1000 and a cost of
            // 600 give 400.
            boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merId);
            if(isErp){
                long costTotalPrice = OrderPriceUtil.getPriceLongValue(jItemPriceInfo, OrderItemPriceKey.costTotalPrice);
                tempJProduct.put("metric_grossProfit", productTotalPrice-costTotalPrice); //毛利润 收入- 成本
            }else {
                long totalSupplyPrice = OrderPriceUtil.getPriceLongValue(jItemPriceInfo, OrderItemPriceKey.totalSupplyPrice);
                tempJProduct.put("metric_grossProfit", productTotalPrice-totalSupplyPrice); //毛利润 收入- 成本
            }
            // Read directly from profitTotalPrice, independent of the gross profit computed above.
            tempJProduct.put("metric_total-grossProfit", OrderPriceUtil.getPriceLongValue(jItemPriceInfo, OrderItemPriceKey.profitTotalPrice)); //总毛利润 收入- 成本
            tempJProduct.put("package-states", orderStateValue); //包裹货态
            tempItems.put(tempJProduct);
        }
        return tempItems;
    }
}
