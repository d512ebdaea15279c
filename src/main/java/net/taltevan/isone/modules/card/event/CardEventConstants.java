/*
 * String constants for card lifecycle event names, such as after binding, use, cancellation or
 * freezing, together with the parameter keys that go with those events. These include card number,
 * card id, card object, user id, reason and operation time.
 */
package net.taltevan.isone.modules.card.event;

public class CardEventConstants {

	// 领取成功后
	public static final String CARD_BIND_AFTER = "cardBindAfter";
	
	// 使用成功后
	public static final String CARD_USE_AFTER = "cardUseAfter";
		
	// 该卡注销后
	public static final String CARD_CANCEL_AFTER = "cardCancelAfter";
		
	// 该卡冻结后
	public static final String CARD_FROZEN_AFTER = "cardFrozenAfter";
	
	// 注销/冻结后传入的参数：卡号
	public static final String CARD_NO = "card_no";
	
	// 使用成功/取消使用后传入的参数：卡ID
	public static final String CARD_ID = "card_id";
	
	// 使用成功后传入的参数：卡对象
	public static final String CARD_OBJECT = "card_object";

	// 使用/冻结等成功后传入的参数：订单用户ID
	public static final String USER_ID = "user_id";
	
	// 注销/冻结成功后传入的参数：作废原因
	public static final String CARD_OPERATE_REASON = "card_operate_reason";
	
	// 注销/冻结后传入的参数：操作时间
	public static final String CARD_OPERATE_TIME = "card_operate_time";
}
