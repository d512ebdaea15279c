/*
 * Turns card search arguments into query clauses over the fields written by CardDocumentBuilder.
 * buildQuery uses only the id and otherwise falls back to match-all, while buildFilter runs a
 * fixed series of filter methods, each adding one MUST clause to a shared BooleanQuery only when
 * its argument is set, so every given condition must hold together. Text arguments become exact
 * TermQuery matches; the three time fields become inclusive TermRangeQuery ranges with
 * Long.MAX_VALUE marking an unset bound. A shared instance is handed out through getInstance.
 */
package net.taltevan.isone.lucene.search.card.card;

import java.sql.Timestamp;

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

import org.apache.commons.lang.StringUtils;

public class CardQueryBuilder implements QueryBuilder {

    /**
     * The constructor is public, so callers may also make their own instances next to the shared
     * one from getInstance; the class keeps no per-search state, so they behave the same.
     */
    public CardQueryBuilder() {
    }

    private static CardQueryBuilder builder;


    /**
     * Synchronized so concurrent first calls create just one instance.
     */
    public static synchronized CardQueryBuilder getInstance() {
        if (builder != null) return builder;
        builder = new CardQueryBuilder();
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs cardSearchArgs) throws Exception {
        // Throws ClassCastException for arguments that are not CardSearchArgs.
        CardSearchArgs varCardSearchArgs = (CardSearchArgs) cardSearchArgs;

        BooleanQuery resultQuery = new BooleanQuery();

        // Set through the class, so the limit is shared by all BooleanQuery instances, not just
        // this one.
        BooleanQuery.setMaxClauseCount(16384);
        this.filterById(varCardSearchArgs, resultQuery);

        // With no id given the query has no clauses, so a match-all clause is added and all other
        // conditions are left to buildFilter.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        CardSearchArgs varCardSearchArgs = (CardSearchArgs) searchArgs;

        // Unlike buildQuery, no match-all fallback is added: with no arguments set the filter
        // comes back empty.
        BooleanQuery resultQuery = new BooleanQuery();

        // Clauses are added in this call order; since all of them are MUST, the order does not
        // change which documents match.
        this.filterById(varCardSearchArgs, resultQuery);
        this.filterByMerchantId(varCardSearchArgs, resultQuery);
        this.filterByOrganizationId(varCardSearchArgs, resultQuery);
        this.filterByCardTypeId(varCardSearchArgs, resultQuery);
        this.filterByInnerTypeId(varCardSearchArgs, resultQuery);
        this.filterByCardBatchId(varCardSearchArgs, resultQuery);
        this.filterByAmount(varCardSearchArgs, resultQuery);
        this.filterByIsVirtual(varCardSearchArgs, resultQuery);
        this.filterByActivated(varCardSearchArgs, resultQuery);
        this.filterByFrozen(varCardSearchArgs, resultQuery);
        this.filterByCanceled(varCardSearchArgs, resultQuery);
        this.filterByCardNumber(varCardSearchArgs, resultQuery);
        this.filterByBound(varCardSearchArgs, resultQuery);
        this.filterByUserId(varCardSearchArgs, resultQuery);
        this.filterByMultipleUse(varCardSearchArgs, resultQuery);
        this.filterByOrderAliasCode(varCardSearchArgs, resultQuery);
        this.filterBySaleStatu(varCardSearchArgs, resultQuery);
        this.filterByEffectedBeginTime(varCardSearchArgs, resultQuery);
        this.filterByEffectedEndTime(varCardSearchArgs, resultQuery);
        this.filterByCreateTime(varCardSearchArgs, resultQuery);
        this.filterByUseStatus(varCardSearchArgs, resultQuery);
        return resultQuery;
    }

    private void filterById(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // isNotBlank skips null, empty and whitespace-only values, so such arguments add no
        // clause; the id must equal the indexed id exactly, including its card_ prefix.
        if (StringUtils.isNotBlank(searchArgs.getId())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("id", searchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * merchantId is written only when the card had one, so cards without a merchant never match
     * this clause.
     */
    private void filterByMerchantId(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getMerchantId())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("merchantId", searchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * The organization field holds every column id on the merchant's path, so a card matches when
     * the given id is any one of them, e.g. "b" matches a card indexed with a, b and c.
     */
    private void filterByOrganizationId(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getOrganizationId())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("organization_multiValued", searchArgs.getOrganizationId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Exact match on cardTypeId; innerTypeId below is a separate field taken from the card type
     * record.
     */
    private void filterByCardTypeId(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getCardTypeId())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("cardTypeId", searchArgs.getCardTypeId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByInnerTypeId(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getInnerTypeId())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("innerTypeId", searchArgs.getInnerTypeId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCardBatchId(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getCardBatchId())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("cardBatchId", searchArgs.getCardBatchId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Exact term match on the amount string as indexed; no numeric range is applied.
     */
    private void filterByAmount(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getAmount())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("amount", searchArgs.getAmount()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * The argument comes from getVirtual but is matched against the isVirtual field written by the
     * document builder.
     */
    private void filterByIsVirtual(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getVirtual())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("isVirtual", searchArgs.getVirtual()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * activated, frozen and canceled are indexed with optString, so a JSON boolean is stored as
     * "true" or "false"; the argument has to use that same text to match.
     */
    private void filterByActivated(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getActivated())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("activated", searchArgs.getActivated()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByFrozen(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getFrozen())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("frozen", searchArgs.getFrozen()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCanceled(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getCanceled())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("canceled", searchArgs.getCanceled()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCardNumber(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getCardNumber())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("cardNumber", searchArgs.getCardNumber()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByBound(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getBound())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("bound", searchArgs.getBound()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Matches the userId field, which the document builder fills from the card's boundUserId.
     */
    private void filterByUserId(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getUserId())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("userId", searchArgs.getUserId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * getMultipleUse is matched against isMultipleUse, the name the document builder writes.
     */
    private void filterByMultipleUse(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getMultipleUse())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("isMultipleUse", searchArgs.getMultipleUse()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * The field name is built from the alias, so alias "abc" searches field "abc_orderId" for the
     * value "abc", the same pair the document builder writes for each related order.
     */
    private void filterByOrderAliasCode(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getOrderAliasCode())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term(searchArgs.getOrderAliasCode() + "_orderId", searchArgs.getOrderAliasCode()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterBySaleStatu(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getSaleStatus())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("saleStatus", searchArgs.getSaleStatus()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /** 生效时间字段开始*/
    private void filterByEffectedBeginTime(CardSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String low = null ;
        String high = null;

        // Long.MAX_VALUE marks an unset bound, and a clause is added when at least one bound is
        // set; the unset side is passed as null. E.g. a start time t with the stop left at
        // Long.MAX_VALUE gives low formatted from t and high null. Each bound is formatted with
        // DateUtil.getLongDate, the same call the document builder uses for the stored value.
        if (args.getEffectedBegin_start() != Long.MAX_VALUE || args.getEffectedBegin_stop() != Long.MAX_VALUE) {
            if (args.getEffectedBegin_start() != Long.MAX_VALUE) {
                low = net.taltevan.isone.commons.DateUtil.getLongDate(new Timestamp(args.getEffectedBegin_start()));
            }
            if (args.getEffectedBegin_stop() != Long.MAX_VALUE) {
                high = net.taltevan.isone.commons.DateUtil.getLongDate(new Timestamp(args.getEffectedBegin_stop()));
            }
            // Both ends are inclusive, so a stored value equal to a bound matches.
            TermRangeQuery range = new TermRangeQuery("effectedBegin", low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Same scheme as filterByEffectedBeginTime, applied to the effectedEnd field with its own
     * start and stop arguments.
     */
    private void filterByEffectedEndTime(CardSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String low = null ;
        String high = null;

        if (args.getEffectedEnd_start() != Long.MAX_VALUE || args.getEffectedEnd_stop() != Long.MAX_VALUE) {
            if (args.getEffectedEnd_start() != Long.MAX_VALUE) {
                low = net.taltevan.isone.commons.DateUtil.getLongDate(new Timestamp(args.getEffectedEnd_start()));
            }
            if (args.getEffectedEnd_stop() != Long.MAX_VALUE) {
                high = net.taltevan.isone.commons.DateUtil.getLongDate(new Timestamp(args.getEffectedEnd_stop()));
            }
            TermRangeQuery range = new TermRangeQuery("effectedEnd", low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Same scheme again for createTime, whose bounds come from getCreateTime_begin and
     * getCreateTime_end.
     */
    private void filterByCreateTime(CardSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String low = null ;
        String high = null;

        if (args.getCreateTime_begin() != Long.MAX_VALUE || args.getCreateTime_end() != Long.MAX_VALUE) {
            if (args.getCreateTime_begin() != Long.MAX_VALUE) {
                low = net.taltevan.isone.commons.DateUtil.getLongDate(new Timestamp(args.getCreateTime_begin()));
            }
            if (args.getCreateTime_end() != Long.MAX_VALUE) {
                high = net.taltevan.isone.commons.DateUtil.getLongDate(new Timestamp(args.getCreateTime_end()));
            }
            TermRangeQuery range = new TermRangeQuery("createTime", low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * The document builder writes "1" for used cards and "0" otherwise, so those are the values
     * this clause can match.
     */
    private void filterByUseStatus(CardSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getUseStatus())) {
            Query query = new TermQuery(
                    new net.taltevan.discovery.search.client.query.Term("useStatus", searchArgs.getUseStatus()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
}
