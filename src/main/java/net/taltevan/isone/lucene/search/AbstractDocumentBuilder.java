/*
 * Flattens an object's dynamic attributes into search-document fields for subclasses that build
 * documents of one search type. buildDynaAttrs reads the "DynaAttrs" object of the source JSON and
 * resolves its attribute template through the object's columnId. For each attribute found in that
 * template it writes an "<attrId>_multiValued" array of value ids into the document. It also
 * writes extra arrays back onto the source object and stores id-to-name lookups in the shared
 * additionalInfo map. getSearchTypeString renders the subclass's search type as text.
 */
package net.taltevan.isone.lucene.search;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.modules.product.ProductUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractDocumentBuilder implements
        DocumentBuilder {
    /**
     * Instance state shared across calls: each buildDynaAttrs run replaces the "attrId2AttrName"
     * and "attrValueId2ValueName" entries, so lookups from an earlier object are overwritten, not
     * merged.
     */
    public Map additionalInfo = new HashMap();

    /**
     * Returns without touching doc or obj when obj has no "DynaAttrs" object. Otherwise it writes
     * fields to doc, adds two arrays to obj and refreshes additionalInfo, in that order after the
     * loop.
     */
    public void buildDynaAttrs(JSONObject doc, JSONObject obj) throws Exception {
        JSONObject dynaAttrs_jo = obj.optJSONObject("DynaAttrs");
        if (dynaAttrs_jo == null)
            return;

        String columnId = obj.optString("columnId");
        String templateId = IsoneBaseEngine.columnService
                .getAttrTemplateId(columnId);
        JSONObject jTemplate = DynaAttrUtil.getCompleteAttrTemplate(templateId);
        JSONArray jInventoryPropertyAttrs = new JSONArray();
        JSONArray jAllAttrValueIds = new JSONArray();

        Map dynaAttrsMap = dynaAttrs_jo.getObjectMap();
        Iterator it = dynaAttrsMap.entrySet().iterator();

        JSONArray jAttrIds = new JSONArray();
        JSONObject jAttrId2AttrName = new JSONObject();
        JSONObject jAttrValueId2ValueName = new JSONObject();

        // Each entry key is an attribute id, and its value is the JSON text of that attribute's
        // value.
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String attrId = (String) entry.getKey();
            JSONObject attrValue = null;
            // An empty string, or text that parses to an empty object, skips the attribute
            // entirely. A null or unparsable value leaves attrValue null; text and single-column
            // attributes are then skipped, while the other types still get an empty field.
            try {
                String attrValueStr = entry.getValue().toString();
                if (null == attrValueStr || 0 >= attrValueStr.length()) {
                    continue;
                }
                attrValue = new JSONObject(attrValueStr);
                if (attrValue.length() == 0)
                    continue;
            } catch (Exception e) {
                // unreadable values leave attrValue null
            }

            // Attributes missing from the template produce no field and are not listed in
            // attrIds_multiValued.
            JSONObject attr = DynaAttrUtil.getCompleteAttr(jTemplate, attrId);
            if (attr == null)
                continue;
            String attrName = attr.optString("name");
            jAttrId2AttrName.put(attrId, attrName);
            String type = attr.optString("type");
            boolean isInventoryProperty = attr
                    .optBoolean("isInventoryProperty");
            if (isInventoryProperty) {
                jInventoryPropertyAttrs.put(attrId);
            }
            // Collects the value ids indexed for this attribute. Types marked NA below leave it
            // empty, and the empty array is still written.
            JSONArray jsonArray = new JSONArray();
            if (type.equals("attrtype_text")) { // 文字型
                String value = "";
                if (attrValue == null)
                    continue;
                // A missing or null "value" means a standard value chosen by id: valueIds holds
                // multi-select ids and valueId a single choice. Both are read if present, so one
                // id can be added twice.
                if (attrValue.isNull("value")) { // 标准型
                    String valueIds = attrValue.optString("valueIds");
                    if (StringUtils.isNotBlank(valueIds)) { // 多选
                        // The split does not trim. For example, "a,b" looks up "a" and "b", but
                        // "a, b" looks up " b" as written.
                        String[] standardValueId = valueIds.split(",");
                        for (int i = 0; i < standardValueId.length; i++) {
                            JSONObject sdValue = DynaAttrUtil
                                    .getCompleteStandardValue(attr,
                                            standardValueId[i]);
                            // When the template has no such standard value, the lookup falls back
                            // to ProductUtil using the source object and the attribute's "id".
                            if (sdValue == null) {
                                sdValue = ProductUtil.getStandardValue(obj,
                                        attr.getString("id"),
                                        standardValueId[i]);
                            }
                            if (sdValue != null) {
                                value = sdValue.optString("id");
                                if (value.trim().length() > 0) {
                                    jsonArray.put(value);
                                    jAllAttrValueIds.put(value);
                                    String name = sdValue.optString("name");
                                    jAttrValueId2ValueName.put(value, name);
                                }
                            }
                        }
                    }
                    String valueId = attrValue.optString("valueId");
                    if (StringUtils.isNotBlank(valueId)) { // 单选
                        JSONObject sdValue = DynaAttrUtil
                                .getCompleteStandardValue(attr, valueId);
                        if (sdValue == null) {
                            sdValue = ProductUtil.getStandardValue(obj, attr
                                    .getString("id"), valueId);
                        }
                        // An unresolvable single valueId drops the whole attribute from doc and
                        // from attrIds. Ids already resolved from valueIds stay in
                        // jAllAttrValueIds.
                        if (sdValue == null)
                            continue;
                        value = sdValue.optString("id");
                        if (value.trim().length() > 0) {
                            jsonArray.put(value);
                            jAllAttrValueIds.put(value);
                            String name = sdValue.optString("name");
                            // This mapping is keyed by the requested valueId, while the
                            // multi-select branch keys by the resolved "id".
                            jAttrValueId2ValueName.put(valueId, name);
                        }
                    }
                } else { // 自定义
                    // Custom text is indexed verbatim as its own value id and gets no name
                    // mapping.
                    value = attrValue.optString("value");
                    if (value.trim().length() > 0) {
                        jsonArray.put(value);
                        jAllAttrValueIds.put(value);
                    }
                }
            } else if (type.equals("attrtype_decimal")) { // 数值型
                // NA
            } else if (type.equals("attrtype_pic")) { // 单图片型
                // NA
            } else if (type.equals("attrtype_piclist")) { // 多图片型
                // NA
            } else if (type.equals("attrtype_filelist")) { // 文件型
                // NA
            } else if (type.equals("attrtype_date")) { // 单时间型
                // NA
            } else if (type.equals("attrtype_date_range")) { // 时间区间型
                // NA
            } else if (type.equals("attrtype_decimal_range")) { // 数值区间型
                // NA
            } else if (type.equals("attrtype_singlecolumn")) { // 单栏目型
                if (attrValue == null)
                    continue;
                // The single-column value is indexed as given when it is not blank.
                String value = attrValue.optString("value");
                if (StringUtils.isNotBlank(value)){
                    jsonArray.put(value);
                    jAllAttrValueIds.put(value);
                }
            }
            // Written even when jsonArray is empty, so every attribute that reaches here is listed
            // in attrIds_multiValued.
            doc.put(attrId + "_multiValued", jsonArray);
            jAttrIds.put(attrId);
        }
        doc.put("attrIds_multiValued", jAttrIds);
        // These arrays go onto the source object, not doc, and replace any earlier values under
        // the same keys.
        obj.put("temp_allAttrValueIds", jAllAttrValueIds);
        obj.put("inventoryPropertyAttrs", jInventoryPropertyAttrs);
        additionalInfo.put("attrId2AttrName", jAttrId2AttrName);
        additionalInfo.put("attrValueId2ValueName", jAttrValueId2ValueName);
    }

    @Override
    public String getSearchTypeString() {
        return getSearchType().toString();
    }
}
