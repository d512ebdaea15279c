/*
 * Translates CreditSearchArgs into query objects for the credit index. buildQuery matches on the
 * id alone and falls back to match-all, while buildFilter ANDs together one clause for each other
 * criterion that was supplied. Each private filterBy method reads one argument and skips it when
 * blank or -1. Otherwise it adds a MUST clause on the field of the same name that
 * CreditDocumentBuilder writes. A single lazily created instance is shared through getInstance.
 */
package net.taltevan.isone.lucene.search.credit;

import net.taltevan.discovery.search.client.query.BooleanClause.Occur;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.query.TermRangeQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.lucene.util.FullIndexUtils;

import org.apache.commons.lang.StringUtils;

public class CreditQueryBuilder implements QueryBuilder{
	private CreditQueryBuilder(){
	}
	/**
	 * Created on the first getInstance call; the synchronized method keeps concurrent first calls
	 * from making two instances, and the class has no instance fields, so one instance serves
	 * every search.
	 */
	private static CreditQueryBuilder builder;
	public synchronized static CreditQueryBuilder getInstance(){
		if (builder!=null) return builder;
		builder = new CreditQueryBuilder();
		return builder;
	}
	
	@Override
	public Query buildQuery(SearchArgs creditSearchArgs) throws Exception {
		CreditSearchArgs varCreditSearchArgs = (CreditSearchArgs) creditSearchArgs;
		BooleanQuery resultQuery = new BooleanQuery();
		// Called on the class rather than on resultQuery, so the 16384 clause limit is a
		// class-level setting, not one tied to this query.
		BooleanQuery.setMaxClauseCount(16384);
		
		//根據ID查詢
		this.filterById(varCreditSearchArgs, resultQuery);
		
		// 全匹配
		if (resultQuery.clauses().size() <= 0) {
			resultQuery.add(new MatchAllDocsQuery(), Occur.MUST);
		}
		return resultQuery;
	}

	@Override
	public Query buildFilter(SearchArgs args) throws Exception {
		CreditSearchArgs varCreditSearchArgs = (CreditSearchArgs) args;
		BooleanQuery resultQuery = new BooleanQuery();
		
		//根據賣家ID過濾
		this.filterByMerchantId(varCreditSearchArgs, resultQuery);
		
		//根據買家ID過濾
		this.filterByUserId(varCreditSearchArgs, resultQuery);
		
		//根據產品ID過濾
		this.filterByProductId(varCreditSearchArgs, resultQuery);
		
		//根據評鑑類型過濾
		this.filterByApprType(varCreditSearchArgs, resultQuery);
		
		//根據賣家評分過濾
		this.filterByGrade(varCreditSearchArgs, resultQuery);
		
		//根據星級過濾
		this.filterByStar(varCreditSearchArgs, resultQuery);
		
		//根據賣家描述過濾
		this.filterByDesc(varCreditSearchArgs, resultQuery);
		
		//根據服務態度過濾
		this.filterByServer(varCreditSearchArgs, resultQuery);
		
		//根據貨物配達速度過濾
		this.filterBySpeed(varCreditSearchArgs, resultQuery);
		
		//根據m2u是否評論過濾
		this.filterBym2uComment(varCreditSearchArgs, resultQuery);
		
		//根據u2p是否評論過濾
		this.filterByu2pComment(varCreditSearchArgs, resultQuery);
		
		//根據m2u創建日期過濾
		this.filterBym2uCreateTime(varCreditSearchArgs, resultQuery);
		
		//根據u2p創建日期過濾
		this.filterByu2pCreateTime(varCreditSearchArgs, resultQuery);
		
		return resultQuery;
	}

	//根據ID查詢
	private void filterById(CreditSearchArgs creditSearchArgs,BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(creditSearchArgs.getId())) {
			Query query = new TermQuery(new Term("id", creditSearchArgs.getId()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	//根據賣家ID查詢
	private void filterByMerchantId(CreditSearchArgs creditSearchArgs,BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(creditSearchArgs.getMerchantId())) {
			Query query = new TermQuery(new Term("merchantId", creditSearchArgs.getMerchantId()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	//根據買家ID查詢
	private void filterByUserId(CreditSearchArgs creditSearchArgs,BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(creditSearchArgs.getUserId())) {
			Query query = new TermQuery(new Term("userId", creditSearchArgs.getUserId()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	//根據產品ID查詢
	private void filterByProductId(CreditSearchArgs creditSearchArgs,BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(creditSearchArgs.getProductId())) {
			Query query = new TermQuery(new Term("productId", creditSearchArgs.getProductId()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	//根據評鑑類型過濾
	private void filterByApprType(CreditSearchArgs creditSearchArgs,BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(creditSearchArgs.getApprType())) {
			Query query = new TermQuery(new Term("apprType", creditSearchArgs.getApprType()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	//根據賣家評分過濾
	private void filterByGrade(CreditSearchArgs creditSearchArgs,BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(creditSearchArgs.getGrade())) {
			Query query = new TermQuery(new Term("grade", creditSearchArgs.getGrade()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	//根據星級過濾
	private void filterByStar(CreditSearchArgs creditSearchArgs,BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(creditSearchArgs.getStar())) {
			Query query = new TermQuery(new Term("star", creditSearchArgs.getStar()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	//根據賣家描述過濾
	private void filterByDesc(CreditSearchArgs creditSearchArgs,BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(creditSearchArgs.getDesc())) {
			Query query = new TermQuery(new Term("desc", creditSearchArgs.getDesc()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	//根據服務態度過濾
	private void filterByServer(CreditSearchArgs creditSearchArgs,BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(creditSearchArgs.getServer())) {
			Query query = new TermQuery(new Term("server", creditSearchArgs.getServer()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	//根據貨物配達速度過濾
	private void filterBySpeed(CreditSearchArgs creditSearchArgs,BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(creditSearchArgs.getSpeed())) {
			Query query = new TermQuery(new Term("speed", creditSearchArgs.getSpeed()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	//根據m2u是否評論過濾
	private void filterBym2uComment(CreditSearchArgs creditSearchArgs,BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(creditSearchArgs.getM2uComment())) {
			Query query = new TermQuery(new Term("m2uComment", creditSearchArgs.getM2uComment()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	//根據u2p是否評論過濾
	private void filterByu2pComment(CreditSearchArgs creditSearchArgs,BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(creditSearchArgs.getU2pComment())) {
			Query query = new TermQuery(new Term("u2pComment", creditSearchArgs.getU2pComment()));
			booleanQuery.add(query, Occur.MUST);
		}
	}
	
	//根據m2u創建日期過濾
	private void filterBym2uCreateTime(CreditSearchArgs args,
			BooleanQuery resultQuery) {
		String lowPrice = null;
		String hiPrice = null;
		if (args.getM2uBeginCreateTime() != -1) {
			lowPrice = FullIndexUtils.padInteger(args.getM2uBeginCreateTime());
		}
		if (args.getM2uEndCreateTime() != -1) {
			hiPrice = FullIndexUtils.padInteger(args.getM2uEndCreateTime());
		}
		if (lowPrice != null || hiPrice != null) {
			TermRangeQuery range = new TermRangeQuery("m2uCreateTime", lowPrice, hiPrice, true, true);
			resultQuery.add(range, Occur.MUST);
		}
	}
	
	//根據u2p創建日期過濾
	private void filterByu2pCreateTime(CreditSearchArgs args,
			BooleanQuery resultQuery) {
		String lowPrice = null;
		String hiPrice = null;
		if (args.getU2pBeginCreateTime() != -1) {
			lowPrice = FullIndexUtils.padInteger(args.getU2pBeginCreateTime());
		}
		if (args.getU2pEndCreateTime() != -1) {
			hiPrice = FullIndexUtils.padInteger(args.getU2pEndCreateTime());
		}
		if (lowPrice != null || hiPrice != null) {
			TermRangeQuery range = new TermRangeQuery("u2pCreateTime", lowPrice, hiPrice, true, true);
			resultQuery.add(range, Occur.MUST);
		}
	}
}
