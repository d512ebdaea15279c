/*
 * Holds one payment attempt for one or more merchant orders as a mutable bean: the amount due and
 * the amount paid, the payment method and pay interface used, bank and third-party references,
 * times, state, refund amount, and the payer's IP and request parameters. Every accessor reads or
 * writes its field directly, with no validation, conversion or derived value, so callers must keep
 * amounts, states and times consistent themselves. It extends AbstractJSONBean.
 */
package net.taltevan.isone.modules.payment.bean;

import java.math.BigDecimal;

import net.taltevan.isone.commons.AbstractJSONBean;

/**
 * The fields are package-private, so other classes in this package can read and write them without
 * going through the accessors.
 */
public class RealPayRecord  extends AbstractJSONBean {

	//商户订单号,可以多笔
	String orderIds;
	
	//订单的简代号
	String orderAliasCodes;
	
	//支付方式id
	String paymentId;
	String merchantId;
	String paymentName;
	
	//需要支付的金额
	BigDecimal needPayMoneyAmount;
	

	//已经支付的金额
	BigDecimal paidMoneyAmount=BigDecimal.ZERO;
	
	
	//：payRecordId,可以多笔
	String payRecordIds;
	
	//创建时间
	long createTime;
	
	//银行交易流水号
	String bankSN;
	
	//最后修改时间
	long lastModifyTime;
	
	//支付时间
	long paidTime;
	
	//状态
	String payState;
	
	//支付接口ID
	String payInterfaceId;
	
	//可使用积分
	BigDecimal integralPoints;
	
	//积分与钱的比率
	BigDecimal integralMoneyRatio;
	
	String memo;
	
	
	String outMemo;
	
	String id;
	
	//第三方支付接口返回的pay记录外部支付id
	String outerId;
	
	//标记选择银行信息
	String bankCode;
	
	
	String icon;
	
	
	/**
	 * Under JavaBeans naming, the accessor pair isUrl() and setUrl(...) exposes this flag as a
	 * property called url, not isUrl; renaming either accessor changes that property name.
	 */
	boolean isUrl;

	//支付ip 
	String ip;
	
	String userId;
	
	//入参
	String params;
	
	/**
	 * Starts at BigDecimal.ZERO, as paidMoneyAmount does, so a new record reads as nothing
	 * refunded; needPayMoneyAmount, integralPoints and integralMoneyRatio have no default and stay
	 * null until set.
	 */
	BigDecimal refundMoneyAmount=BigDecimal.ZERO;
	
	String refundState;
	

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	/**
	 * paidTime, createTime and lastModifyTime are primitive longs, so a time that was never set
	 * reads as 0 rather than null.
	 */
	public long getPaidTime() {
		return paidTime;
	}

	public void setPaidTime(long paidTime) {
		this.paidTime = paidTime;
	}

	public String getOrderAliasCodes() {
		return orderAliasCodes;
	}

	public void setOrderAliasCodes(String orderAliasCodes) {
		this.orderAliasCodes = orderAliasCodes;
	}

	public boolean isUrl() {
		return isUrl;
	}

	public void setUrl(boolean isUrl) {
		this.isUrl = isUrl;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public String getOuterId() {
		return outerId;
	}

	public void setOuterId(String outerId) {
		this.outerId = outerId;
	}

	public BigDecimal getPaidMoneyAmount() {
		return paidMoneyAmount;
	}

	/**
	 * Accepts null, which replaces the ZERO default; any caller doing BigDecimal arithmetic on the
	 * getter's result must then handle null.
	 */
	public void setPaidMoneyAmount(BigDecimal paidMoneyAmount) {
		this.paidMoneyAmount = paidMoneyAmount;
	}

	public String getMemo() {
		return memo;
	}

	public String getOutMemo() {
		return outMemo;
	}

	public void setOutMemo(String outMemo) {
		this.outMemo = outMemo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getPaymentName() {
		return paymentName;
	}

	public void setPaymentName(String paymentName) {
		this.paymentName = paymentName;
	}

	public String getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getOrderIds() {
		return orderIds;
	}

	public void setOrderIds(String orderIds) {
		this.orderIds = orderIds;
	}

	public BigDecimal getNeedPayMoneyAmount() {
		return needPayMoneyAmount;
	}

	public void setNeedPayMoneyAmount(BigDecimal needPayMoneyAmount) {
		this.needPayMoneyAmount = needPayMoneyAmount;
	}

	public String getPayRecordIds() {
		return payRecordIds;
	}

	/**
	 * Stores the string as given; several pay record ids can share this one field, and no
	 * splitting or joining happens here.
	 */
	public void setPayRecordIds(String payRecordId) {
		this.payRecordIds = payRecordId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getBankSN() {
		return bankSN;
	}

	public void setBankSN(String bankSN) {
		this.bankSN = bankSN;
	}

	public long getLastModifyTime() {
		return lastModifyTime;
	}

	public void setLastModifyTime(long lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}

	public String getPayState() {
		return payState;
	}

	/**
	 * The state is free text; no set of allowed values is checked here.
	 */
	public void setPayState(String paystate) {
		this.payState = paystate;
	}

	public String getPayInterfaceId() {
		return payInterfaceId;
	}

	public void setPayInterfaceId(String payInterfaceId) {
		this.payInterfaceId = payInterfaceId;
	}

	

	public BigDecimal getIntegralPoints() {
		return integralPoints;
	}

	public void setIntegralPoints(BigDecimal usedPoints) {
		this.integralPoints = usedPoints;
	}

	public BigDecimal getIntegralMoneyRatio() {
		return integralMoneyRatio;
	}

	public void setIntegralMoneyRatio(BigDecimal integralMoneyRatio) {
		this.integralMoneyRatio = integralMoneyRatio;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public BigDecimal getRefundMoneyAmount() {
		return refundMoneyAmount;
	}

	public void setRefundMoneyAmount(BigDecimal refundMoneyAmount) {
		this.refundMoneyAmount = refundMoneyAmount;
	}
	

		

}
