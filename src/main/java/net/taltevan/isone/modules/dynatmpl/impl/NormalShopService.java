/*
 * Stores and assembles merchant shop page designs as JSON records in a key-value content store
 * reached through the pigeon engine, each record saved under the key held in its own "id" field.
 * Pages, page sort strings, body layouts, head/foot layout pools, columns and column relation
 * objects each live in a per-merchant working record, and most reads fall back to shared records
 * under "shop_" keys when the merchant has nothing. Every read parses a fresh JSONObject, so an
 * edit lasts only when the matching save rewrites the whole pool. shopRelease copies the working
 * records to "_release" keys, which the storefront getShop* methods read, and shopOriginal copies
 * them back.
 */
package net.taltevan.isone.modules.dynatmpl.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.dynatmpl.IShopService;
import net.taltevan.isone.modules.dynatmpl.ShopUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state besides the engine reference, so every call goes back to the store and concurrent
 * callers that save the same pool overwrite each other's whole record (last write wins).
 */
public class NormalShopService implements IShopService {

    /**
     * Single gateway to storage, id generation and lists; it must be injected through setPigeon
     * before any other method runs, because nearly every method dereferences it.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Column ids take the "sc_" prefix plus the next value of the "shopColumn" sequence, e.g.
     * "sc_" + 42 gives "sc_42"; page ids are built the same way from the "page" sequence.
     */
    private String getNewShopColumnId() throws Exception {
        return "sc_" + pigeon.getIdGenerator().getId("shopColumn");
    }

    private String getNewPageId() throws Exception {
        return "pg_" + pigeon.getIdGenerator().getId("page");
    }


    /**
     * A blank id returns null without touching the store, and so does blank stored content. Any
     * other content is parsed into a new JSONObject, which the caller owns: changes to it are not
     * persisted until a save call, and malformed stored text makes the JSONObject constructor
     * throw.
     */
    private JSONObject getJsonObject(String id) throws Exception {

        if (StringUtils.isBlank(id))
            return null;
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s))
            return null;
        else
            return new JSONObject(s);
    }

    /**
     * The storage key is taken from the object's own "id" field, which is why every pool and
     * layout wrapper puts an "id" into the JSON before saving. An object without an id is not
     * written and the method returns false.
     */
    private boolean saveJsonObject(JSONObject json) throws Exception {

        if (json == null)
            return false;

        String id = json.optString("id");
        if (StringUtils.isBlank(id))
            return false;

        pigeon.getFlexObjectFactory().saveContent(id,json.toString());
        return true;
    }

    /**
     * Writes null content under the id rather than removing a key; later reads of that id go
     * through getJsonObject, which turns blank content into null.
     */
    private boolean clearJsonObject(String id) throws Exception {
        if (StringUtils.isBlank(id))
            return false;

        pigeon.getFlexObjectFactory().saveContent(id,null);
        return true;
    }

    /**
     * An empty id list returns an empty list without a store call. With keepNull false, blank
     * contents are dropped, so result positions no longer line up with ids; with keepNull true a
     * null is added for each blank content. Each non-blank string becomes a new JSONObject.
     */
    private List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {

        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
            } else {
                JSONObject json = new JSONObject(s);
                result.add(json);
            }
        }

        return result;
    }

    /**
     * Joins the CommonTools comparable encoding of pos (width argument 5) and the reverted
     * comparable encoding of dateTime (width argument 11) with an underscore.
     */
    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime, 11);
    }

    /**
     * Removes an item from a comma-separated id list by matching whole entries, so removing "b"
     * from "ab,b" does not touch "ab". Blank input returns the list unchanged.
     */
    private String strQueueRemoveItem(String sort, String item) throws Exception {
        if (StringUtils.isBlank(sort) || StringUtils.isBlank(item))
            return sort;

        // Wrapping both the list and the item in commas lets the first and last entries match like
        // middle ones: "a,b,c" becomes ",a,b,c," and item "b" becomes ",b,", which is replaced by
        // a single comma to give ",a,c,".
        sort = "," + sort + ",";
        item = "," + item + ",";
        sort = sort.replace(item, ",");

        int len = sort.length();

        // Strips the wrapping commas again: ",a,c," becomes "a,c", while removing the only entry
        // leaves "," (length 1), which yields an empty string.
        return len > 2 ? sort.substring(1, sort.length() - 1) : "";

    }

    /**
     * Appends to a comma-separated list, with no leading comma when the list is blank; a blank
     * item leaves the list as is, e.g. ("a", "b") gives "a,b" and ("", "b") gives "b".
     */
    private String strQueueAddItem(String sort, String item) throws Exception {
        if (StringUtils.isBlank(item))
            return sort;

        if (StringUtils.isBlank(sort)) {
            return item;
        }

        return sort + "," + item;
    }


    /**
     * Only builds and validates the column object; nothing is stored, so the caller must pass the
     * result to one of the saveColumn overloads. A new sequence id is drawn before validation, so
     * a column that fails ShopUtil.validateColumn still uses up an id.
     */
    @Override
    public JSONObject createColumn(String merchantId, String columnType) throws Exception {

        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(columnType))
            return null;

        JSONObject jColumn = new JSONObject();
        String columnId = getNewShopColumnId();
        jColumn.put("id", columnId);
        jColumn.put("merchantId", merchantId);
        jColumn.put("columntype", columnType);

        if (!ShopUtil.validateColumn(jColumn))
            return null;
        else
            return jColumn;
    }

    /**
     * Merchant columns shadow shared ones: the merchant pool is searched first, and the shared
     * "shop_column_pool" is used only when the merchant pool has no entry or a JSON null for that
     * id.
     */
    @Override
    public JSONObject getColumn(String merchantId, String columnId) throws Exception {

        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(columnId))
            return null;

        JSONObject jColumnPool = getColumnPool(merchantId);

        if (jColumnPool.isNull(columnId)) {
            jColumnPool = getColumnPool();
        }

        return jColumnPool.optJSONObject(columnId);
    }

    /**
     * Read-modify-write of the whole merchant column pool: the column replaces any entry with the
     * same "id", and the entire pool record is saved again.
     */
    @Override
    public boolean saveColumn(String merchantId, JSONObject jColumn) throws Exception {

        if (StringUtils.isBlank(merchantId) || !ShopUtil.validateColumn(jColumn))
            return false;

        JSONObject jColumnPool = getColumnPool(merchantId);

        String columnId = jColumn.optString("id");
        jColumnPool.put(columnId, jColumn);
        return saveColumnPool(merchantId, jColumnPool);
    }

    /**
     * Entries that fail validation, including non-object entries for which optJSONObject returns
     * null, are skipped without error, and the pool is saved even if none of them was valid.
     */
    @Override
    public boolean saveColumn(String merchantId, JSONArray jColumnArray) throws Exception {

        if (StringUtils.isBlank(merchantId) || jColumnArray == null || jColumnArray.length() == 0)
            return false;

        JSONObject jColumnPool = getColumnPool(merchantId);
        int length = jColumnArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jColumn = jColumnArray.optJSONObject(i);
            // A later array entry with the same id overwrites an earlier one, because each one is
            // put into the pool under its "id".
            if (ShopUtil.validateColumn(jColumn)) {
                String columnId = jColumn.optString("id");
                jColumnPool.put(columnId, jColumn);
            }
        }

        return saveColumnPool(merchantId, jColumnPool);
    }


    /**
     * The relation object's key comes from the merchant, column id and column type: merchant "m1",
     * column "sc_7" with columntype "coltype_text" gives "m1_sc_7_text". The caller's jColumn and
     * jColumnRelationObject are both changed in place.
     */
    @Override
    public boolean saveColumn(String merchantId, JSONObject jColumn, JSONObject jColumnRelationObject) throws Exception {

        boolean isOk = false;
        if (StringUtils.isBlank(merchantId) || !ShopUtil.validateColumn(jColumn) || jColumnRelationObject == null)
            return isOk;

        JSONObject jColumnPool = getColumnPool(merchantId);

        String columnId = jColumn.optString("id");
        String columnRelationObjectId = getColumnRelationObjectId(merchantId, jColumn);

        // The hasRelationObj flag is what later lookups and deleteColumn check before building the
        // relation key, so without it the relation object would be stored but never read back or
        // cleared.
        jColumn.put("hasRelationObj", true);
        jColumnPool.put(columnId, jColumn);

        // The pool is saved before the relation object, so a failed pool save leaves no relation
        // object, while a failed relation save leaves a column flagged as having one.
        isOk = saveColumnPool(merchantId, jColumnPool);

        if (!isOk)
            return isOk;

        // Any "id" the caller set on the relation object is replaced, because saveJsonObject uses
        // that field as the storage key.
        jColumnRelationObject.put("id",columnRelationObjectId);
        return saveJsonObject(jColumnRelationObject);
    }


    /**
     * Takes a comma-separated id list such as "sc_1,sc_2". Only ids found in the merchant pool are
     * handled, so shared columns are never removed here, and the pool is saved once after all
     * removals.
     */
    private boolean deleteColumn(String merchantId, String columnIds) throws Exception {
        if (StringUtils.isBlank(columnIds))
            return false;

        String[] columnIdArray = columnIds.split(",");

        JSONObject jColumnPool = getColumnPool(merchantId);

        for (String id : columnIdArray) {
            JSONObject jColumn =  jColumnPool.optJSONObject(id);

            // Relation objects are cleared only for columns flagged with hasRelationObj; an id
            // that is absent or fails validation is skipped, and the unchanged pool is still
            // saved.
            if (ShopUtil.validateColumn(jColumn)) {
                this.deleteColumnRelationObject(merchantId,jColumn,true);
                jColumnPool.remove(id);
            }
        }

        return saveColumnPool(merchantId,jColumnPool);


    }

    /**
     * Shared pool that every merchant falls back to; a missing record or a record without
     * "columns" gives an empty object, so callers never receive null.
     */
    @Override
    public JSONObject getColumnPool() throws Exception {

        JSONObject json = getJsonObject("shop_column_pool");
        // jColumnPool结构
        // -> columns
        //   -> "列id1"
        //   -> "列id2"

        if (json == null) {
            return new JSONObject();
        }

        JSONObject jColumnPool = json.optJSONObject("columns");

        if (jColumnPool == null) {
            return new JSONObject();
        } else {
            return jColumnPool;
        }
    }


    /**
     * The merchant's working pool is read from key merchantId + "_column_pool"; a blank merchant
     * id, a missing record or a missing "columns" map all give an empty object.
     */
    @Override
    public JSONObject getColumnPool(String merchantId) throws Exception {

        if (StringUtils.isBlank(merchantId)) {
            return new JSONObject();
        }

        JSONObject json = getJsonObject(merchantId + "_column_pool");

        if (json == null) {
            return new JSONObject();
        }

        JSONObject jColumnPool = json.optJSONObject("columns");

        if (jColumnPool == null) {
            return new JSONObject();
        } else {
            return jColumnPool;
        }
    }


    /**
     * Wraps the column map in a new record whose "id" is the pool key, replacing whatever was
     * stored there before.
     */
    private boolean saveColumnPool(String merchantId, JSONObject jColumnPool) throws Exception {

        if (StringUtils.isBlank(merchantId) || jColumnPool == null)
            return false;

        JSONObject json = new JSONObject();

        json.put("id", merchantId + "_column_pool");
        json.put("columns", jColumnPool);
        return saveJsonObject(json);

    }


    /**
     * Because getColumn falls back to the shared pool, a shared column can resolve here, but the
     * relation key is still built with this merchant's id.
     */
    @Override
    public JSONObject getColumnRelationObject(String merchantId, String columnId) throws Exception {

        JSONObject jColumn = getColumn(merchantId, columnId);

        return getColumnRelationObject(merchantId, jColumn);

    }

    @Override
    public JSONObject getColumnRelationObject(String merchantId, JSONObject jColumn) throws Exception {

        if (!ShopUtil.validateColumn(jColumn))
            return null;

        // When the column lacks hasRelationObj the id is null, and getJsonObject returns null for
        // a blank id, so the result is null without a store read.
        String id = getColumnRelationObjectId(merchantId, jColumn, true);

        return getJsonObject(id);

    }

    /**
     * Assumes columntype begins with the 8-character prefix "coltype_": the remaining text is the
     * key suffix, and a columntype shorter than 8 characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private String getColumnRelationObjectId(String merchantId, JSONObject jColumn) throws Exception {

        String columnId = jColumn.optString("id");
        String colType = jColumn.optString("columntype");
        String type = colType.substring("coltype_".length());
        return merchantId + "_" + columnId + "_" + type;
    }

    /**
     * With isChecked true, a column whose hasRelationObj is missing or false gives null instead of
     * a key.
     */
    private String getColumnRelationObjectId(String merchantId, JSONObject jColumn, boolean isChecked) throws Exception {

        if (isChecked && !jColumn.optBoolean("hasRelationObj",false))
            return null;

        return getColumnRelationObjectId(merchantId, jColumn);
    }

    private boolean deleteColumnRelationObject(String merchantId, JSONObject jColumn) throws Exception {
        String relationId = getColumnRelationObjectId(merchantId,jColumn);
        return clearJsonObject(relationId);
    }

    /**
     * With isChecked true, nothing is cleared for a column without hasRelationObj and false is
     * returned.
     */
    private boolean deleteColumnRelationObject(String merchantId, JSONObject jColumn, boolean isChecked) throws Exception {

        if (isChecked && !jColumn.optBoolean("hasRelationObj",false))
            return false;

        return deleteColumnRelationObject(merchantId, jColumn);

    }


    // 版式存储
    private JSONArray getLayout(String merchantId, String pageId) throws Exception {

        // A page's body layout is stored at merchantId_pageId_layout under "layouts"; a missing
        // record gives null rather than an empty array, which getPageLayout uses to choose the
        // type default.
        JSONObject json = getJsonObject(merchantId + "_" + pageId + "_layout");

        if (json == null) {
            return null;
        }

        return json.optJSONArray("layouts");

    }

    /**
     * The "id" stored here is what shopRelease later reads back and extends with "_release" when
     * it copies page layouts.
     */
    private boolean saveLayout(String merchantId, String pageId, JSONArray jLayout) throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", merchantId + "_" + pageId + "_layout");
        json.put("layouts", jLayout);
        return saveJsonObject(json);
    }

    /**
     * Clears the layout record by writing null content under its key; the returned flag is not
     * used.
     */
    private void clearLayout(String merchantId, String pageId) throws Exception {
        clearJsonObject(merchantId + "_" + pageId + "_layout");
    }

    private JSONArray getLayoutByPageType(String merchantId, JSONObject jPage) throws Exception {

        // 当找不到指定页面的版式时，则通过页面类型找到默认的版式

        String key = ShopUtil.getPageFullType(jPage);
        // The default body layout comes only from the shared layout pool, keyed by the page's full
        // type; a page without a full type gets no default.
        if (StringUtils.isBlank(key)) {
            return null;
        }
        // 系统默认的版式池
        JSONObject jLayoutPool = getLayoutPool();

        return jLayoutPool.optJSONArray(key);

    }

    /**
     * Collects column ids from every item of every layout row: rows
     * [{items:[{columns:"a,b"},{columns:"c"}]}] give "a,b,c". Rows or items that are not objects,
     * and items with blank "columns", are skipped, and duplicates are kept.
     */
    private String layoutGetAllColumnId(JSONArray jLayout) throws Exception {

        String result = "";
        if (jLayout == null || jLayout.length() == 0) {
            return result;
        }
        int length = jLayout.length();
        for (int i = 0; i < length; i++) {
            JSONObject jLayoutItem = jLayout.optJSONObject(i);
            if (jLayoutItem == null)
                continue;
            JSONArray jItemArray = jLayoutItem.optJSONArray("items");
            if (jItemArray == null || jItemArray.length() == 0)
                continue;

            int itemLength = jItemArray.length();

            for (int j = 0; j < itemLength; j++) {
                JSONObject jItem = jItemArray.optJSONObject(j);
                if (jItem == null)
                    continue;
                String columns = jItem.optString("columns");
                if (StringUtils.isNotBlank(columns)) {
                    result += columns + ",";
                }
            }
        }

        // Drops the trailing comma that each appended entry leaves, so "a,b,c," becomes "a,b,c";
        // an empty result stays empty.
        if (StringUtils.isNotBlank(result))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    /**
     * The shared layout pool stores arrays under keys such as "head", "foot", "<type>_head",
     * "fix_head_<type>" and "fix_<type>", and also holds per-type default body layouts.
     */
    private JSONObject getLayoutPool() throws Exception {

        JSONObject json = getJsonObject("shop_layout_pool");

        if (json == null) {
            return new JSONObject();
        }

        JSONObject jLayoutPool = json.optJSONObject("layouts");

        // 表结构
        // -> layouts
        //   -> "版式键1"
        //   -> "版式键2"

        if (jLayoutPool == null) {
            return new JSONObject();
        } else {
            return jLayoutPool;
        }
    }

    /**
     * The merchant's own head and foot arrays, read by getPageHeadAndFoot before it tries the
     * shared pool.
     */
    private JSONObject getLayoutPool(String merchantId) throws Exception {

        JSONObject json = getJsonObject(merchantId + "_layout_pool");

        if (json == null) {
            return new JSONObject();
        }

        JSONObject jLayoutPool = json.optJSONObject("layouts");

        // 表结构
        // -> layouts
        //   -> "版式键1"
        //   -> "版式键2"

        if (jLayoutPool == null) {
            return new JSONObject();
        } else {
            return jLayoutPool;
        }
    }

    /**
     * Replaces the whole merchant layout pool record, so callers must start from the current pool
     * read through getLayoutPool.
     */
    private boolean saveLayoutPool(String merchantId, JSONObject jLayoutPool) throws Exception {

        JSONObject json = new JSONObject();

        json.put("id", merchantId + "_layout_pool");
        json.put("layouts", jLayoutPool);
        return saveJsonObject(json);
    }


    /**
     * Mutates and returns the caller's object: a fresh "pg_" id from the page sequence replaces
     * any id it carried, and the merchant id is attached.
     */
    private JSONObject createPage(String merchantId, JSONObject jPage) throws Exception {

        String pageId = getNewPageId();

        jPage.put("id", pageId);

        jPage.put("merchantId", merchantId);

        return jPage;
    }

    // 页面管理
    @Override
    public boolean addPage(String merchantId, JSONObject jPage) throws Exception {

        // 添加一个页面
        if (StringUtils.isBlank(merchantId) || !ShopUtil.validatePageType(jPage)) {
            // A blank merchant or a page that fails ShopUtil.validatePageType is rejected before
            // an id is drawn, so no sequence value is spent on it.
            return false;
        }

        // 为新添加的页面创建编号
        jPage = createPage(merchantId, jPage);

        // 根据页面类型向页面排序表中写入该页面的编号
        String pageType = ShopUtil.getPageType(jPage);
        // Besides its own page type, a page also joins every sort key listed for that type in the
        // system config's "pageSortType", e.g. "all,featured" appends it to both of those lists.
        String sortTypes = this.getPageSortTypes(jPage);
        String pageId = jPage.optString("id");

        JSONObject jPageSortPool = getPageSortPool(merchantId);
        String oriPageTypeSort = jPageSortPool.optString(pageType);
        String pageTypeSort = "";
        // The new id goes to the end of the type's list: existing "pg_1,pg_2" becomes
        // "pg_1,pg_2,pg_3", and a missing list starts as "pg_3".
        if (StringUtils.isBlank(oriPageTypeSort)) {
            pageTypeSort = pageId;
        } else {
            pageTypeSort = oriPageTypeSort + "," + pageId;
        }
        jPageSortPool.put(pageType, pageTypeSort);

        if (StringUtils.isNotBlank(sortTypes)) {
            String[] sortTypeArray = sortTypes.split(",");
            for (String sortType : sortTypeArray) {
                String oriSortTypeSort = jPageSortPool.optString(sortType);
                String sortTypeSort = "";
                if (StringUtils.isBlank(oriSortTypeSort)) {
                    sortTypeSort = pageId;
                } else {
                    sortTypeSort = oriSortTypeSort + "," + pageId;
                }
                jPageSortPool.put(sortType, sortTypeSort);
            }
        }

        // The sort pool is saved before the page itself, and neither save result is checked, so
        // the method reports true once validation passes even if a save fails.
        savePageSortPool(merchantId, jPageSortPool);
        savePage(merchantId, jPage);

        return true;

    }

    /**
     * Merchant pages shadow shared pages with the same id: the shared "shop_page_pool" is
     * consulted only when the merchant pool has no object under pageId.
     */
    @Override
    public JSONObject getPage(String merchantId, String pageId) throws Exception {

        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(pageId)) {
            return null;
        }
        JSONObject jPagePool = getPagePool(merchantId);

        JSONObject jPage = jPagePool.optJSONObject(pageId);

        if (jPage == null) {
            jPagePool = getPagePool();
            jPage = jPagePool.optJSONObject(pageId);
        }

        return jPage;

    }

    /**
     * Pages are keyed by their "id"; saving a page with an existing id replaces it, and the whole
     * merchant page pool is written back.
     */
    @Override
    public boolean savePage(String merchantId, JSONObject jPage) throws Exception {

        if (StringUtils.isBlank(merchantId) || !ShopUtil.validatePage(jPage))
            return false;

        JSONObject jPagePool = getPagePool(merchantId);

        String pageId = jPage.optString("id");
        jPagePool.put(pageId, jPage);
        return savePagePool(merchantId, jPagePool);

    }

    @Override
    public boolean savePage(String merchantId, JSONArray jPageArray) throws Exception {

        if (StringUtils.isBlank(merchantId) || jPageArray == null || jPageArray.length() == 0)
            return false;

        JSONObject jPagePool = getPagePool(merchantId);

        for (int i = 0; i < jPageArray.length(); i++) {
            // Unlike most array loops here, getJSONObject is used, so an entry that is not a JSON
            // object throws JSONException instead of being skipped.
            JSONObject jPage = jPageArray.getJSONObject(i);
            if (ShopUtil.validatePage(jPage)) {
                String pageId = jPage.optString("id");
                jPagePool.put(pageId, jPage);
            }
        }

        return savePagePool(merchantId, jPagePool);
    }

    /**
     * Only pages in the merchant pool can be deleted; a page that exists only in the shared pool
     * returns false and nothing is touched.
     */
    @Override
    public boolean deletePage(String merchantId, String pageId) throws Exception {

        // 删除页面的条件：
        // 当一个页面删除时，需要将：
        // 1、页面版式中使用的分类列删除
        // 2、页面信息删除
        // 3、页面版式信息删除
        // 4、页面排序中关于该页面的键值对删除

        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(pageId))
            return false;

        JSONObject jPagePool = getPagePool(merchantId);
        JSONObject jPage = jPagePool.optJSONObject(pageId);
        // The layout's columns are collected from the stored body layout before clearLayout runs,
        // because afterwards the column ids could no longer be found and the columns would stay in
        // the pool.
        if (jPage == null)
            return false;

        // 第一步、清除版式使用的分类列
        // 获取该页面使用的版式
        JSONArray jLayout = getLayout(merchantId, pageId);
        if (jLayout != null) {
            String columnStr = this.layoutGetAllColumnId(jLayout);
            // 清除版式中关联的分类列
            if (StringUtils.isNotBlank(columnStr))
                this.deleteColumn(merchantId, columnStr);
        }
        // 第二步、清除版式
        clearLayout(merchantId, pageId);

        // 第三步、删除页面的排序信息
        this.pageRemoveSort(merchantId, jPage);

        // 第四步、删除页面
        jPagePool.remove(pageId);
        return savePagePool(merchantId, jPagePool);

    }

    /**
     * Shared page pool stored at "shop_page_pool"; its pages appear in model groups "single" and
     * "list" and serve as the fallback for getPage and getShopPage.
     */
    @Override
    public JSONObject getPagePool() throws Exception {
        JSONObject json = getJsonObject("shop_page_pool");

        if (json == null) {
            return new JSONObject();
        }

        // 表结构
        // -> pages
        //   -> "页面编号1"
        //   -> "页面编号2"
        JSONObject jPagePool = json.optJSONObject("pages");

        if (jPagePool == null) {
            return new JSONObject();
        } else {
            return jPagePool;
        }
    }

    /**
     * Working page pool of one merchant at merchantId + "_page_pool"; an empty object comes back
     * for a blank id or a missing record, never null.
     */
    @Override
    public JSONObject getPagePool(String merchantId) throws Exception {

        if (StringUtils.isBlank(merchantId)) {
            return new JSONObject();
        }
        JSONObject json = getJsonObject(merchantId + "_page_pool");

        if (json == null) {
            return new JSONObject();
        }

        // 表结构
        // -> pages
        //   -> "页面编号1"
        //   -> "页面编号2"
        JSONObject jPagePool = json.optJSONObject("pages");

        if (jPagePool == null) {
            return new JSONObject();
        } else {
            return jPagePool;
        }
    }

    /**
     * Replaces the whole merchant page pool record; the "pages" map given here becomes the
     * complete set of merchant pages.
     */
    private boolean savePagePool(String merchantId, JSONObject jPagePool) throws Exception {

        JSONObject json = new JSONObject();
        json.put("id", merchantId + "_page_pool");
        json.put("pages", jPagePool);
        return saveJsonObject(json);

    }

    /**
     * Sort pool record: each key is a page type or sort key, and each value is a comma-separated
     * page id list whose order is the display order used by "shop" model groups.
     */
    private JSONObject getPageSortPool(String merchantId) throws Exception {

        if (StringUtils.isBlank(merchantId)) {
            return new JSONObject();
        }
        JSONObject json = getJsonObject(merchantId + "_page_sort");

        if (json == null) {
            return new JSONObject();
        }

        // 表结构
        // -> sorts
        //   -> "sortKey1"
        //   -> "sortKey2"
        JSONObject jPageSort = json.optJSONObject("sorts");

        if (jPageSort == null) {
            return new JSONObject();
        } else {
            return jPageSort;
        }
    }


    /**
     * Rewrites the entire sort pool record, so every key present in the given map is persisted
     * together.
     */
    private boolean savePageSortPool(String merchantId, JSONObject jPageSortPool) throws Exception {

        JSONObject json = new JSONObject();
        json.put("id", merchantId + "_page_sort");
        json.put("sorts", jPageSortPool);
        return saveJsonObject(json);

    }

    /**
     * Replaces the whole ordering string for one key; the caller must pass the complete
     * comma-separated list, since nothing is merged with the stored value.
     */
    @Override
    public boolean savePageSort(String merchantId, String sortKey, String sort) throws Exception {

        if (StringUtils.isBlank(merchantId) || !ShopUtil.validatePageSortKey(sortKey) || StringUtils.isBlank(sort))
            return false;

        JSONObject jPageSortPool = getPageSortPool(merchantId);

        jPageSortPool.put(sortKey, sort);
        return savePageSortPool(merchantId, jPageSortPool);

    }

    /**
     * A blank key gives "", which the caller splits into one empty id that matches no page, so
     * that group contributes nothing.
     */
    private String getPageSort(JSONObject jPageSortPool, String sortKey) throws Exception {

        if (StringUtils.isBlank(sortKey)) {
            return "";
        }
        return jPageSortPool.optString(sortKey);
    }

    /**
     * The extra sort keys of a page type come from the system config map "pageSortType"; a page
     * without a type or a config without that map gives "".
     */
    private String getPageSortTypes(JSONObject jPage) throws Exception {

        String pageType = ShopUtil.getPageType(jPage);
        if (StringUtils.isBlank(pageType)) {
            return "";
        }
        JSONObject jSysCfg = getSysGlobalConfig();
        JSONObject jPageSortTypeCfg = jSysCfg.optJSONObject("pageSortType");
        if (jPageSortTypeCfg == null) {
            return "";
        }
        return jPageSortTypeCfg.optString(pageType);

    }

    private boolean pageRemoveSort(String merchantId, JSONObject jPage) throws Exception {
        // 将页面从页面分类排序、页面模型中清除
        // 清除页面的排序信息后，使用该页面模型在线获取的页面列表中该页面将不再出现

        JSONObject jPageSortPool = getPageSortPool(merchantId);

        String pageType = ShopUtil.getPageType(jPage);
        String sortTypes = this.getPageSortTypes(jPage);
        String pageId = jPage.optString("id");


        // The page type list is rewritten only when it is not blank, while the loop below writes
        // every listed sort key back even when it was empty.
        String pageTypeSort = jPageSortPool.optString(pageType);
        if (StringUtils.isNotBlank(pageTypeSort)) {
            pageTypeSort = this.strQueueRemoveItem(pageTypeSort, pageId);
            jPageSortPool.put(pageType, pageTypeSort);
        }

        // Removal mirrors addPage, so both must derive their sort keys from the same pageSortType
        // config; if that config changes between add and delete, the id stays in keys no longer
        // listed.
        if (StringUtils.isNotBlank(sortTypes)) {
            String[] sortTypeArray = sortTypes.split(",");
            for (String sortType : sortTypeArray) {
                String sortTypeSort = jPageSortPool.optString(sortType);
                jPageSortPool.put(sortType, this.strQueueRemoveItem(sortTypeSort, pageId));
            }
        }

        return savePageSortPool(merchantId, jPageSortPool);
    }

    /**
     * Models live in one shared record, "shop_page_list_model", where each model name maps to an
     * array of items carrying "group", "pageId", "sortKey", "pageType" and "name". A blank name or
     * a missing model gives an empty array.
     */
    private JSONArray getPageListModel(String model) throws Exception {
        if (StringUtils.isBlank(model)) {
            return new JSONArray();
        }
        JSONObject json = getJsonObject("shop_page_list_model");
        if (json == null) {
            return new JSONArray();
        }
        JSONArray jModel = json.optJSONArray(model);
        if (jModel == null) {
            return new JSONArray();
        } else {
            return jModel;
        }
    }

    /**
     * Serves only the shared page pool, so only "single" and "list" items contribute; every other
     * group is ignored.
     */
    @Override
    public List<JSONObject> getPageList(String model) throws Exception {
        if (StringUtils.isBlank(model)) {
            return null;
        }
        List<JSONObject> result = new Vector<JSONObject>();
        JSONObject hPagePool = getPagePool();
        JSONArray jModel = getPageListModel(model);
        int len = jModel.length();

        for (int i = 0; i < len; i++) {

            JSONObject json = jModel.optJSONObject(i);
            if (json == null)
                continue;
            String group = json.optString("group");
            if ("single".equals(group)) {
                String pageId = json.optString("pageId");
                JSONObject jRecord = hPagePool.optJSONObject(pageId);
                if (jRecord == null)
                    continue;
                // The isHeadMerchant flag is set on an object parsed fresh for this call, so it
                // marks shared pages in the returned list without being saved back.
                jRecord.put("isHeadMerchant", true);
                result.add(jRecord);
            }
            if ("list".equals(group)) {
                String sPageIds = json.optString("pageId");
                String[] rPageIds = sPageIds.split(",");
                for (String pageId : rPageIds) {

                    JSONObject jRecord = hPagePool.optJSONObject(pageId);
                    if (jRecord != null) {
                        jRecord.put("isHeadMerchant", true);
                        result.add(jRecord);
                    }
                }
            }

        }

        return result;

    }

    /**
     * Returns pages in model order, each item expanded by its group: "single" and "list" take
     * shared pages, "shop" takes merchant pages in sort order, and the two "AddShop" groups put
     * the shared part before the merchant part. Unknown groups add nothing.
     */
    @Override
    public List<JSONObject> getPageList(String merchantId, String model) throws Exception {

        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(model)) {
            return null;
        }

        List<JSONObject> result = new Vector<JSONObject>();


        JSONObject hPagePool = getPagePool();
        JSONObject mPagePool = getPagePool(merchantId);
        JSONObject jPageSortPool = getPageSortPool(merchantId);

        JSONArray jModel = getPageListModel(model);

        int len = jModel.length();

        // The three pools are read once before the loop and passed to every parser, so all items
        // of one call see the same snapshot of the store.
        for (int i = 0; i < len; i++) {
            JSONObject jModelItem = jModel.getJSONObject(i);
            if (jModelItem == null)
                continue;
            String group = jModelItem.optString("group");
            if ("single".equals(group)) {
                JSONObject jPage = pageListModelParseOfSingle(jModelItem, hPagePool, mPagePool, jPageSortPool);
                if (jPage == null)
                    continue;
                result.add(jPage);
            } else if ("list".equals(group)) {
                List<JSONObject> pageList = pageListModelParseOfList(jModelItem, hPagePool, mPagePool, jPageSortPool);
                for (JSONObject jPage : pageList) {
                    result.add(jPage);
                }
            } else if ("shop".equals(group)) {
                List<JSONObject> pageList = pageListModelParseOfShop(jModelItem, hPagePool, mPagePool, jPageSortPool);
                for (JSONObject jPage : pageList) {
                    result.add(jPage);
                }
            } else if ("singleAddShop".equals(group)) {
                JSONObject jPage = pageListModelParseOfSingle(jModelItem, hPagePool, mPagePool, jPageSortPool);
                if (jPage != null) {
                    result.add(jPage);
                }
                List<JSONObject> pageList = pageListModelParseOfShop(jModelItem, hPagePool, mPagePool, jPageSortPool);
                for (JSONObject json : pageList) {
                    result.add(json);
                }
            } else if ("listAddShop".equals(group)) {
                List<JSONObject> pageList = pageListModelParseOfList(jModelItem, hPagePool, mPagePool, jPageSortPool);
                for (JSONObject jPage : pageList) {
                    result.add(jPage);
                }
                pageList = pageListModelParseOfShop(jModelItem, hPagePool, mPagePool, jPageSortPool);
                for (JSONObject json : pageList) {
                    result.add(json);
                }
            }

        }

        return result;
    }

    /**
     * Unlike getPageList, each model item becomes one record:
     * {"group":"single","single":page,"name":...} or {"group":"list","list":[...],"name":...}. The
     * "shop" and "AddShop" groups are reported as "list".
     */
    @Override
    public List<JSONObject> getPageGroup(String merchantId, String model) throws Exception {

        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(model)) {
            return null;
        }

        List<JSONObject> result = new Vector<JSONObject>();


        JSONObject hPagePool = getPagePool();
        JSONObject mPagePool = getPagePool(merchantId);
        JSONObject jPageSortPool = getPageSortPool(merchantId);

        JSONArray jModel = getPageListModel(model);

        int len = jModel.length();

        for (int i = 0; i < len; i++) {
            JSONObject jModelItem = jModel.getJSONObject(i);
            if (jModelItem == null)
                continue;
            String group = jModelItem.optString("group");
            // A "single" item whose page is missing is skipped, but an item with an unknown group
            // still adds this empty record.
            JSONObject jRecord = new JSONObject();
            if ("single".equals(group)) {
                JSONObject jPage = pageListModelParseOfSingle(jModelItem, hPagePool, mPagePool, jPageSortPool);
                if (jPage == null)
                    continue;
                // The model item's own name wins, and the page's name is used only when the model
                // item has none.
                String name = jModelItem.optString("name");
                if (StringUtils.isBlank(name)) {
                    name = jPage.optString("name");
                }
                jRecord.put("group", "single");
                jRecord.put("single", jPage);
                jRecord.put("name", name);

            } else if ("list".equals(group)) {
                List<JSONObject> pageList = pageListModelParseOfList(jModelItem, hPagePool, mPagePool, jPageSortPool);
                jRecord.put("list", pageList);
                jRecord.put("name", jModelItem.optString("name"));
                jRecord.put("group","list");
            } else if ("shop".equals(group)) {
                List<JSONObject> pageList = pageListModelParseOfShop(jModelItem, hPagePool, mPagePool, jPageSortPool);
                jRecord.put("list", pageList);
                jRecord.put("name", jModelItem.optString("name"));
                jRecord.put("group","list");
            } else if ("singleAddShop".equals(group)) {
                // The shop list is built first and the single page is then inserted at index 0, so
                // it still comes before the merchant pages.
                List<JSONObject> pageList = pageListModelParseOfShop(jModelItem, hPagePool, mPagePool, jPageSortPool);
                JSONObject jPage = pageListModelParseOfSingle(jModelItem, hPagePool, mPagePool, jPageSortPool);
                if (jPage != null) {
                    pageList.add(0, jPage);
                }

                jRecord.put("list", pageList);
                jRecord.put("name", jModelItem.optString("name"));
                jRecord.put("group","list");
            } else if ("listAddShop".equals(group)) {
                List<JSONObject> pageList = pageListModelParseOfList(jModelItem, hPagePool, mPagePool, jPageSortPool);
                List<JSONObject> shopPageList = pageListModelParseOfShop(jModelItem, hPagePool, mPagePool, jPageSortPool);
                pageList.addAll(shopPageList);
                jRecord.put("list", pageList);
                jRecord.put("name", jModelItem.optString("name"));
                jRecord.put("group","list");
            }

            result.add(jRecord);

        }

        return result;

    }


    /**
     * Resolves the item's "pageId" only in the shared pool; the merchant pool and sort pool
     * arguments are not consulted.
     */
    private JSONObject pageListModelParseOfSingle(JSONObject jModelItem, JSONObject jHPagePool, JSONObject jMPagePool, JSONObject jPageSortPool) throws Exception {

        String pageId = jModelItem.optString("pageId");
        JSONObject jPage = jHPagePool.optJSONObject(pageId);
        if (jPage == null)
            return null;
        jPage.put("isHeadMerchant", true);
        return jPage;
    }

    /**
     * "pageId" holds a comma list such as "pg_1,pg_2"; ids missing from the shared pool are
     * skipped, and the kept pages follow the list order.
     */
    private List<JSONObject> pageListModelParseOfList(JSONObject jModelItem, JSONObject jHPagePool, JSONObject jMPagePool, JSONObject jPageSortPool) throws Exception {

        String sPageIds = jModelItem.optString("pageId");
        String[] rPageIds = sPageIds.split(",");
        List<JSONObject> pageList = new Vector<JSONObject>();
        for (String pageId : rPageIds) {
            JSONObject jPage = jHPagePool.optJSONObject(pageId);
            if (jPage != null) {
                jPage.put("isHeadMerchant", true);
                pageList.add(jPage);
            }
        }
        return pageList;

    }

    /**
     * Expands a sort list into merchant pages: the "sortKey" ordering is read from the sort pool,
     * and each id is looked up only in the merchant pool, so shared pages never appear in this
     * group.
     */
    private List<JSONObject> pageListModelParseOfShop(JSONObject jModelItem, JSONObject jHPagePool, JSONObject jMPagePool, JSONObject jPageSortPool) throws Exception {

        String sSortKey = jModelItem.optString("sortKey");
        String sPageTypes = jModelItem.optString("pageType");


        String sPageIdSort = getPageSort(jPageSortPool, sSortKey);
        String[] rPageTypes = sPageTypes.split(",");
        String[] rPageIdList = sPageIdSort.split(",");

        List<JSONObject> pageList = new Vector<JSONObject>();

        // With no "pageType" filter every resolvable page in the list is kept, in sort order.
        if (StringUtils.isBlank(sPageTypes)) {
            for (String pageId : rPageIdList) {
                JSONObject jPage = jMPagePool.optJSONObject(pageId);
                if (jPage != null) {
                    pageList.add(jPage);
                }
            }
        } else {

            for (String pageId : rPageIdList) {
                JSONObject jPage = jMPagePool.optJSONObject(pageId);
                if (jPage == null)
                    continue;

                String pageFullType = ShopUtil.getPageFullType(jPage);
                String pageType = ShopUtil.getPageType(jPage);
                // A page is added once per listed type it matches, by full type or plain type, so
                // a filter naming both of a page's types adds that page twice.
                for (String type : rPageTypes) {
                    if (pageFullType.equals(type) || pageType.equals(type)) {
                        pageList.add(jPage);
                    }
                }
            }

        }

        return pageList;

    }

    /**
     * Builds the render order head rows, then body rows, then foot rows as one array. The page may
     * come from the merchant or the shared pool, and without any body layout (own or type default)
     * the result is null even when a head and a foot exist.
     */
    @Override
    public JSONArray getPageLayout(String merchantId, String pageId) throws Exception {

        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(pageId)) {
            return null;
        }

        JSONObject jPage = getPage(merchantId, pageId);



        if (!ShopUtil.validatePage(jPage)) {
            return null;
        }

        JSONArray jPageLayout = getLayout(merchantId, pageId);

        // An empty stored layout counts as missing, so the default for the page's full type from
        // the shared layout pool is used instead.
        if (jPageLayout == null || jPageLayout.length() == 0) {
            jPageLayout = getLayoutByPageType(merchantId, jPage);
            if (jPageLayout == null) {
                return null;
            }
        }


        // The head and foot arrays arrive with each row already flagged isHead or isFoot;
        // savePageLayout relies on those flags to split an edited layout sent back by the editor.
        JSONObject jPageHeadAndFoot = this.getPageHeadAndFoot(merchantId, jPage);
        JSONArray jResult = new JSONArray();
        JSONArray jPageHead = jPageHeadAndFoot.optJSONArray("head");
        JSONArray jFixHead = jPageHeadAndFoot.optJSONArray("fix_head");
        if (jPageHead != null) {
            int hl = jPageHead.length();
            if (hl > 0) {
                // Fixed head rows from the shared pool are combined with the page head by
                // ShopUtil.copyFixColumn before first/last flags are set.
                jPageHead = ShopUtil.copyFixColumn(jFixHead, jPageHead);

                for (int i = 0; i < hl; i++) {
                    if (i == 0)
                        jPageHead.getJSONObject(i).put("isHeadFirst", true);
                    if (i == hl - 1)
                        jPageHead.getJSONObject(i).put("isHeadLast", true);
                    jResult.put(jPageHead.optJSONObject(i));
                }
            }
        }
        // The first and last body rows get isBodyFirst and isBodyLast; a one-row body gets both
        // flags on the same row.
        int bl = jPageLayout.length();
        if (bl > 0) {
            JSONArray jFixPage = jPageHeadAndFoot.optJSONArray("fix_page");
            jPageLayout = ShopUtil.copyFixColumn(jFixPage, jPageLayout);

            for (int i = 0; i < bl; i++) {
                if (i == 0)
                    jPageLayout.getJSONObject(i).put("isBodyFirst", true);
                if (i == bl - 1)
                    jPageLayout.getJSONObject(i).put("isBodyLast", true);
                jResult.put(jPageLayout.optJSONObject(i));
            }

        }

        JSONArray jPageFoot = jPageHeadAndFoot.optJSONArray("foot");
        JSONArray jFixFoot = jPageHeadAndFoot.optJSONArray("fix_foot");
        if (jPageFoot != null) {
            int fl = jPageFoot.length();
            if (fl > 0) {
                jPageFoot = ShopUtil.copyFixColumn(jFixFoot, jPageFoot);
                for (int i = 0; i < jPageFoot.length(); i++) {

                    if (i == 0)
                        jPageFoot.getJSONObject(i).put("isFootFirst", true);
                    if (i == fl - 1)
                        jPageFoot.getJSONObject(i).put("isFootLast", true);

                    jResult.put(jPageFoot.optJSONObject(i));
                }
            }

        }

        return jResult;
    }

    /**
     * Expects the combined array as getPageLayout produces it: leading rows flagged isHead and
     * trailing rows flagged isFoot are stored in the merchant layout pool, and only the remaining
     * rows are saved as the page body.
     */
    @Override
    public boolean savePageLayout(String merchantId, String pageId, JSONArray jPageLayout) throws Exception {

        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(pageId) || jPageLayout == null || jPageLayout.length() == 0) {
            return false;
        }

        JSONObject jPage = getPage(merchantId, pageId);

        if (!ShopUtil.validatePage(jPage)) {
            return false;
        }

        // Runs while jPageLayout still holds its head and foot rows, so the old and new column
        // sets both include head, body and foot columns, and columns that just moved between
        // sections are not deleted.
        pageLayoutClearDirtyColumn(merchantId, pageId, jPageLayout);

        JSONObject jSysCfg = getSysGlobalConfig();
        boolean isIncludePageHead = isIncludePageHead(jSysCfg, jPage);
        boolean isIncludePageFoot = isIncludePageFoot(jSysCfg, jPage);
        if (isIncludePageHead || isIncludePageFoot) {
            int layoutSum = jPageLayout.length();
            int count = 0;
            JSONArray jHead = new JSONArray();

            if (isIncludePageHead) {


                // Each removal shifts the array left while count rises with i, so i - count is
                // always 0 and the loop keeps reading the first row. For [H1,H2,B1,F1], H1 and H2
                // are removed and B1 ends the scan.
                for (int i = 0; i < layoutSum; i++) {
                    JSONObject json = jPageLayout.getJSONObject(i - count);
                    if (!json.optBoolean("isHead", false))
                        break;
                    jHead.put(json);
                    jPageLayout.remove(i - count);
                    count++;
                }

                layoutSum = jPageLayout.length();
            }

            JSONArray jFoot = new JSONArray();

            if (isIncludePageFoot) {
                // 从末尾向前移除，前面元素的下标不受影响
                for (int i = layoutSum - 1; i >= 0; i--) {
                    JSONObject json = jPageLayout.getJSONObject(i);
                    if (!json.optBoolean("isFoot", false))
                        break;
                    // Shifts existing foot rows one place right before putting the new row at
                    // index 0, which restores the original order: with jFoot [F2], adding F1 gives
                    // [F2,F2] and then [F1,F2].
                    for (int k = jFoot.length(); k > 0; k--)
                        jFoot.put(k, jFoot.get(k - 1));
                    jFoot.put(0, json);
                    jPageLayout.remove(i);
                }
            }

            // Runs whenever either section is enabled, and an empty array is written for the other
            // one too, so the body is saved only after the head and foot save succeeds.
            boolean isOk = savePageHeadAndFoot(merchantId, jPage, jHead, jFoot);

            if (!isOk)
                return false;

        }

        return saveLayout(merchantId, pageId, jPageLayout);
    }

    private JSONObject getPageHeadAndFoot(String merchantId, JSONObject jPage) throws Exception {
        // 由于页首页脚在JSONObject中存在多组数据。这几组数据在格式上完全相同（JSONArray）
        // 要在一次操作中同时返回这些数据时需要封装在另一个JSONObject中


        // 此处需要判断当前页面是否存在自己的页首页脚
        // 判断的条件是:
        // 1、当前页面类型
        // 2、系统中关于页面类型是否允许拥有自己页面的设置参数

        JSONObject jResult = new JSONObject();

        // Merchant arrays are tried first and shared ones second, while fixed rows and fix_page
        // come only from the shared pool.
        JSONObject mLayoutPool = getLayoutPool(merchantId);
        JSONObject hLayoutPool = getLayoutPool();

        String pageType = ShopUtil.getPageFullType(jPage);

        JSONObject jSysCfg = getSysGlobalConfig();

        String includePageHeadState = getIncludePageHeadState(jSysCfg, jPage);

        // State "1" uses the shared keys "head" and "foot" for all page types; state "2" uses
        // per-type keys, e.g. full type "goods" gives "goods_head" and fixed key "fix_goods_head".
        // Any other state leaves the section out.
        if ("1".equals(includePageHeadState) || "2".equals(includePageHeadState)) {

            String headKey = "head";
            String fixHeadKey = "fix_head_" + pageType;
            String defaultFixHeadKey = "fix_head";

            // In per-type mode the blank default fixed key turns off the fallback to the generic
            // "fix_head" rows.
            if ("2".equals(includePageHeadState)) {
                headKey = pageType + "_head";
                fixHeadKey = "fix_" + pageType + "_head";
                defaultFixHeadKey = "";
            }

            JSONArray jPageHead = mLayoutPool.optJSONArray(headKey);

            // An empty merchant head counts as missing, so a merchant cannot replace a shared head
            // with nothing by saving an empty array.
            if (jPageHead == null || jPageHead.length() == 0) {
                jPageHead = hLayoutPool.optJSONArray(headKey);
                if (jPageHead == null) {
                    jPageHead = new JSONArray();
                }
            }

            // getJSONObject throws if a head entry is not an object; the flag only changes this
            // call's copy, since the pools are parsed fresh.
            int l = jPageHead.length();
            for (int i = 0; i < l; i++) {
                jPageHead.getJSONObject(i).put("isHead", true);
            }

            jResult.put("head", jPageHead);

            // In shared mode the type-specific fixed rows "fix_head_<type>" win, and "fix_head" is
            // used only when they are missing or empty.
            JSONArray jFixHead = hLayoutPool.optJSONArray(fixHeadKey);
            if ((jFixHead == null || jFixHead.length() == 0) && StringUtils.isNotBlank(defaultFixHeadKey))
                jFixHead = hLayoutPool.optJSONArray(defaultFixHeadKey);

            if (jFixHead != null && jFixHead.length() > 0)
                jResult.put("fix_head", jFixHead);
        }

        String includePageFootState = getIncludePageFootState(jSysCfg, jPage);
        if ("1".equals(includePageFootState) || "2".equals(includePageFootState)) {


            String footKey = "foot";
            String fixFootKey = "fix_foot_" + pageType;
            String defaultFixFootKey = "fix_foot";

            if ("2".equals(includePageFootState)) {
                footKey = pageType + "_foot";
                fixFootKey = "fix_" + pageType + "_foot";
                defaultFixFootKey = "";
            }

            JSONArray jPageFoot = mLayoutPool.optJSONArray(footKey);

            if (jPageFoot == null || jPageFoot.length() == 0) {
                jPageFoot = hLayoutPool.optJSONArray(footKey);
                if (jPageFoot == null) {
                    jPageFoot = new JSONArray();
                }
            }

            int l = jPageFoot.length();
            for (int i = 0; i < l; i++) {
                jPageFoot.getJSONObject(i).put("isFoot", true);
            }

            jResult.put("foot", jPageFoot);

            JSONArray jFixFoot = hLayoutPool.optJSONArray(fixFootKey);
            if (jFixFoot == null || jFixFoot.length() == 0 || StringUtils.isNotBlank(defaultFixFootKey))
                jFixFoot = hLayoutPool.optJSONArray(defaultFixFootKey);

            if (jFixFoot != null && jFixFoot.length() > 0)
                jResult.put("fix_foot", jFixFoot);
        }

        // Type-specific fixed body rows live at "fix_" + full type, e.g. "fix_goods", and are
        // added only when the page has a full type.
        if (StringUtils.isNotBlank(pageType)) {
            JSONArray jFixPage = hLayoutPool.optJSONArray("fix_" + pageType);
            if (jFixPage != null)
                jResult.put("fix_page", jFixPage);
        }

        return jResult;
    }


    /**
     * Keys follow getPageHeadAndFoot: "2" writes "<fullType>_head" and "<fullType>_foot", any
     * other state writes the shared "head" and "foot", so a head saved from one page type in
     * shared mode applies to every page type in that mode.
     */
    private boolean savePageHeadAndFoot(String merchantId, JSONObject jPage, JSONArray jPageHead, JSONArray jPageFoot) throws Exception {

        String pageType = ShopUtil.getPageFullType(jPage);
        JSONObject jSysCfg = getSysGlobalConfig();
        String includePageHeadState = getIncludePageHeadState(jSysCfg, jPage);
        String includePageFootState = getIncludePageFootState(jSysCfg, jPage);
        String headKey = "head";
        String footKey = "foot";
        if ("2".equals(includePageHeadState)) {
            headKey = pageType + "_head";
        }
        if ("2".equals(includePageFootState)) {
            footKey = pageType + "_foot";
        }

        // Both keys are always written, which replaces an existing array with the given one even
        // when it is empty.
        JSONObject jLayoutPool = getLayoutPool(merchantId);
        jLayoutPool.put(headKey, jPageHead);
        jLayoutPool.put(footKey, jPageFoot);

        return saveLayoutPool(merchantId, jLayoutPool);
    }

    /**
     * The old layout comes from getPageLayout, so when the page has no stored layout yet the type
     * default and the head/foot rows supply the old column ids.
     */
    private void pageLayoutClearDirtyColumn(String merchantId, String pageId, JSONArray jPageLayout) throws Exception {
        // 对于要保存的版式。需要验证并删除脏数据
        // 脏数据的来源：
        // 1、用户重新排列了分类列，但没有删除这些分类列
        // 2、用户更改了分类列布局

        // 处理策略：
        // 1、当用户保存一份版式时。先去除页面版式中不再使用的列，再保存页面的版式


        // 以下为删除该页面没有被使用的分类列

        // jPageLayout是新的使用了的layout对象
        // 获取查看该对象中旧的layout对象
        JSONArray jPageLayoutOld = getPageLayout(merchantId, pageId);
        String layoutAllColumnIdOld = layoutGetAllColumnId(jPageLayoutOld);
        String layoutAllColumnId = layoutGetAllColumnId(jPageLayout);

        // With no old columns nothing can be orphaned, so the method returns before any comparison
        // or store write.
        if (StringUtils.isBlank(layoutAllColumnIdOld)) {
            return;
        }
        if (StringUtils.isBlank(layoutAllColumnId)) {
            deleteColumn(merchantId, layoutAllColumnIdOld);
        }
        String[] oldColumnArray = layoutAllColumnIdOld.split(",");
        String[] newColumnArray = layoutAllColumnId.split(",");
        String deleteColumns = "";

        // Builds old minus new by exact string match: old "a,b,c" and new "a,c" give "b", so only
        // column b and its relation object are deleted.
        for (String id : oldColumnArray) {
            boolean isExit = false;
            for (String s : newColumnArray) {
                if (id.equals(s)) {
                    isExit = true;
                    break;
                }
            }
            if (!isExit) {
                deleteColumns += id + ",";
            }
        }

        if (StringUtils.isNotBlank(deleteColumns))
            deleteColumns = deleteColumns.substring(0, deleteColumns.length() - 1);

        // When nothing is orphaned the list is blank and deleteColumn returns false without saving
        // the pool.
        deleteColumn(merchantId, deleteColumns);

        // 以上为删除该页面没有被使用的分类列

    }


    /* ******前台***** 开始  */

    @Override
    public JSONObject getShopColumn(String merchantId, String columnId) throws Exception {

        // Storefront lookup: the released merchant pool comes first, then the shared pool,
        // mirroring getColumn but never reading the working merchant pool.
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(columnId))
            return null;

        JSONObject jColumnPool = getShopColumnPool(merchantId);

        if (jColumnPool.isNull(columnId)) {
            jColumnPool = getColumnPool();
        }

        return jColumnPool.optJSONObject(columnId);

    }

    /**
     * Released copy of the merchant column pool, written by shopRelease under merchantId +
     * "_column_pool_release".
     */
    @Override
    public JSONObject getShopColumnPool(String merchantId) throws Exception {

        if (StringUtils.isBlank(merchantId)) {
            return new JSONObject();
        }

        JSONObject json = getJsonObject(merchantId + "_column_pool_release");

        if (json == null) {
            return new JSONObject();
        }

        JSONObject jColumnPool = json.optJSONObject("columns");

        if (jColumnPool == null) {
            return new JSONObject();
        } else {
            return jColumnPool;
        }

    }

    /**
     * Builds the released relation key, e.g. "m1_sc_7_text_release"; an invalid column or one
     * without hasRelationObj gives null, so shopOriginal skips it.
     */
    private String getShopColumnRelationObjectId(String merchantId, JSONObject jColumn) throws Exception {

        if (!ShopUtil.validateColumn(jColumn))
            return null;

        if (!jColumn.optBoolean("hasRelationObj",false))
            return null;

        String columnId = jColumn.optString("id");
        String colType = jColumn.optString("columntype");
        String type = colType.substring("coltype_".length());
        return merchantId + "_" + columnId + "_" + type + "_release";
    }

    private String getShopColumnRelationObjectId(String merchantId, JSONObject jColumn, boolean isChecked) throws Exception {

        if (isChecked && !jColumn.optBoolean("hasRelationObj",false))
            return null;

        return getShopColumnRelationObjectId(merchantId, jColumn);
    }

    /**
     * A null id from an unflagged column makes getJsonObject return null without a store read.
     */
    @Override
    public JSONObject getShopColumnRelationObject(String merchantId, String columnId) throws Exception {
         JSONObject jColumn = getShopColumn(merchantId,columnId);

        if (!ShopUtil.validateColumn(jColumn))
            return null;

        String id = getShopColumnRelationObjectId(merchantId, jColumn);
        return getJsonObject(id);
    }

    /**
     * Released body layout of one page; shopRelease writes it by adding "_release" to the working
     * layout id.
     */
    private JSONArray getShopLayout(String merchantId, String pageId) throws Exception {

        JSONObject json = getJsonObject(merchantId + "_" + pageId + "_layout_release");
        if (json == null) {
            return null;
        }

        return json.optJSONArray("layouts");
    }

    /**
     * Released copy of the merchant head/foot layout pool, read by getShopPageHeadAndFoot in place
     * of the working pool.
     */
    private JSONObject getShopLayoutPool(String merchantId) throws Exception {

        JSONObject json = getJsonObject(merchantId + "_layout_pool_release");

        if (json == null) {
            return new JSONObject();
        }

        JSONObject jLayoutPool = json.optJSONObject("layouts");

        // 表结构
        // -> layouts
        //   -> "版式键1"
        //   -> "版式键2"

        if (jLayoutPool == null) {
            return new JSONObject();
        } else {
            return jLayoutPool;
        }

    }

    /**
     * Released merchant pages shadow shared ones, and the shared pool is read only when the
     * released pool lacks the id.
     */
    @Override
    public JSONObject getShopPage(String merchantId, String pageId) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(pageId)) {
            return null;
        }
        JSONObject jPagePool = getShopPagePool(merchantId);

        JSONObject jPage = jPagePool.optJSONObject(pageId);

        if (jPage == null) {
            jPagePool = getPagePool();
            jPage = jPagePool.optJSONObject(pageId);
        }

        return jPage;
    }

    /**
     * Storefront page pool; it stays empty for a merchant until shopRelease has copied the working
     * pool.
     */
    @Override
    public JSONObject getShopPagePool(String merchantId) throws Exception {
        if (StringUtils.isBlank(merchantId)) {
            return new JSONObject();
        }
        JSONObject json = getJsonObject(merchantId + "_page_pool_release");

        if (json == null) {
            return new JSONObject();
        }

        // 表结构
        // -> pages
        //   -> "页面编号1"
        //   -> "页面编号2"
        JSONObject jPagePool = json.optJSONObject("pages");

        if (jPagePool == null) {
            return new JSONObject();
        } else {
            return jPagePool;
        }

    }

    /**
     * Released sort orders that drive "shop" groups on the storefront; working edits made through
     * addPage or savePageSort appear only after the next release.
     */
    private JSONObject getShopPageSortPool(String merchantId) throws Exception {
        if (StringUtils.isBlank(merchantId)) {
            return new JSONObject();
        }
        JSONObject json = getJsonObject(merchantId + "_page_sort_release");

        if (json == null) {
            return new JSONObject();
        }

        // 表结构
        // -> sorts
        //   -> "sortKey1"
        //   -> "sortKey2"
        JSONObject jPageSort = json.optJSONObject("sorts");

        if (jPageSort == null) {
            return new JSONObject();
        } else {
            return jPageSort;
        }

    }

    /**
     * Same group expansion as getPageList(merchantId, model), but the merchant pages and sort
     * orders come from the released records; the model and shared pages are read live.
     */
    @Override
    public List<JSONObject> getShopPageList(String merchantId, String model) throws Exception {

        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(model)) {
            return null;
        }

        List<JSONObject> result = new Vector<JSONObject>();


        JSONObject hPagePool = getPagePool();
        JSONObject mPagePool = getShopPagePool(merchantId);
        JSONObject jPageSortPool = getShopPageSortPool(merchantId);

        JSONArray jModel = getPageListModel(model);

        int len = jModel.length();

        for (int i = 0; i < len; i++) {
            JSONObject jModelItem = jModel.getJSONObject(i);

            if (jModelItem == null)
                continue;
            String group = jModelItem.optString("group");
            if ("single".equals(group)) {
                JSONObject jPage = pageListModelParseOfSingle(jModelItem, hPagePool, mPagePool, jPageSortPool);
                if (jPage == null)
                    continue;
                result.add(jPage);
            } else if ("list".equals(group)) {
                List<JSONObject> pageList = pageListModelParseOfList(jModelItem, hPagePool, mPagePool, jPageSortPool);
                for (JSONObject jPage : pageList) {
                    result.add(jPage);
                }
            } else if ("shop".equals(group)) {
                List<JSONObject> pageList = pageListModelParseOfShop(jModelItem, hPagePool, mPagePool, jPageSortPool);
                for (JSONObject jPage : pageList) {
                    result.add(jPage);
                }
            } else if ("singleAddShop".equals(group)) {
                JSONObject jPage = pageListModelParseOfSingle(jModelItem, hPagePool, mPagePool, jPageSortPool);
                if (jPage != null) {
                    result.add(jPage);
                }
                List<JSONObject> pageList = pageListModelParseOfShop(jModelItem, hPagePool, mPagePool, jPageSortPool);
                for (JSONObject json : pageList) {
                    result.add(json);
                }
            } else if ("listAddShop".equals(group)) {
                List<JSONObject> pageList = pageListModelParseOfList(jModelItem, hPagePool, mPagePool, jPageSortPool);
                for (JSONObject jPage : pageList) {
                    result.add(jPage);
                }
                pageList = pageListModelParseOfShop(jModelItem, hPagePool, mPagePool, jPageSortPool);
                for (JSONObject json : pageList) {
                    result.add(json);
                }
            }

        }

        return result;
    }

    /**
     * Storefront version of getPageLayout; the body falls back to the live shared type default
     * when no layout has been released.
     */
    @Override
    public JSONArray getShopPageLayout(String merchantId, String pageId) throws Exception {

        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(pageId)) {
            return null;
        }

        JSONObject jPage = getShopPage(merchantId, pageId);

        if (!ShopUtil.validatePage(jPage)) {
            return null;
        }

        JSONArray jPageLayout = getShopLayout(merchantId, pageId);

        if (jPageLayout == null || jPageLayout.length() == 0) {
            jPageLayout = getLayoutByPageType(merchantId, jPage);
            if (jPageLayout == null) {
                return null;
            }
        }


        JSONObject jPageHeadAndFoot = this.getShopPageHeadAndFoot(merchantId, jPage);
        JSONArray jResult = new JSONArray();
        JSONArray jPageHead = jPageHeadAndFoot.optJSONArray("head");
        JSONArray jFixHead = jPageHeadAndFoot.optJSONArray("fix_head");
        if (jPageHead != null) {
            int hl = jPageHead.length();
            if (hl > 0) {
                jPageHead = ShopUtil.copyFixColumn(jFixHead, jPageHead);

                for (int i = 0; i < hl; i++) {
                    if (i == 0)
                        jPageHead.getJSONObject(i).put("isHeadFirst", true);
                    if (i == hl - 1)
                        jPageHead.getJSONObject(i).put("isHeadLast", true);
                    jResult.put(jPageHead.optJSONObject(i));
                }
            }
        }
        int bl = jPageLayout.length();
        if (bl > 0) {
            JSONArray jFixPage = jPageHeadAndFoot.optJSONArray("fix_page");
            jPageLayout = ShopUtil.copyFixColumn(jFixPage, jPageLayout);

            for (int i = 0; i < bl; i++) {
                if (i == 0)
                    jPageLayout.getJSONObject(i).put("isBodyFirst", true);
                if (i == bl - 1)
                    jPageLayout.getJSONObject(i).put("isBodyLast", true);
                jResult.put(jPageLayout.optJSONObject(i));
            }

        }

        JSONArray jPageFoot = jPageHeadAndFoot.optJSONArray("foot");
        JSONArray jFixFoot = jPageHeadAndFoot.optJSONArray("fix_foot");
        if (jPageFoot != null) {
            int fl = jPageFoot.length();
            if (fl > 0) {
                jPageFoot = ShopUtil.copyFixColumn(jFixFoot, jPageFoot);
                for (int i = 0; i < jPageFoot.length(); i++) {

                    if (i == 0)
                        jPageFoot.getJSONObject(i).put("isFootFirst", true);
                    if (i == fl - 1)
                        jPageFoot.getJSONObject(i).put("isFootLast", true);

                    jResult.put(jPageFoot.optJSONObject(i));
                }
            }

        }

        return jResult;

    }

    /**
     * Same key rules as getPageHeadAndFoot, with the merchant arrays taken from the released
     * layout pool; the shared pool and the system config are read live.
     */
    private JSONObject getShopPageHeadAndFoot(String merchantId, JSONObject jPage) throws Exception {
        // 由于页首页脚在JSONObject中存在多组数据。这几组数据在格式上完全相同（JSONArray）
        // 要在一次操作中同时返回这些数据时需要封装在另一个JSONObject中

        // 此处需要判断当前页面是否存在自己的页首页脚
        // 判断的条件是:
        // 1、当前页面类型
        // 2、系统中关于页面类型是否允许拥有自己页面的设置参数

        JSONObject jResult = new JSONObject();

        JSONObject mLayoutPool = getShopLayoutPool(merchantId);
        JSONObject hLayoutPool = getLayoutPool();

        String pageType = ShopUtil.getPageFullType(jPage);

        JSONObject jSysCfg = getSysGlobalConfig();

        String includePageHeadState = getIncludePageHeadState(jSysCfg, jPage);

        if ("1".equals(includePageHeadState) || "2".equals(includePageHeadState)) {

            String headKey = "head";
            String fixHeadKey = "fix_head_" + pageType;
            String defaultFixHeadKey = "fix_head";

            if ("2".equals(includePageHeadState)) {
                headKey = pageType + "_head";
                fixHeadKey = "fix_" + pageType + "_head";
                defaultFixHeadKey = "";
            }

            JSONArray jPageHead = mLayoutPool.optJSONArray(headKey);

            if (jPageHead == null || jPageHead.length() == 0) {
                jPageHead = hLayoutPool.optJSONArray(headKey);
                if (jPageHead == null) {
                    jPageHead = new JSONArray();
                }
            }

            int l = jPageHead.length();
            for (int i = 0; i < l; i++) {
                jPageHead.getJSONObject(i).put("isHead", true);
            }

            jResult.put("head", jPageHead);

            JSONArray jFixHead = hLayoutPool.optJSONArray(fixHeadKey);
            if ((jFixHead == null || jFixHead.length() == 0) && StringUtils.isNotBlank(defaultFixHeadKey))
                jFixHead = hLayoutPool.optJSONArray(defaultFixHeadKey);

            if (jFixHead != null && jFixHead.length() > 0)
                jResult.put("fix_head", jFixHead);
        }

        String includePageFootState = getIncludePageFootState(jSysCfg, jPage);
        if ("1".equals(includePageFootState) || "2".equals(includePageFootState)) {


            String footKey = "foot";
            String fixFootKey = "fix_foot_" + pageType;
            String defaultFixFootKey = "fix_foot";

            if ("2".equals(includePageFootState)) {
                footKey = pageType + "_foot";
                fixFootKey = "fix_" + pageType + "_foot";
                defaultFixFootKey = "";
            }

            JSONArray jPageFoot = mLayoutPool.optJSONArray(footKey);

            if (jPageFoot == null || jPageFoot.length() == 0) {
                jPageFoot = hLayoutPool.optJSONArray(footKey);
                if (jPageFoot == null) {
                    jPageFoot = new JSONArray();
                }
            }

            int l = jPageFoot.length();
            for (int i = 0; i < l; i++) {
                jPageFoot.getJSONObject(i).put("isFoot", true);
            }

            jResult.put("foot", jPageFoot);

            JSONArray jFixFoot = hLayoutPool.optJSONArray(fixFootKey);
            if (jFixFoot == null || jFixFoot.length() == 0 || StringUtils.isNotBlank(defaultFixFootKey))
                jFixFoot = hLayoutPool.optJSONArray(defaultFixFootKey);

            if (jFixFoot != null && jFixFoot.length() > 0)
                jResult.put("fix_foot", jFixFoot);
        }

        if (StringUtils.isNotBlank(pageType)) {
            JSONArray jFixPage = hLayoutPool.optJSONArray("fix_" + pageType);
            if (jFixPage != null)
                jResult.put("fix_page", jFixPage);
        }

        return jResult;

    }


    /* ******前台***** 结束 */

    @Override
    public boolean shopRelease(String merchantId) throws Exception {
        // 店铺发布
        // 这个操作将当前店铺的正在使用的专用设置设为优先使用配置

        boolean isOk = false;
        // Copies the working state to the storefront keys. A blank merchant gives false without
        // any write.
        if (StringUtils.isBlank(merchantId)) {
            return isOk;
        }
        // 当前店铺使用的页面版式编号列表
        List<String> pageIds = new Vector<String>();
        // 当前店铺使用的分类列关联数据的编号列表
        List<String> columnIds = new Vector<String>();

        // Layouts are collected for shared pages as well as merchant pages, because a merchant may
        // store its own layout for a shared page under merchantId_pageId_layout.
        JSONObject jHeadMerchantPagePool = getPagePool();
        if (jHeadMerchantPagePool != null) {
            Iterator it = jHeadMerchantPagePool.sortedKeys();
            while (it.hasNext()) {
                String pageId = (String) it.next();
                pageIds.add(merchantId + "_" + pageId + "_layout");
            }
        }


        JSONObject jPagePool = getPagePool(merchantId);
        if (jPagePool != null) {
            Iterator it = jPagePool.sortedKeys();
            while (it.hasNext()) {
                String pageId = (String) it.next();
                pageIds.add(merchantId + "_" + pageId + "_layout");
            }
        }

        // Only flagged columns have relation objects, so unflagged ones give a null id and are
        // left out of the list.
        JSONObject jColumnPool = getColumnPool(merchantId);
        Iterator it = jColumnPool.sortedKeys();
        while (it.hasNext()) {
            String columnId = (String) it.next();
            JSONObject jColumn = jColumnPool.optJSONObject(columnId);

            // 分类列数据

            String id = getColumnRelationObjectId(merchantId, jColumn, true);

            if (StringUtils.isNotBlank(id)) {
                columnIds.add(id);
            }
        }


        // 需要发布的对象

        JSONObject jOPagePool = getJsonObject(merchantId + "_page_pool");
        // Whole records are read, not their inner maps, so each copy keeps its "columns", "pages",
        // "sorts", "layouts" or "config" wrapper and only its "id" is changed.
        JSONObject jOPagesSort = getJsonObject(merchantId + "_page_sort");
        JSONObject jOLayoutPool = getJsonObject(merchantId + "_layout_pool");
        JSONObject jOColumnPool = getJsonObject(merchantId + "_column_pool");
        JSONObject jOGC = getJsonObject(merchantId+"_shop_global_config");

        // Blank contents are dropped, which leaves out pages without a stored layout; each loaded
        // object keeps the "id" it was saved with, and that id is extended below.
        List<JSONObject> pageList = getListDataByIds(pageIds, false);
        List<JSONObject> columnList = getListDataByIds(columnIds, false);

        // isOk is overwritten by each save, so the result reflects only the last save attempted,
        // and stays false when no working record exists.
        if (jOPagePool != null) {
            jOPagePool.put("id", merchantId + "_page_pool_release");
            isOk = saveJsonObject(jOPagePool);
        }
        if (jOPagesSort != null) {
            jOPagesSort.put("id", merchantId + "_page_sort_release");
            isOk = saveJsonObject(jOPagesSort);
        }
        if (jOLayoutPool != null) {
            jOLayoutPool.put("id", merchantId + "_layout_pool_release");
            isOk = saveJsonObject(jOLayoutPool);
        }
        if (jOColumnPool != null) {
            jOColumnPool.put("id", merchantId + "_column_pool_release");
            isOk = saveJsonObject(jOColumnPool);
        }
        if (jOGC != null) {
            jOGC.put("id",merchantId+"_shop_global_config_release");
            isOk = saveJsonObject(jOGC);
        }

        // A layout saved as "m1_pg_3_layout" is released as "m1_pg_3_layout_release".
        for (JSONObject json : pageList) {
            String id = json.optString("id") + "_release";

            json.put("id", id);
            isOk = saveJsonObject(json);

            // Writes null content to the key "<layoutId>_release_cache" after each released layout
            // is saved.
            String cacheId = id + "_cache";
            clearJsonObject(cacheId);
        }

        for (JSONObject json : columnList) {
            String id = json.optString("id") + "_release";
            json.put("id", id);
            isOk = saveJsonObject(json);
        }

        return isOk;

    }

    // 暂时不完善缓存的处理
    @Override
    public boolean shopOriginal(String merchantId) throws Exception {
        // Reverse of shopRelease: released records are copied back over the working keys,
        // replacing any unreleased edits.
        boolean isOk = false;
        if (StringUtils.isBlank(merchantId)) {
            return isOk;
        }
        // 当前店铺已发布的页面版式编号列表
        List<String> pageIds = new Vector<String>();
        // 当前店铺已发布的分类列关联数据的编号列表
        List<String> columnIds = new Vector<String>();

        // Layout ids are built from the shared pool and the released merchant pool, so a page
        // added after the last release has no released layout and is skipped.
        JSONObject jHeadMerchantPagePool = getPagePool();
        if (jHeadMerchantPagePool != null) {
            Iterator it = jHeadMerchantPagePool.sortedKeys();
            while (it.hasNext()) {
                String pageId = (String) it.next();
                pageIds.add(merchantId + "_" + pageId + "_layout_release");
            }
        }


        JSONObject jPagePool = getShopPagePool(merchantId);
        if (jPagePool != null) {
            Iterator it = jPagePool.sortedKeys();
            while (it.hasNext()) {
                String pageId = (String) it.next();
                pageIds.add(merchantId + "_" + pageId + "_layout_release");
            }
        }

        JSONObject jColumnPool = getShopColumnPool(merchantId);
        Iterator it = jColumnPool.sortedKeys();
        while (it.hasNext()) {
            String columnId = (String) it.next();
            JSONObject jColumn = jColumnPool.optJSONObject(columnId);

            // 分类列数据

            String id = getShopColumnRelationObjectId(merchantId, jColumn, true);

            if (StringUtils.isNotBlank(id)) {
                columnIds.add(id);
            }
        }


        // 需要恢复的对象


        JSONObject jOPagePool = getJsonObject(merchantId + "_page_pool_release");
        JSONObject jOPagesSort = getJsonObject(merchantId + "_page_sort_release");
        JSONObject jOLayoutPool = getJsonObject(merchantId + "_layout_pool_release");
        JSONObject jOColumnPool = getJsonObject(merchantId + "_column_pool_release");
        JSONObject jOGC = getJsonObject(merchantId + "_shop_global_config_release");

        // Only released layouts and flagged released relation objects are restored; working
        // records that have no released counterpart are left as they are.
        List<JSONObject> pageList = getListDataByIds(pageIds, false);
        List<JSONObject> columnList = getListDataByIds(columnIds, false);

        if (jOPagePool != null) {
            jOPagePool.put("id", merchantId + "_page_pool");
            isOk = saveJsonObject(jOPagePool);
        }
        if (jOPagesSort != null) {
            jOPagesSort.put("id", merchantId + "_page_sort");
            isOk = saveJsonObject(jOPagesSort);
        }
        if (jOLayoutPool != null) {
            jOLayoutPool.put("id", merchantId + "_layout_pool");
            isOk = saveJsonObject(jOLayoutPool);
        }
        if (jOColumnPool != null) {
            jOColumnPool.put("id", merchantId + "_column_pool");
            isOk = saveJsonObject(jOColumnPool);
        }
        if (jOGC != null) {
            jOGC.put("id",merchantId + "_shop_global_config");
            isOk = saveJsonObject(jOGC);
        }

        // The working id is restored by removing the "_release" text from the stored id, e.g.
        // "m1_pg_3_layout_release" becomes "m1_pg_3_layout".
        for (JSONObject json : pageList) {
            String id = json.optString("id").replace("_release", "");
            json.put("id", id);
            isOk = saveJsonObject(json);
        }

        for (JSONObject json : columnList) {
            String id = json.optString("id").replace("_release", "");
            json.put("id", id);
            isOk = saveJsonObject(json);
        }

        return isOk;

    }

    /**
     * Storefront config from the released record; changes made through setGlobalConfig or
     * applyShopTheme appear here only after shopRelease.
     */
    @Override
    public JSONObject getShopGlobalConfig(String merchantId) throws Exception {

        if (StringUtils.isBlank(merchantId)) {
            return new JSONObject();
        }
        JSONObject json = getJsonObject(merchantId + "_shop_global_config_release");
        if (json == null) {
            return new JSONObject();
        }
        JSONObject jConfig = json.optJSONObject("config");

        if (jConfig == null) {
            return new JSONObject();
        } else {
            return jConfig;
        }
    }

    /**
     * System-wide settings such as "pageSortType" and "layoutMgtConfig" sit under "config" in
     * "shop_sys_global_config"; an empty object is returned when the record or the map is missing.
     */
    @Override
    public JSONObject getSysGlobalConfig() throws Exception {
        JSONObject json = getJsonObject("shop_sys_global_config");
        if (json == null)
            return new JSONObject();
        JSONObject jConfig = json.optJSONObject("config");
        if (jConfig == null)
            return new JSONObject();
        else
            return jConfig;
    }

    /**
     * Unlike the other config getters, the whole stored record is returned without unwrapping an
     * inner map.
     */
    @Override
    public JSONObject getColumnListConfig() throws Exception {
        JSONObject json = getJsonObject("shop_column_list_config");
        if (json == null)
            return new JSONObject();
        else
            return json;
    }


    /**
     * Working merchant config under "config" at merchantId + "_shop_global_config"; this is the
     * map setGlobalConfig updates.
     */
    @Override
    public JSONObject getGlobalConfig(String merchantId) throws Exception {
        if (StringUtils.isBlank(merchantId)) {
            return new JSONObject();
        }

        JSONObject json = getJsonObject(merchantId + "_shop_global_config");
        if (json == null) {
            return new JSONObject();
        }

        JSONObject jConfig = json.optJSONObject("config");
        if (jConfig == null)
            return new JSONObject();
        else
            return jConfig;


    }

    // 私有方法
    private boolean saveGlobalConfig(String merchantId, JSONObject jConfig) throws Exception {
        // Replaces the whole working config record with a new wrapper around the given map.
        if (jConfig == null)
            return false;

        String id = merchantId + "_shop_global_config";
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("config", jConfig);

        return saveJsonObject(json);
    }


    /**
     * Read-modify-write of the whole config map: the key must pass
     * ShopUtil.validateShopGlobalConfigKey, a null value is rejected, and an existing value under
     * the key is replaced.
     */
    @Override
    public boolean setGlobalConfig(String merchantId, String key, String value) throws Exception {
        if (!ShopUtil.validateShopGlobalConfigKey(key)) {
            return false;
        }
        if (value == null)
            return false;
        JSONObject jConfig = getGlobalConfig(merchantId);
        jConfig.put(key, value);
        return saveGlobalConfig(merchantId, jConfig);
    }

    /**
     * Same flow as the string overload, storing a nested object under the key.
     */
    @Override
    public boolean setGlobalConfig(String merchantId, String key, JSONObject value) throws Exception {
        if (!ShopUtil.validateShopGlobalConfigKey(key)) {
            return false;
        }
        if (value == null)
            return false;
        JSONObject jConfig = getGlobalConfig(merchantId);
        jConfig.put(key, value);
        return saveGlobalConfig(merchantId, jConfig);
    }


    /**
     * When the system config has no "layoutMgtConfig", a default object with a "global" entry is
     * used, so the per-type lookup still has a global fallback.
     */
    private JSONObject getSysLayoutMgtConfig(JSONObject jSysCfg) throws Exception {

        JSONObject jLayoutMgtCfg = jSysCfg.optJSONObject("layoutMgtConfig");

        if (jLayoutMgtCfg == null) {
            jLayoutMgtCfg = new JSONObject("{global:{isIncludePageHead:0,isIncludePageFoot:0}}");
        }

        return jLayoutMgtCfg;
    }


    /**
     * Settings for the page's full type win; otherwise the "global" entry is used, and an empty
     * object is returned when neither exists. An invalid page gives null.
     */
    @Override
    public JSONObject getLayoutMgtConfigByPage(JSONObject jPage) throws Exception {

        if (!ShopUtil.validatePage(jPage)) {
            return null;
        }

        String pageType = ShopUtil.getPageFullType(jPage);


        JSONObject jSysCfg = getSysGlobalConfig();

        JSONObject jLayoutMgtCfg = getSysLayoutMgtConfig(jSysCfg);

        JSONObject jPageLayoutMgtCfg = jLayoutMgtCfg.optJSONObject(pageType);

        if (jPageLayoutMgtCfg == null) {
            jPageLayoutMgtCfg = jLayoutMgtCfg.optJSONObject("global");
        }

        if (jPageLayoutMgtCfg == null) {
            jPageLayoutMgtCfg = new JSONObject();
        }

        return jPageLayoutMgtCfg;
    }

    /**
     * The state string decides head handling: "1" shared head, "2" per-type head, anything else
     * none. The type entry comes first, then "global", and the default is "0".
     */
    private String getIncludePageHeadState(JSONObject jSysGlobalConfig, JSONObject jPage) throws Exception {

        JSONObject jLayoutMgtCfg = getSysLayoutMgtConfig(jSysGlobalConfig);

        String pageType = ShopUtil.getPageFullType(jPage);

        JSONObject jType = jLayoutMgtCfg.optJSONObject(pageType);

        if (jType == null) {
            jType = jLayoutMgtCfg.optJSONObject("global");
        }

        // optString with a default returns "0" when the key is absent, so a missing setting leaves
        // the head out.
        return jType == null ? "0" : jType.optString("includePageHead", "0");

    }

    /**
     * Same lookup as the head state, reading "includePageFoot" instead.
     */
    private String getIncludePageFootState(JSONObject jSysGlobalConfig, JSONObject jPage) throws Exception {

        JSONObject jLayoutMgtCfg = getSysLayoutMgtConfig(jSysGlobalConfig);

        String pageType = ShopUtil.getPageFullType(jPage);

        JSONObject jType = jLayoutMgtCfg.optJSONObject(pageType);

        if (jType == null) {
            jType = jLayoutMgtCfg.optJSONObject("global");
        }

        return jType == null ? "0" : jType.optString("includePageFoot", "0");

    }

    // 状态为"1"或"2"时页面包含页首
    private boolean isIncludePageHead(JSONObject jSysGlobalConfig, JSONObject jPage) throws Exception {

        String state = getIncludePageHeadState(jSysGlobalConfig, jPage);
        return "1".equals(state) || "2".equals(state);
    }

    /**
     * True only for states "1" and "2"; any other value, including the "0" default, means the page
     * has no separate foot.
     */
    private boolean isIncludePageFoot(JSONObject jSysGlobalConfig, JSONObject jPage) throws Exception {
        String state = getIncludePageFootState(jSysGlobalConfig, jPage);
        return "1".equals(state) || "2".equals(state);
    }


    /**
     * An id that fails ShopUtil.validateShopThemeId gives an empty object; a valid id is used
     * directly as the storage key and may give null when nothing is stored.
     */
    @Override
    public JSONObject getShopTheme(String themeId) throws Exception {

        if (!ShopUtil.validateShopThemeId(themeId))
            return new JSONObject();
        else
            return getJsonObject(themeId);

    }

    /**
     * Stores only the theme id under "theme" in the working config, so the storefront sees it
     * after shopRelease copies that config.
     */
    @Override
    public boolean applyShopTheme(String merchantId, String themeId) throws Exception {
        if (StringUtils.isBlank(merchantId) || !ShopUtil.validateShopThemeId(themeId))
            return false;

        return setGlobalConfig(merchantId,"theme", themeId);

    }

    /**
     * Returns the list named "shop_theme_all_list" from the engine's list factory, passing true as
     * the second argument.
     */
    @Override
    public ISortList getShopThemeAllList() throws Exception {

        String listName = "shop_theme_all_list";

        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * Turns a page of sort-list entries into theme objects: ids come from Util.getIds and contents
     * from getListDataByIds; an empty list returns an empty result without a store call.
     */
    @Override
    public List<JSONObject> getShopThemeListData(List<SortListObject> sortList, boolean keepNull) throws Exception {

        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        } else {
            List<String> objIds = Util.getIds(sortList);
            return getListDataByIds(objIds, keepNull);
        }

    }
}
