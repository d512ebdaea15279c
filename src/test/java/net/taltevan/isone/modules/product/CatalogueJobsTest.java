/*
 * Exercises catalogue and merchandising features end to end: products and SKUs, prices,
 * publishing, categories, brands, attribute templates, standard products, bundles,
 * recommendations, back-in-stock notices, promotion logos, suppliers, Excel import, zip export and
 * the bought-also-bought cache. start builds one category and one merchant, kept in static fields
 * and shared by every test, and most tests create their own products with newProduct. Names and
 * ids are made unique with System.nanoTime, so tests do not collide with each other or with
 * earlier runs. Open API classes go through call, which adds the head_merchant app id; processes
 * and tasks are run directly, and their effects are read back through the engines' services.
 */
package net.taltevan.isone.modules.product;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.commend.CommendFunctions;
import net.taltevan.isone.lucene.search.standardproduct.StandardProductSearchArgs;
import net.taltevan.isone.lucene.task.ProductIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.commend.process.CommendEndProcess;
import net.taltevan.isone.modules.commend.process.CommendStartProcess;
import net.taltevan.isone.modules.filemanagement.ReportFileJobsTest;
import net.taltevan.isone.modules.freegroup.tools.FreeGroupUtil;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.jobs.bean.TaskBean;
import net.taltevan.isone.modules.machineRecommend.IsoneMachineRecommendEngine;
import net.taltevan.isone.modules.price.ProductPriceUtil;
import net.taltevan.isone.modules.product.process.ProductPromotionLogoAddProcess;
import net.taltevan.isone.modules.product.process.ProductPublishQueueProcess;
import net.taltevan.isone.modules.product.process.ProductSpecialPriceProcess;
import net.taltevan.isone.modules.product.productimport.ImportProductFromExcelUtil;
import net.taltevan.isone.modules.product.tasks.ExportProductToZipTask;
import net.taltevan.isone.modules.product.tasks.ProductNotifyTask;
import net.taltevan.isone.modules.product.tools.ProductUpdateUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.brand.BrandAdd;
import net.taltevan.isone.open.merchant.MerchantAdd;
import net.taltevan.isone.open.product.*;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.filesystem.LocalFileSystem;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Catalogue and merchandising, through the open API and the engines' services. */
public class CatalogueJobsTest {

    /**
     * Category that products go into unless a test passes its own columnId; set once in start and
     * shared by all tests.
     */
    static String categoryId;
    /**
     * Merchant that owns every product made here; start gives it the category above as its
     * mainColumnId.
     */
    static String merchantId;

    /**
     * Runs once before any test. ProgramContext.get is called first with its result discarded, and
     * the category is made before the merchant because the merchant's mainColumnId needs the new
     * cid.
     */
    @BeforeClass
    public static void start() throws Exception {
        ProgramContext.get();
        // The nanoTime suffix keeps reruns against the same store from hitting the
        // same-named-sibling refusal (code 104) that categories checks.
        categoryId = call(new CategoryAdd(), new JSONObject().put("parentId", IProductService.COLUMNID_CATEGORY_ROOT)
                .put("name", "cat" + System.nanoTime())).getString("cid");
        merchantId = call(new MerchantAdd(), new JSONObject().put("name_cn", "m" + System.nanoTime())
                .put("mainColumnId", categoryId)).getString("merchantId");
    }

    /** Calls an open API service as OpenRouter does for the head_merchant app. */
    static JSONObject call(IOpenService api, JSONObject params) throws Exception {
        // put writes appMerchantId into the caller's own params object and returns it, so that
        // same object is what exec receives.
        return api.exec(params.put("appMerchantId", "head_merchant"));
    }

    /**
     * Adds a product with one head SKU (member price 12.5, market price 20, 7 sellable, unique
     * outerId) in the shared category, owned by the shared merchant. Every top-level key of extra
     * then overwrites the default, so an extra with skus or columnId replaces that value whole
     * rather than merging into it. Fails unless the code is "0" and returns the whole answer, from
     * which callers take productId.
     */
    static JSONObject newProduct(JSONObject extra) throws Exception {
        String n = String.valueOf(System.nanoTime());
        JSONObject p = new JSONObject().put("merchantId", merchantId).put("name", "p" + n).put("columnId", categoryId)
                .put("skus", new JSONArray().put(new JSONObject().put("isHead", true).put("memberPrice", "12.5")
                        .put("marketPrice", "20").put("outerId", "o" + n).put("sellableCount", "7")));
        // JSONObject.getNames gives null for an object with no keys, so an empty extra loops zero
        // times instead of throwing.
        for (String k : JSONObject.getNames(extra) == null ? new String[0] : JSONObject.getNames(extra)) {
            p.put(k, extra.get(k));
        }
        // The add runs only after the overlay, so the overridden values are the ones sent.
        JSONObject r = call(new ProductAdd(), p);
        assertEquals(r.toString(), "0", r.getString("code"));
        return r;
    }

    /**
     * Asks only for skuId and outerId and takes the first SKU in the answer, which for a product
     * from newProduct is its one head SKU.
     */
    static String headSkuId(String productId) throws Exception {
        JSONObject r = call(new SkuGetByProductId(), new JSONObject().put("productId", productId).put("fields", "skuId,outerId"));
        return r.getJSONArray("skus").getJSONObject(0).getString("skuId");
    }

    /**
     * Walks the entries from getRange(0, -1), read here as the whole list, and answers whether any
     * has the given object id; the cost is linear in the list's size.
     */
    static boolean holds(ISortList list, String objId) throws Exception {
        for (SortListObject o : list.getRange(0, -1)) {
            if (o.getObjid().equals(objId)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the daily back-in-stock task as its schedule does. */
    static void runNotifyTask() throws Exception {
        // The notice definition is saved only when the service finds none, so a store that already
        // holds one keeps its own.
        if (IsoneModulesEngine.noticeService.getNotice("notice_51100") == null) {
            // the notice definition is system data, as the seed would hold it
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("notice_51100",
                    new JSONObject().put("id", "notice_51100").put("type", "email").put("template", new JSONObject()).toString());
        }
        // Queues the task before init reads the content saved under
        // JavaProductNotifyTask_CurVersion, then runs exec on the same thread, so its effects are
        // in place when this method returns.
        ProductNotifyTask.addTaskQueue();
        ProductNotifyTask task = new ProductNotifyTask();
        task.init(StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("JavaProductNotifyTask_CurVersion"));
        task.exec();
    }

    // Product add, edit, versioned update, delete.
    @Test
    public void productAddUpdateDelete() throws Exception {
        String id = newProduct(new JSONObject()).getString("productId");
        JSONObject u = call(new ProductUpdate(), new JSONObject().put("productId", id).put("name", "renamed"));
        assertEquals(u.toString(), "0", u.getString("code"));
        assertEquals("renamed", call(new ProductGet(), new JSONObject().put("productId", id).put("fields", "name"))
                .getJSONObject("product").getString("name"));
        // After a versioned update through the open API, the product is no longer checked out.
        assertFalse(IsoneModulesEngine.productService.isCheckedOut(id));

        assertEquals("0", call(new ProductDelete(), new JSONObject().put("productId", id)).getString("code"));
        // "102" is the code ProductGet answers with once the product is deleted.
        assertEquals("102", call(new ProductGet(), new JSONObject().put("productId", id)).getString("code"));
    }

    // The same brand and product number may not be added twice; nothing is written.
    @Test
    public void productNumberIsUniquePerBrand() throws Exception {
        String number = "no" + System.nanoTime();
        newProduct(new JSONObject().put("productNumber", number));
        // Reuses the number of the product just added, and neither add names a brand; code "107"
        // is the refusal.
        assertEquals("107", call(new ProductAdd(), new JSONObject().put("merchantId", merchantId).put("name", "dup")
                .put("columnId", categoryId).put("productNumber", number)
                .put("skus", new JSONArray().put(new JSONObject().put("isHead", true).put("memberPrice", "1")))).getString("code"));
    }

    // Publish up and down, and the scheduled end of sale.
    @Test
    public void publishUpDownAndEndOfSale() throws Exception {
        // publishState "0" creates the product already down, so the first publish up is a real
        // change.
        String id = newProduct(new JSONObject().put("publishState", "0")).getString("productId");
        assertEquals("0", call(new ProductPublishUp(), new JSONObject().put("productId", id)).getString("code"));
        assertEquals("1", ProductValueUtil.getPublishState(IsoneModulesEngine.productService.getProduct(id)));
        assertEquals("0", call(new ProductPublishDown(), new JSONObject().put("productId", id)).getString("code"));
        assertEquals("0", ProductValueUtil.getPublishState(IsoneModulesEngine.productService.getProduct(id)));

        // Put up again so that the end-of-sale pass has a published product to take down.
        call(new ProductPublishUp(), new JSONObject().put("productId", id));
        // a one-day sale period that ran out today
        IsoneModulesEngine.productService.getNoVersionObjectService().updateNoVersionObject(id,
                new JSONObject().put("validPublishDay", 1).put("publishEndTime", 1L));
        // The product's publishEndTime of 1 is long past, and the queue key is today's date as
        // yyyyMMdd, so the process finds it under today and sets its state back to "0".
        IsoneModulesEngine.dateQueueService.addQueue("ProductPublishEndQue",
                DateUtil.getStringDate(new Timestamp(System.currentTimeMillis()), "yyyyMMdd"), id);
        ProductPublishQueueProcess.run(new String[0]);
        assertEquals("0", ProductValueUtil.getPublishState(IsoneModulesEngine.productService.getProduct(id)));
    }

    // SKU prices and a special price; the storefront's pay price follows them.
    @Test
    public void skuPricesAndSpecialPrice() throws Exception {
        String id = newProduct(new JSONObject()).getString("productId");
        String skuId = headSkuId(id);
        // Prices go in as decimal strings and come back with two decimals, for example 9.9 as
        // "9.90".
        JSONObject r = call(new SkuUpdatePrice(), new JSONObject().put("merchantId", merchantId).put("skuId", skuId)
                .put("memberPrice", "9.9").put("marketPrice", "30"));
        assertEquals(r.toString(), "0", r.getString("code"));
        JSONObject sku = call(new SkuGet(), new JSONObject().put("skuId", skuId).put("fields", "memberPrice,marketPrice"))
                .getJSONObject("sku");
        assertEquals("9.90", sku.getString("memberPrice"));
        assertEquals("30.00", sku.getString("marketPrice"));
        // getRealPayPrice answers in cents, so a member price of 9.90 reads back as 990.
        assertEquals(990, ProductPriceUtil.getRealPayPrice("u_sys", merchantId, id, skuId));

        // 86400000 ms is one day and 3600000 ms one hour; times are sent as yyyy-MM-dd HH:mm:ss
        // strings.
        long now = System.currentTimeMillis();
        // a special price that starts tomorrow does not apply yet
        call(new SkuAddSpecialPrice(), new JSONObject().put("merchantId", merchantId).put("skuId", skuId).put("price", "1")
                .put("beginTime", DateUtil.getStringDate(new Timestamp(now + 86400000), "yyyy-MM-dd HH:mm:ss"))
                .put("endTime", DateUtil.getStringDate(new Timestamp(now + 2 * 86400000), "yyyy-MM-dd HH:mm:ss")));
        // The special price of 1 runs from tomorrow to the day after, so it is not yet in force
        // and the pay price stays 990.
        assertEquals(990, ProductPriceUtil.getRealPayPrice("u_sys", merchantId, id, skuId));
        r = call(new SkuAddSpecialPrice(), new JSONObject().put("merchantId", merchantId).put("skuId", skuId).put("price", "5")
                .put("beginTime", DateUtil.getStringDate(new Timestamp(now - 3600000), "yyyy-MM-dd HH:mm:ss"))
                .put("endTime", DateUtil.getStringDate(new Timestamp(now + 86400000), "yyyy-MM-dd HH:mm:ss")));
        assertEquals(r.toString(), "0", r.getString("code"));
        // The special price of 5 runs from an hour ago to tomorrow and covers now, so the pay
        // price drops to 500 cents although the first special price is still stored.
        assertEquals(500, ProductPriceUtil.getRealPayPrice("u_sys", merchantId, id, skuId));
    }

    // The special-price pass goes on past a queued product that was deleted, and drops
    // a later product that has no special price left.
    @Test
    public void specialPricePassGoesPastDeletedProduct() throws Exception {
        String id = newProduct(new JSONObject()).getString("productId");
        // The first queued id names no product and is added before the real one. The real product
        // has no special price, so after the pass it must be gone from the list rather than having
        // stopped the pass.
        IsoneModulesEngine.specialPriceProductService.addQueue("p_gone" + System.nanoTime(), "0");
        IsoneModulesEngine.specialPriceProductService.addQueue(id, "1");
        ProductSpecialPriceProcess.run(new String[0]);
        assertFalse(holds(IsoneModulesEngine.specialPriceProductService.getList(), id));
    }

    // Sellable count set through the open API.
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

    // A SKU's unchanged barcode sent again still finds the product.
    @Test
    public void unchangedBarcodeKeepsItsProduct() throws Exception {
        String id = newProduct(new JSONObject()).getString("productId");
        String barcode = "bc" + System.nanoTime();
        JSONObject info = new JSONObject().put("updateSkus", new JSONArray().put(new JSONObject()
                .put("skuId", headSkuId(id)).put("barcode", barcode)));
        // Runs the same update twice, each time on a fresh copy parsed from info's text, so
        // nothing the first call does to its argument changes the second. The second run sends a
        // barcode the SKU already has.
        for (int i = 0; i < 2; i++) {
            JSONObject r = ProductUpdateUtil.updateProduct(id, new JSONObject(info.toString()), "u_sys", new JSONObject());
            assertEquals(r.toString(), "0", r.getString("code"));
        }
        // The barcode lookup is per merchant.
        assertEquals(id, IsoneModulesEngine.code2ProductService.getProductIdByBarcode(merchantId, barcode));
    }

    // Moving a product within its category's list leaves one entry for it.
    @Test
    public void productMovedInListHasOneEntry() throws Exception {
        String id = newProduct(new JSONObject()).getString("productId");
        // Moves the product to position 5 of the merchant's root category list. The count that
        // follows checks that the move left exactly one entry for it, not a second one.
        IsoneModulesEngine.productService.updatePos(id, 5, IProductService.COLUMNID_CATEGORY_ROOT, merchantId);
        int entries = 0;
        for (SortListObject o : IsoneModulesEngine.productService.getList(IProductService.COLUMNID_CATEGORY_ROOT, merchantId).getRange(0, -1)) {
            entries += o.getObjid().equals(id) ? 1 : 0;
        }
        assertEquals(1, entries);
    }

    // Categories through the open API, under the seeded root; a same-named sibling is not
    // added twice, nor one under a parent that does not exist.
    @Test
    public void categories() throws Exception {
        // Column paths join name|id pairs with ||. The shared category's path begins with the
        // seeded root's name and c_10000, followed by its own cat-prefixed name.
        assertTrue(IsoneBaseEngine.columnService.getColumn(categoryId).getString("columnPath").startsWith("商品分类|c_10000||cat"));
        String name = "c" + System.nanoTime();
        // "103": the parent c_none does not exist, so nothing is added.
        assertEquals("103", call(new CategoryAdd(), new JSONObject().put("parentId", "c_none").put("name", name)).getString("code"));
        String cid = call(new CategoryAdd(), new JSONObject().put("parentId", categoryId).put("name", name)).getString("cid");
        // A second add with the same parent and name is refused with "104" but still answers with
        // the existing sibling's cid.
        JSONObject dup = call(new CategoryAdd(), new JSONObject().put("parentId", categoryId).put("name", name));
        assertEquals("104", dup.getString("code"));
        assertEquals(cid, dup.getString("cid"));
        assertEquals("0", call(new CategoryUpdate(), new JSONObject().put("cid", cid).put("name", "x" + name)).getString("code"));
        JSONObject cat = call(new CategoryGet(), new JSONObject().put("cid", cid)).getJSONObject("cat");
        assertEquals("x" + name, cat.getString("name"));
        assertEquals(categoryId, cat.getString("parentId"));
        assertEquals("0", call(new CategoryDelete(), new JSONObject().put("cid", cid)).getString("code"));
        // Once deleted, the column service gives null for the id.
        assertNull(IsoneBaseEngine.columnService.getColumn(cid));
    }

    // Renaming a category rewrites the paths of the categories under it.
    @Test
    public void renamedCategoryRewritesChildPaths() throws Exception {
        String n = String.valueOf(System.nanoTime());
        String cid = call(new CategoryAdd(), new JSONObject().put("parentId", categoryId).put("name", "p" + n)).getString("cid");
        String sub = call(new CategoryAdd(), new JSONObject().put("parentId", cid).put("name", "s" + n)).getString("cid");
        assertEquals("0", call(new CategoryUpdate(), new JSONObject().put("cid", cid).put("name", "r" + n)).getString("code"));
        // Renaming the parent rewrites the child's stored path. With n = 7 the path ends in
        // ||r7|<cid>||s7|<sub>.
        assertTrue(IsoneBaseEngine.columnService.getColumn(sub).getString("columnPath").endsWith("||r" + n + "|" + cid + "||s" + n + "|" + sub));
    }

    // A category moved to position 0 and then deleted leaves its parent's list.
    @Test
    public void categoryMovedToFirstPlaceIsDeletedFromParent() throws Exception {
        String cid = call(new CategoryAdd(), new JSONObject().put("parentId", categoryId).put("name", "z" + System.nanoTime())).getString("cid");
        // Moves the new category to position 0 among its parent's children before deleting it.
        IsoneBaseEngine.columnService.updatePos(cid, 0, categoryId);
        assertEquals("0", call(new CategoryDelete(), new JSONObject().put("cid", cid)).getString("code"));
        assertFalse(holds(IsoneBaseEngine.columnService.getChildren(categoryId), cid));
    }

    // Brands; a product names its brand by name.
    @Test
    public void brands() throws Exception {
        String name = "b" + System.nanoTime();
        JSONObject b = call(new BrandAdd(), new JSONObject().put("name", name));
        assertEquals(b.toString(), "0", b.getString("code"));
        // "12" is the code for adding a brand name that is already taken.
        assertEquals("12", call(new BrandAdd(), new JSONObject().put("name", name)).getString("code"));
        String id = newProduct(new JSONObject().put("brandName", name)).getString("productId");
        // brandName is resolved to the brand's id, which the product stores as brandColumnId.
        assertEquals(b.getString("brandId"), IsoneModulesEngine.productService.getProduct(id).getString("brandColumnId"));
        // Looks up the fixed category c_brand_00002 and checks only that the new brand's name
        // appears somewhere in the answer.
        assertTrue(call(new GetCatBrands(), new JSONObject().put("catId", "c_brand_00002")).toString().contains(name));
    }

    // An attribute template on a category; a product names its attributes by name.
    @Test
    public void attributeTemplate() throws Exception {
        String n = String.valueOf(System.nanoTime());
        JSONObject group = new JSONObject().put("name", "g" + n);
        // newAttrGroup sets an id on the group object passed in, which is read back with getString
        // below; addTemplate does the same for template.
        IsoneBaseEngine.dynaAttrGroupService.newAttrGroup(group);
        String attrId = IsoneBaseEngine.dynaAttrService.addAttr(new JSONObject().put("name", "material" + n).put("type", "attrtype_text"));
        IsoneBaseEngine.dynaAttrService.addOrUpdateAttrToGroup(group.getString("id"), new JSONObject().put("id", attrId).put("pos", 1));
        JSONObject template = new JSONObject().put("name", "t" + n);
        // The template is added with a null first argument against the shared category, then
        // attached to a new sub-category by saving that column with attrTemplateId.
        IsoneBaseEngine.attrTemplateService.addTemplate(null, categoryId, template);
        IsoneBaseEngine.attrTemplateService.addAttrGroupToTemplate(template.getString("id"), group.getString("id"), 1);
        String cid = call(new CategoryAdd(), new JSONObject().put("parentId", categoryId).put("name", "a" + n)).getString("cid");
        IsoneBaseEngine.columnService.saveColumn(IsoneBaseEngine.columnService.getColumn(cid).put("attrTemplateId", template.getString("id")));

        // The template answered for the sub-category carries the attribute's name through its
        // group.
        assertTrue(call(new GetCatAttrTemplate(), new JSONObject().put("catId", cid)).toString().contains("material" + n));
        // attributes_name gives name:value. The product stores the value in DynaAttrs under the
        // attribute's id, not its name.
        String id = newProduct(new JSONObject().put("columnId", cid).put("attributes_name", "material" + n + ":cotton")).getString("productId");
        assertEquals("cotton", IsoneModulesEngine.productService.getProduct(id).getJSONObject("DynaAttrs")
                .getJSONObject(attrId).getString("value"));
    }

    // The platform's standard products; a merchant product takes its data from one.
    @Test
    public void standardProducts() throws Exception {
        String name = "sp" + System.nanoTime();
        String brandId = call(new BrandAdd(), new JSONObject().put("name", "b" + name)).getString("brandId");
        JSONObject info = new JSONObject().put("name", name).put("columnId", categoryId).put("brandId", brandId).put("content", "standard text");
        // Adds the standard product for head_merchant; "0" and a standardProductId mean success.
        JSONObject r = net.taltevan.isone.modules.product.tools.StandardProductAddUtil.addStandardProduct(info, "head_merchant", "u_sys", new JSONObject());
        assertEquals(r.toString(), "0", r.getString("code"));
        String spId = r.getString("standardProductId");
        // The same fields sent again, as a fresh copy, are refused with "15".
        assertEquals("15", net.taltevan.isone.modules.product.tools.StandardProductAddUtil.addStandardProduct(
                new JSONObject(info.toString()), "head_merchant", "u_sys", new JSONObject()).getString("code"));

        // Given a standardProductId, the product takes the standard product's name and content in
        // place of the name newProduct generates.
        String id = newProduct(new JSONObject().put("standardProductId", spId)).getString("productId");
        JSONObject product = IsoneModulesEngine.productService.getProduct(id);
        assertEquals(name, product.getString("name"));
        assertEquals("standard text", product.getString("content"));
    }

    // A "free group" bundle: which selections it sells and the stock behind them.
    @Test
    public void freeGroupBundle() throws Exception {
        String p1 = newProduct(new JSONObject()).getString("productId");
        String p2 = newProduct(new JSONObject()).getString("productId");
        String p3 = newProduct(new JSONObject()).getString("productId");
        long now = System.currentTimeMillis();
        // One part with amount 1 that allows p1 or p2, published and on sale from a minute ago to
        // an hour ahead; p3 is not in it.
        JSONObject fg = new JSONObject().put("name", "fg").put("merchantId", merchantId).put("columnId", categoryId)
                .put("publishState", "1").put("beginDateTime", now - 60000).put("endDateTime", now + 3600000)
                .put("parts", new JSONArray().put(new JSONObject().put("amount", 1).put("includeProducts",
                        new JSONArray().put(new JSONObject().put("id", p1)).put(new JSONObject().put("id", p2)))));
        String fgId = IsoneProductEngine.normalFreeGroupService.addFreeGroup(fg, "u_sys");
        JSONObject stored = IsoneProductEngine.normalFreeGroupService.getFreeGroup(fgId);
        // The stored part has been given an id on add.
        assertFalse(stored.getJSONArray("parts").getJSONObject(0).optString("id").isEmpty());

        JSONObject pick = new JSONObject().put("parts", new JSONArray().put(new JSONObject()
                .put("selectedProducts", new JSONArray().put(new JSONObject().put("id", p2).put("skuId", headSkuId(p2))))));
        // Quantity 7 equals the sellable count newProduct gives each SKU, so selling 7 is "ok" and
        // 8 gets "14".
        assertEquals("ok", FreeGroupUtil.getSellAbleInfo("u_sys", 7, stored, pick).getString("state"));
        assertEquals("14", FreeGroupUtil.getSellAbleInfo("u_sys", 8, stored, pick).getString("state"));
        JSONObject wrongPick = new JSONObject().put("parts", new JSONArray().put(new JSONObject()
                .put("selectedProducts", new JSONArray().put(new JSONObject().put("id", p3)))));
        // A selection of p3, which the part does not include, gets "13" even for a quantity of 1.
        assertEquals("13", FreeGroupUtil.getSellAbleInfo("u_sys", 1, stored, wrongPick).getString("state"));
    }

    // A scheduled recommendation goes live when its start minute comes.
    @Test
    public void scheduledRecommendation() throws Exception {
        String id = newProduct(new JSONObject().put("publishState", "1")).getString("productId");
        String slot = "slot" + System.nanoTime();
        long now = System.currentTimeMillis();
        // With more than 55 s of the current minute gone, sleeps 6 s into the next minute, for
        // example 57000 becomes 63000 ms, or 3 s into it. The minute formatted into the queue key
        // then has not passed when the process runs just after.
        if (now % 60000 > 55000) {
            Thread.sleep(6000);
            now = System.currentTimeMillis();
        }
        JSONObject commend = new JSONObject().put("objType", "p").put("objId", id).put("columnId", slot)
                .put("merchantId", merchantId).put("dateTime", (now - 1000) + "," + (now + 3600000));
        String readyId = IsoneModulesEngine.commendService.addReadyCommend(commend, merchantId, slot, "p");
        // Queued under the current minute as yyyyMMddHHmm, the key the start process is run
        // against right after.
        IsoneModulesEngine.dateQueueService.addQueue("CommendStart", DateUtil.getStringDate(new Timestamp(now), "yyyyMMddHHmm"), readyId);
        CommendStartProcess.run(new String[0]);

        List<JSONObject> live = CommendFunctions.getCommendList(merchantId, slot, "p", 10);
        assertEquals(1, live.size());
        assertEquals(id, live.get(0).getString("objId"));
        // Once live, the ready entry is removed.
        assertNull(IsoneModulesEngine.commendService.getReadyCommend(readyId));
    }

    // A live recommendation ends in the minute of its end time, even before that second.
    @Test
    public void scheduledRecommendationEndsInItsEndMinute() throws Exception {
        String id = newProduct(new JSONObject().put("publishState", "1")).getString("productId");
        String slot = "slot" + System.nanoTime();
        long now = System.currentTimeMillis();
        // Needs at least 10 s left in the minute so that the end time, now+8000, stays in it. For
        // example, now%60000 = 50000 puts the end at 58000 in the same minute, and the end
        // process, run at once, ends it before that second.
        if (now % 60000 > 50000) {
            Thread.sleep(11000);
            now = System.currentTimeMillis();
        }
        JSONObject commend = new JSONObject().put("objType", "p").put("objId", id).put("columnId", slot)
                .put("merchantId", merchantId).put("dateTime", (now - 1000) + "," + (now + 8000));
        String readyId = IsoneModulesEngine.commendService.addReadyCommend(commend, merchantId, slot, "p");
        IsoneModulesEngine.dateQueueService.addQueue("CommendStart", DateUtil.getStringDate(new Timestamp(now), "yyyyMMddHHmm"), readyId);
        CommendStartProcess.run(new String[0]);
        assertEquals(1, CommendFunctions.getCommendList(merchantId, slot, "p", 10).size());

        CommendEndProcess.run(new String[0]);
        assertEquals(0, CommendFunctions.getCommendList(merchantId, slot, "p", 10).size());
    }

    // Back-in-stock notice; the daily task mails those whose product has stock and queues their SMS.
    @Test
    public void backInStockNotice() throws Exception {
        String id = newProduct(new JSONObject()).getString("productId");
        String skuId = headSkuId(id);
        String user = "u_n" + System.nanoTime();
        // A second notice for the same user, product and SKU is refused with "1" instead of a new
        // id.
        String notifyId = ProductNotifyUtil.addProductNotify(merchantId, user, id, skuId, "13800000000", "a@localhost");
        assertEquals("1", ProductNotifyUtil.addProductNotify(merchantId, user, id, skuId, "13800000000", ""));
        runNotifyTask();
        // The product has stock, so the task removes the notice from the normal queue and places
        // it on the SMS queue, a phone number having been given.
        assertFalse(holds(IsoneProductEngine.productNotifyService.getNormalNotifyQueService().getList(), notifyId));
        assertTrue(holds(IsoneProductEngine.productNotifyService.getSmsNotifyQueService().getList(), notifyId));
    }

    // Promotion logos queued for a product are added and removed by the process.
    @Test
    public void promotionLogos() throws Exception {
        String id = newProduct(new JSONObject()).getString("productId");
        // Stores the parameters and returns the key that the process list entry refers to.
        String add = ProductPromotionLogoUtil.addPromotionLogoTempParam(new JSONObject().put("promotionsIcons",
                new JSONArray().put(new JSONObject().put("key", "gift")).put(new JSONObject().put("key", "new"))));
        ProductPromotionLogoUtil.add2PromotionLogoProcessList(id, add);
        ProductPromotionLogoAddProcess.run(new String[0]);
        // Both logos, gift and new, are on the product after the process runs.
        assertEquals(2, ProductPromotionLogoUtil.getPromotionLogoByProductId(id).length());

        // A delete of key GIFT, in upper case, removes the logo added as gift and leaves new.
        String del = ProductPromotionLogoUtil.addPromotionLogoTempParam(new JSONObject().put("type", "delete").put("keys", "GIFT"));
        ProductPromotionLogoUtil.add2PromotionLogoProcessList(id, del);
        ProductPromotionLogoAddProcess.run(new String[0]);
        JSONArray logos = ProductPromotionLogoUtil.getPromotionLogoByProductId(id);
        assertEquals(1, logos.length());
        assertEquals("new", logos.getJSONObject(0).getString("key"));
    }

    // A queued entry whose parameters are gone leaves the queue instead of holding the process forever.
    @Test(timeout = 20000)
    public void promotionLogoEntryWithoutParametersIsDropped() throws Exception {
        String id = newProduct(new JSONObject()).getString("productId");
        // The key names parameters that were never stored. The test's 20000 ms timeout fails it if
        // the process keeps coming back to this entry.
        ProductPromotionLogoUtil.add2PromotionLogoProcessList(id, "PromotionLogoTempParam_none" + System.nanoTime());
        ProductPromotionLogoAddProcess.run(new String[0]);
        // The whole process list is empty afterwards, not only this product's entry.
        assertEquals(0, ProductPromotionLogoUtil.getPromotionLogoProcessList().getSize());
    }

    // Suppliers, and the supply price an order item takes.
    @Test
    public void supplierAndSupplyPrice() throws Exception {
        String column = "sc" + System.nanoTime();
        // The column is any unique string, so the new supplier is the only and first entry under
        // it.
        String supplierId = IsoneModulesEngine.supplierService.addSupplier(new JSONObject().put("name", "s").put("columnId", column));
        assertEquals(supplierId, IsoneModulesEngine.supplierService.getList(column).getRange(0, -1).get(0).getObjid());

        String id = newProduct(new JSONObject()).getString("productId");
        String skuId = headSkuId(id);
        call(new SkuUpdatePrice(), new JSONObject().put("merchantId", merchantId).put("skuId", skuId).put("supplyPrice", "6.5"));
        // Supply price 6.5 reads back in cents as 650.
        assertEquals(650, ProductPriceUtil.getSupplyPrice("u_sys", merchantId, id, skuId));
    }

    // Products imported from an Excel sheet; a second import of the same ERP code updates it.
    @Test
    public void excelImport() throws Exception {
        String n = String.valueOf(System.nanoTime());
        String brand = "eb" + n;
        call(new BrandAdd(), new JSONObject().put("name", brand));
        // Column map: 0 name, 1 columnId, 2 brandName, 3 realSkuId, 4 memberPrice, with data rows
        // from dataBeginLine 2. Base-info and SKU updates are on, so a second import of the same
        // code updates the product.
        JSONObject config = new JSONObject().put("isNeedUpdateProductBaseInfo", true).put("isEnableSkuUpdate", true).put("dataBeginLine", 2).put("dataEndLine", -1).put("commonColumns", new JSONArray()
                .put(new JSONObject().put("columnKey", "name").put("columnIndex", "0"))
                .put(new JSONObject().put("columnKey", "columnId").put("columnIndex", "1"))
                .put(new JSONObject().put("columnKey", "brandName").put("columnIndex", "2"))
                .put(new JSONObject().put("columnKey", "realSkuId").put("columnIndex", "3"))
                .put(new JSONObject().put("columnKey", "memberPrice").put("columnIndex", "4")));

        ImportProductFromExcelUtil.doImportProducts(merchantId, "u_sys", config, excel("first " + n, brand, "erp" + n));
        // The realSkuId cell is matched as the SKU's outerId. SkuGet by merchant and outerId gives
        // the product's id along with the SKU.
        JSONObject sku = call(new SkuGet(), new JSONObject().put("merchantId", merchantId).put("outerId", "erp" + n).put("fields", "skuId"));
        assertEquals(sku.toString(), "0", sku.getString("code"));
        String id = sku.getString("productId");
        assertEquals("first " + n, IsoneModulesEngine.productService.getProduct(id).getString("name"));

        ImportProductFromExcelUtil.doImportProducts(merchantId, "u_sys", config, excel("second " + n, brand, "erp" + n));
        // The second import, with a new name and the same ERP code, keeps the product id and
        // updates its name.
        assertEquals(id, call(new SkuGet(), new JSONObject().put("merchantId", merchantId).put("outerId", "erp" + n)
                .put("fields", "skuId")).getString("productId"));
        assertEquals("second " + n, IsoneModulesEngine.productService.getProduct(id).getString("name"));
    }

    /**
     * Writes a one-sheet xlsx with a header row and one data row, price 8.8, its cells in the
     * column order of excelImport's config. Returns the temp file's file: URI; the file is deleted
     * when the JVM exits.
     */
    static String excel(String name, String brand, String erpCode) throws Exception {
        XSSFWorkbook book = new XSSFWorkbook();
        Sheet sheet = book.createSheet();
        String[][] rows = {{"name", "column", "brand", "erp", "price"}, {name, categoryId, brand, erpCode, "8.8"}};
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                row.createCell(c).setCellValue(rows[r][c]);
            }
        }
        File file = File.createTempFile("import", ".xlsx");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        book.write(out);
        out.close();
        return file.toURI().toString();
    }

    // The export task packs a merchant's indexed products of a category into a zip file,
    // in the temporary folder that the seed sets.
    @Test
    public void exportToZip() throws Exception {
        String name = "x" + System.nanoTime();
        String id = newProduct(new JSONObject().put("name", name)).getString("productId");
        // The product is indexed first, as the export packs indexed products.
        ProductIndexingTask index = new ProductIndexingTask();
        index.init(id);
        index.exec();

        ExportProductToZipTask task = new ExportProductToZipTask();
        task.init(new JSONObject().put("merchantId", merchantId).put("columnId", categoryId).toString());
        task.exec();
        JSONArray files = IsoneBaseEngine.exportFileService.getExportFilesByType(
                IsoneBaseEngine.exportFileService.getExportFiles(merchantId), "product_xls");
        // Takes the last product_xls file in the merchant's export list as the one this run made.
        String fileId = files.getJSONObject(files.length() - 1).getString("fileId");
        // The cast assumes the pigeon file system is the local one, so the file id maps to a file
        // on disk.
        File zip = ((LocalFileSystem) StaticPigeonEngine.pigeon.getFileSystem()).getFile(fileId);
        ZipFile zipFile = new ZipFile(zip);
        String json = "";
        // Keeps the text of the last .json entry; if there is none, json stays empty and the
        // assertion fails.
        for (ZipEntry entry : Collections.list(zipFile.entries())) {
            if (entry.getName().endsWith(".json")) {
                json = IOUtils.toString(zipFile.getInputStream(entry), "UTF-8");
            }
        }
        zipFile.close();
        assertTrue(json, json.contains(name));
    }

    // Bought-also-bought answers from its cache, whatever the order of the ids asked for,
    // and queues a calculation on a miss (the calculation itself asks the DSS server, not here).
    @Test
    public void buyAlsoBuyCache() throws Exception {
        String a = "pa" + System.nanoTime();
        String b = "pb" + System.nanoTime();
        // The pair has never been cached, so the miss returns an empty list.
        assertTrue(IsoneMachineRecommendEngine.buyAlsoBuyService.getBuyAlsoBuy(a + "," + b).isEmpty());
        boolean queued = false;
        // Scans up to 1000 queued very-slow tasks for a DoBuyAlsoBuyTask whose params mention a.
        for (TaskBean t : IsoneJobsEngine.verySlowTaskRunner.getTasks(1000)) {
            queued |= t.getClassName().endsWith("DoBuyAlsoBuyTask") && t.getParams().contains(a);
        }
        assertTrue(queued);

        // Stored under "b,a" and read under "a,b": the cache key does not depend on the order of
        // the ids.
        IsoneMachineRecommendEngine.buyAlsoBuyService.setBuyAlsoBuy(b + "," + a, Arrays.asList("p1", "p2"));
        assertEquals(Arrays.asList("p1", "p2"), IsoneMachineRecommendEngine.buyAlsoBuyService.getBuyAlsoBuy(a + "," + b));
    }

    // A standard product of a named brand is found by the brand's id.
    @Test
    public void standardProductIsFoundByBrandId() throws Exception {
        String name = "sp" + System.nanoTime();
        String brandId = call(new BrandAdd(), new JSONObject().put("name", "b" + name)).getString("brandId");
        String spId = net.taltevan.isone.modules.product.tools.StandardProductAddUtil.addStandardProduct(new JSONObject().put("name", name)
                .put("columnId", categoryId).put("brandId", brandId), "head_merchant", "u_sys", new JSONObject()).getString("standardProductId");
        StandardProductSearchArgs args = new StandardProductSearchArgs();
        args.setBrandId(brandId);
        // Only the brand id is set in the search, and the answer must be exactly this one standard
        // product.
        assertEquals(Collections.singletonList(spId), ReportFileJobsTest.searchUntilFound(args, "slow"));
    }

    // Fifty notices for a product out of stock queued ahead of one in stock: the daily task keeps the fifty queued
    // and still takes the one in stock.
    @Test
    public void backInStockNoticeBehindFiftyOutOfStock() throws Exception {
        // skus replaces newProduct's default whole: one head SKU with sellable count 0, so this
        // product is out of stock.
        String out = newProduct(new JSONObject().put("skus", new JSONArray().put(new JSONObject().put("isHead", true)
                .put("memberPrice", "12.5").put("outerId", "o" + System.nanoTime()).put("sellableCount", "0")))).getString("productId");
        String outSkuId = headSkuId(out);
        String firstOut = null;
        for (int i = 0; i < 50; i++) {
            String n = ProductNotifyUtil.addProductNotify(merchantId, "u_o" + System.nanoTime(), out, outSkuId, "", "a@localhost");
            // Keeps the id of the first of the fifty notices.
            firstOut = firstOut == null ? n : firstOut;
        }
        // A 5 ms pause puts a gap in the clock between the fifty and the in-stock notice made
        // after them.
        Thread.sleep(5);
        String id = newProduct(new JSONObject()).getString("productId");
        String notifyId = ProductNotifyUtil.addProductNotify(merchantId, "u_n" + System.nanoTime(), id, headSkuId(id), "", "a@localhost");

        runNotifyTask();
        // The first of the fifty is still queued, and the in-stock notice behind them has been
        // taken.
        assertTrue(holds(IsoneProductEngine.productNotifyService.getNormalNotifyQueService().getList(), firstOut));
        assertFalse(holds(IsoneProductEngine.productNotifyService.getNormalNotifyQueService().getList(), notifyId));
    }

    // A deleted category's path no longer finds it.
    @Test
    public void deletedCategoryPathNoLongerFindsIt() throws Exception {
        String cid = call(new CategoryAdd(), new JSONObject().put("parentId", categoryId).put("name", "d" + System.nanoTime())).getString("cid");
        // Path of names without the root's part, joined with "|". getIdByPath maps it back to the
        // id until the category is deleted, and then gives null.
        String path = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(cid, IProductService.COLUMNID_CATEGORY_ROOT, "|");
        assertEquals(cid, IsoneModulesEngine.productCategoryService.getIdByPath(path));
        assertEquals("0", call(new CategoryDelete(), new JSONObject().put("cid", cid)).getString("code"));
        assertNull(IsoneModulesEngine.productCategoryService.getIdByPath(path));
    }
}
