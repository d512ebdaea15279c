package net.taltevan.thirdinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.openapi.OpenAPIUtils;
import net.taltevan.isone.modules.openapi.bean.ExecuteReport;
import net.taltevan.isone.modules.openapi.task.ImportOrderFromJingdongTask;
import net.taltevan.isone.modules.openapi.taobao.TaobaoOrderImportHelper;
import net.taltevan.isone.modules.openapi.taobao.TaobaoOrderUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.open.order.OrderUpdateToShipped;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Orders imported from the marketplaces (the partner stand-ins) are paid through the platform's pay interfaces of the marketplace. */
public class MarketplacePayInterfaceJobsTest {

    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        ShopFixture.start();
        server = partners.PartnerServer.start(9090);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /** The merchant takes on the platform's pay interface of that id. */
    private static void takesPayment(String merchantId, String payInterfaceId) throws Exception {
        IsoneModulesEngine.merchantPaymentService.addMerchantPayment(new JSONObject().put("payInterfaceId", payInterfaceId), merchantId, payInterfaceId);
    }

    private static JSONObject payRec(String orderId) throws Exception {
        JSONObject payRecs = OrderUtil.getPayRecsInfo(IsoneOrderEngine.orderService.getOrder(orderId));
        return payRecs.getJSONObject((String) payRecs.keys().next());
    }

    // A Taobao trade waiting for shipment comes in paid by Alipay guarantee (payi_108) and is shipped in the shop.
    @Test
    public void taobaoOrderPaidByAlipayGuaranteeAndShipped() throws Exception {
        ShopFixture f = ShopFixture.shop();
        String[] region = PartnerJobsTest.region();
        long tid = Long.parseLong(ShopFixture.unique("7"));
        PartnerJobsTest.call("/taobao/trades", new JSONObject().put("tid", tid).put("status", "WAIT_SELLER_SEND_GOODS").put("type", "fixed")
                .put("buyer_nick", ShopFixture.unique("tbbuyer")).put("created", "2026-12-01 10:00:00").put("modified", "2026-12-01 10:01:00")
                .put("payment", "31.00").put("post_fee", "6.00").put("price", "12.50").put("total_fee", "25.00").put("discount_fee", "0.00")
                .put("adjust_fee", "0.00").put("point_fee", 0).put("real_point_fee", 0).put("received_payment", "0.00").put("shipping_type", "express")
                .put("receiver_name", "Han Meimei").put("receiver_state", region[0]).put("receiver_city", region[1]).put("receiver_district", region[2])
                .put("receiver_address", "2 Short Road").put("receiver_mobile", "13900000000").put("receiver_zip", "100000")
                .put("orders", new JSONObject().put("order", new JSONArray().put(new JSONObject().put("num_iid", tid + 1).put("sku_id", tid + 2)
                        .put("outer_sku_id", f.realSkuId).put("outer_iid", f.realSkuId).put("num", 2).put("price", "12.50").put("total_fee", "25.00").put("payment", "25.00")
                        .put("discount_fee", "0.00").put("adjust_fee", "0.00").put("title", "product")))).toString());
        takesPayment(f.merchantId, "payi_108");
        String topUrl = "http://127.0.0.1:9090/taobao/router";
        JSONObject shop = new JSONObject().put("shopCode", ShopFixture.unique("tb")).put("merchantId", f.merchantId).put("topUrl", topUrl)
                .put("topAppkey", "key").put("topSecret", "secret").put("topSessionkey", "session").put("deliveryRuleId", f.deliveryRuleId);
        JSONObject log = new JSONObject();
        JSONArray trades = TaobaoOrderUtils.getTaobaoOrdersByTime("0", topUrl, "key", "secret", "session", "tid", "WAIT_SELLER_SEND_GOODS", 0, 0, log);
        TaobaoOrderImportHelper.doImportAllTaobaoOrder(trades, f.merchantId, "u_sys", shop, log, new ExecuteReport(), null);

        String orderId = OpenAPIUtils.getRelevanceOrderId(String.valueOf(tid), OpenAPIUtils.PLATFORM_TAOBAO);
        assertNotNull(log.toString(), orderId);
        assertEquals("payi_108", payRec(orderId).optString("payInterfaceId"));
        JSONObject shipped = new OrderUpdateToShipped().exec(new JSONObject().put("appMerchantId", "head_merchant").put("orderId", orderId)
                .put("logisticsId", f.addCourier()).put("waybill", "WB5"));
        assertEquals(shipped.toString(), "0", shipped.optString("code"));
        assertEquals(OrderState.p102, OrderUtil.getProcessStateValue(OrderUtil.getStates(IsoneOrderEngine.orderService.getOrder(orderId))));
    }

    // A JD order paid online comes in paid through JD's online pay interface (payi_210).
    @Test
    public void jingdongOrderPaidThroughJdOnlinePay() throws Exception {
        ShopFixture f = ShopFixture.shop();
        String[] region = PartnerJobsTest.region();
        String jdOrderId = ShopFixture.unique("9");
        PartnerJobsTest.call("/jd/orders", new JSONObject().put("order_id", jdOrderId).put("order_state", "WAIT_SELLER_STOCK_OUT").put("pin", ShopFixture.unique("jdbuyer"))
                .put("order_total_price", "25.00").put("order_payment", "31.00").put("freight_price", "6.00").put("seller_discount", "0").put("balance_used", "0")
                .put("order_start_time", "2026-12-01 10:00:00").put("payment_confirm_time", "2026-12-01 10:01:00").put("pay_type", "4-在线支付").put("coupon_detail_list", new JSONArray())
                .put("item_info_list", new JSONArray().put(new JSONObject().put("sku_id", "J" + jdOrderId).put("outer_sku_id", f.realSkuId)
                        .put("ware_id", "W" + jdOrderId).put("jd_price", "12.50").put("item_total", "2").put("sku_name", "product")))
                .put("consignee_info", new JSONObject().put("fullname", "Li Lei").put("full_address", "1 Long Road").put("mobile", "13800000000")
                        .put("province", region[0]).put("city", region[1]).put("county", region[2])).toString());
        JSONObject shop = new JSONObject().put("shopCode", ShopFixture.unique("jd")).put("merchantId", f.merchantId)
                .put("platformFlag", OpenAPIUtils.PLATFORM_JINGDONG).put("deliveryRuleId", f.deliveryRuleId).put("appKey", "key").put("appSecret", "secret").put("access_token", "token");
        takesPayment(f.merchantId, "payi_210");
        String shopId = IsoneModulesEngine.openPlatformShopService.addShop(f.merchantId, OpenAPIUtils.PLATFORM_JINGDONG, shop, "JD");
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("init_AutoUpdateQuantityToJingdongShopIds", new JSONObject().put("shopIds", shopId).toString());

        new ImportOrderFromJingdongTask().exec();

        String orderId = OpenAPIUtils.getRelevanceOrderId(jdOrderId, OpenAPIUtils.PLATFORM_JINGDONG);
        assertNotNull("not imported", orderId);
        assertEquals("payi_210", payRec(orderId).optString("payInterfaceId"));
    }
}
