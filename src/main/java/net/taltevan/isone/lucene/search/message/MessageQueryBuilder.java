/*
 * Builds search queries for messages from MessageSearchArgs. buildQuery uses only the id and falls
 * back to a match-all query when no id is set. buildFilter ANDs together every criterion that is
 * set: exact terms on id, message type, object type, user, state, belongTo and merchant; text
 * queries on title and keyword; and an inclusive create-time range. Each filter helper adds one
 * MUST clause only when its argument is present, so a filter with no criteria comes back as a
 * BooleanQuery with no clauses. One shared instance is handed out by getInstance.
 */
package net.taltevan.isone.lucene.search.message;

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

public class MessageQueryBuilder implements QueryBuilder {

	/**
	 * Created on first request and then reused; the class keeps no other state.
	 */
	private static MessageQueryBuilder builder;

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized MessageQueryBuilder getInstance() {

		if (builder != null)
			return builder;
		builder = new MessageQueryBuilder();
		return builder;
	}

	@Override
	public Query buildQuery(SearchArgs searchArgs) throws Exception {
		// The cast throws ClassCastException if the args are of another SearchArgs type.
		MessageSearchArgs messageSearchArgs = (MessageSearchArgs) searchArgs;

		BooleanQuery resultQuery = new BooleanQuery();
		// This is a static setter, so the limit of 16 * 1024 = 16384 clauses is set at class level
		// on every build, not for this query alone.
		BooleanQuery.setMaxClauseCount(16 * 1024);
		filterById(messageSearchArgs, resultQuery);
		// Without an id there are no clauses, so a match-all clause is added and the query matches
		// all messages; the remaining criteria are applied only through buildFilter.
		if (resultQuery.clauses().size() <= 0) {
			resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		}
		return resultQuery;
	}

	@Override
	public Query buildFilter(SearchArgs args) throws Exception {

		MessageSearchArgs messageSearchArgs = (MessageSearchArgs) args;
		BooleanQuery resultQuery = new BooleanQuery();
		// The id term also appears in the query from buildQuery, so a search by id applies it in
		// both places.
		filterById(messageSearchArgs, resultQuery);
		filterByTitle(messageSearchArgs, resultQuery);
		filterByMessageType(messageSearchArgs, resultQuery);
		filterByObjTypeId(messageSearchArgs, resultQuery);
		filterByUserId(messageSearchArgs, resultQuery);
		filterByState(messageSearchArgs, resultQuery);
		filterByBelongTo(messageSearchArgs, resultQuery);
		filterByMerchantId(messageSearchArgs, resultQuery);
		filterByKeyword(messageSearchArgs, resultQuery);
		filterByCreateTime(messageSearchArgs, resultQuery);
		return resultQuery;
	}

	private void filterById(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {

		// 高级搜索，Id
		if (StringUtils.isNotBlank(messageSearchArgs.getId())) {
			Query query = new TermQuery(new Term(MessageSearchFields.Keyword.MESSAGEID, messageSearchArgs.getId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByTitle(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {

		if (StringUtils.isNotBlank(messageSearchArgs.getTitle())) {
			// Title uses a text query instead of an exact term, against the title_text field that
			// the document builder fills.
			LuceneTextQuery query = new LuceneTextQuery(MessageSearchFields.Keyword.TITLE, messageSearchArgs.getTitle());

			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByMessageType(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {

		if (StringUtils.isNotBlank(messageSearchArgs.getMessageTypeId())) {
			Query query = new TermQuery(new Term(MessageSearchFields.Keyword.MESSAGETYPEID, messageSearchArgs.getMessageTypeId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByObjTypeId(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {

		String objTypeId = messageSearchArgs.getObjTypeId();
		if (StringUtils.isNotBlank(objTypeId)) {
			Query query = new TermQuery(new Term(MessageSearchFields.Keyword.OBJTYPEID, objTypeId));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByUserId(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(messageSearchArgs.getUserId())) {
			Query query = new TermQuery(new Term(MessageSearchFields.Keyword.USERID, messageSearchArgs.getUserId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByState(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(messageSearchArgs.getState())) {
			Query query = new TermQuery(new Term(MessageSearchFields.Keyword.STATE, messageSearchArgs.getState()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByBelongTo(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(messageSearchArgs.getBelongTo())) {
			Query query = new TermQuery(new Term(MessageSearchFields.Keyword.BELONGTO, messageSearchArgs.getBelongTo()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByMerchantId(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(messageSearchArgs.getMerchantId())) {
			Query query = new TermQuery(new Term(MessageSearchFields.Keyword.MERCHANTID, messageSearchArgs.getMerchantId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByKeyword(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(messageSearchArgs.getKeyWork())) {
			// The text query searches the pipe-joined string of id, title, login id and email that
			// the document builder stores under this same field.
			LuceneTextQuery query = new LuceneTextQuery(MessageSearchFields.Indexed.KEYWORD, messageSearchArgs.getKeyWork());
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * Long.MAX_VALUE marks a bound as unset. A set bound is formatted through
	 * DateUtil.getLongDate, the helper the document builder also uses for this field.
	 */
	private void filterByCreateTime(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {

		String lowPrice = null;
		String hiPrice = null;
		if (messageSearchArgs.getCreateBeginTime() != Long.MAX_VALUE) {
			lowPrice = DateUtil.getLongDate(new Timestamp(messageSearchArgs.getCreateBeginTime()));
		}
		if (messageSearchArgs.getCreateEndTime() != Long.MAX_VALUE) {
			hiPrice = DateUtil.getLongDate(new Timestamp(messageSearchArgs.getCreateEndTime()));
		}
		// Example: with only a begin time set, the range runs from that formatted time with null
		// as the upper bound. Any bound that is given is inclusive, and with neither set no clause
		// is added.
		if (lowPrice != null || hiPrice != null) {
			TermRangeQuery range = new TermRangeQuery(MessageSearchFields.Numeric.CREATE_TIME, lowPrice, hiPrice, true, true);
			booleanQuery.add(range, BooleanClause.Occur.MUST);
		}
	}

}
