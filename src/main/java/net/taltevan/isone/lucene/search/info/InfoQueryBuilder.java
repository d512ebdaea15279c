/*
 * Turns InfoSearchArgs into a query and a filter for the INFO index. buildQuery adds full-text
 * clauses for title and keyword and falls back to match-all when neither is set. buildFilter adds
 * exact-term and date-range clauses for the other criteria. Every clause is MUST, and each is
 * added only when its argument is non-blank or, for times, not -1. Field names come from
 * InfoSearchFields and must match what InfoDocumentBuilder writes.
 */
package net.taltevan.isone.lucene.search.info;

import net.taltevan.discovery.search.client.query.BooleanClause.Occur;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.LuceneTextQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.query.TermRangeQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;

import org.apache.commons.lang.StringUtils;

public class InfoQueryBuilder implements QueryBuilder {
	/**
	 * The single instance is created lazily; getInstance is synchronized so that concurrent first
	 * calls share one object.
	 */
	private static InfoQueryBuilder builder;
	private InfoQueryBuilder() {
	}
	public static synchronized InfoQueryBuilder getInstance() {
		if (builder != null)
			return builder;
		builder = new InfoQueryBuilder();
		return builder;
	}

	@Override
	public Query buildQuery(SearchArgs searchArgs) throws Exception {
		// Callers must pass InfoSearchArgs, otherwise the cast throws ClassCastException.
		InfoSearchArgs cargs = (InfoSearchArgs) searchArgs;
		BooleanQuery resultQuery = new BooleanQuery();
		// The clause limit is raised to 16384 before any clause is added.
		BooleanQuery.setMaxClauseCount(16384); 
		this.filterByTitle(cargs, resultQuery);
		this.filterBykeyword(cargs, resultQuery);
		// With no title or keyword there are no clauses, so match-all is added and only the filter
		// narrows the results.
		if (resultQuery.clauses().size() <= 0) {
			resultQuery.add(new MatchAllDocsQuery(), Occur.MUST);
		}
		return resultQuery;
	}

	@Override
	public Query buildFilter(SearchArgs searchArgs) throws Exception {
		InfoSearchArgs cargs = (InfoSearchArgs) searchArgs;
		BooleanQuery resultQuery = new BooleanQuery();
		
		this.filterById(cargs, resultQuery);
		this.filterByMid(cargs, resultQuery);
		this.filterByColumnId(cargs, resultQuery);
		this.filterByPath(cargs, resultQuery);
		this.filterByCreateUserName(cargs, resultQuery);
		this.filterByCreateUserName(cargs, resultQuery);
		this.filterByLastModifyUserName(cargs, resultQuery);
		this.filterByCreateTime(cargs, resultQuery);
		this.filterByLastModifyTime(cargs, resultQuery);
		this.filterByPublishState(cargs, resultQuery);
		this.filterByCanPublish(cargs, resultQuery);
		this.filterByCertifyState(cargs, resultQuery);
		return resultQuery;
	}
	
	private void filterById(InfoSearchArgs args, BooleanQuery booleanQuery)
			throws Exception {
		if (StringUtils.isNotBlank(args.getId())) {
			Query query = new TermQuery(new Term(InfoSearchFields.Keyword.ID,
					args.getId()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	

	
	private void filterByMid(InfoSearchArgs args, BooleanQuery booleanQuery)
			throws Exception {
		if (StringUtils.isNotBlank(args.getMerchantId())) {
			Query query = new TermQuery(new Term(
					InfoSearchFields.Keyword.MERCHANTID, args.getMerchantId()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	private void filterByColumnId(InfoSearchArgs args, BooleanQuery booleanQuery)
			throws Exception {
		if (StringUtils.isNotBlank(args.getColumnId())) {
			// columnId_multiValued holds only the value from InfoUtil.getColumnId; multi and
			// virtual columns are matched through filterByPath.
			Query query = new TermQuery(new Term(
					InfoSearchFields.Keyword.COLUMNID, args.getColumnId()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	private void filterByPath(InfoSearchArgs args, BooleanQuery booleanQuery)
		throws Exception {
	if (StringUtils.isNotBlank(args.getPath())) {
		// The argument is a column id. It is converted into the same path form that
		// InfoDocumentBuilder writes to column_path, so an info matches when this column is its
		// primary, multi or virtual column.
		String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getPath(),"rootcolumn","/");
		Query query = new TermQuery(new Term(InfoSearchFields.Keyword.PATH, path));
		booleanQuery.add(query, Occur.MUST);
	}
}
	
	private void filterByTitle(InfoSearchArgs args, BooleanQuery booleanQuery)
			throws Exception {
		
		if (StringUtils.isNotBlank(args.getTitle())) {
			// Text match on title_text, unlike the exact TermQuery clauses used in the filter.
			LuceneTextQuery query = new LuceneTextQuery(InfoSearchFields.Indexed.TITLE, args.getTitle());
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	
	private void filterBykeyword(InfoSearchArgs args, BooleanQuery booleanQuery)
			throws Exception {
		if (StringUtils.isNotBlank(args.getKeyword())) {
			LuceneTextQuery query = new LuceneTextQuery(InfoSearchFields.Indexed.KEYWORD,args.getKeyword());
			booleanQuery.add(query, Occur.MUST);
		}
	}

	private void filterByCreateUserName(InfoSearchArgs args,BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(args.getCreateUserName())) {
			// This is an exact term match on the creator's real name, a field the document carries
			// only when the user lookup succeeded.
			Query query = new TermQuery(new Term(
					InfoSearchFields.Keyword.CREATEUSER_REALNAME, args.getCreateUserName()));
			booleanQuery.add(query, Occur.MUST);
		}
	}

	private void filterByLastModifyUserName(InfoSearchArgs args,BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(args.getLastModifyUserName())) {
			Query query = new TermQuery(new Term(
					InfoSearchFields.Keyword.LASTMODIFY_REALNAME, args.getLastModifyUserName()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	private void filterByCertifyState(InfoSearchArgs args,BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(args.getCertifyState())) {
			Query query = new TermQuery(new Term(
					InfoSearchFields.Keyword.CERTIFYSTATE, args.getCertifyState()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	private void filterByPublishState(InfoSearchArgs args,BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(args.getPublishState())) {
			Query query = new TermQuery(new Term(
					InfoSearchFields.Keyword.PUBLISHSTATE, args.getPublishState()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	private void filterByCanPublish(InfoSearchArgs args,BooleanQuery booleanQuery) throws Exception {
		// Matches the "Y" or "N" that InfoDocumentBuilder stores.
		if (StringUtils.isNotBlank(args.getCanPublish())) {
			Query query = new TermQuery(new Term(
					InfoSearchFields.Keyword.CANPUBLISH_STATE, args.getCanPublish()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	
	/**
	 * Each bound that is not -1 is formatted with DateUtil.getLongDate, as the indexed value is,
	 * and both bounds are inclusive. For example, a begin time with an end of -1 passes null as
	 * the upper bound. When both are -1 no clause is added.
	 */
	private void filterByCreateTime(InfoSearchArgs cargs,
			BooleanQuery booleanQuery) throws Exception {
		String lowPrice = null;
		String hiPrice = null;
		
		if (cargs.getCreateBeginTime()!=-1) {
			 lowPrice = DateUtil.getLongDate(new java.sql.Timestamp(cargs.getCreateBeginTime()));
			
		}
		if (cargs.getCreateEndTime()!=-1) {
			 hiPrice = DateUtil.getLongDate(new java.sql.Timestamp(cargs.getCreateEndTime()));;

		}

		if (lowPrice != null || hiPrice != null) {
			TermRangeQuery range = new TermRangeQuery(InfoSearchFields.Numeric.CREATETIME,
					lowPrice, hiPrice, true, true);
			booleanQuery.add(range, Occur.MUST);
		}
	}
	/**
	 * Same as filterByCreateTime, applied to the last-modified dates. Documents without a positive
	 * lastModifyTime carry no such field.
	 */
	private void filterByLastModifyTime(InfoSearchArgs cargs,
			BooleanQuery booleanQuery) throws Exception {
		String lowDate = null;
		String hiDate = null;
		
		if (cargs.getModifyBeginTime()!=-1) {
			 lowDate = DateUtil.getLongDate(new java.sql.Timestamp(cargs.getModifyBeginTime()));
			
		}
		if (cargs.getModifyEndTime()!=-1) {
			 hiDate = DateUtil.getLongDate(new java.sql.Timestamp(cargs.getModifyEndTime()));

		}

		if (lowDate != null || hiDate != null) {
			TermRangeQuery range = new TermRangeQuery(InfoSearchFields.Numeric.LASTMODIFYTIME,
					lowDate, hiDate, true, true);
			booleanQuery.add(range, Occur.MUST);
		}
	}

	

}
