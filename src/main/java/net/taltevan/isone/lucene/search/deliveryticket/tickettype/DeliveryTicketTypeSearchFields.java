/*
 * Names the index fields for delivery ticket types; each value matches a key that
 * DeliveryTicketTypeDocumentBuilder writes, and the query builder compares the Numeric ones as
 * string ranges.
 */
package net.taltevan.isone.lucene.search.deliveryticket.tickettype;

public class DeliveryTicketTypeSearchFields {
    public static final class Keyword {
        public static final String TICKETTYPEID = "id";//编号
        public static final String MERCHANTID = "merchantId";//所属商户
        public static final String NAME = "name_text";//名称
        public static final String OBJTYPE = "objType";//产品类型
        public static final String CODING = "coding";//编码
    }

    public static final class Numeric {
        public static final String PRICE = "totalPrice";
        public static final String CREATE_TIME = "createTime";
    }
}
