/*
 * Reads display and business values out of a product JSON object, answering "" (or "0" or "-1" for
 * numeric and state fields) when the product or key is missing. Plain getters read one top-level
 * key. Name getters first read an id this way and then resolve it through a merchant, column,
 * brand or admin service. State getters go through getNoversion, which reads the nested
 * "noversion" object and never returns null. Time getters share a millisecond reader whose zero
 * result means unset. The combined selling point appends merchant and platform notices to the
 * product's own text.
 */
package net.taltevan.isone.modules.product.tools;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对商品信息的取值
 */
public class ProductValueUtil {
    /**
     * 商品ID
     * 
     * @param jProduct
     * @return
     */
    public static String getProductId(JSONObject jProduct) throws Exception {
        // A null product yields "" here and in the other plain getters. optString also yields ""
        // when the key is absent, so callers cannot tell a missing field from an empty one.
        if (jProduct == null) {
            return "";
        }
        return jProduct.optString("objId");
    }

    /**
     * 获取商品编号
     * 
     * @param jProduct
     * @return
     */
    public static String getProductNumber(JSONObject jProduct) throws Exception {
        if (jProduct == null) {
            return "";
        }
        return jProduct.optString("productNumber");
    }

    /**
     * 商品名称
     * 
     * @param jProduct
     * @return
     */
    public static String getProductName(JSONObject jProduct) throws Exception {
        if (jProduct == null) {
            return "";
        }
        return jProduct.optString("name");
    }

    /**
     * 商品卖点
     * 
     * @param jProduct
     * @return
     */
    public static String getSellingPoint(JSONObject jProduct) throws Exception {
        if (jProduct == null) {
            return "";
        }
        return jProduct.optString("sellingPoint");
    }

    /**
     * Builds the selling point shown with notices: the product's own text, then the merchant's
     * global notice, then the global notice stored under "head_merchant", joined by "<br>". Blank
     * notices are skipped. Example: text "A", merchant notice "M" and platform notice "P" give
     * "A<br>M<br>P"; with empty text the result is "M<br>P".
     */
    public static String getCompleteSellingPoint(JSONObject jProduct) throws Exception {
        if (jProduct == null) {
            return "";
        }

        String merchantId = getMerchantId(jProduct);
        String sellingPoint = jProduct.optString("sellingPoint");
        String platformNotice = MerchantSysArgumentUtil.getGlobalProductNotice("head_merchant");
        String merchantNotice = MerchantSysArgumentUtil.getGlobalProductNotice(merchantId);
        // The merchant notice is appended before the platform one, so swapping these two blocks
        // changes the output order.
        if (StringUtils.isNotBlank(merchantNotice)) {
            // This uses length() rather than isNotBlank, so a whitespace-only selling point still
            // counts as present and gets a "<br>" separator.
            if (sellingPoint.length() > 0) {
                sellingPoint += "<br>" + merchantNotice;
            } else {
                sellingPoint = merchantNotice;
            }
        }
        if (StringUtils.isNotBlank(platformNotice)) {
            if (sellingPoint.length() > 0) {
                sellingPoint += "<br>" + platformNotice;
            } else {
                sellingPoint = platformNotice;
            }
        }

        return sellingPoint;
    }

    /**
     * 商品所属商家
     * 
     * @param jProduct
     * @return
     */
    public static String getMerchantId(JSONObject jProduct) throws Exception {
        if (jProduct == null) {
            return "";
        }
        return jProduct.optString("merchantId");
    }

    /**
     * 商品所属商家的名字
     * 
     * @param jProduct
     * @return
     */
    public static String getMerchantName(JSONObject jProduct) throws Exception {
        // A null product also arrives here as a blank id, so no merchant lookup happens without a
        // merchant id.
        String merchantId = getMerchantId(jProduct);
        if (StringUtils.isBlank(merchantId)) {
            return "";
        }
        else {
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId, false);
            // An unknown merchant gives ""; otherwise the merchant record's name_cn field is
            // returned.
            if (jMerchant == null) {
                return "";
            }
            return jMerchant.optString("name_cn");
        }
    }

    /**
     * 商品所属分类
     * 
     * @param jProduct
     * @return
     */
    public static String getColumnId(JSONObject jProduct) throws Exception {
        if (jProduct == null) {
            return "";
        }
        return jProduct.optString("columnId");
    }

    /**
     * 商品所属分类的路径
     * 
     * @param jProduct
     * @return
     */
    public static String getColumnPath(JSONObject jProduct) throws Exception {
        // Uses "|" as the default separator between column names.
        return getColumnPath(jProduct, "|");
    }

    /**
     * Asks columnService for the column's name path, passing the fixed "c_10000" value and the
     * caller's separator. A product with no columnId gives "" without calling the service.
     */
    public static String getColumnPath(JSONObject jProduct, String spx) throws Exception {
        String columnId = getColumnId(jProduct);
        if (StringUtils.isBlank(columnId)) {
            return "";
        }
        else {
            return IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(columnId,
                    "c_10000", spx);
        }
    }

    /**
     * 品牌ID
     * 
     * @param jProduct
     * @return
     */
    public static String getBrandId(JSONObject jProduct) throws Exception {
        if (jProduct == null) {
            return "";
        }
        return jProduct.optString("brandColumnId");
    }

    /**
     * 品牌名字
     * 
     * @param jProduct
     * @return
     */
    public static String getBrandName(JSONObject jProduct) throws Exception {
        String brandId = getBrandId(jProduct);
        if (StringUtils.isBlank(brandId)) {
            return "";
        }
        else if (brandId.equals("c_brand_other")) {
            // The id "c_brand_other" takes its name from the product's own otherBrandName field
            // instead of brandService. jProduct is non-null here because a null product gives a
            // blank brand id above.
            return jProduct.optString("otherBrandName");
        }
        else {
            // Any other id is looked up in brandService, and a missing brand gives "".
            JSONObject jBrand = IsoneModulesEngine.brandService.getBrand(brandId);
            if (jBrand == null) {
                return "";
            }
            return jBrand.optString("name");
        }
    }

    /**
     * 商品说明
     * 
     * @param jProduct
     * @return
     */
    public static String getContent(JSONObject jProduct) throws Exception {
        if (null == jProduct)
            return "";
        return jProduct.optString("content");
    }

    /**
     * 手机版商品说明
     * 
     * @param jProduct
     * @return
     */
    public static String getMobileContent(JSONObject jProduct) throws Exception {
        if (null == jProduct)
            return "";
        return jProduct.optString("mobileContent");
    }

    /**
     * 商品基本单位名称
     * 
     * @param jProduct
     * @return
     */
    public static String getSellUnitName(JSONObject jProduct) throws Exception {
        if (null == jProduct)
            return "";
        return jProduct.optString("sellUnitName");
    }

    /**
     * 标签
     * 
     * @param jProduct
     * @return
     */
    public static String getTag(JSONObject jProduct) throws Exception {
        if (null == jProduct)
            return "";
        return jProduct.optString("tag");
    }

    /**
     * SEO标题
     */
    public static String getSeoTitle(JSONObject jProduct) throws Exception {
        if (null == jProduct)
            return "";
        return jProduct.optString("seo_title");
    }

    /**
     * SEO关键词
     */
    public static String getSeoKeywords(JSONObject jProduct) throws Exception {
        if (null == jProduct)
            return "";
        return jProduct.optString("seo_keywords");
    }

    /**
     * SEO描述
     */
    public static String getSeoDescription(JSONObject jProduct) throws Exception {
        if (null == jProduct)
            return "";
        return jProduct.optString("seo_description");
    }

    /**
     * 库房类型
     * 
     * @param jProduct
     * @return
     */
    public static String getWarehouseType(JSONObject jProduct) throws Exception {
        String warehouseType = "";
        if (jProduct != null) {
            warehouseType = jProduct.optString("warehouseType");
            // Whitespace-only values are turned into "", so callers see either a non-blank type or
            // an empty string.
            if (StringUtils.isNotBlank(warehouseType)) {
                return warehouseType;
            }
        }
        return "";
    }

    /**
     * Maps the product's warehouse type to a display name by scanning warehouseTypeRangeValues, a
     * list of objects with "id" and "name"; the first entry whose id equals the type wins. The
     * list must be non-null and hold objects, since neither is checked. A null product or no
     * matching id gives "".
     */
    public static String getWarehouseTypeName(JSONObject jProduct, JSONArray warehouseTypeRangeValues)
            throws Exception {
        if (jProduct != null) {
            String warehouseType = getWarehouseType(jProduct);
            for (int i = 0; i < warehouseTypeRangeValues.length(); i++) {
                JSONObject jRange = warehouseTypeRangeValues.optJSONObject(i);
                if (jRange.optString("id").equals(warehouseType)) {
                    return jRange.optString("name");
                }
            }
            return "";
        }
        return "";
    }

    /**
     * 重量
     * 
     * @param jProduct
     * @return
     */
    public static String getWeight(JSONObject jProduct) throws Exception {
        // Dimension fields default to "0" when missing or blank and are returned as the stored
        // string, not parsed. Volume, length, wide and high below follow the same rule.
        String weight = "0";
        if (jProduct != null) {
            weight = jProduct.optString("weight");
            if (StringUtils.isNotBlank(weight)) {
                return weight;
            }
        }
        return "0";
    }

    /**
     * 体积
     * 
     * @param jProduct
     * @return
     */
    public static String getVolume(JSONObject jProduct) throws Exception {
        String volume = "0";
        if (jProduct != null) {
            volume = jProduct.optString("volume");
            if (StringUtils.isNotBlank(volume)) {
                return volume;
            }
        }
        return "0";
    }

    /**
     * 长
     * 
     * @param jProduct
     * @return
     */
    public static String getLength(JSONObject jProduct) throws Exception {
        String length = "0";
        if (jProduct != null) {
            length = jProduct.optString("length");
            if (StringUtils.isNotBlank(length)) {
                return length;
            }
        }
        return "0";
    }

    /**
     * 宽
     * 
     * @param jProduct
     * @return
     */
    public static String getWide(JSONObject jProduct) throws Exception {
        String wide = "0";
        if (jProduct != null) {
            wide = jProduct.optString("wide");
            if (StringUtils.isNotBlank(wide)) {
                return wide;
            }
        }
        return "0";
    }

    /**
     * 高
     * 
     * @param jProduct
     * @return
     */
    public static String getHigh(JSONObject jProduct) throws Exception {
        String high = "0";
        if (jProduct != null) {
            high = jProduct.optString("high");
            if (StringUtils.isNotBlank(high)) {
                return high;
            }
        }
        return "0";
    }

    /**
     * 获取商品的本地可售数量
     */
    public static String getLocalSellableCount(String productId, String skuId) throws Exception {
        // Unlike the other getters this one takes ids, not the product JSON. A blank product or
        // sku id short-circuits to "0" without asking pskuService.
        if (StringUtils.isBlank(productId) || StringUtils.isBlank(skuId)) {
            return "0";
        }
        return String.valueOf(IsoneModulesEngine.pskuService.getSellableCountFromMall(productId, skuId));
    }

    /**
     * 商品的创建时间
     * 
     * @param jProduct
     * @return
     */
    public static long getCreateTimeMillis(JSONObject jProduct) throws Exception {
        if (jProduct == null) {
            return 0;
        }
        // optLong gives 0 for a missing or non-numeric createTime, and the formatting methods
        // below treat 0 as unset.
        return jProduct.optLong("createTime");
    }

    public static String getLongCreateTime(JSONObject jProduct) throws Exception {
        long time = getCreateTimeMillis(jProduct);
        // A zero time means unset and yields "" rather than a formatted epoch date. The
        // last-modify formatters below use the same rule.
        if (time == 0) {
            return "";
        }
        return DateUtil.getLongDate(time);
    }

    public static String getShortCreateTime(JSONObject jProduct) throws Exception {
        long time = getCreateTimeMillis(jProduct);
        if (time == 0) {
            return "";
        }
        return DateUtil.getShortDate(time);
    }

    /**
     * 商品最后修改时间
     * 
     * @param jProduct
     * @return
     */
    public static long getLastModifyTimeMillis(JSONObject jProduct) throws Exception {
        if (jProduct == null) {
            return 0;
        }
        return jProduct.optLong("lastModifyTime");
    }

    public static String getLongLastModifyTime(JSONObject jProduct) throws Exception {
        long time = getLastModifyTimeMillis(jProduct);
        if (time == 0) {
            return "";
        }
        return DateUtil.getLongDate(time);
    }

    public static String getShortLastModifyTime(JSONObject jProduct) throws Exception {
        long time = getLastModifyTimeMillis(jProduct);
        if (time == 0) {
            return "";
        }
        return DateUtil.getShortDate(time);
    }

    /**
     * 商品基本上是谁创建的
     * 
     * @param jProduct
     * @return
     */
    public static String getCreateUserId(JSONObject jProduct) throws Exception {
        if (jProduct == null) {
            return "";
        }
        return jProduct.optString("createUserId");
    }

    /**
     * 商品基本上是谁创建的
     * 
     * @param jProduct
     * @return
     */
    public static String getCreateUserName(JSONObject jProduct) throws Exception {
        String userId = getCreateUserId(jProduct);
        if (StringUtils.isBlank(userId)) {
            return "";
        }
        else {
            // The creator id is resolved through adminService and shown through
            // UserUtil.getRealName; an unknown user gives "".
            JSONObject jUser = IsoneModulesEngine.adminService.getUser(userId, false);
            if (jUser == null) {
                return "";
            }
            return UserUtil.getRealName(jUser);
        }
    }

    /**
     * 商品最后修改商品的人
     * 
     * @param jProduct
     * @return
     */
    public static String getLastModifyUserId(JSONObject jProduct) throws Exception {
        if (jProduct == null) {
            return "";
        }
        // The modifier id is stored under "lastModifier", a key that differs from the method name.
        return jProduct.optString("lastModifier");
    }

    /**
     * 商品最后修改商品的人
     * 
     * @param jProduct
     * @return
     */
    public static String getLastModifyUserName(JSONObject jProduct) throws Exception {
        String userId = getLastModifyUserId(jProduct);
        if (StringUtils.isBlank(userId)) {
            return "";
        }
        else {
            JSONObject jUser = IsoneModulesEngine.adminService.getUser(userId, false);
            if (jUser == null) {
                return "";
            }
            return UserUtil.getRealName(jUser);
        }
    }

    /**
     * 商品是否通过认证
     * 
     * @param jProduct
     * @return 1-通过 2-未通过 -1-未审核
     */
    public static String getCertifyState(JSONObject jProduct) throws Exception {
        // Certification state lives in the nested noversion object, not on the product itself. A
        // missing or blank value reads as "-1", the unreviewed state in the method comment.
        JSONObject noversionObj = getNoversion(jProduct);
        if (noversionObj == null) {
            return "-1";
        }
        String certifyState = noversionObj.optString("certifyState");
        if (StringUtils.isBlank(certifyState)) {
            return "-1";
        }
        return certifyState;
    }

    public static String getCertifyStateName(JSONObject jProduct) throws Exception {
        String certifyState = getCertifyState(jProduct);
        // Every value other than "1" and "2", including the "-1" default, maps to the unreviewed
        // label.
        if (certifyState.equals("1")) {
            return "审核已通过";
        }
        else if (certifyState.equals("2")) {
            return "审核未通过";
        }
        else {
            return "未审核";
        }
    }

    /**
     * 获取商品是否上架
     * 
     * @param jProduct
     * @return 1-上架 0-下架
     */
    public static String getPublishState(JSONObject jProduct) throws Exception {
        JSONObject noversionObj = getNoversion(jProduct);
        if (noversionObj == null) {
            return "0";
        }
        // Publish state also comes from noversion and defaults to "0" when missing or blank.
        String publishState = noversionObj.optString("publishState");
        if (StringUtils.isBlank(publishState)) {
            return "0";
        }
        return publishState;
    }

    /**
     * 商品是否上架
     * 
     * @param jProduct
     * @return
     */
    public static String getPublishStateName(JSONObject jProduct) throws Exception {
        String publishState = getPublishState(jProduct);
        // Only "1" counts as published; any other value gives the off-shelf label.
        if (publishState.equals("1")) {
            return "上架";
        }
        else {
            return "下架";
        }
    }

    /**
     * 商品是否在线销售
     * 
     * @param jProduct
     * @return 1-可销售 0-不可销售
     */
    public static String getSellOnlineState(JSONObject jProduct) throws Exception {
        String sellOnlineState = "0";
        if (jProduct == null) {
            return sellOnlineState;
        }
        // On-sale state is not stored on the product. It is computed by ProductUtil.isCanPublish
        // from the product id and the product object, giving "1" when that returns true.
        if (ProductUtil.isCanPublish(getProductId(jProduct), jProduct)) {
            sellOnlineState = "1";
        }
        return sellOnlineState;
    }

    /**
     * 商品是否在线销售
     * 
     * @param jProduct
     * @return
     */
    public static String getSellOnlineStateName(JSONObject jProduct) throws Exception {
        String sellOnlineState = getSellOnlineState(jProduct);
        if (sellOnlineState.equals("1")) {
            return "在售中";
        }
        else {
            // Products not on sale get an empty name rather than a label.
            return "";
        }
    }

    /**
     * 商品价格ID
     * 
     * @param jProduct
     * @return
     */
    public static String getPriceId(JSONObject jProduct) throws Exception {
        if (jProduct == null) {
            return "";
        }
        return jProduct.optString("priceId");
    }

    /**
     * 售后服务时间
     */
    public static String getAfterServiceTime(JSONObject jProduct) throws Exception {
        if (jProduct == null) {
            return "";
        }
        return jProduct.optString("afterServiceTime");
    }

    /**
     * 售后服务时间类型
     */
    public static String getAfterServiceTimeType(JSONObject jProduct) throws Exception {
        if (jProduct == null) {
            return "";
        }
        return jProduct.optString("afterServiceTimeType");
    }

    /**
     * 商品的配送规则
     */
    public static JSONArray getDeliveryRules(JSONObject jProduct) throws Exception {
        // This calls ProductUtil.getNoversion, not the getNoversion in this class, so a null
        // result is handled here. Returns null when the noversion object has no deliveryRules
        // array.
        JSONObject jNoversion = ProductUtil.getNoversion(jProduct);
        if (jNoversion == null) {
            return null;
        }

        return jNoversion.optJSONArray("deliveryRules");
    }

    /**
     * 获取动态属性
     * 
     * @param jProduct
     * @return
     */
    public static JSONObject getDynaAttrs(JSONObject jProduct) throws Exception {
        if (null == jProduct)
            return new JSONObject();
        // A null product gives an empty object, but a product without a "DynaAttrs" key gives null
        // from optJSONObject, so callers must still check for null as getAttrValue does.
        return jProduct.optJSONObject("DynaAttrs");
    }

    /**
     * 获取动态属性的值
     * 
     * @param jProduct
     * @param attrId
     * @return
     */
    public static String getAttrValue(JSONObject jProduct, String attrId) {
        // Each dynamic attribute is stored under its id in DynaAttrs as an object whose "value"
        // field is read. Any exception is caught and printed, so this method never throws and
        // answers "" on every failure path.
        try {
            if (jProduct == null || StringUtils.isBlank(attrId))
                return "";
            JSONObject jDynaAttrs = getDynaAttrs(jProduct);
            if (jDynaAttrs == null) {
                return "";
            }
            else {
                JSONObject jValue = jDynaAttrs.optJSONObject(attrId);
                if (jValue == null) {
                    return "";
                }
                else {
                    return jValue.optString("value");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 商品的无版本的一些数据
     * 
     * @param jProduct
     * @return
     * @throws Exception
     */
    public static JSONObject getNoversion(JSONObject jProduct) throws Exception {
        JSONObject noversionObj = null;
        if (jProduct != null) {
            // Always returns an object: when noversion is missing, a new empty JSONObject is
            // returned that is not attached to the product, so values put into it are not kept on
            // jProduct. getCertifyState and getPublishState get their defaults from this empty
            // object.
            noversionObj = jProduct.optJSONObject("noversion");
            if (noversionObj != null) {
                return noversionObj;
            }
        }
        return new JSONObject();
    }

    /**
     * 是否是验证码商品
     * 
     * @param jProduct
     * @return
     * @throws Exception
     */
    public static boolean isValidateCodeProduct(JSONObject jProduct) throws Exception {
        JSONObject noversionObj = getNoversion(jProduct);
        if (noversionObj != null) {
            String isValidateCodeProduct = noversionObj.optString("isValidateCodeProduct");
            // Only the exact string "1" marks a validate-code product; a missing key gives "" and
            // therefore false.
            if (isValidateCodeProduct.equals("1")) {
                return true;
            }
        }
        return false;
    }
}
