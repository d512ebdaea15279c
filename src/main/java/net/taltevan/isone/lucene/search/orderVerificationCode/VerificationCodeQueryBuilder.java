/*
 * Builds the search request for verification-code records from a VerificationCodeSearchArgs
 * object. Callers share one builder obtained through getInstance. buildQuery returns a query that
 * matches every document, so all narrowing happens in buildFilter. buildFilter passes one
 * BooleanQuery through a chain of private filter methods, and each adds a MUST clause only when
 * its own argument is set, so every given criterion must hold at once. String arguments become
 * exact term matches or text queries on field names from VerificationCodeSearchFields, and the two
 * time windows become inclusive term ranges.
 */
package net.taltevan.isone.lucene.search.orderVerificationCode;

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

public class VerificationCodeQueryBuilder implements QueryBuilder {
    /**
     * Lazily created shared instance; it stays null until the first getInstance call.
     */
    private static VerificationCodeQueryBuilder builder = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private VerificationCodeQueryBuilder() {

    }

    /**
     * Synchronized so that two threads making the first call at once cannot each create and return
     * a different builder; after the first call, every call returns the same object.
     */
    public synchronized static VerificationCodeQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new VerificationCodeQueryBuilder();
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs searchArgs) throws Exception {

        VerificationCodeSearchArgs verificationCodeSearchArgs = (VerificationCodeSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // Called on the class rather than on resultQuery, and set on every call before any clause
        // is added.
        BooleanQuery.setMaxClauseCount(16384);
        // resultQuery was just created and has no clauses here, so this branch always runs and the
        // returned query is a single MUST match-all clause; filtering is left to buildFilter.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    /**
     * Runs each filter method on the same BooleanQuery; because every clause is MUST, the call
     * order only sets the order of clauses, not the result. If no argument is set, the returned
     * query has no clauses at all. The cast throws ClassCastException for any other SearchArgs
     * type.
     */
    @Override
    public Query buildFilter(SearchArgs args) throws Exception {

        VerificationCodeSearchArgs verificationCodeSearchArgs = (VerificationCodeSearchArgs) args;
        BooleanQuery resultQuery = new BooleanQuery();
        filterById(verificationCodeSearchArgs, resultQuery);
        filterByType(verificationCodeSearchArgs, resultQuery);
        filterByTitle(verificationCodeSearchArgs, resultQuery);
        filterByMerchantId(verificationCodeSearchArgs, resultQuery);
        filterByColumnId(verificationCodeSearchArgs, resultQuery);
        filterByProductId(verificationCodeSearchArgs, resultQuery);
        filterByWhetherHaveUsed(verificationCodeSearchArgs, resultQuery);
        filterByValidateCodeValue(verificationCodeSearchArgs, resultQuery);
        filterByAliasCode(verificationCodeSearchArgs, resultQuery);
        filterByProductName(verificationCodeSearchArgs, resultQuery);
        filterByItemId(verificationCodeSearchArgs, resultQuery);
        filterByPhone(verificationCodeSearchArgs, resultQuery);
        filterByUserName(verificationCodeSearchArgs, resultQuery);
        filterByLoginId(verificationCodeSearchArgs, resultQuery);
        filterByCreateTime(verificationCodeSearchArgs, resultQuery);
        filterByLastModifyTime(verificationCodeSearchArgs, resultQuery);
        filterByKeyword(verificationCodeSearchArgs, resultQuery);
        return resultQuery;
    }


    /**
     * Blank input (null, empty or whitespace only, per StringUtils.isNotBlank) adds nothing, so
     * for example an id of "  " leaves id unfiltered; otherwise the whole value must equal the
     * indexed term exactly. The other TermQuery filters below follow the same rule.
     */
    private void filterById(VerificationCodeSearchArgs verificationCodeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(verificationCodeSearchArgs.getId())) {
            Query query = new TermQuery(new Term(VerificationCodeSearchFields.Keyword.ID, verificationCodeSearchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByType(VerificationCodeSearchArgs verificationCodeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(verificationCodeSearchArgs.getType())) {
            Query query = new TermQuery(new Term(VerificationCodeSearchFields.Keyword.TYPE, verificationCodeSearchArgs.getType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Unlike the id-style filters, the title goes into a LuceneTextQuery instead of a single exact
     * Term, although its field name still comes from the Keyword group.
     */
    private void filterByTitle(VerificationCodeSearchArgs verificationCodeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(verificationCodeSearchArgs.getTitle())) {
            LuceneTextQuery query = new LuceneTextQuery(VerificationCodeSearchFields.Keyword.TITLE, verificationCodeSearchArgs.getTitle());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Free-text filter on the Indexed keyword field; it is the last clause added in buildFilter.
     */
    private void filterByKeyword(VerificationCodeSearchArgs verificationCodeSearchArgs, BooleanQuery booleanQuery) throws Exception {

        String keyword = verificationCodeSearchArgs.getKeyword();

        if (StringUtils.isNotBlank(keyword)) {
            LuceneTextQuery query = new LuceneTextQuery(VerificationCodeSearchFields.Indexed.KEYWORD, keyword);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(VerificationCodeSearchArgs verificationCodeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(verificationCodeSearchArgs.getMerchantId())) {
            Query query = new TermQuery(new Term(VerificationCodeSearchFields.Keyword.MERCHANT_ID, verificationCodeSearchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByColumnId(VerificationCodeSearchArgs verificationCodeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(verificationCodeSearchArgs.getColumnId())) {
            Query query = new TermQuery(new Term(VerificationCodeSearchFields.Keyword.COLUMN_ID, verificationCodeSearchArgs.getColumnId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * The used flag is compared as a string term, so the value must match the indexed spelling
     * exactly.
     */
    private void filterByWhetherHaveUsed(VerificationCodeSearchArgs verificationCodeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(verificationCodeSearchArgs.getWhetherHaveUsed())) {
            Query query = new TermQuery(new Term(VerificationCodeSearchFields.Keyword.WHETHER_HAVE_USED, verificationCodeSearchArgs.getWhetherHaveUsed()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByValidateCodeValue(VerificationCodeSearchArgs verificationCodeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(verificationCodeSearchArgs.getValidateCodeValue())) {
            Query query = new TermQuery(new Term(VerificationCodeSearchFields.Keyword.VALIDATE_CODE_VALUE, verificationCodeSearchArgs.getValidateCodeValue()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByAliasCode(VerificationCodeSearchArgs verificationCodeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(verificationCodeSearchArgs.getAliasCode())) {
            Query query = new TermQuery(new Term(VerificationCodeSearchFields.Keyword.ALIAS_CODE, verificationCodeSearchArgs.getAliasCode()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Product name is matched with a text query like the title, not as an exact term.
     */
    private void filterByProductName(VerificationCodeSearchArgs verificationCodeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(verificationCodeSearchArgs.getProductName())) {
            LuceneTextQuery query = new LuceneTextQuery(VerificationCodeSearchFields.Keyword.PRODUCT_NAME, verificationCodeSearchArgs.getProductName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByItemId(VerificationCodeSearchArgs verificationCodeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(verificationCodeSearchArgs.getItemId())) {
            Query query = new TermQuery(new Term(VerificationCodeSearchFields.Keyword.ITEM_ID, verificationCodeSearchArgs.getItemId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByPhone(VerificationCodeSearchArgs verificationCodeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(verificationCodeSearchArgs.getPhone())) {
            Query query = new TermQuery(new Term(VerificationCodeSearchFields.Keyword.PHONE, verificationCodeSearchArgs.getPhone()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByUserName(VerificationCodeSearchArgs verificationCodeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(verificationCodeSearchArgs.getUserName())) {
            Query query = new TermQuery(new Term(VerificationCodeSearchFields.Keyword.USER_NAME, verificationCodeSearchArgs.getUserName()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByLoginId(VerificationCodeSearchArgs verificationCodeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(verificationCodeSearchArgs.getLoginId())) {
            Query query = new TermQuery(new Term(VerificationCodeSearchFields.Keyword.LOGIN_ID, verificationCodeSearchArgs.getLoginId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Long.MAX_VALUE marks an unset bound. With the begin time set and the end time left at
     * Long.MAX_VALUE, hiTime stays null and the range is open at the top; with both unset, no
     * clause is added. Both bounds are inclusive. The range compares the strings produced by
     * DateUtil.getLongDate, so it only acts as a time window if the indexed createTime values use
     * that same string form.
     */
    private void filterByCreateTime(VerificationCodeSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String lowTime = null;
        String hiTime = null;
        if (args.getCreateBeginTime() != Long.MAX_VALUE) {
            lowTime = DateUtil.getLongDate(new Timestamp(args.getCreateBeginTime()));
        }
        if (args.getCreateEndTime() != Long.MAX_VALUE) {
            hiTime = DateUtil.getLongDate(new Timestamp(args.getCreateEndTime()));
        }
        if (lowTime != null || hiTime != null) {
            TermRangeQuery range = new TermRangeQuery(VerificationCodeSearchFields.Numeric.CREATE_TIME, lowTime, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Same rule as filterByCreateTime, applied to the last-modify bounds and field.
     */
    private void filterByLastModifyTime(VerificationCodeSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String lowTime = null;
        String hiTime = null;
        if (args.getLastModifyBeginTime() != Long.MAX_VALUE) {
            lowTime = DateUtil.getLongDate(new Timestamp(args.getLastModifyBeginTime()));
        }
        if (args.getLastModifyEndTime() != Long.MAX_VALUE) {
            hiTime = DateUtil.getLongDate(new Timestamp(args.getLastModifyEndTime()));
        }
        if (lowTime != null || hiTime != null) {
            TermRangeQuery range = new TermRangeQuery(VerificationCodeSearchFields.Numeric.LAST_MODIFY_TIME, lowTime, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Called from buildFilter right after filterByColumnId, although it is defined last; it uses
     * the same blank rule and exact term match as the other id filters.
     */
    private void filterByProductId(VerificationCodeSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getProductId())) {
            Query query = new TermQuery(new Term(VerificationCodeSearchFields.Keyword.PRODUCT_ID, args.getProductId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


}
