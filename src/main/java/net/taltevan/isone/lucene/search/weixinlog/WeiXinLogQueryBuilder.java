/*
 * Turns WeiXinLogSearchArgs into queries for the WeiXin log index. buildQuery yields only a
 * match-all query, and buildFilter does all the narrowing. It casts the args and passes one shared
 * BooleanQuery through the filterBy helpers, each adding a MUST clause only when its argument is
 * set. So every given criterion must hold and unset ones are ignored; exact-value fields use
 * TermQuery, the _text fields LuceneTextQuery. The single instance comes from getInstance.
 */
package net.taltevan.isone.lucene.search.weixinlog;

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

public class WeiXinLogQueryBuilder implements QueryBuilder {
    /**
     * Lazily created single instance; getInstance is synchronized, so concurrent first calls still
     * create only one.
     */
    private static WeiXinLogQueryBuilder builder;

    private WeiXinLogQueryBuilder() {

    }

    public static synchronized WeiXinLogQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new WeiXinLogQueryBuilder();
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        BooleanQuery resultQuery = new BooleanQuery();
        // The clause limit is set through a static call, so it is not tied to this query object.
        BooleanQuery.setMaxClauseCount(16384);
        // With no clauses present a match-all MUST clause is added, so the query matches every
        // document and selection is left to buildFilter.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        // The cast requires WeiXinLogSearchArgs; any other SearchArgs type throws
        // ClassCastException here.
        WeiXinLogSearchArgs smsLogSearchArgs = (WeiXinLogSearchArgs) searchArgs;
        // Every helper adds to this one query; args with nothing set give a query with no clauses.
        BooleanQuery resultQuery = new BooleanQuery();
        filterById(smsLogSearchArgs, resultQuery);
        filterByLoginId(smsLogSearchArgs, resultQuery);
        filterByPhone(smsLogSearchArgs, resultQuery);
        filterBySendTime(smsLogSearchArgs, resultQuery);
        filterByStatusId(smsLogSearchArgs, resultQuery);
        filterByTaskId(smsLogSearchArgs, resultQuery);
        filterByPhone(smsLogSearchArgs, resultQuery);
        filterByKeyword(smsLogSearchArgs, resultQuery);
        filterByMerchantId(smsLogSearchArgs, resultQuery);
        filterByInterfaceAPI(smsLogSearchArgs, resultQuery);
        filterByWeiXinType(smsLogSearchArgs, resultQuery);
        return resultQuery;
    }

    private void filterById(WeiXinLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        Query query;
        // Null, empty or whitespace values skip the clause, and each helper below applies the same
        // check to its own argument.
        if (StringUtils.isNotBlank(searchArgs.getId())) {
            query = new TermQuery(new Term(WeiXinLogSearchFields.Keyword.ID, searchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(WeiXinLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        Query query;
        if (StringUtils.isNotBlank(searchArgs.getMerchantId())) {
            // Exact TermQuery on merchantId, so the given value must equal the stored one
            // character for character.
            query = new TermQuery(new Term(WeiXinLogSearchFields.Keyword.MERCHANT_ID, searchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByInterfaceAPI(WeiXinLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        Query query;
        if (StringUtils.isNotBlank(searchArgs.getInterfaceAPI())) {
            query = new TermQuery(new Term(WeiXinLogSearchFields.Keyword.INTERFACE_API, searchArgs.getInterfaceAPI()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByWeiXinType(WeiXinLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // smsType is stored under smsType_text, so it is matched through LuceneTextQuery rather
        // than an exact TermQuery, as loginId is.
        LuceneTextQuery query;
        if (StringUtils.isNotBlank(searchArgs.getSmsType())) {
            query = new LuceneTextQuery(WeiXinLogSearchFields.Keyword.SMS_TYPE, searchArgs.getSmsType());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByPhone(WeiXinLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        Query query;
        if (StringUtils.isNotBlank(searchArgs.getPhone())) {
            // phone is matched exactly on the phone field, while partial phone text can be found
            // through the keyword filter instead.
            query = new TermQuery(new Term(WeiXinLogSearchFields.Keyword.PHONE, searchArgs.getPhone()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByLoginId(WeiXinLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        LuceneTextQuery query;
        if (StringUtils.isNotBlank(searchArgs.getLoginId())) {
            query = new LuceneTextQuery(WeiXinLogSearchFields.Keyword.LOGIN_ID, searchArgs.getLoginId());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByTaskId(WeiXinLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        Query query;
        if (StringUtils.isNotBlank(searchArgs.getTaskId())) {
            query = new TermQuery(new Term(WeiXinLogSearchFields.Keyword.TASK_ID, searchArgs.getTaskId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * statuesId is compared with isSuccess, which the document builder sets to "1" when the status
     * contains 发送成功 and "0" otherwise. So "1" selects successful sends, "0" the rest, and other
     * values find no document built there.
     */
    private void filterByStatusId(WeiXinLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        Query query;
        if (StringUtils.isNotBlank(searchArgs.getStatuesId())) {
            query = new TermQuery(new Term(WeiXinLogSearchFields.Keyword.STATUS_IS_SUCCESS, searchArgs.getStatuesId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Searches keyword_text, which the document builder fills with phone and loginId joined by
     * bars, so one keyword can hit either value.
     */
    private void filterByKeyword(WeiXinLogSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String keyWord = args.getKeyword();
        if (StringUtils.isNotBlank(keyWord)) {
            LuceneTextQuery query = new LuceneTextQuery(WeiXinLogSearchFields.Indexed.KEYWORD, keyWord);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * A bound equal to Long.MAX_VALUE is unset, and an unset bound is passed as null. For example,
     * a set begin with end at Long.MAX_VALUE gives a range from the formatted begin with a null
     * upper bound. Both ends are inclusive.
     */
    private void filterBySendTime(WeiXinLogSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String begin = null, end = null;
        //Long.MAX_VALUE 表示未设置该时间边界
        if (args.getBeginSendTime() != Long.MAX_VALUE || args.getEndSendTime() != Long.MAX_VALUE) {
            if (args.getBeginSendTime() != Long.MAX_VALUE)
                begin = DateUtil.getLongDate(new Timestamp(args.getBeginSendTime()));
            if (args.getEndSendTime() != Long.MAX_VALUE)
                end = DateUtil.getLongDate(new Timestamp(args.getEndSendTime()));
            // The bounds are text from DateUtil.getLongDate, while documents hold the sendTime
            // string copied from the log. The range only lines up if both use the same format.
            TermRangeQuery range = new TermRangeQuery(WeiXinLogSearchFields.Keyword.SEND_TIME, begin, end, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }
}
