/*
 * Maps a merchant's external order codes to order ids, storing each mapping as JSON in the pigeon
 * engine's flex object store under a key of merchant, code and an OrderCode2OrderId suffix.
 * Lookups parse the stored JSON and read orderId, saves overwrite, and resets clear the key only
 * when the stored orderId matches the one given. setPigeon must be called before any storage
 * access.
 */
package net.taltevan.isone.modules.movie.impl;

import net.taltevan.isone.modules.movie.ICode2OrderService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCode2OrderService implements ICode2OrderService {


    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String getOrderCode2OrderIdKey(String merchantId, String orderCode) throws Exception {
        return merchantId + "_" + orderCode + "_OrderCode2OrderId";
    }

    @Override
    public String getOrderIdByOrderCode(String merchantId, String orderCode) throws Exception {
        JSONObject jObj = getOrderCode2OrderIdObject(merchantId, orderCode);
        if (jObj == null) return null;
        return jObj.optString("orderId");
    }

    public JSONObject getOrderCode2OrderIdObject(String merchantId, String orderCode) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(orderCode)) return null;
        String id = getOrderCode2OrderIdKey(merchantId, orderCode);
        return getObject(id);
    }

    @Override
    public void saveOrderCode2OrderId(String merchantId, String orderId, String orderCode) throws Exception {

        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(orderId) || StringUtils.isBlank(orderCode)) return;

        String id = getOrderCode2OrderIdKey(merchantId, orderCode);
        JSONObject obj = new JSONObject();
        obj.put("orderId", orderId);
        // Unlike the other code mappings, the stored object also carries the code itself, e.g.
        // {"orderId":"O1","orderCode":"X5"}; the getters here read only orderId.
        obj.put("orderCode", orderCode);
        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
    }

    @Override
    public void resetOrderCode2OrderId(String merchantId, String orderId, String orderCode) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(orderId) || StringUtils.isBlank(orderCode)) return;

        JSONObject jObject = getOrderCode2OrderIdObject(merchantId, orderCode);
        if (jObject == null) return;

        String curOrderId = jObject.optString("orderId");
        // Matching on orderId keeps a reset from clearing a mapping that a later save pointed at a
        // different order; a missing orderId reads as "" and never matches.
        if (curOrderId.equals(orderId)) {
            String id = getOrderCode2OrderIdKey(merchantId, orderCode);
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }

    }

    /**
     * Blank content yields null; non-blank text that is not valid JSON throws from the
     * constructor.
     */
    private JSONObject getObject(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

}
