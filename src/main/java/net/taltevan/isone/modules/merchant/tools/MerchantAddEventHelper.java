/*
 * Runs the follow-up steps after a merchant is saved. The simple variant only recalculates the
 * merchant grade, while the full variant also queues the merchant for general system argument sync
 * and sets three default order print templates.
 */
package net.taltevan.isone.modules.merchant.tools;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantGradeRoleUtil;
import net.taltevan.isone.modules.sysargument.MerGeneralSysArgumentUtil;

/**
 * 类描述：商家新增保存成功后的事件处理
 */
public class MerchantAddEventHelper {

	/**
	 * 商家一些简单的操作
	 *
	 * @param merchantId
	 */
	public static void addSimpleMerchantAfterEvent(String merchantId) throws Exception {
		MerchantGradeRoleUtil.doMerchantGradeChange(merchantId);
	}

	/**
	 * 商家新增后续操作
	 *
	 * @param merchantId
	 */
	public static void addMerchantAfterEvent(String merchantId) throws Exception {
		//商家增加或者审核通过时，将商家添加到同步队列里。
		MerGeneralSysArgumentUtil.add2SynMerGeneralSysArgumentQue(merchantId);
		// Exceptions from the sync queue or the grade change reach the caller and skip the later
		// steps, whereas template setup failures are only printed and never stop the method.
		MerchantGradeRoleUtil.doMerchantGradeChange(merchantId);
		//初始化商家模板
		doInitOrderPrintTemplate(merchantId);
	}

	/**
	 * 初始化商家模板
	 *
	 * @param merchantId
	 */
	private static void doInitOrderPrintTemplate(String merchantId) {
		try {
			IsoneModulesEngine.printTemplateService.setCurrentPrintTemplate(merchantId, "OrderDeliveryBill", "odb_tmpl_100");
			IsoneModulesEngine.printTemplateService.setCurrentPrintTemplate(merchantId, "OrderLogisticTagBill", "olb_tmpl_100");
			IsoneModulesEngine.printTemplateService.setCurrentPrintTemplate(merchantId, "OrderReimburseBill", "orb_tmpl_100");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
