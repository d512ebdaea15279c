/*
 * Connects the shop's stock operations to an external ERP: it queries stock, freezes stock for
 * orders, cancels freezes, and pushes stock changes. Each operation goes through
 * IsoneModulesEngine.thirdWebServiceMethodService, which returns JSON text with a "state" field.
 * Every method except the two queries first calls MerchantSysArgumentUtil.getThirdERPDocking() and
 * reaches the ERP only when it returns "1". Most refused responses are saved with
 * CreateLog.saveLog and also written as an interaction log entry into a daily sub-list named from
 * the "yyyyMMdd" pattern. Timeouts are handled per method: lock registers a rollback and rethrows,
 * release registers a rollback and reports success, modify rethrows as ERPSocketTimeoutException,
 * and the rollback and update paths put the timeout into the returned JSON.
 */
package net.taltevan.thirdinterface.taifu.imp;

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
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.thirdinterface.taifu.CreateLog;
import net.taltevan.thirdinterface.taifu.IOperateStockService;
import net.taltevan.thirdinterface.taifu.ThirdUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperateStockServiceImp implements IOperateStockService {

    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * 批量 查询库存
     *
     * @param skusJSONArray
     * @return
     */
    @Override
    public JSONObject getERPStockInfo(JSONArray skusJSONArray, String productId) throws Exception {
        try {
            // Passes empty strings for acId and whId, so the SKU array, sent as its JSON text, is
            // the only input that varies.
            String resultStr = IsoneModulesEngine.thirdWebServiceMethodService.getThirdProductERPStock("", "", skusJSONArray);
            JSONObject result = new JSONObject(resultStr);
            // optBoolean accepts the string "true" that the web-service wrapper stores as state.
            // Any other value, or no state at all, returns null here without writing a log.
            boolean state = result.optBoolean("state");
            if (!state) {
                return null;
            } else {
                JSONObject resultJSON = new JSONObject();
                // The "result" field holds the ERP's answer as JSON array text. If it is absent or
                // is not an array, the parse throws and the catch below turns that into null.
                JSONArray resultJSONArray = new JSONArray(result.optString("result"));
                for (int i = 0; i < resultJSONArray.length(); i++) {
                    JSONObject jSkuInfo = resultJSONArray.optJSONObject(i);
                    String skuId = jSkuInfo.getString("skuId");
                    // Re-keys the rows by skuId. For example, rows
                    // [{skuId:"A1",...},{skuId:"B2",...}] become {"A1":{...},"B2":{...}}. A later
                    // row with the same skuId replaces an earlier one, and a row without skuId
                    // throws.
                    resultJSON.put(skuId, jSkuInfo);
                }
                return resultJSON;
            }
        } catch (Exception e) {
            // Any failure, including an error in the remote call, ends as null, so callers see the
            // same result for an ERP refusal and an exception.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 查询 SKU 库存
     *
     * @param jSku
     * @param productId
     * @param mId
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject getERPSkuStockInfo(JSONObject jSku, String productId, String mId) throws Exception {
        // The array is created before the try so that the catch can read what was sent. It holds
        // the jSku object itself, not a copy.
        JSONArray skuIds = new JSONArray();
        try {
            skuIds = new JSONArray();
            skuIds.put(jSku);
            // The single-element array is sent as JSON text, so the ERP receives all of jSku,
            // including keys that earlier calls put on it.
            String resultStr = IsoneModulesEngine.thirdWebServiceMethodService.getThirdProductERPStock("", "", skuIds);
            JSONObject result = new JSONObject(resultStr);
            boolean isSuccess = result.optBoolean("state");
            if (!isSuccess) {
                // On a refusal the raw response is logged and null is returned instead of jSku.
                CreateLog.saveLog("getStock", result.toString()); //保存第三方接口错误日志
                return null;
            }
            JSONArray jResult = new JSONArray(result.optString("result"));
            for (int i = 0; i < jResult.length(); i++) {
                JSONObject jsonObject = jResult.getJSONObject(i);
                // returnCode "0" marks a row that came back from the ERP; the catch path marks its
                // entry with "1".
                jsonObject.put("returnCode", "0");
                // Each row is stored on jSku under mId + "_" + skuId. For example, mId "m7" and
                // skuId "A1" give the key "m7_A1". jSku is changed in place and is also the return
                // value.
                jSku.put(mId + "_" + jsonObject.optString("skuId"), jsonObject);
            }
        } catch (Exception e) {
            // skuIds holds only jSku, so on any exception a copy of jSku gets returnCode "1" and
            // is written back onto jSku.
            for (int i = 0; i < skuIds.length(); i++) {
                // Copies through toString because skuIds holds jSku itself. Putting that same
                // object back onto jSku would nest jSku inside itself.
                JSONObject jsonObject = new JSONObject(skuIds.optJSONObject(i).toString());
                jsonObject.put("returnCode", "1");
                // Drops any key equal to the bare skuId before adding the prefixed entry.
                jSku.remove(jsonObject.optString("skuId"));
                jSku.put(mId + "_" + jsonObject.optString("skuId"), jsonObject);
            }
            e.printStackTrace();
        }
        // Returns jSku both after success and after an exception; only an ERP refusal gives null.
        return jSku;
    }

    /**
     * 预占库存
     *
     * @param acId
     * @param opLedger
     * @param userId
     * @return
     */
    @Override
    public List<LockLedgerResult> lockERPLedger(String acId, JSONArray opLedger, String userId, String lockTime, String merchantId, String aliasCode) throws Exception {

        // A null or empty ledger is rejected before the docking check and before any ERP call.
        if (opLedger == null || opLedger.length() <= 0) {

            throw new Exception("opLedger is null.");
        }

        // Keeps the alias code for the rollback record built on timeout.
        String key = aliasCode;
        String strResponse;
        JSONObject jResponse;
        try {
            String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
            // With docking off this throws, and the generic catch below rethrows it, so callers
            // get an exception rather than an empty list.
            if (!thirdERP.equals("1")) {
                throw new Exception("没有启用宏远ERP对接");
            }
            // The alias code is sent as the ERP key of this freeze.
            strResponse = IsoneModulesEngine.thirdWebServiceMethodService.lockThirdProductERPStock(acId, aliasCode, opLedger);
            System.out.println(".....................................................strResponse=" + strResponse);
            jResponse = new JSONObject(strResponse);
            // Unlike the stock queries, success here requires state to be exactly the string
            // "true".
            if (!jResponse.optString("state").equals("true")) {
                CreateLog.saveLog("lockStock", strResponse);
                // The log content records the product type, the lockLedger type, the
                // p_inventory_update action, the current time, the full response and the alias
                // code.
                JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", InteractionObjectType.productType.name(), InteractionLogType.lockLedger.name(), InteractionLogAction.p_inventory_update.name(), DateUtil.getNowTime(), jResponse.toString(), aliasCode, "0", "系统", "");
                //把errorMsg写入交互日志
                IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
                // Throws the response text, so the exception message carries the ERP's reply.
                throw new Exception(jResponse.toString());
            }
        } catch (SocketTimeoutException ste) {
            // After a timeout it is unknown whether the ERP froze the stock. A rollback entry is
            // therefore registered with the ledger, user, lock time, merchant and alias before the
            // timeout is rethrown.
            InventoryRollbackHelper.addRollbackByAddOrderLockTimeout(opLedger, userId, lockTime, merchantId, aliasCode, key);
            throw ste;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // Success returns an empty list; no per-line results are built from the response.
        return new ArrayList<LockLedgerResult>();
    }

    /**
     * 释放库存
     *
     * @param acId
     * @param whId
     * @param opLedger
     * @return
     */
    @Override
    public boolean releaseERPLedger(String acId, String whId, JSONArray opLedger, String merchantId, String aliasCode) throws Exception {
        // ThirdUtils.getSkuIds builds the array sent to the ERP from the ledger and merchant. A
        // null result ends the release as false before any remote call.
        JSONArray skuIds = ThirdUtils.getSkuIds(opLedger, merchantId);
        if (skuIds == null) {
            return false;
        }

        // Starts false, so disabled docking, an ERP refusal and any non-timeout exception all
        // return false.
        boolean releaseResult = Boolean.FALSE;
        String strResponse;
        JSONObject jResponse;
        String key = null;
        try {
            String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
            if (!thirdERP.equals("1")) {
                return releaseResult;
            }
            // Empty acId and key are sent, with the SKU array as the opLedger parameter.
            strResponse = IsoneModulesEngine.thirdWebServiceMethodService.releaseThirdProductERPStock("", "", skuIds);

            jResponse = new JSONObject(strResponse);
            if (jResponse.optString("state").equals("true")) {
                releaseResult = Boolean.TRUE;
            } else {
                CreateLog.saveLog("releaseStock", strResponse);
                JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", InteractionObjectType.productType.name(), InteractionLogType.releaseLedger.name(), InteractionLogAction.p_inventory_update.name(), DateUtil.getNowTime(), jResponse.toString(), aliasCode, "0", "系统", "");
                //把errorMsg写入交互日志
                IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
                releaseResult = Boolean.FALSE;
            }

        } catch (SocketTimeoutException ste) {
            // On timeout a release rollback is registered with the ledger, alias and merchant, and
            // true is returned, so the caller carries on as if the release succeeded.
            InventoryRollbackHelper.addRollbackByFailureOrderReleaseTimeout(opLedger, aliasCode, merchantId, key);
            releaseResult = Boolean.TRUE;
        } catch (Exception ex) {
            // Other exceptions are printed and swallowed, leaving the result false.
            ex.printStackTrace();
        }

        return releaseResult;
    }

    /**
     * 修改库存
     *
     * @param acId
     * @param opLedger
     * @param userId
     * @return
     */
    @Override
    public JSONObject modifyOrderERPLedger(String acId, JSONArray opLedger, String userId, String merchantId, String aliasCode, String modifyTime) throws Exception {
        // The reply starts with success false. The early exits and ERP replies add msg, and a
        // refusal also adds the ERP code. A non-timeout exception returns the reply without msg.
        JSONObject jReturn = new JSONObject();
        jReturn.put("success", Boolean.FALSE);
        String error = "";
        String strResponse;
        JSONObject jResponse;
        // Empty input is reported in the reply instead of being thrown, unlike lockERPLedger.
        if (opLedger == null || opLedger.length() <= 0) {
            error = "opLedger的值为空";
            jReturn.put("msg", error);
            return jReturn;
        }

        try {
            String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
            if (!thirdERP.equals("1")) {
                error = "没有启用宏远ERP对接";
                jReturn.put("msg", error);
                System.out.println(error);
                return jReturn;
            }

            String key = aliasCode;

            // Calls the same freeze operation as lockERPLedger, with the alias code as the key.
            strResponse = IsoneModulesEngine.thirdWebServiceMethodService.lockThirdProductERPStock(acId, key, opLedger);

            jResponse = new JSONObject(strResponse);
            if (jResponse.optString("state").equals("true")) {
                error = aliasCode + ",修改库存成功";
                jReturn.put("msg", error);
                jReturn.put("success", Boolean.TRUE);
            } else {
                // On a refusal the ERP's message and code are copied into the reply, and the
                // response is logged as an updateLedger interaction.
                error = jResponse.optString("message");
                jReturn.put("msg", error);
                jReturn.put("code", jResponse.optString("code"));
                CreateLog.saveLog("modifyStock", strResponse);
                JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", InteractionObjectType.productType.name(), InteractionLogType.updateLedger.name(), InteractionLogAction.p_inventory_update.name(), DateUtil.getNowTime(), jResponse.toString(), aliasCode, "0", "系统", "");
                //把errorMsg写入交互日志
                IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
            }
        } catch (SocketTimeoutException ste) {
            /** 修改库存超时，直接抛出异常 */
            throw new ERPSocketTimeoutException(ste.getMessage(), ste);
        } catch (Exception e) {
            // Other exceptions are printed, and the reply returns with success false.
            e.printStackTrace();
        }
        return jReturn;
    }

    /**
     * 回滚ERP库存.
     *
     * @param acId
     * @param whId
     * @param opLedger
     * @param aliasCode
     * @param modifyTime
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject modifyOrderERPLedgerForRollback(String acId, String whId, JSONArray opLedger, String aliasCode, String modifyTime) throws Exception {
        String strResponse;
        JSONObject jResponse;
        JSONObject jReturn = new JSONObject();
        jReturn.put("success", Boolean.FALSE);

        String error = "";
        // Same empty-ledger rule as modifyOrderERPLedger: it is reported in the reply, not thrown.
        if (opLedger == null || opLedger.length() <= 0) {
            error = "opLedger的值为空";
            jReturn.put("msg", error);
            return jReturn;
        }

        try {
            String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
            if (!thirdERP.equals("1")) {
                error = "没有启用宏远ERP对接";
                jReturn.put("msg", error);
                System.out.println(error);
                return jReturn;
            }


            String key = aliasCode;

            // Rolls back through the cancel-freeze operation. The caller's whId goes into the
            // ERP's key parameter, and the ledger is sent whole rather than reduced to SKU ids.
            strResponse = IsoneModulesEngine.thirdWebServiceMethodService.releaseThirdProductERPStock(acId, whId, opLedger);
            jResponse = new JSONObject(strResponse);
            // Success text joins the alias code with a fixed message. A refusal is logged under
            // modifyStockRoback and as an updateLedgerAsyn interaction.
            if (jResponse.optString("state").equals("true")) {
                error = aliasCode + ",回滚修改库存成功";
                jReturn.put("msg", error);
                jReturn.put("success", Boolean.TRUE);

            } else {
                error = jResponse.optString("message");
                jReturn.put("msg", error);
                jReturn.put("code", jResponse.optString("code"));
                CreateLog.saveLog("modifyStockRoback", strResponse);
                JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", InteractionObjectType.productType.name(), InteractionLogType.updateLedgerAsyn.name(), InteractionLogAction.p_inventory_update.name(), DateUtil.getNowTime(), jResponse.toString(), aliasCode, "0", "系统", "");
                //把errorMsg写入交互日志
                IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
            }
        } catch (SocketTimeoutException ste) {
            // Here a timeout registers no rollback and is not thrown; it becomes success false
            // with the timeout text in msg.
            jReturn.put("success", Boolean.FALSE);
            jReturn.put("msg", "修改库存超时" + ste.getMessage());
            ste.printStackTrace();
        } catch (Exception e) {
            jReturn.put("success", Boolean.FALSE);
            // Any other exception is also folded into the reply, so this method does not throw
            // once the ledger check has passed.
            jReturn.put("msg", "修改库存出异常" + e.getMessage());
            e.printStackTrace();
        }
        return jReturn;
    }

    /**
     * 直接修改ERP库存
     *
     * @param acId
     * @param opLedger
     * @param aliasCode
     * @param modifyTime
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject updateERPSkuStockInfo(String acId, JSONArray opLedger, String aliasCode, String modifyTime) throws Exception {
        JSONObject jReturn = new JSONObject();
        jReturn.put("success", Boolean.FALSE);

        String error = "";
        // A null or empty ledger returns at once with success false and a message.
        if (opLedger == null || opLedger.length() <= 0) {
            error = "opLedger的值为空";
            jReturn.put("msg", error);
            jReturn.put("success", Boolean.FALSE);
            return jReturn;
        }
        try {
            String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
            if (!thirdERP.equals("1")) {
                error = "没有启用宏远ERP对接";
                jReturn.put("msg", error);
                jReturn.put("success", Boolean.FALSE);
                System.out.println(error);
                return jReturn;
            }

            String key = aliasCode;

            // Calls the update operation, not the freeze, with the alias code as the key.
            String strResponse = IsoneModulesEngine.thirdWebServiceMethodService.updateLockThirdProductERPStock(acId, key, opLedger);
            JSONObject jResponse = new JSONObject(strResponse);
            if (jResponse.optString("state").equals("true")) {
                error = aliasCode + "订单对接成功，修改库存成功";
                jReturn.put("msg", error);
                jReturn.put("success", Boolean.TRUE);
            } else {
                error = jResponse.optString("message");
                jReturn.put("msg", error);
                jReturn.put("code", jResponse.optString("code"));
                jReturn.put("success", Boolean.FALSE);
                CreateLog.saveLog("updateStock", strResponse);
                // Logged with the same updateLedgerAsyn type as the rollback path.
                JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", InteractionObjectType.productType.name(), InteractionLogType.updateLedgerAsyn.name(), InteractionLogAction.p_inventory_update.name(), DateUtil.getNowTime(), jResponse.toString(), aliasCode, "0", "系统", "");
                //把errorMsg写入交互日志
                IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
            }
        } catch (SocketTimeoutException ste) {
            // Timeouts and other exceptions both return success false and save the reply itself
            // under updateStockRoback.
            jReturn.put("success", Boolean.FALSE);
            jReturn.put("msg", "修改库存超时" + ste.getMessage());
            CreateLog.saveLog("updateStockRoback",  jReturn.toString());
            ste.printStackTrace();
        } catch (Exception e) {
            jReturn.put("success", Boolean.FALSE);
            jReturn.put("msg", "修改库存出异常" + e.getMessage());
            CreateLog.saveLog("updateStockRoback", jReturn.toString());
            e.printStackTrace();
        }
        return jReturn;
    }
}
