/*
 * Queues products for export and, when the job runs, turns each product into a flat JSON record
 * that is sent in one batch. sendProducts only queues work when the head merchant's interaction
 * setting for the DSS flag is true; the queued task carries the raw comma-separated id string
 * through init and getParams. exec splits that string, builds one record per product that can be
 * loaded, and passes the whole array to DssUtil.sendToDss.
 */
package net.taltevan.isone.tasks.dss;

import net.taltevan.discovery.search.client.util.MidThreadLocal;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DssUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.process.SendDataUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendProductToDssTask implements ITask {
    String productIds;
    /**
     * Date pattern with a literal Z appended; the pattern itself does no time-zone conversion.
     */
    public static final String FORMAT_DATETIME = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    @Override
    public void init(String params) throws Exception {
        this.productIds = params;
    }

    @Override
    public String getParams() throws Exception {
        return productIds;
    }

    public static void sendProducts(String productIds) throws Exception {
        if (!InteractionUtils.getBoolSysArgument("head_merchant", "col_sysargument_interaction", InteractionUtils.IS_DSS)) {
            return;
        }
        // A fresh task per call, so each submission carries only its own id list.
        SendProductToDssTask product = new SendProductToDssTask();
        product.init(productIds);
        IsoneJobsEngine.verySlowTaskRunner.submit(product, 0L);
    }

    @Override
    public void exec() throws Exception {
        new SendDataUtil("product", 100);

        // Ids are split on commas only, with no trimming; an empty string yields one empty id.
        String[] ids = productIds.split(",");
        JSONArray jarr = new JSONArray();
        for (String id : ids) {
            JSONObject data = getSendDataJsonObject(id);
            // Products that cannot be loaded are skipped, and sendToDss is still called even if
            // the array ends up empty.
            if (data != null)
                jarr.put(data);
        }
        DssUtil.sendToDss(jarr);
    }

    private JSONObject getSendDataJsonObject(String productId) throws Exception {
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) {
            return null;
        }
        JSONObject tempProduct = new JSONObject();
        long createTime = jProduct.optLong("createTime");
        String sCreateTime = DateUtil.getStringDate(createTime, FORMAT_DATETIME);
        // getString throws if objId is missing, and the exception leaves exec, so no record in
        // this batch is sent.
        tempProduct.put("id", jProduct.getString("objId"));
        tempProduct.put("merchantId", jProduct.optString("merchantId"));
        tempProduct.put("create-time", sCreateTime);

        String orderColumnId = jProduct.optString("columnId");
        String columnNamePath = IsoneBaseEngine.columnService.getColumnNamePath(orderColumnId, "c_10000", "/");
        // A product with no column path falls back to the path of the root column c_10000 itself.
        if (columnNamePath == null || "".equals(columnNamePath)) {
            columnNamePath = IsoneBaseEngine.columnService.getColumnNamePath("c_10000", "c_10000", "/");
        }
        // The root label is concatenated with no separator, so a path "A/B" becomes the label
        // followed directly by "A/B".
        if (!StringUtils.startsWith(columnNamePath, "所有商品")) {
            columnNamePath = "所有商品" + columnNamePath;
        }
        tempProduct.put("category", columnNamePath);
        tempProduct.put("category_hierarchy", columnNamePath);
        tempProduct.put("category_path", columnNamePath);
        String saasMid = MidThreadLocal.get();
        // Blank merchant ids become "nobody", so a merchant "m1" and product "p9" give
        // all.in.one.id "m1_p9", and an unset merchant gives "nobody_p9".
        if (StringUtils.isBlank(saasMid)) saasMid = "nobody";
        tempProduct.put("insighttype", "product");
        tempProduct.put("all.in.one.id", saasMid + "_" + jProduct.getString("objId"));
        tempProduct.put("insight_merchant", saasMid);

        return tempProduct;
    }
}
