package net.taltevan.isone.modules.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.applyimpl.TenPay;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpay.PartnerHelperBase;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** The banks' return and notify calls, through the callback entry (payment/router.jsp). */
public class PaymentCallbackJobsTest {

    private static final String KEY = "merchant-tenpay-key";

    /**
     * An order placed through the open API, whose open pay record the buyer then pays by TenPay (the merchant's
     * TenPay payment, set up here with its key, as a merchant sets it up).
     */
    private static JSONObject orderPaidByTenPay(ShopFixture shop) throws Exception {
        if (IsoneModulesEngine.payInterfaceService.getPayInterface(IPayInterfaceService.PAY_ID_TENPAY) == null) {
            IsoneModulesEngine.payInterfaceService.addPayInterface(new JSONObject().put("id", IPayInterfaceService.PAY_ID_TENPAY)
                    .put("payInterfaceName", "TenPay").put("isPayOnLine", "Y").put("payInterfaceAPI", TenPay.class.getName()));
        }
        JSONObject values = new JSONObject().put("key", new JSONObject().put("innerName", "key").put("value", KEY));
        IsoneModulesEngine.merchantPaymentService.addMerchantPayment(new JSONObject().put("payInterfaceId", IPayInterfaceService.PAY_ID_TENPAY)
                .put("merchantId", shop.merchantId).put("isInheritHeadMerchant", "N").put("values", values), shop.merchantId, IPayInterfaceService.PAY_ID_TENPAY);
        JSONObject order = shop.placeOrder(2);
        JSONObject payRecs = OrderUtil.getPayRecsInfo(order);
        JSONObject payRec = payRecs.getJSONObject((String) payRecs.keys().next());
        RealPayRecordUtil.resetInterface(payRec, IPayInterfaceService.PAY_ID_TENPAY, order);
        return payRec;
    }

    /** The bank's notify for the pay record: paid in full, signed with the given key. */
    private static MockHttpServletRequest tenPayNotify(JSONObject payRec, String signKey) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("out_trade_no", payRec.optString("payRecId"));
        params.put("trade_state", "0");
        params.put("trade_mode", "1");
        params.put("total_fee", payRec.optString("needPayMoneyAmount"));
        params.put("transaction_id", ShopFixture.unique("TX"));
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/payment/router.jsp");
        request.setParameters(params);
        request.setParameter("sign", PartnerHelperBase.buildPartnersign(PartnerHelperBase.paramFilter(params), "&key=" + signKey, "GBK"));
        return request;
    }

    private static JSONObject stored(JSONObject payRec) throws Exception {
        return IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
    }

    // A notify signed with another key is refused and changes nothing; the bank's signed notify marks the pay record
    // and the order paid.
    @Test
    public void bankNotifyPaysOrderAndForgedOneIsRefused() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        JSONObject payRec = orderPaidByTenPay(shop);
        String payRecId = payRec.optString("payRecId");
        assertEquals(payRec.optString("orderId"), IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId));

        assertNotEquals("", PaymentUtil.getFromBank(tenPayNotify(payRec, "forged-key")));
        JSONObject order = stored(payRec);
        assertEquals("0", OrderUtil.getPayRecsInfo(order).getJSONObject(payRecId).optString("state"));
        assertEquals(OrderState.p200, OrderUtil.getPayStateValue(OrderUtil.getStates(order)));

        assertEquals("", PaymentUtil.getFromBank(tenPayNotify(payRec, KEY)));
        order = stored(payRec);
        assertEquals("1", OrderUtil.getPayRecsInfo(order).getJSONObject(payRecId).optString("state"));
        assertEquals(OrderState.p201, OrderUtil.getPayStateValue(OrderUtil.getStates(order)));
    }
}
