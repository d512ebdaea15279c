/*
 * Reads and writes the fields of a product record held as a JSONObject under fixed keys such as
 * productId, brandCode, columnPath and the seo_ keys, and checks the record's dynamic attributes
 * against an attribute template. Setters do nothing when the record is null, while getters call
 * optString directly and so need a non-null record; a missing key reads as an empty string. The
 * dynamic attributes travel as one delimited string. setDynaPropertyInfo stores it,
 * getDynaPropertyInfo returns it trimmed, and getDynaProperties parses it into
 * name/value/valueType objects. checkDynaProperty then resolves each name to an attribute id
 * through DynaAttrUtil and reports the outcome as a code/msg object.
 */
package net.taltevan.isone.modules.product.tools;

import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and no state is kept between calls; each method works only on the
 * JSONObject passed in.
 */
public class StandardProductInfoHelper {
    //属性的值类型

    //普通
    public static final String DynaAttrValueType_String = "0";

    //标准的值
    public static final String DynaAttrValueType_StandardValue = "1";


    public static String getProductId(JSONObject jProductInfo) throws Exception {
        // optString yields "" when the key is absent, so a missing id and an empty id look the
        // same to callers.
        String productId = jProductInfo.optString("productId");
        return productId;
    }

    public static void setProductId(JSONObject jProductInfo, String productId) throws Exception {
        // A null record makes the call a no-op instead of throwing; the same guard opens every
        // setter below.
        if (jProductInfo == null) {
            return;
        }
        // Passing a null value removes the key, because JSONObject.put with a null value deletes
        // the entry; this holds for every setter here.
        jProductInfo.put("productId", productId);
    }

    public static String getProductName(JSONObject jProductInfo) throws Exception {
        String name = jProductInfo.optString("name");
        return name;
    }

    public static void setProductName(JSONObject jProductInfo, String name) throws Exception {
        if (jProductInfo == null) {
            return;
        }
        jProductInfo.put("name", name);
    }

    public static String getBrandCode(JSONObject jProductInfo) throws Exception {
        String brandCode = jProductInfo.optString("brandCode");
        return brandCode;
    }

    public static void setBrandCode(JSONObject jProductInfo, String brandCode) throws Exception {
        if (jProductInfo == null) {
            return;
        }
        jProductInfo.put("brandCode", brandCode);
    }

    public static String getBrandName(JSONObject jProductInfo) throws Exception {
        String brandName = jProductInfo.optString("brandName");
        return brandName;
    }

    public static void setBrandName(JSONObject jProductInfo, String brandName) throws Exception {
        if (jProductInfo == null) {
            return;
        }
        jProductInfo.put("brandName", brandName);
    }

    //对本次导入 的产品 配置的动态属性
    public static void setDynaPropertyInfo(JSONObject jProductInfo, String dynaPropertyInfo) throws Exception {
        if (jProductInfo == null) {
            return;
        }
        // The string is stored as given; getDynaProperties expects entries of the form
        // name,value,valueType separated by ";".
        jProductInfo.put("dynaPropertyInfo", dynaPropertyInfo);
    }

    //对本次导入 的产品 配置的动态属性
    public static String getDynaPropertyInfo(JSONObject jProductInfo) throws Exception {
        String dynaPropertyInfo = jProductInfo.optString("dynaPropertyInfo");
        // trim only strips whitespace around the whole string, so whitespace-only input becomes ""
        // and parses to no attributes.
        return dynaPropertyInfo.trim();
    }

    //如果该产品在导入时配置了属性，那么在这里将他们转换为一个数组
    public static JSONArray getDynaProperties(JSONObject jProductInfo) throws Exception {
        JSONArray result = new JSONArray();
        String dynaPropertyInfo = getDynaPropertyInfo(jProductInfo);
        // A blank string gives an empty array, which checkDynaProperty treats as a pass.
        if (StringUtils.isNotBlank(dynaPropertyInfo)) {
            // String.split drops trailing empty pieces, so "a,b,0;" yields one entry, but an empty
            // piece in the middle, as in "a,b,0;;c,d,1", is kept and then fails at v[1].
            String[] s = dynaPropertyInfo.split(";");
            for (int i = 0; i < s.length; i++) {
                // Each entry needs at least three comma-separated fields; fewer throws
                // ArrayIndexOutOfBoundsException, and extra fields are ignored. Fields are not
                // trimmed, so "color, red,0" stores the value " red".
                String[] v = s[i].split(",");
                JSONObject jInventory = new JSONObject();
                jInventory.put("name", v[0]);
                jInventory.put("value", v[1]);
                jInventory.put("valueType", v[2]);
                // Example: "color,red,0;size,L,1" gives
                // [{name:color,value:red,valueType:0},{name:size,value:L,valueType:1}].
                result.put(jInventory);
            }
        }
        return result;
    }

    public static String getColumnId(JSONObject jProductInfo) throws Exception {
        String columnId = jProductInfo.optString("columnId");
        return columnId;
    }

    public static void setColumnId(JSONObject jProductInfo, String columnId) throws Exception {
        if (jProductInfo == null) {
            return;
        }
        jProductInfo.put("columnId", columnId);
    }

    public static String getColumnPath(JSONObject jProductInfo) throws Exception {
        String columnPath = jProductInfo.optString("columnPath");
        return columnPath;
    }

    public static void setColumnPath(JSONObject jProductInfo, String columnPath) throws Exception {
        if (jProductInfo == null) {
            return;
        }
        jProductInfo.put("columnPath", columnPath);
    }

    public static String getBrandId(JSONObject jProductInfo) throws Exception {
        String brandId = jProductInfo.optString("brandId");
        return brandId;
    }

    public static void setBrandId(JSONObject jProductInfo, String brandId) throws Exception {
        if (jProductInfo == null) {
            return;
        }
        jProductInfo.put("brandId", brandId);
    }

    public static void setSeo_title(JSONObject jProductInfo, String seo_title) throws Exception {
        if (jProductInfo == null) {
            return;
        }
        jProductInfo.put("seo_title", seo_title);
    }

    public static String getSeo_title(JSONObject jProductInfo) throws Exception {
        String seo_title = jProductInfo.optString("seo_title");
        return seo_title;
    }

    public static void setSeo_keywords(JSONObject jProductInfo, String seo_keywords) throws Exception {
        if (jProductInfo == null) {
            return;
        }
        jProductInfo.put("seo_keywords", seo_keywords);
    }

    public static String getSeo_keywords(JSONObject jProductInfo) throws Exception {
        String seo_keywords = jProductInfo.optString("seo_keywords");
        return seo_keywords;
    }

    public static void setSeo_description(JSONObject jProductInfo, String seo_description) throws Exception {
        if (jProductInfo == null) {
            return;
        }
        jProductInfo.put("seo_description", seo_description);
    }

    public static String getSeo_description(JSONObject jProductInfo) throws Exception {
        String seo_description = jProductInfo.optString("seo_description");
        return seo_description;
    }

    public static void setContent(JSONObject jProductInfo, String content) throws Exception {
        if (jProductInfo == null) {
            return;
        }
        jProductInfo.put("content", content);
    }

    public static String getContent(JSONObject jProductInfo) throws Exception {
        String content = jProductInfo.optString("content");
        return content;
    }


    //检查jProductInfo中的 动态属性 是否在相对应的分类中也存在
    //如果错误，那么返回结果的code 为1，如果在相对应的分类中找到了合适的属性，则返回code为0
    public static JSONObject checkDynaProperty(JSONObject jAttrTemplate, JSONObject jProductInfo) throws Exception {
        JSONObject result = new JSONObject();
        // Parsing happens first, so a malformed attribute string throws here before any template
        // lookup.
        JSONArray jProductInfoDynaAttrs = getDynaProperties(jProductInfo);
        //如果待导入商品 无动态属性值，那么检查成功！
        if (jProductInfoDynaAttrs.length() == 0) {
            result.put("code", "0");
            result.put("msg", "待导入商品信息不存在库存属性");
            return result;
        }
        //待导入的 与标准模板一致，合格的库存属性列表
        JSONArray inventoryColumns = new JSONArray();
        //遍历待导入商品中存在的动态属性
        String dynaAttrs = "";
        for (int i = 0; i < jProductInfoDynaAttrs.length(); i++) {
            //待导入的动态属性值
            JSONObject jAttr = jProductInfoDynaAttrs.optJSONObject(i);
            //待导入的属性名称
            String attrName = jAttr.optString("name");
            // Every lookup uses value type "0", whatever the entry's own valueType; a blank result
            // means the template has no matching attribute.
            String attrId = DynaAttrUtil.getAttrIdByAttrName(jAttrTemplate, attrName, DynaAttrValueType_String);
            if (StringUtil.isNotBlank(attrId)) {
                // The id is written onto the parsed object, which belongs to the local array built
                // by getDynaProperties, so jProductInfo itself is left unchanged.
                jAttr.put("attrId", attrId);
                inventoryColumns.put(jAttr);
            } else {
                // Unmatched names are joined with commas for the message; with color and size both
                // missing this builds "color,size".
                if (dynaAttrs.length() > 0) {
                    dynaAttrs += "," + attrName;
                } else {
                    dynaAttrs += attrName;
                }
            }
        }
        // Any unmatched attribute makes the counts differ. Example: color matched and size not
        // gives 2 parsed against 1 matched, so code "1" with the message ending in ":size"; if
        // both match, 2 equals 2 and the code is "0".
        if (jProductInfoDynaAttrs.length() != inventoryColumns.length()) {
            result.put("code", "1");
            result.put("msg", "待导入商品信息存在动态属性，但是在相应分类中没有配置相应的动态属性:" + dynaAttrs);
            return result;
        } else {
            result.put("code", "0");
            result.put("msg", "待导入商品信息存在动态属性，在相应分类中也已经找到匹配的属性ID");
        }
        return result;
    }
}
