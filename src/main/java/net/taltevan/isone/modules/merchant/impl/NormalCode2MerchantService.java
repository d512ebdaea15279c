/*
 * Keeps lookup records that point from a merchant code, a Chinese merchant name or an applying
 * user to a merchant id. Each record is a small JSON string in the pigeon flex-object store, under
 * a key built from the lookup value. Each mapping has a key builder, a getter that reads through
 * getObject, a save that writes {"merchantId": ...}, and a reset that clears the record only while
 * it still names the given merchant. The applying-user mapping also writes a reverse record keyed
 * by the merchant id. setPigeon must be called before any store access.
 */
package net.taltevan.isone.modules.merchant.impl;

import net.taltevan.isone.modules.merchant.ICode2MerchantService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCode2MerchantService implements ICode2MerchantService {

    /**
     * Store handle shared by every read and write; store calls throw NullPointerException until
     * setPigeon has injected it.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String getMerchantCode2MerchantIdKey(String merchantCode) throws Exception {
        // Plain suffix concatenation: code "M001" gives key "M001_MerchantCode2MerchantId".
        return merchantCode + "_MerchantCode2MerchantId";
    }

    @Override
    public String getMerchantIdByMerchantCode(String merchantCode) throws Exception {
        JSONObject jObj = this.getMerchantCode2MerchantIdObject(merchantCode);
        if (jObj == null) {
            return null;
        }
        // optString gives an empty string, not null, when the record lacks merchantId, so callers
        // should also treat "" as no mapping.
        return jObj.optString("merchantId");

    }

    @Override
    public JSONObject getMerchantCode2MerchantIdObject(String merchantCode) throws Exception {
        if(StringUtils.isBlank(merchantCode)){
            return null;
        }
        String id = this.getMerchantCode2MerchantIdKey(merchantCode);
        return this.getObject(id);
    }

    @Override
    public void saveMerchantCode2MerchantId(String merchantId, String merchantCode) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(merchantCode)) {
            return;
        }
        String id = this.getMerchantCode2MerchantIdKey(merchantCode);
        JSONObject obj = new JSONObject();
        obj.put("merchantId", merchantId);
        // Overwrites any earlier merchant stored for the same code without checking for it.
        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());

    }

    @Override
    public void resetMerchantCode2MerchantId(String merchantId, String merchantCode) throws Exception {
        if(StringUtils.isBlank(merchantCode)){
            return;
        }
        JSONObject jObject = getMerchantCode2MerchantIdObject(merchantCode);
        if (jObject == null) {
            return;
        }
        String curMerchantId = jObject.optString("merchantId");
        // Clears only when the stored record still names this merchant, so a code already
        // reassigned elsewhere is left alone. A null merchantId never matches.
        if (curMerchantId.equals(merchantId)) {
            String id = this.getMerchantCode2MerchantIdKey(merchantCode);
            // Writes null content over the key; getObject treats null or blank content as no
            // record.
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }

    }


    //////////////begin  block for name_cn 2 merchantId
    public String getNameCn2MerchantIdKey(String name_cn) throws Exception {
        // Hashes the name to a 32-character lowercase hex digest, so names of any length or script
        // give a fixed-size key.
        String md5Value = DigestUtils.md5Hex(name_cn);
        return md5Value + "_MerchantNameCn2MerchantId";
    }

    @Override
    public String getMerchantIdByNameCn(String name_cn) throws Exception {
        JSONObject jObj = this.getNameCn2MerchantIdObject(name_cn);
        if (jObj == null) {
            return null;
        }
        return jObj.optString("merchantId");
    }

    @Override
    public JSONObject getNameCn2MerchantIdObject(String name_cn) throws Exception {
        if(StringUtils.isBlank(name_cn)){
            return null;
        }
        String id = this.getNameCn2MerchantIdKey(name_cn);
        return this.getObject(id);
    }

    @Override
    public void saveNameCn2MerchantId(String merchantId, String name_cn) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(name_cn)) {
            return;
        }
        String id = this.getNameCn2MerchantIdKey(name_cn);
        JSONObject obj = new JSONObject();
        obj.put("merchantId", merchantId);
        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
    }

    @Override
    public void resetNameCn2MerchantId(String merchantId, String name_cn) throws Exception {
        // Unlike the merchant-code reset, a blank merchantId also returns early here.
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(name_cn)) {
            return;
        }
        JSONObject jObject = this.getNameCn2MerchantIdObject(name_cn);
        if (jObject == null) {
            return;
        }
        String curMerchantId = jObject.optString("merchantId");
        if (curMerchantId.equals(merchantId)) {
            String id = this.getNameCn2MerchantIdKey(name_cn);
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }
    }
    //////////////end  block for name_cn 2 merchantId

    public String getApplyUserId2MerchantIdKey(String userId) throws Exception {
        // Used with a user id for the forward record and with a merchant id for the reverse
        // record, so both kinds of id share this one key format.
        String id = userId + "_MerchantId2ApplyUserId";
        return id;
    }

    @Override
    public String getMerchantIdByApplyUserId(String userId) throws Exception {
        JSONObject jObj = this.getApplyUserId2MerchantIdObject(userId);
        if (jObj == null) {
            return null;
        }
        return jObj.optString("merchantId");
    }

    @Override
    public String getApplyUserIdByMerchantId(String merchantId) throws Exception {
        if(StringUtils.isBlank(merchantId)){
            return null;
        }
        // Reads the reverse record from saveApplyUserId2MerchantId, which stores userId under a
        // key built from the merchant id.
        String id = this.getApplyUserId2MerchantIdKey(merchantId);
        JSONObject obj = this.getObject(id);
        if(obj == null){
            return null;
        }
        return obj.optString("userId");
    }

    @Override
    public JSONObject getApplyUserId2MerchantIdObject(String userId) throws Exception {
        if (StringUtils.isBlank(userId)) {
            return null;
        }
        String id = getApplyUserId2MerchantIdKey(userId);
        return getObject(id);
    }

    @Override
    public void saveApplyUserId2MerchantId(String merchantId, String userId) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(userId)) {
            return;
        }
        String id = this.getApplyUserId2MerchantIdKey(userId);
        JSONObject obj = new JSONObject();
        obj.put("merchantId", merchantId);
        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
        
        // The reverse record {id, userId, merchantId} is a separate write, so if it fails the
        // forward record stays without its reverse.
        String m2uId = this.getApplyUserId2MerchantIdKey(merchantId);
        JSONObject m2uObject = new JSONObject();
        m2uObject.put("id", m2uId);
        m2uObject.put("userId", userId);
        m2uObject.put("merchantId", merchantId);
        pigeon.getFlexObjectFactory().saveContent(m2uId, m2uObject.toString());
    }

    @Override
    public void resetApplyUserId2MerchantId(String merchantId, String userId) throws Exception {
        if(StringUtils.isBlank(userId)){
            return;
        }
        JSONObject jObject = this.getApplyUserId2MerchantIdObject(userId);
        if (jObject == null) {
            return;
        }
        String curMerchantId = jObject.optString("merchantId");
        // Both records are cleared only when the forward record still points at merchantId;
        // otherwise neither is touched.
        if (curMerchantId.equals(merchantId)) {
            String id = this.getApplyUserId2MerchantIdKey(userId);
            pigeon.getFlexObjectFactory().saveContent(id, null);
            
            String m2uId = this.getApplyUserId2MerchantIdKey(merchantId);
            pigeon.getFlexObjectFactory().saveContent(m2uId, null);
        }
    }

    private JSONObject getObject(String id) throws Exception {
        // Single read path for the getters: null or blank content becomes null, and anything else
        // must parse as a JSON object or the JSONException propagates.
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }
}
