/*
 * Builds search-client queries for the payment reconciliation index from a
 * PaymentReconciliationSearchArgs. buildQuery gives a match-all query, and buildFilter narrows the
 * results by running each filterBy helper against one shared BooleanQuery. Every set argument adds
 * a MUST clause. Exact matches use the Keyword field names, and creation time becomes an inclusive
 * range over its millisecond text. The date field can also be limited by two separate ranges. One
 * shared instance comes from getInstance.
 */
package net.taltevan.isone.lucene.search.paymentreconciliaton;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.query.TermRangeQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.lucene.search.paymentreconciliaton.PaymentReconciliationSearchFields.Keyword;

import org.apache.commons.lang.StringUtils;

public class PaymentReconciliationQueryBuilder implements QueryBuilder {

    /**
     * Created lazily by getInstance; the private constructor keeps that method as the only source
     * of instances.
     */
    private static PaymentReconciliationQueryBuilder builder;

    private PaymentReconciliationQueryBuilder() {
    }

    /**
     * synchronized so that concurrent first calls cannot create two instances; later calls return
     * the stored one.
     */
    public static synchronized PaymentReconciliationQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new PaymentReconciliationQueryBuilder();
        return builder;
    }

	@Override
	public Query buildQuery(SearchArgs searchArgs) throws Exception {
		// The cast throws ClassCastException if a SearchArgs of another type is passed.
		PaymentReconciliationSearchArgs paymentReconciliationSearchArgs = (PaymentReconciliationSearchArgs) searchArgs;
		BooleanQuery resultQuery = new BooleanQuery();
		// This is a static call, so the clause limit applies to every BooleanQuery of the client,
		// not only to this query.
		BooleanQuery.setMaxClauseCount(16384);
		// 没有查询条件时匹配全部文档
		if (resultQuery.clauses().size() <= 0) {
			resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		}
		return resultQuery;
	}

	@Override
	public Query buildFilter(SearchArgs args) throws Exception {
		// Each helper that finds its argument set adds one MUST clause, so the clauses combine as
		// AND. For example, with type and state both set, a document needs both terms. With
		// nothing set, the filter is empty.
		PaymentReconciliationSearchArgs searchArgs = (PaymentReconciliationSearchArgs) args;
	    BooleanQuery resultQuery = new BooleanQuery();
	    filterById(searchArgs, resultQuery);
	    filterByPayInterfaceId(searchArgs, resultQuery);
	    filterByFileId(searchArgs, resultQuery);
	    filterByFileName(searchArgs, resultQuery);
	    filterByType(searchArgs, resultQuery);
	    filterByState(searchArgs, resultQuery);
	    filterByDate(searchArgs, resultQuery);
	    filterByDateScope(searchArgs, resultQuery);
	    filterByCreateTime(searchArgs, resultQuery);
	    filterByMerchantId(searchArgs, resultQuery);
	    filterByAccountDate(searchArgs, resultQuery);
	    return resultQuery;
	}
	/**
	 * A null or blank value adds nothing; otherwise the whole value must match one term in the id
	 * field. The other single-field helpers behave the same way for their own field.
	 */
	private void filterById(PaymentReconciliationSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getId())) {
			Query query = new TermQuery(new Term(Keyword.ID,searchArgs.getId()));
			booleanQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByFileId(PaymentReconciliationSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getFileId())) {
			Query query = new TermQuery(new Term(Keyword.FILE_ID,searchArgs.getFileId()));
			booleanQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByPayInterfaceId(PaymentReconciliationSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getPayInterfaceId())) {
			Query query = new TermQuery(new Term(Keyword.PAY_INTERFACE_ID,searchArgs.getPayInterfaceId()));
			booleanQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByFileName(PaymentReconciliationSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getFileName())) {
			Query query = new TermQuery(new Term(Keyword.FILE_NAME,searchArgs.getFileName()));
			booleanQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByState(PaymentReconciliationSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getState())) {
			Query query = new TermQuery(new Term(Keyword.STATE,searchArgs.getState()));
			booleanQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByType(PaymentReconciliationSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getType())) {
			Query query = new TermQuery(new Term(Keyword.TYPE,searchArgs.getType()));
			booleanQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	private void filterByMerchantId(PaymentReconciliationSearchArgs searchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getMerchantId())) {
			Query query = new TermQuery(new Term(Keyword.MERCHANT_ID,searchArgs.getMerchantId()));
			booleanQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	/**
	 * An exact match on one date value; it also applies on top of any range from filterByDateScope
	 * or filterByAccountDate on the same field.
	 */
	private void filterByDate(PaymentReconciliationSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(args.getDate())) {
			Query query = new TermQuery(new Term(Keyword.DATE,args.getDate()));
			booleanQuery.add(query,BooleanClause.Occur.MUST);
		}
	}
	/**
	 * Long.MIN_VALUE or Long.MAX_VALUE marks an unset bound, and that bound stays null so its side
	 * is open. The bounds are milliseconds as text, as the document builder stores createTime,
	 * inclusive on both ends.
	 */
	private void filterByCreateTime(PaymentReconciliationSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {
		String lowTime=null;
		String hiTime=null;
	    if (args.getCreateBeginTime()!=Long.MIN_VALUE){
	        lowTime = String.valueOf(args.getCreateBeginTime());
	    }
	    if (args.getCreateEndTime()!=Long.MAX_VALUE){
	        hiTime = String.valueOf(args.getCreateEndTime());
	    }
	    // When both bounds are still at their sentinels, no clause is added and createTime is not
	    // filtered.
	    if(lowTime!=null||hiTime!=null){
			TermRangeQuery range = new TermRangeQuery("createTime",lowTime,hiTime,true,true);
			booleanQuery.add(range,BooleanClause.Occur.MUST);
	    }
		
	}
	/**
	 * Added when either bound is non-blank. A blank bound becomes null, which opens that side of
	 * the range.
	 */
	private void filterByDateScope(PaymentReconciliationSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {
	    if (StringUtils.isNotBlank(args.getBeginDate()) || StringUtils.isNotBlank(args.getEndDate())) {
			String lowDate = StringUtils.isNotBlank(args.getBeginDate()) ? args.getBeginDate() : null;
			String hiDate = StringUtils.isNotBlank(args.getEndDate()) ? args.getEndDate() : null;
			// This range and the one from filterByAccountDate both target date and are both MUST.
			// When both are set, a document's date must lie in their overlap: ranges A to D and C
			// to F leave only C to D.
			TermRangeQuery range = new TermRangeQuery("date",lowDate,hiDate,true,true);
			booleanQuery.add(range,BooleanClause.Occur.MUST);
	    }
		
	}
	/**
	 * Same shape as filterByDateScope but fed by getAccountBeginDate and getAccountEndDate. A
	 * blank bound stays null and opens that side, and no clause is added when both are blank.
	 */
	private void filterByAccountDate(PaymentReconciliationSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {
		String lowTime=null;
		String hiTime=null;
	    if (StringUtils.isNotBlank(args.getAccountBeginDate())){
	        lowTime = args.getAccountBeginDate();
	    }
	    if (StringUtils.isNotBlank(args.getAccountEndDate())){
	        hiTime = args.getAccountEndDate();
	    }
	    if(lowTime!=null||hiTime!=null){
			TermRangeQuery range = new TermRangeQuery("date",lowTime,hiTime,true,true);
			booleanQuery.add(range,BooleanClause.Occur.MUST);
	    }
	    
		
	}
}
