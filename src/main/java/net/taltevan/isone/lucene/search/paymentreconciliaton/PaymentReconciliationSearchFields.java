/*
 * Holds the field names that PaymentReconciliationQueryBuilder filters on, each matching a key
 * written by PaymentReconciliationDocumentBuilder. Keyword names serve the exact-term filters, and
 * DATE equals the literal used by both date ranges. Numeric.CREATE_TIME equals the name used for
 * the creation-time range.
 */
package net.taltevan.isone.lucene.search.paymentreconciliaton;

public class PaymentReconciliationSearchFields {
	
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
	        public final static String FILE_ID = "fileId";
	        public final static String TYPE = "type";
	        public final static String FILE_NAME = "fileName";
	        public final static String STATE = "state";
	        public final static String DATE = "date";
	        public final static String MERCHANT_ID = "merchantId";
	    }

	}
