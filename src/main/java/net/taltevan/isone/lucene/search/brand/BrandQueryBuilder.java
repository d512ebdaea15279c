/*
 * Builds brand search queries from BrandSearchArgs through one lazily created shared instance.
 * buildQuery adds a MUST clause for each non-blank name, column list, exact name and code, and
 * falls back to matching all documents when none is set. buildFilter is built separately and only
 * restricts by id.
 */
package net.taltevan.isone.lucene.search.brand;

import net.taltevan.discovery.search.client.query.BooleanClause.Occur;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.LuceneTextQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;

import org.apache.commons.lang.StringUtils;

public class BrandQueryBuilder implements QueryBuilder {
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static BrandQueryBuilder builder = null;

    private BrandQueryBuilder() {

    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized BrandQueryBuilder getInstance() {
        if (builder != null) return builder;
        builder = new BrandQueryBuilder();
        return builder;
    }

    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        // Throws ClassCastException if given arguments of another search type.
        BrandSearchArgs brandSearchArgs = (BrandSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();

        // A class-wide setting reapplied on every call, not a limit on this query alone; the
        // column filter adds one clause per column id.
        BooleanQuery.setMaxClauseCount(16384);

        //add query
        filterByName(brandSearchArgs, resultQuery);
        filterByColumnId(brandSearchArgs, resultQuery);
        filterByExactName(brandSearchArgs, resultQuery);//完全匹配name
        filterByCode(brandSearchArgs, resultQuery);//根据code进行模糊匹配

        // For example, args with only id set give a match-all query here, and the id restriction
        // comes only from buildFilter.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), Occur.MUST);
        }
        return resultQuery;
    }


    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        BrandSearchArgs cargs = (BrandSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();

        // When id is blank the returned query has no clauses.
        filterById(cargs, resultQuery);

        return resultQuery;
    }

    /**
     * filter by name
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByName(BrandSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // Null, empty and whitespace-only names add nothing; the same test guards each filter
        // below.
        if (!StringUtils.isNotBlank(searchArgs.getName())) return;
        LuceneTextQuery query = new LuceneTextQuery(BrandSearchFields.Keyword.NAME, searchArgs.getName());//根据名字进行模糊匹配
        booleanQuery.add(query, Occur.MUST);
    }
    
    /**
     * filter by code
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByCode(BrandSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (!StringUtils.isNotBlank(searchArgs.getCode())) return;
        LuceneTextQuery query = new LuceneTextQuery(BrandSearchFields.Keyword.CODE, searchArgs.getCode());//根据code进行模糊匹配
        booleanQuery.add(query, Occur.MUST);
    }


    /**
     * filter by id
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterById(BrandSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (!StringUtils.isNotBlank(searchArgs.getId())) return;
        Query query = new TermQuery(new Term(BrandSearchFields.Keyword.ID, searchArgs.getId()));
        booleanQuery.add(query, Occur.MUST);
    }

    /**
     * filter by exactName
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByExactName(BrandSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (!StringUtils.isNotBlank(searchArgs.getExactName())) return;
        // Matches the EXACTNAME field, which BrandDocumentBuilder fills with the same name it
        // stores under NAME.
        Query query = new TermQuery(new Term(BrandSearchFields.Keyword.EXACTNAME, searchArgs.getExactName()));
        booleanQuery.add(query, Occur.MUST);
    }

    /**
     * filter by columnId
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByColumnId(BrandSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (!StringUtils.isNotBlank(searchArgs.getColumnSortId())) return;
        BooleanQuery query = new BooleanQuery();
        // For example c1;c2 yields two SHOULD term clauses inside a nested query, which is then
        // added as a single MUST clause.
        String[] ids = searchArgs.getColumnSortId().split(";");
        for (String id : ids) {
            Query subQuery1 = new TermQuery(new Term(BrandSearchFields.Keyword.COLUMNSORTID, id));
            query.add(subQuery1, Occur.SHOULD);
        }
        booleanQuery.add(query, Occur.MUST);
    }
}
