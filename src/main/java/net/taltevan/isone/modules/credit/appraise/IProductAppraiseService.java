package net.taltevan.isone.modules.credit.appraise;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 用户评价商品
 */
public interface IProductAppraiseService {

    /**
     * 添加到商品评价索引队列
     * 
     * @param apprId
     * @throws Exception
     */
    public void addIndexingQue(String apprId) throws Exception;

    /**
     * 添加到实时队列
     * 
     * @param apprId
     * @throws Exception
     */
    public void addOnRealTimeQue(String apprId) throws Exception;

    /**
     * 获取评价ID
     * 
     * @param orderId
     * @param productId
     * @param skuId
     * @return
     * @throws Exception
     */
    public String getAppraiseId(String orderId, String productId, String skuId) throws Exception;

    /**
     * 获取相关评价ID
     * 
     * @param apprId
     * @return
     * @throws Exception
     */
    public String getRelAppraiseId(String apprId) throws Exception;

    /**
     * 用户评价商品（订单多点评价）<br>
     * jData: isAnonymity--是否匿名<br>
     * attach,tags,certifyState...
     * 
     * @param orderId
     * @param userId
     * @param jAppraise
     *            jData:star(整数，0-5)，<br>
     *            caption（好中差评） "太好了！" 、"还不错！"、"测评一般"、好评 "不推荐！"，差评 "太差评！"<br>
     *            comment, images, len...
     * @return
     * @throws Exception
     */
    public JSONObject addAppraise(String orderId, String userId, JSONObject jAppraise) throws Exception;

    /**
     * 用户评价商品
     * 
     * @param orderId
     * @param userId
     * @param productId
     * @param skuId
     * @param jAppraise
     * @return
     * @throws Exception
     */
    public JSONObject addAppraise(String orderId, String userId, String productId, String skuId, JSONObject jAppraise) throws Exception;

    /**
     * 用户追加评价信息
     * 
     * @param apprId
     * @param userId
     * @param jRelAppraise
     * @return
     * @throws Exception
     */
    public JSONObject addRelAppraise(String apprId, String userId, JSONObject jRelAppraise) throws Exception;

    /**
     * 添加回复（追评的回复）
     * 
     * @param apprId
     * @param userId
     * @param jReply
     *            userId, toIsReply, toUserId, toReplyId, toCaption, caption, text
     * @return
     * @throws Exception
     */
    public JSONObject addAppraiseReply(String apprId, String userId, JSONObject jReply) throws Exception;

    /**
     * 删除回复
     * 
     * @param apprId
     * @param userId
     * @param replyId
     * @return
     * @throws Exception
     */
    public JSONObject deleteAppraiseReply(String apprId, String userId, String replyId) throws Exception;

    /**
     * 更新评价审核状态
     * 
     * @param apprId
     * @param srcUserId
     * @param toCertifyState
     * @param toCertifyReason
     * @return
     * @throws Exception
     */
    public JSONObject updateAppraiseCertifyState(String apprId, String srcUserId, String toCertifyState, String toCertifyReason) throws Exception;

    /**
     * 更新评价回复的审核状态
     * 
     * @param apprId
     * @param srcUserId
     * @param replyId
     * @param toCertifyState
     * @param toCertifyReason
     * @return
     * @throws Exception
     */
    public JSONObject updateAppraiseReplyCertifyState(String apprId, String srcUserId, String replyId, String toCertifyState, String toCertifyReason) throws Exception;

    /**
     * 获取评价信息
     * 
     * @param apprId
     * @return
     * @throws Exception
     */
    public JSONObject getAppraise(String apprId) throws Exception;

    /**
     * 获取追评事件
     * 
     * @param relApprId
     * @return
     * @throws Exception
     */
    public JSONObject getRelAppraise(String relApprId) throws Exception;

    /**
     * 获取某个订单下对某个商品的评价
     * 
     * @param orderId
     * @param productId
     * @param skuId
     * @return
     * @throws Exception
     */
    public JSONObject getAppraise(String orderId, String productId, String skuId) throws Exception;

    /**
     * 获取评价信息
     * 
     * @param orderId
     * @param userId
     * @return
     * @throws Exception
     */
    public JSONObject getAppraise(String orderId, String userId) throws Exception;

    /**
     * 更新评价状态
     * 
     * @param apprId
     * @param beShowFront
     * @param beTop
     * @return
     * @throws Exception
     */
    public boolean updateAppraiseState(String apprId, boolean beShowFront, boolean beTop) throws Exception;

    /**
     * 获取评价列表
     * 
     * @param productId
     * @return
     * @throws Exception
     */
    public ISortList getAppraiseList(String productId) throws Exception;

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
