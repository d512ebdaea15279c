/*
 * Holds the credit index field names as constants; the Keyword strings match the keys
 * CreditDocumentBuilder puts into each document and the field names CreditQueryBuilder queries.
 */
package net.taltevan.isone.lucene.search.credit;

public class CreditSearchFields {

	public static final class Keyword {
		public static final String ID         = "id";
		
		public static final String MERCHANTID = "merchantId";
		
		public static final String USERID     = "userId";
		
		public static final String PRODUCTID  = "productId";
		
		public static final String APPRTYPE   = "apprType";
		
		public static final String GRADE      = "grade";
		
		public static final String STAR       = "star";

		public static final String DESC       = "desc";
		
		public static final String SERVER     = "server";
		
		public static final String SPEED      = "speed";
		
		/**
		 * Both comment flags hold only "1" or "0", as written by CreditDocumentBuilder.
		 */
		public static final String M2UCOMMENT = "m2uComment";
		
		public static final String U2PCOMMENT = "u2pComment";
		
		public static final String M2UCREATETIME = "m2uCreateTime";
		
		public static final String U2PCREATETIME = "u2pCreateTime";

	}

	public static final class Numeric {

	}

}
