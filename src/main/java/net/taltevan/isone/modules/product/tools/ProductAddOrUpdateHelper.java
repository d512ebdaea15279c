/*
 * Helpers for adding or updating a product: they settle the brand id, link a brand to a column,
 * copy dynamic attributes and upload an image file. Brand lookup runs from getBrandId through
 * getBrandIdByBrandName to getBrandIdByName, checking each source in turn and creating a brand
 * only when the config allows it. The value "c_brand_other" stands for the "other" brand names and
 * is kept out of code bindings and column bindings. All lookups and writes go through static
 * services held on the engine classes, so these methods hold no state of their own.
 */
package net.taltevan.isone.modules.product.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ProductAddOrUpdateHelper {

    /**
     * Only checks for blank input, so any non-blank text passes; for example "abc" returns true
     * and "  " returns false.
     */
    public static boolean checkPriceValue(String price) throws Exception {

        if (StringUtils.isBlank(price)) {
            return false;
        }

        return true;

    }

    // 获取品牌ID
    public static String getBrandId(String merchantId, JSONObject jProductInfo,
                                    JSONObject jConfig) throws Exception {

        // An id already present in the product info wins, and no service is called in that case.
        String brandId = ProductInfoHelper.getBrandId(jProductInfo);
        if (StringUtils.isNotBlank(brandId)) {
            return brandId;
        }

        // 根据配置，如果品牌不存在，则新建品牌
        boolean isDoAddNewAsBrandNotExist = jConfig
                .optBoolean("isDoAddNewAsBrandNotExist");

        String brandName = ProductInfoHelper.getBrandName(jProductInfo);
        String brandCode = ProductInfoHelper.getBrandCode(jProductInfo);

        // With a brand code, the merchant's code binding is tried first; the name path is only the
        // fallback.
        if (StringUtils.isNotBlank(brandCode)) {
            brandId = IsoneProductEngine.normalCde2BrandService
                    .getBrandIdByBrandCode(merchantId, brandCode);
            if (StringUtils.isBlank(brandId)) {
                brandId = getBrandIdByBrandName(brandName,
                        isDoAddNewAsBrandNotExist);
                // 把品牌编码绑定到品牌
                if (StringUtils.isNotBlank(brandId)
                        && !brandId.equals("c_brand_other")) {
                    // Saving the binding means the next call with the same merchant and code
                    // resolves at the lookup above, without a name lookup or a brand creation; the
                    // "other" id is never bound to a code.
                    IsoneProductEngine.normalCde2BrandService
                            .saveBrandCode2BrandId(merchantId, brandId,
                                    brandCode);
                }
            }
        } else {
            brandId = getBrandIdByBrandName(brandName,
                    isDoAddNewAsBrandNotExist);
        }

        // May be blank when no brand matches the name and creation is disabled in the config.
        return brandId;
    }

    public static String getBrandIdByBrandName(String brandName,
                                               boolean createNew) throws Exception {

        // brandName must be non-null, since equals is called on it directly; any of the three
        // spellings of "other" maps to the shared id without a service call.
        if (brandName.equals("其他") || brandName.equals("其她") || brandName.equals("其它")) {
            return "c_brand_other";
        } else {
            return getBrandIdByName(brandName, createNew);
        }
    }

    private static String getBrandIdByName(String brandName, boolean createNew)
            throws Exception {
        String brandId = IsoneProductEngine.normalCde2BrandService
                .getBrandIdByBrandName(brandName);

        // A brand is created only when the name lookup finds nothing and the caller allows it; the
        // new brand is added with fixed arguments and the name as its only field.
        if (StringUtils.isBlank(brandId) && createNew) {

            JSONObject jBrand = new JSONObject();
            jBrand.put("name", brandName);
            brandId = IsoneModulesEngine.brandService.addBrand(
                    "c_brand_00002", "head_merchant", "u_sys", jBrand);

        }

        return brandId;
    }

    // 把品牌关联到column，如果尚未关联则进行绑定
    public static void checkAndBindBrand2Column(String brandId, String columnId,
                                                String merchantId) throws Exception {

        // Blank arguments and the "other" brand are skipped without error, so callers can pass the
        // result of getBrandId unchecked.
        if (StringUtils.isBlank(brandId) || StringUtils.isBlank(columnId)
                || StringUtils.isBlank(merchantId)
                || brandId.equals("c_brand_other")) {

            return;
        }

        ISortList iSortList = IsoneModulesEngine.brandService.getBrandList(
                columnId, merchantId);
        // Scans the column's brand list linearly and binds only when the id is absent, so repeated
        // calls do not create duplicate bindings.
        List<SortListObject> list = iSortList.getRange(0, -1);
        boolean isExist = false;
        SortListObject sobj;
        for (Iterator<SortListObject> it = list.iterator(); it.hasNext(); ) {
            sobj = it.next();
            String bId = sobj.getObjid();
            if (brandId.equals(bId)) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            IsoneModulesEngine.brandService.bindColumnBrand(brandId, columnId,
                    merchantId);
        }

    }

    /**
     * Copies every non-blank key from the info's "dynaAttrs" into the product's "DynaAttrs"
     * (different capitalisation), overwriting keys already there; returns true only if at least
     * one key was copied.
     */
    public static boolean setDynaAttrs(JSONObject jProduct,
                                       JSONObject jProductInfo) throws Exception {
        if (jProduct == null || jProductInfo == null) {
            return false;
        }

        JSONObject jDynaAttrs = jProduct
                .optJSONObject("DynaAttrs");

        if (jDynaAttrs == null) {
            jDynaAttrs = new JSONObject();
            // The container is attached before copying, so the product gains an empty "DynaAttrs"
            // even when nothing is copied and false is returned.
            jProduct.put("DynaAttrs", jDynaAttrs);
        }

        JSONObject dynaAttrs = jProductInfo.optJSONObject("dynaAttrs");
        boolean isUpdate = false;
        if (dynaAttrs != null) {
            Iterator it;
            it = dynaAttrs.getObjectMap().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();

                // 字段名称
                String key = (String) entry.getKey();

                if (StringUtils.isBlank(key)) {
                    continue;
                }

                // 属性值
                Object value = entry.getValue();

                jDynaAttrs.put(key, value);
                isUpdate = true;

            }
        }

        if (isUpdate) {
            jProduct.put("DynaAttrs", jDynaAttrs);
            return true;

        } else {
            return false;
        }

    }

    /**
     * Returns null when the extension is not supported or when reading or uploading throws; the
     * exception is printed rather than rethrown.
     */
    public static JSONObject uploadFile(File file) throws Exception {
        String fileExt = getFileExt(file.getPath());
        if (StringUtils.isNotBlank(fileExt)) {
            FileInputStream fileInputStream = null;
            ByteArrayOutputStream outputStream = null;
            try {

                fileInputStream = new FileInputStream(file);
                outputStream = new ByteArrayOutputStream();
                int ch = '0';
                // Reads the file one byte at a time into memory, then hands the whole buffer to
                // the file service.
                while ((ch = fileInputStream.read()) != -1) {
                    outputStream.write(ch);
                }
                JSONObject jUploadInfo = IsoneBaseEngine.fileService.uploadFile(outputStream, fileExt);

                return jUploadInfo;
            } catch (Exception e) {

                e.printStackTrace();

            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }
        }
        return null;
    }

    private static String getFileExt(String fileName) throws Exception {
        String[] fileType = {".jpg", ".jpeg", ".png", ".gif"};
        for (int i = 0; i < fileType.length; i++) {
            if (fileName.toLowerCase().endsWith(fileType[i])) {
                // The match ignores case and returns a wildcard pattern, e.g. "Photo.JPG" gives
                // "*.jpg"; an empty result makes uploadFile skip the file.
                return "*" + fileType[i];
            }
        }
        return "";
    }

}
