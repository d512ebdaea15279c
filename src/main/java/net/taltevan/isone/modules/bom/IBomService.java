package net.taltevan.isone.modules.bom;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IBomService {

    /**
     * The objtype is part of the list name "Bom_<objId>_<objtype>", so one objId keeps a separate
     * BOM list for each objtype.
     */
    public static final int OBJTYPE_ARTICLE = 0;
    public static final int OBJTYPE_COMBINATION = 100;

    /**
     * 新增
     * @param jBom BOM对象
     * @return BOM id
     * @throws Exception
     */
    public String addBom(final JSONObject jBom) throws Exception;

    /**
     * 删除
     * @param BomId BOM id
     * @throws Exception
     */
    public void deleteBom(final String BomId) throws Exception;

    /**
     * 更新
     * @param jBom BOM对象
     * @throws Exception
     */
    public void updateBom(final JSONObject jBom) throws Exception;

    /**
     * 根据BOM Id获得BOM信息
     * @param bomId
     * @return
     * @throws Exception
     */
    public JSONObject getBom(String bomId) throws Exception;

    /**
     * Returns a page of entries from the BOM list of objId and objtype, starting at begin.
     */
    public List<SortListObject> getBomListByPage(
            final String objId,
            final int objtype,
            final int begin,
            final int number,
            final String orderBy) throws Exception;

    /**
     * Gives the sort list of BOM ids kept for objId and objtype.
     */
    ISortList getBomList(String objId,
                         final int objtype) throws Exception;

    /**
     * 得到SORTLIST中对应的对象
     *
     * @param sortList                    SORTLIST
     * @param isRetNullIfNoCloumnContent 是否允许返回null
     * @return 得到的对象列表
     * @throws Exception
     */
    List<JSONObject> getListData(final List<SortListObject> sortList, final boolean isRetNullIfNoCloumnContent) throws Exception;

    /**
     * 获取新的BOM id
     *
     * @return String
     */
    String getNewBomId() throws Exception;

    /**
     * Removes every BOM under OBJTYPE_COMBINATION for productid, both the stored content and the
     * list entries.
     */
    public void clearSmallProducts(String productid) throws Exception;
}
