/*
 * Takes an amount to redistribute together with its items and returns a PriceRepartition result.
 */
package net.taltevan.isone.modules.order.pricerepartitionpolicy;

import net.taltevan.isone.modules.order.pricerepartitionpolicy.bean.PriceRepartition;

public interface IPriceRepartitionService {

	/**
	 * repartitionPrice: 需要重新结算的金额
	 * itemList: 需要重新结算的货品信息
	 */
	PriceRepartition calculatePriceShare(PriceRepartition pr) throws Exception;


}
