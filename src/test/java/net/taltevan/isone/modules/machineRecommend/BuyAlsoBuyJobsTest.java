/*
 * Places orders and leaves pages unclosed, then reads back over HTTP the records the DSS endpoint
 * received, to check what the jobs sent and what the bought-also-bought service answers. The class
 * rule serves the partner endpoints on the configured port for both tests. Results appear only
 * after queued tasks run, so the first test drives NormalTaskProcess with veryslow inside bounded
 * polling loops. All counting and matching work on the raw JSON array returned by dssRecords.
 */
package net.taltevan.isone.modules.machineRecommend;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.process.NormalTaskProcess;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.track.bean.Page;
import net.taltevan.isone.modules.track.process.RemoveUnClosedPagesProcess;
import net.taltevan.isone.open.order.OrderAdd;
import net.taltevan.thirdinterface.PartnerStandIns;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

/** Bought-also-bought from the orders that reach DSS: the DSS stand-in (stubs/partners) runs here on the port the settings name. */
public class BuyAlsoBuyJobsTest {

    /**
     * As a ClassRule it is started before the first test and stopped after the last.
     */
    @ClassRule
    public static final PartnerStandIns STAND_INS = new PartnerStandIns();

    /**
     * Returns every record the endpoint holds, with no filtering, as one JSON array.
     */
    private static JSONArray dssRecords() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:9090/dss/records").openStream()) {
            return new JSONArray(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    /** How many order items of the product DSS holds. */
    private static int itemsInDss(String productId) throws Exception {
        JSONArray records = dssRecords();
        int items = 0;
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            // A record counts only if it is an orderItem insight for exactly this product; the
            // conditional adds 1 or 0.
            items += "orderItem".equals(r.optString("insighttype")) && productId.equals(r.optString("product-id")) ? 1 : 0;
        }
        return items;
    }

    // Two members buy two products together; once their orders reach DSS, each product's bought-also-bought
    // (calculated in the background on the first ask) answers the other
    @Test
    public void productsBoughtTogetherAnswerEachOther() throws Exception {
        ShopFixture first = ShopFixture.shop();
        ShopFixture second = first.anotherProduct();
        // Two distinct buyers, the shop's own and a new one, each place one order holding both
        // products.
        for (String buyer : new String[] {first.buyerId, ShopFixture.newBuyer()}) {
            JSONObject params = first.orderParams(1).put("buyer", buyer);
            // The second product's sku is appended to the first product's item list, so both are
            // bought in one order.
            params.getJSONArray("items").put(new JSONObject().put("skuId", second.realSkuId).put("amount", 1).put("price", "12.50"));
            JSONObject result = new OrderAdd().exec(params);
            // Code 0 means the order was added; on failure the message shows the whole result.
            assertEquals(result.toString(), "0", result.optString("code"));
        }
        // Up to 50 rounds of running the veryslow tasks with 200 ms pauses, about 10 s of sleeping
        // at most, stopping once both order items of the first product have reached DSS.
        for (int i = 0; i < 50 && itemsInDss(first.productId) < 2; i++) {
            NormalTaskProcess.run(new String[] {"veryslow"});
            Thread.sleep(200);
        }
        // Exactly two are expected, one per order.
        assertEquals(2, itemsInDss(first.productId));

        // The first ask may come back empty while the calculation runs in the background, so the
        // loop below asks again after each task run.
        List<String> firstAlso = IsoneMachineRecommendEngine.buyAlsoBuyService.getBuyAlsoBuy(first.productId);
        List<String> secondAlso = IsoneMachineRecommendEngine.buyAlsoBuyService.getBuyAlsoBuy(second.productId);
        for (int i = 0; i < 50 && (firstAlso.isEmpty() || secondAlso.isEmpty()); i++) {
            NormalTaskProcess.run(new String[] {"veryslow"});
            Thread.sleep(200);
            firstAlso = IsoneMachineRecommendEngine.buyAlsoBuyService.getBuyAlsoBuy(first.productId);
            secondAlso = IsoneMachineRecommendEngine.buyAlsoBuyService.getBuyAlsoBuy(second.productId);
        }
        // Each product's list must hold only the other product.
        assertEquals(Collections.singletonList(second.productId), firstAlso);
        assertEquals(Collections.singletonList(first.productId), secondAlso);
    }

    // Pages left unclosed past the bounce time reach DSS, each under its own merchant
    @Test
    public void unclosedPagesReachDssUnderTheirOwnMerchant() throws Exception {
        // The first page belongs to m_track; the second is saved without a merchant id, and the
        // last check expects it reported under nobody.
        String[] saasIds = {"m_track", ""};
        String[] pageIds = new String[2];
        for (int i = 0; i < 2; i++) {
            Page page = new Page();
            page.setId(IsoneModulesEngine.trackService.getPageId());
            page.setSaasId(saasIds[i]);
            // Loaded an hour back, beyond the bounce time; adding i keeps the two load times one
            // millisecond apart.
            page.setLoadTime(System.currentTimeMillis() - 3600000L + i);
            IsoneModulesEngine.trackService.save(page);
            // Saved, then queued as unclosed; the process run below takes pages from that queue.
            IsoneModulesEngine.trackService.addToUnClosedPages(page);
            pageIds[i] = page.getId();
        }
        RemoveUnClosedPagesProcess.run(null);

        JSONArray records = dssRecords();
        String[] merchants = new String[2];
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            for (int k = 0; k < 2; k++) {
                // Records are matched by the page id at the end of all.in.one.id; a later match
                // for the same page overwrites an earlier one.
                if (r.optString("all.in.one.id").endsWith("_" + pageIds[k])) {
                    merchants[k] = r.optString("insight_merchant");
                }
            }
        }
        assertEquals("m_track", merchants[0]);
        assertEquals("nobody", merchants[1]);
    }
}
