package net.taltevan.isone.base.init;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.product.ProductSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;

/** Background work as WEB-INF/schedule.txt runs it: queued work ends in the search index or in an action. */
public class ScheduledWorkTest {

    private static List<String> searchProductName(String name) throws Exception {
        ProductSearchArgs args = new ProductSearchArgs();
        args.setName(name);
        return IsoneFulltextSearchEngine.searchServices.search(args).getLists();
    }

    @Test
    public void productChangeIsFoundAfterScheduledIndexing() throws Exception {
        ProgramContext.get();
        String name = "sched" + System.nanoTime();
        JSONObject jProduct = new JSONObject();
        jProduct.put("name", name);
        jProduct.put("columnId", "c_product");
        jProduct.put("merchantId", "head_merchant");
        String id = IsoneModulesEngine.productService.addProduct(jProduct, "u_1", "c_product", "head_merchant");

        ProcessScheduler scheduler = new ProcessScheduler();
        scheduler.setSchedule(new ByteArrayResource(
                "1 net.taltevan.isone.modules.jobs.process.NormalTaskProcess productTasks\n".getBytes("UTF-8")));
        scheduler.start();
        try {
            List<String> found = Collections.emptyList();
            for (int i = 0; i < 50 && found.isEmpty(); i++) {
                Thread.sleep(200);
                found = searchProductName(name);
            }
            assertEquals(Collections.singletonList(id), found);
        } finally {
            scheduler.stop();
        }
    }
}
