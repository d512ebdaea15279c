/*
 * Turns SmsLogSearchArgs into queries over the SMS log index. buildQuery adds no clause from the
 * arguments and returns a match-all query, so all narrowing happens in buildFilter. buildFilter
 * casts the arguments and adds one MUST clause for each criterion that is set, so the criteria
 * combine with AND. Field names come from SmsLogSearchFields, matching what SmsLogDocumentBuilder
 * writes, and callers share one instance through getInstance.
 */
package net.taltevan.isone.lucene.search.smsLog;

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

public class SmsLogQueryBuilder implements QueryBuilder{

	/**
	 * Created lazily on the first getInstance call; the synchronized method keeps concurrent first
	 * calls from making two instances, and the private constructor keeps other code from making
	 * more.
	 */
	private static SmsLogQueryBuilder builder = null;

	private SmsLogQueryBuilder(){
	}

	public synchronized static SmsLogQueryBuilder getInstance() {
		if (builder != null) {
			return builder;
		}
		builder = new SmsLogQueryBuilder();
		return builder;
	}


	public Query buildQuery(SearchArgs searchArgs) throws Exception {
		BooleanQuery resultQuery = new BooleanQuery();
		// This limit is static, so it applies to every BooleanQuery in the process, not only this
		// one; 2 << 13 is 16384.
		BooleanQuery.setMaxClauseCount(2 << 13);
        // Nothing is added to resultQuery before this check, so the method answers with a
        // match-all query whatever searchArgs holds.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
		return resultQuery;
	}

	public Query buildFilter(SearchArgs searchArgs) throws Exception {
		// Any other SearchArgs type fails here with a ClassCastException; if every criterion is
		// blank or unset, the returned filter has no clauses.
		SmsLogSearchArgs smsLogSearchArgs = (SmsLogSearchArgs) searchArgs;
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
        filterBySmsType(smsLogSearchArgs, resultQuery);
        return resultQuery;
	}


    /**
     * Id搜索
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterById(SmsLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getId())) {
            // TermQuery compares the whole value without analysis, so the id must equal the stored
            // id exactly.
            Query query = new TermQuery(new Term(SmsLogSearchFields.Keyword.ID, searchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 商户Id
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByMerchantId(SmsLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getMerchantId())) {
            Query query = new TermQuery(new Term(SmsLogSearchFields.Keyword.MERCHANT_ID, searchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 接口类型
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByInterfaceAPI(SmsLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getInterfaceAPI())) {
            Query query = new TermQuery(new Term(SmsLogSearchFields.Keyword.INTERFACE_API, searchArgs.getInterfaceAPI()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 信息类型
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterBySmsType(SmsLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getSmsType())) {
            // smsType is matched as analysed text against smsType_text rather than as one exact
            // term.
            LuceneTextQuery query = new LuceneTextQuery(SmsLogSearchFields.Keyword.SMS_TYPE, searchArgs.getSmsType());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 手机号搜索
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByPhone(SmsLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getPhone())) {
            // Exact match on the full phone string as stored.
            Query query = new TermQuery(new Term(SmsLogSearchFields.Keyword.PHONE, searchArgs.getPhone()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 分词搜索Login_Id
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByLoginId(SmsLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getLoginId())) {
            // Matched as analysed text on loginId_text, unlike the exact phone and id filters.
            LuceneTextQuery query = new LuceneTextQuery(SmsLogSearchFields.Keyword.LOGIN_ID, searchArgs.getLoginId());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


    /**
     * 任务Id
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByTaskId(SmsLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getTaskId())) {
            // Logs indexed without a taskId have no taskId field, so they never match once this
            // filter is set.
            Query query = new TermQuery(new Term(SmsLogSearchFields.Keyword.TASK_ID, searchArgs.getTaskId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 状态号
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByStatusId(SmsLogSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getStatuesId())) {
            // The value is matched against isSuccess, not the status text, so only "1" (status
            // contained the success text) or "0" can match; for example, getStatuesId "1" keeps
            // only successful sends.
            Query query = new TermQuery(new Term(SmsLogSearchFields.Keyword.STATUS_IS_SUCCESS, searchArgs.getStatuesId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 分词加普通关键字
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByKeyword(SmsLogSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String keyWord = args.getKeyword();
        if (StringUtils.isNotBlank(keyWord)) {
            // keyword_text holds "phone|loginId|", so one keyword can hit either value.
            LuceneTextQuery query = new LuceneTextQuery(SmsLogSearchFields.Indexed.KEYWORD, keyWord);
            booleanQuery.add(query, BooleanClause.Occur.MUST);

        }
    }

    private void filterBySendTime(SmsLogSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        // 发送时间
        String begin = null;
        String end = null;
        // Long.MAX_VALUE marks a bound as unset; a range is added when at least one bound is set,
        // with the unset side passed as null and both ends inclusive.
        if (args.getBeginSendTime() != Long.MAX_VALUE
                || args.getEndSendTime() != Long.MAX_VALUE) {
            if (args.getBeginSendTime() != Long.MAX_VALUE) {
                begin = DateUtil.getLongDate(new Timestamp(args
                        .getBeginSendTime()));
            }
            if (args.getEndSendTime() != Long.MAX_VALUE) {
                end = DateUtil.getLongDate(new Timestamp(args.getEndSendTime()));
            }
            // Bounds are strings from DateUtil.getLongDate and are compared with the sendTime text
            // copied as-is from the log, so the range works only when that text uses the same
            // format.
            TermRangeQuery range = new TermRangeQuery(SmsLogSearchFields.Keyword.SEND_TIME, begin, end, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);

        }
    }
}
