/*
 * Enumerates the kinds of message, each carrying a fixed description string that getDesc returns.
 */
package net.taltevan.isone.modules.message.bean;

/**
 * 信息的类型
 * @remark key值尽量不要填数字
 *
 */
public enum MessageType {
	complain("投诉") , suggestion("建议") , letter("站内信") , productEnquiry("商品咨询") , productBooking("商品预定");

	private final String desc;

	private MessageType(String desc){
		this.desc = desc;
	}
	

	public String getDesc() {
		return desc;
	}
}
