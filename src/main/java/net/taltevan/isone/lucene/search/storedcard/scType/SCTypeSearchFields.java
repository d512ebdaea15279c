/*
 * Names the index fields of a stored-card type document, used by both SCTypeDocumentBuilder and
 * SCTypeQueryBuilder so that writes and searches agree.
 */
package net.taltevan.isone.lucene.search.storedcard.scType;

public class SCTypeSearchFields {

    public static final class Keyword{

        public static final String TYPEID = "id";
        /**
         * Searched through LuceneTextQuery rather than matched as an exact term.
         */
        public static final String TYPENAME = "typeName_text";
        public static final String CODE = "code";
        public static final String MERCHANTID = "merchantId";
        public static final String OBJTYPE = "objType";
    }
    
    public static final class Numeric{

        public static final String CREATE_TIME = "createTime";
    }
}
