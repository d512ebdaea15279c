/*
 * Issues, checks and redeems coupons through an external coupon service reached via CRVCouponCard,
 * and mirrors each issued coupon as a card bound to the user in the platform's card service. Gift
 * issuing runs createCouponCard → getUserCardCount for batch limits → CRVCouponCard per coupon →
 * addToCard to persist the card → setGiveCardInfo to record the card id and its value on the
 * order. Manual binding uses the same issue-and-persist path without an order. validateCouponCard
 * and consumeCouponCard pass a stored card's number and shop code back to the service. Public
 * methods report most failures as a JSON result with "state" and "msg" instead of throwing; the
 * two order-based ones also write an order log in a finally block on every path. All members are
 * static and the class keeps no shared fields.
 */
package net.taltevan.thirdinterface.crv.card;

import java.math.BigDecimal;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.card.CardUtils;
import net.taltevan.isone.modules.card.utils.CardStatusUtils;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderCardUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderThirdCardUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券业务
 */
public class CRVCouponHelper {


    /**
     * 为订单赠送的线下卡券创建优惠券
     * @param jOrder
     * @return
     * @throws Exception
     */
    public static JSONObject createCouponCard(JSONObject jOrder) throws Exception {
        // msgBuff is not returned; it becomes the log's newValue in the finally block. orderId and
        // userId are declared outside the try so the finally block can log them, and they stay
        // empty if an early step throws.
        JSONObject jResult = new JSONObject();
        StringBuffer msgBuff = new StringBuffer();
        String orderId = "";
        String userId = "";
        try {
            orderId = OrderUtil.getOrderId(jOrder);
            JSONArray jGiveThirdBatchArray = OrderThirdCardUtil.getThirdBatchInfo(jOrder);
            // With no gifted batches the method returns "err" at once, and the finally block still
            // logs the message.
            if (jGiveThirdBatchArray == null || jGiveThirdBatchArray.length() == 0) {
                msgBuff.append("没有赠送的线下卡券");
                jResult.put("state", "err");
                jResult.put("msg", msgBuff.toString());
                return jResult;
            }
            JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
            userId = jBuyerInfo.optString("userId");
            // The external service receives the buyer's user id as its card number.
            String cardNo = userId;
            // shopID is the seller's merchant code, or the seller id itself when no code is set.
            String shopID = getMerchantCode(OrderUtil.getSellerId(jOrder));
            String esb_service_id = "2E180000000001";
            boolean isSuccess = false;
            // Every request serial number is appended with a trailing comma, failed requests
            // included, e.g. "s1,s2,". The string is returned only when the overall state is "ok".
            StringBuffer serialNoBuf = new StringBuffer();
            for (int i = 0, length = jGiveThirdBatchArray.length(); i < length; i++) {
                JSONObject jThirdBatchInfo = jGiveThirdBatchArray.optJSONObject(i);
                JSONObject jBatch = IsoneModulesEngine.cardBatchService.getCardBatch(jThirdBatchInfo.optString("batchId"));
                // shopID is stored on the batch so addToCard copies it onto each new card, where
                // validateCouponCard later reads it.
                jBatch.put("shopID", shopID);
                //卡券规则验证,限制数量
                int limitAmount = jBatch.optInt("limitAmount");
                // A limitAmount of -1 means unlimited. Otherwise held plus requested must not
                // exceed the limit: with limit 5, 3 held and 3 requested, 6 > 5 returns "err".
                // optInt yields 0 when the key is missing, so any positive amount is then
                // rejected. Returning here ends the method, and coupons already issued for earlier
                // batches remain issued.
                if (limitAmount != -1) {
                    int hasCount = getUserCardCount(userId, jBatch.optString("id"));
                    if (hasCount + jThirdBatchInfo.optInt("amount") > limitAmount) {
                        msgBuff.append("生成券已达到限制数量.");
                        jResult.put("state", "err");
                        jResult.put("msg", msgBuff.toString());
                        return jResult;
                    }
                }

                JSONObject jArgs = new JSONObject();
                jArgs.put("shopID", shopID);
                jArgs.put("cardNo", cardNo);
                jArgs.put("rollType", jBatch.optString("thirdCardType"));
                jArgs.put("rollFaceVal", jBatch.optString("amount"));
                // sysDate is the order's creation day formatted yyyyMMdd, not the current day.
                jArgs.put("sysDate", DateUtil.getStringDate(OrderUtil.getOrderCreateTimeMilli(jOrder), "yyyyMMdd"));

                int quantity = jThirdBatchInfo.optInt("amount");
                // Only zero is rejected. A negative amount passes this check and issues nothing.
                // The returned msg lacks the card-number prefix that goes into the log text.
                if (quantity == 0) {
                    String msg = "没有可赠送的线下卡券,可赠数量不能为零";
                    msgBuff.append("卡号:" + cardNo + msg + "\n");
                    jResult.put("state", "err");
                    jResult.put("msg", msg);
                    return jResult;
                }
                // Each coupon is a separate external call reusing the same jArgs. A failure is
                // only noted in msgBuff and the loop continues, so one success among several
                // failures still yields "ok".
                for (int j = 1; j <= quantity; j++) {
                    JSONObject jCardInfo = CRVCouponCard.createCouponCard(esb_service_id, jArgs);
                    serialNoBuf.append(jCardInfo.optString("sn")).append(",");
                    if (StringUtils.equals("ok", jCardInfo.optString("code"))) {
                        // Each success persists a bound card and then adds its id and value to
                        // jOrder's price info in memory.
                        JSONObject jCard = addToCard(userId, jBatch, jCardInfo); //新增卡
                        setGiveCardInfo(jOrder, jCard); //设置赠送礼券卡 信息
                        msgBuff.append("请求序列号:" + jCardInfo.optString("sn") + "生成券成功" + "\n");
                        isSuccess = true;
                    } else {
                        msgBuff.append("请求序列号:" + jCardInfo.optString("sn") + "生成券失败：" + jCardInfo.optString("msg") + "\n");
                    }
                }
            }
            // isSuccess is true if any coupon in any batch was issued.
            if (isSuccess) {
                jResult.put("state", "ok");
                jResult.put("reqSerialNo", serialNoBuf.toString());
                jResult.put("msg", "创建成功");
                return jResult;
            } else {
                jResult.put("state", "err");
                jResult.put("msg", "创建失败");
                return jResult;
            }

        } catch (Exception e) {
            // The caller gets only the exception message; the full stack text goes into the log
            // instead.
            e.printStackTrace();
            jResult.put("state", "err");
            jResult.put("msg", e.getMessage());
            msgBuff.append("接口异常：" + ExceptionUtil.getStackMsg(e));
            return jResult;
        } finally {
            // Only a JSONException while building the log is caught here. The log uses fixed
            // system-platform operator values and the OLT117 type, shared with consumeCouponCard.
            try {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip", "127.0.0.1");
                jUpdateLog.put("userId", userId);
                jUpdateLog.put("realName", userId);
                jUpdateLog.put("updateMid", "head_merchant");
                jUpdateLog.put("updateMerName", "系统平台");
                jUpdateLog.put("time", System.currentTimeMillis());
                jUpdateLog.put("description", "订单赠送卡券生成线下购物券（生成优惠券）。");
                jUpdateLog.put("oldValue", "");
                jUpdateLog.put("newValue", msgBuff.toString());

                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117, jUpdateLog);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 查询用户的卡卷中 此批次的有多少 张
     *
     * @param userId
     * @param bachId
     * @return
     * @throws Exception
     */
    private static int getUserCardCount(String userId, String bachId) throws Exception {
        // Pages through the user's coupon card list 50 entries at a time, loads each page's full
        // card data, and counts cards whose cardBatchId matches. Any exception is printed and the
        // partial count is returned, so a failed lookup yields a lower count and the limit check
        // in createCouponCard is more likely to pass.
        int count = 0;
        try {

            ISortList sortList = IsoneModulesEngine.cardService.getUserCardList(userId, "cardType_coupons");
            // size is read once. start advances by the actual page length, and an empty page stops
            // the loop even if fewer entries exist than size said.
            int size = (int) sortList.getSize();
            int start = 0, limit = 50;
            while (start < size) {
                List<SortListObject> lists = sortList.getRange(start, limit);
                if (lists == null || lists.size() == 0) {
                    break;
                }
                start += lists.size();
                List<String> ids = Util.getIds(lists);
                List<JSONObject> jCardList = IsoneModulesEngine.cardService.getListDataByIds(ids, false);
                for (JSONObject jCard : jCardList) {
                    if (!StringUtils.equals(jCard.optString("cardBatchId"), bachId)) {
                        continue;
                    }
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;

    }

    /**
     * 获取完家卡号
     *
     * @param userId
     * @return
     * @throws Exception
     */
    private static String getMemberCardNo(String userId) throws Exception {
        // Returns an empty string unless userCardBindStatus is exactly "1". It then returns
        // wjCardNo from wjCardInfo, or an empty string if that object is missing.
        String cardNo = "";
        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
        String bindStatus = jUser.optString("userCardBindStatus");
        if (!StringUtils.equals("1", bindStatus)) {
            return cardNo;
        }
        JSONObject wjCardInfo = jUser.optJSONObject("wjCardInfo");
        if (wjCardInfo != null) {
            cardNo = wjCardInfo.optString("wjCardNo");
        }
        return cardNo;
    }

    /**
     * 获取商家编号
     *
     * @param merId
     * @return
     * @throws Exception
     */
    private static String getMerchantCode(String merId) throws Exception {
        // A blank merchantCode falls back to the merchant id, so merchant "m1" without a code
        // yields "m1".
        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merId);
        String shoId = jMerchant.optString("merchantCode");
        if (StringUtils.isBlank(shoId)) {
            shoId = merId;
        }
        return shoId;
    }

    /**
     * 生成卡卷
     *
     * @param userId
     * @param jCardBatch
     * @param jCardInfo
     * @return
     * @throws Exception
     */
    private static JSONObject addToCard(String userId, JSONObject jCardBatch, JSONObject jCardInfo) throws Exception {
        // returnData of the issue response supplies the roll number and the start and expiry dates
        // used below.
        JSONObject jThirdCard = jCardInfo.optJSONObject("returnData");
        String nowTime = String.valueOf(System.currentTimeMillis());
        JSONObject jCard = null;
        // The per-batch lock is taken before the try, so a failed Lock call never reaches the
        // Unlock in finally. It serializes card creation within one batch and is released even
        // when a step below throws.
        IsoneModulesEngine.cardService.getLock().Lock("initCardAdd_" + jCardBatch.optString("id"));
        try {

            String cardTypeId = jCardBatch.optString("cardTypeId");
            JSONObject jCardType = IsoneModulesEngine.cardTypeService.getCardType(cardTypeId);
            String cardTypeCode = jCardType.optString("cardNumCode");
            String innerTypeId = jCardType.optString("innerTypeId");

            // The service sends day-only yyyyMMdd dates. Appending six zeros sets 00:00:00, so the
            // end time is the start of the expiry day.
            String activatedBeginStr = jThirdCard.optString("startDate") + "000000";
            String activatedEndStr = jThirdCard.optString("couponYDate") + "000000";
            long activatedBegin = DateUtil.getLongTime(activatedBeginStr, "yyyyMMddHHmmss");
            long activatedEnd = DateUtil.getLongTime(activatedEndStr, "yyyyMMddHHmmss");

            String merchantId = jCardBatch.optString("merchantId");


            jCard = new JSONObject();
            jCard.put("cardNumber", jThirdCard.optString("rollNo"));
            // amount and remainAmount both start at the batch face value, not at a value from the
            // external response.
            jCard.put("amount", jCardBatch.optString("amount"));
            jCard.put("remainAmount", jCardBatch.optString("amount"));
            jCard.put("integralValue", "0");
            jCard.put("activatedBegin", String.valueOf(activatedBegin));
            jCard.put("activatedEnd", String.valueOf(activatedEnd));
            // The effective period is set equal to the activation period.
            jCard.put("effectedBegin", String.valueOf(activatedBegin));
            jCard.put("effectedEnd", String.valueOf(activatedEnd));
            jCard.put("frozen", "0");
            jCard.put("canceled", "0");
            jCard.put("saleStatus", "0");
            jCard.put("activated", "0");
            jCard.put("isVirtual", jCardBatch.optString("isVirtual"));
            jCard.put("isMultipleUse", jCardBatch.optString("isMultipleUse"));
            jCard.put("isThirdCard", jCardBatch.optString("isThirdCard"));
            jCard.put("thirdCardType", jCardBatch.optString("thirdCardType"));

            jCard.put("cardTypeId", cardTypeId);
            jCard.put("innerTypeId", innerTypeId);
            jCard.put("merchantId", merchantId);
            jCard.put("createTime", nowTime);
            jCard.put("modifyTime", nowTime);
            jCard.put("createUserId", "u_0");
            jCard.put("cardBatchId", jCardBatch.optString("id"));

            jCard.put("cardBatchCode", jCardBatch.optString("cardNumCode"));
            jCard.put("cardTypeCode", cardTypeCode);
            jCard.put("addUser", "系统");
            jCard.put("cardBarcode", jCardBatch.optString("cardBarcode"));

            jCard.put("shopID", jCardBatch.optString("shopID"));
            //卡关联信息
            jCard.put("thirdReturnData", jCardInfo);
            // Binds the new card to the user before it is stored.
            CardStatusUtils.setBindCard(jCard, userId, true);
            //设置密码
            int pwdLength = jCardBatch.optInt("pwdLength", 8);
            String cardRandomPwd = CardUtils.genRandomNum(pwdLength);
            String ran = String.valueOf(Math.random());
            String passran = cardRandomPwd + ran;
            String passwordsha = DigestUtil.digestString(passran, "SHA");
            jCard.put("pwdRandom", ran);
            jCard.put("pwdHash", passwordsha);
            String cardNumber = jCard.optString("cardNumber");

            // The card id is derived by the card service from innerTypeId and the external roll
            // number.
            String id = IsoneModulesEngine.cardService.getCardId(innerTypeId, cardNumber);
            jCard.put("id", id);

            // The card is stored first, then its operation log, then the user's bind list, all
            // still under the batch lock.
            IsoneModulesEngine.cardService.addCard(jCard, merchantId, innerTypeId);
            addToCardLog(id, jCardInfo.optString("sn"));
            IsoneModulesEngine.cardService.userBindList(userId, id, innerTypeId);
        } finally {
            IsoneModulesEngine.cardService.getLock().Unlock("initCardAdd_" + jCardBatch.optString("id"));
        }
        return jCard;
    }

    /**
     * Writes one "generated and bound" operation entry on the card, carrying the request serial
     * number sn so the card can be traced to its external request.
     */
    private static void addToCardLog(String cardId, String sn) throws Exception {
        //卡券生成流水
        JSONObject jCardOperaLog = new JSONObject();
        jCardOperaLog.put("operateType", "生成并绑定");
        jCardOperaLog.put("operateContent", "系统生成并绑定，数据由第三方生成,此卡是用户购买商品送购物券,请求流水号为" + sn);
        jCardOperaLog.put("operateUser", "系统");
        jCardOperaLog.put("operateTime", String.valueOf(System.currentTimeMillis()));
        IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog,cardId);
    }


    /**
     * 设置赠送的卡券的信息
     * @param jOrder
     * @param jCard
     * @throws Exception
     */
    private static void setGiveCardInfo(JSONObject jOrder,JSONObject jCard) throws Exception{
        // A missing gift list is created, and the card id is appended to the order's gifted coupon
        // ids.
        JSONArray jGiveCardInfo = OrderCardUtil.getGiveCouponsCardInfo(jOrder);
        if(jGiveCardInfo == null) {
            jGiveCardInfo = new JSONArray();
        }
        jGiveCardInfo.put(jCard.optString("id"));
        OrderCardUtil.setGiveCouponsCardInfo(jOrder,jGiveCardInfo);
        JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
        //已经赠送券的总价
        long ticketGivePrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketGivePrice);
        BigDecimal totalGiveCardAmount = BigDecimal.valueOf(ticketGivePrice);
        BigDecimal cardAmount = new BigDecimal(jCard.optString("remainAmount"));
        totalGiveCardAmount = totalGiveCardAmount.add(PriceUtil.multiply100(cardAmount));
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketGivePrice, totalGiveCardAmount.longValue());
        OrderUtil.setPriceInfo(jOrder, jOrderPriceInfo);

    }

    /**
     * 查询卡券的核验状态
     * @param userId
     * @param jCard
     * @return
     * @throws Exception
     */
    public static JSONObject validateCouponCard(String userId,JSONObject jCard) throws Exception {
        // Passes the card's stored shopID and cardNumber plus the user id as card number. The
        // result is "ok" only when the service code is "ok" and returnData.flag is "0". Any other
        // flag gives "err" with a fixed message. No order log is written here.
        JSONObject jResult = new JSONObject();
        try {
            String cardNo = userId;
            String esb_service_id = "2E180000000002";
            String shopId = jCard.optString("shopID");
            String rollNO = jCard.optString("cardNumber");
            JSONObject jReturnInfo = CRVCouponCard.validateCouponCard(esb_service_id, shopId, rollNO,cardNo);
            if (!StringUtils.equals("ok", jReturnInfo.optString("code"))) {
                System.out.println("==============================================" + jReturnInfo.optString("msg"));
                jResult.put("state", "err");
                jResult.put("msg", jReturnInfo.optString("msg"));
                return jResult;
            }
            // If returnData is absent, the next line throws a NullPointerException, which the
            // catch turns into "err" with stack text.
            JSONObject jReturnData = jReturnInfo.optJSONObject("returnData");
            String flag = jReturnData.optString("flag");
            if (StringUtils.equals("0",flag)) {
                jResult.put("state","ok");
                jResult.put("msg","");
                return jResult;
            }
            jResult.put("state", "err");
            jResult.put("msg", "查询返回状态不正确");
            return jResult;
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("state", "err");
            jResult.put("msg", ExceptionUtil.getStackMsg(e));
            return jResult;
        }
    }

    /**
     * 消费优惠券
     * @param jOrder
     * @param jCard
     * @return
     * @throws Exception
     */
    public static JSONObject consumeCouponCard(JSONObject jOrder,JSONObject jCard) throws Exception {
        JSONObject jResult = new JSONObject();
        // These are declared outside the try so the finally block can log them. errorMsg collects
        // the serial number and outcome for the log.
        String userId = "";
        String orderId = "";
        String realName = "";
        String errorMsg = "";
        try {
            orderId = OrderUtil.getOrderId(jOrder);
            realName = OrderUtil.getBuyerName(jOrder);
            // The coupon's bound user, not the order buyer, is sent as the card number, while
            // realName in the log comes from the buyer.
            userId = jCard.optString("boundUserId");
            String cardNo = userId;
            String shopID = getMerchantCode(OrderUtil.getSellerId(jOrder));

            //订单实付总价
            JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
            // payVal is the order's real paid total in the price utility's formatted form.
            String orderTotalPrice = OrderPriceUtil.getPriceFormatValue(jOrderPriceInfo,OrderPriceKey.totalOrderRealPrice);

            String esb_service_id = "2E180000000003";
            JSONObject jArgs = new JSONObject();
            jArgs.put("shopID", shopID);
            // The full face amount is redeemed, not remainAmount.
            jArgs.put("rollPayVal",jCard.optString("amount")); //消费卷面值
            jArgs.put("rollNo",jCard.optString("cardNumber")); //卷号
            jArgs.put("cardNo",cardNo); //交易卡号，使用绑定到券上的用户ID
            jArgs.put("payVal",orderTotalPrice);  //订单实付金额

            JSONObject jReturnInfo = CRVCouponCard.consumeCouponCard(esb_service_id, jArgs);
            // The serial number is recorded before the outcome, so the log carries it on success
            // and failure alike.
            errorMsg = "请求流水号为:" + jReturnInfo.optString("sn");
            if(!StringUtils.equals("ok",jReturnInfo.optString("code"))) {
                errorMsg += ",消费失败,原因为" + jReturnInfo.optString("msg");
                jResult.put("state","err");
                jResult.put("msg", jReturnInfo.optString("msg"));
                return jResult;
            }
            errorMsg += ",消费成功";
            // returnData is handed back unchanged for the caller to interpret.
            JSONObject jReturnData = jReturnInfo.optJSONObject("returnData");
            jResult.put("state", "ok");
            jResult.put("msg", "");
            jResult.put("returnData",jReturnData);
            return jResult;
        }  catch (Exception e) {
            e.printStackTrace();
            errorMsg += "接口异常：" + ExceptionUtil.getStackMsg(e);
            jResult.put("state", "err");
            jResult.put("msg", "接口异常:" + e.getMessage());
            return jResult;
        } finally {
            try {
                JSONObject jUpdateLog = new JSONObject();
                jUpdateLog.put("ip","127.0.0.1");
                jUpdateLog.put("userId",userId);
                jUpdateLog.put("realName",realName);
                jUpdateLog.put("updateMid","head_merchant");
                jUpdateLog.put("updateMerName","系统平台");
                jUpdateLog.put("time",System.currentTimeMillis());
                jUpdateLog.put("description","订单使用线下购物券支付（核销已使用的购物券）。");
                jUpdateLog.put("oldValue","");
                jUpdateLog.put("newValue",errorMsg);

                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117,jUpdateLog);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 手动绑定时，创建券
     * @param jBatchCard
     * @param userId
     * @param quantity
     * @return
     * @throws Exception
     */
    public static JSONObject manualCreateCouponCard(JSONObject jBatchCard,String userId,int quantity) throws Exception {
        // Issues quantity coupons of one batch for a user outside any order. Unlike
        // createCouponCard it checks no limitAmount, sends no sysDate, writes no order log, and
        // returns msgBuff as msg. It stops at the first failed issue with state "fail" and the ids
        // created so far. An exception gives "err" with no ids.
        JSONObject jResult = new JSONObject();
        try{
            StringBuffer msgBuff = new StringBuffer();
            String cardNo = userId;
            // Only zero is rejected. A negative quantity skips the loop and returns "ok" with an
            // empty id list.
            if(quantity == 0){
                String msg = "没有可绑定的线下卡券,绑定数量不能为零";
                msgBuff.append("卡号:" + cardNo + msg + "\n");
                jResult.put("state", "err");
                jResult.put("msg", msg);
                return jResult;
            }
            String esb_service_id = "2E180000000001";
            String shopID = getMerchantCode(jBatchCard.optString("merchantId"));
            // The caller's batch object gains shopID so addToCard copies it onto each card.
            jBatchCard.put("shopID",shopID);

            JSONArray idsArray = new JSONArray();
            JSONObject jArgs = new JSONObject();
            jArgs.put("shopID", shopID);
            jArgs.put("cardNo", cardNo);
            jArgs.put("rollType", jBatchCard.optString("thirdCardType"));
            jArgs.put("rollFaceVal", jBatchCard.optString("amount"));
            // Cards created before a failure are kept, and their ids are listed in the "fail"
            // result.
            for(int j = 1;j<=quantity;j++ ) {
                JSONObject jCardInfo = CRVCouponCard.createCouponCard(esb_service_id, jArgs);
                if (StringUtils.equals("ok", jCardInfo.optString("code"))) {
                    JSONObject jCard = addToCard(userId, jBatchCard, jCardInfo); //新增卡
                    idsArray.put(jCard.optString("id"));
                    msgBuff.append("请求序列号:" + jCardInfo.optString("sn") + "生成券成功" + "\n");
                } else {
                    msgBuff.append("请求序列号:" + jCardInfo.optString("sn") + "生成券失败：" + jCardInfo.optString("msg") + "\n");
                    jResult.put("state", "fail");
                    jResult.put("ids", idsArray);
                    jResult.put("msg", msgBuff.toString());
                    return jResult;
                }
            }
            jResult.put("state", "ok");
            jResult.put("ids", idsArray);
            jResult.put("msg", msgBuff.toString());
        }catch (Exception e){
            e.printStackTrace();
            jResult.put("state", "err");
            jResult.put("msg", "接口异常:" + e.getMessage());
        }
        return jResult;
    }
}
