package net.taltevan.isone.modules.payment.applyimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderJobsTest;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.open.order.OrderUpdateToPayed;
import net.taltevan.isone.open.refundorder.RefundOrderAdd;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.thirdinterface.PartnerStandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

/** Huarun Tong refunds: a refund through a pay interface of class CRTPay goes, signed, to the /hrt stand-in. */
public class CrtPayRefundJobsTest {

    private static final String HRT = "http://127.0.0.1:9090/hrt/";
    @ClassRule
    public static final PartnerStandIns STAND_INS = new PartnerStandIns();

    // a refund of a paid order is refused while the merchant's key is wrong, then done with the right one
    @Test
    public void refundSignedAndDone() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String payInterfaceId = IsoneModulesEngine.payInterfaceService.addPayInterface(new JSONObject()
                .put("payInterfaceName", ShopFixture.unique("hrt")).put("payInterfaceAPI", CRTPay.class.getName()));
        IsoneModulesEngine.merchantPaymentService.addMerchantPayment(new JSONObject().put("payInterfaceId", payInterfaceId), shop.merchantId, payInterfaceId);
        String orderId = shop.placeOrder(1).optString("id");
        JSONArray pay = new JSONArray().put(new JSONObject().put("payInterfaceId", payInterfaceId).put("amount", "12.50").put("tradeNo", ShopFixture.unique("T")));
        assertEquals("0", OrderJobsTest.call(new OrderUpdateToPayed(), orderId, "payRecs", pay).optString("code"));
        String alias = OrderUtil.getOrderAliasCode(IsoneOrderEngine.orderService.getOrder(orderId));

        String code = ShopFixture.unique("HRT");
        HttpUtil.postRaw(HRT + "merchants", new JSONObject().put("merChantCode", code).put("key", "key" + code).toString(), new JSONObject());
        HttpUtil.postRaw(HRT + "payments", new JSONObject().put("merChantCode", code).put("outPayNo", alias).put("paidFee", "12.50").toString(), new JSONObject());
        JSONObject args = new JSONObject().put("url", HRT + "api").put("apis", "o2oRefund:crt.ec.public.doO2ORefund").put("merchantCode", code)
                .put("appSubId", "isone").put("version", "1.0").put("sign", "wrong");
        String argsId = "hrt_exchangeArg_" + shop.merchantId + "_Args";
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(argsId, args.toString());

        JSONObject added = new RefundOrderAdd().exec(new JSONObject().put("appMerchantId", "head_merchant").put("merchantId", shop.merchantId)
                .put("orderAliasCode", alias).put("refundType", "cancel").put("reason", "re_50001").put("totalRefundPrice", "12.50").put("factRefundPrice", "12.50")
                .put("refundInfo", new JSONArray().put(new JSONObject().put("refundInterfaceId", payInterfaceId).put("money", "12.50"))));
        assertEquals(added.toString(), "0", added.optString("code"));
        String refundId = added.optString("refundOrderId");

        JSONObject refused = RefundUtil.doRefund(IsoneModulesEngine.refundService.getRefund(refundId));
        assertFalse(refused.toString(), refused.optBoolean("state"));
        assertTrue(refused.optString("msg"), refused.optString("msg").contains("签名错误"));

        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(argsId, args.put("sign", "key" + code).toString());
        JSONObject done = RefundUtil.doRefund(IsoneModulesEngine.refundService.getRefund(refundId));
        assertTrue(done.toString(), done.optBoolean("state"));
        assertEquals("1", RefundUtil.getRefundInfo(IsoneModulesEngine.refundService.getRefund(refundId)).getJSONObject(0).optString("state"));
        JSONObject held = new JSONObject(HttpUtil.get(HRT)).getJSONObject("payments").getJSONObject(code + "/" + alias);
        assertEquals("12.50", held.getJSONArray("refunds").getJSONObject(0).getString("refundFee"));
    }
}
