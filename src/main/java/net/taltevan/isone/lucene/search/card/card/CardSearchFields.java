/*
 * Names the index fields of card documents, grouped into exact-match keyword fields, the keyword
 * index tag and time fields, so indexing and querying code can share one spelling.
 */
package net.taltevan.isone.lucene.search.card.card;

public class CardSearchFields {
	public static final class Keyword  {
		public static final String CARDID = "id";
		/**
		 * The constant is named for several organization ids and maps to
		 * "organization_multiValued", not to organizationId, which is the name of the argument
		 * field.
		 */
		public static final String ORGANIZATION_IDS = "organization_multiValued";
		public static final String MERCHANTID = "merchantId";
		public static final String CARDTYPEID = "cardTypeId";
		public static final String CARDBATCHID = "cardBatchId";
		public static final String AMOUNT = "amount";
		public static final String ISVIRTUAL = "isVirtual";
		public static final String ACTIVATED = "activated";
		public static final String FROZEN = "frozen";
		public static final String CANCELED = "canceled";
		public static final String CARDNUMBER = "cardNumber";
		public static final String BOUND = "bound";
		public static final String USERID = "userId";
		public static final String ISMULTIPLEUSE = "isMultipleUse";
		public static final String ORDERALIAS = "orderAliasCode";
		public static final String SALESTATUS = "saleStatus";
		public static final String INNERTYPEID = "innerTypeId";
		public static final String USESTATUS = "useStatus";
	}

	public static final class Indexed {
		public static final String KEYWORD = "keyword";
	}

	public static final class Numeric {
		/**
		 * The time fields are kept apart from the keyword fields.
		 */
		public static final String CREATE_TIME = "createTime";
		public static final String EFFECTEDBEGIN_TIME = "effectedBegin";
		public static final String EFFECTEDEND_TIME = "effectedEnd";
	}
}
