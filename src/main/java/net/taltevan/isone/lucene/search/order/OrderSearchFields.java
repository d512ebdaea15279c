/*
 * Holds the search field names for order documents as string constants, sorted into three nested
 * groups: Keyword, Indexed and Numeric. Callers reach a field through its group, for example
 * OrderSearchFields.Keyword.SELLER_ID, so each name string is written in one place. Every constant
 * is a static final String literal, so Java inlines it into the classes that read it, and a
 * changed value only takes effect in code that is recompiled.
 */
package net.taltevan.isone.lucene.search.order;

/**
 * Only holds the nested constant groups and has no fields or methods of its own.
 */
public class OrderSearchFields {


    /**
     * Most of the order document's field names. Several end in "_text" or "_multiValued", and that
     * ending is part of the name, so a query must use the constant as written rather than the bare
     * word.
     */
    public static final class Keyword {
        public static final String ID = "id";
        public static final String LOGINID = "loginId";
        public static final String ALIAS_CODE = "aliasCode";
        /**
         * A separate field from ALIAS_CODE. The two names differ only in the "Analyzed_text"
         * ending, so picking the wrong constant queries a different field.
         */
        public static final String ALIAS_CODE_ANALYZED = "aliasCodeAnalyzed_text";
        public static final String ORDER_TYPE = "orderType";
        public static final String ORDER_SOURCE = "orderSource";
        /**
         * COLUMN_ID, ORDER_COLUMN_ID and PRODUCT_COLUMN_ID further down are three different
         * fields, although their strings share the ColumnId_multiValued ending.
         */
        public static final String COLUMN_ID = "columnId_multiValued";
        public static final String ORDER_COLUMN_ID = "orderColumnId_multiValued";
        public static final String RESELLER_ID = "resellerId_multiValued";
        public static final String BUYER_ID = "buyerId";
        public static final String BUYER_NAME = "buyerName_text";
        public static final String SELLER_ID = "sellerId";
        public static final String SELLER_NAME = "sellerName_text";
        /**
         * The constant names here say CREATOR while the strings say createUser, and the strings
         * are what the index sees.
         */
        public static final String CREATOR_ID = "createUserId";
        public static final String CREATOR_NAME = "createUserName_text";
        public static final String CREATOR_PHONE = "createPhone";
        public static final String PROCESS_NAME = "processName_text";
        public static final String PRODUCT_NAME = "productName_text";
        public static final String PRODUCT_ID = "productId_multiValued";
        public static final String OBJECT_ID = "objId_multiValued";
        public static final String PRODUCT_IS_GIFT = "productIsGift_multiValued";
        public static final String PRODUCT_SKU_ID = "productSkuId_multiValued";
        public static final String PRODUCT_REAL_SKU_ID = "productRealSkuId_multiValued";
        public static final String INVOICE_TYPE = "invoiceType";
        public static final String INVOICE_NEED = "invoiceNeed";
        public static final String INVOICE_HEADER = "invoiceHeader_text";
        public static final String PAY_MENT = "payment_multiValued";
        public static final String REFUND_MENT = "refundment_multiValued";
        public static final String PAY_INTERFACE = "payInterfaceId_multiValued";
        public static final String PAY_REC = "payRecId_multiValued";
        public static final String REFUND_INTERFACE = "refundInterfaceId_multiValued";
        public static final String IS_MERGER = "isMerger";
        public static final String IS_DELIVERY_POINT = "isDeliveryPoint";
        /**
         * Its string is the plain "deliveryRegionId", which differs from DELIVERY_REGION_ID,
         * DELIVERY_REGION_ID_ANALYZED and DELIVERY_REGION_ID_ITSELF only by its ending, so the
         * four constants name four separate fields.
         */
        public static final String DELIVERY_POINT_REGION_ID = "deliveryRegionId";//自提点区域id
        public static final String DELIVERY_POINT_ID = "deliveryPointId";//自提点id
        public static final String DELIVERY_POINT_CODE = "deliveryPointCode";
        public static final String BUYER_REMARK = "buyerRemarks_text";
        public static final String SELLER_REMARK = "sellerRemarks_text";
        public static final String PLATFORM_REMARK = "platformRemarks_text";
        public static final String DELIVERY_REGION_ID_ANALYZED = "deliveryRegionId_text";
        public static final String DELIVERY_REGION_ID_ITSELF = "deliveryRegionIdItself";
        public static final String DELIVERY_REGION_ID = "deliveryRegionId_multiValued";
        public static final String DELIVERY_PHONE = "deliveryPhone";
        public static final String DELIVERY_POSTCODE = "deliveryPostCode";
        public static final String DELIVERY_USER_NAME = "deliveryUserName_text";
        public static final String DELIVERY_RULE_NAME = "deliveryRuleName_text";
        public static final String DELIVERY_WAY_NAME = "deliveryWayName_text";
        public static final String DELIVERY_WAY_ID = "deliveryWayId";
        /**
         * REJECTED and SHORTED use the "is" prefix, and HAS_REJECTED and HAS_SHORTED use the "has"
         * prefix; each of the four constants names its own field.
         */
        public static final String REJECTED = "isRejected";
        public static final String SHORTED = "isShorted";
        public static final String HAS_REJECTED = "hasRejected";
        public static final String HAS_SHORTED = "hasShorted";

        /**
         * Of the delivery extension fields, only the delivery time has both a "_text" name and a
         * separate Key name.
         */
        public static final String DELIVERY_EXT_DELIVERY_TIME = "deliveryExtDelTime_text";
        public static final String DELIVERY_EXT_DELIVERY_TIME_KEY = "deliveryExtDelTimeKey";
        public static final String DELIVERY_EXT_NEED_CALL = "deliveryExtNeedCall";
        public static final String DELIVERY_EXT_SHOW_PRICE = "deliveryExtShowPrice";
        public static final String DELIVERY_EXT_RECEIPT_WORDS = "deliveryExtReceiptWords";
        public static final String DELIVERY_EXT_DESCRIPTION = "deliveryExtDescription";

        /**
         * ORDER_STATE carries the multi-valued ending, while the refund and buyer review states
         * below are single names without it.
         */
        public static final String ORDER_STATE = "orderState_multiValued";
        /**
         * OrderStateType2OrderState in this package renders a type and state pair as the type
         * name, an underscore and the state name.
         */
        public static final String ORDER_STATE_TYPE_TO_STATE = "orderStateType2state_multiValued";
        public static final String ORDER_REFUND_STATE = "refundState";
        public static final String ORDER_BUYERREVIEW_STATE = "buyerReviewState";

        /**
         * The ref-order alias code repeats the ALIAS_CODE pattern, with one multi-valued name and
         * one "Analyzed_text" name.
         */
        public static final String REF_ORDER_INFO_ID = "refOrderId_multiValued";
        public static final String REF_ORDER_INFO_ALIAS_CODE = "refOrderAliasCode_multiValued";
        public static final String REF_ORDER_INFO_ALIAS_CODE_ANALYZED = "refOrderAliasCodeAnalyzed_text";

        public static final String GENERATE_REFUND_CHANGE = "generateChange";
        public static final String GENERATE_REFUND_CANCEL = "generateCancel";
        public static final String IS_APPLYAFTERSERVICE = "isApplyAfterService";

        public static final String ORGANIZATION_PATH = "organization_multiValued";
        public static final String MAINCOLUMN_PATH = "mainColumn_multiValued"; //添加一级栏目
        public static final String OTHERCOLUMN_PATH = "otherColumn_multiValued";  //其他栏目
        public static final String TUIKEID = "tuiKeId";
        public static final String IS_CPS = "isCps";
        /**
         * The verification code builder shown here puts its code under "validateCodeValue", which
         * is a different name from this one.
         */
        public static final String VALIDATECODE = "validateCode_multiValued";
        public static final String PROMOTION_ID = "promotionId";
        public static final String IS_PROMOTION = "isPromotion";
        public static final String PROMOTION_APPLY = "promotionApply";
        public static final String CREATE_IP = "createIP";
        public static final String PROMOTION_USER_PHONE = "promotionUserPhone";
        public static final String IS_PROMOTIONORDER = "isPromotionOrder";
        public static final String BUYERMOBILE = "buyerMobile";
        public static final String BSHOPID = "bShopId";
        /**
         * Its string is plural, appointedServiceIds, but it lacks the _multiValued ending that
         * PRODUCT_ID and similar names carry.
         */
        public static final String APPOINTED_SERVICE_ID = "appointedServiceIds";
        public static final String IS_APPOINTED_SERVICE = "isAppointedService";
        public static final String APPOINTED_SERVICE_APPLY = "appointedServiceApply";
        public static final String PRODUCT_COLUMN_ID = "productColumnId_multiValued";
        public static final String NEED_SEND = "needSend";
        public static final String EXORDERSOURCE = "exOrderSource";
        public static final String CREATE_SETTLEMENT = "createSettlement";
        public static final String SETTLEMENT_ID = "settlementId";
        public static final String IS_GIFT = "isGift";
        public static final String RECEIVER_USER_ID = "receiverUserId";
        public static final String RECEIVER_COMPLETED = "receiverCompleted";
        public static final String BILL_NO = "billNo_text";
        public static final String REL_ORDER_IDS = "relOrderIds_multiValued";
        public static final String SPLITTED = "splitted";
        public static final String USER_DELETE_STATE = "userDeleteState";
    }

    /**
     * Holds the single free-text field. VerificationCodeDocumentBuilder writes its pipe-joined
     * keyword string under the same "keyword_text" name.
     */
    public static final class Indexed {
        public static final String KEYWORD = "keyword_text";

    }

    /**
     * Price, amount and time fields, going by their names. PRODUCT_AMOUNT is the only name in this
     * group with the _multiValued ending.
     */
    public static final class Numeric {
        public static final String PRODUCT_AMOUNT = "productAmount_multiValued";
        public static final String ORDER_TOTAL_PRICE = "orderTotalPrice";
        public static final String ORDER_PRODUCT_TOTAL_PRICE = "orderProductTotalPrice";
        public static final String ORDER_SAVED_TOTAL_PRICE = "orderSavedTotalPrice";
        public static final String ORDER_DELIVERY_PRICE = "orderDeliveryPrice";
        /**
         * The time names here carry no suffix. VerificationCodeDocumentBuilder writes createTime
         * and lastModifyTime, the same strings as CREATE_TIME and LAST_MODIFY_TIME, through
         * DateUtil.getLongDate.
         */
        public static final String CREATE_TIME = "createTime";
        public static final String PAY_TIME = "payTime";
        public static final String FINISH_TIME = "finishTime";
        public static final String CONFIRM_TIME = "confirmTime";
        public static final String SHIPPED_TIME = "shippedTime";
        public static final String SIGNED_TIME = "signedTime";
        public static final String LAST_MODIFY_TIME = "lastModifyTime";
        /**
         * FAST_DELIVERY_TIME_START and FAST_DELIVERY_TIME_END are two separate field names.
         */
        public static final String FAST_DELIVERY_TIME_START = "fastDeliveryTimeStart";
        public static final String FAST_DELIVERY_TIME_END = "fastDeliveryTimeEnd";
        public static final String ESTIMATED_DELIVERY_TIME = "estimatedDeliveryTime";
        public static final String DELIVERED_TIME = "deliveredTime";
    }


}
