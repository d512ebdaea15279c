/*
 * Issues ten-digit bill numbers from a counter kept in the shared pigeon engine, and stores the
 * link from a bill number to an outer id in the engine's content store. getBillNo gets the next
 * counter value from getIdGenerator and pads it. getIdGenerator takes a lock named after the
 * counter, creates the counter at 99 if it does not exist yet, then reads the next value through
 * greaterAndIncReturnLong. saveBillNoRelation and getBillNoRelation write and read that link with
 * the bill number as the key.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.cmbchinapay;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;

public class CmbChinaPayUtil {

	/**
	 * 获取10位订单号
	 * @return
	 * @throws Exception 
	 */
	public static String getBillNo() throws Exception {
		// Pads the counter value with leading zeros to 10 characters, e.g. counter 100 gives
		// "0000000100". A value of 10 or more digits is returned as is.
		long number = getIdGenerator();
		String numberStr = String.valueOf(number);
		int length = 10 - numberStr.length();
		if (length > 0) {
			numberStr = StringUtils.repeat("0", length) + numberStr;
		}
		return numberStr;
	}
	
	private static synchronized long getIdGenerator() throws Exception {

		long atomVal = 0;
		String atomName = "CmbChinaPay_BillNO";

		// The named lock keeps the existence check, the seeding and the increment together.
		// Without it, two callers could both see null and both seed the counter.
		getPigeon().getLock().Lock(atomName);
		try {
			Long atom = getPigeon().getAtom().get(atomName);
			if (atom == null) {
				getPigeon().getAtom().createAndSet(atomName, 99);
			}
			atomVal = getPigeon().getAtom().greaterAndIncReturnLong(atomName, 0, 1);
		} finally {
			// The unlock is in finally so that a failing atom call does not leave the name locked.
			getPigeon().getLock().Unlock(atomName);
		}

		return atomVal;
	}
	
	/**
	 * The outerId is stored under the bill number itself, so getBillNoRelation(billNo) returns it
	 * later.
	 */
	public static void saveBillNoRelation(String billNo, String outerId) throws Exception {
		StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(billNo, outerId);
	}
	
	public static String getBillNoRelation(String billNo) throws Exception {
		return StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(billNo);
	}
	
    private static IPigeonEngine getPigeon() throws Exception {
    	return StaticPigeonEngine.pigeon;
    }
}
