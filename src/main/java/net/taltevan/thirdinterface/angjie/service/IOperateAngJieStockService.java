/*
 * Declares ERP-ledger stock operations keyed by an ERP id: inventory queries for one SKU or for a
 * JSONArray of SKUs, locking a SKU list for an order and returning LockLedgerResult objects,
 * releasing that list with a true or false outcome, and modifying or rolling back an order's
 * ledger changes.
 */
package net.taltevan.thirdinterface.angjie.service;

import java.util.List;

import net.taltevan.isone.modules.interaction.bean.LockLedgerResult;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IOperateAngJieStockService {
    /**
     * @param jSkuList([skuId,qty]),params:*ec,ecId
     */
    public JSONObject getAngJieSkuInventoryList(JSONArray jSkuList,JSONObject params) throws Exception;

    /**
     * Overload of the list query that takes the ERP id directly instead of a params object.
     */
    public JSONObject getAngJieSkuInventoryList(JSONArray jSkuList,String cErpID) throws Exception;

   public JSONObject getAngJieSkuInventory(JSONObject SkuInfo, JSONObject pParams,String cErpID) throws Exception ;

   public List<LockLedgerResult> lockERPLedger(JSONArray jSkuList, String cErpID,String cOrderId,String cEcId,String orderType) throws Exception;
    /**
     * 成功则返回true,失败返回false
     */
    public boolean releaseERPLedger(JSONArray jSkuList, String cErpID,String cOrderId) throws Exception ;

    public JSONObject modifyOrderERPLedger(JSONArray jSkuList, String cErpID,String cOrderId,String cEcId,String orderType) throws Exception ;
    /**
     *用于回滚ddms库存变化
     */
    public JSONObject modifyOrderERPLedgerForRollback(JSONArray jSaleRecord, String cErpID,String cOrderId,String orderType) throws Exception ;
}
