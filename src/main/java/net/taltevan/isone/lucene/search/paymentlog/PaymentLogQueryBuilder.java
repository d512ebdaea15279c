/*
 * Builds search-client queries for the payment log index from a PaymentLogSearchArgs. buildQuery
 * yields a match-all query, and buildFilter does the narrowing. Each filterBy helper checks one
 * argument and, when that argument is set, adds a MUST clause to one shared BooleanQuery, so every
 * set criterion must hold. Exact-match fields use the Keyword names from PaymentLogSearchFields,
 * and creation time becomes an inclusive text range. One shared instance comes from getInstance.
 */
package net.taltevan.isone.lucene.search.paymentlog;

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
import net.taltevan.isone.lucene.search.paymentlog.PaymentLogSearchFields.Keyword;

import org.apache.commons.lang.StringUtils;

public class PaymentLogQueryBuilder implements QueryBuilder {

    /**
     * Created lazily by getInstance; the private constructor leaves that method as the only way to
     * obtain an instance.
     */
    private static PaymentLogQueryBuilder builder;

    private PaymentLogQueryBuilder() {
    }

    /**
     * synchronized so that two first callers cannot each create an instance; every later call
     * returns the stored one.
     */
    public static synchronized PaymentLogQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new PaymentLogQueryBuilder();
        return builder;
    }

	@Override
	public Query buildQuery(SearchArgs searchArgs) throws Exception {
		// The cast throws ClassCastException if a SearchArgs of another type is passed.
		PaymentLogSearchArgs paymentLogSearchArgs = (PaymentLogSearchArgs) searchArgs;
		BooleanQuery resultQuery = new BooleanQuery();
		// This is a static call on BooleanQuery, so the limit applies to every BooleanQuery of the
		// client, not only to this one.
		BooleanQuery.setMaxClauseCount(16384);
		// 没有查询条件时匹配全部文档
		if (resultQuery.clauses().size() <= 0) {
			resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		}
		return resultQuery;
	}

	@Override
	public Query buildFilter(SearchArgs args) throws Exception {
		// The helpers run in a fixed order, but each adds an independent MUST clause, so the order
		// does not change which documents pass; with no argument set, the returned filter has no
		// clauses.
		PaymentLogSearchArgs searchArgs = (PaymentLogSearchArgs) args;
	    BooleanQuery resultQuery = new BooleanQuery();
	    filterById(searchArgs, resultQuery);
	    filterByPayInterfaceId(searchArgs, resultQuery);
	    filterByType(searchArgs, resultQuery);
	    filterByCreateTime(searchArgs, resultQuery);
	    filterByMerchantId(searchArgs, resultQuery);
	    filterByDocId(searchArgs, resultQuery);
	    filterByOrderAliasCode(searchArgs, resultQuery);
	    filterByUserId(searchArgs, resultQuery);
	    filterByRealPayRecId(searchArgs, resultQuery);
	    return resultQuery;
	}
	/**
	 * A null or blank id adds nothing; otherwise the whole value is matched as one term in the id
	 * field. The other single-field helpers below follow the same rule for their own field.
	 */
	private void filterById(PaymentLogSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getId())) {
			Query query = new TermQuery(new Term(Keyword.ID,searchArgs.getId()));
			booleanQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByDocId(PaymentLogSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getDocId())) {
			Query query = new TermQuery(new Term(Keyword.DOC_ID,searchArgs.getDocId()));
			booleanQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByOrderAliasCode(PaymentLogSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getOrderAliasCode())) {
			Query query = new TermQuery(new Term(Keyword.ORDER_ALIAS_CODE,searchArgs.getOrderAliasCode()));
			booleanQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByUserId(PaymentLogSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getUserId())) {
			Query query = new TermQuery(new Term(Keyword.USER_ID,searchArgs.getUserId()));
			booleanQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByRealPayRecId(PaymentLogSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getRealPayRecId())) {
			Query query = new TermQuery(new Term(Keyword.REAL_PAY_REC_ID,searchArgs.getRealPayRecId()));
			booleanQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByPayInterfaceId(PaymentLogSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getPayInterfaceId())) {
			Query query = new TermQuery(new Term(Keyword.PAY_INTERFACE_ID,searchArgs.getPayInterfaceId()));
			booleanQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByType(PaymentLogSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getType())) {
			Query query = new TermQuery(new Term(Keyword.TYPE,searchArgs.getType()));
			booleanQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByMerchantId(PaymentLogSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getMerchantId())) {
			Query query = new TermQuery(new Term(Keyword.MERCHANT_ID,searchArgs.getMerchantId()));
			booleanQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	/**
	 * Long.MIN_VALUE and Long.MAX_VALUE mark an unset begin or end. A set bound is wrapped in a
	 * Timestamp and formatted with DateUtil.getLongDate, and a bound left null opens that side.
	 * For example, if only the end is set, every createTime up to and including it passes. No
	 * clause is added when both bounds are unset.
	 */
	private void filterByCreateTime(PaymentLogSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {
		String lowTime=null;
		String hiTime=null;
	    if (args.getCreateBeginTime()!=Long.MIN_VALUE){
	        lowTime = DateUtil.getLongDate(new java.sql.Timestamp(args.getCreateBeginTime()));
	    }
	    if (args.getCreateEndTime()!=Long.MAX_VALUE){
	        hiTime = DateUtil.getLongDate(new java.sql.Timestamp(args.getCreateEndTime()));
	    }
	    if(lowTime!=null||hiTime!=null){
			// The literal field name equals PaymentLogSearchFields.Numeric.CREATE_TIME; both true
			// flags make the two bounds inclusive.
			TermRangeQuery range = new TermRangeQuery("createTime",lowTime,hiTime,true,true);
			booleanQuery.add(range,BooleanClause.Occur.MUST);
	    }
		
	}
}
