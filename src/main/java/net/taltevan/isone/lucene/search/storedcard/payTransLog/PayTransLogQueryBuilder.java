/*
 * Builds search queries over pay transaction log documents from a PayTransLogSearchArgs.
 * buildQuery turns only the id into a MUST term clause and falls back to match-all. buildFilter
 * collects every other criterion as MUST clauses: exact terms for merchant, card number, order
 * aliases and serial number, and inclusive ranges for amount and time. Range bounds are encoded
 * with the same padInteger and DateUtil.getLongDate calls that PayTransLogDocumentBuilder uses
 * when indexing, and Long.MAX_VALUE in the args marks a bound as unset.
 */
package net.taltevan.isone.lucene.search.storedcard.payTransLog;

import java.sql.Timestamp;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.query.TermRangeQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.util.FullIndexUtils;

import org.apache.commons.lang.StringUtils;

public class PayTransLogQueryBuilder implements QueryBuilder {

	/**
	 * Lazily created shared instance; the builder holds no other state, so one object serves every
	 * search.
	 */
	private static PayTransLogQueryBuilder builder;

	/**
	 * synchronized so that concurrent first calls cannot create two instances.
	 */
	public synchronized static PayTransLogQueryBuilder getInstance() {
		if (builder != null) {
			return builder;
		}
		builder = new PayTransLogQueryBuilder();
		return builder;
	}

	public Query buildQuery(SearchArgs payTransLogSearchArgs) throws Exception {

		// The cast throws ClassCastException for any other SearchArgs type.
		PayTransLogSearchArgs varPayTransLogSearchArgs = (PayTransLogSearchArgs) payTransLogSearchArgs;
		
		BooleanQuery resultQuery = new BooleanQuery();

		// This is a static setter, so the clause limit applies class-wide and not just to this
		// query; it is set again on every call.
		BooleanQuery.setMaxClauseCount(16384);

	 
		filterById(varPayTransLogSearchArgs, resultQuery);

	

		// With no id given the query would have no clauses, so a match-all clause makes it match
		// every document and leaves the narrowing to buildFilter.
		if (resultQuery.clauses().size() <= 0) {
			resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		}

		return resultQuery;
	}

	public Query buildFilter(SearchArgs payTransLogSearchArgs) throws Exception {
		
		PayTransLogSearchArgs varPayTransLogSearchArgs = (PayTransLogSearchArgs) payTransLogSearchArgs;
		
		BooleanQuery resultQuery = new BooleanQuery();

		filterByMerchantId(varPayTransLogSearchArgs, resultQuery);
		filterByCardNo(varPayTransLogSearchArgs, resultQuery);
		filterByOrderAliases(varPayTransLogSearchArgs, resultQuery);
		filterByTranSerialNo(varPayTransLogSearchArgs, resultQuery);
		filterByTransAmount(varPayTransLogSearchArgs, resultQuery);
		filterByTransTime(varPayTransLogSearchArgs, resultQuery);

		// If no criterion is set, the returned BooleanQuery has no clauses.
		return resultQuery;
	}

	private void filterById(PayTransLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

		// Blank or null values add no clause, so each criterion is optional; the same rule holds
		// for the other term filters below.
		if (StringUtils.isNotBlank(searchArgs.getId())) {
			Query query = new TermQuery(new Term(PayTransLogSearchFields.Keyword.ID, searchArgs.getId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}

	}
	
	
	private void filterByMerchantId(PayTransLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

		if (StringUtils.isNotBlank(searchArgs.getMerchantId())) {
			Query query = new TermQuery(new Term(PayTransLogSearchFields.Keyword.MERCHANTID, searchArgs.getMerchantId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}

	}

	private void filterByCardNo(PayTransLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

		if (StringUtils.isNotBlank(searchArgs.getsCardNo())) {
			Query query = new TermQuery(new Term(PayTransLogSearchFields.Keyword.STOREDCARDNO, searchArgs.getsCardNo()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}

	}

	private void filterByOrderAliases(PayTransLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

		if (StringUtils.isNotBlank(searchArgs.getOrderAliases())) {
			Query query = new TermQuery(new Term(PayTransLogSearchFields.Keyword.ORDERALIASES, searchArgs.getOrderAliases()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}

	}

	private void filterByTranSerialNo(PayTransLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

		if (StringUtils.isNotBlank(searchArgs.getTranSerialNo())) {
			Query query = new TermQuery(new Term(PayTransLogSearchFields.Keyword.TRANSERIALNO, searchArgs.getTranSerialNo()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}

	}
	

	private void filterByTransAmount(PayTransLogSearchArgs args, BooleanQuery booleanQuery)
			throws Exception {

		String low = null;
		String high = null;
		// Long.MAX_VALUE means unset. The getters return a boxed Long, which is unboxed for this
		// comparison, so a null bound throws here.
		if (args.getLowTransAmount() != Long.MAX_VALUE) {
			low = FullIndexUtils.padInteger(args.getLowTransAmount());
		}
		if (args.getHighTransAmount() != Long.MAX_VALUE) {
			high = FullIndexUtils.padInteger(args.getHighTransAmount());
		}

		// Example: low 100 with high unset gives a range from the padded 100 to null, with both
		// ends inclusive; with both unset no clause is added.
		if (low == null && high == null) {
			return;
		} else {
			TermRangeQuery range = new TermRangeQuery(PayTransLogSearchFields.Numeric.TRANS_AMOUNT, low, high,
					true, true);
			booleanQuery.add(range, BooleanClause.Occur.MUST);
		}

	}
	
	
	
	
	private void filterByTransTime(PayTransLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

		String lowPrice = null;
		String hiPrice = null;
		// Times are epoch milliseconds formatted through DateUtil.getLongDate, like the indexed
		// transTime, so the bounds have the same form as the stored values.
		if (searchArgs.getTransBeginTime() != Long.MAX_VALUE) {
			lowPrice = DateUtil.getLongDate(new Timestamp(searchArgs.getTransBeginTime()));
		}
		if (searchArgs.getTransEndTime() != Long.MAX_VALUE) {
			hiPrice = DateUtil.getLongDate(new Timestamp(searchArgs.getTransEndTime()));
		}
		if (lowPrice == null && hiPrice == null) {
			return;
		} else {
			TermRangeQuery range = new TermRangeQuery(PayTransLogSearchFields.Numeric.TRANSACTION_TIME, lowPrice, hiPrice,
					true, true);
			booleanQuery.add(range, BooleanClause.Occur.MUST);
		}
	}

	
	

}
