/*
 * Turns account-log entries, looked up by the ids in a sorted list, into a JSON array of points
 * records for display. getIntegralRecords gathers the ids, fetches the log entries and passes each
 * through buildIntegralRecordField. That method builds a new object holding the account type,
 * direction, a rewritten transaction type, an RMB value and an order code. The order code comes
 * from the linked order when otherInfo names one that exists, else from the start of
 * transactionReason. A record that throws while being built is printed and left out of the array.
 */
package net.taltevan.isone.modules.interaction.service;

import java.math.BigDecimal;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.Utils.UserCardBindUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExtIntegralRecordService {

	IPigeonEngine pigeon;
	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
	
    /**
     * 根据列表中的id得到积分记录
     * @throws Exception
     */
	public JSONArray getIntegralRecords(List<SortListObject> lists, String merchantId) throws Exception {
		JSONArray jIntegralRecords = null;
		// A null list, a blank merchantId, or a list yielding no ids returns null rather than an
		// empty array; merchantId is checked here but not used further.
		if(lists == null) return jIntegralRecords;
		if(StringUtils.isBlank(merchantId)) return jIntegralRecords;
		
		List<String> ids = Util.getIds(lists);
		if(ids == null) return jIntegralRecords;
		if(ids.size() == 0) return jIntegralRecords;
		// From here on the result is non-null, so finding no log entries gives an empty array.
		jIntegralRecords = new JSONArray();
		
		List<JSONObject> integralRecordList = IsoneModulesEngine.accountLogsService.getListDataByIds(ids, Boolean.FALSE);
		if(integralRecordList == null) return jIntegralRecords;
		if(integralRecordList.size() == 0) return jIntegralRecords;
		
		for (int i = 0; i < integralRecordList.size(); i++) {
			try {
				JSONObject jIntegralRecord = integralRecordList.get(i);
				if(jIntegralRecord == null) continue;

				// 跳过下单失败回退积分的记录
				if(jIntegralRecord.optString("transactionReason").startsWith("下单失败回退用户已使用的积分")) {
					continue;
				}
				
				jIntegralRecord = buildIntegralRecordField(jIntegralRecord);
				
				jIntegralRecords.put(jIntegralRecord);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return jIntegralRecords;
	}
	
	/*
     * remove some and change some fields
     */
    public JSONObject buildIntegralRecordField(JSONObject jIntegralRecord) throws Exception {
    	
    	// Every step fills this fresh object. An exception is printed and then thrown, so the
    	// caller never receives a partly filled record.
    	JSONObject newIntegralRecord = new JSONObject();
    	
    	try {
			JSONObject jUser = IsoneModulesEngine.memberService.getUser(jIntegralRecord.optString("objId"), false );
			
			newIntegralRecord.put("id", jIntegralRecord.optString("id"));
			newIntegralRecord.put("transactionTime", jIntegralRecord.optString("transactionTime"));



            // 0表示会员卡积分，1表示商城积分
			String accountType = "0";
			// Card points are the default; a user with no bound card is switched to mall points,
			// and a cardNo is still added when card info is found for that user id.
			if(!UserCardBindUtils.getUserCardBindStatus(jUser)) { 
				accountType = "1"; //没绑定卡,商城积分
				
				// 处理一下卡号
				JSONObject jCardInfo = UserCardBindUtils.getCardInfoByUserId(jUser.optString("id"));
				if(jCardInfo != null) {
					newIntegralRecord.put("cardNo", jCardInfo.optString("cardNo"));
				}
			}
			
			
			// 0表示卡减，1表示卡加
			String direction = "0";
			// Any direction other than reduce or increase stays 0.
			if(jIntegralRecord.optString("direction").equals("reduce")) {
				direction = "0";
			}else if(jIntegralRecord.optString("direction").equals("increase")) {
				direction = "1";
			}
			newIntegralRecord.put("direction", direction);
			
            String transactionType = jIntegralRecord.optString("transactionType");
            // Long.valueOf needs an integer string, so an empty or decimal amount throws and the
            // caller drops the record. An amount of 0, or any other type, leaves transactionType
            // unchanged; for example transationType_order with amount 50 becomes
            // transationType_order_in.
            if(transactionType.equals("transationType_order") && Long.valueOf(jIntegralRecord.optString("transactionAmount")) > 0) {
                transactionType = "transationType_order_in";
            } else if (transactionType.equals("transationType_order") && Long.valueOf(jIntegralRecord.optString("transactionAmount")) < 0) {
                transactionType = "transationType_order_out";
            } else if(transactionType.equals("transationType_import") && Long.valueOf(jIntegralRecord.optString("transactionAmount")) > 0) {
                transactionType = "transationType_import_in";
                // Import records set the account type from the sign alone, overriding the
                // card-binding result: positive means mall points, negative means card points.
                accountType = "1";
            } else if(transactionType.equals("transationType_import") &&  Long.valueOf(jIntegralRecord.optString("transactionAmount")) < 0) {
                transactionType = "transationType_import_out";
                accountType = "0";
            } else if(transactionType.equals("transationType_recharge") &&  Long.valueOf(jIntegralRecord.optString("transactionAmount")) > 0){
                transactionType = "transationType_recharge_in";
            } else if(transactionType.equals("transationType_recharge") &&  Long.valueOf(jIntegralRecord.optString("transactionAmount")) < 0){
                transactionType = "transationType_recharge_out";
            }

			String mallAccountType = jIntegralRecord.optString("accountTypeId");//商城积分需要的字段
			newIntegralRecord.put("accountType", accountType);
			newIntegralRecord.put("mallAccountType", mallAccountType);//商城积分需要的字段
			newIntegralRecord.put("transactionType", transactionType);

            // 积分的转换比例从配置获得，e币使用记录中的折扣
            double integrationRate = InteractionUtils.getRateOfRmb2IntegralExchange();
            if(mallAccountType.equals("eWallet")){
                integrationRate = jIntegralRecord.optDouble("discountRate");
            }
			newIntegralRecord.put("userId", jIntegralRecord.optString("objId"));
			newIntegralRecord.put("userName", jIntegralRecord.optString("loginId"));
			newIntegralRecord.put("integrationAmount", jIntegralRecord.optString("transactionAmount"));
			newIntegralRecord.put("integrationRate", String.valueOf(integrationRate));  //积分和人民币的转换比例
            //人民币的值
            if(mallAccountType.equals("eWallet")){
                // eWallet entries store realTransactionAmt as a long, 0 when absent, rather than
                // as a string.
                newIntegralRecord.put("integralRMBPrice", jIntegralRecord.optLong("realTransactionAmt"));
            }else{
                // Other accounts get amount times rate as a string, e.g. 200 at rate 0.01 gives
                // 2.0; new BigDecimal(double) keeps the binary value of the rate, so the result
                // can carry a tiny rounding error.
                newIntegralRecord.put("integralRMBPrice", String.valueOf(
                        new BigDecimal(jIntegralRecord.optString("transactionAmount")).multiply(new BigDecimal(integrationRate)).doubleValue()));
            }

			// 查询订单信息
			JSONObject jOtherInfo = jIntegralRecord.optJSONObject("otherInfo");
			String orderCode = "";
			String orderId = "";
			JSONObject jOrder = null;
			if(jOtherInfo != null) {
				if(StringUtils.isNotBlank(jOtherInfo.optString("orderId"))) {
					orderId = jOtherInfo.optString("orderId");
				}
			}
			// Only a non-blank orderId triggers a lookup; an id whose order is not found falls to
			// the reason-parsing branch, the same as a record with no order.
			if(StringUtils.isNotBlank(orderId)) {
				jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
			}
			if(jOrder != null) {
				orderCode = jOrder.optString("aliasCode");
				JSONObject priceInfo = jOrder.optJSONObject("priceInfo");
				// With an order, transactionAmount is its totalOrderRealPrice, or 0 without price
				// info; records without an order carry no transactionAmount key at all.
				if(priceInfo == null) {
					newIntegralRecord.put("transactionAmount", "0");
				}else {
					newIntegralRecord.put("transactionAmount", priceInfo.optString("totalOrderRealPrice"));
				}
					
				// 订单处理状态不是p112时，交易类型改为transactionType_10005
				JSONObject states = OrderUtil.getStates(jOrder);
				OrderState processState = OrderUtil.getProcessStateValue(states);
				// This compares the already mapped type, so only a record whose raw type was
				// exactly transactionType_10000 can be switched here.
				if(transactionType.equals("transactionType_10000")) {
					if(processState != OrderState.p112) {
						newIntegralRecord.put("transactionType", "transactionType_10005");
					}
				}
				
				newIntegralRecord.put("orderCode", orderCode);
			} else {
                String reason = jIntegralRecord.optString("transactionReason");
                // Splits on the full-width comma: a reason of "A100，paid" gives orderCode A100,
                // while a reason with no such comma gives an empty code.
                String[] reasonParts = reason.split("，");
                if(reasonParts.length > 1)  {
                    newIntegralRecord.put("orderCode", reasonParts[0]);
                } else {
                    newIntegralRecord.put("orderCode","");
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
    	return newIntegralRecord;
    }
}
