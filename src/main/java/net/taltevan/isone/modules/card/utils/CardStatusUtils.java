/*
 * Records and queries lifecycle flags on a card held as a JSONObject. Each flag is stored as the
 * string "1" or "0", and each change time as a millisecond timestamp string. Setters write the
 * flag and its time when turning it on, and remove the time when turning it off. setUseStatus
 * builds on setCanceledStatus and setSaleStatus, and setOverdueStatus builds on setFrozenStatus.
 * The is-methods read the same keys back, return false for a null card and treat any value other
 * than "1" as off.
 */
package net.taltevan.isone.modules.card.utils;

import java.util.Calendar;

import net.taltevan.isone.functions.card.CardUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CardStatusUtils {

	public static void setCanceledStatus(JSONObject jCard, boolean isCancel)throws Exception{
		if(isCancel){
			jCard.put("canceled", "1");
			jCard.put("canceledTime", String.valueOf(System.currentTimeMillis()));
		}else{
			jCard.put("canceled", "0");
			jCard.remove("canceledTime");
		}
	}
	
	/**
	 * Using a card marks it canceled, sets remainAmount to "0" and links it to billNo; it is also
	 * marked sold only when billNo is not blank. Canceled plus a zero remainAmount is exactly what
	 * isUsed checks.
	 */
	public static void setUseStatus(JSONObject jCard, String billNo, boolean isUse)throws Exception{
		setCanceledStatus(jCard, isUse);
		if(isUse){
			jCard.put("remainAmount", "0");
			CardUtils.setRelationOrderId(jCard, billNo);
			if(StringUtils.isNotBlank(billNo)){
				setSaleStatus(jCard, isUse);
			}
		}else{
			// Undoing restores remainAmount from amount, or "" if amount is absent, and leaves
			// saleStatus as it was.
			jCard.put("remainAmount", jCard.optString("amount"));
			CardUtils.removeRelationOrderId(jCard, billNo);
		}
	}
	
	public static void setSaleStatus(JSONObject jCard, boolean isSale)throws Exception{
		if(isSale){
			jCard.put("saleStatus", "1");
			jCard.put("saleStatusTime", String.valueOf(System.currentTimeMillis()));
		}else{
			jCard.put("saleStatus", "0");
			jCard.remove("saleStatusTime");
		}
	}
	
	public static void setActivatedStatus(JSONObject jCard,String activatedUser, boolean isActivate)throws Exception{
		if(isActivate){
			jCard.put("activated", "1");
			// A blank user is recorded as a fixed default label.
			jCard.put("activatedUser", StringUtils.isBlank(activatedUser)?"系统":activatedUser);
			jCard.put("activatedTime", String.valueOf(System.currentTimeMillis()));
		}else{
			jCard.put("activated", "0");
			jCard.remove("activatedUser");
			jCard.remove("activatedTime");
			
		}
		
	}
	
	public static void setFrozenStatus(JSONObject jCard, boolean isFrozen)throws Exception{
		if(isFrozen){
			jCard.put("frozen", "1");
			jCard.put("frozenTime", String.valueOf(System.currentTimeMillis()));
		}else{
			jCard.put("frozen", "0");
			jCard.remove("frozenTime");
		}
	}
	
	public static void setOverdueStatus(JSONObject jCard)throws Exception{
		long currTime = System.currentTimeMillis();
		// A missing effectedEnd reads as 0, so such a card is left unchanged, as is any card whose
		// period has already ended.
		if(currTime>jCard.optLong("effectedEnd")){//兑换券时间到期后的优惠券不进行过期处理
			return;
		}
		Calendar cal = Calendar.getInstance();		
		cal.setTimeInMillis(currTime);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MINUTE, 59);
		
		// This gives yesterday at 23:59:59, keeping the current milliseconds: at 10:00 on some
		// day, toDate is 23:59:59 on the day before, so isExpire reports true from then on.
		long toDate = cal.getTimeInMillis()-86400L*1000;

		// Pulls effectedBegin back so the period never starts after it ends.
		if(toDate<jCard.optLong("effectedBegin")){
			jCard.put("effectedBegin", String.valueOf(toDate));
		}	
		jCard.put("effectedEnd", String.valueOf(toDate));
		setFrozenStatus(jCard, true);
	}
	
	public static void setBindCard(JSONObject jCard,String userId, boolean isBind)throws Exception{
		if(isBind){
			jCard.put("bound", "1");
			jCard.put("boundUserId", userId);	
			jCard.put("boundTime", String.valueOf(System.currentTimeMillis()));
		}else{
			jCard.put("bound", "0");
			jCard.put("boundUserId", "");
			jCard.remove("boundTime");
		}
	}
	
	public static boolean isActivated(JSONObject jCard)throws Exception{
		if(jCard==null){
			return Boolean.FALSE;
		}
		return StringUtils.equals(jCard.optString("activated"), "1");
	}
	
	public static boolean isUsed(JSONObject jCard)throws Exception{
		if(jCard==null){
			return Boolean.FALSE;
		}
		return StringUtils.equals(jCard.optString("canceled"), "1")&&
				StringUtils.equals(jCard.optString("remainAmount"), "0");
	}
	
	public static boolean isCanceled(JSONObject jCard)throws Exception{
		if(jCard==null){
			return Boolean.FALSE;
		}
		return StringUtils.equals(jCard.optString("canceled"), "1");
	}
	
	public static boolean isFrozen(JSONObject jCard)throws Exception{
		if(jCard==null){
			return Boolean.FALSE;
		}
		return StringUtils.equals(jCard.optString("frozen"), "1");
	}
	
	public static boolean isSaleOut(JSONObject jCard)throws Exception{
		if(jCard==null){
			return Boolean.FALSE;
		}
		return StringUtils.equals(jCard.optString("saleStatus"), "1");
	}
	
	public static boolean isExpire(JSONObject jCard)throws Exception{
		if(jCard==null){
			return Boolean.FALSE;
		}
		// A missing effectedEnd reads as 0 and so counts as expired.
		long effectedEnd = jCard.optLong("effectedEnd");
		long now = System.currentTimeMillis();
		return effectedEnd<now;
	}
}
