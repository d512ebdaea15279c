/*
 * Holds shared string, long and int constants. They cover merchant-scope keys, column identifiers
 * for configuration screens, short object-type codes, user, target and certify codes, and mode
 * flags for deal pricing and cart merging. Callers compare stored values against these exact
 * literals. Several groups reuse the same literals "0", "1" and "2", so a value only has meaning
 * together with the key or field it is stored under.
 */
package net.taltevan.isone.commons;

public class Global {

    // 总后台管理
    public static final String HEAD_MERCHANT = "head_merchant";

    // 单商户默认
    public static final String SINGLE_DEFAULT_MERCHANT = "m_100";

    // 后台管理所有商户
    public static final String ALL_MERCHANT = "all_merchant";

    public static final String ALL_ORGANIZATION = "all_organization";

    public static final String KEY_BACKEND_MERCHANT = "BackEnd_Merchant";

    /**
     * Single-letter flag values: "Y" and "N".
     */
    public static final String YES = "Y";

    public static final String NO = "N";

    public static final String COLUMNID_ROOT = "rootcolumn";

    public static final String COLUMNID_ROOT_M = "m_rootcolumn";

    public static final String COLUMNID_SYS_ARGUMENT = "col_sysargument";

    public static final String COLUMNID_SYS_ARGUMENT_INTERACTION = "col_sysargument_interaction";

    public static final String COLUMNID_SYS_ARGUMENT_SECURITY = "col_security_key";

    public static final String COLUMNID_SYS_ARGUMENT_ORDER = "col_sysargument_order";

    public static final String COLUMNID_SYS_ARGUMENT_AFTER_SERVICE = "col_sysargument_afterservice";

    public static final String COLUMNID_SYS_ARGUMENT_CARD = "col_card_sysargument";

    public static final String COLUMNID_PRICE_ARGUMENT = "col_price_config";

    public static final String COLUMNID_SYS_FILES = "c_sysargument_files";

    public static final String COLUMNID_DynaAttrMgt = "col_DynaAttrMgt";

    public static final String COLUMNID_REGION_ROOT = "col_region";

    public static final String COLUMNID_MERCHANT_ROOT = "col_merchant_all";

    public static final String COL_USERACCOUNT = "col_userAccount";

    public static final String COL_MERCHANTACCOUNT = "col_merchantAccount";

    public static final String COLUMNID_MERCHANT_WATERMARK = "c_m_1051";

    public static final String COLUMNID_MERCHANT_SYS_ARGUMENT_ORDER = "col_m_sysargument_order";

    public static final String COLUMNID_MERCHANT_SYS_ARGUMENT_AFTER_SERVICE = "col_m_sysargument_afterservice";

    public static final String COLUMNID_MERCHANT_SYS_ARGUMENT_INTERACTION = "col_m_sysargument_interaction";

    public static final String SINGLE_MERCHANT_SYS_ARGUMENT_COLUMN_SHOW_KEY = "SingleSysArgumentFilter";

    //fulltext
    public static final String FULLTEXT_OBJTYPE_MERCHANT = "m";

    /**
     * Object-type codes mix single letters with whole words ("log", "admin"), so they must be
     * matched as full strings, not by first character.
     */
    public static final String FULLTEXT_OBJTYPE_USER = "u";

    public static final String FULLTEXT_OBJTYPE_ARTICLE = "a";

    public static final String FULLTEXT_OBJTYPE_LOG = "log";

    public static final String FULLTEXT_OBJTYPE_ADMIN = "admin";

    //user type
    public static final String USERTYPE_ISADMIN_NO = "0";

    /**
     * Admin codes "0" and "1" coincide with the USER_DISABLE and USER_ENABLE literals, so a stored
     * value cannot tell which pair it belongs to without its field.
     */
    public static final String USERTYPE_ISADMIN_YES = "1";

    /**
     * The target codes "0", "1" and "2" form a three-way enumeration held as strings.
     */
    public static final String TARGET_SYSTEM = "0";

    public static final String TARGET_MERCHANT = "1";

    public static final String TARGET_MEMBER = "2";

    public static final String USER_DISABLE = "0";

    public static final String USER_ENABLE = "1";


    //user's certify type
    public static final String CERTIFYTYPE_SYSTEMDEFAULT = "-1";

    public static final String CERTIFYTYPE_NONCERTIFY = "0";

    public static final String CERTIFYTYPE_BEFORECERTIFIED = "1";

    public static final String CERTIFYTYPE_AFTERCERTIFIED = "2";

    //long type
    public static final long FOREVER_TIME = 4102415999000L;//2099年底

    public static final String ORDER_FORM_TOKEN = "orderFormToken";

    /**
     * An int sentinel, unlike the string constants around it.
     */
    public static final int ALL = -1;

    //VIEW HISTORY PRODUCTS SPLIT CHAR
    public static final String VIEWHISTORYPRODUCTSSPLIT = "--";

    public static final String SYSTEM_ARG_COLUMN_MERCHANT = "c_9961";

    /*******************
     * 商品分单
     *********************/

    //商品分单 key
    public static final String DEAL_PRICE_MODE_KEY = "dealPriceMode";

    //商品分单 开启
    public static final String DEAL_PRICE_MODE_ALLOC = "1";

    //商品分单 未开启
    public static final String DEAL_PRICE_MODE_DO_NOT_ALLOC = "2";

    //商品分单 原价
    public static final String DEAL_PRICE_MODE_ALLOC_BY_ORIGIN_PRICE = "1";

    //商品分单 按优惠价格，优惠价总和为实付价格
    public static final String DEAL_PRICE_MODE_ALLOC_BY_REAL_PRICE = "2";

    /***************
     * 购物车合并
     ***********************/
    public static final String COMBINE_CART_ITEM_MODE_COMBINE = "1";

    public static final String COMBINE_CART_ITEM_MODE_NOT_COMBINE = "0";

    public static final String PRODUCT_ROOT_CATEGORY = "10000";

    public static final String  CHINA_REGION_ID = "c_region_1602";

}
