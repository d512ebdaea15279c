package net.taltevan.isone.modules.merchant;

/**
 * All state values are strings and are compared as text. Several of them are repeated with equal
 * values in IMerchantService.
 */
public class MerchantConstants {
    public static final String MERCHANT_ID_DEFAULT = "m_100";
    public static final String MERCHANT_TYPE_COMMON = "0";
    public static final String MERCHANT_TYPE_SYSTEM = "1";
    //please use the final value, do not construct other value anywhere else.
    //目前 “所有商家”，“商家排序列表” 仅供调试使用
    public static final String COLUMNID_MERCHANT_ALL = "col_merchant_all";
    public static final String COLUMNID_MERCHANT_NEEDCERTIFY_UPDATE = "col_merchant_needcertify_update";
    public static final String COLUMNID_MERCHANT_NEEDCERTIFY_ADD = "col_merchant_needcertify_add";
    public static final String COLUMNID_MERCHANT_CERTIFY_NOTPASS = "col_merchant_certify_notPass";
    public static final String COLUMNID_MERCHANT_GRADE = "col_merchant_merchantgrade";
    public static final String COLUMNID_MERCHANT_MAINSORT = "col_merchant_sort";
    public static final String COLUMNID_MERCHANT_OTHERSORT = "col_merchant_othersort";
    public static final String COLUMNID_MERCHANT_EQUITY = "col_merchant_equity";
    public static final String COLUMN_ID_CROSS_BORDER_MERCHANT = "c_cross_border_merchant";
    public static final String COLUMN_ID_FAST_DELIVERY_MERCHANT = "c_fast_delivery_merchant";
    public static final String COLUMN_ID_B2B_MERCHANT = "c_b2b_merchant";
    public static final String MERCHANT_GRADE_ROOT = "col_merGrade_100";
    /**
     * this is for merchant certifyState field
     */
    public static final String CERTIFY_STATE_NOT_ADD = "0";
    /**
     * this is for merchant certifyState field
     */
    public static final String CERTIFY_STATE_NOT_UPDATE = "1";
    /**
     * certifyState takes one of the four CERTIFY_STATE_ values "0" to "3", so these must stay
     * distinct.
     */
    public static final String CERTIFY_STATE_NOTPASS = "2";
    /**
     * this is for merchant certifyState field
     */
    public static final String CERTIFY_STATE_PASS = "3";
    /**
     * this is for merchant enableState field, Y is can enable. N is can not enable.
     */
    public static final String ENABLE_STATE_Y = "Y";
    /**
     * this is for merchant enableState field.
     */
    public static final String ENABLE_STATE_N = "N";
    /**
     * Publish, buy and integral states use "1"/"0", while enable and can-publish states use
     * "Y"/"N"; mixing the two forms never matches.
     */
    public static final String PUBLISH_STATE_Y = "1";//this is for merchant publishState field, 1 is can publish. 0 is can notpublish.
    public static final String PUBLISH_STATE_N = "0";
    public static final String ISCANPUBLISH_N = "N";
    public static final String ISCANPUBLISH_Y = "Y";
    public static final String FREE_STATE_FREE = "free";
    public static final String FREE_STATE_NOTFREE = "notfree";
    public static final String PRODUCTCANBUYSTATE_Y = "1";//this is for merchant productCanBuyState field, 1 is can buy. 0 is can not buy.
    public static final String PRODUCTCANBUYSTATE_N = "0";
    public static final String CANGIVEINTEGRAL_Y = "1";//this is for merchant canGiveIntegralState field, 1 is can give. 0 is can not give.
    public static final String CANGIVEINTEGRAL_N = "0";//this is for merchant canGiveIntegralState field.
}
