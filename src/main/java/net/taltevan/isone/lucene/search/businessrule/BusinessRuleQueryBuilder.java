/*
 * Supplies one shared query builder for business-rule searches, created on first use. buildQuery
 * casts the arguments and, finding no clauses in its boolean query, returns it with a single
 * match-all MUST clause; buildFilter returns an empty boolean query.
 */
package net.taltevan.isone.lucene.search.businessrule;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;

public class BusinessRuleQueryBuilder implements QueryBuilder {


    private static BusinessRuleQueryBuilder builder;


    private BusinessRuleQueryBuilder() {
    }


    /**
     * Synchronized so two first callers cannot each create an instance.
     */
    public static synchronized BusinessRuleQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new BusinessRuleQueryBuilder();
        return builder;
    }


    @Override
    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        // Throws ClassCastException when passed arguments of any other type.
        BusinessRuleSearchArgs cargs = (BusinessRuleSearchArgs) searchArgs;

        BooleanQuery resultQuery = new BooleanQuery();

        // This limit is set through the class, so it applies to every BooleanQuery, including
        // those built by other query builders.
        BooleanQuery.setMaxClauseCount(16384);


        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }


    @Override
    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        BusinessRuleSearchArgs cargs = (BusinessRuleSearchArgs) searchArgs;

        BooleanQuery resultQuery = new BooleanQuery();

        return resultQuery;
    }

}
