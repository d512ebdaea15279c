/*
 * Keeps all delivery addresses of one user in a single JSON document, stored in pigeon under
 * "<userId>_deliveryAddress". Each operation loads that document, changes it through
 * DeliveryAddressUtil, and writes the whole document back. saveAddress gives new addresses an
 * "addr_" id, stamps lastModifyTime, and fires "addressAddAfter" with the id, the user id and the
 * address object. setPigeon must be called before use.
 */
package net.taltevan.isone.modules.user.impl;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.user.DeliveryAddressUtil;
import net.taltevan.isone.modules.user.IDeliveryAddressService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalDeliveryAddressService implements IDeliveryAddressService {

    IPigeonEngine pigeon;

    public String getId(String userId) throws Exception {
        // There is one document per user, so every address of the user shares this key.
        String id = userId + "_deliveryAddress";
        return id;
    }

    @Override
    public String getNewId() throws Exception {
        String id = "addr_" + pigeon.getIdGenerator().getId("_deliveryAddress");
        return id;
    }

    @Override
    public String saveAddress(String userId, JSONObject address) throws Exception {
        String id = address.optString("id");
        // A missing or blank id marks a new address; the generated id is written into the address
        // itself.
        if (StringUtils.isBlank(id)) {
            id = getNewId();
            address.put("id", id);
        }

        JSONObject jDeliveryAddress = this.getDeliveryAddress(userId);
        // The user's first address creates the document, which records the userId.
        if (jDeliveryAddress == null) {
            jDeliveryAddress = new JSONObject();
            jDeliveryAddress.put("userId", userId);
        }

        address.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));

        DeliveryAddressUtil.addAddress(jDeliveryAddress, id, address);
        saveDeliveryAddress(jDeliveryAddress, userId);

        // The event fires after the save, and it fires for new and for existing ids alike.
        Map ctx = new HashMap();
        ctx.put("address_id", id);
        ctx.put("user_id", userId);
        ctx.put("address_object", address);
        AdvancedEventBus.fire("addressAddAfter", ctx);

        return id;
    }

    @Override
    public boolean deleteAddress(String userId, String id) throws Exception {
        JSONObject jDeliveryAddress = this.getDeliveryAddress(userId);
        if (jDeliveryAddress == null) {
            // A user with no document returns false, since Boolean.FALSE unboxes to false.
            return Boolean.FALSE;
        }
        boolean isOK = DeliveryAddressUtil.removeAddress(jDeliveryAddress, id);
        // The document is written back only when removal reports success.
        if (isOK) {
            saveDeliveryAddress(jDeliveryAddress, userId);
        }
        return isOK;
    }

    @Override
    public JSONObject getDeliveryAddress(String userId) throws Exception {
        // A blank userId returns null without reading the store.
        if (StringUtils.isBlank(userId)) {
            return null;
        }
        JSONObject jsonObject = null;
        String id = getId(userId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        jsonObject = new JSONObject(s);
        return jsonObject;
    }

    @Override
    public void saveDeliveryAddress(JSONObject jDeliveryAddress, String userId) throws Exception {
        String id = this.getId(userId);
        pigeon.getFlexObjectFactory().saveContent(id, jDeliveryAddress.toString());
    }

    @Override
    public JSONObject getDefaultAddress(String userId) throws Exception {
        JSONObject jDeliveryAddress = getDeliveryAddress(userId);
        // A null document is passed on to DeliveryAddressUtil as it is.
        return DeliveryAddressUtil.getDefaultAddress(jDeliveryAddress);
    }

    @Override
    public JSONObject getAddress(String userId, String id) throws Exception {
        JSONObject jDeliveryAddress = getDeliveryAddress(userId);
        return DeliveryAddressUtil.getAddress(jDeliveryAddress, id);
    }

    @Override
    public boolean setAsDefaultAddress(String userId, String id) throws Exception {
        JSONObject jDeliveryAddress = getDeliveryAddress(userId);
        if (jDeliveryAddress == null) {
            return Boolean.FALSE;
        }
        boolean isOk = DeliveryAddressUtil.setAsDefaultAddress(jDeliveryAddress, id);
        // The document is written back whatever setAsDefaultAddress returns.
        saveDeliveryAddress(jDeliveryAddress, userId);
        return isOk;
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
}
