/*
 * Groups the field names shared by MovieCodeDocumentBuilder and MovieCodeQueryBuilder into three
 * nested constant classes; a field matches only when both sides use the same string.
 */
package net.taltevan.isone.lucene.search.movie.moviecode;

public class MovieCodeSearchFields {
	
	public final static class Keyword{
		public static final String ID = "id";
		public static final String MOVIECODE = "movieCode";
		public static final String NAME = "name";
		public static final String PAPERID = "paperId";
		public static final String PHONENUMBER = "phoneNumber";
		public static final String EPAPER = "ePaper";
		public static final String PAYSTATE = "payState";

	}
	
	public final static class Indexed {
		public static final String MOVIECODE = "movieCode_text";
		public static final String NAME = "name_text";
		public static final String PAPERID = "paperId_text";
		public static final String PHONENUMBER = "phoneNumber_text";
		/**
		 * EPAPER and PAYSTATE equal their Keyword counterparts, so the builder's Indexed names and
		 * the query's Keyword names reach the same field.
		 */
		public static final String EPAPER = "ePaper";
		public static final String PAYSTATE = "payState";
		public static final String GROUPID="groupId";
		public static final String EPAPERPASSWORD="ePaperPassword";
		public static final String PASSWORD="password";
		public static final String STATE="state";

	}
	
	public final static class Numeric {
		public static final String EXCHANGETIME = "exchangeTime";
	}

}
