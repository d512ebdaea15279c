/*
 * Holds the index field names for after-service documents as String constants, split by field kind
 * into the nested Keyword and Numeric holders; the rules in the class comment govern what may be
 * added here.
 */
package net.taltevan.isone.lucene.search.retrunproduct;

/**
 * 1. AfterService的所有相关字段只允许使用Keyword和Numeric两种字段：
 * 2. 对于Keyword字段，应该放入到"小类"或"inner class"中：
 * 3. 所有inner class的名字：
 * a. 必须以英文字母开头；
 * b. 必须由英文字母、数字、下划线组成。
 * 4. 所有inner class中的字段：
 * a. 必须是public static final的
 * b. 必须是String类型的
 */

public class AfterServiceSearchFields {
    /**
     * 字符串类型的字段：
     */
    public static final class Keyword {
        public static final String ID = "id";
        /**
         * The _text and _multiValued suffixes are part of the stored field name, so any writer or
         * query must use these constants exactly as spelled.
         */
        public static final String ALIASCODE = "aliasCode_text";
        public static final String ORDER_ALIASCODE = "orderAliasCode_text";
        public static final String KEYWORD = "keyword_text";
        public static final String ORGANIZATION_IDS = "organization_multiValued";//售后申请服务相关的organization，存到索引的字段名
        public static final String MERCHANTID = "merchantId_multiValued";
        public static final String BUYERUSERID = "buyerUserId";
        public static final String ORDERTYPE = "orderType";
        public static final String APPROVE_STATE = "approveState";
        public static final String ERP_APPROVE_STATE = "erpApproveState";
        public static final String WAREHOUSING_STATE = "warehousingState";
        public static final String ISGENERATED = "isGenerated";
        public static final String CUS_CONFIRM = "cusConfirmState";

        /**
         * 原始SKUID -- multivalued
         */
        public static final String REAL_SKU_ID = "realSkuId_multiValued";
    }
    /**
     * Numeric类型的字段：
     */
    public static final class Numeric {
        /**
         * Uses the same "createTime" name as the merchant index's Numeric.CREATETIME, but each
         * belongs to a different search type.
         */
        public static final String CREATE_TIME = "createTime";
        public static final String WAREHOUSING_TIME = "warehousingTime";
    }
}
