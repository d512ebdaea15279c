/*
 * Holds the string and number constants shared by the credit module: appraisal type codes, day
 * limits, configuration keys, certification states and flag values. AppraiseUtil compares
 * appraisal data with the certification states, and AfterServiceAppraiseUtil uses the after-sale
 * type code in its searches.
 */
package net.taltevan.isone.modules.credit;

public class CreditConstants {
	public final static String MerchantCreditGradeRule_Default="MerchantCreditGradeRule_100";
	public final static String MerchantAppraiseOptions_Default="MerchantAppraiseOptions_100";
	
    public final static String APPRAISE_TYPE_MERCHANT2USER = "M2U";//商家对用户评论
    public final static String APPRAISE_TYPE_USER2PRODUCT = "U2P";//用户对商品评论
    /**
     * This is the type AfterServiceAppraiseUtil sets on its appraisal-count searches.
     */
    public final static String APPRAISE_TYPE_USER2PRODUCT_AFTERSERVICE = "U2P_AS";//用户对商品售后评论
    public final static String APPRAISE_TYPE_USER2MERCHANT = "U2M";//用户对商家评论
    
    public final static String APPRAISE_HAS_COMMENT_Y = "1";//评论-有内容
    public final static String APPRAISE_HAS_COMMENT_N = "0";//评论-无内容
    
    /**
     * These limits are in days, so a millisecond comparison needs 86,400,000 ms per day.
     */
    public final static int    CREDIT_APPRAISE_EXPIRE = 15;        //评论过期时长（15天内）
    public final static int    CREDIT_APPRAISE_MODIFY_EXPIRE = 30;        //是否可修改评论（30天内）
    public final static int    CREDIT_APPRAISE_EXPLAIN_EXPIRE = 30;        //评论解释过期时长
    public final static int    CREDIT_APPRAISE_DELETE_EXPIRE = 30;        //评论删除过期时长
    public final static int    CREDIT_APPRAISE_ANONYMITY_EXPIRE = 30;        //匿名评论过期时长
    
    
    
    //================用于获取配置相关==============================================
    public final static int    CREDIT_RULE_SHOP_MONTHLY_TOP = 3;        //商铺月均评分上限
    /**
     * Like the shop cap above, this is a monthly scoring ceiling, here for products and on the
     * next line for users.
     */
    public final static int    CREDIT_RULE_PRODUCT_MONTHLY_TOP = 18;        //商品月均评分上限
    public final static int    CREDIT_RULE_USER_MONTHLY_TOP = 6;        //用户月均评分上限


    /**
     * Keys under which the configuration list for each appraisal type is kept, one per type code
     * above.
     */
    public final static String APPRAISE_MERCHANT2USER_ALL = "m2u_all";//用于存放所有商家对用户评论的配置列表
    public final static String APPRAISE_USER2PRODUCT_ALL = "u2p_all";//用于存放所有用户对商品评论的配置列表
    public final static String APPRAISE_USER2PRODUCT_AFTERSERVICE_ALL = "u2p_as_all";//用于存放所有用户对商品售后评论的配置列表
    public final static String APPRAISE_USER2MERCHANT_ALL = "u2m_all";//用于存放所有用户对商家评论的配置列表
    //==============================================================
    
    
    public final static String CERTIFY_STATE_NOT = "0";//未审核
    /**
     * AppraiseUtil.getCertifyStateName compares the stored certifyState with this and the next
     * value; any other value, including a missing one, reads as not certified (0).
     */
    public final static String CERTIFY_STATE_PASS = "1";//审核通过
    public final static String CERTIFY_STATE_NOTPASS = "2";//审核未通过
    
    /**
     * Waiting-certification flags, kept as the text 0 and 1 like the certify states.
     */
    public final static String WAITING_CERTIFY_STATE_NO = "0";
    public final static String WAITING_CERTIFY_STATE_YES = "1";
    
    public final static String PRODUCT_APPRAISE_ORDER_ID = "orderId_0";
    public final static String PRODUCT_APPRAISE_PRODUCT_SKUID = "skuId_0";
    
    /**
     * String flags, the same type as the hasPic value returned by AppraiseUtil.getHasPic.
     */
    public final static String HAS_PICTURES_NO = "0";
    public final static String HAS_PICTURES_YES = "1";

}
