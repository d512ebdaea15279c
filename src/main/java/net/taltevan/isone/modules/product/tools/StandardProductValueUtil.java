/*
 * Reads values from a standard product held as a JSONObject. These are raw fields such as objId,
 * merchantId, columnId and brandColumnId, plus display names resolved through shared services on
 * IsoneModulesEngine and IsoneBaseEngine. Most getters return "" or 0 for a null product. Each
 * service-backed name method first calls the matching id getter and returns "" when the id is
 * blank or the service returns null, so a missing field never reaches a service. Time methods read
 * epoch milliseconds, treat 0 as absent and format through DateUtil. Dynamic attribute values sit
 * under DynaAttrs keyed by attribute id, and the deleted flag sits under a noversion object.
 */
package net.taltevan.isone.modules.product.tools;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 标准商品通过JSONObject，返回某些属性值的工具类
 */
public class StandardProductValueUtil {

    //通过标准商品JSONObject，返回商品id
    public static String getProductId(JSONObject jStandardProduct) throws Exception {
        if (jStandardProduct == null) {
            return "";
        }
        // The product id is read from "objId", not from "productId" as in
        // StandardProductInfoHelper.
        return jStandardProduct.optString("objId");
    }

    //通过标准商品JSONObject，返回商品名称
    public static String getProductName(JSONObject jStandardProduct) throws Exception {
        if (jStandardProduct == null) {
            return "";
        }
        return jStandardProduct.optString("name");
    }

    //通过标准商品JSONObject，返回商家id
    public static String getMerchantId(JSONObject jStandardProduct) throws Exception {
        if (jStandardProduct == null) {
            return "";
        }
        return jStandardProduct.optString("merchantId");
    }

    //通过标准商品JSONObject，返回商家名称
    public static String getMerchantName(JSONObject jStandardProduct) throws Exception {
        String merchantId = getMerchantId(jStandardProduct);
        if (StringUtils.isBlank(merchantId)) {
            return "";
        }
        // Reached only with a non-blank merchant id; a null result and a missing "name_cn" both
        // end in "".
        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId, false);
        if (jMerchant == null) {
            return "";
        }
        return jMerchant.optString("name_cn");
    }

    //通过标准商品JSONObject，返回所属分类id
    public static String getColumnId(JSONObject jStandardProduct) throws Exception {
        if (jStandardProduct == null) {
            return "";
        }
        return jStandardProduct.optString("columnId");
    }

    //通过标准商品JSONObject，返回所属分类的路径
    public static String getColumnPath(JSONObject jStandardProduct) throws Exception {
        String columnId = getColumnId(jStandardProduct);
        if (StringUtils.isBlank(columnId)) {
            return "";
        }
        // Turns the column id into a name path through columnService, passing a fixed column id
        // and "/" as the other arguments.
        return IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(columnId, "c_10000", "/");
    }

    //通过标准商品JSONObject，返回商品所属品牌id
    public static String getBrandId(JSONObject jStandardProduct) throws Exception {
        if (jStandardProduct == null) {
            return "";
        }
        // The brand id is stored under "brandColumnId".
        return jStandardProduct.optString("brandColumnId");
    }

    //通过标准商品JSONObject，返回标准商品品牌名称
    public static String getBrandName(JSONObject jStandardProduct) throws Exception {
        String brandId = getBrandId(jStandardProduct);
        if (StringUtils.isBlank(brandId)) {
            return "";
        }
        //如果是其它品牌，那么从返回标准商品中的otherBrandName中取得其它品牌名称
        if (brandId.equals("c_brand_other")) {
            // This brand id skips brandService; the name comes from the product's own
            // otherBrandName field, or "" if that field is absent.
            return jStandardProduct.optString("otherBrandName");
        }
        //搜索到该品牌信息
        JSONObject jBrand = IsoneModulesEngine.brandService.getBrand(brandId);
        if (jBrand == null) {
            return "";
        }
        return jBrand.optString("name");
    }

    //通过标准商品JSONObject，返回标准商品新建时间 MILLIS
    public static long getCreateTimeMillis(JSONObject jStandardProduct) throws Exception {
        if (jStandardProduct == null) {
            return 0;
        }
        // optLong returns 0 when the key is missing or not numeric, and 0 is the "no time" value
        // for the formatters below.
        return jStandardProduct.optLong("createTime");
    }

    //通过标准商品JSONObject，返回标准商品新建时间 (年月日 时分秒)
    public static String getLongCreateTime(JSONObject jStandardProduct) throws Exception {
        long time = getCreateTimeMillis(jStandardProduct);
        // A missing createTime, or a stored 0, gives "" instead of a formatted epoch-zero date.
        if (time == 0) {
            return "";
        }
        return DateUtil.getLongDate(time);
    }

    //通过标准商品JSONObject，返回标准商品新建时间 (年月日)
    public static String getShortCreateTime(JSONObject jStandardProduct) throws Exception {
        long time = getCreateTimeMillis(jStandardProduct);
        if (time == 0) {
            return "";
        }
        return DateUtil.getShortDate(time);
    }

    //通过标准商品JSONObject，返回标准商品最后修改时间  MILLIS
    public static long getLastModifyTimeMillis(JSONObject jStandardProduct) throws Exception {
        if (jStandardProduct == null) {
            return 0;
        }
        // Read from "lastModifyTime"; the same 0-means-absent rule applies to the two formatters
        // below.
        return jStandardProduct.optLong("lastModifyTime");
    }

    //通过标准商品JSONObject，返回标准商品最后修改时间 (年月日 时分秒)
    public static String getLongLastModifyTime(JSONObject jStandardProduct) throws Exception {
        long time = getLastModifyTimeMillis(jStandardProduct);
        if (time == 0) {
            return "";
        }
        return DateUtil.getLongDate(time);
    }

    //通过标准商品JSONObject，返回标准商品最后修改时间 (年月日)
    public static String getShortLastModifyTime(JSONObject jStandardProduct) throws Exception {
        long time = getLastModifyTimeMillis(jStandardProduct);
        if (time == 0) {
            return "";
        }
        return DateUtil.getShortDate(time);
    }

    //通过标准商品JSONObject，返回标准商品新建人员ID
    public static String getCreateUserId(JSONObject jStandardProduct) throws Exception {
        if (jStandardProduct == null) {
            return "";
        }
        return jStandardProduct.optString("createUserId");
    }

    //通过标准商品JSONObject，返回标准商品新建人员姓名
    public static String getCreateUserName(JSONObject jStandardProduct) throws Exception {
        String userId = getCreateUserId(jStandardProduct);
        if (StringUtils.isBlank(userId)) {
            return "";
        }
        // The user is fetched by id through adminService, and the display name comes from
        // UserUtil.getRealName.
        JSONObject jUser = IsoneModulesEngine.adminService.getUser(userId, false);
        if (jUser == null) {
            return "";
        }
        return UserUtil.getRealName(jUser);
    }

    //通过标准商品JSONObject，返回标准商品最后修改人员ID
    public static String getLastModifyUserId(JSONObject jStandardProduct) throws Exception {
        if (jStandardProduct == null) {
            return "";
        }
        // The last modifier's id is stored under "lastModifier".
        return jStandardProduct.optString("lastModifier");
    }

    //通过标准商品JSONObject，返回标准商品最终修改人员姓名
    public static String getLastModifyUserName(JSONObject jStandardProduct) throws Exception {
        String userId = getLastModifyUserId(jStandardProduct);
        if (StringUtils.isBlank(userId)) {
            return "";
        }
        JSONObject jUser = IsoneModulesEngine.adminService.getUser(userId, false);
        if (jUser == null) {
            return "";
        }
        return UserUtil.getRealName(jUser);
    }

   //通过标准商品JSONObject，返回标准商品所有动态属性集合
    public static JSONObject getDynaAttrs(JSONObject jStandardProduct) throws Exception{
        if (null == jStandardProduct) {
            return new JSONObject();
        }
        // Only a null product yields an empty object; a product without a "DynaAttrs" object
        // yields null from optJSONObject, so callers must check for null, as getAttrValue does.
        return jStandardProduct.optJSONObject("DynaAttrs");
    }

    //通过动态属性ID（attrId）取得该标准商品对应动态属性的值
    public static String getAttrValue(JSONObject jStandardProduct, String attrId) {
        // Any exception is printed and swallowed, so callers always get a string, and every
        // failure path returns "".
        try {
            if (jStandardProduct == null || StringUtils.isBlank(attrId)) {
                return "";
            }
            JSONObject jDynaAttrs = getDynaAttrs(jStandardProduct);
            if (jDynaAttrs == null) {
                return "";
            }
            // DynaAttrs maps an attribute id to an object holding "value". Example:
            // {"a1":{"value":"red"}} with attrId "a1" gives "red"; attrId "a2" gives "".
            JSONObject jValue = jDynaAttrs.optJSONObject(attrId);
            if (jValue == null) {
                return "";
            }
            return jValue.optString("value");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 商品是否被删除状态。
     */
    public static boolean isDeleted(JSONObject jStandardProduct) throws Exception {
        JSONObject noversionObj = getNoversion(jStandardProduct);
        // optBoolean is false when isDeleted is absent, so a product without the flag counts as
        // not deleted.
        return noversionObj.optBoolean("isDeleted");
    }

    public static JSONObject getNoversion(JSONObject product) {
        // Unlike the other getters, there is no null guard here, so a null product throws
        // NullPointerException and isDeleted inherits that. When noversion is missing, a new empty
        // object is returned but not attached to the product.
        JSONObject noversionObj = product.optJSONObject("noversion");
        if (noversionObj == null) {
            noversionObj = new JSONObject();
        }
        return noversionObj;
    }
}
