/*
 * Names the fields of a real-pay search document, shared by the document builder when writing and
 * the query builder when matching. Keyword names get exact term matches, Indexed names get text
 * matches, and Numeric names the two time fields queried by string range.
 */
package net.taltevan.isone.modules.payment.search;

public class RealPayRecSearchFields {
	public static final class Keyword {
		public static final String ID = "id";
		public static final String MERCHANT_ID = "merchantId";
		public static final String PAY_STATE = "payState";
		public static final String PAYMENT_ID = "paymentId";
		public static final String PAY_INTERFACE_ID = "payInterfaceId";
	}
	
	/**
	 * Matched with LuceneTextQuery.
	 */
	public static final class Indexed {
		/**
		 * Holds the '|'-joined id, alias codes, order ids, outer id, pay record ids and bank
		 * serial.
		 */
		public static final String KEYWORD = "keyword_text";
		public static final String ORDER_ALIAS_CODES = "orderAliasCodes_text";
		public static final String ORDER_IDS = "orderIds_text";
		public static final String OUTER_ID = "outerId_text";
		public static final String PAY_RECORD_IDS = "payRecordIds_text";
		public static final String BANK_SN = "bankSN_text";
	}
	
	public static final class Numeric {
		/**
		 * Despite the class name, these hold getLongDate strings and are queried with string
		 * ranges.
		 */
		public static final String CREATE_TIME = "createTime";
	    public static final String PAID_TIME = "paidTime";
	}
	
}
