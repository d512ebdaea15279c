/*
 * Reads, checks and writes the fields of a product record held as a JSONObject, and of SKU records
 * through the nested SkuInfo class. Getters read a key with org.json's opt methods, so a missing
 * key gives "" or a default rather than an error. Identifier getters trim and pattern-check their
 * value, and numeric getters test that the text parses, throwing an Exception with a readable
 * message when it does not. Setters write the key back and do nothing when the record is null.
 * Compact text fields are split into JSON arrays: inventory properties as "name:value" pairs
 * joined by semicolons, dynamic properties as "name,value,valueType" triples. The three check
 * methods compare those arrays and the same-style "name:value" text with an attribute template
 * through DynaAttrUtil, and return an object with a "code" and a "msg".
 */
package net.taltevan.isone.modules.product.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品信息格式处理类
 */
public class ProductInfoHelper {
    //文本内容
    public static final String DynaAttrValueType_String = "0";
    //标准值
    public static final String DynaAttrValueType_StandardValue = "1";
    //多选标准值
    public static final String DynaAttrValueType_StandardValueMultiSelection = "2";
    /**
     * Anchored full-match pattern for product numbers that allows ASCII letters, digits and
     * hyphen, with at least one character. "AB-100" matches, while "AB_100" and "AB 100" do not.
     * Pattern instances are immutable, so one compiled instance serves every call, and each call
     * makes its own Matcher.
     */
    private static Pattern productNumberPattern = Pattern.compile("^[A-Za-z0-9\\-]+$");
    /**
     * ERP code pattern. It allows the product-number characters plus '@', '#' and '_', so
     * "SKU_01#A" matches and "SKU.01" fails.
     */
    private static Pattern realSkuIdPattern = Pattern.compile("^[A-Za-z0-9@#_\\-]+$");
    /**
     * Barcode pattern. It allows letters, digits, hyphen, slash and period; inside the character
     * class the period is literal. "690-12/3.4" matches and "690@1" fails.
     */
    private static Pattern barcodePattern = Pattern.compile("^[A-Za-z0-9\\-/.]+$");

    /**
     * 商品虚拟ID
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getProductId(JSONObject jProductInfo) throws Exception {
        // optString returns "" for a missing key, so callers get an empty string, never null. The
        // value is not trimmed. Unlike the setters, this getter needs a non-null record.
        String productId = jProductInfo.optString("productId");
        return productId;
    }

    /**
     * 设置商品虚拟ID
     *
     * @param jProductInfo 商品信息
     * @param productId    商品虚拟ID
     * @throws Exception
     */
    public static void setProductId(JSONObject jProductInfo, String productId) throws Exception {
        // A null record turns every setter in this file into a silent no-op rather than an error.
        // With org.json, putting a null value removes the key, so setProductId(info, null) clears
        // the id.
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("productId", productId);
    }

    /**
     * 商品货号
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getProductNumber(JSONObject jProductInfo) throws Exception {
        // Trimming happens before the pattern check. So " AB-1 " is accepted and returned as
        // "AB-1", and a blank or missing value skips validation and comes back as "".
        String productNumber = jProductInfo.optString("productNumber").trim();
        if (StringUtils.isNotBlank(productNumber)) {
            Matcher matcher = productNumberPattern.matcher(productNumber);
            // matches() tests the whole string against the anchored pattern, so one bad character
            // anywhere rejects the value. "AB-1!" throws.
            if (!matcher.matches()) {
                throw new Exception("商品货号必须为大小写英文字母或数字的组合");
            }
        }

        return productNumber;
    }

    /**
     * 设置商品货号
     *
     * @param jProductInfo  商品信息
     * @param productNumber 商品货号
     * @throws Exception
     */
    public static void setProductNumber(JSONObject jProductInfo, String productNumber) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("productNumber", productNumber);
    }

    /**
     * 商品名称
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getProductName(JSONObject jProductInfo) throws Exception {
        // Returned exactly as stored, with no trim and no length or character check.
        String name = jProductInfo.optString("name");
        return name;
    }

    /**
     * 设置商品名称
     *
     * @param jProductInfo 商品信息
     * @param name         商品名称
     * @throws Exception
     */
    public static void setProductName(JSONObject jProductInfo, String name) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("name", name);
    }

    /**
     * 品牌信息
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getBrandCode(JSONObject jProductInfo) throws Exception {
        // The brand code and brand name are separate keys, and neither getter checks that they
        // agree.
        String brandCode = jProductInfo.optString("brandCode");
        return brandCode;
    }

    /**
     * 设置品牌信息
     *
     * @param jProductInfo 商品信息
     * @param brandCode    品牌编码
     * @throws Exception
     */
    public static void setBrandCode(JSONObject jProductInfo, String brandCode) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("brandCode", brandCode);
    }

    /**
     * 品牌信息
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getBrandName(JSONObject jProductInfo) throws Exception {
        // Raw value with no trim. A missing key gives "".
        String brandName = jProductInfo.optString("brandName");

        return brandName;
    }

    /**
     * 设置品牌信息
     *
     * @param jProductInfo 商品信息
     * @param brandName    品牌名称
     * @throws Exception
     */
    public static void setBrandName(JSONObject jProductInfo, String brandName) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("brandName", brandName);
    }

    public static String getSameStylePropertyInfo(JSONObject jProductInfo) throws Exception {
        // Trimming only removes outer whitespace; spaces around the colon remain. " 颜色 : 红 "
        // becomes "颜色 : 红", so getSameStyleName returns "颜色 " with a trailing space, and that
        // fails the exact name comparison in checkSameStyleProperty.
        String sameStylePropertyInfo = jProductInfo.optString("sameStylePropertyInfo");
        return sameStylePropertyInfo.trim();
    }

    public static void setSameStylePropertyInfo(JSONObject jProductInfo, String sameStylePropertyInfo)
            throws Exception {
        if (jProductInfo == null) {
            return;
        }
        // Stored as given, with no format check. The "name:value" split happens only when the
        // getters read it back.
        jProductInfo.put("sameStylePropertyInfo", sameStylePropertyInfo);
    }

    public static String getSameStyleName(JSONObject jProductInfo) throws Exception {
        // The name is the text before the first colon: "颜色:红" gives "颜色". Text without a colon is
        // returned whole, and blank text gives "".
        String sameStyleInfo = ProductInfoHelper.getSameStylePropertyInfo(jProductInfo);

        if (StringUtils.isNotBlank(sameStyleInfo)) {
            String[] s = sameStyleInfo.split(":");
            // split(":") cuts at every colon, so "a:b:c" still gives name "a".
            return s[0];
        }

        return "";
    }

    public static String getSameStyleValue(JSONObject jProductInfo) throws Exception {
        String sameStyleInfo = ProductInfoHelper.getSameStylePropertyInfo(jProductInfo);

        // Blank or missing text returns "" without splitting, so a product with no same-style
        // property never throws here.
        if (StringUtils.isNotBlank(sameStyleInfo)) {
            String[] s = sameStyleInfo.split(":");
            // The value is the second piece: "颜色:红" gives "红", and "颜色:红:大" gives "红" with the
            // rest dropped. For "颜色" or "颜色:" the split has one element, because trailing empty
            // strings are dropped, so index 1 throws ArrayIndexOutOfBoundsException.
            // checkSameStyleProperty relies on that exception to detect a missing value.
            return s[1];
        }

        return "";
    }

    public static void setInventoryPropertyInfo(JSONObject jProductInfo, String inventoryPropertyInfo) throws Exception {
        if (jProductInfo == null) {
            return;
        }
        // The stored text is parsed later by getInventoryProperties, so it has to follow the
        // "name:value;name:value" shape.
        jProductInfo.put("inventoryPropertyInfo", inventoryPropertyInfo);
    }

    public static String getInventoryPropertyInfo(JSONObject jProductInfo) throws Exception {
        // Trimmed so that a whitespace-only value counts as blank in getInventoryProperties and
        // yields an empty array.
        String inventoryPropertyInfo = jProductInfo.optString("inventoryPropertyInfo");
        return inventoryPropertyInfo.trim();
    }

    public static JSONArray getInventoryProperties(JSONObject jProductInfo) throws Exception {
        // Builds a new array of new objects on every call. checkInventoryProperty can therefore
        // add "attrId" to the elements without changing the product record.
        JSONArray result = new JSONArray();

        String inventoryPropertyInfo = getInventoryPropertyInfo(jProductInfo);
        if (StringUtils.isNotBlank(inventoryPropertyInfo)) {
            // "颜色:红;尺码:L" gives two entries. split drops trailing empty strings, so "颜色:红;" gives
            // one. An empty middle segment, as in "a:1;;b:2", becomes "", which has no colon and
            // triggers the exception below with an empty name.
            String[] s = inventoryPropertyInfo.split(";");
            for (int i = 0; i < s.length; i++) {
                String[] v = s[i].split(":");
                // One element means the entry had no colon, or only a trailing colon ("颜色:" splits
                // to ["颜色"]). The import is rejected with a message naming the property.
                if (v.length == 1) {
                    throw new Exception("待导入商品信息中不存在库存属性【" + v[0] + "】，如果确认导入商品没有库存属性，请不要填写");
                }
                JSONObject jInventory = new JSONObject();
                jInventory.put("name", v[0]);
                // Only the first two colon pieces are used, so "a:b:c" stores value "b" and drops
                // "c". Whitespace around the pieces is kept.
                jInventory.put("value", v[1]);
                result.put(jInventory);
            }
        }
        return result;
    }

    public static void setDynaPropertyInfo(JSONObject jProductInfo, String dynaPropertyInfo) throws Exception {
        if (jProductInfo == null) {
            return;
        }
        // Stored as given. getDynaProperties later splits it on ';' and ','.
        jProductInfo.put("dynaPropertyInfo", dynaPropertyInfo);
    }

    public static String getDynaPropertyInfo(JSONObject jProductInfo) throws Exception {
        // Trimmed so that whitespace-only text counts as blank and yields an empty array.
        String dynaPropertyInfo = jProductInfo.optString("dynaPropertyInfo");
        return dynaPropertyInfo.trim();
    }

    public static JSONArray getDynaProperties(JSONObject jProductInfo) throws Exception {
        JSONArray result = new JSONArray();

        String dynaPropertyInfo = getDynaPropertyInfo(jProductInfo);
        if (StringUtils.isNotBlank(dynaPropertyInfo)) {
            // Semicolons separate entries and commas separate fields. "材质,棉,0;产地,上海,0" gives two
            // objects, each with name, value and valueType. An entry with fewer than three comma
            // fields throws ArrayIndexOutOfBoundsException, without the readable message used for
            // inventory properties. Fields after the third are ignored.
            String[] s = dynaPropertyInfo.split(";");
            for (int i = 0; i < s.length; i++) {
                String[] v = s[i].split(",");
                JSONObject jInventory = new JSONObject();
                jInventory.put("name", v[0]);
                jInventory.put("value", v[1]);
                // valueType is kept as text. checkDynaProperty does not read it; its lookup passes
                // DynaAttrValueType_String for every entry.
                jInventory.put("valueType", v[2]);

                result.put(jInventory);
            }
        }
        return result;
    }

    /**
     * 商品所属列表栏目Id
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getColumnId(JSONObject jProductInfo) throws Exception {
        // Returned as stored. Whether the id exists is not checked here.
        String columnId = jProductInfo.optString("columnId");
        return columnId;
    }

    /**
     * 设置商品所属列表栏目Id
     *
     * @param jProductInfo 商品信息
     * @param columnId     商品所属栏目Id
     * @throws Exception
     */
    public static void setColumnId(JSONObject jProductInfo, String columnId) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("columnId", columnId);
    }

    /**
     * 商品所属列表栏目路径
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getColumnPath(JSONObject jProductInfo) throws Exception {
        // Stored path text, returned unchanged with no parsing.
        String columnPath = jProductInfo.optString("columnPath");
        return columnPath;
    }

    /**
     * 设置商品所属列表栏目路径
     *
     * @param jProductInfo 商品信息
     * @param columnPath   商品所属栏目路径
     * @throws Exception
     */
    public static void setColumnPath(JSONObject jProductInfo, String columnPath) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("columnPath", columnPath);
    }

    /**
     * 商品所属自定义栏目Id
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getCustomColumnIds(JSONObject jProductInfo) throws Exception {
        // The key holds one string even though the name is plural; any separator inside it is left
        // to the callers.
        String customColumnIds = jProductInfo.optString("customColumnIds");
        return customColumnIds;
    }

    /**
     * 设置商品所属自定义栏目Id
     *
     * @param jProductInfo 商品信息
     * @param customColumnIds     商品所属栏目Id
     * @throws Exception
     */
    public static void setCustomColumnIds(JSONObject jProductInfo, String customColumnIds) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("customColumnIds", customColumnIds);
    }

    /**
     * 商品所属自定义栏目路径
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getCustomColumnPaths(JSONObject jProductInfo) throws Exception {
        // Reads "customColumnPaths", which is separate from the "columnPath" key used by
        // getColumnPath.
        String columnPath = jProductInfo.optString("customColumnPaths");
        return columnPath;
    }

    /**
     * 设置商品所属自定义栏目路径
     *
     * @param jProductInfo 商品信息
     * @param customColumnPaths   商品所属栏目路径
     * @throws Exception
     */
    public static void setCustomColumnPaths(JSONObject jProductInfo, String customColumnPaths) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("customColumnPaths", customColumnPaths);
    }

    /**
     * 品牌列表Id
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getBrandId(JSONObject jProductInfo) throws Exception {
        String brandId = jProductInfo.optString("brandId");

        return brandId;
    }

    /**
     * 设置品牌列表Id
     *
     * @param jProductInfo 商品信息
     * @param brandId      品牌列表Id
     * @throws Exception
     */
    public static void setBrandId(JSONObject jProductInfo, String brandId) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        // Stored under "brandId", which is separate from "brandCode" and "brandName".
        jProductInfo.put("brandId", brandId);
    }

    /**
     * 设置商品销售单位
     *
     * @param jProductInfo 商品信息
     * @param unit         销售单位
     * @throws Exception
     */
    public static void setUnit(JSONObject jProductInfo, String unit) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("unit", unit);
    }

    /**
     * 获取商品销售单位
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getUnit(JSONObject jProductInfo) throws Exception {
        // Falls back to "sellUnitName" when "unit" is blank. {"sellUnitName":"件"} returns "件", and
        // a whitespace-only "unit" also triggers the fallback. setUnit writes only "unit", so a
        // non-blank value written by it takes priority.
        String unit = jProductInfo.optString("unit");
        if (StringUtils.isBlank(unit)) {
            unit = jProductInfo.optString("sellUnitName");
        }

        return unit;
    }

    /**
     * 设置仓库类型信息
     *
     * @param jProductInfo  商品信息
     * @param warehouseType 仓库类型
     * @throws Exception
     */
    public static void setWarehouseType(JSONObject jProductInfo, String warehouseType) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("warehouseType", warehouseType);
    }

    /**
     * 获取仓库类型信息
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getWarehouseType(JSONObject jProductInfo) throws Exception {
        // Returned as stored, with no check against a known set of warehouse types.
        String warehouseType = jProductInfo.optString("warehouseType");

        return warehouseType;
    }

    /**
     * 获取商品存储要求信息
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getTemperatureControl(JSONObject jProductInfo) throws Exception {
        // Read only here. The value is returned raw, with no format check.
        String temperatureControl = jProductInfo.optString("temperatureControl");

        return temperatureControl;
    }

    /**
     * 设置重量
     *
     * @param jProductInfo 商品信息
     * @param weight       重量
     * @throws Exception
     */
    public static void setWeight(JSONObject jProductInfo, String weight) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("weight", weight);
    }

    /**
     * 获取重量
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getWeight(JSONObject jProductInfo) throws Exception {
        // Only a format check: the parsed number is discarded and the original text is returned,
        // so "1.50" stays "1.50". Double.parseDouble also accepts surrounding whitespace and forms
        // such as "1e3", "NaN" and "Infinity", so those pass as well.
        String weight = jProductInfo.optString("weight");
        if (StringUtils.isNotBlank(weight)) {
            try {
                double d = Double.parseDouble(weight);
            } catch (NumberFormatException e) {
                throw new Exception("重量【" + weight + "】格式不正确，必须为整数或者小数");
            }
        }

        return weight;
    }

    /**
     * 获取重量
     *
     * @param jProductInfo 商品信息
     * @param jConfig      系统配置
     * @return
     * @throws Exception
     */
    public static String getWeight(JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        String weight = jProductInfo.optString("weight");
        if (StringUtils.isNotBlank(weight)) {
            try {
                double d = Double.parseDouble(weight);
                // optDouble gives NaN when "maxWeight" is missing. NaN != -1 is true, but d > NaN
                // is false, so a missing limit never throws, and -1 switches the limit off
                // explicitly. With max 30, "35" throws "重量【35】大于30.0KG", because the limit prints
                // as a double. jConfig must not be null.
                double max = jConfig.optDouble("maxWeight");
                if (max != -1) {
                    if (d > max) {
                        // This Exception is not a NumberFormatException, so the catch below lets
                        // it pass through to the caller unchanged.
                        throw new Exception("重量【" + weight + "】大于" + max + "KG");
                    }
                }
            } catch (NumberFormatException e) {
                throw new Exception("重量【" + weight + "】格式不正确，必须为整数或者小数");
            }
        }

        return weight;
    }

    /**
     * 设置体积
     *
     * @param jProductInfo 商品信息
     * @param volume       体积
     * @throws Exception
     */
    public static void setVolume(JSONObject jProductInfo, String volume) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("volume", volume);
    }

    /**
     * 获取体积
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getVolume(JSONObject jProductInfo) throws Exception {
        // Same format-only check as getWeight: the text is returned unchanged and a blank value is
        // accepted.
        String volume = jProductInfo.optString("volume");
        if (StringUtils.isNotBlank(volume)) {
            try {
                double d = Double.parseDouble(volume);
            } catch (NumberFormatException e) {
                throw new Exception("体积【" + volume + "】格式不正确，必须为整数或者小数");
            }
        }

        return volume;
    }

    /**
     * 获取体积
     *
     * @param jProductInfo 商品信息
     * @param jConfig      系统配置
     * @return
     * @throws Exception
     */
    public static String getVolume(JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        String volume = jProductInfo.optString("volume");
        if (StringUtils.isNotBlank(volume)) {
            try {
                double d = Double.parseDouble(volume);
                // Same limit logic as the weight check, with "maxVolume" and an ML label. With max
                // 500, "600" throws "…大于500.0ML", and a missing key (NaN) imposes no limit.
                double max = jConfig.optDouble("maxVolume");
                if (max != -1) {
                    if (d > max) {
                        throw new Exception("体积【" + volume + "】大于" + max + "ML");
                    }
                }
            } catch (NumberFormatException e) {
                throw new Exception("体积【" + volume + "】格式不正确，必须为整数或者小数");
            }
        }

        return volume;
    }

    /**
     * 获取长度
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getLength(JSONObject jProductInfo) throws Exception {
        // Same format-only check as weight. No configured upper limit exists for length, width or
        // height.
        String length = jProductInfo.optString("length");
        if (StringUtils.isNotBlank(length)) {
            try {
                double d = Double.parseDouble(length);
            } catch (NumberFormatException e) {
                throw new Exception("长度【" + length + "】格式不正确，必须为整数或者小数");
            }
        }

        return length;
    }

    /**
     * 获取宽度
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getWide(JSONObject jProductInfo) throws Exception {
        // Width check, the same as length: a blank value passes and bad text throws with its own
        // label.
        String wide = jProductInfo.optString("wide");
        if (StringUtils.isNotBlank(wide)) {
            try {
                double d = Double.parseDouble(wide);
            } catch (NumberFormatException e) {
                throw new Exception("宽度【" + wide + "】格式不正确，必须为整数或者小数");
            }
        }

        return wide;
    }

    /**
     * 获取高度
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getHigh(JSONObject jProductInfo) throws Exception {
        // Height check, the same as length.
        String high = jProductInfo.optString("high");
        if (StringUtils.isNotBlank(high)) {
            try {
                double d = Double.parseDouble(high);
            } catch (NumberFormatException e) {
                throw new Exception("高度【" + high + "】格式不正确，必须为整数或者小数");
            }
        }

        return high;
    }

    /**
     * 设置标签
     *
     * @param jProductInfo 商品信息
     * @param tag          标签
     * @throws Exception
     */
    public static void setTag(JSONObject jProductInfo, String tag) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("tag", tag);
    }

    /**
     * 获取标签
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getTag(JSONObject jProductInfo) throws Exception {
        // Raw tag text. Any list format inside it is not parsed here.
        String tag = jProductInfo.optString("tag");
        return tag;
    }

    /**
     * 设置商品说明
     *
     * @param jProductInfo 商品信息
     * @param sellingPoint 商品说明
     * @throws Exception
     */
    public static void setSellingPoint(JSONObject jProductInfo, String sellingPoint) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("sellingPoint", sellingPoint);
    }

    /**
     * 获取商品说明
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getSellingPoint(JSONObject jProductInfo) throws Exception {

        // Unlike the numeric getters, an over-long value is dropped quietly rather than thrown.
        // 300 characters are kept and 301 become "". length() counts UTF-16 units, so a character
        // outside the BMP counts as two.
        String sellingPoint = jProductInfo.optString("sellingPoint");
        //超过300个字符的商品说明视为无效，返回空
        if (sellingPoint.length() > 300){
            sellingPoint = "";
        }

        return sellingPoint;
    }


    /**
     * 获取商品的售后服务时间
     *
     * @param jProduct 商品信息
     * @return
     * @throws Exception
     */
    public static String getAfterServiceTime(JSONObject jProduct) throws Exception {
        // This getter tolerates a null record and returns "", unlike most getters in this file,
        // which dereference the record directly.
        if (jProduct == null) {
            return "";
        }
        return jProduct.optString("afterServiceTime");
    }

    /**
     * 获取商品的售后服务时间类型
     *
     * @param jProduct 商品信息
     * @return
     * @throws Exception
     */
    public static String getAfterServiceTimeType(JSONObject jProduct) throws Exception {
        // Same null handling as getAfterServiceTime. The type code is returned without
        // interpretation.
        if (jProduct == null) {
            return "";
        }
        return jProduct.optString("afterServiceTimeType");
    }

    /**
     * 设置Seo题目
     *
     * @param jProductInfo 商品信息
     * @param seo_title    Seo题目
     * @throws Exception
     */
    public static void setSeo_title(JSONObject jProductInfo, String seo_title) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("seo_title", seo_title);
    }

    /**
     * 获取Seo题目
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getSeo_title(JSONObject jProductInfo) throws Exception {
        // The SEO fields use underscore keys ("seo_title", "seo_keywords", "seo_description") that
        // match the method names.
        String seo_title = jProductInfo.optString("seo_title");
        return seo_title;
    }

    /**
     * 设置Seo关键词
     *
     * @param jProductInfo 商品信息
     * @param seo_keywords Seo关键词
     * @throws Exception
     */
    public static void setSeo_keywords(JSONObject jProductInfo, String seo_keywords) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("seo_keywords", seo_keywords);
    }

    /**
     * 获取Seo关键词
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getSeo_keywords(JSONObject jProductInfo) throws Exception {
        String seo_keywords = jProductInfo.optString("seo_keywords");
        return seo_keywords;
    }

    /**
     * 设置Seo描述
     *
     * @param jProductInfo    商品信息
     * @param seo_description Seo描述
     * @throws Exception
     */
    public static void setSeo_description(JSONObject jProductInfo, String seo_description) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("seo_description", seo_description);
    }

    /**
     * 获取Seo描述
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getSeo_description(JSONObject jProductInfo) throws Exception {
        String seo_description = jProductInfo.optString("seo_description");
        return seo_description;
    }

    /**
     * 设置文本内容
     *
     * @param jProductInfo 商品信息
     * @param content      文本内容
     * @throws Exception
     */
    public static void setContent(JSONObject jProductInfo, String content) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        // Desktop and mobile content are kept under separate keys, and neither setter touches the
        // other.
        jProductInfo.put("content", content);
    }

    /**
     * 获取文本内容
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getContent(JSONObject jProductInfo) throws Exception {
        String content = jProductInfo.optString("content");
        return content;
    }

    /**
     * 设置移动端文本内容
     *
     * @param jProductInfo 商品信息
     * @param content      文本内容
     * @throws Exception
     */
    public static void setMobileContent(JSONObject jProductInfo, String content) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        // Written under "mobileContent" even though the parameter is named content.
        jProductInfo.put("mobileContent", content);
    }

    /**
     * 获取移动端文本内容
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static String getMobileContent(JSONObject jProductInfo) throws Exception {
        String content = jProductInfo.optString("mobileContent");
        return content;
    }

    /**
     * 获取Sku集合
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static JSONArray getSkus(JSONObject jProductInfo) throws Exception {
        // optJSONArray returns null when "skus" is missing or is not an array, so callers must
        // handle null before iterating.
        JSONArray skus = jProductInfo.optJSONArray("skus");
        return skus;
    }

    /**
     * 设置Sku集合
     *
     * @param jProductInfo 商品信息
     * @param skus         Sku集合
     * @throws Exception
     */
    public static void setSkus(JSONObject jProductInfo, JSONArray skus) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        // Stores the given array under "skus". Passing null removes the key.
        jProductInfo.put("skus", skus);
    }

    /**
     * 获取SkuId
     *
     * @param jProductInfo
     * @return
     * @throws Exception
     */
    public static String getSkuId(JSONObject jProductInfo) throws Exception {
        // Trimmed, but with no pattern check, unlike getRealSkuId and getBarcode.
        String realSkuId = jProductInfo.optString("skuId").trim();

        return realSkuId;
    }

    /**
     * 设置SKU属性ID
     *
     * @param jProductInfo 商品属性
     * @param skuId        SKU属性ID
     * @throws Exception
     */
    public static void setSkuId(JSONObject jProductInfo, String skuId) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("skuId", skuId);
    }

    /**
     * ERP编码
     *
     * @param jProductInfo 商品属性
     * @return
     * @throws Exception
     */
    public static String getRealSkuId(JSONObject jProductInfo) throws Exception {
        // Trimmed, then matched in full against realSkuIdPattern. "SKU_01#A" passes, "SKU.01"
        // throws, and a blank value skips the check and returns "".
        String realSkuId = jProductInfo.optString("realSkuId").trim();

        if (StringUtils.isNotBlank(realSkuId)) {
            Matcher matcher = realSkuIdPattern.matcher(realSkuId);
            if (!matcher.matches()) {
                throw new Exception("ERP编码必须为字符@#和大小写英文字母或数字的组合");
            }
        }

        return realSkuId;
    }

    /**
     * 设置ERP编码
     *
     * @param jProductInfo 商品属性
     * @param realSkuId    ERP编码
     * @throws Exception
     */
    public static void setRealSkuId(JSONObject jProductInfo, String realSkuId) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("realSkuId", realSkuId);
    }

    /**
     * 条形码
     *
     * @param jProductInfo 商品属性
     * @return
     * @throws Exception
     */
    public static String getBarcode(JSONObject jProductInfo) throws Exception {
        // Trimmed, then matched against barcodePattern. "690-12/3.4" passes, "690 12" throws
        // because of the inner space, and a blank value returns "".
        String barcode = jProductInfo.optString("barcode").trim();

        if (StringUtils.isNotBlank(barcode)) {
            Matcher matcher = barcodePattern.matcher(barcode);
            if (!matcher.matches()) {
                throw new Exception("条形码必须为字符/和大小写英文字母或数字的组合");
            }
        }

        return barcode;
    }

    /**
     * 设置条形码
     *
     * @param jProductInfo 商品属性
     * @param barcode      条形码
     * @throws Exception
     */
    public static void setBarcode(JSONObject jProductInfo, String barcode) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("barcode", barcode);
    }

    /**
     * 可售数（库存）
     *
     * @param jProductInfo 商品属性
     * @return
     * @throws Exception
     */
    public static int getSellableCount(JSONObject jProductInfo) throws Exception {
        // Checked with parseInt and then read again with optInt. "12" gives 12. "12.5" throws,
        // even though optInt alone would accept it. "3000000000" is beyond int range, so parseInt
        // fails and this throws too. A missing key gives 0, whereas SkuInfo.getSellableCount
        // returns Integer.MIN_VALUE for blank.
        String sellableCount = jProductInfo.optString("sellableCount");
        if (StringUtils.isNotBlank(sellableCount)) {
            try {
                int price = Integer.parseInt(sellableCount);
            } catch (NumberFormatException e) {
                throw new Exception("可卖数（库存）【" + sellableCount + "】格式不正确，必须为整数");
            }
        }

        return jProductInfo.optInt("sellableCount");
    }

    /**
     * 安全可售数
     *
     * @param jProductInfo 商品属性
     * @return
     * @throws Exception
     */
    public static int getSecuritySellableCount(JSONObject jProductInfo) throws Exception {
        // Same integer rules as getSellableCount. Negative values such as "-3" parse and are
        // returned.
        String securitySellableCount = jProductInfo.optString("securitySellableCount");
        if (StringUtils.isNotBlank(securitySellableCount)) {
            try {
                int price = Integer.parseInt(securitySellableCount);
            } catch (NumberFormatException e) {
                throw new Exception("安全可卖数【" + securitySellableCount + "】格式不正确，必须为整数");
            }
        }

        return jProductInfo.optInt("securitySellableCount");
    }

    /**
     * 起订量
     *
     * @param jProductInfo 商品属性
     * @return
     * @throws Exception
     */
    public static int getOnceMustBuyCount(JSONObject jProductInfo) throws Exception {
        // Same integer rules. Neither zero nor negative values are rejected here.
        String onceMustBuyCount = jProductInfo.optString("onceMustBuyCount");
        if (StringUtils.isNotBlank(onceMustBuyCount)) {
            try {
                int price = Integer.parseInt(onceMustBuyCount);
            } catch (NumberFormatException e) {
                throw new Exception("起订量【" + onceMustBuyCount + "】格式不正确，必须为整数");
            }
        }

        return jProductInfo.optInt("onceMustBuyCount");
    }

    /**
     * 可售数（库存）
     *
     * @param jProductInfo 商品属性
     * @param sellableCount 可售数
     * @throws Exception
     */
    public static void setSellableCount(JSONObject jProductInfo, int sellableCount) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        // Stored as an int. getSellableCount reads it back as text with optString and then parses
        // it.
        jProductInfo.put("sellableCount", sellableCount);
    }

    /**
     * 是否在更新产品信息时，需要移除商品的卖点
     *
     * @param jProductInfo 商品信息
     * @return
     * @throws Exception
     */
    public static boolean isRemoveSellingPoint(JSONObject jProductInfo) throws Exception {
        if (jProductInfo == null) {
            return false;
        }

        // optBoolean gives false when the key is missing. org.json also accepts the strings "true"
        // and "false", ignoring case.
        return jProductInfo.optBoolean("isRemoveSellingPoint");
    }

    /**
     * 供货价
     *
     * @param jProductInfo 商品属性
     * @return
     * @throws Exception
     */
    public static String getSupplyPrice(JSONObject jProductInfo) throws Exception {
        // Prices are checked as doubles but returned as the original text, so "19.90" keeps its
        // trailing zero. "¥19.9" throws. No range is enforced, so "-5" passes.
        String supplyPrice = jProductInfo.optString("supplyPrice");
        if (StringUtils.isNotBlank(supplyPrice)) {
            try {
                double price = Double.parseDouble(supplyPrice);
            } catch (NumberFormatException e) {
                throw new Exception("供货价【" + supplyPrice + "】格式不正确，必须为整数或者小数");
            }
        }

        return supplyPrice;
    }

    /**
     * 设置供货价
     *
     * @param jProductInfo 商品属性
     * @param supplyPrice  供货价
     * @throws Exception
     */
    public static void setSupplyPrice(JSONObject jProductInfo, String supplyPrice) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("supplyPrice", supplyPrice);
    }

    /**
     * 安全售价
     *
     * @param jProductInfo 商品属性
     * @return
     * @throws Exception
     */
    public static String getSecurityPrice(JSONObject jProductInfo) throws Exception {
        // Same format-only check as getSupplyPrice, with the safety-price label.
        String securityPrice = jProductInfo.optString("securityPrice");
        if (StringUtils.isNotBlank(securityPrice)) {
            try {
                double price = Double.parseDouble(securityPrice);
            } catch (NumberFormatException e) {
                throw new Exception("安全售价【" + securityPrice + "】格式不正确，必须为整数或者小数");
            }
        }

        return securityPrice;
    }

    /**
     * 设置安全售价
     *
     * @param jProductInfo  商品属性
     * @param securityPrice 安全售价
     * @throws Exception
     */
    public static void setSecurityPrice(JSONObject jProductInfo, String securityPrice) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("securityPrice", securityPrice);
    }

    /**
     * 市场价
     *
     * @param jProductInfo 商品属性
     * @return
     * @throws Exception
     */
    public static String getMarketPrice(JSONObject jProductInfo) throws Exception {
        // Same format-only check, with the market-price label.
        String marketPrice = jProductInfo.optString("marketPrice");
        if (StringUtils.isNotBlank(marketPrice)) {
            try {
                double price = Double.parseDouble(marketPrice);
            } catch (NumberFormatException e) {
                throw new Exception("市场价【" + marketPrice + "】格式不正确，必须为整数或者小数");
            }
        }

        return marketPrice;
    }

    /**
     * 设置市场价
     *
     * @param jProductInfo 商品属性
     * @param marketPrice  市场价
     * @throws Exception
     */
    public static void setMarketPrice(JSONObject jProductInfo, String marketPrice) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("marketPrice", marketPrice);
    }

    /**
     * 会员价
     *
     * @param jProductInfo 商品属性
     * @return
     * @throws Exception
     */
    public static String getMemberPrice(JSONObject jProductInfo) throws Exception {
        // Same format-only check, with the member-price label.
        String memberPrice = jProductInfo.optString("memberPrice");
        if (StringUtils.isNotBlank(memberPrice)) {
            try {
                double price = Double.parseDouble(memberPrice);
            } catch (NumberFormatException e) {
                throw new Exception("会员价【" + memberPrice + "】格式不正确，必须为整数或者小数");
            }
        }

        return memberPrice;
    }

    /**
     * ERP价格
     *
     * @param jProductInfo 商品属性
     * @return
     * @throws Exception
     */
    public static String getErpPrice(JSONObject jProductInfo) throws Exception {
        // Same format-only check on the "erpPrice" key. The error message uses its own label.
        String erpPrice = jProductInfo.optString("erpPrice");
        if (StringUtils.isNotBlank(erpPrice)) {
            try {
                double price = Double.parseDouble(erpPrice);
            } catch (NumberFormatException e) {
                throw new Exception("原价【" + erpPrice + "】格式不正确，必须为整数或者小数");
            }
        }

        return erpPrice;
    }
    
    /**
     * 现价  商城价
     *
     * @param jProductInfo 商品属性
     * @return
     * @throws Exception
     */
    public static String getMallPrice(JSONObject jProductInfo) throws Exception {
        // Same format-only check on "mallPrice", which has its own label in the message.
        String mallPrice = jProductInfo.optString("mallPrice");
        if (StringUtils.isNotBlank(mallPrice)) {
            try {
                double price = Double.parseDouble(mallPrice);
            } catch (NumberFormatException e) {
                throw new Exception("现价【" + mallPrice + "】格式不正确，必须为整数或者小数");
            }
        }

        return mallPrice;
    }

    /**
     * 设置会员价
     *
     * @param jProductInfo 商品属性
     * @param memberPrice  会员价
     * @throws Exception
     */
    public static void setMemberPrice(JSONObject jProductInfo, String memberPrice) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("memberPrice", memberPrice);
    }

    /**
     * 积分价
     *
     * @param jProductInfo 商品属性
     * @return
     * @throws Exception
     */
    public static String getIntegralPrice(JSONObject jProductInfo) throws Exception {
        // Checked as a double, so fractional values such as "9.5" pass.
        String integralPrice = jProductInfo.optString("integralPrice");
        if (StringUtils.isNotBlank(integralPrice)) {
            try {
                double price = Double.parseDouble(integralPrice);
            } catch (NumberFormatException e) {
                // The display name is fetched only on the failure path, so a value that parses
                // never calls AccountTypeUtil.
                String integralName = AccountTypeUtil.getShoppingIntegralName();
                throw new Exception(integralName + "价【" + integralPrice + "】格式不正确，必须为整数或者小数");
            }
        }

        return integralPrice;
    }

    /**
     * 设置积分价
     *
     * @param jProductInfo  商品属性
     * @param integralPrice 积分价
     * @throws Exception
     */
    public static void setIntegralPrice(JSONObject jProductInfo, String integralPrice) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("integralPrice", integralPrice);
    }

    /**
     * 赠送积分
     *
     * @param jProductInfo 商品属性
     * @return
     * @throws Exception
     */
    public static String getGiveIntegral(JSONObject jProductInfo) throws Exception {
        String giveIntegral = jProductInfo.optString("giveIntegral");
        if (StringUtils.isNotBlank(giveIntegral)) {
            try {
                // Checked as a double rather than an int, so "1.5" is accepted as a gift amount.
                double price = Double.parseDouble(giveIntegral);
            } catch (NumberFormatException e) {
                String integralName = AccountTypeUtil.getShoppingIntegralName();
                throw new Exception("赠送的" + integralName + "【" + giveIntegral + "】格式不正确，必须为整数或者小数");
            }
        }

        return giveIntegral;
    }

    /**
     * 设置赠送积分
     *
     * @param jProductInfo 商品属性
     * @param giveIntegral 赠送积分
     * @throws Exception
     */
    public static void setGiveIntegral(JSONObject jProductInfo, String giveIntegral) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("giveIntegral", giveIntegral);
    }

    /**
     * 价格属性集合
     *
     * @param jProductInfo 商品属性
     * @return
     * @throws Exception
     */
    public static JSONObject getPriceDynaValues(JSONObject jProductInfo) throws Exception {
        // Returns null for a null record, a missing key, or a value that is not a JSON object.
        if (jProductInfo == null) {
            return null;
        }

        return jProductInfo.optJSONObject("priceDynaValues");
    }

    /**
     * 设置价格属性集合
     *
     * @param jProductInfo     商品属性
     * @param jPriceDynaValues 动态属性
     * @throws Exception
     */
    public static void setPriceDynaValues(JSONObject jProductInfo, JSONObject jPriceDynaValues) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("priceDynaValues", jPriceDynaValues);
    }

    /**
     * 获取供应商编码
     *
     * @param jProductInfo 商品属性
     * @return
     * @throws Exception
     */
    public static String getSupplierCode(JSONObject jProductInfo) throws Exception {
        // Reads "supplierCode" from the nested "tempErpInfo" object.
        // {"tempErpInfo":{"supplierCode":"S01"}} gives "S01". A null record or a missing nested
        // object gives "".
        JSONObject jTempErpInfo = getTempErpInfo(jProductInfo);
        if (jTempErpInfo != null) {
            return jTempErpInfo.optString("supplierCode");
        }

        return "";
    }

    /**
     * 获取ERP对接临时属性集合
     *
     * @param jProductInfo 商品属性
     * @return
     * @throws Exception
     */
    public static JSONObject getTempErpInfo(JSONObject jProductInfo) throws Exception {
        if (jProductInfo == null) {
            return null;
        }

        // Returns null when the record is null or "tempErpInfo" is not an object, which
        // getSupplierCode depends on.
        return jProductInfo.optJSONObject("tempErpInfo");
    }

    /**
     * 设置ERP对接临时属性集合
     *
     * @param jProductInfo 商品属性
     * @param jTempErpInfo 属性
     * @throws Exception
     */
    public static void setTempErpInfo(JSONObject jProductInfo, JSONObject jTempErpInfo) throws Exception {
        if (jProductInfo == null) {
            return;
        }

        jProductInfo.put("tempErpInfo", jTempErpInfo);
    }

    /**
     * 检查商品同款属性给出同款属性ID
     *
     * @param jAttrTemplate 分类信息
     * @param jProductInfo  商品属性信息
     * @return
     * @throws Exception
     */
    public static JSONObject checkSameStyleProperty(JSONObject jAttrTemplate, JSONObject jProductInfo) throws Exception {
        // The result carries "code" ("0" means acceptable, "1" means mismatch), "msg", and on a
        // full match the template attribute's "attrId". A malformed same-style value is thrown as
        // an Exception instead of being returned as a code.
        JSONObject result = new JSONObject();

        //商品的同款属性
        String sameStyleName = ProductInfoHelper.getSameStyleName(jProductInfo);

        //模板中的同款信息
        JSONObject jSameStyleAttr = DynaAttrUtil.getSameStyleAttr(jAttrTemplate);

        //如果导入商品中不存在同款属性
        if (StringUtils.isBlank(sameStyleName)) {
            // With no same-style name on the product, only a template attribute whose "nullable"
            // is false gives code "1". optBoolean defaults to false, so an attribute with no
            // nullable flag counts as required.
            if (jSameStyleAttr != null) {
                boolean nullable = jSameStyleAttr.optBoolean("nullable");
                if (!nullable) {
                    result.put("code", "1"); //分类配置了同款属性并且不可为空，但是在待导入的商品信息中没有相应的同款属性
                    result.put("msg", "商品所属分类对应有同款属性并且不可为空，但待导入商品信息缺少同款属性值：" + jSameStyleAttr.optString("name"));
                    return result;
                }
            }

            // Reached both when the template has no same-style attribute and when it has one
            // marked nullable; the same code and message are used for both.
            result.put("code", "0");  //商品所属分类与待导入商品信息都不存在同款属性
            result.put("msg", "商品所属分类与待导入商品信息都不存在同款属性");
            return result;
        }

        //如果在分类中没有相应的同款属性
        if (jSameStyleAttr == null || !jSameStyleAttr.optString("name").equals(sameStyleName)) {
            result.put("code", "1"); //商品信息存在同款属性值，但是在相应分类中没有配置相应的同款属性
            result.put("msg", "商品信息存在同款属性值，但是在相应分类中没有配置相应的同款属性：" + sameStyleName);
            return result;
        }

        //检查商品是否配置了同款属性的值
        try {
            // Called only for its side effect of throwing. "颜色" with no colon raises
            // ArrayIndexOutOfBoundsException in getSameStyleValue, which is rewrapped here with a
            // message naming the property.
            String sameStyleValue = ProductInfoHelper.getSameStyleValue(jProductInfo);
        } catch (Exception e) {
            throw new Exception("导入商品信息中的同款属性【" + sameStyleName + "】的值为空或者格式异常");
        }

        result.put("code", "0"); //待导入商品信息存在同款属性，在相应分类中也已经找到匹配的属性ID
        result.put("msg", "导入商品信息存在库存属性，在相应分类中也已经找到匹配的属性ID");
        // The earlier branch has already returned when jSameStyleAttr is null, so attrId is added
        // on every path that reaches here.
        if (jSameStyleAttr != null) {
            result.put("attrId", jSameStyleAttr.optString("id"));
        }
        return result;
    }

    /**
     * 检查商品库存属性给出库存属性ID
     *
     * @param jAttrTemplate 分类信息
     * @param jProductInfo  商品属性信息
     * @return
     * @throws Exception
     */
    public static JSONObject checkInventoryProperty(JSONObject jAttrTemplate, JSONObject jProductInfo) throws Exception {
        // Runs in three phases. First it returns early when both sides are empty. Next, when the
        // template has more inventory attributes than the product, it reports required ones the
        // product lacks (code "1"). Finally it looks up an id for each product property and
        // reports names with none (code "2"). getInventoryProperties may throw before any phase
        // for malformed entries.
        JSONObject result = new JSONObject();

        //商品的库存属性
        JSONArray jProductInfoInventories = ProductInfoHelper.getInventoryProperties(jProductInfo);

        //模板中的库存属性
        JSONArray jTemplateInventories = DynaAttrUtil.getInventoryProperties(jAttrTemplate);

        //如果导入商品中不存在库存属性，分类也不存在库存属性
        if (jProductInfoInventories.length() == 0 && jTemplateInventories.length() == 0) {
            // Returns before the debug object is built, so a record with no inventory properties
            // on either side is never written to debug storage.
            result.put("code", "0");  //商品所属分类与待导入商品信息都不存在库存属性
            result.put("msg", "商品所属分类与待导入商品信息都不存在库存属性");
            return result;
        }

        //调试输出
        String debugId = "debug_20150515_1803_100";
        // Collects the template, the product and the matching results under a fixed id. It is
        // written out only when the product record has onDebug set, and it has to exist before the
        // loops because they add keys to it.
        JSONObject jDebugObject = new JSONObject();
        jDebugObject.put("id", debugId);
        jDebugObject.put("template", jAttrTemplate);
        jDebugObject.put("productInfo", jProductInfo);

        //如果分类的库存属性多于商品信息的库存属性，检查商品信息是否缺少不可为空的库存属性
        String dynaAttrs = "";
        // The required-property check runs only when the template has more entries. Template
        // [颜色(required), 尺码(required)] with product [颜色] gives 2 > 1, so 尺码 is missing and the
        // result is code "1". With equal counts, as in template [颜色, 尺码] and product [颜色, 重量],
        // this phase is skipped, and 重量 then fails lookup below with code "2".
        if (jTemplateInventories.length() > jProductInfoInventories.length()) {
            for (int i = 0; i < jTemplateInventories.length(); i++) {
                JSONObject jTempAttr = jTemplateInventories.optJSONObject(i);
                String attrName = jTempAttr.optString("name");
                boolean nullable = jTempAttr.optBoolean("nullable");

                boolean isExist = false;
                // Scans the whole product list without breaking, so duplicate names are harmless.
                // Names are compared exactly.
                for (int k = 0; k < jProductInfoInventories.length(); k++) {
                    JSONObject jAttr = jProductInfoInventories.optJSONObject(k);
                    if (jAttr != null) {
                        if (attrName.equals(jAttr.optString("name"))) {
                            isExist = true;
                        }
                    }
                }

                //分类要求有并且不可以为空的库存属性，而待导入商品信息没有
                if (!isExist && !nullable) {
                    // Builds a comma-joined list of missing names: "尺码", then "尺码,颜色".
                    if (dynaAttrs.length() > 0) {
                        dynaAttrs = dynaAttrs + "," + attrName;
                    } else {
                        dynaAttrs = dynaAttrs + attrName;
                    }
                }
            }

            // Returning here whenever any name was collected means dynaAttrs is empty when the
            // lookup loop starts, so a code "2" message lists only unmatched product names.
            if (dynaAttrs.length() > 0) {
                //分类配置了库存属性并且不可为空，但是在待导入商品信息中没有
                result.put("code", "1");
                result.put("msg", "商品分类配置了库存属性并且不可为空，但是在待导入的商品信息中没有相应的库存属性:" + dynaAttrs + "，对应的属性模板为【" + jAttrTemplate.optString("name") + "】");
                return result;
            }
        }

        //库存属性ID的集合
        JSONArray inventoryColumns = new JSONArray();

        //检查商品库存属性是否也存在于数据库配置中
        for (int i = 0; i < jProductInfoInventories.length(); i++) {
            JSONObject jAttr = jProductInfoInventories.optJSONObject(i);
            if (jAttr != null) {
                String attrName = jAttr.optString("name");
                // Each product property name is recorded as "attrName_0", "attrName_1" and so on,
                // for the debug output only.
                jDebugObject.put("attrName_" + i, attrName);

                // The lookup passes the standard-value type code "1", and a blank result counts as
                // no match.
                String attrId = DynaAttrUtil.getAttrIdByAttrName(jAttrTemplate, attrName, ProductInfoHelper.DynaAttrValueType_StandardValue);
                //直接根据库存属性名称获取到库存属性ID
                if (StringUtil.isNotBlank(attrId)) {
                    // The id is added to the fresh element built by getInventoryProperties, not to
                    // the stored product text. Apart from the debug output, only the length of
                    // inventoryColumns is used afterwards.
                    jAttr.put("attrId", attrId);
                    inventoryColumns.put(jAttr);
                } else {
                    if (dynaAttrs.length() > 0) {
                        dynaAttrs = dynaAttrs + "," + attrName;
                    } else {
                        dynaAttrs = dynaAttrs + attrName;
                    }
                }
            }
        }

        jDebugObject.put("jProductInfoInventories", jProductInfoInventories);
        jDebugObject.put("inventoryColumns", inventoryColumns);

        // The debug object is written before the final comparison, so both success and code "2"
        // are recorded. An early code "1" return skips the write.
        boolean onDebug = jProductInfo.optBoolean("onDebug");
        if (onDebug) {
            // Saved through the global pigeon engine as text, under the fixed debugId.
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(debugId, jDebugObject.toString());
        }

        //如果存在库存属性无法匹配属性ID，可以给出提示
        if (jProductInfoInventories.length() != inventoryColumns.length()) {
            // A length difference means at least one product property got no id. The message lists
            // those names, for example "重量", along with the template's name.
            result.put("code", "2"); //待导入商品信息存在库存属性，但是在相应分类中没有配置相应的库存属性
            result.put("msg", "待导入商品信息存在库存属性，但是在相应分类中没有配置相应的库存属性:" + dynaAttrs + "，对应的属性模板为【" + jAttrTemplate.optString("name") + "】");
            return result;
        }

        // Success carries no attribute ids in the result; the matched ids exist only on the
        // temporary array built above.
        result.put("code", "0"); //待导入商品信息存在库存属性，在相应分类中也已经找到匹配的属性ID
        result.put("msg", "待导入商品信息存在库存属性，在相应分类中也已经找到匹配的属性ID");
        return result;
    }

    /**
     * 检查商品动态属性给出属性ID
     *
     * @param jAttrTemplate 分类信息
     * @param jProductInfo  商品属性信息
     * @return
     * @throws Exception
     */
    public static JSONObject checkDynaProperty(JSONObject jAttrTemplate, JSONObject jProductInfo) throws Exception {
        // Unlike checkInventoryProperty, required template properties are not checked here; only
        // the product's own dynamic properties are matched. A malformed entry makes
        // getDynaProperties throw before this method returns a code.
        JSONObject result = new JSONObject();

        //从商品信息中获取所有动态属性信息
        JSONArray jProductInfoDynaAttrs = ProductInfoHelper.getDynaProperties(jProductInfo);

        //如果从商品信息中获取不到任何动态属性信息
        if (jProductInfoDynaAttrs.length() == 0) {
            // A blank or missing "dynaPropertyInfo" gives an empty array, so the product passes
            // with code "0".
            result.put("code", "0");  //待导入商品信息不存在动态属性
            result.put("msg", "待导入商品信息不存在动态属性");
            return result;
        }

        //动态属性ID的集合
        JSONArray inventoryColumns = new JSONArray();

        //检查商品动态属性是否也存在于数据库配置中
        String dynaAttrs = "";
        for (int i = 0; i < jProductInfoDynaAttrs.length(); i++) {
            JSONObject jAttr = jProductInfoDynaAttrs.optJSONObject(i);
            String attrName = jAttr.optString("name");

            // Every entry is looked up with the text type code "0", whatever valueType its third
            // field holds.
            String attrId = DynaAttrUtil.getAttrIdByAttrName(jAttrTemplate, attrName, ProductInfoHelper.DynaAttrValueType_String);

            //直接根据动态属性名称获取到属性ID
            if (StringUtil.isNotBlank(attrId)) {
                jAttr.put("attrId", attrId);
                inventoryColumns.put(jAttr);
            } else {
                // Collects unmatched names comma-joined, in input order, for the code "1" message.
                if (dynaAttrs.length() > 0) {
                    dynaAttrs = dynaAttrs + "," + attrName;
                } else {
                    dynaAttrs = dynaAttrs + attrName;
                }
            }
        }

        //如果存在动态属性无法匹配属性ID，可以给出提示
        if (jProductInfoDynaAttrs.length() != inventoryColumns.length()) {
            // Reports the same kind of mismatch that checkInventoryProperty reports as "2", but
            // under code "1".
            result.put("code", "1"); //待导入商品信息存在动态属性，但是在相应分类中没有配置相应的动态属性
            result.put("msg", "待导入商品信息存在动态属性，但是在相应分类中没有配置相应的动态属性:" + dynaAttrs);
            return result;
        }

        // Matched ids are written onto the parsed entries only and are not returned in the result.
        result.put("code", "0"); //待导入商品信息存在动态属性，在相应分类中也已经找到匹配的属性ID
        result.put("msg", "待导入商品信息存在动态属性，在相应分类中也已经找到匹配的属性ID");
        return result;
    }

    /**
     * Sku工具类
     */
    public static class SkuInfo {
        /**
         * 获取SkuId
         *
         * @param jSkuInfo 商品信息
         * @return
         * @throws Exception
         */
        public static String getSkuId(JSONObject jSkuInfo) throws Exception {
            // Not trimmed, unlike ProductInfoHelper.getSkuId, which reads the same "skuId" key but
            // trims it.
            String skuId = jSkuInfo.optString("skuId");

            return skuId;
        }

        /**
         * 设置SkuId
         *
         * @param jSkuInfo 商品信息
         * @param skuId    SkuId
         * @throws Exception
         */
        public static void setSkuId(JSONObject jSkuInfo, String skuId) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            // Writes the same "skuId" key as the outer setSkuId; the two differ only in being
            // grouped for SKU records.
            jSkuInfo.put("skuId", skuId);
        }

        /**
         * ERP编码
         *
         * @param jSkuInfo 商品信息
         * @return
         * @throws Exception
         */
        public static String getRealSkuId(JSONObject jSkuInfo) throws Exception {
            // No trim and no pattern check, unlike ProductInfoHelper.getRealSkuId, so "SKU.01" is
            // returned as is.
            String realSkuId = jSkuInfo.optString("realSkuId");

            return realSkuId;
        }

        /**
         * 设置ERP编码
         *
         * @param jSkuInfo  商品信息
         * @param realSkuId ERP编码
         * @throws Exception
         */
        public static void setRealSkuId(JSONObject jSkuInfo, String realSkuId) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            jSkuInfo.put("realSkuId", realSkuId);
        }

        /**
         * 条形码
         *
         * @param jSkuInfo SKU信息
         * @return
         * @throws Exception
         */
        public static String getBarcode(JSONObject jSkuInfo) throws Exception {
            // Trimmed but not matched against barcodePattern, so characters the product-level
            // getter rejects pass here.
            String barcode = jSkuInfo.optString("barcode").trim();

            return barcode;
        }

        /**
         * 设置条形码
         *
         * @param jSkuInfo SKU信息
         * @param barcode  条形码
         * @throws Exception
         */
        public static void setBarcode(JSONObject jSkuInfo, String barcode) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            jSkuInfo.put("barcode", barcode);
        }

        /**
         * 是否继承默认值
         *
         * @param jSkuInfo SKU信息
         * @return
         * @throws Exception
         */
        public static String getInheritDefault(JSONObject jSkuInfo) throws Exception {
            // Flag kept as trimmed text. Its allowed values are not interpreted in this class.
            String inheritDefault = jSkuInfo.optString("inheritDefault").trim();

            return inheritDefault;
        }

        /**
         * 设置是否继承默认值
         *
         * @param jSkuInfo       SKU信息
         * @param inheritDefault 是否继承默认值
         * @throws Exception
         */
        public static void setInheritDefault(JSONObject jSkuInfo, String inheritDefault) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            jSkuInfo.put("inheritDefault", inheritDefault);
        }

        /**
         * 是否在前台显示
         *
         * @param jSkuInfo SKU信息
         * @return
         * @throws Exception
         */
        public static String getShow(JSONObject jSkuInfo) throws Exception {
            // Reads the "isShow" key, trimmed, as text rather than as a boolean.
            String isShow = jSkuInfo.optString("isShow").trim();

            return isShow;
        }

        /**
         * 设置是否在前台显示
         *
         * @param jSkuInfo SKU信息
         * @param isShow   是否在前台显示
         * @throws Exception
         */
        public static void setShow(JSONObject jSkuInfo, String isShow) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            jSkuInfo.put("isShow", isShow);
        }

        /**
         * 零负可卖
         *
         * @param jSkuInfo SKU信息
         * @return
         * @throws Exception
         */
        public static String getZeroSellable(JSONObject jSkuInfo) throws Exception {
            // Trimmed text flag for selling at zero or negative stock. Its count is read
            // separately by getZeroSellableCount.
            String zeroSellable = jSkuInfo.optString("zeroSellable").trim();

            return zeroSellable;
        }

        /**
         * 设置是否零负可卖
         *
         * @param jSkuInfo     SKU信息
         * @param zeroSellable 零负可卖
         * @throws Exception
         */
        public static void setZeroSellable(JSONObject jSkuInfo, String zeroSellable) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            jSkuInfo.put("zeroSellable", zeroSellable);
        }

        /**
         * 库存模式
         *
         * @param jSkuInfo SKU信息
         * @return
         * @throws Exception
         */
        public static String getInventoryMode(JSONObject jSkuInfo) throws Exception {
            // Trimmed mode text, returned without checking it against known modes.
            String inventoryMode = jSkuInfo.optString("inventoryMode").trim();

            return inventoryMode;
        }

        /**
         * 设置库存模式
         *
         * @param jSkuInfo      SKU信息
         * @param inventoryMode 库存模式
         * @throws Exception
         */
        public static void setInventoryMode(JSONObject jSkuInfo, String inventoryMode) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            jSkuInfo.put("inventoryMode", inventoryMode);
        }

        /**
         * 供货价
         *
         * @param jSkuInfo SKU信息
         * @return
         * @throws Exception
         */
        public static String getSupplyPrice(JSONObject jSkuInfo) throws Exception {
            // Same format-only double check as the product-level supply price. The original text
            // is returned.
            String supplyPrice = jSkuInfo.optString("supplyPrice");
            if (StringUtils.isNotBlank(supplyPrice)) {
                try {
                    double price = Double.parseDouble(supplyPrice);
                } catch (NumberFormatException e) {
                    throw new Exception("供货价【" + supplyPrice + "】格式不正确，必须为整数或者小数");
                }
            }

            return supplyPrice;
        }

        /**
         * 设置供货价
         *
         * @param jSkuInfo    SKU信息
         * @param supplyPrice 供货价
         * @throws Exception
         */
        public static void setSupplyPrice(JSONObject jSkuInfo, String supplyPrice) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            jSkuInfo.put("supplyPrice", supplyPrice);
        }

        /**
         * 安全售价
         *
         * @param jSkuInfo SKU信息
         * @return
         * @throws Exception
         */
        public static String getSecurityPrice(JSONObject jSkuInfo) throws Exception {
            // Same format-only check on the SKU's own "securityPrice" key.
            String securityPrice = jSkuInfo.optString("securityPrice");
            if (StringUtils.isNotBlank(securityPrice)) {
                try {
                    double price = Double.parseDouble(securityPrice);
                } catch (NumberFormatException e) {
                    throw new Exception("安全售价【" + securityPrice + "】格式不正确，必须为整数或者小数");
                }
            }

            return securityPrice;
        }

        /**
         * 设置安全售价
         *
         * @param jSkuInfo      SKU信息
         * @param securityPrice 安全售价
         * @throws Exception
         */
        public static void setSecurityPrice(JSONObject jSkuInfo, String securityPrice) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            jSkuInfo.put("securityPrice", securityPrice);
        }

        /**
         * 市场价
         *
         * @param jSkuInfo SKU信息
         * @return
         * @throws Exception
         */
        public static String getMarketPrice(JSONObject jSkuInfo) throws Exception {
            // Same format-only check on the SKU's "marketPrice".
            String marketPrice = jSkuInfo.optString("marketPrice");
            if (StringUtils.isNotBlank(marketPrice)) {
                try {
                    double price = Double.parseDouble(marketPrice);
                } catch (NumberFormatException e) {
                    throw new Exception("市场价【" + marketPrice + "】格式不正确，必须为整数或者小数");
                }
            }

            return marketPrice;
        }

        /**
         * 设置市场价
         *
         * @param jSkuInfo    SKU信息
         * @param marketPrice 市场价
         * @throws Exception
         */
        public static void setMarketPrice(JSONObject jSkuInfo, String marketPrice) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            jSkuInfo.put("marketPrice", marketPrice);
        }

        /**
         * 会员价
         *
         * @param jSkuInfo SKU信息
         * @return
         * @throws Exception
         */
        public static String getMemberPrice(JSONObject jSkuInfo) throws Exception {
            // Same format-only check on the SKU's "memberPrice".
            String memberPrice = jSkuInfo.optString("memberPrice");
            if (StringUtils.isNotBlank(memberPrice)) {
                try {
                    double price = Double.parseDouble(memberPrice);
                } catch (NumberFormatException e) {
                    throw new Exception("会员价【" + memberPrice + "】格式不正确，必须为整数或者小数");
                }
            }

            return memberPrice;
        }

        /**
         * 设置会员价
         *
         * @param jSkuInfo    SKU信息
         * @param memberPrice 会员价
         * @throws Exception
         */
        public static void setMemberPrice(JSONObject jSkuInfo, String memberPrice) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            jSkuInfo.put("memberPrice", memberPrice);
        }

        /**
         * 获取SKU属性
         *
         * @param jSkuInfo SKU信息
         * @return
         * @throws Exception
         */
        public static JSONObject getAttrs(JSONObject jSkuInfo) throws Exception {
            if (jSkuInfo == null) {
                return null;
            }

            // Null for a null record, a missing key, or a value that is not an object.
            return jSkuInfo.optJSONObject("attrs");
        }

        /**
         * 设置SKU属性
         *
         * @param jSkuInfo SKU信息
         * @param attrs    属性
         * @throws Exception
         */
        public static void setAttrs(JSONObject jSkuInfo, JSONObject attrs) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            jSkuInfo.put("attrs", attrs);
        }

        /**
         * 可售数
         *
         * @param jSkuInfo SKU信息
         * @return
         * @throws Exception
         */
        public static int getSellableCount(JSONObject jSkuInfo) throws Exception {
            // A blank value returns Integer.MIN_VALUE as a "not given" marker, so callers can tell
            // it apart from an explicit 0; the product-level getter returns 0 instead. "" gives
            // MIN_VALUE, "0" gives 0 and "-3" gives -3. Callers must test for the marker before
            // doing arithmetic, since MIN_VALUE - 1 wraps to Integer.MAX_VALUE.
            String sellableCount = jSkuInfo.optString("sellableCount");
            if (StringUtils.isBlank(sellableCount)) {
                return Integer.MIN_VALUE;
            }

            try {
                int price = Integer.parseInt(sellableCount);
            } catch (NumberFormatException e) {
                throw new Exception("可卖数（库存）【" + sellableCount + "】格式不正确，必须为整数");
            }

            // parseInt has already accepted the text, so optInt returns the same value, for
            // example 12 for "12".
            return jSkuInfo.optInt("sellableCount");
        }

        /**
         * 设置可售数
         *
         * @param jSkuInfo      SKU信息
         * @param sellableCount 可售数
         * @throws Exception
         */
        public static void setSellableCount(JSONObject jSkuInfo, int sellableCount) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            jSkuInfo.put("sellableCount", sellableCount);
        }

        /**
         * 零负可卖数
         *
         * @param jSkuInfo SKU信息
         * @return
         * @throws Exception
         */
        public static int getZeroSellableCount(JSONObject jSkuInfo) throws Exception {
            // Same MIN_VALUE marker for a blank value and the same integer check as
            // getSellableCount.
            String zeroSellableCount = jSkuInfo.optString("zeroSellableCount");
            if (StringUtils.isBlank(zeroSellableCount)) {
                return Integer.MIN_VALUE;
            }

            try {
                int price = Integer.parseInt(zeroSellableCount);
            } catch (NumberFormatException e) {
                throw new Exception("零负可卖数【" + zeroSellableCount + "】格式不正确，必须为整数");
            }

            return jSkuInfo.optInt("zeroSellableCount");
        }

        /**
         * 设置零负可卖数
         *
         * @param jSkuInfo          SKU信息
         * @param zeroSellableCount 零负可卖数
         * @throws Exception
         */
        public static void setZeroSellableCount(JSONObject jSkuInfo, int zeroSellableCount) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            jSkuInfo.put("zeroSellableCount", zeroSellableCount);
        }

        /**
         * 安全可卖数
         *
         * @param jSkuInfo SKU信息
         * @return
         * @throws Exception
         */
        public static int getSecuritySellableCount(JSONObject jSkuInfo) throws Exception {
            // Same marker and integer rules. "3000000000" overflows int and throws.
            String securitySellableCount = jSkuInfo.optString("securitySellableCount");
            if (StringUtils.isBlank(securitySellableCount)) {
                return Integer.MIN_VALUE;
            }

            try {
                int price = Integer.parseInt(securitySellableCount);
            } catch (NumberFormatException e) {
                throw new Exception("安全可卖数【" + securitySellableCount + "】格式不正确，必须为整数");
            }

            return jSkuInfo.optInt("securitySellableCount");
        }

        /**
         * 设置安全可卖数
         *
         * @param jSkuInfo             SKU信息
         * @param securitySellableCount 安全可卖数
         * @throws Exception
         */
        public static void setSecuritySellableCount(JSONObject jSkuInfo, int securitySellableCount) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            jSkuInfo.put("securitySellableCount", securitySellableCount);
        }

        /**
         * 起订量
         *
         * @param jSkuInfo SKU信息
         * @return
         * @throws Exception
         */
        public static int getOnceMustBuyCount(JSONObject jSkuInfo) throws Exception {
            // Same marker and integer rules. A value of 0 is returned as 0, not as the marker.
            String onceMustBuyCount = jSkuInfo.optString("onceMustBuyCount");
            if (StringUtils.isBlank(onceMustBuyCount)) {
                return Integer.MIN_VALUE;
            }

            try {
                int price = Integer.parseInt(onceMustBuyCount);
            } catch (NumberFormatException e) {
                throw new Exception("起订量【" + onceMustBuyCount + "】格式不正确，必须为整数");
            }

            return jSkuInfo.optInt("onceMustBuyCount");
        }

        /**
         * 设置起订量
         *
         * @param jSkuInfo          SKU信息
         * @param onceMustBuyCount 起订量
         * @throws Exception
         */
        public static void setOnceMustBuyCount(JSONObject jSkuInfo, int onceMustBuyCount) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            jSkuInfo.put("onceMustBuyCount", onceMustBuyCount);
        }

        /**
         * 获取ERP对接临时属性集合
         *
         * @param jSkuInfo SKU信息
         * @return
         * @throws Exception
         */
        public static JSONObject getTempErpInfo(JSONObject jSkuInfo) throws Exception {
            if (jSkuInfo == null) {
                return null;
            }

            // Null when the SKU is null or has no "tempErpInfo" object.
            return jSkuInfo.optJSONObject("tempErpInfo");
        }

        /**
         * 设置ERP对接临时属性集合
         *
         * @param jSkuInfo     SKU信息
         * @param jTempErpInfo ERP对接属性
         * @throws Exception
         */
        public static void setTempErpInfo(JSONObject jSkuInfo, JSONObject jTempErpInfo) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            jSkuInfo.put("tempErpInfo", jTempErpInfo);
        }

        /**
         * 设置自定义属性集合
         *
         * @param jSkuInfo              SKU信息
         * @param jCustomStandardValues 自定义属性
         * @throws Exception
         */
        public static void setCustomStandardValues(JSONObject jSkuInfo, JSONObject jCustomStandardValues) throws Exception {
            if (jSkuInfo == null) {
                return;
            }

            // Stored under "customStandardValues". Passing null removes the key.
            jSkuInfo.put("customStandardValues", jCustomStandardValues);
        }

        /**
         * 获取自定义属性集合
         *
         * @param jSkuInfo SKU信息
         * @return
         * @throws Exception
         */
        public static JSONObject getCustomStandardValues(JSONObject jSkuInfo) throws Exception {
            if (jSkuInfo == null) {
                return null;
            }

            // Null for a null SKU, a missing key, or a value that is not a JSON object.
            return jSkuInfo.optJSONObject("customStandardValues");
        }
    }
}
