/*
 * Kinds of export; the name prefixes export IDs and every index list name.
 */
package net.taltevan.isone.modules.order.export.bean;

public enum ExportType
{
	/**
	 * 订单
	 */
	order,
	/** 订单商品
	 */
	orderItem, orderAll;
}
