/*
 * Tests the courier verify code and the waybill query in one flow. The test seeds a waybill with
 * two traces, fetches a code image from LogisticsVerifyCode, and reads the matching code back from
 * the partner endpoint's session table. It then queries the waybill through a courier that uses
 * Express100Service, once with that code and once with a different one. The PartnerStandIns class
 * rule serves the /kuaidi100 endpoints that call() reaches.
 */
package net.taltevan.logistics;

import static net.taltevan.thirdinterface.PartnerJobsTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.delivery.impl.Express100Service;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.thirdinterface.PartnerStandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The kuaidi100 verify code (/logistics/verifyCode) and the waybill query that uses it, against the kuaidi100 stand-in
 * (stubs/partners) at the shipped setting kuaidiUrl.
 */
public class LogisticsVerifyCodeJobsTest {

    /**
     * A class rule, so one PartnerStandIns runs for the whole class.
     */
    @ClassRule
    public static final PartnerStandIns STAND_INS = new PartnerStandIns();

    // the code image's session and code open the courier's waybill query; another code is refused
    @Test
    public void verifyCodeOpensWaybillQuery() throws Exception {
        String waybill = ShopFixture.unique("ST");
        // Stores a unique waybill for the company code shentong, with its traces listed newest
        // first.
        call("/kuaidi100/waybills", new JSONObject().put("com", "shentong").put("nu", waybill).put("data", new JSONArray()
                .put(new JSONObject().put("time", "2026-12-02 09:30:00").put("context", "delivered"))
                .put(new JSONObject().put("time", "2026-12-01 18:00:00").put("context", "picked up"))).toString());

        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/logistics/verifyCode");
        request.addParameter("com", "shentong");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new LogisticsVerifyCode().doGet(request, response);
        // The response body must decode as an image.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray())));
        // The logisticsSessionid cookie names the session, and calling the waybills endpoint with
        // no body returns its state, in which sessions maps each session to its code.
        String session = response.getCookie("logisticsSessionid").getValue();
        String code = new JSONObject(call("/kuaidi100/waybills", null)).getJSONObject("sessions").getString(session);

        ShopFixture shop = ShopFixture.shop();
        String orderId = shop.placeOrder(1).optString("id");
        // Each courier value is an innerName with a defaultValue; url points at the local
        // kuaidi100 query endpoint, and companyCode matches the seeded waybill.
        String courierId = shop.addCourier(new JSONObject().put("deliveryMerchantName", ShopFixture.unique("kuaidi100"))
                .put("deliveryMerchantAPI", Express100Service.class.getName()).put("values", new JSONObject()
                        .put("url", parameter("url", "http://127.0.0.1:9090/kuaidi100/query"))
                        .put("companyCode", parameter("companyCode", "shentong"))
                        .put("supportInterface", parameter("supportInterface", "Open_API_APICode_URL"))));

        JSONArray traces = IsoneModulesEngine.delMerchantService.getDeliveryInfoByBill(courierId, orderId, waybill, code, session);
        // Both traces come back oldest first: index 0 is the picked-up trace, and index 1 carries
        // the date part of its time as data and the waybill as bill.
        assertEquals(traces.toString(), 2, traces.length());
        assertEquals("picked up", traces.getJSONObject(0).getString("process"));
        assertEquals("2026-12-02", traces.getJSONObject(1).getString("data"));
        assertEquals(waybill, traces.getJSONObject(1).getString("bill"));

        // Adding one modulo 10000 always gives a different code while staying within four digits,
        // for example 9999 becomes 0.
        String wrong = String.valueOf((Integer.parseInt(code) + 1) % 10000);
        traces = IsoneModulesEngine.delMerchantService.getDeliveryInfoByBill(courierId, orderId, waybill, wrong, session);
        // A refused code returns an entry whose bill field holds the error message instead of a
        // trace.
        assertEquals("验证码出错！", traces.getJSONObject(0).getString("bill"));
    }

    /**
     * Builds one courier parameter in the innerName and defaultValue shape that addCourier takes.
     */
    private static JSONObject parameter(String innerName, String value) throws Exception {
        return new JSONObject().put("innerName", innerName).put("defaultValue", value);
    }
}
