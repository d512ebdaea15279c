/*
 * Holds the action codes used to label operation log entries. Every value follows the pattern
 * LogAction_<module>_<action>, and the module part groups the codes into system, products,
 * payments and businessRule sets. Each constant holds its code as a literal string, so callers
 * that compare or store these codes depend on the exact text, not on the constant's name.
 */
package net.taltevan.isone.modules.log;

public class LogGlobal {

    /**
     * Session actions: LOGIN and LOGOUT, plus separate MEMBER_ variants with their own codes.
     */
    public static final String LOGIN = "LogAction_system_login";
    public static final String LOGOUT = "LogAction_system_logout";
    public static final String MEMBER_LOGIN = "LogAction_system_memberLogin";
    public static final String MEMBER_LOGOUT = "LogAction_system_memberLogout";
    /**
     * Category create, update and delete codes; the same Add/Update/Delete suffix scheme repeats
     * for most system objects below.
     */
    public static final String CATEGORY_ADD = "LogAction_system_categoryAdd";
    public static final String CATEGORY_UPDATE = "LogAction_system_categoryUpdate";
    public static final String CATEGORY_DELETE = "LogAction_system_categoryDelete";

    /**
     * Codes for system arguments, users, managers, user groups and group membership. Membership
     * has only add and delete, and ADMIN_UPDATE_USER_PASSWORD is its own action rather than a kind
     * of USER_UPDATE.
     */
    public static final String SYSTEM_ARG_ADD = "LogAction_system_systemArgAdd";
    public static final String SYSTEM_ARG_UPDATE = "LogAction_system_systemArgUpdate";
    public static final String SYSTEM_ARG_DELETE = "LogAction_system_systemArgDelete";
    public static final String USER_ADD = "LogAction_system_userAdd";
    public static final String USER_UPDATE = "LogAction_system_userUpdate";
    public static final String USER_DELETE = "LogAction_system_userDelete";
    public static final String ADMIN_UPDATE_USER_PASSWORD = "LogAction_system_adminUpdateUserPassword";
    public static final String MANAGER_ADD = "LogAction_system_managerAdd";
    public static final String MANAGER_UPDATE = "LogAction_system_managerUpdate";
    public static final String MANAGER_DELETE = "LogAction_system_managerDelete";
    public static final String USER_GROUP_ADD = "LogAction_system_userGroupAdd";
    public static final String USER_GROUP_UPDATE = "LogAction_system_userGroupUpdate";
    public static final String USER_GROUP_DELETE = "LogAction_system_userGroupDelete";
    public static final String USER_TO_GROUP_ADD = "LogAction_system_user2GroupAdd";
    public static final String USER_TO_GROUP_DELETE = "LogAction_system_user2GroupDelete";
    /**
     * Attribute and attribute group codes, plus single actions for setting standard values and
     * moving product attributes.
     */
    public static final String ATTR_ADD = "LogAction_system_attrAdd";
    public static final String ATTR_UPDATE = "LogAction_system_attrUpdate";
    public static final String ATTR_DELETE = "LogAction_system_attrDelete";
    public static final String ATTR_GROUP_ADD = "LogAction_system_attrGroupAdd";
    public static final String ATTR_GROUP_UPDATE = "LogAction_system_attrGroupUpdate";
    public static final String ATTR_GROUP_DELETE = "LogAction_system_attrGroupDelete";
    public static final String SET_ATTR_STANDAR_VALUE = "LogAction_system_setAttrStandarValue";
    public static final String MOVE_PRODUCT_ATTR = "LogAction_system_moveProductAttr";
    /**
     * Privilege setting, then the ad place and advertising triples, close the system module.
     */
    public static final String SET_PRIVILEGE = "LogAction_system_setPrivilege";
    public static final String ADV_PLACE_ADD = "LogAction_system_advPlaceAdd";
    public static final String ADV_PLACE_UPDATE = "LogAction_system_advPlaceUpdate";
    public static final String ADV_PLACE_DELETE = "LogAction_system_advPlaceDelete";
    public static final String ADVERTISING_ADD = "LogAction_system_advertisingAdd";
    public static final String ADVERTISING_UPDATE = "LogAction_system_advertisingUpdate";
    public static final String ADVERTISING_DELETE = "LogAction_system_advertisingDelete";


    /**
     * Products-module codes for merchandise, prices and product columns; merchandise has no delete
     * code here, and columns have no update code.
     */
    public static final String MERCHANDISE_ADD = "LogAction_products_MerchandiseAdd";
    public static final String MERCHANDISE_UPDATE = "LogAction_products_MerchandiseUpdate";
    public static final String PRICE_ADD = "LogAction_products_priceAdd";
    public static final String PRICE_UPDATE = "LogAction_products_priceUpdate";
    public static final String PRICE_DELETE = "LogAction_products_priceDelete";
    public static final String PRODUCT_COLUMN_ADD = "LogAction_products_productColumnAdd";
    public static final String PRODUCT_COLUMN_DELETE = "LogAction_products_productColumnDelete";
    /**
     * The constant name and the value differ in wording: the stored text ends in priceBatchGen.
     */
    public static final String PRICE_BATCH_GENERATE = "LogAction_products_priceBatchGen";
    /**
     * GROUPON and TRIALON codes share one shape: add, update, delete, position change, publish and
     * virtual-count update.
     */
    public static final String GROUPON_ADD = "LogAction_products_groupOnAdd";
    public static final String GROUPON_UPDATE = "LogAction_products_groupOnUpdate";
    public static final String GROUPON_DELETE = "LogAction_products_groupOnDelete";
    public static final String GROUPON_UPDATE_POS = "LogAction_products_groupOnUpdatePos";
    public static final String GROUPON_PUBLISH = "LogAction_products_groupOnPublish";
    public static final String GROUPON_UPDATE_VIRTUAL_COUNT = "LogAction_products_groupOnUpdateVirtualCount";
    public static final String AUCTION_DELETE = "LogAction_products_AuctionDelete";
    public static final String TRIALON_ADD = "LogAction_products_trialOnAdd";
    public static final String TRIALON_UPDATE = "LogAction_products_trialOnUpdate";
    public static final String TRIALON_DELETE = "LogAction_products_trialOnDelete";
    public static final String TRIALON_UPDATE_POS = "LogAction_products_trialOnUpdatePos";
    public static final String TRIALON_PUBLISH = "LogAction_products_trialOnPublish";
    public static final String TRIALON_UPDATE_VIRTUAL_COUNT = "LogAction_products_trialOnUpdateVirtualCount";

    /**
     * These three codes use the products module prefix in their values, unlike the payments group
     * below.
     */
    public static final String ORDER_PAYRETURN_LOG = "LogAction_products_payDataReturn";
    public static final String REFUND_PAY_LOG = "LogAction_products_refundPay";
    public static final String REFUND_PAYRETURN_LOG = "LogAction_products_refundDataReturn";

    /**
     * Payments-module codes for account file download and for pay query, refund query, refund and
     * request logs.
     */
    public static final String PAYMENT_ACCOUNT_FILE_DOWNLOAD_LOG = "LogAction_payments_accountFileDownload";
    public static final String ORDER_PAYQUERY_LOG = "LogAction_payments_payQueryLog";
    public static final String ORDER_REFUNDQUERY_LOG = "LogAction_payments_refundQueryLog";
    public static final String ORDER_REFUNDPAY_LOG = "LogAction_payments_refundLog";
    public static final String ORDER_PAYMENT_REQUEST_LOG = "LogAction_payments_requestLog";


    /**
     * The three-letter suffixes pair a target (BR for the rule, CR for its condition) with an
     * action letter A, U or D, as the trailing comments spell out.
     */
    public static final String BUSINESSRULE_BRA = "LogAction_businessRule_BRA";//业务规则创建
    public static final String BUSINESSRULE_BRU = "LogAction_businessRule_BRU";//业务规则更新
    public static final String BUSINESSRULE_BRD = "LogAction_businessRule_BRD";//业务规则删除
    public static final String BUSINESSRULE_CRA = "LogAction_businessRule_CRA";//规则条件创建
    public static final String BUSINESSRULE_CRU = "LogAction_businessRule_CRU";//规则条件更新
    public static final String BUSINESSRULE_CRD = "LogAction_businessRule_CRD";//规则条件删除

}
