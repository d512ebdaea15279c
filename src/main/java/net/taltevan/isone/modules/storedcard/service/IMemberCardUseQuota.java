/*
 * Declares lookups of a merchant's use-quota id, reading and writing one member card's quota as a
 * double, and a sorted list of quota entries.
 */
package net.taltevan.isone.modules.storedcard.service;

import net.taltevan.pigeon.list.ISortList;

public interface IMemberCardUseQuota {

	String getUseQuotaId(String merchantId);

	/**
	 *
	 * @param memCardId
	 * @param quota
	 * @return
	 */
	String updateMemCardUseQuota(String memCardId, double quota) throws Exception;

	/**
	 *
	 * @param memCardId
	 * @return
	 */
	double getMemCardUseQuota(String memCardId) throws Exception;

	ISortList getMemberCardUseQuotaList() throws Exception;
}
