/*
 * Names the index fields used by appraisal search. String-valued fields sit in Keyword and the
 * numeric creation time sits in Numeric. Three names end in _text (comment, appraiseObjName,
 * merchant), while the others are plain field names that match the setters in
 * CreditAppraiseSearchArgs.
 */
package net.taltevan.isone.modules.credit.search;

public class CreditAppraiseSearchFields {
    /**
     * Java constant names differ from some stored names: COMMENT stores as comment_text and
     * MERCHANT_KEY as merchant_text, so search by the string value, not the constant name.
     */
    public static final class Keyword {
        public static final String ID = "id";
        public static final String COMMENT = "comment_text";
        //评价文字内容是否为空的状态
        public static final String COMMENT_CONTENT_NULLSTATE = "commentContentNullState";
        public static final String MERCHANTID = "merchantId";
        public static final String ORDER_ID = "orderId";
        public static final String CREATE_USER_ID = "createUserId";
        public static final String ORDER_ALIASCODE = "orderAliasCode";
        public static final String APPRAISE_OBJID = "appraiseObjId";
        public static final String APPRAISE_OBJNAME = "appraiseObjName_text";
        public static final String APPRAISE_TYPE = "apprType";
        public static final String EFFECT = "effect";
        public static final String MERCHANT_KEY = "merchant_text";

        public static final String WAITING_CERTIFY_STATE = "waitingCertifyState";
        public static final String HAS_REL_APPRAISE = "hasRelAppraise";
        public static final String TOTAL_STAR = "totalStar";

        //得分
        public static final String TOTAL = "total";
        //描述
        public static final String DESC_STAR = "descStar";
        //服务态度
        public static final String SERVICE_STAR = "serviceStar";
        //性价比
        public static final String RATE_STAR = "rateStar";
        //质量
        public static final String QUALITY_STAR = "qualityStar";
        //售后服务
        public static final String AFTERSERVICE_STAR = "afterServiceStar";
        //是否有图片
        public static final String HAS_PIC = "hasPic";
    }

    /**
     * createTime is the only numeric field; the begin and end times in the search arguments both
     * refer to it.
     */
    public static final class Numeric {
        public static final String CREATE_TIME = "createTime";
    }
}
