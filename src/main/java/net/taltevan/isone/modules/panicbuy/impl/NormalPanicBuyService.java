/*
 * Manages panic-buy records stored as JSON strings in the pigeon engine's flex object store, keyed
 * by id. Each record is also listed in sorted lists named merchantId_Panicbuys_columnId, one for
 * its merchant and one for head_merchant. Ordering keys for those lists live in separate meta
 * records stored under objId@listName; the updatePos variants write their pos field, and getPos
 * and deleteList read it. Record-level writes (add, update, publish state, delete) queue the id
 * for search indexing, but the count updates do not. The listing and search methods query the
 * full-text engine for ids, then getListDataByIds turns those ids back into stored JSON.
 */
package net.taltevan.isone.modules.panicbuy.impl;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.discovery.search.client.util.NamePair;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.commons.bean.ListResult;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.panicBuy.PanicBuySearchArgs;
import net.taltevan.isone.lucene.task.PanicBuyIndexingITask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.search.JavascriptSearchArgs;
import net.taltevan.isone.modules.panicbuy.IPanicBuyService;
import net.taltevan.isone.modules.panicbuy.PanicBuyUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state except the engine reference, so separate instances see the same data only through
 * pigeon storage and its lock.
 */
public class NormalPanicBuyService  implements IPanicBuyService {

    /**
     * Must be set through setPigeon before any other call; every content, list, lock and
     * id-generator access goes through it.
     */
    IPigeonEngine pigeon;

    /**
     * Returns the same lock object that updatePublishState takes through pigeon.getLock(), so both
     * guard the same per-id locks.
     */
    public IResourceLock getLocker() {
        return pigeon.getLock();
    }

    @Override
    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Hands the id to PanicBuyIndexingITask's queue; the add, update, publish-state and delete
     * paths call this after their save.
     */
    public void addIndexingQue(String objId) throws Exception {
        PanicBuyIndexingITask.addTaskQueue(objId);
    }

    /**
     * Mutates the passed JSON, stores it, sets the initial publish state, lists it twice and
     * queues indexing; returns the id actually used.
     */
    @Override
    public String addPanicBuy(JSONObject jPanicBuy, String userId, String merchantId) throws Exception {

        //创建抢购ID
        String id = jPanicBuy.optString("id");
        // A caller-supplied id is kept, so passing the id of an existing record overwrites that
        // record's content.
        if (StringUtils.isBlank(id)) {
        	id = getNewId();
        }
        jPanicBuy.put("id", id);
        long currentTime = System.currentTimeMillis();
        jPanicBuy.put("createUserId", userId);
        // Times are stored as decimal strings of epoch milliseconds, with the same value for
        // create and last-modify; updatePos parses createTime back with Long.valueOf.
        jPanicBuy.put("createTime", String.valueOf(currentTime));
        jPanicBuy.put("lastModifyUserId", userId);
        jPanicBuy.put("lastModifyTime", String.valueOf(currentTime));

        //保存数据
        pigeon.getFlexObjectFactory().saveContent(id, jPanicBuy.toString());

        //添加到商户列表和总公司列表
        String columnId = jPanicBuy.optString("columnId");
        
        //添加初始发布状态
        updatePublishState(id, "1", userId, merchantId);
        // The updatePublishState call above reloads the record just saved, so it has to come after
        // saveContent; it saves again with publishState "1" unless the input already had "1". The
        // listing uses this merchantId parameter, while deletePanicBuy later uses the record's own
        // merchantId field, so the two must agree for the delete to remove this entry.
        add2List(id, columnId, merchantId);
        add2List(id, columnId, "head_merchant");

        //写入搜索队列
        addIndexingQue(id);

        return id;
    }

    /**
     * Adds an entry whose key and objid are both the id, so the entry sorts by id until an
     * updatePos variant adds a pos-based key. Exceptions are printed and swallowed, so a failed
     * listing leaves the record saved but unlisted.
     */
    void add2List(String objId, String columnId, String merchantId){
        try{
            String listName = getListName(merchantId, columnId);
            pigeon.getListFactory().getList(listName, true).add(new SortListObject(objId,objId));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Removes the entry under the object id, the key add2List uses, and the one under the key held
     * in its meta record for that list, if any; errors are only printed.
     */
    void deleteList(String panicBuyId, String columnId, String merchantId){
    	try{
    		String listName = getListName(merchantId, columnId);
    		ISortList list = pigeon.getListFactory().getList(listName, true);
    		list.delete(new SortListObject(panicBuyId,panicBuyId));
    		JSONObject meta = CommonTools.getObject(panicBuyId+"@"+listName,pigeon.getFlexObjectFactory());
    		// A meta record exists only after an updatePos variant has run for this list; the meta
    		// record itself is not removed here.
    		if (meta != null) list.delete(new SortListObject(meta.getString("pos"),panicBuyId));
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * Soft delete. The record is loaded with checkDeleted false, so deleting an already-deleted
     * record repeats the list removals. A missing record returns silently. Afterwards
     * getPanicBuy(id) returns null, but the content stays stored with isDeleted true and is
     * reindexed.
     */
    @Override
    public void deletePanicBuy(String id, String merchantId)  throws Exception {

        JSONObject jPanicBuy = getPanicBuy(id, false);
        if (jPanicBuy == null) {
            return;
        }
        String columnId = jPanicBuy.optString("columnId");
        String oriMerchantId = jPanicBuy.optString("merchantId");

        deleteList(id, columnId, oriMerchantId);
        deleteList(id, columnId, "head_merchant");

        // The product's link is cleared only when that product still points at this id; see
        // deletePanicBuyByProduct.
        String productId = jPanicBuy.optString("productId");
        if (StringUtils.isNotBlank(productId)) {
            deletePanicBuyByProduct(productId, id);
        }
        jPanicBuy.put("isDeleted", true);

        pigeon.getFlexObjectFactory().saveContent(id,jPanicBuy.toString());

        addIndexingQue(id);
    }

    /**
     * Replaces the whole stored content with the given JSON. Fields the caller leaves out, such as
     * createTime, are lost, and updatePos needs createTime.
     */
    @Override
    public void updatePanicBuy(JSONObject jPanicBuy, String userId, String merchantId) throws Exception{

        String objId = jPanicBuy.optString("id");
        String columnId = jPanicBuy.optString("columnId");
        String listName = getListName(merchantId,columnId);
        int pos = getPos(objId, listName);

        jPanicBuy.put("lastModifyUserId", userId);
        jPanicBuy.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));

        //保存数据
        pigeon.getFlexObjectFactory().saveContent(objId, jPanicBuy.toString());

        addIndexingQue(objId);
    }


    /**
     * Moves the object within listName to a key built from pos and the record's createTime. For
     * example, createTime "1700000000000" becomes 1700000000 here and 1700000 inside
     * getPosKeyRevertTime. That value is stored reversed at width 12 after pos at width 5, so for
     * equal pos the time part orders opposite to createTime.
     */
    @Override
    public void updatePos(String objId,int pos, String listName) throws Exception{
        JSONObject sourceObj = CommonTools.getObject(objId,pigeon.getFlexObjectFactory());
        // optString yields "" for a missing createTime, and Long.valueOf("") throws
        // NumberFormatException before anything is written.
        long dateTime = Long.valueOf(sourceObj.optString("createTime"));
        dateTime /= 1000;   //millseconds to seconds
        String newKey = getPosKeyRevertTime(pos,dateTime);
        JSONObject meta = CommonTools.getObject(objId+"@"+listName,pigeon.getFlexObjectFactory());
        String oldKey;
        // With no meta record the old key is empty, so the list delete targets an entry with an
        // empty key. The entry add2List made under the id itself is a separate entry, which is why
        // deleteList removes both.
        if (meta != null) {
            oldKey = meta.getString("pos");
        }else{
            meta = new JSONObject();
            oldKey = "";
        }
        // The case-insensitive compare makes an unchanged key a no-op: no meta save and no list
        // change.
        if (!newKey.equalsIgnoreCase(oldKey)){
            SortListObject oldObj = new SortListObject();
            SortListObject newObj = new SortListObject();
            oldObj.setKey(oldKey);
            newObj.setKey(newKey);
            oldObj.setObjid(objId);
            newObj.setObjid(objId);
            // The meta record is saved before the list changes, so getPos reflects the new pos
            // even if the list delete or add then throws.
            meta.put("pos",newKey);
            pigeon.getFlexObjectFactory().saveContent(objId+"@"+listName,meta.toString());
            ISortList l = pigeon.getListFactory().getList(listName, true);
            l.delete(oldObj);
            l.add(newObj);
        }
    }

    /**
     * Same steps as updatePos, but the time comes from PanicBuyUtil.getPanicBuyStartTime instead
     * of createTime. It also prints the id whenever the key changes.
     */
    @Override
    public void updatePosByStartTime(String objId, int pos, String listName) throws Exception {
        JSONObject sourceObj = CommonTools.getObject(objId,pigeon.getFlexObjectFactory());
        long dateTime = PanicBuyUtil.getPanicBuyStartTime(sourceObj);
        dateTime /= 1000;   //millseconds to seconds
        String newKey = getPosKeyRevertTime(pos,dateTime);
        JSONObject meta = CommonTools.getObject(objId+"@"+listName,pigeon.getFlexObjectFactory());
        String oldKey;
        if (meta != null) {
            oldKey = meta.getString("pos");
        }else{
            meta = new JSONObject();
            oldKey = "";
        }
        if (!newKey.equalsIgnoreCase(oldKey)){
            SortListObject oldObj = new SortListObject();
            SortListObject newObj = new SortListObject();
            oldObj.setKey(oldKey);
            newObj.setKey(newKey);
            oldObj.setObjid(objId);
            newObj.setObjid(objId);
            meta.put("pos",newKey);
            pigeon.getFlexObjectFactory().saveContent(objId+"@"+listName,meta.toString());
            ISortList l = pigeon.getListFactory().getList(listName, true);
            l.delete(oldObj);
            l.add(newObj);
            System.out.println("panicId = " + objId);
        }
    }


    /**
     * Unlike the other two variants, it builds the key with getPosKeyTime. The time part is not
     * reversed and is the seconds value with no further division, e.g. a start of 1700000000000 ms
     * gives 1700000000 at width 11.
     */
    public void updatePosByAscStartTime(String objId,int pos, String listName) throws Exception{
        JSONObject sourceObj = CommonTools.getObject(objId,pigeon.getFlexObjectFactory());
        long dateTime = PanicBuyUtil.getPanicBuyStartTime(sourceObj);
        dateTime /= 1000;   //millseconds to seconds
        String newKey = getPosKeyTime(pos,dateTime);
        JSONObject meta = CommonTools.getObject(objId+"@"+listName,pigeon.getFlexObjectFactory());
        String oldKey;
        if (meta != null) {
            oldKey = meta.getString("pos");
        }else{
            meta = new JSONObject();
            oldKey = "";
        }
        if (!newKey.equalsIgnoreCase(oldKey)){
            SortListObject oldObj = new SortListObject();
            SortListObject newObj = new SortListObject();
            oldObj.setKey(oldKey);
            newObj.setKey(newKey);
            oldObj.setObjid(objId);
            newObj.setObjid(objId);
            meta.put("pos",newKey);
            pigeon.getFlexObjectFactory().saveContent(objId+"@"+listName,meta.toString());
            ISortList l = pigeon.getListFactory().getList(listName, true);
            l.delete(oldObj);
            l.add(newObj);
        }
    }

    /**
     * Callers already pass seconds, and this divides by 1000 again, so the time part has a
     * resolution of 1000 seconds. Records whose times differ by less than that can get the same
     * key.
     */
    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception{
        String key = CommonTools.getComparableString(pos,5) +"_"+CommonTools.getRevertComparableString(dateTime/1000,12);
        return key;
    }

    private String getPosKeyTime(int pos, long dateTime) throws Exception{
        String key = CommonTools.getComparableString(pos,5) +"_"+CommonTools.getComparableString(dateTime,11);
        return key;
    }

    /**
     * Returns 100 when no meta record exists for this object and list. Otherwise it parses the
     * text before the first underscore of the stored key, so a key beginning "00003_" gives 3.
     */
    @Override
    public int getPos(String objId, String listName) throws Exception {
        JSONObject meta = CommonTools.getObject(objId+"@"+listName,pigeon.getFlexObjectFactory());
        if (meta == null) return 100;
        String pos = meta.getString("pos");
        int ipos = Integer.parseInt(pos.split("_")[0]);
        return ipos;
    }

    /**
     * Reads, modifies and writes the record while holding the per-id lock. Returns "old,new"; for
     * example, a record with no state set to "1" gives ",1". It returns "" when the record is
     * missing or soft-deleted.
     */
    @Override
    public String updatePublishState(String objId, String publishState, String userId, String merchantId) throws Exception {
    	String result = "";
        try {
            pigeon.getLock().Lock(objId);
            JSONObject jPanicBuy = getPanicBuy(objId);
            // Returning from inside the try still runs the finally block, so the lock is released
            // on every exit path after the try is entered.
            if (jPanicBuy == null) return result;
            String columnId = jPanicBuy.optString("columnId");
            String oldPublishState = jPanicBuy.optString("publishState");
            result = oldPublishState + "," + publishState;
            //如果发布状态没有发生变化则不需要更新
            if (StringUtils.isNotBlank(oldPublishState) && StringUtils.isNotBlank(publishState) && oldPublishState.equals(publishState)) {
                return result;
            }

				PanicBuyUtil.getPanicBuyState(jPanicBuy);

            jPanicBuy.put("publishState", publishState);
            jPanicBuy.put("lastModifyPublishStateUserId", userId);
            jPanicBuy.put("lastModifyPublishStateTime", String.valueOf(System.currentTimeMillis()));
            // Whatever getPanicBuy added to the loaded object, through setPanicBuyTitle, is saved
            // here together with the new state.
            pigeon.getFlexObjectFactory().saveContent(objId, jPanicBuy.toString());
            //写入搜索队列
            addIndexingQue(objId);

        } finally {
            // An unlock failure is printed and not rethrown, so the caller still gets the result
            // string.
            try {
                pigeon.getLock().Unlock(objId);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads the product's noversion part and clears its panicBuyId only if it equals objId, so a
     * product already linked to another panic buy is left alone. A missing product is ignored.
     */
    private void deletePanicBuyByProduct(String productId, String objId) throws Exception {
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) return;
        JSONObject jNoversion = ProductUtil.getNoversion(jProduct);
        String panicBuyId = jNoversion.optString("panicBuyId");

        if (StringUtils.isNotBlank(panicBuyId) && panicBuyId.equals(objId)) {
            //clear product's panicBuyId
            IsoneModulesEngine.productService.noversionUpdatePanicBuy(productId, "");
        }
    }

    /**
     * Soft-deleted records come back as null through this overload.
     */
    @Override
    public JSONObject getPanicBuy(String id) throws Exception {
        return getPanicBuy(id, true);
    }

    /**
     * Returns null for a blank id or empty stored content, and for a soft-deleted record when
     * checkDeleted is true. The returned object has PanicBuyUtil.setPanicBuyTitle applied, so it
     * can differ from the stored text.
     */
    public JSONObject getPanicBuy(String id, boolean checkDeleted) throws Exception {
        if (StringUtils.isBlank(id)) return null;
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        JSONObject jPanicbuy = new JSONObject(s);
        if (checkDeleted) {
            boolean isDeleted = jPanicbuy.optBoolean("isDeleted");
            if (isDeleted) return null;
        }
        PanicBuyUtil.setPanicBuyTitle(jPanicbuy);
        return jPanicbuy;
    }

    /**
     * For example, merchant "m1" and column "c2" give "m1_Panicbuys_c2"; a blank columnId gives
     * "m1_Panicbuys_".
     */
    private String getListName(String merchantId, String columnId) throws Exception{
        String listName = merchantId + "_Panicbuys_" + columnId;
        return listName;
    }

    @Override
    public ISortList getList(String merchantId, String columnId) throws Exception{
        String listName = getListName(merchantId, columnId);
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    @Override
    public String getNewId() throws Exception{
        String id = "pan_" + pigeon.getIdGenerator().getId("panicbuy");
        return id;
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList,boolean keepNull) throws Exception{
        List<JSONObject> result = new Vector<JSONObject>();
        if (sortList.size() == 0) {
            return result;
        }
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        // Results follow the order getContents returns, so with keepNull each position can line up
        // with the requested id list.
        for(String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            JSONObject jObj = new JSONObject(s);
            PanicBuyUtil.setPanicBuyTitle(jObj);
            result.add(jObj);
        }
        return result;
    }

    @Override
    public void setPanicBuyCount(String objId, long count) throws Exception{
        // The lock is taken before the try, so if Lock itself throws, Unlock is not called.
        getLocker().Lock(objId);
        try{
            JSONObject jPanicBuy = getPanicBuy(objId);
            long oldCount = getPanicBuyCount(jPanicBuy);
            jPanicBuy.put("count", oldCount + count);
            pigeon.getFlexObjectFactory().saveContent(objId, jPanicBuy.toString());

        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            getLocker().Unlock(objId);
        }
    }

    @Override
    public long getPanicBuyCount(JSONObject jPanicBuy) throws Exception {
        // optLong returns 0 when the field is absent or not numeric, so a new record starts
        // counting from 0.
        return jPanicBuy.optLong("count");
    }

    @Override
    public long getPanicBuyVirtualCount(JSONObject jPanicBuy) throws Exception {
        // Same rule as getPanicBuyCount: 0 when virtualCount is absent.
        return jPanicBuy.optLong("virtualCount");
    }

    /**
     * 虚拟成功购买件数的更新
     * @param objId
     * @param count
     */
    @Override
    public void updatePanicBuyVirtualCount(String objId, long count) throws Exception {
        // The same delta is applied to both count and virtualCount under the per-id lock. A delta
        // of 0 saves nothing.
        getLocker().Lock(objId);
        try{
    	JSONObject jPanicBuy = getPanicBuy(objId);
        long oldCount = getPanicBuyCount(jPanicBuy);
        long oldVirtualCount = getPanicBuyVirtualCount(jPanicBuy);
        
        if (count != 0) {
            long newCount = oldCount + count;
            long newVirtualCount = oldVirtualCount + count;
            // Negative deltas are allowed only while virtualCount stays at or above 0. With count
            // 10, virtual 4 and delta -3, the saved values are 7 and 1. With delta -5 the
            // exception is thrown and nothing is saved.
            if (newVirtualCount < 0) {
                throw new Exception("扣除的虚拟成功购买件数必须小于等于当前虚拟成功购买件数");
            }
            jPanicBuy.put("count", newCount);
            jPanicBuy.put("virtualCount", newVirtualCount);
            pigeon.getFlexObjectFactory().saveContent(objId, jPanicBuy.toString());
        }
        }finally {
            getLocker().Unlock(objId);
        }
    }

    @Override
    public ListResult getAllPanicBuys(String merchantId, String columnId, int from, int number) throws Exception {
        PanicBuySearchArgs searchArgs = new PanicBuySearchArgs();
        if(!StringUtils.equals(merchantId, "head_merchant")) {
            searchArgs.setMerchantId(merchantId);
        }
        searchArgs.setColumnId(columnId);
        searchArgs.setFromPath(from);
        searchArgs.setFetchCount(number);
        SortField[] sortFields = new SortField[2];
        sortFields[0] = new SortField("all_sequence", SortField.Type.STRING,false);
        sortFields[1] = new SortField("buyTimeBegin", SortField.Type.STRING, true);
        searchArgs.setSortFields(sortFields);
        SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<JSONObject> list = getListDataByIds(searchResults.getLists(), true);

        return new ListResult(list, searchResults.getTotal());
    }


    @Override
    public ListResult getFuturePanicBuys(String merchantId, String columnId, int from, int number) throws Exception {
        PanicBuySearchArgs searchArgs = new PanicBuySearchArgs();
        if(!StringUtils.equals(merchantId, "head_merchant")) {
            searchArgs.setMerchantId(merchantId);
        }
        searchArgs.setTimeBegin(System.currentTimeMillis());
        searchArgs.setColumnId(columnId);
        searchArgs.setFromPath(from);
        searchArgs.setFetchCount(number);
        SortField[] sortFields = new SortField[2];
        sortFields[0] = new SortField("future_sequence", SortField.Type.STRING,false);
        sortFields[1] = new SortField("buyTimeBegin",SortField.Type.STRING, true);
        searchArgs.setSortFields(sortFields);
        SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<JSONObject> list = getListDataByIds(searchResults.getLists(), true);
        return new ListResult(list, searchResults.getTotal());
    }

    @Override
    public ListResult getExpiredPanicBuys(String merchantId, String columnId, int from, int number) throws Exception {
        PanicBuySearchArgs searchArgs = new PanicBuySearchArgs();
        if(!StringUtils.equals(merchantId, "head_merchant")) {
            searchArgs.setMerchantId(merchantId);
        }
        searchArgs.setColumnId(columnId);
        searchArgs.setTimeEnd(System.currentTimeMillis());
        searchArgs.setFromPath(from);
        searchArgs.setFetchCount(number);
        SortField[] sortFields = new SortField[2];
        sortFields[0] = new SortField("expired_sequence", SortField.Type.STRING,false);
        sortFields[1] = new SortField("buyTimeEnd", SortField.Type.STRING, true);
        searchArgs.setSortFields(sortFields);
        SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<JSONObject> list = getListDataByIds(searchResults.getLists(), true);
        return new ListResult(list, searchResults.getTotal());

    }

    @Override
    public ListResult getYesTodayPanicBuys(String merchantId, String columnId, int from, int number) throws Exception {
        PanicBuySearchArgs searchArgs = new PanicBuySearchArgs();
        if(!StringUtils.equals(merchantId, "head_merchant")) {
            searchArgs.setMerchantId(merchantId);
        }
        searchArgs.setColumnId(columnId);
        
        // Sets today's 00:00:00 and then steps back one day, giving the start of yesterday.
        // Setting 23:59:59 on that same calendar gives the end of yesterday. Month and year
        // rollover is handled by Calendar.add.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        long yesTodayBegin = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MINUTE, 59);
        long yesTodayEnd = cal.getTimeInMillis();
        
        searchArgs.setTimeBegin(yesTodayBegin);
        searchArgs.setTimeEnd(yesTodayEnd);
        searchArgs.setFromPath(from);
        searchArgs.setFetchCount(number);
        
        SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<JSONObject> list = getListDataByIds(searchResults.getLists(), true);
        return new ListResult(list, searchResults.getTotal());
    }


    @Override
    public ListResult getCurrentPanicBuys(String merchantId, String columnId, int from, int number, String brandId, String productColumnId, String isShowPhone, Boolean recommend) throws Exception {

        JSONObject jsearchArgs = new JSONObject();
        jsearchArgs.put("mode", "advanced");
        JSONArray q = new JSONArray();
        jsearchArgs.put("q", q);
        JSONObject column = new JSONObject();
        column.put("type", "term");
        column.put("mode", "simple");
        column.put("n", "columnId");
        column.put("v", columnId);
        column.put("op", "and");
        q.put(column);

        JSONObject publishState = new JSONObject();
        publishState.put("type", "term");
        publishState.put("mode", "simple");
        publishState.put("n", "publishState");
        publishState.put("v", "1");
        publishState.put("op", "and");
        q.put(publishState);

        if(!StringUtils.equals(merchantId, "head_merchant")) {
            JSONObject merchant = new JSONObject();
            merchant.put("type", "term");
            merchant.put("mode", "simple");
            merchant.put("n", "merchantId");
            merchant.put("v", merchantId);
            merchant.put("op", "and");
            q.put(merchant);
        }

        //按商品品牌筛选抢购商品
        if (StringUtils.isNotBlank(brandId)) {
        	JSONObject brand = new JSONObject();
        	brand.put("type", "term");
        	brand.put("mode", "simple");
        	brand.put("n", "brandId");
        	brand.put("v", brandId);
        	brand.put("op", "and");
        	q.put(brand);
        }
        //按商品分类筛选抢购商品
        if (StringUtils.isNotBlank(productColumnId)) {
        	// The product column is matched by its full id path from rootcolumn, joined with "/",
        	// against the indexed column_path field.
        	String path = IsoneBaseEngine.columnService.getColumnIdPath(productColumnId+"", "rootcolumn", "/");
        	JSONObject productColumn = new JSONObject();
        	productColumn.put("type", "term");
        	productColumn.put("mode", "simple");
        	productColumn.put("n", "column_path");
        	productColumn.put("v", path);
        	productColumn.put("op", "and");
        	q.put(productColumn);
        }
        //按isShowPhone筛选，值为2时不筛选
        if (StringUtils.isNotBlank(isShowPhone) && !StringUtils.equals("2", isShowPhone)) {
        	JSONObject showPhone = new JSONObject();
        	showPhone.put("type", "term");
        	showPhone.put("mode", "simple");
        	showPhone.put("n", "isShowPhone");
        	showPhone.put("v", isShowPhone);
        	showPhone.put("op", "and");
        	q.put(showPhone);
        }
        if (recommend != null) {
            JSONObject jRecommend = new JSONObject();
            jRecommend.put("type", "term");
            jRecommend.put("mode", "simple");
            jRecommend.put("n", "recommend");
            // recommend is put as a JSON boolean, not a string, unlike the other term values here.
            jRecommend.put("v", recommend);
            jRecommend.put("op", "and");
            q.put(jRecommend);
        }

        Date nowDate = new Date();
        // The single formatted now string is both the upper bound for buyTimeBegin and the lower
        // bound for buyTimeEnd, so only records whose buying window spans now match.
        String now = DateUtil.getLongDate(nowDate);
        JSONObject beginTime = new JSONObject();
        beginTime.put("type", "range");
        beginTime.put("op", "and");
        beginTime.put("mode", "simple");
        beginTime.put("n", "buyTimeBegin");
        beginTime.put("high", ""+now);
        JSONObject endTime = new JSONObject();
        endTime.put("type", "range");
        endTime.put("op", "and");
        endTime.put("mode", "simple");
        endTime.put("n", "buyTimeEnd");
        endTime.put("low", ""+now);
        q.put(beginTime);
        q.put(endTime);

        JavascriptSearchArgs searchArgs = new JavascriptSearchArgs();
        searchArgs.getFacetFields().add("brandId");
        searchArgs.getFacetFields().add("column_facetColumn3");
        searchArgs.setFromPath(from);
        searchArgs.setFetchCount(number);
        searchArgs.setType("PANICBUY");

        searchArgs.setQueryArgs(jsearchArgs.toString());

        SortField[] sortFields = new SortField[1];
        sortFields[0] = new SortField("current_sequence", SortField.Type.STRING,false);
        searchArgs.setSortFields(sortFields);
        SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        Map<String, List<NamePair>> facets = searchResults.getFacets();
        List<JSONObject> list = getListDataByIds(searchResults.getLists(), true);
        return new ListResult(list, searchResults.getTotal(), facets);
    }

    @Override
    public ListResult getCurrentPanicBuys(String merchantId, String columnId, int from, int number) throws Exception {

        JSONObject jsearchArgs = new JSONObject();
        jsearchArgs.put("mode", "advanced");
        JSONArray q = new JSONArray();
        jsearchArgs.put("q", q);
        JSONObject column = new JSONObject();
        column.put("type", "term");
        column.put("mode", "simple");
        column.put("n", "columnId");
        column.put("v", columnId);
        column.put("op", "and");
        q.put(column);

        JSONObject publishState = new JSONObject();
        publishState.put("type", "term");
        publishState.put("mode", "simple");
        publishState.put("n", "publishState");
        publishState.put("v", "1");
        publishState.put("op", "and");
        q.put(publishState);

        if(!StringUtils.equals(merchantId, "head_merchant")) {
            JSONObject merchant = new JSONObject();
            merchant.put("type", "term");
            merchant.put("mode", "simple");
            merchant.put("n", "merchantId");
            merchant.put("v", merchantId);
            merchant.put("op", "and");
            q.put(merchant);
        }

        Date nowDate = new Date();
        String now = DateUtil.getLongDate(nowDate);
        JSONObject beginTime = new JSONObject();
        beginTime.put("type", "range");
        beginTime.put("op", "and");
        beginTime.put("mode", "simple");
        beginTime.put("n", "buyTimeBegin");
        beginTime.put("high", ""+now);
        JSONObject endTime = new JSONObject();
        endTime.put("type", "range");
        endTime.put("op", "and");
        endTime.put("mode", "simple");
        endTime.put("n", "buyTimeEnd");
        endTime.put("low", ""+now);
        q.put(beginTime);
        q.put(endTime);

        JavascriptSearchArgs searchArgs = new JavascriptSearchArgs();
        searchArgs.getFacetFields().add("brandId");
        searchArgs.getFacetFields().add("column_facetColumn3");
        searchArgs.setFromPath(from);
        searchArgs.setFetchCount(number);
        searchArgs.setType("PANICBUY");

        searchArgs.setQueryArgs(jsearchArgs.toString());

        SortField[] sortFields = new SortField[2];
        sortFields[0] = new SortField("current_sequence", SortField.Type.STRING,false);
        sortFields[1] = new SortField("buyTimeBegin", SortField.Type.STRING, true);
        searchArgs.setSortFields(sortFields);
        SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);

        List<JSONObject> list = getListDataByIds(searchResults.getLists(), true);
        return new ListResult(list, searchResults.getTotal());
    }




    @Override
    public ListResult search(String merchantId, String key, String columnId, int from, int number) throws Exception {
        PanicBuySearchArgs searchArgs = new PanicBuySearchArgs();
        if(!StringUtils.equals(merchantId, "head_merchant")) {
            searchArgs.setMerchantId(merchantId);
        }
        searchArgs.setColumnId(columnId);
        searchArgs.setKeyword(key);
        searchArgs.setFromPath(from);
        searchArgs.setFetchCount(number);
        SortField[] sortFields = new SortField[3];
        sortFields[0] = new SortField("all_sequence", SortField.Type.STRING,false);
        sortFields[1] = new SortField("createTime", SortField.Type.STRING, true);
        sortFields[2] = new SortField("buyTimeBegin", SortField.Type.STRING, true);
        searchArgs.setSortFields(sortFields);
        SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<JSONObject> list = getListDataByIds(searchResults.getLists(), true);
        return new ListResult(list,searchResults.getTotal());
    }
}
