/*
 * Stores one equity JSON record per pair of merchant main column and grade in the pigeon
 * flex-object store, under the key from getEquityId, and reads it back with getEquity.
 */
package net.taltevan.isone.modules.merchant.impl;

import net.taltevan.isone.modules.merchant.IMerchantEquityService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalMerchantEquityService implements IMerchantEquityService {

    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public boolean saveEquity(String merchantMainColumnId, String merchantGradeId, JSONObject jEquity) throws Exception {

        String id = getEquityId(merchantMainColumnId, merchantGradeId);
        // A record with no id is stamped with the derived key, which changes the caller's object.
        // A record carrying a different id is refused with false, and nothing is written.
        String tempId = jEquity.optString("id");
        if (StringUtils.isBlank(tempId)) {
            jEquity.put("id", id);
        } else if (!id.equals(tempId)) {
            return false;
        }

        pigeon.getFlexObjectFactory().saveContent(id, jEquity.toString());
        return true;
    }

    @Override
    public JSONObject getEquity(String merchantMainColumnId, String merchantGradeId) throws Exception {
        if (StringUtils.isBlank(merchantMainColumnId) || StringUtils.isBlank(merchantGradeId)) {
            return null;
        }
        String id = getEquityId(merchantMainColumnId, merchantGradeId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;
    }

    public String getEquityId(String merchantMainColumnId, String merchantGradeId) throws Exception {
        // Column "c1" and grade "g2" give "c1_g2_MerchantEquity".
        return merchantMainColumnId + "_" + merchantGradeId + "_MerchantEquity";
    }
}
