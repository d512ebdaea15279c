/*
 * Reads and edits a product's "customStandardValues" object, which maps an attribute id to an
 * object mapping value ids to value objects. The getters only read; the add and remove methods
 * change the product in place and create missing containers as they go. New value ids come from
 * the standard value service and are written back into the value objects.
 * autoAddCustomStandardValues ties this together for one SKU: it finds or builds a product value
 * for each custom name on the SKU, stores it and points the SKU's attribute at its id.
 */
package net.taltevan.isone.modules.product.tools;

import java.util.Iterator;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductCustomStandardValueUtil {

    public static JSONObject getCustomStandardValue(JSONObject jProduct)
            throws Exception {

        if (jProduct == null) {

            return null;

        }

        // Null when the product has no such key; the callers below pass that null on and return
        // null themselves.
        JSONObject jCustomStandardValue = jProduct.optJSONObject("customStandardValues");
        return jCustomStandardValue;

    }

    public static JSONArray getCustomStandardValues(JSONObject jProduct,
                                                    String attrId) throws Exception {

        if (jProduct == null || StringUtils.isBlank(attrId)) {

            return null;
        }

        JSONObject customStandardValue = getCustomStandardValue(jProduct);

        // For example, with {"a1":{"v1":{...},"v2":{...}}} and attrId "a1", this returns an array
        // holding both value objects.
        return getAttrCustomStandardValues(customStandardValue, attrId);

    }

    public static JSONArray getAttrCustomStandardValues(
            JSONObject customStandardValue, String attrId) throws Exception {

        if (customStandardValue == null || StringUtils.isBlank(attrId)) {

            return null;
        }

        // An attribute that is absent gives an empty array, while null input gives null.
        JSONArray jallValues = new JSONArray();

        Map attrValueMap = customStandardValue.getObjectMap();

        for (Iterator it = attrValueMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();


            String attrKey = (String) entry.getKey();
            // Each attribute and each value entry is cast directly, so a non-object entry throws
            // ClassCastException instead of being skipped.
            JSONObject attrValue = (JSONObject) entry.getValue();

            if (attrValue == null || !attrKey.equals(attrId)) {
                continue;
            }

            Map standardValueMap = attrValue.getObjectMap();

            for (Iterator it_std = standardValueMap.entrySet().iterator(); it_std.hasNext(); ) {
                Map.Entry entry_std = (Map.Entry) it_std.next();


                String key = (String) entry_std.getKey();
                JSONObject value = (JSONObject) entry_std.getValue();


                jallValues.put(value);

            }
        }

        return jallValues;


    }

    public static JSONObject getStandardValue(JSONObject jProduct,
                                              String attrId, String svId) throws Exception {
        if (jProduct == null || StringUtils.isBlank(attrId)
                || StringUtils.isBlank(svId)) {
            return null;
        }
        JSONObject customStandardValue = getCustomStandardValue(jProduct);
        return getStandardValueInCustom(customStandardValue, attrId, svId);
    }

    public static JSONObject getStandardValueInCustom(

            JSONObject jCustomStandardValue,

            String attrId,

            String svId)

            throws Exception {

        if (jCustomStandardValue == null || StringUtils.isBlank(attrId)
                || StringUtils.isBlank(svId)) {

            return null;
        }

        // A direct two-level lookup: attribute id first, then value id; a miss at either level
        // gives null.
        JSONObject jAttrValue = jCustomStandardValue.optJSONObject(attrId);

        if (jAttrValue == null) {

            return null;
        }

        JSONObject value = jAttrValue.optJSONObject(svId);

        return value;

    }

    /**
     * The first parameter is the whole custom map, not one attribute's values; the first value
     * whose "name" matches exactly is returned, and a null valueName never matches.
     */
    public static JSONObject getStandardValueByName(JSONObject getAttrCustomStandardValues,
                                                    String attrId, String valueName) throws Exception {

        if (getAttrCustomStandardValues == null || StringUtils.isBlank(attrId)

                ) {

            return null;
        }
        JSONArray jValues = getAttrCustomStandardValues(
                getAttrCustomStandardValues, attrId);

        for (int i = 0; i < jValues.length(); i++) {

            JSONObject jValue = jValues.optJSONObject(i);
            String name = jValue.optString("name");
            if (name.equals(valueName)) {

                return jValue;
            }

        }

        return null;

    }

    /**
     * attrId and addStandValues are not null-checked; each value without an "id" gets a new one
     * written into the passed object, and a value whose id is already stored replaces the old one.
     */
    public static boolean addStandardValue(JSONObject jProduct, String attrId,
                                           JSONArray addStandValues) throws Exception {

        if (jProduct == null) {

            return false;
        }

        JSONObject customStandardValues = getCustomStandardValue(jProduct);
        if (customStandardValues == null) {
            customStandardValues = new JSONObject();

            jProduct.put("customStandardValues",
                    customStandardValues);
        }

        JSONObject standardValues = customStandardValues
                .optJSONObject(attrId);
        if (standardValues == null) {
            standardValues = new JSONObject();
            customStandardValues.put(attrId, standardValues);
        }

        // Always returns true once the product is non-null, even when the array is empty.
        for (int i = 0; i < addStandValues.length(); i++) {

            JSONObject jStand = addStandValues.optJSONObject(i);
            String svId = jStand.optString("id");
            if (StringUtils.isBlank(svId)) {
                svId = IsoneBaseEngine.standardValueService.getNewValueId();
                jStand.put("id", svId);
            }

            standardValues.put(svId, jStand);

        }

        return true;
    }

    /**
     * Returns "" only for null input; otherwise returns the stored id, which is either the value's
     * own "id" or a newly issued one.
     */
    public static String addOneStandardValue(JSONObject jProduct, String attrId,
                                             JSONObject jStandardValue) throws Exception {

        if (jProduct == null || jStandardValue == null) {

            return "";
        }

        JSONObject customStandardValues = getCustomStandardValue(jProduct);
        if (customStandardValues == null) {
            customStandardValues = new JSONObject();

            jProduct.put("customStandardValues",
                    customStandardValues);
        }

        JSONObject standardValues = customStandardValues
                .optJSONObject(attrId);

        if (standardValues == null) {
            standardValues = new JSONObject();
            customStandardValues.put(attrId, standardValues);
        }

        String svId = jStandardValue.optString("id");
        if (StringUtils.isBlank(svId)) {

            svId = IsoneBaseEngine.standardValueService.getNewValueId();
            jStandardValue.put("id", svId);
        }

        // Storing a value under an id that already exists replaces the previous object, so
        // re-adding a value found by lookup leaves a single entry.
        standardValues.put(svId, jStandardValue);

        return svId;

    }

    /**
     * Returns true whether or not the value existed; only a null product gives false.
     */
    public static boolean removeStandardValue(JSONObject jProduct,
                                              String attrId, String valueId) throws Exception {

        if (jProduct == null) {

            return false;

        }

        JSONObject customStandardValues = getCustomStandardValue(jProduct);
        if (customStandardValues == null) {
            // Even a removal leaves the product with an empty "customStandardValues" container
            // when it had none.
            customStandardValues = new JSONObject();

            jProduct.put("customStandardValues",

                    customStandardValues);

        }

        JSONObject standardValues = customStandardValues
                .optJSONObject(attrId);

        if (standardValues == null) {

            return true;
        }

        standardValues.remove(valueId);

        return true;
    }

    public static boolean autoAddCustomStandardValues(JSONObject jProduct,
                                                      JSONObject jSkuInfo)
            throws Exception {

        // The SKU's custom values map an attribute id to a value name; each value is cast to
        // String, so a non-string entry throws ClassCastException.
        JSONObject jCustomStandardValues = ProductInfoHelper.SkuInfo
                .getCustomStandardValues(jSkuInfo);

        // A SKU without custom values leaves the product and the SKU untouched.
        if (jCustomStandardValues == null || jCustomStandardValues.length() == 0) {
            return false;
        }

        boolean isUpdated = false;
        Map map = jCustomStandardValues.getObjectMap();

        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();

            String attrId = (String) entry.getKey();
            String value = (String) entry.getValue();

            // An existing value with the same name under the attribute is reused. Otherwise the
            // new value has no id and is stored with a fresh id.
            JSONObject jStand = getStandardValueByName(getCustomStandardValue(jProduct), attrId, value);
            if (jStand == null) {
                jStand = new JSONObject();
                jStand.put("name", value);
                jStand.put("value", value);
                jStand.put("pos", "100");
            }

            // For example, when attribute "c" already holds {"id":"sv1","name":"red"} and the SKU
            // brings "red", the same object is stored again under "sv1" and the SKU gets c =
            // "sv1".
            String svId = ProductCustomStandardValueUtil.addOneStandardValue(
                    jProduct, attrId, jStand);

            // The id is blank only when jProduct is null, because only then does
            // addOneStandardValue return "".
            if (StringUtils.isNotBlank(svId)) {
                // 设置到sku中去
                JSONObject attrs = ProductInfoHelper.SkuInfo.getAttrs(jSkuInfo);
                // Points the SKU's attribute at the stored value id.
                attrs.put(attrId, svId);
            }

            // True whenever the SKU has at least one custom value, since each one is always linked.
            isUpdated = true;

        }
        return isUpdated;
    }

}
