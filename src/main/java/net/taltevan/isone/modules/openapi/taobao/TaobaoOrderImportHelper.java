/*
 * Imports Taobao trades, already fetched as a JSON array, into local orders for one selling
 * merchant, either creating a new order or reconciling the local order linked to the trade id
 * earlier. doImportAllTaobaoOrder loads the creator, seller, merchant payments and default money
 * type once, then for each linked trade asks isCanUpdate which update path applies. New orders and
 * full refreshes share one chain: buyer lookup, checkAndGetProductItems,
 * checkAndGenerateOrderItems, delivery and logistics data, a check that the computed total equals
 * Taobao's payment, checkAndSetPayInfo and setCurOrderStateForTaobaoOrder, then a save. Results go
 * to the shared execution log and the ExecuteReport, and the add and update helpers catch their
 * own exceptions so the loop can go on.
 */
package net.taltevan.isone.modules.openapi.taobao;

import com.taobao.api.domain.Shipping;
import com.taobao.api.domain.Sku;
import com.taobao.api.domain.TradeAmount;
import com.taobao.api.response.ItemSkuGetResponse;
import com.taobao.api.response.TradeAmountGetResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.delivery.PlatformDelMerchantUtil;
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
import net.taltevan.isone.modules.order.OrderUpdateHelper;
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

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, and the only shared field is platformFlag.
 */
public class TaobaoOrderImportHelper {

    /**
     * Platform key passed to checkBuyerNick, getRelevanceOrderId and the category and attribute
     * mappings; it is static but not final, so reassigning it would change every later call.
     */
    static String platformFlag = OpenAPIUtils.PLATFORM_TAOBAO;
    /**
     * 导入所有tid的淘宝订单到x1c
     *
     * @param orderLists    taobaoOrdersService查询的订单集合
     * @param sellerMerId   销售商家Id
     * @param createUserId  下单人id
     * @param jShop         店铺信息（店铺编码与淘宝接口配置）
     * @param executeReport 记录执行情况
     * @throws Exception
     */
    public static void doImportAllTaobaoOrder(JSONArray orderLists, String sellerMerId, String createUserId,
                                              JSONObject jShop, JSONObject jLog, ExecuteReport executeReport,
                                              HttpServletRequest request) throws Exception {

        // The creator and the seller are checked once, before the loop; if either is missing the
        // whole batch stops with a log entry and nothing is counted in executeReport.
        JSONObject createUser = IsoneModulesEngine.memberService.getUser(createUserId);
        if (createUser == null) {
            String logInfo = "下单人不存在（可能会员已被删除），导入被终止。";
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
            return;
        }
        //查询销售商家，为了设置订单的销售商家信息
        JSONObject sellerMerchant = IsoneModulesEngine.merchantService.getMerchant(sellerMerId);
        if (sellerMerchant == null) {
            String logInfo = "销售商家不存在，导入被终止。";
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
            return;
        }
        //查询商家支付方式
        List<JSONObject> payments = IsoneModulesEngine.merchantPaymentService.getMerchantPayments(sellerMerId);
        //订单的默认价格体系
        JSONObject moneyTypes = PriceUtil.getDefaultMoneyType("head_merchant");

        // When true, isCanUpdate cannot return 2 or 3, so trades whose local order is paid (p201)
        // but still at p101 are not moved forward by this import.
        boolean workWithERP = OrderHelper.checkWorkWithERP(sellerMerId);
        for (int i = 0; i < orderLists.length(); i++) {
            JSONObject tempOrderInfo = orderLists.optJSONObject(i);
            String tid = tempOrderInfo.optString("tid");
            //判断是否已经导入过
            String orderId = OpenAPIUtils.getRelevanceOrderId(tid, platformFlag);
            if (StringUtils.isBlank(orderId)) {//表示没导入
                //开始导入数据
                addTaobaoOrder(tempOrderInfo, createUserId, createUser, sellerMerId, sellerMerchant, payments, moneyTypes, jShop, jLog, executeReport);
            } else {
                JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                // The relation exists but the order record is gone; the trade is counted as a skip
                // and is not imported again.
                if (jOrder == null) {
                    String logInfo = "订单id为" + tid + "导入失败，失败原因：" + "已导入过，但订单已经不存在，无法做修改操作";
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                    executeReport.incTotalSkip(1);
                    continue;
                }
                else { //判断导入过的淘宝订单是否发生改变
                    // The returned code picks one branch below; any other value, including the 0
                    // that isCanUpdate returns after catching an exception, falls to the final
                    // else and counts as a skip.
                    String isCanUpdate = isCanUpdate(tempOrderInfo, jOrder, workWithERP);
                    if (isCanUpdate.equals("1")) {
                        // For codes 1 to 3 the helper does its own logging and counting of success
                        // or skip.
                        updateOrderInfo1(jOrder, tempOrderInfo, createUserId, sellerMerId, payments, jShop, jLog, executeReport);
                    } else if (isCanUpdate.equals("2")) {//更新物流并改为已下单
                        //配置了与ERP对接时不会出现该情况
                        updateOrderInfo2(jOrder, tempOrderInfo, createUserId, jShop, jLog, executeReport, request);
                    } else if (isCanUpdate.equals("3")) {
                        //配置了与ERP对接时不会出现该情况
                        //更新物流并改为已签收
                        updateOrderInfo3(jOrder, tempOrderInfo, createUserId, jShop, jLog, executeReport, request);
                    } else if (isCanUpdate.equals("4")) {
                        // Code 4 changes only the process state through updateOrderState; items,
                        // prices and logistics are left alone, and a failure is already logged and
                        // counted as a skip inside updateOrderState.
                        String toStateType = "processState";
                        String toState = "p112";
                        OrderState toOrderState = OrderState.valueOf(toState);
                        boolean isOk = updateOrderState(jOrder, tempOrderInfo, toStateType, toState, createUserId, jLog, executeReport, request);
                        if (isOk) {
                            String logInfo = "订单id为" + tid + "已导入过，成功更新订单状态为：" + toOrderState.getDesc();
                            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                            executeReport.incTotalAddSuccess(1);
                        }
                    } else if (isCanUpdate.equals("5")) {
                        //标记淘宝订单已是卖家已发货状态
                        setTaobaoSendGoodsStateY(jOrder, tempOrderInfo);
                        boolean updateOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, createUserId);
                        // A false result from updateOrder is neither logged nor counted.
                        if (updateOk) {
                            String logInfo = "订单id为" + tid + "已导入过，成功标识淘宝订单状态为[卖家已发货]，以免本地重复对接发货状态到淘宝";
                            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                            executeReport.incTotalAddSuccess(1);
                        }
                    } else {
                        String logInfo = "订单id为" + tid + "导入终止，原因是：" + "已导入过，并且订单被认为未发生改变";
                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                        executeReport.incTotalSkip(1);
                    }
                }
            }
        }
    }

    /**
     * 导入一个taobao订单数据
     *
     * @param tempOrderInfo
     * @param createUserId  下单人id
     * @param createUser    下单人
     * @param sellerMerId   销售商家Id
     * @param sellerMerchant     销售商家
     * @param payments      支付方式
     * @param moneyTypes    默认价格体系
     * @param jLog          执行日志
     * @param executeReport 记录执行报告
     */
    private static void addTaobaoOrder(JSONObject tempOrderInfo, String createUserId,
                                       JSONObject createUser, String sellerMerId, JSONObject sellerMerchant, List<JSONObject> payments,
                                       JSONObject moneyTypes, JSONObject jShop, JSONObject jLog, ExecuteReport executeReport) {
        // Builds a new order JSON step by step and calls addOrder only after every check has
        // passed; most failed checks log the reason, count a skip and return. Any exception is
        // turned into a log line and a skip by the catch at the end.
        String tid = tempOrderInfo.optString("tid");
        try {
            // Shop settings give the Taobao API endpoint, app key, secret and session token; the
            // token goes only to the logistics and trade-amount calls, while the SKU lookup uses
            // the first three.
            String shopCode = jShop.optString("shopCode");
            String topUrl = jShop.optString("dataUrl");
            String topAppkey = jShop.optString("appKey");
            String topSecret = jShop.optString("appSecret");
            String topSessionkey = jShop.optString("access_token");
            //检查下单人是否存在
            JSONObject addBuyerResult = CommonOrderUtil.checkBuyerNick(platformFlag,
                    tempOrderInfo.optString("buyer_nick"), "");
            // checkBuyerNick maps buyer_nick to a local user id; any state other than ok stops
            // this trade, with its msg added to the log.
            String state = addBuyerResult.optString("state");
            if (!state.equals("ok")) {
                String logInfo = "订单id：" + tid + addBuyerResult.optString("msg");
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            String buyerUserId = addBuyerResult.optString("userId");
            //查询下单人
            JSONObject jBuyerUser = IsoneModulesEngine.memberService.getUser(buyerUserId);
            // The id from checkBuyerNick can still point to a deleted member, so the user record
            // is loaded and checked before setOrderBaseInfo uses it.
            if (jBuyerUser == null) {
                String logInfo = "会员不存在（可能会员已被删除），不允许下单。";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }

            //检查并获取订单商品列表
            List<Map<String, String>> pItemsMap = new ArrayList<>();

            // pItemsMap is filled in place; false means some Taobao line had no outer code, no
            // matching product or no skuid, and the helper has already logged the first two cases.
            boolean isExistProduct = checkAndGetProductItems(pItemsMap, tid, sellerMerId, tempOrderInfo, jLog);
            if (!isExistProduct) {//商品不存在
                executeReport.incTotalSkip(1);
                return;
            }

            //设置订单基础信息
            OrderType orderType = OrderType.taobao_common;
            OrderSource orderSource = OrderSource.importtaobao;
            // Code and id of the batch-wide default money type serve as both source and target
            // currency of the order.
            String moneyTypeName = moneyTypes.optString("code");
            String moneyTypeId = moneyTypes.optString("id");

            JSONObject jOrder = new JSONObject();
            // createTime is copied as received; fromOrderId carries the tid, and the relation
            // saved after addOrder is what lets the next run find this order.
            jOrder.put("createTime", tempOrderInfo.optString("createTime"));//下单的系统时间
            jOrder.put("orderType", orderType.name());
            jOrder.put("orderSource", orderSource.name());//设置订单来源平台系统
            jOrder.put("orderSourceItemId", shopCode);//来源平台店铺ID
            jOrder.put("fromOrderId", tid);//设置订单来源平台的订单号
            jOrder.put("moneyTypeId", moneyTypeId);
            jOrder.put("moneyTypeName", moneyTypeName);
            jOrder.put("tarMoneyTypeId", moneyTypeId);//兑现目标货币类型
            jOrder.put("tarMoneyTypeName", moneyTypeName);

            //设置订单创建者，下单人，销售商家
            setOrderBaseInfo(jOrder, sellerMerId, sellerMerchant, createUserId, createUser, buyerUserId, jBuyerUser);

            //检查并设置订单商品信息
            JSONArray items = new JSONArray();
            // Resolves each line to a local SKU and returns price totals; on error the helper has
            // already logged the reason, so only the skip is counted here.
            JSONObject jCheckOrderItemsResult = checkAndGenerateOrderItems(
                    pItemsMap, items, tid, sellerMerId, buyerUserId, topUrl, topAppkey, topSecret, jLog);
            if (!jCheckOrderItemsResult.optString("state").equals("ok")) {
                executeReport.incTotalSkip(1);
                return;
            }
            OrderUtil.setItemsInfo(jOrder, items);//添加商品信息
            // All totals share the integer units of PriceUtil.multiply100;
            // totalProductDelPreferPrice comes back as zero because checkAndGenerateOrderItems
            // adds only zero to it for each line.
            long totalProductPrice = jCheckOrderItemsResult.optLong("totalProductPrice");
            long totalProductRealPrice = jCheckOrderItemsResult.optLong("totalProductRealPrice");
            long totalProductSavedPrice = jCheckOrderItemsResult.optLong("totalProductSavedPrice");
            long totalProductSinglePreferPrice = jCheckOrderItemsResult.optLong("totalProductSinglePreferPrice");//单品优惠总额
            long totalProductDelPreferPrice = jCheckOrderItemsResult.optLong("totalProductDelPreferPrice");//配送优惠总额
            //总的赠送积分
            long totalProductGivePrice = 0;

            //设置订单配送信息
            long totalDeliveryPrice = PriceUtil.multiply100(tempOrderInfo.optString("post_fee"));
            // Writes the receiver address and the converted post fee into delivery info; the next
            // two calls add shipment data and the shipped marker, but only for shipped statuses.
            setDeliveryInfo(jOrder, tempOrderInfo, createUserId, totalDeliveryPrice);
            //设置订单物流信息
            setLogisticsInfoForTaobaoOrder(tempOrderInfo, jOrder, topUrl, topAppkey, topSecret, topSessionkey, tid, createUserId);
            //标记淘宝订单的发货状态
            setTaobaoSendGoodsStateY(jOrder, tempOrderInfo);

            //设置订单支付价格信息
            long integralPayPrice = 0;
            // These are written as zero: an imported trade never carries integral, card or voucher
            // payments in this method.
            long integralMoneyAmount = 0;
            long eWalletPayPrice = 0;
            //设置优惠
            JSONObject jOrderPriceInfo = new JSONObject();
            // Just below, the delivery discount is capped at the post fee, so the delivery part of
            // the total cannot go below zero; a fee of 800 with a discount of 1000 gives 800.
            long deliveryProductPreferPrice = totalProductDelPreferPrice;
            long deliveryCategoryPreferPrice = 0;
            long productPreferPrice = totalProductSinglePreferPrice;//单品优惠总额在此
            long categoryPreferPrice = 0;
            long orderPreferPrice = 0;
            long ticketPayPrice = 0;
            //如果运费小于配送优惠价格，那么配送优惠价格为运费
            deliveryProductPreferPrice = totalDeliveryPrice >= deliveryProductPreferPrice ? deliveryProductPreferPrice : totalDeliveryPrice;

            // The key named totalProductPrice receives the real, after-discount item total, not
            // the original total that goes into totalOrderPrice below.
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalProductPrice, totalProductRealPrice);//商品总价
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalDeliveryPrice, totalDeliveryPrice);//总的配送价格
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.productPreferPrice, productPreferPrice);//单品优惠
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.categoryPreferPrice, categoryPreferPrice);//全品优惠
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.orderPreferPrice, orderPreferPrice);//订单优惠
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryProductPreferPrice, deliveryProductPreferPrice);//单品免运费优惠总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryCategoryPreferPrice, deliveryCategoryPreferPrice);//全品免运费优惠总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardPayPrice, eWalletPayPrice);//电子卡支付的总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketPayPrice, ticketPayPrice);//代金券支付总额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralPayPrice, integralMoneyAmount);//积分的总额
            // The single-item discount total is stored under both productPreferPrice and this key.
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.categorySufRebatePreferPrice, totalProductSinglePreferPrice);//多重优惠全品满赠总金额,有单品总优惠额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardGivePrice, 0L);//实体卡赠送总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketGivePrice, 0L);//代金券赠送总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice, totalProductGivePrice);//积分赠送总额

            //获取订单应付总金额
            long totalOrderPrice = totalProductPrice + totalDeliveryPrice;//为订单总金额
            // Worked example: lines with an original total of 15000 and Taobao line totals of
            // 12000 give a single-item discount of 3000; with a post fee of 1000 and a delivery
            // discount of 0, totalOrderPrice is 16000, the discount total 3000 and
            // totalOrderRealPrice 13000.
            long totalOrderPreferPrice = categoryPreferPrice + orderPreferPrice + totalProductSinglePreferPrice + deliveryCategoryPreferPrice + deliveryProductPreferPrice;//总的优惠金额--有单品总优惠额
            long totalOrderRealPrice = totalOrderPrice - totalOrderPreferPrice;//为订单成交总金额
            //淘宝订单的实付金额
            long taobaoTotalOrderPayPrice = PriceUtil.multiply100(tempOrderInfo.optDouble("payment"));
            // The import goes on only when that figure equals Taobao's payment converted the same
            // way; with the delivery discount at zero this means the sum of the p_fee values plus
            // post_fee must equal payment, 13000 in the example.
            if (totalOrderRealPrice != taobaoTotalOrderPayPrice) {
                String logInfo = "订单id为" + tid + "导入失败，失败原因：" + "计算出的订单支付的总金额与淘宝应付金额不一致";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            //设置订单支付明细信息
            JSONObject jCheckPayInfo = checkAndSetPayInfo(tempOrderInfo, jOrder, totalOrderRealPrice, tid, createUserId,
                    payments, topUrl, topAppkey, topSecret, topSessionkey, jLog, executeReport);
            // checkAndSetPayInfo has already set payType and pay records on jOrder and logged its
            // failure; only its trade-amount failure counts a skip, so its other error paths
            // return here without a count.
            String checkPayInfoOK = jCheckPayInfo.optString("state");
            if (!checkPayInfoOK.equals("ok")) {
                return;
            }
            // Both amounts are read back with optLong from the result; a paid trade gives pay
            // equal to the real total and need zero, and an unpaid one gives pay zero and need
            // equal to the real total.
            long totalOrderPayPrice = jCheckPayInfo.optLong("totalOrderPayPrice");//为订单支付总金额
            long totalOrderNeedPayPrice = jCheckPayInfo.optLong("totalOrderNeedPayPrice");//订单需要再支付的金额
            if (totalOrderNeedPayPrice < 0) {
                String logInfo = "订单id为" + tid + "导入失败，失败原因：" + "订单支付的总金额大于订单成交金额";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            // These totals complete jOrderPriceInfo, and setPriceInfo then attaches the whole
            // block to jOrder in one step, after both amount checks have passed.
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPrice, totalOrderPrice);//订单总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice, totalOrderRealPrice);//成交总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);//订单支付总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);//总的需要再支付的金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderSavedPrice, totalProductSavedPrice);//总共省略的价格
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPreferPrice, totalOrderPreferPrice);//总的优惠金额

            OrderUtil.setPriceInfo(jOrder, jOrderPriceInfo);

            //设置订单当前状态
            setCurOrderStateForTaobaoOrder(tempOrderInfo, jOrder, createUserId);

            //添加订单
            String orderId = IsoneOrderEngine.orderService.addOrder(jOrder, orderType, createUserId);
            // Once the order exists, the buyer is linked as a customer of the seller, the creation
            // is recorded, the tid-to-order relation for this shop is saved and dispatch hooks
            // run; that relation is what doImportAllTaobaoOrder checks so the same trade is not
            // created twice.
            IsoneModulesEngine.merchantAccountService.addCustomer2Merchant(sellerMerId, buyerUserId);//添加客户
            IsoneInteractionEngine.interactionService.addRecordOrder(orderId);//记录订单创建行为
            //记录淘宝订单与本地订单的关联
            OpenAPIUtils.reSetRelevanceOrderId(orderId, OpenAPIUtils.PLATFORM_LocalMall, tid, OpenAPIUtils.PLATFORM_TAOBAO, shopCode);
            //调用订单的hooks自动配货
            OrderListDispatchUtils.orderListDispatchForUpdateOrder(jOrder, createUserId);

            // Success is counted only after all post-add steps have finished without an exception.
            String logInfo = "订单id为" + tid + "导入成功。";
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
            executeReport.incTotalAddSuccess(1);

        } catch (Exception e) {
            // The handler has its own try, so a failure while logging cannot escape and stop the
            // batch loop.
            try
            {
                String msg = e.getMessage();
                // Order-service errors can carry JSON text as the message; when its type is
                // OERT300 the message is replaced by the stock-shortage text before logging,
                // otherwise the raw message is logged.
                if (StringUtils.isNotBlank(msg) && msg.startsWith("{"))
                {
                    JSONObject jExceptionResult = OrderExceptionInfoHelper.getExceptionInfo(msg);
                    if("OERT300".equals(jExceptionResult.optString("type"))){
                        msg = "订单中的商品库存不足";
                    }
                }
                String logInfo = "订单id为" + tid + "导入失败。失败信息：" + msg;
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 以淘宝订单信息为主更新已导入的订单的商品、价格、支付与状态信息
     *
     * @param jOrder        已有的x1c订单
     * @param tempOrderInfo 淘宝订单信息
     * @param createUserId  导入人id
     * @param jLog          执行日志
     * @param executeReport 执行报告
     */
    private static void updateOrderInfo1(JSONObject jOrder, JSONObject tempOrderInfo, String createUserId,
                                         String sellerMerId, List<JSONObject> payments, JSONObject jShop, JSONObject jLog,
                                         ExecuteReport executeReport) {
        // Rebuilds items, delivery, logistics, prices, pay records and states on the existing
        // jOrder with the same steps and checks as addTaobaoOrder, then saves with updateOrder
        // instead of addOrder. isCanUpdate sends only local orders in pay state p200 and process
        // state p100 here.
        String tid = tempOrderInfo.optString("tid");
        try {
            String topUrl = jShop.optString("dataUrl");
            String topAppkey = jShop.optString("appKey");
            String topSecret = jShop.optString("appSecret");
            String topSessionkey = jShop.optString("access_token");
            String orderId = jOrder.optString("id");
            // Order id and aliasCode are read before any change because
            // resetOrderPayRecIdForAddOrder regenerates the pay record ids from them.
            String aliasCode = jOrder.optString("aliasCode");
            //检查下单人是否存在
            JSONObject addBuyerResult = CommonOrderUtil.checkBuyerNick(platformFlag,
                    tempOrderInfo.optString("buyer_nick"), "");
            // The buyer is resolved again from buyer_nick, but here the id is used only for
            // price-policy evaluation; the creator, buyer and seller blocks stored on the order
            // are not rewritten.
            String state = addBuyerResult.optString("state");
            if (!state.equals("ok")) {
                String logInfo = "订单id：" + tid + addBuyerResult.optString("msg");
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            String buyerUserId = addBuyerResult.optString("userId");
            //查询下单人
            JSONObject jBuyerUser = IsoneModulesEngine.memberService.getUser(buyerUserId);
            if (jBuyerUser == null) {
                String logInfo = "会员不存在（可能会员已被删除），不允许下单。";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            //检查并获取订单商品列表
            List<Map<String, String>> pItemsMap = new ArrayList<>();

            boolean isExistProduct = checkAndGetProductItems(pItemsMap, tid, sellerMerId, tempOrderInfo, jLog);
            if (!isExistProduct) {//表示商品不存在
                executeReport.incTotalSkip(1);
                return;
            }

            //检查并设置订单商品信息
            JSONArray items = new JSONArray();
            JSONObject jCheckOrderItemsResult = checkAndGenerateOrderItems(
                    pItemsMap, items, tid, sellerMerId, buyerUserId, topUrl, topAppkey, topSecret, jLog);
            if (!jCheckOrderItemsResult.optString("state").equals("ok")) {//表示商品没有找到对应的SKU
                executeReport.incTotalSkip(1);
                return;
            }
            // Items are written onto jOrder before the later checks, but the order is saved only
            // if all of them pass; a failed check returns without calling updateOrder.
            OrderUtil.setItemsInfo(jOrder, items);//添加商品信息
            long totalProductPrice = jCheckOrderItemsResult.optLong("totalProductPrice");
            long totalProductRealPrice = jCheckOrderItemsResult.optLong("totalProductRealPrice");
            long totalProductSavedPrice = jCheckOrderItemsResult.optLong("totalProductSavedPrice");
            long totalProductSinglePreferPrice = jCheckOrderItemsResult.optLong("totalProductSinglePreferPrice");//单品优惠总额
            long totalProductDelPreferPrice = jCheckOrderItemsResult.optLong("totalProductDelPreferPrice");//配送优惠总额
            //总的赠送积分
            long totalProductGivePrice = 0;

            //设置订单配送信息
            long totalDeliveryPrice = PriceUtil.multiply100(tempOrderInfo.optString("post_fee"));
            // Delivery info, logistics and the shipped marker are rebuilt from the current trade
            // data, as on import.
            setDeliveryInfo(jOrder, tempOrderInfo, createUserId, totalDeliveryPrice);
            //设置订单物流信息
            setLogisticsInfoForTaobaoOrder(tempOrderInfo, jOrder, topUrl, topAppkey, topSecret, topSessionkey, tid, createUserId);
            setTaobaoSendGoodsStateY(jOrder, tempOrderInfo);

            //设置订单支付价格信息
            long integralPayPrice = 0;
            long integralMoneyAmount = 0;
            long eWalletPayPrice = 0;
            //设置优惠
            JSONObject jOrderPriceInfo = new JSONObject();
            long deliveryProductPreferPrice = totalProductDelPreferPrice;
            long deliveryCategoryPreferPrice = 0;
            long productPreferPrice = totalProductSinglePreferPrice;
            long categoryPreferPrice = 0;
            long orderPreferPrice = 0;
            long ticketPayPrice = 0;
            //如果运费小于配送优惠价格，那么配送优惠价格为运费
            deliveryProductPreferPrice = totalDeliveryPrice >= deliveryProductPreferPrice ? deliveryProductPreferPrice : totalDeliveryPrice;

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalProductPrice, totalProductRealPrice);//商品总价
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalDeliveryPrice, totalDeliveryPrice);//总的配送价格
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.productPreferPrice, productPreferPrice);//单品优惠
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.categoryPreferPrice, categoryPreferPrice);//全品优惠
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.orderPreferPrice, orderPreferPrice);//订单优惠
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryProductPreferPrice, deliveryProductPreferPrice);//单品免运费优惠总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryCategoryPreferPrice, deliveryCategoryPreferPrice);//全品免运费优惠总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardPayPrice, eWalletPayPrice);//电子卡支付的总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketPayPrice, ticketPayPrice);//代金券支付总额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralPayPrice, integralMoneyAmount);//积分的总额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.categorySufRebatePreferPrice, totalProductSinglePreferPrice);//多重优惠全品满赠总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardGivePrice, 0L);//实体卡赠送总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketGivePrice, 0L);//代金券赠送总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice, totalProductGivePrice);//积分赠送总额

            //获取订单应付总金额
            long totalOrderPrice = totalProductPrice + totalDeliveryPrice;//为订单总金额
            long totalOrderPreferPrice = categoryPreferPrice + orderPreferPrice + totalProductSinglePreferPrice + deliveryCategoryPreferPrice + deliveryProductPreferPrice;//总的优惠金额--有单品总优惠额
            long totalOrderRealPrice = totalOrderPrice - totalOrderPreferPrice;//为订单成交总金额
            // Same rule as on import: the rebuilt real total must match Taobao's payment exactly,
            // otherwise the stored order is left as it was.
            long taobaoTotalOrderPayPrice = PriceUtil.multiply100(tempOrderInfo.optDouble("payment"));
            if (totalOrderRealPrice != taobaoTotalOrderPayPrice) {
                String logInfo = "订单id为" + tid + "导入失败，失败原因：" + "计算出的订单支付的总金额与淘宝应付金额不一致";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            //设置订单支付明细信息
            JSONObject jCheckPayInfo = checkAndSetPayInfo(tempOrderInfo, jOrder, totalOrderRealPrice, tid, createUserId,
                    payments, topUrl, topAppkey, topSecret, topSessionkey, jLog, executeReport);
            String checkPayInfoOK = jCheckPayInfo.optString("state");
            if (!checkPayInfoOK.equals("ok")) {
                return;
            }
            long totalOrderPayPrice = jCheckPayInfo.optLong("totalOrderPayPrice");//为订单支付总金额
            long totalOrderNeedPayPrice = jCheckPayInfo.optLong("totalOrderNeedPayPrice");//订单需要再支付的金额
            if (totalOrderNeedPayPrice < 0) {
                String logInfo = "订单id为" + tid + "导入失败，失败原因：" + "订单支付的总金额大于订单成交金额";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return;
            }
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPrice, totalOrderPrice);//订单总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice, totalOrderRealPrice);//成交总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);//订单支付总金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);//总的需要再支付的金额
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderSavedPrice, totalProductSavedPrice);//总共省略的价格
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPreferPrice, totalOrderPreferPrice);//总的优惠金额

            OrderUtil.setPriceInfo(jOrder, jOrderPriceInfo);
            //重新设置支付单号,因为是更新订单
            OrderPayRecHelper.resetOrderPayRecIdForAddOrder(jOrder, orderId, aliasCode);
            //修改订单当前状态
            setCurOrderStateForTaobaoOrder(tempOrderInfo, jOrder, createUserId);
            //更新订单
            boolean updateOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, createUserId);
            // A false save is turned into an exception so the catch logs it as a failure and
            // counts a skip.
            if (!updateOk) {
                throw new Exception("修改订单信息失败");
            }

            // The interaction record is written again on every refresh, not only when the order is
            // created.
            IsoneInteractionEngine.interactionService.addRecordOrder(orderId);//记录订单创建行为
            //调用订单的hooks自动配货
            OrderListDispatchUtils.orderListDispatchForUpdateOrder(jOrder, createUserId);

            String logInfo = "订单id为" + tid + "已导入过，成功更新了商品信息与状态";
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
            executeReport.incTotalAddSuccess(1);
        } catch (Exception e)
        {
            try
            {
                String msg = e.getMessage();
                if (StringUtils.isNotBlank(msg) && msg.startsWith("{"))
                {
                    JSONObject jExceptionResult = OrderExceptionInfoHelper.getExceptionInfo(msg);
                    if("OERT300".equals(jExceptionResult.optString("type"))){
                        msg = "订单中的商品库存不足";
                    }
                }
                String logInfo = "订单id为" + tid + "导入失败。失败信息：" + msg;
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 更新订单的物流信息，标记淘宝发货状态，并将订单流程状态改为p102
     */
    private static void updateOrderInfo2(JSONObject jOrder, JSONObject tempOrderInfo, String createUserId,
                                         JSONObject jShop, JSONObject jLog, ExecuteReport executeReport,
                                         HttpServletRequest request) {
        // Reached for code 2, where Taobao reports WAIT_BUYER_CONFIRM_GOODS while the local order
        // is paid (p201) but still at p101. It saves shipment data and the shipped marker first,
        // then moves the process state through updateOrderState. Success is counted only when both
        // steps work; a failed state change is counted as a skip inside updateOrderState, and a
        // failed save becomes an exception counted here.
        String tid = tempOrderInfo.optString("tid");
        try {
            String topUrl = jShop.optString("dataUrl");
            String topAppkey = jShop.optString("appKey");
            String topSecret = jShop.optString("appSecret");
            String topSessionkey = jShop.optString("access_token");
            String orderId = jOrder.optString("id");

            //设置订单物流信息
            setLogisticsInfoForTaobaoOrder(tempOrderInfo, jOrder, topUrl, topAppkey, topSecret, topSessionkey, tid, createUserId);
            //标记淘宝订单的发货状态
            setTaobaoSendGoodsStateY(jOrder, tempOrderInfo);

            //更新订单
            boolean updateOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, createUserId);
            if (!updateOk) {
                throw new Exception("修改订单信息失败");
            }
            IsoneInteractionEngine.interactionService.addRecordOrder(orderId);//记录订单创建行为
            String toStateType = "processState";
            String toState = "p102";
            // The state change reloads the order and writes its own order log; a false return
            // means it has already logged and counted the failure.
            boolean isOk = updateOrderState(jOrder, tempOrderInfo, toStateType, toState, createUserId,
                    jLog, executeReport, request);
            if (isOk) {
                OrderState toOrderState = OrderState.valueOf(toState);
                String logInfo = "订单id为" + tid + "已导入过，成功更新了物流信息与状态为" + toOrderState.getDesc();
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalAddSuccess(1);
            }
        } catch (Exception e) {
            try {
                String msg = e.getMessage();
                String logInfo = "订单id为" + tid + "导入失败。失败信息：" + msg;
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 更新订单的物流信息，并将订单流程状态改为p112（已签收）
     */
    private static void updateOrderInfo3(JSONObject jOrder, JSONObject tempOrderInfo, String createUserId,
                                         JSONObject jShop, JSONObject jLog, ExecuteReport executeReport,
                                         HttpServletRequest request) {
        // Reached for code 3, TRADE_FINISHED on a local p201/p101 order; it follows the same
        // save-then-change-state order as updateOrderInfo2 but targets p112 and does not call
        // setTaobaoSendGoodsStateY.
        String tid = tempOrderInfo.optString("tid");
        try {
            String topUrl = jShop.optString("dataUrl");
            String topAppkey = jShop.optString("appKey");
            String topSecret = jShop.optString("appSecret");
            String topSessionkey = jShop.optString("access_token");
            String orderId = jOrder.optString("id");

            // Shipment data is applied only for the shipped statuses tested in
            // setLogisticsInfoForTaobaoOrder, and TRADE_FINISHED is one of them.
            setLogisticsInfoForTaobaoOrder(tempOrderInfo, jOrder, topUrl, topAppkey, topSecret, topSessionkey, tid, createUserId);
            //更新订单
            boolean updateOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, createUserId);
            if (!updateOk) {
                throw new Exception("修改订单信息失败");
            }
            IsoneInteractionEngine.interactionService.addRecordOrder(orderId);//记录订单创建行为
            //更新流程状态为已签收
            String toStateType = "processState";
            String toState = "p112";
            boolean isOk = updateOrderState(jOrder, tempOrderInfo, toStateType, toState, createUserId,
                    jLog, executeReport, request);
            if (isOk) {
                OrderState toOrderState = OrderState.valueOf(toState);
                String logInfo = "订单id为" + tid + "已导入过，成功更新了物流信息与状态为" + toOrderState.getDesc();
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalAddSuccess(1);
            }
        } catch (Exception e) {
            try {
                String msg = e.getMessage();
                String logInfo = "订单id为" + tid + "导入失败。失败信息：" + msg;
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 修改订单状态
     *
     * @param jOldOrder     老订单
     * @param tempOrderInfo 淘宝订单
     * @param toStateType   修改状态的类型，例如processState
     * @param toState       修改成哪一个状态，例如p102
     * @param createUserId  下单人
     */
    private static boolean updateOrderState(JSONObject jOldOrder, JSONObject tempOrderInfo,
                                            String toStateType, String toState, String createUserId, JSONObject jLog,
                                            ExecuteReport executeReport, HttpServletRequest request) {
        // Changes one state type on a stored order through the order service and then writes an
        // OLT107 order log with the old and new state, operator, IP and time. Returns true when
        // the whole sequence ran; any exception is logged against the tid, counted as a skip and
        // turned into false, so callers count a success only on true.
        String tid = tempOrderInfo.optString("tid");
        try {
            String orderId = jOldOrder.optString("id");
            // Enum valueOf throws for a name that is not a constant, which lands in the catch and
            // returns false.
            OrderStateType toOrderStateType = OrderStateType.valueOf(toStateType);
            OrderState toOrderState = OrderState.valueOf(toState);
            //记录修改状态的日志
            JSONObject jUpdateStateLog = new JSONObject();
            // The request is used for the operator IP here and is also passed on to the state
            // update call.
            String ip = OrderAddHelper.getRequestIP(request);
            jUpdateStateLog.put("ip", ip);//操作IP
            JSONObject jUser = IsoneModulesEngine.userService.getUser(createUserId);
            String realName = UserUtil.getRealName(jUser);//操作人
            jUpdateStateLog.put("userId", createUserId);
            jUpdateStateLog.put("realName", realName);
            jUpdateStateLog.put("time", String.valueOf(System.currentTimeMillis()));//操作日期
            jUpdateStateLog.put("description", "后台修改订单");//描述
            // The old state is read from the in-memory jOldOrder before the update, so the log
            // shows the value the caller decided on.
            OrderState oldOrderState = toOrderStateType.getState(jOldOrder);
            jUpdateStateLog.put("oldValue", oldOrderState.getDesc());//原值
            jUpdateStateLog.put("oldValueId", oldOrderState.name());
            //修改状态
            IsoneOrderEngine.orderService.updateOrderState(jOldOrder, toOrderStateType, toOrderState,
                    createUserId, MerchantType.common, request);

            //重新获取订单，为了得到更新后的状态
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            // The new value is taken from the order reloaded after updateOrderState, not from
            // jOldOrder, so the log records what was actually stored.
            OrderState newOrderState = toOrderStateType.getState(jOrder);
            jUpdateStateLog.put("newValue", newOrderState.getDesc());//新值
            jUpdateStateLog.put("newValueId", newOrderState.name());
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT107, jUpdateStateLog);//OLT107修改订单状态
        } catch (Exception e) {
            try {
                String msg = e.getMessage();
                String logInfo = "订单id为" + tid + "导入失败。失败信息：" + msg;
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * 设置订单创建者，下单人，销售商家与积分兑换比例
     *
     * @param jOrder       订单
     * @param sellerMerId  销售商家id
     * @param sellerMerchant    销售商家
     * @param createUserId 下单人id
     * @param createUser   下单人
     */
    private static void setOrderBaseInfo(JSONObject jOrder, String sellerMerId, JSONObject sellerMerchant,
                                         String createUserId, JSONObject createUser, String buyerUserId,
                                         JSONObject jBuyerUser) throws Exception {
        // merchantId and sellerMerchantId both receive the seller id; creator and buyer are stored
        // as separate userId, loginId and realName blocks, and createUserId is passed to every
        // setter as the acting user.
        jOrder.put("merchantId", sellerMerId);
        jOrder.put("sellerMerchantId", sellerMerId);
        String creatorRealName = UserUtil.getRealName(createUser);
        String creatorLoginId = createUser.optString("loginId");
        JSONObject jCreateUserInfo = new JSONObject();
        jCreateUserInfo.put("userId", createUserId);
        jCreateUserInfo.put("loginId", creatorLoginId);
        jCreateUserInfo.put("realName", creatorRealName);
        OrderUtil.setCreatorInfo(jOrder, jCreateUserInfo, createUserId);//订单创建者信息
        //下单人信息
        String buyerRealName = UserUtil.getRealName(jBuyerUser);
        String buyerLoginId = jBuyerUser.optString("loginId");
        JSONObject jBuyerInfo = new JSONObject();
        jBuyerInfo.put("userId", buyerUserId);
        jBuyerInfo.put("loginId", buyerLoginId);
        jBuyerInfo.put("realName", buyerRealName);
        OrderUtil.setBuyerInfo(jOrder, jBuyerInfo, createUserId);//订单下单者信息

        JSONObject jSellerInfo = new JSONObject();
        jSellerInfo.put("merId", sellerMerId);
        jSellerInfo.put("merName", sellerMerchant.opt("name_cn"));
        OrderUtil.setSellerInfo(jOrder, jSellerInfo, createUserId);//销售商家信息

        // The integral conversion rate in force at import time is copied onto the order.
        String sRate = OrderHelper.getRateOfRMB2INTEGRAL();
        OrderUtil.setRMB2INTEGRALRateInfo(jOrder, sRate);//设置积分兑换比例的值
    }

    /**
     * 设置订单配送信息
     *
     * @param jOrder
     * @param tempOrderInfo
     * @param createUserId
     * @param totalDeliveryPrice
     * @throws Exception
     */
    private static void setDeliveryInfo(JSONObject jOrder, JSONObject tempOrderInfo, String createUserId,
                                        long totalDeliveryPrice) throws Exception {
        // 解析省市区的完整regionId
        JSONObject deliveryInfo = new JSONObject();

        // Maps the receiver's province, city and district names to a region id through
        // TaobaoOrderUtils, then reads that region's name path joined with '-' from the region
        // column.
        String regionId = TaobaoOrderUtils.getRegionId(tempOrderInfo.optString("receiver_state"),
                tempOrderInfo.optString("receiver_city"), tempOrderInfo.optString("receiver_district"));
        String regionPath = IsoneBaseEngine.columnService
                .getColumnNamePathWithoutFirst(regionId, "col_region", "-");
        deliveryInfo.put("userName", tempOrderInfo.optString("receiver_name"));
        deliveryInfo.put("regionId", regionId);
        deliveryInfo.put("regionPath", regionPath);// 省-市-区的名字
        // Mobile, phone, zip and address are copied exactly as the trade gives them, empty strings
        // included.
        deliveryInfo.put("mobile", tempOrderInfo.optString("receiver_mobile"));
        deliveryInfo.put("phone", tempOrderInfo.optString("receiver_phone"));
        deliveryInfo.put("postalCode", tempOrderInfo.optString("receiver_zip"));// 邮编
        deliveryInfo.put("address", tempOrderInfo.optString("receiver_address"));
        // Imported orders are marked as not a pickup order.
        jOrder.put("isDeliveryPoint", "0");// 非自提
        deliveryInfo.put("totalDeliveryPrice", totalDeliveryPrice);//设置总共的配送价格
        OrderUtil.setDeliveryInfo(jOrder, deliveryInfo, createUserId);
    }

    /**
     * 根据淘宝商品的外部编码（outer_iid）查询本地商品id，并收集订单商品信息
     *
     * @param pItemsMap    不允许为空
     * @param tid          订单id
     * @param sellerMerId  销售商家
     * @param tempOrderInfo   淘宝订单
     * @param jLog
     * @return 全部商品都存在时为true，否则为false
     */
    private static boolean checkAndGetProductItems(List<Map<String, String>> pItemsMap, String tid, String sellerMerId,
                                                   JSONObject tempOrderInfo, JSONObject jLog) throws Exception {
        // Walks the trade's productInfo array and, for each line, finds the merchant's product id
        // from outer_iid, collecting num_iid, productId, skuid, num, price and p_fee as strings in
        // pItemsMap. A blank outer_iid or an unknown product logs the reason and stops the scan. A
        // line without skuid makes the result false but the scan goes on, so pItemsMap may hold
        // some lines when false is returned; callers skip the trade on false.
        boolean isExistProduct = true;
        JSONArray jProductArray = tempOrderInfo.optJSONArray("productInfo");
        for (int j = 0; j < jProductArray.length(); j++) {
            JSONObject jThirdProduct = jProductArray.optJSONObject(j);
            String outer_iid = jThirdProduct.optString("outer_iid");//商品外部id 物料编码
            String num_iid = jThirdProduct.optString("num_iid");//商品数字ID
            //商品外部编码必须进行查询不能为空
            if (StringUtils.isBlank(outer_iid)) {
                String logInfo = "订单id为" + tid + "导入失败，失败原因：" +
                        "商品ID为" + num_iid + "的商品对应的商家外部编码为空;";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                isExistProduct = false;
                break;
            }
            // 根据外部编码获取对应的产品id
            String productId = IsoneModulesEngine.pskuService.getProductId(sellerMerId, outer_iid);
            if (StringUtils.isBlank(productId)) {
                String logInfo = "订单id为" + tid + "导入失败，失败原因：" +
                        "没有商品编码为" + outer_iid + "所对应的商品;";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                isExistProduct = false;
                break;
            }

            //设置该商品的数量与价格--商品总价格
            String amount = jThirdProduct.optString("num");//购买数量
            String marketUnitPrice = jThirdProduct.optString("price");//商品的一口价格
            String totalRealPrice = jThirdProduct.optString("p_fee");
            String skuId = jThirdProduct.optString("skuid");//淘宝的skuid
            Map<String, String> item = new HashMap<>();
            // Only lines with a Taobao skuid are collected, because checkAndGenerateOrderItems
            // parses it as a long to request the SKU.
            if (StringUtils.isNotBlank(skuId)) {
                item.put("num_iid", num_iid);
                item.put("productId", productId);
                item.put("skuId", skuId);//第三方的sku_id
                item.put("amount", amount);
                item.put("marketUnitPrice", marketUnitPrice);
                item.put("totalRealPrice", totalRealPrice);
                pItemsMap.add(item);
            } else {//淘宝商品没有skuid
                isExistProduct = false;
            }
        }

        return isExistProduct;
    }

    /**
     * 根据订单商品信息查找本地sku并生成订单项，同时统计商品价格
     * @param pItemsMap   订单商品信息
     * @param items  生成的订单项
     * @param tid          订单
     * @param sellerMerId  销售商家
     * @param buyerUserId     下单人
     * @param topUrl    淘宝地址
     * @param topAppkey   淘宝key
     * @param topSecret   淘宝秘钥
     * @param jLog
     * @return
     * @throws Exception
     */
    private static JSONObject checkAndGenerateOrderItems(List<Map<String, String>> pItemsMap,
                                                         JSONArray items,
                                                         String tid, String sellerMerId,
                                                         String buyerUserId,
                                                         String topUrl, String topAppkey,
                                                         String topSecret, JSONObject jLog) throws Exception {
        // For each collected line it loads the local product, asks Taobao for the SKU to get its
        // outer id and properties, finds the local SKU, evaluates the price policies and appends a
        // fully priced item to items. Totals go into a result with state ok; the first line that
        // cannot be resolved logs the reason and returns state error at once, leaving items partly
        // filled. The paid amounts of each item come from Taobao's p_fee, not from the policy
        // price.
        JSONObject result = new JSONObject();

        long totalProductPrice = 0;//商品原始总价
        long totalProductRealPrice = 0;//商品实际总价
        long totalProductSavedPrice = 0;//商品节省价格
        long totalProductSinglePreferPrice = 0;//单品总优惠
        long totalProductDelPreferPrice = 0;//配送优惠
        // Factory order matters: the list from getPriceValueList is matched to factories by
        // position, and position 1, the RPF entry, is read below as the paying price.
        String priceContext = "{factories:[{factory:MF,isBasePrice:true},{factory:RPF}]}";
        List<JSONObject> prices = null;
        JSONArray factories = null;
        Map cxt = null;
        long marketUnitPrice = 0;//商品原始单价 100
        long unitPrice = 0;//实际单价 100
        long totalPrice = 0;//总的原始价格 100
        long totalRealPrice = 0;//总的实际价格 100
        long savedPrice = 0;//单次节省价格 100
        long totalSavedPrice = 0;//总的节省价格 100
        long singlePreferPrice = 0;//单品优惠总额  100
        // The per-line variables are declared once and overwritten on each pass;
        // singleDelPreferPrice is not changed from zero anywhere, so the delivery discount total
        // returned is zero.
        long singleDelPreferPrice = 0;//单品配送优惠总额 100
        long totalProductGivePrice = 0;//单品赠送总额
        long oneProductGivePrice = 0;//一个商品赠送的积分总额 100
        long oneProductTotalGivePrice = 0;//一个商品总赠送积分
        long lAmount = 0;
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
        String factory = null;
        JSONObject configs = null;
        JSONObject dynaAttrs = null;

        for (Map<String, String> itemMap : pItemsMap) {
            String realSkuId = "";
            String properties = "";
            item = new JSONObject();
            // Both ids are parsed as longs for the SKU request; a non-numeric value throws
            // NumberFormatException, which the callers' catch blocks log as an import failure.
            long lSkuId = Long.parseLong(itemMap.get("skuId"));//淘宝的skuid
            long lNum_iid = Long.parseLong(itemMap.get("num_iid"));//淘宝的num_iid
            String productId = itemMap.get("productId");
            jProduct = IsoneModulesEngine.productService.getProduct(productId);
            productName = jProduct.optString("name");
            productTitle = jProduct.optString("title");
            //查询淘宝SKU对象
            ItemSkuGetResponse taobaoSkuResponse = TaobaoProductUtils.getTaobaoProductSKU(topUrl,
                    topAppkey, topSecret, lSkuId, lNum_iid);
            // A blank sub code is treated as success; with any sub code realSkuId and properties
            // stay empty, so the property matching below runs with empty properties.
            String subConde = taobaoSkuResponse.getSubCode();
            JSONObject realSkuId2ProductIdObject = null;
            String skuId = "";
            if (StringUtils.isBlank(subConde)) {
                //成功获取淘宝sku时取其外部编码与属性
                Sku taobaoSku = taobaoSkuResponse.getSku();
                realSkuId = taobaoSku.getOuterId();//外部编码
                properties = taobaoSku.getProperties();
            }

            // Without an outer id the local SKU is found by turning the Taobao property string
            // into local attribute values under the related category and matching them against all
            // SKUs of the product; with an outer id the merchant's outer-id-to-SKU relation is
            // used instead. The two lookups return the SKU id under different keys, id and skuId.
            if (StringUtils.isBlank(realSkuId)) {//表示没有外部编码
                //根据淘宝sku属性匹配本地sku，若查询不到，那么终止掉
                String cid = CommonProductUtil.getRelevanceColumnId(platformFlag, jProduct.optString("columnId"));
                JSONObject attrValues = CommonProductUtil.getLocalAttributesForIds(properties, platformFlag, cid);
                List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                realSkuId2ProductIdObject = SkuUtil.getSku(skus, attrValues);
                if (realSkuId2ProductIdObject == null) {
                    String logInfo = "订单id为" + tid + "导入失败，失败原因：" +
                            "商品Id为" + productId + "没有相应的物料对象";
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                    result.put("state", "error");
                    return result;
                }
                skuId = realSkuId2ProductIdObject.optString("id");//真实的skuId
            } else {
                // 通过realSkuId获取对应的sku，若查询不到，那么终止掉
                realSkuId2ProductIdObject = IsoneModulesEngine.pskuService.getRealSkuId2ProductIdObject(sellerMerId, realSkuId);
                if (realSkuId2ProductIdObject == null) {//不存在productId与realSkuId的对应关系
                    String logInfo = "订单id为" + tid + "导入失败，失败原因：" +
                            "商品Id为" + productId + "没有相应的物料对象";
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                    result.put("state", "error");
                    return result;
                }
                skuId = realSkuId2ProductIdObject.optString("skuId");//真实的skuId
            }
            String amount = String.valueOf(itemMap.get("amount"));//购买数量
            // Worked example: marketUnitPrice 5000, amount 3 and totalRealPrice 12000 give
            // totalPrice 15000, singlePreferPrice 3000, unitPrice 4000, savedPrice 1000 and
            // totalSavedPrice 3000. An amount of 0 makes the division throw ArithmeticException,
            // which the caller logs as a failure.
            int intAmount = Integer.parseInt(amount);
            marketUnitPrice = PriceUtil.multiply100(itemMap.get("marketUnitPrice"));//商品的原始单价
            totalPrice = marketUnitPrice * intAmount;
            totalRealPrice = PriceUtil.multiply100(itemMap.get("totalRealPrice"));//淘宝商品的总金额
            singlePreferPrice = totalPrice - totalRealPrice;

            BigDecimal bd = new BigDecimal(totalRealPrice);
            // The quotient keeps two decimals with half-down rounding, but longValue then drops
            // them, so 1000 over 3 gives 333 and 1001 over 2 gives 500; savedPrice times amount
            // can therefore differ slightly from singlePreferPrice, as with price 600, amount 2
            // and total 1001 giving 200 against 199.
            BigDecimal resultBd = bd.divide(new BigDecimal(intAmount), 2, BigDecimal.ROUND_HALF_DOWN);//除法商为2位小数，五舍六入
            unitPrice = resultBd.longValue();
            savedPrice = marketUnitPrice - unitPrice;
            totalSavedPrice = savedPrice * intAmount;

            //查询出sku是为了获取销售的属性值
            JSONObject jProductSku = IsoneModulesEngine.pskuService.getProductSku(productId);
            // The SKU is read again from the product's SKU set to get its sale attributes; if it
            // is missing the whole order ends with state error.
            JSONObject jSku = IsoneModulesEngine.pskuService.getSku(jProductSku, skuId);
            if (jSku != null) {
                attrs = jSku.optJSONObject("attrs");
                // A fresh context is built for every line because the policy reads this SKU's
                // attrs from it and the same map is read again for the factories afterwards.
                jContext = new JSONObject(priceContext);
                //商品属性用于有的价格策略应用条件有商品的属性
                jContext.put("attrs", attrs);
                cxt = jContext.getObjectMap();
                //购买数量用于根据购买数量计算价格
                prices = PricePolicyHelper.getPriceValueList(productId, buyerUserId, sellerMerId,
                        Integer.parseInt(amount), cxt, "normalPricePolicy");
                factories = (JSONArray) cxt.get("factories");
                //MF 是价格基准（指定某个价格体系为价格基准） RPF真实计算价格
                priceListObj = new JSONObject();
                // Only positions with both a factory config and a non-null price are copied into
                // curPrices, keyed by factory name.
                for (int x = 0; x < factories.length(); x++) {
                    configs = factories.optJSONObject(x);
                    if (configs != null) {
                        JSONObject priceValueTemp = prices.get(x);
                        if (priceValueTemp != null) {
                            factory = configs.optString("factory");
                            priceListObj.put(factory, priceValueTemp);
                        }
                    }
                }
                // Price id, version, money type and entity of the RPF result are stored on the
                // item; this money type comes from the policy, not from the order's default.
                realPayPriceValue = prices.get(1);
                priceId = realPayPriceValue.optString("priceId");
                priceVersionId = realPayPriceValue.optString("priceVersionId");
                String moneyTypeId = realPayPriceValue.optString("moneyTypeId");
                String moneyTypeName = realPayPriceValue.optString("moneyTypeName");
                entityTypeId = realPayPriceValue.optString("entityTypeId");
                entityId = realPayPriceValue.optString("entityId");
                // jProduct is attached to the SKU object just before SkuUtil.getAttrsValueBySku
                // receives it.
                jSku.put("jProduct", jProduct);

                item.put("merchantId", jProduct.optString("merchantId"));//商品所属商家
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
                item.put("isPresent", "0");//项类型，非赠品
                item.put("parentItemId", "");
                item.put("isProductPresent", 0);//满赠商品赠品--项类型，单品只送
                item.put("isCategoryPresent", 0);//满赠全品赠品--项类型，全品满赠
                item.put("isOrderPresent", 0);//满赠整单赠品--项类型，多重优惠整单满赠
                //商品的销售单位
                dynaAttrs = jProduct.optJSONObject("DynaAttrs");
                if (dynaAttrs != null) {
                    JSONObject jSellUnit = dynaAttrs.optJSONObject("attr_1501");
                    if (jSellUnit != null) {
                        item.put("sellUnit", jSellUnit.optString("value"));
                    }
                }
                //记录商品的类型，是多套件组合商品还是普通商品
                String combType = jProduct.optString("combiType");
                // combiType 1 marks a combined product, which is also flagged virtual; any other
                // product gets the once-must-buy count of the chosen SKU as its object amount.
                if (StringUtils.isNotBlank(combType) && combType.equals("1")) {
                    OrderItemUtil.setItemObjectType(item, OrderItemObjectType.combine);
                    OrderItemUtil.setItemVirtualFlag(item, true);
                } else {
                    OrderItemUtil.setItemObjectType(item, OrderItemObjectType.common);
                    OrderItemUtil.setItemObjectAmount(item, IsoneModulesEngine.pskuService.getOnceMustBuyCount(productId, item.optString("skuId")));
                }
                // Original unit price and market price both take the Taobao price, totalPrice
                // takes p_fee, and giveProductPreferPrice holds the line discount computed above.
                jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(item);
                jOrderItemPriceInfo.put("priceId", priceId);
                jOrderItemPriceInfo.put("priceVersionId", priceVersionId);
                jOrderItemPriceInfo.put("entityTypeId", entityTypeId);
                jOrderItemPriceInfo.put("entityId", entityId);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.originalUnitPrice, marketUnitPrice);//原始单价
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice, unitPrice);//实付单价
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice, totalRealPrice);//实际总价
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.savedPrice, savedPrice);//节约价格
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalSavedPrice, totalSavedPrice);//总共节约的钱
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.marketPrice, marketUnitPrice);//市场价
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductPreferPrice, singlePreferPrice);//单品优惠
                // curPrices keeps the policy results by factory; none of the amounts set above are
                // taken from them.
                item.put("curPrices", priceListObj);

                //设置统计的值
                totalProductPrice = totalProductPrice + totalPrice;//商品原始总价
                totalProductRealPrice = totalProductRealPrice + totalRealPrice;//商品实际总价
                totalProductSavedPrice = totalProductSavedPrice + totalSavedPrice;//商品节省价格
                totalProductSinglePreferPrice = totalProductSinglePreferPrice + singlePreferPrice;//单品总优惠
                // Totals grow only for lines that reach this point, so they are complete only when
                // state ok is returned.
                totalProductDelPreferPrice = totalProductDelPreferPrice + singleDelPreferPrice;//总的配送优惠金额
                items.put(item);
            } else {
                String logInfo = "订单id为" + tid + "导入失败，失败原因：" + "商品" + realSkuId + "没有找到sku";
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                result.put("state", "error");
                return result;
            }
        }

        // Totals are stored as numbers and read back by the callers with optLong.
        result.put("state", "ok");
        result.put("totalProductPrice", totalProductPrice);
        result.put("totalProductRealPrice", totalProductRealPrice);
        result.put("totalProductSavedPrice", totalProductSavedPrice);
        result.put("totalProductSinglePreferPrice", totalProductSinglePreferPrice);
        result.put("totalProductDelPreferPrice", totalProductDelPreferPrice);
        return result;
    }

    /**
     * 淘宝订单是否有支付宝担保支付方式与货到付款支付方式
     * 若支付方式存在，那么通过淘宝订单号获取支付金额，系统交易时间与支付宝交易流水号
     * 先设置订单付款方式，在设置订单支付明细信息（第二个受第一个影响）
     */
    private static JSONObject checkAndSetPayInfo(JSONObject tempOrderInfo, JSONObject jOrder,
                                                 long totalOrderRealPrice, String tid, String userId,
                                                 List<JSONObject> payments, String topUrl, String topAppkey,
                                                 String topSecret, String topSessionkey, JSONObject jLog,
                                                 ExecuteReport executeReport) throws Exception {
        // Sets payType on jOrder from the trade type, finds the merchant payment matching it and,
        // for a positive real total, asks Taobao for the trade amount to build one pay record,
        // with a pay detail when a serial number is present. It returns state error with only a
        // log entry when no matching payment exists, and error plus a counted skip when the
        // trade-amount call reports an error. On success the record array is written and the pay
        // type recomputed, and the result carries the paid and still-due amounts as strings.
        JSONObject result = new JSONObject();
        result.put("state", "error");
        //根据支付方式设置订单的支付方式
        String orderPayType = tempOrderInfo.optString("type");
        // Trade type cod gives payType 301; every other type, blank included, gives 300.
        String payType = "300";
        //根据淘宝订单的支付方式决定是支付宝担保支付方式还是货到付款支付方式
        if (orderPayType.equals("cod")) {
            payType = "301";
        }

        jOrder.put("payType", payType);//设置订单付款方式

        //查找商家对应的支付方式
        String paymentId = getPaymentId(orderPayType, payments);
        // getPaymentId returns an empty string when the merchant has no payment with the interface
        // this trade type needs.
        if (StringUtils.isBlank(paymentId)) {
            String logInfo = "订单id为" + tid + "导入失败，失败原因：" +
                    "商家没有配置支付宝担保支付方式或货到付款支付方式";
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
            return result;
        }
        //商家支付方式
        JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(paymentId);
        // The id can still fail to load a payment record, which is treated the same as having no
        // matching payment.
        if (jPayment == null) {
            String logInfo = "订单id为" + tid + "导入失败，失败原因：" +
                    "商家没有配置支付宝担保支付方式或货到付款支付方式";
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
            return result;
        }
        String payInterfaceId = jPayment.optString("payInterfaceId");
        JSONArray jPayRecs = new JSONArray();
        long payMoneyAmount = 0;//第三方订单金额

        //成交金额为0时不生成支付记录
        long totalOrderNeedPayPrice = totalOrderRealPrice;
        // With a zero total no Taobao call is made and the record array stays empty, so paid and
        // due are both zero.
        if (totalOrderRealPrice > 0) {
            TradeAmountGetResponse tradeAmountGetResponse = TaobaoOrderUtils.getTradeAmount(topUrl, topAppkey,
                    topSecret, topSessionkey, tid);
            //返回错误码，直接终止
            if (tradeAmountGetResponse.getErrorCode() != null) {
                // An error code from the trade-amount call is the only failure in this method that
                // counts a skip itself.
                String logInfo = "订单id为" + tid + "导入失败，失败原因：" +
                        "获取订单支付明细失败..error=" + tradeAmountGetResponse.getMsg()
                        + "|" + tradeAmountGetResponse.getSubMsg();
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                executeReport.incTotalSkip(1);
                return result;
            }
            //默认是未支付
            String payState = "0";
            String currentTime = String.valueOf(System.currentTimeMillis());
            String createTime = "";
            String payTime = "";
            String alipayNo = "";//支付宝交易流水号
            //总支付明细
            TradeAmount tradeAmount = tradeAmountGetResponse.getTradeAmount();
            // A trade counts as paid only when Taobao returns a pay time; then the whole real
            // total is treated as paid, otherwise nothing is, so the due amount is either zero or
            // the full total. With a total of 13000 and a pay time, paid is 13000 and due 0;
            // without a pay time, paid is 0 and due 13000.
            if (tradeAmount != null) {
                alipayNo = tradeAmount.getAlipayNo();
                if (tradeAmount.getCreated() != null) {
                    createTime = String.valueOf(tradeAmount.getCreated().getTime());//创建时间
                }
                if (tradeAmount.getPayTime() != null) {
                    payTime = String.valueOf(tradeAmount.getPayTime().getTime());//支付日期
                    payState = "1";

                    //获取订单已支付的金额
                    payMoneyAmount = totalOrderRealPrice;
                }
            }
            //获取订单需要再支付的金额
            totalOrderNeedPayPrice = totalOrderRealPrice - payMoneyAmount;
            //设置支付记录
            JSONObject jPayRec = new JSONObject();
            jPayRec.put("paymentId", jPayment.optString("id"));
            jPayRec.put("paymentName", jPayment.optString("paymentName"));
            jPayRec.put("payInterfaceId", payInterfaceId);
            jPayRec.put("state", payState);
            jPayRec.put("stateName", OrderHelper.getPayRecStateName(payState));
            jPayRec.put("lastModifyTime", currentTime);
            jPayRec.put("lastModifyUserId", userId);
            OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount, totalOrderRealPrice);//本笔订单的金额
            OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);//已支付金额
            OrderPriceUtil.setPriceLongValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount, totalOrderNeedPayPrice);//需要支付金额

            // Without a serial number the pay record is added with no detail, even when it is
            // marked as paid.
            if (StringUtils.isNotBlank(alipayNo)) {
                //设置支付明细
                JSONObject jPayDetail = new JSONObject();
                OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);//本笔支付的金额
                jPayDetail.put("paymentId", jPayment.optString("paymentId"));
                jPayDetail.put("paymentName", jPayment.optString("paymentName"));
                jPayDetail.put("tranSerialNo", alipayNo);//第三方流水号
                jPayDetail.put("state", payState);
                jPayDetail.put("stateName", OrderHelper.getPayRecStateName(payState));
                jPayDetail.put("createTime", createTime);
                jPayDetail.put("payTime", payTime);
                OrderUtil.setPayDetails(jPayRec, jPayDetail, userId);
            }
            jPayRecs.put(jPayRec);
        }
        OrderUtil.setPayRecArrayInfo(jOrder, jPayRecs);//设置支付记录信息
        OrderHelper.redoOrderPayType(jOrder);//与上一行代码不能调换顺序,因为依赖上一行代码的支付记录-》设置订单付款方式
        result.put("state", "ok");
        // Both amounts are returned as strings; callers read them with optLong.
        result.put("totalOrderPayPrice", String.valueOf(payMoneyAmount));
        result.put("totalOrderNeedPayPrice", String.valueOf(totalOrderNeedPayPrice));
        return result;
    }

    /**
     * 是否有支付宝担保支付方式或货到付款支付方式
     */
    private static String getPaymentId(String orderPayType, List<JSONObject> payments) throws Exception {
        // Scans payments in list order and returns the id of the first one whose interface fits
        // the trade type, or an empty string when none fits. Any exception during the scan, such
        // as from a null payments list, is replaced by a generic match-failure exception.
        String paymentId = "";
        try {
            //货到付款对应payi_0，其余对应payi_108
            for (JSONObject payment : payments) {
                if (orderPayType.equals("cod")) {
                    if (payment.optString("payInterfaceId").equals("payi_0")) {
                        paymentId = payment.optString("id");
                        break;
                    }
                }
                if (!orderPayType.equals("cod")) {
                    if (payment.optString("payInterfaceId").equals("payi_108")) {
                        paymentId = payment.optString("id");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            throw new Exception("匹配商家支付方式失败");
        }
        return paymentId;
    }

    /**
     * 设置订单物流信息，默认物流
     */
    private static void setLogisticsInfoForTaobaoOrder(JSONObject tempOrderInfo, JSONObject jOrder, String topUrl,
                                                       String topAppkey, String topSecret, String topSessionKey,
                                                       String tid, String userId) throws Exception {
        //若是已发货，更新物流信息
        String status = tempOrderInfo.optString("status");
        // Asks Taobao for the trade's shipping record and writes bill number, matched carrier
        // column id and carrier name through setNewLogisticsInfo; statuses other than these three
        // make no request and leave jOrder unchanged.
        if (status.equals("WAIT_BUYER_CONFIRM_GOODS")
                || status.equals("TRADE_BUYER_SIGNED")
                || status.equals("TRADE_FINISHED")) {
            //从淘宝接口获取物流公司信息，与已有物流公司按名称匹配
            Shipping shipping = TaobaoOrderUtils.getShippingByTid(topUrl, topAppkey, topSecret, topSessionKey, tid);
            //淘宝物流存在
            if (shipping != null) {
                String company_name = shipping.getCompanyName();
                String out_sid = shipping.getOutSid();
                // A shipping record without out_sid is ignored; a carrier name that matches no
                // local delivery merchant still records the bill and name, with an empty column
                // id.
                if (out_sid != null) {
                    String delMerchantColumnId = "";
                    JSONObject jDelMerchant =
                            PlatformDelMerchantUtil.getDeliveryMerchantByName(company_name);
                    if (jDelMerchant != null) {
                        delMerchantColumnId = jDelMerchant.optString("id");
                    }
                    JSONObject jLogisticsUpdateInfo = new JSONObject();
                    jLogisticsUpdateInfo.put("billNo", out_sid);
                    jLogisticsUpdateInfo.put("delMerchantColumnId", delMerchantColumnId);
                    //从平台处获取具体的物流公司名称
                    jLogisticsUpdateInfo.put("delMerchantName", company_name);
                    OrderUpdateHelper.setNewLogisticsInfo(jLogisticsUpdateInfo, jOrder, userId);
                }
            }
        }
    }


    /**
     * 由taobao订单状态，直接更新x1c订单的流程状态，支付状态与审批状态
     */
    private static void setCurOrderStateForTaobaoOrder(JSONObject tempOrderInfo, JSONObject jOrder, String userId) throws Exception {
        // Sets the process, pay and approval state on jOrder in memory from the Taobao status;
        // approval is a100 in every branch, and a status not listed leaves all three unchanged.
        // The caller's addOrder or updateOrder saves the result.
        String status = tempOrderInfo.optString("status");
        // Three statuses map to process p111: no trade created and closed before payment both with
        // pay p200, and closed after refund with pay p203.
        if (status.equals("TRADE_NO_CREATE_PAY")) {//未创建支付宝交易
            OrderUtil.updateStateValue(jOrder, OrderStateType.processState, OrderState.p111, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.payState, OrderState.p200, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.approvalState, OrderState.a100, userId);
        } else if (status.equals("WAIT_BUYER_PAY")) {//等待买家付款
            OrderUtil.updateStateValue(jOrder, OrderStateType.processState, OrderState.p100, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.payState, OrderState.p200, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.approvalState, OrderState.a100, userId);
        } else if (status.equals("WAIT_SELLER_SEND_GOODS")) {//等待卖家发货
            OrderUtil.updateStateValue(jOrder, OrderStateType.processState, OrderState.p101, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.payState, OrderState.p201, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.approvalState, OrderState.a100, userId);
        } else if (status.equals("WAIT_BUYER_CONFIRM_GOODS")) {//等待买家确认收货
            // Mapping this status to p201 and p102 puts the order in the states that isCanUpdate
            // expects for codes 4 and 5, so a trade imported while awaiting confirmation can take
            // those paths later.
            OrderUtil.updateStateValue(jOrder, OrderStateType.processState, OrderState.p102, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.payState, OrderState.p201, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.approvalState, OrderState.a100, userId);
        } else if (status.equals("TRADE_BUYER_SIGNED")) {//已签收，货到付款专用
            OrderUtil.updateStateValue(jOrder, OrderStateType.processState, OrderState.p112, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.payState, OrderState.p201, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.approvalState, OrderState.a100, userId);
        } else if (status.equals("TRADE_FINISHED")) {//已完成
            OrderUtil.updateStateValue(jOrder, OrderStateType.processState, OrderState.p112, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.payState, OrderState.p201, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.approvalState, OrderState.a100, userId);
        } else if (status.equals("TRADE_CLOSED")) {//退款成功，已关闭
            OrderUtil.updateStateValue(jOrder, OrderStateType.processState, OrderState.p111, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.payState, OrderState.p203, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.approvalState, OrderState.a100, userId);
        } else if (status.equals("TRADE_CLOSED_BY_TAOBAO")) {//付款前交易关闭
            OrderUtil.updateStateValue(jOrder, OrderStateType.processState, OrderState.p111, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.payState, OrderState.p200, userId);
            OrderUtil.updateStateValue(jOrder, OrderStateType.approvalState, OrderState.a100, userId);
        }
    }


    /**
     * 根据淘宝订单状态、本地订单的流程状态与支付状态以及taobaoSendGoodsState判断已导入的订单该如何更新
     * 1：更新订单信息；2：更新物流并改为p102；3：更新物流并改为p112；4：改为p112；
     * 5：只标记taobaoSendGoodsState；0：不更新
     */
    private static String isCanUpdate(JSONObject taobaoOrder, JSONObject localOrder, boolean workWithERP) {
        // Decides from the Taobao status, the local process and pay states and the shipped marker
        // in the order's platform info; the rules are tested in order and the first match wins,
        // and any exception inside gives 0.
        try {
            String status = taobaoOrder.optString("status");
            JSONObject jStates = OrderUtil.getStates(localOrder);
            OrderState processState = OrderUtil.getProcessStateValue(jStates);
            OrderState payState = OrderUtil.getPayStateValue(jStates);
            String taobaoSendGoodsState = "";
            JSONObject jFromPlatformInfo = OrderUtil.getFromPlatformInfo(localOrder);
            if (jFromPlatformInfo != null) {
                taobaoSendGoodsState = jFromPlatformInfo.optString("taobaoSendGoodsState");
            }
            // Code 1: the local order is still unpaid and new (p200, p100) while Taobao already
            // shows payment or a later status, so the whole order is rebuilt.
            if (payState.equals(OrderState.p200) && processState.equals(OrderState.p100) &&
                    (status.equals("WAIT_SELLER_SEND_GOODS") ||
                            status.equals("WAIT_BUYER_CONFIRM_GOODS") ||
                            status.equals("TRADE_FINISHED"))) {
                return "1";//1 更新订单信息
            } else if (!workWithERP && payState.equals(OrderState.p201) && processState.equals(OrderState.p101)) {
                //没有配置系统与ERP对接的情形下才允许走这条路
                if (status.equals("WAIT_BUYER_CONFIRM_GOODS")) {
                    // Without ERP, a paid local order at p101 follows Taobao's shipment; any other
                    // status returns 0 here without trying the later rules. With ERP the same
                    // states fall through and end at 0, because the later rules need p102.
                    return "2";//更新物流，流程状态改为p102
                } else if (status.equals("TRADE_FINISHED")) {
                    return "3";//更新物流，流程状态改为p112
                }else{
                    return "0";
                }
            } else if (payState.equals(OrderState.p201) && processState.equals(OrderState.p102)
                    && status.equals("TRADE_FINISHED")) {
                // Rule 4 is tested before rule 5, so TRADE_FINISHED on a p201/p102 order always
                // gives 4, and 5 is returned only for WAIT_BUYER_CONFIRM_GOODS.
                return "4";//4更新订单状态为已签收
            } else if ((payState.equals(OrderState.p201) && processState.equals(OrderState.p102))
                    && taobaoSendGoodsState.equals("")
                    && (status.equals("WAIT_BUYER_CONFIRM_GOODS") ||
                    status.equals("TRADE_FINISHED"))) {
                // Any non-empty marker, not only Y, blocks this rule.
                return "5";//5 只标记淘宝订单已发货
            } else {
                return "0";//不允许更新
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * 标记淘宝订单的发货状态
     */
    private static void setTaobaoSendGoodsStateY(JSONObject jOrder, JSONObject taobaoOrder) throws Exception {
        // For WAIT_BUYER_CONFIRM_GOODS and TRADE_FINISHED it sets taobaoSendGoodsState to Y in the
        // order's platform info, creating that object if it is absent; other statuses leave jOrder
        // unchanged. isCanUpdate reads the same field for rule 5, so once it is set that rule
        // stops matching.
        String status = taobaoOrder.optString("status");
        if (status.equals("WAIT_BUYER_CONFIRM_GOODS")
                || status.equals("TRADE_FINISHED")) {
            //表示已对接过平台的【卖家已发货】状态，以免重复让平台发货
            JSONObject jFromPlatformInfo = OrderUtil.getFromPlatformInfo(jOrder);
            if (jFromPlatformInfo == null) {
                jFromPlatformInfo = new JSONObject();
            }
            jFromPlatformInfo.put("taobaoSendGoodsState", "Y");
            OrderUtil.setFromPlatformInfo(jOrder, jFromPlatformInfo);
        }
    }
}
