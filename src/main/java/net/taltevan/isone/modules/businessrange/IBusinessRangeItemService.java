package net.taltevan.isone.modules.businessrange;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 一个业务范围集由多个"范围项"组成，一个"范围项"表示一个状态非空的"商户分类"的业务范围描述。
 * 见 {@link net.taltevan.isone.modules.businessrange.IBusinessRangeSetService}
 */
public interface IBusinessRangeItemService {

    /**
     * In checkBusinessRange, "1" supports the node and every descendant. "2" supports only the
     * node that carries it.
     */
    public final static String STATE_ALL_SUPPORTED = "1";
    public final static String STATE_PARTLY_SUPPORTED = "2";

    /**
     * 添加新的“业务范围项”
     *
     * @param jItem 业务范围项记录
     * @return 新的记录编码
     * @throws Exception
     */
    public String addBusinessRangeItem(JSONObject jItem) throws Exception;

    /**
     * 删除“业务范围项”及其所有上级业务范围项（状态不为空时）。
     *
     * @param id 业务范围项编码
     * @throws Exception
     */
    public void deleteBusinessRangeItem(String id) throws Exception;

    /**
     * 删除“业务范围项”及其所有上级业务范围项（状态不为空时）。
     *
     * @param businessRangeSetId 业务范围编码
     * @param columnId           对应的商户分类编码
     * @throws Exception
     */
    public void deleteBusinessRangeItem(
            String businessRangeSetId, String columnId,
            boolean updateListData) throws Exception;

    /**
     * 更新业务范围项记录
     *
     * @param jItem 业务范围项记录
     * @throws Exception
     */
    public void updateBusinessRangeItem(JSONObject jItem) throws Exception;

    /**
     * 获取“业务范围项”记录
     *
     * @param id 业务范围项编码。
     * @return
     * @throws Exception
     */
    public JSONObject getBusinessRangeItem(String id)
            throws Exception;

    /**
     * 获取“业务范围项”记录。如果不存在则返回空。
     *
     * @param businessRangeSetId 业务范围编码
     * @param columnId           对应的商户分类编码
     * @return
     * @throws Exception
     */
    public JSONObject getBusinessRangeItem(String businessRangeSetId,
                                           String columnId) throws Exception;

    /**
     * 获取“业务范围项”列表
     *
     * @param businessRangeSetId 业务范围编码
     * @return
     * @throws Exception
     */
    public ISortList getList(String businessRangeSetId)
            throws Exception;

    /**
     * 获取该业务范围集的所有业务范围项列表。
     *
     * @param businessRangeSetId - 业务范围编码
     * @return
     * @throws Exception
     */
    public List<JSONObject> getBusinessRangeItemList(String businessRangeSetId)
            throws Exception;

    /**
     * This loads item records for the given ids. The meaning of isDeep is up to the
     * implementation.
     */
    public List<JSONObject> getListDataByIds(List<String> idList, boolean isDeep)
            throws Exception;

    /**
     * This is the same as getListDataByIds, but it takes entries taken from a sorted list.
     */
    public List<JSONObject> getListData(List<SortListObject> list,
                                        boolean isDeep) throws Exception;
}
