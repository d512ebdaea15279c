/*
 * Stores one JSON view-history document per user as text in the pigeon store, under
 * "<userId>_ProductViewHistory". Saving writes that key into the document's "id" field when the
 * field is empty. Reading parses the stored text back, and deleting saves null content once a
 * record is found.
 */
package net.taltevan.isone.modules.product.impl;

import net.taltevan.isone.modules.product.IProductViewHistoryService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalProductViewHistoryService implements IProductViewHistoryService {

    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public boolean saveViewHistoryProduct(String userId, JSONObject jViewHistory) throws Exception {
        // A blank user returns false and nothing is stored. jViewHistory must be non-null, or
        // optString throws.
        if(StringUtils.isBlank(userId)) {
            return false;
        }

        String id = getId(userId);

        // A non-blank "id" already in the document is kept, even if it differs from the storage
        // key.
        if (StringUtils.isBlank(jViewHistory.optString("id"))) {
            jViewHistory.put("id", id);
        }

        pigeon.getFlexObjectFactory().saveContent(id, jViewHistory.toString());
        return true;
    }

    @Override
    public JSONObject getViewHistoryProduct(String uerId) throws Exception {
        // A blank user id or empty stored content both yield null.
        if (StringUtils.isNotBlank(uerId)) {
            String id = getId(uerId);
            String s = pigeon.getFlexObjectFactory().getContent(id);
            if (StringUtils.isNotBlank(s)) {
                return new JSONObject(s);
            }
        }
        return null;
    }

    @Override
    public void deleteViewHistoryProduct(String userId) throws Exception {
        // Deletion only proceeds when a parseable record currently exists.
        JSONObject jViewHistory = this.getViewHistoryProduct(userId);
        if (jViewHistory == null) {
            return;
        }

        String id = getId(userId);
        pigeon.getFlexObjectFactory().saveContent(id, null);

    }

    /**
     * For example, "u1" gives "u1_ProductViewHistory".
     */
    private String getId(String userId) throws Exception {
        String id = userId + "_ProductViewHistory";
        return id;
    }
}
