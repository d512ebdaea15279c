/*
 * Turns a failed or timed-out inventory step of an order into a rollback record and hands it to a
 * shared store. Each method builds a JSON object with the order alias, merchant, affected items,
 * an operate type and a rollback type, and most add a time field for the step. Local stock
 * failures go to IsoneInteractionEngine.localInventoryRollback and ERP failures to
 * erpInventoryRollback. In both cases addRollbackObj then stamps the id and addTime and places the
 * record in the doing and all lists.
 */
package net.taltevan.isone.modules.interaction.rollback;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.rollback.bean.InventoryOperateType;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryRollbackHelper {

    /**
     * The release time is kept under releaseTime, and the record is marked as a release rollback
     * against local stock.
     */
    public static void addRollbackByAddOrderLocalReleaseFailure(JSONArray jReleaseFailureArray,String aliasCode,String merchantId,String releaseTime)throws Exception{

        JSONObject jRollback = new JSONObject();
        jRollback.put("aliasCode",aliasCode);
        jRollback.put("merId",merchantId);
        jRollback.put("releaseTime",releaseTime);
        jRollback.put("items",jReleaseFailureArray);
        jRollback.put("operateType",InventoryOperateType.AddOrderLocalReleaseFailure);
        jRollback.put("rollbackType","release");
        // Only exceptions from the store reach the caller; the boolean result of the add is
        // discarded.
        IsoneInteractionEngine.localInventoryRollback.addRollbackObj(merchantId,jRollback);

    }
    /**
     * Unlike the previous method, the time is stored under lockTime, with the same release
     * rollback type.
     */
    public static void addRollbackByAddOrderLockFailureLocalReleaseFailure(JSONArray jReleaseFailureArray,
                                                                           String aliasCode,String merchantId,String lockTime)throws Exception{

        JSONObject jRollback = new JSONObject();
        jRollback.put("aliasCode",aliasCode);
        jRollback.put("merId",merchantId);
        jRollback.put("lockTime",lockTime);
        jRollback.put("items",jReleaseFailureArray);
        jRollback.put("operateType",InventoryOperateType.AddOrderLockFailureLocalReleaseFailure);
        jRollback.put("rollbackType","release");
        IsoneInteractionEngine.localInventoryRollback.addRollbackObj(merchantId,jRollback);


    }
    /**
     * The only local record given the modify rollback type, with its time stored under modifyTime.
     */
    public static void addRollbackByModifyOrderFailureReleaseLocalFailure(JSONArray jReleaseFailureArray,String aliasCode,
                                                                          String merchantId,String modifyTime)throws Exception{

        JSONObject jRollback = new JSONObject();
        jRollback.put("aliasCode",aliasCode);
        jRollback.put("merId",merchantId);
        jRollback.put("modifyTime",modifyTime);
        jRollback.put("items",jReleaseFailureArray);
        jRollback.put("operateType",InventoryOperateType.ModifyOrderLocalReleaseFailure);
        jRollback.put("rollbackType","modify");
        IsoneInteractionEngine.localInventoryRollback.addRollbackObj(merchantId,jRollback);

    }

    //    InventoryOperateType.AddOrderERPLockTimeout
    public static void addRollbackByAddOrderLockTimeout(JSONArray opLedger,String userId, String lockTime,
                                                        String merchantId,String aliasCode,String key) throws Exception {

        // The lock key is stored with the items so the later rollback can refer to the same ERP
        // lock, together with the user who placed it.
        JSONObject jRollback = new JSONObject();
        jRollback.put("aliasCode", aliasCode);
        jRollback.put("key",key);//锁库时的Key
        jRollback.put("merId", merchantId);
        jRollback.put("userId", userId);
        jRollback.put("lockTime", lockTime);
        jRollback.put("items", opLedger);
        jRollback.put("operateType", InventoryOperateType.AddOrderERPLockTimeout);
        jRollback.put("rollbackType","release");
        IsoneInteractionEngine.erpInventoryRollback.addRollbackObj(merchantId,jRollback);

    }

    //    InventoryOperateType.AddOrderFailureERPReleaseTimeout
    public static void  addRollbackByFailureOrderReleaseTimeout(JSONArray opLedger,String merchantId,String aliasCode,String key) throws Exception {
        JSONObject jRollback = new JSONObject();
        jRollback.put("aliasCode",aliasCode);
        jRollback.put("key",key);//锁库时的Key
        jRollback.put("merId",merchantId);
        jRollback.put("items", opLedger);
        jRollback.put("operateType", InventoryOperateType.AddOrderFailureERPReleaseTimeout);
        jRollback.put("rollbackType","release");
        IsoneInteractionEngine.erpInventoryRollback.addRollbackObj(merchantId,jRollback);

    }
    //InventoryOperateType.AddOrderFailureERPReleaseFailure
    public static JSONObject addRollbackByFailureOrderReleaseFailure(JSONArray opLedger,String merchantId,String aliasCode) throws Exception {
        JSONObject jRollback = new JSONObject();
        jRollback.put("aliasCode",aliasCode);
        jRollback.put("merId",merchantId);
        jRollback.put("items", opLedger);
        jRollback.put("operateType", InventoryOperateType.AddOrderFailureERPReleaseFailure);
        jRollback.put("rollbackType","release");
        IsoneInteractionEngine.erpInventoryRollback.addRollbackObj(merchantId,jRollback);
        return jRollback;
    }

//    InventoryOperateType.UpdateOrderERPLockTimeout
    public static void   addRollbackByModifyOrderInvTimeout(JSONArray opLedger,String merchantId,String aliasCode,String userId, String modifyTime) throws Exception {
        JSONObject jRollback = new JSONObject();
        jRollback.put("aliasCode",aliasCode);
        jRollback.put("merId",merchantId);
        jRollback.put("userId", userId);
        jRollback.put("lockTime", modifyTime);
        jRollback.put("items", opLedger);
        jRollback.put("operateType", InventoryOperateType.UpdateOrderERPLockTimeout);
        jRollback.put("rollbackType","update");
        IsoneInteractionEngine.erpInventoryRollback.addRollbackObj(merchantId,jRollback);

    }
    //    InventoryOperateType.CancelOrderERPReleaseTimeout
    public static JSONObject addRollbackByCancelOrderReleaseTimeout(JSONArray opLedger,String merchantId,
                                                                    String aliasCode,String userId,String modifyTime) throws Exception {
        JSONObject jRollback = new JSONObject();
        jRollback.put("aliasCode",aliasCode);
        jRollback.put("merId",merchantId);
        jRollback.put("userId", userId);
        jRollback.put("lockTime", modifyTime);
        jRollback.put("items", opLedger);
        jRollback.put("operateType", InventoryOperateType.CancelOrderERPReleaseTimeout);
        jRollback.put("rollbackType","release");
        IsoneInteractionEngine.erpInventoryRollback.addRollbackObj(merchantId,jRollback);
        return jRollback;
    }
}
