/*
 * Produces cash card bill ids from a counter held in the shared pigeon engine, and records the
 * order aliases belonging to each bill id. The counter is read and advanced under a lock keyed by
 * its atom id, then shaped into a ten-digit int. The alias mapping is stored and read under a key
 * built from the bill id.
 */
package net.taltevan.isone.openwebservice.bdemall.util;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.math.RandomUtils;

/**
 * 储值卡billId生成及与订单的对应关系保存
 */
public class CashCardHelper {
	public static IPigeonEngine getPigeon() {
		return StaticPigeonEngine.pigeon;
	}
	
	private static String getAtomId(){
		return "bd_cashCard_";
	}

	/**
	 * The counter starts at 10000000, eight digits, so random digits pad it to ten: e.g. 10000005
	 * plus two random digits gives 1000000537. Ten digits pass unchanged and longer values become
	 * ten random digits. Anything above Integer.MAX_VALUE is redrawn between 1000000000 and
	 * 2147483647 so the int cast keeps the value.
	 */
	public static int getCashCardBillId() throws Exception {
		long lBillId = getBillIdAtom();// 加锁递增的计数器值
		String sBillId = String.valueOf(lBillId);
		// 补足到10位
		if (sBillId.length() == 8) {
			String ranVal = RandomStringUtils.randomNumeric(2);
			sBillId += ranVal;
		} else if (sBillId.length() == 9) {
			String ranVal = RandomStringUtils.randomNumeric(1);
			sBillId += ranVal;
		} else if (sBillId.length() > 10) {
			sBillId = RandomStringUtils.randomNumeric(10);
		}
		lBillId = Long.parseLong(sBillId);
		if (lBillId > Integer.MAX_VALUE) {
			lBillId = 1000000000 + RandomUtils.nextInt(Integer.MAX_VALUE - 999999999);
		}

		return (int) lBillId;
	}

	private static long getBillIdAtom() throws Exception {
		String atomId = getAtomId();
		// The lock makes the read, create-or-increment and final read one step, so two callers
		// cannot both see null and create the atom.
		getPigeon().getLock().Lock(atomId);
		try {
			Long value = getPigeon().getAtom().get(atomId);
			if (value == null) {
				getPigeon().getAtom().createAndSet(atomId, 10000000);
			} else {
				getPigeon().getAtom().greaterAndInc(atomId, 0, 1);
			}
			return getPigeon().getAtom().get(atomId);
		} finally {
			getPigeon().getLock().Unlock(atomId);
		}
	}

	// 用billId拼接pigeon中的存储id
	private static String getOrder2BillId(String billId) {
		return "bd_StoredCard_billId_" + billId;
	}

	// 在pigeon中保存billId对应的订单别名
	public static void saveOrderAliases2billId(String billId,String orderAliases) throws Exception{
		String id = getOrder2BillId(billId);
		getPigeon().getFlexObjectFactory().saveContent(id, orderAliases);
	}

	// 通过billId从pigeon中取出订单别名
	public static String getOrderAliasesByBillId(String billId) throws Exception{
		String id = getOrder2BillId(billId);
		return getPigeon().getFlexObjectFactory().getContent(id);
	}
}
