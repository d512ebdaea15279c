/*
 * Contract for query conditions with a begin and end time as longs and filters by pay interface,
 * buyer, seller and order alias code. Each is exposed as a getter and setter pair.
 */
package net.taltevan.isone.modules.orderfinancial.bean;

public interface IFinancialCondition {

	long getBeginTime();

	void setBeginTime(long beginTime);

	long getEndTime();

	void setEndTime(long endTime);

	String getPayInterfaceId();

	void setPayInterfaceId(String payInterfaceId);

	String getBuyerId();

	void setBuyerId(String buyerId);

	String getSellerId();

	void setSellerId(String sellerId);

	String getOrderAliasCode();

	void setOrderAliasCode(String orderAliasCode);

}
