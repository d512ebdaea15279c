/*
 * Returns the attribute template of a category as a trimmed copy. The complete template from
 * DynaAttrUtil is walked from groups to attrs to standard values, and at each level only a fixed
 * set of keys is copied into new objects. The result always carries code "0"; a category without a
 * template yields an empty template object rather than an error.
 */
package net.taltevan.isone.open.product;

import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.open.IOpenService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 指定ID分类对应的属性模板结构
 */
public class GetCatAttrTemplate implements IOpenService {

    public JSONObject exec(JSONObject jParamInfo) throws Exception {

        String columnId = jParamInfo.optString("catId");
        String appMerchantId = jParamInfo.optString("appMerchantId");

        return getTemplate(appMerchantId, columnId);
    }

    /**
     * If the template has no groups array, the groups key is left out entirely. The attrs and
     * standardValues arrays below are always present, though they may be empty.
     */
    public static JSONObject getTemplate(String appMerchantId, String columnId) throws Exception {

        JSONObject resultTemplate = new JSONObject();
        JSONObject jTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);

        if(jTemplate != null){

            resultTemplate.put("id", jTemplate.optString("id"));
            resultTemplate.put("name", jTemplate.optString("name"));
            JSONArray tempGroups = jTemplate.optJSONArray("groups");
            if(tempGroups != null){
                JSONArray groups = new JSONArray();

                for(int i = 0; i < tempGroups.length(); i++){
                    JSONObject tempGroup = tempGroups.optJSONObject(i);
                    JSONObject jGroup = new JSONObject();
                    jGroup.put("id", tempGroup.optString("id"));
                    jGroup.put("name", tempGroup.optString("name"));
                    // pos is copied with optString, so a numeric position is sent as text (3
                    // becomes "3"), and a missing one becomes an empty string; the same holds for
                    // pos on attributes and values.
                    jGroup.put("pos",  tempGroup.optString("pos"));
                    jGroup.put("attrs", getAttrs(tempGroup.optJSONArray("attrs")));
                    groups.put(jGroup);
                }

                resultTemplate.put("groups", groups);
            }
        }

        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("template", resultTemplate);

        return jResult;
    }

    /**
     * Builds the attribute array for one group. A null input gives an empty array instead of null,
     * so the caller can always put the result.
     */
    private static JSONArray getAttrs(JSONArray attrs) throws Exception{

        JSONArray jAttrs = new JSONArray();
        if(attrs != null){
            for(int i = 0; i < attrs.length(); i++){
                JSONObject tempAttr = attrs.optJSONObject(i);
                JSONObject jAttr = new JSONObject();
                jAttr.put("id",  tempAttr.optString("id"));
                jAttr.put("name", tempAttr.optString("name"));
                jAttr.put("pos", tempAttr.optString("pos"));
                jAttr.put("type", tempAttr.optString("type"));
                // optBoolean yields false for an absent flag, so an attribute lacking
                // isInventoryProperty, isSameStyleProperty or important reports false for each.
                jAttr.put("isInventoryProperty",  tempAttr.optBoolean("isInventoryProperty"));
                jAttr.put("isSameStyleProperty", tempAttr.optBoolean("isSameStyleProperty"));
                jAttr.put("important", tempAttr.optBoolean("important"));
                jAttr.put("standardValues", getStandardValues(tempAttr.optJSONArray("standardValues")));
                jAttrs.put(jAttr);
            }
        }

        return jAttrs;
    }

    /**
     * Copies the id, name, value and pos of each standard value into a new object, keeping the
     * input order; a null input gives an empty array.
     */
    private static JSONArray getStandardValues(JSONArray values) throws Exception{

        JSONArray jStandardValues = new JSONArray();
        if(values != null){
            for(int i = 0; i < values.length(); i++){
                JSONObject tempValue = values.optJSONObject(i);
                JSONObject jStandardValue = new JSONObject();
                jStandardValue.put("id",  tempValue.optString("id"));
                jStandardValue.put("name", tempValue.optString("name"));
                jStandardValue.put("value", tempValue.optString("value"));
                jStandardValue.put("pos", tempValue.optString("pos"));

                jStandardValues.put(jStandardValue);
            }
        }

        return jStandardValues;
    }
}
