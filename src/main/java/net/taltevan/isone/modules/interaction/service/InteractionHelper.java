/*
 * Static helpers that translate pay-interface IDs between the mall and the ERP for a merchant, and
 * look up offline pay interfaces and delivery merchants. Each translation call builds a fresh map
 * from the merchant's mapping string, or from a built-in default when that string is null. It then
 * looks the ID up and falls back to the input ID when it finds nothing. Pay-interface records come
 * from IsoneModulesEngine.payInterfaceService and count as offline when isPayOnLine is "N".
 */
package net.taltevan.isone.modules.interaction.service;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.delivery.DelMerchantUtil;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class InteractionHelper {

	/**
	 * Returns the mapped mall ID, or the ERP ID itself when the map gives a blank or missing
	 * value, or null if building the map throws. With the default map, payi_2 becomes payi_100 and
	 * an unlisted payi_99 comes back unchanged.
	 */
	public static String changeERP2EMallByPayInterfaceId(String erpPayInterfaceId, String merchantId) {

		String eMallPayInterfaceId = null;
		try {
			eMallPayInterfaceId = getERP2EMallITFMap(merchantId).get(
					erpPayInterfaceId);
			if (StringUtils.isBlank(eMallPayInterfaceId)) {
				eMallPayInterfaceId = erpPayInterfaceId;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eMallPayInterfaceId;
	}

	/**
	 * Reverse of changeERP2EMallByPayInterfaceId, built on getEMall2ERPITFMap; with the default
	 * map, payi_100 becomes payi_2.
	 */
	public static String changeEMall2ERPByPayInterfaceId(String eMallPayInterfaceId, String merchantId) {
		String erpPayInterfaceId = null;
		try {
			erpPayInterfaceId = getEMall2ERPITFMap(merchantId).get(eMallPayInterfaceId);
			if (StringUtils.isBlank(erpPayInterfaceId)) {
				erpPayInterfaceId = eMallPayInterfaceId;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return erpPayInterfaceId;
	}

	public static Map<String, String> getERP2EMallITFMap(String merchantId)
			throws Exception {
		// 电商与erp系统支付方式对应ID的映射
		String mapStr = getERP2EMallITFMapValue(merchantId);
		// Only null selects the default, so a configured empty string is not replaced by it.
		if (mapStr == null) {
			// 默认的映射关系
			mapStr = "货到付款=payi_0:payi_0,在线支付=payi_1:payi_1,支付宝=payi_2:payi_100,"
					+ "建设银行=payi_3:payi_104,移动手机=payi_14:payi_105,"
					+ "赠送积分=payi_11:payi_11,购物券=payi_4:payi_2,"
					+ "积分支付=payi_5:payi_4,储值卡=payi_8:payi_0,"
					+ "亲情卡=payi_12:payi_7,预存款=payi_13:payi_5,货到付款pos机=payi_10:payi_20,"
					+ "货到付款现金=payi_7:payi_21";
		}
		Map<String, String> erp2emallItfIdMap = new ConcurrentHashMapExt<String, String>();
		String[] moreRules = Helper.getCommaCompose(mapStr);
		if (moreRules != null && moreRules.length > 0) {
			for (String oneRule : moreRules) {
				if (!StringUtils.isBlank(oneRule)) {
					// Each rule is read as name=leftId:rightId; the name is dropped and leftId
					// becomes the key, so a default rule ending =payi_2:payi_100 stores payi_2 ->
					// payi_100. Rules lacking a second part after = or : are skipped.
					String[] paymentName2Entry = Helper.getEqualCompose(oneRule);
					if (paymentName2Entry != null && paymentName2Entry.length > 1) {
						String[] entry = Helper.getColonCompose(paymentName2Entry[1]);
						if (entry != null && entry.length > 1) {
							// Both IDs are trimmed so spaces around the separators don't end up in
							// keys or values.
							erp2emallItfIdMap.put(entry[0].trim(),entry[1].trim());
						}
					}
				}
			}
		}
		return erp2emallItfIdMap;
	}

	public static Map<String, String> getEMall2ERPITFMap(String merchantId)
			throws Exception {
		// 电商与erp系统支付方式对应ID的映射
		String mapStr = getEMall2ERPITFMapValue(merchantId);
		// This default is the ERP-to-mall default with each pair's two IDs swapped, so payi_100
		// maps back to payi_2 and payi_104 to payi_3.
		if (mapStr == null) {
			// 默认的映射关系
			mapStr = "货到付款=payi_0:payi_0,在线支付=payi_1:payi_1,支付宝=payi_100:payi_2,"
					+ "建设银行=payi_104:payi_3,移动手机=payi_105:payi_14,"
					+ "赠送积分=payi_11:payi_11,购物券=payi_2:payi_4,"
					+ "积分支付=payi_4:payi_5,储值卡=payi_0:payi_8,"
					+ "亲情卡=payi_7:payi_12,预存款=payi_5:payi_13,货到付款pos机=payi_20:payi_10,"
					+ "货到付款现金=payi_21:payi_7";
		}
		Map<String, String> emall2erpItfIdMap = new ConcurrentHashMapExt<String, String>();
		String[] moreRules = Helper.getCommaCompose(mapStr);
		if (moreRules != null && moreRules.length > 0) {
			for (String oneRule : moreRules) {
				if (!StringUtils.isBlank(oneRule)) {
					String[] paymentName2Entry = Helper.getEqualCompose(oneRule);
					if (paymentName2Entry != null
							&& paymentName2Entry.length > 1) {
						String[] entry = Helper
								.getColonCompose(paymentName2Entry[1]);
						if (entry != null && entry.length > 1) {
							emall2erpItfIdMap.put(entry[0].trim(),
									entry[1].trim());
						}
					}
				}
			}
		}
		return emall2erpItfIdMap;
	}

	/**
	 * Thin wrappers over InteractionSysArgumentUtils; the map builders call these and fall back to
	 * their defaults when the result is null.
	 */
	public static String getERP2EMallITFMapValue(String merchantId) {
		return InteractionSysArgumentUtils.getERP2EMallITFMapValue(merchantId);
	}

	public static String getEMall2ERPITFMapValue(String merchantId) {
		return InteractionSysArgumentUtils.getEMall2ERPITFMapValue(merchantId);
	}

	public static boolean checkCODPayInterfaceIdOfEMall(
			String eMallPayRecInterfaceId) throws Exception {

		JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService
				.getPayInterface(eMallPayRecInterfaceId);
		// optString yields an empty string when isPayOnLine is missing, so only an explicit N
		// returns true and any other value returns false.
		if (jPayInterface.optString("isPayOnLine").equals("N")) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	public static List<String> getOffLinePayInterfaceIdList() throws Exception {

		ISortList isLists = IsoneModulesEngine.payInterfaceService.getList();

		// Collects every object ID that getRange(0, -1) returns, then fetches all the records in a
		// single getPayInterfaces call.
		List<SortListObject> lst = isLists.getRange(0, -1);

		List<String> payInterfaceIdList = new Vector<String>();

		for (SortListObject sobj : lst) {
			payInterfaceIdList.add(sobj.getObjid());
		}
		List<JSONObject> payInterfaceList = IsoneModulesEngine.payInterfaceService
				.getPayInterfaces(payInterfaceIdList);
		List<String> resultList = new Vector<String>();
		for (JSONObject jPayInterface : payInterfaceList) {
			// Keeps the id field of each record whose isPayOnLine is N; a record without an id
			// adds an empty string.
			if (jPayInterface.optString("isPayOnLine").equals("N")) {
				resultList.add(jPayInterface.optString("id"));
			}
		}
		return resultList;
	}

	public static JSONObject getDelMerchantByERPCode(String merId,
			String erpCode) throws Exception {
		// A blank merchant ID or ERP code returns null without querying DelMerchantUtil, so
		// callers must null-check the result.
		if (StringUtils.isBlank(merId) || StringUtils.isBlank(erpCode)) {
			return null;
		}
		JSONObject delMerchant = DelMerchantUtil.getDelMerchantByERPNo(merId,
				erpCode);
		return delMerchant;
	}
}
