/*
 * Wraps the AngJie ERP stock service for the order and product flows: stock queries, locking,
 * releasing, order stock changes and rollback. Each method resolves an acId from the merchant id
 * with AngJieInterfaceUtil.getAcId, calls IsoneModulesEngine.angJieERPStockService, parses the
 * JSON string it returns and treats strRet as the success flag. Failed ERP replies are saved
 * through CreateLog.saveLog, and the lock, release and modify paths also write an interaction log
 * entry to a date-named sub list. Socket timeouts are handled apart from other errors, either by
 * queuing an InventoryRollbackHelper rollback or by rethrowing as ERPSocketTimeoutException.
 */
package net.taltevan.thirdinterface.angjie.impl;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.bean.InteractionObjectType;
import net.taltevan.isone.modules.interaction.bean.LockLedgerResult;
import net.taltevan.isone.modules.interaction.rollback.InventoryRollbackHelper;
import net.taltevan.isone.modules.interaction.rollback.exception.ERPSocketTimeoutException;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.thirdinterface.angjie.common.AngJieInterfaceUtil;
import net.taltevan.thirdinterface.angjie.common.CreateLog;
import net.taltevan.thirdinterface.angjie.service.IOperateAngJieStockService;
import net.taltevan.thirdinterface.taifu.ThirdUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OperateAngJieStockServiceImpl implements
		IOperateAngJieStockService {

	/**
	 * Queries root-warehouse stock for a batch of SKUs and returns a map keyed by merchantId plus
	 * "_" plus skuId; for example merchantId "m1" and skuId "100" give the key "m1_100". It
	 * returns null when strRet is false, after logging the reply. It also returns null on any
	 * exception, including a result entry without skuId or one that is not an object, so one bad
	 * entry voids the whole batch.
	 */
	@Override
	public JSONObject getAngJieSkuInventoryList(JSONArray jSku,
			JSONObject jProduct) throws Exception {
		try {
			String acId = AngJieInterfaceUtil.getAcId(jProduct
					.optString("merchantId"));

			String resultStr = IsoneModulesEngine.angJieERPStockService
					.getAngJieERPStock(acId, "c_warehouse_root", jSku);
			JSONObject result = new JSONObject(resultStr);
			boolean state = result.optBoolean("strRet");

			if (state) {
				JSONObject resultJSON = new JSONObject();
				JSONArray resultJSONArray = new JSONArray(
						result.optString("result"));

				for (int i = 0; i < resultJSONArray.length(); i++) {
					JSONObject jSkuInfo = resultJSONArray.optJSONObject(i);

					String skuId = jProduct.optString("merchantId") + "_"
							+ jSkuInfo.getString("skuId");

					resultJSON.put(skuId, jSkuInfo);
				}

				return resultJSON;
			}

			CreateLog.saveLog("getSkuInventoryList", result.toString());
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same query as the overload above, but keyed by the bare skuId with no merchant prefix. The
	 * merchant id "head_merchant" returns null before any ERP call, and a null merchantId throws
	 * inside the try, which also returns null.
	 */
	@Override
	public JSONObject getAngJieSkuInventoryList(JSONArray jSku,
			String merchantId) throws Exception {
		try {
			if(merchantId.equals("head_merchant")){
				return null;
			}
			String acId = AngJieInterfaceUtil.getAcId(merchantId);

			String resultStr = IsoneModulesEngine.angJieERPStockService
					.getAngJieERPStock(acId, "c_warehouse_root", jSku);
			JSONObject result = new JSONObject(resultStr);
			boolean state = result.optBoolean("strRet");

			if (state) {
				JSONObject resultJSON = new JSONObject();
				JSONArray resultJSONArray = new JSONArray(
						result.optString("result"));

				for (int i = 0; i < resultJSONArray.length(); i++) {
					JSONObject jSkuInfo = resultJSONArray.optJSONObject(i);

					String skuId = jSkuInfo.getString("skuId");

					resultJSON.put(skuId, jSkuInfo);
				}

				return resultJSON;
			}

			CreateLog.saveLog("getSkuInventoryList", result.toString());
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Queries stock for a single SKU and writes the results back into jSku itself under mId plus
	 * "_" plus skuId, each tagged returnCode "0". The method returns the same jSku object. It
	 * returns null only when the ERP reply has strRet false.
	 */
	@Override
	public JSONObject getAngJieSkuInventory(JSONObject jSku,
			JSONObject jProduct, String mId) throws Exception {
		JSONArray skuIds = new JSONArray();
		try {
			skuIds = new JSONArray();
			// The one-element array holds jSku itself, not a copy, so the catch block below works
			// on jSku.
			skuIds.put(jSku);

			String acId = AngJieInterfaceUtil.getAcId(jProduct
					.optString("merchantId"));
			String resultStr = IsoneModulesEngine.angJieERPStockService
					.getAngJieERPStock(acId, "c_warehouse_root",
							skuIds);

			JSONObject result = new JSONObject(resultStr);
			boolean isSuccess = result.optBoolean("strRet");

			if (!isSuccess) {
				CreateLog.saveLog("getSkuInventory", result.toString());
				return null;
			}

			// 这个是将json转成jsonarray
			JSONArray jResult = null;

			// A skuId beginning with "0" sends the result through AngJieInterfaceUtil.convertJson
			// instead of being parsed directly as a JSON array.
			if (jSku.optString("skuId").startsWith("0")) {
				jResult = AngJieInterfaceUtil.convertJson(result.optString("result"));
			} else {
				jResult = new JSONArray(result.optString("result"));
			}

			for (int i = 0; i < jResult.length(); i++) {
				JSONObject jsonObject = jResult.getJSONObject(i);
				jsonObject.put("returnCode", "0");
				jSku.put(mId + "_" + jsonObject.optString("skuId"), jsonObject);
			}
		} catch (Exception e) {
			// skuIds already holds jSku here, because the put runs before anything that can throw.
			// jSku is tagged returnCode "1", the key equal to its skuId value is removed, and a
			// copy is stored under mId plus "_" plus skuId. The copy through toString keeps jSku
			// from containing itself.
			for (int i = 0; i < skuIds.length(); i++) {
				JSONObject jsonObject = skuIds.optJSONObject(i);
				jsonObject.put("returnCode", "1");
				jSku.remove(jsonObject.optString("skuId"));
				jSku.put(mId + "_" + jsonObject.optString("skuId"), new JSONObject(jsonObject.toString()));
			}

			e.printStackTrace();
		}
		return jSku;
	}

	/**
	 * Locks stock in the ERP for an order. It returns an empty list on success and throws on an
	 * empty ledger, a blank acId, a docking setting other than "2", or a failed reply. A failed
	 * reply is logged to CreateLog and to the interaction log before it is thrown.
	 */
	@Override
	public List<LockLedgerResult> lockERPLedger(JSONArray opLedger, String userId,
			String lockTime, String merchantId, String aliasCode)
			throws Exception {
		String acId = AngJieInterfaceUtil.getAcId(merchantId);

		if (opLedger == null || opLedger.length() <= 0) {
			throw new Exception("opLedger is null.");
		}
		if (StringUtils.isBlank(acId)) {
			CreateLog.saveLog("releaseAngjieStock", aliasCode + "锁定库存失败，acId为空");
			throw new Exception(aliasCode + "锁定库存失败，acId为空");
		}
		// The order alias is reused as the rollback key that is passed to InventoryRollbackHelper
		// on timeout.
		String key = aliasCode;
		try {
			// 根据启用第三方系统来判断
			String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
			if (!thirdERP.equals("2")) {// 不是昂捷erp系统
				throw new Exception("没有启用昂捷ERP对接");
			}
			String strResponse = IsoneModulesEngine.angJieERPStockService
					.lockAngJieERPStock(acId, aliasCode, opLedger);
			// Prints the raw ERP reply on standard output on every call, before it is parsed.
			System.out
					.println(".....................................................strResponse="
							+ strResponse);
			JSONObject jResponse = new JSONObject(strResponse);
			// Success is judged by the string form of strRet, so the value must read exactly
			// "true".
			if (!jResponse.optString("strRet").equals("true")) {
				CreateLog.saveLog("lockAngJieStock", strResponse);
				JSONObject content = IsoneInteractionEngine.interactionService
						.getInteractionLogContent(
								"0",
								InteractionObjectType.productType.name(),
								InteractionLogType.lockLedger.name(),
								InteractionLogAction.p_inventory_update.name(),
								DateUtil.getNowTime(), jResponse.toString(),
								aliasCode, "0", "系统", "");
				IsoneInteractionEngine.interactionService
						.addInteractionLog(
								"interactionLog",
								IsoneInteractionEngine.interactionService
										.getSubListName(
												"interactionLog",
												"yyyyMMdd"), content.toString());
				throw new Exception(jResponse.toString());
			}
		} catch (SocketTimeoutException ste) {
			InventoryRollbackHelper.addRollbackByAddOrderLockTimeout(opLedger, userId,
					lockTime, merchantId, aliasCode, key);
			throw ste;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return new ArrayList<LockLedgerResult>();
	}

	/**
	 * Releases the order's locked stock and reports success as a boolean instead of throwing. It
	 * returns false when ThirdUtils.getSkuIds yields null, when the acId is blank, when the
	 * docking setting is not "2", on a failed reply, or on any error other than a timeout.
	 */
	@Override
	public boolean releaseERPLedger(JSONArray opLedger, String merchantId,
			String aliasCode) throws Exception {
		JSONArray skuIds = ThirdUtils.getSkuIds(opLedger, merchantId);
		if (skuIds == null){
			return false;
		}
		String acId = AngJieInterfaceUtil.getAcId(merchantId);
		if (StringUtils.isBlank(acId)){
			CreateLog.saveLog("releaseAngjieStock", aliasCode + "释放库存失败，acId为空");
			return false;
		}
		boolean releaseResult = Boolean.FALSE;
		String key = aliasCode;// 释放库存
		try {

			// 根据启用第三方系统来判断
			String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
			if (!thirdERP.equals("2")) {// 不是昂捷erp系统
				return releaseResult;
			}

			String strResponse = IsoneModulesEngine.angJieERPStockService
					.releaseAngJieERPStock(acId, aliasCode, skuIds);
			JSONObject jResponse = new JSONObject(strResponse);
			if (jResponse.optString("strRet").equals("true")) {
				releaseResult = Boolean.TRUE;
			} else {
				CreateLog.saveLog("releaseAngjieStock", strResponse);
				// 没有成功，要写日志
				JSONObject content = IsoneInteractionEngine.interactionService
						.getInteractionLogContent(
								"0",
								InteractionObjectType.productType.name(),
								InteractionLogType.releaseLedger.name(),
								InteractionLogAction.p_inventory_update.name(),
								DateUtil.getNowTime(), jResponse.toString(),
								aliasCode, "0", "系统", "");
				IsoneInteractionEngine.interactionService
						.addInteractionLog(
								"interactionLog",
								IsoneInteractionEngine.interactionService
										.getSubListName(
												"interactionLog",
												"yyyyMMdd"), content.toString());
				releaseResult = Boolean.FALSE;
			}
		} catch (SocketTimeoutException ste) {
			InventoryRollbackHelper.addRollbackByFailureOrderReleaseTimeout(opLedger, aliasCode, merchantId, key);
			releaseResult = Boolean.TRUE;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return releaseResult;
	}

	/**
	 * Applies an order stock change through the ERP lock call, with the alias as key. It returns a
	 * JSON object with success, msg and, on an ERP failure, the ERP's code. Validation failures
	 * and non-timeout exceptions come back with success false. Only a socket timeout escapes,
	 * wrapped as ERPSocketTimeoutException so callers can tell it apart.
	 */
	@Override
	public JSONObject modifyOrderERPLedger(JSONArray opLedger, String userId, String merchantId,
			String aliasCode, String modifyTime)
			throws Exception {
		JSONObject jReturn = new JSONObject();
		jReturn.put("success", Boolean.FALSE);
		String error = "";

		if (opLedger == null || opLedger.length() <= 0) {
			error = "opLedger的值为空";
			jReturn.put("msg", error);
			return jReturn;
		}

		String acId = AngJieInterfaceUtil.getAcId(merchantId);
		if (StringUtils.isBlank(acId)) {
			error = "acId的值为空";
			jReturn.put("msg", error);
			return jReturn;
		}


		try {

			// 根据启用第三方系统来判断
			String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
			if (!thirdERP.equals("2")) {// 不是昂捷erp系统
				error = "没有启用昂捷ERP对接";
				jReturn.put("msg", error);
				System.out.println(error);
				return jReturn;
			}

			String key = aliasCode;

			String strResponse = IsoneModulesEngine.angJieERPStockService
					.lockAngJieERPStock(acId, key, opLedger);
			JSONObject jResponse = new JSONObject(strResponse);
			if (jResponse.optString("strRet").equals("true")) {
				error = aliasCode + ",修改库存成功";
				jReturn.put("msg", error);
				jReturn.put("success", Boolean.TRUE);
				return jReturn;
			} else {
				// Copies the ERP's message and code into the reply, so the caller can see why the
				// change was refused.
				error = jResponse.optString("message");
				jReturn.put("msg", error);
				jReturn.put("code", jResponse.optString("code"));
				CreateLog.saveLog("modifyStock", strResponse);

				JSONObject content = IsoneInteractionEngine.interactionService
						.getInteractionLogContent(
								"0",
								InteractionObjectType.productType.name(),
								InteractionLogType.updateLedger.name(),
								InteractionLogAction.p_inventory_update.name(),
								DateUtil.getNowTime(), jResponse.toString(),
								aliasCode, "0", "系统", "");
				IsoneInteractionEngine.interactionService
						.addInteractionLog(
								"interactionLog",
								IsoneInteractionEngine.interactionService
										.getSubListName(
												"interactionLog",
												"yyyyMMdd"), content.toString());
				return jReturn;
			}
		} catch (SocketTimeoutException ste) {
			throw new ERPSocketTimeoutException(ste.getMessage(), ste);
		} catch (Exception e) {
			// Any other error returns the reply as it stands: success is still false, and msg may
			// be missing if nothing was set before the failure.
			e.printStackTrace();
			return jReturn;
		}
	}

	/**
	 * 这个是回滚的时候调用
	 */
	@Override
	public JSONObject modifyOrderERPLedgerForRollback(JSONArray opLedger, String aliasCode,
			String merchantId, String modifyTime) throws Exception {
		JSONObject jReturn = new JSONObject();
		jReturn.put("success", Boolean.FALSE);
		String error = "";

		if (opLedger == null || opLedger.length() <= 0) {
			error = "opLedger的值为空";
			jReturn.put("msg", error);
			return jReturn;
		}

		String acId = AngJieInterfaceUtil.getAcId(merchantId);
		if (StringUtils.isBlank(acId)) {
			error = "acId的值为空";
			jReturn.put("msg", error);
			return jReturn;
		}

		try {
			// 根据启用第三方系统来判断
			String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
			if (!thirdERP.equals("2")) {// 不是昂捷erp系统
				error = "没有启用昂捷ERP对接";
				jReturn.put("msg", error);
				System.out.println(error);
				return jReturn;
			}

			String key = aliasCode;

			String strResponse = IsoneModulesEngine.angJieERPStockService
					.releaseAngJieERPStock(acId, key, opLedger);
			JSONObject jResponse = new JSONObject(strResponse);
			if (jResponse.optString("strRet").equals("true")) {
				error = aliasCode + ",回滚修改库存成功";
				jReturn.put("msg", error);
				jReturn.put("success", Boolean.TRUE);
				return jReturn;
			}

			error = jResponse.optString("message");
			jReturn.put("msg", error);
			jReturn.put("code", jResponse.optString("code"));
			// Failed rollbacks are recorded under the updateLedgerAsyn log type, which keeps them
			// apart from the synchronous updateLedger entries.
			CreateLog.saveLog("modifyAngjieStockRoback", strResponse);
			

			// 记录日志到interactionlog中
			JSONObject content = IsoneInteractionEngine.interactionService
					.getInteractionLogContent("0",
							InteractionObjectType.productType.name(),
							InteractionLogType.updateLedgerAsyn.name(),
							InteractionLogAction.p_inventory_update.name(),
							DateUtil.getNowTime(), jResponse.toString(), aliasCode,
							"0", "系统", "");
			IsoneInteractionEngine.interactionService
					.addInteractionLog(
							"interactionLog",
							IsoneInteractionEngine.interactionService
									.getSubListName(
											"interactionLog",
											"yyyyMMdd"), content.toString());
			return jReturn;
		} catch (SocketTimeoutException ste) {
			jReturn.put("success", Boolean.FALSE);
			jReturn.put("msg", "修改库存超时" + ste.getMessage());
			ste.printStackTrace();
		} catch (Exception e) {
			jReturn.put("success", Boolean.FALSE);
			jReturn.put("msg", "修改库存出异常" + e.getMessage());
			e.printStackTrace();
			return jReturn;
		}
		// Reached only after a timeout, because every other path returns inside the try or the
		// generic catch.
		return jReturn;
	}
}
