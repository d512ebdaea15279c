/*
 * Keeps two cross-indexes of trial participation in sorted lists from the trial-on service's
 * Pigeon engine: one list of users per activity and one list of activities per user. It also gates
 * joining on sellable stock. addUserMovementInfo is the entry path. It checks the SKU's stock and
 * the activity-wide "SKU_ID_TRIALON" stock, decrements both, and then records the uid/mid pair in
 * both lists, returning the stock if a later step fails. checkCanBeJoinMovement runs the per-SKU
 * checks without changing anything. Results are status codes, and 1 means success.
 */
package net.taltevan.isone.modules.trialon;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

public class UserTrialOnHelper {
	private static IPigeonEngine getPigeonEngine() {
		return IsoneModulesEngine.trialOnService.getPigeon();
	}

	// ////////////////////////////////////////////////////////////////////////
	// 用户Uid和活动Mid的key
	// //////////////////////////////////////////////////////////////////////
	private static String buildUser2MovementKey(String uid, String mid)
			throws Exception {
		// Joins the ids as uid + "_U2M_" + mid, so uid "u1" and mid "m9" give "u1_U2M_m9".
		StringBuffer sb = new StringBuffer();
		sb.append(uid);
		sb.append("_U2M_");
		sb.append(mid);
		return sb.toString();
	}

	// ////////////////////////////////////////////////////////////////////////
	// 一个活动Mid下的全部参与用户列表AUM的key
	// //////////////////////////////////////////////////////////////////////
	/**
	 * 
	 * @param mid
	 *            活动ID
	 * @return 活动下全部用户列表的key
	 * @throws Exception
	 */
	private static String buildAllUserOfOneMovementKey(String mid)
			throws Exception {
		// Each activity gets its own list key of the form mid + "_TrialOnAllUser", so mid "m9"
		// maps to "m9_TrialOnAllUser".
		StringBuffer sb = new StringBuffer();
		sb.append(mid);
		sb.append("_TrialOnAllUser");
		return sb.toString();
	}

	/**
	 * 获取参加某一活动的用户列表
	 * 
	 * @param mid
	 *            活动ID
	 * @return
	 * @throws Exception
	 */
	public static ISortList getAllUsersOfMovement(String mid) throws Exception {
		String alluser = buildAllUserOfOneMovementKey(mid);
		return getPigeonEngine().getListFactory().getList(alluser, Boolean.TRUE);
	}

	/**
	 * 添加用户账号进入一个领用试用机会的活动
	 * 
	 * @param uid
	 *            用户ID
	 * @param mid
	 *            活动ID
	 * @return
	 * @throws Exception
	 */
	public static boolean addUserInAU2M(String mid, String uid)
			throws Exception {
		// The uid is stored as both object id and sort key, and the existence check uses the same
		// pair. A repeat call for the same user therefore adds nothing and reports true.
		ISortList list = UserTrialOnHelper.getAllUsersOfMovement(mid);
		// 如果该用户已经存在，就不要再添加了
		if (!list.isExists(uid, uid)) {
			SortListObject obj = new SortListObject();
			obj.setObjid(uid);
			obj.setKey(uid);
			return list.add(obj);
		}
		return Boolean.TRUE;
	}

	// ////////////////////////////////////////////////////////////////////////
	// 一个用户下的全部活动列表的key
	// //////////////////////////////////////////////////////////////////////
	private static String buildAllMovementOfOneUserKey(String uid)
			throws Exception {
		// Builds the per-user list key, so uid "u1" gives "u1_UserAllTrialOn".
		StringBuffer sb = new StringBuffer();
		sb.append(uid);
		sb.append("_UserAllTrialOn");
		return sb.toString();
	}

	/**
	 * 把活动添加到用户参加过的活动列表中
	 * 
	 * @param uid
	 *            用户ID
	 * @param mid
	 *            活动ID
	 * @return
	 * @throws Exception
	 */
	public static boolean addMovementInAM2U(String mid, String uid)
			throws Exception {
		// Same de-duplication as addUserInAU2M, but keyed on mid inside the user's own list.
		ISortList list = UserTrialOnHelper.getAllMovementOfUser(uid);
		// 如果该活动已经存在，就不要再添加了
		if (!list.isExists(mid, mid)) {
			SortListObject obj = new SortListObject();
			obj.setObjid(mid);
			obj.setKey(mid);
			return list.add(obj);
		}
		return Boolean.TRUE;
	}

	/**
	 * 获取用户参加过的活动列表
	 * 
	 * @param uid
	 *            用户ID
	 * @return
	 * @throws Exception
	 */
	public static ISortList getAllMovementOfUser(String uid) throws Exception {
		String key = buildAllMovementOfOneUserKey(uid);
		return getPigeonEngine().getListFactory().getList(key, Boolean.TRUE);
	}

	public static int addUserMovementInfo(String uid, long skunum, String mid, String skuid)
			throws Exception {
  
		// Both counts are read before any write: the SKU's count and the activity-wide count under
		// the reserved SKU id "SKU_ID_TRIALON". With skunum 3, SKU stock 5 and total 2, the
		// quantity test below returns 9 because 3 exceeds the total of 2.
		long tmpStockCount = IsoneModulesEngine.pskuService.getSellableCountFromMall(mid, skuid);
		long totalCount= IsoneModulesEngine.pskuService.getSellableCountFromMall(mid, "SKU_ID_TRIALON");
		// Only the SKU count decides 604. For a positive quantity, an empty total with SKU stock
		// left falls through to the quantity test and yields 9.
		if(tmpStockCount <= 0){
			return 604;// 已售完
		}
		
		if(skunum > tmpStockCount || skunum > totalCount){
			return 9;// 购买数量与库存不符
		}
		
		// The negated quantity is cast to int for the update. The SKU count is decremented first,
		// so it is the only one to restore if the total update fails.
		boolean updateRes = IsoneModulesEngine.pskuService
				.updateSellableCountRMGZ(mid, skuid, -(int) skunum);// 更新可售数量

		if (!updateRes) {
			// 服务器繁忙-请稍后再试
			return 607;
		}
		updateRes = IsoneModulesEngine.pskuService
				.updateSellableCountRMGZ(mid, "SKU_ID_TRIALON", -(int) skunum);// 更新总的可售数量
		if (!updateRes) {
			// Adds the quantity back to the SKU count, since only that update had succeeded.
			IsoneModulesEngine.pskuService.updateSellableCountRMGZ(mid, skuid, (int) skunum);
			// 服务器繁忙-请稍后再试
			return 607;
		}
		// 活动ID和用户ID
		boolean addRes = addMovementInAM2U(mid, uid);
		// 用于查询
		addRes = addRes && addUserInAU2M(mid, uid);
		// The && short-circuits, so the per-activity user list is not touched when adding to the
		// user's list failed. On either failure both stock decrements are added back before 607 is
		// returned.
		if (!addRes) {
			IsoneModulesEngine.pskuService.updateSellableCountRMGZ(mid, skuid, (int) skunum);
			IsoneModulesEngine.pskuService.updateSellableCountRMGZ(mid, "SKU_ID_TRIALON", (int) skunum);
			// 服务器繁忙-请稍后再试
			return 607;
		}

		return 1;
	}
	
	/**
	 * 判断能否以该数量参加此次的活动
	 * @param mid  活动ID
	 * @param skuid  SKU ID
	 * @param skunum  购买数量
	 * @return
	 * @throws Exception
	 */
	public static int checkCanBeJoinMovement(String mid, String skuid, long skunum) throws Exception{
		// Unlike addUserMovementInfo, this rejects zero or negative quantities with 600 and reads
		// only the SKU's sellable count, not the activity-wide total.
		if(skunum <= 0){
			return 600;//购买的商品数量不大于0
		}
		long tmpStockCount = IsoneModulesEngine.pskuService.getSellableCountFromMall(mid, skuid);
		if(tmpStockCount <= 0){
			return 604;//当前已无库存囤货
		}
		
		if(skunum > tmpStockCount){
			return 9;//购买数量超过库存囤货量
		}
		return 1;
	}
}
