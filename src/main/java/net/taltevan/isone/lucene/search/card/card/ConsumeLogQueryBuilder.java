/*
 * Builds the query and filter for consume-log searches from ConsumeLogSearchArgs. buildQuery
 * matches on the id alone and falls back to match-all, while buildFilter ANDs together every
 * criterion that is set, using one helper per field. Each helper adds a MUST clause only when its
 * value is non-blank, or, for times, when a bound differs from its default.
 */
package net.taltevan.isone.lucene.search.card.card;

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

import org.apache.commons.lang.StringUtils;

public class ConsumeLogQueryBuilder implements QueryBuilder {
	/**
	 * Created lazily by getInstance, which is synchronized so that concurrent first calls cannot
	 * create two instances.
	 */
	private static ConsumeLogQueryBuilder builder;

	public static synchronized ConsumeLogQueryBuilder getInstance() {
		if (builder != null) {
			return builder;
		}
		builder = new ConsumeLogQueryBuilder();
		return builder;
	}

	@Override
	public Query buildQuery(SearchArgs args) throws Exception {
		// The cast throws ClassCastException for any other SearchArgs subclass.
		ConsumeLogSearchArgs searchArgs = (ConsumeLogSearchArgs)args;
		BooleanQuery resultQuery = new BooleanQuery();
		// This is a static call, so the limit is set on the BooleanQuery class every time a query
		// is built, not on this query alone.
		BooleanQuery.setMaxClauseCount(16384);
		filterById(searchArgs, resultQuery);
		// With no id set, the query would have no clauses, so a match-all clause makes it match
		// every document.
		if (resultQuery.clauses().size() <= 0) {
			resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		}

		return resultQuery;
	}

	@Override
	public Query buildFilter(SearchArgs args) throws Exception {
		ConsumeLogSearchArgs searchArgs = (ConsumeLogSearchArgs)args;
		BooleanQuery resultQuery = new BooleanQuery();

		// Unlike buildQuery, this adds no match-all clause, so with nothing set the filter has no
		// clauses.
		filterById(searchArgs, resultQuery);
		filterByCardId(searchArgs,resultQuery);
		filterByCardNumber(searchArgs,resultQuery);
		filterByCardInnerTypeId(searchArgs,resultQuery);
		filterByTransactionType(searchArgs,resultQuery);
		filterByTransactionTime(searchArgs,resultQuery);
		filterByCreateTime(searchArgs, resultQuery);

		return resultQuery;
	}

	private void filterById(ConsumeLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getId())) {
			Query query = new TermQuery(new Term(ConsumeLogSearchFields.Keyword.ID, searchArgs.getId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByCardNumber(ConsumeLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getCardNumber())) {
			Query query = new TermQuery(new Term(ConsumeLogSearchFields.Keyword.CARDNUMBER, searchArgs.getCardNumber()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByCardInnerTypeId(ConsumeLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getInnerTypeId())) {
			Query query = new TermQuery(new Term(ConsumeLogSearchFields.Keyword.INNERTYPEID, searchArgs.getInnerTypeId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
	
	private void filterByCardId(ConsumeLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getCardId())) {
			Query query = new TermQuery(new Term(ConsumeLogSearchFields.Keyword.CARDID, searchArgs.getCardId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByTransactionType(ConsumeLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getTransactionType())) {
			Query query = new TermQuery(new Term(ConsumeLogSearchFields.Keyword.TRANSACTION_TYPE, searchArgs.getTransactionType()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}


	private void filterByCreateTime(ConsumeLogSearchArgs args, BooleanQuery booleanQuery) throws Exception {
		String low = null;
		String high = null;
		// The range is skipped only when both bounds are at their defaults. For example, with
		// begin set to 1000 and end left at Long.MAX_VALUE, low is getLongDate of Timestamp(1000)
		// and high stays null, and both ends are passed as inclusive.
		if (!(args.getCreateBeginTime() == Long.MIN_VALUE && args.getCreateEndTime() == Long.MAX_VALUE)) {
			if (args.getCreateBeginTime() != Long.MIN_VALUE) {
				low = DateUtil.getLongDate(new Timestamp(args.getCreateBeginTime()));
			}
			if (args.getCreateEndTime() != Long.MAX_VALUE) {
				high = DateUtil.getLongDate(new Timestamp(args.getCreateEndTime()));
			}
			TermRangeQuery range = new TermRangeQuery(ConsumeLogSearchFields.Numeric.CREATE_TIME, low, high, true, true);
			booleanQuery.add(range, BooleanClause.Occur.MUST);
		}
	}
	/**
	 * Works the same way as filterByCreateTime, but on the transaction time bounds and the
	 * transactionTime field.
	 */
	private void filterByTransactionTime(ConsumeLogSearchArgs args, BooleanQuery booleanQuery) throws Exception {
		String low = null;
		String high = null;
		if (!(args.getTransactionBeginTime() == Long.MIN_VALUE && args.getTransactionEndTime() == Long.MAX_VALUE)) {
			if (args.getTransactionBeginTime() != Long.MIN_VALUE) {
				low = DateUtil.getLongDate(new Timestamp(args.getTransactionBeginTime()));
			}
			if (args.getTransactionEndTime() != Long.MAX_VALUE) {
				high = DateUtil.getLongDate(new Timestamp(args.getTransactionEndTime()));
			}
			TermRangeQuery range = new TermRangeQuery(ConsumeLogSearchFields.Numeric.TRANSACTION_TIME, low, high, true, true);
			booleanQuery.add(range, BooleanClause.Occur.MUST);
		}
	}
}
