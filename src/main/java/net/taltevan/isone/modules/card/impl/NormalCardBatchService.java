/*
 * Stores card batches as JSON content keyed by id and indexes them in named sort lists: all
 * batches of a merchant, batches of a card type, batches of a merchant still awaiting card
 * generation, and the number-code prefixes a merchant uses. Adding writes the content and fills
 * those lists. Deleting rebuilds the same list entries from the stored batch and removes them, so
 * the stored createTime, cardTypeId and cardNumCode must still match what was added. Each change
 * is also queued for search indexing. setPigeon must supply the storage engine before any other
 * call.
 */
package net.taltevan.isone.modules.card.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.lucene.task.CardBatchIndexingTask;
import net.taltevan.isone.modules.card.ICardBatchService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCardBatchService implements ICardBatchService{

        IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public void addIndexingQue(String objId) throws Exception {
        CardBatchIndexingTask.addTaskQueue(objId);
    }

    public String getNewId() throws Exception {
        // Ids are cb_ followed by the engine's next number for the CardBatch sequence.
        return "cb_" + pigeon.getIdGenerator().getId("CardBatch");
    }

    @Override
    public void addCardBatch(final JSONObject jCardBatch, String merchantId) throws Exception {
        String id = jCardBatch.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jCardBatch.put("id", id);
        long createTime = System.currentTimeMillis();
        // A caller-supplied createTime is kept. Otherwise the current time is written back into
        // the batch, so deleteCardBatch and removeGenerateCardList can rebuild this same list key
        // later.
        if(StringUtils.isNotBlank(jCardBatch.optString("createTime"))) {
            createTime = jCardBatch.optLong("createTime");
        } else {
            jCardBatch.put("createTime", String.valueOf(createTime));
        }
        pigeon.getFlexObjectFactory().saveContent(id, jCardBatch.toString());
        String key = getPosKeyRevertCreateTime(createTime, 100);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(key);
        getList(merchantId).add(sobj); // 添加到所有的卡批次信息列表
        // The per-type list is named by card type only, not by merchant.
        getBatchListByTypeId(jCardBatch.optString("cardTypeId")).add(sobj);//按类型添加到卡批次列表中（通过类型查找批次）
         /* 将需要生码的批次，添加到对列*/
        if("0".equals(jCardBatch.optString("isVirtual"))){
            getNotGenerateCardList(merchantId).add(sobj);
        }
        //批次编号前缀作唯一性验证添加到列表
        addToNumCodeList(merchantId,jCardBatch.optString("cardNumCode"));
        addIndexingQue(id);
    }

    /**
     * The key is the 5-digit comparable form of pos, an underscore, and CommonTools' reverse
     * comparable form of the creation time in whole seconds. For example, createTime 1700 ms
     * becomes time 1, so batches created within the same second share the time part.
     */
    private String getPosKeyRevertCreateTime(long createTime, int pos) throws Exception {
        long time = createTime / 1000;
        String key = CommonTools.getComparableString(pos, 5) + "_"
                + CommonTools.getRevertComparableString(time, 11);
        return key;
    }

    @Override
    public void updateCardBatch(final JSONObject jCardBatch) throws Exception {
        // Only the content and the index are refreshed; list entries are not touched. Changing
        // createTime, cardTypeId, cardNumCode or isVirtual here leaves the lists keyed on the old
        // values.
        String id = jCardBatch.optString("id");
        if (StringUtils.isNotBlank(id)) {
            pigeon.getFlexObjectFactory().saveContent(id, jCardBatch.toString());
            addIndexingQue(id);
        }
    }

    @Override
    public void deleteCardBatch(final String id, String merchantId) throws Exception {
        // The stored batch is read first because its createTime, cardTypeId and cardNumCode are
        // needed to rebuild the exact entries to remove. An unknown id does nothing.
        JSONObject jObj = getCardBatch(id);
        if (jObj == null) {
            return;
        }
        long createTime = System.currentTimeMillis();
        if(jObj.optString("createTime") != null) {
            createTime = jObj.optLong("createTime");
        }
        String key = getPosKeyRevertCreateTime(createTime, 100);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(key);
        getList(merchantId).delete(sobj);
        // The removal from the awaiting-generation list runs whether or not the batch was virtual.
        getNotGenerateCardList(merchantId).delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, null);
        String cardTypeId = jObj.optString("cardTypeId");
        getBatchListByTypeId(cardTypeId).delete(sobj);//从卡批次列表中通过类型删除
        String cardNumCode = jObj.optString("cardNumCode");
        sobj = new SortListObject();
        sobj.setObjid(cardNumCode);
        sobj.setKey(cardNumCode);
        getCardNumCodeList(merchantId).delete(sobj);
        addIndexingQue(id);
    }

    @Override
    public JSONObject getCardBatch(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s))
            return null;
        else
            return new JSONObject(s);
    }

    @Override
    public ISortList getList(String merchantId) throws Exception {
        String listName = "cardBatch_" + merchantId;
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public ISortList getBatchListByTypeId(String cardTypeId) throws Exception {
        String listName = "cardBatchType_" + cardTypeId;
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public ISortList getNotGenerateCardList(String merchantId) throws Exception {
        String listName = "notGenerateCard_" + merchantId;
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public void removeGenerateCardList(final String id, String merchantId) throws Exception {
        JSONObject jObj = getCardBatch(id);
        if (jObj == null) {
            return;
        }
        long createTime = System.currentTimeMillis();
        if(jObj.optString("createTime") != null) {
            createTime = jObj.optLong("createTime");
        }
        String key = getPosKeyRevertCreateTime(createTime, 100);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(key);
        getNotGenerateCardList(merchantId).delete(sobj);
    }

    @Override
    public ISortList getCardNumCodeList(String merchantId) throws Exception {
        String listName = "cardBatchNumCode_" + merchantId;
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

    /**
     * 添加编号前缀唯一索引
     */
   private void addToNumCodeList(String merchantId ,String key) throws Exception{
        // The prefix itself serves as both object id and key, matching the entry deleteCardBatch
        // builds to remove it.
        SortListObject sobj = new SortListObject();
        sobj.setObjid(key);
        sobj.setKey(key);
        getCardNumCodeList(merchantId).add(sobj);
    }
}
