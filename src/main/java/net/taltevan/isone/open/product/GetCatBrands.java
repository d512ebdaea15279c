/*
 * Lists the brands of a category for the open API. It loads the brand list under the head_merchant
 * key, resolves each brand's data, and reports its id, name and position within that category,
 * together with code "0".
 */
package net.taltevan.isone.open.product;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 指定ID分类的品牌列表
 */
public class GetCatBrands implements IOpenService {

    public JSONObject exec(JSONObject jParamInfo) throws Exception {

        String columnId = jParamInfo.optString("catId");
        String appMerchantId = jParamInfo.optString("appMerchantId");

        return getBrands(appMerchantId, columnId);
    }

    public static JSONObject getBrands(String appMerchantId, String columnId) throws Exception {

        JSONArray recordList = new JSONArray();
        // The list here and each position below are both looked up with the fixed merchant key
        // head_merchant.
        ISortList iSortList = IsoneModulesEngine.brandService.getBrandList(columnId, "head_merchant");
        List<SortListObject> list = iSortList.getRange(0, -1);
        List<JSONObject> brandList = IsoneModulesEngine.brandService.getListData(list, false);

        for(JSONObject jBrand: brandList){

            String id = jBrand.optString("id");
            // getPos is called once per brand, so the cost grows with the brand count. The int
            // position is sent as text, so 2 becomes "2".
            int pos = IsoneModulesEngine.brandService.getPos(id, columnId, "head_merchant");

            JSONObject jSmallBrand = new JSONObject();
            jSmallBrand.put("pos", String.valueOf(pos));
            jSmallBrand.put("id", id);
            jSmallBrand.put("name", jBrand.optString("name"));

            recordList.put(jSmallBrand);
        }


        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("brands", recordList);

        return jResult;
    }
}
