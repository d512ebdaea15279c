/*
 * Turns a JSON array of out-of-stock order lines, each with a productId and skuId, into an HTML
 * message. Each line becomes the product name, its SKU attributes in parentheses, and a red "库存不足"
 * label, with lines separated by <BR/>. It loads products and their SKU lists once per distinct
 * productId and indexes them by objId. It then matches each line's skuId against the "id" of the
 * entries in that product's skuList.
 */
package net.taltevan.isone.modules.order.orderfailureresultpolice.impl;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.orderfailureresultpolice.IOrderFailureResultView;
import net.taltevan.isone.modules.price.SkuUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 库存不足提示视图<br>
 */
public class OrderReduceInventoryFailureView implements IOrderFailureResultView {

    @Override
    public String showInfo(String originalInfo) throws Exception {
        // originalInfo must be JSON array text, and every element must be an object; a non-object
        // element gives null from optJSONObject and then fails on optString.
        JSONArray jsonArray = new JSONArray(originalInfo);
        JSONObject json = null;
        //存放最原始的productId列表
        List<String> allProductIdList = new Vector<String>();

        String productId = null;  //商品id

        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            json = jsonArray.optJSONObject(i);

            productId = json.optString("productId");			//商品id

            // Removing duplicates loads each product once, even when several of its SKUs are
            // short.
            if (!allProductIdList.contains(productId)) {
                allProductIdList.add(productId);
            }
        }

        // Keyed by the product's objId, which must equal the input productId for a line to be
        // matched below.
        Map<String, JSONObject> productId2Obj = new ConcurrentHashMapExt<String, JSONObject>();//以商品id为key的JSONObject的Map
        List<JSONObject> productObjList = IsoneModulesEngine.productService.getListDataByIds(allProductIdList, Boolean.FALSE);

        List<List> allSkus = IsoneModulesEngine.pskuService.getAllList(allProductIdList); 	//与商品列表按位置对应的sku列表

        JSONObject jProduct = null;

        //先填充商品的sku信息
        int length1 = productObjList.size();
        for (int i = 0; i < length1; i++) {
            jProduct = productObjList.get(i);

            if (jProduct == null) {
                continue;
            }

            // allSkus is read by the same index as productObjList, so both service results must
            // line up by position; a null product still uses up its index.
            List<JSONObject> skus = allSkus.get(i); //获取商品的sku列表
            if (skus != null) {
                jProduct.put("skuList", skus);
            }

            productId = jProduct.optString("objId");
            productId2Obj.put(productId, jProduct);
        }

        StringBuilder sb = new StringBuilder(512);
        JSONObject jSku = null;
        String skuId = null;
        int length2 = jsonArray.length();
        for (int i = 0; i < length2; i++) {
            json = jsonArray.optJSONObject(i);
            productId = json.optString("productId");			//商品id
            skuId = json.optString("skuId");
            jProduct = productId2Obj.get(productId);
            // A line whose product was not found adds no text. A line whose SKU was not found
            // shows only the product name.
            if (jProduct != null) {
                jSku = null;
                String tempSkuId = null;
                JSONArray jSkus = jProduct.optJSONArray("skuList");
                int jLength = jSkus == null ? 0 : jSkus.length();
                for (int j = 0; j < jLength; j++) {
                    JSONObject jSkuTemp = jSkus.optJSONObject(j);
                    tempSkuId = jSkuTemp.optString("id");
                    if (tempSkuId.equals(skuId)) {
                        jSku = jSkuTemp;
                        break;
                    }
                }

                sb.append(jProduct.optString("name"));
                if (jSku != null) {
                    String attrsValue = SkuUtil.getAttrsValueBySku(jSku);
                    if (StringUtils.isNotBlank(attrsValue)) {
                        sb.append("(").append(attrsValue).append(")");
                    }
                }

                sb.append("   <span style='color:red'>库存不足</span>");
                sb.append("<BR/>");
            }
        }

        if (sb.length() > 0) {//长度大于0,说明有商品(sku)库存不足提示信息,把最后一个<BR/>移除
            // "<BR/>" is 5 characters, so this removes only the trailing separator. When no
            // product matched, the result is an empty string.
            sb.delete(sb.length() - 5, sb.length());
        }

        return sb.toString();
    }
}
