/*
 * Builds queries for the service index. buildQuery adds a text match on name when one is given and
 * otherwise matches all documents, while buildFilter holds the exact id restriction on its own.
 * Unlike the merchant builder, the id condition goes into the filter, not the main query. One
 * shared instance is handed out through getInstance.
 */
package net.taltevan.isone.lucene.search.service;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.LuceneTextQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;

import org.apache.commons.lang.StringUtils;

public class ServiceQueryBuilder implements QueryBuilder {

    private static ServiceQueryBuilder builder;

    private ServiceQueryBuilder() {

    }

    /**
     * Synchronized so that the first concurrent calls cannot create two instances.
     */
    public static synchronized ServiceQueryBuilder getInstance() {
        if (null != builder) {
            return builder;
        }

        builder = new ServiceQueryBuilder();
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs searchArgs) throws Exception {

        // Any other SearchArgs type fails here with a ClassCastException.
        ServiceSearchArgs serviceSearchArgs = (ServiceSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        BooleanQuery.setMaxClauseCount(16384);

        filterByName(serviceSearchArgs, resultQuery);
        /**
         * 没有筛选条件的情况下，加上MATCH ALL DOCS QUERY .
         */
        if (resultQuery.clauses().size() <= 0) {
            // Keeps the query from having no clauses when no name is given.
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        ServiceSearchArgs serviceSearchArgs = (ServiceSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // With no id given, the filter comes back as a BooleanQuery with no clauses.
        filterById(serviceSearchArgs, resultQuery);
        return resultQuery;
    }

    private void filterById(ServiceSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getId())) {
            // A plain MUST term, so only the document whose id equals the given value passes.
            Query query = new TermQuery(new Term(ServiceSearchFields.Keyword.ID, searchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByName(ServiceSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getName())) {
            // A text query on name_text, the field the document builder fills from the service's
            // name.
            LuceneTextQuery query = new LuceneTextQuery(ServiceSearchFields.Keyword.NAME, searchArgs.getName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
}
