/*
 * Names the index fields for message documents, grouped as indexed text, numeric and exact keyword
 * fields. MessageDocumentBuilder writes these names and MessageQueryBuilder searches them, so the
 * two must change together.
 */
package net.taltevan.isone.lucene.search.message;

public class MessageSearchFields {
	public static final class Indexed {
		public static final String KEYWORD = "keyword_text";
	}

	public static final class Numeric {
		public static final String CREATE_TIME = "createTime";
	}

	public static final class Keyword {
		/**
		 * The message id is stored under the plain field name id.
		 */
		public static final String MESSAGEID = "id";
		public static final String TITLE = "title_text";
		public static final String MESSAGETYPEID = "messageTypeId";
		public static final String USERID = "userId";
		public static final String STATE = "state";
		public static final String BELONGTO = "belongTo";
		public static final String MERCHANTID = "merchantId";
		public static final String OBJTYPEID = "objTypeId";
	}
}
