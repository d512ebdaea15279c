/*
 * Keeps an info item's membership in sorted column lists, each keyed by an owner ("head_merchant",
 * "m_100" or the item's own merchant), in step with its publish platform and certify state.
 * reDoDispatchVirtualColumnList first removes the item from every pending and returned virtual
 * column of its platform, then adds it back to the one that matches its current state.
 * doDispatchMultiColumnList adds it to each column of its multi-column list.
 * doRemoveFromAllListForDelete reverses both of these on deletion. Every list change goes through
 * IsoneModulesEngine.infoService, and the class keeps no state of its own.
 */
package net.taltevan.isone.modules.info.impl;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.info.IInfoListDispatch;
import net.taltevan.isone.modules.info.InfoUtil;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public class NormalInfoListDispatch implements IInfoListDispatch {

	/**
	 * Worked example: platform "org" with certifyState "2" is removed from c_info_9995/c_info_9992
	 * under head_merchant and from c_info_o_9995/c_info_o_9992 under its merchant, then added to
	 * c_info_9992 (head_merchant) and c_info_o_9992 (merchant). With certifyState "1", only the
	 * removal runs, so the item ends up in no virtual column.
	 */
	public void reDoDispatchVirtualColumnList(JSONObject jInfo)
			throws Exception {
		String infoId = InfoUtil.getInfoId(jInfo);
		String merchantId = InfoUtil.getMerchantId(jInfo);
		// The platform is read once and selects both the clear branch and the dispatch branch, so
		// they always work on the same column family. Any value other than "m" or "org" is treated
		// as system info, and the value must be non-null for equals.
		String infoPublishPlatform = InfoUtil.checkInfoPublishPlatform(jInfo);
		String certifyState = InfoUtil.getCertifyState(jInfo);
		// The flag is read once and passed to both steps, so the clear and the add pick the same
		// owner key.
		boolean isAppMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
		// The clear must come before the dispatch; otherwise an item whose certify state changed
		// would stay in the column for its old state as well as the new one.
		clearVirtualColumnList(infoId, merchantId, infoPublishPlatform,
				isAppMulMerchant);
		if (infoPublishPlatform.equals("m")) {
			dispatchVirtualListByCertifyStateForMerchantInfo(infoId,
					merchantId, certifyState, isAppMulMerchant);
		} else if (infoPublishPlatform
				.equals("org")) {
			dispatchVirtualListByCertifyStateForOrganizationInfo(infoId,
					merchantId, certifyState);

		} else {
			dispatchVirtualListByCertifyStateForSystemInfo(infoId, certifyState);
		}

	}

	/**
	 * Chooses an owner for each column id. For "sys", the owner is merchantId only. Otherwise a
	 * main info column goes under both merchantId and head_merchant, a platform custom column goes
	 * under head_merchant only, and any other column goes under merchantId only. An empty
	 * multi-column list adds nothing.
	 */
	public void doDispatchMultiColumnList(JSONObject jInfo) throws Exception {
		String infoId = InfoUtil.getInfoId(jInfo);
		String merchantId = InfoUtil.getMerchantId(jInfo);
		String infoPublishPlatform = InfoUtil.checkInfoPublishPlatform(jInfo);
		ISortList iSortList = IsoneModulesEngine.infoService
				.getMultiColumnList(infoId);
		// This reads the same 0..-1 range that doRemoveFromAllListForDelete reads, so the add path
		// and the delete path visit the same column ids.
		List<SortListObject> list = iSortList.getRange(0, -1);
		for (SortListObject sobj : list) {
			String cid = sobj.getObjid();
			if (infoPublishPlatform.equals("sys")) {
				IsoneModulesEngine.infoService.add2List(infoId, cid,
						merchantId);
			} else {
				// The main-info test runs first, so a column id that passes both tests gets the
				// two-owner treatment.
				if (InfoUtil.isMainInfoColumnId(cid)) {
					IsoneModulesEngine.infoService.add2List(infoId, cid,
							merchantId);
					IsoneModulesEngine.infoService.add2List(infoId, cid,
							"head_merchant");
				} else if (InfoUtil.isPlatformCustomInfoColumnId(cid)) {
					IsoneModulesEngine.infoService.add2List(infoId, cid,
							"head_merchant");
				} else {
					IsoneModulesEngine.infoService.add2List(infoId, cid,
							merchantId);
				}

			}
		}

	}

	/**
	 * Mirrors the add paths: it clears the virtual columns, deletes from each multi-column entry
	 * with the same owner choice as doDispatchMultiColumnList, and then deletes from c_info_10000
	 * and the item's own columnId.
	 */
	public void doRemoveFromAllListForDelete(JSONObject jInfo) throws Exception {
		String infoId = InfoUtil.getInfoId(jInfo);
		String merchantId = InfoUtil.getMerchantId(jInfo);
		String columnId = InfoUtil.getColumnId(jInfo);
		String infoPublishPlatform = InfoUtil.checkInfoPublishPlatform(jInfo);
		boolean isAppMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
		// 首先清除各待认证信息
		clearVirtualColumnList(infoId, merchantId, infoPublishPlatform,
				isAppMulMerchant);
		ISortList iSortList = IsoneModulesEngine.infoService
				.getMultiColumnList(infoId);
		List<SortListObject> list = iSortList.getRange(0, -1);

		for (SortListObject sobj : list) {
			String cid = sobj.getObjid();
			if (infoPublishPlatform.equals("sys")) {
				IsoneModulesEngine.infoService.deleteFromList(infoId, cid,
						merchantId);
			} else {
				if (InfoUtil.isMainInfoColumnId(cid)) {
					IsoneModulesEngine.infoService.deleteFromList(infoId, cid,
							merchantId);
					IsoneModulesEngine.infoService.deleteFromList(infoId, cid,
							"head_merchant");
				} else if (InfoUtil.isPlatformCustomInfoColumnId(cid)) {
					IsoneModulesEngine.infoService.deleteFromList(infoId, cid,
							"head_merchant");
				} else {
					IsoneModulesEngine.infoService.deleteFromList(infoId, cid,
							merchantId);
				}
			}
		}
		// c_info_10000 and the item's own columnId are deleted directly, separately from the loop
		// over the multi-column list.
		IsoneModulesEngine.infoService.deleteFromList(infoId,
				"c_info_10000", merchantId);
		IsoneModulesEngine.infoService.deleteFromList(infoId, columnId,
				merchantId);
		// When the merchant is head_merchant, the two calls above have already covered
		// head_merchant's lists.
		if(!merchantId.equals("head_merchant")){
			IsoneModulesEngine.infoService.deleteFromList(infoId, columnId,
					"head_merchant");
			IsoneModulesEngine.infoService.deleteFromList(infoId,
					"c_info_10000",
					"head_merchant");
		}
	}

	/**
	 * Removes the item from both the pending and the returned columns, whatever its current state,
	 * so whichever one it sat in is cleared. Each branch deletes exactly the columns that the
	 * matching dispatch method can add for that platform. The merchant-specific c_info_m_ columns
	 * are deleted only in multi-merchant mode, which matches when they are added.
	 */
	private void clearVirtualColumnList(String infoId, String merchantId,
			String infoPublishPlatform, boolean isAppMulMerchant)
			throws Exception {
		// 当修改信息时，先清除待审核(9994/9995/9996)、退回（9991/9992/9993）虚栏目（按待认证状态区分）
		if (infoPublishPlatform.equals("m")) {
			deleteFromListBySystem(infoId,
					"c_info_9994",
					isAppMulMerchant);
			deleteFromListBySystem(infoId,
					"c_info_9991",
					isAppMulMerchant);
			if (isAppMulMerchant) {
				IsoneModulesEngine.infoService
						.deleteFromList(
								infoId,
								"c_info_m_9995",
								merchantId);
				IsoneModulesEngine.infoService
						.deleteFromList(
								infoId,
								"c_info_m_9992",
								merchantId);
			}
		}
		// 机构信息
		else if (infoPublishPlatform.equals("org")) {
			IsoneModulesEngine.infoService
					.deleteFromList(
							infoId,
							"c_info_9995",
							"head_merchant");
			IsoneModulesEngine.infoService
					.deleteFromList(
							infoId,
							"c_info_9992",
							"head_merchant");
			IsoneModulesEngine.infoService
					.deleteFromList(
							infoId,
							"c_info_o_9995",
							merchantId);
			IsoneModulesEngine.infoService
					.deleteFromList(
							infoId,
							"c_info_o_9992",
							merchantId);
		}
		// 系统信息
		else {
			IsoneModulesEngine.infoService
					.deleteFromList(
							infoId,
							"c_info_9996",
							"head_merchant");
			IsoneModulesEngine.infoService
					.deleteFromList(
							infoId,
							"c_info_9993",
							"head_merchant");
		}
		// This runs for every platform after the per-list deletes and reverses the
		// add2VirtualColumnList registrations made by the dispatch methods.
		IsoneModulesEngine.infoService.clearVirtualColumnList(infoId);
	}

	/**
	 * System info is filed only under head_merchant: state "1" adds nothing, "2" adds c_info_9993,
	 * and any other value adds c_info_9996. Each add2List call is paired with an
	 * add2VirtualColumnList call.
	 */
	private void dispatchVirtualListByCertifyStateForSystemInfo(String infoId,
			String certifyState) throws Exception {
		if (!certifyState
				.equals("1")) {
			if (certifyState
					.equals("2")) {
				IsoneModulesEngine.infoService
						.add2List(infoId,
								"c_info_9993",
								"head_merchant");
				IsoneModulesEngine.infoService
						.add2VirtualColumnList(
								infoId,
								"c_info_9993");
			} else {
				IsoneModulesEngine.infoService
						.add2List(infoId,
								"c_info_9996",
								"head_merchant");
				IsoneModulesEngine.infoService
						.add2VirtualColumnList(
								infoId,
								"c_info_9996");
			}
		}
	}

	/**
	 * Organization info goes into a platform column under head_merchant plus a c_info_o_ column
	 * under its own merchant. The state is split on "1" and "2" as for system info.
	 */
	private void dispatchVirtualListByCertifyStateForOrganizationInfo(
			String infoId, String merchantId, String certifyState)
			throws Exception {
		if (!certifyState
				.equals("1")) {
			if (certifyState
					.equals("2")) {
				IsoneModulesEngine.infoService
						.add2List(
								infoId,
								"c_info_9992",
								"head_merchant");
				IsoneModulesEngine.infoService
						.add2VirtualColumnList(
								infoId,
								"c_info_9992");
				IsoneModulesEngine.infoService
						.add2List(
								infoId,
								"c_info_o_9992", merchantId);
			} else {
				IsoneModulesEngine.infoService
						.add2List(
								infoId,
								"c_info_9995",
								"head_merchant");
				IsoneModulesEngine.infoService
						.add2VirtualColumnList(
								infoId,
								"c_info_9995");
				IsoneModulesEngine.infoService
						.add2List(
								infoId,
								"c_info_o_9995", merchantId);
				IsoneModulesEngine.infoService
						.add2VirtualColumnList(
								infoId,
								"c_info_o_9995");
			}
		}
	}

	/**
	 * The platform-level column goes under the owner picked by add2ListBySystem, and the c_info_m_
	 * column under the merchant is added only in multi-merchant mode. This is the same condition
	 * clearVirtualColumnList uses to remove it.
	 */
	private void dispatchVirtualListByCertifyStateForMerchantInfo(
			String infoId, String merchantId, String certifyState,
			boolean isAppMulMerchant) throws Exception {
		if (!certifyState
				.equals("1")) {
			if (certifyState
					.equals("2")) {
				add2ListBySystem(infoId,
						"c_info_9991",
						isAppMulMerchant);
				IsoneModulesEngine.infoService
						.add2VirtualColumnList(infoId,
								"c_info_9991");
				if (isAppMulMerchant) {
					IsoneModulesEngine.infoService
							.add2List(
									infoId,
									"c_info_m_9992",
									merchantId);
					IsoneModulesEngine.infoService
							.add2VirtualColumnList(
									infoId,
									"c_info_m_9992");
				}
			} else {
				add2ListBySystem(infoId,
						"c_info_9994",
						isAppMulMerchant);
				IsoneModulesEngine.infoService
						.add2VirtualColumnList(infoId,
								"c_info_9994");
				if (isAppMulMerchant) {
					IsoneModulesEngine.infoService
							.add2List(
									infoId,
									"c_info_m_9995",
									merchantId);
					IsoneModulesEngine.infoService
							.add2VirtualColumnList(
									infoId,
									"c_info_m_9995");
				}
			}
		}
	}

	/**
	 * The owner is head_merchant in multi-merchant mode and m_100 otherwise.
	 * deleteFromListBySystem uses the same choice, and the two must stay in step or clears would
	 * miss entries added here.
	 */
	private void add2ListBySystem(String infoId, String columnId,
			boolean isAppMulMerchant) throws Exception {
		if (isAppMulMerchant) {
			IsoneModulesEngine.infoService.add2List(infoId, columnId,
					"head_merchant");
		} else {
			IsoneModulesEngine.infoService.add2List(infoId, columnId,
					"m_100");
		}
	}

	private void deleteFromListBySystem(String infoId, String columnId,
			boolean isAppMulMerchant) throws Exception {
		if (isAppMulMerchant) {
			IsoneModulesEngine.infoService.deleteFromList(infoId, columnId,
					"head_merchant");
		} else {
			IsoneModulesEngine.infoService.deleteFromList(infoId, columnId,
					"m_100");
		}
	}

}
