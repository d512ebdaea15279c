/*
 * Holds the index field names that PaymentLogQueryBuilder filters on, each matching a key written
 * by PaymentLogDocumentBuilder. Keyword names feed the exact-term filters, and Numeric.CREATE_TIME
 * equals the literal name used for the creation-time range.
 */
package net.taltevan.isone.lucene.search.paymentlog;

public class PaymentLogSearchFields {
	
	    /**
	     * 数字字段
	     */
	    public static final class Numeric {
	        public final static String CREATE_TIME = "createTime";
	    }

	    /**
	     * 关键字字段
	     */
	    public static final class Keyword {
	        public final static String ID = "id";
	        public final static String PAY_INTERFACE_ID = "payInterfaceId";
	        public final static String TYPE = "type";
	        public final static String ORDER_ALIAS_CODE = "orderAliasCode";
	        public final static String DOC_ID = "docId";
	        public final static String MERCHANT_ID = "merchantId";
	        public final static String USER_ID = "userId";
	        public final static String REAL_PAY_REC_ID = "realPayRecId";
	    }

	}
