/*
 * Marks a return order as received into the warehouse and records the change. updateToInStorage
 * loads the order and rejects it with code 101 if it is missing, or with code 102 if it is already
 * in Warehousing_Y. It then writes the warehousing state and a per-state log entry into the
 * order's states object. Before the order is saved, checkAndAutoCreateRefund may roll back the
 * account and, for merchants linked to the ERP, create a refund order from the amounts built by
 * getRefundInfo. addLog then writes an OLT107 order log, and the caller receives code 0.
 */
package net.taltevan.isone.modules.order.afterservice.tools;

import java.util.Iterator;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.orderrefund.RefundHelper;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReturnOrderUpdateInStorageStateUtil {

    public static JSONObject updateToInStorage(String returnOrderId,
                                               String operatorId,
                                               String operatorUserName,
                                               String desc) throws Exception {
        JSONObject jReturnOrder = IsoneOrderEngine.afterService.getOrder(returnOrderId);
        if (jReturnOrder == null)
            return MessageHelper.getMessage("101", "退货单不存在");

        AfterSaleState inStorageState = ReturnOrderValueUtil.getWarehousingState(jReturnOrder);
        if (inStorageState.equals(AfterSaleState.Warehousing_Y))
            return MessageHelper.getMessage("102", "退货单为已入库状态，不允许重复操作");

        // An order without a states object gets an empty one attached, so the writes below always
        // have a parent to land in.
        JSONObject jStates = ReturnOrderValueUtil.getStates(jReturnOrder);
        if (jStates == null) {
            jStates = new JSONObject();
            jReturnOrder.put("states", jStates);
        }

        // One timestamp is shared by the state record and its log entry, so both show the same
        // modification time.
        String curTime = String.valueOf(System.currentTimeMillis());
        JSONObject jWarehousingState = jStates.optJSONObject("warehousingState");
        if (jWarehousingState == null) {
            jWarehousingState = new JSONObject();
            jStates.put("warehousingState", jWarehousingState);
        }

        jWarehousingState.put("state", AfterSaleState.Warehousing_Y.name());
        jWarehousingState.put("stateName", AfterSaleState.Warehousing_Y.getDesc());
        jWarehousingState.put("lastModifyUserId", operatorId);
        if (StringUtils.isNotBlank(operatorUserName))
            jWarehousingState.put("lastModifyUserName", operatorUserName);
        jWarehousingState.put("lastModifyTime", curTime);

        JSONObject jLogInfo = new JSONObject();
        jLogInfo.put("lastModifyUserId", operatorId);
        jLogInfo.put("lastModifyTime", curTime);
        if (StringUtils.isNotBlank(operatorUserName))
            jLogInfo.put("lastModifyUserName", operatorUserName);
        // The log entry is nested under the state's own name, for example the key "Warehousing_Y",
        // beside the flat state fields.
        jWarehousingState.put(AfterSaleState.Warehousing_Y.name(), jLogInfo);

        // The refund check runs before the order is persisted, so if it throws, the order is not
        // updated and no log is written.
        checkAndAutoCreateRefund(returnOrderId, jReturnOrder);
        IsoneOrderEngine.afterService.updateToInStorage(returnOrderId, jReturnOrder);
        // The old and new state labels are fixed texts; the 102 check above is what ensures the
        // order was not already in storage.
        String oldState = "未入库";
        String newState = "已入库";
        addLog(returnOrderId, oldState, newState, operatorId, desc);
        return MessageHelper.getMessage("0", "修改成功");
    }

    //未生成过退款单时，自动回退账户；与ERP对接时自动生成退款单
    private static void checkAndAutoCreateRefund(String returnOrderId, JSONObject jReturnOrder) throws Exception {

        // The refund lines are built before the generated-flag check, even though only the ERP
        // branch uses them.
        JSONArray jRefundInfo = getRefundInfo(jReturnOrder);
        String merchantId = jReturnOrder.optString("merchantId");
        String aliasCode = jReturnOrder.optString("aliasCode");
        String isGenerated = IsoneModulesEngine.refundService.getIsGenerated(aliasCode, "return");
        // The rollback and the ERP refund happen only when the refund service has no "1" flag for
        // this aliasCode and type "return"; with a "1" flag, this method does nothing.
        if (StringUtils.isBlank(isGenerated) || !isGenerated.equals("1")) {
            RefundHelper.autoRollBackAccount(jReturnOrder);
            boolean isWorkWithERP = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
            if (isWorkWithERP == true) {
                RefundHelper.autoRefundOrder(jRefundInfo, "return", returnOrderId, "u_0");
            }
        }
    }

    /**
     * Builds a fresh copy of each refund detail so that the money rewrite does not touch the
     * entries returned by RefundUtil.
     */
    private static JSONArray getRefundInfo(JSONObject jReturnOrder) throws Exception {
        JSONArray jRefundInfo = RefundUtil.getRefundInfo(jReturnOrder);
        JSONArray jResult = new JSONArray();
        int length = jRefundInfo.length();
        for (int i = 0; i < length; i++) {
            JSONObject jRefundDetail = jRefundInfo.optJSONObject(i);
            JSONObject jRefund = new JSONObject();
            // Every key and value of the detail is copied one by one into jRefund, so fields other
            // than money pass through unchanged.
            Map pricesMap = jRefundDetail.getObjectMap();
            Iterator it = pricesMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                Object value = entry.getValue();
                jRefund.put(key, value);
            }
            //分转换为元
            jRefund.put("money", PriceUtil.divide100(jRefund.optLong("money")));
            jResult.put(jRefund);
        }
        return jResult;
    }

    /**
     * Returns true as soon as one entry has money greater than 0; a null array, null entries and
     * zero or negative amounts all lead to false.
     */
    private static boolean isExistRefundInfo(JSONArray jRefundInfo) throws Exception {
        if (jRefundInfo != null) {
            for (int i = 0; i < jRefundInfo.length(); i++) {
                JSONObject jRefund = jRefundInfo.optJSONObject(i);
                if (jRefund != null) {
                    if (jRefund.optDouble("money") > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes an OLT107 log for the return order, with the operator's real name looked up only when
     * operatorId is not blank.
     */
    private static void addLog(String returnOrderId, String oldState, String newState, String operatorId, String description) throws Exception {
        JSONObject jLog = new JSONObject();
        String realName = "";
        if (StringUtils.isNotBlank(operatorId)) {
            JSONObject jUser = IsoneModulesEngine.userService.getUser(operatorId);
            // realName stays an empty string when the user lookup finds nothing.
            if (jUser != null)
                realName = UserUtil.getRealName(jUser);
        }

        jLog.put("userId", operatorId);
        jLog.put("realName", realName);
        jLog.put("createTime", String.valueOf(System.currentTimeMillis()));
        // A blank description is replaced by a default text, so the log always carries a
        // description.
        jLog.put("description", StringUtils.isBlank(description) ? "后台修改退货单状态" : description);
        jLog.put("oldState", oldState);
        jLog.put("newState", newState);
        IsoneOrderEngine.orderLogService.addLog(returnOrderId, OrderLogType.OLT107, jLog);
    }
}
