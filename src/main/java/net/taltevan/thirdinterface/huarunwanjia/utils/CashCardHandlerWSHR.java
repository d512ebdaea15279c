/*
 * Wraps a remote stored-value card service for card queries, password changes, payments, full or
 * per-card refunds and activation sales, turning each remote reply into a result object built by
 * CULWSHelper.setResultInfo. Calls pass a "status" of "0" through as code "0"; other statuses
 * mostly become "-1" with the remote "msg", and caught exceptions mostly become "-2". Card
 * passwords are kept encrypted in the pigeon content store under an id derived from the card
 * number, so a password confirmed by a query or change can stand in for a blank one later. Payment
 * and refund replies carry nested JSON that is flattened into card-number-to-transaction-id maps,
 * and each charged or refunded card gets one transaction log entry through
 * IsoneModulesEngine.sCardPayTransLog.
 */
package net.taltevan.thirdinterface.huarunwanjia.utils;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationIdPrefix;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.security.Md5Service;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CashCardHandlerWSHR {

    /**
     * The local copy is replaced only after the remote change reports status "0", so a rejected
     * change leaves the stored password untouched; a failure while saving still lands in the catch
     * and returns "-2" even though the remote change has already taken effect.
     */
    public static JSONObject changeCardPassword(String sCardNo, String oldPwd, String newPwd) throws Exception {
        try {
            JSONObject jResult = CULWSHelper.changeCardPasswordWS(sCardNo,oldPwd,newPwd);
            if (!StringUtils.equals("0",jResult.optString("status")) ) {
            	return   CULWSHelper.setResultInfo("-1", jResult.optString("msg"));
            }
            saveCardPassword(sCardNo, newPwd);
            return CULWSHelper.setResultInfo("0", "修改成功");
        }catch (Exception e) {
            e.printStackTrace();
            return CULWSHelper.setResultInfo("-2", "修改失败:"+e.getMessage());
        }
    }
	
    /**
     * On success the message of the returned result is not plain text but the string form of a
     * card object (remainAmount, expiredDate, cardStatus, cardNumber, id), which callers must
     * parse again.
     */
    public static JSONObject getCashCardInfo(String sCardNo , String password) throws Exception {
        try {
        // 未传入密码时使用本地保存的密码
        if ( StringUtils.isBlank(password)) {
        	// If nothing was ever saved for this card, getCardPassword returns "", and that empty
        	// value is sent to the service as is.
        	password = getCardPassword(sCardNo);
        }	
        JSONObject jResult = CULWSHelper.getCashCardInfoWS(sCardNo, password,"Y");
        if (!StringUtils.equals("0",jResult.optString("status")) ) {
        	return   CULWSHelper.setResultInfo("-1", jResult.optString("msg"));
        }	
        // Runs after every successful query, including when the password came from storage, so it
        // re-encrypts and rewrites the same value; a password typed by the caller becomes the
        // stored one only once the service has accepted it.
        saveCardPassword(sCardNo, password);
        JSONObject jStoredCard = new JSONObject();
        jStoredCard.put("remainAmount",jResult.optString("cardBalance"));
        jStoredCard.put("expiredDate", jResult.optString("expiredDate"));
        jStoredCard.put("cardStatus", jResult.optString("cardStatus"));
        jStoredCard.put("cardNumber",sCardNo);
        jStoredCard.put("id",getCashCardId(sCardNo));
        return CULWSHelper.setResultInfo("0",jStoredCard.toString());
        }catch (Exception e) {
            e.printStackTrace();
            return CULWSHelper.setResultInfo("-2", "获取卡信息失败:"+e.getMessage());
        }
    }

    /**
     * Sends an empty password with the flag "N" instead of "Y", and unlike getCashCardInfo it
     * neither reads nor writes the stored password; the card object it returns has the same shape.
     */
    public static JSONObject getCashCardInfoNoPwd(String sCardNo ) throws Exception {
        try {
        JSONObject jResult = CULWSHelper.getCashCardInfoWS(sCardNo, "","N");
        if (!StringUtils.equals("0",jResult.optString("status")) ) {
        	return   CULWSHelper.setResultInfo("-1", jResult.optString("msg"));
        }	
       
        JSONObject jStoredCard = new JSONObject();
        jStoredCard.put("remainAmount",jResult.optString("cardBalance"));
        jStoredCard.put("expiredDate", jResult.optString("expiredDate"));
        jStoredCard.put("cardStatus", jResult.optString("cardStatus"));
        jStoredCard.put("cardNumber",sCardNo);
        jStoredCard.put("id",getCashCardId(sCardNo));
        return CULWSHelper.setResultInfo("0",jStoredCard.toString());
        }catch (Exception e) {
            e.printStackTrace();
             return CULWSHelper.setResultInfo("-2", "获取卡信息失败:"+e.getMessage());
        }
    }

    /**
     * Pays an order with one or more cards in a single remote call, and returns code "0" with the
     * string form of the cardNo-to-txnId map taken from the reply.
     */
    public static JSONObject useStoredCardPay(JSONArray jUsedCards, String merchantId,
            String orderId, String orderAliases, String reason) throws Exception {
        try {
        	// Running sum of all card amounts, sent as the order total. Example: two cards with
        	// usedAmount 1000 and 500 give totalUsedAmount 1500 and cardNum "2".
        	long totalUsedAmount = 0L;
            int length = jUsedCards.length();


	        JSONArray cardListArray = new JSONArray();
	        for (int i = 0; i < length; i++) {
	            JSONObject jUsedCard = jUsedCards.optJSONObject(i);
	            String sCardNo = jUsedCard.optString("cardNumber");
	
	            long usedAmount =jUsedCard.optLong("usedAmount");
	 
	            totalUsedAmount += usedAmount;
	
	            String password;
	
	            password = jUsedCard.optString("cardPwd");
	            if ( StringUtils.isBlank(password)) {
	            	password = getCardPassword(sCardNo);
	            }	
	            
	            // Each amount is passed through PriceUtil.getMoneyValue before sending; the local
	            // log later records the raw long value instead.
	            String decPayAmt = PriceUtil.getMoneyValue(usedAmount); 
	            JSONObject jsonObj=new JSONObject();
	            jsonObj.put("cardAmount",decPayAmt);
	            jsonObj.put("cardNo",sCardNo);
	            // Only webPin carries the password; cardPin and cvv2 are always sent empty.
	            jsonObj.put("cardPin","");
	            jsonObj.put("cvv2","");
	            jsonObj.put("webPin",password);
	            cardListArray.put(jsonObj);
	        }
	        //orderId
	        JSONObject jOrderId = new JSONObject();
	        jOrderId.put("orderId",orderAliases);
	        //orderAmount
	        JSONObject jOrderAmount = new JSONObject();
	        jOrderAmount.put("orderAmount",PriceUtil.getMoneyValue(totalUsedAmount));
	        //cardNum
	        JSONObject jCardNum = new JSONObject();
	        jCardNum.put("cardNum",String.valueOf(length));
	        //cardList
	        JSONObject jCardList = new JSONObject();
	        jCardList.put("cardList", cardListArray);
	        // The request body is an array of four single-key objects in a fixed order: orderId
	        // (filled from orderAliases, not orderId), orderAmount, cardNum and cardList.
	        JSONArray jBeanJsonArray = new JSONArray();
	        jBeanJsonArray.put(jOrderId);
	        jBeanJsonArray.put(jOrderAmount);
	        jBeanJsonArray.put(jCardNum);
	        jBeanJsonArray.put(jCardList);
	        JSONObject jResult = CULWSHelper.useStoredCardPayWS(jBeanJsonArray.toString());
	        String status = jResult.optString("status");
	        if (!StringUtils.equals("0",status)) {
	        	return   CULWSHelper.setResultInfo("-1", jResult.optString("msg"));
	        }	
	        
	         String gdadDataJson = jResult.optString("gdadDataJson");
	         JSONObject jDataJson = parserDataJson(gdadDataJson);
	         // Maps each card number to its transaction id, built by parserDataJson from the
	         // reply's cardList; the return value at the end of this method also relies on it.
	         JSONObject jCardTxnId =jDataJson.optJSONObject("cardList");
            // Logging has its own try so that a log failure is only printed and the caller still
            // gets code "0", because the remote charge has already gone through by this point.
            try {
                // 使用本地时间作为 划款时间.
                long currTime = System.currentTimeMillis();
                for (int i = 0; i < length; i++) {
                    JSONObject jUsedCard = jUsedCards.optJSONObject(i);
                    String sCardNo = jUsedCard.optString("cardNumber");
                    long usedAmount = jUsedCard.optLong("usedAmount");
                    // A card the reply does not list gets an empty transaction id, and that empty
                    // id still goes into the reason text and the log.
                    String txnId = jCardTxnId.optString(sCardNo);
                    
                    // 记录 流水号在 reason 中.
                    String cardReason = reason + ",交易流水号为:" + txnId;

                    JSONObject jTransLog = buildTransLog(sCardNo, String.valueOf(usedAmount), currTime,
                            merchantId, cardReason, orderAliases,txnId , jResult);
                    IsoneModulesEngine.sCardPayTransLog.addPayTransactionLog(jTransLog, merchantId);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                System.out.println("--------------保存卡支付日志失败,原因为:" + e.getMessage());
            }
            
	        return CULWSHelper.setResultInfo("0",jCardTxnId.toString());  
        }catch(Exception e){
        	e.printStackTrace();
        	return CULWSHelper.setResultInfo("-2", "银商卡支付异常:"+e.getMessage());
        } 
    }

    
    /*
     * 银商卡整单退款操作
     */
    public static JSONObject rollbackAllStoredCardPay(JSONArray jUsedCards, JSONObject jOrder,
            String reason ) throws Exception {
    	// Refunds the whole order in one remote call that names only the original order alias and
    	// a new refund id; no card numbers or amounts are sent. Nothing in this method catches an
    	// exception from the remote call or from parsing, so those propagate to the caller.
    	String aliasCode =  OrderUtil.getOrderAliasCode(jOrder);
        long currTime = System.currentTimeMillis();
        String dateTime = DateUtil.getStringDate(currTime, "yyMMddHHmmss");
        // The refund id is the 12-character yyMMddHHmmss local time followed by 6 random digits,
        // 18 characters in all.
        String refundId = dateTime + RandomStringUtils.randomNumeric(6);
        //jOrigOrderId
        JSONObject jOrigOrderId = new JSONObject();
        jOrigOrderId.put("origOrderId",aliasCode);
        //jRefundOrderId
        JSONObject jRefundOrderId = new JSONObject();
        jRefundOrderId.put("orderId", refundId);   
        //rfBeanJsonArray
        JSONArray rfBeanJsonArray = new JSONArray();
        rfBeanJsonArray.put(jRefundOrderId);
        rfBeanJsonArray.put(jOrigOrderId);
         
        JSONObject jResult = CULWSHelper.rollbackStoredCardPayWS(rfBeanJsonArray.toString());
        String status = jResult.optString("status");
        if (!StringUtils.equals("0",status)) {
        	return   CULWSHelper.setResultInfo("-1", jResult.optString("msg"));
        }
        // Reads goprfDataJson here, whereas payment reads gdadDataJson; both have the same layout
        // and go through parserDataJson.
        String goprfDataJson = jResult.optString("goprfDataJson");
        JSONObject jDataJson = parserDataJson(goprfDataJson);
        JSONObject jCardTxnId = jDataJson.optJSONObject("cardList");
        StringBuffer tranSerialNoBuf = new StringBuffer();
        String merchantId = OrderUtil.getSellerId(jOrder);
        try {
            // 使用本地时间作为 划款时间.
            currTime = System.currentTimeMillis();
            for (int i = 0; i < jUsedCards.length(); i++) {
                JSONObject jUsedCard = jUsedCards.optJSONObject(i);
                String sCardNo = jUsedCard.optString("cardNumber");
                long usedAmount = jUsedCard.optLong("usedAmount");
                String txnId = jCardTxnId.optString(sCardNo);
                
                // 记录 流水号在 reason 中.
                String cardReason = reason + ",退款流水号为:" + txnId;
                // Every id, including the last, is followed by a comma, and unlike the per-card
                // refund the trailing comma is not removed before returning.
                tranSerialNoBuf.append(txnId).append(",");

                // The amount is negated so the refund is logged as a negative transaction, taken
                // from the caller's usedAmount and not from the reply.
                JSONObject jTransLog = buildTransLog(sCardNo, String.valueOf(-usedAmount), currTime, merchantId, cardReason,
                		aliasCode,txnId, jResult);
                IsoneModulesEngine.sCardPayTransLog.addPayTransactionLog(jTransLog, merchantId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            System.out.println("--------------保存卡退款日志失败,原因为:" + e.getMessage());
        }

    	
    	return CULWSHelper.setResultInfo("0",tranSerialNoBuf.toString());
    }
 
    //---逐卡退款操作  银商卡多个退款处理
    public static JSONObject rollbackSingleStoredCardPay(JSONArray jUsedCards, JSONObject jOrder,String reason ) 
    throws Exception {
    	// Refunds each card with its own remote call and keeps going after a failure, collecting
    	// the failure messages. It returns "0" with the comma-joined transaction ids only if every
    	// card succeeded.
    	String aliasCode =  OrderUtil.getOrderAliasCode(jOrder);
        JSONObject jOrigOrderId = new JSONObject();
        jOrigOrderId.put("origOrderId",aliasCode);
        long currTime = System.currentTimeMillis();
        // The timestamp is taken once before the loop, so refund ids in one call share their first
        // 12 characters and differ only in the 6 random digits.
        String dateTime = DateUtil.getStringDate(currTime, "yyMMddHHmmss");
        StringBuffer msgBuf = new StringBuffer();
        StringBuffer tranSerialNoBuf = new StringBuffer();
        StringBuffer cardNoBuf = new StringBuffer();
        String merchantId = OrderUtil.getSellerId(jOrder);
        cardNoBuf.append("用于支付的卡号为:");
        int length =jUsedCards.length();
        for(int  i = 0; i < length; i++){
            JSONObject jUsedCard = jUsedCards.optJSONObject(i);
            String sCardNo = jUsedCard.optString("cardNumber");
            long usedAmount =jUsedCard.optLong("usedAmount");
            String payAmt=PriceUtil.getMoneyValue(usedAmount);
          	cardNoBuf.append(sCardNo).append(",");
        	String refundId = dateTime + RandomStringUtils.randomNumeric(6);
        	//jRefundOrderId
        	JSONObject jRefundOrderId = new JSONObject();
	        jRefundOrderId.put("orderId", refundId);
	        //rfBeanJsonArray
	        JSONArray rfBeanJsonArray = new JSONArray();
	        rfBeanJsonArray.put(jRefundOrderId);
	        rfBeanJsonArray.put(jOrigOrderId);
        	//jCardNo
	        JSONObject jCardNo = new JSONObject();
	        jCardNo.put("cardNo", sCardNo);
	        rfBeanJsonArray.put(jCardNo);
        	//jAmount
	        JSONObject jAmount = new JSONObject();
	        jAmount.put("amount", payAmt);
	        rfBeanJsonArray.put(jAmount);
	        JSONObject jResult = CULWSHelper.rollbackStoredCardPayWS(rfBeanJsonArray.toString());
	        String status = jResult.optString("status");
	        if (!StringUtils.equals("0",status)) {
	        	// A failed card is only recorded in msgBuf; nothing is logged and no relation is
	        	// saved for it.
	        	msgBuf.append("卡号:"+sCardNo+"退款失败! ,原因为:"+ jResult.optString("msg")+"\n");
	        }	
	        else {
		        String gcprfDataJson = jResult.optString("gcprfDataJson");
		        // The per-card reply (gcprfDataJson) has no cardList, so the flat parser is used
		        // and txnId is read straight from the merged record.
		        JSONObject jDataJson = parserSingleDataJson(gcprfDataJson);
		        String txnId = jDataJson.optString("txnId");
		        String cardReason = reason + ",退款流水号为:" + txnId;
		        tranSerialNoBuf.append(txnId).append(",");
	        	
             currTime = System.currentTimeMillis(); 

             JSONObject jTransLog = buildTransLog(sCardNo, String.valueOf(-usedAmount), currTime, merchantId, cardReason,
            		 aliasCode,txnId, jResult);
             IsoneModulesEngine.sCardPayTransLog.addPayTransactionLog(jTransLog, merchantId);
	           
	        // 以退款记录中的id 为key,原始订单号为value ,存储映射关系
	        RelationUtil.saveRefundRecIdRelation(RelationIdPrefix.relStoredCardHR_r2o.name(),refundId, aliasCode);
	        }
	        
        }
		 // Removes the one trailing comma. Example: "T1,T2," has length 6, so delete(5, 6) leaves
		 // "T1,T2".
		 int sbLength = tranSerialNoBuf.length();
		 if ( sbLength > 0){
		 	tranSerialNoBuf = tranSerialNoBuf.delete(sbLength-1,sbLength);
		 }		
        if ( msgBuf.length() == 0){
        	return CULWSHelper.setResultInfo("0", tranSerialNoBuf.toString());
        }	
        else {
        	cardNoBuf.append("其中").append(msgBuf.toString());
        	// On any failure the message lists every card number that was attempted, then the
        	// failure texts. Cards that did refund have already been logged, but their transaction
        	// ids are not returned.
        	return CULWSHelper.setResultInfo("-1", cardNoBuf.toString());
        }	
    }


    public static JSONObject sellToActivation(String cardNoFrom, String cardNoTo, String amount, String totalAmount) throws Exception {

        // amount is the only argument not checked for blank, and blank arguments use code "-1", so
        // a remote failure in this method is reported as "-2".
        if (StringUtils.isBlank(cardNoFrom) || StringUtils.isBlank(cardNoTo) || StringUtils.isBlank(totalAmount)) {
            return CULWSHelper.setResultInfo("-1", "参数不能空为!");
        }

        long currTime = System.currentTimeMillis();
        String dateTime = DateUtil.getStringDate(currTime, "yyMMddHHmmss");
        // The bill number is 4 random digits followed by the 12-character timestamp, 16 characters
        // in all.
        String billNo = RandomStringUtils.randomNumeric(4) + dateTime;
        // The bill number is registered before the remote call, so it stays on the list even when
        // the sale then fails.
        ActivationCardService.addToBillNoList(billNo);
        JSONObject jResult = CULWSHelper.sellToActivation(cardNoFrom, cardNoTo, amount,totalAmount,billNo);
        if (!StringUtils.equals("0",jResult.optString("status")) ) {
        	return   CULWSHelper.setResultInfo("-2", jResult.optString("msg"));
        }
        
        JSONObject jResultInfo = CULWSHelper.setResultInfo("0",jResult.optString("msg"));
        jResultInfo.put("serialNo", jResult.optString("serialNo"));
        // Links the local bill number to the serial number from the service; this happens only on
        // success, after serialNo is also copied onto the result.
        ActivationCardService.addSerialNoRelation(billNo,jResult.optString("serialNo"));
        return jResultInfo;
    }
    
    
   
    /**
     * The storage id is the card id plus "_secret"; getCardPassword must build the same id and use
     * the same key, or earlier saved values can no longer be read back.
     */
    private static void saveCardPassword(String sCardNo, String password) throws Exception {
        String id = getCashCardId(sCardNo) + "_secret";
        String key = "CARD_PWD_KEY_PLACEHOLDER";
        password = Md5Service.encString(password, key);
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, password);   
    }
    
    
    private static String getCardPassword(String sCardNo) throws Exception {
        String id = getCashCardId(sCardNo) + "_secret";
        String value = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        // A missing or blank stored value returns "" without attempting to decrypt it.
        if (StringUtils.isBlank(value)) {
            return "";
        }
        String key = "CARD_PWD_KEY_PLACEHOLDER";
        return Md5Service.decString(value, key);
    }

    //解析退款操作的 组合卡的返回 ---gcprfDataJson
	private static JSONObject parserSingleDataJson(String gcprfDataJson) throws Exception{
        JSONObject jRecord = new JSONObject();
        JSONArray  dataJsonArray = new JSONArray(gcprfDataJson);
        for(int  i = 0; i < dataJsonArray.length(); i++){
        	String dataJsonStr = dataJsonArray.optString(i);
        	JSONObject jsonObject = new JSONObject(dataJsonStr);
        	String orderId = jsonObject.optString("orderId");
        	if(StringUtils.isNotBlank(orderId)){
            	jRecord.put("orderId",orderId);
        	}	
        	
        	String cardNo = jsonObject.optString("cardNo");
        	if(StringUtils.isNotBlank(cardNo)){
            	jRecord.put("cardNo",cardNo);
        	}	
        	String gtxnId = jsonObject.optString("gtxnId");
        	if(StringUtils.isNotBlank(gtxnId)){
            	jRecord.put("gtxnId",gtxnId);
        	}	
        	String txnId = jsonObject.optString("txnId");
        	if(StringUtils.isNotBlank(txnId)){
            	jRecord.put("txnId",txnId);
        	}	
            
        }
		return  jRecord;
	}
	
	
    
    //解析支付及整单退款的返回 ---gdadDataJson / goprfDataJson
	private static JSONObject parserDataJson(String gdadDataJson) throws Exception{
        JSONObject jRecord = new JSONObject();
        JSONArray  dataJsonArray = new JSONArray(gdadDataJson);
        for(int  i = 0; i < dataJsonArray.length(); i++){
        	String dataJsonStr = dataJsonArray.optString(i);
        	JSONObject jsonObject = new JSONObject(dataJsonStr);
        	String orderId = jsonObject.optString("orderId");
        	if(StringUtils.isNotBlank(orderId)){
            	jRecord.put("orderId",orderId);
        	}	
        	
        	String gtxnId = jsonObject.optString("gtxnId");
        	if(StringUtils.isNotBlank(gtxnId)){
            	jRecord.put("gtxnId",gtxnId);
        	}	
        	String origOrderId = jsonObject.optString("origOrderId");
        	if(StringUtils.isNotBlank(origOrderId)){
            	jRecord.put("origOrderId",origOrderId);
        	}	
        	String cardList = jsonObject.optString("cardList");
        	if(StringUtils.isNotBlank(cardList)){
        		JSONObject jCardList = parserCardList(cardList);
        		//cardList
            	jRecord.put("cardList",jCardList);
        	}	
            
        }
		return  jRecord;
	}
	
	
	// 卡号 -> 交易流水号
	private static JSONObject parserCardList(String cardList) throws Exception{
		JSONObject jCard = new JSONObject();
		
        JSONArray  cardListArray = new JSONArray(cardList);
        for(int  i = 0; i < cardListArray.length(); i++){
        	String cardJsonStr = cardListArray.optString(i);
        	JSONObject jsonObject = new JSONObject(cardJsonStr);
	        jCard.put(jsonObject.optString("cardNo"),
					jsonObject.optString("txnId"));
        }
		return jCard;
	}
	
	
    /**
     * The last argument is the whole remote reply and is stored under returnDataJson; callers pass
     * a positive amount for payments and a negated one for refunds.
     */
    private static JSONObject buildTransLog(String sCardNo, String transAmount, long transTime,
            String merchantId, String reason,
            String orderAliases ,String tranSerialNo, JSONObject jDataJson ) throws Exception {
        JSONObject jTransLog = new JSONObject();
        jTransLog.put("sCardNo", sCardNo);
        jTransLog.put("transAmount", transAmount);
        jTransLog.put("transTime", transTime);
        jTransLog.put("merchantId", merchantId);
        jTransLog.put("reason", reason);
        jTransLog.put("orderAliases",orderAliases);
        jTransLog.put("tranSerialNo", tranSerialNo);
        jTransLog.put("returnDataJson",jDataJson);
        return jTransLog;
    }

    /**
     * The same id is shown as the card's "id" in query results and is the base of the password
     * storage id, so changing it would orphan every saved password.
     */
    private static String getCashCardId(String sCardNo) {
        return "huaRunYinshang_" + sCardNo;
    }


}
