/*
 * Turns StandardProductSearchArgs into a scoring query and a filter over the standard product
 * index. buildQuery holds the text criteria, keyword and name, and falls back to match-all when
 * neither is given. buildFilter adds one MUST clause per criterion that is set, either an exact
 * term or an inclusive date range, so all of them must hold. Field names are string literals that
 * must match those written by StandardProductDocumentBuilder, and callers share one instance
 * through getInstance.
 */
package net.taltevan.isone.lucene.search.standardproduct;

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
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;

import org.apache.commons.lang.StringUtils;

public class StandardProductQueryBuilder implements QueryBuilder {
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still produce a
     * single instance.
     */
    private static StandardProductQueryBuilder builder = null;

    private StandardProductQueryBuilder() {
    }

    public synchronized static StandardProductQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new StandardProductQueryBuilder();
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs productSearchArgs) throws Exception {
        StandardProductSearchArgs varProductSearchArgs = (StandardProductSearchArgs) productSearchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // Static limit shared by every BooleanQuery in the process; 2 << 13 is 16384.
        BooleanQuery.setMaxClauseCount(2 << 13);

        // Both text clauses are MUST, so when a keyword and a name are both given, a product has
        // to match both.
        filterByKeyword(varProductSearchArgs, resultQuery);
        searchByTitle(varProductSearchArgs, resultQuery);

        // With no keyword and no name the query matches every document, leaving the narrowing to
        // the filter.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(),
                    BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs args) throws Exception {
        // Any other SearchArgs type fails here with a ClassCastException; with no criteria set,
        // the filter has no clauses.
        StandardProductSearchArgs varProductSearchArgs = (StandardProductSearchArgs) args;
        BooleanQuery resultQuery = new BooleanQuery();
        filterById(varProductSearchArgs, resultQuery);
        filterByColumnId(varProductSearchArgs, resultQuery);
        filterByPath(varProductSearchArgs,resultQuery);
        filterByBrandId(varProductSearchArgs, resultQuery);
        filterByCreateTime(varProductSearchArgs,resultQuery);
        filterByLastModifyTime(varProductSearchArgs,resultQuery);
        filterByCreateUserKeyword(varProductSearchArgs, resultQuery);
        filterByModifyUserKeyword(varProductSearchArgs, resultQuery);
        filterByExistPicState(varProductSearchArgs, resultQuery);
        return resultQuery;
    }

    /**
     * Id搜索
     *
     * @param productSearchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterById(StandardProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getId())) {
            // Exact, unanalysed match, so the full id such as "sp_1" is needed.
            Query query = new TermQuery(new Term("id", productSearchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 搜索商品名称
     *
     * @param productSearchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void searchByTitle(StandardProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getName())) {
            // Name is matched as analysed text on name_text, which holds the product name alone,
            // unlike keyword_text.
            LuceneTextQuery query = new LuceneTextQuery("name_text", productSearchArgs.getName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 栏目Id过滤
     *
     * @param productSearchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByColumnId(StandardProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getColumnId())) {
            // Exact match on the product's own columnId as stored.
            Query query = new TermQuery(new Term("columnId", productSearchArgs.getColumnId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 栏目路径搜索
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByPath(StandardProductSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getPath())) {
            // The given column id is turned into its id path with the same root and separator the
            // document builder uses, and that whole path is matched as one exact term against
            // column_path.
            String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getPath(), "rootcolumn", "/");
            Query query = new TermQuery(new Term("column_path", path));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
    /**
     * 分词搜索
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByKeyword(StandardProductSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getKeyword())) {
            // The keyword text query is wrapped as the single SHOULD clause of a nested query,
            // which is then added as MUST; a boost of 1.0 leaves its weight unchanged.
            BooleanQuery bq = new BooleanQuery();

            LuceneTextQuery query = new LuceneTextQuery("keyword_text", args.getKeyword());
            query.setBoost(1.0f);
            bq.add(query, BooleanClause.Occur.SHOULD);
            booleanQuery.add(bq, BooleanClause.Occur.MUST);
        }
    }
    /**
     * 创建时间  *
     * @param cargs 创建查询参数
     * @throws Exception
     */
    private void filterByCreateTime(StandardProductSearchArgs cargs, BooleanQuery booleanQuery) throws Exception {
        // 创建商品的日期
        String lowPrice = null;
        String hiPrice = null;
        // Long.MAX_VALUE marks a bound as unset, and an unset bound stays null in the range.
        if (cargs.getCreateBeginTime() != Long.MAX_VALUE) {
            lowPrice = DateUtil.getLongDate(new Timestamp(cargs.getCreateBeginTime()));
        }
        if (cargs.getCreateEndTime() != Long.MAX_VALUE) {
            hiPrice = DateUtil.getLongDate(new Timestamp(cargs.getCreateEndTime()));
        }
        // The range is added only when at least one bound is set; both ends are inclusive, and the
        // date strings are compared with createTime values that the document builder also formats
        // through DateUtil.getLongDate.
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery("createTime", lowPrice, hiPrice, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     *修改时间区间
     * @param cargs
     * @throws Exception
     */
    private void filterByLastModifyTime(StandardProductSearchArgs cargs,BooleanQuery booleanQuery) throws Exception {
        String lowPrice = null;
        String hiPrice = null;
        // Same scheme as the create-time filter: Long.MAX_VALUE means unset, and a range over
        // lastModifyTime is added only if at least one bound is set.
        if (cargs.getModifyBeginTime() != Long.MAX_VALUE) {
            lowPrice = DateUtil.getLongDate(new Timestamp(cargs
                    .getModifyBeginTime()));
        }
        if (cargs.getModifyEndTime() != Long.MAX_VALUE) {
            hiPrice = DateUtil.getLongDate(new Timestamp(cargs
                    .getModifyEndTime()));
        }
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery("lastModifyTime",
                    lowPrice, hiPrice, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }


    /**
     * 品牌
     *
     * @param productSearchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByBrandId(StandardProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getBrandId())) {
            // Matches the brand column id stored in brandId, not the brand name in the brand
            // field.
            Query query = new TermQuery(new Term("brandId", productSearchArgs.getBrandId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 创建人
     * @param productSearchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByCreateUserKeyword(StandardProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getCreateUserKeyword())) {
            // The field holds the creator's user id, login id and real name as separate values, so
            // any one of them given exactly, such as a login id, matches.
            Query query = new TermQuery(new Term("createUserKeyword_multiValued", productSearchArgs.getCreateUserKeyword()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 最后修改人
     * @param productSearchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByModifyUserKeyword(StandardProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getModifyUserKeyword())) {
            // Same multi-valued match as the creator filter, over the last modifier's id, login id
            // and real name.
            Query query = new TermQuery(new Term("modifyUserKeyword_multiValued", productSearchArgs.getModifyUserKeyword()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


    /**
     * 是否有图片 Y N
     * @param productSearchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByExistPicState(StandardProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getExistPicState())) {
            // The document builder stores only "Y" or "N" here, so other values match nothing.
            Query query = new TermQuery(new Term("existPicState", productSearchArgs.getExistPicState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

}
