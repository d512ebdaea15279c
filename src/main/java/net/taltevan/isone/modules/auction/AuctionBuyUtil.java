/*
 * Static helpers for auction sign-up: sending a rate-limited SMS verification code, passing
 * deposit-payment and alias records to IsoneModulesEngine.auctionBuyService after argument checks,
 * and placing a system bid for a randomly drawn virtual bidder. sendSms reads and writes one SMS
 * record per phone and auction through that service, and getValidateCode supplies its code.
 * virtualBids reads buyInfo, ladderPrice, highPrice and cappedPrice from the auction object. If no
 * sign-up is found for the drawn bidder, it signs them up as a system entry before recording the
 * bid. Except in virtualBids, failures are returned as false, null or an "error" state rather than
 * thrown.
 */
package net.taltevan.isone.modules.auction;

import java.security.SecureRandom;
import java.util.Random;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sms.bean.SmsBean;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AuctionBuyUtil {

	/**
	 * 发送短信到会员手机，发送规则如下：
	 * 1、如果一个手机号，一个小时内，最多只能发送三次短信。
	 * 2、每次发送间隔，必须大于60s，否则，返回给界面效果信息
	 * 3、短信发送成功，会将发送次数，发送时间，已经发送的验证码，进行记录。
	 * @param jVerCode
	 * @return
	 * @throws Exception
	 */
	public static JSONObject sendSms(JSONObject jVerCode) throws Exception
	{
		// The result carries a single "state": none, freeze, noOverTime, ok or error.
		JSONObject jresult = new JSONObject();
		try {
			String phone = jVerCode.optString("phone");	
			String auctionId = jVerCode.optString("auctionId");
			String loginId = jVerCode.optString("loginId");
			// loginId may be blank; only phone and auctionId are required.
			if (StringUtils.isBlank(phone) || StringUtils.isBlank(auctionId)) {
				jresult.put("state", "none");
				return jresult;
			}
			
			//获取拍卖，根据拍卖可以获得商家id
			String merchantId = "";
			// merchantId stays empty when no auction is found, and the SMS is still sent.
			JSONObject jAuction = IsoneModulesEngine.auctionService.getAuctionNoCondition(auctionId);
			if (null != jAuction) {
				merchantId = jAuction.optString("merchantId");
			}
			
			
			
			//根据手机号和拍卖id获取记录id
			String id = IsoneModulesEngine.auctionBuyService.getNewIdForPhone(phone,auctionId);
			//根据id 找数据 根据查到的数据判断
			JSONObject jSmsRecord = IsoneModulesEngine.auctionBuyService.getSMSRecord(id);
			Long currentTime = System.currentTimeMillis();
			// On the first request the code is generated here; later resends reuse it, because the
			// else branch never replaces verificationCode.
			if (null == jSmsRecord) {
				jSmsRecord = new JSONObject();
				//生成验证码
				String verificationCode = getValidateCode();
				jSmsRecord.put("createTime", String.valueOf(currentTime));
				jSmsRecord.put("lastModifyTime", String.valueOf(currentTime));
				jSmsRecord.put("loginId", loginId);
				// sendCount starts as the string "0" and is incremented after sending, so a new
				// record is saved with 1.
				jSmsRecord.put("sendCount", "0");
				jSmsRecord.put("verificationCode", verificationCode);
				jSmsRecord.put("id", id);
			} else {
				String sendCountStr = jSmsRecord.optString("sendCount");
				int sendCount = Integer.parseInt(sendCountStr);
				String oldTimeStr = jSmsRecord.optString("lastModifyTime");
				// lastModifyTime collects every send time joined by "_", e.g. "1700000_1760000";
				// only the last entry, 1760000, is compared.
				String[] items = oldTimeStr.split("_");
				int n = items.length;
				Long oldTime = Long.parseLong(items[n - 1]);
				// With three or more sends, the request is refused if the last send was under an
				// hour ago; otherwise the count restarts from 0.
				if (3 <= sendCount) {
					//如果一个小时，发了三条验证码，则不能发送
					Long beforeTime = currentTime - 3600000;
					if (beforeTime < oldTime) {
						//超过三次，并且在一个小时内
						jresult.put("state", "freeze");
						return jresult;
					}
					jSmsRecord.put("sendCount", "0");
				}
				// This check also runs after a count reset: a resend within 60000 ms of the last
				// one is refused, e.g. last 1000000, now 1050000 gives noOverTime.
				Long beforeTime = currentTime - 60000;
				if (beforeTime < oldTime) {
					//不到60s，不允许发送
					jresult.put("state", "noOverTime");
					return jresult;
				}
				// lastModifyTime is appended only on this branch; a new record keeps the value set
				// at creation.
				jSmsRecord.put("lastModifyTime", oldTimeStr + "_" + currentTime);
			}
			String sendVerificationCodeStr = jSmsRecord.optString("verificationCode");
			String smsContent = "您好，您的拍卖报名验证码为：" + sendVerificationCodeStr;
			SmsBean smsBean = new SmsBean();
			smsBean.setPhone(phone);
			smsBean.setMessage(smsContent);
			smsBean.setLoginId(loginId);
			// The merchant id "m_100" is sent as "head_merchant"; other ids pass through
			// unchanged.
			if ("m_100".equals(merchantId)) {
				merchantId = "head_merchant";
			}
			smsBean.setMerchantId(merchantId);
			smsBean.setSmsType("会员拍卖报名验证码短信");
			JSONObject jSendMessage = smsBean.toJSON();
			// The SMS is queued before the record is saved, so an exception while saving still
			// leaves the message queued and reports "error".
			IsoneModulesEngine.sms.sendSmsQue(jSendMessage);
			String newSendCountStr = jSmsRecord.optString("sendCount");
			int newSendCount = Integer.parseInt(newSendCountStr) + 1;
			// The count is stored as an int; optString turns it back into text, so parseInt works
			// on the next call.
			jSmsRecord.put("sendCount", newSendCount);
			IsoneModulesEngine.auctionBuyService.addOrUpdateSMSRecord(jSmsRecord, id);
			
			jresult.put("state", "ok");
			return jresult;
		} catch(Exception e) {
			jresult.put("state", "error");
			return jresult;
		}
	}
	
	/**
	 * 获取随机验证码
	 * @return
	 * @throws Exception
	 */
	public static String getValidateCode() throws Exception {
		// Builds six independent digits 0–9 drawn from SecureRandom; leading zeros are kept, so
		// "004271" is possible.
		String validateCode = "";
		Random random = new SecureRandom();
		for (int i = 0; i < 6; i ++) {
			String rand = String.valueOf(random.nextInt(10));
			validateCode += rand;
		}
		return validateCode;
	}

	
	/**
	 * 添加拍卖保证金支付记录
	 * @param auctionId
	 * @param memberId
	 * @param aliasCode
	 * @param payRecs
	 * @return
	 * @throws Exception
	 */
	public static boolean addAuctionSecurityDepositPayment(String auctionId,String memberId,String aliasCode,JSONObject payRecs) throws Exception
	{
		// Arguments are checked in order; a blank or null one, or an exception from the service,
		// yields false.
		try {
			if (StringUtils.isBlank(auctionId)) {
				return false;
			}
			if (StringUtils.isBlank(memberId)) {
				return false;
			}
			if (StringUtils.isBlank(aliasCode)) {
				return false;
			}
			if (null == payRecs) {
				return false;
			}
			return IsoneModulesEngine.auctionBuyService.addAuctionSecurityDepositPayment(auctionId, memberId,aliasCode, payRecs);
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * 添加拍卖信息和别名的对应关系
	 * @param auctionId
	 * @param memberId
	 * @param aliasCode
	 * @return
	 * @throws Exception
	 */
	public boolean addAuctionAndAliasCodeRelation(String auctionId,String memberId,String aliasCode) throws Exception
	{
		// Unlike the other helpers, this is an instance method, so callers need an AuctionBuyUtil
		// object; it returns false on a blank argument or an exception.
		try {
			if (StringUtils.isBlank(auctionId)) {
				return false;
			}
			if (StringUtils.isBlank(memberId)) {
				return false;
			}
			if (StringUtils.isBlank(aliasCode)) {
				return false;
			}
			return IsoneModulesEngine.auctionBuyService.addAuctionAndAliasCodeRelation(auctionId, memberId, aliasCode);

		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * 根据别名，获取拍卖id以及会员Id
	 * @param aliasCode
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getAuctionAndAliasCodeRelation(String aliasCode) throws Exception
	{
		// Both a blank alias and a service exception return null.
		try {
			if (StringUtils.isBlank(aliasCode)) {
				return null;
			}
			return IsoneModulesEngine.auctionBuyService.getAuctionAndAliasCodeRelation(aliasCode);
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Places at most one system bid; it returns without bidding when virtualBidder, ladderPrice or
	 * the chosen ladderAddPrice is missing, or when an existing sign-up's memberId differs from
	 * the auction's merchantId.
	 */
	public static void virtualBids(JSONObject jAuction) throws Exception {

		//遍历拍卖virtualBidder
		JSONArray virtualBidderArray = jAuction.optJSONArray("virtualBidder");

		if(null == virtualBidderArray) {
			return;
		}
		//获取报价最高的人。
		JSONObject jBuyInfo = jAuction.optJSONObject("buyInfo");
		String highBuyPhone = "";
		if (null != jBuyInfo) {
			JSONArray buyInfoNameArray = jBuyInfo.names();
			// The highest bidder is taken as the entry under the last key returned by names().
			JSONObject highBuyInfo = jBuyInfo.optJSONObject(buyInfoNameArray.optString(buyInfoNameArray.length()-1));
			highBuyPhone = highBuyInfo.optString("phone");
		}
		
		//随机从virtualBidder中抽取一个电话
		String phone = "";
		String realName = "";
		long times = 0;
		// Draws again until the phone differs from the highest bidder's, giving up after 10000
		// draws; with one virtual bidder, or no highest bidder, the first draw is kept.
		do {
			Random r2 = new Random();
			int n2 = r2.nextInt(virtualBidderArray.length());
            JSONObject jVirtualBidder = virtualBidderArray.optJSONObject(n2);
            phone = jVirtualBidder.optString("phone");
            realName = jVirtualBidder.optString("name");
            times ++;
		} while (StringUtils.isNotBlank(highBuyPhone) && phone.equals(highBuyPhone) && virtualBidderArray.length() > 1 && times < 10000);
		
		//获取阶梯加价列表
		JSONArray ladderPrice = jAuction.optJSONArray("ladderPrice");
		if (null == ladderPrice) {
			return;
		}
		int ladderPriceSize = ladderPrice.length();
		
		//随机从ladderPriceArray中抽取一个 ， 总阶位中抽一个随机数，最后加价钱要乘以100。
		Random r3 = new Random();
		// One ladder step is picked uniformly; its ladderAddPrice is a decimal that multiply100
		// converts to the whole-hundredths units of highPrice and cappedPrice.
		int n3 = r3.nextInt(ladderPriceSize);
		JSONObject jLadderPrice = ladderPrice.optJSONObject(n3);
		String ladderPriceStr = jLadderPrice.optString("ladderAddPrice");
		if(StringUtils.isBlank(ladderPriceStr)) {
			return;
		}
		
		//获取最高价格
		String highPrice = jAuction.optString("highPrice");
		if (StringUtils.isBlank(highPrice)) {
			highPrice = "0";
		}
		//获取封顶值
		long cappedPrice = jAuction.optLong("cappedPrice");
		// Example: ladderAddPrice "2.5", highPrice "10000" and cappedPrice 10200 give 250 + 10000
		// = 10250, which is capped to 10200.
		long resultPrice = AuctionUtil.multiply100(Double.parseDouble(ladderPriceStr)) + Long.parseLong(highPrice);
		if (resultPrice > cappedPrice) {
			resultPrice = cappedPrice;
		}
		JSONObject auctionBids = new JSONObject();
		auctionBids.put("auctionPrice", resultPrice);
		String merchantId = jAuction.optString("merchantId");
		String auctionId = jAuction.optString("id");

		// An existing sign-up for this phone permits the bid only if its memberId equals
		// merchantId.
		String signUpId = IsoneModulesEngine.auctionBuyService.getSignUpIdByPhone(phone, auctionId);
		JSONObject jSignUpId = IsoneModulesEngine.auctionBuyService.getAuctionSignUp(signUpId);
		if (null != jSignUpId) {
			String memberId = jSignUpId.optString("memberId");
			if (!merchantId.equals(memberId)) {
				return;
			}
		} else {
			//未报名时以系统身份报名
			JSONObject signInfoNew = new JSONObject();
			signInfoNew.put("phone",phone );
			signInfoNew.put("userRealName", realName);
			signInfoNew.put("isSystem", "Y");
			IsoneModulesEngine.auctionBuyService.auctionSignUp(merchantId, merchantId, auctionId,"127.0.0.1", signInfoNew);
		}
		// The bid is recorded under merchantId with the drawn bidder's phone and name.
		IsoneModulesEngine.auctionBuyService.addAuctionBidsBySystem(merchantId, phone,realName,auctionId, auctionBids);			
	}
	
}
