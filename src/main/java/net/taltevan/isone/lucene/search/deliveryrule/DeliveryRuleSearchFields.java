/*
 * Names the index fields shared by DeliveryRuleDocumentBuilder, which writes them, and
 * DeliveryRuleQueryBuilder, which queries them, so a field is searchable only if both use the same
 * constant. Keyword holds string fields: most _text fields are searched with text queries, while
 * the others are matched as exact terms. Numeric holds the two time fields that range filters
 * compare.
 */
package net.taltevan.isone.lucene.search.deliveryrule;

/**
 * 配送规则搜索引擎的字段
 */
public class DeliveryRuleSearchFields {
    public static final class Keyword {
        public static final String ID = "id";
        public static final String NAME = "name_text";
        public static final String REMARK = "remark_text";
        public static final String POS = "pos";
        public static final String CALC_DESC = "calcDesc_text";
        /**
         * Receives the comma-joined region path string as one value, while REGION_ID receives the
         * split values as an array.
         */
        public static final String REGION_ID_ITSELF = "regionIdItself";
        public static final String REGION_ID = "regionId_multiValued";
        public static final String REGION_NAME = "regionName_text";
        public static final String DELIVERY_WAY_ID = "delWayId";
        public static final String DELIVERY_WAY_NAME = "delWayName_text";
        public static final String ENABLE_STATE = "enableState";
        public static final String ENABLE_COD = "enableCOD";
        public static final String ORDER_TYPE = "orderType";
        public static final String ORDER_TYPE_NAME = "orderTypeName_text";
        public static final String MER_ID = "merId";
        public static final String MER_NAME = "merName_text";
        public static final String CREATOR_ID = "creatorId";
        public static final String CREATOR_NAME = "creatorName_text";
        public static final String CREATOR_LOGIN_ID = "creatorLoginId_text";
        public static final String MODIFIER_ID = "modifierId";
        public static final String MODIFIER_NAME = "modifierName_text";
        public static final String MODIFIER_LOGIN_ID = "modifierLoginId_text";
        public static final String DELIVERYTEMPLATE_ID = "deliveryTemplateId";
    }

    /**
     * Filled with DateUtil.getLongDate strings and queried with TermRangeQuery bounds formatted by
     * the same call.
     */
    public static final class Numeric {
        public static final String CREATE_TIME = "createTime";
        public static final String MODIFY_TIME = "modifyTime";
    }
}
