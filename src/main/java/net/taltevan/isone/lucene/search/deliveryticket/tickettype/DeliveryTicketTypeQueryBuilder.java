/*
 * Builds the search query and the filter for delivery ticket types from a
 * DeliveryTicketTypeSearchArgs. buildQuery adds only the name text match and falls back to
 * match-all when no name is given. buildFilter ANDs together one MUST clause for each criterion
 * that is set: id, merchant, object type, coding, price range and creation-time range. The helpers
 * share nothing but the BooleanQuery they are handed, and one instance serves all callers through
 * getInstance.
 */
package net.taltevan.isone.lucene.search.deliveryticket.tickettype;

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
import net.taltevan.isone.lucene.util.FullIndexUtils;

import org.apache.commons.lang.StringUtils;

public class DeliveryTicketTypeQueryBuilder implements QueryBuilder {
    private static DeliveryTicketTypeQueryBuilder builder;

    /**
     * Creates the single builder on first use. Because the method is synchronized, concurrent
     * first calls cannot make two instances.
     */
    public static synchronized DeliveryTicketTypeQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new DeliveryTicketTypeQueryBuilder();
        return builder;
    }


    public Query buildQuery(SearchArgs ticketTypeSearchArgs) throws Exception {
        // The cast throws ClassCastException for any other SearchArgs subclass, so only
        // DeliveryTicketTypeSearchArgs may reach this builder.
        DeliveryTicketTypeSearchArgs typeSearchArgs = (DeliveryTicketTypeSearchArgs) ticketTypeSearchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // This is a static call, so it sets the clause limit for the BooleanQuery class as a
        // whole, again on every buildQuery call, not just for this query.
        BooleanQuery.setMaxClauseCount(16384);
        searchByTitle(typeSearchArgs, resultQuery);

        // With no name the query would have no clauses; the MUST MatchAllDocsQuery matches every
        // document, so the filter alone decides the result.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }

        return resultQuery;
    }

    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        DeliveryTicketTypeSearchArgs typeSearchArgs = (DeliveryTicketTypeSearchArgs) searchArgs;
        // Unlike buildQuery, no match-all clause is added here, so with no criteria set this
        // returns a BooleanQuery with no clauses.
        BooleanQuery resultQuery = new BooleanQuery();

        filterById(typeSearchArgs, resultQuery);
        filterByMerchantId(typeSearchArgs, resultQuery);
        filterByObjType(typeSearchArgs, resultQuery);
        filterByCoding(typeSearchArgs, resultQuery);
        filterByPrice(typeSearchArgs, resultQuery);
        filterByCreateTime(typeSearchArgs, resultQuery);

        return resultQuery;
    }

    private void searchByTitle(DeliveryTicketTypeSearchArgs ticketTypeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        // isNotBlank skips null, empty and whitespace-only names. A given name is matched as text
        // on name_text through LuceneTextQuery, not as one exact term.
        if (StringUtils.isNotBlank(ticketTypeSearchArgs.getName())) {
            LuceneTextQuery query = new LuceneTextQuery(DeliveryTicketTypeSearchFields.Keyword.NAME, ticketTypeSearchArgs.getName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterById(DeliveryTicketTypeSearchArgs ticketTypeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(ticketTypeSearchArgs.getId())) {
            // TICKETTYPEID resolves to the field id, the key the document builder writes for the
            // type id.
            Query query = new TermQuery(new Term(DeliveryTicketTypeSearchFields.Keyword.TICKETTYPEID, ticketTypeSearchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(DeliveryTicketTypeSearchArgs ticketTypeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(ticketTypeSearchArgs.getMerchantId())) {
            Query query = new TermQuery(new Term(DeliveryTicketTypeSearchFields.Keyword.MERCHANTID, ticketTypeSearchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByObjType(DeliveryTicketTypeSearchArgs ticketTypeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(ticketTypeSearchArgs.getObjType())) {
            Query query = new TermQuery(new Term(DeliveryTicketTypeSearchFields.Keyword.OBJTYPE, ticketTypeSearchArgs.getObjType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCoding(DeliveryTicketTypeSearchArgs ticketTypeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(ticketTypeSearchArgs.getCoding())) {
            Query query = new TermQuery(new Term(DeliveryTicketTypeSearchFields.Keyword.CODING, ticketTypeSearchArgs.getCoding()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


    /**
     * A bound of -1 means unset, and each end is handled on its own. For example, lowTotalPrice
     * 100 with highTotalPrice -1 gives an inclusive range from padInteger(100) with a null upper
     * end. With both at -1, no clause is added.
     */
    private void filterByPrice(DeliveryTicketTypeSearchArgs args, BooleanQuery resultQuery) {
        String lowPrice = null;
        String hiPrice = null;

        if (args.getLowTotalPrice() != -1) {
            lowPrice = FullIndexUtils.padInteger(args.getLowTotalPrice());
        }

        if (args.getHighTotalPrice() != -1) {
            hiPrice = FullIndexUtils.padInteger(args.getHighTotalPrice());
        }

        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery(DeliveryTicketTypeSearchFields.Numeric.PRICE, lowPrice, hiPrice, true, true);
            resultQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Works like filterByPrice but with Long.MAX_VALUE as the unset marker, and lowPrice and
     * hiPrice hold formatted dates here. Each set bound is wrapped in a Timestamp and passed to
     * DateUtil.getLongDate, the formatter the document builder uses for createTime.
     */
    private void filterByCreateTime(DeliveryTicketTypeSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String lowPrice = null;
        String hiPrice = null;

        if (args.getCreateBeginTime() != Long.MAX_VALUE) {
            lowPrice = DateUtil.getLongDate(new Timestamp(args.getCreateBeginTime()));
        }

        if (args.getCreateEndTime() != Long.MAX_VALUE) {
            hiPrice = DateUtil.getLongDate(new Timestamp(args.getCreateEndTime()));
        }

        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery(DeliveryTicketTypeSearchFields.Numeric.CREATE_TIME, lowPrice, hiPrice, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

}
