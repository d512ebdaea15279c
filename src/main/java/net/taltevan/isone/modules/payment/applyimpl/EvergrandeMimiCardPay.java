/*
 * Implements only refunds for this payment interface; the payment, notification, query and
 * account-file methods return null or do nothing. refund reloads the refund document that owns the
 * given refund record and returns early if the record is already refunded (state 1). Otherwise it
 * runs the evergrandeMimiCard application's internal refund page through refundHandle. When that
 * page reports state "true", the record is marked state 2, the document's refund state is set and
 * the document is saved. Progress lines are collected in a buffer and written to the payment log
 * in the finally block after every return.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.appmarket.Is1AppMarketEngine;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EvergrandeMimiCardPay extends AbstractPayInterface {
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        return null;
    }

    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jPayRec,
                              String strMs, String signMs) throws Exception {
        return null;
    }

    /**
     * 发起退款申请
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        // Collects log lines across all branches; the finally block writes them even after early
        // returns and caught exceptions.
        StringBuffer bufferLogs = new StringBuffer();

        JSONObject jResult = new JSONObject();
        String msg = "";
        try {
            // 退款记录ID
            String refundRecId = jRefundRec.optString("id");
            // 退款单ID
            String refundDocId = RefundRecUtil
                    .getRefundDocIdByRefundRecId(refundRecId);
            bufferLogs.append("【^-^】退款记录refundRecId为" + refundRecId + "\n");
            bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + "\n");

            JSONObject jRefundDoc = IsoneModulesEngine.refundService
                    .getRefund(refundDocId);
            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在" + "\n");
                return QueryHelper.getReturnInfo(false,
                        "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在" + "\n");
                // A missing refund record is reported as a failure.
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为"
                        + refundRecId);
            }
            // A record already in state 1 returns success without sending a new request.
            String state = jRefundRec.optString("state"); // 1：已退款
            if (StringUtils.equals("1", state)) {
                bufferLogs.append("【^-^】已退款成功过" + "\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }
            // 发起退款申请
            JSONObject refundHandleResult = refundHandle(jRefundDoc);
            // Any value of state other than the string true, including the default false from
            // refundHandle, is a failure carrying the page's msg.
            if (!"true".equals(refundHandleResult.optString("state"))) {
                msg = refundHandleResult.optString("msg");
                bufferLogs.append("【^-^】请求退款申请失败，错误代码为" + msg + "\n");
                return QueryHelper.getReturnInfo(false, "请求退款申请失败，错误代码为"
                        + msg);
            } else {
                bufferLogs.append("【^-^】请求退款申请处理中" + "\n");
                msg = "请求退款申请处理中";
                // State 2 records that the request was accepted but the refund is not yet
                // confirmed.
                jRefundRec.put("state", "2");
                if (jRefundInfo.length() == 0) {
                    jRefundInfo.put(jRefundRec);
                }
                jRefundDoc.put("refundInfo", jRefundInfo);
                // RefundOrderUpdateUtil sets the document's refund state before updateRefundOrder
                // saves the whole document, both acting as u_sys.
                RefundOrderUpdateUtil
                        .setRefundState(jRefundDoc, "u_sys");
                IsoneModulesEngine.refundService.updateRefundOrder(
                        jRefundDoc.optString("id"), jRefundDoc, "u_sys");

                // Success is reported through the success key here, while every failure path
                // returns the object built by QueryHelper.getReturnInfo.
                jResult.put("success", true);
                jResult.put("msg", msg);
            }

        } catch (Exception e) {
            String error = "请求退款异常,原因为：" + e.getMessage();
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        } finally {
            // Logging errors are caught separately so they cannot replace the method's result.
            try {
                bufferLogs.append("【^-^】：系统处理数据结束" + "\n");
                PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund",
                        bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return jResult;
    }

    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        return null;
    }

    @Override
    public void downloadAccountFile(String paymentId, String date)
            throws Exception {
    }

    @Override
    public List<String> getAccountFileContent(String payInterfaceId,
                                              String date, String type, String merchantId, String encoding)
            throws Exception {
        return null;
    }

    /**
     * 通过 evergrandeMimiCard 应用的内部页面申请退款
     *
     * @param refundOrder 退款单
     * @return 返回结果
     * @throws Exception
     */
    private static JSONObject refundHandle(JSONObject refundOrder)
            throws Exception {
        // The result starts as a failure so that the null check and swallowed exceptions both
        // report state false.
        JSONObject refundHandle = new JSONObject();
        refundHandle.put("state", "false");
        try {
            if (refundOrder == null) {
                refundHandle.put("msg", "申请密蜜卡退款操作中获取退货单数据失败");
                return refundHandle;
            }
            Map params = new HashMap();
            Map output = new HashMap();
            params.put("refundOrderId", refundOrder.optString("id"));
            params.put("appId", "evergrandeMimiCard");

            // The internal page receives the refund document id and app id in params; the object
            // it puts under refundHandlerResult in output replaces the default result.
            Is1AppMarketEngine.pageExecutor.execInternalPage(
                    "evergrandeMimiCard",
                    "interaction/egmimiCardRefund.jsx",
                    "interaction/egmimiCardRefund.jsx",
                    params,
                    output
            );
            refundHandle = (JSONObject) output.get("refundHandlerResult");
        } catch (Exception e) {
            // Exceptions from the page are printed, and the default failure object, which has no
            // msg, is returned.
            e.printStackTrace();
        }
        return refundHandle;
    }

}
