/*
 * Runs refunds of paid orders end to end through pay-interface classes. Each test sets up a shop,
 * a pay interface and an order paid on it, then adds a refund order with RefundOrderAdd. It runs
 * RefundUtil.doRefund on the stored refund and checks both the returned state and the state
 * written into the refund's info. The CRTPay case reads its call arguments from content saved
 * under a per-merchant id and calls the local HTTP server at HRT, which the class rule keeps
 * running. The real-pay cases go through realPayRefund, which also stores a RealPayRecord that the
 * refund info points to, and the YijifuRealPay case runs its own gateway whose reply a shared
 * AtomicReference steers.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderJobsTest;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.payment.PaymentCallbackJobsTest;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Alipay_fuction;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.open.order.OrderUpdateToPayed;
import net.taltevan.isone.open.refundorder.RefundOrderAdd;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.thirdinterface.PartnerStandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

/** Refunds through a pay interface: Huarun Tong (class CRTPay, signed, to the /hrt stand-in), and real pay records' refunds (ABC, Yijifu). */
public class CrtPayRefundJobsTest {

    /**
     * Base URL of the local HTTP server. merchants, payments and api are paths under it, and a GET
     * on the base itself returns the server's held payments as JSON, which the first test reads at
     * its end.
     */
    private static final String HRT = "http://127.0.0.1:9090/hrt/";
    /**
     * As a class rule it is applied once around the whole class, so whatever it starts serves
     * every test here.
     */
    @ClassRule
    public static final PartnerStandIns STAND_INS = new PartnerStandIns();

    // a refund of a paid order is refused while the merchant's key is wrong, then done with the right one
    @Test
    public void refundSignedAndDone() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        // Registers a pay interface whose API class is CRTPay. The service hands back the id, and
        // the unique name keeps reruns against the same store apart.
        String payInterfaceId = IsoneModulesEngine.payInterfaceService.addPayInterface(new JSONObject()
                .put("payInterfaceName", ShopFixture.unique("hrt")).put("payInterfaceAPI", CRTPay.class.getName()));
        // Links the new interface to the shop's merchant, so a refund drawn on this interface id
        // resolves to CRTPay.
        IsoneModulesEngine.merchantPaymentService.addMerchantPayment(new JSONObject().put("payInterfaceId", payInterfaceId), shop.merchantId, payInterfaceId);
        String orderId = shop.placeOrder(1).optString("id");
        JSONArray pay = new JSONArray().put(new JSONObject().put("payInterfaceId", payInterfaceId).put("amount", "12.50").put("tradeNo", ShopFixture.unique("T")));
        // Marks the order paid with one pay record of 12.50 on the new interface; "0" is the
        // success code of the open call.
        assertEquals("0", OrderJobsTest.call(new OrderUpdateToPayed(), orderId, "payRecs", pay).optString("code"));
        // The alias code is the order number that both the refund order and the server's payment
        // are keyed by.
        String alias = OrderUtil.getOrderAliasCode(IsoneOrderEngine.orderService.getOrder(orderId));

        String code = ShopFixture.unique("HRT");
        // Registers the merchant on the server with the key "key"+code. Setting the sign argument
        // to that same text later is what turns the refusal into a completed refund.
        HttpUtil.postRaw(HRT + "merchants", new JSONObject().put("merChantCode", code).put("key", "key" + code).toString(), new JSONObject());
        // A payment of 12.50 under this merchant and alias gives the refund something to draw
        // against on the server.
        HttpUtil.postRaw(HRT + "payments", new JSONObject().put("merChantCode", code).put("outPayNo", alias).put("paidFee", "12.50").toString(), new JSONObject());
        // Arguments that CRTPay reads: endpoint, API name mapping, merchant code, sub-app id and
        // version. The sign starts as "wrong" so that the first refund is refused.
        JSONObject args = new JSONObject().put("url", HRT + "api").put("apis", "o2oRefund:crt.ec.public.doO2ORefund").put("merchantCode", code)
                .put("appSubId", "isone").put("version", "1.0").put("sign", "wrong");
        // The arguments are stored per merchant under this content id, so saving to it again
        // replaces them without rebuilding the refund.
        String argsId = "hrt_exchangeArg_" + shop.merchantId + "_Args";
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(argsId, args.toString());

        // A cancel refund of the full 12.50 with one refund-info entry drawn on the CRTPay
        // interface.
        JSONObject added = new RefundOrderAdd().exec(new JSONObject().put("appMerchantId", "head_merchant").put("merchantId", shop.merchantId)
                .put("orderAliasCode", alias).put("refundType", "cancel").put("reason", "re_50001").put("totalRefundPrice", "12.50").put("factRefundPrice", "12.50")
                .put("refundInfo", new JSONArray().put(new JSONObject().put("refundInterfaceId", payInterfaceId).put("money", "12.50"))));
        assertEquals(added.toString(), "0", added.optString("code"));
        String refundId = added.optString("refundOrderId");

        // The refund is fetched again from the service before each doRefund, so each run works on
        // the stored refund.
        JSONObject refused = RefundUtil.doRefund(IsoneModulesEngine.refundService.getRefund(refundId));
        assertFalse(refused.toString(), refused.optBoolean("state"));
        // The message is asserted to contain the text that the refund path reports when the server
        // rejects the sign.
        assertTrue(refused.optString("msg"), refused.optString("msg").contains("签名错误"));

        // JSONObject.put changes args in place, so only the sign differs, and the same refund id
        // is run again.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(argsId, args.put("sign", "key" + code).toString());
        JSONObject done = RefundUtil.doRefund(IsoneModulesEngine.refundService.getRefund(refundId));
        assertTrue(done.toString(), done.optBoolean("state"));
        // "1" in the first refund-info entry is the completed state, against "3" for failed and
        // "2" for accepted in the tests below.
        assertEquals("1", RefundUtil.getRefundInfo(IsoneModulesEngine.refundService.getRefund(refundId)).getJSONObject(0).optString("state"));
        // The server keys held payments as code/alias, and a refund entry of 12.50 there shows
        // that the call reached it.
        JSONObject held = new JSONObject(HttpUtil.get(HRT)).getJSONObject("payments").getJSONObject(code + "/" + alias);
        assertEquals("12.50", held.getJSONArray("refunds").getJSONObject(0).getString("refundFee"));
    }

    /** A refund of 12.50 of an order that a real pay record paid through the merchant's payment on a new pay interface of class api, with these settings; returns the refund order's id. */
    private static String realPayRefund(Class<?> api, String... settings) throws Exception {
        ShopFixture shop = ShopFixture.shop();
        // Here the interface id is made up and handed to addPayment, unlike the first test, where
        // the service assigns it.
        String payInterfaceId = ShopFixture.unique("payi_real");
        // settings are name/value pairs in turn, for example "partnerId", "2001"; passing none
        // leaves the payment without settings.
        String paymentId = PaymentCallbackJobsTest.addPayment(shop, payInterfaceId, api, settings);
        String orderId = shop.placeOrder(1).optString("id");
        JSONArray pay = new JSONArray().put(new JSONObject().put("payInterfaceId", payInterfaceId).put("amount", "12.50").put("tradeNo", ShopFixture.unique("T")));
        assertEquals("0", OrderJobsTest.call(new OrderUpdateToPayed(), orderId, "payRecs", pay).optString("code"));
        // A paid record for the full 12.50 that ties the order to the merchant's payment and the
        // interface; the bank serial is unique per run.
        RealPayRecord rec = new RealPayRecord();
        rec.setMerchantId(shop.merchantId);
        rec.setOrderIds(orderId);
        rec.setPaymentId(paymentId);
        rec.setPayInterfaceId(payInterfaceId);
        rec.setPayState("paid");
        rec.setBankSN(ShopFixture.unique("B"));
        rec.setNeedPayMoneyAmount(new BigDecimal("12.50"));
        rec.setPaidMoneyAmount(new BigDecimal("12.50"));
        // getOuterId is read only after this add, for the refund info's realPayRecId, so the
        // record must be stored before the refund is added.
        IsoneModulesEngine.realPayRecordService.addRealPayRecord(rec);
        String alias = OrderUtil.getOrderAliasCode(IsoneOrderEngine.orderService.getOrder(orderId));
        JSONObject added = new RefundOrderAdd().exec(new JSONObject().put("appMerchantId", "head_merchant").put("merchantId", shop.merchantId)
                .put("orderAliasCode", alias).put("refundType", "cancel").put("reason", "re_50001").put("totalRefundPrice", "12.50").put("factRefundPrice", "12.50")
                .put("refundInfo", new JSONArray().put(new JSONObject().put("refundInterfaceId", payInterfaceId).put("money", "12.50").put("realPayRecId", rec.getOuterId()))));
        assertEquals(added.toString(), "0", added.optString("code"));
        return added.optString("refundOrderId");
    }

    // ABC: a refund that the bank answers with a return code other than 0000 (here its client finds no merchant
    // settings) is reported failed, and its record stays failed
    @Test
    public void abcPayRefundRefusedByBankFails() throws Exception {
        // No settings are passed to the pay interface here.
        String refundId = realPayRefund(AbcPayRealPay.class);
        JSONObject refused = RefundUtil.doRefund(IsoneModulesEngine.refundService.getRefund(refundId));
        assertFalse(refused.toString(), refused.optBoolean("state"));
        assertTrue(refused.optString("msg"), refused.optString("msg").contains("退款失败"));
        // "3" read back from the stored refund shows that the failure was written to the record,
        // not only returned.
        assertEquals("3", RefundUtil.getRefundInfo(IsoneModulesEngine.refundService.getRefund(refundId)).getJSONObject(0).optString("state"));
    }

    // Yijifu: a refund whose status the gateway gives as failed is reported failed; tried again and still processing,
    // it is taken as accepted
    @Test
    public void yijifuRefundFailedStatusFails() throws Exception {
        // Shared by the gateway handler and the test, so setting it between refund runs changes
        // the next reply without restarting the server.
        AtomicReference<String> status = new AtomicReference<String>("FAIL");
        // Each request gets a success envelope carrying the current refund status, signed with the
        // same key as the payment settings. The reply's sign therefore matches and only
        // refundStatus varies between runs.
        HttpServer gateway = PaymentCallbackJobsTest.bank(call -> {
            Map<String, String> reply = new HashMap<String, String>();
            reply.put("success", "true");
            reply.put("resultCode", "EXECUTE_SUCCESS");
            reply.put("refundStatus", status.get());
            reply.put("outOrderNo", ShopFixture.unique("O"));
            reply.put("tradeNo", ShopFixture.unique("R"));
            // The sign is computed after every other field is put, so it covers all of them, and
            // is then added to the map that gets serialized.
            reply.put("sign", Alipay_fuction.sign(reply, "yijifu-key", "utf-8"));
            return new JSONObject(reply).toString();
        });
        try {
            // The server's own port is used for both the gateway and the refund URL settings.
            String url = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/gateway";
            // Settings as name/value pairs; "key" must equal the key the gateway signs with.
            String refundId = realPayRefund(YijifuRealPay.class, "payGateway", url, "refundUrl", url, "partnerId", "2001", "key", "yijifu-key");
            JSONObject refused = RefundUtil.doRefund(IsoneModulesEngine.refundService.getRefund(refundId));
            assertFalse(refused.toString(), refused.optBoolean("state"));
            assertTrue(refused.optString("msg"), refused.optString("msg").contains("FAIL"));
            // "3" is the failed state, kept on the record after the FAIL reply.
            assertEquals("3", RefundUtil.getRefundInfo(IsoneModulesEngine.refundService.getRefund(refundId)).getJSONObject(0).optString("state"));

            // The same refund is run again; with PROCESSING it is reported as a success and stored
            // as "2", accepted, rather than "1", done.
            status.set("PROCESSING");
            JSONObject accepted = RefundUtil.doRefund(IsoneModulesEngine.refundService.getRefund(refundId));
            assertTrue(accepted.toString(), accepted.optBoolean("state"));
            assertEquals("2", RefundUtil.getRefundInfo(IsoneModulesEngine.refundService.getRefund(refundId)).getJSONObject(0).optString("state"));
        } finally {
            // Stopped in finally so that a failing assertion does not leave the gateway's port
            // bound.
            gateway.stop(0);
        }
    }
}
