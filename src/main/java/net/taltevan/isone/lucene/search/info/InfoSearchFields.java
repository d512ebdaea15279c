/*
 * Names of the INFO index fields that InfoQueryBuilder queries. InfoDocumentBuilder writes the
 * same names as literals, so a change here must be made there too. Indexed fields are searched as
 * text, Numeric fields by term range, and Keyword fields by exact term.
 */
package net.taltevan.isone.lucene.search.info;

public class InfoSearchFields {
	
	public static final class Indexed {
		
		public static final String TITLE = "title_text";
		public static final String TITLE_HIGHLIGHT = "title_highlight";
		
		public static final String KEYWORD="keyword_text";
		
	}

	/**
	 * These hold strings from DateUtil.getLongDate, compared as string ranges.
	 */
	public static final class Numeric {
		
		public static final String CREATETIME = "createTime";
		
		public static final String LASTMODIFYTIME = "lastModifyTime";
		
		
	}

	public static final class Keyword {
		
		public static final String ID = "id";
		public static final String MERCHANTID = "merchantId";
		public static final String COLUMNID = "columnId_multiValued";
		
		public static final String PATH = "column_path";
		/**
		 * Same value as COLUMNID, the primary column id field; PATH is the field that holds column
		 * paths.
		 */
		public static final String COLUMN_PATH = "columnId_multiValued";
		/**
		 * Holds primary and multi column paths only, without the virtual columns.
		 */
		public static final String FACET_COLUMN = "column_facetColumn";
		
		public static final String LASTMODIFY_ID = "lastModifyUserId";
		public static final String LASTMODIFY_LOGINID = "lastModifyUserLoginId";
		public static final String LASTMODIFY_REALNAME ="lastModifyUserRealName";

		public static final String CREATEUSER_ID = "createUserId";
		public static final String CREATEUSER_LOGINID = "createUserLoginId";
		public static final String CREATEUSER_REALNAME = "createUserRealName";
		
		public static final String CERTIFYSTATE = "certifyState";
		public static final String PUBLISHSTATE = "publishState";
		public static final String CANPUBLISH_STATE = "isCanPublish";
		
		public static final String SPELLCHECK="spellcheck";
		
	}
	
}
