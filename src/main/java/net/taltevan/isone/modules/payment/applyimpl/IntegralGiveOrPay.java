/*
 * Refunds an order paid in integral by turning one refund record into a single signed integral
 * entry, sending it to returnIntegral on the interaction service, and then marking the matching
 * refund info entries of the refund document. refund first requires money, refundWayId and id,
 * then resolves the refund document from the refund record id; early failures use getReturnInfo to
 * build the {success, msg} result. The way id sets the sign: payi_11 takes integral back, while
 * payi_4, payi_300 and payi_136 return it. Any other way leaves the array empty, so nothing is
 * sent and an empty JSON object is returned. getPayHTML and getFromBank return null.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/*
* 赠送积分与支付积分实现类
*
* */
public class IntegralGiveOrPay extends AbstractPayInterface {

    /**
     * Returns null for any pay record.
     */
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        return null;
    }

    /**
     * Returns null whatever the request, message and signature are.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        return null;
    }

    /**
     * Result holds success and msg; early validation failures return before any integral is sent.
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        JSONObject jResult = new JSONObject();
        StringBuffer sb = new StringBuffer();

        String accountTypeName = "";// 货币类型名称

        JSONObject moneyTypes = IsoneModulesEngine.priceService.getMoneyTypes();
        // The display name of moneytype_INTEGRAL is looked up once and reused in the failure text
        // appended to sb.
        accountTypeName = PriceUtil.getMoneyTypeName(moneyTypes, "moneytype_INTEGRAL", "name");// 货币类型名称

        StringBuffer bufferLogs = new StringBuffer(" " + accountTypeName + "接口退款开始:\n");

        JSONArray array = new JSONArray();
        //金额
        if (StringUtils.isBlank(jRefundRec.optString("money"))) {
            bufferLogs.append("退款信息缺少参数 money ，请与管理员联系！\n");

            return getReturnInfo(Boolean.FALSE, "退款信息缺少参数 money ，请与管理员联系！");
        }
        //退款方式
        if (StringUtils.isBlank(jRefundRec.optString("refundWayId"))) {
            bufferLogs.append("退款信息缺少参数 refundWayId ，请与管理员联系！\n");

            return getReturnInfo(Boolean.FALSE, "退款信息缺少参数 refundWayId ，请与管理员联系！");
        }
        //退款项id
        if (StringUtils.isBlank(jRefundRec.optString("id"))) {
            bufferLogs.append("退款信息缺少参数 refundRecId ，请与管理员联系！\n");

            return getReturnInfo(Boolean.FALSE, "退款信息缺少参数 refundRecId ，请与管理员联系！");
        }
        //得到退款单id
        String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(jRefundRec.optString("id"));

        JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId); // 退款订单
        if(jRefundDoc == null) {
            return getReturnInfo(Boolean.FALSE, "退款失败，找不到退款单ID是:" + refundDocId + "的退款单！");
        }
        JSONArray jRefundInfo = RefundOrderValueUtil.getRefundInfo(jRefundDoc); // 退款信息

        JSONObject jBuyerInfo = RefundOrderValueUtil.getBuyerInfo(jRefundDoc); // 买家信息

        // The buyer's loginId and userId are copied into the integral entry so the service knows
        // whose balance to change.
        String loginId = jBuyerInfo.optString("loginId");
        String isUserId = jBuyerInfo.optString("userId");
        String merchantId = jRefundDoc.optString("merchantId");

        String refundWayId = jRefundRec.optString("refundWayId");

        JSONObject integral = new JSONObject();

        // Deduction way: money 50 becomes integral -50.
        if (refundWayId.equals("payi_11")) {// 扣回积分
            // optLong yields 0 for a non-numeric value, which still passes the blank check above,
            // so such a record sends an entry of 0.
            long amount = jRefundRec.optLong("money");
            integral.put("integral", -amount);
            integral.put("loginId", loginId);
            integral.put("buyerUserId", isUserId);
            integral.put("refundItemId", jRefundRec.optString("id"));
            integral.put("docId", jRefundDoc.optString("id"));
            array.put(integral);
        } else if (refundWayId.equals("payi_4") || refundWayId.equals("payi_300")) {
            long amount = jRefundRec.optLong("money");
            integral.put("integral", amount);
            integral.put("loginId", loginId);
            integral.put("buyerUserId", isUserId);
            integral.put("refundItemId", jRefundRec.optString("id"));
            integral.put("docId", jRefundDoc.optString("id"));
            array.put(integral);
        } else if (refundWayId.equals("payi_136")) {
            long amount = jRefundRec.optLong("money");
            integral.put("integral", amount);
            integral.put("loginId", loginId);
            integral.put("buyerUserId", isUserId);
            integral.put("refundItemId", jRefundRec.optString("id"));
            integral.put("docId", jRefundDoc.optString("id"));
            array.put(integral);
        }

        // isIntegralOk keeps the service's overall flag; itemRefunded turns true once any matched
        // item reports success.
        boolean isIntegralOk = true; // 退款是否完成
        boolean itemRefunded = false; // 本退款项是否已退款

        long currentTime = 0L;

        try {
            // The array is non-empty only when refundWayId matched one of the ways above.
            if (array != null && array.length() != 0) {
                // 请求退还积分
                JSONObject jIntegralBack = IsoneInteractionEngine.interactionService.returnIntegral(merchantId, array, true);
                // The overall flag is kept separately from the per-item results in result, each of
                // which carries the refundItemId it belongs to.
                isIntegralOk = jIntegralBack.optBoolean("success");
                JSONArray jIntegralBackArr = jIntegralBack.optJSONArray("result");

                // One timestamp is shared by every item refunded in this call.
                currentTime = System.currentTimeMillis();

                for (int i = 0; i < jIntegralBackArr.length(); i++) {
                    JSONObject jBack = jIntegralBackArr.optJSONObject(i);
                    boolean success = jBack.optBoolean("success");
                    String description = jBack.optString("error");
                    String refundItemId = jBack.optString("refundItemId");
                    // Each service result is matched to refund info entries by id, so entries with
                    // no result keep their state.
                    for (int j = 0; j < jRefundInfo.length(); j++) {
                        JSONObject jDetail = jRefundInfo.optJSONObject(j);
                        if (refundItemId.equals(jDetail.optString("id"))) {
                            // A failed item keeps its state and only records the error text as its
                            // description.
                            if (!success) {
                                jDetail.put("refundDescription", description);// 退款描述
                                sb.append("退" + accountTypeName + "失败：" + description + "<br>");
                            } else {
                                jDetail.put("state", "1");// 退款状态：已退款
                                itemRefunded = true;
                                jDetail.put("refundOrderTime", currentTime);// 退款时间
                                jDetail.put("refundDescription", description);// 退款描述
                                // The actual refunded price is copied from the item's own money
                                // string.
                                jDetail.put("factRefundPrice", jDetail.optString("money"));
                                //支付手续费：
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


                // 修改退款单状态
                jRefundDoc.put("refundInfo", jRefundInfo);
                // The refund info is put back on the document first, so the state update and the
                // save below both work on the edited entries.
                RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
                IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
                // Success is reported even when some items failed; those failures only show in
                // msg, which replaces the default text when sb is not empty.
                jResult.put("success", Boolean.TRUE);
                jResult.put("msg", StringUtils.isBlank(sb.toString()) ? "修改退款单状态成功" : sb.toString());

                //订单回退通知
                if (isIntegralOk && itemRefunded && (refundWayId.equals("payi_4") || refundWayId.equals("payi_300") || refundWayId.equals("payi_136"))) {
                    String aliasCode = jRefundDoc.optString("orderAliasCode");
                    if (StringUtils.isNotBlank(aliasCode)) {
                        JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(aliasCode);

                        String amt = AccountTypeUtil.getShoppingIntegralName();
                        // The label uses the refund record's money and the order alias code; a
                        // null label means no notice is sent.
                        JSONObject jLabel = NoticeTemplateUtil.getAccountLabel(jOrder, jRefundRec.optLong("money"), "订单回退", amt + "退回,订单号为：" + aliasCode + "。");
                        if (jLabel != null) {
                            // The buyer and seller ids are read from the order found by its alias
                            // code.
                            IsoneModulesEngine.noticeTrigger.sendNotice(OrderUtil.getBuyerId(jOrder), "notice_55300", OrderUtil.getSellerId(jOrder),jLabel);
                        }
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            isIntegralOk = Boolean.FALSE;
            sb.append("退" + accountTypeName + "出现异常<br>");
            jResult.put("success", isIntegralOk);
            jResult.put("msg", e.getMessage());
        }


        return jResult;
    }

    /**
     * Builds the {success, msg} result used by the early returns in refund.
     */
    private JSONObject getReturnInfo(boolean success, String msg) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("success", success);
        jResult.put("msg", msg);
        return jResult;

    }

}
