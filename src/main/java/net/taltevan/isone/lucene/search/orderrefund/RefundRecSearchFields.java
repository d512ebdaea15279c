/*
 * Names the index fields that RefundRecDocumentBuilder writes and RefundRecQueryBuilder searches,
 * grouped into nested classes of String constants.
 */
package net.taltevan.isone.lucene.search.orderrefund;

public class RefundRecSearchFields {

	public static final class Keyword {

		/**
		 * ID holds the refund record id; REFUND_DOC_ID holds the refund order id the record came
		 * from.
		 */
		public static final String ID = "id";
		public static final String REFUND_DOC_ID = "refundDocId";
		/**
		 * Both _text fields are queried with LuceneTextQuery rather than exact terms.
		 */
		public static final String RETURNORDER_ALIASCODE = "returnOrderAliasCode_text";
		public static final String ORDER_ALIASCODE = "orderAliasCode_text";

		public static final String REFUND_REC_ID = "refundRecId";
		public static final String REAL_PAY_REC_ID = "realPayRecId";
		public static final String PAY_REC_ID = "payRecId";
		public static final String REFUND_WAY_ID = "refundWayId";
		public static final String PAYMENT_ID = "paymentId";
		/**
		 * Although it is kept under Keyword, refundOrderTime is searched by range over getLongDate
		 * strings, like createTime.
		 */
		public static final String REFUND_TIME = "refundOrderTime";
		public static final String STATE = "state";
		public static final String REFUND_INTERFACE_ID = "refundInterfaceId";
		public static final String MERCHANTID = "merchantId";
		public static final String REFUND_TYPE = "refundType";

	}

	public static final class Indexed {

		/**
		 * 关键字
		 */
		public static final String KEYWORD = "keyword_text";

	}

	public static final class Numeric {

		/** 创建时间 */
		public static final String CREATE_TIME = "createTime";

	}
}
