/*
 * Field names shared by indexing and querying. Keyword names are matched exactly and Numeric names
 * are used in range queries. Each one equals a key that PayTransLogDocumentBuilder puts into its
 * documents.
 */
package net.taltevan.isone.lucene.search.storedcard.payTransLog;

public class PayTransLogSearchFields {

	public static final class Keyword {

		public static final String ID = "id";
		public static final String STOREDCARDNO = "sCardNo";
		public static final String MERCHANTID = "merchantId";
		public static final String ORDERALIASES = "orderAliases";
		public static final String TRANSERIALNO = "tranSerialNo";
		
		
	}
	
	public static final class Numeric {
		public static final String TRANSACTION_TIME = "transTime";
		public static final String TRANS_AMOUNT = "transAmount";
	}
}
