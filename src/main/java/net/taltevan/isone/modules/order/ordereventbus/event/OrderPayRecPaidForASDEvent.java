/*
 * For orders of type auctionSecurityDeposit in pay state p201, this handler ties the order to an
 * auction through its alias code and reads the buyer's sign-up phone and real name. It also loads
 * the auction's times and title and builds an item summary. It then adds the order's payment
 * records to the auction's security-deposit payments and sends the buyer a notice filled from
 * placeholder labels. If any lookup is missing, the handler returns 1 with no side effects.
 * Exceptions after the zero-total check are caught and written as an error log on the order. The
 * handler throws only when the order object is absent, and otherwise returns 1.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.auction.AuctionBuyUtil;
import net.taltevan.isone.modules.auction.AuctionUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderPayRecPaidForASDEvent implements EventHandler {

    private String eventName = null;
    /**
     * Rule expression checked by OrderRuleHelper.isMatch. It is null until setCondition is called.
     */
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
        boolean isMatch = OrderRuleHelper.isMatch(jOrder, condition);
        if (!isMatch) {
            return 1;
        }
        //当订单总支付金额为0
        boolean isZero = checkOrderMoneyAmountZero(jOrder);
        if (isZero) {
            return 1;
        }
        try {
            //1.筛选出悦拍保证金类型的订单，其他类型的订单不进行以下操作
            String orderType = jOrder.optString("orderType");
            //保证金订单类型
            if (StringUtils.isNotBlank(orderType) && "auctionSecurityDeposit".equals(orderType)) {
                //只处理支付状态为p201的订单
                JSONObject orderStates = OrderUtil.getStates(jOrder);
                OrderState payState = OrderUtil.getPayStateValue(orderStates);
                if (payState.name() != "p201") {
                    return 1;
                }
                //2.获取悦拍活动ID
                JSONObject buyerInfo = OrderUtil.getBuyerInfo(jOrder);
                String buyerId = buyerInfo.optString("userId");
                String buyerLoginId = buyerInfo.optString("loginId");
                // Order creation time in milliseconds, formatted later for the notice. optLong
                // yields 0 if the field is absent.
                Long createTime = jOrder.optLong("createTime");
                String aliasCode = OrderUtil.getOrderAliasCode(jOrder);
                JSONObject payRecs = jOrder.optJSONObject("payRecs");
                // Finds the auction linked to this alias code. If there is no link or the order
                // has no payRecs, the handler exits without recording anything.
                JSONObject jAARel = AuctionBuyUtil.getAuctionAndAliasCodeRelation(aliasCode);
                if (null == jAARel || null == payRecs) {
                    return 1;
                }
                String auctionId = jAARel.optString("auctionId");
                //3.通过悦拍ID和会员获取用户的报名信息
                String signUpIdStr = IsoneModulesEngine.auctionBuyService
                        .getSignUpIdByMemberId(buyerId, auctionId);
                JSONObject jSignUp = IsoneModulesEngine.auctionBuyService.getAuctionSignUp(signUpIdStr);
                if (null == jSignUp) {
                    return 1;
                }
                //4.拿到用户的手机号和真实姓名
                String phone = jSignUp.optString("phone");
                String buyerRealName = jSignUp.optString("userRealName");
                // The notice needs both the phone and the real name from the sign-up. If either is
                // blank, the deposit payment is not recorded either.
                if (StringUtils.isBlank(phone) || StringUtils.isBlank(buyerRealName)) {
                    return 1;
                }
                //5.通过悦拍ID获取对应的悦拍活动开始时间，结束时间，活动名称和卖家名称
                JSONObject jAuction = IsoneModulesEngine.auctionService.getAuctionNoCondition(auctionId);
                if (null == jAuction) {
                    return 1;
                }
                // The auction's start and last times are formatted into the notice with the same
                // pattern as the order time.
                Long startTime = AuctionUtil.getAuctionStartTime(jAuction);
                Long endTime = AuctionUtil.getAuctionLastTime(jAuction);
                String auctionTitle = AuctionUtil.getTitle(jAuction);
                JSONObject sellerInfo = OrderUtil.getSellerInfo(jOrder);
                String sellerId = sellerInfo.optString("merId");
                String sellerName = sellerInfo.optString("merName");
                //6.拼接购买内容：商品名称 X 数量 单位
                JSONObject jItems = jOrder.optJSONObject("items");
                // Items are keyed by id and visited in the order names() returns them.
                JSONArray jItemIdArray = jItems.names();
                int length = jItemIdArray.length();
                JSONObject jItem = null;
                String strItems = "";
                for (int i = 0; i < length; i++) {
                    jItem = jItems.optJSONObject(jItemIdArray.optString(i));
                    if (null == jItem) {
                        continue;
                    }
                    String name = jItem.optString("name");
                    int amount = jItem.optInt("amount");
                    String sellUnit = jItem.optString("sellUnit");
                    JSONObject priceInfo = jItem.optJSONObject("priceInfo");
                    String fTotalPrice = priceInfo.optString("fTotalPrice");
                    // A newline goes before every item except index 0. For example, two items give
                    // "Pen X 2box ,￥10.00\nCup X 1pc ,￥5.00", with no space between amount and
                    // unit.
                    if (0 != i) {
                        strItems = strItems + "\n";
                    }
                    strItems = strItems + name + " X " + amount + sellUnit;
                    strItems = strItems + " ,￥" + fTotalPrice;
                }
                //7. 订单的支付记录追加到悦拍的保证金支付记录里
                AuctionBuyUtil.addAuctionSecurityDepositPayment(auctionId, buyerId, aliasCode, payRecs);
                JSONObject jLabel = new JSONObject();
                // Each label key is a bracketed placeholder name with its brackets escaped by
                // backslashes, mapped to the value to fill in.
                jLabel.put("\\[order:merName\\]", sellerName);
                jLabel.put("\\[order:time\\]", DateUtil.getStringDate(createTime.longValue(), "yyyy-MM-dd HH:mm:ss"));
                jLabel.put("\\[order:items\\]", strItems);
                jLabel.put("\\[user:ownerName\\]", buyerRealName);
                jLabel.put("\\[order:owner\\]", buyerLoginId);
                jLabel.put("\\[user:mobile\\]", phone);
                jLabel.put("\\[order:title\\]", auctionTitle);
                jLabel.put("\\[order:startTime\\]", DateUtil.getStringDate(startTime.longValue(), "yyyy-MM-dd HH:mm:ss"));
                jLabel.put("\\[order:endTime\\]", DateUtil.getStringDate(endTime.longValue(), "yyyy-MM-dd HH:mm:ss"));
                // Sends notice template notice_54100 to the buyer, with the seller's merId as the
                // third argument.
                IsoneModulesEngine.noticeTrigger.sendNotice(
                        buyerId, "notice_54100", sellerId, jLabel);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only the exception message is logged, not the stack trace. The handler still returns
            // 1.
            OrderUpdateLogHelper.addErrorLog(orderId, userId, ip, "保证金订单记录保证金支付并通知买家失败：" + e.getMessage());
        }
        return 1;
    }

    /**
     * Returns true only when the real order total is exactly 0. A null order returns false.
     */
    private boolean checkOrderMoneyAmountZero(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return Boolean.FALSE;
        }
        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
        long orderMoneyAmount = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice);
        if (orderMoneyAmount == 0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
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
