/*
 * Turns free group search arguments into a query and a filter for the search client, through one
 * shared instance. buildQuery always returns a query with a single match-all clause, so narrowing
 * comes only from buildFilter. buildFilter adds a required exact-match clause on the id field when
 * an id is given, and a required text clause on keyword_text when a keyword is given. With neither
 * set, buildFilter returns a BooleanQuery without clauses. Both methods cast their argument to
 * FreeGroupSearchArgs, so passing any other SearchArgs type throws ClassCastException.
 */
package net.taltevan.isone.modules.freegroup.lucene.freegroup;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.LuceneTextQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.modules.freegroup.lucene.freegroup.FreeGroupSearchFields.Keyword;

import org.apache.commons.lang.StringUtils;

public class FreeGroupQueryBuilder implements QueryBuilder {

    /**
     * Lazily created by getInstance and shared by all callers afterwards.
     */
    private static FreeGroupQueryBuilder builder;

    private FreeGroupQueryBuilder() {
    }

    /**
     * Synchronization keeps two first callers from each creating an instance.
     */
    synchronized public static FreeGroupQueryBuilder getInstance() {
        if (builder != null)
            return builder;

        builder = new FreeGroupQueryBuilder();

        return builder;
    }

    public Query buildQuery(SearchArgs freeGroupSearchArgs) throws Exception {
        FreeGroupSearchArgs varFreeGroupSearchArgs = (FreeGroupSearchArgs) freeGroupSearchArgs;

        BooleanQuery resultQuery = new BooleanQuery();

        // The clause limit is set through a static call on BooleanQuery rather than on
        // resultQuery.
        BooleanQuery.setMaxClauseCount(16384);

        // resultQuery was just created and nothing has been added to it, so this branch always
        // runs and the result matches every document.
        if (resultQuery.clauses().size() <= 0)
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);

        return resultQuery;
    }

    /**
     * Both filters attach MUST clauses to one query, so a document must satisfy every filter that
     * is present.
     */
    public Query buildFilter(SearchArgs args) throws Exception {
        FreeGroupSearchArgs varFreeGroupSearchArgs = (FreeGroupSearchArgs) args;
        BooleanQuery resultQuery = new BooleanQuery();

        //以id来进行过滤
        filterById(varFreeGroupSearchArgs, resultQuery);

        //以关键词来进行过滤
        filterByKeyword(varFreeGroupSearchArgs, resultQuery);


        return resultQuery;
    }

    private void filterById(FreeGroupSearchArgs freeGroupSearchArgs,
                            BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(freeGroupSearchArgs.getId())) {
            // Exact term match on the id field, which the document builder fills with the raw free
            // group id.
            Query query = new TermQuery(new Term(Keyword.ID, freeGroupSearchArgs.getId()));

            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByKeyword(FreeGroupSearchArgs args,
                                 BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getKeyword())) {

            // Text query against keyword_text, so a keyword can hit the id, the group name or the
            // merchant name joined in that field.
            LuceneTextQuery query = new LuceneTextQuery(
                    Keyword.KEYWORD, args.getKeyword());

            booleanQuery.add(query, BooleanClause.Occur.MUST);

        }
    }
}
