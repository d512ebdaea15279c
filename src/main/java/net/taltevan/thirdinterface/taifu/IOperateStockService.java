/*
 * Declares ERP stock operations keyed by an alias code: querying stock for a ledger or a single
 * SKU, locking and releasing ledger stock for an order, modifying an order's locked stock, with a
 * rollback variant, and updating SKU stock with a remark.
 */
package net.taltevan.thirdinterface.taifu;

import java.util.List;

import net.taltevan.isone.modules.interaction.bean.LockLedgerResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 第三方库存查询接口SERVICE.
 */
public interface IOperateStockService {

    public JSONObject getERPStockInfo(JSONArray opLedger, String aliasCode)throws Exception;

    public JSONObject getERPSkuStockInfo(JSONObject opLedger,String skuId, String aliasCode)throws Exception;

    /**
     * Locking returns a list of LockLedgerResult. Release returns a boolean, and the modify and
     * update methods return a JSONObject.
     */
    public List<LockLedgerResult> lockERPLedger(String aliasCode,JSONArray skuList, String orderNo,String type, String operateType, String flag) throws Exception;

    public boolean releaseERPLedger(String aliasCode, String merchantNo,JSONArray skuList, String type, String operateType) throws Exception;

    public JSONObject modifyOrderERPLedger( String aliasCode,JSONArray skuList, String orderNo,String type, String operateType , String flag) throws Exception;

    public JSONObject modifyOrderERPLedgerForRollback(String aliasCode, String merchantNo,JSONArray skuList, String type, String operateType) throws Exception;

    public JSONObject updateERPSkuStockInfo(String aliasCode,JSONArray skuList, String type, String remark) throws Exception;
}
