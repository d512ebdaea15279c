/*
 * Drains the "OrderSendToLogistics" queue, turns each queued order into a logistics record, groups
 * the records by seller and posts each group, encrypted, to that seller's configured logistics
 * address. run lets one pass execute at a time through a static flag guarded by a lock, reads the
 * system arguments, then pages through the queue and deletes each entry as it is read.
 * sortingOrders builds a record through generateLmsData and appends it to that merchant's array.
 * doPost encrypts the array, sends it as the LmdResult parameter, then decrypts and prints the
 * reply. A failure while building one order's record or posting one merchant's batch is printed
 * and skipped.
 */
package net.taltevan.isone.modules.order.process;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.exchangeapi.client.BaseHttpHandler;
import net.taltevan.isone.modules.order.OrderItemHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.applyimpl.TelecomPay;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderSendToLogisticsProcess {

    /**
     * Read and written only inside synchronized blocks on LOCK_KEY, so a second caller returns at
     * once instead of waiting or running a parallel pass.
     */
    public static boolean isRunning = false;
    /**
     * The interned string literal itself is the monitor that guards isRunning.
     */
    public static final String LOCK_KEY = "OrderSendToLogisticsProcess";
    private static Log log = LogFactory.getLog(OrderSendToLogisticsProcess.class);

    /**
     * The args parameter is not read; every setting comes from the system arguments and the queue.
     */
    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        // The early returns for an empty queue or a missing key sit inside this try, so the
        // finally block still clears isRunning on them.
        try {
            ISortList record = IsoneModulesEngine.dateQueueService.getQueueRecordList("OrderSendToLogistics");
            // The size is fixed here, and only this number decides how many pages the loop reads.
            int size = (int) record.getSize();
            if (size == 0) return;

            //-------- 在这里取系统参数 ------------------------
            String systemGlobalId = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "systemGlobalId");
            // Falls back to "MALL" when unset; the value is written into every record's transmit
            // field.
            if (StringUtils.isBlank(systemGlobalId)) systemGlobalId = "MALL";
            // Without this key nothing can be encrypted, so the pass ends before any queue entry
            // is read or deleted, and they wait for a later run.
            String exchangeKey = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument_interaction", "EDCodeKey");
            if(StringUtils.isBlank(exchangeKey)){
                System.out.println("..............................OrderSendToLogisticsProcess.....参数EDCodeKey为空，进程被终止");
                return;
            }
            int start = 0;
            int span = 100;
            // The queue size is read once, then taken in pages of 100. Each page is read from the
            // head of the queue, since the entries read before it have been deleted. For example,
            // a size of 250 reads three pages.
            while (start < size) {
                List<SortListObject> list = record.getRange(0, span);
                start += span;
                // Orders are grouped per page, so a merchant whose orders fall in two pages gets
                // two separate posts.
                Map<String, JSONArray> allOrders = new HashMap<String, JSONArray>();
                for (SortListObject j : list) {
                    String orderId = j.getObjid();
                    JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                    // The entry is deleted before the order is checked, so a missing order, or one
                    // whose record fails to build, is dropped from the queue and not retried.
                    record.delete(j);
                    if (jOrder == null) {
                        continue;
                    }
                    sortingOrders(allOrders, jOrder, systemGlobalId);
                }
                Iterator it = allOrders.entrySet().iterator(); // map遍历
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String merchantId = (String) entry.getKey();
                    JSONArray jOrderLists = (JSONArray) entry.getValue();
                    if(jOrderLists == null){
                        continue;
                    }
                    // doPost catches its own exceptions, so a failure for one merchant does not
                    // stop the posts for the others.
                    doPost(merchantId,jOrderLists,exchangeKey);
                }
            }



            System.out.println("net.taltevan.isone.modules.order.process.OrderSendToLogisticsProcess is ok!");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

    /**
     * Encrypts the JSON text of the whole batch with the shared exchange key and looks up the
     * target URL in the seller's own arguments. A blank URL throws into the catch below, so that
     * batch is printed and lost, because its queue entries are already gone.
     */
    private static void doPost(String merchantId, JSONArray jOrderLists,String exchangeKey) {
        try{
            String code = TelecomPay.NewEncryptAsDoNet(jOrderLists.toString(),exchangeKey);
            String exchangeLmdDataUrl = SysArgumentUtil.getSysArgumentStringValue(merchantId, "col_m_sysargument_interaction", "exchangeLmdDataUrl");
            if(StringUtils.isBlank(exchangeLmdDataUrl)){
                throw new Exception("商家ID为："+merchantId+"的商家未配置物流系统对接地址参数");
            }
            //开始执行post
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("LmdResult",code);
            String strResult = BaseHttpHandler.execute(paramMap,exchangeLmdDataUrl);
            // The reply is decrypted with the same key and parsed as a JSON object; a blank reply
            // skips this step.
            if(StringUtils.isNotBlank(strResult)){
                String decryptResult = TelecomPay.NewDecryptAsDoNet(strResult,exchangeKey);
                JSONObject jResult = new JSONObject(decryptResult);
                jResult.optBoolean("success");
                System.out.println("..........................OrderSendToLogisticsProcess logs="+jResult.toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Groups built records by seller id, creating the array on the merchant's first order. For
     * example, orders A and B from seller 7 and C from seller 9 give {7:[A,B], 9:[C]}. A null
     * record is not added.
     */
    private static void sortingOrders(Map<String, JSONArray> allOrders, JSONObject jOrder, String systemGlobalId) throws Exception {
        JSONObject jLmsData = generateLmsData(jOrder, systemGlobalId);
        if(jLmsData==null) return;
        String merchantId = OrderUtil.getSellerId(jOrder);
        JSONArray jOrderLists = allOrders.get(merchantId);
        if(jOrderLists == null){
            jOrderLists = new JSONArray();
            allOrders.put(merchantId,jOrderLists);
        }
        jOrderLists.put(jLmsData);
    }

    /**
     * Any exception while building the record is printed and turns into null.
     */
    private static JSONObject generateLmsData(JSONObject jOrder, String systemGlobalId) {
        try {
            // Any field that fails on the way makes the whole order yield null, so the caller
            // drops it without a partial record.
            String merchantId = OrderUtil.getSellerId(jOrder);
            JSONObject jLmsData = new JSONObject();
            jLmsData.put("sourceType", "");
            jLmsData.put("innerId", OrderUtil.getOrderAliasCode(jOrder));
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            jLmsData.put("codAmount", OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice));
            String payType = OrderUtil.getOrderPayType(jOrder);
            // Code "300" becomes "CBD" and "301" becomes "COD"; any other code passes through
            // unchanged, and a null code throws into the catch.
            if(payType.equals("300"))
                payType="CBD";
            else if(payType.equals("301"))
                payType="COD";
            jLmsData.put("paymentType", payType);
            JSONObject receiverInfo = new JSONObject();
            JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
            // Without delivery info, the record has no receiverInfo, regionPath or
            // deliveryWayCode.
            if (jDeliveryInfo != null) {
                String regionId = jDeliveryInfo.optString("regionId");
                String userName = jDeliveryInfo.optString("userName");
                String regionPath = jDeliveryInfo.optString("regionPath");
                JSONObject jRegionColumn = IsoneBaseEngine.columnService.getColumn(regionId);
                // When the region id resolves to a column, the stored regionPath is replaced by
                // the column service's name path, which is then joined to the street address with
                // one space.
                if (jRegionColumn != null) {
                    regionPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(jDeliveryInfo.optString("regionId"), "col_region", "");
                }
                receiverInfo.put("phone", jDeliveryInfo.optString("phone"));
                receiverInfo.put("postalCode", jDeliveryInfo.optString("postalCode"));
                receiverInfo.put("address", regionPath + " " + jDeliveryInfo.optString("address"));
                receiverInfo.put("unitName", "");
                receiverInfo.put("name", userName);
                receiverInfo.put("mobile", jDeliveryInfo.optString("mobile"));
                jLmsData.put("receiverInfo", receiverInfo);
                jLmsData.put("regionPath", regionPath);
                jLmsData.put("deliveryWayCode", jDeliveryInfo.optString("deliveryWayCode"));
            }
            jLmsData.put("isDeliveryPoint", jOrder.optString("isDeliveryPoint"));
            JSONObject merchantInfo = new JSONObject();
            merchantInfo.put("mId", merchantId);
            merchantInfo.put("name_cn", OrderUtil.getSellerName(jOrder));
            jLmsData.put("merchantInfo", merchantInfo);

            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            // senderInfo is added only for a known merchant, and its name_cn fills both unitName
            // and name.
            if (jMerchant != null) {
                JSONObject senderInfo = new JSONObject();
                senderInfo.put("phone", jMerchant.optString("tel"));
                senderInfo.put("postalCode", jMerchant.optString("postalCode"));
                senderInfo.put("address", jMerchant.optString("address"));
                senderInfo.put("unitName", jMerchant.optString("name_cn"));
                senderInfo.put("name", jMerchant.optString("name_cn"));
                senderInfo.put("mobile", jMerchant.optString("mobile"));
                jLmsData.put("senderInfo", senderInfo);
            }

            JSONObject states = OrderUtil.getStates(jOrder);
            OrderState payState = OrderUtil.getPayStateValue(states);
            String payStatus = "";
            // p200 maps to "0", p201 to "1", and any other state, null included, to "2".
            if (payState == OrderState.p200)
                payStatus = "0";   //未支付
            else if (payState == OrderState.p201)
                payStatus = "1";  //已支付
            else
                payStatus = "2";  //货到付款
            jLmsData.put("payStatus", payStatus);
            JSONObject jDeliveryPoint = OrderUtil.getDeliveryPointInfo(jOrder);
            // If getDeliveryPointInfo returns null, this call throws and the order gets no record.
            jLmsData.put("networkCode", jDeliveryPoint.optString("code"));
            jLmsData.put("acceptName", "");
            // The weight is summed over all items, including the virtual ones skipped below, and
            // sent as a string.
            long totalWeight = OrderItemHelper.getProductWeight(OrderUtil.getItems(jOrder));
            jLmsData.put("totalWeight", String.valueOf(totalWeight));
            JSONObject jLogisticsInfo = OrderUtil.getLogisticsInfo(jOrder);
            // outerId and deliveryRequest are set only when their sub-objects exist.
            if(jLogisticsInfo!=null){
                jLmsData.put("outerId", jLogisticsInfo.optString("billNo"));
            }
            JSONObject jDeliveryInfoExt = OrderUtil.getDeliveryInfoExt(jOrder);
            if(jDeliveryInfoExt!=null){
                jLmsData.put("deliveryRequest",jDeliveryInfoExt.optString("deliveryTime"));
            }
            jLmsData.put("transmit", systemGlobalId);
            JSONArray items = new JSONArray();
            JSONArray jItems = OrderUtil.getItems(jOrder);
            for (int i = 0; i < jItems.length(); i++) {
                JSONObject jItem = jItems.optJSONObject(i);
                // Virtual items are left out; an order with only virtual items still yields a
                // record, with an empty items array.
                if (OrderItemUtil.checkItemIsVirtual(jItem)) continue;
                JSONObject jSmallItem = new JSONObject();
                jSmallItem.put("name", OrderItemUtil.getItemName(jItem));
                jSmallItem.put("amount",OrderItemUtil.getItemAmount(jItem));
                jSmallItem.put("skuOuterId",OrderItemUtil.getRealSkuId(jItem)); //  productSpecNOs  SKUNo
                jSmallItem.put("attrsValue", OrderItemUtil.getItemAttrValues(jItem));
                JSONObject jDynaAttrs = OrderItemUtil.getItemDynaValues(jItem);
                // productSpec is added only when the item has dynamic attributes.
                if(jDynaAttrs!=null){
                    jSmallItem.put("productSpec",jDynaAttrs.optString("productSpec"));
                }
                items.put(jSmallItem);
            }
            jLmsData.put("items", items);
            return jLmsData;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
