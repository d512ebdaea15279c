/*
 * Checks the marketplace import helpers with no marketplace involved. The tests resolve Taobao
 * addresses to regions added here, sum JD coupons and map the JD delivery key, and send the
 * attribute search and JD logistics calls to a local HttpServer that records what arrives. Tests
 * that point a sys argument at the local server restore its earlier value and stop the server in
 * finally blocks.
 */
package net.taltevan.isone.modules.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.column.ColumnSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.process.NormalTaskProcess;
import net.taltevan.isone.modules.merchant.MerchantJobsTest;
import net.taltevan.isone.modules.openapi.jingdong.JingdongOrderImportHelper;
import net.taltevan.isone.modules.openapi.taobao.TaobaoOrderUtils;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The marketplace order import logic that runs without the marketplace. */
public class MarketplaceSyncJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        // The returned context is discarded; the call is made once before any test uses the
        // engines.
        ProgramContext.get();
    }

    /**
     * Each region is a column of type coltype_RegionMgt under its parent, and the returned id is
     * the parent for the next level.
     */
    private static String addRegion(String parentId, String name) throws Exception {
        return IsoneBaseEngine.columnService.addToColumn(parentId,
                new JSONObject().put("name", name).put("columntype", "coltype_RegionMgt"));
    }

    // 119: a Taobao receiver address (province, city, district names) resolves to this site's region
    @Test
    public void taobaoAddressResolvesToOneRegion() throws Exception {
        // The nanoTime suffix makes the names unique to this run, so the name search and lookups
        // match only regions made here.
        String n = String.valueOf(System.nanoTime());
        String province = addRegion("col_region", "Prov" + n);
        String city = addRegion(province, "City" + n);
        String district = addRegion(city, "Dist" + n);
        // A second district with the same name, under another city of the same province, sets up
        // the ambiguous case tested below.
        String other = addRegion(province, "Town" + n);
        addRegion(other, "Dist" + n);

        ColumnSearchArgs args = new ColumnSearchArgs();
        args.setColumnType("coltype_RegionMgt");
        args.setName("Dist" + n);
        // Runs the slow task queue and waits 200 ms, at most 50 times, until both "Dist" regions
        // are found by search; the loop stops as soon as the total reaches 2.
        for (int i = 0; i < 50 && IsoneFulltextSearchEngine.searchServices.search(args).getTotal() < 2; i++) {
            NormalTaskProcess.run(new String[] {"slow"});
            Thread.sleep(200);
        }

        // With province, city and district given, only one "Dist" matches.
        assertEquals(district, TaobaoOrderUtils.getRegionId("Prov" + n, "City" + n, "Dist" + n));
        try {
            // With the city empty, both same-named districts under the province match, so
            // getRegionId throws the many-matches message.
            TaobaoOrderUtils.getRegionId("Prov" + n, "", "Dist" + n);
            fail("two districts of that name under the province");
        } catch (Exception expected) {
            assertEquals("该地区有多个同名匹配", expected.getMessage());
        }
        try {
            TaobaoOrderUtils.getRegionId("Prov" + n, "City" + n, "Nowhere" + n);
            fail("no such district");
        } catch (Exception expected) {
            assertEquals("该地区没有匹配，请尝试重建所有地区索引", expected.getMessage());
        }
    }

    // 120: a JD order's coupons are summed per order, sku and coupon type; delivery types map to local keys
    @Test
    public void jingdongCouponsAndDeliveryTime() throws Exception {
        // J1 has type-39 coupons of 5.50 on s1 and 2 on s2, plus a type-41 coupon of 1 on s1; J2
        // has a type-39 coupon of 9 that must never count for J1.
        JSONObject order = new JSONObject().put("delivery_type", "2").put("coupon_detail_list", new JSONArray()
                .put(new JSONObject().put("order_id", "J1").put("sku_id", "s1").put("coupon_price", "5.50").put("coupon_type", "39-京豆优惠"))
                .put(new JSONObject().put("order_id", "J1").put("sku_id", "s2").put("coupon_price", "2").put("coupon_type", "39-京豆优惠"))
                .put(new JSONObject().put("order_id", "J1").put("sku_id", "s1").put("coupon_price", "1").put("coupon_type", "41-京东券优惠"))
                .put(new JSONObject().put("order_id", "J2").put("sku_id", "s1").put("coupon_price", "9").put("coupon_type", "39-京豆优惠")));
        // An empty sku sums every J1 coupon of the listed type: 5.50 + 2 = 7.50. BigDecimal.equals
        // compares scale too, so the result must have scale 2.
        assertEquals(new BigDecimal("7.50"), JingdongOrderImportHelper.getCouponPrice(order, "", "J1", Collections.singletonList("39-京豆优惠")));
        // For sku s1 of J1 with both types: 5.50 + 1 = 6.50.
        assertEquals(new BigDecimal("6.50"), JingdongOrderImportHelper.getCouponPrice(order, "s1", "J1", Arrays.asList("39-京豆优惠", "41-京东券优惠")));
        // delivery_type "2" is expected to map to the local key "s2s".
        assertEquals("s2s", JingdongOrderImportHelper.getDeliveryTime(order).optString("deliveryTimeKey"));
    }

    // The attribute search asks the platform's search address, set for head_merchant, with the search key.
    @Test
    public void attributeSearchSendsKey() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server echoes the raw query string as the array's only element, so the test sees
        // exactly the parameters that were sent.
        server.createContext("/search", exchange -> {
            byte[] bytes = new JSONArray().put(exchange.getRequestURI().getQuery()).toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        JSONObject arg = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", OpenAPIUtils.COLUMNID_SYS_DefaultApp, true);
        // The argument is kept as text so the finally block can save the earlier version back.
        String before = arg.toString();
        SysArgumentUtil.addValue(arg, "OpenSearchGet", new JSONObject().put("key", "OpenSearchGet")
                .put("value", "http://127.0.0.1:" + server.getAddress().getPort() + "/search"));
        IsoneModulesEngine.sysArgumentService.updateSysArgument(arg, "head_merchant", OpenAPIUtils.COLUMNID_SYS_DefaultApp);
        try {
            JSONArray found = IsoneModulesEngine.openPlatformService.getIsoneSearchAttribute(0, 10, "colour", OpenAPIUtils.ATTRIBUTE, OpenAPIUtils.PLATFORM_JINGDONG);
            // The parameters go out in the order start, count, key, flag, with PLATFORM_JINGDONG
            // sent as flag=jingdong.
            assertEquals("start=0&count=10&key=colour&flag=jingdong", found.getString(0));
        } finally {
            IsoneModulesEngine.sysArgumentService.updateSysArgument(new JSONObject(before), "head_merchant", OpenAPIUtils.COLUMNID_SYS_DefaultApp);
            server.stop(0);
        }
    }

    // JD's logistics SKU add and update and outbound order add send the name, category, outbound number and city given
    @Test
    public void jingdongLogisticsSendsGivenFields() throws Exception {
        List<JSONObject> sent = new ArrayList<JSONObject>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/jd", exchange -> {
            // The form body is split on '&', and only the URL-decoded 360buy_param_json value of
            // each request is kept. Entries are added in call order: SKU add, SKU update, then
            // outbound order add.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                if (pair.startsWith("360buy_param_json=")) {
                    sent.add(new JSONObject(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8")));
                }
            }
            byte[] bytes = "{\"logistics_response\":{\"code\":\"0\"}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The current jdUrl is read first so the finally block can restore it.
        String jdUrl = SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument_interaction", "jdUrl").optString("value");
        MerchantJobsTest.setSysArg("col_sysargument_interaction", "jdUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/jd");
        try {
            JSONObject sku = new JSONObject().put("goods_no", "G1").put("sku_id", "S1").put("name", "Green tea").put("category_id", "C9").put("category_name", "Drinks");
            assertEquals("0", IsoneThirdInterfacesEngine.jdLogisticsService.logisticsSkuAdd(sku).optString("code"));
            assertEquals("0", IsoneThirdInterfacesEngine.jdLogisticsService.logisticsSkuUpdate(sku).optString("code"));
            assertEquals("0", IsoneThirdInterfacesEngine.jdLogisticsService.logisticsOrderAdd(new JSONObject().put("channels_outbound_no", "OB1")
                    .put("address_province", "Zhejiang").put("address_city", "Hangzhou").put("receivable", "12.50")).optString("code"));
        } finally {
            MerchantJobsTest.setSysArg("col_sysargument_interaction", "jdUrl", jdUrl);
            server.stop(0);
        }
        // Indexes 0 and 1 are the SKU add and update, which must both carry the given name and
        // category; index 2 is the outbound order.
        for (int i = 0; i < 2; i++) {
            assertEquals("Green tea", sent.get(i).optString("name"));
            assertEquals("C9", sent.get(i).optString("category_id"));
            assertEquals("Drinks", sent.get(i).optString("category_name"));
        }
        assertEquals("OB1", sent.get(2).optString("channels_outbound_no"));
        assertEquals("Hangzhou", sent.get(2).optString("address_city"));
    }
}
