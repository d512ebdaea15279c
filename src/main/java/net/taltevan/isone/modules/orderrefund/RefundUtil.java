/*
 * Reads, updates and executes refund documents held as org.json objects, whose refundInfo array
 * lists refund records with money, factRefundPrice, state and refundInterfaceId. Accessors read
 * and write single fields of one document, while checkOrderIsRefunded and getDifferRefundPrice
 * compare the summed money with the summed factRefundPrice. doRefund loads the original order,
 * attaches matching pay record ids through setPayRecId, then sends each eligible record to the
 * payment object found for its refundInterfaceId and gathers the outcomes into one result.
 * getRealPayRecs copies an order's pay records and lowers each amount by what after-sale and
 * refund documents already refunded through the same interface.
 */
package net.taltevan.isone.modules.orderrefund;

import java.math.BigDecimal;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.SalesOrderUtil;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.AbstractPayInterface;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefundUtil {
    /**
     * 设置退款记录
     *
     * @param jRefundOrder 退款单对象
     * @throws Exception
     */
    public static void setRefundInfo(JSONObject jRefundOrder, JSONArray jRefundInfo) throws Exception {
        // A null document or array leaves the document unchanged; otherwise any existing
        // refundInfo array is replaced, not merged.
        if (jRefundOrder == null || jRefundInfo == null) {
            return;
        }
        jRefundOrder.put("refundInfo", jRefundInfo);
    }

    /**
     * 根据退款单对象获取退款数组
     *
     * @param jRefundOrder 退款单对象
     */
    public static JSONArray getRefundInfo(JSONObject jRefundOrder) {
        return RefundOrderValueUtil.getRefundInfo(jRefundOrder);
    }

    /**
     * 根据退款单对象获取items对象，不存在时创建
     *
     * @param jRefundOrder 退款单对象
     * @throws JSONException
     */
    public static JSONObject getItems(JSONObject jRefundOrder) throws JSONException {
        if (jRefundOrder == null) {
            return null;
        }
        // Creates and stores an empty items object when none exists, so callers can add to the
        // returned object and see the change in the document; null is returned only for a null
        // document. If items holds the array written by setItems, optJSONObject yields null and
        // that array is replaced by an empty object.
        JSONObject jItemsInfo = jRefundOrder.optJSONObject("items");
        if (jItemsInfo == null) {
            jItemsInfo = new JSONObject();
            jRefundOrder.put("items", jItemsInfo);
        }
        return jItemsInfo;
    }

    /**
     * 设置items数组
     *
     * @param jRefundOrder 退款单对象
     * @param jItems       items对象
     * @throws Exception
     */
    public static void setItems(JSONObject jRefundOrder, JSONArray jItems) throws Exception {
        if (jRefundOrder == null) {
            return;
        }
        // Stores an array under the same items key that getItems reads as an object; a null array
        // removes the key, as JSONObject.put does with null.
        jRefundOrder.put("items", jItems);
    }

    /**
     * 根据退款单对象获取buyerInfo对象
     *
     * @param jRefundOrder 退款单对象
     */
    public static JSONObject getBuyerInfo(JSONObject jRefundOrder) {
        return RefundOrderValueUtil.getBuyerInfo(jRefundOrder);
    }

    /**
     * 检测退款单是否已经退款
     *
     * @param jRefundOrder 退款单对象
     * @throws Exception
     */
    public static boolean checkOrderIsRefunded(JSONObject jRefundOrder) throws Exception {
        // Returns true only when both sums are non-zero and the summed factRefundPrice reaches the
        // summed money; e.g. money 500 and 300 with factRefundPrice 800 gives true, while 700
        // gives false.
        boolean result = false;
        BigDecimal totalMoney = BigDecimal.ZERO;
        BigDecimal totalFactRefundPrice = BigDecimal.ZERO;
        JSONArray refundInfo = getRefundInfo(jRefundOrder);
        if (refundInfo == null || refundInfo.length() == 0) {
            return result;
        }
        // Null or empty entries are skipped, and optLong reads missing or non-numeric fields as 0,
        // so such records add nothing to either sum.
        for (int i = 0; i < refundInfo.length(); i++) {
            JSONObject subRefundInfo = refundInfo.optJSONObject(i);
            if (subRefundInfo == null || subRefundInfo.length() == 0) {
                continue;
            }
            totalMoney = totalMoney.add(new BigDecimal(subRefundInfo.optLong("money")));
            totalFactRefundPrice = totalFactRefundPrice.add(new BigDecimal(subRefundInfo.optLong("factRefundPrice")));
        }
        if (totalMoney.compareTo(BigDecimal.ZERO) == 0 || totalFactRefundPrice.compareTo(BigDecimal.ZERO) == 0) {
            return result;
        }
        // compareTo returning 1 means more money was requested than was actually refunded, so the
        // document is not yet fully refunded.
        if (totalMoney.compareTo(totalFactRefundPrice) == 1) {
            return result;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * 获取退款单的差异需要退款费用
     *
     * @param jRefundOrder 退款单对象
     */
    public static long getDifferRefundPrice(JSONObject jRefundOrder) {
        BigDecimal result = BigDecimal.ZERO;
        BigDecimal totalMoney = BigDecimal.ZERO;
        BigDecimal totalFactRefundPrice = BigDecimal.ZERO;
        if (jRefundOrder == null || jRefundOrder.length() == 0) {
            return result.longValue();
        }
        JSONArray refundInfo = getRefundInfo(jRefundOrder);
        if (refundInfo == null || refundInfo.length() == 0) {
            return result.longValue();
        }
        for (int i = 0; i < refundInfo.length(); i++) {
            JSONObject subRefundInfo = refundInfo.optJSONObject(i);
            if (subRefundInfo == null || subRefundInfo.length() == 0) {
                continue;
            }
            // Unlike checkOrderIsRefunded, amounts are parsed from their string form, so a decimal
            // such as "12.5" keeps its fraction until longValue truncates the final result; a
            // non-numeric string makes the BigDecimal constructor throw NumberFormatException.
            totalMoney = totalMoney.add(StringUtils.isBlank(subRefundInfo.optString("money")) ? BigDecimal.ZERO : new BigDecimal(subRefundInfo.optString("money")));
            totalFactRefundPrice = totalFactRefundPrice.add(StringUtils.isBlank(subRefundInfo.optString("factRefundPrice")) ? BigDecimal.ZERO : new BigDecimal(subRefundInfo.optString("factRefundPrice")));
        }
        // The absolute value hides which side is larger: money 1000 with factRefundPrice 600, or
        // with 1200, both yield 400.
        result = totalMoney.subtract(totalFactRefundPrice).abs();
        return result.longValue();
    }

    /**
     * 根据Id获取退款记录
     *
     * @param refundInfo    退款记录数组
     * @param refundRecId 退款记录ID
     * @throws Exception
     */
    public static JSONObject getRefundRecById(JSONArray refundInfo, String refundRecId) throws Exception {
        if (refundInfo == null || refundInfo.length() == 0 || StringUtils.isBlank(refundRecId)) {
            return null;
        }
        // Returns the first record whose id equals refundRecId by string comparison; a later
        // record with the same id is never reached.
        for (int i = 0; i < refundInfo.length(); i++) {
            JSONObject jRefundRec = refundInfo.optJSONObject(i);
            String id = jRefundRec.optString("id");
            if (refundRecId.equals(id)) {
                return jRefundRec;
            }
        }
        return null;
    }

    /**
     * 更新ID相同的退款记录
     *
     * @param jRefundInfo 退款记录数组
     * @param refundRec 退款记录对象
     * @throws Exception
     */
    public static void setRefundRec(JSONArray jRefundInfo, JSONObject refundRec) throws Exception {
        if (jRefundInfo == null || jRefundInfo.length() == 0 || refundRec == null) {
            return;
        }
        // The first record with the same id has its array slot replaced by refundRec; when no id
        // matches, the array is left unchanged rather than appended to. A refundRec without an id
        // reads as an empty string and matches the first record whose id is also missing or empty.
        int index = -1;
        for(int i = 0; i < jRefundInfo.length(); i++) {
            JSONObject jRefundRec = jRefundInfo.optJSONObject(i);
            String id = jRefundRec.optString("id");
            String refundId = refundRec.optString("id");
            if(refundId.equals(id)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            jRefundInfo.put(index, refundRec);
        }
    }

    public static String getRefundId(JSONObject jRefundDoc) throws Exception
    {
        if(jRefundDoc == null)
        {
            return null;
        }

        // optString yields an empty string, not null, when the field is absent, so null comes back
        // only for a null document.
        return jRefundDoc.optString("id");
    }

    public static String getReturnAliasCode(JSONObject jRefundDoc) throws Exception
    {
        if(jRefundDoc == null)
        {
            return null;
        }

        return jRefundDoc.optString("returnOrderAliasCode");
    }

    public static String getOrderAliasCode(JSONObject jRefundDoc) throws Exception
    {
        if(jRefundDoc == null)
        {
            return null;
        }

        return jRefundDoc.optString("orderAliasCode");
    }


    /**
     * Manual refund, so the auto-mode filtering of records by interface id is not applied.
     */
    public static JSONObject doRefund(JSONObject jRefundOrder) throws Exception {
        return doRefund(jRefundOrder, false);
    }

    /**
     * 执行退款操作
     *
     * @param jRefundOrder 退款单对象
     * @param isAuto       是否自动退款
     * @throws Exception
     */
    public static JSONObject doRefund(JSONObject jRefundOrder, boolean isAuto) throws Exception {
        JSONObject jResult = new JSONObject();
        if (jRefundOrder == null) {
            jResult.put("state", false);
            jResult.put("msg", "退款单对象不能为空");
            return jResult;
        }
        // A document already in state Refund_3 is rejected before any order lookup or payment
        // call.
        AfterSaleState refundState = RefundOrderValueUtil.getRefundState(jRefundOrder);
        if (AfterSaleState.Refund_3.equals(refundState)) {
            jResult.put("state", false);
            jResult.put("msg", "退款单已退款或无需退款");
            return jResult;
        }
        String orderAliasCode = getOrderAliasCode(jRefundOrder);
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
        // Fills payRecId and realPayRecId on the refund records from the order's pay records
        // before any interface is called, so payment.refund receives records carrying them.
        setPayRecId(jOrder, jRefundOrder);
        String msg = "";
        String formText = "";
        boolean isSuccess = true;
        JSONArray jRefundInfo = getRefundInfo(jRefundOrder);
        for (int i = 0; i < jRefundInfo.length(); i++) {
            JSONObject jRefundRec = jRefundInfo.optJSONObject(i);
            String state = jRefundRec.optString("state");
            // Records whose state is "1", "2" or "4" are passed over without a message, as are
            // zero-amount records and, in auto mode, those isCashPay selects; none of these skips
            // changes isSuccess.
            if ("1".equals(state) || "2".equals(state) || "4".equals(state)) {
                continue;
            }
            // money is divided by 100 through PriceUtil.divide100 before it is compared with the
            // interface's limitPrice; e.g. money 50000 becomes 500.0.
            double refundAmount = PriceUtil.divide100(new BigDecimal(jRefundRec.optLong("money"))).doubleValue();
            if (refundAmount == 0) {
                continue;
            }
            if (isAuto && isCashPay(jRefundRec)) {
                continue;
            }
            String refundInterfaceId = jRefundRec.optString("refundInterfaceId");
            String refundWayId = jRefundRec.optString("refundWayId");
            // When refundInterfaceId is blank, refundWayId is used and written back into the
            // record, because the payment lookup below reads refundInterfaceId from the record,
            // not from this local variable; with both blank the record is skipped.
            if (StringUtils.isBlank(refundInterfaceId)) {
                if (StringUtils.isBlank(refundWayId)) {
                    continue;
                } else {
                    refundInterfaceId = refundWayId;
                    jRefundRec.put("refundInterfaceId", refundWayId);
                }
            }
            JSONObject refundInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(refundInterfaceId);
            if (refundInterface != null && refundInterface.length() > 0) {
                // If the interface config has a non-blank values.limitPrice.defaultValue, larger
                // amounts are skipped silently; e.g. 500.0 against a limit of 300 is not refunded
                // and adds nothing to msg, while an amount equal to the limit still proceeds.
                if (refundInterface.optJSONObject("values") != null && refundInterface.optJSONObject("values").optJSONObject("limitPrice") != null && StringUtils.isNotBlank(refundInterface.optJSONObject("values").optJSONObject("limitPrice").optString("defaultValue"))) {
                    double limitPrice = refundInterface.optJSONObject("values").optJSONObject("limitPrice").optDouble("defaultValue",0);
                    if (refundAmount > limitPrice) {
                        continue;
                    }
                }
                // The interface name and id head this record's message only when the config was
                // found; the outcome text is appended after them.
                msg += refundInterface.optString("payInterfaceName") + "(" + refundInterface.optString("id") + ")";
            }
            // The payment implementation is chosen by refundInterfaceId alone, so a record may
            // reach payment.refund even when the config lookup above returned nothing.
            AbstractPayInterface payment = PaymentUtil.getPayInterfaceById(jRefundRec.optString("refundInterfaceId"));
            if (payment != null) {
                // A null result, a result with success false and a thrown exception each mark the
                // whole run failed, but the loop goes on, so one failing record does not stop
                // later records from being refunded.
                try {
                    JSONObject refundResult = payment.refund(jRefundRec);
                    if (refundResult == null) {
                        msg += "退款失败,原因为:" + "当前支付接口未实现退款接口";
                        isSuccess = false;
                    } else if (refundResult.optBoolean("success")) {
                        msg += "退款成功\t\n";
                        // Only the first non-blank formText among successful refunds is kept for
                        // the result.
                        if (StringUtils.isBlank(formText) && StringUtils.isNotBlank(refundResult.optString("formText"))) {
                            formText = refundResult.optString("formText");
                        }
                    } else {
                        msg += "退款失败,原因为:" + refundResult.optString("msg") + "\t\n";
                        isSuccess = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg += "退款异常:" + ExceptionUtil.getStackMsg(e) + "\t\n";
                    isSuccess = false;
                }
            } else {
                msg += "退款接口未设置\t\n";
                isSuccess = false;
            }
            msg += "</br>";
        }
        // isSuccess starts true, so a document whose records were all skipped returns state true
        // with an empty msg.
        jResult.put("state", isSuccess);
        jResult.put("msg", msg);
        jResult.put("formText", formText);
        return jResult;
    }

    private static boolean isCashPay(JSONObject jRefundRec) throws Exception {
        String refundInterfaceId = jRefundRec.optString("refundInterfaceId");
        // Returns true for every interface id other than the four listed ones; since doRefund in
        // auto mode skips records for which this is true, auto mode only attempts records on these
        // four ids.
        if (!refundInterfaceId.equals("payi_2") && !refundInterfaceId.equals("payi_4") && !refundInterfaceId.equals("payi_5") && !refundInterfaceId.equals("payi_5_1")) {
            return true;
        }
        return false;
    }

    /**
     * 设置退款记录中企业的信息
     *
     * @throws Exception
     */
    public static void setRefundEnterpriseInfo(JSONArray jRefundInfo) throws Exception {
        if (jRefundInfo == null || jRefundInfo.length() == 0) {
            return;
        }

        // Each record with a refundInterfaceId gets enterpriseBankName, enterpriseAccountName and
        // enterpriseBankAccount copied from the interface config's values.<field>.defaultValue; a
        // blank or absent config value leaves the record's existing field untouched.
        for(int i = 0; i < jRefundInfo.length(); i++) {
            JSONObject refundInfo = jRefundInfo.optJSONObject(i);
            if (refundInfo == null || refundInfo.length() == 0) {
                continue;
            }

            if(StringUtils.isBlank(refundInfo.optString("refundInterfaceId"))){
                continue;
            }

            String refundInterfaceId =refundInfo.optString("refundInterfaceId");

            JSONObject refundInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(refundInterfaceId);
            if (refundInterface == null || refundInterface.length() <= 0) {
                continue;
            }

            if (refundInterface.optJSONObject("values") != null && refundInterface.optJSONObject("values").optJSONObject("enterpriseBankName")!=null && StringUtils.isNotBlank(refundInterface.optJSONObject("values").optJSONObject("enterpriseBankName").optString("defaultValue"))) {
                refundInfo.put("enterpriseBankName", refundInterface.optJSONObject("values").optJSONObject("enterpriseBankName").optString("defaultValue"));
            }
            if (refundInterface.optJSONObject("values") != null && refundInterface.optJSONObject("values").optJSONObject("enterpriseAccountName")!=null && StringUtils.isNotBlank(refundInterface.optJSONObject("values").optJSONObject("enterpriseAccountName").optString("defaultValue"))) {
                refundInfo.put("enterpriseAccountName", refundInterface.optJSONObject("values").optJSONObject("enterpriseAccountName").optString("defaultValue"));
            }
            if (refundInterface.optJSONObject("values") != null && refundInterface.optJSONObject("values").optJSONObject("enterpriseBankAccount")!=null && StringUtils.isNotBlank(refundInterface.optJSONObject("values").optJSONObject("enterpriseBankAccount").optString("defaultValue"))) {
                refundInfo.put("enterpriseBankAccount", refundInterface.optJSONObject("values").optJSONObject("enterpriseBankAccount").optString("defaultValue"));
            }

        }
    }

    /**
     * 获取当前订单的真实支付记录
     *
     * @param jOrder 订单对象
     */
    public static JSONArray getRealPayRecs(JSONObject jOrder, String refundTypes) throws Exception {
        // null is returned only for a null or empty order; otherwise the result holds one adjusted
        // copy per pay record.
        JSONArray result = null;
        if (jOrder == null || jOrder.length() == 0) {
            return result;
        }
        result = new JSONArray();
        JSONObject refundMoneyObj = getRefundMoneyObjByOrder(jOrder, refundTypes);
        JSONObject refundDetailMoney = null;
        if (refundMoneyObj == null || refundMoneyObj.length() == 0) {
            refundDetailMoney = null;
        } else {
            refundDetailMoney = refundMoneyObj.optJSONObject("refundDetailMoney");
        }
        BigDecimal realPayMoneyAmount = BigDecimal.ZERO;
        BigDecimal realPayMoneyAmountCount = BigDecimal.ZERO;
        JSONArray payRecs = OrderUtil.getPayRecArrayInfo(jOrder);
        for (int i = 0; i < payRecs.length(); i++) {
            JSONObject payRec = payRecs.optJSONObject(i);
            // The copy is made through toString and re-parsing, so lowering payMoneyAmount on it
            // leaves the order's own pay records unchanged.
            JSONObject realPayRec = new JSONObject(payRec.toString());
            long payMoneyAmount = payRec.optLong("payMoneyAmount");
            // The refunded total for this record's payInterfaceId is subtracted; e.g.
            // payMoneyAmount 10000 with 3000 refunded through the same interface gives 7000, and a
            // record with no refunds keeps 10000. If two pay records share one interface id, the
            // full refunded total is subtracted from each.
            if (refundDetailMoney != null && refundDetailMoney.length() > 0 && StringUtils.isNotBlank(refundDetailMoney.optString(payRec.optString("payInterfaceId")))) {
                realPayMoneyAmount = new BigDecimal(payMoneyAmount).subtract(new BigDecimal(refundDetailMoney.optString(payRec.optString("payInterfaceId"))));
            } else {
                realPayMoneyAmount = new BigDecimal(payMoneyAmount);
            }
            OrderPriceUtil.setPriceLongValue(realPayRec, OrderPayPriceKey.payMoneyAmount, realPayMoneyAmount.longValue());
            result.put(realPayRec);
        }
        return result;
    }

    /**
     * 根据订单获取已退款金额
     *
     * @param jOrder 订单对象
     */
    private static JSONObject getRefundMoneyObjByOrder(JSONObject jOrder, String refundTypes) throws Exception {
        JSONObject result = null;
        BigDecimal totalRefundPrice = BigDecimal.ZERO;
        // Sums refunded money per refundInterfaceId from two sources: after-sale documents of type
        // returnProduct and the order's refund documents of the given refundTypes. The result
        // holds refundDetailMoney, mapping interface id to summed money, and totalRefundPrice, the
        // grand total.
        List<JSONObject> afterInfoList = SalesOrderUtil.getAllAfterDocSameStateForSalesOrder(jOrder, "returnProduct");
        // A null after-sale list returns null at once, so the refund documents are not counted
        // either and getRealPayRecs leaves every amount unreduced.
        if (afterInfoList == null) {
            return result;
        }
        result = new JSONObject();
        JSONObject refundDetailMoney = new JSONObject();
        for (JSONObject afterOrder : afterInfoList) {
            if (afterOrder == null || afterOrder.length() == 0) {
                continue;
            }
            JSONObject states = afterOrder.optJSONObject("states");
            // After-sale documents whose approveState.state is state_2 or state_0 are left out,
            // whereas refund documents below are left out only for state_2.
            if (states != null && states.optJSONObject("approveState")!=null && (StringUtils.equals("state_2", states.optJSONObject("approveState").optString("state")) || StringUtils.equals("state_0", states.optJSONObject("approveState").optString("state")))) {
                continue;
            }
            JSONArray refundInfo = afterOrder.optJSONArray("refundInfo");
            if (null == refundInfo || refundInfo.length() == 0) {
                continue;
            }
            for (int i = 0; i < refundInfo.length(); i++) {
                JSONObject refundDetail = refundInfo.optJSONObject(i);
                totalRefundPrice = totalRefundPrice.add(new BigDecimal(refundDetail.optLong("money")));
                // optString is non-blank only after the interface id has an entry, so the first
                // record starts the sum and later ones add to it; e.g. records of 2000 and 1000 on
                // one interface store 3000.
                if (StringUtils.isNotBlank(refundDetailMoney.optString(refundDetail.optString("refundInterfaceId")))) {
                    long money = refundDetailMoney.optLong(refundDetail.optString("refundInterfaceId"));
                    money += refundDetail.optLong("money");
                    refundDetailMoney.put(refundDetail.optString("refundInterfaceId"), money);
                } else {
                    refundDetailMoney.put(refundDetail.optString("refundInterfaceId"), refundDetail.optLong("money"));
                }
            }
        }
        List<JSONObject> allRefundDocList = SalesOrderUtil.getAllRefundDocSameStateForSalesOrder(OrderUtil.getOrderAliasCode(jOrder), refundTypes);
        for (JSONObject refundOrder : allRefundDocList) {
            if (refundOrder == null || refundOrder.length() == 0) {
                continue;
            }
            JSONObject states = refundOrder.optJSONObject("states");
            if (states != null && states.optJSONObject("approveState")!=null && StringUtils.equals("state_2", states.optJSONObject("approveState").optString("state"))) {
                continue;
            }
            JSONArray refundInfo = refundOrder.optJSONArray("refundInfo");
            if (null == refundInfo) {
                continue;
            }
            for (int i = 0; i < refundInfo.length(); i++) {
                JSONObject refundDetail = refundInfo.optJSONObject(i);
                totalRefundPrice = totalRefundPrice.add(new BigDecimal(refundDetail.optLong("money")));
                if (StringUtils.isNotBlank(refundDetailMoney.optString(refundDetail.optString("refundInterfaceId")))) {
                    long money = refundDetailMoney.optLong(refundDetail.optString("refundInterfaceId"));
                    money += refundDetail.optLong("money");
                    refundDetailMoney.put(refundDetail.optString("refundInterfaceId"), money);
                } else {
                    refundDetailMoney.put(refundDetail.optString("refundInterfaceId"), refundDetail.optLong("money"));
                }
            }
        }
        // totalRefundPrice is stored as a BigDecimal; getRealPayRecs reads only refundDetailMoney.
        result.put("refundDetailMoney", refundDetailMoney);
        result.put("totalRefundPrice", totalRefundPrice);
        return result;
    }

    private static void setPayRecId(JSONObject jOrder, JSONObject jRefundOrder) throws Exception {
        if (jOrder == null || jRefundOrder == null) {
            return;
        }
        JSONArray jPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);
        JSONArray jRefundInfo = getRefundInfo(jRefundOrder);
        if (jPayRecs == null || jPayRecs.length()==0 || null==jRefundInfo || jRefundInfo.length() == 0) {
            return;
        }

        for(int j = 0; j< jRefundInfo.length(); j++){
        	JSONObject jRefundRec = jRefundInfo.optJSONObject(j);
        	// Records that already carry a realPayRecId keep it, so repeated doRefund calls do not
        	// reassign them.
        	String oldPayRecId = jRefundRec.optString("realPayRecId");
        	if(StringUtils.isNotBlank(oldPayRecId)){
        		continue;
        	}
        	
        	String refundInterfaceId=jRefundRec.optString("refundInterfaceId");
        	for (int i = 0; i < jPayRecs.length(); i++) {
        		JSONObject jPayRec = jPayRecs.optJSONObject(i);
        		String payInterfaceId = OrderPayRecUtil.getPayRecPayInterfaceId(jPayRec);
        		String payRecId = OrderPayRecUtil.getPayRecId(jPayRec);
              
        		// Each pay record on the same interface overwrites the previous match, so with two
        		// pay records on one interface the last one's ids remain. If the matching pay
        		// record has no realPayRecId, an empty string is stored and the record is matched
        		// again on the next call.
        		if (StringUtils.equals(payInterfaceId,refundInterfaceId)) {
        			jRefundRec.put("payRecId", payRecId);
        			jRefundRec.put("realPayRecId",jPayRec.optString("realPayRecId"));
        		}
        	}
        }
        return;
    }
}
