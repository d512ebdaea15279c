/*
 * Queues and runs a delayed job that binds an order's gift coupons to its buyer after payment. The
 * order id is the task's only parameter, stored as a plain string. addTaskQueue schedules the task
 * 15 seconds ahead. exec locks the order id, reloads the order and checks its states.
 * doRealGiveCard then generates card rules, binds cards, creates any offline coupons, sets the
 * given flag, saves the order and writes a log entry. The lock is released in a finally block on
 * every path.
 */
package net.taltevan.isone.tasks.order;

import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.OrderCardRuleExecutor;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderCardUtil;
import net.taltevan.isone.modules.order.OrderSignUtil;
import net.taltevan.isone.modules.order.OrderThirdCardUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.thirdinterface.crv.card.CRVCouponHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderGiveCardToUserTask implements ITask {

    String orderId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public void init(String params) throws Exception {
        orderId = params;

    }

    @Override
    public String getParams() throws Exception {
        return orderId;
    }

    /**
     * Three checks run in order: the refund state must not be p302 or p303, the process state must
     * not be p111, and the pay state must be p201. The first failing check returns false.
     */
    private static boolean checkOrderCanGiveOfOrderState(JSONObject jOrder) throws Exception {
        JSONObject jStates = OrderUtil.getStates(jOrder);
        OrderState processState = OrderUtil.getProcessStateValue(jStates);
        OrderState payState = OrderUtil.getPayStateValue(jStates);
        OrderState refundState = OrderUtil.getRefundStateValue(jStates);

        //如果已退款，则都不能再赠送购物卷
        if (refundState == OrderState.p302 || refundState == OrderState.p303) {
            return Boolean.FALSE;
        }
        //如果已取消，则都不能再赠送购物卷
        if (processState == OrderState.p111) {
            return Boolean.FALSE;
        }
        if (payState != OrderState.p201) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Returns the bind code: 1 on success, and 0, 2 or 3 for the failure reasons set below. If an
     * earlier run already set the given flag, it returns 1 at once. In that case isOK stays false,
     * so the finally block logs the duplicate message under OLT120.
     */
    private static int doRealGiveCard(JSONObject jOrder) throws Exception {
        //操作结果描述
        String errMsg = null;
        String userId = null;
        String orderId = null;
        int giveCardResult = 0;
        boolean isOK = Boolean.FALSE;
        try {
            orderId = OrderUtil.getOrderId(jOrder);

            JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
            userId = jBuyerInfo.optString("userId");

            //说明购物卷已经返还过了
            if (OrderSignUtil.isGiveUserTicketOfOrder(jOrder)) {
                errMsg = "订单购物券已赠送过，不能重复赠送。";
                return 1;
            }
            //生成订单赠送卡规则
            OrderCardRuleExecutor.execute(jOrder);
            //开始赠送卡券
            JSONArray jGiveCardArray = OrderCardUtil.getGiveCouponsCardInfo(jOrder);
            giveCardResult = CardFunction.doBindCards2UserNoPwd(userId, Helper.changeJSONArray2List(jGiveCardArray), "用户购买商品送购物券。", Boolean.FALSE);
            //0的话说明购物卷赠送没成功
            if (giveCardResult == 0) {
                errMsg = "订单购物券赠送失败。";
            } else if (giveCardResult == 1) {
                isOK = Boolean.TRUE;
                //添加标志位
                OrderSignUtil.doGiveUserTicketOfOrder(jOrder);
            } else if (giveCardResult == 2) {
                errMsg = "订单购物券赠送失败，原因是用户号为空。";
            } else if (giveCardResult == 3) {
                errMsg = "订单购物券赠送失败，原因是订单不存在需要赠送的购物券。";
            }

            //生成线下优惠券的卡批次
            JSONArray jGiveThirdBatchArray = OrderThirdCardUtil.getThirdBatchInfo(jOrder);
            // Offline coupon batches are processed whatever the bind result was. Their success
            // upgrades the result to 1 and sets the given flag, unless binding already did so.
            if (jGiveThirdBatchArray != null && jGiveThirdBatchArray.length() != 0) {
                JSONObject jThirdReturn = CRVCouponHelper.createCouponCard(jOrder);
                if (StringUtils.equals("ok", jThirdReturn.optString("state"))) {
                    if (giveCardResult != 1) {
                        //线下卡生成优惠券成功时也视为赠送成功
                        giveCardResult = 1;
                        isOK = Boolean.TRUE;
                        //添加标志位
                        OrderSignUtil.doGiveUserTicketOfOrder(jOrder);
                    }
                    errMsg = errMsg + "线下卡生成优惠券成功";
                } else {
                    errMsg = errMsg + "线下卡生成优惠券失败：" + jThirdReturn.optString("msg");
                }
            }


            // The order is saved here on every path that passes the duplicate check without
            // throwing. exec saves it again when the result is 1.
            IsoneOrderEngine.orderService.updateOrder(OrderUtil.getOrderId(jOrder), jOrder, "u_sys");

        } catch (Exception ex) {
            ex.printStackTrace();
            // The stack text becomes the failure reason in the log. The exception is then
            // rethrown, so exec's finally still unlocks.
            errMsg = ExceptionUtil.getStackMsg(ex);
            throw ex;
        } finally {
            // This log entry is written on every path, including the early duplicate return and
            // exceptions. Success is logged as OLT117, anything else as OLT120.
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip", "");
            jUpdateLog.put("userId", "u_0");
            jUpdateLog.put("realName", "系统");
            jUpdateLog.put("updateMid", "head_merchant");
            jUpdateLog.put("updateMerName", "系统平台");
            jUpdateLog.put("time", String.valueOf(System.currentTimeMillis()));
            jUpdateLog.put("description", "订单支付赠送购物券给会员。");
            jUpdateLog.put("oldValue", "");
            if (!isOK) {
                jUpdateLog.put("newValue", "订单支付赠送购物券给会员失败，原因：" + errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            } else {
                jUpdateLog.put("newValue", "订单支付赠送购物券给会员成功.");
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117, jUpdateLog);
            }
        }

        return giveCardResult;
    }

    @Override
    public void exec() throws Exception {

        // A blank id makes the task do nothing, without locking.
        if (StringUtils.isBlank(orderId)) {
            return;
        }

        //开始加锁执行
        IsoneOrderEngine.orderService.getLocker().Lock(orderId);
        try {

            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);

            //检查订单支持赠送
            if (!checkOrderCanGiveOfOrderState(jOrder)) {
                return;
            }

            //开始会员赠送购物卷的真实操作过程
            int result = doRealGiveCard(jOrder);

            //赠送成功时保存订单
            if (result == 1) {
                IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, "u_sys");
            }


        } finally {
            IsoneOrderEngine.orderService.getLocker().Unlock(orderId);
        }
    }

    /**
     * Blank ids are ignored. Otherwise the task is submitted to run 15 × 1000 = 15000 ms from now.
     */
    public static void addTaskQueue(String orderId) throws Exception {
        if (StringUtils.isBlank(orderId)) {
            return;
        }

        //15秒钟后执行赠送购物券操作
        long execTime = System.currentTimeMillis() + 15 * 1000;
        OrderGiveCardToUserTask task = new OrderGiveCardToUserTask();
        task.setOrderId(orderId);
        IsoneJobsEngine.orderTaskRunner.submit(task, execTime);
    }

}
