/*
 * Builds queries for delivery ticket batch documents from DeliveryTicketBatchSearchArgs.
 * buildQuery only text-matches the batch name and falls back to match-all when no name is given.
 * buildFilter ANDs exact-term conditions for each non-blank id, merchant, batch code, ticket type,
 * frozen, invalid, virtual and quantity argument. It also adds an inclusive creation-time range
 * when either bound is set. One instance is shared through the synchronized getInstance.
 */
package net.taltevan.isone.lucene.search.deliveryticket.tickebatch;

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

public class DeliveryTicketBatchQueryBuilder implements QueryBuilder {
    private static DeliveryTicketBatchQueryBuilder builder;

    /**
     * The method lock covers both the check and the assignment, so concurrent first calls create
     * only one builder.
     */
    public static synchronized DeliveryTicketBatchQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new DeliveryTicketBatchQueryBuilder();
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        DeliveryTicketBatchSearchArgs ticketBatchSearchArgs = (DeliveryTicketBatchSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // This is a static call, so the raised clause limit is not tied to this query object.
        BooleanQuery.setMaxClauseCount(16384);

        searchByTitle(ticketBatchSearchArgs, resultQuery);

        // Without a name the query would be empty, so match-all stands in and buildFilter does all
        // the narrowing.
        if (resultQuery.clauses().size() <= 0)
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        DeliveryTicketBatchSearchArgs ticketBatchSearchArgs = (DeliveryTicketBatchSearchArgs) searchArgs;
        // An argument object with nothing set yields a filter with no clauses.
        BooleanQuery resultQuery = new BooleanQuery();
        filterById(ticketBatchSearchArgs,resultQuery);
        filterByMerchantId(ticketBatchSearchArgs,resultQuery);
        filterByBatchCoding(ticketBatchSearchArgs,resultQuery);
        filterByTicketTypeId(ticketBatchSearchArgs,resultQuery);
        filterByFrozen(ticketBatchSearchArgs,resultQuery);
        filterByInvalid(ticketBatchSearchArgs,resultQuery);
        filterByVirtual(ticketBatchSearchArgs,resultQuery);
        filterByQuantity(ticketBatchSearchArgs,resultQuery);
        filterByCreateTime(ticketBatchSearchArgs,resultQuery);
        return resultQuery;

    }

    private void searchByTitle(DeliveryTicketBatchSearchArgs deliveryTicketBatchSearchArgs, BooleanQuery resultQuery) throws Exception {
        if (StringUtils.isNotBlank(deliveryTicketBatchSearchArgs.getName())) {
            // The name is matched as analysed text rather than as an exact term, unlike every
            // filter field.
            LuceneTextQuery titleQuery = new LuceneTextQuery(DeliveryTicketBatchSearchFields.Keyword.NAME,
                    deliveryTicketBatchSearchArgs.getName());
            resultQuery.add(titleQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterById(DeliveryTicketBatchSearchArgs ticketBatchSearchArgs,BooleanQuery resultQuery) throws Exception {
        // isNotBlank skips null, "" and whitespace-only values. A value with surrounding spaces
        // still passes and is matched verbatim, so it will not equal a trimmed stored id.
        if (StringUtils.isNotBlank(ticketBatchSearchArgs.getId())) {
            Query basicQuery = new TermQuery(
                    new Term(DeliveryTicketBatchSearchFields.Keyword.ID, ticketBatchSearchArgs.getId()));
            resultQuery.add(basicQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(DeliveryTicketBatchSearchArgs ticketBatchSearchArgs,BooleanQuery resultQuery) throws Exception {
        if (StringUtils.isNotBlank(ticketBatchSearchArgs.getMerchantId())) {
            Query basicQuery = new TermQuery(
                    new Term(DeliveryTicketBatchSearchFields.Keyword.MERCHANTID, ticketBatchSearchArgs.getMerchantId()));
            resultQuery.add(basicQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByBatchCoding(DeliveryTicketBatchSearchArgs ticketBatchSearchArgs,BooleanQuery resultQuery) throws Exception {
        if (StringUtils.isNotBlank(ticketBatchSearchArgs.getBatchCoding())) {
            Query basicQuery = new TermQuery(
                    new Term(DeliveryTicketBatchSearchFields.Keyword.BATCHCODING, ticketBatchSearchArgs.getBatchCoding()));
            resultQuery.add(basicQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByTicketTypeId(DeliveryTicketBatchSearchArgs ticketBatchSearchArgs,BooleanQuery resultQuery) throws Exception {
        if (StringUtils.isNotBlank(ticketBatchSearchArgs.getTicketTypeId())) {
            Query basicQuery = new TermQuery(
                    new Term(DeliveryTicketBatchSearchFields.Keyword.TICKETTYPEID, ticketBatchSearchArgs.getTicketTypeId()));
            resultQuery.add(basicQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByFrozen(DeliveryTicketBatchSearchArgs ticketBatchSearchArgs, BooleanQuery resultQuery) throws Exception {
        if (StringUtils.isNotBlank(ticketBatchSearchArgs.getFrozen())) {
            Query basicQuery = new TermQuery(
                    new Term(DeliveryTicketBatchSearchFields.Keyword.FROZEN, ticketBatchSearchArgs.getFrozen()));
            resultQuery.add(basicQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByInvalid(DeliveryTicketBatchSearchArgs ticketBatchSearchArgs,BooleanQuery resultQuery) throws Exception {
        if (StringUtils.isNotBlank(ticketBatchSearchArgs.getInvalid())) {
            Query basicQuery = new TermQuery(
                    new Term(DeliveryTicketBatchSearchFields.Keyword.ISINVALID, ticketBatchSearchArgs.getInvalid()));
            resultQuery.add(basicQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByVirtual(DeliveryTicketBatchSearchArgs ticketBatchSearchArgs,BooleanQuery resultQuery) throws Exception {
        if (StringUtils.isNotBlank(ticketBatchSearchArgs.getVirtual())) {
            Query basicQuery = new TermQuery(
                    new Term(DeliveryTicketBatchSearchFields.Keyword.VIRTUAL, ticketBatchSearchArgs.getVirtual()));
            resultQuery.add(basicQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByQuantity(DeliveryTicketBatchSearchArgs ticketBatchSearchArgs,BooleanQuery resultQuery) throws Exception {
        if (StringUtils.isNotBlank(ticketBatchSearchArgs.getQuantity())) {
            Query basicQuery = new TermQuery(
                    new Term(DeliveryTicketBatchSearchFields.Keyword.QUANTITY, ticketBatchSearchArgs.getQuantity()));
            resultQuery.add(basicQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCreateTime(DeliveryTicketBatchSearchArgs ticketBatchSearchArgs, BooleanQuery booleanquery) throws Exception {
        // A null bound leaves that end of the range open.
        String lowTime = null;
        String hiTime = null;
        // Long.MAX_VALUE is the args' marker for an unset bound, so that exact value can never be
        // used as a real time.
        if (ticketBatchSearchArgs.getCreateBeginTime() != Long.MAX_VALUE)
            lowTime = DateUtil.getLongDate(new Timestamp(ticketBatchSearchArgs.getCreateBeginTime()));
        if (ticketBatchSearchArgs.getCreateEndTime() != Long.MAX_VALUE)
            hiTime = DateUtil.getLongDate(new Timestamp(ticketBatchSearchArgs.getCreateEndTime()));
        // With only a begin time, say lowTime set and hiTime null, the range covers every stored
        // time from lowTime upward. Both ends are inclusive when present.
        if (lowTime != null || hiTime != null) {
            // The bounds are compared as terms, so they follow time order only if getLongDate's
            // strings sort the same way as the times they represent.
            TermRangeQuery range = new TermRangeQuery(DeliveryTicketBatchSearchFields.Numeric.CREATE_TIME,
                    lowTime, hiTime, true, true);
            booleanquery.add(range, BooleanClause.Occur.MUST);
        }
    }
}
