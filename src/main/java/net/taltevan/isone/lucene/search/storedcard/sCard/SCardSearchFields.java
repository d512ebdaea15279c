/*
 * Names the index fields the stored-card search queries: Keyword fields are matched exactly with
 * one TermQuery per value, and Numeric fields are matched by an inclusive TermRangeQuery over the
 * date strings SCardQueryBuilder builds.
 */
package net.taltevan.isone.lucene.search.storedcard.sCard;

public class SCardSearchFields {
	
	public static final class Keyword {
		/**
		 * Queries use these string values, not the constant names, so changing a value changes
		 * which index field is searched.
		 */
		public static final String CARDID = "id";
		public static final String CARDNUMBER = "cardNumber";
		public static final String BATCHID = "batchId";
		public static final String MERCHANTID = "merchantId";
		public static final String SCTYPEID = "scTypeId";
		public static final String OBJTYPE = "objType";
		public static final String FROZEN = "frozen";
		public static final String INVALID = "invalid";
		public static final String ACTIVATED = "activated";
		public static final String DISTRIBUTION = "distribution";
		public static final String SALESUNIT = "salesUnit";
		public static final String SALESSTORE = "salesStore";
		public static final String SALESPERSON = "salesPerson";
	}
	
	public static final class Numeric {
		public static final String CREATE_TIME = "createTime";
		public static final String ACTIVATED_TIME = "activatedTime";
		public static final String EFFECTIVEBEGIN_TIME = "effectiveTimeBegin";
		public static final String EFFECTIVEEND_TIME = "effectiveTimeEnd";
	}

}
