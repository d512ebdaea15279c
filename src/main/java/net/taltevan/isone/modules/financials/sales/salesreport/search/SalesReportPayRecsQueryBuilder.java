/*
 * Translates SalesReportPayRecsSearchArgs into query objects over the fields that
 * SalesReportPayRecsDocumentBuilder indexes. buildQuery narrows only by sales-report id and falls
 * back to match-all when that is unset. buildFilter runs every filter helper in turn against one
 * BooleanQuery. Each helper adds a single MUST clause only when its argument is set, so all
 * filters given are ANDed together. "Unset" means a blank string, a null or empty list, or
 * Long.MIN_VALUE / Long.MAX_VALUE for the lower and upper ends of a range. Date bounds are
 * converted with DateUtil.getLongDate and amount bounds with FullIndexUtils.padInteger, matching
 * how the document builder stores those fields, so the string range compares agree.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.search;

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
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.util.FullIndexUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless apart from its logger, so one shared instance serves all callers.
 */
public class SalesReportPayRecsQueryBuilder implements QueryBuilder {

	/**
	 * Lazily created shared instance; construction goes only through getInstance because the
	 * constructor is private.
	 */
	private static SalesReportPayRecsQueryBuilder builder;
	private Log log = LogFactory.getLog(SalesReportPayRecsQueryBuilder.class);

	private SalesReportPayRecsQueryBuilder() {
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances; later calls return
	 * the stored one.
	 */
	public synchronized static SalesReportPayRecsQueryBuilder getInstance() {
		if (null != builder)
			return builder;

		builder = new SalesReportPayRecsQueryBuilder();
		return builder;
	}

	@Override
	public Query buildQuery(SearchArgs searchArgs) throws Exception {
		// The cast throws ClassCastException if a different SearchArgs subtype is passed;
		// buildFilter casts the same way.
		SalesReportPayRecsSearchArgs payRecsSearchArgs = (SalesReportPayRecsSearchArgs) searchArgs;
		BooleanQuery resultQuery = new BooleanQuery();
		// Called statically, so the clause limit is a shared setting that affects every
		// BooleanQuery, not just this one; buildFilter sets the same value.
		BooleanQuery.setMaxClauseCount(16384);
		// 销售单编号过滤
		filterBySrpId(payRecsSearchArgs, resultQuery);
		// With no srpId there are no clauses, and an empty BooleanQuery is replaced by match-all
		// so that the filter alone decides the hits.
		if (resultQuery.clauses().size() <= 0) {
			resultQuery.add(new MatchAllDocsQuery(), net.taltevan.discovery.search.client.query.BooleanClause.Occur.MUST);
		}
		// Logs the final query text at info level on every search.
		log.info(resultQuery.toString());
		return resultQuery;
	}

	@Override
	public Query buildFilter(SearchArgs searchArgs) throws Exception {
		// If no argument is set, the returned BooleanQuery has no clauses.
		BooleanQuery resultQuery = new BooleanQuery();
		BooleanQuery.setMaxClauseCount(16384);

		SalesReportPayRecsSearchArgs docSearchArgs = (SalesReportPayRecsSearchArgs) searchArgs;
		// 根据id过滤
		filterById(docSearchArgs, resultQuery);
		// 根据销售单编号过滤
		filterBySrpId(docSearchArgs, resultQuery);
		// 根据订单别名过滤
		filterByOrderAliasCode(docSearchArgs, resultQuery);
		// 根据订单编号过滤
		filterByOrderId(docSearchArgs, resultQuery);
		// 根据渠道ID过滤
		filterByOrderChannel(docSearchArgs, resultQuery);
		// 根据支付渠道过滤
		filterByPayInterFace(docSearchArgs, resultQuery);
		// 根据支付渠道（指定多个）过滤
		filterByPayInterFaceList(docSearchArgs, resultQuery);
		// 根据卖家编号过滤
		filterBySellerId(docSearchArgs, resultQuery);
		// 根据卖家编号的集合过滤
		filterBySellerIds(docSearchArgs, resultQuery);
		// 根据卖家名称过滤
		filterBySellerName(docSearchArgs, resultQuery);
		// 按照订单创建时间进行过滤
		filterByOrderCreateTime(docSearchArgs, resultQuery);
		// 按照支付时间过滤
		filterByPayTime(docSearchArgs, resultQuery);
		// 根据配送时间筛选
		filterByOrderShippingTime(docSearchArgs, resultQuery);
		// 按照分账金额区间过滤
		filterByMerchantAmount(docSearchArgs, resultQuery);
		// 根据购买人id过滤
		filterByBuyerId(docSearchArgs, resultQuery);
		// 根据购买人parentId过滤
		filterByBuyerReferences(docSearchArgs, resultQuery);

		return resultQuery;
	}

	/**
	 * 
	 * @Title: filterById
	 * @Description: 根据id过滤
	 * @param searchArgs
	 * @param booleanQuery
	 * @throws Exception
	 * @return:void
	 */
	private void filterById(SalesReportPayRecsSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		// 根据id过滤
		if (StringUtils.isNotBlank(searchArgs.getId())) {
			// TermQuery matches only the exact stored id, with no analysis or partial matching.
			Query query = new TermQuery(new Term("id", searchArgs.getId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * 
	 * @Title: filterBySrpId
	 * @Description: 根据销售单编号过滤
	 * @param searchArgs
	 * @param booleanQuery
	 * @throws Exception
	 * @return:void
	 */
	private void filterBySrpId(SalesReportPayRecsSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		// 根据销售单编号过滤
		if (StringUtils.isNotBlank(searchArgs.getSrpId())) {
			Query query = new TermQuery(new Term("srpId", searchArgs.getSrpId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * 
	 * @Title: filterByOrderAliasCode
	 * @Description: 根据订单别名过滤
	 * @param searchArgs
	 * @param booleanQuery
	 * @throws Exception
	 * @return:void
	 */
	private void filterByOrderAliasCode(SalesReportPayRecsSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		// 根据订单别名过滤
		if (StringUtils.isNotBlank(searchArgs.getOrderAliasCode())) {
			Query query = new TermQuery(new Term("orderAliasCode", searchArgs.getOrderAliasCode()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	/***
	 * 
	 * @Title: filterByOrderCreateTime
	 * @Description: 按照订单创建时间进行过滤
	 * @param args
	 * @param booleanQuery
	 * @throws Exception
	 * @return:void
	 */
	private void filterByOrderCreateTime(SalesReportPayRecsSearchArgs args, BooleanQuery booleanQuery) throws Exception {
		String low = null;
		String high = null;
		// A range is added when either end is set; an unset end stays null and leaves that side
		// open, for example a begin date alone gives [begin, open) on orderCreateTime.
		if (args.getOrderCreateBeginDate() != Long.MIN_VALUE || args.getOrderCreateEndDate() != Long.MAX_VALUE) {
			if (args.getOrderCreateBeginDate() != Long.MIN_VALUE) {
				low = DateUtil.getLongDate(new Timestamp(args.getOrderCreateBeginDate()));
			}
			if (args.getOrderCreateEndDate() != Long.MAX_VALUE) {
				high = DateUtil.getLongDate(new Timestamp(args.getOrderCreateEndDate()));
			}
			// Both ends are inclusive, and terms compare as strings in the same getLongDate format
			// that the document builder stores.
			TermRangeQuery range = new TermRangeQuery("orderCreateTime", low, high, true, true);
			booleanQuery.add(range, BooleanClause.Occur.MUST);
		}
	}

	/***
	 * 
	 * @Title: filterByOrderShippingTime
	 * @Description: 根据配送时间筛选
	 * @param args
	 * @param booleanQuery
	 * @throws Exception
	 * @return:void
	 */
	private void filterByOrderShippingTime(SalesReportPayRecsSearchArgs args, BooleanQuery booleanQuery)
			throws Exception {
		String low = null;
		String high = null;
		// Documents never shipped have no orderShippingTime term, so any shipping range filter
		// excludes them.
		if (args.getOrderShippingBeginDate() != Long.MIN_VALUE || args.getOrderShippingEndDate() != Long.MAX_VALUE) {
			if (args.getOrderShippingBeginDate() != Long.MIN_VALUE) {
				low = DateUtil.getLongDate(new Timestamp(args.getOrderShippingBeginDate()));
			}
			if (args.getOrderShippingEndDate() != Long.MAX_VALUE) {
				high = DateUtil.getLongDate(new Timestamp(args.getOrderShippingEndDate()));
			}
			TermRangeQuery range = new TermRangeQuery("orderShippingTime", low, high, true, true);
			booleanQuery.add(range, BooleanClause.Occur.MUST);
		}
	}

	/***
	 * 
	 * @Title: filterByPayTime
	 * @Description: 按照支付时间进行过滤
	 * @param args
	 * @param booleanQuery
	 * @throws Exception
	 * @return:void
	 */
	private void filterByPayTime(SalesReportPayRecsSearchArgs args, BooleanQuery booleanQuery) throws Exception {
		String low = null;
		String high = null;
		// Same open-ended, inclusive range rule as the create-time filter, applied to the payTime
		// field.
		if (args.getOrderPayBeginDate() != Long.MIN_VALUE || args.getOrderPayEndDate() != Long.MAX_VALUE) {
			if (args.getOrderPayBeginDate() != Long.MIN_VALUE) {
				low = DateUtil.getLongDate(new Timestamp(args.getOrderPayBeginDate()));
			}
			if (args.getOrderPayEndDate() != Long.MAX_VALUE) {
				high = FullIndexUtils.padInteger(args.getOrderPayEndDate());
				high=DateUtil.getLongDate(new Timestamp(args.getOrderPayEndDate()));
			}
			// The upper bound used is the getLongDate form, the same format payTime is indexed
			// with.
			TermRangeQuery range = new TermRangeQuery("payTime", low, high, true, true);
			booleanQuery.add(range, BooleanClause.Occur.MUST);
		}
	}

	/***
	 * 
	 * @Title: filterByPayInterFace
	 * @Description: 根据支付渠道过滤
	 * @param args
	 * @param booleanQuery
	 * @throws Exception
	 * @return:void
	 */
	private void filterByPayInterFace(SalesReportPayRecsSearchArgs args, BooleanQuery booleanQuery) throws Exception {
		String payInterfaceId = args.getPayInterfaceId();
		// "-1" is treated like a blank value and adds no payment-interface restriction.
		if (StringUtils.isNotBlank(payInterfaceId) && !payInterfaceId.equals("-1")) {
			Query query = new TermQuery(new Term("payInterfaceId", payInterfaceId));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	/***
	 * 
	 * @Title: filterByPayInterFaceList
	 * @Description: 根据支付渠道（指定多个）过滤
	 * @param args
	 * @param booleanQuery
	 * @throws Exception
	 * @return:void
	 */
	private void filterByPayInterFaceList(SalesReportPayRecsSearchArgs args, BooleanQuery booleanQuery)
			throws Exception {
		// For example ["a","b"] becomes a required sub-query (payInterfaceId:a OR
		// payInterfaceId:b); if a single payInterfaceId is also given, both clauses must hold.
		List<String> payInterfaceIdList = args.getPayInterfaceIdList();
		if (payInterfaceIdList != null && payInterfaceIdList.size() > 0) {
			// The SHOULD terms are nested in their own sub-query so that they are ORed with each
			// other while the group as a whole stays required.
			BooleanQuery subQuery = new BooleanQuery();
			for (String payInterfaceId : payInterfaceIdList) {
				Query query = new TermQuery(new Term("payInterfaceId", payInterfaceId));
				subQuery.add(query, BooleanClause.Occur.SHOULD);
			}
			booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
		}
	}

	/**
	 * 
	 * @Title: filterBySellerId
	 * @Description: 按照销售人过滤
	 * @param searchArgs
	 * @param booleanQuery
	 * @throws Exception
	 * @return:void
	 */
	private void filterBySellerId(SalesReportPayRecsSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		// 根据卖家编号过滤
		if (StringUtils.isNotBlank(searchArgs.getSellerId())) {
			Query query = new TermQuery(new Term("sellerId", searchArgs.getSellerId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	/***
	 * 
	 * @Title: filterBySellerIds
	 * @Description: 依据多个销售人过滤
	 * @param searchArgs
	 * @param booleanQuery
	 * @throws Exception
	 * @return:void
	 */
	private void filterBySellerIds(SalesReportPayRecsSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		// 根据卖家编号的集合过滤
		List<String> sellerIds = searchArgs.getSellerIds();
		// Same nested OR group as the payment-interface list; together with filterBySellerId, a
		// hit must match the single id and also one id in the list.
		if (sellerIds != null && sellerIds.size() > 0) {
			BooleanQuery subQuery = new BooleanQuery();
			for (String sellerId : sellerIds) {
				Query query = new TermQuery(new Term("sellerId", sellerId));
				subQuery.add(query, BooleanClause.Occur.SHOULD);
			}
			booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
		}
	}

	/***
	 * 
	 * @Title: filterBySellerName
	 * @Description: 按照销售人名称进行过滤
	 * @param searchArgs
	 * @param booleanQuery
	 * @throws Exception
	 * @return:void
	 */
	private void filterBySellerName(SalesReportPayRecsSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		// 根据卖家名称进行过滤
		if (StringUtils.isNotBlank(searchArgs.getSellerName())) {
			// Searches the analyzed sellerName_text field, so the query can match words within the
			// merchant's name_cn rather than only the whole name.
			LuceneTextQuery query = new LuceneTextQuery("sellerName_text", searchArgs.getSellerName());
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	/***
	 * 
	 * @Title: filterByOrderId
	 * @Description: 根据订单编号过滤
	 * @param searchArgs
	 * @param booleanQuery
	 * @throws Exception
	 * @return:void
	 */
	private void filterByOrderId(SalesReportPayRecsSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		// 根据订单编号过滤
		if (StringUtils.isNotBlank(searchArgs.getOrderId())) {
			Query query = new TermQuery(new Term("orderId", searchArgs.getOrderId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	/***
	 * 
	 * @Title: filterByOrderChannel
	 * @Description: 根据渠道ID过滤
	 * @param searchArgs
	 * @param booleanQuery
	 * @throws Exception
	 * @return:void
	 */
	private void filterByOrderChannel(SalesReportPayRecsSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		// 根据渠道ID过滤
		if (StringUtils.isNotBlank(searchArgs.getOrderChannel())) {
			Query query = new TermQuery(new Term("orderChannel", searchArgs.getOrderChannel()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	/***
	 * 
	 * @Title: filterByMerchantAmount
	 * @Description: 按照分账金额区间过滤
	 * @param searchArgs
	 * @param resultQuery
	 * @return:void
	 */
	private void filterByMerchantAmount(SalesReportPayRecsSearchArgs searchArgs, BooleanQuery resultQuery) {
		// Bounds are in cents and padded the same way as the indexed card amounts; for example a
		// minimum of 100 with no maximum gives [pad(100), open].
		String cardMaxAmount = null;
		String cardMinAmount = null;
		// 分账金额
		if (searchArgs.getCardMaxAmount() != Long.MAX_VALUE)
			cardMaxAmount = FullIndexUtils.padInteger(searchArgs.getCardMaxAmount());
		if (searchArgs.getCardMinAmount() != Long.MIN_VALUE)
			cardMinAmount = FullIndexUtils.padInteger(searchArgs.getCardMinAmount());
		// Because cardAmount_multiValued holds one term per card, a record matches when any one of
		// its card amounts falls inside the range.
		if (cardMaxAmount != null || cardMinAmount != null) {
			TermRangeQuery range = new TermRangeQuery("cardAmount_multiValued", cardMinAmount, cardMaxAmount, true,
					true);
			resultQuery.add(range, BooleanClause.Occur.MUST);
		}
	}

	/***
	 * 
	 * @Title: filterByBuyerId
	 * @Description: 根据购买人id过滤
	 * @param searchArgs
	 * @param booleanQuery
	 * @throws Exception
	 * @return:void
	 */
	private void filterByBuyerId(SalesReportPayRecsSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		// 根据购买人id过滤
		if (StringUtils.isNotBlank(searchArgs.getBuyerId())) {
			// Matches the buyer's userId, which the document builder takes from the parent sales
			// report.
			Query query = new TermQuery(new Term("buyerId", searchArgs.getBuyerId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	/***
	 * 
	 * @Title: filterByBuyerReferences
	 * @Description: 根据购买人Parents过滤
	 * @param searchArgs
	 * @param booleanQuery
	 * @throws Exception
	 * @return:void
	 */
	private void filterByBuyerReferences(SalesReportPayRecsSearchArgs searchArgs, BooleanQuery booleanQuery)
			throws Exception {
		// 根据购买人Parents过滤
		if (StringUtils.isNotBlank(searchArgs.getBuyerReferences())) {
			// buyerReferences holds the buyer's parentId from the parent sales report, so this
			// returns the pay records of buyers under that parent.
			Query query = new TermQuery(new Term("buyerReferences", searchArgs.getBuyerReferences()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
}
