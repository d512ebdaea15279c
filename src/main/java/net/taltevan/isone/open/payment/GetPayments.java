/*
 * Lists a merchant's payment methods in a reduced form for the open service interface. exec picks
 * which merchant id to use from the request, and getPayments loads that merchant's payments, drops
 * the payi_0 and payi_1 interfaces, and copies three fields of each into a result with code "0".
 */
package net.taltevan.isone.open.payment;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.IOpenService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取商家的支付方式列表（不含 payi_0、payi_1）
 *
 */
public class GetPayments implements IOpenService
{
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception
    {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        String merchantId = jParamInfo.optString("merchantId");
        // The request's merchantId is used only when the calling app merchant is head_merchant;
        // for any other caller the caller's own id replaces it, including a missing appMerchantId,
        // which optString turns into "".
        if (!appMerchantId.equals("head_merchant"))
        {
            merchantId = appMerchantId;
        }
        return getPayments(merchantId);
    }

    public static JSONObject getPayments(String merchantId) throws Exception
    {
        JSONArray recordList = new JSONArray();
        List<JSONObject> paymentList = IsoneModulesEngine.merchantPaymentService.getMerchantSimplePayments(merchantId);
        for (JSONObject jPayment : paymentList)
        {
            // 跳过 payi_0、payi_1 两种支付接口
            String payInterfaceId = jPayment.optString("payInterfaceId");
            if (payInterfaceId.equals("payi_0") || payInterfaceId.equals("payi_1"))
            {
                continue;
            }

            JSONObject jSmallPayment = new JSONObject();
            // The stored id is exposed as paymentId, while paymentName and payInterfaceId keep
            // their names.
            jSmallPayment.put("paymentId", jPayment.optString("id"));
            jSmallPayment.put("paymentName", jPayment.optString("paymentName"));
            jSmallPayment.put("payInterfaceId", jPayment.optString("payInterfaceId"));
            recordList.put(jSmallPayment);
        }

        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("payments", recordList);
        return jResult;
    }
}
