/*
 * Sends a refund request for one refund record to the CRT payment exchange and writes the outcome
 * back into the refund document. refund() walks from the refund record to its refund document, the
 * merchant's exchange arguments and the original order's payment record. At the first missing
 * piece it returns a result with success false and a message. It then builds a do.o2o.refund
 * request, posts it, and passes the returned data to updateRefundDoc, which marks the matching
 * record refunded or stores the error message before saving the document. Payment HTML and bank
 * callbacks are not handled here; both return null.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.thirdinterface.crt.CRTExchangeUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CRTPay extends AbstractPayInterface {

    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        return null;
    }

    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        return null;
    }

    /**
     * 华润通退款申请
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        // success starts false so every early return reports failure; only the exchange result
        // further down can set it to true.
        JSONObject jResult = new JSONObject();
        jResult.put("success", false);
        if (jRefundRec == null) {
            jResult.put("msg", "退款记录不能为空");
            return jResult;
        }
        String refundRecId = jRefundRec.optString("id");
        String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
        JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
        if (jRefundDoc == null) {
            jResult.put("msg", "退款失败，找不到退款单ID是:" + refundDocId + "的退款单！");
            return jResult;
        }
        String merchantId = jRefundDoc.optString("merchantId");
        JSONObject jArgs = CRTExchangeUtil.getExchangeArgs(merchantId);
        if (jArgs == null) {
            jResult.put("msg", "该商家" + merchantId + "华润通对接参数未配置");
            return jResult;
        }
        String orderAliasCode = jRefundDoc.optString("orderAliasCode");
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
        if (jOrder == null) {
            jResult.put("msg", "取不到退款单对应的订单:" + orderAliasCode);
            return jResult;
        }
        JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
        if (jPayRecs == null) {
            jResult.put("msg", "原订单没有支付信息:" + orderAliasCode);
            return jResult;
        }
        String payRecId = jRefundRec.optString("payRecId");
        // Pay records are keyed by pay record id, so the refund record's payRecId selects the
        // original payment whose amount is sent as paidFee.
        JSONObject jPayRec = jPayRecs.optJSONObject(payRecId);
        if (jPayRec == null) {
            jResult.put("msg", "原订单没有对应的支付信息:" + orderAliasCode + ",支付单号:" + payRecId);
            return jResult;
        }
        JSONObject jReason = jRefundDoc.optJSONObject("reason");

        JSONObject jPostData = new JSONObject();
        jPostData.put("method", "do.o2o.refund");
        jPostData.put("dec", "");
        jPostData.put("merChantCode", jArgs.optString("merchantCode"));
        jPostData.put("name", "华润通o2o订单：" + jRefundDoc.optString("orderAliasCode"));
        jPostData.put("outPayNo", jRefundDoc.optString("orderAliasCode"));
        // The exchange gets the record id with its "refundRec_" prefix removed, so "refundRec_123"
        // is sent as "123".
        jPostData.put("outRefundId", jRefundRec.optString("id").replaceAll("refundRec_", ""));
        // Stored amounts are longs that go through PriceUtil.divide100 before sending, and the
        // same applies to refundFee below.
        jPostData.put("paidFee", PriceUtil.divide100(jPayRec.optLong("payMoneyAmount")));
        // The refund way id, not a pay interface id, is mapped here; an id that getPayType does
        // not know puts null into payType.
        jPostData.put("payType", getPayType(jRefundRec.optString("refundWayId")));
        jPostData.put("refundFee", PriceUtil.divide100(jRefundRec.optLong("money")));
        jPostData.put("refundPointFee", "0.00");
        jPostData.put("refundReason", jReason == null ? "" : jReason.optString("name"));
        jPostData.put("shopId", jArgs.optString("ewjShopId"));
        jPostData.put("totalPointFee", "0.00");
        jPostData.put("merchantId", jRefundDoc.optString("merchantId"));

        JSONObject result = CRTExchangeUtil.postToCRT(jPostData,"o2oRefund");
        // Success depends only on the exchange state being "ok", while the refund document is
        // updated from returnData whatever that state is.
        jResult.put("success",StringUtils.equals(result.optString("state"),"ok"));
        jResult.put("msg",result.optString("msg"));
        JSONObject returnData = result.optJSONObject("returnData");
        // updateRefundDoc does nothing when the exchange returns no returnData.
        updateRefundDoc(returnData,jRefundDoc,jRefundRec);
        return jResult;
    }


    /**
     * 退款申请后返回的数据 更新refundDoc
     */
    private void updateRefundDoc(JSONObject returnData, JSONObject jRefundDoc, JSONObject jRefundRec) throws Exception {
        if (returnData == null || jRefundDoc == null) {
            return;
        }
        JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
        // The record is looked up again inside the document's refundInfo array so that the edits
        // below change the array that gets saved.
        jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, jRefundRec.optString("id"));
        String isSuccess = returnData.optString("isSuccess");
        if (StringUtils.equals(isSuccess, "success")) {
            String refundInterfaceId = jRefundRec.optString("refundInterfaceId");
            // A payi_103_hrt record goes to state 2; every other interface goes to state 1.
            if (StringUtils.equals("payi_103_hrt", refundInterfaceId)) {
                //银联退款
                jRefundRec.put("state", "2");
            } else {
                jRefundRec.put("state", "1");
            }
            // The actual refund price is set to the full requested money, and the order time is
            // stamped in epoch milliseconds.
            jRefundRec.put("factRefundPrice", jRefundRec.optLong("money"));
            jRefundRec.put("refundOrderTime", System.currentTimeMillis());

            // The array is put back before setRefundState so the state update and the save both
            // see the changed record.
            jRefundDoc.put("refundInfo", jRefundInfo);
            RefundOrderUpdateUtil.setRefundState(jRefundDoc,"u_sys");
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc,"u_sys");
        }else{
            // On failure only the exchange's error message is stored as the record's remark, and
            // the document is still saved under "u_sys".
            jRefundRec.put("remark",returnData.optString("errorMsg"));
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc,"u_sys");
        }
    }

    /**
     * 支付接口id转化为华润通支付方式
     */
    private String getPayType(String payInterfaceId) throws Exception {
        // Five interface ids map to exchange pay type names; any other value, including null,
        // returns null.
        if (StringUtils.equals(payInterfaceId, "payi_129_hrt")) {
            return "weixinPay";
        } else if (StringUtils.equals(payInterfaceId, "payi_138_hrt")) {
            return "crPay";
        } else if (StringUtils.equals(payInterfaceId, "payi_132_hrt")) {
            return "aliPay";
        } else if (StringUtils.equals(payInterfaceId, "payi_103_hrt")) {
            return "unionAppPay";
        } else if (StringUtils.equals(payInterfaceId, "payi_153_hrt")) {
            return "wexinH5Pay";
        } else {
            return null;
        }
    }
}
