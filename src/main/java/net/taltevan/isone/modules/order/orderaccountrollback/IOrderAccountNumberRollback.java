/*
 * Adds a number-based rollback variant: records are built from a list of number ids, the ids still
 * needed and those already rolled back are read as string lists, and results are saved with the
 * rolled-back ids.
 */
package net.taltevan.isone.modules.order.orderaccountrollback;

import java.util.List;

import org.json.JSONObject;

public interface IOrderAccountNumberRollback extends IOrderAccountRollbackService {

    JSONObject buildRollbackInfo(JSONObject orderInfo, String orderId, String rollbackId, List<String> numberIds) throws Exception;

    List<String> getNeedRollbackNumbs(JSONObject rollbackInfo) throws Exception;

    List<String> getHadRollbackNumbs(JSONObject rollbackInfo) throws Exception;

    boolean saveRollbackResult(JSONObject rollbackInfo, String rollbackResultId, List<String> hadRollbackBackNumIds) throws Exception;

    boolean checkRollbackResult(JSONObject rollbackInfo) throws Exception;
}
