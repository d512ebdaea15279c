package net.taltevan.isone.modules.product;

import static org.junit.Assert.*;

import java.sql.Timestamp;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.ProductPriceUtil;
import net.taltevan.isone.modules.product.process.ProductPublishQueueProcess;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.brand.BrandAdd;
import net.taltevan.isone.open.merchant.MerchantAdd;
import net.taltevan.isone.open.product.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 18-33 (catalogue and merchandising), through the open API and the engines' services. */
public class CatalogueJobsTest {

    static String categoryId;
    static String merchantId;

    @BeforeClass
    public static void start() throws Exception {
        ProgramContext.get();
        String rootId = IsoneBaseEngine.columnService.addToColumn(IProductService.COLUMNID_CATEGORY_ROOT,
                new JSONObject().put("name", "root" + System.nanoTime()).put("columntype", "coltype_standardProduct"));
        categoryId = call(new CategoryAdd(), new JSONObject().put("parentId", rootId).put("name", "cat")).getString("cid");
        merchantId = call(new MerchantAdd(), new JSONObject().put("name_cn", "m" + System.nanoTime())
                .put("mainColumnId", categoryId)).getString("merchantId");
    }

    /** Calls an open API service as OpenRouter does for the head_merchant app. */
    static JSONObject call(IOpenService api, JSONObject params) throws Exception {
        return api.exec(params.put("appMerchantId", "head_merchant"));
    }

    static JSONObject newProduct(JSONObject extra) throws Exception {
        String n = String.valueOf(System.nanoTime());
        JSONObject p = new JSONObject().put("merchantId", merchantId).put("name", "p" + n).put("columnId", categoryId)
                .put("skus", new JSONArray().put(new JSONObject().put("isHead", true).put("memberPrice", "12.5")
                        .put("marketPrice", "20").put("outerId", "o" + n).put("sellableCount", "7")));
        for (String k : JSONObject.getNames(extra) == null ? new String[0] : JSONObject.getNames(extra)) {
            p.put(k, extra.get(k));
        }
        JSONObject r = call(new ProductAdd(), p);
        assertEquals(r.toString(), "0", r.getString("code"));
        return r;
    }

    static String headSkuId(String productId) throws Exception {
        JSONObject r = call(new SkuGetByProductId(), new JSONObject().put("productId", productId).put("fields", "skuId,outerId"));
        return r.getJSONArray("skus").getJSONObject(0).getString("skuId");
    }

    // Job 18: product add, edit, versioned update, delete.
    @Test
    public void productAddUpdateDelete() throws Exception {
        String id = newProduct(new JSONObject()).getString("productId");
        JSONObject u = call(new ProductUpdate(), new JSONObject().put("productId", id).put("name", "renamed"));
        assertEquals(u.toString(), "0", u.getString("code"));
        assertEquals("renamed", call(new ProductGet(), new JSONObject().put("productId", id).put("fields", "name"))
                .getJSONObject("product").getString("name"));
        assertFalse(IsoneModulesEngine.productService.isCheckedOut(id));

        assertEquals("0", call(new ProductDelete(), new JSONObject().put("productId", id)).getString("code"));
        assertEquals("102", call(new ProductGet(), new JSONObject().put("productId", id)).getString("code"));
    }

    // Job 18 rule: the same brand and product number may not be added twice; nothing is written.
    @Test
    public void productNumberIsUniquePerBrand() throws Exception {
        String number = "no" + System.nanoTime();
        newProduct(new JSONObject().put("productNumber", number));
        assertEquals("107", call(new ProductAdd(), new JSONObject().put("merchantId", merchantId).put("name", "dup")
                .put("columnId", categoryId).put("productNumber", number)
                .put("skus", new JSONArray().put(new JSONObject().put("isHead", true).put("memberPrice", "1")))).getString("code"));
    }

    // Job 19: publish up and down, and the scheduled end of sale.
    @Test
    public void publishUpDownAndEndOfSale() throws Exception {
        String id = newProduct(new JSONObject().put("publishState", "0")).getString("productId");
        assertEquals("0", call(new ProductPublishUp(), new JSONObject().put("productId", id)).getString("code"));
        assertEquals("1", ProductValueUtil.getPublishState(IsoneModulesEngine.productService.getProduct(id)));
        assertEquals("0", call(new ProductPublishDown(), new JSONObject().put("productId", id)).getString("code"));
        assertEquals("0", ProductValueUtil.getPublishState(IsoneModulesEngine.productService.getProduct(id)));

        call(new ProductPublishUp(), new JSONObject().put("productId", id));
        // a one-day sale period that ran out today
        IsoneModulesEngine.productService.getNoVersionObjectService().updateNoVersionObject(id,
                new JSONObject().put("validPublishDay", 1).put("publishEndTime", 1L));
        IsoneModulesEngine.dateQueueService.addQueue("ProductPublishEndQue",
                DateUtil.getStringDate(new Timestamp(System.currentTimeMillis()), "yyyyMMdd"), id);
        ProductPublishQueueProcess.run(new String[0]);
        assertEquals("0", ProductValueUtil.getPublishState(IsoneModulesEngine.productService.getProduct(id)));
    }

    // Job 20: SKU prices and a special price; the storefront's pay price follows them.
    @Test
    public void skuPricesAndSpecialPrice() throws Exception {
        String id = newProduct(new JSONObject()).getString("productId");
        String skuId = headSkuId(id);
        JSONObject r = call(new SkuUpdatePrice(), new JSONObject().put("merchantId", merchantId).put("skuId", skuId)
                .put("memberPrice", "9.9").put("marketPrice", "30"));
        assertEquals(r.toString(), "0", r.getString("code"));
        JSONObject sku = call(new SkuGet(), new JSONObject().put("skuId", skuId).put("fields", "memberPrice,marketPrice"))
                .getJSONObject("sku");
        assertEquals("9.90", sku.getString("memberPrice"));
        assertEquals("30.00", sku.getString("marketPrice"));
        assertEquals(990, ProductPriceUtil.getRealPayPrice("u_sys", merchantId, id, skuId));

        long now = System.currentTimeMillis();
        r = call(new SkuAddSpecialPrice(), new JSONObject().put("merchantId", merchantId).put("skuId", skuId).put("price", "5")
                .put("beginTime", DateUtil.getStringDate(new Timestamp(now - 3600000), "yyyy-MM-dd HH:mm:ss"))
                .put("endTime", DateUtil.getStringDate(new Timestamp(now + 86400000), "yyyy-MM-dd HH:mm:ss")));
        assertEquals(r.toString(), "0", r.getString("code"));
        assertEquals(500, ProductPriceUtil.getRealPayPrice("u_sys", merchantId, id, skuId));
    }

    // Job 21: sellable count set through the open API.
    @Test
    public void skuQuantityUpdate() throws Exception {
        String id = newProduct(new JSONObject()).getString("productId");
        String skuId = headSkuId(id);
        JSONObject r = call(new SkuUpdateQuantity(), new JSONObject().put("merchantId", merchantId).put("skuId", skuId)
                .put("sellableCount", "42"));
        assertEquals(r.toString(), "0", r.getString("code"));
        assertEquals(42, call(new SkuGet(), new JSONObject().put("skuId", skuId).put("fields", "sellableCount"))
                .getJSONObject("sku").getInt("sellableCount"));
    }

    // Job 22: categories through the open API; a same-named sibling is not added twice.
    @Test
    public void categories() throws Exception {
        String name = "c" + System.nanoTime();
        String cid = call(new CategoryAdd(), new JSONObject().put("parentId", categoryId).put("name", name)).getString("cid");
        JSONObject dup = call(new CategoryAdd(), new JSONObject().put("parentId", categoryId).put("name", name));
        assertEquals("104", dup.getString("code"));
        assertEquals(cid, dup.getString("cid"));
        assertEquals("0", call(new CategoryUpdate(), new JSONObject().put("cid", cid).put("name", "x" + name)).getString("code"));
        JSONObject cat = call(new CategoryGet(), new JSONObject().put("cid", cid)).getJSONObject("cat");
        assertEquals("x" + name, cat.getString("name"));
        assertEquals(categoryId, cat.getString("parentId"));
        assertEquals("0", call(new CategoryDelete(), new JSONObject().put("cid", cid)).getString("code"));
        assertNull(IsoneBaseEngine.columnService.getColumn(cid));
    }

    // Job 24: brands; a product names its brand by name.
    @Test
    public void brands() throws Exception {
        String name = "b" + System.nanoTime();
        JSONObject b = call(new BrandAdd(), new JSONObject().put("name", name));
        assertEquals(b.toString(), "0", b.getString("code"));
        assertEquals("12", call(new BrandAdd(), new JSONObject().put("name", name)).getString("code"));
        String id = newProduct(new JSONObject().put("brandName", name)).getString("productId");
        assertEquals(b.getString("brandId"), IsoneModulesEngine.productService.getProduct(id).getString("brandColumnId"));
        assertTrue(call(new GetCatBrands(), new JSONObject().put("catId", "c_brand_00002")).toString().contains(name));
    }
}
