/*
 * Turns a TrialOnSearchArgs into a search query and a filter for trial applications. buildQuery
 * always returns a query that matches every document, so all narrowing happens in buildFilter.
 * buildFilter passes one shared BooleanQuery through a chain of private filterBy methods. Each
 * adds a MUST clause only when its argument is set, so the given criteria are combined with AND
 * and unset ones are left out. Exact values become TermQuery clauses, title and keyword become
 * LuceneTextQuery clauses, and times and price become inclusive TermRangeQuery clauses over the
 * names in TrialOnSearchFields.
 */
package net.taltevan.isone.lucene.search.trialon;

import java.sql.Timestamp;
import java.util.List;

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
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.util.FullIndexUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 申请的查询构造器。
 */
public class TrialOnQueryBuilder implements QueryBuilder {

	/**
	 * Lazily created shared instance. The class keeps no other state, so every caller can share
	 * one builder.
	 */
	private static TrialOnQueryBuilder builder = null;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private TrialOnQueryBuilder() {
	}

	/**
	 * Synchronized so that two threads calling at once cannot both see null and create separate
	 * builders; after the first call the same object is returned.
	 */
	public synchronized static TrialOnQueryBuilder getInstance() {
		if (builder != null) {
			return builder;
		}

		builder = new TrialOnQueryBuilder();
		return builder;
	}

	/**
	 * Always yields a query with a single MUST MatchAllDocsQuery clause, because result is new and
	 * has no clauses when the size check runs. An argument that is not a TrialOnSearchArgs fails
	 * the cast with ClassCastException.
	 */
	@Override
	public Query buildQuery(SearchArgs searchArgs) throws Exception {
		TrialOnSearchArgs args = (TrialOnSearchArgs)searchArgs;
		BooleanQuery result = new BooleanQuery();
		// Called on the class rather than on result, so the clause limit is a class-wide setting,
		// and it is set again on every call.
		BooleanQuery.setMaxClauseCount(16384);

		if (result.clauses().size() <= 0) {
			result.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		}
		return result;
	}

	/**
	 * Each filterBy method may add one MUST clause to the same result, so the order of calls
	 * changes only the clause order, not which documents match. With no criteria set, the returned
	 * query has no clauses. Exceptions from columnService lookups or date formatting propagate out
	 * of this method.
	 */
	@Override
	public Query buildFilter(SearchArgs args) throws Exception {
		TrialOnSearchArgs trialonSearchArgs = (TrialOnSearchArgs)args;
		BooleanQuery result = new BooleanQuery();

		// 标题。
		filterByTitle(trialonSearchArgs, result);
		//关键字
		filterByKeyword(trialonSearchArgs, result);
		// id
		filterById(trialonSearchArgs, result);
		// 商户id。
		filterByMerchantId(trialonSearchArgs, result);
		// 分类id。
		filterByColumnId(trialonSearchArgs, result);
		// 栏目id。
		filterByPath(trialonSearchArgs, result);
		// 发布状态。
		filterByPublishState(trialonSearchArgs, result);
		// 商户组织机构
		filterByOrganizationPath(trialonSearchArgs, result);
		// 价格。
		filterByPrice(trialonSearchArgs, result);
		// 申请创建时间。
		filterByCreateTime(trialonSearchArgs, result);
		// 申请最后变更时间。
		filterByLastModifyTime(trialonSearchArgs, result);
		// 申请审核最后变更时间。
		filterByLastPublishTime(trialonSearchArgs, result);
		// skuId。
		filterBySkuId(trialonSearchArgs, result);
		// 产品Id
		filterByProductId(trialonSearchArgs, result);
		//申请状态
		filterByTrialonState(trialonSearchArgs, result);
		//多个申请状态（任一匹配）
		filterByTrialonStates(trialonSearchArgs, result);
		//试用报告状态
		filterByReportState(trialonSearchArgs, result);

		return result;
	}


	/**
	 *  按 TrialonState 过滤
	 */
	private void filterByTrialonState(TrialOnSearchArgs args, BooleanQuery resultQuery) throws Exception {

		// Independent of filterByTrialonStates: if both are set, a document must have this exact
		// state and also one state from the list.
		if (StringUtils.isNotBlank(args.getTrialonState())) {
			Query trialonStateQuery = new TermQuery(new Term(TrialOnSearchFields.Keyword.TRIALON_STATE, args.getTrialonState()));
			resultQuery.add(trialonStateQuery, BooleanClause.Occur.MUST);
		}

	}


	/**
	 * Builds a nested BooleanQuery of SHOULD clauses, one per listed state, and adds it as one
	 * MUST clause, so any listed state satisfies it. For example, [A, B] becomes MUST(SHOULD A,
	 * SHOULD B). A null or empty list adds nothing.
	 */
	private void filterByTrialonStates(TrialOnSearchArgs args, BooleanQuery resultQuery) throws Exception{
		List<String> trialonStates = args.getTrialonStates();


		if (null != trialonStates && trialonStates.size() > 0) {
			BooleanQuery booleanQuery = new BooleanQuery();

			for (String val : trialonStates){
				Query trialonStatesQuery = new TermQuery(new Term(TrialOnSearchFields.Keyword.TRIALON_STATE, val));
				booleanQuery.add(trialonStatesQuery, BooleanClause.Occur.SHOULD);
			}

			resultQuery.add(booleanQuery, BooleanClause.Occur.MUST);
		}
	}


	/**
	 * isNotBlank skips a null, empty or whitespace-only reportState; any other value must equal
	 * the REPORT_STATE term exactly.
	 */
	private void filterByReportState(TrialOnSearchArgs args,
									 BooleanQuery resultQuery) throws Exception {
		String reportState = args.getReportState();

		if (StringUtils.isNotBlank(reportState)){
			Query trialonStateQuery = new TermQuery(new Term(TrialOnSearchFields.Keyword.REPORT_STATE, reportState));
			resultQuery.add(trialonStateQuery, BooleanClause.Occur.MUST);

		}
	}

	/**
	 * 按id过滤。
	 */
	private void filterById(TrialOnSearchArgs args, BooleanQuery resultQuery) throws Exception {
		if (StringUtils.isNotBlank(args.getId())) {
			Query trialonIdQuery = new TermQuery(new Term(TrialOnSearchFields.Keyword.ID, args.getId()));
			resultQuery.add(trialonIdQuery, BooleanClause.Occur.MUST);
		}
	}


	/**
	 * 按 title 过滤。
	 */
	private void filterByTitle(TrialOnSearchArgs args, BooleanQuery resultQuery) throws Exception {
		// Uses LuceneTextQuery instead of the TermQuery used for the other Keyword fields, even
		// though TITLE sits in TrialOnSearchFields.Keyword.
		if (StringUtils.isNotBlank(args.getTitle())) {
			LuceneTextQuery q = new LuceneTextQuery(TrialOnSearchFields.Keyword.TITLE, args.getTitle());
			resultQuery.add(q, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * 按 keyword 过滤。
	 */
	private void filterByKeyword(TrialOnSearchArgs args, BooleanQuery resultQuery) throws Exception {
		String keyword = args.getKeyword();
		if (StringUtils.isNotBlank(keyword)) {
			LuceneTextQuery q = new LuceneTextQuery(TrialOnSearchFields.Indexed.KEYWORD, keyword);
			resultQuery.add(q, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * 按 merchantId 过滤。
	 */
	private void filterByMerchantId(TrialOnSearchArgs args, BooleanQuery resultQuery) throws Exception {
		if (StringUtils.isNotBlank(args.getMerchantId())) {
			Query trialonQuery = new TermQuery(new Term(TrialOnSearchFields.Keyword.MERCHANTID, args.getMerchantId()));
			resultQuery.add(trialonQuery, BooleanClause.Occur.MUST);
		}
	}

	// 按 商户Organization 过滤。
	private void filterByOrganizationPath(TrialOnSearchArgs args, BooleanQuery resultQuery) throws Exception {
		// The organization id is first turned into a path by columnService.getColumnIdPath with
		// the fixed arguments "rootcolumn" and "/". That resolved path, not the raw id, must equal
		// a term of ORGANIZATION_PATH, and any exception from the lookup aborts buildFilter.
		if (StringUtils.isNotBlank(args.getOrganization())) {
			String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getOrganization(),
					"rootcolumn", "/");
			Query trialonQuery = new TermQuery(new Term(TrialOnSearchFields.Keyword.ORGANIZATION_PATH, path));
			resultQuery.add(trialonQuery, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * 按 columnId 过滤。
	 */
	private void filterByColumnId(TrialOnSearchArgs args, BooleanQuery resultQuery) throws Exception {
		// Unlike filterByPath, the column id is matched as given, with no path lookup.
		if (StringUtils.isNotBlank(args.getColumnId())) {
			Query TrialonQuery = new TermQuery(new Term(TrialOnSearchFields.Keyword.COLUMN_ID, args.getColumnId()));
			resultQuery.add(TrialonQuery, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * 按 publishState 过滤。
	 */
	private void filterByPublishState(TrialOnSearchArgs args, BooleanQuery resultQuery) throws Exception {
		if (StringUtils.isNotBlank(args.getPublishState())) {
			Query TrialonQuery = new TermQuery(new Term(TrialOnSearchFields.Keyword.PUBLISH_STATE, args.getPublishState()));
			resultQuery.add(TrialonQuery, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * 按 path 过滤。
	 */
	private void filterByPath(TrialOnSearchArgs args, BooleanQuery resultQuery) throws Exception {
		// Same lookup pattern as filterByOrganizationPath, but with "col_m_Promotional_012" as the
		// second argument and matched against PATH.
		if (StringUtils.isNotBlank(args.getPath())) {
			String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getPath(),
					"col_m_Promotional_012", "/");
			Query trialonQuery = new TermQuery(new Term(TrialOnSearchFields.Keyword.PATH, path));
			resultQuery.add(trialonQuery, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * 按申请创建时间过滤。
	 */
	private void filterByCreateTime(TrialOnSearchArgs args, BooleanQuery resultQuery) throws Exception {

		// Long.MAX_VALUE, the default in TrialOnSearchArgs, means a bound is unset. Only set
		// bounds are formatted by DateUtil.getLongDate into range strings.
		String low = null;
		String high = null;

		if (args.getCreateBeginTime() != Long.MAX_VALUE) {
			low = DateUtil.getLongDate(new Timestamp(args.getCreateBeginTime()));
		}

		if (args.getCreateEndTime() != Long.MAX_VALUE) {
			high = DateUtil.getLongDate(new Timestamp(args.getCreateEndTime()));
		}

		// A range is added if either bound is set, and a missing bound is passed as null. For
		// example, begin set and end left at Long.MAX_VALUE gives TermRangeQuery(CREATE_TIME, low,
		// null, true, true), with both flags marking the bounds as included.
		if (low != null || high != null) {
			TermRangeQuery createTimeQuery = new TermRangeQuery(TrialOnSearchFields.Numeric.CREATE_TIME,
					low, high, true, true);
			resultQuery.add(createTimeQuery, BooleanClause.Occur.MUST);
		}
	}


	/**
	 * 按申请最后变更时间过滤。
	 */
	private void filterByLastModifyTime(TrialOnSearchArgs args, BooleanQuery resultQuery) throws Exception {

		// Same scheme as filterByCreateTime, applied to the last-modify bounds and
		// LAST_MODIFY_TIME.
		String low = null;
		String high = null;

		if (args.getLastModifyBeginTime() != Long.MAX_VALUE) {
			low = DateUtil.getLongDate(new Timestamp(args.getLastModifyBeginTime()));
		}

		if (args.getLastModifyEndTime() != Long.MAX_VALUE) {
			high = DateUtil.getLongDate(new Timestamp(args.getLastModifyEndTime()));
		}

		if (low != null || high != null) {
			TermRangeQuery lastModifyTimeQuery = new TermRangeQuery(TrialOnSearchFields.Numeric.LAST_MODIFY_TIME,
					low, high, true, true);
			resultQuery.add(lastModifyTimeQuery, BooleanClause.Occur.MUST);
		}
	}


	/**
	 * 按申请审核最后变更时间过滤。
	 */
	private void filterByLastPublishTime(TrialOnSearchArgs args, BooleanQuery resultQuery) throws Exception {

		// Same scheme again, reading the lastModifyPublishState bounds and querying
		// LAST_MODIFY_PUBLISH_STATE_TIME.
		String low = null;
		String high = null;

		if (args.getLastModifyPublishStateBeginTime() != Long.MAX_VALUE) {
			low = DateUtil.getLongDate(new Timestamp(args.getLastModifyPublishStateBeginTime()));
		}

		if (args.getLastModifyPublishStateEndTime() != Long.MAX_VALUE) {
			high = DateUtil.getLongDate(new Timestamp(args.getLastModifyPublishStateEndTime()));
		}

		if (low != null || high != null) {
			TermRangeQuery lastModifyPSTimeQuery = new TermRangeQuery(TrialOnSearchFields.Numeric.LAST_MODIFY_PUBLISH_STATE_TIME,
					low, high, true, true);
			resultQuery.add(lastModifyPSTimeQuery, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * 按价格过滤。
	 */
	private void filterByPrice(TrialOnSearchArgs args, BooleanQuery resultQuery) {

		// The price sentinel is -1 rather than Long.MAX_VALUE, so -1 itself cannot be used as a
		// bound. Set bounds are turned into strings by FullIndexUtils.padInteger, because the
		// range compares terms and the bounds must be written in the same form as the indexed
		// prices.
		String low = null;
		String high = null;

		if (args.getLowTotalPrice() != -1) {
			low = FullIndexUtils.padInteger(args.getLowTotalPrice());
		}

		if (args.getHighTotalPrice() != -1) {
			high = FullIndexUtils.padInteger(args.getHighTotalPrice());
		}

		// Example: low 100 and high -1 gives a PRICE range from padInteger(100) with a null upper
		// bound, with the lower bound included.
		if (low != null || high != null) {
			TermRangeQuery priceQuery = new TermRangeQuery(TrialOnSearchFields.Numeric.PRICE,
					low, high, true, true);
			resultQuery.add(priceQuery, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * 按skuId过滤。
	 */
	private void filterBySkuId(TrialOnSearchArgs args, BooleanQuery resultQuery) throws Exception {
		if (StringUtils.isNotBlank(args.getSkuId())) {
			Query trialonQuery = new TermQuery(new Term(TrialOnSearchFields.Keyword.SKU_ID, args.getSkuId()));
			resultQuery.add(trialonQuery, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * 按 productId 过滤。
	 */
	private void filterByProductId(TrialOnSearchArgs args, BooleanQuery resultQuery) throws Exception {
		if (StringUtils.isNotBlank(args.getProductId())) {
			Query trialonQuery = new TermQuery(new Term(TrialOnSearchFields.Keyword.PRODUCT_ID, args.getProductId()));
			resultQuery.add(trialonQuery, BooleanClause.Occur.MUST);
		}
	}
}
