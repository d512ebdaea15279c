/*
 * Serves three encrypted card requests: a balance query, a payment and a refund. Each method takes
 * a key, an IV and a data string, and decrypts the data with DESEncryptUtil.decSign into a JSON
 * payload. It then reads the payload's fields and hands them to StoredCardHandler, returning that
 * handler's result. A blank decrypt result gives status -1, and any exception is caught and
 * returned as status -2 with the stack message, so failures come back in the status field rather
 * than as thrown exceptions.
 */
package net.taltevan.thirdinterface.huarunwanjia.utils;

import net.taltevan.isone.commons.DESEncryptUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.storedcard.service.utils.StoredCardHandler;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 预付卡交易管理
 */
public class CULCardTrading {
    /**
     * 预付卡余额查询
     * code 卡号,安全卡密码
     */
    public static JSONObject queryCulCard(String key, String iv, String data) throws Exception {
        try {
            // A blank decSign result is treated as failed parameter validation, and the request is
            // refused before any JSON is parsed.
            String code = DESEncryptUtil.decSign(key, iv, data);
            if (StringUtils.isBlank(code)) {
                return CULWSHelper.setResultInfo("-1", "参数验证不通过");
            }
            JSONObject jCode = new JSONObject(code);
            String cardNo = jCode.optString("cardNo");
            String cardPwd = jCode.optString("cardPwd");

            // The handler's result is returned as is; the third argument is always empty here.
            return StoredCardHandler.getStoredCardInfo(cardNo, cardPwd, "");
        } catch (Exception e) {
            e.printStackTrace();
            return CULWSHelper.setResultInfo("-2", "查询卡信息异常:" + ExceptionUtil.getStackMsg(e));
        }
    }

    /**
     * 刷预付卡购物
     * code
     * payAmount;//使用金额
     * billNO;//交易单据号
     * cardNo;//卡号
     * cardPwd;//安全卡密码
     * reason;操作说明
     */
    public static JSONObject culCardPay(String key, String iv, String data, String ip) throws Exception {
        try {
            String code = DESEncryptUtil.decSign(key, iv, data);
            if (StringUtils.isBlank(code)) {
                return CULWSHelper.setResultInfo("-1", "参数验证不通过");
            }
            JSONObject jCode = new JSONObject(code);
            String cardNo = jCode.optString("cardNo");
            String cardPwd = jCode.optString("cardPwd");
            String payAmount = jCode.optString("payAmount");
            String billNO = jCode.optString("billNO");
            String reason = jCode.optString("reason");

            JSONObject jCard = new JSONObject();
            jCard.put("cardNumber", cardNo);
            // The amount string passes through PriceUtil.multiply100 before reaching the handler
            // as usedAmount; a missing payAmount arrives as "" from optString.
            jCard.put("usedAmount", PriceUtil.multiply100(payAmount));
            jCard.put("cardPwd", cardPwd);

            JSONArray jUserCards = new JSONArray();
            jUserCards.put(jCard);

            // The merchant is fixed to head_merchant, and billNO fills both of the handler's bill
            // arguments, so the sale is tracked under the caller's bill number.
            JSONObject jResult = StoredCardHandler.useStoredCardPay(jUserCards, "head_merchant", billNO, billNO, ip, reason);
            // The card number is echoed into the handler's result for the caller.
            jResult.put("cardNo", cardNo);
            return jResult;
        } catch (Exception e) {
            e.printStackTrace();
            return CULWSHelper.setResultInfo("-2", "卡支付异常:" + ExceptionUtil.getStackMsg(e));
        }
    }

    /**
     * 订单预付卡退款
     * code
     * cardNo  卡号
     * refundAmount 退款金额
     * origBillNO 订单原号
     * reason 退款原因
     */
    public static JSONObject culCardRefund(String key, String iv, String data, String ip) throws Exception {
        try {
            String code = DESEncryptUtil.decSign(key, iv, data);
            if (StringUtils.isBlank(code)) {
                return CULWSHelper.setResultInfo("-1", "参数验证不通过");
            }

            JSONObject jCode = new JSONObject(code);
            String cardNo = jCode.optString("cardNo");
            String origBillNO = jCode.optString("origBillNO");
            String refundAmount = jCode.optString("refundAmount");
            String reason = jCode.optString("reason");

            // The refund is described as a temporary order whose aliasCode is the original bill
            // number and whose seller is head_merchant, matching what culCardPay charged under.
            JSONObject jTempOrder = new JSONObject();
            jTempOrder.put("aliasCode", origBillNO);//退款订单号
            JSONObject jSellerInfo = new JSONObject();
            jSellerInfo.put("merId", "head_merchant");
            jTempOrder.put("sellerInfo", jSellerInfo);

            // No password is sent for a refund; the card entry carries only the number and the
            // refund amount after multiply100.
            JSONObject jCard = new JSONObject();
            jCard.put("cardNumber", cardNo);
            jCard.put("usedAmount", PriceUtil.multiply100(refundAmount));
            JSONArray jUserCards = new JSONArray();
            jUserCards.put(jCard);
            return StoredCardHandler.rollbackStoredCardPay(jUserCards, jTempOrder, ip, reason);
        } catch (Exception e) {
            e.printStackTrace();
            return CULWSHelper.setResultInfo("-2", "卡退款异常:" + ExceptionUtil.getStackMsg(e));
        }
    }
}
