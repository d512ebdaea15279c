package net.taltevan.isone.modules.interaction.base.processevent;

import java.util.Map;

public interface EventHandler {

	/**
	 * 继续处理后继事件
	 */
	public static final int EVENT_RETURN_CONTINUE = 1;
	
	/**
	 * 取消后继事件
	 */
	public static final int EVENT_RETURN_CANCEL_OTHERS = 2;
	
	/**
	 * 事件处理回调函数
	 * @param eventName
	 * @param ctx
	 * @return
	 * @throws Exception
	 */
	public int onEvent(String eventName, Map ctx) throws Exception;
	
	/**
	 * 返回所处理的事件名称
	 * @return
	 */
	public String getEventName();
}
