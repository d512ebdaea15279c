/*
 * Helpers for delivery merchant JSON records and for the stored links that lead to those records.
 * A merchant record keeps its parameters in a "values" object keyed by each parameter's innerName,
 * and the first four methods read, add to, remove from and list that object. The other methods
 * read or write small JSON relation objects in the pigeon flex object store. One kind is keyed by
 * a delivery merchant id and holds a taobaoId; the other is keyed by an MD5 of a merchant name and
 * holds a localId. Either id is then resolved through flatformDelMerchantService.
 */
package net.taltevan.isone.modules.delivery;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PlatformDelMerchantUtil {

    /**
     * Returns the record's "values" object. It returns null when the record is null or when
     * "values" is absent or not a JSON object, so every caller must handle null.
     */
    public static JSONObject getParameters(JSONObject jDeliveryMerchant) throws Exception {
        if (jDeliveryMerchant == null) {
            return null;
        }
        return jDeliveryMerchant.optJSONObject("values");
    }

    public static void addParameter(JSONObject jDeliveryMerchant, JSONObject jParameter) throws Exception {
        if (jDeliveryMerchant == null) {
            return;
        }

        // The values object is created and attached before the name is checked, so a record with
        // no "values" gains an empty one even when the parameter is then skipped.
        JSONObject values = getParameters(jDeliveryMerchant);
        if (values == null) {
            values = new JSONObject();
            jDeliveryMerchant.put("values", values);
        }

        // jParameter must not be null. A blank innerName skips the parameter, and a repeated
        // innerName replaces the earlier parameter under that key.
        String innerName = jParameter.optString("innerName");
        if (StringUtils.isBlank(innerName)) {
            return;
        }

        values.put(innerName, jParameter);
    }

    public static boolean removeParameter(JSONObject jDeliveryMerchant, String innerName) throws Exception {
        if (jDeliveryMerchant == null) {
            return false;
        }

        JSONObject values = getParameters(jDeliveryMerchant);
        if (values == null) {
            return false;
        }

        // Only an entry that is a JSON object counts. optJSONObject gives null for a missing key
        // or for any other kind of value, and such an entry is left in place while false is
        // returned.
        JSONObject jParameter = values.optJSONObject(innerName);
        if (jParameter == null) {
            return false;
        }

        values.remove(innerName);
        return true;
    }

    /**
     * Never returns null: a null record or a missing "values" object yields an empty list, and the
     * order follows the iteration of the values map.
     */
    public static List<JSONObject> getDeliveryMerchantParameters(JSONObject jDeliveryMerchant) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (jDeliveryMerchant == null) {
            return result;
        }

        JSONObject values = getParameters(jDeliveryMerchant);
        if (values == null) {
            return result;
        }

        Map ms = values.getObjectMap();
        Iterator it = ms.entrySet().iterator();
        while (it.hasNext()) {
            // Each value is cast to JSONObject, and null values are skipped.
            Map.Entry entry = (Map.Entry) it.next();
            JSONObject value = (JSONObject) entry.getValue();
            if (value == null) {
                continue;
            }

            result.add(value);
        }

        return result;
    }


    /*
    deliveryMerchantId => deliveryMerchantIdRelationObject
    key : id + "_delivery_merchants_relation"

     */
    public static JSONObject getDeliveryMerchantRelationObject(String deliveryMerchantId) throws Exception {
        // For id "42" the key is "42_delivery_merchants_relation". Blank stored content counts as
        // no relation and gives null.
        String id = deliveryMerchantId + "_delivery_merchants_relation";
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }

        return null;
    }

    public static JSONObject getTaobaoDeliveryMerchant(String deliveryMerchantId) throws Exception {

        if (StringUtils.isBlank(deliveryMerchantId)) {
            return null;
        }

        // Two lookups run in turn: the relation object first, then its taobaoId used as a delivery
        // merchant id. A missing relation or a blank taobaoId gives null.
        JSONObject jDelMerchant = getDeliveryMerchantRelationObject(deliveryMerchantId);
        if (jDelMerchant != null) {
            String taobaoId = jDelMerchant.optString("taobaoId");
            if (StringUtils.isNotBlank(taobaoId)) {
                return IsoneModulesEngine.flatformDelMerchantService.getDeliveryMerchant(taobaoId);
            }
        }
        return null;
    }


    /*

    DeliveryMerchantName => DeliveryMerchantId

    key : "PlatformDelMerchantR_" + name.md5Hex
    value : {
        "name" : @DeliveryMerchantName,
        "localId" : @DeliveryMerchantId
    }

     */
    public static String getName2DelMerchantKey(String delMerchantName) throws Exception {
        // The MD5 hex digest is always 32 characters, so the key length does not depend on the
        // name: any name gives "PlatformDelMerchantR_" followed by 32 hex digits. Equal names map
        // to the same key.
        String md5Name = DigestUtils.md5Hex(delMerchantName);
        return "PlatformDelMerchantR_" + md5Name;
    }

    public static void saveName2DelMerchantRelevanceObject(String delMerchantName, String localDelMerchantId) throws Exception {

        // The existing relation is read first so that fields other than localId survive. The name
        // is set only when a new object is created, while localId is overwritten on each call.
        JSONObject jRel = getName2DelMerchantRelevanceObject(delMerchantName);
        if (jRel == null) {
            jRel = new JSONObject();
            jRel.put("name", delMerchantName);
        }

        jRel.put("localId", localDelMerchantId);

        String id = getName2DelMerchantKey(delMerchantName);
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jRel.toString());
    }

    public static JSONObject getName2DelMerchantRelevanceObject(String delMerchantName) throws Exception {
        String id = getName2DelMerchantKey(delMerchantName);
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }

        return null;
    }

    public static JSONObject getDeliveryMerchantByName(String delMerchantName) throws Exception {


        if (StringUtils.isBlank(delMerchantName)) {
            return null;
        }

        // Runs the reverse of saveName2DelMerchantRelevanceObject: name to key, key to the stored
        // localId, and localId to the merchant. A blank name, no relation or a blank localId gives
        // null.
        JSONObject jRelObject = getName2DelMerchantRelevanceObject(delMerchantName);
        if (jRelObject != null) {
            String delMerchantId = jRelObject.optString("localId");
            if (StringUtils.isNotBlank(delMerchantId)) {
                return IsoneModulesEngine.flatformDelMerchantService.getDeliveryMerchant(delMerchantId);
            }
        }
        return null;
    }

}
