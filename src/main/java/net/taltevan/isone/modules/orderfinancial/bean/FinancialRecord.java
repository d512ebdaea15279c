/*
 * Holds one payment record for an order: record, order and payment ids, pay interface, payer,
 * buyer and seller details. The amount is kept both as a long and as a string, and the pay and
 * create times each both as a string and as a long. string() joins thirteen of these fields with
 * ":", and equals(FinancialRecord) compares two records through that string.
 */
package net.taltevan.isone.modules.orderfinancial.bean;

public class FinancialRecord {
	private String id; // ID
	private String orderId; // 订单ID
	private String orderAliasCode; // 订单别名
	private String payRecId; // 支付记录ID isone_payment_rec
	private String paymentId; // 支付校验ID
	private String paymentName; // 支付校验名称
	private String payInterfaceId; // 支付接口(收款账户)ID
	private String payInterfaceName; // 支付接口(收款账户)名称
	private long payMoneyAmount; // 支付金额(原始数据)
	/**
	 * Set independently of payMoneyAmount; nothing here keeps the two values in step.
	 */
	private String fpayMoneyAmount; // 支付金额(字符串形式)
	private String payNo; // 流水号
	private String payTime; // 付款时间
	/**
	 * Set independently of the string payTime; the two are not derived from each other.
	 */
	private long lpayTime; // 付款时间
	private long lcreateTime; // 创建时间
	private String createTime; // 创建时间
	private String buyerId; // 购买人ID
	private String buyerLoginId; // 购买人loginId
	private String buyerName; // 购买人昵称
	private String sellerId; // 卖家ID
	private String sellerName; // 卖家名称
	private String payUserId; // 支付用户ID
	private String payUserName; // 支付用户名称
	private String payState; // 支付状态
	/**
	 * Not part of string(), so it has no effect on equals.
	 */
	private String payUserLoginId;

	public String getPayUserLoginId() {
		return payUserLoginId;
	}

	public void setPayUserLoginId(String payUserLoginId) {
		this.payUserLoginId = payUserLoginId;
	}

	public long getLpayTime() {
		return lpayTime;
	}

	public void setLpayTime(long lpayTime) {
		this.lpayTime = lpayTime;
	}

	public long getLcreateTime() {
		return lcreateTime;
	}

	public void setLcreateTime(long lcreateTime) {
		this.lcreateTime = lcreateTime;
	}

	public String getPayState() {
		return payState;
	}

	public void setPayState(String payState) {
		this.payState = payState;
	}

	public String getBuyerLoginId() {
		return buyerLoginId;
	}

	public void setBuyerLoginId(String buyerLoginId) {
		this.buyerLoginId = buyerLoginId;
	}

	public String getPayRecId() {
		return payRecId;
	}

	public void setPayRecId(String payRecId) {
		this.payRecId = payRecId;
	}

	public String getPayUserId() {
		return payUserId;
	}

	public void setPayUserId(String payUserId) {
		this.payUserId = payUserId;
	}

	public String getPayUserName() {
		return payUserName;
	}

	public void setPayUserName(String payUserName) {
		this.payUserName = payUserName;
	}

	public String getPayNo() {
		return payNo;
	}

	public void setPayNo(String payNo) {
		this.payNo = payNo;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderAliasCode() {
		return orderAliasCode;
	}

	public void setOrderAliasCode(String orderAliasCode) {
		this.orderAliasCode = orderAliasCode;
	}

	public String getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public String getPaymentName() {
		return paymentName;
	}

	public void setPaymentName(String paymentName) {
		this.paymentName = paymentName;
	}

	public String getPayInterfaceId() {
		return payInterfaceId;
	}

	public void setPayInterfaceId(String payInterfaceId) {
		this.payInterfaceId = payInterfaceId;
	}

	public String getPayInterfaceName() {
		return payInterfaceName;
	}

	public void setPayInterfaceName(String payInterfaceName) {
		this.payInterfaceName = payInterfaceName;
	}

	public long getPayMoneyAmount() {
		return payMoneyAmount;
	}

	public void setPayMoneyAmount(long payMoneyAmount) {
		this.payMoneyAmount = payMoneyAmount;
	}

	public String getFpayMoneyAmount() {
		return fpayMoneyAmount;
	}

	public void setFpayMoneyAmount(String fpayMoneyAmount) {
		this.fpayMoneyAmount = fpayMoneyAmount;
	}

	public String getBuyerId() {
		return buyerId;
	}

	public void setBuyerId(String buyerId) {
		this.buyerId = buyerId;
	}

	public String getBuyerName() {
		return buyerName;
	}

	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}

	public String getSellerId() {
		return sellerId;
	}

	public void setSellerId(String sellerId) {
		this.sellerId = sellerId;
	}

	public String getSellerName() {
		return sellerName;
	}

	public void setSellerName(String sellerName) {
		this.sellerName = sellerName;
	}

	public String getPayTime() {
		return payTime;
	}

	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	/**
	 * Left out are the names, login ids, fpayMoneyAmount, payInterfaceName, paymentName,
	 * createTime, lpayTime and lcreateTime, so records differing only in those give the same
	 * string. Null fields print as "null", and the amount prints as a plain long.
	 */
	public String string() {
		StringBuilder stringBuilder = new StringBuilder(128);
		stringBuilder.append(this.id).append(":");
		stringBuilder.append(this.payRecId).append(":");
		stringBuilder.append(this.payState).append(":");
		stringBuilder.append(this.payInterfaceId).append(":");
		stringBuilder.append(this.paymentId).append(":");
		stringBuilder.append(this.payNo).append(":");
		stringBuilder.append(this.payTime).append(":");
		stringBuilder.append(this.payMoneyAmount).append(":");
		stringBuilder.append(this.payUserId).append(":");
		stringBuilder.append(this.buyerId).append(":");
		stringBuilder.append(this.sellerId).append(":");
		stringBuilder.append(this.orderId).append(":");
		stringBuilder.append(this.orderAliasCode);
		return stringBuilder.toString();
	}

	/**
	 * The parameter type is FinancialRecord, so this overloads Object.equals rather than replacing
	 * it; calls made through an Object reference, such as collection lookups, still use reference
	 * identity, and hashCode is not redefined.
	 */
	public boolean equals(FinancialRecord targetRecord) {
		if (null == targetRecord) {
			return false;
		} else if (this == targetRecord) {
			return true;
		} else {
			// Example: two separate objects with the same thirteen listed fields but different
			// buyerName values count as equal.
			if (this.string().equals(targetRecord.string())) {
				return true;
			}
			return false;
		}
	}

}
