/*
 * Sends order inventory work to one of two stock services: locking, releasing, modifying and
 * rolling back ERP stock ledgers. The merchant's third-party ERP docking setting picks the service
 * and is read on every call. Docking "1" goes to operateStockService, whose calls take extra
 * leading empty-string arguments, and "2" goes to operateAngJieStockService. Any other value falls
 * through to a default result: null, an empty list, false or success. The methods share no state,
 * and the rollback method rebuilds its SKU list from the stored order instead of taking ledger
 * data from the caller.
 */
package net.taltevan.thirdinterface.angjie;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.bean.LockLedgerResult;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.OrderCancelHelper;
import net.taltevan.thirdinterface.angjie.common.AngJieInterfaceUtil;
import net.taltevan.thirdinterface.taifu.ThirdUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AngJieProductInventoryHelper {

    /**
     * Looks up the order by the rollback's aliasCode and turns it into cancelled-inventory lines.
     * It then reduces those lines to skuId/merchantId pairs with the ThirdUtils or
     * AngJieInterfaceUtil helper that matches the docking value. The current time in milliseconds
     * is passed as the modification time, and null comes back when docking is neither "1" nor "2".
     */
    public static JSONObject doRollbackReleaseLedger(JSONObject jRollback) throws Exception{
        String orderAliasCode = jRollback.optString("aliasCode");
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
        JSONArray jBuySkuInfoArray = null;
        String merId = jRollback.optString("merId");
        String modifyTime = String.valueOf(System.currentTimeMillis());
        String third = MerchantSysArgumentUtil.getThirdERPDocking();
        JSONObject jReleaseResult = null;
        if (third.equals("1")) {// 太福接口
            jBuySkuInfoArray = OrderCancelHelper.buildOrderCancelInventoryInfoForAngJieERP(jOrder);//返回商品信息和商品量 skuid,count,merchantid
            JSONArray skuIds = ThirdUtils.getSkuIds(jBuySkuInfoArray, merId);
            jReleaseResult = IsoneModulesEngine.operateStockService.modifyOrderERPLedgerForRollback("", "", skuIds, orderAliasCode, modifyTime);
        } else if (third.equals("2")) {
            jBuySkuInfoArray = OrderCancelHelper.buildOrderCancelInventoryInfoForAngJieERP(jOrder);//返回商品信息和商品量 skuid,count,merchantid
            JSONArray skuIds = AngJieInterfaceUtil.getSkuIds(jBuySkuInfoArray, merId);
            jReleaseResult = IsoneModulesEngine.operateAngJieStockService.modifyOrderERPLedgerForRollback(skuIds, orderAliasCode, merId, modifyTime);
        }
        return jReleaseResult;
    }

    public static List<LockLedgerResult> lockLedger(JSONArray opLedger, String userId, String lockTime, String merchantId, String aliasCode) throws Exception{
        List<LockLedgerResult> listLock = new ArrayList<LockLedgerResult>();
        // Null or empty input returns an empty list without reading the docking setting, so
        // callers can always iterate the result.
        if(null == opLedger || 0 >= opLedger.length()){
            return listLock;
        }
        String thirdERPDocking = MerchantSysArgumentUtil.getThirdERPDocking();
        if (thirdERPDocking.equals("1")) {
            listLock = IsoneModulesEngine.operateStockService.lockERPLedger("", opLedger, userId, lockTime, merchantId, aliasCode);
        } else if (thirdERPDocking.equals("2")){
            listLock = IsoneModulesEngine.operateAngJieStockService.lockERPLedger(opLedger, userId, lockTime, merchantId, aliasCode);
        }
        return  listLock;
    }

    public static boolean releaseLedger(JSONArray opLedger, String aliasCode, String merchantId) throws Exception{
        String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
        // opLedger must be non-empty and hold an array at index 0, because getJSONArray throws
        // otherwise. Only that first inner array is sent to either service, and an empty one
        // returns false without a call.
        JSONArray opLedgerERP = opLedger.getJSONArray(0);
        if(null == opLedgerERP || 0 >= opLedgerERP.length()){
            return false;
        }
        if (thirdERP.equals("1")) {// 太福接口
            return  IsoneModulesEngine.operateStockService.releaseERPLedger("", "", opLedgerERP, merchantId, aliasCode);
        } else if(thirdERP.equals("2")){
            return IsoneModulesEngine.operateAngJieStockService.releaseERPLedger(opLedgerERP, merchantId, aliasCode);
        }
        return false;
    }

    public static JSONObject modifyOrderLedger(JSONArray opLedger, String userId, String modifyTime, String merchantId, String aliasCode) throws Exception{
        String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
        // Starts true, so null or empty input and an unrecognised docking value all report
        // success. Only a service reply without success=true turns it false.
        boolean modefyOrderThirdERP = true;
        if(null != opLedger && 0 < opLedger.length()){
            if (thirdERP.equals("1")) {
                // Docking "1" sends only the first inner array, and an empty one is skipped, while
                // docking "2" below sends the whole opLedger.
                JSONArray opLedgerERP = opLedger.getJSONArray(0);
                if(null != opLedgerERP && 0 < opLedgerERP.length()) {
                    JSONObject thirdResponse = IsoneModulesEngine.operateStockService.modifyOrderERPLedger("", opLedgerERP, userId, merchantId, aliasCode, modifyTime);
                    if (!thirdResponse.optBoolean("success")) {
                        modefyOrderThirdERP = false;
                    }
                }
            } else if (thirdERP.equals("2")) {
                JSONObject thirdResponse = IsoneModulesEngine.operateAngJieStockService.modifyOrderERPLedger(opLedger, userId, merchantId, aliasCode, modifyTime);
                if (!thirdResponse.optBoolean("success")) {
                    modefyOrderThirdERP = false;
                }
            }
        }
        // The reply is rebuilt as {success:true} or {success:false, msg}, so any other fields in
        // the service response are dropped.
        JSONObject jResult = new JSONObject();
        if(modefyOrderThirdERP){
            jResult.put("success",true);
        } else{
            jResult.put("success",false);
            jResult.put("msg","修改库存失败，请联系管理员");
        }
        return jResult;
    }
}
