package net.taltevan.isone.modules.businessrange;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 商户根据自己的资质证书等客观状态的不同，在业务范围上各有差异。
 * <p/>
 * 一个商户所拥有的一个“业务范围集”，由多个“范围项”组成，一个“范围项”标示针对“商户分类”的一个业务范围状态。
 */
public interface IBusinessRangeSetService {
    /**
     * 添加新的“业务范围集”
     *
     * @param jData      新的一个“业务范围集”数据，格式参考Element.json相关数据节点。
     * @param merchantId 业务范围集所属的商户编码
     * @return 新的“业务范围集”在结构化对象中的编码
     * @throws Exception
     */
    public String addBusinessRangeSet(JSONObject jData, String merchantId)
            throws Exception;

    /**
     * 删除“业务范围集”及其对应的“范围项”集合。
     *
     * @param id “业务范围集”编码
     * @throws Exception
     */
    public void deleteBusinessRangeSet(String id) throws Exception;

    /**
     * 更新业务范围集信息。
     *
     * @param jData “业务范围集”数据，格式参考Element.json相关数据节点。
     * @throws Exception
     */
    public void updateBusinessRangeSet(JSONObject jData)
            throws Exception;

    /**
     * 根据id获取业务范围集为结构化对象。
     *
     * @param id “业务范围集”编码
     * @return
     * @throws Exception
     */
    public JSONObject getBusinessRangeSet(String id) throws Exception;

    /**
     * 获取“业务范围集”列表。
     *
     * @param merchantId 商户编码
     * @return
     * @throws Exception
     */
    public ISortList getList(String merchantId)
            throws Exception;

    /**
     * 获取列表上的“业务范围集”结构化对象。
     *
     * @param merchantId 商户编码
     * @return
     * @throws Exception
     */
    public List<JSONObject> getBusinessRangeSetList(String merchantId)
            throws Exception;

    /**
     * This loads range-set records for the given ids. The meaning of isDeep is up to the
     * implementation.
     */
    public List<JSONObject> getListDataByIds(List<String> idList, boolean isDeep)
            throws Exception;

    /**
     * This is the same as getListDataByIds, but it takes entries taken from getList.
     */
    public List<JSONObject> getListData(List<SortListObject> list,
                                        boolean isDeep) throws Exception;
}
