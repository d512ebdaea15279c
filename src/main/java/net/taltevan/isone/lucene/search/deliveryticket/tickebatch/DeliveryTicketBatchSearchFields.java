/*
 * Lists the index field names written by DeliveryTicketBatchDocumentBuilder and matched by
 * DeliveryTicketBatchQueryBuilder. Keyword names take exact-term filters, except NAME, which is
 * matched as text. Renaming a constant changes both sides, so documents stored under the old name
 * would no longer be found.
 */
package net.taltevan.isone.lucene.search.deliveryticket.tickebatch;

public class DeliveryTicketBatchSearchFields {
    public static final class Keyword {
        public static final String ID = "id";
        public static final String MERCHANTID = "merchantId";
        public static final String NAME = "name_text";
        public static final String BATCHCODING = "batchCoding";
        public static final String TICKETTYPEID = "ticketTypeId";
        public static final String FROZEN = "frozen";
        public static final String QUANTITY = "quantity";
        public static final String ISINVALID = "isInvalid";
        public static final String VIRTUAL = "virtual";
    }
    public static final class Numeric {
        /**
         * Although grouped as numeric, this field receives DateUtil.getLongDate output and is
         * queried with a term range.
         */
        public static final String CREATE_TIME = "createTime";
    }
}
