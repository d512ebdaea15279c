/*
 * Names the refund index fields, grouped as full-text, numeric range and exact-match keyword
 * fields. Query code uses these constants so field names are written in one place.
 */
package net.taltevan.isone.lucene.search.orderrefund;

public class RefundSearchFields
{
	public static final class Indexed
	{
		public static final String KEYWORD = "keyword_text";
	}
	
	public static final class Numeric
	{
		/**
		 * These three fields take the begin and end bounds from RefundSearchArgs' create,
		 * warehousing and closed time ranges.
		 */
		public static final String CREATE_TIME = "createTime";
		public static final String WAREHOUSING_TIME = "warehousingTime";
		public static final String CLOSED_TIME = "closedTime";
	}
	
	public static final class Keyword
	{
        public static final String ID = "id";
		public static final String RETURNORDER_ALIASCODE = "returnOrderAliasCode_text";
		public static final String ORDER_ALIASCODE = "orderAliasCode_text";
		/**
		 * Stored under a multi-valued name, so a single document can hold several organization
		 * IDs.
		 */
		public static final String ORGANIZATION_IDS = "organization_multiValued";
		public static final String MERCHANTID = "merchantId";
		public static final String REFUND_STATE = "refundState";
        public static final String APPROVE_STATE = "approveState";
        public static final String ERP_APPROVE_STATE = "erpApproveState";
        public static final String REFUND_TYPE = "refundType";
		public static final String CLOSE_STATE = "closeState";
		public static final String REFUND_REAL_SKU_ID = "realSkuId_multiValued";

		/**
		 * Multi-valued, so a refund can be matched by any one of several refund interface IDs.
		 */
		public static final String REFUND_INTERFACE = "refundInterfaceId_multiValued";
		public static final String ORDER_PAY_STATE = "orderPayState";
		public static final String ORDER_PROCESS_STATE = "orderProcessState";
	}
}
