/*
 * Stores bill-of-materials records: each BOM is a JSON document saved under its id through the
 * pigeon flex object factory and indexed by an entry in a sort list named from the owner's objId
 * and objtype. addBom and deleteBom keep the document and the list entry in step, while updateBom
 * only rewrites the document. Reads go through getBom for one id or through a list page and
 * getListData for many. clearSmallProducts empties the combination-type list of one product
 * together with its documents.
 */
package net.taltevan.isone.modules.bom.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.bom.IBomService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalBomService implements IBomService {

    /**
     * Engine behind all storage calls; it must be set through setPigeon before any service method
     * runs.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public String addBom(JSONObject jBom) throws Exception {
        // optString and optInt fall back to empty strings and 0, so a missing objId, relObjId or
        // amount fails the check below.
        String id = jBom.optString("id");
        int amount = jBom.optInt("amount");
        String objId = jBom.optString("objId");
        String relObjId = jBom.optString("relObjId");
        int objtype = jBom.optInt("objtype");
        // Amount must be at least 1, so an amount of 0, a negative amount or a missing amount
        // throws NullPointerException before anything is stored.
        if ((objId.isEmpty() || relObjId.isEmpty() || amount < 1))
            throw new NullPointerException();
        if (StringUtils.isBlank(id))
            id = getNewBomId();
        // Writes the normalized values back into the caller's object, so the saved JSON always
        // carries the final id.
        jBom.put("id", id);
        jBom.put("amount", amount);
        jBom.put("objId", objId);
        jBom.put("relObjId", relObjId);
        jBom.put("objtype", objtype);

        //获得BOM挂载的list
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(id);
        // The list entry uses the BOM id as both objid and key, and the entry is added before the
        // document is saved.
        getBomList(objId, objtype).add(sobj);
        //保存Bom的文件
        pigeon.getFlexObjectFactory().saveContent(id, jBom.toString());
        return id;
    }

    @Override
    public void deleteBom(String BomId) throws Exception {
        JSONObject jObj = getBom(BomId);
        // A missing or blank document makes deletion a silent no-op, because the list name can
        // only be rebuilt from the stored objId and objtype.
        if (jObj == null)
            return;
        SortListObject sobj = new SortListObject();
        sobj.setObjid(BomId);
        sobj.setKey(BomId);
        getBomList(jObj.optString("objId"), jObj.optInt("objtype")).delete(sobj);

        //删除BOM文件
        pigeon.getFlexObjectFactory().saveContent(BomId, null);
    }

    @Override
    public void updateBom(JSONObject jBom) throws Exception {
        // Only the document is rewritten; list membership stays as set by addBom, so changing
        // objId or objtype here does not move the entry.
        String id = jBom.optString("id");
        //更新BOM文件
        pigeon.getFlexObjectFactory().saveContent(id, jBom.toString());
    }

    @Override
    public JSONObject getBom(String BomId) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(BomId);
        if (StringUtils.isBlank(s))
            return null;
        return new JSONObject(s);
    }

    @Override
    public List<SortListObject> getBomListByPage(String objId, int objtype, int begin, int number, String orderBy) throws Exception {
        ISortList iSortList = getBomList(objId, objtype);
        long rowCount = iSortList.getSize();
        int last = 0;
        // With size 10, begin 8 and number 5, the sum 13 exceeds 10, so last is the size 10; with
        // begin 0 and number 5, last stays 5.
        if (begin + number > rowCount)
            last = (int) iSortList.getSize();
        else last = number;

        return iSortList.getRange(begin, last);
    }

    /**
     * 得到SORTLIST中对应的BOM
     *
     * @param sortList                    SORTLIST
     * @param isRetNullIfNoCloumnContent 是否允许返回null
     * @return 得到的BOM列表
     * @throws Exception
     */
    @Override
    public List<JSONObject> getListData(final List<SortListObject> sortList, final boolean isRetNullIfNoCloumnContent) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        // An empty input returns an empty Vector without calling the factory.
        if (sortList.size() == 0) {
            return result;
        }
        List<String> objIds = Util.getIds(sortList);
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        for (String s : lists) {
            // Blank contents are dropped when the flag is false and become null slots when it is
            // true.
            if (StringUtils.isBlank(s)) {
                if (isRetNullIfNoCloumnContent) {
                    result.add(null);
                }
            } else {
                result.add(new JSONObject(s));
            }
        }
        return result;
    }

    @Override
    public ISortList getBomList(String objId, final int objtype) throws Exception {
        //组装listId
        String listName = "Bom_" + objId + "_" + objtype;
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public String getNewBomId() throws Exception {
        // Ids take the form bom_ followed by the generator value for the bom key.
        return "bom_" + pigeon.getIdGenerator().getId("bom");
    }

    /**
     * 移除某个产品对应的所有小件商品
     *
     * @param productid 需要操作的产品id
     */
    @Override
    public void clearSmallProducts(String productid) throws Exception {
        ISortList sortList = getBomList(productid, OBJTYPE_COMBINATION);
        List<SortListObject> listObjects = sortList.getRange(0, -1);
        // The flag is false, so blank documents are skipped; their list entries are still removed
        // by the second loop.
        List<JSONObject> boms = getListData(listObjects, false);
        for (JSONObject bom : boms) {
            String id = bom.optString("id");
            //删除BOM文件
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }
        for (SortListObject lstObject : listObjects) {
            sortList.delete(lstObject);
        }
    }
}
