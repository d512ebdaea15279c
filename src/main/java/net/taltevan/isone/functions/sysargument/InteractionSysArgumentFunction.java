/*
 * Exposes a merchant's ERP-integration switch as a static call, and InteractionSysArgumentUtils
 * does the whole lookup.
 */
package net.taltevan.isone.functions.sysargument;

import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;

public class InteractionSysArgumentFunction {

	/**
	 * 获取是否是开启ERP对接
	 * @param merchantId
	 * @return
	 */
	public static boolean getWorkWithERP(String merchantId){
		return InteractionSysArgumentUtils.getWorkWithERP(merchantId);
	}

}
