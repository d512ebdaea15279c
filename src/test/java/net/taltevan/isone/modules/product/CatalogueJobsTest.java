package net.taltevan.isone.modules.product;

import static org.junit.Assert.*;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.merchant.MerchantAdd;
import net.taltevan.isone.open.product.CategoryAdd;
import net.taltevan.isone.open.product.ProductAdd;
import net.taltevan.isone.open.product.ProductGet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 18-33 (catalogue and merchandising), through the open API and the engines' services. */
public class CatalogueJobsTest {

    static String rootColumnId;

    @BeforeClass
    public static void start() throws Exception {
        ProgramContext.get();
        rootColumnId = IsoneBaseEngine.columnService.addToColumn(IProductService.COLUMNID_CATEGORY_ROOT,
                new JSONObject().put("name", "root" + System.nanoTime()).put("columntype", "coltype_standardProduct"));
    }

    static JSONObject call(Object api, JSONObject params) throws Exception {
        return ((net.taltevan.isone.open.IOpenService) api).exec(params.put("appMerchantId", "head_merchant"));
    }

    @Test
    public void probe() throws Exception {
        String n = "t" + System.nanoTime();
        JSONObject cat = call(new CategoryAdd(), new JSONObject().put("parentId", rootColumnId).put("name", "cat" + n));
        System.out.println("CAT " + cat);
        JSONObject m = call(new MerchantAdd(), new JSONObject().put("name_cn", "m" + n).put("mainColumnId", cat.optString("cid", cat.optString("columnId"))));
        System.out.println("MER " + m);
    }
}
