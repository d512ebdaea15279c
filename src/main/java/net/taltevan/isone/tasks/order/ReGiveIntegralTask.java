/*
 * Re-credits shopping integral to the buyer of a completed order as a job scheduled for the next
 * day at hour 13. addTaskQueue submits the job. exec locks the order id, loads the order and
 * checks its states and finish info, then calls redoGiveIntegral, and finally saves the order.
 * redoGiveIntegral locks the merchant id and, in multi-merchant mode, checks the merchant's
 * balance. It then credits the buyer, releases the merchant's frozen integral and marks the order
 * as given, writing an order log entry on every outcome. The job parameter string is just the
 * order id.
 */
package net.taltevan.isone.tasks.order;

import java.util.Calendar;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderSignUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.orderrefund.RefundHelper;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ReGiveIntegralTask extends AbstractGiveIntegralTask implements ITask {

    /**
     * Order id set by init; both exec and redoGiveIntegral read this field rather than the id
     * inside the order JSON.
     */
    private String orderId;

    @Override
    public void init(String params) throws Exception {
        this.orderId = params;
    }

    @Override
    public String getParams() throws Exception {
        return this.orderId;
    }

    /**
     * Only the day and hour change, so minutes, seconds and milliseconds carry over: a call at
     * 09:45:30 on day D gives D+1 at 13:45:30. DAY_OF_YEAR rolls over into the next year when
     * needed.
     */
    private static long getExecTime() throws Exception {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 13);

        return cal.getTimeInMillis();
    }

    /**
     * Blank params are ignored; every other call submits a new, separate job.
     */
    public static void addTaskQueue(String params) throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        ReGiveIntegralTask task = new ReGiveIntegralTask();
        task.init(params);
        long when = getExecTime();
        IsoneJobsEngine.orderTaskRunner.submit(task, when);
    }

    /**
     * The order of the checks decides the result. A refund state of p302 or p303 rejects the order
     * even if it is paid. Process state p111 rejects next. Only then does pay state p201 or
     * process state p112 allow the grant; anything else is rejected.
     */
    private static boolean checkOrderCanGiveOfOrderState(JSONObject jOrder) throws Exception {
        JSONObject jStates = OrderUtil.getStates(jOrder);
        OrderState processState = OrderUtil.getProcessStateValue(jStates);
        OrderState payState = OrderUtil.getPayStateValue(jStates);
        OrderState refundState = OrderUtil.getRefundStateValue(jStates);

        if ((refundState == OrderState.p302) || (refundState == OrderState.p303)) {
            return Boolean.FALSE;
        }

        if (processState == OrderState.p111) {
            return Boolean.FALSE;
        }

        if ((payState == OrderState.p201) || (processState == OrderState.p112)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Returns 0 when nothing is frozen or the release succeeds, and -1 when the merchant update
     * fails or anything throws. For example, 500 frozen under the order's atom id gives a -500
     * change on the merchant's shoppingIntegral account, and the frozen record is then set to 0.
     */
    private static int unFreezeIntegral(JSONObject jOrder, String integralTypeName) {
        int result = 0;
        try {
            String accountType = "shoppingIntegral";
            String orderId = OrderUtil.getOrderId(jOrder);
            String merchantId = OrderUtil.getSellerId(jOrder);
            String aliasCode = OrderUtil.getOrderAliasCode(jOrder);
            String orderAtomId = IsoneModulesEngine.accountFreezeService.getOrderAtomId(orderId);
            long integralPrice = IsoneModulesEngine.accountFreezeService.getAccountBalance(orderAtomId);
            if(integralPrice <= 0L) {
                return result;
            }
            String reason = "完成订单(" + aliasCode + ")赠送" + integralTypeName + "成功，解冻商家的" + integralTypeName;

            boolean isOk = IsoneModulesEngine.accountFreezeService.updateAccountBalance(merchantId, accountType, -integralPrice, reason, "u_sys");

            if (isOk) {
                // Zeroing the frozen record only after the merchant update succeeds means a later
                // run reads 0 and returns early instead of releasing the amount twice.
                IsoneModulesEngine.accountFreezeService.createAndSetBalance(orderAtomId, 0);
                return result;
            } else {
                return -1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
            return result;
        }
    }

    /**
     * Returns 0 when the grant fits or negative balances are allowed, 1 when it would overdraw,
     * and -1 on any error. With a balance of 300, a grant of 500 gives -200 and returns 1; with a
     * balance of 500 the result is exactly 0 and passes.
     */
    private int checkMerchantAccountBalance(String merchantId, long lIntegralGivePrice) {
        try {
            String accountType = "shoppingIntegral";
            boolean isAllowNegative = MerchantSysArgumentUtil.merchantAccountIsAllowNegative();
            if (isAllowNegative) {
                return 0;
            }
            String accountId = IsoneModulesEngine.accountService.getId(merchantId, "head_merchant", accountType);
            long accountBalance = IsoneModulesEngine.accountService.getObjAccount(accountId);
            if (accountBalance - lIntegralGivePrice < 0) {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * 补送完成订单的赠送积分
     */
    private int redoGiveIntegral(JSONObject jOrder, String integralTypeName) throws Exception {
        String integralGivePrice = null;

        String errMsg = null;
        String unFreeMsg = null;

        // Result codes: 0 granted and marked; 1 already granted, balance check failed or marking
        // failed; -1 nothing to grant. The starting 2 remains when the buyer credit returns false
        // or an exception escapes.
        int result = 2;
        try {
            // An order already marked as given returns before any lock or account access; the
            // finally block still logs it as a failure.
            if (OrderSignUtil.isGiveUserIntegralOfOrder(jOrder)) {
                errMsg = "订单" + integralTypeName + "已赠送过，不能重复赠送" + integralTypeName;
                result = 1;
                return result;
            }

            JSONObject jSellerInfo = OrderUtil.getSellerInfo(jOrder);
            String merchantId = jSellerInfo.optString("merId");
            // A seller info without merId falls back to head_merchant.
            if(StringUtils.isBlank(merchantId)) {
                merchantId = "head_merchant";
            }

            IsoneModulesEngine.accountFreezeService.getOrderAtomId(orderId);
            // The amount given is the item total minus RefundHelper's no-deduct amount. Items
            // worth 1000 with 200 not to deduct gives 800; with 1000 not to deduct it gives 0,
            // which returns -1.
            long lIntegralGivePrice = getTotalIntegralGivePriceByOrderItems(jOrder);
            long needReduceIntegral = RefundHelper.getNoDeductAccount(OrderUtil.getOrderAliasCode(jOrder), merchantId);
            lIntegralGivePrice = lIntegralGivePrice - needReduceIntegral;
            if (lIntegralGivePrice <= 0) {
                result = -1;
                return result;
            }
            // This formatted value is used only in the log text and stays null when the method
            // returns earlier.
            integralGivePrice = PriceUtil.getMoneyValue(lIntegralGivePrice);

            // In single-merchant mode the account is always head_merchant, and both the balance
            // check and the release of frozen integral are skipped.
            boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
            if (!multi_merchant) {
                merchantId = "head_merchant";
            }

            JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
            String buyerId = jBuyerInfo.optString("userId");

            try {
                // The merchant-id lock serializes credits against one merchant. It is taken while
                // exec already holds the order-id lock and is released in the finally below,
                // including on the early returns.
                StaticPigeonEngine.pigeon.getLock().Lock(merchantId);
                if (multi_merchant) {
                    // Both failure codes queue a new job for tomorrow at hour 13 and return 1,
                    // which is logged with OLT120.
                    int checkVal = checkMerchantAccountBalance(merchantId, lIntegralGivePrice);
                    if(checkVal == -1){
                        errMsg = "检查商家" + integralTypeName+ "帐户可用余额失败。";
                        addTaskQueue(orderId);
                        return 1;
                    }else if(checkVal == 1){
                        errMsg = "商家" + integralTypeName + "帐户可用余额不足,请及时充值。";
                        addTaskQueue(orderId);
                        return 1;
                    }
                }
                boolean isOk = IsoneModulesEngine.accountService.updateAccount(buyerId, merchantId, "shoppingIntegral", lIntegralGivePrice,
                        OrderUtil.getOrderAliasCode(jOrder) + "订单完成赠送" + integralTypeName, "u_0", "objType_user", "transationType_order", orderId);

                if (isOk) {
                    if(multi_merchant) {
                        // A failed release does not change the result; it only adds a
                        // manual-release note to the success log.
                        int _val = unFreezeIntegral(jOrder, integralTypeName);
                        if(_val != 0) {
                            unFreeMsg = "解冻此订单冻结的积分失败!";
                        }
                    }
                    // The mark is what the check at the top of this method reads, so it stops a
                    // later run from crediting the buyer again.
                    boolean doSign = OrderSignUtil.doGiveUserIntegralOfOrder(jOrder);
                    if(doSign){
                        result = 0;
                    }else{
                        errMsg = "已进行订单赠送，但订单标识为已赠送标识失败。";
                        result = 1;
                    }
                } else {
                    errMsg = integralTypeName + "赠送，修改" + integralTypeName + "失败。";
                }
                return result;
            } finally {
                StaticPigeonEngine.pigeon.getLock().Unlock(merchantId);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // The stack text goes into errMsg before the rethrow so that the finally block logs
            // the cause under OLT120.
            errMsg = ExceptionUtil.getStackMsg(ex);
            throw ex;
        } finally {
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip","");
            jUpdateLog.put("userId","u_0");
            jUpdateLog.put("realName","系统");
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");
            jUpdateLog.put("time",String.valueOf(System.currentTimeMillis()));
            jUpdateLog.put("description", "完成订单赠送" + integralTypeName + "给会员(自动补送)。");
            jUpdateLog.put("oldValue","");
            // Success is logged only when errMsg is blank and the result is 0. Negative results
            // get the "no need to grant" OLT118 entry; every other case gets OLT120 with errMsg.
            if ((!StringUtils.isNotBlank(errMsg)) && result == 0) {
                String msg = "完成订单赠送" + integralTypeName +"给会员成功，赠送"+integralTypeName+"额为：" + integralGivePrice;
                if(StringUtils.isNotBlank(unFreeMsg)) {
                    msg  += ",但" + unFreeMsg + ",需要人工解冻处理";
                }

                jUpdateLog.put("newValue", msg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
            } else if(result < 0) {
                jUpdateLog.put("newValue", "完成订单赠送" + integralTypeName + "给会员失败，原因是无需赠送，赠送"+integralTypeName+"额为：" + integralGivePrice);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
            } else {
                jUpdateLog.put("newValue", "完成订单赠送" + integralTypeName + "给会员失败，原因：" + errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            }
        }
    }

    /**
     * The order-id lock covers the load, the grant and the save. Failed state or finish-info
     * checks return without saving. The order is saved whatever code redoGiveIntegral returns, but
     * an exception from it skips the save while the lock is still released.
     */
    @Override
    public void exec() throws Exception {
        try {
            StaticPigeonEngine.pigeon.getLock().Lock(orderId);
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);

            if (!checkOrderCanGiveOfOrderState(jOrder)) { //订单没有完成，不能赠送
                return;
            }

            JSONObject jFinishInfo = OrderUtil.getOrderFinishInfo(jOrder);
            if(jFinishInfo == null) {
                return;
            }
            String integralTypeName = AccountTypeUtil.getShoppingIntegralName();

            redoGiveIntegral(jOrder, integralTypeName);

            IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, "u_sys");
        } finally {
            StaticPigeonEngine.pigeon.getLock().Unlock(orderId);
        }
    }
}
