/*
 * Field names queried by ConsumeLogQueryBuilder. ConsumeLogDocumentBuilder writes the same names
 * as literal strings, so any rename here must be repeated there.
 */
package net.taltevan.isone.lucene.search.card.card;

public class ConsumeLogSearchFields {
	public static final class Keyword {
		public static final String ID = "id";
		public static final String CARDID = "cardId";
		public static final String INNERTYPEID = "innerTypeId";
		public static final String TRANSACTION_TYPE = "transactionType";
		public static final String CARDNUMBER = "cardNumber";
		public static final String USERID = "userId";
	}

	public static final class Indexed {
		public static final String KEYWORD = "keyword";
	}

	public static final class Numeric {
		/**
		 * The time fields hold formatted date strings that are matched by TermRangeQuery ranges.
		 */
		public static final String CREATE_TIME = "createTime";
		public static final String TRANSACTION_TIME = "transactionTime";
		public static final String TRANSACTION_AMOUNT="transactionAmount";
	}
}
