/*
 * Creates a standard product from a loose info object after checking it field by field. It returns
 * a JSON result whose "code" is "0" on success or "10" to "15" for the first failed check, with a
 * "msg" text. Checks run in order: info present, name, column id, column exists, brand id, and no
 * existing standard product with the same merchant, column, brand and name. On success it builds a
 * new product object, copies dynamic attributes into it, saves it through standardProductService
 * and binds the brand to the column under "head_merchant".
 */
package net.taltevan.isone.modules.product.tools;

import java.util.Iterator;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class StandardProductAddUtil {

    public static JSONObject addStandardProduct(JSONObject jStandardProductInfo, String merchantId, String userId,
            JSONObject jConfig) throws Exception {
        JSONObject jResult = new JSONObject();
        if (jStandardProductInfo == null) {
            jResult.put("code", "10");
            jResult.put("msg", "标准商品信息对象为空");
            return jResult;
        }

        String productName = StandardProductInfoHelper.getProductName(jStandardProductInfo);
        if (StringUtils.isBlank(productName)) {
            jResult.put("code", "11");
            jResult.put("msg", "标准商品名称为空");
            return jResult;
        }

        String columnId = StandardProductInfoHelper.getColumnId(jStandardProductInfo);
        if (StringUtils.isBlank(columnId)) {
            jResult.put("code", "12");
            jResult.put("msg", "标准商品分类为空");
            return jResult;
        }
        JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(columnId);
        if (jColumn == null) {
            jResult.put("code", "13");
            jResult.put("msg", "标准商品分类ID对应的分类不存在");
            return jResult;
        }

        String brandId = StandardProductInfoHelper.getBrandId(jStandardProductInfo);
        if (StringUtils.isBlank(brandId)) {
            jResult.put("code", "14");
            jResult.put("msg", "标准商品不存在品牌ID");
            return jResult;
        }

        // The duplicate check is keyed on merchant, column, brand and name, and a found id stops
        // the add with code "15". The brand id itself is only checked for blankness, never looked
        // up.
        String spId = IsoneProductEngine.normalCode2StandardProductService.getStandardProductIdByName(merchantId,
                columnId, brandId, productName);
        if (StringUtils.isNotBlank(spId)) {
            jResult.put("code", "15");
            jResult.put("msg", "相同分类相同品牌相同名称的标准商品已经存在");
            return jResult;
        }

        String content = StandardProductInfoHelper.getContent(jStandardProductInfo);

        JSONObject jStandardProduct = new JSONObject();
        jStandardProduct.put("name", productName);
        jStandardProduct.put("merchantId", merchantId);
        jStandardProduct.put("columnId", columnId);
        jStandardProduct.put("brandColumnId", brandId);
        jStandardProduct.put("content", content);

        setDynaAttrs(jStandardProduct, jStandardProductInfo);

        // The column and brand ids reach the service both inside the object and as separate
        // arguments. Brand-to-column binding runs only after the save returns, so a save that
        // throws leaves no binding.
        String standardProductId = IsoneModulesEngine.standardProductService.addStandardProduct(jStandardProduct,
                userId, columnId, brandId, merchantId);
        ProductAddOrUpdateHelper.checkAndBindBrand2Column(brandId, columnId, "head_merchant");

        jResult.put("code", "0");
        jResult.put("msg", "添加成功");
        jResult.put("standardProductId", standardProductId);
        return jResult;
    }

    /**
     * Copies every non-blank key of the input's lowercase "dynaAttrs" object into the product's
     * capitalized "DynaAttrs" object, which is the key ProductValueUtil.getDynaAttrs reads. An
     * entry overwrites any existing one with the same key. Returns true if at least one entry was
     * copied, though addStandardProduct ignores the result. The product gets an empty DynaAttrs
     * object even when nothing is copied.
     */
    private static boolean setDynaAttrs(JSONObject jStandardProduct, JSONObject jStandardProductInfo) throws Exception {
        if (jStandardProduct == null || jStandardProductInfo == null) {
            return false;
        }

        JSONObject jDynaAttrs = jStandardProduct.optJSONObject("DynaAttrs");
        if (jDynaAttrs == null) {
            jDynaAttrs = new JSONObject();
            jStandardProduct.put("DynaAttrs", jDynaAttrs);
        }

        boolean isUpdate = false;
        JSONObject dynaAttrs = jStandardProductInfo.optJSONObject("dynaAttrs");
        if (dynaAttrs != null) {
            Map dynaAttrsMap = dynaAttrs.getObjectMap();
            Iterator it = dynaAttrsMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                if (StringUtils.isBlank(key)) {
                    continue;
                }
                Object value = entry.getValue();
                jDynaAttrs.put(key, value);
                isUpdate = true;
            }
        }

        if (isUpdate) {
            jStandardProduct.put("DynaAttrs", jDynaAttrs);
            return true;
        }
        else {
            return false;
        }
    }
}
