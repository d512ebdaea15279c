/*
 * Holds six order event buses as public static fields: for each of two order sources named in the
 * fields there is one bus for adding an order, one for after the add and one for a failed add.
 * Each instance setter copies its argument into the matching static field, so whichever instance
 * is configured last decides the buses every caller sees. The fields are null until set, and there
 * are no getters.
 */
package net.taltevan.isone.modules;

import net.taltevan.isone.modules.order.ordereventbus.EventBus;

public class IsoneOpenPlatformEngine {

	/**
	 * All six fields share the EventBus type, so only the field name tells the add, after and
	 * failure stages apart.
	 */
	public static EventBus taobaoCommonAddOrderEventBus;
	
	public static EventBus taobaoCommonAddOrderAfterEventBus;
	
	public static EventBus taobaoCommonAddOrderFailureEventBus;
	
	public static EventBus jingdongCommonAddOrderEventBus;

	public static EventBus jingdongCommonAddOrderAfterEventBus;
	
	public static EventBus jingdongCommonAddOrderFailureEventBus;

	
	/**
	 * Instance setter writing a static field; calling it on any instance replaces the bus for all
	 * callers.
	 */
	public void setTaobaoCommonAddOrderEventBus(EventBus taobaoCommonAddOrderEventBus) {
		IsoneOpenPlatformEngine.taobaoCommonAddOrderEventBus = taobaoCommonAddOrderEventBus;
	}

	public void setTaobaoCommonAddOrderAfterEventBus(EventBus taobaoCommonAddOrderAfterEventBus) {
		IsoneOpenPlatformEngine.taobaoCommonAddOrderAfterEventBus = taobaoCommonAddOrderAfterEventBus;
	}

	public void setTaobaoCommonAddOrderFailureEventBus(EventBus taobaoCommonAddOrderFailureEventBus) {
		IsoneOpenPlatformEngine.taobaoCommonAddOrderFailureEventBus = taobaoCommonAddOrderFailureEventBus;
	}
	
	/**
	 * Sets the second source's add-order bus, independent of the first source's buses.
	 */
	public void setJingdongCommonAddOrderEventBus(EventBus jingdongCommonAddOrderEventBus) {
		IsoneOpenPlatformEngine.jingdongCommonAddOrderEventBus = jingdongCommonAddOrderEventBus;
	}

	public void setJingdongCommonAddOrderAfterEventBus(EventBus jingdongCommonAddOrderAfterEventBus) {
		IsoneOpenPlatformEngine.jingdongCommonAddOrderAfterEventBus = jingdongCommonAddOrderAfterEventBus;
	}

	public void setJingdongCommonAddOrderFailureEventBus(EventBus jingdongCommonAddOrderFailureEventBus) {
		IsoneOpenPlatformEngine.jingdongCommonAddOrderFailureEventBus = jingdongCommonAddOrderFailureEventBus;
	}
}
