/*
 * Imports a batch of JD order records (JSON objects) into the local order system. For each record
 * it either creates a new local order or handles the order already linked to that JD order id.
 * doImportAllJingdongOrder loads the creator, seller merchant, merchant payments and default money
 * type once, then routes each record: unlinked records go to addJingdongOrder, and linked ones are
 * classified by isCanUpdate and then sent to an update method or skipped. Creating an order runs
 * in a fixed order: match the buyer and products, build the items and prices, cross-check the
 * computed totals against JD's totals, build the payment records, map the state, then save and
 * link the ids. Every outcome is written to the shared execute-time log and counted on the
 * ExecuteReport as a success or a skip.
 */
package net.taltevan.isone.modules.openapi.jingdong;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.openapi.CommonOrderUtil;
import net.taltevan.isone.modules.openapi.CommonProductUtil;
import net.taltevan.isone.modules.openapi.OpenAPIUtils;
import net.taltevan.isone.modules.openapi.bean.ExecuteReport;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderExceptionInfoHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderListDispatchUtils;
import net.taltevan.isone.modules.order.OrderPayRecHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderSource;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.shoppingcart.bean.CartType;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static; apart from platformFlag, no state survives between calls, and per-record
 * data travels through the JSON objects passed along.
 */
public class JingdongOrderImportHelper {

    /**
     * Platform key used by every method here. It is passed to the relevance-id lookups, buyer
     * matching, the order channel lookup and category/attribute mapping, so all of them resolve
     * against JD data.
     */
    static String platformFlag = OpenAPIUtils.PLATFORM_JINGDONG;

    /**
     * Entry point for one import run. Because the method is static synchronized, calls within one
     * JVM run one after another on the class lock. One run's check for an existing link and its
     * order insert therefore finish before another run starts.
     */
    public static synchronized void doImportAllJingdongOrder(JSONArray orderLists, String sellerMerId, String createUserId, JSONObject jShop, JSONObject jLog, ExecuteReport executeReport, HttpServletRequest request) throws Exception {
        // A missing creator or seller aborts the whole batch before any record is read, and
        // nothing is counted on the report in that case.
        JSONObject jCreateUser = IsoneModulesEngine.memberService.getUser(createUserId);
        if (jCreateUser == null) {
            String logInfo = "下单人不存在（可能会员已被删除），导入被终止。";
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
            return;
        }
        // The seller merchant record is later used for the order's seller block, including its
        // name_cn as the seller name.
        JSONObject jSellerMerchant = IsoneModulesEngine.merchantService.getMerchant(sellerMerId);
        if (jSellerMerchant == null) {
            String logInfo = "销售商家不存在，导入被终止。";
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
            return;
        }
        // Loaded once and reused for every record. checkAndSetPayInfo and the pay-record helpers
        // search this list by payInterfaceId.
        List<JSONObject> payments = IsoneModulesEngine.merchantPaymentService.getMerchantPayments(sellerMerId);
        // The default money type's code and id are written as both the source and the target money
        // type on every new order.
        JSONObject moneyTypes = PriceUtil.getDefaultMoneyType("head_merchant");
        // This flag is only handed on to isCanUpdate.
        boolean workWithERP = OrderHelper.checkWorkWithERP(sellerMerId);
        JSONObject jImportFilter = JingdongOrderUtils.getImportFilter();
        // Records are handled one by one. Every failure inside the per-record methods is caught
        // there, so one bad record does not stop the loop.
        for (int i = 0; i < orderLists.length(); i++) {
            JSONObject tempOrderInfo = orderLists.optJSONObject(i);
            String jingdongOrderId = tempOrderInfo.optString("order_id");
            // Records rejected by the import filter are skipped silently, with no log line and no
            // report count.
            if (!JingdongOrderUtils.isCanImport(jImportFilter, jingdongOrderId)) {
                continue;
            }
            // Looks up the local order linked to this JD order id. A blank result means the order
            // has not been imported yet; addJingdongOrder creates the link after saving.
            String orderId = OpenAPIUtils.getRelevanceOrderId(jingdongOrderId, platformFlag);
            if (StringUtils.isBlank(orderId)) {
                addJingdongOrder(tempOrderInfo, createUserId, jCreateUser, sellerMerId, jSellerMerchant, payments, moneyTypes, jShop, jLog, executeReport);
                continue;
            }
            // If the order is linked but deleted locally, the record is counted as a skip rather
            // than created again, because the link still exists.
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (jOrder == null) {
                String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：已导入过，但订单已经不存在，无法做修改操作";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                continue;
            }
            // isCanUpdate returns a code string. "1" rebuilds items and prices, "2" updates
            // logistics plus the sent flag and moves the state to p102, "3" updates logistics and
            // moves the state to p112, "4" only moves the state to p112, and "5" only sets the
            // sent flag. Any other value reaches the skip branch at the end of the loop.
            String isCanUpdate = isCanUpdate(tempOrderInfo, jOrder, workWithERP);
            if (isCanUpdate.equals("1")) {
                updateOrderInfo1(jOrder, tempOrderInfo, createUserId, sellerMerId, payments, jShop, jLog, executeReport);
                continue;
            }
            if (isCanUpdate.equals("2")) {
                updateOrderInfo2(jOrder, tempOrderInfo, createUserId, jShop, jLog, executeReport, request);
                continue;
            }
            if (isCanUpdate.equals("3")) {
                updateOrderInfo3(jOrder, tempOrderInfo, createUserId, jShop, jLog, executeReport, request);
                continue;
            }
            if (isCanUpdate.equals("4")) {
                String toStateType = "processState";
                String toState = OrderState.p112.name();
                OrderState toOrderState = OrderState.valueOf(toState);
                // updateOrderState logs and counts its own failure, so this branch counts only a
                // success.
                boolean isOk = updateOrderState(jOrder, tempOrderInfo, toStateType, toState, createUserId, jLog, executeReport, request);
                if (isOk) {
                    String logInfo = "订单ID为" + jingdongOrderId + "已导入过，成功更新订单状态为：" + toOrderState.getDesc();
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                    executeReport.incTotalAddSuccess(1);
                }
                continue;
            }
            if (isCanUpdate.equals("5")) {
                // The flag is set only when the JD status is one of the two shipped statuses. The
                // order is saved either way, and a false result from updateOrder is neither logged
                // nor counted.
                setJingdongSendGoodsStateY(jOrder, tempOrderInfo);
                boolean updateOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, createUserId);
                if (updateOk) {
                    String logInfo = "订单ID为" + jingdongOrderId + "已导入过，成功标识京东订单状态为[卖家已发货]，以免本地重复对接发货状态到京东";
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                    executeReport.incTotalAddSuccess(1);
                }
                continue;
            }
            // Reached for code "0" and for any code not handled above.
            String logInfo = "订单ID为" + jingdongOrderId + "导入终止，原因是：已导入过，并且订单被认为未发生改变";
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
            executeReport.incTotalSkip(1);
        }
    }

    /**
     * Builds and saves one new local order from a JD record. Each rejection logs a reason and
     * counts one skip, and any exception is caught at the end of the method. Nothing is persisted
     * before addOrder. A rejection before that point therefore leaves no local order and no
     * relevance link, and the same JD order is attempted again on the next run.
     */
    private static void addJingdongOrder(JSONObject tempOrderInfo, String createUserId, JSONObject createUser, String sellerMerId, JSONObject sellerMerchant, List<JSONObject> payments, JSONObject moneyTypes, JSONObject jShop, JSONObject jLog, ExecuteReport executeReport) {
        String jingdongOrderId = tempOrderInfo.optString("order_id");
        try {
            String shopCode = jShop.optString("shopCode");
            String mobilePhone = "";
            // The buyer's mobile is optional here: without userInfo, an empty string is passed to
            // buyer matching. setDeliveryInfo later throws when userInfo is absent.
            JSONObject jUserInfo = tempOrderInfo.optJSONObject("userInfo");
            if (jUserInfo != null) {
                mobilePhone = jUserInfo.optString("mobile");
            }
            String nickName = tempOrderInfo.optString("pin");
            // Matches or creates the local buyer from the JD pin and mobile. Any state other than
            // "ok" rejects the record with the message that was returned.
            JSONObject addBuyerResult = CommonOrderUtil.checkBuyerNick(platformFlag, nickName, mobilePhone);
            String state = addBuyerResult.optString("state");
            if (!state.equals("ok")) {
                String logInfo = "订单id：" + jingdongOrderId + addBuyerResult.optString("msg");
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            // The buyer must still exist as a member; the id returned by the matching step is
            // re-read to confirm this.
            String buyerUserId = addBuyerResult.optString("userId");
            JSONObject jBuyerUser = IsoneModulesEngine.memberService.getUser(buyerUserId);
            if (jBuyerUser == null) {
                String logInfo = "会员不存在（可能会员已被删除），不允许下单。";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            // Filled by checkAndGetProductItems with one map per JD line item, then consumed by
            // checkAndGenerateOrderItems.
            List<Map<String, String>> pItemsMap = new ArrayList<Map<String, String>>();
            boolean isExistProduct = checkAndGetProductItems(pItemsMap, jingdongOrderId, sellerMerId, tempOrderInfo, jLog);
            if (!isExistProduct) {
                executeReport.incTotalSkip(1);
                return;
            }
            OrderType orderType = OrderType.jingdong_common;
            OrderSource orderSource = OrderSource.importjingdong;
            String moneyTypeName = moneyTypes.optString("code");
            String moneyTypeId = moneyTypes.optString("id");
            // The order's creation time is taken from the JD order start time, not from the time
            // of the import.
            long createTime = DateUtil.getLongDate(tempOrderInfo.optString("order_start_time")).getTime();
            JSONObject jOrder = new JSONObject();
            jOrder.put("createTime", String.valueOf(createTime));
            jOrder.put("orderType", orderType.name());
            jOrder.put("orderSource", orderSource.name());
            jOrder.put("orderSourceItemId", shopCode);
            jOrder.put("fromOrderId", jingdongOrderId);
            jOrder.put("moneyTypeId", moneyTypeId);
            jOrder.put("moneyTypeName", moneyTypeName);
            jOrder.put("tarMoneyTypeId", moneyTypeId);
            jOrder.put("tarMoneyTypeName", moneyTypeName);
            setOrderBaseInfo(jOrder, sellerMerId, sellerMerchant, createUserId, createUser, buyerUserId, jBuyerUser);
            JSONArray items = new JSONArray();
            // Returns a state plus five totals in scaled price units, and fills items with the
            // built order items. The totals are longs stored in JSON and read back with optLong.
            JSONObject jCheckOrderItemsResult = checkAndGenerateOrderItems(tempOrderInfo, pItemsMap, items, jingdongOrderId, sellerMerId, buyerUserId, jShop, jLog);
            if (!jCheckOrderItemsResult.optString("state").equals("ok")) {
                executeReport.incTotalSkip(1);
                return;
            }
            // Items are attached to the in-memory order; if a later check rejects the record, the
            // whole jOrder is discarded.
            OrderUtil.setItemsInfo(jOrder, items);
            long totalProductPrice = jCheckOrderItemsResult.optLong("totalProductPrice");
            long totalProductRealPrice = jCheckOrderItemsResult.optLong("totalProductRealPrice");
            long totalProductSavedPrice = jCheckOrderItemsResult.optLong("totalProductSavedPrice");
            long totalProductSinglePreferPrice = jCheckOrderItemsResult.optLong("totalProductSinglePreferPrice");
            long totalProductDelPreferPrice = jCheckOrderItemsResult.optLong("totalProductDelPreferPrice");
            long totalProductGivePrice = 0L;
            long oneProductGivePrice = 0L;
            long oneProductTotalGivePrice = 0L;
            // Every amount is scaled with PriceUtil.multiply100 into the long units used for all
            // prices in this class. Freight is read as a string, while the other JD totals are
            // read as doubles.
            long totalDeliveryPrice = PriceUtil.multiply100(tempOrderInfo.optString("freight_price"));
            long jingdongTotalProductPrice = PriceUtil.multiply100(tempOrderInfo.optDouble("order_total_price"));
            long jingdongTotalOrderRealPrice = PriceUtil.multiply100(tempOrderInfo.optDouble("order_payment"));
            long jingdongTotalPerferPrice = PriceUtil.multiply100(tempOrderInfo.optDouble("seller_discount"));
            // These are JD's expected values: the product real total is the order total minus the
            // seller discount, and the order real total adds freight. Example: order_total_price
            // scaled to 10000, seller_discount 1500 and freight 800 give 8500 and 9300.
            long jingdongTotalProductRealPrice = jingdongTotalProductPrice - jingdongTotalPerferPrice;
            long jingdongTotalRealOrderPrice = jingdongTotalProductRealPrice + totalDeliveryPrice;
            // A difference of up to one unit is tolerated. For example, a computed 8499 against an
            // expected 8500 passes and is replaced by 8500 on the following lines, while 8498 is
            // rejected.
            if (Math.abs(totalProductRealPrice - jingdongTotalProductRealPrice) > 1L) {
                String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：计算出的订单商品总金额与京东订单商品总金额不一致";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            if (totalProductRealPrice != jingdongTotalProductRealPrice) {
                totalProductRealPrice = jingdongTotalProductRealPrice;
            }
            // These calls can throw, for example when receiver info or the shop's delivery rule is
            // absent. The exception reaches the outer catch and the record is counted as a skip.
            setDeliveryInfo(jShop, jOrder, tempOrderInfo, createUserId, totalDeliveryPrice);
            setInvoiceInfo(jOrder, tempOrderInfo, createUserId);
            setLogisticsInfoForJingdongOrder(jShop, tempOrderInfo, jOrder, jingdongOrderId, createUserId);
            setJingdongSendGoodsStateY(jOrder, tempOrderInfo);
            // Integral, wallet, ticket, order and category preferential amounts are fixed at zero
            // for JD imports. Only product-level preferential amounts come from the items.
            long integralPayPrice = 0L;
            long integralMoneyAmount = 0L;
            long eWalletPayPrice = 0L;
            JSONObject jOrderPriceInfo = new JSONObject();
            long deliveryProductPreferPrice = totalProductDelPreferPrice;
            long deliveryCategoryPreferPrice = 0L;
            long productPreferPrice = totalProductSinglePreferPrice;
            long orderPreferPrice = 0L;
            long categoryPreferPrice = 0L;
            long ticketPayPrice = 0L;
            // Caps the delivery discount at the freight amount. checkAndGenerateOrderItems always
            // returns totalProductDelPreferPrice as 0, so with non-negative freight this value is
            // 0.
            deliveryProductPreferPrice = ((totalDeliveryPrice >= deliveryProductPreferPrice) ? deliveryProductPreferPrice : totalDeliveryPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalProductPrice, totalProductRealPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalDeliveryPrice, totalDeliveryPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.productPreferPrice, productPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.categoryPreferPrice, categoryPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.orderPreferPrice, orderPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryProductPreferPrice, deliveryProductPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryCategoryPreferPrice, deliveryCategoryPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardPayPrice, eWalletPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketPayPrice, ticketPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralPayPrice, integralMoneyAmount);
            // The product preferential total is also recorded as the category-suffix rebate
            // amount.
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.categorySufRebatePreferPrice, totalProductSinglePreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardGivePrice, 0L);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketGivePrice, 0L);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice, totalProductGivePrice);
            // orderPreferPrice is zero, so this is the product list total plus freight. It must
            // equal JD's total plus freight exactly: the sum of jd_price times quantity has to
            // match order_total_price, with no tolerance.
            long totalOrderPrice = totalProductPrice + orderPreferPrice + totalDeliveryPrice;
            // With the zero components and the zero delivery discount, this reduces to
            // totalProductSinglePreferPrice. That value is the per-item coupon savings plus
            // order-level coupons of types 35 and 100.
            long totalOrderPreferPrice = categoryPreferPrice + orderPreferPrice + totalProductSinglePreferPrice + deliveryCategoryPreferPrice + deliveryProductPreferPrice;
            long totalOrderRealPrice = totalOrderPrice - totalOrderPreferPrice;
            long jingdongTotalOrderPrice = jingdongTotalProductPrice + totalDeliveryPrice;
            if (totalOrderPrice != jingdongTotalOrderPrice) {
                String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：计算出的订单总金额与京东订单总金额不一致";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            // Compared with seller_discount, again allowing one unit of difference. For example,
            // items giving 999 against a seller_discount of 1000 pass, while 998 is rejected.
            if (Math.abs(totalOrderPreferPrice - jingdongTotalPerferPrice) > 1L) {
                String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：计算出的订单总优惠金额与京东订单总优惠金额不一致";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            // Continuing the example: 10000 + 800 - 1500 = 9300 computed, against 9300 expected
            // from JD.
            if (Math.abs(totalOrderRealPrice - jingdongTotalRealOrderPrice) > 1L) {
                String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：计算出的订单成交总金额与京东订单成交总金额不一致";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            if (totalOrderRealPrice != jingdongTotalRealOrderPrice) {
                totalOrderRealPrice = jingdongTotalRealOrderPrice;
            }
            // Builds the payment records on jOrder and returns the paid and remaining amounts. It
            // logs its own rejection reason, and this caller adds the skip count. An exception
            // raised for a coupon payment method the merchant lacks reaches the outer catch
            // instead.
            JSONObject jCheckPayInfo = checkAndSetPayInfo(tempOrderInfo, jOrder, jingdongOrderId, createUserId, sellerMerId, payments, jLog, executeReport);
            String checkPayInfoOK = jCheckPayInfo.optString("state");
            if (!checkPayInfoOK.equals("ok")) {
                executeReport.incTotalSkip(1);
                return;
            }
            // Both values come back as strings and are read as longs here.
            long totalOrderPayPrice = jCheckPayInfo.optLong("totalOrderPayPrice");
            long totalOrderNeedPayPrice = jCheckPayInfo.optLong("totalOrderNeedPayPrice");
            // A negative remaining amount means the payment records add up to more than JD's
            // expected amount, so the record is rejected.
            if (totalOrderNeedPayPrice < 0L) {
                String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：订单支付的总金额大于订单成交金额";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPrice, totalOrderPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice, totalOrderRealPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderSavedPrice, totalProductSavedPrice);
            // The stored total preferential amount is JD's seller discount, not the computed value
            // that was checked against it.
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPreferPrice, jingdongTotalPerferPrice);
            OrderUtil.setPriceInfo(jOrder, jOrderPriceInfo);
            // The state is mapped from the JD status only after prices and payments have passed. A
            // status the mapping does not know leaves the states unset.
            setCurOrderStateForJingdongOrder(tempOrderInfo, jOrder, createUserId);
            // When a channel object exists for the platform, it is stored as the dynamic attribute
            // attr_order_001.
            JSONObject jOrderChannel = CommonOrderUtil.getOrderChannel(platformFlag);
            if (jOrderChannel != null) {
                JSONObject jDynaAttrs = new JSONObject();
                jDynaAttrs.put("attr_order_001", jOrderChannel);
                OrderUtil.setDynaAttrs(jOrder, jDynaAttrs);
            }
            // This is the first persistent write; every step above only built jOrder in memory.
            String orderId = IsoneOrderEngine.orderService.addOrder(jOrder, orderType, createUserId);
            // Links the new local id to the JD order id and shop code. getRelevanceOrderId finds
            // this link on the next run, so the record no longer comes to this method.
            OpenAPIUtils.reSetRelevanceOrderId(orderId, OpenAPIUtils.PLATFORM_LocalMall, jingdongOrderId, platformFlag, shopCode);
            // Failures here are printed and ignored, so an order that is already saved is still
            // dispatched and counted as a success.
            try {
                IsoneModulesEngine.merchantAccountService.addCustomer2Merchant(sellerMerId, buyerUserId);
                IsoneInteractionEngine.interactionService.addRecordOrder(orderId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Dispatch runs on the saved order object before the success line is logged.
            OrderListDispatchUtils.orderListDispatchForUpdateOrder(jOrder, createUserId);
            String logInfo = "订单ID为" + jingdongOrderId + "导入成功。";
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
            executeReport.incTotalAddSuccess(1);
        } catch (Exception e) {
            try {
                String msg = e.getMessage();
                // Service exceptions can carry a JSON message. Type OERT300 is rewritten to a
                // stock-shortage message, and any other message is logged as it is.
                if (StringUtils.isNotBlank(msg) && msg.startsWith("{")) {
                    JSONObject jExceptionResult = OrderExceptionInfoHelper.getExceptionInfo(msg);
                    if ("OERT300".equals(jExceptionResult.optString("type"))) {
                        msg = "订单中的商品库存不足";
                    }
                }
                String logInfo = "订单ID为" + jingdongOrderId + "导入失败。失败信息：" + msg;
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds items, delivery, prices, payments and state on an existing local order, then saves
     * it with updateOrder. It reads buyer_nick, post_fee and payment from the JD record, whereas
     * addJingdongOrder reads pin, freight_price and order_payment.
     */
    private static void updateOrderInfo1(JSONObject jOrder, JSONObject tempOrderInfo, String createUserId, String sellerMerId, List<JSONObject> payments, JSONObject jShop, JSONObject jLog, ExecuteReport executeReport) {
        String tid = tempOrderInfo.optString("order_id");
        try {
            String topUrl = jShop.optString("topUrl");
            String topAppkey = jShop.optString("topAppkey");
            String topSecret = jShop.optString("topSecret");
            String topSessionkey = jShop.optString("topSessionkey");
            String orderId = jOrder.optString("id");
            String aliasCode = jOrder.optString("aliasCode");
            String mobilePhone = "";
            JSONObject jUserInfo = tempOrderInfo.optJSONObject("userInfo");
            if (jUserInfo != null) {
                mobilePhone = jUserInfo.optString("mobile");
            }
            // The buyer is matched again but only used for the price-policy lookup. The order's
            // buyer block is not rewritten here.
            JSONObject addBuyerResult = CommonOrderUtil.checkBuyerNick(platformFlag, tempOrderInfo.optString("buyer_nick"), mobilePhone);
            String state = addBuyerResult.optString("state");
            if (!state.equals("ok")) {
                String logInfo = "订单id：" + tid + addBuyerResult.optString("msg");
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            String buyerUserId = addBuyerResult.optString("userId");
            JSONObject jBuyerUser = IsoneModulesEngine.memberService.getUser(buyerUserId);
            if (jBuyerUser == null) {
                String logInfo = "会员不存在（可能会员已被删除），不允许下单。";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            List<Map<String, String>> pItemsMap = new ArrayList<Map<String, String>>();
            boolean isExistProduct = checkAndGetProductItems(pItemsMap, tid, sellerMerId, tempOrderInfo, jLog);
            if (!isExistProduct) {
                executeReport.incTotalSkip(1);
                return;
            }
            JSONArray items = new JSONArray();
            JSONObject jCheckOrderItemsResult = checkAndGenerateOrderItems(tempOrderInfo, pItemsMap, items, tid, sellerMerId, buyerUserId, jShop, jLog);
            if (!jCheckOrderItemsResult.optString("state").equals("ok")) {
                executeReport.incTotalSkip(1);
                return;
            }
            // The rebuilt items replace the order's item block in memory; nothing is saved until
            // updateOrder below.
            OrderUtil.setItemsInfo(jOrder, items);
            long totalProductPrice = jCheckOrderItemsResult.optLong("totalProductPrice");
            long totalProductRealPrice = jCheckOrderItemsResult.optLong("totalProductRealPrice");
            long totalProductSavedPrice = jCheckOrderItemsResult.optLong("totalProductSavedPrice");
            long totalProductSinglePreferPrice = jCheckOrderItemsResult.optLong("totalProductSinglePreferPrice");
            long totalProductDelPreferPrice = jCheckOrderItemsResult.optLong("totalProductDelPreferPrice");
            long totalProductGivePrice = 0L;
            long oneProductGivePrice = 0L;
            long oneProductTotalGivePrice = 0L;
            long totalDeliveryPrice = PriceUtil.multiply100(tempOrderInfo.optString("post_fee"));
            // Unlike the create path, no invoice info is set and no total-order or discount
            // cross-check is run before the payment check.
            setDeliveryInfo(jShop, jOrder, tempOrderInfo, createUserId, totalDeliveryPrice);
            setLogisticsInfoForJingdongOrder(jShop, tempOrderInfo, jOrder, tid, createUserId);
            setJingdongSendGoodsStateY(jOrder, tempOrderInfo);
            long integralPayPrice = 0L;
            long integralMoneyAmount = 0L;
            long eWalletPayPrice = 0L;
            JSONObject jOrderPriceInfo = new JSONObject();
            long deliveryProductPreferPrice = totalProductDelPreferPrice;
            long deliveryCategoryPreferPrice = 0L;
            long productPreferPrice = totalProductSinglePreferPrice;
            long categoryPreferPrice = 0L;
            long orderPreferPrice = 0L;
            long ticketPayPrice = 0L;
            deliveryProductPreferPrice = ((totalDeliveryPrice >= deliveryProductPreferPrice) ? deliveryProductPreferPrice : totalDeliveryPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalProductPrice, totalProductRealPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalDeliveryPrice, totalDeliveryPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.productPreferPrice, productPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.categoryPreferPrice, categoryPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.orderPreferPrice, orderPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryProductPreferPrice, deliveryProductPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryCategoryPreferPrice, deliveryCategoryPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardPayPrice, eWalletPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketPayPrice, ticketPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralPayPrice, integralMoneyAmount);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.categorySufRebatePreferPrice, totalProductSinglePreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardGivePrice, 0L);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketGivePrice, 0L);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice, totalProductGivePrice);
            // Here the check is a single exact comparison of the computed real order total against
            // payment, with no one-unit tolerance.
            long totalOrderPrice = totalProductPrice + totalDeliveryPrice;
            long totalOrderPreferPrice = categoryPreferPrice + orderPreferPrice + totalProductSinglePreferPrice + deliveryCategoryPreferPrice + deliveryProductPreferPrice;
            long totalOrderRealPrice = totalOrderPrice - totalOrderPreferPrice;
            long jingdongTotalOrderPayPrice = PriceUtil.multiply100(tempOrderInfo.optDouble("payment"));
            if (totalOrderRealPrice != jingdongTotalOrderPayPrice) {
                String logInfo = "订单ID为" + tid + "导入失败，失败原因：计算出的订单支付的总金额与京东应付金额不一致";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            JSONObject jCheckPayInfo = checkAndSetPayInfo(tempOrderInfo, jOrder, tid, createUserId, sellerMerId, payments, jLog, executeReport);
            String checkPayInfoOK = jCheckPayInfo.optString("state");
            // A failed payment check returns without a skip count; checkAndSetPayInfo has already
            // logged the reason.
            if (!checkPayInfoOK.equals("ok")) {
                return;
            }
            long totalOrderPayPrice = jCheckPayInfo.optLong("totalOrderPayPrice");
            long totalOrderNeedPayPrice = jCheckPayInfo.optLong("totalOrderNeedPayPrice");
            if (totalOrderNeedPayPrice < 0L) {
                String logInfo = "订单ID为" + tid + "导入失败，失败原因：订单支付的总金额大于订单成交金额";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPrice, totalOrderPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice, totalOrderRealPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderSavedPrice, totalProductSavedPrice);
            // The computed preferential total is stored here, whereas addJingdongOrder stores
            // seller_discount.
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPreferPrice, totalOrderPreferPrice);
            OrderUtil.setPriceInfo(jOrder, jOrderPriceInfo);
            // Reassigns pay-record ids on the rebuilt records, using the local order id and alias
            // code, before the order is saved.
            OrderPayRecHelper.resetOrderPayRecIdForAddOrder(jOrder, orderId, aliasCode);
            setCurOrderStateForJingdongOrder(tempOrderInfo, jOrder, createUserId);
            // A false result is turned into an exception, so it is logged through the catch below
            // with the same wording as other failures.
            boolean updateOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, createUserId);
            if (!updateOk) {
                throw new Exception("修改订单信息失败");
            }
            IsoneInteractionEngine.interactionService.addRecordOrder(orderId);
            OrderListDispatchUtils.orderListDispatchForUpdateOrder(jOrder, createUserId);
            String logInfo = "订单ID为" + tid + "已导入过，成功更新了商品信息与状态";
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
            executeReport.incTotalAddSuccess(1);
        } catch (Exception e) {
            try {
                String msg = e.getMessage();
                if (StringUtils.isNotBlank(msg) && msg.startsWith("{")) {
                    JSONObject jExceptionResult = OrderExceptionInfoHelper.getExceptionInfo(msg);
                    if ("OERT300".equals(jExceptionResult.optString("type"))) {
                        msg = "订单中的商品库存不足";
                    }
                }
                String logInfo = "订单ID为" + tid + "导入失败。失败信息：" + msg;
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Updates logistics and the sent flag, saves the order, then moves processState to p102
     * through updateOrderState. A success is counted only if the state change also succeeds.
     */
    private static void updateOrderInfo2(JSONObject jOrder, JSONObject tempOrderInfo, String createUserId, JSONObject jShop, JSONObject jLog, ExecuteReport executeReport, HttpServletRequest request) {
        String tid = tempOrderInfo.optString("order_id");
        try {
            String topUrl = jShop.optString("topUrl");
            String topAppkey = jShop.optString("topAppkey");
            String topSecret = jShop.optString("topSecret");
            String topSessionkey = jShop.optString("topSessionkey");
            String orderId = jOrder.optString("id");
            setLogisticsInfoForJingdongOrder(jShop, tempOrderInfo, jOrder, tid, createUserId);
            setJingdongSendGoodsStateY(jOrder, tempOrderInfo);
            boolean updateOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, createUserId);
            if (!updateOk) {
                throw new Exception("修改订单信息失败");
            }
            IsoneInteractionEngine.interactionService.addRecordOrder(orderId);
            String toStateType = "processState";
            String toState = OrderState.p102.name();
            // The save above and this state change are separate writes. If the state change fails,
            // the earlier save remains and the record is counted as a skip.
            boolean isOk = updateOrderState(jOrder, tempOrderInfo, toStateType, toState, createUserId, jLog, executeReport, request);
            if (isOk) {
                OrderState toOrderState = OrderState.valueOf(toState);
                String logInfo = "订单ID为" + tid + "已导入过，成功更新了物流信息与状态为" + toOrderState.getDesc();
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalAddSuccess(1);
            }
        } catch (Exception e) {
            try {
                String msg = e.getMessage();
                String logInfo = "订单ID为" + tid + "导入失败。失败信息：" + msg;
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Works like updateOrderInfo2, but does not set the sent flag and moves processState to p112.
     */
    private static void updateOrderInfo3(JSONObject jOrder, JSONObject tempOrderInfo, String createUserId, JSONObject jShop, JSONObject jLog, ExecuteReport executeReport, HttpServletRequest request) {
        String tid = tempOrderInfo.optString("order_id");
        try {
            String topUrl = jShop.optString("topUrl");
            String topAppkey = jShop.optString("topAppkey");
            String topSecret = jShop.optString("topSecret");
            String topSessionkey = jShop.optString("topSessionkey");
            String orderId = jOrder.optString("id");
            setLogisticsInfoForJingdongOrder(jShop, tempOrderInfo, jOrder, tid, createUserId);
            boolean updateOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, createUserId);
            if (!updateOk) {
                throw new Exception("修改订单信息失败");
            }
            IsoneInteractionEngine.interactionService.addRecordOrder(orderId);
            String toStateType = "processState";
            String toState = OrderState.p112.name();
            // A failure here leaves the logistics save above in place, and updateOrderState counts
            // the skip.
            boolean isOk = updateOrderState(jOrder, tempOrderInfo, toStateType, toState, createUserId, jLog, executeReport, request);
            if (isOk) {
                OrderState toOrderState = OrderState.valueOf(toState);
                String logInfo = "订单ID为" + tid + "已导入过，成功更新了物流信息与状态为" + toOrderState.getDesc();
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalAddSuccess(1);
            }
        } catch (Exception e) {
            try {
                String msg = e.getMessage();
                String logInfo = "订单ID为" + tid + "导入失败。失败信息：" + msg;
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Moves one state of a saved order through the order service and writes an order log of type
     * OLT107 recording the operator, request IP, time and old and new states. Returns true on
     * success. On any exception it logs, counts one skip and returns false, so callers count only
     * a success.
     */
    private static boolean updateOrderState(JSONObject jOldOrder, JSONObject tempOrderInfo, String toStateType, String toState, String createUserId, JSONObject jLog, ExecuteReport executeReport, HttpServletRequest request) {
        String tid = tempOrderInfo.optString("order_id");
        try {
            String orderId = jOldOrder.optString("id");
            OrderStateType toOrderStateType = OrderStateType.valueOf(toStateType);
            OrderState toOrderState = OrderState.valueOf(toState);
            JSONObject jUpdateStateLog = new JSONObject();
            // The IP is taken from the request of the current import call, not from the JD record.
            String ip = OrderAddHelper.getRequestIP(request);
            jUpdateStateLog.put("ip", ip);
            JSONObject jUser = IsoneModulesEngine.userService.getUser(createUserId);
            String realName = UserUtil.getRealName(jUser);
            jUpdateStateLog.put("userId", createUserId);
            jUpdateStateLog.put("realName", realName);
            jUpdateStateLog.put("time", String.valueOf(System.currentTimeMillis()));
            jUpdateStateLog.put("description", "后台修改订单");
            // The old state is read from the in-memory order passed in, before the change is
            // applied.
            OrderState oldOrderState = toOrderStateType.getState(jOldOrder);
            jUpdateStateLog.put("oldValue", oldOrderState.getDesc());
            jUpdateStateLog.put("oldValueId", oldOrderState.name());
            IsoneOrderEngine.orderService.updateOrderState(jOldOrder, toOrderStateType, toOrderState, createUserId, MerchantType.common, request);
            // The order is reloaded so that the logged new value is read back from storage rather
            // than assumed from toState.
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            OrderState newOrderState = toOrderStateType.getState(jOrder);
            jUpdateStateLog.put("newValue", newOrderState.getDesc());
            jUpdateStateLog.put("newValueId", newOrderState.name());
            // The log entry is written only after the state change and the reload have both
            // succeeded.
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT107, jUpdateStateLog);
            return true;
        } catch (Exception e) {
            try {
                String msg = e.getMessage();
                String logInfo = "订单ID为" + tid + "导入失败。失败信息：" + msg;
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Fills the merchant, creator, buyer, seller and integral-rate blocks. createUser and
     * jBuyerUser must be non-null; both callers check this before calling.
     */
    private static void setOrderBaseInfo(JSONObject jOrder, String sellerMerId, JSONObject sellerMerchant, String createUserId, JSONObject createUser, String buyerUserId, JSONObject jBuyerUser) throws Exception {
        // Both merchant fields take the seller merchant id.
        jOrder.put("merchantId", sellerMerId);
        jOrder.put("sellerMerchantId", sellerMerId);
        String creatorRealName = UserUtil.getRealName(createUser);
        String creatorLoginId = createUser.optString("loginId");
        JSONObject jCreateUserInfo = new JSONObject();
        jCreateUserInfo.put("userId", createUserId);
        jCreateUserInfo.put("loginId", creatorLoginId);
        jCreateUserInfo.put("realName", creatorRealName);
        OrderUtil.setCreatorInfo(jOrder, jCreateUserInfo, createUserId);
        String buyerRealName = UserUtil.getRealName(jBuyerUser);
        String buyerLoginId = jBuyerUser.optString("loginId");
        JSONObject jBuyerInfo = new JSONObject();
        jBuyerInfo.put("userId", buyerUserId);
        jBuyerInfo.put("loginId", buyerLoginId);
        jBuyerInfo.put("realName", buyerRealName);
        OrderUtil.setBuyerInfo(jOrder, jBuyerInfo, createUserId);
        JSONObject jSellerInfo = new JSONObject();
        jSellerInfo.put("merId", sellerMerId);
        jSellerInfo.put("merName", sellerMerchant.opt("name_cn"));
        OrderUtil.setSellerInfo(jOrder, jSellerInfo, createUserId);
        // The RMB-to-integral rate current at import time is stored on the order.
        String sRate = OrderHelper.getRateOfRMB2INTEGRAL();
        OrderUtil.setRMB2INTEGRALRateInfo(jOrder, sRate);
    }

    /**
     * Builds the receiver and delivery block from JD userInfo. Throws when userInfo is absent or
     * the shop has no deliveryRuleId; both exceptions abort the current record through the
     * caller's catch.
     */
    private static void setDeliveryInfo(JSONObject jShop, JSONObject jOrder, JSONObject tempOrderInfo, String createUserId, long totalDeliveryPrice) throws Exception {
        JSONObject deliveryInfo = new JSONObject();
        JSONObject jUserInfo = tempOrderInfo.optJSONObject("userInfo");
        if (jUserInfo == null) {
            throw new Exception("获得收货人信息出错");
        }
        // The region is resolved from province and city only; the county goes into the address
        // text.
        String regionId = CommonOrderUtil.getRegionIdForJingdong(jUserInfo.optString("province"), jUserInfo.optString("city"));
        String regionPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(regionId, "col_region", "-");
        // Example: county "A" and full_address "B 1" give the address "A B 1".
        String address = jUserInfo.optString("county") + " " + jUserInfo.optString("full_address");
        deliveryInfo.put("userName", jUserInfo.optString("fullname"));
        deliveryInfo.put("regionId", regionId);
        deliveryInfo.put("regionPath", regionPath);
        deliveryInfo.put("mobile", jUserInfo.optString("mobile"));
        deliveryInfo.put("phone", jUserInfo.optString("telephone"));
        deliveryInfo.put("postalCode", "");
        deliveryInfo.put("address", address);
        jOrder.put("isDeliveryPoint", "0");
        deliveryInfo.put("totalDeliveryPrice", totalDeliveryPrice);
        // The delivery block is written to the order before the delivery-rule check below. A
        // missing rule id therefore throws after this block is already set on the in-memory order,
        // which the caller then discards.
        OrderUtil.setDeliveryInfo(jOrder, deliveryInfo, createUserId);
        JSONObject deliveryInfoExt = new JSONObject();
        // getDeliveryTime always returns an object, so the extended delivery block is always set.
        JSONObject jDeliveryInfoExt = getDeliveryTime(tempOrderInfo);
        if (jDeliveryInfoExt != null) {
            deliveryInfoExt.put("deliveryTime", jDeliveryInfoExt.optString("deliveryTime"));
            deliveryInfoExt.put("deliveryTimeKey", jDeliveryInfoExt.optString("deliveryTimeKey"));
            OrderUtil.setDeliveryInfoExt(jOrder, deliveryInfoExt, createUserId);
        }
        // deliveryRuleId comes from the target shop's configuration, not from the JD record.
        String deliveryRuleId = jShop.optString("deliveryRuleId");
        if (StringUtils.isBlank(deliveryRuleId)) {
            throw new Exception("所选目标店铺未设置默认配送规则ID");
        }
        // If no rule is found for a configured id, this is not an error; the rule fields are
        // simply not added.
        JSONObject jDeliveryRule = IsoneModulesEngine.deliveryService.getDeliveryRule(deliveryRuleId);
        if (jDeliveryRule != null) {
            deliveryInfo.put("deliveryRuleId", deliveryRuleId);
            deliveryInfo.put("deliveryWayId", jDeliveryRule.optString("deliveryWayId"));
            deliveryInfo.put("deliveryRuleName", jDeliveryRule.optString("name"));
            deliveryInfo.put("deliveryWayName", jDeliveryRule.optString("deliveryWayName"));
            deliveryInfo.put("deliveryRuleDescription", jDeliveryRule.optString("calculateDescription"));
            deliveryInfo.put("deliveryRule", jDeliveryRule);
        }
    }

    /**
     * Adds an invoice block only when invoice_info is non-blank and differs from the fixed
     * no-invoice text.
     */
    private static void setInvoiceInfo(JSONObject jOrder, JSONObject tempOrderInfo, String createUserId) throws Exception {
        String invoice_info = tempOrderInfo.optString("invoice_info");
        if (!StringUtils.isNotBlank(invoice_info) || invoice_info.equals("不需要开具发票")) {
            return;
        }
        String needInvoiceKey = "yes";
        String needInvoice = "需要";
        String invoiceType = "普通";
        String invoiceTypeKey = "com";
        String invoiceTitle = "";
        String invoiceContent = "";
        String invoiceDescription = "";
        // If the record has a nested object under the key "tempOrderInfo", a VAT invoice is built
        // from that object's taxpayer and bank fields, and the text of invoice_info is not parsed.
        JSONObject vatInvoiceInfo = tempOrderInfo.optJSONObject("tempOrderInfo");
        if (vatInvoiceInfo != null) {
            invoiceType = "增值税";
            invoiceTypeKey = "vat";
            invoiceTitle = "按发票内容开具增值税发票";
            invoiceContent = "纳税人识别号：" + vatInvoiceInfo.optString("taxpayer_ident");
            invoiceContent += "；注册地址：" + vatInvoiceInfo.optString("registered_address");
            invoiceContent += "；注册电话：" + vatInvoiceInfo.optString("registered_phone");
            invoiceContent += "； 开户银行：" + vatInvoiceInfo.optString("deposit_bank");
            invoiceContent += "； 银行账户：" + vatInvoiceInfo.optString("bank_account");
            invoiceDescription = "按发票内容开具增值税发票";
        } else {
            // Otherwise invoice_info is split on ASCII ';' into type, title and content, and the
            // value after ':' is taken from the title and content parts. Example:
            // "t;title:ACME;content:detail" gives title "ACME" and content "detail". The type part
            // is ignored, so the default type and key stay in place.
            String[] theS = invoice_info.split("[;]");
            if (theS.length == 3) {
                String theType = theS[0];
                String theTile = theS[1];
                String theContent = theS[2];
                // A part with no ':' or with more than one leaves that field empty.
                String[] theTitleS = theTile.split("[:]");
                if (theTitleS.length == 2) {
                    invoiceTitle = theTitleS[1];
                }
                String[] theContentS = theContent.split("[:]");
                if (theContentS.length == 2) {
                    invoiceContent = theContentS[1];
                }
                // In the three-part case, the raw text becomes the description.
                invoiceDescription = invoice_info;
            } else {
                // Any other shape copies the raw text into the title, content and description.
                invoiceTitle = invoice_info;
                invoiceContent = invoice_info;
                invoiceDescription = invoice_info;
            }
        }
        JSONObject invoiceInfo = new JSONObject();
        invoiceInfo.put("invoiceType", invoiceType);
        invoiceInfo.put("invoiceTypeKey", invoiceTypeKey);
        invoiceInfo.put("needInvoice", needInvoice);
        invoiceInfo.put("needInvoiceKey", needInvoiceKey);
        invoiceInfo.put("invoiceTitle", invoiceTitle);
        invoiceInfo.put("invoiceContent", invoiceContent);
        invoiceInfo.put("invoiceDescription", invoiceDescription);
        OrderUtil.setInvoiceInfo(jOrder, invoiceInfo, createUserId);
    }

    /**
     * Resolves each JD line item to a local product through the merchant's outer SKU code, and
     * collects quantity, price and JD sku id into pItemsMap. Returns false if any item cannot be
     * resolved.
     */
    private static boolean checkAndGetProductItems(List<Map<String, String>> pItemsMap, String jingdongOrderId, String sellerMerId, JSONObject tempOrderInfo, JSONObject jLog) throws Exception {
        boolean isExistProduct = true;
        JSONArray jProductArray = tempOrderInfo.optJSONArray("item_info_list");
        // A record whose item list has no entries passes with an empty pItemsMap, which later
        // yields zero product totals.
        for (int j = 0; j < jProductArray.length(); j++) {
            JSONObject jThirdProduct = jProductArray.optJSONObject(j);
            String outer_sku_id = jThirdProduct.optString("outer_sku_id").trim();
            String jingdongProductId = jThirdProduct.optString("ware_id").trim();
            // A blank code, or a code with no matching product, logs a reason and stops at the
            // first bad item; later items are not examined.
            if (StringUtils.isBlank(outer_sku_id)) {
                String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：商品ID为" + jingdongProductId + "的商品对应的商家外部编码为空;";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                isExistProduct = false;
                break;
            }
            // The code is looked up within the seller merchant only, so the same code under
            // another merchant does not match.
            String productId = IsoneModulesEngine.pskuService.getProductId(sellerMerId, outer_sku_id);
            if (StringUtils.isBlank(productId)) {
                String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：没有商品编码为" + outer_sku_id + "所对应的商品;";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                isExistProduct = false;
                break;
            }
            // Market price and unit price both take jd_price. Per-item differences therefore come
            // only from the coupons applied later.
            String amount = jThirdProduct.optString("item_total");
            String marketUnitPrice = jThirdProduct.optString("jd_price");
            String unitPrice = jThirdProduct.optString("jd_price");
            String skuId = jThirdProduct.optString("sku_id");
            Map<String, String> item = new HashMap<String, String>();
            // A blank JD sku_id sets the result to false without a log line and the loop
            // continues. The caller then skips the record with no reason recorded.
            if (StringUtils.isNotBlank(skuId)) {
                item.put("jingdongProductId", jingdongProductId);
                item.put("productId", productId);
                item.put("skuId", skuId);
                item.put("amount", amount);
                item.put("marketUnitPrice", marketUnitPrice);
                item.put("unitPrice", unitPrice);
                pItemsMap.add(item);
            } else {
                isExistProduct = false;
            }
        }
        return isExistProduct;
    }

    /**
     * For each collected item, this resolves the local SKU, applies per-item JD coupons to the
     * unit price, and fetches local price-policy values. It then builds the order item with its
     * price info, adds it to items and adds to the totals. After the loop, order-level coupons
     * reduce the real total and are spread over the items. Returns state "error" after logging
     * when a SKU or sale price is missing; otherwise returns state "ok" with the five totals.
     */
    private static JSONObject checkAndGenerateOrderItems(JSONObject tempOrderInfo, List<Map<String, String>> pItemsMap, JSONArray items, String jingdongOrderId, String sellerMerId, String buyerUserId, JSONObject jShop, JSONObject jLog) throws Exception {
        JSONObject result = new JSONObject();
        long totalProductPrice = 0L;
        long totalProductRealPrice = 0L;
        long totalProductSavedPrice = 0L;
        long totalProductSinglePreferPrice = 0L;
        long totalProductDelPreferPrice = 0L;
        // Defines two price factories in a fixed order: index 0 is MF, marked as the base price,
        // and index 1 is RPF. The prices list returned by the policy helper is read by the same
        // indexes, and index 1 is used as the sale price.
        String priceContext = "{factories:[{factory:MF,isBasePrice:true},{factory:RPF}]}";
        List<JSONObject> prices = null;
        JSONArray factories = null;
        Map cxt = null;
        long marketUnitPrice = 0L;
        long unitPrice = 0L;
        long totalPrice = 0L;
        long totalRealPrice = 0L;
        long savedPrice = 0L;
        long totalSavedPrice = 0L;
        long singlePreferPrice = 0L;
        long singleDelPreferPrice = 0L;
        long totalProductGivePrice = 0L;
        long oneProductGivePrice = 0L;
        long oneProductTotalGivePrice = 0L;
        long lAmount = 0L;
        String priceId = null;
        String priceVersionId = null;
        String entityTypeId = null;
        String entityId = null;
        String productName = null;
        String productTitle = null;
        JSONObject jContext = null;
        JSONObject priceListObj = null;
        JSONObject jOrderItemPriceInfo = null;
        JSONObject realPayPriceValue = null;
        JSONObject item = null;
        JSONObject jProduct = null;
        JSONObject attrs = null;
        String skuId = "";
        String factory = null;
        JSONObject configs = null;
        JSONObject dynaAttrs = null;
        // Working variables are declared outside the loop and reassigned for each item. skuId in
        // particular carries over between items, but it is reassigned on every path that
        // continues.
        for (Map<String, String> itemMap : pItemsMap) {
            String realSkuId = "";
            String properties = "";
            item = new JSONObject();
            String jingdongSkuId = itemMap.get("skuId");
            String productId = itemMap.get("productId");
            jProduct = IsoneModulesEngine.productService.getProduct(productId);
            productName = jProduct.optString("name");
            productTitle = jProduct.optString("title");
            // Asks JD for the SKU using the shop's credentials. A response code of "0" without
            // skuInfo throws; any other code leaves realSkuId and properties empty.
            JSONObject jingdongResponse = IsoneThirdInterfacesEngine.jdProductSkuService.getProductSku(jShop, jingdongSkuId, "");
            if (jingdongResponse.optString("code").equals("0")) {
                JSONObject jSkuInfo = jingdongResponse.optJSONObject("skuInfo");
                if (jSkuInfo == null) {
                    throw new Exception("出现异常");
                }
                realSkuId = jSkuInfo.optString("outer_id");
                properties = jSkuInfo.optString("attributes");
            }
            JSONObject realSkuId2ProductIdObject = null;
            // Without an outer SKU id, the local SKU is found by mapping the JD attribute string,
            // through the category relevance, to local attribute values and matching those against
            // the product's SKUs.
            if (StringUtils.isBlank(realSkuId)) {
                String cid = CommonProductUtil.getRelevanceColumnId(platformFlag, jProduct.optString("columnId"));
                JSONObject attrValues = CommonProductUtil.getLocalAttributesForIds(properties, platformFlag, cid);
                List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                realSkuId2ProductIdObject = SkuUtil.getSku(skus, attrValues);
                if (realSkuId2ProductIdObject == null) {
                    String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：商品Id为" + productId + "没有相应的物料对象";
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                    result.put("state", "error");
                    return result;
                }
                skuId = realSkuId2ProductIdObject.optString("id");
            } else {
                // With an outer SKU id, the merchant's mapping for that id gives the local skuId
                // directly.
                realSkuId2ProductIdObject = IsoneModulesEngine.pskuService.getRealSkuId2ProductIdObject(sellerMerId, realSkuId);
                if (realSkuId2ProductIdObject == null) {
                    String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：商品Id为" + productId + "没有相应的物料对象";
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                    result.put("state", "error");
                    return result;
                }
                skuId = realSkuId2ProductIdObject.optString("skuId");
            }
            List<String> couponTypes = new ArrayList<String>();
            couponTypes.add("20-套装优惠");
            couponTypes.add("28-闪团优惠");
            couponTypes.add("29-团购优惠");
            couponTypes.add("30-单品促销优惠");
            // Only coupons whose sku_id equals this item's JD sku id, and whose type is in this
            // per-item list, are summed.
            BigDecimal totalCouponPrice = getCouponPrice(tempOrderInfo, jingdongSkuId, jingdongOrderId, couponTypes);
            String amount = String.valueOf(itemMap.get("amount"));
            // item_total must be an integer string. A non-numeric or empty value throws and fails
            // the whole record in the caller's catch.
            int intAmount = Integer.parseInt(amount);
            marketUnitPrice = PriceUtil.multiply100(itemMap.get("marketUnitPrice"));
            totalPrice = marketUnitPrice * intAmount;
            unitPrice = PriceUtil.multiply100(itemMap.get("unitPrice"));
            // The coupon is split evenly per unit at two decimals (half-even, mode 6), scaled, and
            // subtracted from the unit price. Example: a 10.00 coupon on 3 units gives 3.33 per
            // unit. If that scales to 333, a list unit of 5000 becomes 4667, the real total 14001
            // against a list total of 15000, and the preferential amount 999.
            if (totalCouponPrice.compareTo(new BigDecimal(0)) > 0) {
                unitPrice -= PriceUtil.multiply100(totalCouponPrice.divide(new BigDecimal(intAmount), 2, 6)).longValue();
            }
            // singlePreferPrice and savedPrice both come only from the coupon. Without a coupon
            // both are zero, because the two prices are the same jd_price.
            totalRealPrice = unitPrice * intAmount;
            singlePreferPrice = totalPrice - totalRealPrice;
            savedPrice = marketUnitPrice - unitPrice;
            totalSavedPrice = savedPrice * intAmount;
            // The SKU is looked up again by the local skuId chosen above. If it is not found, the
            // record is rejected in the else branch.
            JSONObject jProductSku = IsoneModulesEngine.pskuService.getProductSku(productId);
            JSONObject jSku = IsoneModulesEngine.pskuService.getSku(jProductSku, skuId);
            if (jSku != null) {
                attrs = jSku.optJSONObject("attrs");
                // The chosen SKU's attrs are added to the price context. Its object map is what
                // the policy helper reads, and the factories list is read back from it.
                jContext = new JSONObject(priceContext);
                jContext.put("attrs", attrs);
                cxt = jContext.getObjectMap();
                prices = PricePolicyHelper.getPriceValueList(productId, buyerUserId, sellerMerId, Integer.parseInt(amount), cxt, "normalPricePolicy");
                factories = (JSONArray) cxt.get("factories");
                priceListObj = new JSONObject();
                // Builds a map from factory name to price value for the item's curPrices, skipping
                // slots that are null.
                for (int x = 0; x < factories.length(); ++x) {
                    configs = factories.optJSONObject(x);
                    if (configs != null) {
                        JSONObject priceValueTemp = prices.get(x);
                        if (priceValueTemp != null) {
                            factory = configs.optString("factory");
                            priceListObj.put(factory, priceValueTemp);
                        }
                    }
                }
                // A null sale-price slot rejects the record. Only the price id, version, money
                // type and entity fields are taken from this value; the amounts stored on the item
                // are the JD-derived prices computed above.
                realPayPriceValue = prices.get(1);
                if (realPayPriceValue == null) {
                    String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：商品Id为" + productId + "没有设置售价";
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                    result.put("state", "error");
                    return result;
                }
                priceId = realPayPriceValue.optString("priceId");
                priceVersionId = realPayPriceValue.optString("priceVersionId");
                String moneyTypeId = realPayPriceValue.optString("moneyTypeId");
                String moneyTypeName = realPayPriceValue.optString("moneyTypeName");
                entityTypeId = realPayPriceValue.optString("entityTypeId");
                entityId = realPayPriceValue.optString("entityId");
                jSku.put("jProduct", jProduct);
                item.put("merchantId", jProduct.optString("merchantId"));
                item.put("cartType", CartType.common.name());
                item.put("productVersionId", jProduct.optString("_v"));
                item.put("attrsValue", SkuUtil.getAttrsValueBySku(jSku));
                item.put("amount", amount);
                item.put("productId", productId);
                item.put("skuId", skuId);
                item.put("realSkuId", realSkuId);
                item.put("attrs", attrs);
                item.put("name", productName);
                item.put("title", productTitle);
                item.put("moneyTypeId", moneyTypeId);
                item.put("moneyTypeName", moneyTypeName);
                OrderItemUtil.setItemBrand(item, jProduct.optString("brandColumnId"));
                OrderItemUtil.setItemCategory(item, jProduct.optString("columnId"));
                item.put("isPresent", "0");
                item.put("parentItemId", "");
                item.put("isProductPresent", 0);
                item.put("isCategoryPresent", 0);
                item.put("isOrderPresent", 0);
                dynaAttrs = jProduct.optJSONObject("DynaAttrs");
                if (dynaAttrs != null) {
                    JSONObject jSellUnit = dynaAttrs.optJSONObject("attr_1501");
                    if (jSellUnit != null) {
                        item.put("sellUnit", jSellUnit.optString("value"));
                    }
                }
                String combType = jProduct.optString("combiType");
                // Combination products (combiType "1") are marked as virtual combine items. Other
                // products are common items, with the SKU's minimum purchase count as their object
                // amount.
                if (StringUtils.isNotBlank(combType) && combType.equals("1")) {
                    OrderItemUtil.setItemObjectType(item, OrderItemObjectType.combine);
                    OrderItemUtil.setItemVirtualFlag(item, Boolean.TRUE);
                } else {
                    OrderItemUtil.setItemObjectType(item, OrderItemObjectType.common);
                    OrderItemUtil.setItemObjectAmount(item, IsoneModulesEngine.pskuService.getOnceMustBuyCount(productId, item.optString("skuId")));
                }
                // The price fields below are written into the price-info object returned for the
                // item.
                jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(item);
                jOrderItemPriceInfo.put("priceId", priceId);
                jOrderItemPriceInfo.put("priceVersionId", priceVersionId);
                jOrderItemPriceInfo.put("entityTypeId", entityTypeId);
                jOrderItemPriceInfo.put("entityId", entityId);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.originalUnitPrice, marketUnitPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice, unitPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice, totalRealPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.savedPrice, savedPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalSavedPrice, totalSavedPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.marketPrice, marketUnitPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductPreferPrice, singlePreferPrice);
                item.put("curPrices", priceListObj);
                // In the example above, one item adds 15000 list, 14001 real, 999 saved, 999
                // preferential and 0 delivery preferential to the totals.
                totalProductPrice += totalPrice;
                totalProductRealPrice += totalRealPrice;
                totalProductSavedPrice += totalSavedPrice;
                totalProductSinglePreferPrice += singlePreferPrice;
                totalProductDelPreferPrice += singleDelPreferPrice;
                items.put(item);
            } else {
                String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：商品" + realSkuId + "没有找到sku";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                result.put("state", "error");
                return result;
            }
        }
        // Order-level coupon types are summed across all SKUs, because an empty sku id is passed.
        List<String> couponTypes = new ArrayList<String>();
        couponTypes.add("35-满返满送(返现)");
        couponTypes.add("100-店铺优惠");
        BigDecimal couponPrice = getCouponPrice(tempOrderInfo, "", jingdongOrderId, couponTypes);
        // Example: totals of 15000 and 14001 with an order coupon scaled to 500 give a real total
        // of 13501, a saved amount of 1499 and a preferential amount of 1499.
        if (couponPrice.compareTo(new BigDecimal(0)) > 0) {
            long totalCouPonPrice = PriceUtil.multiply100(couponPrice).longValue();
            totalProductRealPrice -= totalCouPonPrice;
            totalProductSavedPrice = totalProductPrice - totalProductRealPrice;
            totalProductSinglePreferPrice += totalCouPonPrice;
            // Spreads the new real total over the items using PriceUtil.getItemsAveragePrice, and
            // rewrites each item's unit and total price.
            List<JSONObject> orderItems = Util.toJSONObjectList(items);
            calcAndSetItemsUnitPrice(orderItems, totalProductRealPrice);
        }
        result.put("state", "ok");
        result.put("totalProductPrice", totalProductPrice);
        result.put("totalProductRealPrice", totalProductRealPrice);
        result.put("totalProductSavedPrice", totalProductSavedPrice);
        result.put("totalProductSinglePreferPrice", totalProductSinglePreferPrice);
        result.put("totalProductDelPreferPrice", totalProductDelPreferPrice);
        return result;
    }

    /**
     * Sums coupon types 20, 35 and 100 over the whole order and scales the result. longValue drops
     * the fraction before scaling, so 12.50 is treated as 12.
     */
    private static long calcOrderPerPrice(JSONObject tempOrderInfo, String jingdongOrderId) throws Exception {
        List<String> couponTypes = new ArrayList<String>();
        couponTypes.add("20-套装优惠");
        couponTypes.add("35-满返满送(返现)");
        couponTypes.add("100-店铺优惠");
        BigDecimal totalCouponPrice = getCouponPrice(tempOrderInfo, "", jingdongOrderId, couponTypes);
        return PriceUtil.multiply100(totalCouponPrice.longValue());
    }

    /**
     * Sends each item's market price, unit price and quantity, together with the target sum, to
     * PriceUtil.getItemsAveragePrice. It then writes the per-item totals and unit prices back by
     * index, so the returned array must follow the order of jItems.
     */
    private static void calcAndSetItemsUnitPrice(List<JSONObject> jItems, long realTotalPrice) throws Exception {
        JSONObject jItemInfo = new JSONObject();
        JSONArray items = new JSONArray();
        // The price info of each item is read back when building the small item sent for
        // averaging.
        for (JSONObject jOrderItem : jItems) {
            JSONObject jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jOrderItem);
            JSONObject jSmallItem = new JSONObject();
            jSmallItem.put("marketPrice", jOrderItemPriceInfo.optString("marketPrice"));
            jSmallItem.put("unitPrice", jOrderItemPriceInfo.optString("unitPrice"));
            jSmallItem.put("amount", jOrderItem.optString("amount"));
            items.put(jSmallItem);
        }
        jItemInfo.put("sum", realTotalPrice);
        jItemInfo.put("items", items);
        items = PriceUtil.getItemsAveragePrice(jItemInfo);
        for (int i = 0; i < jItems.size(); ++i) {
            JSONObject jOrderItem = jItems.get(i);
            JSONObject jSmallItem = items.optJSONObject(i);
            JSONObject jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jOrderItem);
            // Unit price is the allocated total divided by quantity at four decimals (half-even),
            // then truncated to a long. Example: 13501 over 3 gives 4500.3333, stored as 4500,
            // while the item total stays 13501. A zero quantity makes the division throw.
            long unitPrice = new BigDecimal(jSmallItem.optLong("avgTotalPrice")).divide(new BigDecimal(jSmallItem.optLong("amount")), 4, 6).longValue();
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice, unitPrice);
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice, jSmallItem.optLong("avgTotalPrice"));
        }
    }

    /**
     * Maps the JD pay type to a pay interface and checks that JD's stated payments and coupons
     * cover the expected amount. It then builds pay records: one for order_payment, one for
     * balance_used, and one for each payment-type coupon. Returns state "ok" with the paid and
     * remaining amounts as strings, or state "error" after logging.
     */
    private static JSONObject checkAndSetPayInfo(JSONObject tempOrderInfo, JSONObject jOrder, String jingdongOrderId, String userId, String merchantId, List<JSONObject> payments, JSONObject jLog, ExecuteReport executeReport) throws Exception {
        JSONObject result = new JSONObject();
        result.put("state", "error");
        String orderPayType = tempOrderInfo.optString("pay_type");
        String payType;
        String matchPayInterfaceId = "";
        // Four pay types are supported, each mapped to its own interface id, and all use payType
        // "300". Any other value is rejected.
        if (orderPayType.equals("4-在线支付")) {
            payType = "300";
            matchPayInterfaceId = "payi_210";
        } else if (orderPayType.equals("5-公司转帐")) {
            payType = "300";
            matchPayInterfaceId = "payi_216";
        } else if (orderPayType.equals("6-银行转帐")) {
            payType = "300";
            matchPayInterfaceId = "payi_217";
        } else if (orderPayType.equals("2-邮局汇款")) {
            payType = "300";
            matchPayInterfaceId = "payi_218";
        } else {
            // The rejection returns before payType is set on the order.
            String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：暂不支持的支付方式";
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
            return result;
        }
        jOrder.put("payType", payType);
        JSONArray jPayRecs = new JSONArray();
        String currentTime = String.valueOf(System.currentTimeMillis());
        long payment_confirm_time = 0L;
        // A start time that cannot be parsed becomes 0 through getLongTime.
        long jingdongOrderCreateTime = getLongTime(tempOrderInfo.optString("order_start_time"));
        long jingdongTotalProductPrice = PriceUtil.multiply100(tempOrderInfo.optDouble("order_total_price"));
        long jingdongTotalDeliveryPrice = PriceUtil.multiply100(tempOrderInfo.optDouble("freight_price"));
        long jingdongTotalOrderRealPrice = PriceUtil.multiply100(tempOrderInfo.optDouble("order_payment"));
        long jingdongOrderPerPrice = PriceUtil.multiply100(tempOrderInfo.optDouble("seller_discount"));
        long jingdongBalanceUsed = PriceUtil.multiply100(tempOrderInfo.optDouble("balance_used"));
        long hasPayMoneyAmount = 0L;
        // The expected amount is product total plus freight minus seller discount. Example: 10000
        // + 800 - 1500 = 9300.
        long totalOrderNeedPayPrice = jingdongTotalProductPrice + jingdongTotalDeliveryPrice - jingdongOrderPerPrice;
        List<String> couponTypes = new ArrayList<String>();
        couponTypes.add("34-手机红包优惠");
        couponTypes.add("35-满返满送(返现)");
        couponTypes.add("39-京豆优惠");
        couponTypes.add("41-京东券优惠");
        couponTypes.add("52-礼品卡优惠");
        BigDecimal totalCouponPayPrice = getCouponPrice(tempOrderInfo, "", jingdongOrderId, couponTypes);
        // Whatever order_payment, balance_used and coupons of types 34, 35, 39, 41 and 52 do not
        // cover counts as an unknown discount. Example: 9300 - 7000 paid - 1000 balance - 1300
        // coupons = 0 passes, while 1000 in coupons would leave 300 and reject. A negative
        // leftover passes here and is checked later by the caller.
        long otherCouponPrice = totalOrderNeedPayPrice - jingdongTotalOrderRealPrice - jingdongBalanceUsed - PriceUtil.multiply100(totalCouponPayPrice).longValue();
        if (otherCouponPrice > 0L) {
            String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：该订单存在未知优惠价格";
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
            return result;
        }
        // The online payment record is created only when JD reports a positive order_payment.
        if (jingdongTotalOrderRealPrice > 0L) {
            JSONObject jPayment = getPaymentByPayInterfaceId(matchPayInterfaceId, payments);
            if (jPayment == null) {
                String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：商家没有配置京东在线支付方式";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                return result;
            }
            String payInterfaceId = jPayment.optString("payInterfaceId");
            payment_confirm_time = getLongTime(tempOrderInfo.optString("payment_confirm_time"));
            // A confirm time that is unparseable (0) or equal to the parsed placeholder date
            // leaves this record unpaid, with state "0".
            long nullTime = getLongTime("0001-01-01 00:00:00");
            String payState = "0";
            if (payment_confirm_time > 0L && payment_confirm_time != nullTime) {
                payState = "1";
            }
            JSONObject jPayRec = new JSONObject();
            jPayRec.put("paymentId", jPayment.optString("id"));
            jPayRec.put("paymentName", jPayment.optString("paymentName"));
            jPayRec.put("payInterfaceId", payInterfaceId);
            jPayRec.put("state", payState);
            jPayRec.put("stateName", OrderHelper.getPayRecStateName(payState));
            jPayRec.put("lastModifyTime", currentTime);
            jPayRec.put("lastModifyUserId", userId);
            OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount, jingdongTotalOrderRealPrice);
            OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount, jingdongTotalOrderRealPrice);
            OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount, jingdongTotalOrderRealPrice);
            jPayRecs.put(jPayRec);
            // After each record, the remaining amount and the paid amount move by the same value.
            totalOrderNeedPayPrice -= jingdongTotalOrderRealPrice;
            hasPayMoneyAmount += jingdongTotalOrderRealPrice;
        }
        // Coupon pay records use this time. Only a zero value is replaced by the JD start time;
        // the placeholder date is kept as it is.
        if (payment_confirm_time == 0L) {
            payment_confirm_time = jingdongOrderCreateTime;
        }
        // The balance payment is always recorded as paid.
        if (jingdongBalanceUsed > 0L) {
            JSONObject jPayment = getPaymentByPayInterfaceId("payi_215", payments);
            if (jPayment == null) {
                String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：商家没有配置京东余额支付方式";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                return result;
            }
            String payInterfaceId = jPayment.optString("payInterfaceId");
            String payState = "1";
            JSONObject jPayRec = new JSONObject();
            jPayRec.put("paymentId", jPayment.optString("id"));
            jPayRec.put("paymentName", jPayment.optString("paymentName"));
            jPayRec.put("payInterfaceId", payInterfaceId);
            jPayRec.put("state", payState);
            jPayRec.put("stateName", OrderHelper.getPayRecStateName(payState));
            jPayRec.put("lastModifyTime", currentTime);
            jPayRec.put("lastModifyUserId", userId);
            OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount, jingdongBalanceUsed);
            OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount, jingdongBalanceUsed);
            OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount, jingdongBalanceUsed);
            jPayRecs.put(jPayRec);
            totalOrderNeedPayPrice -= jingdongBalanceUsed;
            hasPayMoneyAmount += jingdongBalanceUsed;
        }
        // Running totals are carried in this object through calcAndSetPayRec and generatePayRec.
        JSONObject jTempPrice = new JSONObject();
        jTempPrice.put("totalOrderNeedPayPrice", totalOrderNeedPayPrice);
        jTempPrice.put("hasPayMoneyAmount", hasPayMoneyAmount);
        jTempPrice.put("state", "ok");
        // Type 35 coupons were counted in the check above but produce no pay record, so their
        // amount remains in totalOrderNeedPayPrice.
        JSONObject doResult = calcAndSetPayRec(userId, payments, jPayRecs, tempOrderInfo, jingdongOrderId, payment_confirm_time, jTempPrice);
        if (!doResult.optString("state").equals("ok")) {
            return result;
        }
        totalOrderNeedPayPrice = doResult.optLong("totalOrderNeedPayPrice");
        hasPayMoneyAmount = doResult.optLong("hasPayMoneyAmount");
        // Pay records are written to the order only after all of them are built, and
        // redoOrderPayType is then applied to the order with these records in place.
        OrderUtil.setPayRecArrayInfo(jOrder, jPayRecs);
        OrderHelper.redoOrderPayType(jOrder);
        result.put("state", "ok");
        // Both amounts are returned as strings; callers read them back with optLong.
        result.put("totalOrderPayPrice", String.valueOf(hasPayMoneyAmount));
        result.put("totalOrderNeedPayPrice", String.valueOf(totalOrderNeedPayPrice));
        return result;
    }

    /**
     * Returns the full merchant payment record for the first configured payment with the given
     * interface id, or null if none matches. Any exception during the search or load is replaced
     * by one that names the interface id.
     */
    private static JSONObject getPaymentByPayInterfaceId(String payInterfaceId, List<JSONObject> payments) throws Exception {
        try {
            // Only the id is taken from the list entry; the full record is loaded again through
            // the payment service.
            for (JSONObject payment : payments) {
                if (payment.optString("payInterfaceId").equals(payInterfaceId)) {
                    return IsoneModulesEngine.merchantPaymentService.getMerchantPayment(payment.optString("id"));
                }
            }
        } catch (Exception e) {
            throw new Exception("匹配商家支付方式失败，payInterfaceId=" + payInterfaceId);
        }
        return null;
    }

    /**
     * Reads the JD status and leaves jOrder unchanged, so the callers' logistics steps add nothing
     * to the order.
     */
    private static void setLogisticsInfoForJingdongOrder(JSONObject jShop, JSONObject tempOrderInfo, JSONObject jOrder, String jingdongOrderId, String userId) throws Exception {
        tempOrderInfo.optString("status");
    }

    /**
     * Sets the process, pay and approval states from the JD status. Approval is a100 in all five
     * mapped cases, and any other status changes nothing.
     */
    private static void setCurOrderStateForJingdongOrder(JSONObject tempOrderInfo, JSONObject jOrder, String userId) throws Exception {
        String status = tempOrderInfo.optString("status");
        // RECEIPTS_CONFIRM and TRADE_CANCELED use pay state p200; the other three statuses use
        // p201.
        if (status.equals("RECEIPTS_CONFIRM")) {
            OrderUtil.updateStateValue(jOrder, OrderStateType.processState, OrderState.p100, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.payState, OrderState.p200, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.approvalState, OrderState.a100, userId);
        } else if (status.equals("WAIT_SELLER_DELIVERY")) {
            OrderUtil.updateStateValue(jOrder, OrderStateType.processState, OrderState.p101, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.payState, OrderState.p201, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.approvalState, OrderState.a100, userId);
        } else if (status.equals("WAIT_GOODS_RECEIVE_CONFIRM")) {
            OrderUtil.updateStateValue(jOrder, OrderStateType.processState, OrderState.p102, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.payState, OrderState.p201, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.approvalState, OrderState.a100, userId);
        } else if (status.equals("FINISHED_L")) {
            // FINISHED_L maps to the same process state p112 that the update branches move
            // finished orders to.
            OrderUtil.updateStateValue(jOrder, OrderStateType.processState, OrderState.p112, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.payState, OrderState.p201, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.approvalState, OrderState.a100, userId);
        } else if (status.equals("TRADE_CANCELED")) {
            OrderUtil.updateStateValue(jOrder, OrderStateType.processState, OrderState.p111, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.payState, OrderState.p200, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.approvalState, OrderState.a100, userId);
        }
    }

    // Already imported orders are always treated as unchanged.
    private static String isCanUpdate(JSONObject jingdongOrder, JSONObject localOrder, boolean workWithERP) {
        return "0";
    }

    /**
     * For the two shipped statuses, sets jingdongSendGoodsState to "Y" in the order's platform
     * info, creating that block if it is absent. The import log wording describes this flag as
     * keeping the shipping status from being pushed to JD again.
     */
    private static void setJingdongSendGoodsStateY(JSONObject jOrder, JSONObject jingdongOrder) throws Exception {
        String status = jingdongOrder.optString("status");
        if (status.equals("WAIT_GOODS_RECEIVE_CONFIRM") || status.equals("FINISHED_L")) {
            JSONObject jFromPlatformInfo = OrderUtil.getFromPlatformInfo(jOrder);
            if (jFromPlatformInfo == null) {
                jFromPlatformInfo = new JSONObject();
            }
            jFromPlatformInfo.put("jingdongSendGoodsState", "Y");
            OrderUtil.setFromPlatformInfo(jOrder, jFromPlatformInfo);
        }
    }

    /**
     * Returns 0 when parsing fails; callers treat 0 as "no time".
     */
    private static long getLongTime(String formatTime) {
        try {
            return DateUtil.getLongDate(formatTime).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }

    /**
     * Maps delivery_type "1", "2" and "3" to the keys m2f, s2s and everyday with fixed
     * descriptions. Any other value, including an empty one, gives the key "other" with the raw
     * value as its description. The result is never null.
     */
    public static JSONObject getDeliveryTime(JSONObject jTempOrderInfo) throws Exception {
        JSONObject jResult = new JSONObject();
        String type = jTempOrderInfo.optString("delivery_type");
        if (type.equals("1")) {
            jResult.put("deliveryTimeKey", "m2f");
            jResult.put("deliveryTime", "只工作日送货(双休日、假日不用送)");
        } else if (type.equals("2")) {
            jResult.put("deliveryTimeKey", "s2s");
            jResult.put("deliveryTime", "只双休日、假日送货(工作日不用送)");
        } else if (type.equals("3")) {
            jResult.put("deliveryTimeKey", "everyday");
            jResult.put("deliveryTime", "工作日、双休日与假日均可送货");
        } else {
            jResult.put("deliveryTimeKey", "other");
            jResult.put("deliveryTime", type);
        }
        return jResult;
    }

    /**
     * Sums coupon_price over entries of coupon_detail_list that belong to jingdongOrderId, have a
     * non-blank price, and have a type in couponTypes. A non-blank jingdongSkuId also limits the
     * entries to that sku_id; a blank one includes all SKUs. Returns zero when the list is absent.
     */
    public static BigDecimal getCouponPrice(JSONObject jTempOrderInfo, String jingdongSkuId, String jingdongOrderId, List<String> couponTypes) throws Exception {
        BigDecimal result = new BigDecimal(0);
        JSONArray jCouponInfoLis = jTempOrderInfo.optJSONArray("coupon_detail_list");
        if (jCouponInfoLis != null) {
            for (int i = 0; i < jCouponInfoLis.length(); i++) {
                JSONObject jCoupon = jCouponInfoLis.optJSONObject(i);
                if (jCoupon != null) {
                    String order_id = jCoupon.optString("order_id");
                    String sku_id = jCoupon.optString("sku_id");
                    String coupon_price = jCoupon.optString("coupon_price");
                    String coupon_type = jCoupon.optString("coupon_type");
                    if (!StringUtils.isBlank(coupon_price) && order_id.equals(jingdongOrderId)) {
                        // Type matching is exact string equality against the full type text,
                        // number prefix included.
                        if (!StringUtils.isNotBlank(jingdongSkuId) || jingdongSkuId.equals(sku_id)) {
                            if (couponTypes.contains(coupon_type)) {
                                // coupon_price is parsed as a BigDecimal; a non-numeric value
                                // throws NumberFormatException and fails the whole record.
                                result = result.add(new BigDecimal(coupon_price));
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Walks the same coupon list and adds one paid record for each coupon of this order whose type
     * is 34, 39, 41 or 52, each with its own interface id. Other coupon types add nothing. Returns
     * the running totals updated by generatePayRec.
     */
    private static JSONObject calcAndSetPayRec(String userId, List<JSONObject> payments, JSONArray jPayRecs, JSONObject jTempOrderInfo, String jingdongOrderId, long payment_confirm_time, JSONObject jTempPrice) throws Exception {
        JSONArray jCouponInfoLis = jTempOrderInfo.optJSONArray("coupon_detail_list");
        if (jCouponInfoLis != null) {
            for (int i = 0; i < jCouponInfoLis.length(); i++) {
                JSONObject jCoupon = jCouponInfoLis.optJSONObject(i);
                // No sku filter is applied here, so every matching coupon of the order produces a
                // record regardless of its sku_id.
                if (jCoupon != null && !StringUtils.isBlank(jCoupon.optString("coupon_price")) && jCoupon.optString("order_id").equals(jingdongOrderId)) {
                    // Each coupon's price is scaled one by one, so the records can differ by
                    // rounding from the scaled sum checked in checkAndSetPayInfo.
                    long longCouponPrice = PriceUtil.multiply100(jCoupon.optString("coupon_price"));
                    String coupon_type = jCoupon.optString("coupon_type");
                    if (coupon_type.equals("34-手机红包优惠")) {
                        jTempPrice = generatePayRec(userId, payments, jPayRecs, "payi_211", "34-手机红包优惠", longCouponPrice, jingdongOrderId, payment_confirm_time, jTempPrice);
                    } else if (coupon_type.equals("39-京豆优惠")) {
                        jTempPrice = generatePayRec(userId, payments, jPayRecs, "payi_212", "39-京豆优惠", longCouponPrice, jingdongOrderId, payment_confirm_time, jTempPrice);
                    } else if (coupon_type.equals("41-京东券优惠")) {
                        jTempPrice = generatePayRec(userId, payments, jPayRecs, "payi_213", "41-京东券优惠", longCouponPrice, jingdongOrderId, payment_confirm_time, jTempPrice);
                    } else if (coupon_type.equals("52-礼品卡优惠")) {
                        jTempPrice = generatePayRec(userId, payments, jPayRecs, "payi_214", "52-礼品卡优惠", longCouponPrice, jingdongOrderId, payment_confirm_time, jTempPrice);
                    }
                }
            }
        }
        return jTempPrice;
    }

    /**
     * Appends one paid coupon record, subtracting its amount from the remaining total and adding
     * it to the paid total. Throws when the merchant has no payment with that interface id, which
     * fails the record through the caller's catch.
     */
    private static JSONObject generatePayRec(String userId, List<JSONObject> payments, JSONArray jPayRecs, String payInterfaceId, String payInterfaceName, long payMoneyAmount, String jingdongOrderId, long payment_confirm_time, JSONObject jTempPrice) throws Exception {
        JSONObject jPayment = getPaymentByPayInterfaceId(payInterfaceId, payments);
        if (jPayment == null) {
            String logInfo = "订单ID为" + jingdongOrderId + "导入失败，失败原因：商家没有配置【" + payInterfaceName + "】的支付方式";
            throw new Exception(logInfo);
        }
        String payState = "1";
        JSONObject jPayRec = new JSONObject();
        jPayRec.put("paymentId", jPayment.optString("id"));
        jPayRec.put("paymentName", jPayment.optString("paymentName"));
        jPayRec.put("payInterfaceId", payInterfaceId);
        jPayRec.put("state", payState);
        jPayRec.put("stateName", OrderHelper.getPayRecStateName(payState));
        // Unlike the records built in checkAndSetPayInfo, this record uses the payment confirm
        // time as a long rather than the current time as a string.
        jPayRec.put("lastModifyTime", payment_confirm_time);
        jPayRec.put("lastModifyUserId", userId);
        OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount, payMoneyAmount);
        OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
        // Coupon records carry zero still to pay, while the order_payment and balance records
        // carry their full amount in this field.
        OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
        jPayRecs.put(jPayRec);
        // The totals are read back from the shared object and written again, so the next coupon
        // continues from the updated values.
        long totalOrderNeedPayPrice = jTempPrice.optLong("totalOrderNeedPayPrice");
        long hasPayMoneyAmount = jTempPrice.optLong("hasPayMoneyAmount");
        totalOrderNeedPayPrice -= payMoneyAmount;
        hasPayMoneyAmount += payMoneyAmount;
        jTempPrice.put("totalOrderNeedPayPrice", totalOrderNeedPayPrice);
        jTempPrice.put("hasPayMoneyAmount", hasPayMoneyAmount);
        jTempPrice.put("state", "ok");
        return jTempPrice;
    }
}
