/*
 * Turns an SCardSearchArgs into two query trees for the search client: buildQuery matches only on
 * the card id, while buildFilter combines every other criterion. Each private filterBy method
 * reads one criterion and, when it is set, appends one MUST clause to the BooleanQuery it is
 * handed, so all set criteria must hold together. String criteria count as set when not blank, and
 * time criteria when they differ from -1. A set time pair becomes one inclusive range on its
 * field. The builder keeps no per-call state, so the one shared instance from getInstance serves
 * every SCardSearchArgs.
 */
package net.taltevan.isone.lucene.search.storedcard.sCard;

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
import net.taltevan.isone.lucene.search.storedcard.sCard.SCardSearchFields.Keyword;
import net.taltevan.isone.lucene.search.storedcard.sCard.SCardSearchFields.Numeric;

import org.apache.commons.lang.StringUtils;

public class SCardQueryBuilder implements  QueryBuilder {

	/**
	 * Lazily created shared instance; stays null until the first getInstance call.
	 */
	private static SCardQueryBuilder builder;

	/**
	 * Synchronized so that concurrent first calls cannot each create an instance; from the first
	 * call on, every caller gets the same object.
	 */
	public static synchronized SCardQueryBuilder  getInstance() {
		if (null != builder) {
			return builder;
		}
		builder = new  SCardQueryBuilder();
		return builder;
	}

	@Override
	public Query buildQuery(SearchArgs sCardSearchArgs) throws Exception {
		// The cast throws ClassCastException if another SearchArgs subtype is passed, so only
		// SCardSearchArgs may be routed here, as SCardSearchArgs.getQueryBuilder does.
		SCardSearchArgs searchArgs = (SCardSearchArgs) sCardSearchArgs;
		BooleanQuery resultQuery = new BooleanQuery();
		// A static setting on BooleanQuery, so it raises the clause limit for every BooleanQuery,
		// not only this one.
		BooleanQuery.setMaxClauseCount(16384);
		filterById(searchArgs,resultQuery);
		// Only filterById can add a clause here, so this branch runs whenever the id is null,
		// empty or whitespace-only.
		if(resultQuery.clauses().size() <= 0){
			resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST); //if not any conditions ,must output all result
		}
		return resultQuery;
	}

	@Override
	public Query buildFilter(SearchArgs sCardSearchArgs) throws Exception {
		// Unlike buildQuery, no match-all clause is added, so with no criteria set this returns a
		// BooleanQuery with zero clauses.
		SCardSearchArgs searchArgs = (SCardSearchArgs) sCardSearchArgs;
		BooleanQuery resultQuery = new BooleanQuery();
		// The call order only sets the clause order; every clause is MUST, so the result is the
		// same intersection in any order. Example: merchantId "m1" and frozen "0" give two term
		// clauses, and a document must carry both terms.
		filterByMerchantId(searchArgs, resultQuery);
		filterByObjType(searchArgs, resultQuery);
		filterBySCTypeId(searchArgs, resultQuery);
		filterByActivated(searchArgs, resultQuery);
		filterByFrozen(searchArgs, resultQuery);
		filterByInvalid(searchArgs, resultQuery);
		filterByDistribution(searchArgs, resultQuery);
		filterByCardNumber(searchArgs, resultQuery);
		filterByBatchId(searchArgs, resultQuery);
		filterBySalesPerson(searchArgs,resultQuery);
		filterBySalesUnit(searchArgs,resultQuery);
		filterBySalesStore(searchArgs,resultQuery);
		filterByCreateTime(searchArgs,resultQuery);
		filterByActivatedTime(searchArgs,resultQuery);
		filterByEffectiveBeginTime(searchArgs,resultQuery);
		filterByEffectiveEndTime(searchArgs,resultQuery);
		return resultQuery;
	}

	private void filterById(SCardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		// StringUtils.isNotBlank rejects null, "" and whitespace-only values; any other value is
		// used as-is, untrimmed, so " 7" searches for the term with its leading space.
		if (StringUtils.isNotBlank(searchArgs.getId())) {
			Query query = new TermQuery(new Term(Keyword.CARDID, searchArgs.getId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByMerchantId(SCardSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getMerchantId())) {
			Query query = new TermQuery(new Term(Keyword.MERCHANTID, searchArgs.getMerchantId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByObjType(SCardSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getObjType())) {
			Query query = new TermQuery(new Term(Keyword.OBJTYPE, searchArgs.getObjType()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
	
	private void filterBySCTypeId(SCardSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getScTypeId())) {
			Query query = new TermQuery(new Term(Keyword.SCTYPEID, searchArgs.getScTypeId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
	
	private void filterByActivated(SCardSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getActivated())) {
			Query query = new TermQuery(new Term(Keyword.ACTIVATED, searchArgs.getActivated()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
	
	private void filterByFrozen(SCardSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getFrozen())) {
			Query query = new TermQuery(new Term(Keyword.FROZEN, searchArgs.getFrozen()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
	
	
	private void filterByInvalid(SCardSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getInvalid())) {
			Query query = new TermQuery(new Term(Keyword.INVALID, searchArgs.getInvalid()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
	private void filterByDistribution(SCardSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getDistribution())) {
			Query query = new TermQuery(new Term(Keyword.DISTRIBUTION, searchArgs.getDistribution()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}

	}
	private void filterByBatchId(SCardSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getBatchId())) {
			Query query = new TermQuery(new Term(Keyword.BATCHID, searchArgs.getBatchId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}

	}

	private void filterByCardNumber(SCardSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getCardNumber())) {
			Query query = new TermQuery(new Term(Keyword.CARDNUMBER, searchArgs.getCardNumber()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}

	}

	private void filterBySalesPerson(SCardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getSalesPerson())) {
			Query query = new TermQuery(new Term(Keyword.SALESPERSON, searchArgs.getSalesPerson()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterBySalesUnit(SCardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getSalesUnit())) {
			Query query = new TermQuery(new Term(Keyword.SALESUNIT, searchArgs.getSalesUnit()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
	
	private void filterBySalesStore(SCardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getSalesStore())) {
			Query query = new TermQuery(new Term(Keyword.SALESSTORE, searchArgs.getSalesStore()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
	
	
	
	/**
	 * A value of -1 means unset; zero and other negative values are passed on as epoch
	 * milliseconds.
	 */
	private void filterByCreateTime(SCardSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		String lowPrice = null;
		String hiPrice = null;
		// Example: createBeginTime 1000 with createEndTime -1 sets only lowPrice, so the range
		// gets a lower bound and null for the upper bound.
		if (searchArgs.getCreateBeginTime() != -1) {
			lowPrice = DateUtil.getLongDate(new Timestamp(searchArgs.getCreateBeginTime()));
		}
		if (searchArgs.getCreateEndTime() != -1) {
			hiPrice = DateUtil.getLongDate(new Timestamp(searchArgs.getCreateEndTime()));
		}
		// One set bound is enough to add the clause; both bounds are inclusive, so a time equal to
		// either bound matches.
		if (null != lowPrice || null != hiPrice) {
			// The bounds are the strings DateUtil.getLongDate returns, so matching compares those
			// strings against the indexed createTime values.
			TermRangeQuery range = new TermRangeQuery(Numeric.CREATE_TIME, lowPrice, hiPrice, true,
					true);
			booleanQuery.add(range, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * Same pattern as filterByCreateTime, applied to the activatedTime field, with
	 * activatedTimeBegin and activatedTimeEnd as the inclusive bounds.
	 */
	private void filterByActivatedTime(SCardSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		String lowTime = null;
		String hiTime = null;
		if (searchArgs.getActivatedTimeBegin() != -1) {
			lowTime = DateUtil.getLongDate(new Timestamp(searchArgs.getActivatedTimeBegin()));
		}
		if (searchArgs.getActivatedTimeEnd() != -1) {
			hiTime = DateUtil.getLongDate(new Timestamp(searchArgs.getActivatedTimeEnd()));
		}
		if (null != lowTime || null != hiTime) {
			TermRangeQuery range = new TermRangeQuery(Numeric.ACTIVATED_TIME, lowTime, hiTime, true,
					true);
			booleanQuery.add(range, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * Bounds the effectiveTimeBegin field: getEffectiveBeginTime_b supplies the lower bound and
	 * getEffectiveBeginTime_e the upper, each skipped when -1.
	 */
	private void filterByEffectiveBeginTime(SCardSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		String lowPrice = null;
		String hiPrice = null;
		if (searchArgs.getEffectiveBeginTime_b() != -1) {
			lowPrice = DateUtil.getLongDate(new Timestamp(searchArgs.getEffectiveBeginTime_b()));
		}
		if (searchArgs.getEffectiveBeginTime_e() != -1) {
			hiPrice = DateUtil.getLongDate(new Timestamp(searchArgs.getEffectiveBeginTime_e()));
		}
		if (null != lowPrice || null != hiPrice) {
			TermRangeQuery range = new TermRangeQuery(Numeric.EFFECTIVEBEGIN_TIME, lowPrice,
					hiPrice, true, true);
			booleanQuery.add(range, BooleanClause.Occur.MUST);
		}
	}
	/**
	 * Bounds the effectiveTimeEnd field: getEffectiveEndTime_b supplies the lower bound and
	 * getEffectiveEndTime_e the upper; with both at -1, no clause is added.
	 */
	private void filterByEffectiveEndTime(SCardSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		String lowPrice = null;
		String hiPrice = null;
		if (searchArgs.getEffectiveEndTime_b() != -1) {
			lowPrice = DateUtil.getLongDate(new Timestamp(searchArgs.getEffectiveEndTime_b()));
		}
		if (searchArgs.getEffectiveEndTime_e() != -1) {
			hiPrice = DateUtil.getLongDate(new Timestamp(searchArgs.getEffectiveEndTime_e()));
		}
		if (null != lowPrice || null != hiPrice) {
			TermRangeQuery range = new TermRangeQuery(Numeric.EFFECTIVEEND_TIME, lowPrice,
					hiPrice, true, true);
			booleanQuery.add(range, BooleanClause.Occur.MUST);
		}
	}
}
