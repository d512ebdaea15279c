/*
 * Translates DiySearchArgs into two queries for the DIY index. buildQuery holds the text matches
 * on title and tag plus the certify-state include and exclude clauses. buildFilter holds
 * exact-term and range conditions on the keyword fields. Each filterBy helper checks one argument
 * and appends a clause to the given BooleanQuery only when that argument is set, so unset
 * arguments add nothing. Both build methods cast to DiySearchArgs, and getInstance hands out one
 * shared instance that keeps no per-call state.
 */
package net.taltevan.isone.lucene.search.diy;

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
import net.taltevan.isone.lucene.util.FullIndexUtils;

import org.apache.commons.lang.StringUtils;

public class DiyQueryBuilder implements QueryBuilder {

    /**
     * Lazily created shared instance, assigned only inside the synchronized getInstance.
     */
    private static DiyQueryBuilder builder;

    private DiyQueryBuilder() {

    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized DiyQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new DiyQueryBuilder();
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs searchArgs) throws Exception {

        // Any SearchArgs subclass other than DiySearchArgs throws ClassCastException here.
        DiySearchArgs diySearchArgs = (DiySearchArgs) searchArgs;

        BooleanQuery resultQuery = new BooleanQuery();
        // A static call, so the 16384 limit applies to every BooleanQuery in the process, not just
        // this one; it must run before a long certify-state list is added.
        BooleanQuery.setMaxClauseCount(16384);

        // #全文
        filterByTitle(diySearchArgs, resultQuery);
        filterByTag(diySearchArgs, resultQuery);
        filterByNotCetrify(diySearchArgs, resultQuery);
        filterByCertifyStates(diySearchArgs, resultQuery);

        // With no positive criteria set, match everything so that the query is never empty
        // and a lone exclusion still has documents to exclude from.
        int excludeCount = StringUtils.isNotBlank(diySearchArgs.getNotCertifyState()) ? 1 : 0;
        // Example: with only notCertifyState set, 1 clause minus 1 exclusion is 0, so match-all is
        // added; with title and notCertifyState set, 2 - 1 = 1 and nothing is added.
        if (resultQuery.clauses().size() - excludeCount <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }


    @Override
    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        // Every clause added below is MUST, so each set argument narrows the result. With nothing
        // set, the returned BooleanQuery is empty; unlike buildQuery, no match-all clause is
        // added.
        DiySearchArgs cargs = (DiySearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // # 关键字
        filterByColumn(cargs, resultQuery);
        filterById(cargs, resultQuery);
        filterByUser(cargs, resultQuery);
        
        filterBySpend(cargs, resultQuery);
        filterByPlayNumDay(cargs,resultQuery);
        filterByPublishTime(cargs,resultQuery);
        filterByDestinationid(cargs,resultQuery);
        filterByDepartureid(cargs,resultQuery);
        // This is the single required state on Certify; buildQuery handles the excluded state and
        // the list of allowed states on the same field.
        filterByCetrify(cargs,resultQuery);
        return resultQuery;
    }
    
    
    /**
     * isNotBlank skips null, empty and whitespace-only values. A value that passes is used
     * unchanged as an exact term, so it must equal the indexed ColumnId string.
     */
    private void filterByColumn(DiySearchArgs searchArgs, BooleanQuery query)
            throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getColumnId())) {
            Query termquery = new TermQuery(new Term(DiySearchFields.Keyword.COLUMNID,
                    searchArgs.getColumnId()));
            query.add(termquery, BooleanClause.Occur.MUST);
        }
    }
    
    private void filterById(DiySearchArgs searchArgs, BooleanQuery query)
            throws Exception {
        // Matches the id that DiyDocumentBuilder stores, which is the key the document was built
        // from.
        if (StringUtils.isNotBlank(searchArgs.getId())) {
            Query termquery = new TermQuery(new Term(DiySearchFields.Keyword.ID,
            		searchArgs.getId()));
            query.add(termquery, BooleanClause.Occur.MUST);
        }
    }
    
    /**
     * Destination and departure filters compare against the DestinationId and DepartureId strings
     * copied from the record at indexing time.
     */
    private void filterByDestinationid(DiySearchArgs searchArgs, BooleanQuery query)
            throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getDestinationId())) {//指定目的地
            Query termquery = new TermQuery(new Term(DiySearchFields.Keyword.DESTINATIONID,
            		searchArgs.getDestinationId()));
            query.add(termquery, BooleanClause.Occur.MUST);
        }
    }
    
    private void filterByDepartureid(DiySearchArgs searchArgs, BooleanQuery query)
            throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getDepartureId())) {//指定出发地
            Query termquery = new TermQuery(new Term(DiySearchFields.Keyword.DEPARTUREID,
            		searchArgs.getDepartureId()));
            query.add(termquery, BooleanClause.Occur.MUST);
        }
    }
    
    private void filterByCetrify(DiySearchArgs searchArgs, BooleanQuery query)
            throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getCertify())) {
            Query termquery = new TermQuery(new Term(DiySearchFields.Keyword.CERTIFYSTATE,
            		searchArgs.getCertify()));
            query.add(termquery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByNotCetrify(DiySearchArgs searchArgs, BooleanQuery query)
            throws Exception {
        // Excludes documents whose Certify term equals this state. buildQuery subtracts this
        // clause when it decides whether match-all is needed.
        if (StringUtils.isNotBlank(searchArgs.getNotCertifyState())) {
            Query termquery = new TermQuery(new Term(DiySearchFields.Keyword.CERTIFYSTATE,
                    searchArgs.getNotCertifyState()));
            query.add(termquery, BooleanClause.Occur.MUST_NOT);
        }
    }

    private void filterByTitle(DiySearchArgs searchArgs, BooleanQuery query) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getTitle())) {
            // Searches the Title_text field with LuceneTextQuery, not the TermQuery used for the
            // exact-value filters.
            LuceneTextQuery textQuery = new LuceneTextQuery(DiySearchFields.Keyword.TITLE, searchArgs.getTitle());
            query.add(textQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByTag(DiySearchArgs searchArgs, BooleanQuery query) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getTag())) {
            // Like the title, the tag is searched with LuceneTextQuery on Tag_text.
            LuceneTextQuery textQuery = new LuceneTextQuery(DiySearchFields.Keyword.TAG, searchArgs.getTag());
            query.add(textQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByUser(DiySearchArgs searchArgs, BooleanQuery query)
            throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getUserId())) {
            Query termquery = new TermQuery(new Term(DiySearchFields.Keyword.USER,
            		searchArgs.getUserId()));
            query.add(termquery, BooleanClause.Occur.MUST);
        }
    }


    private void filterBySpend(DiySearchArgs args, BooleanQuery query)
            throws Exception {
        // Long.MAX_VALUE marks an unset bound; a bound left null is passed to TermRangeQuery as
        // null.
        String lowPrice = null;
        String hiPrice = null;
        if (args.getSpendUp() != Long.MAX_VALUE) {
            // Example: spendUp 50 with spendDown unset gives a lower term of padInteger(5000), no
            // upper term, and an inclusive range. Inputs above Long.MAX_VALUE / 100 overflow when
            // multiplied.
            lowPrice = FullIndexUtils.padInteger(args.getSpendUp() * 100L);
        }
        if (args.getSpendDown() != Long.MAX_VALUE) {
            hiPrice = FullIndexUtils.padInteger(args.getSpendDown() * 100L);
        }
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery(
            		DiySearchFields.Numeric.TOTALPRICE, lowPrice, hiPrice,
                    true, true);
            query.add(range, BooleanClause.Occur.MUST);
        }
    }

    //行程天数
    private void filterByPlayNumDay(DiySearchArgs searchArgs,
                                    BooleanQuery query) throws Exception {
        // Exact string match against the PlayNumDay value copied from the record.
        if (StringUtils.isNotBlank(searchArgs.getPlayNumDay())) {
            Query termquery = new TermQuery(new Term(DiySearchFields.Keyword.PLAYNUMDAY, searchArgs.getPlayNumDay()));
            query.add(termquery, BooleanClause.Occur.MUST);
        }
    }

    //发布时间
    private void filterByPublishTime(DiySearchArgs searchArgs,
                                     BooleanQuery query) throws Exception {
        // Exact term match, so the argument must equal the whole stored PublishTime string; no
        // date range is built.
        if (StringUtils.isNotBlank(searchArgs.getPublishTime())) {
            Query termquery = new TermQuery(new Term(DiySearchFields.Keyword.PUBLISHTIME, searchArgs.getPublishTime()));
            query.add(termquery, BooleanClause.Occur.MUST);
        }
    }
    /**
     * 指定状态
     */
    private void filterByCertifyStates(DiySearchArgs searchArgs, BooleanQuery query) throws Exception {
        // Each state becomes a SHOULD clause in a nested query, which is itself required.
        if (searchArgs.getCertifyStates() != null && searchArgs.getCertifyStates().size() > 0) {
            // Example: states [A, B] give (Certify:A OR Certify:B) as one required clause, so a
            // document needs at least one of them.
            BooleanQuery statesQuery = new BooleanQuery();
            for (String state : searchArgs.getCertifyStates()) {
                Query termquery = new TermQuery(new Term(
                		DiySearchFields.Keyword.CERTIFYSTATE, state));
                statesQuery.add(termquery, BooleanClause.Occur.SHOULD);
            }
            query.add(statesQuery, BooleanClause.Occur.MUST);
        }
    }
}
