/*
 * Supports scheduled refund-status queries. It spaces out retries, counts queries per refund per
 * calendar day and writes a confirmed refund into its refund document. Counters are JSON entries
 * in the flex-object store under "refundQueryId_<interface>_<payRecId>_<refundRecId>".
 * getQueryTimes reads them, and updateQueryTimes adds to them under a lock on that key, with a
 * daily reset based on the yyyyMMdd dateTime field. updateRefundState loads the refund document
 * for a refund record, sets or adds that record with state "1", recalculates the document state
 * and saves the document as "u_sys", answering with a status/msg object from getResultInfo.
 */
package net.taltevan.isone.modules.payment.tradequerytask.utils;

import java.text.SimpleDateFormat;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RefundQueryHelper {
	
	/**
	 * 查询下次任务执行时间
	 * times=0 查询时间是1小时后
	 * times=1 查询时间是12小时后
	 * times=2 查询时间是12小时后
	 * times=3 查询时间是1天后
	 * times=4 查询时间是1天后
	 * times=5 查询时间是2天后
	 * 参数：times   查询的次数，
	 * 返回:时间毫秒值
	 */
	public static long getExecTime(int times) throws Exception{
		// Any times outside 0–5 leaves -1. Steps 1 and 2, and steps 3 and 4, share the same delay.
		// The largest delay, 172,800,000 ms for two days, still fits in int before widening.
		long when=-1;
		long now = System.currentTimeMillis();
		if(times==0){    //1小时
			when = now+1000*60*60;
		}else if(times==1){   //12小时
			when = now+1000*60*60*12;
		}else if(times==2){   //12小时
			when = now+1000*60*60*12;
		}else if(times==3){   //1天
			when = now+1000*60*60*24;
		}else if(times==4){   //1天
			when = now+1000*60*60*24;
		}else if(times==5){   //2天
			when = now+1000*60*60*24*2;
		}
		return when;
	}
	
	/**
	 * 查询某支付接口的某笔订单在某次退款下的交易查询次数
	 * 参数：payInterfaceId   退款接口ID
	 *      payRecId         支付记录id
	 *      refundRecId      退款记录id
	 * 返回:交易查询次数，如果之前没有查询过就返回0，如果有查询过则返回查询多少次
	 * 注意：次数会每天重新计算
	 */
	public static int getQueryTimes(String payInterfaceId,String payRecId, String refundRecId) throws Exception{
		String id = getTimesObjId(payInterfaceId, payRecId, refundRecId);
		// A missing or blank entry gives 0. An entry stamped on an earlier day also gives 0,
		// because only a dateTime equal to today's number returns the stored count.
		String json = getPigeon().getFlexObjectFactory().getContent(id);
		if(StringUtils.isBlank(json)){
			return 0;
		}
		long formatTime = getFormatTime();
		JSONObject jsonObject = new JSONObject(json);
		long dateTime = jsonObject.optLong("dateTime");
		if(formatTime==dateTime){
			return jsonObject.optInt("queryTime",0);
		}else{
			return 0;
		}
	}
	
	/**
	 * 更新查询次数
	 * 参数：payInterfaceId   退款接口ID
	 *      payRecId         支付记录id
	 *      refundRecId      退款记录id
	 *      queryTime        本次查询次数
	 * 返回:次数id
	 * 注意：次数会每天重新计算
	 */
	public static String updateQueryTimes(String payInterfaceId,String payRecId,String refundRecId,int queryTime)throws Exception{
		String id = getTimesObjId(payInterfaceId,payRecId,refundRecId);
		// The lock on the counter key makes the read, the add and the save below one step for
		// concurrent callers. It is released in finally even when an error is thrown.
		getPigeon().getLock().Lock(id);
		try{
			long formatTime = getFormatTime();
			String json = getPigeon().getFlexObjectFactory().getContent(id);
			JSONObject jsonObj = null;
			if(StringUtils.isBlank(json)){
				jsonObj = new JSONObject();
				jsonObj.put("objId", id);
				jsonObj.put("queryTime", queryTime);
			}else{
				jsonObj = new JSONObject(json);
				int amount = jsonObj.optInt("queryTime");
				long dateTime = jsonObj.optLong("dateTime");
				// On the same day the new queries are added to the stored count. On a new day the
				// count restarts at queryTime.
				if(formatTime==dateTime){
					jsonObj.put("queryTime", amount+queryTime);
				}else{
					jsonObj.put("queryTime", queryTime);
				}
			}
			if(jsonObj!=null){
				jsonObj.put("dateTime", formatTime);
				jsonObj.put("updateTime", DateUtil.getLongDate(System.currentTimeMillis()));
				getPigeon().getFlexObjectFactory().saveContent(id, jsonObj.toString());
			}
		}finally{
			getPigeon().getLock().Unlock(id);
		}
		return id;
	}
	
	private static IPigeonEngine getPigeon()throws Exception{
		return StaticPigeonEngine.pigeon;
	}
	private static String getTimesObjId(String payInterfaceId,String payRecId, String refundRecId){
		// The refund record id is part of the key, so each refund against the same payment record
		// keeps its own counter.
		return "refundQueryId_" + payInterfaceId + "_" + payRecId + "_" + refundRecId;
	} 
	
	
	
	/**
	 * 格式化时间，例如 20160307    年月日
	 */
	private static long getFormatTime(){
		// Uses the JVM default time zone and returns, for example, 20160307 as a long. A new
		// formatter is made on each call because SimpleDateFormat instances are not thread-safe.
		long currTime = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");		
		String sTime = sdf.format(currTime);
		return Long.parseLong(sTime);
	}
	
	public static JSONObject getResultInfo(String status,String msg)throws Exception{
		JSONObject jResult = new JSONObject();
		jResult.put("status", status);
		jResult.put("msg", msg);
		return jResult;
	}

	
	/**
	 * 退款单状态修改处理
	 * 在修改退款单之前会判断退款记录状态是否已经退款成功，如果退款成功则不进行任何操作
	 * **/
	public static JSONObject updateRefundState(String serialNo,String refundFree, String refundRecId) throws Exception{
		try{
			String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
			JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
			// An unknown refund document returns status "-1" without saving anything.
			if(jRefundDoc==null){
				return getResultInfo("-1", "退款失败,找不到退款单ID是:"+refundDocId+"的退款单");
			}
			JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
			JSONObject jRefundRec =  RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
			if(jRefundRec!=null){
				String state = jRefundRec.optString("state");
				// A record already at state "1" returns status "0" and the document is not saved
				// again.
				if(StringUtils.equals("1", state)){
					return getResultInfo("0", "已退款成功，不需要再次发起退款请求");
				}
			}else{
				// If the record is not in the refund list, it is built from fields of the refund
				// document. Its money field is overwritten below with refundFree.
				jRefundRec = new JSONObject();
				jRefundRec.put("refundInterfaceId", jRefundDoc.optString("refundInterfaceId"));
				jRefundRec.put("refundWayId", jRefundDoc.optString("refundWayId"));
				jRefundRec.put("id", refundRecId);
				jRefundRec.put("refundRecId", refundRecId);
				jRefundRec.put("operatorName", jRefundDoc.optString("operatorName"));
				jRefundRec.put("refundWay", jRefundDoc.optString("refundWay"));
				jRefundRec.put("openBank", jRefundDoc.optString("openBank"));
				jRefundRec.put("operatorId", jRefundDoc.optString("operatorId"));
				jRefundRec.put("paymentId", jRefundDoc.optString("paymentId"));
				jRefundRec.put("remarks", jRefundDoc.optString("remarks"));
				jRefundRec.put("operator", jRefundDoc.optString("operator"));
				jRefundRec.put("accountName", jRefundDoc.optString("accountName"));
				jRefundRec.put("operatorName", jRefundDoc.optString("operatorName"));
				jRefundRec.put("money", jRefundDoc.optString("money"));
			}
			jRefundRec.put("serialNo", serialNo);
			jRefundRec.put("state", "1");
			jRefundRec.put("refundOrderTime", System.currentTimeMillis());
			// refundFree is stored as a string in both money and factRefundPrice. fMoney is only
			// written when refundFree parses as a long. Otherwise the error is printed and the
			// update goes on without that field.
			jRefundRec.put("money", refundFree);
			jRefundRec.put("factRefundPrice", refundFree);
			try {
			    jRefundRec.put("fMoney", PriceUtil.getMoneyValue(Long.parseLong(refundFree)));
			} catch(Exception e){
				e.printStackTrace();
				//ignore
			}
			// A new record is added to the list only when the refund record id was not found in it.
			if(RefundUtil.getRefundRecById(jRefundInfo, refundRecId)==null){
				jRefundInfo.put(jRefundRec);
			}
			// The list is written back under refundInfo before setRefundState and
			// updateRefundOrder receive the document, so both are given the changed records.
			jRefundDoc.put("refundInfo", jRefundInfo);
			RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
			IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
			return getResultInfo("0", "修改退款单状态成功！");
		}catch (Exception e) {
			e.printStackTrace();
			return getResultInfo("-4", "修改退款单状态异常，请与管理员联系！"+e.getMessage());
		}
	}
	
}
