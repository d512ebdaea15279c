package net.taltevan.isone.modules.credit;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 评价服务。
 * 用来访问用户和商家之间的评价数据，含卖家对买家的评论、买家对商家的评论、以及用户对商品的评论。
 * 也提供针对这些评论的计算分数的方法。
 */
public interface ICreditService {

    /**
     * 评价类型:由商家对用户进行评价
     */
    public final static String APPRAISE_TYPE_MERCHANT2USER = "M2U";

    /**
     * 评价类型:由用户对商家进行评价
     */
    public final static String APPRAISE_TYPE_USER2MERCHANT = "U2M";

    /**
     * 评价类型:由用户对商品进行评价
     */
    public final static String APPRAISE_TYPE_USER2PRODUCT = "U2P";

    /**
     * 评论有无评价内容标志:Y（有）
     */
    public final static String APPRAISE_HAS_COMMENT_Y = "1";

    /**
     * 评论有无评价内容标志:N（没有）
     */
    public final static String APPRAISE_HAS_COMMENT_N = "0";

    /**
     * 评价有效期天数
     */
    public final static int CREDIT_APPRAISE_EXPIRE = 15;// 15天

    /**
     * 评价修改有效期天数
     */
    public final static int CREDIT_APPRAISE_MODIFY_EXPIRE = 30;// 30天

    /**
     * 评价解释有效期天数
     */
    public final static int CREDIT_APPRAISE_EXPLAIN_EXPIRE = 30;// 30天

    /**
     * 评价删除有效期天数
     */
    public final static int CREDIT_APPRAISE_DELETE_EXPIRE = 30;// 30天

    /**
     * 评价匿名有效期天数
     */
    public final static int CREDIT_APPRAISE_ANONYMITY_EXPIRE = 30;// 30天

    /**
     * 信誉规则:店铺每月上限
     */
    public final static int CREDIT_RULE_SHOP_MONTHLY_TOP = 3;

    /**
     * 信誉规则:商品每月上限
     */
    public final static int CREDIT_RULE_PRODUCT_MONTHLY_TOP = 18;

    /**
     * 信誉规则:用户每月上限
     */
    public final static int CREDIT_RULE_USER_MONTHLY_TOP = 6;

    /**
     * 创建针对商品和用户的评论信息
     * @param userId	评价人
     * @param merchantId	客户ID
     * @param productId		商品的ID
     * @return				返回true成功，返回false失败，返回其他结果代表其他意义结果
     * @throws Exception	抛出异常
     */
    String creatingAppraise(String userId, String merchantId, String productId, JSONArray params) throws Exception;

    /**
     * 创建针对服务的评价信息
     * @param userId	评价人
     * @param merchantId	客户ID
     * @param productId		商品的ID
     * @return				返回true成功，返回false失败，返回其他结果代表其他意义结果
     * @throws Exception	抛出异常
     */
    public String creatingServiceAppraise(String userId, String merchantId,String productId,JSONArray params) throws Exception;

    /**
     * 修改评论
     * @param userId	用户ID	
     * @param appId	卖家ID
     * @param sortkey 旧的评论的ID
     * @param comment 新的评论
     * @throws Exception
     */
    void modifyAppraise(String userId, String appId, String sortkey, String comment) throws Exception;

    /**
     * 将单条评论设置为匿名评论
     * @param appId	卖家ID
     * @param sortkey 需要匿名的评论的ID 	
     * @throws Exception
     */
    boolean anonymityAppraise(String appId, String sortkey) throws Exception;

    /**
     * 为评论添加解释
     * @param explainAppraise 说明语
     * @param appId	卖家ID
     * @param sortkey	该评论的ID
     * @throws Exception
     */
    boolean explainAppraise(String explainAppraise, String appId, String sortkey) throws Exception;

    /**
     * 删除单条评论
     * @param appId 卖家ID
     * @param sortkey 需要删除的评论ID
     * @throws Exception
     */
    boolean deleteAppraise(String appId, String sortkey) throws Exception;

    /**
     * 根据评价计算目标的分数，包括商户、商品、用户
     * @param appraisePojoObj	评价json对象
     * @throws Exception
     */
    void makeGoal(JSONObject appraisePojoObj) throws Exception;

    /**
     * 获取商户的信誉分数
     * @param merchantId	商户ID
     * @return	返回商户的信誉分数
     */
    JSONObject getMerchantCreditGoal(String merchantId) throws Exception;

    /**
     * 获取用户的信誉分数
     * @param userId	用户ID
     * @return	返回用户的信誉分数
     * @throws Exception
     */
	JSONObject getUserCreditGoal(String userId) throws Exception;

	/**
	 * 获取商家对用户的评价列表
	 * @param merchantId  商家的ID
	 * @return	排序结果集
	 * @throws Exception
	 */
	ISortList getMerchantToUsersAppraise(String merchantId) throws Exception;

	/**
	 * 获取用户对商家的评价列表
	 * @param merchantId	商家的ID
	 * @return	排序结果集
	 * @throws Exception
	 */
	ISortList getMerchantFromUsersAppraise(String merchantId) throws Exception;

	/**
	 * 获取用户对商家的评价列表
	 * @param userId	用户的ID
	 * @return	排序结果集
	 * @throws Exception
	 */
	ISortList getUserToMerchantsAppraise(String userId) throws Exception;

	/**
	 * 获取用户对商品的评价列表
	 * @param userId	用户的ID
	 * @return	排序结果集
	 * @throws Exception
	 */
	ISortList getUserToMerchantProductAppraise(String userId) throws Exception;

	/**
	 * 获取商家对用户的评价列表
	 * @param userId	用户的ID
	 * @return	排序结果集
	 * @throws Exception
	 */
	ISortList getUserFromMerchantsAppraise(String userId) throws Exception;

	/**
	 * 根据排序列表的结果获取评价数据
	 * @param list 结果集
	 * @param obtain  附加参数
	 * @return	返回组合后的结果集
	 * @throws Exception
	 */
	List<JSONObject> getAppraiseListData(List<SortListObject> list, String obtain) throws Exception;

	/**
	 * 返回指定评价id的评价
	 * @param ids	评价的ID
	 * @return	该评价的json对象
	 * @throws Exception
	 */
	List<JSONObject> getAppraiseListData(List<String> ids) throws Exception;

	/**
	 * 返回指定评价id的评价
	 * @param id	评价的ID
	 * @return	该评价json对象
	 * @throws Exception
	 */
	JSONObject getAppraise(String id) throws Exception;

	/**
	 * 将指定的id加入索引队列
	 * @param id	需要加入索引队列的id
	 * @throws Exception
	 */
	void addIndexingQue(String id) throws Exception;

	/**
	 * 根据键值列表id，获取结果集
	 * @param id 键值排序列表ID
	 * @return	排序结果集
	 * @throws Exception
	 */
	ISortList getSortList(String id) throws Exception;

	/**
	 * kv数据库取值
	 * @param id 键值
	 * @return	取值的json对象
	 * @throws Exception
	 */
	JSONObject getJson(String id) throws Exception;

	/**
	 * kv数据库存值
	 * @param object 存放的值为json对象
	 * @throws Exception
	 */
	void saveJson(JSONObject object) throws Exception;

    /**
     * 获取商品的信誉分数
     * @param productId	商品ID
     * @return		返回商品的信誉分数
     * @throws Exception
     */
	JSONObject getProductCreditGoal(String productId) throws Exception;

	/**
	 * 获取用户对商品的评价列表
	 * @param productId	商品的ID
	 * @return		结果集排序
	 * @throws Exception
	 */
	ISortList getProductFromUsersAppraise(String productId) throws Exception;

}
