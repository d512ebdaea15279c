/*
 * Manages the platform's delivery merchants. Each merchant is a JSON object in the pigeon flex
 * store under its id, and its id sits in the shared "delivery_merchants" sorted list under a key
 * built from its "pos" by getPosKey. Adding starts a merchant at pos 100. updateDMPos moves the
 * list entry by deleting the old key and adding the new one, and delete rebuilds the key from the
 * stored pos so it matches. Parameter edits load the merchant, change it through
 * PlatformDelMerchantUtil and save it through the engine's shared service. setPigeon must be
 * called before use.
 */
package net.taltevan.isone.modules.delivery.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.delivery.IPlatformDelMerchantService;
import net.taltevan.isone.modules.delivery.PlatformDelMerchantUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalPlatformDelMerchantService implements  IPlatformDelMerchantService {

    IPigeonEngine pigeon;
    /**
     * 创建配送商户
     *
     * @param deliveryMerchant
     * @throws Exception
     */
    public String addDeliveryMerchant(JSONObject deliveryMerchant) throws Exception {
        String id = deliveryMerchant.optString("id");
        // A caller-supplied id is kept and overwrites existing content under it; a blank id draws
        // a new "pdm_" id.
        if(StringUtils.isBlank(id))id= getNewDelMerId();
        int pos = 100;
        deliveryMerchant.put("id", id);
        deliveryMerchant.put("pos", pos);
        pigeon.getFlexObjectFactory().saveContent(id, deliveryMerchant.toString());
        SortListObject obj = new SortListObject();
        // The key comes from getPosKey, the same helper used by delete and updateDMPos, so all
        // three build matching keys.
        obj.setKey(getPosKey(pos));
        obj.setObjid(id);

        getDeliveryMerchants().add(obj);
        return id;
    }


    /**
     * 删除配送商户
     *
     * @param delMerId
     * @throws Exception
     */
    public void deleteDeliveryMerchant(String delMerId) throws Exception {
        JSONObject jObj = getDeliveryMerchant(delMerId);
        if (jObj == null) {
            return;
        }
        // The pos is read before the content is cleared, falling back to 100 when missing, so the
        // rebuilt key matches the one the entry was added or last moved under.
        int pos = jObj.optInt("pos", 100);
        pigeon.getFlexObjectFactory().saveContent(delMerId, null);

        SortListObject obj = new SortListObject();
        obj.setObjid(delMerId);
        obj.setKey(getPosKey(pos));
        getDeliveryMerchants().delete(obj);
    }


    /**
     * Only the content is written; the list position stays as is, so moving a merchant has to go
     * through updateDMPos.
     */
    public void updateDeliveryMerchant(JSONObject deliveryMerchant) throws Exception {
        String id = deliveryMerchant.optString("id");
        if (StringUtils.isBlank(id)) {
            return;
        }
        pigeon.getFlexObjectFactory().saveContent(id, deliveryMerchant.toString());
    }

    /**
     * 获取配送商户
     *
     * @param delMerId
     * @return
     * @throws Exception
     */
    public JSONObject getDeliveryMerchant(String delMerId) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(delMerId);
        JSONObject jObj = null;
        // Returns null when no content is stored under the id.
        if (StringUtils.isNotBlank(s)) jObj = new JSONObject(s);

        return jObj;
    }

    /**
     * 获取所支持的配送商户
     *
     * @return
     * @throws Exception
     */
    public ISortList getDeliveryMerchants() throws Exception {
        String listName = "delivery_merchants";

        return pigeon.getListFactory().getList(listName, true);
    }


    private String getNewDelMerId() throws Exception {
        // The id is "pdm_" followed by the next value of the "DeliveryMerchant" generator
        // sequence.
        return "pdm_" + pigeon.getIdGenerator().getId("DeliveryMerchant");
    }




    public void deleteParameters(String deliveryMerchantId, String innerName) throws Exception {
        JSONObject jDeliveryMerchant = IsoneModulesEngine.flatformDelMerchantService.getDeliveryMerchant(deliveryMerchantId);
        // The merchant is saved only when removeParameter reports success, so a missing parameter
        // causes no write.
        boolean isOK = PlatformDelMerchantUtil.removeParameter(jDeliveryMerchant,innerName);
        if(isOK){
            IsoneModulesEngine.flatformDelMerchantService.updateDeliveryMerchant(jDeliveryMerchant);
        }

    }

    public void addParameters(String deliveryMerchantId, JSONArray parameters) throws Exception {

        JSONObject jDeliveryMerchant = IsoneModulesEngine.flatformDelMerchantService.getDeliveryMerchant(deliveryMerchantId);
        // Each element of parameters is applied in order, and the merchant is then saved once.
        for(int i = 0 ; i < parameters.length(); i++){
            JSONObject jObj = parameters.getJSONObject(i);
            PlatformDelMerchantUtil.addParameter(jDeliveryMerchant,jObj);
        }

        IsoneModulesEngine.flatformDelMerchantService.updateDeliveryMerchant(jDeliveryMerchant);

    }


    /**
     * 更新位置
     * @param dmId
     * @param pos
     * @throws Exception
     */
    public void updateDMPos(String dmId, int pos) throws Exception {
        JSONObject way = getDeliveryMerchant(dmId);
        if(way == null ){
            return ;
        }
        // The old key must be built from the stored pos before it is overwritten. For example,
        // moving from 100 to 20 deletes the entry keyed getPosKey(100) and adds one keyed
        // getPosKey(20).
        int oldPos = way.optInt("pos", 100);
        String newKey = getPosKey(pos);
        String oldKey = getPosKey(oldPos);

        // pos is stored as a string here, while addDeliveryMerchant stores it as an int.
        way.put("pos",  String.valueOf(pos));
        updateDeliveryMerchant(way);

        SortListObject sortListObject_old = new SortListObject(oldKey,dmId);
        SortListObject sortListObject_new = new SortListObject(newKey,dmId);
        ISortList iSortList = getDeliveryMerchants();
        iSortList.delete(sortListObject_old);
        iSortList.add(sortListObject_new);


    }


    public ISortList getAllDelMerchantByDeliveryMerchantId(String deliveryMerchantId) throws Exception {

        // For example, merchant "pdm_1" uses the list "pdm_1_delMerchants".
        String listName = deliveryMerchantId + "_delMerchants";


        return  pigeon.getListFactory().getList(listName, true);
    }


    /**
     * 根据IDS 获取配送商户
     * @param ids
     * @return
     * @throws Exception
     */
    public List<JSONObject> getDeliveryMerchants(List<String> ids) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids == null || ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            // Blank contents are skipped, so the result may be shorter than ids.
            if (StringUtils.isBlank(s)) continue;

            result.add(new JSONObject(s));

        }
        return result;
    }


    public String getPosKey(int pos) throws Exception {
        // The width argument 5 differs from the 10 used for delivery templates; every key in
        // delivery_merchants must be built here for deletes and moves to match.
        return CommonTools.getComparableString(pos, 5);
    }


    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
}
