/*
 * Translates CardTypeSearchArgs into boolean queries over the fields written by
 * CardTypeDocumentBuilder. buildQuery constrains only by id and falls back to matching all
 * documents. buildFilter adds a MUST clause for each non-blank argument among id, inner name,
 * outer name and merchant id. Both cast the incoming SearchArgs, so callers must pass a
 * CardTypeSearchArgs, and getInstance hands out one shared builder.
 */
package net.taltevan.isone.lucene.search.card.cardtype;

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

public class CardTypeQueryBuilder implements QueryBuilder {
    private static CardTypeQueryBuilder builder;

    /**
     * Synchronized so that concurrent first calls create only one instance; every later call
     * returns the stored one.
     */
    public static synchronized CardTypeQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new CardTypeQueryBuilder();
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs cardTypeSearchArgs) throws Exception {
        CardTypeSearchArgs varCardTypeSearchArgs = (CardTypeSearchArgs) cardTypeSearchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        BooleanQuery.setMaxClauseCount(16384);
        filterById(varCardTypeSearchArgs, resultQuery);
        // With a blank id no clause is added, and the match-all clause then makes the query return
        // every card type instead of being empty.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs args) throws Exception {
        CardTypeSearchArgs varCardTypeSearchArgs = (CardTypeSearchArgs) args;
        BooleanQuery resultQuery = new BooleanQuery();
        // Each present argument adds a MUST clause, so the filter is the AND of them; for example
        // id ct_1 with merchant m1 gives two clauses. With all arguments blank the query stays
        // without any clause.
        filterById(varCardTypeSearchArgs, resultQuery);
        filterByInnerName(varCardTypeSearchArgs, resultQuery);
        filterByOuterName(varCardTypeSearchArgs, resultQuery);
        filterByMerchantId(varCardTypeSearchArgs, resultQuery);
        return resultQuery;
    }

    private void filterById(CardTypeSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getId())) {
            Query query = new TermQuery(new Term(CardTypeSearchFields.Keyword.CARDTYPEID, searchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByInnerName(CardTypeSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getInnerName())) {
            // The inner name must equal the stored value as a single term.
            Query query = new TermQuery(new Term(CardTypeSearchFields.Keyword.INNERNAME, searchArgs.getInnerName()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOuterName(CardTypeSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getOuterName())) {
            // The outer name is indexed under outerName_text and is matched with a text query
            // here, not as one exact term.
            LuceneTextQuery query = new LuceneTextQuery(CardTypeSearchFields.Keyword.OUTERNAME, searchArgs.getOuterName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(CardTypeSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getMerchantId())) {
            Query query = new TermQuery(new Term(CardTypeSearchFields.Keyword.MERCHANTID, searchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
}
