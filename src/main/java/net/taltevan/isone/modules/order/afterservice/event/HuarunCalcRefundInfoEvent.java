/*
 * Works out how a product refund is split across an order's payment records and stores the
 * resulting refund rows in the event context under "jRefunds". onEvent first gets, for each
 * payment record, what is still refundable after earlier approved after-sale documents
 * (getRealPayRecs, fed by getRefundMoneyObjByOrder and getOrderDeliveryPrice). It then sorts those
 * records by amount and has getActualPayRecs give each record a share of the refund in proportion
 * to what it paid. Each record then becomes a refund row through setRefundInfo. Finally,
 * totalEffectiveRefundInfo relabels cash rows and collapses points-like rows into one row per
 * interface id. Stored amounts are long values that onEvent converts with PriceUtil.divide100
 * before splitting.
 */
package net.taltevan.isone.modules.order.afterservice.event;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportHelper;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.SalesOrderUtil;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event handler configured through its eventName and condition properties; all per-call state
 * lives in the context map and in local variables, so an instance holds only that configuration.
 */
public class HuarunCalcRefundInfoEvent implements EventHandler {
    private String eventName;

    /**
     * Gate for onEvent: processing continues only when this is exactly "true"; any other value,
     * including null, makes onEvent return without touching the context.
     */
    private String condition;

    /**
     * Returns 1 on every path, including when the order, either amount string or the "true"
     * condition is missing, so a skipped run and a finished run look the same to the caller.
     * "totalProductRefundPrice" must parse as a long; a non-numeric value throws
     * NumberFormatException out of the handler. With PriceUtil.divide100, "2550" gives 25.50 for
     * both the product and the total refund.
     */
    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        JSONObject jOrder = (JSONObject) ctx.get("order_object");
        if (jOrder == null) {
            return 1;
        }
        String strTotalProductRefundPrice = (String) ctx.get("totalProductRefundPrice");
        if (StringUtils.isBlank(strTotalProductRefundPrice)) {
            return 1;
        }

        String strTotalOrderPayPrice = (String) ctx.get("totalOrderPayPrice");
        if (StringUtils.isBlank(strTotalOrderPayPrice)) {
            return 1;
        }

        if (!"true".equals(condition)) {
            return 1;
        }

        // Parsing happens after all the gates, so a malformed amount only throws when the handler
        // actually runs.
        long totalProductRefundPrice = Long.parseLong(strTotalProductRefundPrice);

        BigDecimal fOrderTotalPrice = new BigDecimal(strTotalOrderPayPrice);

        // The delivery refund starts at zero, so the total refund equals the product refund unless
        // the cap below changes it.
        double dDeliveryRefundPrice = 0;// 退配送费
        double dProductRefundPrice = PriceUtil.divide100(new BigDecimal(totalProductRefundPrice)).doubleValue();// 退商品费
        double dTotalRefundPrice = PriceUtil.divide100(new BigDecimal(totalProductRefundPrice)).doubleValue();// 退总费用

        JSONArray jRefunds = new JSONArray();// 退款详情
        JSONObject realPayRecsObj = getRealPayRecs(jOrder, "");// 真实支付方式
        String canRefundDelivery = PriceUtil.divide100(realPayRecsObj.optLong("canRefundDelivery"));// 可退送货费
        // dDeliveryRefundPrice is 0 here, so this branch runs only when canRefundDelivery is
        // negative; the delivery share and the total are then recomputed to two places.
        if (new BigDecimal(dDeliveryRefundPrice).compareTo(new BigDecimal(canRefundDelivery)) > 0) {
            dDeliveryRefundPrice = new BigDecimal(canRefundDelivery).doubleValue();
            dTotalRefundPrice = new BigDecimal(dDeliveryRefundPrice).add(new BigDecimal(dProductRefundPrice))
                    .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        // Sorted ascending by fPayMoneyAmount, so the last active record, which absorbs the
        // rounding remainder in getActualPayRecs, is the one with the largest amount.
        JSONArray realPayRecs = realPayRecsObj.optJSONArray("realPayRecs");// 真实支付方式
        List<JSONObject> payRecs = Util.toJSONObjectList(realPayRecs);
        listSort(payRecs);
        realPayRecs = Util.toJSONArray(payRecs);
        BigDecimal totalPrice = BigDecimal.ZERO;
        BigDecimal productPrice = BigDecimal.ZERO;

        // Sums only active records (state "1"); amounts stored as Double or String are counted,
        // and other types such as Integer or Long are skipped. Example: active 30.0 and "70.00"
        // give 100.00.
        for (JSONObject md : payRecs) {
            String state = md.optString("state");
            if (!"1".equals(state)) {
                continue;
            }
            Object fieldPrice = md.opt("fPayMoneyAmount");
            if (fieldPrice instanceof Double) {
                totalPrice = totalPrice.add(new BigDecimal((Double) fieldPrice));
            }
            if (fieldPrice instanceof String) {
                totalPrice = totalPrice.add(new BigDecimal((String) fieldPrice));
            }

        }
        // Product part of what was paid: for example, 100.00 paid minus 10.00 refundable delivery
        // gives 90.00, which is the base for each record's product share.
        productPrice = totalPrice.subtract(new BigDecimal(canRefundDelivery)).setScale(2, BigDecimal.ROUND_HALF_UP);

        BigDecimal realPrice = BigDecimal.ZERO;// 真实支付金额
        // getActualPayRecs changes the sorted array in place and returns it; records given a zero
        // amount are removed, while records whose state is not "1" stay in with their original
        // amounts.
        realPayRecs = getActualPayRecs(realPayRecs, productPrice.doubleValue(), new BigDecimal(canRefundDelivery).doubleValue(),
                dTotalRefundPrice, dProductRefundPrice, dDeliveryRefundPrice);
        BigDecimal realPriceCount = BigDecimal.ZERO;// 真实支付金额总和
        int count = 0;
        int size = realPayRecs.length();// 用于统计循环条数
        double ration = 0;

        List<JSONObject> refundInfoList =  new ArrayList<JSONObject>();

        // One refund row per remaining record, each built from a copy parsed from the record's
        // JSON text.
        for (int i = 0; i < size; i++) {
            JSONObject md = realPayRecs.optJSONObject(i);
            JSONObject refundInfo = new JSONObject();
            JSONObject jRealPayRec = new JSONObject(md.toString());
            // The order must carry "operatorInfo", because setRefundInfo reads operator fields
            // from it without a null check.
            setRefundInfo(refundInfo, jRealPayRec, jOrder.optJSONObject("operatorInfo"));// 设置退款信息
            realPriceCount = realPriceCount.add(realPrice).setScale(2, BigDecimal.ROUND_HALF_UP);// 计算总退款金额
            refundInfoList.add(refundInfo);
        }
        // 执行合并操作
        List<JSONObject> effectiveRefundInfo = totalEffectiveRefundInfo(refundInfoList);
        // The merge relabels cash rows to their rollback interface and collapses points-like rows
        // per interface id before the result is published.
        jRefunds = Util.toJSONArray(effectiveRefundInfo);
        // When the merge yields no rows, ctx is left untouched, so any earlier "jRefunds" value
        // stays.
        if (jRefunds != null && jRefunds.length() > 0) {

            ctx.put("jRefunds", jRefunds);
        }

        return 1;
    }

    /***
     * 查询真实支付方式
     *
     * @param jOrder
     *            订单对象
     * @param returnOrderId
     *            退货单id
     * @return
     * @throws Exception
     */
    private JSONObject getRealPayRecs(JSONObject jOrder, String returnOrderId) throws Exception {
        // Returns null for an empty order. Otherwise it returns an object with two keys.
        // "realPayRecs" holds copies of the order's payment records, each with payMoneyAmount
        // reduced by what earlier after-sale documents already refunded through the same
        // interface. "canRefundDelivery" holds the delivery amount still refundable.
        JSONObject result = null;
        JSONArray realPayRecs = null;
        if (jOrder == null || jOrder.length() == 0) {
            return result;
        }
        result = new JSONObject();
        realPayRecs = new JSONArray();

        // The document with id returnOrderId is left out of the refund history, so it is not
        // counted against itself; onEvent passes "".
        JSONObject refundMoneyObj = getRefundMoneyObjByOrder(jOrder, returnOrderId);
        JSONObject refundDetailMoney = (refundMoneyObj == null || refundMoneyObj.length() == 0) ? null : refundMoneyObj
                .optJSONObject("refundDetailMoney");// 退款总金额明细

        BigDecimal realPayMoneyAmount = BigDecimal.ZERO;// 真实支付金额
        BigDecimal realPayMoneyAmountCount = BigDecimal.ZERO;// 真实支付金额总数
        // negativePrice carries the amount by which one interface was over-refunded into the
        // following records, which absorb it.
        BigDecimal negativePrice = BigDecimal.ZERO;// 由于多退商品费而导致的费用

        JSONArray payRecs = OrderUtil.getPayRecArrayInfo(jOrder);

        BigDecimal canRefundDelivery = BigDecimal.ZERO;// 本次可退运费
        BigDecimal actualDelivery = BigDecimal.ZERO;// 真实可退运费（不包括积分和电子币）
        long orderDeliveryPrice = getOrderDeliveryPrice(jOrder);// 订单实际运费
        long totalRefundDelivery = refundMoneyObj.optLong("totalRefundDelivery");// 已经退了的运费
        // If more delivery was already refunded than the order's net delivery fee,
        // canRefundDelivery stays 0 rather than going negative. Example: a 1000 fee with 300
        // already refunded gives 700.
        if (orderDeliveryPrice >= totalRefundDelivery) {
            canRefundDelivery = new BigDecimal(orderDeliveryPrice).subtract(new BigDecimal(totalRefundDelivery));
        }
        for (int i = 0; i < payRecs.length(); i++) {
            JSONObject payRec = payRecs.optJSONObject(i);
            JSONObject realPayRec = new JSONObject(payRec.toString());
            long payMoneyAmount = payRec.optLong("payMoneyAmount");
            // Only interfaces with a recorded refund total are reduced; other records keep their
            // full payMoneyAmount and do not use up negativePrice.
            if (refundDetailMoney != null && refundDetailMoney.length() > 0
                    && StringUtils.isNotBlank(refundDetailMoney.optString(payRec.optString("payInterfaceId")))) {
                // Trace: record A paid 500 with 700 refunded, giving a real amount of 0 and
                // negativePrice 200. A later record B paid 1000 with 300 refunded, giving 700; the
                // carried 200 is taken off, leaving 500 with negativePrice back at 0. Had B's
                // remainder been 150, it would drop to 0 and 50 would carry on to the next record.
                if (payMoneyAmount < refundDetailMoney.optLong(payRec.optString("payInterfaceId"))) {
                    realPayMoneyAmount = BigDecimal.ZERO;
                    negativePrice = negativePrice.add(new BigDecimal(payMoneyAmount).subtract(
                            new BigDecimal(refundDetailMoney.optString(payRec.optString("payInterfaceId")))).abs());
                } else {
                    realPayMoneyAmount = new BigDecimal(payMoneyAmount).subtract(new BigDecimal(refundDetailMoney.optString(payRec
                            .optString("payInterfaceId"))));
                    // The test is strictly greater, so when the remainder equals the carry, the
                    // else branch sets both to zero.
                    if (realPayMoneyAmount.compareTo(negativePrice) == 1) {// 实退金额绝对值大于由于多退商品费而导致的折扣金额
                        realPayMoneyAmount = realPayMoneyAmount.subtract(negativePrice);// 折抵掉部分金额后的实退金额
                        negativePrice = BigDecimal.ZERO;
                    } else {
                        negativePrice = negativePrice.subtract(realPayMoneyAmount);
                        realPayMoneyAmount = BigDecimal.ZERO;
                    }
                }
            } else {
                realPayMoneyAmount = new BigDecimal(payMoneyAmount);
            }
            // Only amounts that SalesReportHelper.isElectronicMoney rejects count toward the cap
            // on the delivery refund.
            if (!SalesReportHelper.isElectronicMoney(payRec.optString("payInterfaceId"))) {
                actualDelivery = actualDelivery.add(realPayMoneyAmount);
            }
            OrderPriceUtil.setPriceLongValue(realPayRec, OrderPayPriceKey.payMoneyAmount, realPayMoneyAmount.longValue());
            realPayRecs.put(realPayRec);
        }
        // 本次退款运费不能超过实际可退运费
        if (canRefundDelivery.compareTo(actualDelivery) > 0) {
            canRefundDelivery = actualDelivery;
        }
        // canRefundDelivery is stored as a long in the order's price units; onEvent converts it
        // with divide100.
        result.put("canRefundDelivery", canRefundDelivery.longValue());// 可退运费
        result.put("realPayRecs", realPayRecs);// 真实支付方式
        return result;
    }

    /**
     * 获取已退除此售后单外所有售后单的已退款总金额；
     *
     * @param jOrder
     *            订单对象
     * @param returnOrderId
     *            退货单号
     * @throws Exception
     */
    private static JSONObject getRefundMoneyObjByOrder(JSONObject jOrder, String returnOrderId) throws Exception {
        // Returns null only when SalesOrderUtil yields no list. Otherwise it returns
        // "refundDetailMoney" (refunded money summed per refund interface id), "totalRefundPrice"
        // as a BigDecimal and "totalRefundDelivery" as a string.
        JSONObject result = null;
        BigDecimal totalRefundPrice = BigDecimal.ZERO;// 已退款总金额
        BigDecimal totalRefundDelivery = BigDecimal.ZERO;// 已经退了的运费
        List<JSONObject> afterInfoList = SalesOrderUtil.getAllAfterDocSameStateForSalesOrder(jOrder, "");// 售后单
        if (afterInfoList == null) {
            return result;
        }
        result = new JSONObject();
        JSONObject refundDetailMoney = new JSONObject();// 退款信息汇总
        for (JSONObject afterOrder : afterInfoList) {
            if (afterOrder == null || afterOrder.length() == 0) {
                continue;
            }
            // The comparison uses optString, so with returnOrderId "" any document that lacks an
            // id is skipped as well.
            if (StringUtils.equals(afterOrder.optString("id"), returnOrderId)) {
                continue;
            }
            JSONObject states = afterOrder.optJSONObject("states");
            // Documents with no approval state, or with approval state state_0 or state_2, count
            // toward neither the delivery total nor the money totals.
            if (states == null || states.optJSONObject("approveState") == null) {
                continue;
            }
            if (StringUtils.equals(AfterSaleState.state_0.name(), states.optJSONObject("approveState").optString("state"))) {
                continue;
            }
            if (StringUtils.equals(AfterSaleState.state_2.name(), states.optJSONObject("approveState").optString("state"))) {
                continue;
            }
            // deliveryPrice counts as 0 when absent.
            totalRefundDelivery = totalRefundDelivery.add(new BigDecimal(afterOrder.optLong("deliveryPrice", 0L)));
            JSONArray refundInfo = afterOrder.optJSONArray("refundInfo");
            if (refundInfo == null) {
                continue;
            }

            for (int i = 0; i < refundInfo.length(); i++) {
                JSONObject refundDetail = refundInfo.optJSONObject(i);
                totalRefundPrice = totalRefundPrice.add(new BigDecimal(refundDetail.optLong("money")));
                String refundInterfaceId = refundDetail.optString("refundInterfaceId");
                // payi_300 refunds are booked under payi_2, so getRealPayRecs, which looks them up
                // by payInterfaceId, takes them off the payi_2 payment record.
                if (StringUtils.equals(refundInterfaceId, "payi_300")) {
                    refundInterfaceId = "payi_2";
                }
                // The first amount for an id creates the entry and later ones add to it; for
                // example, 300 then 200 under the same id give 500.
                if (StringUtils.isNotBlank(refundDetailMoney.optString(refundInterfaceId))) {
                    long money = refundDetailMoney.optLong(refundInterfaceId);
                    money += refundDetail.optLong("money");
                    refundDetailMoney.put(refundInterfaceId, money);
                } else {
                    refundDetailMoney.put(refundInterfaceId, refundDetail.optLong("money"));
                }
            }
        }
        result.put("refundDetailMoney", refundDetailMoney);
        result.put("totalRefundPrice", totalRefundPrice);
        result.put("totalRefundDelivery", totalRefundDelivery.longValue() + "");
        return result;
    }

    /**
     * 合并部分信息，将合并后的信息基础对象赋值给totalPayRecs；作用对象是totalPayRecs当中的如下项： <br>
     * 1. 当payInterfaceId是payi_2，即“现金支付”的时候，将它和payi_11,payi_4相关支付项进行合并;
     *
     * @param totalPayRecs
     * @return
     */
    private static List<JSONObject> totalEffectivePayRecs(List<JSONObject> totalPayRecs) throws Exception {
        // Returns null for null or empty input and keeps only active records. The get() calls on
        // "state", "payInterfaceId" and "fPayMoneyAmount" throw JSONException when the key is
        // missing.
        if (totalPayRecs == null || totalPayRecs.size() == 0) {
            return null;
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        Map<String, JSONObject> payRecMap = new HashMap<String, JSONObject>();

        for (JSONObject payRec : totalPayRecs) {
            if (payRec == null) {
                continue;
            }
            JSONObject newPayRec = new JSONObject(payRec.toString());
            String state = newPayRec.get("state").toString();
            if (!"1".equals(state)) {
                continue;
            }
            String payInterfaceId = newPayRec.get("payInterfaceId").toString();
            // A cash record is relabelled to the cash interface's rollbackId, or to payi_4 when
            // that is blank, taking the new interface's name and clearing tranSerialNo and
            // paymentId.
            if ("payi_2".equals(payInterfaceId)) {// 如果类型是现金支付
                JSONObject payInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
                if (StringUtils.isNotBlank(payInterface.optString("rollbackId"))) {
                    payInterfaceId = payInterface.optString("rollbackId");
                } else {
                    payInterfaceId = "payi_4";
                }
                JSONObject newPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
                newPayRec.put("payInterfaceId", payInterfaceId);
                newPayRec.put("refundInterfaceId", payInterfaceId);
                newPayRec.put("paymentName", newPayInterface.optString("payInterfaceName"));
                newPayRec.put("tranSerialNo", "");
                newPayRec.put("paymentId", "");
            }
            // Records whose final id is payi_4, payi_11 or payi_300 collapse into one record per
            // id. The first record's fields are kept, and fPayMoneyAmount becomes the two-place
            // sum; for example, "3.20" and "1.05" give "4.25".
            if ("payi_4".equals(payInterfaceId) || "payi_11".equals(payInterfaceId) || "payi_300".equals(payInterfaceId)) {// 如果类型是积分或电子币
                BigDecimal payRecMoneyAmount = new BigDecimal(newPayRec.get("fPayMoneyAmount").toString());
                if (payRecMap.get(payInterfaceId) != null) {
                    JSONObject tempPayRec = payRecMap.get(payInterfaceId);
                    double payMoneyAmount = new BigDecimal(tempPayRec.get("fPayMoneyAmount").toString()).doubleValue();
                    double recPayMoneyAmount = payRecMoneyAmount.add(new BigDecimal(payMoneyAmount))
                            .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    tempPayRec.put("fPayMoneyAmount", recPayMoneyAmount + "");
                    mergeData(tempPayRec, newPayRec);
                    payRecMap.put(payInterfaceId, tempPayRec);
                } else {
                    newPayRec.put("fPayMoneyAmount", payRecMoneyAmount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "");
                    payRecMap.put(payInterfaceId, newPayRec);
                }
            } else {
                list.add(newPayRec);
            }
        }
        if (payRecMap != null) {
            // Merged records go after all unmerged ones, in HashMap iteration order, each tagged
            // with the exchange rate from InteractionUtils.
            for (Iterator iterator = payRecMap.keySet().iterator(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                JSONObject payi4Rec = payRecMap.get(key);
                //处理积分和电子币的汇率比例
                double rateOfExchange = InteractionUtils.getRateOfRmb2IntegralExchange();
                payi4Rec.put("rateOfExchange", rateOfExchange);
                list.add(payi4Rec);
            }
        }
        return list;
    }

    /***
     * 生成退款方式信息
     *
     * @param jRefundInfo
     *            target
     * @param payRec
     *            source
     * @param operatorInfo
     *            操作员信息
     * @throws Exception
     */
    public static void setRefundInfo(JSONObject jRefundInfo, JSONObject payRec, JSONObject operatorInfo) throws Exception {
        // 金额
        String fPayMoneyAmount = payRec.optString("fPayMoneyAmount");
        // fPayMoneyAmount is copied as a string to fMoney and later parsed as a BigDecimal for
        // money, so a blank or non-numeric amount throws NumberFormatException there.
        jRefundInfo.put("fMoney", fPayMoneyAmount);
        // 退款方式
        String paymentName = payRec.optString("paymentName");
        jRefundInfo.put("refundWay", paymentName);
        // 银行id
        String paymentId = payRec.optString("paymentId");
        jRefundInfo.put("paymentId", paymentId == null ? "" : paymentId);
        // 退款方式
        String payInterfaceId = payRec.optString("payInterfaceId");
        // refundWayId and refundInterfaceId both take the payment's interface id;
        // totalEffectiveRefundInfo later keys its merge on refundInterfaceId.
        jRefundInfo.put("refundWayId", payInterfaceId);
        // 退款类型Id
        jRefundInfo.put("refundInterfaceId", payInterfaceId);
        // 户名
        jRefundInfo.put("accountName", "");
        // 银行
        jRefundInfo.put("openBank", "");
        // 开户行
        jRefundInfo.put("cardId", payRec.optString("cardId"));
        // 银行账号
        jRefundInfo.put("bankAccount", payRec.optString("bankAccount"));
        // 如果银行账号为空，则赋值银联帐号
        if (StringUtils.isBlank(jRefundInfo.optString("bankAccount")) && StringUtils.isNotBlank(payRec.optString("tranSerialNo"))) {
            // Together, these two checks set bankAccount to cardNumber whenever bankAccount is
            // blank and cardNumber is not; a record with a serial number but no card number still
            // ends with a blank account.
            jRefundInfo.put("bankAccount", payRec.optString("cardNumber"));
        }
        // 如果银行账号为空，则赋值银联帐号
        if (StringUtils.isBlank(jRefundInfo.optString("bankAccount")) && StringUtils.isNotBlank(payRec.optString("cardNumber"))) {
            jRefundInfo.put("bankAccount", payRec.optString("cardNumber"));
        }
        // 退款金额
        jRefundInfo.put("money", new BigDecimal(fPayMoneyAmount).doubleValue());
        // 备注
        jRefundInfo.put("remarks", "");
        // 银行账户id
        String bankAccountId = payRec.optString("bankAccountId");
        // bankAccountId and rateOfExchange are copied only when non-blank, so rows without them
        // leave out those keys.
        if (StringUtils.isNotBlank(bankAccountId)) {
            jRefundInfo.put("bankAccountId", bankAccountId);
        }
        String rateOfExchange = payRec.optString("rateOfExchange");
        if (StringUtils.isNotBlank(rateOfExchange)) {
            jRefundInfo.put("rateOfExchange", rateOfExchange);
        }
        // 操作员
        String operator = operatorInfo.optString("operator");
        jRefundInfo.put("operator", operator == null ? "" : operator);
        // 操作员id
        String operatorId = operatorInfo.optString("operatorId");
        jRefundInfo.put("operatorId", operatorId == null ? "" : operatorId);

        // payRecId and realPayRecId are carried over so totalEffectiveRefundInfo can record, in
        // originalRefund, which payment a relabelled cash row came from.
        String payRecId = payRec.optString("payRecId"); // 支付流水id
        jRefundInfo.put("payRecId", payRecId == null ? "" : payRecId);

        String realPayRecId = payRec.optString("realPayRecId"); // 真实退款id
        jRefundInfo.put("realPayRecId", realPayRecId == null ? "" : realPayRecId);
    }

    /**
     * Fills in only the keys that oldData lacks, so for any key both objects hold, the first
     * merged record's value wins and is never overwritten.
     */
    private static void mergeData(JSONObject oldData, JSONObject newData) throws Exception {
        if (newData == null) {
            return;
        }
        for (Iterator it = newData.keys(); it.hasNext(); ) {
            String fieldName = (String) it.next();
            if (oldData.opt(fieldName) == null) {
                oldData.put(fieldName, newData.opt(fieldName));
            }
        }
    }

    /**
     * 合并部分信息，将合并后的信息基础对象赋值给refundInfo；作用对象是refundInfo当中的如下项： <br>
     * 1. 当refundInterfaceId是payi_2，即“现金支付”的时候，将它和payi_11,payi_4相关支付项进行合并;
     *
     * @param refundInfo
     * @return
     */
    List<JSONObject> totalEffectiveRefundInfo(List<JSONObject> refundInfo) throws Exception {
        // Null passes through unchanged, and an empty list gives an empty list. Every row is
        // copied through its JSON text before any change, so the caller's rows are not modified.
        if (refundInfo == null) {
            return refundInfo;
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        Map<String, JSONObject> refundMap = new HashMap<String, JSONObject>();
        for (JSONObject refund : refundInfo) {
            JSONObject newRefund = new JSONObject(refund.toString());
            String refundInterfaceId = newRefund.optString("refundInterfaceId");
            // A cash row keeps its original interface id, payment ids and money in originalRefund
            // before being relabelled to the cash interface's rollbackId, or to payi_4 when that
            // is blank.
            if ("payi_2".equals(refundInterfaceId)) {
                JSONObject originalRefund = new JSONObject();
                originalRefund.put("refundInterfaceId", refundInterfaceId);
                originalRefund.put("payRecId", newRefund.optString("payRecId"));
                originalRefund.put("realPayRecId", newRefund.optString("realPayRecId"));
                originalRefund.put("money", newRefund.optString("money"));
                newRefund.put("originalRefund", originalRefund);
                JSONObject payInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(refundInterfaceId);//获取现金
                if (StringUtils.isNotBlank(payInterface.optString("rollbackId"))) {
                    refundInterfaceId = payInterface.optString("rollbackId");
                } else {
                    refundInterfaceId = "payi_4";//获取积分
                }
                JSONObject newPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(refundInterfaceId);
                newRefund.put("refundWayId", refundInterfaceId);
                newRefund.put("refundInterfaceId", refundInterfaceId);
                newRefund.put("refundWay", newPayInterface.optString("payInterfaceName"));
                newRefund.put("tranSerialNo", "");
            }
            // Rows whose final id is payi_4, payi_11 or payi_300 collapse into one row per id,
            // with money and fMoney set to the two-place sum. For example, 3.20 plus a relabelled
            // cash row of 1.05 gives "4.25". Through mergeData, at most one originalRefund
            // survives in each merged row.
            if ("payi_4".equals(refundInterfaceId) || "payi_11".equals(refundInterfaceId) || "payi_300".equals(refundInterfaceId)) {
                BigDecimal payRecMoneyAmount = new BigDecimal(newRefund.optString("money"));
                if (refundMap.get(refundInterfaceId) != null) {
                    JSONObject tempRefund = refundMap.get(refundInterfaceId);
                    double payMoneyAmount = new BigDecimal(tempRefund.optString("money")).doubleValue();
                    double recPayMoneyAmount = payRecMoneyAmount.add(new BigDecimal(payMoneyAmount))
                            .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    tempRefund.put("money", recPayMoneyAmount + "");
                    tempRefund.put("fMoney", recPayMoneyAmount + "");
                    mergeData(tempRefund, newRefund);
                    refundMap.put(refundInterfaceId, tempRefund);
                } else {
                    newRefund.put("money", payRecMoneyAmount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "");
                    newRefund.put("fMoney", payRecMoneyAmount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "");
                    refundMap.put(refundInterfaceId, newRefund);
                }
            } else {
                list.add(newRefund);
            }
        }
        if (refundMap != null) {
            // Merged rows are appended after all other rows, in HashMap iteration order, so their
            // order among themselves is unspecified; each gets the current exchange rate from
            // InteractionUtils.
            for (Iterator iterator = refundMap.keySet().iterator(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                JSONObject payi4Rec = refundMap.get(key);
                double rateOfExchange = InteractionUtils.getRateOfRmb2IntegralExchange();
                payi4Rec.put("rateOfExchange", rateOfExchange);
                list.add(payi4Rec);
            }
        }
        return list;
    }

    /**
     * Adds deliveryPrice to money and fMoney of the first row whose refundInterfaceId is non-blank
     * and not electronic money per SalesReportHelper, stores the results as two-place BigDecimals,
     * then stops. Example: money 20.00 with deliveryPrice 5 becomes 25.00. Exceptions are printed
     * and swallowed.
     */
    private static void addDeliveryPriceToElectronicMoney(JSONArray refundInfo, double deliveryPrice) {
        try {
            if (refundInfo == null || refundInfo.length() == 0) {
                return;
            }
            for (int i = 0; i < refundInfo.length(); i++) {
                JSONObject refund = refundInfo.optJSONObject(i);
                String refundInterfaceId = refund.optString("refundInterfaceId");
                if (StringUtils.isBlank(refundInterfaceId) || SalesReportHelper.isElectronicMoney(refundInterfaceId)) {
                    continue;
                }
                refund.put("money", new BigDecimal(refund.optDouble("money")).add(new BigDecimal(deliveryPrice)).setScale(2, BigDecimal.ROUND_HALF_UP));
                refund.put("fMoney", new BigDecimal(refund.optDouble("fMoney")).add(new BigDecimal(deliveryPrice)).setScale(2, BigDecimal.ROUND_HALF_UP));
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Net delivery fee is totalDeliveryPrice minus deliveryProductPreferPrice. It is 0 when the
     * discount exceeds the fee, when the order is null or when reading the prices throws. Example:
     * 800 and 300 give 500; 200 and 300 give 0.
     */
    private long getOrderDeliveryPrice(JSONObject jOrder) {
        long result = 0;
        try {
            if (jOrder == null) {
                return result;
            }
            JSONObject priceInfo = OrderUtil.getPriceInfo(jOrder);
            long orderDeliveryPrice = OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.totalDeliveryPrice);// 订单配送费
            long totalDeliveryPreferPrice = OrderPriceUtil.getPriceLongValue(priceInfo, OrderPriceKey.deliveryProductPreferPrice);//配送费优惠
            result =  (orderDeliveryPrice >= totalDeliveryPreferPrice) ? orderDeliveryPrice - totalDeliveryPreferPrice : result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 首先定性，我们需要将电子币和积分剔除出去；确定线上所有可以退款的支付方式是哪些，例如转账，支付宝、微信等；
     * 这里注意payi_2,虽然也是线上支付方式；但是其代表的是特殊的现金支付，它的退款会被记为积分或者电子币；
     * 然后计算它们的退款比例，然后按照配送费计算退款配送费，用剩余商品费计算退款商品费，这样就得到每一种在线退款方式的退款额度；
     * 最后将以上的金额算入到payrecs当中，这样我们就能得到符合前端显示的各种退款比例；注意一个点，由于之前的计算会产生精度损失，
     * 所不能保证每一种在线退款的累加就等于此次需要退的总金额；所以需要在最后遍历完payRecs之后，要手动添加累加差值，确保其和退款金额等比；
     *
     * @param payRecs           payRec array
     * @param orderProductPrice 订单当中的商品费
     * @param orderDeliveryPrice----订单当中的配送费
     * @param totalRefundPrice  本次总退款金额
     * @param productRefundPrice 本次商品退货费用
     * @param deliveryRefundPrice 本次配送费退货费用
     * @return 返回计算后真实支付
     */
    private JSONArray getActualPayRecs(JSONArray payRecs, double orderProductPrice, double orderDeliveryPrice, double totalRefundPrice, double productRefundPrice, double deliveryRefundPrice) {
        // Works on payRecs in place and returns the same array; if anything throws, the stack
        // trace is printed and the partly updated array is returned.
        try {
            JSONArray onlinePayRecs = new JSONArray();
            BigDecimal onlineTotalPrice = BigDecimal.ZERO;

            // 计算所有线上的支付方式，同时也可以初步计算当前的real amount;
            int len = payRecs.length();
            // Collects active non-electronic records and totals their amounts; only Double and
            // String amounts count toward the total, though every such record joins onlinePayRecs.
            for (int i = 0; i < len; i++) {
                JSONObject md = payRecs.optJSONObject(i);
                String state = md.optString("state");
                if ("1".equals(state)) {
                    if (!SalesReportHelper.isElectronicMoney(md.optString("payInterfaceId"))) {// 非电子币
                        Object fieldPrice = md.opt("fPayMoneyAmount");
                        if (fieldPrice instanceof Double) {
                            onlineTotalPrice = onlineTotalPrice.add(new BigDecimal((Double) fieldPrice));
                        }
                        if (fieldPrice instanceof String) {
                            onlineTotalPrice = onlineTotalPrice.add(new BigDecimal((String) fieldPrice));
                        }

                        onlinePayRecs.put(md);
                    }
                }
            }

            JSONObject onlinePayRec = new JSONObject();
            double rateCount = 0;// 比例总和
            double deliveryPriceCount = 0;// 配送费退款总和

            int len1 = onlinePayRecs.length();
            for (int i = 0; i < len1; i++) {
                JSONObject md = onlinePayRecs.optJSONObject(i);
                double price = md.optDouble("fPayMoneyAmount");// 某一类支付方式支付的总金额

                double rate = 0;// 比例
                // rate is the record's share of the online total, to four places; when the total
                // is zero, every rate stays 0.
                if (onlineTotalPrice.compareTo(BigDecimal.ZERO) != 0) {
                    rate = new BigDecimal(price).divide(onlineTotalPrice, 4, BigDecimal.ROUND_HALF_UP).doubleValue();
                }
                double deliveryPrice = new BigDecimal(orderDeliveryPrice).multiply(new BigDecimal(rate)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();// 配送费退款部分

                // The last online record takes what remains of the rate and the delivery fee, so
                // the parts add up exactly to orderDeliveryPrice. Example: shares of 30 and 70 out
                // of 100 with a 10.00 fee give 0.3, 3.00 and 27.00, then 0.7, 7.00 and 63.00.
                if (i == len1 - 1) {// 最后一条
                    rate = new BigDecimal("1").subtract(new BigDecimal(rateCount)).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
                    deliveryPrice = new BigDecimal(orderDeliveryPrice).subtract(new BigDecimal(deliveryPriceCount)).setScale(2,
                            BigDecimal.ROUND_HALF_UP).doubleValue();
                }

                price = new BigDecimal(price).subtract(new BigDecimal(deliveryPrice)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                rateCount = new BigDecimal(rateCount).add(new BigDecimal(rate)).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
                deliveryPriceCount = new BigDecimal(deliveryPriceCount).add(new BigDecimal(deliveryPrice)).setScale(2,
                        BigDecimal.ROUND_HALF_UP).doubleValue();
                JSONObject payRec = new JSONObject();
                payRec.put("deliveryRate", rate + "");
                payRec.put("deliveryPrice", deliveryPrice + "");
                payRec.put("price", price + "");
                // Entries are keyed by payRecId, so records that share an id overwrite each other
                // here.
                onlinePayRec.put(md.optString("payRecId"), payRec);
            }

            double priceCount = 0;

            int len2 = payRecs.length();
            for (int i = 0; i < len2; i++) {
                JSONObject payRec = payRecs.optJSONObject(i);
                String state = payRec.optString("state");
                if ("1".equals(state)) {
                    double fPayMoneyAmount = 0;
                    // Product share: a zero orderProductPrice leaves 0, and a full refund keeps
                    // the whole paid amount. Otherwise the share is paid divided by
                    // orderProductPrice, to four places, times productRefundPrice. Example: 40 of
                    // 100 with a 50 refund gives 0.4 × 50 = 20.00; 10 of 30 with 15 gives 0.3333 ×
                    // 15 = 4.9995, which rounds to 5.00.
                    if (orderProductPrice != 0) {
                        if (orderProductPrice != productRefundPrice) {

                            fPayMoneyAmount = new BigDecimal(payRec.optDouble("fPayMoneyAmount")).divide(
                                    new BigDecimal(orderProductPrice), 4, BigDecimal.ROUND_HALF_UP).multiply(
                                    new BigDecimal(productRefundPrice)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                        } else {
                            fPayMoneyAmount = payRec.optDouble("fPayMoneyAmount");
                        }
                    }
                    if (!SalesReportHelper.isElectronicMoney(payRec.optString("payInterfaceId"))) {
                        // When a delivery refund applies, online records instead get their product
                        // part (price without its delivery share, scaled as above) plus
                        // deliveryRefundPrice times their delivery rate.
                        if (orderDeliveryPrice != 0 && deliveryRefundPrice != 0) {
                            JSONObject onlinePayRecObj = onlinePayRec.optJSONObject(payRec.optString("payRecId"));
                            double price = onlinePayRecObj.optDouble("price");
                            double rate = onlinePayRecObj.optDouble("deliveryRate");
                            double productPrice = 0;// 商品金额
                            if (orderProductPrice != 0) {
                                productPrice = new BigDecimal(price).divide(new BigDecimal(orderProductPrice), 4,
                                        BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(productRefundPrice)).setScale(2,
                                        BigDecimal.ROUND_HALF_UP).doubleValue();
                            }
                            double deliveryPrice = new BigDecimal(deliveryRefundPrice).multiply(new BigDecimal(rate)).setScale(2,
                                    BigDecimal.ROUND_HALF_UP).doubleValue();// 配送费金额

                            fPayMoneyAmount = new BigDecimal(productPrice).add(new BigDecimal(deliveryPrice)).setScale(2,
                                    BigDecimal.ROUND_HALF_UP).doubleValue();
                        }
                    }

                    // The last record with state "1" gets totalRefundPrice minus the running sum,
                    // which absorbs rounding so the rows add up to the refund total.
                    if (CommonCalcRefundInfoEvent.isLastActivePayRec(payRecs, i)) {// 最后一条
                        fPayMoneyAmount = new BigDecimal(totalRefundPrice).subtract(
                                new BigDecimal(priceCount))
                                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    }
                    // Zero-amount records are removed, and the index and length step back so the
                    // next record, now at i, is not skipped; the removed object still gets its
                    // fields set and adds 0 to priceCount.
                    if (fPayMoneyAmount == 0) {
                        payRecs.remove(i);
                        i--;
                        len2--;
                    }

                    payRec.put("fPayMoneyAmount", fPayMoneyAmount + "");
                    // payMoneyAmount is written back through PriceUtil.multiply100 as a long
                    // string, so 20.00 gives "2000".
                    payRec.put("payMoneyAmount", PriceUtil.multiply100(new BigDecimal(fPayMoneyAmount)).longValue() + "");
                    priceCount = new BigDecimal(priceCount).add(
                            new BigDecimal(fPayMoneyAmount))
                            .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return payRecs;
    }

    /**
     * Sorts in place, ascending by fPayMoneyAmount; a missing or non-numeric amount counts as 0,
     * and Collections.sort keeps records with equal amounts in their original order.
     */
    public static void listSort(List<JSONObject> list) throws Exception {
        Collections.sort(list, new Comparator<Object>() {// 按照金额从小到大排序
            public int compare(Object o1, Object o2) {
                JSONObject j1 = ((JSONObject) o1);
                JSONObject j2 = ((JSONObject) o2);
                Double d1 = j1.optDouble("fPayMoneyAmount", 0);
                Double d2 = j2.optDouble("fPayMoneyAmount", 0);
                return d1.compareTo(d2);
            }
        });
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
