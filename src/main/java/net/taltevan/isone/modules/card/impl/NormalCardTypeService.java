/*
 * Stores card types as JSON content keyed by id, lists each merchant's types in a sort list, and
 * keeps a separate per-merchant list of the number-code prefixes that types use. Adding and
 * deleting keep the content and both lists in step. Updating moves the prefix entry when the code
 * changes, and reads the merchant from the stored type rather than from a parameter. Built-in
 * virtual card types come from one stored object named VirtualCardTypes, not from these lists.
 * setPigeon must supply the storage engine first.
 */
package net.taltevan.isone.modules.card.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import net.taltevan.isone.lucene.task.CardTypeIndexingTask;
import net.taltevan.isone.modules.card.ICardTypeService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCardTypeService implements ICardTypeService {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public void addIndexingQue(String objId) throws Exception {
        CardTypeIndexingTask.addTaskQueue(objId);
    }

    public String getNewId() throws Exception {
        // Ids are ct_ followed by the engine's next number for the CardType sequence.
        return "ct_" + pigeon.getIdGenerator().getId("CardType");
    }

    @Override
    public void addCardType(final JSONObject jCardType, String merchantId) throws Exception {
        String id = jCardType.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jCardType.put("id", id);
        pigeon.getFlexObjectFactory().saveContent(id, jCardType.toString());
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // Every type gets the same constant key, so deleteCardType can rebuild the entry from the
        // id alone, with no stored time needed.
        sobj.setKey(CommonTools.getComparableString(100L, 5));
        getList(merchantId).add(sobj);
        addCardNumCodeList(merchantId,jCardType.optString("cardNumCode"));
    }

    @Override
    public void updateCardType(final JSONObject jCardType) throws Exception {
        // A changed number code is moved in the list of the merchant the stored type names, so
        // that deleteCardType, which reads the stored code, removes the code that is listed.
        String id = jCardType.optString("id");
        if (StringUtils.isNotBlank(id)) {
            // The old type is read before the save overwrites it, since its merchantId and
            // cardNumCode decide whether the prefix moves.
            JSONObject jOld = getCardType(id);
            pigeon.getFlexObjectFactory().saveContent(id, jCardType.toString());
            String merchantId = jOld == null ? "" : jOld.optString("merchantId");
            String oldCode = jOld == null ? "" : jOld.optString("cardNumCode");
            // If no stored type existed or it has no merchantId, the prefix list is left as is.
            // With an unchanged code, nothing moves either.
            if (StringUtils.isNotBlank(merchantId) && !oldCode.equals(jCardType.optString("cardNumCode"))) {
                SortListObject sobj = new SortListObject();
                sobj.setObjid(oldCode);
                sobj.setKey(oldCode);
                getCardNumCodeList(merchantId).delete(sobj);
                addCardNumCodeList(merchantId, jCardType.optString("cardNumCode"));
            }
        }
    }

    @Override
    public void deleteCardType(final String id,String merchantId) throws Exception {
        // An unknown id returns without touching either list.
        JSONObject jObj = getCardType(id);
        if (jObj == null) {
            return;
        }
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(CommonTools.getComparableString(100L, 5));
        getList(merchantId).delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, null);
        String cardNumCode=jObj.optString("cardNumCode");
        // 同时删除掉对批号编号的约束
        sobj = new SortListObject();
        sobj.setObjid(cardNumCode);
        sobj.setKey(cardNumCode);
        // The prefix entry is removed from the list of the merchantId argument, not from that of
        // the merchant stored in the type.
        getCardNumCodeList(merchantId).delete(sobj);
    }

    @Override
    public JSONObject getCardType(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s))
            return null;
        else
            return new JSONObject(s);
    }

    @Override
    public JSONObject getInterCardTypes(){
        try{
            return CommonTools.getObject("VirtualCardTypes",pigeon.getFlexObjectFactory());
        }catch(Exception e){
            // Any exception while reading is printed and turned into a null return.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public JSONObject getInterCardTypeById(String objId) throws Exception {
        JSONObject types = getInterCardTypes();
        if(types!=null && StringUtils.isNotBlank(objId)){
            // The map is copied into a TreeMap so entries are scanned in key order, and the first
            // one whose id field equals objId is returned. A blank objId or absent types give
            // null.
            TreeMap treeMap = new TreeMap(types.getObjectMap());
            Iterator it = treeMap.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry entry = (Map.Entry) it.next();
                JSONObject value = (JSONObject) entry.getValue();
                if(objId.equals(value.optString("id"))){
                    return value;
                }
            }
        }
        return null;
    }

    @Override
    public ISortList getCardNumCodeList(String merchantId) throws Exception {
        // This list is named CardNumCode_ plus the merchant, which is separate from the batch
        // service's cardBatchNumCode_ lists, so type and batch prefixes are tracked apart.
        String listName = "CardNumCode_" + merchantId;
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
            throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();

        if (ids.size() == 0)
            return result;

        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            // Blank contents become null entries when keepNull is set and are skipped otherwise.
            // When they are skipped, the result no longer lines up index by index with ids.
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }

    @Override
    public ISortList getList(String merchantId) throws Exception {
        String listName = "cardType_" + merchantId;
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * 添加编号前缀唯一索引
     */
    private void addCardNumCodeList(String merchantId ,String key) throws Exception{
        SortListObject sobj = new SortListObject();
        // The prefix is both object id and key, the same shape that deleteCardType and
        // updateCardType build to remove it.
        sobj.setObjid(key);
        sobj.setKey(key);
        getCardNumCodeList(merchantId).add(sobj);
    }
}
