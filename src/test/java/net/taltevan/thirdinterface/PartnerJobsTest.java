/*
 * Runs the partner-platform imports and exports and the DSS feeds end to end. Most tests build a
 * shop with ShopFixture and seed the partner side by posting JSON through call. They then run the
 * real task, helper or controller, read the partner's held data back with a GET through call, and
 * check the local order, account or list. JUnit wraps the whole class in STAND_INS once, and every
 * call and every configured partner client here depends on its endpoints. Tests that change global
 * state reset it in finally blocks: a static field set by reflection, system arguments, or stored
 * content.
 */
package net.taltevan.thirdinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.column.ColumnSearchArgs;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.process.NormalTaskProcess;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.machineRecommend.IsoneMachineRecommendEngine;
import net.taltevan.isone.modules.merchant.MerchantJobsTest;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.openapi.OpenAPIUtils;
import net.taltevan.isone.modules.openapi.PlatformShopUtil;
import net.taltevan.isone.modules.openapi.bean.ExecuteReport;
import net.taltevan.isone.modules.openapi.task.ImportOrderFromJingdongTask;
import net.taltevan.isone.modules.openapi.taobao.TaobaoOrderImportHelper;
import net.taltevan.isone.modules.openapi.taobao.TaobaoOrderUtils;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.OrderJobsTest;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.user.MemberGradeUtil;
import net.taltevan.isone.modules.order.bean.RefOrderType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DssUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.dss.MemberListService;
import net.taltevan.isone.open.logistics.DelMerchantAdd;
import net.taltevan.isone.open.order.OrderAdd;
import net.taltevan.isone.open.order.OrderUpdateToShipped;
import net.taltevan.isone.openwebservice.bdemall.util.CashCardHandlerWS;
import net.taltevan.isone.statistics.process.OtherStatisticsProcess;
import net.taltevan.isone.functions.product.ProductFunction;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.statistics.process.ProductSalesProcess;
import net.taltevan.isone.tasks.dss.SendOrderToDssTask;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.thirdinterface.angjie.process.ExchangeConfirmOrderDataToAngJieProcess;
import net.taltevan.thirdinterface.angjie.webService.ECMember.impl.ECMemberInterfaceServiceImpl;
import net.taltevan.thirdinterface.huarunwanjia.utils.CashCardHandlerWSHR;
import net.taltevan.thirdinterface.suning.SuNingOrderUtil;
import net.taltevan.thirdinterface.taifu.utils.CashCardHandlerWStf;
import net.taltevan.thirdinterface.zhuozhi.controller.UpdateOrderLogisticsInfoController;
import net.taltevan.thirdinterface.zte.IZteOrderService;
import net.taltevan.thirdinterface.zte.task.ExchangePushOrderTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sun.net.httpserver.HttpServer;

/**
 * The partner integrations and the DSS feeds against the partner stand-ins (stubs/partners), started here in-process on the
 * port the shipped settings name.
 */
public class PartnerJobsTest {

    private static final String PARTNERS = "http://127.0.0.1:9090";
    /**
     * As a class rule it runs once around all tests of the class. Each test therefore keys its
     * partner data with ShopFixture.unique values, so entries made by different tests do not
     * collide.
     */
    @ClassRule
    public static final PartnerStandIns STAND_INS = new PartnerStandIns();

    /**
     * Sends one request and returns the whole reply body decoded as UTF-8. A null body gives a
     * plain GET, used to read what a partner holds. A body is written as UTF-8, and
     * setDoOutput(true) makes HttpURLConnection send it as a POST, which seeds or changes partner
     * data. An HTTP error status makes getInputStream throw, so a refused request fails the
     * calling test instead of returning a body.
     */
    public static String call(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(PARTNERS + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Opening the input stream completes the exchange; for a GET this is where the request is
        // actually sent.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The merchant takes payments through the platform's seeded pay interface of that id (JD online, Alipay guarantee, ...). */
    static void takesPayment(String merchantId, String payInterfaceId) throws Exception {
        // Registers payInterfaceId as a payment of the merchant, passing the id both inside the
        // JSON and as its own argument. Both import tests call this before importing and then
        // expect that id in the order's pay record.
        IsoneModulesEngine.merchantPaymentService.addMerchantPayment(new JSONObject().put("payInterfaceId", payInterfaceId), merchantId, payInterfaceId);
    }

    /** A province, city and district of this site's regions (under the country), indexed; their names. */
    static String[] region() throws Exception {
        // The unique suffix keeps each call's names distinct: suffix n gives "Prov"+n, "City"+n
        // and "Dist"+n, so the search by name below can only match this call's district.
        String n = ShopFixture.unique("");
        String[] names = {"Prov" + n, "City" + n, "Dist" + n};
        // A new country column is added under col_region on every call; its id becomes the first
        // parent.
        String parent = IsoneBaseEngine.columnService.addToColumn("col_region", new JSONObject().put("name", "中国").put("columntype", "coltype_RegionMgt"));
        for (String name : names) {
            // Each added column becomes the parent of the next, so the three names form one path
            // country, province, city, district.
            parent = IsoneBaseEngine.columnService.addToColumn(parent, new JSONObject().put("name", name).put("columntype", "coltype_RegionMgt"));
        }
        ColumnSearchArgs args = new ColumnSearchArgs();
        args.setColumnType("coltype_RegionMgt");
        args.setName(names[2]);
        // Waits for the district to reach the full-text index. Each pass runs the slow
        // NormalTaskProcess and sleeps 200 ms, for at most 50 passes (10 seconds of sleep plus
        // task time). The names are returned whether or not the district was found.
        for (int i = 0; i < 50 && IsoneFulltextSearchEngine.searchServices.search(args).getTotal() < 1; i++) {
            NormalTaskProcess.run(new String[] {"slow"});
            Thread.sleep(200);
        }
        return names;
    }

    // 120: a JD order waiting for stock-out is imported by the scheduled task into the shop whose sku has its outer id
    @Test
    public void jingdongOrderImported() throws Exception {
        ShopFixture f = ShopFixture.shop();
        // The consignee's province, city and county below are the names of regions created and
        // indexed just now.
        String[] region = region();
        String jdOrderId = ShopFixture.unique("9");
        // The amounts agree: one line of 2 at jd_price 12.50 gives order_total_price 25.00, and
        // freight 6.00 makes order_payment 31.00, with no discount or balance used. outer_sku_id
        // carries the fixture's realSkuId, and the imported line must come out as f.skuId.
        call("/jd/orders", new JSONObject().put("order_id", jdOrderId).put("order_state", "WAIT_SELLER_STOCK_OUT").put("pin", ShopFixture.unique("jdbuyer"))
                .put("order_total_price", "25.00").put("order_payment", "31.00").put("freight_price", "6.00").put("seller_discount", "0").put("balance_used", "0")
                .put("order_start_time", "2026-12-01 10:00:00").put("payment_confirm_time", "2026-12-01 10:01:00").put("pay_type", "4-在线支付").put("coupon_detail_list", new JSONArray())
                .put("item_info_list", new JSONArray().put(new JSONObject().put("sku_id", "J" + jdOrderId).put("outer_sku_id", f.realSkuId)
                        .put("ware_id", "W" + jdOrderId).put("jd_price", "12.50").put("item_total", "2").put("sku_name", "product")))
                .put("consignee_info", new JSONObject().put("fullname", "Li Lei").put("full_address", "1 Long Road").put("mobile", "13800000000")
                        .put("province", region[0]).put("city", region[1]).put("county", region[2])).toString());
        JSONObject shop = new JSONObject().put("shopCode", ShopFixture.unique("jd")).put("merchantId", f.merchantId)
                .put("platformFlag", OpenAPIUtils.PLATFORM_JINGDONG).put("deliveryRuleId", f.deliveryRuleId).put("appKey", "key").put("appSecret", "secret").put("access_token", "token");
        // payi_210 must be a payment of the merchant before the import, because the order's pay
        // record is expected to carry it.
        takesPayment(f.merchantId, "payi_210");
        String shopId = IsoneModulesEngine.openPlatformShopService.addShop(f.merchantId, OpenAPIUtils.PLATFORM_JINGDONG, shop, "JD");
        // Saves the new shop id under the content key for JD auto-import shops before exec runs,
        // so the task sees this shop.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("init_AutoImportOrderFromJingdongShopIds", new JSONObject().put("shopIds", shopId).toString());

        // Runs one import pass synchronously; when it returns, the JD order id must map to a local
        // order.
        new ImportOrderFromJingdongTask().exec();

        // Maps the JD order id plus platform flag to the local order id; the assertion treats null
        // as "not imported".
        String orderId = OpenAPIUtils.getRelevanceOrderId(jdOrderId, OpenAPIUtils.PLATFORM_JINGDONG);
        assertNotNull("not imported", orderId);
        JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
        assertEquals(f.merchantId, OrderUtil.getSellerId(order));
        assertEquals(f.skuId, OrderUtil.getItems(order).getJSONObject(0).optString("skuId"));
        assertEquals("payi_210", payRec(order).optString("payInterfaceId"));
        // the receiver's county leads the address, and the buyer, not the importing user, becomes the shop's customer
        assertEquals(region[2] + " 1 Long Road", OrderUtil.getDeliveryInfo(order).optString("address"));
        // Exactly one customer, the buyer, is expected. Any other id, or the buyer listed twice,
        // fails the list comparison.
        assertEquals(Arrays.asList(OrderUtil.getBuyerId(order)), customerIds(f.merchantId));
    }

    /**
     * Returns the first record of the order's pay-record map. org.json keeps keys in a hash map,
     * so "first" has a meaning only when there is one record. An empty map makes keys().next()
     * throw NoSuchElementException.
     */
    private static JSONObject payRec(JSONObject order) throws Exception {
        JSONObject payRecs = OrderUtil.getPayRecsInfo(order);
        return payRecs.getJSONObject((String) payRecs.keys().next());
    }

    /** The ids of the merchant's customers. */
    private static List<String> customerIds(String merchantId) throws Exception {
        List<String> ids = new ArrayList<String>();
        // Element 1 of the returned list holds the customer JSON objects; each one contributes its
        // "id", in the order returned.
        for (Object member : (List) IsoneModulesEngine.merchantAccountService.getCustomer2MerchantListData(merchantId, 0, -1).get(1)) {
            ids.add(((JSONObject) member).optString("id"));
        }
        return ids;
    }

    /** A Taobao trade of the shop's product, waiting for shipment, put into TOP and imported through a shop added with addShop; the order's id. */
    static String taobaoOrder(ShopFixture f, long tid) throws Exception {
        // Fresh indexed regions give the receiver's state, city and district names that exist as
        // columns.
        String[] region = region();
        // The amounts agree: num 2 at 12.50 gives total_fee 25.00, and post_fee 6.00 makes payment
        // 31.00. num_iid and sku_id are tid+1 and tid+2, so they differ from the trade id.
        // outer_sku_id and outer_iid both carry realSkuId.
        call("/taobao/trades", new JSONObject().put("tid", tid).put("status", "WAIT_SELLER_SEND_GOODS").put("type", "fixed")
                .put("buyer_nick", ShopFixture.unique("tbbuyer")).put("created", "2026-12-01 10:00:00").put("modified", "2026-12-01 10:01:00")
                .put("payment", "31.00").put("post_fee", "6.00").put("price", "12.50").put("total_fee", "25.00").put("discount_fee", "0.00")
                .put("adjust_fee", "0.00").put("point_fee", 0).put("real_point_fee", 0).put("received_payment", "0.00").put("shipping_type", "express")
                .put("receiver_name", "Han Meimei").put("receiver_state", region[0]).put("receiver_city", region[1]).put("receiver_district", region[2])
                .put("receiver_address", "2 Short Road").put("receiver_mobile", "13900000000").put("receiver_zip", "100000")
                .put("orders", new JSONObject().put("order", new JSONArray().put(new JSONObject().put("num_iid", tid + 1).put("sku_id", tid + 2)
                        .put("outer_sku_id", f.realSkuId).put("outer_iid", f.realSkuId).put("num", 2).put("price", "12.50").put("total_fee", "25.00").put("payment", "25.00")
                        .put("discount_fee", "0.00").put("adjust_fee", "0.00").put("title", "product")))).toString());
        // payi_108 is registered before the import; taobaoTradeImported then expects it in the
        // order's pay record.
        takesPayment(f.merchantId, "payi_108");
        JSONObject shop = new JSONObject().put("shopCode", ShopFixture.unique("tb")).put("merchantId", f.merchantId)
                .put("appKey", "key").put("appSecret", "secret").put("access_token", "session").put("deliveryRuleId", f.deliveryRuleId);
        String shopId = IsoneModulesEngine.openPlatformShopService.addShop(f.merchantId, OpenAPIUtils.PLATFORM_TAOBAO, shop, "u_sys");
        // addShop returns only an id. The completed shop read back here carries dataUrl, the TOP
        // address the query below goes to, and is the shop object handed to the import.
        shop = PlatformShopUtil.getCompleteShop(shopId);
        // Collects details from the query and the import. It is the assertion message when no
        // order results, so its contents are printed on failure.
        JSONObject log = new JSONObject();

        // Queries trades in WAIT_SELLER_SEND_GOODS with the same key, secret and session the shop
        // was added with. The import then takes every returned trade for the merchant as u_sys.
        JSONArray trades = TaobaoOrderUtils.getTaobaoOrdersByTime("0", shop.getString("dataUrl"), "key", "secret", "session", "tid", "WAIT_SELLER_SEND_GOODS", 0, 0, log);
        TaobaoOrderImportHelper.doImportAllTaobaoOrder(trades, f.merchantId, "u_sys", shop, log, new ExecuteReport(), null);

        String orderId = OpenAPIUtils.getRelevanceOrderId(String.valueOf(tid), OpenAPIUtils.PLATFORM_TAOBAO);
        assertNotNull(log.toString(), orderId);
        return orderId;
    }

    // 119: a Taobao trade waiting for shipment is read from TOP and imported, through a shop added with addShop, for the product whose sku has its outer id
    @Test
    public void taobaoTradeImported() throws Exception {
        ShopFixture f = ShopFixture.shop();
        String orderId = taobaoOrder(f, Long.parseLong(ShopFixture.unique("7")));
        JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
        assertEquals(f.skuId, OrderUtil.getItems(order).getJSONObject(0).optString("skuId"));
        // paid by Alipay guarantee (the seeded payi_108), and the shop can ship it
        assertEquals("payi_108", payRec(order).optString("payInterfaceId"));
        assertEquals(Arrays.asList(OrderUtil.getBuyerId(order)), customerIds(f.merchantId));
        // Ships through the open API as head_merchant with a new courier of the fixture and
        // waybill WB5. Code "0" is success, and the order's process state must then read p102.
        JSONObject shipped = new OrderUpdateToShipped().exec(new JSONObject().put("appMerchantId", "head_merchant").put("orderId", orderId)
                .put("logisticsId", f.addCourier()).put("waybill", "WB5"));
        assertEquals(shipped.toString(), "0", shipped.optString("code"));
        assertEquals(OrderState.p102, OrderUtil.getProcessStateValue(OrderUtil.getStates(IsoneOrderEngine.orderService.getOrder(orderId))));
    }

    // An imported Taobao order shipped through the open API with a courier Taobao knows as SF answers 0; the trade is
    // shipped on Taobao, the order keeps Taobao's send state and leaves the confirmed lists for the shipped ones
    @Test
    public void taobaoOrderShippedToTaobao() throws Exception {
        ShopFixture f = ShopFixture.shop();
        long tid = Long.parseLong(ShopFixture.unique("7"));
        String orderId = taobaoOrder(f, tid);
        String courierId = f.addCourier();
        // Adds a platform delivery merchant with code SF. It then links the courier's delivery
        // merchant to it under "<deliveryMerchantId>_delivery_merchants_relation" as taobaoId. The
        // trade on the Taobao side is expected to name SF as the shipping company.
        String sf = IsoneModulesEngine.flatformDelMerchantService.addDeliveryMerchant(new JSONObject().put("deliveryMerchantName", ShopFixture.unique("SF")).put("code", "SF"));
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(IsoneModulesEngine.delMerchantService.getDelMerchant(courierId).getString("deliveryMerchantId")
                + "_delivery_merchants_relation", new JSONObject().put("taobaoId", sf).toString());
        // Each pair is an owner and one of its order lists: the head merchant, the selling
        // merchant and the buyer. All three are checked after shipping.
        String[][] owners = {{"head_merchant", "c_o_1000"}, {f.merchantId, "c_o_m_1000"},
                {OrderUtil.getBuyerId(IsoneOrderEngine.orderService.getOrder(orderId)), "c_o_u_1000"}};
        // Before shipping, the order must sit in the head merchant's list under 102, so the later
        // move to 103 is a real change.
        assertTrue(OrderJobsTest.listed("head_merchant", "c_o_1000", "102", orderId));

        // The waybill "SF" + tid is unique per trade.
        JSONObject shipped = new OrderUpdateToShipped().exec(new JSONObject().put("appMerchantId", "head_merchant").put("orderId", orderId)
                .put("logisticsId", courierId).put("waybill", "SF" + tid));
        assertEquals(shipped.toString(), "0", shipped.optString("code"));
        // A GET on /taobao/trades returns all held trades keyed by tid, so the trade is found by
        // its id as a string.
        JSONObject trade = new JSONObject(call("/taobao/trades", null)).getJSONObject(String.valueOf(tid));
        assertEquals("WAIT_BUYER_CONFIRM_GOODS", trade.getString("status"));
        assertEquals("SF", trade.getJSONObject("shipping").getString("company_name"));
        assertEquals("Y", OrderUtil.getFromPlatformInfo(IsoneOrderEngine.orderService.getOrder(orderId)).optString("taobaoSendGoodsState"));
        // After shipping, every owner's list must show the order under 103 and no longer under
        // 102; the list name is the failure message.
        for (String[] owner : owners) {
            assertTrue(owner[1], OrderJobsTest.listed(owner[0], owner[1], "103", orderId));
            assertFalse(owner[1], OrderJobsTest.listed(owner[0], owner[1], "102", orderId));
        }
    }

    // 121: an imported Suning order shipped in the shop (a pack in pks103) is reported to Suning with its product codes; a second report is refused
    @Test
    public void suningShipmentReported() throws Exception {
        ShopFixture f = ShopFixture.shop();
        JSONObject order = f.placeOrder(1);
        String code = ShopFixture.unique("SN");
        // The Suning side holds an order with status 10 and one line whose productCode is P1.
        call("/suning/orders", new JSONObject().put("orderCode", code).put("orderTotalStatus", "10")
                .put("orderDetail", new JSONArray().put(new JSONObject().put("orderLineNumber", code + "-1").put("productCode", "P1"))).toString());
        // orderSource "importsuning" and fromOrderId link the local order to the Suning order
        // code; updateOrder saves the change as u_sys.
        order.put("orderSource", "importsuning").put("fromOrderId", code);
        IsoneOrderEngine.orderService.updateOrder(order.getString("id"), order, "u_sys");
        // The shipped pack is written straight into the store with pkShipState pks103 and a
        // waybillID that the upload must send as expressNo. appendOrderRefInfoByOrderId then
        // records it as a pack of the order.
        String packId = "o_pack_" + code;
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(packId, new JSONObject().put("id", packId).put("aliasCode", code)
                .put("states", new JSONObject().put("pkShipState", new JSONObject().put("state", "pks103")))
                .put("logisticsInfo", new JSONObject().put("distributor", "SF").put("logisticsAliascode", "sf").put("waybillID", "W" + code)).toString());
        OrderRefInfoUtils.appendOrderRefInfoByOrderId(order.getString("id"), packId, code, RefOrderType.pack);
        String aliasCode = OrderUtil.getOrderAliasCode(order);

        // Uploads by the order's alias code with courier code sf. Code "0" is success, after which
        // Suning holds the waybill and the line's product code.
        JSONObject result = SuNingOrderUtil.doUploadOrderShipped("key", "secret", aliasCode, "sf", "", "");
        assertEquals(result.toString(), "0", result.optString("code"));
        JSONObject held = new JSONObject(call("/suning/orders", null)).getJSONObject(code);
        assertEquals("W" + code, held.getJSONObject("delivery").getString("expressNo"));
        assertEquals("P1", held.getJSONObject("delivery").getJSONObject("sendDetail").getJSONArray("productCode").getString(0));
        // Repeating the upload must answer "110", the refused second report.
        assertEquals("110", SuNingOrderUtil.doUploadOrderShipped("key", "secret", aliasCode, "sf", "", "").optString("code"));
    }

    // 123: with AngJie docking, the scheduled exchange sends a confirmed order, a member is bound and ERP stock is read
    @Test
    public void angjieExchange() throws Exception {
        ShopFixture f = ShopFixture.shop();
        // thirdErpDocking is a private static field, so reflection sets it to "2", the value every
        // AngJie test here uses for docking. The finally block sets it to null so later tests run
        // without docking.
        Field docking = MerchantSysArgumentUtil.class.getDeclaredField("thirdErpDocking");
        docking.setAccessible(true);
        docking.set(null, "2");
        try {
            // Maps the merchant to the id "AC" + merchantId under
            // "<merchantId>_merchantId2acIdRelation".
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(f.merchantId + "_merchantId2acIdRelation", "AC" + f.merchantId);
            // The order is created already in p101 and given a "confirm" interaction record, so it
            // is the confirmed order the exchange is expected to send.
            JSONObject order = IsoneOrderEngine.orderService.getOrder(new OrderAdd().exec(f.orderParams(1).put("processState", "p101")).optString("orderId"));
            IsoneInteractionEngine.interactionService.addRecordOrder(order.getString("id"), "confirm");

            ExchangeConfirmOrderDataToAngJieProcess.run(null);

            // A GET on /angjie/ returns what the ERP holds, with bills keyed by local order id.
            JSONObject held = new JSONObject(call("/angjie/", null));
            assertEquals("确认", held.getJSONObject("bills").getJSONObject(order.getString("id")).getString("cStatus"));
            JSONObject bound = IsoneModulesEngine.operateAngJieMemberService.bindMemberInfo("C" + f.buyerId, "", "13800000000", f.buyerId);
            assertEquals(bound.toString(), true, bound.optBoolean("success"));
            // Seeds ERP stock as a map from sku id to quantity. The list reader answers keyed by
            // the bare sku id. The single-sku reader below keys its answer as merchantId + "_" +
            // skuId.
            call("/angjie/stock", new JSONObject().put(f.realSkuId, 7).toString());
            JSONObject stock = IsoneModulesEngine.operateAngJieStockService.getAngJieSkuInventoryList(new JSONArray()
                    .put(new JSONObject().put("skuId", f.realSkuId).put("merchantId", f.merchantId)), f.merchantId);
            assertEquals(7, stock.getJSONObject(f.realSkuId).getInt("quantity"));
            // a sku id that begins with "0" is read back under its own id
            call("/angjie/stock", new JSONObject().put("0" + f.realSkuId, 5).toString());
            JSONObject zero = IsoneModulesEngine.operateAngJieStockService.getAngJieSkuInventory(new JSONObject().put("skuId", "0" + f.realSkuId),
                    new JSONObject().put("merchantId", f.merchantId), f.merchantId);
            assertEquals(zero.toString(), 5, zero.getJSONObject(f.merchantId + "_0" + f.realSkuId).getInt("quantity"));
        } finally {
            docking.set(null, null);
        }
    }

    // with AngJie docking, a member's offline points are read from the ERP, moved online and listed; an unknown member is refused
    @Test
    public void angjieMemberPoints() throws Exception {
        ShopFixture f = ShopFixture.shop();
        Field docking = MerchantSysArgumentUtil.class.getDeclaredField("thirdErpDocking");
        docking.setAccessible(true);
        docking.set(null, "2");
        try {
            // Registers the buyer as an ERP member holding 30 offline points. The reply's cErpId
            // is the ERP's id for the member and is used in every later call.
            String erpId = new JSONObject(call("/angjie/members", new JSONObject().put("cEcId", f.buyerId).put("source", 30).toString())).getString("cErpId");
            String card = "C" + f.buyerId;

            assertEquals("30", IsoneModulesEngine.operateAngJieMemberService.getOffMemberSource(erpId, f.buyerId, card).optString("source"));
            // Moves 12 offline points online at ratio 1. Offline goes 30 − 12 = 18, and online
            // reads 1200, a hundred account units per point, the scale the balance check at the
            // end also uses.
            JSONObject moved = IsoneModulesEngine.operateAngJieMemberService.tranMemberSource(erpId, f.buyerId, card, "12", "1", "transfer_out");
            assertEquals(moved.toString(), "18", moved.optString("offSource"));
            assertEquals(1200, moved.optLong("onSource"));
            // One record is expected, from the single transfer that has succeeded so far.
            assertEquals(1, ((List) IsoneModulesEngine.operateAngJieMemberService.getMemberSourceRecords(erpId, f.buyerId, card, "", "", "", 1, 10).get("lists")).size());
            // moving 10 back at ratio 2 would take 20 online points of the 12 there
            assertEquals("false", IsoneModulesEngine.operateAngJieMemberService.tranMemberSource(erpId, f.buyerId, card, "10", "2", "transfer_in").optString("success"));
            // An ERP id the ERP does not know ("M0") gets success "false".
            assertEquals("false", IsoneModulesEngine.operateAngJieMemberService.getOffMemberSource("M0", f.buyerId, card).optString("success"));
            // the ERP moves points out, but the online account of the member, deleted meanwhile, is not credited: the
            // reply says the transfer failed
            IsoneModulesEngine.memberService.deleteUser(f.buyerId, "u_0");
            JSONObject failed = IsoneModulesEngine.operateAngJieMemberService.tranMemberSource(erpId, f.buyerId, card, "12", "1", "transfer_out");
            assertEquals(failed.toString(), "false", failed.optString("success"));
            assertFalse(failed.optString("message").isEmpty());
            // The balance stays 1200: the failed second transfer leaves the online account as the
            // first transfer left it.
            assertEquals(1200, AccountFunction.getObjAmount(AccountFunction.getUserAccount(f.buyerId, "shoppingIntegral").optString("id")));
        } finally {
            docking.set(null, null);
        }
    }

    // the ERP moving 10 online points out at ratio 2 takes 20: a member holding 15 is refused and keeps them
    @Test
    public void angjieTransferOutChecksRatio() throws Exception {
        ShopFixture f = ShopFixture.shop();
        // The card id comes from the buyer id's hash. Three stored entries link card "C" + buyerId
        // to that id, the card id to itself, and the card id back to the buyer.
        String cardId = String.valueOf(Math.abs(f.buyerId.hashCode()));
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("c2c_C" + f.buyerId, new JSONObject().put("cardId", cardId).toString());
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("cil_" + cardId, new JSONObject().put("cardId", cardId).toString());
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("u2c_" + cardId, new JSONObject().put("userId", f.buyerId).toString());
        // Credits 1500 units, which is 15 points at a hundred units each, to the buyer's
        // shoppingIntegral account.
        IsoneModulesEngine.accountService.updateAccount(f.buyerId, "head_merchant", "shoppingIntegral", 1500, "", "u_0", "objType_user", "transactionType_transfer_in");

        // The service is called directly and the docking field stays unset here. Moving 10 out at
        // ratio 2 needs 20 points, 2000 units, which is more than the 1500 held. So status must be
        // false and the balance must not change.
        JSONObject moved = new JSONObject(new ECMemberInterfaceServiceImpl().tranMemberSource("", f.buyerId, "C" + f.buyerId, "10", "2", "transfer_out"));
        assertFalse(moved.toString(), moved.getBoolean("status"));
        assertEquals(1500, AccountFunction.getObjAmount(AccountFunction.getUserAccount(f.buyerId, "shoppingIntegral").optString("id")));
    }

    // With AngJie docking, a member bound to the ERP goes up to the seeded three-star group c_102, with no exception logged
    @Test
    public void angjieBoundMemberGradedUp() throws Exception {
        ShopFixture f = ShopFixture.shop();
        Field docking = MerchantSysArgumentUtil.class.getDeclaredField("thirdErpDocking");
        docking.setAccessible(true);
        docking.set(null, "2");
        // System.err is swapped for an autoflushing buffer around the bind only. Both the stream
        // and the docking field are restored before any assertion, so a failing assertion reports
        // on the real stream.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // bindOffMemberOk must answer 1; the group check and the log scan after it depend on
            // this bind.
            assertEquals(1, IsoneModulesEngine.operateAngJieMemberService.bindOffMemberOk("C" + f.buyerId, "", "13800000000", f.buyerId));
        } finally {
            System.setErr(err);
            docking.set(null, null);
        }
        assertTrue(MemberGradeUtil.checkMemberGroup(f.buyerId, "c_102"));
        // Any text containing "Exception" written to System.err during the bind fails the test,
        // with the captured log as the message.
        assertFalse(log.toString(), log.toString().contains("Exception"));
    }

    // 124: the Taifu (and BD e-mall) card check answers a known card with its balance and refuses an unknown one
    @Test
    public void taifuCardCheck() throws Exception {
        String card = ShopFixture.unique("TF");
        call("/taifu/cards", new JSONObject().put("sCardNo", card).put("sPassword", "111111").put("decDeposit", "80.5").toString());

        // The reply's msg is itself a JSON string, hence the second parse. Status "0" means card
        // and password matched.
        JSONObject known = CashCardHandlerWStf.getCashCardInfo(card, "111111");
        assertEquals(known.toString(), "0", known.optString("status"));
        assertEquals("80.5", new JSONObject(known.optString("msg")).optString("remainAmount"));
        // An unknown card (the number with "0" appended) and, below, a wrong password both answer
        // "-1".
        assertEquals("-1", CashCardHandlerWStf.getCashCardInfo(card + "0", "111111").optString("status"));
        assertEquals("-1", CashCardHandlerWStf.getCashCardInfo(card, "222222").optString("status"));
        // BD e-mall's cash-card client, on the same setting
        JSONObject bd = CashCardHandlerWS.getCashCardInfo(card, "111111");
        assertEquals(bd.toString(), "0", bd.optString("status"));
        assertEquals(card, new JSONObject(bd.optString("msg")).optString("cardNumber"));
        // The BD e-mall client reports an unknown card as "-4", not the "-1" the Taifu client
        // gives.
        assertEquals("-4", CashCardHandlerWS.getCashCardInfo(card + "0", "111111").optString("status"));
    }

    // 124: a Taifu card pays 12.50 of an order and the payment is rolled back; a pay beyond the balance is refused
    @Test
    public void taifuCardPayAndRollback() throws Exception {
        String card = ShopFixture.unique("TF");
        call("/taifu/cards", new JSONObject().put("sCardNo", card).put("sPassword", "111111").put("decDeposit", "80.5").toString());
        JSONObject order = new JSONObject().put("aliasCode", ShopFixture.unique("A")).put("sellerInfo", new JSONObject().put("merId", "head_merchant"));
        // usedAmount is in hundredths: 1250 pays 12.50, so the deposit goes 80.5 − 12.5 = 68.0.
        JSONArray used = new JSONArray().put(new JSONObject().put("cardNumber", card).put("cardId", "tf_" + card).put("usedAmount", 1250));

        JSONObject paid = CashCardHandlerWStf.useStoredCardPay(used, "head_merchant", "o_1", order.getString("aliasCode"), "pay");
        assertEquals(paid.toString(), "0", paid.optString("status"));
        assertEquals(68.0, new JSONObject(call("/taifu/cards", null)).getJSONObject("cards").getJSONObject(card).getDouble("decDeposit"), 0.001);
        // Rolling back with the same used list must restore the full 80.5.
        JSONObject back = CashCardHandlerWStf.rollbackStoredCardPay(used, order, "rollback");
        assertEquals(back.toString(), "0", back.optString("status"));
        assertEquals(80.5, new JSONObject(call("/taifu/cards", null)).getJSONObject("cards").getJSONObject(card).getDouble("decDeposit"), 0.001);
        // 9000 asks for 90.00, above the 80.5 left after the rollback, so the pay is refused with
        // "-1".
        used.getJSONObject(0).put("usedAmount", 9000);
        assertEquals("-1", CashCardHandlerWStf.useStoredCardPay(used, "head_merchant", "o_1", order.getString("aliasCode"), "pay").optString("status"));
    }

    // 126: an open API order, its region named, is pushed to ZTE and received there with that region, and its tracking url
    // kept; a second push is "already there"
    @Test
    public void zteOrderPush() throws Exception {
        ShopFixture f = ShopFixture.shop();
        String[] region = region();
        JSONObject params = f.orderParams(1);
        // The region names go in as province, city and town; ZTE must receive them as province,
        // city and county.
        params.getJSONObject("deliveryInfo").put("province", region[0]).put("city", region[1]).put("town", region[2]);
        JSONObject order = IsoneOrderEngine.orderService.getOrder(new OrderAdd().exec(params).optString("orderId"));

        // Pushes the order and returns its tracking url, which must end with "#" and the order's
        // alias code.
        String url = ExchangePushOrderTask.exchangeOrder(order.getString("id"));

        String aliasCode = OrderUtil.getOrderAliasCode(order);
        assertTrue(url, url.endsWith("#" + aliasCode));
        // A GET on /zte/orders returns held orders keyed by alias code.
        JSONObject consignee = new JSONObject(call("/zte/orders", null)).getJSONObject(aliasCode).getJSONObject("consignee");
        assertEquals(Arrays.asList(region), Arrays.asList(consignee.getString("province"), consignee.getString("city"), consignee.getString("county")));
        // Pushing the same order again returns the same url instead of creating a new entry.
        assertEquals(url, ExchangePushOrderTask.exchangeOrder(order.getString("id")));
        // The ZTE order service bean comes from the program context; its logistics query for the
        // pushed alias code must answer code 3012.
        JSONObject logistics = ProgramContext.get().getBean("zteOrderService", IZteOrderService.class).queryLogisticsInfo(aliasCode);
        assertEquals(3012, logistics.optInt("code"));
    }

    // An order whose region path names only province and city (as a JD import leaves it) still reaches ZTE
    @Test
    public void zteOrderPushShortRegionPath() throws Exception {
        JSONObject order = ShopFixture.shop().placeOrder(1);
        // This path has three dash-separated parts: country, province and city, with no district.
        // The push must still return a url for the order.
        OrderUtil.getDeliveryInfo(order).put("regionPath", "中国-北京市-北京市");
        IsoneOrderEngine.orderService.updateOrder(order.getString("id"), order, "u_0");

        String url = ExchangePushOrderTask.exchangeOrder(order.getString("id"));

        assertTrue(url, url.endsWith("#" + OrderUtil.getOrderAliasCode(order)));
    }

    // DSS: the statistics process posts categories, brands and merchants; buy-also-buy and member lists read what DSS answers
    @Test
    public void dssFeedsAndRecommendations() throws Exception {
        // Creating a shop gives the statistics run at least one merchant; its posted records must
        // include one with insighttype "merchant".
        ShopFixture.shop();
        OtherStatisticsProcess.run(null);
        JSONArray records = new JSONArray(call("/dss/records", null));
        boolean merchants = false;
        for (int i = 0; i < records.length(); i++) {
            // OR-ing over all records is true as soon as any one of them is a merchant record.
            merchants |= "merchant".equals(records.getJSONObject(i).optString("insighttype"));
        }
        assertTrue(records.toString(), merchants);

        String p = ShopFixture.unique("p");
        // The create time is one minute in the past, formatted as ISO date-time with a literal Z.
        String now = DateUtil.getStringDate(System.currentTimeMillis() - 60000, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        JSONArray items = new JSONArray();
        // u1 bought a and b, and u2 bought a, b and c. The expected answer for a is [b, c],
        // matching b bought alongside a by two users and c by one.
        for (String[] line : Arrays.asList(new String[] {"u1", p + "a"}, new String[] {"u1", p + "b"}, new String[] {"u2", p + "a"},
                new String[] {"u2", p + "b"}, new String[] {"u2", p + "c"})) {
            items.put(new JSONObject().put("insighttype", "orderItem").put("insight_merchant", Util.getSaasId()).put("metric_user-id", line[0])
                    .put("product-id", line[1]).put("create-time", now));
        }
        // Posts the five order-item records; calcBuyAlsoBuy then reads what DSS answers.
        DssUtil.sendToDss(items);

        assertEquals(Arrays.asList(p + "b", p + "c"), IsoneMachineRecommendEngine.buyAlsoBuyCalculator.calcBuyAlsoBuy(p + "a"));

        // a DSS member list: a promotion asks whether a member is in it
        call("/dss/dss/memberList/add", "members=" + URLEncoder.encode(new JSONArray().put(new JSONObject().put("columnId", p).put("name", "77")).toString(), "UTF-8"));
        assertTrue(MemberListService.isUserInMemberList(p, "u_77"));
        assertEquals(false, MemberListService.isUserInMemberList(p, "u_78"));
    }

    // 159: a confirmed order sent to DSS comes back from DSS's product sales as its product's sales count
    @Test
    public void dssProductSales() throws Exception {
        ShopFixture f = ShopFixture.shop();
        SendOrderToDssTask task = new SendOrderToDssTask();
        // Sends one order, created in p101 with quantity 3, to DSS.
        task.setOrderIds(new OrderAdd().exec(f.orderParams(3).put("processState", "p101")).optString("orderId"));
        task.exec();
        // The head merchant's interaction system arguments are read as raw content, and IS_DSS is
        // set to "true" in a parsed copy. The original string is written back in finally, so later
        // tests see the settings unchanged.
        String argsId = "head_merchant_col_sysargument_interaction_sysargument";
        String args = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(argsId);
        JSONObject dssOn = new JSONObject(args);
        dssOn.getJSONObject("values").put(InteractionUtils.IS_DSS, new JSONObject().put("value", "true"));
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(argsId, dssOn.toString());
        try {
            ProductSalesProcess.run(null);
        } finally {
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(argsId, args);
        }
        // The sales run with DSS on must set the product's salesCount to the 3 sent.
        assertEquals(3, ProductFunction.getProduct(f.productId).optInt("salesCount"));
    }

    // 127: zhuozhi's logistics update for an order is accepted and the waybill reaches the order
    @Test
    public void zhuozhiLogisticsUpdate() throws Exception {
        ShopFixture f = ShopFixture.shop();
        // a courier of the merchant with its ERP code; zhuozhi names it by name
        String courierName = ShopFixture.unique("courier");
        // The courier gets its own platform delivery merchant, a unique name and a unique ERP
        // code; the request below names it only by that name.
        new DelMerchantAdd().exec(new JSONObject().put("appMerchantId", "head_merchant").put("merchantId", f.merchantId)
                .put("deliveryMerchantId", IsoneModulesEngine.flatformDelMerchantService.addDeliveryMerchant(new JSONObject().put("deliveryMerchantName", "ZZ")))
                .put("delMerchantName", courierName).put("delMerchantCode", ShopFixture.unique("ZZ")));
        JSONObject order = f.placeOrder(1);
        String aliasCode = OrderUtil.getOrderAliasCode(order);
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/order/updateLogisticsInfo/");
        request.setRemoteAddr("127.0.0.1");
        request.setContent(("<ROOT><Head/><Body><WayBillHead><EnOrderCode>" + aliasCode + "</EnOrderCode><WayBillNo>ZZ" + aliasCode
                + "</WayBillNo><Logisticsname>" + courierName + "</Logisticsname></WayBillHead></Body></ROOT>").getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();

        new UpdateOrderLogisticsInfoController().updateLogisticsInfo(request, response);

        // Acceptance is "<Status>S</Status>" in the reply; the order's logistics billNo must then
        // be the waybill from the request.
        assertTrue(response.getContentAsString(), response.getContentAsString().contains("<Status>S</Status>"));
        JSONObject logistics = OrderUtil.getLogisticsInfo(IsoneOrderEngine.orderService.getOrder(order.getString("id")));
        assertEquals("ZZ" + aliasCode, logistics.optString("billNo"));
    }

    // A Huarun card activation, paid from a consumption card, is posted to the card service's activation address
    @Test
    public void huarunCardActivationGoesToActivationAddress() throws Exception {
        List<String> asked = new ArrayList<String>();
        // A local HTTP server on a free port (port 0) records each request path. It answers status
        // "0" only on /activation and "1" elsewhere, always with serialNo S1, so a post to the
        // refund address would be both recorded and failed.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] bytes = new JSONObject().put("status", exchange.getRequestURI().getPath().equals("/activation") ? "0" : "1").put("msg", "ok").put("serialNo", "S1")
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Points the activation and refund addresses at that server and sets the DES key through
        // system arguments. The finally block clears all three to "" and stops the server.
        MerchantJobsTest.setSysArg("col_sysargument", "huarun_ActivationUrl", url + "/activation");
        MerchantJobsTest.setSysArg("col_sysargument", "huarun_CardRefundUrl", url + "/refund");
        MerchantJobsTest.setSysArg("col_sysargument", "huarun_DESKey", "huarun-des-key");
        try {
            JSONObject activated = CashCardHandlerWSHR.sellToActivation(ShopFixture.unique("XF"), ShopFixture.unique("CZ"), "50", "50");
            assertEquals(activated.toString(), "0", activated.optString("status"));
            assertEquals("S1", activated.optString("serialNo"));
            // Exactly one request, to /activation, shows the refund address was never called.
            assertEquals(Arrays.asList("/activation"), asked);
        } finally {
            for (String key : new String[] {"huarun_ActivationUrl", "huarun_CardRefundUrl", "huarun_DESKey"}) {
                MerchantJobsTest.setSysArg("col_sysargument", key, "");
            }
            server.stop(0);
        }
    }
}
