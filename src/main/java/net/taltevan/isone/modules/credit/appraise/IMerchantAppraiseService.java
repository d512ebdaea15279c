package net.taltevan.isone.modules.credit.appraise;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 用户评价商户(服务)
 */
public interface IMerchantAppraiseService {

    /**
     * 添加到服务评价索引队列
     * 
     * @param apprId
     * @throws Exception
     */
    public void addIndexingQue(String apprId) throws Exception;

    /**
     * 用户评价商户
     * 
     * @param orderId
     * @param sellerId
     * @param productId
     * @param jAppraise
     *            星级：descStar（物流），servStar（服务），rateStar（综合），qualityStar（质量）， afterServiceStar（售后）
     * @return
     * @throws Exception
     */
    public JSONObject addAppraise(String orderId, String sellerId, String productId, JSONObject jAppraise) throws Exception;

    /**
     * 获取评价信息
     * 
     * @param apprId
     * @return
     * @throws Exception
     */
    public JSONObject getAppraise(String apprId) throws Exception;

    /**
     * 获取评价信息
     * 
     * @param orderId
     * @param sellerId
     * @return
     * @throws Exception
     */
    public JSONObject getAppraise(String orderId, String sellerId) throws Exception;

    /**
     * 更新评价状态
     * 
     * @param apprId
     * @param showFront
     * @param top
     * @return
     * @throws Exception
     */
    public boolean updateAppraiseState(String apprId, boolean showFront, boolean top) throws Exception;

    /**
     * 获取评价列表
     * 
     * @param sellerId
     * @return
     * @throws Exception
     */
    public ISortList getAppraiseList(String sellerId) throws Exception;

    /**
     * 获取完整评价对象
     * 
     * @param listData
     * @param beCertify
     *            是否只提取审核通过的评价对象
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListData(List<SortListObject> listData, boolean beCertify) throws Exception;

    /**
     * 通过ID获取完整评价对象
     * 
     * @param listData
     * @param beState
     *            是否只提取审核通过的评价对象
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListDataByIds(List<String> listData, boolean beState) throws Exception;

}
