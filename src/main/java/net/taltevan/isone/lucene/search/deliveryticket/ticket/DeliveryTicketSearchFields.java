/*
 * Gathers the index field names for delivery tickets as static final strings, split into a Keyword
 * group and a Numeric group whose entries all hold times. Several names differ from the matching
 * DeliveryTicketSearchArgs properties: SELLSITEID and TAKESITEID end in _path, and ISDELIVERY and
 * ISEXCHANGE add an is prefix.
 */
package net.taltevan.isone.lucene.search.deliveryticket.ticket;

/**
 * Description: delivery ticket fields
 */
public class DeliveryTicketSearchFields {
    public static final class Keyword {
        public static final String ID = "id";//编号
        public static final String MERCHANTID = "merchantId";//所属商户
        public static final String TICKETBATCHID = "ticketBatchId";//所属批次
        public static final String TICKETTYPEID = "ticketTypeId";
        public static final String TICKETNUMBER = "ticketNumber";//编号
        public static final String ISBIND = "isBind";//是否绑定
        public static final String FROZEN = "frozen";//是否冻结
        public static final String ISINVALID = "isInvalid";//是否过期
        public static final String ACTIVATED = "activated";//是否激活
        public static final String RETURNSTATUS = "returnStatus";//是否退款
        public static final String ISDELIVERY = "isDelivery";//是否核销
        public static final String ISEXCHANGE = "isExchange";//是否置换
        public static final String SELLSITEID = "sellSiteId_path";//销售机构
        public static final String TAKESITEID = "takeSiteId_path";//兑换机构
        public static final String CUSTOMERID = "customerId";//绑定用户ID
        public static final String DISTRIBUTION = "distribution";//是否分发
    }

    /**
     * One name per stored time, while DeliveryTicketSearchArgs holds a begin and an end value for
     * each. Effective time is the only case with two stored names, effectiveTimeBegin and
     * effectiveTimeEnd.
     */
    public static final class Numeric {
        public static final String CREATE_TIME = "createTime";
        public static final String EFFECTIVEBEGIN_TIME = "effectiveTimeBegin";//生效开始时间
        public static final String EFFECTIVEEND_TIME = "effectiveTimeEnd";//生效结束时间
        public static final String ACTIVATED_TIME = "activatedTime";//激活时间
        public static final String RETURNSTATUS_TIME = "returnStatusTime";//退款时间
        public static final String EXCHANGE_TIME = "exchangeTime";//置换时间

    }


}
