/*
 * Builds the search query and filter for appraisal searches from CreditAppraiseSearchArgs.
 * buildQuery covers the two free-text fields, comment and appraised object name, and falls back to
 * matching all documents. buildFilter adds one required clause for each non-blank exact-value
 * argument, plus a createTime range. Every clause is MUST, so all given conditions have to hold
 * together. The field names are the keys CreditAppraiseDocumentBuilder writes, so renaming one
 * side means renaming the other.
 */
package net.taltevan.isone.modules.credit.search;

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

/**
 * Holds no instance state, so one shared instance serves every caller.
 */
public class CreditAppraiseQueryBuilder implements QueryBuilder {
    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static CreditAppraiseQueryBuilder builder = null;

    private CreditAppraiseQueryBuilder() {
    }

    /**
     * Synchronized so that two concurrent first calls cannot each create an instance; later calls
     * return the stored one.
     */
    public static synchronized CreditAppraiseQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new CreditAppraiseQueryBuilder();

        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs creditSearchArgs) throws Exception {
        CreditAppraiseSearchArgs varCreditSearchArgs = (CreditAppraiseSearchArgs) (creditSearchArgs);
        BooleanQuery resultQuery = new BooleanQuery();
        // The limit is set through the class, so it applies to every BooleanQuery, not just this
        // one, and it is set again on each call.
        BooleanQuery.setMaxClauseCount(16384);
        filterByComment(varCreditSearchArgs, resultQuery);
        filterByAppraiseObjectName(varCreditSearchArgs, resultQuery);
        // With neither text argument set the query would have no clauses, so MatchAllDocsQuery
        // keeps every document eligible and leaves the narrowing to the filter.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs args) throws Exception {
        CreditAppraiseSearchArgs varCreditSearchArgs = (CreditAppraiseSearchArgs) (args);
        BooleanQuery resultQuery = new BooleanQuery();
        filterById(varCreditSearchArgs, resultQuery);
        filterByMerchantId(varCreditSearchArgs, resultQuery);
        filterByCreateUserId(varCreditSearchArgs, resultQuery);
        filterByAppraiseObjId(varCreditSearchArgs, resultQuery);
        filterByApprType(varCreditSearchArgs, resultQuery);
        filterByOrderId(varCreditSearchArgs, resultQuery);
        filterByOrderAliasCode(varCreditSearchArgs, resultQuery);
        filterByEffect(varCreditSearchArgs, resultQuery);
        filterByWaitingCertifyState(varCreditSearchArgs, resultQuery);
        filterByHasRelAppraise(varCreditSearchArgs, resultQuery);
        filterByCreateTime(varCreditSearchArgs, resultQuery);

        filterByTotal(varCreditSearchArgs, resultQuery);
        filterByTotalStar(varCreditSearchArgs, resultQuery);
        filterByDescStar(varCreditSearchArgs, resultQuery);
        filterByServiceStar(varCreditSearchArgs, resultQuery);
        filterByRateStar(varCreditSearchArgs, resultQuery);
        filterByQualityStar(varCreditSearchArgs, resultQuery);

        filterByAfterServiceStar(varCreditSearchArgs, resultQuery);
        filterByCommentContentNullState(varCreditSearchArgs, resultQuery);
        filterByHasPic(varCreditSearchArgs, resultQuery);

        filterByMerchantKeyword(varCreditSearchArgs, resultQuery);
        return resultQuery;
    }

    /**
     * Each TermQuery filter below follows one pattern: a blank argument (null, empty or
     * whitespace) adds nothing, and a set one is matched as a single whole term. For example,
     * merchantId m1 matches only documents whose merchantId term is m1.
     */
    private void filterById(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getId())) {
            Query query = new TermQuery(new Term("id", creditSearchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * comment_text is written only for non-blank comments, so appraisals without text never match
     * this clause.
     */
    private void filterByComment(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getComment())) {
            LuceneTextQuery query = new LuceneTextQuery("comment_text", creditSearchArgs.getComment());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * appraiseObjName_text is written only for U2P appraisals whose product was found, holding
     * objId and name joined by a bar, so only those appraisals can match.
     */
    private void filterByAppraiseObjectName(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getAppraiseObjName())) {
            LuceneTextQuery query = new LuceneTextQuery("appraiseObjName_text", creditSearchArgs.getAppraiseObjName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getMerchantId())) {
            Query query = new TermQuery(new Term("merchantId", creditSearchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCreateUserId(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getCreateUserId())) {
            Query query = new TermQuery(new Term("createUserId", creditSearchArgs.getCreateUserId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByAppraiseObjId(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getAppraiseObjId())) {
            Query query = new TermQuery(new Term("appraiseObjId", creditSearchArgs.getAppraiseObjId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByApprType(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getApprType())) {
            Query query = new TermQuery(new Term("apprType", creditSearchArgs.getApprType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrderId(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getOrderId())) {
            Query query = new TermQuery(new Term("orderId", creditSearchArgs.getOrderId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrderAliasCode(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getOrderAliasCode())) {
            Query query = new TermQuery(new Term("orderAliasCode", creditSearchArgs.getOrderAliasCode()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * effect is indexed as String.valueOf of a boolean, so only the argument values true or false
     * can match.
     */
    private void filterByEffect(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getEffect())) {
            Query query = new TermQuery(new Term("effect", creditSearchArgs.getEffect()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * The indexed value is always WAITING_CERTIFY_STATE_YES or WAITING_CERTIFY_STATE_NO, so the
     * argument has to be one of those constants.
     */
    private void filterByWaitingCertifyState(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getWaitingCertifyState())) {
            Query query = new TermQuery(new Term("waitingCertifyState", creditSearchArgs.getWaitingCertifyState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


    /**
     * Indexed as Y or N, depending on whether a follow-up appraisal was found when the document
     * was built.
     */
    private void filterByHasRelAppraise(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getHasRelAppraise())) {
            Query query = new TermQuery(new Term("hasRelAppraise", creditSearchArgs.getHasRelAppraise()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


    private void filterByTotal(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getTotal())) {
            Query query = new TermQuery(new Term("total", creditSearchArgs.getTotal()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByTotalStar(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getTotalStar())) {
            Query query = new TermQuery(new Term("totalStar", creditSearchArgs.getTotalStar()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * descStar and the four star filters after it can only match U2M appraisals, because the
     * document builder writes these fields for that type alone.
     */
    private void filterByDescStar(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getDescStar())) {
            Query query = new TermQuery(new Term("descStar", creditSearchArgs.getDescStar()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByServiceStar(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getServiceStar())) {
            Query query = new TermQuery(new Term("serviceStar", creditSearchArgs.getServiceStar()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByRateStar(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getRateStar())) {
            Query query = new TermQuery(new Term("rateStar", creditSearchArgs.getRateStar()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByQualityStar(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getQualityStar())) {
            Query query = new TermQuery(new Term("qualityStar", creditSearchArgs.getQualityStar()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByAfterServiceStar(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getAfterServiceStar())) {
            Query query = new TermQuery(new Term("afterServiceStar", creditSearchArgs.getAfterServiceStar()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Indexed as Y when the comment is blank and N otherwise, so Y selects appraisals with no
     * text.
     */
    private void filterByCommentContentNullState(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getCommentContentNullState())) {
            Query query = new TermQuery(new Term("commentContentNullState", creditSearchArgs.getCommentContentNullState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Blank values were indexed as HAS_PICTURES_NO, so filtering on that constant also returns
     * appraisals whose source had no picture value.
     */
    private void filterByHasPic(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getHasPic())) {
            Query query = new TermQuery(new Term("hasPic", creditSearchArgs.getHasPic()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


    /**
     * Long.MAX_VALUE in either argument marks that end as unset and leaves its bound null, which
     * leaves it open; both ends are inclusive. For example, a begin time alone gives everything
     * from that time on, and neither time set adds no clause.
     */
    private void filterByCreateTime(CreditAppraiseSearchArgs cargs, BooleanQuery booleanQuery) throws Exception {
        String lowPrice = null;
        String hiPrice = null;
        if (cargs.getCreateBeginTime() != Long.MAX_VALUE) {
            lowPrice = DateUtil.getLongDate(cargs.getCreateBeginTime());
        }
        if (cargs.getCreateEndTime() != Long.MAX_VALUE) {
            hiPrice = DateUtil.getLongDate(cargs.getCreateEndTime());
        }
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery("createTime", lowPrice, hiPrice, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }


    /**
     * merchant_text holds the merchant id and its name_cn joined by a bar, and it is written only
     * when the merchant lookup succeeded at index time.
     */
    private void filterByMerchantKeyword(CreditAppraiseSearchArgs creditSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(creditSearchArgs.getMerchantKeyword())) {
            LuceneTextQuery query = new LuceneTextQuery("merchant_text", creditSearchArgs.getMerchantKeyword());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
}
