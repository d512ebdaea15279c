/*
 * Names the index fields of a stored-card batch document, used by SCBatchDocumentBuilder when
 * writing and SCBatchQueryBuilder when searching, so changing a constant changes both sides.
 */
package net.taltevan.isone.lucene.search.storedcard.scBatch;

public class SCBatchSearchFields {

    public static final class Keyword{

        public static final String BATCHID = "id";
        /**
         * Searched through LuceneTextQuery rather than matched as an exact term.
         */
        public static final String BATCHNAME = "name_text";
        public static final String CODE = "code";
        public static final String SCTYPEID = "scTypeId";
        public static final String MERCHANTID = "merchantId";
        public static final String OBJTYPE = "objType";
        public static final String STATE = "state";
        public static final String QUANTITY = "quantity";
    }
    
    /**
     * Values under these names are written as date or padded strings and searched with range
     * queries.
     */
    public static final class Numeric{

        public static final String MONEY = "money";
        public static final String CREATE_TIME = "createTime";
    }
}
