/*
 * Tests delivery rules, couriers, order logistics, pick-up points, pick-up vouchers and parcel
 * tracking against a shop from ShopFixture or the head merchant. Regions are new columns chained
 * by region(), so each test can check that a rule or point set on a parent region reaches its
 * children and no further. Rule tests read the fee a rule's script sets on the cart through
 * DeliveryUtil. The tracking test starts a local HTTP server and stores its address and key in the
 * seller's system arguments before the lookup runs, so the lookup reaches that server.
 */
package net.taltevan.isone.modules.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.deliveryPoint.DeliveryPointUtil;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicket;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicketType;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.orderlogistics.OrderLogisticUtil;
import net.taltevan.isone.open.logistics.DelMerchantAdd;
import net.taltevan.isone.open.logistics.GetLogistics;
import net.taltevan.isone.open.logistics.OrderLogisticsUpdate;

import net.taltevan.isone.modules.delivery.impl.OwnExpressService;
import net.taltevan.isone.modules.payment.applyimpl.TelecomPay;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Delivery and logistics. */
public class DeliveryJobsTest {

    /**
     * Adds a uniquely named column under parentId and returns its id for use as a region; calling
     * it again with that id builds a tree such as province then city.
     */
    private static String region(String parentId) throws Exception {
        return IsoneBaseEngine.columnService.addToColumn(parentId, new JSONObject().put("name", ShopFixture.unique("region")));
    }

    // A rule covers its region and the regions below it, less the excluded ones; its fee script sees the cart's weight.
    @Test
    public void deliveryRuleMatchesRegionAndComputesFee() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String province = region("col_region");
        String city = region(province);
        // A sibling of city under the same province, so the province rule would cover it if the
        // exclusion did not remove it.
        String excludedCity = region(province);
        // The script sets the fee from the cart weight: 500 gives 8 because 500 is not above 1000,
        // and 2000 gives 0.
        JSONObject rule = IsoneModulesEngine.deliveryService.getDeliveryRule(
                shop.addDeliveryRule("var f = totalWeight > 1000 ? 0 : 8; bsfCart.setTotalPrice(f);", province));
        // Exclusions are an array of arrays of objects with an id, the same nesting the head
        // merchant rule below uses for includedRegions.
        rule.put("excludedRegions", new JSONArray().put(new JSONArray().put(new JSONObject().put("id", excludedCity))));
        IsoneModulesEngine.deliveryService.updateDeliveryRule(rule);

        JSONObject light = new JSONObject().put("totalWeight", 500);
        List<JSONObject> rules = DeliveryUtil.getAllValidDeliveryRule(shop.merchantId, city, light);
        // If the rule is not offered for the city, found stays null and the optLong call below
        // fails the test.
        JSONObject found = null;
        for (JSONObject r : rules) {
            if (r.optString("id").equals(rule.optString("id"))) {
                found = r;
            }
        }
        assertEquals(8, found.optLong("totalPrice"));
        // getDeliveryPrice reruns the rule's script on this cart, 2000 is above 1000, so the
        // script sets 0.
        assertEquals(0, DeliveryUtil.getDeliveryPrice(found, new JSONObject().put("totalWeight", 2000)));

        // This loop only proves absence; it passes when no rule at all is returned for the
        // excluded city.
        for (JSONObject r : DeliveryUtil.getAllValidDeliveryRule(shop.merchantId, excludedCity, light)) {
            assertTrue(!r.optString("id").equals(rule.optString("id")));
        }
    }

    // A rule bound to one region by its regionId is offered for its order type in the regions below it.
    @Test
    public void regionIdRuleOfferedForOrderType() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String province = region("col_region");
        String wayId = IsoneModulesEngine.deliveryService.addDeliveryWay(new JSONObject().put("name", ShopFixture.unique("express")));
        // Coverage here comes from regionId alone, with no includedRegions, and orderTypes limits
        // the rule to the order type named common.
        String ruleId = IsoneModulesEngine.deliveryService.addDeliveryRule(new JSONObject().put("name", ShopFixture.unique("rule"))
                .put("deliveryWayId", wayId).put("enableState", "1").put("merchantId", shop.merchantId).put("regionId", province)
                .put("feeEquation", "bsfCart.setTotalPrice(5);").put("orderTypes", new JSONArray().put(new JSONObject().put("name", "common"))), shop.merchantId);

        // The region is made inline as a child of province, so a match shows that regionId reaches
        // regions below it.
        List<JSONObject> rules = DeliveryUtil.getAllValidDeliveryRuleByProductsAndOrderTypeV3(shop.merchantId, region(province), "common", Arrays.asList(shop.productId), 0, 0, 0);
        assertEquals(1, rules.size());
        assertEquals(ruleId, rules.get(0).optString("id"));
        // The script sets a flat 5, and it is returned on the rule as totalPrice.
        assertEquals(5, rules.get(0).optLong("totalPrice"));
    }

    // A fee script that fails is reported, not priced as free delivery.
    @Test(expected = Exception.class)
    public void failingFeeScriptIsAnError() throws Exception {
        // noSuchFee is never defined, so the script fails; the test passes only if
        // getDeliveryPrice throws instead of returning a price.
        DeliveryUtil.getDeliveryPrice(new JSONObject().put("feeEquation", "bsfCart.setTotalPrice(noSuchFee);"), new JSONObject());
    }

    // A deleted rule of the head merchant is no longer offered.
    @Test
    public void deletedHeadMerchantRuleNotOffered() throws Exception {
        // No shop is made here; the rule belongs to head_merchant, so ShopFixture.start() is
        // called for the setup this test needs.
        ShopFixture.start();
        String province = region("col_region");
        String wayId = IsoneModulesEngine.deliveryService.addDeliveryWay(new JSONObject().put("name", ShopFixture.unique("express")));
        String ruleId = IsoneModulesEngine.deliveryService.addDeliveryRule(new JSONObject().put("name", ShopFixture.unique("rule"))
                .put("deliveryWayId", wayId).put("enableState", "1").put("merchantId", "head_merchant").put("feeEquation", "bsfCart.setTotalPrice(5);")
                .put("includedRegions", new JSONArray().put(new JSONArray().put(new JSONObject().put("id", province)))), "head_merchant");
        // The rule is deleted right after it is added, so any later match for province would have
        // to come from a stale record.
        IsoneModulesEngine.deliveryService.deleteDeliveryRule(ruleId);

        for (JSONObject r : DeliveryUtil.getAllValidDeliveryRule("head_merchant", province, new JSONObject())) {
            assertTrue(!r.optString("id").equals(ruleId));
        }
    }

    // A merchant takes on a platform courier and lists it; the platform itself may not.
    @Test
    public void merchantCourierAddedAndListed() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String courierId = shop.addCourier();
        // A new shop has only the courier just added, so exactly one entry with that id is
        // expected.
        JSONArray logistics = GetLogistics.getLogistics(shop.merchantId).getJSONArray("logistics");
        assertEquals(1, logistics.length());
        assertEquals(courierId, logistics.getJSONObject(0).optString("logisticsId"));

        // The platform asks for a courier for itself, head_merchant as both app merchant and
        // merchant, and is refused with code 104.
        JSONObject refused = new DelMerchantAdd().exec(new JSONObject().put("appMerchantId", "head_merchant")
                .put("merchantId", "head_merchant").put("deliveryMerchantId", "dm_x").put("delMerchantName", "x"));
        assertEquals("104", refused.optString("code"));
    }

    // Logistics info on an order: "add" appends tracking lines, "cover" replaces them.
    @Test
    public void orderLogisticsAddAppendsCoverReplaces() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String orderId = shop.placeOrder(1).optString("id");
        String courierId = shop.addCourier();
        // The first update's whole reply is the failure message, so a non-zero code shows why.
        JSONObject first = update(orderId, "add", courierId, "picked up");
        assertEquals(first.toString(), "0", first.optString("code"));
        update(orderId, "add", courierId, "in transit");
        JSONObject logistics = OrderLogisticUtil.getLogistics(orderId);
        assertEquals("WB1", logistics.optString("waybillId"));
        // Two "add" calls with one line each leave two tracking lines.
        assertEquals(2, logistics.getJSONArray("logList").length());

        update(orderId, "cover", courierId, "delivered");
        // "cover" drops the two earlier lines and keeps only the line it sends.
        assertEquals(1, OrderLogisticUtil.getLogistics(orderId).getJSONArray("logList").length());

        // An unknown courier id is refused with code 113.
        assertEquals("113", update(orderId, "add", "dm_no_such_courier", "x").optString("code"));
    }

    /**
     * Builds an OrderLogisticsUpdate request for head_merchant with the fixed waybill WB1 and one
     * tracking line holding info.
     */
    private static JSONObject update(String orderId, String action, String courierId, String info) throws Exception {
        return new OrderLogisticsUpdate().exec(new JSONObject().put("appMerchantId", "head_merchant").put("orderId", orderId)
                .put("action", action).put("logisticsId", courierId).put("waybillId", "WB1")
                .put("logList", new JSONArray().put(new JSONObject().put("logisticsTime", "2030-01-01 10:00:00").put("logisticsInfo", info))));
    }

    // Pick-up points are offered for the buyer's region and the regions below it, only when available.
    @Test
    public void deliveryPointsByRegion() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String province = region("col_region");
        String city = region(province);
        // One open point and one closed point in city, and one open point in a region outside
        // province.
        String open = addPoint(shop, city, "1");
        addPoint(shop, city, "0");
        addPoint(shop, region("col_region"), "1");

        List<JSONObject> inCity = DeliveryPointUtil.getDeliveryPointByRegionId(shop.merchantId, city);
        // Only the open point in city comes back; the closed point is left out.
        assertEquals(1, inCity.size());
        assertEquals(open, inCity.get(0).optString("id"));
        // Asking for province finds the open point of its child city but not the point in the
        // other region.
        assertEquals(1, DeliveryPointUtil.getDeliveryPointByRegionId(shop.merchantId, province).size());
    }

    // Deleting an older point that shared a code keeps the code pointing at the live point.
    @Test
    public void deliveryPointCodeKeptWhenOlderPointDeleted() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String code = ShopFixture.unique("dp");
        String olderId = IsoneModulesEngine.deliveryPointService.addDeliveryPoint("c_9965", shop.merchantId, "u_sys",
                new JSONObject().put("name", ShopFixture.unique("point")).put("code", code).put("available", "1"));
        // Both points are given the same code, so the code's lookup must choose between them.
        String liveId = IsoneModulesEngine.deliveryPointService.addDeliveryPoint("c_9965", shop.merchantId, "u_sys",
                new JSONObject().put("name", ShopFixture.unique("point")).put("code", code).put("available", "1"));
        // Deleting the older point must not clear the code that the live point still uses.
        IsoneModulesEngine.deliveryPointService.deleteDeliveryPoint(olderId, "c_9965", shop.merchantId, "u_sys");

        assertEquals(liveId, IsoneModulesEngine.deliveryPointService.getDeliveryPointByCode(shop.merchantId, code).optString("id"));
    }

    private static String addPoint(ShopFixture shop, String regionId, String available) throws Exception {
        return IsoneModulesEngine.deliveryPointService.addDeliveryPoint("c_9965", shop.merchantId, "u_sys",
                new JSONObject().put("name", ShopFixture.unique("point")).put("code", ShopFixture.unique("dp")).put("regionId", regionId).put("available", available));
    }

    // A pick-up voucher is usable until frozen, cannot be frozen twice, and is usable again once unfrozen.
    @Test
    public void deliveryTicketFreezeAndUnfreeze() throws Exception {
        ShopFixture.start();
        DeliveryTicketType type = new DeliveryTicketType();
        type.setName(ShopFixture.unique("voucher"));
        type.setObjType("delVouchers");
        String typeId = IsoneModulesEngine.deliveryTicketTypeService.addDeliveryTicketType(type, "head_merchant", "root");
        String batchId = ShopFixture.unique("batch");
        DeliveryTicket ticket = new DeliveryTicket();
        ticket.setTicketNumber(ShopFixture.unique("T"));
        ticket.setTicketTypeId(typeId);
        ticket.setTicketBatchId(batchId);
        // Every state flag starts at "0", so the ticket should be listed as usable before any
        // freeze.
        ticket.setFrozen("0");
        ticket.setInvalid("0");
        ticket.setDistribution("0");
        ticket.setDelivery("0");
        ticket.setExchange("0");
        String ticketId = IsoneModulesEngine.deliveryTicketService.addDeliveryTicket(ticket);
        List<String> ids = Arrays.asList(ticketId);
        assertTrue(usable(batchId, ticketId));

        // A freeze that succeeds returns status "0" and sets the ticket's frozen flag to "1".
        assertEquals("0", IsoneModulesEngine.deliveryTicketService.freezeDeliveryTicket(ids, "u_sys", "lost").optString("status"));
        assertEquals("1", IsoneModulesEngine.deliveryTicketService.getDeliveryTicket(ticketId).getFrozen());
        assertTrue(!usable(batchId, ticketId));
        // A second freeze on a frozen ticket is refused with status "-2" and does not undo the
        // first.
        assertEquals("-2", IsoneModulesEngine.deliveryTicketService.freezeDeliveryTicket(ids, "u_sys", "again").optString("status"));

        assertEquals("0", IsoneModulesEngine.deliveryTicketService.unFreezeDeliveryTicket(ids, "u_sys", "found").optString("status"));
        assertTrue(usable(batchId, ticketId));
    }

    /**
     * A ticket counts as usable when it is in its batch's usable list for the flag "Y".
     */
    private static boolean usable(String batchId, String ticketId) throws Exception {
        return IsoneModulesEngine.deliveryTicketService.getTicketAbleUseList(batchId, "Y").getSortListObject(ticketId) != null;
    }

    // Tracking a parcel asks the courier's own tracking system, configured for the seller, and shows its records.
    @Test
    public void parcelTrackedThroughSellersTrackingSystem() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String orderId = shop.placeOrder(1).optString("id");
        String courierId = shop.addCourier(new JSONObject().put("deliveryMerchantName", ShopFixture.unique("Own"))
                .put("deliveryMerchantAPI", OwnExpressService.class.getName()));
        // The server and the seller's settings use the same key, so each side can decrypt what the
        // other encrypts.
        final String key = "k3y5678a";
        // Port 0 lets the system pick a free port on loopback; the real port is read back below
        // for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/exchange/lms/logisticsExpressDocManage/LoadDeliveryInfoItem.jsp", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            String reply = "";
            try {
                for (String pair : body.split("&")) {
                    if (pair.startsWith("logisticsExpressId=")) {
                        // substring(19) skips the 19 characters of "logisticsExpressId=", and the
                        // rest is URL-decoded and then decrypted back to the waybill.
                        String waybill = TelecomPay.DecryptAsDoNet(URLDecoder.decode(pair.substring(19), "UTF-8"), key);
                        // The reply puts the decrypted waybill into the record text, so the check
                        // below holds only if the waybill went through encryption and back.
                        reply = TelecomPay.NewEncryptAsDoNet(new JSONObject().put("records", new JSONArray().put(new JSONObject()
                                .put("operateTime", 1893456000000L).put("NotTimeDescription", "arrived " + waybill))).toString(), key);
                    }
                }
            } catch (Exception e) {
                // Any decrypt or encrypt failure is answered with an empty body rather than ending
                // the exchange without a reply.
                reply = "";
            }
            byte[] bytes = reply.getBytes("UTF-8");
            // The body length must be sent in the headers before the body is written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            // Two system arguments point the lookup at this server: EDCodeKey carries the key,
            // logisticsSystemUrl the address with its port.
            JSONObject args = new JSONObject().put("values", new JSONObject()
                    .put("EDCodeKey", new JSONObject().put("value", key))
                    .put("logisticsSystemUrl", new JSONObject().put("value", "http://127.0.0.1:" + server.getAddress().getPort())));
            IsoneModulesEngine.sysArgumentService.updateSysArgument(args, shop.merchantId, "col_m_sysargument_interaction");

            // Waybill WB42 is expected to produce one tracking entry whose data holds "arrived
            // WB42".
            JSONArray tracking = IsoneModulesEngine.delMerchantService.getDeliveryInfoByBill(courierId, orderId, "WB42", "", "");
            assertEquals(1, tracking.length());
            assertTrue(tracking.getJSONObject(0).optString("data"), tracking.getJSONObject(0).optString("data").contains("arrived WB42"));
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop(0);
        }
    }
}
