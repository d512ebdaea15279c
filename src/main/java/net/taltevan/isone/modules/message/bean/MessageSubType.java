/*
 * Enumerates product enquiry subtypes, each bound to a fixed description returned by getDesc.
 */
package net.taltevan.isone.modules.message.bean;

public enum MessageSubType {
	productNormal("商品咨询") , productDelivery("商品配送咨询") , productPayment("商品支付咨询") , productAfterService("商品售后咨询");

	private final String desc;

	private MessageSubType(String desc){
		this.desc = desc;
	}
	
	
	public String getDesc() {
		return desc;
	}
}
