/*
 * Exports orders to a DSS search index so that each order and each of its items becomes a flat,
 * searchable record. A caller hands a comma-separated list of order ids to sendOrders, which
 * queues this task when the new DSS system is enabled. Later, exec loads each order and builds an
 * order record with nested item records through getSendDataJsonObject and getProductItem. It then
 * posts one delete request for those order ids to clear earlier records, and finally flattens
 * orders and items into one array that DssUtil sends. The static flag and the user-source config
 * are shared by every instance and are refreshed at the start of each exec.
 */
package net.taltevan.isone.tasks.dss;

import java.util.List;

import net.taltevan.discovery.search.client.util.MidThreadLocal;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DssUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.commons.TextUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.OrderItemHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.process.SendDataUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendOrderToDssTask implements ITask {
    /**
     * The T and Z are quoted, so they are written as literal characters rather than parsed as
     * pattern letters.
     */
    public static final String FORMAT_DATETIME = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Comma-separated internal order ids; init stores the task parameter here and getParams
     * returns the same string unchanged.
     */
    String orderIds;
    /**
     * Shared by all instances and reloaded at each exec; when it is null, getSendDataJsonObject
     * leaves out the userSource field.
     */
    static JSONObject userSourceConfig = null;
    /**
     * Read once when the class loads and re-read at the start of every exec, so the static
     * sendOrders check sees whichever value was read last.
     */
    public static boolean isNewDssSys = MerchantSysArgumentUtil.isEnableNewDssSystem();

    public String getOrderIds() {
        return orderIds;
    }

    public void setOrderIds(String orderIds) {
        this.orderIds = orderIds;
    }

    @Override
    public void init(String params) throws Exception {
        orderIds = params;
    }

    @Override
    public String getParams() throws Exception {
        return orderIds;
    }

    /**
     * Queues a new task on the very slow runner with a delay of 0 instead of doing the work on the
     * caller's thread; nothing is queued while the flag is false.
     */
    public static void sendOrders(String orderIds) throws Exception {
        if (!isNewDssSys) {   // 只有启用新的dss系统时才向dss发订单
            return;
        }
        SendOrderToDssTask task = new SendOrderToDssTask();
        task.setOrderIds(orderIds);
        IsoneJobsEngine.verySlowTaskRunner.submit(task, 0L);
    }

    @Override
    public void exec() throws Exception {
        // Both shared statics are refreshed here before any order is built, because
        // getSendDataJsonObject and the state switch read them.
        isNewDssSys = MerchantSysArgumentUtil.isEnableNewDssSystem();
        userSourceConfig = IsoneModulesEngine.memberService.getUserSourceConfig();
        new SendDataUtil("order", 100);

        // Ids for which getSendDataJsonObject returns null, meaning missing, incomplete or failing
        // orders, are dropped quietly.
        String[] ids = orderIds.split(",");

        JSONArray jarr = new JSONArray();
        for (String id : ids) {
            JSONObject orderData = getSendDataJsonObject(id);
            if (orderData != null) {
                jarr.put(orderData);
            }
        }
        // The delete must come first so that re-sent orders replace earlier records instead of
        // duplicating them. If the delete throws, nothing is sent; if no DSS url is configured,
        // the delete returns and sending still goes ahead.
        deleteOldOrder(jarr);
        sendOrders(jarr);
    }

    /**
     * Flattens every order into one record for the order plus one per item, converts the price
     * fields and drops blank fields, then sends the whole array in one call.
     */
    private void sendOrders(JSONArray jOrders) throws Exception {
        String[] priceKeys = {"metric_collectPrice", "metric_notCollectPrice", "metric_logisticFee"
                , "metric_purchase-price", "metric_product-totalPrice", "metric_grossProfit", "metric_total-price"
        };
        // The merchant id from the thread-local scopes every record and id; a blank value becomes
        // "nobody", matching the scope deleteOldOrder used for its queries.
        String saasMid = MidThreadLocal.get();
        if (StringUtils.isBlank(saasMid)) {
            saasMid = "nobody";
        }

        JSONArray jOrderAndItems = new JSONArray();
        for (int i = 0; i < jOrders.length(); i++) {
            JSONObject jOrder = jOrders.optJSONObject(i);
            jOrder.put("insight_merchant", saasMid);
            JSONArray jItems = jOrder.optJSONArray("item");
            // Items are removed before the order's fields are copied, so no item record carries
            // the item list. The order record itself is sent without items.
            jOrder.remove("item");
            String orderId = jOrder.optString("id");
            for (int j = 0; j < jItems.length(); j++) {
                JSONObject jItem = jItems.optJSONObject(j);
                // Every order field, including insight_merchant set just above, overwrites an item
                // field of the same name, so item records can be filtered by order attributes.
                for (String name : JSONObject.getNames(jOrder)) {
                    Object v = jOrder.opt(name);
                    jItem.put(name, v);
                }
                jItem.put("metric_order-id", orderId);
                jItem.put("insighttype", "orderItem");
                // Ids are merchant_order_index for items and merchant_order for the order, for
                // example "m1_A7_0", "m1_A7_1" and "m1_A7" for an order with two items.
                jItem.put("all.in.one.id", saasMid + "_" + orderId + "_" + j);
                jOrderAndItems.put(jItem);
            }
            jOrder.put("all.in.one.id", saasMid + "_" + orderId);
            jOrder.put("insighttype", "order");
            jOrderAndItems.put(jOrder);
        }
        for (int i = 0; i < jOrderAndItems.length(); i++) {
            JSONObject joi = (JSONObject) jOrderAndItems.get(i);
            // Only these seven keys are converted; metric_costTotalPrice, metric_total-grossProfit
            // and metric_productOriginTotalPrice stay as raw long values. A key that is absent
            // reads as 0 and is written as the money string for 0.
            for (String k : priceKeys) {
                long v = joi.optLong(k); // 单位: 分
                String vs = TextUtil.getMoneyString(v);   // 转为 单位: 元
                joi.put(k, vs);
            }
            // Order records have no category, so both copies are empty there and are removed by
            // the blank check below.
            String category = joi.optString("category");//路径分类
            joi.put("category_hierarchy", category);
            joi.put("category_path", category);

            // getNames returns a separate array of keys, so removing keys inside this loop does
            // not disturb the iteration. Nested objects are kept because their string form is not
            // blank.
            for (String name : JSONObject.getNames(joi)) {
                String s = joi.optString(name);
                if (StringUtils.isBlank(s)) {
                    joi.remove(name);
                }
            }
        }
        DssUtil.sendToDss(jOrderAndItems);
    }

    /**
     * Builds one delete query per order, matching on merchant and metric_order-id, which both
     * order and item records carry, and posts all queries in a single JSON command.
     */
    private void deleteOldOrder(JSONArray jarr) throws Exception {
        JSONArray jQueries = new JSONArray();
        String saasMid = MidThreadLocal.get();
        if (StringUtils.isBlank(saasMid)) {
            saasMid = "nobody";
        }

        System.out.println("version:2014-12-17,updating dss order...\n");
        for (int i = 0; i < jarr.length(); i++) {
            JSONObject jOrder = jarr.optJSONObject(i);
            JSONObject jQuery = new JSONObject();
            String id = jOrder.optString("id");
            String delQuery = "+insight_merchant:" + saasMid + " AND +metric_order-id:" + id;
            jQuery.put("query", delQuery);
            jQueries.put(jQuery);
        }

        JSONObject jDeleteCmd = new JSONObject();
        jDeleteCmd.put("delete", jQueries);

        String path = "/discovery-search-web/insight_admin/update/json";
        // A dssUrl system property takes precedence over the head merchant's Dss_Url system
        // argument.
        String dssUrl = System.getProperty("dssUrl");
        if (StringUtils.isBlank(dssUrl)) {
            dssUrl = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "Dss_Url");
        }
        if (StringUtils.isBlank(dssUrl)) {
            System.out.println("dss url is not config");
            return;
        }
        String sendUrl = dssUrl + path;
        System.out.println("\n\n\n\n\n dss sendUrl = " + sendUrl + " \n\n\n\n\n\n");
        HttpPost httpPost = new HttpPost(sendUrl);
        ContentType contentType = ContentType.create("application/json", "UTF-8");

        String deleteCmdString = jDeleteCmd.toString();
        StringEntity data = new StringEntity(deleteCmdString, contentType);
        httpPost.setEntity(data);

        System.out.println("version:2014-12-17,updating dss order...\n" + deleteCmdString);
        String content = HttpUtil.doPost(httpPost);
        JSONObject res = new JSONObject(content);

        // Only a responseHeader status of 0 counts as success; any other status throws, which
        // stops exec before the orders are sent.
        if (res != null && res.optJSONObject("responseHeader").optInt("status") == 0) {
            return;
        }
        throw new Exception("index error");
    }

    /**
     * Builds the nested order record for one internal order id. It returns null when the order or
     * its buyer, price, item or payment data is missing, when no items are produced, or when any
     * exception is thrown, because the outer catch swallows every failure.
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

            if (userInfo == null || jPriceInfo == null || items == null || jPays == null) {
                return null;
            }

            JSONObject tempOrder = new JSONObject();
            // The record is keyed by the order's aliasCode rather than the internal id, and
            // deleteOldOrder and sendOrders use that same value.
            tempOrder.put("id", jOrder.optString("aliasCode"));
            tempOrder.put("metric_order-id", jOrder.optString("aliasCode"));
            // The "u_" prefix is stripped, so "u_123" becomes "123"; the full prefixed id is still
            // used for the lookup below.
            tempOrder.put("metric_user-id", userInfo.optString("userId").replaceAll("u_", ""));
            tempOrder.put("tokenized_user-name", userInfo.optString("realName"));
            JSONObject jUser = IsoneModulesEngine.memberService.getUser(userInfo.optString("userId"));
            // A missing user makes jUser null, and the exception that follows drops the whole
            // order through the outer catch.
            tempOrder.put("userCreate-time", DateUtil.getStringDate(jUser.optLong("createTime"), FORMAT_DATETIME));
            if (userSourceConfig != null) {
                String[] sourceData = UserUtil.getUserSource(userSourceConfig, jUser);
                JSONObject jSource = new JSONObject();
                jSource.put("sourceType", sourceData[0]);
                jSource.put("source", sourceData[1]);
                System.out.println("orderId=" + jOrder.optString("aliasCode") + " user.Source=" + sourceData[1]);
                tempOrder.put("userSource", jSource);
            }

            String orderMerchantName = "";
            String orderMerchantId = OrderUtil.getSellerId(jOrder);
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
            OrderType orderType = OrderType.valueOf(typeInt);
            tempOrder.put("order-type", orderType.getDesc());
            try {
                //日期
                String createTimeLong = jOrder.optString("createTime");
                // Old-format time is computed first and replaced by the FORMAT_DATETIME form when
                // the new system is on; the day and month fields always use the old helper.
                String createTime = DateUtil.getLongDate(createTimeLong, "", "yyyy-MM-dd HH:mm:ss");
                if (isNewDssSys) {
                    createTime = DateUtil.getStringDate(jOrder.optLong("createTime"), FORMAT_DATETIME);
                }
                String createMoth = DateUtil.getLongDate(createTimeLong, "", "yyyy-MM");
                String createDay = DateUtil.getLongDate(createTimeLong, "", "yyyy-MM-dd");
                tempOrder.put("create-time", createTime);
                tempOrder.put("create-day", createDay);
                tempOrder.put("create-month", createMoth);
                //状态
                JSONObject states = OrderUtil.getStates(jOrder);
                OrderState processState = OrderUtil.getProcessStateValue(states);
                String orderStateDesc = processState.getDesc();
                tempOrder.put("order-state", orderStateDesc);

                String time = "";
                JSONObject jProcessState = null;
                JSONObject jStateModifyInfo = null;
                String modifyTime = null;
                // Confirm time is the lastModifyTime of the p101 state. If that state is absent,
                // the resulting exception is caught and the field is set to empty.
                try {
                    //确认时间
                    jProcessState = OrderUtil.getProcessState(states);
                    jStateModifyInfo = jProcessState.optJSONObject(OrderState.p101.name());
                    modifyTime = jStateModifyInfo.optString("lastModifyTime");
                    if (StringUtils.isNotBlank(modifyTime)) {
                        if (isNewDssSys) {
                            time = DateUtil.getStringDate(jStateModifyInfo.optLong("lastModifyTime"), FORMAT_DATETIME);   //"yyyy-MM-dd'T'HH:mm:ss'Z'"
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

            long totalProductPrice = jPriceInfo.optLong("totalProductPrice");
            // Stored as the raw string here and converted to money format later in sendOrders,
            // because metric_total-price is one of the price keys.
            tempOrder.put("metric_total-price", jPriceInfo.optString("totalProductPrice"));

            //区域 name regionId
            if (jDeliveryInfo != null) {
                String regionId = jDeliveryInfo.optString("regionId");
                String region = IsoneBaseEngine.columnService.getColumnNamePath(regionId, "col_region", "/");
                tempOrder.put("region", region);
                tempOrder.put("region_path", region);
                tempOrder.put("region_hierarchy", region);
            } else {
                tempOrder.put("region", "无配送地区");
                tempOrder.put("region_path", "无配送地区");
            }
            //支付方式
            StringBuffer payModes = new StringBuffer();
            for (int i = 0; i < jPays.length(); i++) {
                JSONObject jpay = jPays.optJSONObject(i);
                payModes.append(jpay.optString("paymentName")).append(",");
            }
            // Names are joined with a trailing comma that is then cut off, for example "A,B,"
            // becomes "A,B"; an empty payment array gives "".
            String paymentMode = payModes.toString();
            if (StringUtils.isNotBlank(paymentMode)) {
                paymentMode = paymentMode.substring(0, paymentMode.length() - 1);
            } else {
                paymentMode = "";
            }
            tempOrder.put("pay-mode", paymentMode);
            if (jDeliveryInfo != null) {
                tempOrder.put("delivery-mode", jDeliveryInfo.optString("deliveryRuleName"));
            } else {
                tempOrder.put("delivery-mode", "无配方式");
            }
            //促销方式 暂用固定值
            tempOrder.put("promotion", "促销方式");
            //set logisticsName
            if (jLogisticsInfo == null) {
                tempOrder.put("logisticsName", "");
            } else {
                tempOrder.put("logisticsName", jLogisticsInfo.optString("distributor"));
            }
            //配送费 交易额
            tempOrder.put("metric_collectPrice", "18523");
            tempOrder.put("metric_notCollectPrice", "156");
            tempOrder.put("metric_logisticsFee", jPriceInfo.optString("totalDeliveryPrice"));
            JSONArray tempItems = new JSONArray();

            // States outside the four listed cases leave this null, and org.json's put with a null
            // value removes the key, so package-states is omitted. The old system gets a
            // comma-joined pair of labels for the confirmed and finished states.
            String orderStateDesc = null;
            JSONObject jStates = OrderUtil.getStates(jOrder);
            OrderState processState = OrderUtil.getProcessStateValue(jStates);
            switch (processState) {
                case p100:
                    orderStateDesc = "待审核";
                    break;
                case p101:
                case p102:
                    orderStateDesc = (isNewDssSys) ? "已确认未完成" : "已确认,已确认未完成";
                    break;
                case p112:
                    orderStateDesc = (isNewDssSys) ? "已完成" : "已确认,已完成";
                    break;
                case p111:
                    orderStateDesc = "已取消";
                    break;
                default:
                    break;
            }
            // finishTime is passed as "", so finish-time is never written on items. The price
            // total is passed in so item totals can be scaled to it.
            getProductItem(tempItems, items, orderStateDesc, "", orderMerchantId, totalProductPrice);
            // An order with no item records is dropped entirely.
            if (tempItems == null || tempItems.length() == 0 || StringUtils.isBlank(String.valueOf(tempItems))) {
                return null;
            }
            tempOrder.put("item", tempItems);
            // The range 0 to -1 takes the user's list. The order is marked first purchase only
            // when the list has more than one entry and its last entry's objid equals the internal
            // order id; a single-entry list is marked repeat.
            ISortList isList = IsoneOrderEngine.orderService.getList(userInfo.optString("userId"), "c_o_u_1000", "all");
            List<SortListObject> list = isList.getRange(0, -1);
            if (list.size() > 1) {
                SortListObject sobj = list.get(list.size() - 1);
                if (sobj.getObjid().equals(orderId)) {
                    tempOrder.put("userPurchaseType", "第一次购买");
                } else {
                    tempOrder.put("userPurchaseType", "重复购买");
                }
            } else {
                tempOrder.put("userPurchaseType", "重复购买");
            }
            return tempOrder;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Appends one record per order item to tempItems, then rescales the item totals so that they
     * add up exactly to totalProductPrice, and derives gross profit from them. A missing product
     * causes an exception that the caller catches, dropping the order.
     */
    private static JSONArray getProductItem(JSONArray tempItems, JSONArray jItems, String orderStateValue, String finishTime, String merId, long totalProductPrice) throws Exception {
        int length = jItems.length();
        long costTotalPrice;
        long totalSupplyPrice;
        JSONObject jItem = null;
        long totalOriginPrice = 0;
        for (int i = 0; i < length; i++) {
            jItem = jItems.optJSONObject(i);
            OrderItemHelper.getItemObject(jItem);
            JSONObject tempJProduct = new JSONObject();
            String productId = jItem.optString("productId");
            String productVersionId = jItem.optString("productVersionId");
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId, productVersionId);
            tempJProduct.put("product-id", productId);
            tempJProduct.put("product-vid", productVersionId);
            tempJProduct.put("tokenized_product-name", jItem.optString("name"));
            tempJProduct.put("productName", jItem.optString("name"));
            if (StringUtils.isNotBlank(finishTime)) {
                tempJProduct.put("finish-time", finishTime);
            }
            // Brand is the column name when the column exists, otherwise otherBrandName; with no
            // brandColumnId the field is left out.
            String brandId = jProduct.optString("brandColumnId");            //  获取品牌名称
            if (StringUtils.isNotBlank(brandId)) {
                JSONObject jBarnd = IsoneBaseEngine.columnService.getColumn(brandId);
                if (jBarnd == null) {  //获取其他品牌名称
                    String otherBrandName = jProduct.optString("otherBrandName");
                    tempJProduct.put("brand", otherBrandName);
                } else {
                    tempJProduct.put("brand", jBarnd.optString("name"));
                }
            }
            String orderColumnId = jProduct.optString("columnId");
            String columnNamePath = IsoneBaseEngine.columnService.getColumnNamePath(orderColumnId, "c_10000", "/");   //  商品分类列表
            // An empty or null path falls back to the root column's own path, and any path not
            // starting with the root label is given it as a prefix.
            if (columnNamePath == null || "".equals(columnNamePath)) {
                columnNamePath = IsoneBaseEngine.columnService.getColumnNamePath("c_10000", "c_10000", "/");   //  商品分类列表
            }
            if (!StringUtils.startsWith(columnNamePath, "所有商品")) {
                columnNamePath = "所有商品" + columnNamePath;
            }

            tempJProduct.put("category", columnNamePath);

            tempJProduct.put("cid", orderColumnId);
            JSONObject jItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
            long productPrice = OrderPriceUtil.getPriceLongValue(jItemPriceInfo, OrderItemPriceKey.unitPrice);
            long productTotalPrice = OrderPriceUtil.getPriceLongValue(jItemPriceInfo, OrderItemPriceKey.totalPrice);
            long productOriginUnitPrice = OrderPriceUtil.getPriceLongValue(jItemPriceInfo, OrderItemPriceKey.originalUnitPrice);
            int productNum = jItem.optInt("amount", 0);
            // The original total is the unit original price times the amount, for example 500 × 3
            // = 1500. The missing-amount default of 0 makes the item count for nothing in the
            // ratio.
            long productOriginTotalPrice = productOriginUnitPrice * productNum;
            totalOriginPrice += productOriginTotalPrice;
            tempJProduct.put("metric_purchase-price", productPrice);
            tempJProduct.put("metric_purchase-amount", productNum);
            tempJProduct.put("metric_product-totalPrice", productTotalPrice);
            tempJProduct.put("metric_productOriginTotalPrice", productOriginTotalPrice);
            tempJProduct.put("product-skuAttrs", jItem.optString("attrsValue"));
            JSONObject jDynaAttrs = jProduct.optJSONObject("DynaAttrs");
            String dynaAttrsStrValue = DynaAttrUtil.generateAttrValueToString(jDynaAttrs);
            tempJProduct.put("product-attrs", dynaAttrsStrValue);
            boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merId);
            // ERP merchants report cost total price and others report supply total price, but both
            // go under metric_costTotalPrice, which the gross profit below subtracts.
            if (isErp) {
                costTotalPrice = OrderPriceUtil.getPriceLongValue(jItemPriceInfo, OrderItemPriceKey.costTotalPrice);
                tempJProduct.put("metric_costTotalPrice", costTotalPrice);
            } else {
                totalSupplyPrice = OrderPriceUtil.getPriceLongValue(jItemPriceInfo, OrderItemPriceKey.totalSupplyPrice);//供货价格
                tempJProduct.put("metric_costTotalPrice", totalSupplyPrice);
            }
            tempJProduct.put("metric_total-grossProfit", OrderPriceUtil.getPriceLongValue(jItemPriceInfo, OrderItemPriceKey.profitTotalPrice));
            tempJProduct.put("package-states", orderStateValue);
            tempItems.put(tempJProduct);
        }
        //重新计算毛利额
        double ratio = (double) totalProductPrice / totalOriginPrice;
        long remain = totalProductPrice;
        for (int i = 0; i < tempItems.length(); i++) {
            JSONObject jsonObject = tempItems.getJSONObject(i);
            long metric_productOriginTotalPrice = jsonObject.optLong("metric_productOriginTotalPrice");
            // A zero originals sum makes the ratio infinite or NaN, and each cast then gives 0, so
            // the whole total goes to the first item as the remainder.
            long productTotalPrice = (long) (metric_productOriginTotalPrice * ratio);
            remain = remain - productTotalPrice;
            long metric_costTotalPrice = jsonObject.optLong("metric_costTotalPrice");
            jsonObject.put("metric_product-totalPrice", productTotalPrice);
            jsonObject.put("metric_grossProfit", productTotalPrice - metric_costTotalPrice);

        }
        // The first item takes the rounding remainder. When the item list is empty and the total
        // is nonzero, getJSONObject(0) throws and the caller drops the order.
        if (remain != 0) {  //把剩余的金额放在第一个
            JSONObject jsonObject = tempItems.getJSONObject(0);
            long productTotalPrice = jsonObject.optLong("metric_product-totalPrice");

            productTotalPrice += remain;
            long metric_costTotalPrice = jsonObject.optLong("metric_costTotalPrice");
            jsonObject.put("metric_product-totalPrice", productTotalPrice);
            jsonObject.put("metric_grossProfit", productTotalPrice - metric_costTotalPrice);
        }

        return tempItems;
    }

}
