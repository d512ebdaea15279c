/*
 * Identifies one cache entry by merchant id, pay interface id and a time string whose length of 4,
 * 6, 8 or 10 digits sets its granularity. getStrCondition joins the three with ":" into a key. The
 * date-part getters cut fixed digit positions out of time and return -1 where the string is too
 * short.
 */
package net.taltevan.isone.modules.orderfinancial.bean;

/**
 * 这个类定义了缓存数据的语义，可以通过merId,pay_interface_id, time这几个元素唯一确定缓存
 *
 */
public class FinancialCacheCondition {

	private String payInterfaceId;
	private String merId;
	private String time;
	public static final String DELIMITER = ":";
	
	private FinancialCacheCondition() {
		
	}
	
	
	/**
	 * time形如yyyy、yyyyMM、yyyyMMdd或yyyyMMddHH
	 * @param merId
	 * @param payInterfaceId
	 * @param timeFormatStr
	 */
	public FinancialCacheCondition(String merId, String payInterfaceId, String timeFormatStr) {
		this.payInterfaceId = payInterfaceId;
		this.time = timeFormatStr;
		this.merId = merId;
	}
	
	public String getPayInterfaceId() {
		return payInterfaceId;
	}
	public void setPayInterfaceId(String payInterfaceId) {
		this.payInterfaceId = payInterfaceId;
	}

	public void setTime(String time) {
		this.time = time;
	}


	public String getTime() {
		return time;
	}


	public String getMerId() {
		return merId;
	}


	public void setMerId(String merId) {
		this.merId = merId;
	}
	
	/**
	 * Example: merId "m1", payInterfaceId "p2", time "201208" gives "m1:p2:201208"; a null field
	 * is written as "null".
	 */
	public String getStrCondition() {
		return this.merId + DELIMITER + payInterfaceId + DELIMITER + time;
	}
	
	/**
	 * Needs at least four leading digits in time; a shorter or non-numeric value throws.
	 */
	public int getYear() {
		return Integer.valueOf(time.substring(0,4));
	}
	
	public int getMonth() {
		if (time.length() >= 6)
			return Integer.valueOf(time.substring(4,6));
		else
			return -1;
	}
	
	/**
	 * Requires a length of exactly 8, so a 10-digit hour string yields -1 here, while getMonth
	 * accepts any length from 6 upward.
	 */
	public int getDay() {
		if (time.length() == 8)
			return Integer.valueOf(time.substring(6,8));
		else
			return -1;
	}
	
	public int getHour() {
		if (time.length() == 10) {
			return Integer.valueOf(time.substring(8,10));
		} else {
			return -1;
		}
	}
}
