/*
 * Translates MovieCodeSearchArgs into a query over the documents MovieCodeDocumentBuilder
 * produces. buildQuery and buildFilter run the filterBy helpers in turn, and each helper adds one
 * MUST clause only when its argument is set, so the result is the AND of the given criteria. Movie
 * code, name, paper id and phone number use LuceneTextQuery on the _text fields, and the rest use
 * exact TermQuery. Passwords are hashed and exchange times formatted as at indexing time.
 */
package net.taltevan.isone.lucene.search.movie.moviecode;

import java.security.MessageDigest;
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
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.column.IColumnService;
import net.taltevan.isone.commons.DateUtil;

import org.apache.commons.lang.StringUtils;

public class MovieCodeQueryBuilder implements QueryBuilder {

	IColumnService columnService = IsoneBaseEngine.columnService;
	/**
	 * Lazily created singleton, guarded by the synchronized getInstance.
	 */
	private static MovieCodeQueryBuilder builder=null;
	private MovieCodeQueryBuilder(){};

	@Override
	public Query buildQuery(SearchArgs searchArgs) throws Exception {

		BooleanQuery resultQuery = new BooleanQuery();
		// Called on the class rather than on resultQuery, so the limit is a static setting, reset
		// to the same value on every call.
		BooleanQuery.setMaxClauseCount(16384);
		MovieCodeSearchArgs cargs = (MovieCodeSearchArgs) searchArgs;

		//movieCode
		filterByMovieCode(cargs, resultQuery);
		//ID
		filterById(cargs, resultQuery);
		//name
		filterByName(cargs, resultQuery);
		//paperId
		filterByPaperId(cargs, resultQuery);
		//phoneNumber
		filterByPhoneNumber(cargs, resultQuery);
		//ePaper
		filterByEPaper(cargs, resultQuery);
		//payState
		filterByPayState(cargs, resultQuery);
		//state
		filterByState(cargs, resultQuery);
		//ePaperPassword
		filterByEPaperPassword(cargs, resultQuery);
		//groupId
		filterByGroupId(cargs, resultQuery);
		//password
		filterByPassword(cargs, resultQuery);
		//exchangeTime
		filterByShowExchangeTime(cargs, resultQuery);
		       
		// With no criteria set, a match-all clause is added so the query returns every document
		// instead of being an empty boolean query.
		if (resultQuery.clauses().size() <= 0) {
			resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		}
		return resultQuery;
	}



	@Override
	public Query buildFilter(SearchArgs searchArgs) throws Exception {
		MovieCodeSearchArgs cargs = (MovieCodeSearchArgs) searchArgs;
		// Unlike buildQuery, no match-all clause is added, so with no criteria this returns a
		// query with no clauses, and the clause limit is not set here.
		BooleanQuery resultQuery = new BooleanQuery();
		//movieCode
		filterByMovieCode(cargs, resultQuery);
		//ID
		filterById(cargs, resultQuery);
		//name
		filterByName(cargs, resultQuery);
		//paperId
		filterByPaperId(cargs, resultQuery);
		//phoneNumber
		filterByPhoneNumber(cargs, resultQuery);
		//ePaper
		filterByEPaper(cargs, resultQuery);
		//payState
		filterByPayState(cargs, resultQuery);
		//state
		filterByState(cargs, resultQuery);
		//groupId
		filterByGroupId(cargs, resultQuery);
		//ePaperPassword
		filterByEPaperPassword(cargs, resultQuery);
		//exchangeTime
		filterByShowExchangeTime(cargs, resultQuery);
		return resultQuery;
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two builders; later calls return
	 * the cached one.
	 */
	public static synchronized  MovieCodeQueryBuilder getInstance(){
		if(builder!=null){
			return builder;
		}
		builder = new MovieCodeQueryBuilder();
		return builder;
	}

	private void filterByMovieCode(MovieCodeSearchArgs cargs, BooleanQuery resultQuery) throws Exception {
		String keyword = cargs.getMovieCode();
		// isNotBlank skips null, empty and whitespace-only values, so a blank argument adds no
		// clause; each string filter below follows this rule.
		if (StringUtils.isNotBlank(keyword)) {
			// Queries the movieCode_text field that the document builder fills.
			LuceneTextQuery query = new LuceneTextQuery(MovieCodeSearchFields.Indexed.MOVIECODE,cargs.getMovieCode());
			resultQuery.add(query, BooleanClause.Occur.MUST);

		}
	}
	private void filterById(MovieCodeSearchArgs cargs, BooleanQuery resultQuery) throws Exception{
		String keyword=cargs.getId();
		if(StringUtils.isNotBlank(keyword)){
			// Exact match on the id field, which the document builder fills with the record key.
			Query query=new TermQuery(new Term(MovieCodeSearchFields.Keyword.ID,cargs.getId()));
			resultQuery.add(query, BooleanClause.Occur.MUST);

		}
	}
	private void filterByName(MovieCodeSearchArgs cargs, BooleanQuery resultQuery) throws Exception{
		String keyword = cargs.getName();
		if (StringUtils.isNotBlank(keyword)) {
			LuceneTextQuery query = new LuceneTextQuery(MovieCodeSearchFields.Indexed.NAME,cargs.getName());
			resultQuery.add(query, BooleanClause.Occur.MUST);

		}
	}
	private void filterByPaperId(MovieCodeSearchArgs cargs, BooleanQuery resultQuery) throws Exception{
		String keyword=cargs.getPaperId();
		if (StringUtils.isNotBlank(keyword)) {
			LuceneTextQuery query = new LuceneTextQuery(MovieCodeSearchFields.Indexed.PAPERID,cargs.getPaperId());
			resultQuery.add(query, BooleanClause.Occur.MUST);

		}
	}
	private void filterByPhoneNumber(MovieCodeSearchArgs cargs, BooleanQuery resultQuery) throws Exception{
		String keyword=cargs.getPhoneNumber();
		if (StringUtils.isNotBlank(keyword)) {
			LuceneTextQuery query = new LuceneTextQuery(MovieCodeSearchFields.Indexed.PHONENUMBER,cargs.getPhoneNumber());
			resultQuery.add(query, BooleanClause.Occur.MUST);

		}
	}
	private void filterByEPaper(MovieCodeSearchArgs cargs, BooleanQuery resultQuery) throws Exception{
		String keyword=cargs.getePaper();
		if(StringUtils.isNotBlank(keyword)) {
			// Keyword.EPAPER and Indexed.EPAPER are the same string, so this hits the field the
			// document builder writes.
			Query query=new TermQuery(new Term(MovieCodeSearchFields.Keyword.EPAPER,cargs.getePaper()));
			resultQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByPayState(MovieCodeSearchArgs cargs, BooleanQuery resultQuery) throws Exception{
		String keyword=cargs.getPayState();
		if(StringUtils.isNotBlank(keyword)) {
			// Both name sets use "payState", and the builder stores "0" for a blank pay state, so
			// searching "0" also finds records that had none.
			Query query=new TermQuery(new Term(MovieCodeSearchFields.Keyword.PAYSTATE,cargs.getPayState()));
			resultQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByState(MovieCodeSearchArgs cargs, BooleanQuery resultQuery) throws Exception{
		String keyword=cargs.getState();
		if(StringUtils.isNotBlank(keyword)) {
			// The literal field names here and in filterByGroupId equal Indexed.STATE and
			// Indexed.GROUPID used at indexing.
			Query query=new TermQuery(new Term("state",cargs.getState()));
			resultQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByGroupId(MovieCodeSearchArgs cargs, BooleanQuery resultQuery) throws Exception{
		String keyword=cargs.getGroupId();
		if(StringUtils.isNotBlank(keyword)) {
			Query query=new TermQuery(new Term("groupId",cargs.getGroupId()));
			resultQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByEPaperPassword(MovieCodeSearchArgs cargs, BooleanQuery resultQuery) throws Exception{
		String keyword=cargs.getPaperPassword();
		if(StringUtils.isNotBlank(keyword)) {
			// The plain search value goes through the same SHA-256 hex routine the document
			// builder applies to the decrypted stored value, so a term matches only when the
			// argument is the plain password.
			Query query=new TermQuery(new Term(MovieCodeSearchFields.Indexed.EPAPERPASSWORD,digest(cargs.getPaperPassword())));
			resultQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByPassword(MovieCodeSearchArgs cargs, BooleanQuery resultQuery) throws Exception{
		String keyword=cargs.getPassword();
		if(StringUtils.isNotBlank(keyword)) {
			Query query=new TermQuery(new Term(MovieCodeSearchFields.Indexed.PASSWORD,digest(cargs.getPassword())));
			resultQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private static String digest(String value) throws Exception {
		byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
	/**
	 * Long.MAX_VALUE in either bound means unset, the default in MovieCodeSearchArgs. Each set
	 * bound is formatted like the indexed exchangeTime, and an unset bound is passed as null. For
	 * example, a begin time set with the end left at Long.MAX_VALUE gives a lower string and a
	 * null upper; with neither set, no clause is added.
	 */
	private void filterByShowExchangeTime(MovieCodeSearchArgs cargs, BooleanQuery booleanQuery) throws Exception{
		String lowPrice=null;
		String hiPrice=null;
		if (cargs.getExchangeBeginTime() != Long.MAX_VALUE) {
			lowPrice=DateUtil.getLongDate(new Timestamp(cargs.getExchangeBeginTime()));
		}
		if (cargs.getExchangeEndTime() != Long.MAX_VALUE) {
			hiPrice=DateUtil.getLongDate(new Timestamp(cargs.getExchangeEndTime()));
		}
		if(lowPrice!=null ||hiPrice!=null ){
			TermRangeQuery range = new TermRangeQuery(MovieCodeSearchFields.Numeric.EXCHANGETIME,lowPrice,hiPrice,true,true);
			booleanQuery.add(range, BooleanClause.Occur.MUST);
		}
	}

}
