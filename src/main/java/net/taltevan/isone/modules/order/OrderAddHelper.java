/*
 * Supports order creation with static steps that check a submitted order form, fill an order JSON
 * object with payment records, delivery, invoice, rule and gift data, take integral and wallet
 * balances from the buyer's accounts, and build inventory change lists. The request checks
 * (validityBaseInfo, validitySecretInfo) read servlet parameters; the set and build methods then
 * write sections of the order through OrderUtil and OrderItemUtil. Several steps depend on earlier
 * ones: getOrderDeliveryPrice reads the delivery rule that setOrderDeliveryInfo stored, and the
 * reduce methods look for paid payment records with a matching payInterfaceId, the kind
 * buildOrderPaidPayRecInfo produces. Money amounts travel as long values, and reduceUserIntegral
 * divides them by 100 for the real pay record. The array-based ticket check and the integral
 * balance check hold a lock keyed by the user id and release it in a finally block.
 */
package net.taltevan.isone.modules.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.functions.card.CardUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessrule.BusinessRuleType;
import net.taltevan.isone.modules.businessrule.rule.match.RuleMatchUtil;
import net.taltevan.isone.modules.delivery.DeliveryUtil;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuRatioUtil;
import net.taltevan.isone.modules.shoppingcart.ShoppingCartUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holder of static order-building steps with no instance state; besides its arguments, the request
 * and the shared services, the only class-level member is the static log.
 */
public final class OrderAddHelper {

    /**
     * Commons logging channel; the reduce methods write caught stack traces here at info level, in
     * addition to printing them to standard error.
     */
    static Log log = LogFactory.getLog(OrderAddHelper.class);


    /**
     * 人民币单位转换为分。
     *
     * @param sRMBUnitMA
     * @return
     * @throws java.lang.Exception
     */
    public static long changeRMBUnit2Point(String sRMBUnitMA) throws Exception {
        // A null, empty or whitespace-only amount counts as 0, so PriceUtil.multiply100 only ever
        // receives non-blank strings.
        if (StringUtils.isBlank(sRMBUnitMA)) {
        	return 0L;
        }
        return PriceUtil.multiply100(sRMBUnitMA);
    }

    /**
     * 获取用户积分抵消的金额。
     *
     * @param lIntegralRMBMA
     * @return long
     * @throws Exception
     */
    public static long getIntegralMoneyAmount(long lIntegralRMBMA) throws Exception {
    	// Pure delegation; the rule that turns an integral amount into deductible money lives in
    	// AccountFunction.
    	return AccountFunction.getAccountDeductionAmount(lIntegralRMBMA);
    }

    /**
     * 获取积分对应的人民币金额。
     *
     * @param lIntegralAmount
     * @return long
     * @throws Exception
     */
    public static long getIntegral2RMBAmount(BigDecimal lIntegralAmount) throws Exception {
    	// Pure delegation to AccountFunction for the integral-to-money conversion.
    	return AccountFunction.getRMBPriceByIntegral(lIntegralAmount);
    }

    /**
     * 获取请求的IP。
     *
     * @param request
     * @return String
     * @throws Exception
     */
    public static String getRequestIP(HttpServletRequest request) throws Exception {
        // A null request yields an empty string, so callers can store the result without a null
        // check; otherwise the address comes from Util.getClientIP.
        if (request == null) {
            return "";
        }
        return Util.getClientIP(request);
    }

    /**
     * 验证基础信息。
     *
     * @param request
     * @param userId
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject validityBaseInfo(HttpServletRequest request, String userId) throws Exception {
        JSONObject jResult = new JSONObject();

        String sellerMerId = request.getParameter("merchantId");
        String cartType = request.getParameter("cartType");
        String addressId = request.getParameter("addressId");
        String deliveryRule = request.getParameter("deliveryRule");
        String deliveryTime = request.getParameter("deliveryTime");
        String payment = request.getParameter("payment");

        // The result starts as failure (result 0) and becomes result 1, with no errCode, only
        // after every required parameter has proved non-blank.
        jResult.put("result", 0);

        // The checks run in a fixed order and the first blank field decides the errCode: user 30,
        // merchantId 31, cartType 32, deliveryRule 111, payment 110, addressId 112, deliveryTime
        // 114. For example, a request missing both payment and addressId returns errCode 110, not
        // 112.
        if (StringUtils.isBlank(userId)) {
            jResult.put("errCode", 30);
            return jResult;
        } else if (StringUtils.isBlank(sellerMerId)) {
            jResult.put("errCode", 31);
            return jResult;
        } else if (StringUtils.isBlank(cartType)) {
            jResult.put("errCode", 32);
            return jResult;
        } else if (StringUtils.isBlank(deliveryRule)) {
            jResult.put("errCode", 111);
            return jResult;
        } else if (StringUtils.isBlank(payment)) {
            jResult.put("errCode", 110);
            return jResult;
        } else if (StringUtils.isBlank(addressId)) {
            jResult.put("errCode", 112);
            return jResult;
        } else if (StringUtils.isBlank(deliveryTime)) {
            jResult.put("errCode", 114);
            return jResult;
            
        }

        jResult.put("result", 1);
        return jResult;
    }

    /**
     * 表单安全性验证。
     *
     * @param request
     * @return
     * @throws Exception
     */
    public static JSONObject validitySecretInfo(HttpServletRequest request) throws Exception {
        JSONObject jResult = new JSONObject();
        //step1.表单防重验证
        String orderFormToken = request.getParameter("orderFormToken");
        // The session token is read and then removed before the comparison, so a token can pass
        // only once: a second submit of the same form finds a blank session value and fails with
        // errCode 3.
        String sessionToken = IsoneBaseEngine.sessionService.getSessionValue("orderFormToken", request);
        IsoneBaseEngine.sessionService.removeSessionValue("orderFormToken", request);
        if (StringUtils.isBlank(sessionToken)) {            //表单验证令牌为空
            jResult.put("result", 0);
            jResult.put("errCode", 3);
            jResult.put("info", "表单提交的验证令牌为空。");
        } else if (!sessionToken.equalsIgnoreCase(orderFormToken)) {    //表单验证令牌与会话验证令牌不一致
            jResult.put("result", 0);
            jResult.put("errCode", 3);
            jResult.put("info", "表单提交的验证令牌与会话验证令牌不一致。");
        } else {
            jResult.put("result", 1);
        }
        return jResult;
    }

    /**
     * 验证购物券重复使用。
     *
     * @param useCardRule
     * @return JSONObject
     * @throws Exception
     */
    public static synchronized JSONObject validityTicketUseAgain(String useCardRule) throws Exception {
        // The method is synchronized on the class, so concurrent calls within one JVM run one at a
        // time whatever rule strings they carry.
        JSONObject jResult = new JSONObject();
        
        // A blank rule string and a rule string whose card ids never repeat both end with result
        // 11 and the same info text; only a repeated id gives result 0 with errCode 13.
        if (StringUtils.isBlank(useCardRule)) {
            jResult.put("result", 11);
            jResult.put("info", "会员没有使用购物券进行支付。");
            return jResult;
        }
        // The rule string is taken apart in three levels: entries from getSemicolonCompose, then
        // each entry through getColonCompose where part [1] holds the card list, then that part
        // through getCommaCompose into single ids.
        String[] ruleWithCardIdInfo = Helper.getSemicolonCompose(useCardRule);
        if (ruleWithCardIdInfo == null || ruleWithCardIdInfo.length == 0) {
            jResult.put("result", 11);
            jResult.put("info", "会员没有使用购物券进行支付。");
            return jResult;
        }
        List<String> cards = new ArrayList<String>();
        String[] rule2CardIds = null;
        String[] cardIds = null;
        for (String ruleWithCard : ruleWithCardIdInfo) {
            if (StringUtils.isBlank(ruleWithCard)) {
                continue;
            }
            rule2CardIds = Helper.getColonCompose(ruleWithCard);
            // Blank entries, and entries with fewer than two parts, carry no card list and are
            // skipped rather than rejected.
            if (rule2CardIds == null || rule2CardIds.length < 2) {
                continue;
            }
            cardIds = Helper.getCommaCompose(rule2CardIds[1]);
            if (cardIds == null || cardIds.length == 0) {
                continue;
            }
            for (String cardId : cardIds) {
                // cards collects ids across all entries, so the same id under two different rules
                // counts as reuse. Example: entries whose card lists yield {c1, c2} and {c2} stop
                // at the second c2 with errCode 13.
                if (cards.contains(cardId)) {
                    //订单操作的购物券已经使用过一次
                    jResult.put("result", 0);
                    jResult.put("errCode", 13);
                    jResult.put("info", "购物券在规则中被重复使用。");
                    return jResult;
                }
                cards.add(cardId);
            }
        }
        jResult.put("result", 11);
        jResult.put("info", "会员没有使用购物券进行支付。");

        return jResult;
    }

    /**
     * 验证购物券重复使用。
     *
     * @param useCardIdArray
     * @param userId
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject validityTicketUseAgain(JSONArray useCardIdArray, String userId) throws Exception {
        JSONObject jResult = new JSONObject();

        // Starts as result 1 (cards usable); result 0 marks an empty card array or a failed check,
        // and result 2 the cross-merchant case.
        jResult.put("result", 1);
        try {
        	// The lock is keyed by the user id and taken inside the try, so the finally block
        	// calls Unlock even when Lock itself throws; unlock errors are printed and swallowed
        	// so they cannot replace the method's result or exception.
        	StaticPigeonEngine.pigeon.getLock().Lock(userId);
        	
        	// An empty or null array still goes through the finally block, so the lock is released
        	// on this early return too.
        	if (null == useCardIdArray || useCardIdArray.length() == 0) {
                jResult.put("result", 0);
                jResult.put("info", "会员没有使用购物券支付。");
                return jResult;
            }
            // Duplicate ids in the array are collapsed here, so unlike the string overload this
            // method does not reject repeated cards; each distinct card is loaded once.
            List<String> cardIdList = new ArrayList<String>(useCardIdArray.length());
            String cardId = null;
            for (int length = useCardIdArray.length(), i = 0; i < length; i++) {
                cardId = useCardIdArray.optString(i);
                if (!cardIdList.contains(cardId)) {
                    cardIdList.add(cardId);
                }
            }
            // The distinct cards are loaded by id, with the false flag passed through unchanged,
            // and checked together by CardUtils.checkUseCards with TRUE.
            List<JSONObject> cardList = IsoneModulesEngine.cardService.getListDataByIds(cardIdList, false);
            //验证购物券有效性
            boolean result = CardUtils.checkUseCards(cardList, Boolean.TRUE);
            if (!result) {
            	// After a failed check the set counts as cross-merchant use only if every card was
            	// cancelled within the last 60,000 ms. A card with no canceledTime reads as 0, is
            	// far older than a minute and sends the result to 0; an empty card list leaves
            	// isCrossCard true and gives result 2.
            	long curTime = System.currentTimeMillis();
            	boolean isCrossCard = true;
            	for(JSONObject jCard:cardList){
            		long canceledTime =  jCard.optLong("canceledTime");
            		if(curTime - canceledTime >  60 * 1000){
            			isCrossCard = false;
            		}
            	}
            	
            	if(isCrossCard){
                    jResult.put("result", 2);
                    jResult.put("info", "跨商家使用券，只第一个订单需要作废券。");
            	}else{
                    jResult.put("result", 0);
                    jResult.put("info", "会员使用的购物券有效性检查失败。");	
            	}
            }
        } finally { // 释放锁
            try {
            	StaticPigeonEngine.pigeon.getLock().Unlock(userId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return jResult;
    }


    public static JSONObject validityPayIntegralMoneyAmount(long payIntegralMoneyAmount, String userId) throws Exception {

        JSONObject jResult = new JSONObject();

        // The lock on the user id is held while the integral balance is read, and the balance is
        // returned as integralMA whatever the outcome.
        jResult.put("result", 1);

        try {
        	StaticPigeonEngine.pigeon.getLock().Lock(userId);
        	long userIntegralMA = OrderCardHelper.getUserIntegralMoneyAmount(userId);
            jResult.put("integralMA", userIntegralMA);
            // Equality passes: a balance of 500 covers a payment of 500, while 499 gives result 0.
            if (userIntegralMA >= payIntegralMoneyAmount) {
                jResult.put("result", 1);
                jResult.put("info", "会员的积分账户满足支付。");
            } else {
                jResult.put("result", 0);
                jResult.put("info", "会员的积分账户不满足支付。");
            }
        } finally { // 释放锁
            try {
            	StaticPigeonEngine.pigeon.getLock().Unlock(userId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        return jResult;
    }

    public static JSONObject validityPayEWalletMoneyAmount(long payEWalletMoneyAmount, String userId) throws Exception {

        JSONObject jResult = new JSONObject();

        jResult.put("result", 1);

        try {

            // Unlike the integral check, no per-user lock is taken here; the balance is returned
            // as eWalletMA and compared with >=, so an equal balance is enough. The catch simply
            // rethrows, so any failure reaches the caller.
            long userEWalletLMA = OrderCardHelper.getUserEWalletMoneyAmount(userId);
            jResult.put("eWalletMA", userEWalletLMA);
            if (userEWalletLMA >= payEWalletMoneyAmount) {
                jResult.put("result", 1);
                jResult.put("info", "会员的预存款金额满足支付。");
            } else {
                jResult.put("result", 0);
                jResult.put("info", "会员的预存款金额不满足支付。");
            }
            return jResult;
        } catch (Throwable e) {
        	throw e;
        }
    }


    /**
     * 构建订单的已支付方式。
     *
     * @param jPayment
     * @param payMoneyAmount
     * @param moneyTypeId
     * @param moneyTypeName
     * @param userId
     * @param tranSerialNo
     * @param addTime
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject buildOrderPaidPayRecInfo(JSONObject jPayment, long payMoneyAmount, String moneyTypeId, String moneyTypeName, String userId, String tranSerialNo, String addTime) throws Exception {
        // Passes the serial number again as the remark, so in this form the record's remark and
        // tranSerialNo start out equal.
        return buildOrderPaidPayRecInfo(jPayment,payMoneyAmount,moneyTypeId,moneyTypeName,userId,tranSerialNo,tranSerialNo,addTime);
    }

    /**
     * 构建订单的已支付方式。
     *
     * @param jPayment
     * @param payMoneyAmount
     * @param moneyTypeId
     * @param moneyTypeName
     * @param userId
     * @param tranSerialNo
     * @param remark
     * @param addTime
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject buildOrderPaidPayRecInfo(JSONObject jPayment, long payMoneyAmount,
                                                      String moneyTypeId, String moneyTypeName,
                                                      String userId, String tranSerialNo,String remark, String addTime) throws Exception {
        // Builds a payment record marked state "1" whose full amount counts as paid, plus one
        // detail entry that OrderUtil.setPayDetails attaches to it before the record is returned.
        JSONObject jPayInfo_one = new JSONObject();
        jPayInfo_one.put("paymentName", jPayment.optString("paymentName"));
        jPayInfo_one.put("paymentId", jPayment.optString("id"));
        jPayInfo_one.put("payInterfaceId", jPayment.optString("payInterfaceId"));
        jPayInfo_one.put("state", "1");
        jPayInfo_one.put("stateName", OrderHelper.getPayRecStateName("1"));
        jPayInfo_one.put("tranSerialNo", tranSerialNo);
        jPayInfo_one.put("remark", remark);
        jPayInfo_one.put("lastModifyTime", addTime);
        jPayInfo_one.put("lastModifyUserId", userId);

        // Both values default to zero when the payment definition leaves the field blank, so a
        // missing lower limit or ratio is written as 0 rather than left out.
        BigDecimal lowerLimit = BigDecimal.ZERO;
        BigDecimal expenseRation = BigDecimal.ZERO;
        if (StringUtils.isNotBlank(jPayment.optString("lowerLimit"))) {
            lowerLimit = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayment, OrderPayPriceKey.lowerLimit));
        }
        if (StringUtils.isNotBlank(jPayment.optString("expenseRation"))) {
            // The expense ratio is rounded to four decimals with banker's rounding; for example
            // 0.03125 lies exactly halfway and becomes 0.0312.
            expenseRation = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(jPayment, OrderPayPriceKey.expenseRation)).setScale(4, BigDecimal.ROUND_HALF_EVEN);
        }
        // For a paid record moneyAmount and payMoneyAmount both equal the amount and
        // needPayMoneyAmount is 0; buildOrderUnPaidPayRecInfo swaps the last two.
        OrderPriceUtil.setPriceLongValue(jPayInfo_one, OrderPayPriceKey.moneyAmount, payMoneyAmount);
        OrderPriceUtil.setPriceLongValue(jPayInfo_one, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
        OrderPriceUtil.setPriceLongValue(jPayInfo_one, OrderPayPriceKey.needPayMoneyAmount, 0);
        OrderPriceUtil.setPriceLongValue(jPayInfo_one, OrderPayPriceKey.lowerLimit, lowerLimit.longValue());
        OrderPriceUtil.setPriceDoubleValue(jPayInfo_one, OrderPayPriceKey.expenseRation, expenseRation.doubleValue());
        jPayInfo_one.put("moneyTypeId", moneyTypeId);
        jPayInfo_one.put("moneyTypeName", moneyTypeName);

        // The detail copies the record's identifiers and amounts and uses addTime for both
        // createTime and payTime; it carries no moneyType fields and no needPayMoneyAmount.
        JSONObject jPayDetail = new JSONObject();
        jPayDetail.put("payRecId", jPayInfo_one.optString("payRecId"));
        jPayDetail.put("payInterfaceId", jPayInfo_one.optString("payInterfaceId"));
        jPayDetail.put("paymentId", jPayInfo_one.optString("paymentId"));
        jPayDetail.put("paymentName", jPayInfo_one.optString("paymentName"));
        jPayDetail.put("tranSerialNo", tranSerialNo);


        jPayDetail.put("state", "1");
        jPayDetail.put("stateName", OrderHelper.getPayRecStateName("1"));
        jPayDetail.put("createTime", addTime);
        jPayDetail.put("payTime", addTime);

        OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
        OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.moneyAmount, payMoneyAmount);
        OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.lowerLimit, lowerLimit.longValue());
        OrderPriceUtil.setPriceDoubleValue(jPayDetail, OrderPayPriceKey.expenseRation, expenseRation.doubleValue());

        // The detail is attached only once the record is complete; decorateOrderTicketPayRecInfo
        // and the reduce methods later reach it through OrderUtil.getPayDetails and overwrite its
        // serial number.
        OrderUtil.setPayDetails(jPayInfo_one, jPayDetail, userId);

        return jPayInfo_one;
    }

    /**
     * 构建订单的未支付支付方式。
     *
     * @param jPayment
     * @param payMoneyAmount
     * @param moneyTypeId
     * @param moneyTypeName
     * @param userId
     * @param tranSerialNo
     * @param addTime
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject buildOrderUnPaidPayRecInfo(JSONObject jPayment, long payMoneyAmount,
                                                        String moneyTypeId, String moneyTypeName,
                                                        String userId, String tranSerialNo, String addTime) throws Exception {
        // Builds a state "0" record with no detail entries; the remark takes the serial number,
        // and because nothing is paid yet payMoneyAmount is 0 while needPayMoneyAmount holds the
        // whole amount.
        JSONObject jPayInfo_one = new JSONObject();
        jPayInfo_one.put("paymentName", jPayment.optString("paymentName"));
        jPayInfo_one.put("paymentId", jPayment.optString("id"));
        jPayInfo_one.put("payInterfaceId", jPayment.optString("payInterfaceId"));
        jPayInfo_one.put("state", "0");
        jPayInfo_one.put("stateName", OrderHelper.getPayRecStateName("0"));
        jPayInfo_one.put("tranSerialNo", tranSerialNo);
        jPayInfo_one.put("remark", tranSerialNo);
        jPayInfo_one.put("lastModifyTime", addTime);
        jPayInfo_one.put("lastModifyUserId", userId);

        // Lower limit and ratio follow the same blank-means-zero defaults and four-decimal
        // half-even rounding as the paid record.
        BigDecimal lowerLimit = BigDecimal.ZERO;
        BigDecimal expenseRation = BigDecimal.ZERO;
        if (StringUtils.isNotBlank(jPayment.optString("lowerLimit"))) {
            lowerLimit = new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayment, OrderPayPriceKey.lowerLimit));
        }
        if (StringUtils.isNotBlank(jPayment.optString("expenseRation"))) {
            expenseRation = new BigDecimal(OrderPriceUtil.getPriceDoubleValue(jPayment, OrderPayPriceKey.expenseRation)).setScale(4, BigDecimal.ROUND_HALF_EVEN);
        }
        OrderPriceUtil.setPriceLongValue(jPayInfo_one, OrderPayPriceKey.moneyAmount, payMoneyAmount);
        OrderPriceUtil.setPriceLongValue(jPayInfo_one, OrderPayPriceKey.payMoneyAmount, 0);
        OrderPriceUtil.setPriceLongValue(jPayInfo_one, OrderPayPriceKey.needPayMoneyAmount, payMoneyAmount);
        OrderPriceUtil.setPriceLongValue(jPayInfo_one, OrderPayPriceKey.lowerLimit, lowerLimit.longValue());
        OrderPriceUtil.setPriceDoubleValue(jPayInfo_one, OrderPayPriceKey.expenseRation, expenseRation.doubleValue());
        jPayInfo_one.put("moneyTypeId", moneyTypeId);
        jPayInfo_one.put("moneyTypeName", moneyTypeName);

        return jPayInfo_one;
    }

    /**
     * 装饰订单支付方式信息-针对购物券的装饰。
     *
     * @throws Exception
     */
    public static void decorateOrderTicketPayRecInfo(JSONObject jPayRec, List<String> cardIdList, List<String> cardNumberList) throws Exception {
        // Card ids and card numbers are appended to any values already on the record, so the
        // method can be called more than once for the same record and accumulates.
        String cardIds = jPayRec.optString("cardIds");
        String tranSerialNo = jPayRec.optString("tranSerialNo");
        // A separating comma is added only when both the existing text and the new list are
        // non-empty, so a record with no earlier card ids does not start with a comma.
        if (cardIds.length() > 0 && cardIdList.size() > 0) {
            cardIds += ",";
        }
        cardIds += Helper.changeList2String(cardIdList, ",");

        if (tranSerialNo.length() > 0 && cardNumberList.size() > 0) {
            tranSerialNo += ",";
        }
        tranSerialNo += Helper.changeList2String(cardNumberList, ",");

        jPayRec.put("cardIds", cardIds);
        jPayRec.put("tranSerialNo", tranSerialNo);
        // The remark holds a literal <BR/> followed by the combined card numbers, replacing any
        // earlier remark.
        jPayRec.put("remark", "使用的购物券号为：<BR/>" + tranSerialNo);

        // Each existing detail gets the combined card numbers as both its serial number and its
        // remark, replacing earlier values; a record with no details is left with record-level
        // changes only.
        JSONArray jDetailArray = OrderUtil.getPayDetails(jPayRec);
        if (jDetailArray != null && jDetailArray.length() > 0) {
            int length = jDetailArray.length();
            JSONObject jDetail = null;
            for (int i = 0; i < length; i++) {
                jDetail = jDetailArray.optJSONObject(i);
                jDetail.put("tranSerialNo", jPayRec.optString("tranSerialNo"));
                jDetail.put("remark", jPayRec.optString("tranSerialNo"));
            }
        }
    }
    
    /**
     * 设置订单的免运费业务规则信息。
     *
     * @param jOrder
     * @param jBindRule
     * @param userId
     * @throws Exception
     * 
     * @return long 商品免运费优惠总金额
     */
    public static long  setOrderDelPreferBusinessInfo(JSONObject jOrder, JSONObject jBindRule, String userId) throws Exception {
    	// Returns the sum of the freight relief prices of the product-level and the category-level
    	// rule; each level contributes at most once.
    	long totalProductDelPreferPrice = 0;
    	
    	// Only element 0 of each array is read; it must be a JSON object with ruleId and price,
    	// and any further elements are ignored.
    	JSONArray jProductDelivery  =   jBindRule.optJSONArray("productDelivery");
    	if (null!= jProductDelivery && jProductDelivery.length() > 0 ) {    		
    		JSONObject jDeliveryPrice =  (JSONObject) jProductDelivery.get(0); // 结构： {"price": ..., "ruleId": ...}
    		
    		String deliveryruleId = jDeliveryPrice.optString("ruleId");
    		long price = jDeliveryPrice.optLong("price");
    		
    		totalProductDelPreferPrice += price;
    		
    		JSONArray jDeliveryList = new JSONArray(); 
    		
    		// The stored rule is the full control rule loaded by id, with the granted price added
    		// as reliefPrice. Example: product price 500 and category price 300 return 800 and
    		// store one rule under each of the two rule types.
    		JSONObject jRule = IsoneModulesEngine.controlRuleService.getControlRuleByID(deliveryruleId);

    		jRule.put("reliefPrice", price);
    		jDeliveryList.put(jRule);
    		// 保存productDelivery到订单中。
    		OrderItemUtil.setUserBusinessRuleInfo(jOrder, jDeliveryList, BusinessRuleType.productDelivery, userId);
    	}
    	
    	
    	// The category level repeats the product-level steps but saves under categoryDelivery; an
    	// absent or empty array leaves that rule type untouched on the order.
    	JSONArray jCategoryDelivery  =   jBindRule.optJSONArray("categoryDelivery");
    	if (null!= jCategoryDelivery && jCategoryDelivery.length() > 0 ) {
    		JSONObject jDeliveryPrice =  (JSONObject) jCategoryDelivery.get(0);

    		String deliveryruleId = jDeliveryPrice.optString("ruleId");
    		long price = jDeliveryPrice.optLong("price");
    		
    		totalProductDelPreferPrice += price;
    		
    		JSONArray jDeliveryList = new JSONArray(); 
    			
    		JSONObject jRule = IsoneModulesEngine.controlRuleService.getControlRuleByID(deliveryruleId);

			jRule.put("reliefPrice", price);
    		jDeliveryList.put(jRule);
    			
    		// 保存categoryDelivery到订单中。
    		OrderItemUtil.setUserBusinessRuleInfo(jOrder, jDeliveryList, BusinessRuleType.categoryDelivery, userId);
    	}
    	
    	return totalProductDelPreferPrice;

    }

    /**
     * 设置订单赠券信息。
     *
     * @param jOrder
     * @param jBindRule
     * @param userId
     * @return long
     * @throws java.lang.Exception
     */
    public static long setOrderGiveTicketInfo(JSONObject jOrder, JSONObject jBindRule, String userId) throws Exception {
    	// A null or empty binding object returns 0 and leaves the order untouched, including its
    	// gift coupon list.
    	if(jBindRule==null||jBindRule.length()==0)
    		return 0;
    	
        long totalGiveTicketMoneyAmount = 0L;
        StringBuffer sbCardBatch2Amount = new StringBuffer();
        
        // Product gift cards are handled first, then category gift cards; each step returns
        // amount, ruleList and cardBatch2Amount, and each rule list is passed on as returned to
        // setUserBusinessRuleInfo.
        JSONObject jProductRule = OrderCardHelper.operatingGiveCardOfProduct(jBindRule);
        totalGiveTicketMoneyAmount += jProductRule.optLong("amount");

        OrderUtil.setUserBusinessRuleInfo(jOrder, jProductRule.optJSONArray("ruleList"), BusinessRuleType.productGiftCard, userId);
        sbCardBatch2Amount.append(jProductRule.optString("cardBatch2Amount"));

        jProductRule = OrderCardHelper.operatingGiveCardOfCategory(jBindRule);
        totalGiveTicketMoneyAmount += jProductRule.optLong("amount");

        OrderUtil.setUserBusinessRuleInfo(jOrder, jProductRule.optJSONArray("ruleList"), BusinessRuleType.categoryGiftCard, userId);

        // The two cardBatch2Amount strings are joined with a comma whenever the product part is
        // non-empty. Example: amounts 1000 and 500 return 1500, and the joined string is resolved
        // into card ids that become the order's gift coupon list.
        if (sbCardBatch2Amount.length() > 0) {
            sbCardBatch2Amount.append(",");
        }

        sbCardBatch2Amount.append(jProductRule.optString("cardBatch2Amount"));
        List<String> giveCardIdLists = OrderCardHelper.getCardIdInfoByCardBatch2AmountInfo(sbCardBatch2Amount.toString());
        OrderCardUtil.setGiveCouponsCardInfo(jOrder, Helper.changeList2JSONArray(giveCardIdLists));

        return totalGiveTicketMoneyAmount;
    }

    /**
     * 设置订单发票信息。
     *
     * @param jOrder
     * @param request
     * @param userId
     * @throws java.lang.Exception
     */
    public static void setOrderInvoiceInfo(JSONObject jOrder, HttpServletRequest request, String userId) throws Exception {
        String invoice = request.getParameter("invoice");
        String invoiceKey = request.getParameter("invoiceKey");
        String invoiceTitle = request.getParameter("invoiceTitle");
        String invoiceContent = request.getParameter("invoiceContent");
        String invoiceAddress = request.getParameter("invoiceAddress");
        String invoiceType = request.getParameter("invoiceType");
        // needInvoice starts as no; it turns to yes when title, content and address are all
        // non-blank, or when invoiceKey is exactly yes.
        String needInvoice = "不需要";
        String needInvoiceKey = "no";
        if (!StringUtils.isBlank(invoiceTitle) && !StringUtils.isBlank(invoiceContent) && !StringUtils.isBlank(invoiceAddress)) {
            needInvoice = "需要";
            needInvoiceKey = "yes";
        }
        if (!StringUtils.isBlank(invoiceKey) && invoiceKey.equals("yes")) {
            needInvoice = "需要";
            needInvoiceKey = "yes";
        }
        // Invoice data is written only when the invoice parameter is non-blank or invoiceKey is
        // yes. Example: title, content and address filled but neither invoice nor invoiceKey sent
        // stores nothing, although needInvoice was computed as yes.
        if (StringUtils.isNotBlank(invoice) || (!StringUtils.isBlank(invoiceKey) && invoiceKey.equals("yes"))) {
            JSONObject invoiceInfo = new JSONObject();
            invoiceInfo.put("invoiceType", invoiceType);        //发票的类型(普通发票和增值发票) 普通发票/增值发票
            // A missing invoiceType, or any value other than exactly "普通发票", maps to "vat".
            if ("普通发票".equals(invoiceType))
                invoiceInfo.put("invoiceTypeKey", "com");
            else
                invoiceInfo.put("invoiceTypeKey", "vat");
            invoiceInfo.put("needInvoice", needInvoice);        //需要发票吗  需要/不需要
            invoiceInfo.put("needInvoiceKey", needInvoiceKey);  //需要发票吗  yes/no
            invoiceInfo.put("invoiceTitle", invoiceTitle);      //发票的抬头
            invoiceInfo.put("invoiceContent", invoiceContent);  //发票的内容
            invoiceInfo.put("invoicePostAddress", invoiceAddress);
            OrderUtil.setInvoiceInfo(jOrder, invoiceInfo, userId);
        }
    }

   public static void setOrderDeliveryPointInfo(JSONObject jOrder,JSONObject  jDeliveryPointInfo, String userId) throws Exception{
	     // A null or empty delivery point object leaves the order unchanged; otherwise it is
	     // stored as given.
	     if(jDeliveryPointInfo==null||jDeliveryPointInfo.length()==0)
	    	 return;
	     else
	       OrderUtil.setDeliveryPointInfo(jOrder, jDeliveryPointInfo, userId);
   }
    /**
     * 设置订单送货信息。
     *
     * @param jOrder
     * @param request
     * @param userId
     * @throws java.lang.Exception
     */
    public static void setOrderDeliveryInfo(JSONObject jOrder, HttpServletRequest request, String userId) throws Exception {
        // Reads addressId and deliveryRule from the request and hands them to the id-based
        // overload.
        String addressId = request.getParameter("addressId");
        String deliveryRule = request.getParameter("deliveryRule");

        setOrderDeliveryInfo(jOrder, addressId, deliveryRule, userId);
    }

    /**
     * 设置订单送货信息。
     *
     * @param jOrder
     * @param addressId
     * @param userId
     * @param deliveryRuleId
     * @throws java.lang.Exception
     */
    public static void setOrderDeliveryInfo(JSONObject jOrder, String addressId, String deliveryRuleId, String userId) throws Exception {
        JSONObject deliveryInfo = new JSONObject();

        // The address is fetched with both the user id and the address id, and the stored
        // addressId is the requested id rather than a field of the loaded address.
        JSONObject jAddress = IsoneModulesEngine.deliveryAddressService.getAddress(userId, addressId);

        String regionPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(jAddress.optString("regionId"), "col_region", "-");
        deliveryInfo.put("addressId", addressId);
        deliveryInfo.put("userName", jAddress.optString("userName"));
        deliveryInfo.put("regionId", jAddress.optString("regionId"));
        deliveryInfo.put("regionPath", regionPath);
        deliveryInfo.put("mobile", jAddress.optString("mobile"));
        deliveryInfo.put("phone", jAddress.optString("phone"));
        deliveryInfo.put("postalCode", jAddress.optString("postalCode"));
        deliveryInfo.put("address", jAddress.optString("address"));

        // Rule fields are added only when a rule id is given and the delivery service finds it;
        // otherwise deliveryInfo holds the address alone. The whole rule object is kept under
        // deliveryRule because getOrderDeliveryPrice reads it from there.
        if (StringUtils.isNotBlank(deliveryRuleId)) {
            JSONObject jDeliveryRule = IsoneModulesEngine.deliveryService.getDeliveryRule(deliveryRuleId);
            if (jDeliveryRule != null) {
                deliveryInfo.put("deliveryRuleId", deliveryRuleId);
                deliveryInfo.put("deliveryWayId", jDeliveryRule.optString("deliveryWayId"));
                deliveryInfo.put("deliveryRuleName", jDeliveryRule.optString("name"));
                deliveryInfo.put("deliveryWayName", jDeliveryRule.optString("deliveryWayName"));
                deliveryInfo.put("deliveryRuleDescription", jDeliveryRule.optString("calculateDescription"));
                deliveryInfo.put("deliveryRule", jDeliveryRule);
            }
        }

        OrderUtil.setDeliveryInfo(jOrder, deliveryInfo, userId);
    }

    /**
     * 设置订单送货信息。
     *
     * @param jOrder
     * @param jAddress
     * @param userId
     * @param deliveryRuleId
     * @throws java.lang.Exception
     */
    public static void setOrderDeliveryInfo(JSONObject jOrder, JSONObject jAddress, String deliveryRuleId, String userId) throws Exception {
        JSONObject deliveryInfo = new JSONObject();

        // With a null address only the rule fields can be filled; here addressId comes from the
        // address object's own id field.
        if (jAddress != null) {
            String regionPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(jAddress.optString("regionId"), "col_region", "-");
            deliveryInfo.put("addressId", jAddress.optString("id"));
            deliveryInfo.put("userName", jAddress.optString("userName"));
            deliveryInfo.put("regionId", jAddress.optString("regionId"));
            deliveryInfo.put("regionPath", regionPath);
            deliveryInfo.put("mobile", jAddress.optString("mobile"));
            deliveryInfo.put("phone", jAddress.optString("phone"));
            deliveryInfo.put("postalCode", jAddress.optString("postalCode"));
            deliveryInfo.put("address", jAddress.optString("address"));
        }

        // Same rule handling as the id-based overload, so the two overloads produce the same
        // deliveryInfo layout.
        if (StringUtils.isNotBlank(deliveryRuleId)) {
            JSONObject jDeliveryRule = IsoneModulesEngine.deliveryService.getDeliveryRule(deliveryRuleId);
            if (jDeliveryRule != null) {
                deliveryInfo.put("deliveryRuleId", deliveryRuleId);
                deliveryInfo.put("deliveryWayId", jDeliveryRule.optString("deliveryWayId"));
                deliveryInfo.put("deliveryRuleName", jDeliveryRule.optString("name"));
                deliveryInfo.put("deliveryWayName", jDeliveryRule.optString("deliveryWayName"));
                deliveryInfo.put("deliveryRuleDescription", jDeliveryRule.optString("calculateDescription"));
                deliveryInfo.put("deliveryRule", jDeliveryRule);
            }
        }

        OrderUtil.setDeliveryInfo(jOrder, deliveryInfo, userId);
    }

    /**
     * 获取订单送货价格。
     *
     * @param jOrder
     * @param jCartItems
     * @param totalProductPrice
     * @param userId
     * @return long
     * @throws Exception
     */
    public static long getOrderDeliveryPrice(JSONObject jOrder, JSONArray jCartItems,
                                             long totalProductPrice, String userId) throws Exception {
    	// Must run after one of the setOrderDeliveryInfo overloads: it reads the deliveryRule
    	// object they stored and passes it to DeliveryUtil with the total product price and cart
    	// weight as context.
    	JSONObject deliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
    	JSONObject jDeliveryRule = deliveryInfo.optJSONObject("deliveryRule");
    	JSONObject jCxt = new JSONObject();
    	long weights = ShoppingCartUtil.getProductWeight(jCartItems);
    	jCxt.put("totalProductPrice", totalProductPrice);
    	jCxt.put("totalWeight", weights);
    	long totalDeliveryPrice = DeliveryUtil.getDeliveryPrice(jDeliveryRule, jCxt);

        JSONObject jDeliveryPointInfo = OrderUtil.getDeliveryPointInfo(jOrder);
        // Any non-empty delivery point info sets isDeliveryPoint to "1" and is written back to the
        // order, but its freight replaces the rule price only when enable is exactly "1" and
        // freight is non-blank. Example: enable "0" keeps the rule price while still flagging the
        // delivery point; enable "1" with freight "8" replaces it with PriceUtil.multiply100("8").
        if(jDeliveryPointInfo!=null && jDeliveryPointInfo.length() >0)
        {
        	//配送点启用且设置了运费时，按配送点运费计算
        	OrderUtil.setDeliveryPointInfo(jOrder, jDeliveryPointInfo, userId);
        	jOrder.put("isDeliveryPoint", "1");
        	String enable = jDeliveryPointInfo.optString("enable");
        	if(StringUtils.isNotBlank(enable) && enable.equals("1"))
        	{
        		String freight = jDeliveryPointInfo.optString("freight");
        		if(StringUtils.isNotBlank(freight))
        		{
        			totalDeliveryPrice = PriceUtil.multiply100(freight);
        		}
        	}
        }
        else
        { 
        	// Without delivery point info the flag is "0" and the rule-based price stands.
        	jOrder.put("isDeliveryPoint", "0");
        }
        // The final price is written into the deliveryInfo object fetched at the start and is also
        // returned.
        deliveryInfo.put("totalDeliveryPrice", totalDeliveryPrice);
        return totalDeliveryPrice;
    }

    /**
     * 设置订单送货扩展信息。
     *
     * @param jOrder
     * @param request
     * @param userId
     * @throws java.lang.Exception
     */
    public static void setOrderDeliveryExtInfo(JSONObject jOrder, HttpServletRequest request, String userId) throws Exception {
        String description = request.getParameter("description");
        String deliveryTime = request.getParameter("deliveryTime");
        // The deliveryTimeToHourYes parameter takes precedence; deliveryTimeToHour is read only
        // when the first is blank.
        String deliveryTimeToHour = request.getParameter("deliveryTimeToHourYes");
        if (StringUtils.isBlank(deliveryTimeToHour))
            deliveryTimeToHour = request.getParameter("deliveryTimeToHour");
        JSONObject deliveryInfoExt = new JSONObject();
        // deliveryTime holds the description of the chosen time id, with the hour appended after
        // one space when an hour was sent; deliveryTimeKey keeps the raw id.
        deliveryInfoExt.put("deliveryTime", OrderHelper.getDeliveryTimeDesc(deliveryTime));
        if (StringUtils.isNotBlank(deliveryTimeToHour))
            deliveryInfoExt.put("deliveryTime", OrderHelper.getDeliveryTimeDesc(deliveryTime) + " " + deliveryTimeToHour);
        deliveryInfoExt.put("deliveryTimeKey", deliveryTime);
        // A missing description is stored as an empty string, not left out.
        deliveryInfoExt.put("description", description == null ? "" : description);
        OrderUtil.setDeliveryInfoExt(jOrder, deliveryInfoExt, userId);
    }

    /**
     * 设置购物车中商品的赠积分信息。
     *
     * @param jOrderItem
     * @param jCardItem
     * @param userId
     * @return long
     * @throws Exception
     */
    public static long setOrderItemGiveIntegralBusiness(JSONObject jOrderItem, JSONObject jCardItem, String userId) throws Exception {
        long totalGiveIntegral = 0L;

        // Without matching orderIntegral rules the item still gets an empty rule list and the
        // method returns 0.
        JSONArray orderIntegralRules = RuleMatchUtil.getCartRulesByType(jCardItem, BusinessRuleType.orderIntegral.name());
        if (orderIntegralRules != null) {

            OrderItemUtil.setUserBusinessRuleInfo(jOrderItem, orderIntegralRules, BusinessRuleType.orderIntegral, userId);

            // The give-integral amount is computed from the item's price info, so item prices must
            // already be set on jOrderItem before this call.
            JSONObject jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jOrderItem);
            JSONObject jItemGiveIntegral = OrderCardHelper.setCartItemGiveIntegral(jCardItem, jOrderItemPriceInfo);
            totalGiveIntegral = jItemGiveIntegral.optLong("totalGiveIntegral");
        } else {
            OrderItemUtil.setUserBusinessRuleInfo(jOrderItem, new JSONArray(), BusinessRuleType.orderIntegral, userId);
        }

        return totalGiveIntegral;
    }

    /**
     * 设置购物赠品的业务规则。
     *
     * @param jOrderItem
     * @param jCartItem
     * @param presentProduct
     * @param userId
     * @throws Exception
     */
    public static void setOrderItemPresentBusiness(JSONObject jOrderItem, JSONObject jCartItem, boolean presentProduct, String userId) throws Exception {
        // Non-present items get every present flag reset to 0 and an empty parentItemId.
        if (!presentProduct) {
            jOrderItem.put("isPresent", 0);
            jOrderItem.put("parentItemId", "");
            jOrderItem.put("isProductPresent", 0);
            jOrderItem.put("isCategoryPresent", 0);
            jOrderItem.put("isOrderPresent", 0);
        } else {
            String businessType = jCartItem.optString("businessType");
            // businessType must be an exact BusinessRuleType constant name; a blank or unknown
            // value makes Enum.valueOf throw IllegalArgumentException.
            BusinessRuleType businessRuleType = BusinessRuleType.valueOf(businessType);
            JSONArray jArray = new JSONArray();
            // Each branch loads the rule named by ruleId, stores it as a one-element list under
            // its rule type and sets its own flag; only product and category presents record a
            // parentItemId. A type outside these three sets only isPresent, and flags not set here
            // keep whatever the item already had.
            if (businessRuleType == BusinessRuleType.productPresent) {
                //商品参与的赠品
                String parentId = jCartItem.optString("parentItemId");
                jOrderItem.put("parentItemId", parentId);
                jOrderItem.put("isProductPresent", 1);

                JSONObject jRuleInfo = IsoneModulesEngine.businessRuleService.getObjectByID(jCartItem.optString("ruleId"));
                jArray.put(jRuleInfo);
                OrderItemUtil.setUserBusinessRuleInfo(jOrderItem, jArray, BusinessRuleType.productPresent, userId);

            } else if (businessRuleType == BusinessRuleType.categoryPresent) {
                //商品分类参与的赠品
                String parentId = jCartItem.optString("parentItemId");
                jOrderItem.put("parentItemId", parentId);
                jOrderItem.put("isCategoryPresent", 1);
                JSONObject jRuleInfo = IsoneModulesEngine.businessRuleService.getObjectByID(jCartItem.optString("ruleId"));
                jArray.put(jRuleInfo);
                OrderUtil.setUserBusinessRuleInfo(jOrderItem, jArray, BusinessRuleType.categoryPresent, userId);
            } else if (businessRuleType == BusinessRuleType.orderPresent) {
                //整个订单参与的赠品
                jOrderItem.put("isOrderPresent", 1);
                JSONObject jRuleInfo = IsoneModulesEngine.businessRuleService.getObjectByID(jCartItem.optString("ruleId"));
                jArray.put(jRuleInfo);
                OrderUtil.setUserBusinessRuleInfo(jOrderItem, jArray, BusinessRuleType.orderPresent, userId);
            }
            jOrderItem.put("isPresent", 1);

        }
    }


    public static void setOrderItemCurPriceList(JSONObject jOrderItem,List<JSONObject> priceList,JSONArray jFactories)throws Exception{
    	// An empty or null price list or factory list leaves curPrices unset on the item.
    	if(priceList==null||priceList.size()==0)
    		return;
    	if(jFactories==null||jFactories.length()==0)
    		return;
    	JSONObject priceListObj = new JSONObject();
    	int i=0;
    	JSONObject jConfig=null;
    	String factory=null;
    	// Prices are matched to factories by position, so priceList needs at least as many entries
    	// as jFactories; null entries on either side are skipped. Two factories with the same name
    	// overwrite each other, the later index winning.
    	for(int length = jFactories.length();i<length;i++){
    		jConfig = jFactories.optJSONObject(i);
    		if(jConfig==null)
    			continue;
    		JSONObject priceValueTemp = priceList.get(i);
    		if(priceValueTemp==null)
    			continue;
    		factory = jConfig.optString("factory");
    		priceListObj.put(factory, priceValueTemp);
    	}
    	jOrderItem.put("curPrices", priceListObj);
    }
    
    public static void setUserTradeInfo(HttpServletRequest request, String userId) throws Exception {
        String deliveryRule = request.getParameter("deliveryRule");
        String deliveryTime = request.getParameter("deliveryTime");
        String deliveryTimeToHour = request.getParameter("deliveryTimeToHourYes");
        if (StringUtils.isBlank(deliveryTimeToHour))
            deliveryTimeToHour = request.getParameter("deliveryTimeToHour");
        String payment = request.getParameter("payment");

        boolean isModify = false;

        // Saved trade preferences for the user live under the key userId plus "_tradeInfo".
        String tradeUserId = userId + "_tradeInfo";
        JSONObject jUserTradeInfo = IsoneModulesEngine.userTradeInfoService.getTradeInfoByUserId(tradeUserId);
        // A first order stores every submitted value; with org.json, putting a null value removes
        // the key, so absent parameters are simply left out.
        if (jUserTradeInfo == null) {
            jUserTradeInfo = new JSONObject();
            jUserTradeInfo.put("deliveryRuleId", deliveryRule);
            jUserTradeInfo.put("deliveryTimeId", deliveryTime);
            jUserTradeInfo.put("deliveryTime", OrderHelper.getDeliveryTimeDesc(deliveryTime));
            if (StringUtils.isNotBlank(deliveryTimeToHour))
                jUserTradeInfo.put("deliveryTimeToHour", deliveryTimeToHour);
            jUserTradeInfo.put("paymentId", payment);
            isModify = true;
        } else {
            // For an existing record a value is replaced only when the parameter was sent and
            // differs; a non-blank hour always counts as a change, even when equal to the stored
            // one.
            if (deliveryRule != null && !deliveryRule.equals(jUserTradeInfo.optString("deliveryRuleId"))) {
                jUserTradeInfo.put("deliveryRuleId", deliveryRule);
                isModify = true;
            }
            if (deliveryTime != null && !deliveryTime.equals(jUserTradeInfo.optString("deliveryTimeId"))) {
                jUserTradeInfo.put("deliveryTimeId", deliveryTime);
                jUserTradeInfo.put("deliveryTime", OrderHelper.getDeliveryTimeDesc(deliveryTime));
                isModify = true;
            }
            if (StringUtils.isNotBlank(deliveryTimeToHour)) {
                jUserTradeInfo.put("deliveryTimeToHour", deliveryTimeToHour);
                isModify = true;
            }
            if (payment != null && !payment.equals(jUserTradeInfo.optString("paymentId"))) {
                jUserTradeInfo.put("paymentId", payment);
                isModify = true;
            }
        }
        // The record is written back only when something changed, so an unchanged repeat order
        // makes no service call.
        if (isModify)
            IsoneModulesEngine.userTradeInfoService.addUserTradeInfo(tradeUserId, jUserTradeInfo);
    }

    /**
     * 减去用户积分。
     *
     * @param jOrder
     * @param integralMoneyAmount
     * @param reduceReason
     * @return boolean
     * @throws Exception
     */
    public static boolean reduceUserIntegral(JSONObject jOrder, long integralMoneyAmount, String reduceReason) throws Exception{

        //减去积分
        if (integralMoneyAmount == 0L)
            return Boolean.TRUE;

        // Holds the account update status so the catch path can still report a deduction that
        // already happened.
        Boolean doneReduceIntegral = Boolean.FALSE;
        try {
            String merchantId = OrderUtil.getSellerId(jOrder);

            // In single-merchant mode the head_merchant integral account is used instead of the
            // order's seller.
            boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
            if (!isMulMerchant) merchantId = "head_merchant";

            String buyerId = OrderUtil.getBuyerId(jOrder);
            // The real transaction amount is computed for the negated amount and passed with it to
            // updateAccount, whose result carries status and logId.
            long accountMoneyAmount = IsoneModulesEngine.accountService.calculateRealTransactionAmt(OrderUtil.getBuyerId(jOrder), -integralMoneyAmount, merchantId, "shoppingIntegral");

            JSONObject jDoneResult = IsoneModulesEngine.accountService.updateAccount(buyerId, merchantId, "shoppingIntegral",
                    -integralMoneyAmount, reduceReason, buyerId, "objType_user", "transationType_order", OrderUtil.getOrderId(jOrder), Boolean.FALSE,accountMoneyAmount,"");

            doneReduceIntegral = jDoneResult.optBoolean("status");

            //生成积分支付明细
            if (doneReduceIntegral) {
                // On success, each paid (state "1") payment record with payInterfaceId payi_4
                // takes the account log id as its serial number and gets its own RealPayRecord;
                // records in other states or with other interfaces are untouched.
                String logId = jDoneResult.optString("logId");
                JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
                JSONObject jPayRec = null;
                for (int i = 0, length = jPayRecArray.length(); i < length; i++) {
                    jPayRec = jPayRecArray.optJSONObject(i);
                    if (jPayRec == null)
                        continue;
                    String payInterfaceId = jPayRec.optString("payInterfaceId");
                    if ((jPayRec.optString("state").equals("1") && payInterfaceId.equals("payi_4"))) {
                        jPayRec.put("tranSerialNo", logId);

                        RealPayRecord realPayRec = new RealPayRecord();
                        realPayRec.setMerchantId("head_merchant");
                        realPayRec.setOrderIds(jOrder.getString("id"));
                        realPayRec.setOrderAliasCodes(jOrder.getString("aliasCode"));
                        // Amounts are stored divided by 100, so an integral money amount of 1234
                        // becomes 12.34; division by 100 always terminates, so BigDecimal.divide
                        // needs no rounding mode. The undivided 1234 goes into integralPoints.
                        realPayRec.setNeedPayMoneyAmount(new BigDecimal(integralMoneyAmount).divide(new BigDecimal(100)));
                        realPayRec.setPayRecordIds(jPayRec.getString("orderId") + "%" + jPayRec.getString("payRecId"));
                        long now = System.currentTimeMillis();
                        realPayRec.setCreateTime(now);
                        realPayRec.setLastModifyTime(now);
                        realPayRec.setPayState("paid");
                        realPayRec.setPayInterfaceId("payi_4");
                        realPayRec.setIntegralPoints(new BigDecimal(integralMoneyAmount));
                        String ratio = SysArgumentUtil.getSysArgumentStringValue("head_merchant","col_sysargument",
                        		"RateOfRmb2IntegralExchange"); 
                        // The rate is read from a system argument; a blank or non-numeric value
                        // throws here and the method still reports the completed deduction.
                        realPayRec.setIntegralMoneyRatio(new BigDecimal(ratio));
                        realPayRec.setPaidMoneyAmount(new BigDecimal(integralMoneyAmount).divide(new BigDecimal(100)));
                        realPayRec.setPaymentName("积分支付");
                        IsoneModulesEngine.realPayRecordService.addRealPayRecord(realPayRec);

                        // The saved real pay record's outer id is linked back to the payment
                        // record, and each of its details receives the new serial number.
                        jPayRec.put("realPayRecId",realPayRec.getOuterId());

                        JSONArray jDetailArray = OrderUtil.getPayDetails(jPayRec);
                        if (jDetailArray != null && jDetailArray.length() > 0) {
                            int payDetailLength = jDetailArray.length();
                            JSONObject jDetail = null;
                            for (int j = 0; j < payDetailLength; j++) {
                                jDetail = jDetailArray.optJSONObject(j);
                                jDetail.put("tranSerialNo", jPayRec.optString("tranSerialNo"));
                            }
                        }
                    }
                }
            }
            // Returns the updateAccount status whether or not a matching payment record was found.
            return doneReduceIntegral;
        } catch (Exception ex) {
            // Failures are logged and give false unless the account was already reduced;
            // exceptions from this block do not reach the caller.
            ex.printStackTrace();
            log.info(ExceptionUtil.getStackMsg(ex));
        }
        return doneReduceIntegral;
    }

    public static boolean reduceUserIntegralAllowNagative(JSONObject jOrder, long integralMoneyAmount, String reduceReason) throws Exception{

        //减去积分
        if (integralMoneyAmount == 0L)
            return Boolean.TRUE;

        try {
            // A zero amount returns true without an account call. Here the result of this
            // updateAccount overload is returned directly: the amount is negated from its absolute
            // value and TRUE is passed where reduceUserIntegral passes FALSE, with no real amount,
            // payment record update or real pay record.
            String merchantId = OrderUtil.getSellerId(jOrder);

            boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
            if (!isMulMerchant) merchantId = "head_merchant";

            return IsoneModulesEngine.accountService.updateAccount(OrderUtil.getBuyerId(jOrder), merchantId, "shoppingIntegral",
                    -Math.abs(integralMoneyAmount), reduceReason, OrderUtil.getBuyerId(jOrder), "objType_user", "transationType_order", OrderUtil.getOrderId(jOrder), Boolean.TRUE);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.info(ExceptionUtil.getStackMsg(ex));
        }

        return Boolean.FALSE;
    }

    /**
     * 减去用户预存款。
     *
     * @param jOrder
     * @param eWalletMoneyAmount
     * @param reduceReason
     * @return boolean
     * @throws Exception
     */
    public static boolean reduceUserEWallet(JSONObject jOrder, long eWalletMoneyAmount, String reduceReason) throws Exception {
       // Deducts from the eWallet account; paid records with payi_5 receive the log id.
       return reduceEWallet(jOrder,"eWallet",eWalletMoneyAmount,reduceReason);
    }
    
    /**
     * 减去用户我的钱包账户余额。
     *
     * @param jOrder
     * @param myWalletMoneyAmount
     * @param reduceReason
     * @return boolean
     * @throws Exception
     */
    public static boolean reduceUserMyWallet(JSONObject jOrder, long myWalletMoneyAmount, String reduceReason) throws Exception {
       // Deducts from the myWallet account; paid records with payi_5_1 receive the log id.
       return reduceEWallet(jOrder,"myWallet",myWalletMoneyAmount,reduceReason);
    }
 
    private static boolean reduceEWallet(JSONObject jOrder, String accountType, long moneyAmount, String reduceReason) throws Exception {

        //减去账户余额
        if (moneyAmount == 0L)
            return Boolean.TRUE;

        JSONObject jResult = null;
        try {
            // Shared by both wallet types; as with integral, single-merchant mode moves the
            // deduction to head_merchant.
            String merchantId = OrderUtil.getSellerId(jOrder);

            boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
            if (!isMulMerchant) merchantId = "head_merchant";

            String buyerId = OrderUtil.getBuyerId(jOrder);
            // The buyer's wallet discount for this merchant is applied through
            // PriceUtil.mulString, and both the nominal and the real amount are sent negated from
            // their absolute values, so a negative input still deducts; the discount string
            // travels with them.
            String userEWalletDiscount =OrderCardHelper.getUserEWalletDiscount(buyerId,merchantId);
            long realMoneyAmount = PriceUtil.mulString(String.valueOf(moneyAmount),userEWalletDiscount);

            jResult = IsoneModulesEngine.accountService.updateAccount(buyerId, merchantId, accountType,
                    -Math.abs(moneyAmount), reduceReason, OrderUtil.getBuyerId(jOrder), "objType_user", "transationType_order", OrderUtil.getOrderId(jOrder), Boolean.FALSE,-Math.abs(realMoneyAmount),userEWalletDiscount);

            if (jResult.optBoolean("status")) {
                String logId = jResult.optString("logId");

                //生成预存款支付明细
                JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
                JSONObject jPayRec = null;
                int length = jPayRecArray.length();
                for (int i = 0; i < length; i++) {
                    jPayRec = jPayRecArray.optJSONObject(i);
                    if (jPayRec == null)
                        continue;
                    String payInterfaceId = jPayRec.optString("payInterfaceId");
                    // Only paid records whose interface matches the account type get the log id:
                    // payi_5 for eWallet, payi_5_1 for myWallet.
                    if (jPayRec.optString("state").equals("1") && ((accountType.equals("eWallet")&&payInterfaceId.equals("payi_5"))||(accountType.equals("myWallet")&&payInterfaceId.equals("payi_5_1")))) {
                        jPayRec.put("tranSerialNo", logId);
                        JSONArray jDetailArray = OrderUtil.getPayDetails(jPayRec);
                        if (jDetailArray != null && jDetailArray.length() > 0) {
                            int payDetailLength = jDetailArray.length();
                            JSONObject jDetail = null;
                            for (int j = 0; j < payDetailLength; j++) {
                                jDetail = jDetailArray.optJSONObject(j);
                                jDetail.put("tranSerialNo", jPayRec.optString("tranSerialNo"));
                            }
                        }
                    }
                }
            }

            // Returns the updateAccount status whether or not a matching payment record was found.
            return jResult.optBoolean("status");
        } catch (Exception ex) {
            ex.printStackTrace();
            log.info(ExceptionUtil.getStackMsg(ex));
        }
        // A deduction already made is still reported when a later step throws.
        return jResult != null && jResult.optBoolean("status");
    }

    public static boolean reduceUserEWalletAllowNagative(JSONObject jOrder, long eWalletMoneyAmount, String reduceReason) throws Exception {

        //减去预存款
        if (eWalletMoneyAmount == 0L)
            return Boolean.TRUE;

        try {
            String merchantId = OrderUtil.getSellerId(jOrder);

            boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
            if (!isMulMerchant) merchantId = "head_merchant";
             
            // Same discount handling as reduceEWallet, always on the eWallet account, but with
            // TRUE in the flag position and no payment record updates.
            String buyerId = OrderUtil.getBuyerId(jOrder);
            String userEWalletDiscount =OrderCardHelper.getUserEWalletDiscount(buyerId,merchantId);
            long realMoneyAmount = PriceUtil.mulString(String.valueOf(eWalletMoneyAmount),userEWalletDiscount);
            
            JSONObject jResult = IsoneModulesEngine.accountService.updateAccount(OrderUtil.getBuyerId(jOrder), merchantId, "eWallet",
                    -Math.abs(eWalletMoneyAmount), reduceReason, OrderUtil.getBuyerId(jOrder), "objType_user", "transationType_order", OrderUtil.getOrderId(jOrder), Boolean.TRUE,-Math.abs(realMoneyAmount),userEWalletDiscount);
            
            // The discount and absolute real amount are recorded on the order before the status is
            // read, so they are written even when the update reports failure.
            OrderVirtualUtil.setVirtualDiscountInfo(jOrder, OrderVirtualUtil.VirtualType.eWallet, userEWalletDiscount, Math.abs(realMoneyAmount));

            return jResult.optBoolean("status");
        } catch (Exception ex) {
            ex.printStackTrace();
            log.info(ExceptionUtil.getStackMsg(ex));
        }
        return Boolean.FALSE;
    }

    /**
     * 设置应用积分支付进行订单支付。
     *
     * @param jOrder
     * @param appPay
     * @throws Exception
     */
    public static void setApplyIntegralPay(JSONObject jOrder, boolean appPay) throws Exception {
        // The three apply flags are plain booleans on the order, read back by the use getters
        // below.
        jOrder.put("applyIntegralPay", appPay);
    }


    /**
     * 设置应用预存款支付进行订单支付。
     *
     * @param jOrder
     * @param appPay
     * @throws Exception
     */
    public static void setApplyEWalletPay(JSONObject jOrder, boolean appPay) throws Exception {
        jOrder.put("applyEWalletPay", appPay);
    }

    /**
     * 设置应用我的钱包支付进行订单支付。
     *
     * @param jOrder
     * @param appPay
     * @throws Exception
     */
    public static void setApplyMyWalletPay(JSONObject jOrder, boolean appPay) throws Exception {
        jOrder.put("applyMyWalletPay", appPay);
    }

    /**
     * 获取订单是否使用积分支付标记。
     *
     * @param jOrder
     * @return boolean
     * @throws Exception
     */
    public static boolean useApplyIntegralPay(JSONObject jOrder) throws Exception {
        // optBoolean yields false when the flag was never set, so an order without the key counts
        // as not using integral payment.
        return jOrder.optBoolean("applyIntegralPay");
    }

    /**
     * 获取订单是否使用预存款支付标记。
     *
     * @param jOrder
     * @return boolean
     * @throws Exception
     */
    public static boolean useApplyEWalletPay(JSONObject jOrder) throws Exception {
        return jOrder.optBoolean("applyEWalletPay");
    }

    /**
     * 获取订单是否使用我的钱包支付标记。
     *
     * @param jOrder
     * @return boolean
     * @throws Exception
     */
    public static boolean useApplyMyWalletPay(JSONObject jOrder) throws Exception {
        return jOrder.optBoolean("applyMyWalletPay");
    }


    /**
     * 设置订单应用的购物券。
     *
     * @param jOrder
     * @param cardIdList
     * @throws Exception
     */
    public static void setApplyTicketIdList(JSONObject jOrder, List<String> cardIdList) throws Exception {
        // A null list keeps any earlier value; an empty list replaces it with an empty array.
        if (cardIdList == null)
            return;
        jOrder.put("applyTicketIds", Helper.changeList2JSONArray(cardIdList));
    }


    /**
     * 获取订单应用的购物券。
     *
     * @param jOrder
     * @return List<String>
     * @throws Exception
     */
    public static List<String> useApplyTicketIdList(JSONObject jOrder) throws Exception {
        // A missing entry gives a new empty Vector, never null, so callers can iterate directly.
        JSONArray jApplyTicketList = jOrder.optJSONArray("applyTicketIds");
        if (jApplyTicketList == null)
            return new Vector<String>(0);
        return Helper.changeJSONArray2List(jApplyTicketList);
    }

    /**
     * 设置订单应用的刷卡。
     *
     * @param jOrder
     * @param cardIdList
     * @throws Exception
     */
    public static void setApplyStoredCards(JSONObject jOrder, List<JSONObject> cardIdList) throws Exception {
        // A null list keeps any earlier value; otherwise the card objects replace the stored
        // array.
        if (cardIdList == null)
            return;
        jOrder.put("applyStoredCards", Util.toJSONArray(cardIdList));
    }


    /**
     * 获取订单应用的刷卡。
     *
     * @param jOrder
     * @return List<JSONObject>
     * @throws Exception
     */
    public static List<JSONObject> useApplyStoredCards(JSONObject jOrder) throws Exception {
        JSONArray jApplyStoredCardList = jOrder.optJSONArray("applyStoredCards");
        // A missing entry gives a new empty Vector, never null.
        if (jApplyStoredCardList == null)
            return new Vector<JSONObject>(0);
        return Util.toJSONObjectList(jApplyStoredCardList);
    }

    /**
     * 构建订单的减库存信息。
     *
     * @param jOrder
     * @return JSONArray
     * @throws Exception
     */
    public static JSONArray buildOrderReduceInventoryInfo(JSONObject jOrder) throws Exception {
        // In local and normal ERP modes the quantities come out negative here.
        return buildOrderInventoryInfo(jOrder, Boolean.FALSE);
    }

    /**
     * 构建订单的加库存信息。
     *
     * @param jOrder
     * @return JSONArray
     * @throws Exception
     */
    public static JSONArray buildOrderAddInventoryInfo(JSONObject jOrder) throws Exception {
        // In local and normal ERP modes the quantities come out positive here.
        return buildOrderInventoryInfo(jOrder, Boolean.TRUE);
    }

    /**
     * 构建订单的库存信息。
     *
     * @param jOrder
     * @param isAddInv
     * @return JSONArray
     * @throws Exception
     */
    private static JSONArray buildOrderInventoryInfo(JSONObject jOrder, boolean isAddInv) throws Exception {
        // The order's inventory mode picks the builder: "erp", "erp_angjie", and any other value
        // uses local stock. The erp_angjie builder does not receive isAddInv, so add and reduce
        // produce identical lists in that mode.
        String inventoryMode = OrderUtil.getInventoryMode(jOrder);
        if (inventoryMode.equals("erp")) {
            return buildOrderInventoryInfoForNormalERP(jOrder, isAddInv);
        } else if (inventoryMode.equals("erp_angjie")) {
            return buildOrderInventoryInfoForAngJieERP(jOrder);
        } else {//本地库存模式
            return buildOrderInventoryInfoFormLocal(jOrder, isAddInv);
        }
    }

    private static JSONArray buildOrderInventoryInfoFormLocal(JSONObject jOrder, boolean isAddInv) throws Exception {
        JSONArray jBuySkuInfoArray = new JSONArray();
        JSONArray jItems = OrderUtil.getItems(jOrder);
        int i = 0, length = 0;
        JSONObject jItem = null;
        JSONObject jBuySkuInfo = null;
        long amount = 0L;
        // The loop stops at the first null item rather than skipping it, so items after it are
        // left out; virtual items are skipped.
        for (length = jItems.length(); i < length; i++) {
            jItem = jItems.optJSONObject(i);
            if (jItem == null)
                break;
            if(OrderItemUtil.checkItemIsVirtual(jItem))
            	continue;
            amount = OrderItemUtil.getItemAmount(jItem);
            String realSkuId = OrderItemUtil.getRealSkuId(jItem);
            String skuId = OrderItemUtil.getSkuId(jItem);
            String productId = OrderItemUtil.getProductId(jItem);

            // With a SKU ratio configured, the amount is converted to the base SKU's quantity and
            // sId and productId switch to the base SKU, while orgSkuId and orgAmount keep the
            // ordered SKU and amount.
            JSONObject jRatio = SkuRatioUtil.getSkuRatio(skuId);
            if (jRatio != null && jRatio.length() > 0) {
                amount = SkuRatioUtil.getSkuAmount(jRatio, amount);
                skuId = SkuRatioUtil.getBaseSkuId(jRatio);
                productId = IsoneModulesEngine.pskuService.getProductId(skuId);
            }
            jBuySkuInfo = new JSONObject();
            jBuySkuInfo.put("itemId",OrderItemUtil.getOrderItemId(jItem));
            jBuySkuInfo.put("productId", productId);
            jBuySkuInfo.put("orgSkuId", OrderItemUtil.getSkuId(jItem));
            jBuySkuInfo.put("orgAmount", OrderItemUtil.getItemAmount(jItem));
            jBuySkuInfo.put("unitPrice",OrderItemUtil.getItemAmount(jItem));

            jBuySkuInfo.put("sId", skuId);
            jBuySkuInfo.put("skuId", realSkuId);
            jBuySkuInfo.put("name", jItem.optString("name"));
            jBuySkuInfo.put("attrString", jItem.optString("attrsValue"));
            // The sign follows isAddInv: an amount of 3 becomes -3 when reducing and 3 when
            // adding; all entries use the warehouse id c_warehouse_root.
            jBuySkuInfo.put("quantity", isAddInv ? amount : -amount);      //负数表示减库存

            jBuySkuInfo.put("whId", "c_warehouse_root");
            jBuySkuInfoArray.put(jBuySkuInfo);
        }
        return jBuySkuInfoArray;
    }

    /**
     * 构建订单ERP的库存信息。
     *
     * @param jOrder
     * @param isAddInv
     * @return JSONArray
     * @throws Exception
     */
    private static JSONArray buildOrderInventoryInfoForNormalERP(JSONObject jOrder, boolean isAddInv) throws Exception {
        JSONArray jBuySkuInfoArray = new JSONArray();
        JSONArray jItems = OrderUtil.getItems(jOrder);
        int i = 0, length = 0;
        JSONObject jItem = null;
        JSONObject jBuySkuInfo = null;
        long amount = 0L;
        for (length = jItems.length(); i < length; i++) {
            jItem = jItems.optJSONObject(i);
            if (jItem == null)
                break;
            if(OrderItemUtil.checkItemIsVirtual(jItem))
            	continue;
            
            amount = OrderItemUtil.getItemAmount(jItem);

            jBuySkuInfo = new JSONObject();
            // The normal ERP entry carries only both SKU ids, the signed quantity and the fixed
            // warehouse, with no ratio conversion.
            jBuySkuInfo.put("sId", OrderItemUtil.getSkuId(jItem));
            jBuySkuInfo.put("skuId", OrderItemUtil.getRealSkuId(jItem));
            jBuySkuInfo.put("quantity", isAddInv ? amount : -amount);      //负数表减库存
            jBuySkuInfo.put("whId", "c_warehouse_root");
            jBuySkuInfoArray.put(jBuySkuInfo);
        }
        return jBuySkuInfoArray;
    }

    /**
     * 构建订单安杰ERP的库存信息。
     *
     * @param jOrder
     * @return JSONArray
     * @throws Exception
     */
    private static JSONArray buildOrderInventoryInfoForAngJieERP(JSONObject jOrder) throws Exception {
        JSONArray jBuySkuInfoArray = new JSONArray();
        JSONArray jItems = OrderUtil.getItems(jOrder);
        int i = 0, length = 0;
        JSONObject jItem = null;
        JSONObject jBuySkuInfo = null;
        long amount = 0L;
        for (length = jItems.length(); i < length; i++) {
            jItem = jItems.optJSONObject(i);
            if (jItem == null)
                break;
            if(OrderItemUtil.checkItemIsVirtual(jItem))
            	continue;
            
            amount = OrderItemUtil.getItemAmount(jItem);
            jBuySkuInfo = new JSONObject();


            jBuySkuInfo.put("skuId", OrderItemUtil.getRealSkuId(jItem));
            // Here a positive quantity means a stock reduction, and the item's
            // priceInfo.fTotalPrice string is sent as Price, so each non-virtual item needs a
            // priceInfo object.
            jBuySkuInfo.put("quantity", amount);      //正数是减库存
            jBuySkuInfo.put("whId", "c_warehouse_root");
            jBuySkuInfo.put("Price", jItem.optJSONObject("priceInfo").optString("fTotalPrice"));
            jBuySkuInfoArray.put(jBuySkuInfo);
        }
        return jBuySkuInfoArray;
    }

}
