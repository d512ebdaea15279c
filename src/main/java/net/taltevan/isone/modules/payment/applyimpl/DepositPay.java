/*
 * Refunds a buyer's refund record back to their prepaid deposit balance. refund checks the record,
 * loads the refund document it belongs to, and sends one wallet-return entry to the interaction
 * service. It then matches each per-item result to the document's refund detail lines, recording
 * failures or marking lines refunded and firing an event. Finally it recomputes the document state
 * and saves it as "u_sys". The page-building and bank-callback methods return null.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DepositPay extends AbstractPayInterface {

    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        // Always returns null; no payment page is built for this payment type.
        return null;
    }

    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        // Always returns null; no bank callback is handled here.
        return null;
    }

    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        // The result always has the same {success, msg} shape as getReturnInfo, so callers can
        // read both paths the same way.
        JSONObject jResult = new JSONObject();
        StringBuffer sb = new StringBuffer();
        StringBuffer bufferLogs = new StringBuffer(" 预存款充值卡接口退款开始:\n");
        JSONArray array = new JSONArray();

        // optString gives "" for a missing key, so an absent or whitespace-only value fails here.
        // Checks run in order money, refundWayId, id, and only the first missing one is reported.
        if (StringUtils.isBlank(jRefundRec.optString("money"))) {
            bufferLogs.append("退款信息缺少参数 money ，请与管理员联系！\n");
            return getReturnInfo(false, "退款信息缺少参数 money ，请与管理员联系！");
        }
        if (StringUtils.isBlank(jRefundRec.optString("refundWayId"))) {
            bufferLogs.append("退款信息缺少参数 refundWayId ，请与管理员联系！\n");
            return getReturnInfo(false, "退款信息缺少参数 refundWayId ，请与管理员联系！");
        }
        if (StringUtils.isBlank(jRefundRec.optString("id"))) {
            bufferLogs.append("退款信息缺少参数 refundRecId ，请与管理员联系！\n");
            return getReturnInfo(false, "退款信息缺少参数 refundRecId ，请与管理员联系！");
        }
        // The refund document id comes from the record id, and the whole document is loaded so
        // every detail line can be updated.
        String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(jRefundRec.optString("id"));
        JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
        if (jRefundDoc == null) {
            return getReturnInfo(false, "退款失败，找不到退款单ID是:" + refundDocId + "的退款单！");
        }
        JSONArray jRefundInfo = RefundOrderValueUtil.getRefundInfo(jRefundDoc);
        JSONObject jBuyerInfo = RefundOrderValueUtil.getBuyerInfo(jRefundDoc);
        String loginId = jBuyerInfo.optString("loginId");
        String isUserId = jBuyerInfo.optString("userId");
        String merchantId = jRefundDoc.optString("merchantId");
        JSONObject eWallet = new JSONObject();
        // org.json optLong returns 0 for non-numeric text, so money "abc" passes the blank check
        // but sends an amount of 0.
        long amount = jRefundRec.optLong("money");
        eWallet.put("eWallet", amount);
        eWallet.put("loginId", loginId);
        eWallet.put("buyerUserId", isUserId);
        eWallet.put("refundItemId", jRefundRec.optString("id"));
        eWallet.put("docId", jRefundDoc.optString("id"));
        array.put(eWallet);
        boolean isEWalletOk = true;
        long currentTime = 0;
        try {
            // 调用退款到预存款接口
            if (array != null && array.length() != 0) {
                JSONObject jEWalletBack = IsoneInteractionEngine.interactionService.returnEWallet(merchantId, array, true);
                // Overall success starts from the batch-level flag. Later it can only be switched
                // to false, never back to true.
                isEWalletOk = jEWalletBack.optBoolean("success");
                JSONArray jEWalletBackArr = jEWalletBack.optJSONArray("result");
                // Taken once before the loop, so every line refunded in this call gets the same
                // refundOrderTime.
                currentTime = System.currentTimeMillis();
                for (int i = 0; i < jEWalletBackArr.length(); i++) {
                    JSONObject jBack = jEWalletBackArr.optJSONObject(i);
                    boolean success = jBack.optBoolean("success");
                    String description = jBack.optString("error");
                    // 退预存款失败，则把失败信息记录下来
                    String refundItemId = jBack.optString("refundItemId");
                    // Results are matched to detail lines by id. A result whose refundItemId
                    // matches no line changes nothing and cannot clear the success flag.
                    for (int j = 0; j < jRefundInfo.length(); j++) {
                        JSONObject jDetail = jRefundInfo.optJSONObject(j);
                        if (refundItemId.equals(jDetail.optString("id"))) {
                            if (!success) {
                                jDetail.put("refundDescription", description);
                                sb.append("退预存款失败：" + description + "<br>");
                                isEWalletOk = false;
                            } else {
                                //退预存款成功，记录退款描述
                                // 触发退预存款成功事件
                                HashMap ctx = new HashMap<>();
                                ctx.put("orderAliasCode", jBack.optString("orderAliasCode"));
                                ctx.put("buyerUserId", jBack.optString("buyerUserId"));
                                ctx.put("refundId", jBack.optString("docId"));
                                ctx.put("refundItemId", jBack.optString("refundItemId"));
                                // The request sent the raw long amount, while the event gets that
                                // value run through PriceUtil.divide100.
                                ctx.put("eWallet", PriceUtil.divide100(jBack.optLong("eWallet")));
                                AdvancedEventBus.fire("eWallet_refundAfter", ctx);
                                jDetail.put("state", "1");
                                jDetail.put("refundOrderTime", currentTime);
                                jDetail.put("refundDescription", description);
                                // The refunded price is copied from the detail line's own money
                                // string, not from the amount the wallet service returned.
                                jDetail.put("factRefundPrice", jDetail.optString("money"));
                                // The refund interface's lowerLimit and expenseRation default
                                // values are copied onto the line. Each is skipped if the
                                // interface, its values or that entry is missing.
                                if (StringUtils.isNotBlank(jDetail.optString("refundInterfaceId"))) {
                                    JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(jDetail.optString("refundInterfaceId"));
                                    if (null != jPayInterface) {
                                        JSONObject valuesJson = jPayInterface.optJSONObject("values");
                                        if (null != valuesJson) {
                                            JSONObject lowerLimit = valuesJson.optJSONObject("lowerLimit");
                                            JSONObject expenseRation = valuesJson.optJSONObject("expenseRation");
                                            if (null != lowerLimit) {
                                                jDetail.put("lowerLimit", lowerLimit.optString("defaultValue"));
                                            }
                                            if (null != expenseRation) {
                                                jDetail.put("expenseRation", expenseRation.optString("defaultValue"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
                // 确定该张退款单状态
                jRefundDoc.put("refundInfo", jRefundInfo);
                // refundInfo is put back first so the state is computed from the updated lines.
                // The document is then saved, even if some lines failed.
                RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
                IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
                jResult.put("success", isEWalletOk);
                // With no item failures the msg is a fixed success text. Otherwise it joins each
                // failure reason, separated by <br>.
                jResult.put("msg", StringUtils.isBlank(sb.toString()) ? "修改退款单状态成功" : sb.toString());
            }
        } catch (Exception e) {
            // A thrown error, such as a missing "result" array, returns failure with the exception
            // message. If the throw comes before the update, the document is not saved.
            e.printStackTrace();
            isEWalletOk = false;
            sb.append("退预存款充值卡出现异常<br>");
            jResult.put("success", isEWalletOk);
            jResult.put("msg", e.getMessage());
        }
        return jResult;
    }

    /**
     * Builds the {success, msg} object used for the early validation and lookup failures.
     */
    private JSONObject getReturnInfo(boolean success, String msg) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("success", success);
        jResult.put("msg", msg);
        return jResult;

    }
}
