/*
 * Adds an amount-based rollback variant: records are built from order info with a long price and a
 * description, and accessors read the price still needed, the discount and the price already
 * rolled back, plus saving and checking the result.
 */
package net.taltevan.isone.modules.order.orderaccountrollback;

import org.json.JSONObject;

public interface IOrderAccountMoneyRollback extends IOrderAccountRollbackService {

    JSONObject buildRollbackInfo(JSONObject orderInfo, String orderId, String rollbackId, long price, String desc) throws Exception;

    long getNeedRollbackPrice(JSONObject rollbackInfo) throws Exception;

    String getNeedRollbackDiscount(JSONObject rollbackInfo) throws Exception;

    long getHadRollbackPrice(JSONObject rollbackInfo) throws Exception;

    boolean saveRollbackResult(JSONObject rollbackInfo, String rollbackResultId, long rollbackValue) throws Exception;

    boolean checkRollbackResult(JSONObject rollbackInfo) throws Exception;
}
