/*
 * Names the index fields that trial application filters match against, grouped by how
 * TrialOnQueryBuilder queries them. Keyword names get exact TermQuery clauses, except TITLE, which
 * gets a LuceneTextQuery. Indexed names get LuceneTextQuery clauses, and Numeric names get
 * inclusive TermRangeQuery clauses.
 */
package net.taltevan.isone.lucene.search.trialon;

public class TrialOnSearchFields {

	// 不分词字段
	public static final class Keyword {

		public static final String ID = "id";

		public static final String MERCHANTID = "merchantId";

		public static final String COLUMN_ID = "columnId";

		public static final String PUBLISH_STATE = "publishState";

		/**
		 * PATH, SKU_ID and ORGANIZATION_PATH end in _multiValued. The builder queries each with
		 * one TermQuery per search.
		 */
		public static final String PATH = "path_multiValued";

		public static final String SKU_ID = "skuId_multiValued";

		public static final String TITLE = "title_text";

		public static final String PRODUCT_ID = "productId";
		//申请状态
		public static final String TRIALON_STATE = "trialonState";
		// 组织机构
		public static final String ORGANIZATION_PATH = "organizationPath_multiValued";
		// 申请试用报告状态
		public static final String REPORT_STATE = "reportState";
	}

	// 分词字段
	public static final class Indexed {
		public static final String KEYWORD = "keyword_text";
	}

	public static final class Numeric {

		public static final String PRICE = "price";

		public static final String CREATE_TIME = "createTime";

		public static final String LAST_MODIFY_TIME = "lastModifyTime";

		public static final String LAST_MODIFY_PUBLISH_STATE_TIME = "lastModifyPublishStateTime";


	}

}
