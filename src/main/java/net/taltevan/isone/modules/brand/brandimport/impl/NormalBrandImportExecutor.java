/*
 * Imports one brand from a row of cells. The column mapping from ConfigAnalyzer is used to copy
 * cell values into a brand object. Name and code are then validated. The row is then either bound
 * to an existing brand with the same name or created as a new brand through BrandAddUtil. Every
 * outcome, including a caught exception, is returned as a JSON object with a string code and a
 * message that quotes the row's name and code.
 */
package net.taltevan.isone.modules.brand.brandimport.impl;

import java.util.Iterator;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.brand.brandimport.ConfigAnalyzer;
import net.taltevan.isone.modules.brand.brandimport.IBrandImportExecutor;
import net.taltevan.isone.modules.brand.tools.BrandAddOrUpdateHelper;
import net.taltevan.isone.modules.brand.tools.BrandAddUtil;
import net.taltevan.isone.modules.brand.tools.BrandUpdateUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NormalBrandImportExecutor extends AbstractBrandImportExecutor implements IBrandImportExecutor {

    public NormalBrandImportExecutor() {
    }

    /**
     * Codes set here are: 10 for a blank merchant, 11 for a blank name, 12 for a blank code when
     * code checking is on, 13 when the existing brand has the same code, 14 when the name exists
     * and binding is off, and 100 for an exception. Results from bind and add keep their own code,
     * with "0" meaning success; only the message is rewritten.
     */
    public JSONObject doImportBrand(String merchantId, String userId, JSONArray jCells, JSONObject jConfig) {
        JSONObject jResult = new JSONObject();
        String brandInfoTitle = "";
        try {
            if (StringUtils.isBlank(merchantId)) {
                jResult.put("code", "10");
                jResult.put("msg", "品牌【" + brandInfoTitle + "】导入失败，原因是：商家ID参数未设置，导入被终止");
                return jResult;
            }

            //构建品牌信息
            JSONObject jBrandInfo = new JSONObject();
            setBrandInfoValues(jBrandInfo, jCells, jConfig);

            String brandName = BrandAddOrUpdateHelper.getBrandName(jBrandInfo);
            String brandCode = BrandAddOrUpdateHelper.getBrandCode(jBrandInfo);
            // The title is built before validation so that failure messages can name the row. For
            // example, name "abc" with a blank code gives "[name=abc]".
            brandInfoTitle = getBrandInfoTitle(brandName, brandCode);

            if (StringUtils.isBlank(brandName)) {
                jResult.put("code", "11");
                jResult.put("msg", "品牌【" + brandInfoTitle + "】导入失败，原因是：品牌名称为空");
                return jResult;
            }

            boolean isCheckCode = BrandAddOrUpdateHelper.isCheckCode(jConfig);
            if (isCheckCode) {
                if (StringUtils.isBlank(brandCode)) {
                    jResult.put("code", "12");
                    jResult.put("msg", "品牌【" + brandInfoTitle + "】导入失败，原因是：品牌编码为空");
                    return jResult;
                }
            }

            boolean isDoBindAsExist = BrandAddOrUpdateHelper.isDoBindAsExist(jConfig);
            // An existing brand is found by name only; the row's code plays no part in the lookup.
            String brandId = IsoneProductEngine.normalCde2BrandService.getBrandIdByBrandName(brandName);
            if (StringUtils.isNotBlank(brandId)) {
                //品牌名称已经存在
                JSONObject jBrand = IsoneModulesEngine.brandService.getBrand(brandId);
                String brandTitle = getBrandTitle(jBrand);
                if (isDoBindAsExist) {
                    // Binding is refused only when the found brand's code equals the row's code. A
                    // row with a different code is bound to that brand.
                    if (jBrand.optString("code").equals(brandCode)) {
                        jResult.put("code", "13");
                        jResult.put("msg", "品牌【" + brandInfoTitle + "】绑定失败，原因是：相同编码的品牌已经存在，无需再绑定，已存在的品牌信息为【"+brandTitle+"】");
                        return jResult;
                    }
                    // merchantId is written into the brand info only on this bind path. The add
                    // path below uses it just for the head_merchant check.
                    BrandAddOrUpdateHelper.setMerchantId(jBrandInfo, merchantId);
                    jResult = BrandUpdateUtil.bindBrand(brandId, jBrandInfo, userId, jConfig);
                    if (jResult.optString("code").equals("0")) {
                        jResult.put("code", "0");
                        jResult.put("msg", "品牌【" + brandInfoTitle + "】绑定成功，目标品牌信息为："+jResult.optString("brandTitle"));
                        return jResult;
                    } else {
                        jResult.put("msg", "品牌【" + brandInfoTitle + "】绑定失败，原因是：" + jResult.optString("msg"));
                        return jResult;
                    }
                } else {
                    jResult.put("code", "14");
                    jResult.put("msg", "品牌【" + brandInfoTitle + "】导入失败，原因是：品牌已经存在，已存在的品牌信息为【"+brandTitle+"】");
                    return jResult;
                }
            }

            // Only head_merchant keeps the row's code; for any other merchant the new brand is
            // created without a code.
            if (!merchantId.equals("head_merchant")) {
                jBrandInfo.remove("code");
            }
            jResult = BrandAddUtil.addBrand(jBrandInfo, userId, jConfig);
            if (jResult.optString("code").equals("0")) {
                jResult.put("code", "0");
                jResult.put("msg", "品牌【" + brandInfoTitle + "】导入成功，品牌ID为：" + jResult.optString("brandId"));
            } else {
                jResult.put("msg", "品牌【" + brandInfoTitle + "】导入失败，原因是：" + jResult.optString("msg"));
            }
            return jResult;
        } catch (Exception e) {
            try {
                // Any exception lands here with code 100, including a NumberFormatException from a
                // non-numeric columnIndex. "未知" stands in for a title that was never built. The
                // inner catch drops a JSONException so that jResult is still returned.
                if (StringUtils.isBlank(brandInfoTitle)) {
                    brandInfoTitle = "未知";
                }
                jResult.put("code", "100");
                jResult.put("msg", "品牌【" + brandInfoTitle + "】导入失败，原因是" + e.getMessage());
            } catch (JSONException e2){}
            return jResult;
        }
    }

    /**
     * Null inputs leave jBrandInfo untouched. For example, a mapping name→"2" with the cell
     * {columnIndex:2, value:"abc"} sets name to "abc". A key with no matching cell stays unset.
     */
    private void setBrandInfoValues(JSONObject jBrandInfo, JSONArray jCells, JSONObject jConfig) throws Exception {
        if (jBrandInfo == null || jCells == null || jConfig == null) {
            return;
        }

        JSONObject commonColumns = ConfigAnalyzer.getCommonColumns(jConfig);
        Map map = commonColumns.getObjectMap();
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            String columnKey = (String)entry.getKey();
            String columnIndex = (String)entry.getValue();
            setValue(jBrandInfo, columnKey, getCell(jCells, Integer.parseInt(columnIndex)));
        }
    }

    /**
     * Linear search that returns the first cell with that index, or null. optInt gives 0 for a
     * missing columnIndex, so such a cell matches index 0.
     */
    private JSONObject getCell(JSONArray jCells, int columnIndex) throws Exception {
        for (int i=0;i<jCells.length();i++) {
            JSONObject jCell = jCells.optJSONObject(i);
            int cIndex = jCell.optInt("columnIndex");
            if (cIndex == columnIndex) {
                return jCell;
            }
        }
        return null;
    }

    private void setValue(JSONObject jBrandInfo, String key, JSONObject jValue) throws Exception {
        if (jBrandInfo != null && jValue != null) {
            jBrandInfo.put(key, jValue.optString("value"));
        }
    }

    /**
     * Blank parts are left out, so a blank name and a blank code give "".
     */
    private String getBrandInfoTitle(String brandName, String brandCode) throws Exception {
        String title = "";
        if (StringUtils.isNotBlank(brandName)) {
            title += "[name="+brandName+"]";
        }
        if (StringUtils.isNotBlank(brandCode)) {
            title += "[code="+brandCode+"]";
        }
        return title;
    }

    /**
     * Formats a stored brand for messages. For example, id "brand_7" with name "abc" and no code
     * gives "[id=brand_7][name=abc]"; a null brand gives "".
     */
    private static String getBrandTitle(JSONObject jBrand) throws Exception {
        String title = "";
        if (jBrand != null) {
            title += "[id="+jBrand.optString("id")+"]";
            title += "[name="+jBrand.optString("name")+"]";
            if (StringUtils.isNotBlank(jBrand.optString("code"))) {
                title += "[code="+jBrand.optString("code")+"]";
            }
        }
        return title;
    }
}
