/*
 * Translates a RefundRecSearchArgs into the query and filter used to search refund-record
 * documents. buildQuery yields a match-all query, so every restriction lives in buildFilter, which
 * runs each filterBy method against one BooleanQuery. Each method adds a MUST clause only when its
 * argument is set, so the clauses combine as a logical AND and unset arguments impose nothing.
 * Exact ids use TermQuery, alias codes use LuceneTextQuery, and the two time windows use inclusive
 * TermRangeQuery over dates formatted as the document builder formats them. One shared instance is
 * handed out through getInstance.
 */
package net.taltevan.isone.lucene.search.orderrefund;

import java.sql.Timestamp;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.LuceneTextQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.query.TermRangeQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.commons.DateUtil;

import org.apache.commons.lang.StringUtils;

public class RefundRecQueryBuilder implements QueryBuilder {

	/**
	 * Created lazily by getInstance; the class holds no per-search state, so one instance serves
	 * every search.
	 */
	private static RefundRecQueryBuilder builder;

	private RefundRecQueryBuilder() {

	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized RefundRecQueryBuilder getInstance() {
		if (builder != null) {
			return builder;
		}
		builder = new RefundRecQueryBuilder();
		return builder;
	}

	@Override
	public Query buildQuery(SearchArgs searchArg) throws Exception {

		// Throws ClassCastException for any other SearchArgs type.
		RefundRecSearchArgs searchArgs = (RefundRecSearchArgs) searchArg;
		BooleanQuery resultQuery = new BooleanQuery();

		int maxClauseCount = 16 * 1024;
		// setMaxClauseCount is a static method, so this sets the limit at class level for every
		// BooleanQuery, not just this one.
		BooleanQuery.setMaxClauseCount(maxClauseCount);
		// resultQuery was just created, so this test always passes and the main query always
		// matches all documents.
		if (resultQuery.clauses().size() <= 0) {
			resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		}
		return resultQuery;

	}

	@Override
	public Query buildFilter(SearchArgs args) throws Exception {

		RefundRecSearchArgs searchArgs = (RefundRecSearchArgs) args;

		BooleanQuery resultQuery = new BooleanQuery();

		// Call order does not change the result since all clauses are MUST; with no arguments set
		// the filter has no clauses.
		filterById(searchArgs, resultQuery);
		filterByOrderAliasCode(searchArgs, resultQuery);
		filterByReturnOrderAliasCode(searchArgs, resultQuery);
		filterByMerchantId(searchArgs, resultQuery);
		filterByRefundType(searchArgs, resultQuery);
		filterByCreateTime(searchArgs, resultQuery);
		filterByRefundTime(searchArgs, resultQuery);
		filterByRefundInterfaceId(searchArgs, resultQuery);
		filterByRefundDocId(searchArgs, resultQuery);
		filterByRefundRecId(searchArgs, resultQuery);
		filterByRealPayRecId(searchArgs, resultQuery);
		filterByPayRecId(searchArgs, resultQuery);
		filterByRefundWayId(searchArgs, resultQuery);
		filterByPaymentId(searchArgs, resultQuery);
		filterByState(searchArgs, resultQuery);
		return resultQuery;
	}

	private void filterById(RefundRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {

		// Matches the id field, which the document builder fills with the refund record id, not
		// the order id.
		if (StringUtils.isNotBlank(searchArgs.getId())) {
			Query query = new TermQuery(new Term(
					RefundRecSearchFields.Keyword.ID, searchArgs.getId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByReturnOrderAliasCode(RefundRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {

		// Alias codes go through LuceneTextQuery on the _text fields instead of the exact
		// TermQuery used for the other ids.
		if (StringUtils.isNotBlank(searchArgs.getReturnOrderAliasCode())) {

			LuceneTextQuery query = new LuceneTextQuery(
					RefundRecSearchFields.Keyword.RETURNORDER_ALIASCODE,  searchArgs.getReturnOrderAliasCode());
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
	
	private void filterByOrderAliasCode(RefundRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {

		if (StringUtils.isNotBlank(searchArgs.getOrderAliasCode())) {
			LuceneTextQuery query = new LuceneTextQuery(
					RefundRecSearchFields.Keyword.ORDER_ALIASCODE,  searchArgs.getOrderAliasCode());
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
	
	private void filterByMerchantId(RefundRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {

		if (StringUtils.isNotBlank(searchArgs.getMerchantId())) {
			Query query = new TermQuery(new Term(
					RefundRecSearchFields.Keyword.MERCHANTID, searchArgs
							.getMerchantId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByRefundType(RefundRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {

		if (StringUtils.isNotBlank(searchArgs.getRefundType())) {
			Query query = new TermQuery(new Term(
					RefundRecSearchFields.Keyword.REFUND_TYPE, searchArgs
							.getRefundType()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByCreateTime(RefundRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {

		String low = null;
		String high = null;
		// Long.MIN_VALUE and Long.MAX_VALUE are the defaults from RefundRecSearchArgs and mean no
		// bound; the range is added only if at least one side was set. The getters return Long, so
		// a null set through the setter throws NullPointerException here.
		if (searchArgs.getBeginCreateTime() != Long.MIN_VALUE
				|| searchArgs.getEndCreateTime() != Long.MAX_VALUE) {
			if (searchArgs.getBeginCreateTime() != Long.MIN_VALUE) {
				low = DateUtil.getLongDate(new Timestamp(searchArgs
						.getBeginCreateTime()));
			}
			if (searchArgs.getEndCreateTime() != Long.MAX_VALUE) {
				high = DateUtil.getLongDate(new Timestamp(searchArgs
						.getEndCreateTime()));
			}
			// The literal field name equals RefundRecSearchFields.Numeric.CREATE_TIME; both ends
			// of the range are inclusive.
			TermRangeQuery range = new TermRangeQuery("createTime", low, high,
					true, true);
			booleanQuery.add(range, BooleanClause.Occur.MUST);
		}
	}

	private void filterByRefundTime(RefundRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {

		String low = null;
		String high = null;
		// Same sentinel and open-bound rules as the create-time range, applied to refundOrderTime,
		// which documents carry only when their record had a positive refund time.
		if (searchArgs.getBeginRefundTime() != Long.MIN_VALUE
				|| searchArgs.getEndRefundTime() != Long.MAX_VALUE) {
			if (searchArgs.getBeginRefundTime() != Long.MIN_VALUE) {
				low = DateUtil.getLongDate(new Timestamp(searchArgs
						.getBeginRefundTime()));
			}
			if (searchArgs.getEndRefundTime() != Long.MAX_VALUE) {
				high = DateUtil.getLongDate(new Timestamp(searchArgs
						.getEndRefundTime()));
			}
			TermRangeQuery range = new TermRangeQuery(
					RefundRecSearchFields.Keyword.REFUND_TIME, low, high, true, true);
			booleanQuery.add(range, BooleanClause.Occur.MUST);
		}
	}

	private void filterByRefundInterfaceId(RefundRecSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {

		// A document that lacks the field never matches a TermQuery on it, so setting this filter
		// excludes records stored without a refund interface id.
		String refundInterfaceId = args.getRefundInterfaceId();
		if (StringUtils.isNotBlank(refundInterfaceId)) {
			Query query = new TermQuery(new Term(
					RefundRecSearchFields.Keyword.REFUND_INTERFACE_ID,
					refundInterfaceId));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}

	}

	private void filterByRefundDocId(RefundRecSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {

		// Matches refundDocId, the refund order id shared by every record document built from that
		// order.
		String refundInterfaceId = args.getRefundDocId();
		if (StringUtils.isNotBlank(refundInterfaceId)) {
			Query query = new TermQuery(new Term(
					RefundRecSearchFields.Keyword.REFUND_DOC_ID,
					refundInterfaceId));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}

	}
	
	private void filterByRefundRecId(RefundRecSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {

		String refundInterfaceId = args.getRefundRecId();
		if (StringUtils.isNotBlank(refundInterfaceId)) {
			Query query = new TermQuery(new Term(
					RefundRecSearchFields.Keyword.REFUND_REC_ID,
					refundInterfaceId));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}

	}
	
	private void filterByRealPayRecId(RefundRecSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {

		String refundInterfaceId = args.getRealPayRecId();
		if (StringUtils.isNotBlank(refundInterfaceId)) {
			Query query = new TermQuery(new Term(
					RefundRecSearchFields.Keyword.REAL_PAY_REC_ID,
					refundInterfaceId));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}

	}
	
	private void filterByPayRecId(RefundRecSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {

		String refundInterfaceId = args.getPayRecId();
		if (StringUtils.isNotBlank(refundInterfaceId)) {
			Query query = new TermQuery(new Term(
					RefundRecSearchFields.Keyword.PAY_REC_ID,
					refundInterfaceId));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}

	}
	
	private void filterByRefundWayId(RefundRecSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {

		String refundInterfaceId = args.getRefundWayId();
		if (StringUtils.isNotBlank(refundInterfaceId)) {
			Query query = new TermQuery(new Term(
					RefundRecSearchFields.Keyword.REFUND_WAY_ID,
					refundInterfaceId));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}

	}
	
	private void filterByPaymentId(RefundRecSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {

		String refundInterfaceId = args.getPaymentId();
		if (StringUtils.isNotBlank(refundInterfaceId)) {
			Query query = new TermQuery(new Term(
					RefundRecSearchFields.Keyword.PAYMENT_ID,
					refundInterfaceId));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}

	}
	
	private void filterByState(RefundRecSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {

		String refundInterfaceId = args.getState();
		// A state of -1 is treated like an unset state and adds no clause, so records in any state
		// match.
		if (StringUtils.isNotBlank(refundInterfaceId)&&!refundInterfaceId.equals("-1")) {
			Query query = new TermQuery(new Term(
					RefundRecSearchFields.Keyword.STATE,
					refundInterfaceId));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}

	}
}
