/*
 * Holds the index field names for card type documents; the Keyword values must equal the keys
 * CardTypeDocumentBuilder puts into each JSON document, or queries built from them will not match
 * the stored fields.
 */
package net.taltevan.isone.lucene.search.card.cardtype;

public class CardTypeSearchFields {
    public static final class Keyword {
    	public static final String CARDTYPEID = "id";

        /** 卡名称 （TermQuery） */
        public static final String INNERNAME = "innerName";
        
        /** 显示给顾客的卡名称（LuceneTextQuery） */
        public static final String OUTERNAME = "outerName_text";
        
        /** 商家id */
        public static final String MERCHANTID = "merchantId";
        
    }
    
    public static final class Indexed {
        public static final String KEYWORD = "keyword";
    }
    
    public static final class Numeric {
    	 /** 创建日期 */
        public static final String CREATE_TIME = "createTime";
    }

}
