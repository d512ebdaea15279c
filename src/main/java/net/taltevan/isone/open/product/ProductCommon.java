/*
 * Converts comma-separated attribute strings into JSON maps. changeAttrsToJSONObject copies
 * "key:value" pairs as they are. changeNameAttrsToJSONObject looks up each attribute name in a
 * template and maps the value to a standard value id, taken from the template or from the
 * product's custom standard values. Values with no id are written into the SKU info as new custom
 * values. Blank input gives an empty object.
 */
package net.taltevan.isone.open.product;

import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.modules.product.tools.ProductCustomStandardValueUtil;
import net.taltevan.isone.modules.product.tools.ProductInfoHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * 用于转换属性值格式
 *
 */
public class ProductCommon {

    /**
     * 将属性值转换成JSONobject
     *
     * @param attrs 属性值
     * @return
     * @throws Exception
     */
    public static JSONObject changeAttrsToJSONObject(String attrs) throws Exception {
        JSONObject result = new JSONObject();
        if (StringUtils.isNotBlank(attrs)) {
            String[] data = attrs.split("[,]");
            for(String strAttrValue : data) {
                // Limit -1 keeps trailing empty strings, so "size:" gives ["size", ""] and stores
                // an empty value. Each item must contain a colon for dataValue[1] to exist, and
                // with "a:b:c" only "a" and "b" are used.
                String[] dataValue = strAttrValue.split("[:]", -1);
                result.put(dataValue[0], dataValue[1]);
            }
        }
        return result;
    }

    /**
     * 按属性名称查询是否存在属性值，如果存在就取属性值id，否则就保存为自定义属性
     *
     * @param jAttrTemplate
     * @param jProductCustomStandardValues
     * @param jSkuInfo
     * @param name_attrs
     * @return
     * @throws Exception
     */

    public static JSONObject changeNameAttrsToJSONObject(JSONObject jAttrTemplate, JSONObject jProductCustomStandardValues,
                                                         JSONObject jSkuInfo, String name_attrs) throws Exception {
        JSONObject result = new JSONObject();
        if (StringUtils.isNotBlank(name_attrs)) {
            JSONObject jNewCustomStandardValues = new JSONObject();
            String[] data = name_attrs.split("[,]");
            for(String attrValues : data) {
                // Limit 2 splits only at the first colon, so "color:red:dark" gives name "color"
                // and value "red:dark".
                String[] dataValue = attrValues.split("[:]", 2);
                String attrName = dataValue[0];
                String attrValue = dataValue[1];
                JSONObject jAttr = DynaAttrUtil.getAttrByAttrName(jAttrTemplate, attrName, "1");
                if (jAttr == null) {
                    // An unknown attribute name stops all processing: the pairs resolved so far
                    // are returned, and the custom values collected so far are not written to
                    // jSkuInfo.
                    return result;
                }
                String attrId = jAttr.optString("id");
                String attrValueId = "";
                JSONArray standardValues = jAttr.optJSONArray("standardValues");
                // The first template standard value whose name equals the text exactly supplies
                // the id.
                if (standardValues != null) {
                    for (int i = 0; i < standardValues.length(); i++) {
                        JSONObject jValue = standardValues.optJSONObject(i);
                        if (jValue.optString("name").equals(attrValue)) {
                            attrValueId = jValue.optString("id");
                            break;
                        }
                    }
                }

                if (StringUtils.isBlank(attrValueId) && jProductCustomStandardValues!=null) {
                    JSONObject jValue = ProductCustomStandardValueUtil.getStandardValueByName(jProductCustomStandardValues, attrId, attrValue);
                    if (jValue!=null) {
                        attrValueId = jValue.optString("id");
                    }
                }

                // A value found in neither place is queued as a new custom value keyed by
                // attribute id and left out of the result.
                if (StringUtils.isBlank(attrValueId)) {
                    jNewCustomStandardValues.put(attrId, attrValue);
                } else {
                    result.put(attrId, attrValueId);
                }
            }

            if (jNewCustomStandardValues.length()>0) {
                // jSkuInfo is changed in place only when at least one value was unresolved.
                ProductInfoHelper.SkuInfo.setCustomStandardValues(jSkuInfo, jNewCustomStandardValues);
            }
        }
        return result;


    }

}
