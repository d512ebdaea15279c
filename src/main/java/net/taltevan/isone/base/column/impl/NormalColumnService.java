/*
 * Column tree service that stores each column as JSON text in the pigeon flex object store under
 * its id. Child membership is kept in sorted lists named "<parent>_children", or
 * "<merchant>_<parent>_children" for per-merchant columns, with entries keyed by position. Add,
 * save, delete and reposition write the JSON, refresh ColumnUtil data, queue the id for indexing
 * and fire an AdvancedEventBus event. Reads walk parentId links upward under depth limits (paths,
 * containment, inherited attributes) or child lists downward recursively. pigeonEngine must be set
 * through its setter before any call, since every storage access goes through it.
 */
package net.taltevan.isone.base.column.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.column.ColumnUtil;
import net.taltevan.isone.base.column.IColumnService;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.ColumnIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalColumnService implements IColumnService {

    IPigeonEngine pigeonEngine;

    @Override
    public void addIndexingQueue(String objId){
        try {
            ColumnIndexingTask.addTaskQueue(objId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public IPigeonEngine getPigeonEngine() {
        return pigeonEngine;
    }

    public void setPigeonEngine(IPigeonEngine pigeonEngine) {
        this.pigeonEngine = pigeonEngine;
    }

    @Override
    public JSONObject getColumn(String columnId) throws Exception {
        return getColumn(columnId, true);
    }

    @Override
    public JSONObject getColumn(String columnId, boolean checkDeleteState) throws Exception {
        // A blank id gives null without touching storage. Otherwise the id is trimmed before
        // lookup.
        if (StringUtils.isBlank(columnId)) {
            return null;
        }
        String s = pigeonEngine.getFlexObjectFactory().getContent(columnId.trim());
        if (StringUtils.isNotBlank(s)) {
            JSONObject jObj = new JSONObject(s);
            // Null is returned when there is no content, or when checkDeleteState is on and
            // isDeleted is true. Passing false still returns soft-deleted columns.
            if (!checkDeleteState || !jObj.optBoolean("isDeleted")) {
                return jObj;
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    public ISortList getChildren(String columnId) throws Exception {
        if (StringUtils.isBlank(columnId)) {
            return null;
        }
        // List name example: column "c_5" reads the list "c_5_children".
        String childList = columnId + "_children";
        ISortList children = pigeonEngine.getListFactory().getList(childList, true);
        return children;
    }

    @Override
    public ISortList getChildren(String merchantId, String columnId) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(columnId)) {
            return null;
        }
        // Example: merchant "m_1" and column "c_5" read "m_1_c_5_children".
        String childList = merchantId + "_" + columnId + "_children";
        ISortList children = pigeonEngine.getListFactory().getList(childList, true);
        return children;
    }

    @Override
    public List<JSONObject> getAllColumnChildren(String merchantId, String columnId) throws Exception {
        ISortList slist = getChildren(merchantId, columnId);
        // The full 0 to -1 range is read, and keepNull false drops children whose JSON is missing.
        List<SortListObject> list = slist.getRange(0, -1);
        return getListData(list, false);
    }

    /***
     * 获取栏目子列表
     * @param columnId
     * @return
     * @throws Exception
     */
    @Override
    public List<JSONObject> getAllColumnChildren(String columnId) throws Exception {
        ISortList slist = getChildren(columnId);
        // A blank id makes getChildren return null, which becomes an empty list here.
        if (slist == null) {
            return new ArrayList<JSONObject>();
        }
        List<SortListObject> list = slist.getRange(0, -1);
        return getListData(list, false);
    }

    @Override
    public String addToColumn(String parentId, JSONObject column) throws Exception {
        String id = column.optString("id");
        if (StringUtils.isBlank(id)) {
            // Missing or blank ids get a fresh "c_" id, which is written back into the column
            // object.
            id = getNewColumnId();
        }
        column.put("id", id);

        int pos = column.optInt("pos");
        // A pos of 0 or absent becomes 100, stored as the string "100". deleteColumn and updatePos
        // apply the same default, so the sort key they rebuild equals the one added here.
        if (pos == 0) {
            column.put("pos", String.valueOf(100));
            pos = 100;
        }

        column.put("parentId", parentId);

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // The key is built from pos by CommonTools.getComparableString(pos, 5). Removal elsewhere
        // builds an identical object from the stored pos, so both must stay in step.
        sobj.setKey(CommonTools.getComparableString(pos, 5));
        // Only an explicit true isPerMerchant uses the merchant-scoped list, and that then
        // requires a merchantId field because getString throws when it is absent. An absent or
        // false flag uses the shared list.
        if (!column.isNull("isPerMerchant")) {
            boolean isPerMerchant = column.getBoolean("isPerMerchant");
            if (isPerMerchant) {
                getChildren(column.getString("merchantId"), parentId).add(sobj);
            } else {
                getChildren(parentId).add(sobj);
            }
        } else {
            getChildren(parentId).add(sobj);
        }

        // The column object is handed to resetColumnPath before serialization, so whatever that
        // call writes into it is saved too.
        ColumnUtil.resetColumnPath(column);
        /***
         * 更新数据库
         */
        pigeonEngine.getFlexObjectFactory().saveContent(id, column.toString());
        // The refresh runs only after the JSON is saved under the id.
        ColumnUtil.reFlushCompleteColumnChildren(id);
        /***
         * 添加Lucene索引
         */
        addIndexingQueue(id);

        HashMap ctx = new HashMap();
        ctx.put("columnId", id);
        // The event fires last, carrying only the column id.
        AdvancedEventBus.fire("columnAdded", ctx);
        return id;
    }

    /**
     * Stores the column id under the key flag + "_channel_" + tcid in the same store as columns.
     * For example, flag "tb" and tcid "42" give the key "tb_channel_42".
     */
    @Override
    public void saveColumnByThirdCid(String flag, String tcid, String columnId) throws Exception {
        /***
         * 更新栏目id
         */
        pigeonEngine.getFlexObjectFactory().saveContent(flag + "_channel_" + tcid, columnId);
    }

    @Override
    public String getColumnByThirdCid(String flag, String tcid) throws Exception {
        /***
         * 获取老的栏目id
         **/
        String oldColumnId = pigeonEngine.getFlexObjectFactory().getContent(flag + "_channel_" + tcid);
        // Reads the mapping written by saveColumnByThirdCid under the same key format.
        return oldColumnId;
    }

    @Override
    public void saveColumn(JSONObject jcolumn) throws Exception {
        // The column must carry an id, since getString throws when it is absent.
        String id = jcolumn.getString("id");
        ColumnUtil.resetColumnPath(jcolumn);
        /***
         * 更改数据库
         */
        pigeonEngine.getFlexObjectFactory().saveContent(id, jcolumn.toString());
        // Descendant paths are reset only after this column is saved, followed by the refresh,
        // index queueing and the "columnUpdated" event.
        ColumnUtil.resetAllChildrenColumnPath(id);
        ColumnUtil.reFlushCompleteColumnChildren(id);
        /***
         * 更改Lucene索引
         */
        addIndexingQueue(id);

        HashMap ctx = new HashMap();
        ctx.put("columnId", id);
        AdvancedEventBus.fire("columnUpdated", ctx);
    }

    @Override
    public void deleteColumn(String columnId) throws Exception {
        // 获取要删除的节点
        JSONObject jcolumn = getColumn(columnId);
        // getColumn applies the delete check, so a missing or already deleted column returns here
        // without a second recycle entry or event.
        if (jcolumn == null) {
            return;
        }
        String parentId = jcolumn.optString("parentId");
        // A column with no parentId is in no child list, so only the soft delete below applies.
        if (StringUtil.isNotBlank(parentId)){
            int pos = jcolumn.optInt("pos");
            // The same default of 100 as addToColumn, so the rebuilt key matches the stored list
            // entry.
            if (pos == 0) {
                pos = 100;
            }

            SortListObject sobj = new SortListObject();
            sobj.setObjid(columnId);
            sobj.setKey(CommonTools.getComparableString(pos, 5));
            // optBoolean treats an absent flag as false, matching addToColumn's choice of the
            // shared list.
            boolean isPerMerchant = jcolumn.optBoolean("isPerMerchant");
            if (isPerMerchant) {
                getChildren(jcolumn.getString("merchantId"), parentId).delete(sobj);
            } else {
                getChildren(parentId).delete(sobj);
            }
        }

        // A soft delete: the record stays in storage, flagged with isDeleted and a millisecond
        // deleteTime string, so getColumn(columnId) returns null from then on.
        jcolumn.put("isDeleted", true);
        /***
         * 删除时间
         */
        jcolumn.put("deleteTime", String.valueOf(System.currentTimeMillis()));
        // The refresh runs before the flagged JSON is saved, the reverse of the order in
        // addToColumn and saveColumn.
        ColumnUtil.reFlushCompleteColumnChildren(columnId);
        /***
         * 更改数据库
         */
        pigeonEngine.getFlexObjectFactory().saveContent(columnId, jcolumn.toString());
        /***
         * 把栏目添加到回收站
         */
        IsoneModulesEngine.recycleService.add2RecycleList(columnId, "head_merchant", "recycle_1009");
        /***
         * 更改Lucene索引
         */
        addIndexingQueue(columnId);

        // The event fires after the recycle entry and index queueing.
        HashMap ctx = new HashMap();
        ctx.put("columnId", columnId);
        AdvancedEventBus.fire("columnDeleted", ctx);
    }

    @Override
    public String getNewColumnId() throws Exception {
        // Ids come from the generator's "col" sequence with a "c_" prefix; for example, a
        // generated 57 gives "c_57".
        String id = "c_" + pigeonEngine.getIdGenerator().getId("col");
        return id;
    }

    @Override
    public List getColumnPath(String columnId, String fromId) throws Exception {
        return getColumnPath(columnId, fromId, true);
    }

    @Override
    public boolean contains(String parentId, String childId) throws Exception {
        // A column counts as containing itself.
        if (StringUtils.equals(parentId, childId)) {
            return true;
        }
        JSONObject jcol = getColumn(childId);
        // Walks parentId links up from the child. A missing or deleted column, including the
        // lookup of a blank parentId, ends the loop with false. More than 20 ancestor steps
        // without a match throws.
        int level = 0;
        while (jcol != null) {
            String pid = jcol.optString("parentId");
            if (StringUtils.equals(parentId, pid)) {
                return true;
            } else if (pid == null) {
                // 如果递归了父节点，还找不到对应的父节点，则查找完毕。
                return false;
            } else {
                level++;
                /***
                 * 防止死循环
                 */
                if (level > 20) {
                    throw new Exception("too deep.");
                }
                /***
                 * 继续查找
                 */
                jcol = getColumn(pid);
            }
        }
        return false;
    }

    @Override
    public String getColumnIdPath(String columnId, String fromId, String px) throws Exception {
        // Ids are joined by px in the order getColumnPath gives, root side first. For example, the
        // path c_1, c_5, c_9 with "/" gives "c_1/c_5/c_9". Any exception, including a null path
        // from the depth limit, is swallowed and leaves the string built so far, possibly empty.
        StringBuffer s = new StringBuffer();
        try {
            Collection coll = getColumnPath(columnId, fromId);
            Iterator it = coll.iterator();
            while (it.hasNext()) {
                JSONObject c = (JSONObject) it.next();
                s.append(String.valueOf(c.optString("id")));
                if (it.hasNext()) {
                    s.append(px);
                }
            }
        } catch (Exception e) {
        }
        return s.toString();
    }

    @Override
    public String getColumnNamePath(String columnId, String fromId, String px)
            throws Exception {
        // Same walk and exception handling as getColumnIdPath, joining names instead of ids.
        StringBuffer s = new StringBuffer();
        try {
            Collection coll = getColumnPath(columnId, fromId);
            Iterator it = coll.iterator();
            while (it.hasNext()) {
                JSONObject c = (JSONObject) it.next();
                s.append(String.valueOf(c.optString("name")));
                if (it.hasNext()) {
                    s.append(px);
                }
            }
        } catch (Exception e) {
        }
        return s.toString();
    }

    @Override
    public String getColumnNamePathWithoutFirst(String columnId, String fromId,
                                                String px) throws Exception
    {
        StringBuffer s = new StringBuffer();
        try {
            Collection coll = getColumnPath(columnId, fromId);
            Iterator it = coll.iterator();
            while (it.hasNext()) {
                JSONObject c = (JSONObject) it.next();
                // The fromId column is skipped. A separator follows each kept name only while more
                // entries remain.
                if (!c.optString("id").equals(fromId)) {
                    s.append(String.valueOf(c.optString("name")));
                    if (it.hasNext()) {
                        s.append(px);
                    }
                }
            }
        } catch (Exception e) {
        }
        return s.toString();
    }

    @Override
    public String getAttrTemplateId(String columnId) throws Exception {
        // These four getters share the inheritance walk of getColumnObjectAttributeValue.
        return getColumnObjectAttributeValue(columnId, "attrTemplateId");
    }

    @Override
    public String getColumnAttrTemplateId(String columnId) throws Exception {
        return getColumnObjectAttributeValue(columnId, "columnAttrTemplateId");
    }

    @Override
    public String getColumnObjectRealUrl(String columnId) throws Exception {
        return getColumnObjectAttributeValue(columnId, "realUrl");
    }

    @Override
    public String getColumnObjectPreviewUrl(String columnId) throws Exception {
        return getColumnObjectAttributeValue(columnId, "previewUrl");
    }

    /***
     * 获取属性值（继承父类栏目）
     * @param columnId
     * @param key
     * @return
     * @throws Exception
     */
    private String getColumnObjectAttributeValue(String columnId, String key) throws Exception {
        // Walks up while the value is blank. It returns null if the current column sets
        // isInheritProperty "false", if the parent is missing or deleted, or if the parent sets
        // isAllowInheritProperty "false". Level starts at 10 and drops per step, so at most 9
        // ancestors are consulted. Example: c_9 has no realUrl and its parent c_5 has "x", so one
        // step returns "x".
        JSONObject jcolumn = getColumn(columnId);
        if (jcolumn == null) {
            return null;
        }
        int level = 10;
        String value = jcolumn.optString(key);
        while (!StringUtils.isNotBlank(value)) {
            String isInheritProperty = jcolumn.optString("isInheritProperty");
            if (StringUtils.isNotBlank(isInheritProperty) && isInheritProperty.equals("false")) {
                return null;
            }
            String parentId = jcolumn.optString("parentId");
            if (--level == 0) {
                return null;
            }
            jcolumn = getColumn(parentId);
            if (jcolumn == null) {
                return null;
            }
            String isAllowInheritProperty = jcolumn.optString("isAllowInheritProperty");
            if (StringUtils.isNotBlank(isAllowInheritProperty) && isAllowInheritProperty.equals("false")) {
                return null;
            }
            value = jcolumn.optString(key);
        }
        return value;
    }

    @Override
    public List getColumnPath(String columnId, String fromId, boolean add2first) throws Exception {
        // Builds the chain from columnId up to fromId or to the first column with a blank
        // parentId. With add2first true it is root side first. A repeated id ends the walk and
        // returns the chain so far. fromId must be non-null, since equals is called on it.
        // Example: c_9 to c_5 to c_1 with fromId c_1 gives [c_1, c_5, c_9].
        LinkedList result = new LinkedList();
        HashSet idSet = new HashSet();
        JSONObject curCol = getColumn(columnId);

        int level = 20;
        while (curCol != null) {
            if (add2first) {
                if (idSet.contains(curCol.optString("id"))) {
                    return result;
                }
                result.addFirst(curCol);
                idSet.add(curCol.optString("id"));
            } else {
                if (idSet.contains(curCol.optString("id"))) {
                    return result;
                }
                result.add(curCol);
                idSet.add(curCol.optString("id"));
            }

            if (fromId.equals(curCol.optString("id"))) {
                break;
            }
            String parentId = curCol.optString("parentId");
            if (StringUtils.isBlank(parentId)) {
                break;
            }

            // Level starts at 20, so at most 19 parent steps are taken before null is returned.
            if (--level == 0) {
                System.out.println("column:" + columnId
                        + " 太深了，超过了20层。");
                return null;
            }
            curCol = getColumn(parentId);
            if (curCol == null) {
                // A missing parent becomes a stub holding only its id. The stub enters the path,
                // and its blank parentId then ends the walk.
                curCol = new JSONObject();
                curCol.put("id", parentId);
            }
        }
        return result;
    }

    /***
     * 更新节点位置
     * @param objId
     * @param pos
     * @param columnId
     * @throws Exception
     */
    @Override
    public void updatePos(String objId, int pos, String columnId) throws Exception {
        // objId must name an existing, non-deleted column, since a null here fails on optInt.
        JSONObject column = getColumn(objId);

        int oldPos = column.optInt("pos");
        if (oldPos == 0) {
            oldPos = 100;
        }
        SortListObject oldObj = new SortListObject();
        oldObj.setObjid(objId);
        oldObj.setKey(CommonTools.getComparableString(oldPos, 5));

        if (pos == 0) {
            pos = 100;
        }
        SortListObject newObj = new SortListObject();
        newObj.setObjid(objId);
        newObj.setKey(CommonTools.getComparableString(pos, 5));

        // columnId is the parent whose child list holds objId. It switches to the merchant-scoped
        // list only for an explicit true isPerMerchant, as addToColumn does.
        ISortList list = getChildren(columnId);
        if (!column.isNull("isPerMerchant")) {
            boolean isPerMerchant = column.getBoolean("isPerMerchant");
            if (isPerMerchant) {
                list = getChildren(column.getString("merchantId"), columnId);
            }
        }
        // The entry is moved by deleting the old key and adding the new one. The new pos is then
        // saved through saveColumn, which also reindexes and fires "columnUpdated".
        list.delete(oldObj);

        list.add(newObj);

        column.put("pos", String.valueOf(pos));
        saveColumn(column);
    }

    /**
     * 根据id批量获取栏目数据
     *
     * @param keepNull 内容为空时是否保留null
     * @throws Exception
     */
    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        // An empty id list returns at once without a storage call.
        if (ids.size() == 0) {
            return result;
        }

        List<String> lists = null;
        lists = pigeonEngine.getFlexObjectFactory().getContents(ids);

        JSONObject jObj = null;
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // With keepNull true, a null is kept for each missing entry so results stay
                // aligned with ids. With false, missing entries are dropped.
                if (keepNull) {
                    result.add(null);
                }
            } else {
                jObj = new JSONObject(s);
                result.add(jObj);
            }
        }

        return result;

    }

    /***
     * 获取数据源
     *
     * @param sortList
     * @param keepNull
     * @return
     * @throws Exception
     */
    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        // Child entries are reduced to their object ids and loaded in one batch.
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    /**
     * 根据商家Id和栏目id，递归所有子栏目id，如果未找到栏目，返回只有有一个id的List
     *
     * @param merchantId
     * @param columnId
     * @return
     * @throws Exception
     */
    @Override
    public List<String> getAllColumnChildrens(String merchantId, String columnId) throws Exception {
        return getSunColChildren(merchantId, columnId);
    }

    /**
     * 根据栏目id，递归所有子栏目id，如果未找到栏目，返回只有有一个id的List
     *
     * @param columnId
     * @return
     * @throws Exception
     */
    @Override
    public List<String> getAllColumnChildrens(String columnId) throws Exception {
        return getSunColChildren(null, columnId);
    }

    /**
     * 递归获取子节点id
     * @param merchantId
     * @param columnId
     * @return
     * @throws Exception
     */
    private List<String> getSunColChildren(String merchantId , String columnId) throws Exception{
        // Preorder depth-first: the column itself, then each child's subtree in list order.
        // Example: c_1 with children c_2 and c_3, and c_4 under c_2, gives [c_1, c_2, c_4, c_3]. A
        // blank merchantId uses shared lists at every level, and a non-blank one uses
        // merchant-scoped lists throughout.
        List<String> lst = new Vector<String>();
        lst.add(columnId);
        ISortList slist ;
        if (StringUtils.isBlank(merchantId)){
            slist =getChildren(columnId);
        } else{
            slist =getChildren(merchantId,columnId);
        }
        if (slist == null || slist.getSize()<=0){
            //如果当前节点下一个子节点都没有了...
        } else {
            List<SortListObject> list = slist.getRange(0, -1);
            List<String> sublst ;
            for (SortListObject sloTemp : list){
                sublst = getSunColChildren(merchantId, sloTemp.getObjid());
                if (sublst != null){
                    //添加子类id
                    lst.addAll(sublst);
                }
            }
        }
        return lst;
    }

    /**
     * 判断栏目节点下是否有子节点
     *
     * @return
     */
    @Override
    public boolean isExistChildren(String merchantId, String columnId) throws Exception {
        ISortList isList;
        // "head_merchant" reads the shared list, and any other id reads the merchant-scoped one.
        // Both go through IsoneBaseEngine.columnService rather than this instance.
        if (merchantId.equals("head_merchant")) {
            isList = IsoneBaseEngine.columnService.getChildren(columnId);
        } else {
            isList = IsoneBaseEngine.columnService.getChildren(merchantId, columnId);
        }

        long size = isList.getSize();
        if (size > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void saveErpColumnId(String columnId, String erpColumnId, String oldErpColumnId) throws Exception {
        // Equal ids change nothing. Otherwise the new ERP id is mapped to columnId, and then the
        // old ERP key is removed. erpColumnId must be non-null, since equals is called on it.
        if (!erpColumnId.equals(oldErpColumnId)) {
            /***
             * 保存栏目id
             */
            pigeonEngine.getFlexObjectFactory().saveContent(erpColumnId, columnId);
            /***
             * 删除历史栏目id数据
             */
            pigeonEngine.getFlexObjectFactory().deleteContent(oldErpColumnId);
        }
    }
}
