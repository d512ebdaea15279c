/*
 * After an order is paid, this handler finds the order's items that carry a card batch id. For
 * each batch it takes available cards, binds them to the buyer, marks them sold and activated, and
 * queues a notice with the card number and decrypted password. It runs only when four checks pass:
 * the order matches the configured condition, the merchant does not work with ERP, the payment
 * state is p201, and the head merchant's defaultProjectId argument equals "jfShare". The newly
 * bound card ids are written into the order, the order is updated, and a success or failure log is
 * added.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderCardUtil;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.security.Md5Service;
import net.taltevan.pigeon.resourcelock.IResourceLock;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单支付后如果订单包含了积分卡商品则给客户绑定积分卡并发送短信
 */
public class OrderPayFinishSendJfCardSms implements EventHandler {
    /**
     * Event name this handler is registered under; set through setEventName and returned by
     * getEventName.
     */
    String eventName;
    /**
     * Rule expression passed to OrderRuleHelper.isMatch; orders that do not match are skipped
     * without any change.
     */
    String condition;

    /**
     * Returns 1 on every path, including skips and caught failures; a missing order object is the
     * only case thrown to the caller.
     */
    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        //  订单相关信息
        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        String realName = (String) ctx.get("order_update_userName");
        String time = (String) ctx.get("order_update_time");
        String ip = (String) ctx.get("order_update_ip");
        //  当前订单
        Object jObject = ctx.get("order_object");

        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }

        JSONObject jOrder = (JSONObject) jObject;
        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            return 1;
        }

        // Set only after updateOrder returns, and the finally block logs only then, so messages
        // appended before an early return are never written to the order log.
        boolean bOrderChanged = false;
        StringBuffer msgBuffer = new StringBuffer();
        try {
            /**  对接erp的商家不处理   **/
            String merchantId = jOrder.optString("merchantId");
            // Merchants that work with ERP are left untouched: no cards are bound and nothing is
            // logged.
            if (InteractionSysArgumentUtils.getWorkWithERP(merchantId)) {
                return 1;
            }
            JSONObject states = OrderUtil.getStates(jOrder);
            OrderState payState = OrderUtil.getPayStateValue(states);
            if (!OrderState.p201.equals(payState)) {
                //  订单流程状态要求已支付
                msgBuffer.append("订单状态不是已支付");
                return 1;
            }

            // This global switch lets the handler proceed only when the head merchant's
            // defaultProjectId argument exists and its value is "jfShare".
            JSONObject jArgs = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "defaultProjectId");
            if (null == jArgs) {
                msgBuffer.append("项目ID未配置");
                return 1;
            }
            if (!StringUtils.equals("jfShare", jArgs.optString("value"))) {
                msgBuffer.append("项目ID配置错误");
                return 1;
            }
            /** 获取订单商品   筛选含有积分卡兑换券  **/
            //订单号
            String orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
            //用户号
            String boundUserId = OrderUtil.getBuyerId(jOrder);
            //购买的积分卡兑换券
            Map<String, Long> itemMap = new HashMap<String, Long>();
            // Keeps the name of the first item seen for each batch; later items of the same batch
            // do not replace it.
            Map<String, String> productMap = new HashMap<String, String>();
            JSONArray jItems = OrderUtil.getItems(jOrder);

            int length = jItems.length();
            // Adds up quantities per card batch and ignores items without a batch id. Example: two
            // items of batch B with amounts 2 and 3 give itemMap B=5, and the notice uses the
            // first item's name.
            for (int index = 0; index < length; index++) {
                JSONObject jItem = jItems.optJSONObject(index);
                String cardBatchId = OrderItemUtil.getItemCardBatchId(jItem);
                long amount = OrderItemUtil.getItemAmount(jItem);  //购买数量
                String name = OrderItemUtil.getItemName(jItem);//商品名称
                if (!StringUtils.isBlank(cardBatchId)) {
                    if (itemMap.containsKey(cardBatchId)) {//同一个兑换券卡批次数量累加
                        long lAmount = itemMap.get(cardBatchId);
                        itemMap.put(cardBatchId, lAmount + amount);
                    } else {
                        itemMap.put(cardBatchId, amount);
                        productMap.put(cardBatchId, name);//短信内容商品名称
                    }
                }
            }

            // With no card batch in the order there is nothing to bind, so the handler returns
            // without updating the order or logging.
            if (itemMap.size() == 0) {
                return 1;
            }

            /** 绑定卡  **/

            //手机号
            String mobile = "";
            JSONObject consigneeInfo = OrderUtil.getDeliveryInfo(jOrder);
            // A missing delivery info becomes an empty object, so the mobile lookup yields an
            // empty string instead of failing.
            if (null == consigneeInfo) {
                consigneeInfo = new JSONObject();
            }
            mobile = consigneeInfo.optString("mobile");
            //绑定的卡
            List<String> totalCardIds = new ArrayList<String>();
            Set<Map.Entry<String, Long>> entrySet = itemMap.entrySet();
            for (Map.Entry<String, Long> entry : entrySet) {
                String cardBatchId = entry.getKey();
                long quantity = entry.getValue();
                // Quantity is narrowed to int. An empty result only adds a message and moves on to
                // the next batch.
                List<String> cardIds = CardFunction.getAbleUseCardIds(cardBatchId, (int) quantity);
                if (cardIds.size() == 0) {
                    msgBuffer.append("没有可使用的卡券，请管理手动处理此订单");
                    continue;
                }

                //绑定卡 添加到发送短信队列
                String info = bindCard(boundUserId, cardIds, orderAliasCode, productMap.get(cardBatchId), mobile);
                if (StringUtils.isNotBlank(info)) {
                    msgBuffer.append(info);
                }
                totalCardIds.addAll(cardIds);
            }
            // If no batch yielded cards, the order is not updated, and because bOrderChanged stays
            // false, no log is written.
            if (totalCardIds.size() == 0) {
                return 1;
            }
            // Records the collected card ids on the order as its given virtual cards before the
            // order is persisted.
            OrderCardUtil.setGiveVirtualCardInfo(jOrder, Helper.changeList2JSONArray(totalCardIds));
            // 更新订单
            IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, "u_0");
            bOrderChanged = true;
        } catch (Exception e) {
            e.printStackTrace();
            msgBuffer.append("绑定并添加到发送通知短信队列异常：" + e.getMessage());
        } finally {
            if (bOrderChanged) {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", ip);
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", realName);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", time);
                jUpdateLog.put("description", "客户下单支付后给客户绑定卡并添加到发送短信队列");
                jUpdateLog.put("oldValue", "");
                // Any text in msgBuffer, including partial failures reported by bindCard, makes
                // the entry an OLT120 failure log; an empty buffer gives an OLT117 success log.
                if (StringUtils.isNotBlank(msgBuffer.toString())) {
                    jUpdateLog.put("newValue", "给客户绑定卡并添加到发送短信队列失败，原因：" + msgBuffer.toString());
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
                } else {
                    jUpdateLog.put("newValue", "给客户绑定卡并添加到发送短信队列成功。");
                    IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117, jUpdateLog);
                }

            }
        }
        return 1;
    }

    /**
     * 绑定卡
     */
    private String bindCard(String boundUserId, List<String> cardIds, String orderAliasCode, String item, String phone) throws Exception {
        // Holds only the latest message, since each new one overwrites the last. Example: card A
        // already bound, then a notice failure for card B, returns only the notice failure text.
        String info = "";
        IResourceLock lock = IsoneModulesEngine.cardService.getLock();
        List<String> boundIds = new ArrayList<String>();
        //防止死锁
        Collections.sort(cardIds);
        try {
            for (String id : cardIds) {
                lock.Lock(id);
            }
            // Card records are read only after all locks are held, so the bound check sees the
            // locked state.
            List<JSONObject> resultlist = IsoneModulesEngine.cardService.getListDataByIds(cardIds, false);
            for (JSONObject jObject : resultlist) {
                // An already bound card is skipped and recorded in boundIds so the caller does not
                // count it as given to this order.
                if ("1".equals(jObject.optString("bound"))) {
                    boundIds.add(jObject.optString("id"));
                    info = "卡已被绑定：" + jObject.optString("id");
                    continue;
                }
                //添加绑定信息
                jObject.put("bound", "1");
                jObject.put("boundUserId", boundUserId);
                jObject.put("activated", "1");
                jObject.put("activatedUser", "系统");
                jObject.put("activatedTime", String.valueOf(System.currentTimeMillis()));
                jObject.put("saleStatus", "1");
                jObject.put("canceled", "1");
                jObject.put("orderAliasCode", orderAliasCode);
                jObject.put("modifyTime", String.valueOf(System.currentTimeMillis()));
                // The card record is saved first; if a later step throws, the outer catch records
                // the message and the saved flags stay in place.
                IsoneModulesEngine.cardService.updateCard(jObject);

                //将卡绑定到用户
                String id = jObject.optString("id");
                String innerTypeId = jObject.optString("innerTypeId");
                IsoneModulesEngine.cardService.userBindList(boundUserId, id, innerTypeId);

                //添加操作日志
                JSONObject jOperateLogObject = new JSONObject();
                jOperateLogObject.put("operateType", "激活");
                jOperateLogObject.put("operateContent", "激活、绑定、出售卡，此卡是订单 " + orderAliasCode + " 购买");
                jOperateLogObject.put("operateUser", "系统");
                jOperateLogObject.put("operateTime", String.valueOf(System.currentTimeMillis()));
                IsoneModulesEngine.cardService.addOperateLogs(jOperateLogObject, jObject.optString("id"));

                //添加到发送短信队列
                try {
                    JSONObject jLabel = new JSONObject();
                    // The label keys use backslash-escaped brackets. They are filled with the
                    // buyer's mobile, order code, item name and card details for the
                    // notice_jf_50501 template.
                    jLabel.put("\\[user:mobile\\]", phone);
                    jLabel.put("\\[order:aliasCode\\]", orderAliasCode);
                    jLabel.put("\\[order:items\\]", item);//商品名称
                    jLabel.put("\\[card:cardNumber\\]", jObject.optString("cardNumber"));//卡号
                    // The stored password is decrypted with Md5Service.decString using a fixed key
                    // before it is put into the notice.
                    String cardPassword = Md5Service.decString(jObject.optString("password"), "<card-password-key>");//卡密码解析
                    jLabel.put("\\[card:cardPwd\\]", cardPassword);
                    jLabel.put("\\[card:amount\\]", jObject.optString("amount"));//可用金额
                    IsoneModulesEngine.noticeTrigger.sendNotice(boundUserId, "notice_jf_50501", "m_100", jLabel);
                } catch (Exception e) {
                    e.printStackTrace();
                    info = "加到短信发送队列失败：" + e.getMessage();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            info = "绑定卡失败：" + e.getMessage();
        } finally {
            // Each card id is unlocked whether or not binding succeeded, matching the locks taken
            // above.
            for (String id : cardIds) {
                lock.Unlock(id);
            }
            // This changes the caller's list so it keeps only the cards not found already bound.
            cardIds.removeAll(boundIds);
        }

        return info;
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
}
