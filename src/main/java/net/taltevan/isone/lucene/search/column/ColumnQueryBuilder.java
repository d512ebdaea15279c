/*
 * Converts ColumnSearchArgs into boolean queries over the fields ColumnDocumentBuilder writes.
 * Each private filter method adds one MUST clause when its argument is non-blank, so the result is
 * the AND of all supplied criteria. buildQuery uses only id, parent id, column type, merchant id
 * and the per-merchant flag, and falls back to match-all. buildFilter also applies name, title,
 * taobao path and region path. getInstance creates the one instance lazily behind the private
 * constructor.
 */
package net.taltevan.isone.lucene.search.column;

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

public class ColumnQueryBuilder implements QueryBuilder {
    private static ColumnQueryBuilder builder;
    private Log log = LogFactory.getLog(ColumnQueryBuilder.class);

    private ColumnQueryBuilder() {
    }

    /**
     * Synchronized so that two threads racing on the first call cannot create two builders.
     */
    public static synchronized ColumnQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new ColumnQueryBuilder();
        return builder;
    }


    @Override
    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        // The cast throws ClassCastException for any other SearchArgs type.
        ColumnSearchArgs columnSearchArgs = (ColumnSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        BooleanQuery.setMaxClauseCount(16384);
        filterById(columnSearchArgs, resultQuery);
        filterByParentId(columnSearchArgs, resultQuery);
        filterByColumnType(columnSearchArgs, resultQuery);
        filterByMerchantId(columnSearchArgs, resultQuery);
        filterByIsPreMerchant(columnSearchArgs, resultQuery);
        // No criteria means no clauses; match-all then returns every column instead of an empty
        // query.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        ColumnSearchArgs columnSearchArgs = (ColumnSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // Name and title come first, but since every clause is MUST the order does not change the
        // result. With all arguments blank this returns a query without clauses and no match-all
        // fallback.
        filterByName(columnSearchArgs, resultQuery);
        filterByTitle(columnSearchArgs, resultQuery);
        filterById(columnSearchArgs, resultQuery);
        filterByParentId(columnSearchArgs, resultQuery);
        filterByColumnType(columnSearchArgs, resultQuery);
        filterByMerchantId(columnSearchArgs, resultQuery);
        filterByIsPreMerchant(columnSearchArgs, resultQuery);
        filterByTaoBaoPath(columnSearchArgs, resultQuery);
        filterByRegionFullPath(columnSearchArgs, resultQuery);
        return resultQuery;
    }

    private void filterById(ColumnSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        String id = searchArgs.getId();
        if (StringUtils.isNotBlank(id)) {
            Query query = new TermQuery(new Term(ColumnSearchFields.Keyword.ID, id));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByName(ColumnSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        String name = searchArgs.getName();
        if (StringUtils.isNotBlank(name)) {
            // name_text holds the name followed by | and its pinyin, so a text query here can hit
            // either form.
            LuceneTextQuery query = new LuceneTextQuery(ColumnSearchFields.Keyword.NAME, name);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByTitle(ColumnSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        String title = searchArgs.getTitle();
        if (StringUtils.isNotBlank(title)) {
            LuceneTextQuery query = new LuceneTextQuery(ColumnSearchFields.Keyword.TITLE, title);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByParentId(ColumnSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        String parentId = searchArgs.getParentId();
        if (StringUtils.isNotBlank(parentId)) {
            Query query = new TermQuery(new Term(ColumnSearchFields.Keyword.PARENT_ID, parentId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByColumnType(ColumnSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        String columnType = searchArgs.getColumnType();
        if (StringUtils.isNotBlank(columnType)) {
            Query query = new TermQuery(new Term(ColumnSearchFields.Keyword.COLUMN_TYPE, columnType));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(ColumnSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        String merchantId = searchArgs.getMerchantId();
        // Columns indexed without a merchant carry head_merchant, so that value selects them.
        if (StringUtils.isNotBlank(merchantId)) {
            Query query = new TermQuery(new Term(ColumnSearchFields.Keyword.MERCHANT_ID, merchantId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByIsPreMerchant(ColumnSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // The getter is getPerMerchant; the value must be "1" or "0" to match what
        // ColumnDocumentBuilder stores.
        String isPreMerchant = searchArgs.getPerMerchant();
        if (StringUtils.isNotBlank(isPreMerchant)) {
            Query query = new TermQuery(new Term(ColumnSearchFields.Keyword.IS_PRE_MERCHANT, isPreMerchant));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
    private void filterByTaoBaoPath(ColumnSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        // Passing nottaobaoPath finds columns that had no taobao path, since that placeholder is
        // indexed for them.
        String taobaoPath = searchArgs.getTaobaoPath();
        if (StringUtils.isNotBlank(taobaoPath)) {
            LuceneTextQuery query = new LuceneTextQuery(ColumnSearchFields.Keyword.TAOBAO_PATH, taobaoPath);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
    private void filterByRegionFullPath(ColumnSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        String regionFullPath = searchArgs.getRegionFullPath();
        if (StringUtils.isNotBlank(regionFullPath)) {
            // The region path is matched as one exact term, so the argument must be the whole
            // |-separated path as built at index time.
            Query query = new TermQuery(new Term(ColumnSearchFields.Keyword.REGION_FULL_PATH, regionFullPath));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
}
