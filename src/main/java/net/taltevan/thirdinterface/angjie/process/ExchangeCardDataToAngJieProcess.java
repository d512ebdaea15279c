/*
 * Sends member-card data to the AngJie ERP in three stages, each draining one dataSendQueueService
 * queue: card sales ("cardInfoToAngJie"), per-user balance changes ("cardInfoUserId") and wallet
 * consumption logs ("cardInfoConsumeToAngJie"). Each stage reads its whole queue and builds one
 * JSON record per usable entry. It sends all records in a single call and deletes every entry it
 * read once the response is parsed, whether the status is true or false. The sale stage stores
 * each record per user with addUserIdCardInfoField. The balance stage reads it back with
 * getUserIdCardInfoField to skip unchanged balances, and rewrites it after a successful send.
 */
package net.taltevan.thirdinterface.angjie.process;

import java.sql.Timestamp;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.angjie.common.CreateLog;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class ExchangeCardDataToAngJieProcess {
	/**
	 * This guard works the same way as in the cancel-order process: it is checked and set under
	 * LOCK_KEY, and a call made while it is true returns at once.
	 */
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "ExchangeCardDataToAngJieProcess";
	private static Log log = LogFactory.getLog(ExchangeCardDataToAngJieProcess.class);

	public static void run(String[] args) throws Exception {

		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			} else {
				isRunning = true;
			}
		}
		//仅在对接的第三方ERP为安捷("2")时执行
		String third = MerchantSysArgumentUtil.getThirdERPDocking();			
		// These early returns sit outside the try/finally, so each clears isRunning itself.
		if(StringUtils.isNotBlank(third)){
			if(!third.equals("2")){
				synchronized (LOCK_KEY) {
					isRunning = false;
				}
				return;
			}
		}else{//没有设置是哪家ERP
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
			return;
		}
		try {
			// Each stage has its own catch, so an exception only logs and the next stage still
			// runs. Entries not yet deleted stay queued for a later run.
			try{
				ISortList iSortCardInfoJieList = IsoneInteractionEngine.dataSendQueueService.getQueueRecordList("cardInfoToAngJie");//第一个
				if(iSortCardInfoJieList!=null){
					List<JSONObject> VirtualCardInfo = new Vector<JSONObject>();//放入集合，集体接口发送
					// The whole queue is read as one page, with its long size cast to int.
					List<SortListObject> CardInfoList = iSortCardInfoJieList.getRange(0, (int)iSortCardInfoJieList.getSize());
					for(SortListObject sortListObject : CardInfoList){
						if(sortListObject!=null){
							JSONObject jCard = IsoneModulesEngine.cardService.getCard(sortListObject.getObjid());
							if(jCard!=null){
								JSONObject jsonObject=new JSONObject();
								jsonObject.put("sCardNo", jCard.optString("cardNumber"));
								// Stays "0" when the user has no eWallet account.
								String remainAmount = "0";
								JSONObject jUser = IsoneModulesEngine.memberService.getUser(jCard.optString("boundUserId"));
								if(jUser!=null){
									jsonObject.put("sAccountNo", jUser.optString("loginId"));
									JSONObject jAccount = AccountFunction.getUserAccount(jCard.optString("boundUserId"), "eWallet");
									if(jAccount != null){
										long amount = AccountFunction.getObjAmount(jAccount.optString("id"));
										// A zero balance is sent as "0" and does not go through
										// PriceUtil.divide100.
										if(amount==0){
											remainAmount= amount+"";
										}else{
											remainAmount = PriceUtil.divide100(amount);
										}
									}
									jsonObject.put("decDenomination", jCard.optString("amount"));
									String activateTime=jCard.optString("activatedTime");
									if(StringUtils.isNotBlank(activateTime)){
										long activateTime_L=jCard.optLong("activatedTime");
										String strActivateTime=DateUtil.getLongDate(new Timestamp(activateTime_L));
										jsonObject.put("dSaleDt", strActivateTime);
									}else{
										jsonObject.put("dSaleDt", "");
									}
									jsonObject.put("decDeposit", remainAmount);
									VirtualCardInfo.add(jsonObject);
									// The record is saved before the send result is known. It
									// becomes the baseline that the balance stage compares
									// against.
									addUserIdCardInfoField(jCard.optString("boundUserId"), jsonObject);
								}else{
									// Entries with no user, or whose card lookup is null, produce
									// no record. They are still deleted if the batch is sent. If
									// no entry produced a record, nothing is sent and every entry
									// stays queued.
									CreateLog.saveLog("sendCardToERP", "发送卡号为" + jCard.optString("cardNumber") + "销售信息失败，失败原因:此卡绑定的帐号未知");
								}
							}
						}
					}
					
					// One call covers every record, so the ERP's single status applies to the
					// whole batch.
					if(VirtualCardInfo.size() > 0){
						JSONObject result = new JSONObject(IsoneModulesEngine.angJieMemberInfoService.sendVirtualCardInfo(VirtualCardInfo.toString()));
						boolean status = result.optBoolean("status");
						if(status){//成功
							// Deletes every entry read, including those that produced no record.
							for(SortListObject sortListObject : CardInfoList){
								String cardId = sortListObject.getObjid();
								iSortCardInfoJieList.delete(sortListObject);
								CreateLog.saveLog("sendCardToERP", "发送卡号为" + cardId + "销售信息成功!");
							}
						}else{
							// Rejected entries are deleted too. The failure is only logged, and
							// this code does not requeue them.
							for(SortListObject sortListObject : CardInfoList){
								String cardId = sortListObject.getObjid();
								iSortCardInfoJieList.delete(sortListObject);
								CreateLog.saveLog("sendCardToERP", "发送卡号为" + cardId + "销售信息失败,失败原因:" + result.optString("message"));
							}
						}												
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				log.error(e);
				CreateLog.saveLog("sendCardToERP", "系统异常，异常信息为："+e.getMessage());
			}
				
				
			try{
				ISortList iSortUserIdCardInfoJieList = IsoneInteractionEngine.dataSendQueueService.getQueueRecordList("cardInfoUserId");
				if(iSortUserIdCardInfoJieList!=null){
					List<JSONObject> VirtualCardInfo = new Vector<JSONObject>();//放入集合，集体接口发送
					List<String> sentUserIds = new Vector<String>();
					List<SortListObject> UserIdCardInfoList = iSortUserIdCardInfoJieList.getRange(0, (int)iSortUserIdCardInfoJieList.getSize());
					for(SortListObject sortListObject : UserIdCardInfoList){
						if(sortListObject!=null){
							String userId = sortListObject.getObjid();
							JSONObject jUserIdCard = getUserIdCardInfoField(userId);
							if(jUserIdCard!=null){
								// Stays empty when the user has no eWallet account, so it matches
								// only a stored decDeposit that is also empty.
								String remainAmount = "";
								JSONObject jAccount = AccountFunction.getUserAccount(userId, "eWallet");
								if(jAccount != null){
									long amount = AccountFunction.getObjAmount(jAccount.optString("id"));
									if(amount==0){
										remainAmount=amount+"";
									}else{
										remainAmount = PriceUtil.divide100(amount);
									}
								}
								// The check compares the formatted balance strings. When they
								// match, the entry is dropped without a send. For example, a
								// stored "0" against a current zero balance gives "0", so nothing
								// is sent.
								if(remainAmount.equals(jUserIdCard.optString("decDeposit"))){//余额没变化，则不发送ERP
									iSortUserIdCardInfoJieList.delete(sortListObject);
									CreateLog.saveLog("sendUserIdCardToERP", "不发送会员id为" + userId + "原因:余额相同!");
									continue;
								}
								jUserIdCard.put("decDeposit", remainAmount);
								VirtualCardInfo.add(jUserIdCard);
								// sentUserIds and VirtualCardInfo grow together, so index i pairs
								// a user with its record for the baseline update after a
								// successful send.
								sentUserIds.add(userId);
							}else{
								iSortUserIdCardInfoJieList.delete(sortListObject);
								CreateLog.saveLog("sendUserIdCardToERP", "不发送会员id为" + userId + "原因:此会员没有记录最后一次充值的卡信息!");
							}							
						}
					}
					if(VirtualCardInfo.size() > 0){
						JSONObject result = new JSONObject(IsoneModulesEngine.angJieMemberInfoService.sendVirtualCardInfo(VirtualCardInfo.toString()));
						boolean status = result.optBoolean("status");
						if(status){//成功
							for(SortListObject sortListObject : UserIdCardInfoList){
								String userId = sortListObject.getObjid();
								iSortUserIdCardInfoJieList.delete(sortListObject);
								CreateLog.saveLog("sendUserIdCardToERP", "发送会员id为" + userId + "销售信息成功!");
							}
							// The baseline is updated only on success. After a failure the old
							// balance remains the value later entries for this user are compared
							// with.
							for(int i = 0; i < sentUserIds.size(); i++){
								addUserIdCardInfoField(sentUserIds.get(i), VirtualCardInfo.get(i));
							}
						}else{
							for(SortListObject sortListObject : UserIdCardInfoList){
								String userId = sortListObject.getObjid();
								iSortUserIdCardInfoJieList.delete(sortListObject);
								CreateLog.saveLog("sendUserIdCardToERP", "发送会员id为" + userId + "销售信息失败,失败原因:" + result.optString("message"));
							}
						}												
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				log.error(e);
				CreateLog.saveLog("sendUserIdCardToERP", "系统异常，异常信息为："+e.getMessage());
			}
			
				
				
			try{
				ISortList iSortAccountConsumeInfoJieList = IsoneInteractionEngine.dataSendQueueService.getQueueRecordList("cardInfoConsumeToAngJie");
				if(iSortAccountConsumeInfoJieList!=null){
					List<JSONObject> ConsumeCardInfo = new Vector<JSONObject>();//放入集合，集体接口发送
					List<SortListObject> AccountConsumeInfoList = iSortAccountConsumeInfoJieList.getRange(0, (int)iSortAccountConsumeInfoJieList.getSize());
					for(SortListObject sortListObject : AccountConsumeInfoList){
						if(sortListObject!=null){
							JSONObject jAccountLogs = IsoneModulesEngine.accountLogsService.getAccountLog(sortListObject.getObjid());
							if(jAccountLogs!=null){
								JSONObject jsonObject=new JSONObject();
								// The card-number field is filled from the log's loginId.
								jsonObject.put("sCardNo", jAccountLogs.optString("loginId"));
								String transactionAmount=jAccountLogs.optString("transactionAmount");
								String afterAmount=jAccountLogs.optString("afterAmount");
								// Long.parseLong throws on a blank or non-numeric amount. The
								// exception ends this stage before any deletion, leaving the whole
								// queue for the next run.
								transactionAmount=PriceUtil.divide100(Long.parseLong(transactionAmount));
								afterAmount=PriceUtil.divide100(Long.parseLong(afterAmount));
								jsonObject.put("decAmount", transactionAmount);
								String transactionTime=jAccountLogs.optString("transactionTime");
								if(StringUtils.isNotBlank(transactionTime)){
									long ltransactionTime=jAccountLogs.optLong("transactionTime");
									String stransactionTime=DateUtil.getLongDate(new Timestamp(ltransactionTime));
									jsonObject.put("dComsumeDt", stransactionTime);
								}else{
									jsonObject.put("dComsumeDt", "");
								}
								jsonObject.put("decDeposit", afterAmount);
								JSONObject jOtherInfo=jAccountLogs.optJSONObject("otherInfo");
								if(jOtherInfo!=null){
									// Uses the order id from otherInfo when present; otherwise the
									// fixed text below is sent.
									jsonObject.put("sFlowId", jOtherInfo.optString("orderId"));
								}else{
									jsonObject.put("sFlowId", "未知");
								}
								ConsumeCardInfo.add(jsonObject);
							}
						}
					}
					
					if(ConsumeCardInfo.size() > 0){
						JSONObject result = new JSONObject(IsoneModulesEngine.angJieMemberInfoService.sendConsumeCardInfo(ConsumeCardInfo.toString()));
						
						boolean status = result.optBoolean("status");
						if(status){//成功
							for(SortListObject sortListObject : AccountConsumeInfoList){
								String cardId = sortListObject.getObjid();
								iSortAccountConsumeInfoJieList.delete(sortListObject);
								CreateLog.saveLog("sendAccountToERP", "发送卡消费记录id为" + cardId + "信息成功!");
							}
						}else{
							for(SortListObject sortListObject : AccountConsumeInfoList){
								String cardId = sortListObject.getObjid();
								iSortAccountConsumeInfoJieList.delete(sortListObject);
								CreateLog.saveLog("sendAccountToERP", "发送卡消费记录id为" + cardId + "信息失败,失败原因:" + result.optString("message"));
							}
						}												
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				log.error(e);
				CreateLog.saveLog("sendAccountToERP", "系统异常，异常信息为："+e.getMessage());
			}
				

		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}finally{
			try {
				synchronized (LOCK_KEY) {
					isRunning = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	 
	
	
	
	
	/**
	 * Overwrites the stored JSON for this user with jCard and returns the user id unchanged.
	 */
	public static String addUserIdCardInfoField(String fieldValue, JSONObject jCard) throws Exception{
		String key = getuserIdCardInfoKey(fieldValue);
		StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(key, jCard.toString());
		return fieldValue;
	}
	
	public static String getuserIdCardInfoKey(String fieldValue) throws Exception{
		// The id is lower-cased, so "U12" and "u12" share the key "userIdCardInfo_u12". A null id
		// throws NullPointerException.
		fieldValue = fieldValue.toLowerCase();
		return "userIdCardInfo_" + fieldValue;
	}
	
	public static JSONObject getUserIdCardInfoField(String fieldValue) throws Exception {
		String key = getuserIdCardInfoKey(fieldValue);
		String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(key);
		// Missing or blank content gives null. The balance stage treats that as no stored card and
		// drops the queue entry.
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}
}
