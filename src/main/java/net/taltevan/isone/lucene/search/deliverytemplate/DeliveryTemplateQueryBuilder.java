/*
 * Builds search queries for delivery template documents from DeliveryTemplateSearchArgs.
 * buildQuery yields the main query and constrains only the id. When no id is given it falls back
 * to match-all, so the result always has at least one clause. buildFilter ANDs an exact-term
 * condition for each non-blank id, name, isApp and description argument, plus an analysed text
 * query on the combined keyword field. One lazily created instance is shared through getInstance.
 */
package net.taltevan.isone.lucene.search.deliverytemplate;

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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeliveryTemplateQueryBuilder implements QueryBuilder {

    /**
     * Volatile so that a thread reading it outside the lock sees a fully constructed instance once
     * another thread has assigned it.
     */
    private static volatile DeliveryTemplateQueryBuilder builder;

    /**
     * Used only as the monitor in getInstance.
     */
    private static String LOCK_KEY = "DeliveryTemplateQueryBuilder";

    private Log log = LogFactory.getLog(DeliveryTemplateQueryBuilder.class);

    private DeliveryTemplateQueryBuilder() {
    }

    public static DeliveryTemplateQueryBuilder getInstance() {
        // The fast path returns without locking once the instance exists. The second check inside
        // the lock stops two threads that both saw null from each creating an instance.
        if (builder != null) {
            return builder;
        }
        synchronized (LOCK_KEY) {
            if (builder != null) {
                return builder;
            }
            builder = new DeliveryTemplateQueryBuilder();
        }
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        // The cast throws ClassCastException if the caller passes args of another search type.
        DeliveryTemplateSearchArgs delSearchArgs = (DeliveryTemplateSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // This is a static call, so the raised clause limit is not tied to this particular query
        // object.
        BooleanQuery.setMaxClauseCount(16384);
        // The id condition is applied here and again in buildFilter, so an id narrows both the
        // query and the filter.
        filterById(delSearchArgs, resultQuery);
        // If no id is given, match-all keeps the query from being empty and leaves all narrowing
        // to buildFilter.
        if (resultQuery.clauses().size() <= 0)
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        log.info(resultQuery.toString());
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        DeliveryTemplateSearchArgs delSearchArgs = (DeliveryTemplateSearchArgs) searchArgs;
        // Every condition is added as MUST, so all supplied arguments must match at once. With no
        // arguments the filter has no clauses.
        BooleanQuery resultQuery = new BooleanQuery();
        filterById(delSearchArgs, resultQuery);
        filterByName(delSearchArgs, resultQuery);
        filterByIsApp(delSearchArgs, resultQuery);
        filterByDescription(delSearchArgs, resultQuery);
        filterByKeyword(delSearchArgs, resultQuery);
        log.info(resultQuery.toString());
        return resultQuery;
    }

    public void filterById(DeliveryTemplateSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        String id = delSearchArgs.getId();
        if (StringUtils.isBlank(id)) return;
        // TermQuery compares against the stored value exactly as given, with no trimming or case
        // folding. An id with surrounding spaces passes the blank check but will not match.
        Query query = new TermQuery(new Term(DeliveryTemplateSearchFields.Keyword.ID, id));
        booleanQuery.add(query,BooleanClause.Occur.MUST);
    }

    public void filterByName(DeliveryTemplateSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        String name = delSearchArgs.getName();
        if (StringUtils.isBlank(name)) return;
        Query query = new TermQuery(new Term(DeliveryTemplateSearchFields.Keyword.NAME, name));
        booleanQuery.add(query,BooleanClause.Occur.MUST);
    }

    public void filterByIsApp(DeliveryTemplateSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        String isApp = delSearchArgs.getApp();
        if (StringUtils.isBlank(isApp)) return;
        Query query = new TermQuery(new Term(DeliveryTemplateSearchFields.Keyword.ISAPP, isApp));
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    public void filterByDescription(DeliveryTemplateSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        String description = delSearchArgs.getDescription();
        if (StringUtils.isBlank(description)) return;
        Query query = new TermQuery(new Term(DeliveryTemplateSearchFields.Keyword.DELIVERY_DESCRIPTION, description));
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    private void filterByKeyword(DeliveryTemplateSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String keyWord = args.getKeyword();
        if (StringUtils.isNotBlank(keyWord)) {
            // Unlike the exact-term filters, this goes through LuceneTextQuery against the
            // pipe-joined keyword field written by the document builder.
            LuceneTextQuery query = new LuceneTextQuery(DeliveryTemplateSearchFields.Indexed.KEYWORD, keyWord);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
}
