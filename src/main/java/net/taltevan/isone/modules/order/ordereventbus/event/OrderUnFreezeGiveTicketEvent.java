/*
 * Releases the gift coupons that an order froze, binding them to the updating user, as a handler
 * on the order event bus. After the order passes the configured condition, it reads the coupon
 * card info from the order. With none, it returns without logging. Otherwise it calls
 * CardFunction.unfreezeCardAndBind, retrying on a false result. The finally block then writes
 * OLT117 with the card numbers, or OLT120 with the reason. An exception during the unfreeze is
 * rethrown, wrapped with the reason text.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderCardUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解冻订单赠券事件
 *
 */
public class OrderUnFreezeGiveTicketEvent implements EventHandler {

    private String eventName;
    private String condition;
    private String eventDesc;

    @Override
    @SuppressWarnings("rawtypes")
    public int onEvent(String eventName, Map ctx) throws Exception {

        //////////////////////////////////1、初始化设置,获得共用信息
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");

        //////////////////////////////////2、拿要进行变更操作的订单对象
        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;

        //////////////////////////////////3、判断订单对象是否满足执行本函数的条件
        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            //订单不满足执行本逻辑的条件时，直接跳过本行为，进行下一个行为
            return 1;
        }

        //////////////////////////////////4、处理：
        String errMsg = null;//异常错误信息
        String reason = null;//解冻的原因
        List<String> cardNumbers = null;//解冻的卡号
        // Only the finally block reads this flag to decide whether to log. It is set after coupons
        // are found, so orders without coupons, and failures before that point, write no log.
        boolean needReturn = false;//有需要解冻的赠券时为true
        try {
            //调用礼卷函数解除冻结礼券信息
            JSONArray couponsInfo = OrderCardUtil.getGiveCouponsCardInfo(jOrder);
            // Null or empty coupon info returns 1 from inside the try, and needReturn is still
            // false, so the finally block writes nothing.
            if (couponsInfo == null || couponsInfo.length() <= 0) {
                return 1;
            }
            needReturn = true;
            cardNumbers = Helper.changeJSONArray2List(couponsInfo);
            // Built from the order alias code and eventDesc, and used both as the unfreeze reason
            // and as the message of any exception thrown below.
            reason = OrderUtil.getOrderAliasCode(jOrder) + this.eventDesc + "解冻赠券信息。";
            boolean unFreeze = CardFunction.unfreezeCardAndBind(userId, couponsInfo, false, reason);

            //失败时最多重试100次
            int tryTimes = 100;
            while (!unFreeze && tryTimes > 0) {
                unFreeze = CardFunction.unfreezeCardAndBind(userId, couponsInfo, false, reason);
                tryTimes--;
            }
            // A false result after all retries is kept only in errMsg: no exception is thrown and
            // the method still returns 1.
            if (!unFreeze) {
                errMsg = "解冻赠券失败。";
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
            // errMsg is set first, so the finally block logs the stack text as OLT120 before the
            // wrapped exception leaves the method.
            throw new Exception(reason, ex);
        } finally {

            ///////////////////////////////5、统一记业务日志
            if (needReturn) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", this.eventDesc + "解冻被冻结的赠券信息。");
                jUpdateLog.put("oldValue", "");
                // A caught exception, or a false result from the retry loop, sets errMsg and logs
                // OLT120. Any other path logs OLT117 with the card numbers.
                if (StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", this.eventDesc
                            + "解冻被冻结的赠券信息，原因：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", this.eventDesc
                            + "解冻被冻结的赠券信息，券号为：" + cardNumbers.toString());
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117, jUpdateLog);
                }
            }
        }
        return 1;
    }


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

    public String getEventDesc() {
        return eventDesc;
    }

    public void setEventDesc(String eventDesc) {
        this.eventDesc = eventDesc;
    }

}
