/*
 * Turns a ProductSearchArgs into two boolean queries for the product index. buildQuery holds the
 * text part, made from the keyword and the product name, and buildFilter holds the exact-match,
 * range and exclusion clauses. Most private helpers read one argument and do nothing when it is
 * blank, null, empty or at its unset sentinel (-1 for numeric ranges, Long.MAX_VALUE for times);
 * otherwise they append a MUST or MUST_NOT clause to the BooleanQuery passed in. Column,
 * organization and delivery-region values are converted to id paths through
 * IsoneBaseEngine.columnService before matching. One shared instance comes from getInstance, and
 * the class keeps no other state.
 */
package net.taltevan.isone.lucene.search.product;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.query.BooleanClause.Occur;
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
import net.taltevan.isone.lucene.util.FullIndexUtils;

import org.apache.commons.lang.StringUtils;

public class ProductQueryBuilder implements QueryBuilder {

    /**
     * Private so that instances are only obtained through getInstance.
     */
    private ProductQueryBuilder() {
    }

    /**
     * Lazily created shared instance, read and written only inside the synchronized getInstance.
     */
    private static ProductQueryBuilder builder;

    /**
     * Synchronized so that two threads calling at the same time cannot each create an instance;
     * after the first call every caller receives the same object. Sharing one object works because
     * the builder stores nothing per search: each build call creates fresh BooleanQuery objects
     * and only reads the args it is given.
     */
    public static synchronized ProductQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        } else {
            builder = new ProductQueryBuilder();
            return builder;
        }
    }

    /**
     * Builds the text part of the search from the keyword and the name only; every other argument
     * is handled by buildFilter. The argument is cast to ProductSearchArgs without a check, so any
     * other SearchArgs type fails with ClassCastException before anything is built.
     */
    @Override
    public Query buildQuery(SearchArgs productSearchArgs) throws Exception {
        ProductSearchArgs varProductSearchArgs = (ProductSearchArgs) productSearchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // The clause limit is raised through a static call on BooleanQuery every time this method
        // runs, before any clause is added here.
        BooleanQuery.setMaxClauseCount(16384);
        // Both helpers add MUST clauses, so when a keyword and a name are both given a product
        // must satisfy both. For example, keyword "phone" with name "red" needs a keyword or tag
        // match on "phone" and a name_text match on "red".
        filterByKeyword(varProductSearchArgs, resultQuery);   //过滤关键字
        searchByTitle(varProductSearchArgs, resultQuery);  //搜索商品标题
        // With neither a keyword nor a name the query would have no clauses, so a match-all clause
        // is added in their place and a search without text still matches every product.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), Occur.MUST);
        }
        return resultQuery;
    }

    /**
     * Builds the non-text constraints by calling the filter helpers in turn on one shared
     * BooleanQuery. Apart from filterByOtherParams, which adds one clause per map entry, each
     * helper adds at most one top-level clause, MUST or MUST_NOT. All given conditions must
     * therefore hold together, and the call order does not change which products match. The result
     * always has at least one clause, because filterByIsRecycleProduct, called last, always adds
     * one. Like buildQuery, it casts to ProductSearchArgs without a check.
     */
    @Override
    public Query buildFilter(SearchArgs args) throws Exception {
        ProductSearchArgs varProductSearchArgs = (ProductSearchArgs) args;
        BooleanQuery resultQuery = new BooleanQuery();
        //以下是过滤项
        filterById(varProductSearchArgs, resultQuery); // 通过商品id
        filterByMerchantId(varProductSearchArgs, resultQuery); // 根据商家(id)过滤
        filterByColumnId(varProductSearchArgs, resultQuery); // 根据栏目id
        filterByColumnIds(varProductSearchArgs, resultQuery); // 根据栏目id列表
        filterByWithoutColumnIds(varProductSearchArgs, resultQuery); // 排除栏目id列表
        filterByWithoutMerchantIds(varProductSearchArgs, resultQuery);//排除商户id列表
        filterByPath(varProductSearchArgs, resultQuery); // 目录
        filterByWithoutPath(varProductSearchArgs, resultQuery); // 排除目录
        filterByOrganizationPath(varProductSearchArgs, resultQuery); // 组织机构
        filterByMainColumnId(varProductSearchArgs, resultQuery); // 商家主栏目
        filterByOtherColumnId(varProductSearchArgs, resultQuery); // 商家其他栏目
        filterByPublishState(varProductSearchArgs, resultQuery); //过滤发布状态
        filterByCertifyState(varProductSearchArgs, resultQuery); //过滤认证状态
        filterByPrice(varProductSearchArgs, resultQuery); //过滤价格
        filterByBrandId(varProductSearchArgs, resultQuery); //根据品牌id
        filterByBrandIds(varProductSearchArgs, resultQuery); //根据品牌列表
        filterBySalesCount(varProductSearchArgs, resultQuery);           //过滤销售数
        filterByOtherParams(varProductSearchArgs, resultQuery);  //其他参数,用于扩展.
        filterByShowState(varProductSearchArgs, resultQuery);   //根据上架或下架状态查找
        filterByWithoutShowState(varProductSearchArgs, resultQuery); //排除上架或下架状态
        filterByExistPicState(varProductSearchArgs, resultQuery);   //根据是否缺失商品图片状态查找
        filterByCreateTime(varProductSearchArgs, resultQuery);//根据创建时间查询
        filterByLastModifyTime(varProductSearchArgs, resultQuery);//根据修改时间查询
        filterByCertifyTime(varProductSearchArgs, resultQuery);//根据认证时间查询
        filterByLastPublishTime(varProductSearchArgs, resultQuery);//根据最后发布时间查询
        filterByCreateUserKeyword(varProductSearchArgs, resultQuery);//根据创建人关键字查询
        filterByModifyUserKeyword(varProductSearchArgs, resultQuery);//根据最后修改人关键字查询
        filterByCertifyUserKeyword(varProductSearchArgs, resultQuery);//根据最后认证人关键字查询
        filterByErpCode(varProductSearchArgs, resultQuery);//根据erpCode查询
        filterBySpecialPrice(varProductSearchArgs, resultQuery);//根据特殊价格
        filterByCombiType(varProductSearchArgs, resultQuery);//根据组合类型
        filterByVirtual(varProductSearchArgs, resultQuery);//根据虚拟、实物商品
        filterByStockOut(varProductSearchArgs, resultQuery);//根据是否缺货
        filterByBrand(varProductSearchArgs, resultQuery);//根据品牌过滤
        filterByBrands(varProductSearchArgs, resultQuery);//根据品牌列表过滤
        filterByProductNumber(varProductSearchArgs, resultQuery);//根据商品货号过滤
        filterBySupplierId(varProductSearchArgs, resultQuery);//根据供货商ID过滤
        filterByIntegralPrice(varProductSearchArgs, resultQuery);//根据积分兑换价格过滤
        filterByBarcode(varProductSearchArgs, resultQuery);//根据条形码过滤
        filterByIsIntegralBuy(varProductSearchArgs, resultQuery);//根据是否可以积分购买过滤
        filterByCashPrice(varProductSearchArgs, resultQuery);// 过滤 （积分换购）现金价格
        filterByIntegralBuyPrice(varProductSearchArgs, resultQuery);// 过滤 积分价格
        filterByIsPreSale(varProductSearchArgs, resultQuery);// 过滤 是否是预售商品
        filterByExistsContent(varProductSearchArgs, resultQuery);// 过滤是否有详情内容
        filterByExistsMobileContent(varProductSearchArgs, resultQuery);// 过滤是否有手机端详情内容
        filterBySalesShop(varProductSearchArgs, resultQuery);// 过滤销售店铺
        filterByRegionId(varProductSearchArgs, resultQuery);// 过滤商品地区
        filterByMerchantIds(varProductSearchArgs, resultQuery);// 根据商家id列表过滤
        filterByDeliveryRegionId(varProductSearchArgs, resultQuery);// 根据配送地区过滤
        filterByDeliveryRegionIds(varProductSearchArgs, resultQuery);// 根据配送地区列表过滤
        filterByDeliveryTemplateId(varProductSearchArgs, resultQuery);// 根据配送模板id过滤
        filterByDeliveryTemplateKey(varProductSearchArgs, resultQuery);// 根据配送模板key过滤
        filterByIsExistsDeliveryTemplate(varProductSearchArgs, resultQuery);// 根据是否存在配送模板过滤
        filterByIsRecycleProduct(varProductSearchArgs, resultQuery);// 根据是否是回收的商品过滤
        return resultQuery;
    }


    /**
     * Exact match of the whole id as one term. StringUtils.isNotBlank rejects null, empty and
     * whitespace-only strings, so such an id adds no clause; the single-value helpers below follow
     * the same rule.
     */
    private void filterById(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getId())) {
            //term query
            Query query = new TermQuery(new Term("id", productSearchArgs.getId()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * The region id is matched exactly as given, with no path conversion, unlike the
     * delivery-region filters, which first turn ids into paths through columnService.
     */
    private void filterByRegionId(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getRegionId())) {
            //term query
            Query query = new TermQuery(new Term("region_multiValued", productSearchArgs.getRegionId()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Requires the given value in show_state_multiValued. It works alongside
     * filterByWithoutShowState on the same field, so setting both to the same value leaves no
     * product able to match.
     */
    private void filterByShowState(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getShowState())) {
            //term query
            Query query = new TermQuery(new Term("show_state_multiValued", productSearchArgs.getShowState()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Same field as filterByShowState, but added as MUST_NOT, so any product holding this value in
     * show_state_multiValued is removed.
     */
    private void filterByWithoutShowState(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getWithoutShowState())) {
            //term query
            Query query = new TermQuery(new Term("show_state_multiValued", productSearchArgs.getWithoutShowState()));
            booleanQuery.add(query, Occur.MUST_NOT);
        }
    }

    /**
     * Exact match on existPicState; the value is used as passed, with no mapping.
     */
    private void filterByExistPicState(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getExistPicState())) {
            //term query
            Query query = new TermQuery(new Term("existPicState", productSearchArgs.getExistPicState()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Single-merchant match on merchantId. filterByMerchantIds and filterByWithoutMerchantIds use
     * the same field and all three are ANDed, so a merchant named here and also in the exclusion
     * list yields no results.
     */
    private void filterByMerchantId(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getMerchantId())) {
            //term query
            Query query = new TermQuery(new Term("merchantId", productSearchArgs.getMerchantId()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Matches the brand value against the "brand" field as one exact term. This is separate from
     * brandId, so setting both requires both to match.
     */
    private void filterByBrand(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getBrand())) {
            //term query
            Query query = new TermQuery(new Term("brand", productSearchArgs.getBrand()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    //按品牌列表过滤
    private void filterByBrands(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        // Each listed brand becomes a SHOULD clause in an inner group, and the group is added with
        // MUST, so a product in any one of the brands passes. For example, [A, B] keeps products
        // whose brand is A or B. A null or empty list adds nothing, and each entry adds one clause
        // to the group.
        if (productSearchArgs.getBrands() != null && productSearchArgs.getBrands().size() > 0) {
            BooleanQuery brandQuery = new BooleanQuery();
            for (String brand : productSearchArgs.getBrands()) {
                Query query = new TermQuery(new Term("brand", brand));
                brandQuery.add(query, Occur.SHOULD);
            }
            booleanQuery.add(brandQuery, Occur.MUST);
        }

    }

    /**
     * Full-text match of the requested name against name_text. It is called from buildQuery, not
     * buildFilter, so it lives in the text query next to the keyword clause.
     */
    private void searchByTitle(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getName())) {
            //在name_text字段中全文检索商品名称
            LuceneTextQuery query = new LuceneTextQuery("name_text", productSearchArgs.getName());
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * The single column id is matched on the "columnId" field, while the list filters below use
     * "columnId_multiValued", so the two kinds of column filter look at different fields.
     */
    private void filterByColumnId(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getColumnId())) {
            //term query
            Query query = new TermQuery(new Term("columnId", productSearchArgs.getColumnId()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    //按栏目ID列表过滤
    private void filterByColumnIds(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        // Any listed column is enough: each id is a SHOULD clause in an inner group that is added
        // with MUST. Entries are used as given, including blank ones, and a null or empty list
        // adds nothing.
        List<String> columnIds = productSearchArgs.getColumnIds();
        if (columnIds != null && columnIds.size() > 0) {
            BooleanQuery booleanQuery1 = new BooleanQuery();
            for (String colIds : columnIds) {
                Query query = new TermQuery(new Term("columnId_multiValued", colIds));
                booleanQuery1.add(query, Occur.SHOULD);
            }
            booleanQuery.add(booleanQuery1, Occur.MUST);
        }
    }

    //按不属于栏目ID列表过滤
    private void filterByWithoutColumnIds(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        // Any listed column removes the product: the ids form a SHOULD group that is added as
        // MUST_NOT. For example, [c1, c2] drops every product whose columnId_multiValued holds c1
        // or c2.
        List<String> withoutColumnIds = productSearchArgs.getWithoutColumnIds();
        if (withoutColumnIds != null && withoutColumnIds.size() > 0) {
            BooleanQuery booleanQuery1 = new BooleanQuery();
            for (String colIds : withoutColumnIds) {
                Query query = new TermQuery(new Term("columnId_multiValued", colIds));
                booleanQuery1.add(query, Occur.SHOULD);
            }
            booleanQuery.add(booleanQuery1, Occur.MUST_NOT);
        }
    }

    //按不属于商家ID列表过滤
    private void filterByWithoutMerchantIds(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        // Works the same way as the column exclusion: a product whose merchantId equals any listed
        // id is removed. It is ANDed with filterByMerchantId and filterByMerchantIds on the same
        // field.
        List<String> withoutMerchantIds = productSearchArgs.getWithoutMerchantIds();
        if (withoutMerchantIds != null && withoutMerchantIds.size() > 0) {
            BooleanQuery booleanQuery1 = new BooleanQuery();
            for (String merchantIds : withoutMerchantIds) {
                Query query = new TermQuery(new Term("merchantId", merchantIds));
                booleanQuery1.add(query, Occur.SHOULD);
            }
            booleanQuery.add(booleanQuery1, Occur.MUST_NOT);
        }
    }

    /**
     * Exact match on publishState, with the value passed through unchanged.
     */
    private void filterByPublishState(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getPublishState())) {
            //term query
            Query query = new TermQuery(new Term("publishState", productSearchArgs.getPublishState()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Exact match on certifyState, with the value passed through unchanged.
     */
    private void filterByCertifyState(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getCertifyState())) {
            //term query
            Query query = new TermQuery(new Term("certifyState", productSearchArgs.getCertifyState()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * The path argument is first resolved by columnService.getColumnIdPath under root "rootcolumn"
     * with "/" as separator. The returned string is then matched as one exact term in column_path,
     * so it must equal the indexed path in full.
     */
    private void filterByPath(ProductSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getPath())) {
            String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getPath(), "rootcolumn", "/");
            Query query = new TermQuery(new Term("column_path", path));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Same path resolution as filterByPath, but the term is added as MUST_NOT, so products whose
     * column_path equals the resolved path are excluded.
     */
    private void filterByWithoutPath(ProductSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getWithoutPath())) {
            String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getWithoutPath(), "rootcolumn", "/");
            Query query = new TermQuery(new Term("column_path", path));
            booleanQuery.add(query, Occur.MUST_NOT);
        }
    }

    /**
     * The organization value goes through the same "rootcolumn" path resolution used for columns,
     * and the result is matched exactly in organization_multiValued.
     */
    private void filterByOrganizationPath(ProductSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getOrganization())) {
            String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getOrganization(), "rootcolumn", "/");
            Query query = new TermQuery(new Term("organization_multiValued", path));
            booleanQuery.add(query, Occur.MUST);
        }
    }


    /**
     * Resolves the merchant main column to a path under "rootcolumn" and requires that path in
     * merchant_mainColumn_multiValued.
     */
    private void filterByMainColumnId(ProductSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getMainColumn())) {
            String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getMainColumn(), "rootcolumn", "/");
            Query query = new TermQuery(new Term("merchant_mainColumn_multiValued", path));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Same resolution as the main column, matched against merchant_otherColumn_multiValued
     * instead.
     */
    private void filterByOtherColumnId(ProductSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getOtherColumn())) {
            String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getOtherColumn(), "rootcolumn", "/");
            Query query = new TermQuery(new Term("merchant_otherColumn_multiValued", path));
            booleanQuery.add(query, Occur.MUST);
        }
    }


    /**
     * Builds an inner group with two SHOULD clauses, a text match on keyword_text and an exact tag
     * match, and adds the group with MUST. Because it is called from buildQuery, the keyword takes
     * part in the text query rather than the filter.
     */
    private void filterByKeyword(ProductSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getKeyword())) {
            //关键字在keyword_text字段全文检索,或与标签精确匹配,满足其一即可
            BooleanQuery bq = new BooleanQuery();
            LuceneTextQuery query = new LuceneTextQuery("keyword_text", args.getKeyword());
            // The text match is given boost 1.0 against 9 for the tag clause below, so a tag hit
            // weighs nine times as much as a text hit when results are ranked.
            query.setBoost(1.0f);
            bq.add(query, Occur.SHOULD);
            //标签匹配的权重更高
            TermQuery tag = new TermQuery(new Term("tag_multiValued", args.getKeyword()));
            tag.setBoost(9);
            bq.add(tag, Occur.SHOULD);
            booleanQuery.add(bq, Occur.MUST);
        }
    }


    /**
     * Long.MAX_VALUE marks an unset bound. A set bound is read as epoch milliseconds, wrapped in a
     * Timestamp and formatted by DateUtil.getLongDate, and both ends are inclusive. For example, a
     * begin time with the end time left at Long.MAX_VALUE gives a range on createTime with that
     * formatted lower bound and null as the upper bound. If both are unset, no clause is added.
     */
    private void filterByCreateTime(ProductSearchArgs cargs, BooleanQuery booleanQuery)
            throws Exception {
        String lowPrice = null;
        String hiPrice = null;
        if (cargs.getCreateBeginTime() != Long.MAX_VALUE) {
            lowPrice = DateUtil.getLongDate(new Timestamp(cargs.getCreateBeginTime()));
        }
        if (cargs.getCreateEndTime() != Long.MAX_VALUE) {
            hiPrice = DateUtil.getLongDate(new Timestamp(cargs.getCreateEndTime()));
        }
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery("createTime", lowPrice, hiPrice, true, true);
            booleanQuery.add(range, Occur.MUST);
        }
    }

    /**
     * Same sentinel and formatting scheme as the create-time filter, applied to the lastModifyTime
     * field with modifyBeginTime and modifyEndTime.
     */
    private void filterByLastModifyTime(ProductSearchArgs cargs,
                                        BooleanQuery booleanQuery) throws Exception {
        String lowPrice = null;
        String hiPrice = null;
        if (cargs.getModifyBeginTime() != Long.MAX_VALUE) {
            lowPrice = DateUtil.getLongDate(new Timestamp(cargs
                    .getModifyBeginTime()));
        }
        if (cargs.getModifyEndTime() != Long.MAX_VALUE) {
            hiPrice = DateUtil.getLongDate(new Timestamp(cargs.getModifyEndTime()));
        }
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery("lastModifyTime", lowPrice,
                    hiPrice, true, true);
            booleanQuery.add(range, Occur.MUST);
        }

    }

    /**
     * Same scheme, using certifyBeginTime and certifyEndTime on the lastCertifyTime field.
     */
    private void filterByCertifyTime(ProductSearchArgs cargs,
                                     BooleanQuery booleanQuery) throws Exception {
        String lowPrice = null;
        String hiPrice = null;
        if (cargs.getCertifyBeginTime() != Long.MAX_VALUE) {
            lowPrice = DateUtil.getLongDate(new Timestamp(cargs
                    .getCertifyBeginTime()));
        }
        if (cargs.getCertifyEndTime() != Long.MAX_VALUE) {
            hiPrice = DateUtil.getLongDate(new Timestamp(cargs.getCertifyEndTime()));
        }
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery("lastCertifyTime", lowPrice,
                    hiPrice, true, true);
            booleanQuery.add(range, Occur.MUST);
        }
    }

    /**
     * Same scheme, using lastPublishBeginTime and lastPublishEndTime on the lastPublishTime field.
     */
    private void filterByLastPublishTime(ProductSearchArgs cargs,
                                         BooleanQuery booleanQuery) throws Exception {
        String lowPrice = null;
        String hiPrice = null;
        if (cargs.getLastPublishBeginTime() != Long.MAX_VALUE) {
            lowPrice = DateUtil.getLongDate(new Timestamp(cargs
                    .getLastPublishBeginTime()));
        }
        if (cargs.getLastPublishEndTime() != Long.MAX_VALUE) {
            hiPrice = DateUtil.getLongDate(new Timestamp(cargs
                    .getLastPublishEndTime()));
        }
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery("lastPublishTime", lowPrice,
                    hiPrice, true, true);
            booleanQuery.add(range, Occur.MUST);
        }

    }

    /**
     * -1 marks an unset bound, so -1 itself can never be used as a price limit. Each set bound is
     * turned into text by FullIndexUtils.padInteger so it can be compared with the indexed price
     * terms, and both ends are inclusive. For example, low 100 and high -1 gives one range clause
     * with padInteger(100) as the lower bound and null as the upper. Both at -1 adds nothing.
     */
    private void filterByPrice(ProductSearchArgs args, BooleanQuery resultQuery) {
        String lowPrice = null;
        String hiPrice = null;
        if (args.getLowTotalPrice() != -1) {
            lowPrice = FullIndexUtils.padInteger(args.getLowTotalPrice());
        }
        if (args.getHighTotalPrice() != -1) {
            hiPrice = FullIndexUtils.padInteger(args.getHighTotalPrice());
        }
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery("price", lowPrice, hiPrice, true, true);
            resultQuery.add(range, Occur.MUST);
        }
    }

    /**
     * Exact match on brandId. It is ANDed with filterByBrandIds, so a single id plus a list
     * requires the product's brandId to satisfy both.
     */
    private void filterByBrandId(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getBrandId())) {
            // 查询数据的brandId与前端传入的brandId符合,则查出含有传入BrandId的所有商品
            Query query = new TermQuery(new Term("brandId", productSearchArgs.getBrandId()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    //按品牌id列表过滤
    private void filterByBrandIds(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        // Each id is a SHOULD clause on brandId inside a group required with MUST, so any listed
        // brand id passes; a null or empty list adds nothing.
        if (productSearchArgs.getBrandIds() != null && productSearchArgs.getBrandIds().size() > 0) {
            BooleanQuery brandQuery = new BooleanQuery();
            for (String brandIds : productSearchArgs.getBrandIds()) {
                Query query = new TermQuery(new Term("brandId", brandIds));
                brandQuery.add(query, Occur.SHOULD);
            }
            booleanQuery.add(brandQuery, Occur.MUST);
        }

    }

    /**
     * Same -1 sentinel and padInteger conversion as the price filter, with inclusive bounds on
     * salesCount. For example, low 10 and high 50 keeps products with sales between 10 and 50,
     * both ends included.
     */
    private void filterBySalesCount(ProductSearchArgs args, BooleanQuery resultQuery) throws Exception {
        String lowSalesCount = null;
        String hiSalesCount = null;
        if (args.getLowSalesCount() != -1) {
            lowSalesCount = FullIndexUtils.padInteger(args.getLowSalesCount());
        }
        if (args.getHighSalesCount() != -1) {
            hiSalesCount = FullIndexUtils.padInteger(args.getHighSalesCount());
        }
        if (lowSalesCount != null || hiSalesCount != null) {
            TermRangeQuery range = new TermRangeQuery("salesCount", lowSalesCount,
                    hiSalesCount, true, true);
            resultQuery.add(range, Occur.MUST);
        }

    }

    /**
     * Same -1 sentinel and padInteger conversion as the price filter, applied to the
     * "product.score" field with inclusive bounds.
     */
    private void filterByScore(ProductSearchArgs args, BooleanQuery resultQuery) throws Exception {
        String lowScore = null;
        String highScore = null;
        if (args.getLowScore() != -1) {
            lowScore = FullIndexUtils.padInteger(args.getLowScore());
        }
        if (args.getHighScore() != -1) {
            highScore = FullIndexUtils.padInteger(args.getHighScore());
        }
        if (lowScore != null || highScore != null) {
            TermRangeQuery range = new TermRangeQuery("product.score", lowScore,
                    highScore, true, true);
            resultQuery.add(range, Occur.MUST);
        }
    }

    private void filterByOtherParams(ProductSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        // Each map entry adds its own MUST term clause, with the key used as the field name and
        // the value as the exact term. The caller therefore chooses which indexed fields are
        // matched, and every entry must match. A null or empty map adds nothing.
        if (args.getOtherParams() != null && args.getOtherParams().size() > 0) {
            for (Map.Entry<String, String> entry : args.getOtherParams().entrySet()) {
                Query query = new TermQuery(new Term(entry.getKey(), entry.getValue()));
                booleanQuery.add(query, Occur.MUST);
            }
        }
    }

    /**
     * Exact match of the whole ERP code against erpCode_multiValued.
     */
    private void filterByErpCode(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getErpCode())) {
            //term query
            Query query = new TermQuery(new Term("erpCode_multiValued", productSearchArgs.getErpCode()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Exact match of the whole barcode against barcode_multiValued.
     */
    private void filterByBarcode(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getBarcode())) {
            //term query
            Query query = new TermQuery(new Term("barcode_multiValued", productSearchArgs.getBarcode()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Exact match on isSpecialPrice; the flag value is used as passed.
     */
    private void filterBySpecialPrice(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getSpecialPrice())) {
            //term query
            Query query = new TermQuery(new Term("isSpecialPrice", productSearchArgs.getSpecialPrice()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Exact match on combiType; the value is used as passed.
     */
    private void filterByCombiType(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getCombiType())) {
            //term query
            Query query = new TermQuery(new Term("combiType", productSearchArgs.getCombiType()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Exact match on isVirtual; the value is used as passed.
     */
    private void filterByVirtual(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getVirtual())) {
            //term query
            Query query = new TermQuery(new Term("isVirtual", productSearchArgs.getVirtual()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Exact match on isStockout; a null or blank stockout value adds no clause.
     */
    private void filterByStockOut(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String stockOut = productSearchArgs.getStockout();
        if (StringUtils.isNotBlank(stockOut)) {
            //term query
            Query query = new TermQuery(new Term("isStockout", stockOut));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Exact match of the whole product number on the productNumber field.
     */
    private void filterByProductNumber(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String productNumber = productSearchArgs.getProductNumber();
        if (StringUtils.isNotBlank(productNumber)) {
            //term query
            Query query = new TermQuery(new Term("productNumber", productNumber));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Exact match on supplierId.
     */
    private void filterBySupplierId(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getSupplierId())) {
            //term query
            Query query = new TermQuery(new Term("supplierId", productSearchArgs.getSupplierId()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Same -1 sentinel, padInteger conversion and inclusive bounds as the price filter, applied to
     * integralPrice.
     */
    private void filterByIntegralPrice(ProductSearchArgs args, BooleanQuery resultQuery) {
        String lowPrice = null;
        String hiPrice = null;
        if (args.getLowIntegralPrice() != -1) {
            lowPrice = FullIndexUtils.padInteger(args.getLowIntegralPrice());
        }
        if (args.getHighIntegralPrice() != -1) {
            hiPrice = FullIndexUtils.padInteger(args.getHighIntegralPrice());
        }
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery("integralPrice", lowPrice, hiPrice, true, true);
            resultQuery.add(range, Occur.MUST);
        }
    }

    /**
     * Although the argument is named a keyword, it is matched as one exact term in
     * createUserKeyword_multiValued, not by text search.
     */
    private void filterByCreateUserKeyword(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getCreateUserKeyword())) {
            // 通过键词组合 查询 用户
            Query query = new TermQuery(new Term("createUserKeyword_multiValued", productSearchArgs.getCreateUserKeyword()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Exact term match in modifyUserKeyword_multiValued, with the same rule as the create-user
     * filter.
     */
    private void filterByModifyUserKeyword(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getModifyUserKeyword())) {
            // 通过键词组合 查询 用户
            Query query = new TermQuery(new Term("modifyUserKeyword_multiValued", productSearchArgs.getModifyUserKeyword()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Exact term match in certifyUserKeyword_multiValued, with the same rule as the create-user
     * filter.
     */
    private void filterByCertifyUserKeyword(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getCertifyUserKeyword())) {
            // 通过键词组合 查询 用户
            Query query = new TermQuery(new Term("certifyUserKeyword_multiValued", productSearchArgs.getCertifyUserKeyword()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Exact match on isIntegralBuy; the value is used as passed.
     */
    private void filterByIsIntegralBuy(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getIsIntegralBuy())) {
            //term query
            Query query = new TermQuery(new Term("isIntegralBuy", productSearchArgs.getIsIntegralBuy()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Same -1 sentinel and padInteger conversion as the price filter, applied to
     * integral_cashPrice with inclusive bounds.
     */
    private void filterByCashPrice(ProductSearchArgs args, BooleanQuery resultQuery) {
        String lowPrice = null;
        String hiPrice = null;
        if (args.getLowCashPrice() != -1) {
            lowPrice = FullIndexUtils.padInteger(args.getLowCashPrice());
        }
        if (args.getHighCashPrice() != -1) {
            hiPrice = FullIndexUtils.padInteger(args.getHighCashPrice());
        }
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery("integral_cashPrice", lowPrice, hiPrice, true, true);
            resultQuery.add(range, Occur.MUST);
        }
    }

    /**
     * Same -1 sentinel and padInteger conversion as the price filter, applied to integral_buyPrice
     * with inclusive bounds.
     */
    private void filterByIntegralBuyPrice(ProductSearchArgs args, BooleanQuery resultQuery) {
        String lowPrice = null;
        String hiPrice = null;
        if (args.getLowIntegralBuyPrice() != -1) {
            lowPrice = FullIndexUtils.padInteger(args.getLowIntegralBuyPrice());
        }
        if (args.getHighIntegralBuyPrice() != -1) {
            hiPrice = FullIndexUtils.padInteger(args.getHighIntegralBuyPrice());
        }
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery("integral_buyPrice", lowPrice, hiPrice, true, true);
            resultQuery.add(range, Occur.MUST);
        }
    }

    /**
     * Exact match on isPreSale; the value is used as passed.
     */
    private void filterByIsPreSale(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getIsPreSale())) {
            Query query = new TermQuery(new Term("isPreSale", productSearchArgs.getIsPreSale()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * The argument is named existsContent but the field is existContent; the value is matched
     * exactly.
     */
    private void filterByExistsContent(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getExistsContent())) {
            Query query = new TermQuery(new Term("existContent", productSearchArgs.getExistsContent()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Exact match on existMobileContent; the value is used as passed.
     */
    private void filterByExistsMobileContent(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getExistsMobileContent())) {
            Query query = new TermQuery(new Term("existMobileContent", productSearchArgs.getExistsMobileContent()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Requires the sales shop id to appear in salesShop_multiValued.
     */
    private void filterBySalesShop(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getSalesShopId())) {
            Query query = new TermQuery(new Term("salesShop_multiValued", productSearchArgs.getSalesShopId()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Each id is a SHOULD clause on merchantId inside a group required with MUST, so a product
     * from any listed merchant passes.
     */
    private void filterByMerchantIds(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        List<String> merchantIds = productSearchArgs.getMerchantIds();
        if (merchantIds != null && merchantIds.size() > 0) {
            BooleanQuery booleanQuery1 = new BooleanQuery();
            for (String merchantIdList : merchantIds) {
                Query query = new TermQuery(new Term("merchantId", merchantIdList));
                booleanQuery1.add(query, Occur.SHOULD);
            }
            booleanQuery.add(booleanQuery1, Occur.MUST);
        }

    }


    /**
     * Unlike filterByRegionId, the delivery region id is converted by getColumnIdPath under root
     * "col_region" before matching, so the indexed deliveryRegionId_multiValued values must hold
     * those paths.
     */
    private void filterByDeliveryRegionId(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getDeliveryRegionId())) {

            Query query = new TermQuery(new Term("deliveryRegionId_multiValued", IsoneBaseEngine.columnService.getColumnIdPath(productSearchArgs.getDeliveryRegionId(), "col_region", "/")));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Each non-blank id is converted to its "col_region" path and becomes a SHOULD clause, and the
     * group is added with MUST, so a product deliverable to any listed region passes. Entries are
     * converted one by one, in list order.
     */
    private void filterByDeliveryRegionIds(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {

        if (productSearchArgs.getDeliveryRegionIds() != null && productSearchArgs.getDeliveryRegionIds().size() > 0) {
            BooleanQuery booleanQuery1 = new BooleanQuery();
            for (String deliveryRegionId : productSearchArgs.getDeliveryRegionIds()) {
                // Blank entries are skipped and add no clause. If every entry is blank, the group
                // is still added, with no clauses in it.
                if (StringUtils.isBlank(deliveryRegionId)) {
                    continue;
                }
                Query query = new TermQuery(new Term("deliveryRegionId_multiValued", IsoneBaseEngine.columnService.getColumnIdPath(deliveryRegionId, "col_region", "/")));
                booleanQuery1.add(query, Occur.SHOULD);
            }
            booleanQuery.add(booleanQuery1, Occur.MUST);
        }

    }

    /**
     * Exact match on deliveryTemplateId.
     */
    private void filterByDeliveryTemplateId(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getDeliveryTemplateId())) {
            Query query = new TermQuery(new Term("deliveryTemplateId", productSearchArgs.getDeliveryTemplateId()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Exact match on isExistsDeliveryTemplate; the value is used as passed.
     */
    private void filterByIsExistsDeliveryTemplate(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getIsExistsDeliveryTemplate())) {
            Query query = new TermQuery(new Term("isExistsDeliveryTemplate", productSearchArgs.getIsExistsDeliveryTemplate()));
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Unlike the template id, the key is matched by text query against deliveryTemplateKey_text
     * rather than as an exact term.
     */
    private void filterByDeliveryTemplateKey(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(productSearchArgs.getDeliveryTemplateKey())) {
            LuceneTextQuery query = new LuceneTextQuery("deliveryTemplateKey_text", productSearchArgs.getDeliveryTemplateKey());
            booleanQuery.add(query, Occur.MUST);
        }
    }

    /**
     * Unlike the other helpers, this one always adds a clause: a blank argument becomes "N".
     * Callers that never set it therefore only get products whose isRecycleProduct matches "N",
     * and they must pass a value explicitly to search other products. The match uses
     * LuceneTextQuery rather than TermQuery.
     */
    private void filterByIsRecycleProduct(ProductSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String isRecycleProduct;
        if (StringUtils.isNotBlank(productSearchArgs.getIsRecycleProduct())) {
            isRecycleProduct = productSearchArgs.getIsRecycleProduct();
        } else {
            isRecycleProduct = "N";
        }
        LuceneTextQuery query = new LuceneTextQuery("isRecycleProduct", isRecycleProduct);
        booleanQuery.add(query, Occur.MUST);

    }
}
