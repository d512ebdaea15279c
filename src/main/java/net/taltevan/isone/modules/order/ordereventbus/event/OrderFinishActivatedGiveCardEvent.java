/*
 * Activates the gift coupon cards attached to an order once that order has finish information, and
 * records the result in the order log. onEvent checks the configured rule condition, reads the
 * finish info, gift card ids and order alias code, then hands the ids to executeActivatedCard.
 * That method locks each card through the card service lock, marks it activated, resets its
 * effective time from the activation moment, saves it and adds a card operation log. Card errors
 * are caught in onEvent and turned into a failure log entry instead of being rethrown.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.functions.card.CardUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderCardUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.pigeon.resourcelock.IResourceLock;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/*
订单完成时激活赠送给会员的购物券
 */
public class OrderFinishActivatedGiveCardEvent implements EventHandler {

    private String eventName;

    private String condition;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");

        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");

        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        JSONObject jOrder = (JSONObject) jObject;

        if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
            return 1;
        }

        String errMsg = "";
        boolean flag = false;
        // Set only when the order has no finish info, so the finally block writes no failure entry
        // for an order that is not finished yet.
        boolean skipped = false;
        try {
            JSONObject jFinishInfo = OrderUtil.getOrderFinishInfo(jOrder);
            if (jFinishInfo == null) {
                skipped = true;
                // Returning inside try still runs the finally block, which is why skipped must be
                // set before this return.
                return 1;
            }
            JSONArray jGiveCardArray = OrderCardUtil.getGiveCouponsCardInfo(jOrder);
            String aliasCode=OrderUtil.getOrderAliasCode(jOrder);
            // flag stays false if single cards failed, because executeActivatedCard throws the
            // first card error after trying all cards.
            this.executeActivatedCard(jGiveCardArray,aliasCode);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(e);
        } finally {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "订单完成激活赠送给会员的购物券。");
                jUpdateLog.put("oldValue", "");
                // Success needs flag set and no error text. Any caught exception leaves flag false
                // and fills errMsg, giving an OLT120 entry with the stack message, while a skipped
                // order writes nothing.
                if (flag && !StringUtils.isNotBlank(errMsg)) {
                    jUpdateLog.put("newValue", "订单完成激活赠送给会员的购物券成功。");
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117, jUpdateLog);
                } else if (!skipped) {
                    jUpdateLog.put("newValue", "订单完成激活赠送给会员的购物券失败，原因：" + errMsg);
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                }
        }
        return 1;
    }

    /**
     * Processes every card id even after a failure: each error is printed, and only the first is
     * kept and thrown after the loop, so one bad card does not stop the rest. A null array does
     * nothing. Example: ids [c1, c2, c3] with c2 failing still activate c1 and c3, then throw c2's
     * error.
     */
    private void executeActivatedCard(JSONArray cardIds,String aliasCode) throws Exception {
        if (cardIds == null) {
            return;
        }

        IResourceLock resourceLock = IsoneModulesEngine.cardService.getLock();
        String cardId;
        Exception firstError = null;
        int length = cardIds.length();
        for (int i = 0; i < length; i++) {
            cardId = "";
            try {
                cardId = cardIds.optString(i);
                // The card stays locked for the whole read, check, update and log sequence; the
                // finally block releases it, also when a continue below leaves the pass early.
                resourceLock.Lock(cardId);
                JSONObject jCard = IsoneModulesEngine.cardService.getCard(cardId);
                if (jCard == null) {
                    // Missing cards and cards already marked activated are skipped without error,
                    // so rerunning the event neither reactivates a card nor resets its effective
                    // time again.
                    continue;
                }
                String activated = jCard.optString("activated");
                if (StringUtils.equals("1", activated)) {
                    continue;
                }
                // One timestamp feeds activatedTime, modifyTime, the effective-time reset and the
                // operation log, so all of them agree.
                long currTime = System.currentTimeMillis();
                jCard.put("activated", "1");
                jCard.put("activatedUser", "系统");
                jCard.put("activatedTime", String.valueOf(currTime));
                jCard.put("modifyTime", String.valueOf(currTime));
                CardUtils.reSetEffectiveTime(jCard, currTime);

                IsoneModulesEngine.cardService.updateCard(jCard);

                JSONObject jCardOperaLog = new JSONObject();
                jCardOperaLog.put("operateType", "激活");
                jCardOperaLog.put("operateContent", "激活卡，卡号为:" + jCard.optString("cardNumber") + "，此卡是订单 "+aliasCode+" 赠送!");
                jCardOperaLog.put("operateUser", "系统");
                jCardOperaLog.put("operateTime", String.valueOf(currTime));
                IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, cardId);
            } catch (Exception e) {
                e.printStackTrace();
                if (firstError == null) {
                    firstError = e;
                }
            } finally {
                // cardId is cleared at the start of each pass, so this unlocks only the id read in
                // the current pass and skips a blank one.
                if (StringUtils.isNotBlank(cardId)) {
                    resourceLock.Unlock(cardId);
                }
            }
        }
        if (firstError != null) {
            throw firstError;
        }

    }

    @Override
    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
