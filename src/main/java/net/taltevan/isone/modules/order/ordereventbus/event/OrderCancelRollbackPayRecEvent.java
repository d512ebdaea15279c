/*
 * Handles an order-cancel event by returning what the buyer already paid, either through refund
 * applications or by crediting the amounts back to the buyer's e-wallet. onEvent reads the order
 * and operator details from the context map, filters out orders that fail the configured rule or
 * are marked split, and stops when nothing was paid. A system argument then picks the path:
 * doRollbackByRefund builds refund records with generateOrderRefundRecs and may auto-approve and
 * execute the refund, while doRollbackToEWallet sums the paid records and credits them in one
 * call. Both paths write an order log in their finally block, so a result is logged even after an
 * early return. The filterPay list, set through its setter, is shared by both paths to skip chosen
 * pay interfaces.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderCardHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.OrderRefundRecUtil;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.OrderVirtualUtil;
import net.taltevan.isone.modules.order.bean.OrderAccountRollbackType;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderRefundPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.orderrefund.RefundHelper;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateStateUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configured through its setters; condition and filterPay should be set before events arrive,
 * since the pay-record loops call contains on filterPay.
 */
public class OrderCancelRollbackPayRecEvent implements EventHandler {
    private String eventName;
    /**
     * Rule expression passed to OrderRuleHelper.isMatch; an order that does not match is left
     * untouched.
     */
    private String condition;
    /**
     * Pay interface ids whose paid records are never returned, whether as refund records or as
     * e-wallet credit.
     */
    private List<String> filterPay;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String userName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        Object jObject = ctx.get("order_object");
        if(jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject)jObject;
        // Checks run in order: rule match, then the split flag, then the paid total, so split
        // orders never reach the price lookup.
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            return 1;
        }
        if(jOrder.optString("splitted").equals("T")){
            System.out.println("..........................................8888888888888888,,,,,,,,,,.....订单属于拆单订单，不生成取消退款单");
            return 1;
        }

        // Only used in the e-wallet path's error text when the credit is queued for an
        // asynchronous rollback.
        String accountTypeName = AccountTypeUtil.getShoppingIntegralName();

        try {
            // 判定是否有可能做支付接口退款
            {
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                // A zero or negative paid total means nothing to return, so neither path runs and
                // no log is written.
                if (totalOrderPayPrice <= 0) {
                    return 1;
                }
                // 金额确认已支付了，做支付接口退款流程。此部分代码调用跟随系统参数进行  是否开启退款申请流程做转换
                boolean isRefundMode = isOrderCancelRefundMode() ;
                if(isRefundMode){
                    doRollbackByRefund(orderId, jOrder, userId, ip, userName);

                }else{
                    doRollbackToEWallet(orderId, jOrder, accountTypeName, userId, ip, userName);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 1;
    }

    /**
     * Uses the existing refund records on the order when there are any; otherwise it first creates
     * one record per paid pay record. The finally block logs OLT120 with the reason when errMsg is
     * set, else OLT112 with the refund number, and this runs on every return inside the try.
     */
    public void doRollbackByRefund(String orderId, JSONObject jOrder, String userId, String ip, String userName) throws Exception {
        String refundOrderId = "";
        String errMsg = "";
        String refundType = "";

        try {

            boolean hasRefunds = false;
            //先看有没有申请退款记录，如果没有就通过现有支付记录，做取消退款单
            JSONArray jRefundRecArray = OrderRefundRecUtil.getOrderRefundRecArray(jOrder);
            if(jRefundRecArray!=null && jRefundRecArray.length()>0){
                hasRefunds = true;
            }
            // With no prior records, a failed save in generateOrderRefundRecs ends here with its
            // message logged as the failure reason.
            if(hasRefunds==false){
                refundType = "订单取消根据支付记录自动生成退款单";
                JSONObject createResult = generateOrderRefundRecs(orderId,jOrder,hasRefunds);
                if(!createResult.optString("code").equals("0")){
                    errMsg = createResult.optString("msg");
                    return;
                }
            }else{
                refundType = "订单取消根据退款意向记录自动生成退款单";
            }
            //判断退款意向是否存在
            jRefundRecArray = OrderRefundRecUtil.getOrderRefundRecArray(jOrder);
            if(jRefundRecArray!=null && jRefundRecArray.length()>0){
                JSONObject jResult = RefundHelper.autoRefundOrder(jOrder,"cancel",userId); //从已申请的退款单中找出一张未执行的退款单，设置好状态，并返回编号
                if(jResult.optString("code").equals("0")){
                    refundOrderId = jResult.optString("refundOrderId");

                    //以下逻辑，如果原先就有退款意向记录，说明与该笔订单有关系的充值退款逻辑基本执行，只用管理员审核以后自动生成的退款信息执行相关操作
                    if(hasRefunds){
                        return;
                    }
                    JSONObject states = OrderUtil.getStates(jOrder);
                    OrderState payState = OrderUtil.getPayStateValue(states);
                    // Its boolean result is not used here.
                    isGroupPayOrder(orderId);
                    // Orders whose pay state is p201 keep the generated refund application without
                    // auto-approval.
                    if(OrderState.p201.equals(payState) ){
                        return;
                    }
                    JSONObject jRefundOrder = IsoneModulesEngine.refundService.getRefund(refundOrderId);
                    //不含指定接口的支付方式时，不做自动审核和退款
                    if(!hasNotCashPay(jRefundOrder)){
                        return;
                    }

                    //更新退款申请信息
                    JSONObject jCertifyResult = RefundOrderUpdateStateUtil.updateToCertifyPass(refundOrderId, userId, "");
                    if (!jCertifyResult.optString("code").equals("0")) {
                        OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", "订单取消自动生成的取消退款单，系统自动审核通过操作出现异常，异常信息为："+jCertifyResult.optString("msg"));
                        return;
                    }

                    // The outcome of the actual refund goes only to the order's error log, not to
                    // errMsg, so it does not change the OLT112/OLT120 choice.
                    JSONObject jRefundReturn = RefundUtil.doRefund(jRefundOrder,true) ; //将退款单置为已退款状态，自动进行资产回退和接口退款逻辑
                    if(jRefundReturn.optBoolean("state")){ //成功
                        OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", "订单取消自动生成的取消退款单，系统自动审核通过操作成功、自动退款操作成功。");
                    }else{
                        OrderUpdateLogHelper.addErrorLog(orderId, "u_sys", "订单取消自动生成的取消退款单，系统自动审核通过操作成功后，做自动退款操作出现异常，异常信息为："+jRefundReturn.optString("msg"));
                    }
                }else{
                    errMsg = jResult.optString("msg");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to the exception's toString when its message is blank, so the failure log
            // always carries some reason.
            errMsg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        } finally{
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip", ip);
            jUpdateLog.put("userId", userId);
            jUpdateLog.put("realName", userName);
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");
            jUpdateLog.put("time", String.valueOf(System.currentTimeMillis()));
            jUpdateLog.put("description", "订单取消生成退款申请单。");
            jUpdateLog.put("oldValue", "");

            if (StringUtils.isNotBlank(errMsg)) {
                jUpdateLog.put("newValue", refundType+"失败或者终止，原因："+errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            } else {
                jUpdateLog.put("newValue", refundType+"成功，退款申请单号为："+refundOrderId);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT112, jUpdateLog);
            }
        }

    }

    /**
     * Credits the summed paid amounts to the buyer's e-wallet in one call. For example, records
     * paying 3000 and 2000 with the second's interface in filterPay give eWalletPayPrice 3000. On
     * success cardRefundPrice grows by that sum and the order is saved; on failure a rollback
     * entry is queued for a later retry.
     */
    public void doRollbackToEWallet(String orderId, JSONObject jOrder, String accountTypeName, String userId, String ip, String userName) throws Exception {
        long eWalletPayPrice = 0;
        String sEWalletPayPrice = "";
        // Stays null on success; StringUtils.isNotBlank treats null as blank, which selects the
        // OLT118 success log.
        String errMsg = null;
        try {
            JSONArray payRec = OrderUtil.getPayRecArrayInfo(jOrder);
            StringBuffer rollbackReason = new StringBuffer();
            // Only paid records (state "1") not in filterPay are summed, as in
            // generateOrderRefundRecs, which also drops zero amounts.
            for (int i = 0; i < payRec.length(); ++i) {
                JSONObject pay = payRec.optJSONObject(i);
                // 对不想支持退款的支付方式进行适配
                String payInterfaceId = pay.optString("payInterfaceId");
                if (filterPay.contains(payInterfaceId)) {
                    continue;
                }
                if (!"1".equals(pay.optString("state"))) {
                    continue;
                }
                long moneyAmount = pay.optLong("moneyAmount");
                long payMoneyAmount = pay.optLong("payMoneyAmount");
                String paymentName = pay.optString("paymentName");
                rollbackReason.append("取消订单回退用户")
                        .append(paymentName)
                        .append("的金额到预付款")
                        .append(payMoneyAmount)
                        .append("分,");
                // Marks each counted record with the amount being returned; moneyAmount is read
                // but plays no part in the sum.
                pay.put("refundPrice", payMoneyAmount);
                eWalletPayPrice += payMoneyAmount;
            }
            // Formatted copy of the sum used in the success log and in the notice sent to the
            // buyer.
            sEWalletPayPrice = PriceUtil.getMoneyValue(eWalletPayPrice);
            rollbackReason.append("订单号为:").append(OrderUtil.getOrderAliasCode(jOrder)).append("。");

            // The discount rate is passed both to the direct credit and to the queued rollback
            // entry, so a retry uses the same rate.
            String discount = OrderVirtualUtil.getVirtualDiscountRate(jOrder, OrderVirtualUtil.VirtualType.eWallet);

            boolean result = OrderCardHelper.addUserEWallet(jOrder, eWalletPayPrice, discount, userId, rollbackReason.toString());
            // 会员卡退款和账户矫正
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            long eWalletRefundPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.cardRefundPrice);
            if (!result) {
                String time = String.valueOf(System.currentTimeMillis());
                JSONObject jRollbackInfo = IsoneOrderEngine.rollbackMoneyService.buildRollbackInfo(jOrder, rollbackReason.toString(), time, eWalletPayPrice, discount);
                // errMsg reports whether the failed credit was queued, including the rollback id
                // that was built, or lost entirely.
                boolean addRollbackInfo = IsoneOrderEngine.rollbackMoneyService.addRollbackInfo(orderId, jRollbackInfo, OrderAccountRollbackType.eWallet);
                if (addRollbackInfo) {
                    errMsg = "取消订单回退用户已使用的预存款失败，已加入异步回退" + accountTypeName + "队列。(回退号为：" + jRollbackInfo.optString("id") + ")";
                } else {
                    errMsg = "取消订单回退用户已使用的预存款失败。";
                }
            } else {
                // Adds to any earlier card refund: with 500 already recorded and 3000 credited
                // now, cardRefundPrice becomes 3500.
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.cardRefundPrice, eWalletPayPrice + eWalletRefundPrice);
                IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Uses the full stack text from ExceptionUtil as the logged reason.
            errMsg = ExceptionUtil.getStackMsg(e);
        } finally{
            // Logging and the notice only happen when something was summed, so a zero total writes
            // no log even if an error occurred.
            if (eWalletPayPrice > 0) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", userName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", String.valueOf(System.currentTimeMillis()));
                jUpdateLog.put("description", "取消订单回退用户已已支付的金额到预存款。");
                jUpdateLog.put("oldValue", "");

                if (StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", "取消订单回退用户已已支付的金额到预存款，原因：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "取消订单回退用户已已支付的金额到预存款，金额为：" + sEWalletPayPrice);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
                    // The notice is sent only after a successful credit; its failures are printed
                    // and do not affect the log already written.
                    try {
                        String buyerId = OrderUtil.getBuyerId(jOrder);
                        String merchantId = OrderUtil.getSellerId(jOrder);
                        JSONObject jUser = IsoneModulesEngine.memberService.getUser(buyerId);
                        JSONObject jLabel = new JSONObject();
                        // Keys are regex-escaped placeholders; loginId comes from the buyer
                        // record, while the realname label gets the operator name passed in.
                        jLabel.put("\\[user:name\\]",jUser.optString("loginId"));
                        jLabel.put("\\[user:realname\\]",userName);
                        jLabel.put("\\[account:amount\\]",sEWalletPayPrice);
                        jLabel.put("\\[account:type\\]","回退");
                        IsoneModulesEngine.noticeTrigger.sendNotice(buyerId,"notice_51400",merchantId, jLabel);

                    }catch (Exception e) {
                        System.out.println("添加预存款触发器出错\n" +e.getMessage());
                    }
                }

            }
        }




    }

    /**
     * Rebuilds the order's refund records from its paid records and saves the order once if any
     * were added. Returns code 0 when saved or when nothing qualified, and code 101 when the save
     * fails.
     */
    public JSONObject generateOrderRefundRecs(String orderId, JSONObject jOrder, boolean hasRefunds) throws Exception {
        JSONObject jResult = new JSONObject();

        // Clearing first keeps repeated calls from stacking duplicate refund records on the order.
        jOrder.remove("refundRecs");

        boolean isUpdated = false;
        String operatorId = "u_sys";

        JSONArray payRec = OrderUtil.getPayRecArrayInfo(jOrder);
        for (int i = 0; i < payRec.length(); ++i) {
            JSONObject pay = payRec.optJSONObject(i);
            // 对不想支持退款的支付方式进行适配
            String payInterfaceId = pay.optString("payInterfaceId");
            // filterPay applies only when hasRefunds is false, which is the only value
            // doRollbackByRefund passes.
            if (!hasRefunds && filterPay.contains(payInterfaceId)) {
                continue;
            }
            String payState = pay.optString("state");
            if( "1".equals(payState) ){
                long moneyAmount = pay.optLong("moneyAmount");
                long payMoneyAmount = pay.optLong("payMoneyAmount");
                if(payMoneyAmount ==0){ //如果实际支付金额为0，那么不作实际退款明细。
                    continue;
                }
                String paymentName = pay.optString("paymentName");
                String paymentId = pay.optString("paymentId");
                String payRecId = pay.optString("payRecId");
                String realPayRecId = pay.optString("realPayRecId");

                JSONObject jOneRefundRecInfo = new JSONObject();
                jOneRefundRecInfo.put("refundWay", paymentName);
                jOneRefundRecInfo.put("refundWayId", payInterfaceId);
                jOneRefundRecInfo.put("refundInterfaceId", payInterfaceId);
                jOneRefundRecInfo.put("accountName", "");
                jOneRefundRecInfo.put("openBank", "");
                jOneRefundRecInfo.put("remarks", "");
                jOneRefundRecInfo.put("paymentId", paymentId);
                jOneRefundRecInfo.put("operator", "系统");
                jOneRefundRecInfo.put("operatorId", operatorId);
                jOneRefundRecInfo.put("payRecId", payRecId); //支付号
                jOneRefundRecInfo.put("realPayRecId", realPayRecId); //支付记录id
                // The refund amount is the amount actually paid on the record, stored under the
                // refund price key rather than as a plain field.
                OrderPriceUtil.setPriceLongValue(jOneRefundRecInfo, OrderRefundPriceKey.money, payMoneyAmount);
                if(payInterfaceId.equals("payi_2")){ //如果是余额支付的转账流水
                    jOneRefundRecInfo.put("bankAccount", pay.optString("tranSerialNo"));
                }else{
                    jOneRefundRecInfo.put("bankAccount", "");
                }

                OrderRefundRecUtil.addOneRefundRecInfo(jOrder, jOneRefundRecInfo);
                isUpdated = true;
            }
        }

        // With no qualifying records the order is not saved, yet the result still reports success.
        if (isUpdated) {
            boolean isOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, operatorId);
            if (!isOk) {
                jResult.put("code", "101");
                jResult.put("msg", "自动生成退款意向保存失败");
                return jResult;
            }
        }
        jResult.put("code", "0");
        jResult.put("msg", "自动生成退款意向成功");
        return jResult;
    }

    /**
     * 是否开启订单取消支付方式退款申请流程
     * @return
     */
    public boolean isOrderCancelRefundMode() {
        String moduleId = "head_merchant";
        String col_memo_price = "col_sysargument_order";
        String argument = "isOrderCancelRefundMode";
        boolean isRefundMode = Boolean.TRUE;  //默认为是
        try {
            JSONObject argObj = SysArgumentUtil.getSysArgument(moduleId,col_memo_price,argument);
            if(argObj!=null){
                isRefundMode = argObj.optBoolean("value");
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return isRefundMode;
    }

    /**
     * Returns true as soon as one refund line uses one of the four listed interfaces; an empty
     * refund list returns false.
     */
    private static boolean hasNotCashPay(JSONObject jRefundOrder) throws Exception {
        JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundOrder);
        for (int i = 0; i < jRefundInfo.length(); i++) {
            JSONObject jRefundRec = jRefundInfo.optJSONObject(i);
            String refundInterfaceId = jRefundRec.optString("refundInterfaceId");
            //判断是否含有这些接口进行的支付
            if (refundInterfaceId.equals("payi_2") || refundInterfaceId.equals("payi_4")
                    || refundInterfaceId.equals("payi_5") || refundInterfaceId.equals("payi_5_1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the order's reference info lists more than one group-pay order id; a null
     * reference or a list of one returns false.
     */
    private boolean isGroupPayOrder(String oOrderId) throws Exception {
        JSONObject jRefInfo = OrderRefInfoUtils.getOrderRefInfoByOrderId(oOrderId);
        if (jRefInfo != null) {
            JSONArray jGroupPayOrderIds = jRefInfo.optJSONArray("groupPayOrderIds");
            if (jGroupPayOrderIds != null && jGroupPayOrderIds.length() > 1) {
                for (int i = 0; i < jGroupPayOrderIds.length(); i++) {
                    JSONObject jRef = jGroupPayOrderIds.optJSONObject(i);
                    String refId = jRef.optString("id");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the configured event name, not the one passed to onEvent.
     */
    @Override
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

    public List<String> getFilterPay() {
        return filterPay;
    }

    public void setFilterPay(List<String> filterPay) {
        this.filterPay = filterPay;
    }
}
