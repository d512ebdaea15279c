/*
 * Stores and reads the link between a refund batch number and a refund record id as a flex-object
 * content entry keyed by "alipayRef_" plus the batch number. A blank batch number makes the save
 * do nothing and makes the lookup return "".
 */
package net.taltevan.isone.modules.payment.tradequerytask.utils;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;

/**
 * 支付宝退款关系类
 */
public class AlipayRefundUtil {
	private static String getId(String batchNo) throws Exception{
		return "alipayRef_"+batchNo;
	}
	/**
	 * 保存退款批次号跟支付宝退款记录id的关系
	 * @param batchNo
	 * @param refundRecId
	 */
	public static void saveRefundRecIdRelation(String batchNo,String refundRecId) throws Exception{
		if(StringUtils.isBlank(batchNo)){
			return;
		}
		String id = getId(batchNo);
		// A blank record id is stored as "", which getRefundRecId then reports the same way as a
		// missing entry.
		refundRecId = StringUtils.isBlank(refundRecId)?"":refundRecId;
		StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, refundRecId);
	}
	
	/**
	 * 查找支付宝退款记录ID
	 * @param batchNo
	 * @return
	 * 如果找不到就返回空字符串
	 */
	public static String getRefundRecId(String batchNo) throws Exception{
		if(StringUtils.isBlank(batchNo)){
			return "";
		}
		String id = getId(batchNo);
		String value = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
		if(StringUtils.isBlank(value)){
			return "";
		}
		return value;
	}
}
