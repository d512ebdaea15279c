/*
 * Translates RealPayRecSearchArgs into a main query and a filter for the search client. buildQuery
 * carries only the free-text keyword and falls back to match-all when the keyword is blank.
 * buildFilter ANDs together one clause for each non-blank id-like field and each bounded time
 * range. Exact ids use term queries, the _text fields use text queries, and times become inclusive
 * string ranges. A single shared instance comes from getInstance and keeps no per-search state.
 */
package net.taltevan.isone.modules.payment.search;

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

public class RealPayRecQueryBuilder implements QueryBuilder {
	/**
	 * Lazily created shared instance; getInstance is synchronized, so two threads cannot each
	 * create one.
	 */
	private static RealPayRecQueryBuilder builder = null;
	
	private RealPayRecQueryBuilder() {
	}

	public static synchronized RealPayRecQueryBuilder getInstance(){
		if (builder != null) return builder;
		
		builder = new RealPayRecQueryBuilder();
		return builder;
	}
	
	public Query buildQuery(SearchArgs args) throws Exception {
		// The cast throws ClassCastException for any other SearchArgs subtype, so only this
		// module's args may reach the builder.
		RealPayRecSearchArgs searchArgs = (RealPayRecSearchArgs) args;
		BooleanQuery resultQuery = new BooleanQuery();
		// The limit is static, so this call changes it for every BooleanQuery in the process, not
		// only this one.
		BooleanQuery.setMaxClauseCount(16384); //BooleanClause最大数
		
		filterByKeyword(searchArgs, resultQuery);
		// With no keyword the query would have no clauses, so a match-all clause is added and the
		// filter alone narrows the results.
		if(resultQuery.clauses().size() <= 0)
			resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		
		return resultQuery;
	}

	/**
	 * Every clause is added as MUST, so a record has to meet all given criteria at once. With no
	 * criteria set, an empty boolean query is returned.
	 */
	public Query buildFilter(SearchArgs args) throws Exception {
		RealPayRecSearchArgs searchArgs = (RealPayRecSearchArgs) args;
		BooleanQuery resultQuery = new BooleanQuery();
		
		// Call order only sets clause order; the AND result is the same whatever the order.
		filterById(searchArgs, resultQuery);
		filterByMerchantId(searchArgs, resultQuery);
		filterByPayInterfaceId(searchArgs, resultQuery);
		filterByPaymentId(searchArgs, resultQuery);
		filterByPayState(searchArgs, resultQuery);
	
		filterByOrderAliasCode(searchArgs, resultQuery);
		filterByOrderId(searchArgs, resultQuery);
		filterByOuterId(searchArgs, resultQuery);
		filterByPayRecordId(searchArgs, resultQuery);
		filterByBankSN(searchArgs, resultQuery);
	
		filterByCreateTime(searchArgs, resultQuery);
		filterByPaidTime(searchArgs, resultQuery);
		
		return resultQuery;
	}

	/**
	 * A null, empty or whitespace-only id adds no clause; otherwise the value must equal the
	 * stored term exactly.
	 */
	private void filterById(RealPayRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getId())) {
			Query query = new TermQuery(new Term(RealPayRecSearchFields.Keyword.ID, searchArgs.getId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
		
	}

	private void filterByMerchantId(RealPayRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getMerchantId())) {
			Query query = new TermQuery(new Term(RealPayRecSearchFields.Keyword.MERCHANT_ID, searchArgs.getMerchantId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}		
	}

	private void filterByPayState(RealPayRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getPayState())) {
			Query query = new TermQuery(new Term(RealPayRecSearchFields.Keyword.PAY_STATE, searchArgs.getPayState()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}		
	}

	private void filterByPaymentId(RealPayRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getPaymentId())) {
			Query query = new TermQuery(new Term(RealPayRecSearchFields.Keyword.PAYMENT_ID, searchArgs.getPaymentId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}		
	}

	private void filterByPayInterfaceId(RealPayRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getPayInterfaceId())) {
			Query query = new TermQuery(new Term(RealPayRecSearchFields.Keyword.PAY_INTERFACE_ID, searchArgs.getPayInterfaceId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}		
	}
	
	/**
	 * The keyword is matched as text against the '|'-joined field the document builder writes from
	 * six values.
	 */
	private void filterByKeyword(RealPayRecSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getKeyword())) {
			Query query = new LuceneTextQuery(RealPayRecSearchFields.Indexed.KEYWORD, searchArgs.getKeyword());
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}		
	}

	/**
	 * The _text fields use LuceneTextQuery, not an exact TermQuery.
	 */
	private void filterByOrderAliasCode(RealPayRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getOrderAliasCode())) {
			Query query = new LuceneTextQuery(RealPayRecSearchFields.Indexed.ORDER_ALIAS_CODES, searchArgs.getOrderAliasCode());
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}		
	}

	private void filterByOrderId(RealPayRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getOrderId())) {
			Query query = new LuceneTextQuery(RealPayRecSearchFields.Indexed.ORDER_IDS, searchArgs.getOrderId());
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}		
	}

	private void filterByOuterId(RealPayRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getOuterId())) {
			Query query = new LuceneTextQuery(RealPayRecSearchFields.Indexed.OUTER_ID, searchArgs.getOuterId());
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}		
	}

	private void filterByPayRecordId(RealPayRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getPayRecordId())) {
			Query query = new LuceneTextQuery(RealPayRecSearchFields.Indexed.PAY_RECORD_IDS, searchArgs.getPayRecordId());
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}		
	}

	private void filterByBankSN(RealPayRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getBankSN())) {
			Query query = new LuceneTextQuery(RealPayRecSearchFields.Indexed.BANK_SN, searchArgs.getBankSN());
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}		
	}

	/**
	 * A bound left at its Long sentinel becomes a null term for that side, and when both are
	 * sentinels no clause is added. For example, begin 1000 with end Long.MAX_VALUE gives lower
	 * getLongDate(1000) and upper null, both inclusive.
	 */
	private void filterByCreateTime(RealPayRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		String lowerTerm = null;
		String upperTerm = null;
		// Both bounds must be non-null because equals is called on them; the args' defaults are
		// the sentinels, not null.
		if (!searchArgs.getBeginCreateTime().equals(Long.MIN_VALUE) || !searchArgs.getEndCreateTime().equals(Long.MAX_VALUE)) {
			if (!searchArgs.getBeginCreateTime().equals(Long.MIN_VALUE)) {
				lowerTerm = DateUtil.getLongDate(new Timestamp(searchArgs.getBeginCreateTime()));
			}

			if (!searchArgs.getEndCreateTime().equals(Long.MAX_VALUE)) {
				upperTerm = DateUtil.getLongDate(new Timestamp(searchArgs.getEndCreateTime()));
			}
			// The bounds are compared as strings, so getLongDate has to give text that sorts in
			// time order for the range to hold.
			TermRangeQuery query = new TermRangeQuery(RealPayRecSearchFields.Numeric.CREATE_TIME, lowerTerm, upperTerm, true, true);
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}	
	}

	/**
	 * Works the same way as the create-time filter, using the pay-time bounds against the paidTime
	 * field.
	 */
	private void filterByPaidTime(RealPayRecSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		String lowerTerm = null;
		String upperTerm = null;
		if (!searchArgs.getBeginPayTime().equals(Long.MIN_VALUE) || !searchArgs.getEndPayTime().equals(Long.MAX_VALUE)) {
			if (!searchArgs.getBeginPayTime().equals(Long.MIN_VALUE)) {
				lowerTerm = DateUtil.getLongDate(new Timestamp(searchArgs.getBeginPayTime()));
			}

			if (!searchArgs.getEndPayTime().equals(Long.MAX_VALUE)) {
				upperTerm = DateUtil.getLongDate(new Timestamp(searchArgs.getEndPayTime()));
			}
			TermRangeQuery query = new TermRangeQuery(RealPayRecSearchFields.Numeric.PAID_TIME, lowerTerm, upperTerm, true, true);
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}	
	}
}
