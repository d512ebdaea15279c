/*
 * Translates a CardBatchSearchArgs into query objects of the discovery search client for card
 * batch documents. buildQuery narrows only by id and falls back to matching every document.
 * buildFilter joins one MUST clause for each criterion that is set, so every given criterion has
 * to hold at once. Each filterBy method reads one value, returns unchanged when it is blank or its
 * time bounds are unset, and otherwise appends to the BooleanQuery it receives. Field names come
 * from CardBatchSearchFields and match the keys CardBatchDocumentBuilder writes; one shared
 * instance is handed out through getInstance.
 */
package net.taltevan.isone.lucene.search.card.cardbatch;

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

public class CardBatchQueryBuilder implements QueryBuilder {
    /**
     * Created lazily and shared. The class holds no per-search state, since every build method
     * starts a fresh BooleanQuery.
     */
    private static CardBatchQueryBuilder builder = null;

    /**
     * Synchronized so two threads calling this for the first time at once cannot create two
     * instances. Every later call returns the same object.
     */
    public static synchronized CardBatchQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new CardBatchQueryBuilder();
        return builder;
    }

    public Query buildQuery(SearchArgs cardBatchSearchArgs) throws Exception {

        // Any SearchArgs other than CardBatchSearchArgs fails here with ClassCastException.
        CardBatchSearchArgs varCardBatchSearchArgs = (CardBatchSearchArgs) cardBatchSearchArgs;

        BooleanQuery resultQuery = new BooleanQuery();

        // Raises the clause limit to 16384 (1024 * 16). This is a static setting on the
        // BooleanQuery class, not on this query, and it is applied again on every call.
        BooleanQuery.setMaxClauseCount(1024 * 16);
        filterById(varCardBatchSearchArgs, resultQuery);

        // With no id given the query would have no clauses. A MatchAllDocsQuery is added so the
        // result matches every card batch, and narrowing by the other criteria is left to
        // buildFilter.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }

        return resultQuery;
    }

    /**
     * Unlike buildQuery, nothing is added when every criterion is unset, so the filter can come
     * back with no clauses; the id criterion appears here as well as in buildQuery. For example,
     * merchantId m1 and frozen true give two MUST term clauses, which match only batches holding
     * both values.
     */
    public Query buildFilter(SearchArgs args) throws Exception {

        CardBatchSearchArgs varCardBatchSearchArgs = (CardBatchSearchArgs) args;

        BooleanQuery resultQuery = new BooleanQuery();

        filterById(varCardBatchSearchArgs, resultQuery);

        filterByCardNumCode(varCardBatchSearchArgs, resultQuery);

        filterByOuterName(varCardBatchSearchArgs, resultQuery);

        filterByMerchantId(varCardBatchSearchArgs, resultQuery);

        filterByCardTypeId(varCardBatchSearchArgs, resultQuery);

        filterByCardBatchType(varCardBatchSearchArgs, resultQuery);

        filterByIsVirtual(varCardBatchSearchArgs, resultQuery);

        filterByQuantity(varCardBatchSearchArgs, resultQuery);

        filterByAmount(varCardBatchSearchArgs, resultQuery);

        filterByActivated(varCardBatchSearchArgs, resultQuery);

        filterByFrozen(varCardBatchSearchArgs, resultQuery);

        filterByCanceled(varCardBatchSearchArgs, resultQuery);

        filterByEffectedBeginTime(varCardBatchSearchArgs, resultQuery);

        filterByEffectedEndTime(varCardBatchSearchArgs, resultQuery);

        return resultQuery;
    }

    private void filterById(CardBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getId())) {
            // TermQuery matches the stored string exactly, so the value must equal the id as
            // indexed, cb_ prefix included.
            Query query = new TermQuery(new Term(CardBatchSearchFields.Keyword.CARDBATCHID, searchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCardNumCode(CardBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getCardNumCode())) {
            Query query = new TermQuery(new Term(CardBatchSearchFields.Keyword.CARDNUMCODE, searchArgs.getCardNumCode()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOuterName(CardBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getOuterName())) {
            // outerName is the only string criterion searched through LuceneTextQuery on the
            // outerName_text field instead of an exact TermQuery.
            LuceneTextQuery query = new LuceneTextQuery(CardBatchSearchFields.Keyword.OUTERNAME, searchArgs.getOuterName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(CardBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getMerchantId())) {
            Query query = new TermQuery(new Term(CardBatchSearchFields.Keyword.MERCHANTID, searchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCardTypeId(CardBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getCardTypeId())) {
            Query query = new TermQuery(new Term(CardBatchSearchFields.Keyword.CARDTYPEID, searchArgs.getCardTypeId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCardBatchType(CardBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getCardBatchType())) {
            Query query = new TermQuery(new Term(CardBatchSearchFields.Keyword.CARDBATCHTYPE, searchArgs.getCardBatchType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByIsVirtual(CardBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getVirtual())) {
            Query query = new TermQuery(new Term(CardBatchSearchFields.Keyword.ISVIRTUAL, searchArgs.getVirtual()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByQuantity(CardBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getQuantity())) {
            // Quantity is matched as a term, not as a numeric range. The argument must equal the
            // optString text stored for the batch, so text that differs, such as 10 versus 10.0,
            // does not match.
            Query query = new TermQuery(new Term(CardBatchSearchFields.Keyword.QUANTITY, searchArgs.getQuantity()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByAmount(CardBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getAmount())) {
            Query query = new TermQuery(new Term(CardBatchSearchFields.Keyword.AMOUNT, searchArgs.getAmount()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByActivated(CardBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getActivated())) {
            Query query = new TermQuery(new Term(CardBatchSearchFields.Keyword.ACTIVATED, searchArgs.getActivated()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByFrozen(CardBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getFrozen())) {
            Query query = new TermQuery(new Term(CardBatchSearchFields.Keyword.FROZEN, searchArgs.getFrozen()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCanceled(CardBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getCanceled())) {
            Query query = new TermQuery(new Term(CardBatchSearchFields.Keyword.CANCELED, searchArgs.getCanceled()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Long.MAX_VALUE in either bound means unset, and with both unset no clause is added. If only
     * start is set, high stays null and the range is open above; if only stop is set, it is open
     * below. Both bounds are inclusive.
     */
    private void filterByEffectedBeginTime(CardBatchSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // The getters return Long, so != unboxes them, and a bound set to null throws
        // NullPointerException here.
        if (args.getEffectedBegin_start() != Long.MAX_VALUE || args.getEffectedBegin_stop() != Long.MAX_VALUE) {
            if (args.getEffectedBegin_start() != Long.MAX_VALUE) {
                // Bounds are formatted with DateUtil.getLongDate, as CardBatchDocumentBuilder
                // formats the stored value. The range is built from strings, so both sides must
                // use that same form.
                low = DateUtil.getLongDate(new Timestamp(args.getEffectedBegin_start()));
            }
            if (args.getEffectedBegin_stop() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(args.getEffectedBegin_stop()));
            }
            TermRangeQuery range = new TermRangeQuery(CardBatchSearchFields.Numeric.EFFECTEDBEGIN_TIME, low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Uses the same Long.MAX_VALUE and open-end rules as the effectedBegin filter, applied to the
     * effectedEnd field.
     */
    private void filterByEffectedEndTime(CardBatchSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        if (args.getEffectedEnd_start() != Long.MAX_VALUE || args.getEffectedEnd_stop() != Long.MAX_VALUE) {
            if (args.getEffectedEnd_start() != Long.MAX_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(args.getEffectedEnd_start()));
            }
            if (args.getEffectedEnd_stop() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(args.getEffectedEnd_stop()));
            }
            TermRangeQuery range = new TermRangeQuery(CardBatchSearchFields.Numeric.EFFECTEDEND_TIME, low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

}
