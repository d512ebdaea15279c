/*
 * Connects sale orders to the exchange API: pushOrder only schedules an ExchangePushOrderTask on
 * the slow task runner, while queryLogisticsInfo and getOrderUrl call the API synchronously. Both
 * queries read platform and apiUrl from ZteExchangeUtil's system arguments, wrap order_no in a
 * request with the auth token, a function name and type "0", and post it through HttpClientUtil.
 * The reply wrapper holds an HTTP-level code and the API's own JSON body in "msg". That body is
 * parsed and flagged with "success", and any failure is written to the interaction log by addLog
 * before it is returned.
 */
package net.taltevan.thirdinterface.zte.impl;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.bean.InteractionObjectType;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.thirdinterface.zte.IZteOrderService;
import net.taltevan.thirdinterface.zte.task.ExchangePushOrderTask;
import net.taltevan.thirdinterface.zte.util.HttpClientUtil;
import net.taltevan.thirdinterface.zte.util.ZteExchangeUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ZteOrderService implements IZteOrderService {

    /**
     * 推送订单
     *
     * @param objId
     */
    public void pushOrder(String objId) {
        if (StringUtils.isBlank(objId)) {
            return;
        }
        // The task reads this as "orderId,attempt", e.g. "123,1"; starting at attempt 1 lets its
        // addTaskList schedule the first retry five minutes later.
        String newParam = objId + "," + "1";
        ExchangePushOrderTask exchangePushOrderTask = new ExchangePushOrderTask();
        exchangePushOrderTask.setParams(newParam);
        try {
            // Errors from submitting are only printed, so the caller cannot tell whether the push
            // was queued.
            IsoneJobsEngine.slowTaskRunner.submit(exchangePushOrderTask, 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询物流信息
     *
     * @param orderNo
     * @return
     * @throws Exception
     */
    public JSONObject queryLogisticsInfo(String orderNo) throws Exception {
        // A blank order number yields null rather than a result object, so callers must check for
        // null.
        if (StringUtils.isBlank(orderNo)) {
            return null;
        }
        JSONObject jSysArg = ZteExchangeUtil.getSysArgumentValue();
        String auth_token = ZteExchangeUtil.getAuthToken();
        JSONObject obj = new JSONObject();
        obj.put("order_no", orderNo);
        JSONObject jParam = new JSONObject();
        jParam.put("auth_token", auth_token);
        jParam.put("platform", jSysArg.optString("platform"));
        jParam.put("function", "query_logistics_info");
        jParam.put("type", "0");
        jParam.put("data", obj);
        JSONObject jResult = HttpClientUtil.post(jSysArg.optString("apiUrl"), jParam, 5000);
        int code = jResult.optInt("code");
        // Code 200 is the HTTP wrapper's status; the API's own answer is a JSON string in "msg"
        // and carries a second code.
        if (code == 200) {
            String msg = jResult.optString("msg");
            JSONObject returnObj = new JSONObject(msg);
            returnObj.optJSONObject("data");
            int returnCode = returnObj.optInt("code");
            // For query_logistics_info the API signals success with 1000; the parsed body is
            // returned with success=true and nothing is logged.
            if (returnCode == 1000) {
                returnObj.put("success", true);
                return returnObj;
            } else {
                // On a business error the parsed body is written back into the wrapper's "msg" as
                // a JSON string, so the log entry holds the full wrapper, while the caller gets
                // the parsed body flagged success=false.
                String returnMsg = returnObj.optString("msg");
                returnObj.put("msg", returnMsg);
                jResult.put("msg", returnObj.toString());
                returnObj.put("success", false);
                addLog(jResult, orderNo, InteractionLogAction.query_logistics_info.name());
                return returnObj;
            }
        } else {
            // HTTP-level failures return the wrapper itself, so callers see its code and msg
            // instead of the API's body.
            jResult.put("success", false);
            addLog(jResult, orderNo, InteractionLogAction.query_logistics_info.name());
            return jResult;
        }
    }

    /**
     * 查询跟踪链接
     *
     * @param orderNo
     * @return
     * @throws Exception
     */
    public JSONObject getOrderUrl(String orderNo) throws Exception {
        if (StringUtils.isBlank(orderNo)) {
            return null;
        }
        JSONObject jSysArg = ZteExchangeUtil.getSysArgumentValue();
        String auth_token = ZteExchangeUtil.getAuthToken();
        JSONObject obj = new JSONObject();
        obj.put("order_no", orderNo);
        JSONObject jParam = new JSONObject();
        jParam.put("auth_token", auth_token);
        jParam.put("platform", jSysArg.optString("platform"));
        jParam.put("function", "order_url");
        jParam.put("type", "0");
        jParam.put("data", obj);
        JSONObject jResult = HttpClientUtil.post(jSysArg.optString("apiUrl"), jParam, 5000);
        int code = jResult.optInt("code");
        if (code == 200) {
            String msg = jResult.optString("msg");
            JSONObject returnObj = new JSONObject(msg);
            returnObj.optJSONObject("data");
            int returnCode = returnObj.optInt("code");
            // Unlike queryLogisticsInfo, order_url counts 5000 as success; any other code, 1000
            // included, takes the failure path.
            if (returnCode == 5000) {
                returnObj.put("success", true);
                return returnObj;
            } else {
                String returnMsg = returnObj.optString("msg");
                returnObj.put("msg", returnMsg);
                jResult.put("msg", returnObj.toString());
                returnObj.put("success", false);
                addLog(jResult, orderNo, InteractionLogAction.order_url.name());
                return returnObj;
            }
        } else {
            jResult.put("success", false);
            addLog(jResult, orderNo, InteractionLogAction.order_url.name());
            return jResult;
        }
    }

    /**
     * Writes one interaction-log entry for a sale order, with type zte and action logAction,
     * holding the whole jResult as text and obj as the order reference, into the sub-list
     * getSubListName builds from interactionLog and a yyyyMMdd pattern.
     */
    public void addLog(JSONObject jResult, String obj, String logAction) throws Exception {
        JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", InteractionObjectType.saleOrderType.name(), InteractionLogType.zte.name(), logAction, DateUtil.getNowTime(), jResult.toString(), obj, "0", "系统", "");
        IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
    }

}
