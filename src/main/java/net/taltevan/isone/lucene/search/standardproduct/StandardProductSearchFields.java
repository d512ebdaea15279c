/*
 * Collects the index field names used for standard-product documents, grouped by how each field is
 * matched.
 */
package net.taltevan.isone.lucene.search.standardproduct;

public class StandardProductSearchFields {

	/**
	 * Names for exact-term fields. Some differ from the matching SearchArgs property names, for
	 * example name maps to "name_text" and path to "column_path".
	 */
	public static final class Keyword {
		public static final String ID = "id";
		public static final String NAME = "name_text";
		public static final String COLUMN_ID = "columnId";
		public static final String PATH = "column_path";
		public static final String BRAND_ID = "brandId";
		public static final String EXIST_PIC_STATE = "existPicState";
		public static final String CREATE_USER_KEYWORD = "createUserKeyword_multiValued";
		public static final String MODIFY_USER_KEYWORD = "modifyUserKeyword_multiValued";
	}

	/**
	 * Fields holding creation and modification times, the targets of the time-bound filters.
	 */
	public static final class Numeric {
		public static final String CREATE_TIME = "createTime";
		public static final String LAST_MODIFY_TIME = "lastModifyTime";
	}

	/**
	 * The free-text keyword field.
	 */
	public static final class Indexed {
		public static final String KEYWORD = "keyword_text";
	}
}
