/*
 * Maps a delivery merchant code to a delivery merchant id in the pigeon flex object store. The
 * global form is keyed by the code alone, and the per-merchant form by merchantId and code. Each
 * mapping is a JSON object holding "delMerchantId", plus "merchantId" in the per-merchant form;
 * save writes it, getObject reads it and reset clears it. setPigeon must be called before any
 * other method that reaches the store, since every store access goes through the pigeon field.
 */
package net.taltevan.isone.modules.delivery.impl;

import net.taltevan.isone.modules.delivery.ICode2DelMerchantService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCode2DelMerchantService implements ICode2DelMerchantService {
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * For code "C1" the global key is "C1_DelMerchantCode2DelMerchantId".
     */
    public String getDelMerchantCode2DelMerchantIdKey(String delMerchantCode) throws Exception {
        return delMerchantCode + "_DelMerchantCode2DelMerchantId";
    }

    @Override
    public String getDelMerchantIdByDelMerchantCode(String delMerchantCode) throws Exception {
        JSONObject jObj = getDelMerchantCode2DelMerchantIdObject(delMerchantCode);
        if (jObj == null) {
            return null;
        }

        // optString returns an empty string when the stored object has no delMerchantId, so
        // callers can see either null (no mapping) or an empty id.
        return jObj.optString("delMerchantId");
    }

    @Override
    public JSONObject getDelMerchantCode2DelMerchantIdObject(String delMerchantCode) throws Exception {
        if (StringUtils.isBlank(delMerchantCode)) {
            return null;
        }

        String id = getDelMerchantCode2DelMerchantIdKey(delMerchantCode);
        return getObject(id);
    }

    @Override
    public void saveDelMerchantCode2DelMerchantId(String delMerchantId, String delMerchantCode) throws Exception {
        // A blank id or code makes the save do nothing. An existing mapping for the code is
        // overwritten, so the last save wins.
        if (StringUtils.isBlank(delMerchantId) || StringUtils.isBlank(delMerchantCode)) {
            return;
        }

        String id = getDelMerchantCode2DelMerchantIdKey(delMerchantCode);

        JSONObject obj = new JSONObject();
        obj.put("delMerchantId", delMerchantId);
        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
    }


    @Override
    public void resetDelMerchantCode2DelMerchantId(String delMerchantId, String delMerchantCode) throws Exception {
        if (StringUtils.isBlank(delMerchantCode)) {
            return;
        }

        JSONObject jObject = getDelMerchantCode2DelMerchantIdObject(delMerchantCode);
        if (jObject == null) {
            return;
        }

        String curDelMerchantId = jObject.optString("delMerchantId");

        // Clears the mapping only when the stored id still equals the given one, so a reset for
        // one merchant does not erase a mapping that has since been saved for another. A null
        // delMerchantId never matches.
        if (curDelMerchantId.equals(delMerchantId)) {
            String id = getDelMerchantCode2DelMerchantIdKey(delMerchantCode);
            // The key is overwritten with null content rather than with a new JSON object.
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }
    }


    /**
     * For merchant "m1" and code "C1" the key is "m1_C1_DelMerchantCode2DelMerchantId". merchantId
     * is not checked, so a null merchantId appears as the text "null" in the key.
     */
    public String getDelMerchantCode2DelMerchantIdKey(String merchantId, String delMerchantCode) throws Exception {
        return merchantId + "_" + delMerchantCode + "_DelMerchantCode2DelMerchantId";
    }

    @Override
    public String getDelMerchantIdByDelMerchantCode(String merchantId, String delMerchantCode) throws Exception {
        JSONObject jObj = getDelMerchantCode2DelMerchantIdObject(merchantId, delMerchantCode);
        if (jObj == null) {
            return null;
        }

        return jObj.optString("delMerchantId");
    }

    @Override
    public JSONObject getDelMerchantCode2DelMerchantIdObject(String merchantId, String delMerchantCode) throws Exception {
        // Only the code is checked for blank here, as in the global lookup.
        if (StringUtils.isBlank(delMerchantCode)) {
            return null;
        }

        String id = getDelMerchantCode2DelMerchantIdKey(merchantId, delMerchantCode);
        return getObject(id);
    }

    @Override
    public void saveDelMerchantCode2DelMerchantId(String merchantId, String delMerchantId, String delMerchantCode) throws Exception {
        if (StringUtils.isBlank(delMerchantId) || StringUtils.isBlank(delMerchantCode)) {
            return;
        }

        String id = getDelMerchantCode2DelMerchantIdKey(merchantId, delMerchantCode);

        JSONObject obj = new JSONObject();
        // The per-merchant object also records merchantId, which the global save does not.
        obj.put("merchantId", merchantId);
        obj.put("delMerchantId", delMerchantId);

        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
    }


    @Override
    public void resetDelMerchantCode2DelMerchantId(String merchantId, String delMerchantId, String delMerchantCode) throws Exception {
        if (StringUtils.isBlank(delMerchantCode)) {
            return;
        }

        JSONObject jObject = getDelMerchantCode2DelMerchantIdObject(merchantId, delMerchantCode);
        if (jObject == null) {
            return;
        }

        String curDelMerchantId = jObject.optString("delMerchantId");

        // Uses the same guard as the global reset: the per-merchant key is cleared only when it
        // still points at the given delMerchantId.
        if (curDelMerchantId.equals(delMerchantId)) {
            String id = getDelMerchantCode2DelMerchantIdKey(merchantId, delMerchantCode);
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }
    }


    /**
     * Shared read path for both key forms. Blank or missing content gives null, and anything else
     * must parse as a JSON object, or the constructor throws.
     */
    private JSONObject getObject(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }

        return new JSONObject(s);
    }
}
