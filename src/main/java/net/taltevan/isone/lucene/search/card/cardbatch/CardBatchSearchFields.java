/*
 * Names the index fields of card batch documents. Keyword holds the names used for exact term or
 * text clauses, and Numeric the names of time fields. Each string equals a key
 * CardBatchDocumentBuilder puts into the document, so a change here must be matched there.
 */
package net.taltevan.isone.lucene.search.card.cardbatch;

public class CardBatchSearchFields {
    public static final class Keyword {

        public static final String CARDBATCHID = "id";

        public static final String MERCHANTID = "merchantId";

        public static final String CARDBATCHTYPE = "cardBatchType";

        public static final String CARDTYPEID = "cardTypeId";

        public static final String CARDNUMCODE = "cardNumCode";

        public static final String OUTERNAME = "outerName_text";

        public static final String ISVIRTUAL = "isVirtual";

        public static final String QUANTITY = "quantity";

        public static final String AMOUNT = "amount";

        public static final String ACTIVATED = "activated";

        public static final String FROZEN = "frozen";

        public static final String CANCELED = "canceled";
    }

    public static final class Indexed {

        public static final String KEYWORD = "keyword";
    }

    /**
     * These fields are stored as DateUtil.getLongDate strings. effectedBegin and effectedEnd are
     * searched with TermRangeQuery over bounds formatted the same way.
     */
    public static final class Numeric {

        public static final String CREATE_TIME = "createTime";

        public static final String EFFECTEDBEGIN_TIME = "effectedBegin";

        public static final String EFFECTEDEND_TIME = "effectedEnd";
    }
}
