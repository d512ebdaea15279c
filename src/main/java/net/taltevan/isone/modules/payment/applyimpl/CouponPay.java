/*
 * Refunds an order paid with shopping coupons. refund loads the refund document behind a
 * refund-intent record and lets CrossUseCardUtil split the coupon numbers from the record's
 * bankAccount field into common coupons and cross-merchant coupons grouped by card type. It
 * returns each group through the interaction service or CrossUseCardUtil, then writes the outcome
 * into the matching refundInfo entry and saves the document. Cross-merchant coupons go back
 * directly when isGroupPayOrder finds a payment group with an order not in pay state p201, and
 * calTotalRefundAmount then caps their amount against the intent's money. Each call builds a log
 * buffer that is handed to PaymentLogUtil in the finally block on every exit path.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.card.CardHandler;
import net.taltevan.isone.modules.card.CrossUseCardUtil;
import net.taltevan.isone.modules.order.OrderCardApplyHelper;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields of its own; every value lives in locals of refund and its helpers.
 */
public class CouponPay extends AbstractPayInterface {
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {

        return null;
    }

    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {



        return null;

    }


    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        // Result for the normal and exception paths; the early validation exits build their own
        // result through getReturnInfo.
        JSONObject jResult = new JSONObject();
        boolean isCouponOk = true;
        // Accumulates the log text the finally block stores; early exits append their reason first
        // so it is logged too.
        StringBuilder bufferLogs=new StringBuilder(" 购物券退款接口退款开始:\n");
        // Collects only failure text; while it stays blank the result message is the fixed
        // status-update text.
        StringBuilder sb = new StringBuilder();
        try {
            // optString yields an empty string for a missing key, so the equals call never runs on
            // null here.
            String hasRefund=jRefundRec.optString("hasRefund");
            //如果退款意向已经执行了退款，则不再继续执行退款
            if(hasRefund.equals("1")){
                bufferLogs.append("操作终止，原因是该退款意向已经执行过退款\n");
                return getReturnInfo(Boolean.FALSE,"操作终止，原因是该退款意向已经执行过退款");
            }
            // bankAccount carries the coupon numbers to return; a blank value stops the refund
            // before anything is changed.
            String couponNos = jRefundRec.optString("bankAccount");
            if (StringUtils.isBlank(couponNos)) {
                bufferLogs.append("退款信息缺少参数 bankAccount ，请与管理员联系！\n");
                return  getReturnInfo(Boolean.FALSE,"退款信息缺少参数 bankAccount ，请与管理员联系！");
            }
            // 获取退款意向流水号ID
            if (StringUtils.isBlank(jRefundRec.optString("id"))) {
                bufferLogs.append("退款信息缺少参数 refundRecId ，请与管理员联系！\n");
                return getReturnInfo(Boolean.FALSE,"退款信息缺少参数 refundRecId ，请与管理员联系！");
            }
            // The intent record's id is also used as refundItemId below, which selects the one
            // refundInfo entry that gets updated.
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(jRefundRec.optString("id"));
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                bufferLogs.append("退款信息缺少参数 refundRecId ，请与管理员联系！\n");
                return getReturnInfo(Boolean.FALSE,"退款失败，找不到退款单ID是:"+refundDocId+"的退款单！");
            }
            JSONArray jRefundInfo = RefundOrderValueUtil.getRefundInfo(jRefundDoc);
            JSONObject jBuyerInfo = RefundOrderValueUtil.getBuyerInfo(jRefundDoc);
            String oOrderId = RefundOrderValueUtil.getOrderId(jRefundDoc);
            String oAliasCode = RefundOrderValueUtil.getOrderAliasCode(jRefundDoc);
            String loginId = jBuyerInfo.optString("loginId");
            String buyerUserId = jBuyerInfo.optString("userId");
            String merchantId = jRefundDoc.optString("merchantId");
            String refundId = jRefundDoc.optString("id");
            String refundItemId = jRefundRec.optString("id");

            StringBuilder  refundDescription = new StringBuilder();
            bufferLogs.append("退款购物券号:").append(couponNos).append("\n");

            // The result carries the common coupon numbers, the cross-merchant coupons keyed by
            // card type id, the cross-merchant coupons left out, and the two totals read below.
            JSONObject jCalcResult = CrossUseCardUtil.calcCrossUseCard(oAliasCode, couponNos, jRefundRec);

            JSONArray needReturnCommonCards =jCalcResult.optJSONArray("needReturnCommonCards");
            JSONObject needReturnCrossUseCards =jCalcResult.optJSONObject("needReturnCrossUseCards");
            //和退款意向退款金额相比，有多余的跨商家卡少退
            JSONArray notNeedReturnCrossUseCards =jCalcResult.optJSONArray("notNeedReturnCrossUseCards");
            //无需退的跨商家券总金额
            long totalNotNeedReturnAmount = jCalcResult.optLong("totalNotNeedReturnAmount");
            //普通券共计退款额
            long totalCommonReturnAmount = jCalcResult.optLong("totalCommonReturnAmount");

            // Only a positive leftover total is described; zero or an absent key (optLong gives 0)
            // adds nothing.
            if (totalNotNeedReturnAmount>0 ){
                refundDescription.append("无需退的券号为："  ).append( CrossUseCardUtil.toString(notNeedReturnCrossUseCards,",") );
                refundDescription.append(",无需退的券总金额为：").append(totalNotNeedReturnAmount).append(";");
            }

            /* 退款逐个商家调用接口退款 */
            boolean isAllSuccess = true;
            long totalCardRefundAmount=0;//最终需要退款总金额，退卡+退券金额之和
            String crossReturnCardNumbers = "";//跨商家实际退款的券号
            String oriNeedReturnCardNumber="";//原来需要退款的券号

            //  跨商家退
            if (needReturnCrossUseCards.length() > 0) {
                // Group-pay orders with an unpaid member return the original coupons directly.
                // Other orders go through per-type calls that report their own returned card
                // numbers.
                boolean isGroupPayOrder = isGroupPayOrder(oOrderId);
                if (isGroupPayOrder) {
                    //直接退，退成功的跨商家券标记为已退
                    JSONObject jDirectResult = doDirectReturnCrossCard(merchantId, refundId, needReturnCrossUseCards,buyerUserId,jRefundRec);
                    if (!jDirectResult.optBoolean("success")) {
                        isAllSuccess = false;
                        refundDescription.append("跨商家退券失败").append(";");
                    }
                    // This is the amount computed by calTotalRefundAmount, and it is added even
                    // when some coupons in the direct call failed.
                    totalCardRefundAmount += jDirectResult.optLong("totalRefunAmount");
                    JSONArray directCouponNos = jDirectResult.optJSONArray("couponNos");
                    for (int i = 0; i < directCouponNos.length(); i++) {
                        JSONObject jRecord = directCouponNos.optJSONObject(i);
                        String couponNo = jRecord.optString("couponNo");
                        // Only coupons the service confirmed are marked hasRefund on the order.
                        // This path fills neither crossReturnCardNumbers nor
                        // oriNeedReturnCardNumber, so these numbers do not reach
                        // returnCardNumbers.
                        JSONObject jCard = CardHandler.getCard("cardType_coupons", couponNo);
                        OrderCardApplyHelper.setCardDone(oAliasCode, jCard.optString("id"), OrderCardApplyHelper.Card_Done_Type.hasRefund, false);
                    }
                } else {

                    // Each entry is one cross-merchant card type, returned through its own call. A
                    // failing type adds a note and clears isAllSuccess.
                    Map cuMap = needReturnCrossUseCards.getObjectMap();
                    Iterator it = cuMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        String cardTypeId = (String) entry.getKey();
                        JSONObject cardTypeInfo = (JSONObject) entry.getValue();

                        //退款的券和现金总额不能超过退款金额
                        cardTypeInfo.put("totalCommonReturnAmount",totalCommonReturnAmount);
                        cardTypeInfo.put("totalNotNeedReturnAmount",totalNotNeedReturnAmount);
                        JSONObject doResult = CrossUseCardUtil.doReturnCrossUseCard(buyerUserId, cardTypeInfo,jRefundRec);
                        // Code "0" is success. Every original coupon of that type is then marked
                        // hasRefund, while the call reports its own cardNumbers.
                        if (doResult.optString("code").equals("0")) {
                            JSONArray crossUseCards = cardTypeInfo.optJSONArray("couponNos");//原来需要退款的券号
                            for (int i = 0; i < crossUseCards.length(); i++) {
                                String couponNo = crossUseCards.optString(i);
                                JSONObject jCard = CardHandler.getCard("cardType_coupons", couponNo);
                                OrderCardApplyHelper.setCardDone(oAliasCode, jCard.optString("id"), OrderCardApplyHelper.Card_Done_Type.hasRefund, false);
                            }

                            // Comma-joined strings built without a leading comma. Originals and
                            // returned numbers are appended in the same card-type order, so the
                            // description can pair them.
                            if (oriNeedReturnCardNumber.equals("")){
                                oriNeedReturnCardNumber = CrossUseCardUtil.toString(crossUseCards, ",");
                            }else oriNeedReturnCardNumber =oriNeedReturnCardNumber +"," + CrossUseCardUtil.toString(crossUseCards, ",");

                            if (crossReturnCardNumbers.equals("")){
                                crossReturnCardNumbers = doResult.optString("cardNumbers");
                            }else crossReturnCardNumbers =  crossReturnCardNumbers+","+doResult.optString("cardNumbers");

                            totalCardRefundAmount += doResult.optLong("totalRefundAmount");

                        } else {
                            isAllSuccess = false;
                            refundDescription.append("跨商家退券失败").append( ";");
                        }
                    }
                }
            }
            //普通
            String commonReturnCardNumbers = "";//跟原券号一样的退款券号
            if (needReturnCommonCards.length() > 0) {
                // Common coupons go back in one returnCoupon call; each record carries the buyer
                // plus the refund item and document ids.
                JSONArray array = new JSONArray();
                for (int i = 0; i < needReturnCommonCards.length(); i++) {
                    String couponNo = needReturnCommonCards.optString(i);
                    JSONObject coupon = new JSONObject();
                    coupon.put("couponNo", couponNo);
                    coupon.put("loginId", loginId);
                    coupon.put("buyerUserId", buyerUserId);
                    coupon.put("refundItemId", refundItemId);
                    coupon.put("docId", refundId);
                    array.put(coupon);
                }

                if (array.length() > 0) {

                    JSONObject jCouponBack = IsoneInteractionEngine.interactionService.returnCoupon(merchantId, array, true);
                    JSONArray jCouponBackArr = jCouponBack.optJSONArray("result");

                    // This amount comes from the service's reply, unlike the direct cross-merchant
                    // amount, which is computed locally.
                    totalCardRefundAmount += jCouponBack.optLong("totalRefundAmount");
                    // Per-coupon results: failures add their error text to the description,
                    // successes add their couponNo to commonReturnCardNumbers.
                    for (int i = 0; i < jCouponBackArr.length(); i++) {
                        JSONObject jBack = jCouponBackArr.optJSONObject(i);
                        boolean success = jBack.optBoolean("success");
                        String description = jBack.optString("error");
                        if (!success) {
                            isAllSuccess = false;
                            refundDescription.append(description).append( ";");
                        } else {
                            if (commonReturnCardNumbers.equals("")) {
                                commonReturnCardNumbers = jBack.optString("couponNo");
                            } else
                                commonReturnCardNumbers = commonReturnCardNumbers + "," + jBack.optString("couponNo");
                        }
                    }
                }
            }

            // Common numbers come first in allReturnCardNumbers, then cross-merchant ones, joined
            // by commas.
            String allReturnCardNumbers = "";

            refundDescription.append("券已退款总金额为：").append(totalCardRefundAmount).append(";");
            if (!commonReturnCardNumbers.equals("")){
                refundDescription.append("普通已退的券号为：").append(commonReturnCardNumbers);
                allReturnCardNumbers  = commonReturnCardNumbers;
            }
            if (!crossReturnCardNumbers.equals("")){
                refundDescription.append("原券号为：").append(oriNeedReturnCardNumber).append("对应的退券为：").append(crossReturnCardNumbers).append( ";");
                if (allReturnCardNumbers.equals(""))
                    allReturnCardNumbers = crossReturnCardNumbers;
                else allReturnCardNumbers =allReturnCardNumbers+","+crossReturnCardNumbers;
            }


            // One timestamp serves the updated entry; every other refundInfo entry is saved
            // unchanged.
            long currentTime = System.currentTimeMillis();
            for (int j = 0; j < jRefundInfo.length(); j++) {
                JSONObject jDetail = jRefundInfo.optJSONObject(j);
                if (refundItemId.equals(jDetail.optString("id"))) {
                    // On failure hasRefund and returnCardNumbers stay unset, but the amount
                    // already returned is still recorded in factRefundPrice.
                    if (!isAllSuccess) {
                        //退款失败
                        jDetail.put("state", "0");
                        jDetail.put("refundOrderTime", currentTime);
                        jDetail.put("factRefundPrice", PriceUtil.multiply100(totalCardRefundAmount));
                        jDetail.put("refundDescription", refundDescription);
                        bufferLogs.append("退购物券失败："+refundDescription+"\n");
                        sb.append("退购物券失败："+refundDescription+"\n");
                    } else {
                        //退款成功
                        if(refundDescription.length()==0)refundDescription.append("所有退券操作成功");
                        // Example: factRefundPrice 5000 against money 8000 gives state 5
                        // (partial), against money 5000 gives 1, and a total of 0 gives 4 whatever
                        // the money.
                        long factRefundPrice = PriceUtil.multiply100(totalCardRefundAmount);
                        //如果退券总金额小于要退款的金额，说明没有退完，状态为部分退款
                        String state = "1";
                        if(totalCardRefundAmount == 0){
                            state = "4";
                        }else if(factRefundPrice < jDetail.optLong("money")){
                            state = "5";
                        }
                        jDetail.put("state", state);
                        jDetail.put("hasRefund", "1");
                        jDetail.put("refundOrderTime", currentTime);
                        jDetail.put("refundDescription", refundDescription);
                        jDetail.put("factRefundPrice", factRefundPrice);
                        jDetail.put("returnCardNumbers", allReturnCardNumbers);
                        // The expense ratio and lower limit are copied only on success.
                        this.setExpenseRation(jDetail);
                    }
                }
            }
            // The modified array is put back before setRefundState derives the document state from
            // it; the document is then saved as u_sys.
            jRefundDoc.put("refundInfo", jRefundInfo);
            RefundOrderUpdateUtil.setRefundState(jRefundDoc,"u_sys");
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc,"u_sys");

            // success true means the document was saved. Coupon failures show up in msg through sb
            // and in the entry's state 0.
            jResult.put("success", true);
            jResult.put("msg", StringUtils.isBlank(sb.toString())?"修改退款单状态成功":sb.toString());


        }catch (Exception e) {
            // Any exception thrown in the try gives success false with the exception's message; if
            // it came before the update, the document is not saved.
            e.printStackTrace();
            isCouponOk = false;
            sb.append("退购物券操作出现异常<br>");
            bufferLogs.append("退购物券操作出现异常\n");
            jResult.put("success", isCouponOk);
            jResult.put("msg", e.getMessage());
        }finally {
            // The log write has its own try, so a logging failure cannot replace the result; the
            // early returns from the try also pass through here.
            try {
                bufferLogs.append("^_^：系统处理数据结束\n");
                PaymentLogUtil.addLogByRefundRec(jRefundRec,"refund",bufferLogs.toString());
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return jResult;
    }

    /**
     * Copies the configured default values of lowerLimit and expenseRation from the refund
     * interface's values. A missing interface id, interface, values object or field leaves the
     * entry as it was.
     */
    private void setExpenseRation(JSONObject jDetail) throws Exception {
        if(StringUtils.isNotBlank(jDetail.optString("refundInterfaceId"))){
            JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(jDetail.optString("refundInterfaceId"));
            if(null != jPayInterface){
                JSONObject valuesJson = jPayInterface.optJSONObject("values");
                if(null != valuesJson){
                    JSONObject lowerLimit = valuesJson.optJSONObject("lowerLimit");
                    JSONObject expenseRation = valuesJson.optJSONObject("expenseRation");
                    if (null != lowerLimit) {
                        jDetail.put("lowerLimit",lowerLimit.optString("defaultValue"));
                    }
                    if (null != expenseRation) {
                        jDetail.put("expenseRation",expenseRation.optString("defaultValue"));
                    }
                }
            }
        }
    }


    private JSONObject getReturnInfo(boolean success, String msg) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("success", success);
        jResult.put("msg", msg);
        return jResult;
    }

    /**
     * Returns true only when the order's payment group has two or more orders and at least one is
     * not in pay state p201. Missing ref info, a group of one, or a fully paid group gives false.
     */
    private boolean isGroupPayOrder(String oOrderId) throws Exception {
        JSONObject jRefInfo = OrderRefInfoUtils.getOrderRefInfoByOrderId(oOrderId);
        if (jRefInfo == null) {
            return false;

        }
        JSONArray jGroupPayOrderIds = jRefInfo.optJSONArray("groupPayOrderIds");
        if (jGroupPayOrderIds == null || jGroupPayOrderIds.length() <= 1) {
            return false;

        }

        //一个订单中券全部在多笔订单中，就不应该跨用户退券，应该原路退
        boolean isAllPaid = true;
        // Every group member is fetched even after an unpaid one is found; the loop has no break.
        for (int i = 0; i < jGroupPayOrderIds.length(); i++) {
            JSONObject jRef = jGroupPayOrderIds.optJSONObject(i);
            String oid = jRef.optString("id");
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(oid);
            OrderState orderState = OrderUtil.getPayStateValue(OrderUtil.getStates(jOrder));
            if (!OrderState.p201.equals(orderState)) {
                //有未支付订单
                isAllPaid = false;
            }
        }
        if (isAllPaid) {
            return false;
        }
        return true;
    }

    /**
     * 直接退跨商家券，拿到要退的券号，调用退券接口
     */
    private JSONObject doDirectReturnCrossCard(String merchantId, String refundId, JSONObject needReturnCrossUseCards
            ,String buyerUserId,JSONObject jRefundRec) throws Exception {
        // Sums calTotalRefundAmount over the card types and gathers every coupon of every type
        // into one returnCoupon call. The sum does not depend on which coupons the service
        // accepts.
        JSONArray array = new JSONArray();
        Map cuMap = needReturnCrossUseCards.getObjectMap();
        Iterator it = cuMap.entrySet().iterator();
        long totalRefunAmount = 0;
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String cardTypeId = (String) entry.getKey();
            JSONObject cardTypeInfo = (JSONObject) entry.getValue();

            totalRefunAmount += calTotalRefundAmount(cardTypeInfo,jRefundRec);

            JSONArray crossUseCards = cardTypeInfo.optJSONArray("couponNos");
            for (int i = 0; i < crossUseCards.length(); i++) {
                String couponNo = crossUseCards.optString(i);
                JSONObject coupon = new JSONObject();
                coupon.put("couponNo", couponNo);
                // loginId is sent empty and no refundItemId is set, unlike the common-coupon
                // records built in refund.
                coupon.put("loginId", "");
                coupon.put("buyerUserId", buyerUserId);
                coupon.put("docId", refundId);
                array.put(coupon);
            }

        }

        JSONArray doneArr = new JSONArray();
        boolean allBack = true;
        // With no coupons the service is not called, and the result reports success with an empty
        // list.
        if (array.length() > 0) {
            JSONObject jCouponBack = IsoneInteractionEngine.interactionService.returnCoupon(merchantId, array, true);
            JSONArray jCouponBackArr = jCouponBack.optJSONArray("result");
            for (int i = 0; i < jCouponBackArr.length(); i++) {
                JSONObject jBack = jCouponBackArr.optJSONObject(i);
                boolean success = jBack.optBoolean("success");
                String description = jBack.optString("error");
                if (success) {
                    doneArr.put(jBack);
                } else {
                    allBack = false;
                }
            }
        }

        JSONObject result = new JSONObject();

        // Holds the returned coupon objects, not plain numbers, so the caller reads each entry's couponNo key.
        result.put("couponNos", doneArr);
        result.put("success", allBack);
        result.put("totalRefunAmount", totalRefunAmount);

        return result;


    }


    /**
     * Caps a card type's amount to what is left of money after common and not-returned coupons. It
     * then keeps only the part covered by whole batch denominations, taken greedily in listed
     * order. Example: money 8000, totalAmount 100, common 30, not-returned 0 gives a cap of 5000,
     * so totalAmount becomes 50. Batches of 20 then 5 use two of each and return 50; a single
     * batch of 20 returns 40.
     */
    private long calTotalRefundAmount(JSONObject cardTypeInfo,JSONObject jRefundRec)throws Exception{
        long money =jRefundRec.optLong("money");
        long totalAmount = cardTypeInfo.optLong("totalAmount");
        //普通券共计退款额
        long totalCommonReturnAmount = cardTypeInfo.optLong("totalCommonReturnAmount");
        //无需退的跨商家券总金额
        long totalNotNeedReturnAmount = cardTypeInfo.optLong("totalNotNeedReturnAmount");

        // money is on a scale 100 times the card amounts. Capping applies only when the type's
        // amount exceeds money, and tempAmount/100 drops any remainder.
        if (totalAmount *100> money ){
            long tempAmount = money - (totalCommonReturnAmount*100) - (totalNotNeedReturnAmount*100);
            if (tempAmount <=0){
                return 0;
            }
            if (totalAmount*100 > tempAmount){
                totalAmount = tempAmount/100;
            }
        }

        JSONArray returnCardBatches = cardTypeInfo.optJSONArray("returnCardBatches");

        long leftAmount = totalAmount;
        // A batch amount of zero makes the division throw ArithmeticException, which ends the
        // refund in refund's catch block.
        for (int i = 0; i < returnCardBatches.length(); i++) {
            JSONObject jBatch = returnCardBatches.optJSONObject(i);
            String batchId = jBatch.optString("id");
            long amount = jBatch.optLong("amount");
            //要退的券数
            long num = leftAmount / amount;
            if (num > 0) {
                leftAmount = leftAmount - amount * num;
            }
        }

        // Whatever no batch denomination could cover is left out of the returned amount.
        return totalAmount -leftAmount;
    }

}
