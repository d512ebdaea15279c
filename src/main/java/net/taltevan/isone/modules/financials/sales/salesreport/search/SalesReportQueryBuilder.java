/*
 * Turns a SalesReportSearchArgs into a boolean search query for sales report records. buildFilter
 * calls a fixed series of private filter methods, and all of them append to one shared
 * BooleanQuery. Each filter reads one argument, or a pair of bounds, and adds a clause only when
 * that argument is set. Blank strings, null, empty lists and sentinel values such as "-1", -1L,
 * Long.MIN_VALUE and Long.MAX_VALUE count as unset. buildQuery applies only the id filter, and
 * both build methods fall back to a single MatchAllDocsQuery when no clause was added.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.search;

import java.sql.Timestamp;
import java.util.List;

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
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.order.OrderStateType2OrderState;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.order.bean.OrderSource;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no per-query state: each build call creates its own BooleanQuery and passes it down to the
 * filter methods, so nothing carries over from one call to the next.
 */
public class SalesReportQueryBuilder implements QueryBuilder {

    /**
     * The single instance, created lazily and assigned only inside getInstance.
     */
    private static SalesReportQueryBuilder builder;

    /**
     * Private, so instances come only from getInstance.
     */
    private SalesReportQueryBuilder() {
    }

    /**
     * Static synchronized locks on the class, so two first calls cannot both see null and create
     * two instances; every later call returns the stored one.
     */
    synchronized public static SalesReportQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new SalesReportQueryBuilder();
        return builder;
    }

    /**
     * An instance field, but with one shared builder there is only one logger; buildQuery uses it
     * to print each query it returns.
     */
    private Log log = LogFactory.getLog(SalesReportQueryBuilder.class);

    /**
     * Builds a query from the id argument alone; every other field of the args is ignored here and
     * used only by buildFilter. The cast throws ClassCastException if the args are not a
     * SalesReportSearchArgs. Example: id "42" gives one MUST term on id, and a blank id gives a
     * query whose only clause is MatchAllDocsQuery.
     */
    @Override
    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        SalesReportSearchArgs varSearchArgs = (SalesReportSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // setMaxClauseCount is static, so this raises the clause limit for the BooleanQuery class
        // as a whole, not just for resultQuery; list filters add one clause per entry to their
        // subqueries.
        BooleanQuery.setMaxClauseCount(16384);
        filterById(varSearchArgs, resultQuery);
        // With no id there are no clauses, and the match-all clause keeps the returned query from
        // being empty.
        if (resultQuery.clauses().size() <= 0)
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        // Logs the final query text, including the match-all fallback when it was added.
        log.info(resultQuery.toString());

        return resultQuery;
    }

    /**
     * Applies every supported filter in turn. Each filter only appends to resultQuery, and none
     * reads what another added, so the call order decides just the order of clauses. Several
     * filters can target the same field, for example orderType in filterByOrderType,
     * filterByWithoutOrderTypes and filterByOrderTypes, and their clauses then all apply together.
     * Example: orderType A with withoutOrderTypes [A] adds a required A term and an excluded group
     * holding A, so no record can match.
     */
    @Override
    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        BooleanQuery resultQuery = new BooleanQuery();
        // The same static clause limit as in buildQuery, raised before any filter adds clauses.
        BooleanQuery.setMaxClauseCount(16384);
        SalesReportSearchArgs docSearchArgs = (SalesReportSearchArgs) searchArgs;

        // The id filter runs here as well as in buildQuery, so an id set on the args is required
        // by both the query and the filter.
        filterById(docSearchArgs, resultQuery);

        // id and notId both use the id field; if they hold the same value, the MUST and MUST_NOT
        // terms on that value leave nothing to match.
        filterByNotId(docSearchArgs, resultQuery);

        filterByOrderAliasCode(docSearchArgs, resultQuery);

        filterByOrderAliasCodeAnalyzed(docSearchArgs, resultQuery);

        filterByOrderType(docSearchArgs, resultQuery);
        filterByWithoutOrderTypes(docSearchArgs, resultQuery);

        filterByOrderTypes(docSearchArgs, resultQuery);

        filterByOrderSource(docSearchArgs, resultQuery);

        filterByReportType(docSearchArgs, resultQuery);

        filterByExcludePayment(docSearchArgs, resultQuery);

        filterByColumnId(docSearchArgs, resultQuery);

        filterByDeliveryPointId(docSearchArgs, resultQuery);

        filterByOrderId(docSearchArgs, resultQuery);

        filterByOrderChannel(docSearchArgs, resultQuery);

        filterByNeedInvoice(docSearchArgs, resultQuery);

        filterByInvoiceType(docSearchArgs, resultQuery);

        filterByProductName(docSearchArgs, resultQuery);

        filterByProductId(docSearchArgs, resultQuery);

        filterByProductSkuId(docSearchArgs, resultQuery);

        filterByProductRealSkuId(docSearchArgs, resultQuery);

        filterByPrice(docSearchArgs, resultQuery);

        filterByDeliveryPrice(docSearchArgs, resultQuery);

        filterByDeliveryWay(docSearchArgs, resultQuery);

        filterByExcludeDeliveryWay(docSearchArgs, resultQuery);

        filterByRegionId(docSearchArgs, resultQuery);

        filterByCreateTime(docSearchArgs, resultQuery);

        filterByPayTime(docSearchArgs, resultQuery);

        filterByFinishTime(docSearchArgs, resultQuery);

        // Payment is matched here as one required value and in filterByExcludePayment as an
        // excluded list, both on payment_multiValued.
        filterByPayment(docSearchArgs, resultQuery);
        // 根据payInterfaceId来搜索
        filterByPayInterFace(docSearchArgs, resultQuery);

        // filterByPayInterFace and filterByPayInterFaceList both use payInterfaceId_multiValued;
        // when both are set, the single id and at least one id from the list must be present.
        filterByPayInterFaceList(docSearchArgs, resultQuery);

        filterByIsDeliveryPoint(docSearchArgs, resultQuery);

        // These five calls all target orderStateType2state_multiValued: one required value, one
        // excluded value, an all-of group, an any-of group and an excluded all-of group.
        filterByOrderStateType2OrderState(docSearchArgs, resultQuery);
        filterByNotHasOrderStateType2OrderState(docSearchArgs, resultQuery);
        filterByOrderStateType2OrderStates(docSearchArgs, resultQuery);
        filterByOrHasOrderStateType2OrderStates(docSearchArgs, resultQuery);
        filterByNotHasOrderStateType2OrderStates(docSearchArgs, resultQuery);

        filterBySellerId(docSearchArgs, resultQuery);

        filterBySellerIds(docSearchArgs, resultQuery);

        filterBySellerName(docSearchArgs, resultQuery);

        filterByOrderState(docSearchArgs, resultQuery);

        filterByNotVirtualAmount(docSearchArgs, resultQuery);

        filterByVirtualAmount(docSearchArgs, resultQuery);

        filterByOrderCreateTime(docSearchArgs, resultQuery);

        filterByIncludeItems(docSearchArgs, resultQuery);

        filterByOrganization(docSearchArgs, resultQuery);

        filterByOrderShippingTime(docSearchArgs, resultQuery);

        filterByOrderFinishTime(docSearchArgs, resultQuery);

        filterByDelMerchantName(docSearchArgs, resultQuery);

        filterByBuyerId(docSearchArgs, resultQuery);

        filterByBuyerReferences(docSearchArgs, resultQuery);

        // 检索条件为空 返回全部结果
        if (resultQuery.clauses().size() <= 0)
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        return resultQuery;
    }

    /**
     * 根据搜索参数中的ID过滤匹配
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterById(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // A blank id, meaning null, empty or whitespace only as StringUtils.isNotBlank judges it,
        // adds nothing; otherwise the value is used unchanged as one exact term.
        if (StringUtils.isNotBlank(searchArgs.getId())) {
            Query query = new TermQuery(new Term("id", searchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByNotId(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // Excludes the record with this id; a blank notId excludes nothing.
        if (StringUtils.isNotBlank(searchArgs.getNotId())) {
            Query query = new TermQuery(new Term("id", searchArgs.getNotId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST_NOT);
        }
    }

    /**
     * 根据搜索参数中的订单别名过滤匹配
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByOrderAliasCode(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // An exact term on orderAliasCode, unlike filterByOrderAliasCodeAnalyzed, which matches
        // its own argument as text on orderAliasCode_text.
        if (StringUtils.isNotBlank(searchArgs.getOrderAliasCode())) {
            Query query = new TermQuery(new Term("orderAliasCode", searchArgs.getOrderAliasCode()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据搜索参数中的订单别名分词过滤匹配
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByOrderAliasCodeAnalyzed(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // Reads getAliasCodeAnalyzed and sends it through LuceneTextQuery on orderAliasCode_text;
        // it may be set together with orderAliasCode, and both clauses then apply.
        if (StringUtils.isNotBlank(searchArgs.getAliasCodeAnalyzed())) {
            LuceneTextQuery query = new LuceneTextQuery("orderAliasCode_text", searchArgs.getAliasCodeAnalyzed());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据匹配订单类型
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByOrderType(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // The enum constant's name() is the indexed term, so renaming a constant in OrderType
        // changes which records match.
        OrderType orderType = searchArgs.getOrderType();
        if (orderType != null) {
            Query query = new TermQuery(new Term("orderType", orderType.name()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据排除的订单类型匹配
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByWithoutOrderTypes(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        List<OrderType> orderTypes = searchArgs.getWithoutOrderTypes();
        // The types form a SHOULD group that is added as MUST_NOT, so a record of any listed type
        // is dropped; for example [A, B] removes records of type A and of type B. A null or empty
        // list adds nothing, while a null entry in the list throws NullPointerException at name().
        if (orderTypes != null && orderTypes.size() > 0) {
            BooleanQuery subQuery = new BooleanQuery();
            for (OrderType orderType : orderTypes) {
                Query query = new TermQuery(new Term("orderType", orderType.name()));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST_NOT);
        }
    }

    /**
     * 根据匹配订单类型列表
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByOrderTypes(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // The same SHOULD group as in filterByWithoutOrderTypes, but added as MUST, so the
        // record's type must be one of the listed types. Example: [A, B] keeps only records of
        // type A or B.
        List<OrderType> orderTypes = searchArgs.getOrderTypes();
        if (orderTypes != null && orderTypes.size() > 0) {
            BooleanQuery subQuery = new BooleanQuery();
            for (OrderType orderType : orderTypes) {
                Query query = new TermQuery(new Term("orderType", orderType.name()));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据订单的来源匹配订单
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByOrderSource(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // Like orderType, matched on the enum constant's name(); null means any source.
        OrderSource orderSource = searchArgs.getOrderSource();
        if (orderSource != null) {
            Query query = new TermQuery(new Term("orderSource", orderSource.name()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据报表的类型匹配报表
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByReportType(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // An exact term on reportType; blank means every report type.
        if (StringUtils.isNotBlank(searchArgs.getReportType())) {
            Query query = new TermQuery(new Term("reportType", searchArgs.getReportType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据搜索参数中的是否需要发票过滤匹配
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByNeedInvoice(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // needInvoice is sent unchanged as the invoiceNeed term, so its text must equal the
        // indexed value exactly.
        String needInvoice = searchArgs.getNeedInvoice();
        if (StringUtils.isNotBlank(needInvoice)) {
            Query query = new TermQuery(new Term("invoiceNeed", needInvoice));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByInvoiceType(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        String invoiceType = searchArgs.getInvoiceType();
        // An exact term on invoiceType; blank adds nothing.
        if (StringUtils.isNotBlank(invoiceType)) {
            Query query = new TermQuery(new Term("invoiceType", invoiceType));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据搜索参数中的商品名过滤匹配
     *
     * @param args        搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByProductName(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String name = args.getProductName();
        if (StringUtils.isNotBlank(name)) {
            // The name goes through LuceneTextQuery against the _text field, so it is matched as
            // text rather than as one exact term.
            LuceneTextQuery query = new LuceneTextQuery("productName_text", name);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据搜索参数中的商品原编号过滤匹配
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByProductId(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // Unlike the sku filters below, the product id is matched as text on productId_text, not
        // as one exact term.
        if (StringUtils.isNotBlank(searchArgs.getProductId())) {
            LuceneTextQuery query = new LuceneTextQuery("productId_text", searchArgs.getProductId());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据搜索参数中的所属栏目编号过滤匹配
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByColumnId(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getColumnId())) {
            // Matches against columnId_multiValued, so a record holding several column ids matches
            // when any one of them equals the argument.
            Query query = new TermQuery(new Term("columnId_multiValued", searchArgs.getColumnId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据搜索参数中的商品skuId过滤匹配.
     *
     * @param args        搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByProductSkuId(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String skuId = args.getSkuId();
        // skuId is matched exactly against productSkuId_multiValued; blank adds nothing.
        if (StringUtils.isNotBlank(skuId)) {
            Query query = new TermQuery(new Term("productSkuId_multiValued", skuId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据搜索参数中的商品realSkuId过滤匹配.
     *
     * @param args        搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByProductRealSkuId(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String realSkuId = args.getRealSkuId();
        // The same as the sku filter but on productRealSkuId_multiValued; both may be set, and
        // then both must match.
        if (StringUtils.isNotBlank(realSkuId)) {
            Query query = new TermQuery(new Term("productRealSkuId_multiValued", realSkuId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据搜索参数中的商品订单总额范围过滤匹配
     *
     * @param args        搜索参数
     * @param resultQuery 查询条件组
     */
    private void filterByPrice(SalesReportSearchArgs args, BooleanQuery resultQuery) {
        // Each bound starts as null and stays null when its argument is -1L, the value that means
        // unset. Example: min 100 and max -1 give a range from padded 100 with a null upper bound,
        // while both -1 add no clause.
        String orderPayMax = null;
        String orderPayMin = null;

        if (args.getOrderPayMax() != -1L) {
            // Amounts go through FullIndexUtils.padInteger before use, since TermRangeQuery
            // compares terms, not numbers.
            orderPayMax = FullIndexUtils.padInteger(args.getOrderPayMax());
        }
        if (args.getOrderPayMin() != -1L) {
            orderPayMin = FullIndexUtils.padInteger(args.getOrderPayMin());
        }

        // One set bound is enough to add the range, and both ends are inclusive.
        if (orderPayMax != null || orderPayMin != null) {
            TermRangeQuery range = new TermRangeQuery("orderTotalPrice",
                    orderPayMin, orderPayMax, true, true);
            resultQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据搜索参数中的配送费用范围过滤匹配
     *
     * @param args        搜索参数
     * @param resultQuery 查询条件组
     */
    private void filterByDeliveryPrice(SalesReportSearchArgs args, BooleanQuery resultQuery) {
        // The same scheme as filterByPrice, on orderDeliveryPrice: -1L means unset, set bounds are
        // padded, and both ends are inclusive. Example: min 0 and max 1000 give a range from
        // padded 0 to padded 1000.
        String deliveryPayMax = null;
        String deliveryPayMin = null;

        if (args.getDeliveryPayMax() != -1L) {
            deliveryPayMax = FullIndexUtils.padInteger(args.getDeliveryPayMax());
        }
        if (args.getDeliveryPayMin() != -1L) {
            deliveryPayMin = FullIndexUtils.padInteger(args.getDeliveryPayMin());
        }

        if (deliveryPayMax != null || deliveryPayMin != null) {
            TermRangeQuery range = new TermRangeQuery("orderDeliveryPrice",
                    deliveryPayMin, deliveryPayMax, true, true);
            resultQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据订单的配送方式匹配订单
     *
     * @param args        搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByDeliveryWay(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String deliveryWayId = args.getDeliveryWayId();
        // The string "-1" is treated like blank, so this filter adds nothing for it.
        if (StringUtils.isNotBlank(deliveryWayId) && !deliveryWayId.equals("-1")) {
            Query query = new TermQuery(new Term("deliveryWayId", deliveryWayId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据除去的配送方式匹配订单
     *
     * @param args        搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByExcludeDeliveryWay(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        List<String> excludeDelWayIds = args.getExcludeDelWayId();
        // Drops records whose deliveryWayId equals any listed id, through a SHOULD group added as
        // MUST_NOT; unlike filterByDeliveryWay, "-1" in this list is not special and is used as a
        // plain term.
        if (excludeDelWayIds != null && excludeDelWayIds.size() > 0) {
            BooleanQuery subQuery = new BooleanQuery();
            for (String delWayId : excludeDelWayIds) {
                Query query = new TermQuery(new Term("deliveryWayId", delWayId));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST_NOT);
        }
    }

    /**
     * 根据搜索参数中的订单配送区域过滤匹配
     *
     * @param args        搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByRegionId(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String regionId = args.getRegionId();
        // Matched against deliveryRegionId_multiValued, while filterByDeliveryPointId uses the
        // single-valued deliveryRegionId field with a different argument.
        if (StringUtils.isNotBlank(regionId)) {
            Query query = new TermQuery(new Term("deliveryRegionId_multiValued", regionId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据创建时间过滤匹配
     *
     * @param args        搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByCreateTime(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // Long.MIN_VALUE for the begin and Long.MAX_VALUE for the end mean unset; the range is
        // added when either end is set, and the unset side stays null.
        if (args.getBeginCreateTime() != Long.MIN_VALUE
                || args.getEndCreateTime() != Long.MAX_VALUE) {
            if (args.getBeginCreateTime() != Long.MIN_VALUE) {
                // The epoch milliseconds go through Timestamp and DateUtil.getLongDate, so each
                // bound is a date string, not a number.
                low = DateUtil.getLongDate(new Timestamp(args.getBeginCreateTime()));
            }
            if (args.getEndCreateTime() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(args.getEndCreateTime()));
            }

            // Example: a set begin with end Long.MAX_VALUE gives a range from that date string
            // with a null upper bound, both ends inclusive.
            TermRangeQuery range = new TermRangeQuery("createTime",
                    low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据订单创建时间过滤匹配
     *
     * @param args        搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByOrderCreateTime(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        // The same scheme as filterByCreateTime, but it reads the orderCreate dates and writes
        // orderCreateTime, a separate field from createTime.
        String low = null;
        String high = null;
        if (args.getOrderCreateBeginDate() != Long.MIN_VALUE
                || args.getOrderCreateEndDate() != Long.MAX_VALUE) {
            if (args.getOrderCreateBeginDate() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(args.getOrderCreateBeginDate()));
            }
            if (args.getOrderCreateEndDate() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(args.getOrderCreateEndDate()));
            }

            TermRangeQuery range = new TermRangeQuery("orderCreateTime",
                    low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据支付时间过滤匹配
     *
     * @param args        搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByPayTime(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // The same Long.MIN_VALUE and Long.MAX_VALUE scheme as filterByCreateTime, applied to the
        // payTime field.
        if (args.getBeginPayTime() != Long.MIN_VALUE
                || args.getEndPayTime() != Long.MAX_VALUE) {

            if (args.getBeginPayTime() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(args.getBeginPayTime()));
            }
            if (args.getEndPayTime() != Long.MAX_VALUE) {
                high = FullIndexUtils.padInteger(args.getEndPayTime().longValue());
                high = DateUtil.getLongDate(new Timestamp(args.getEndPayTime()));
            }

            TermRangeQuery range = new TermRangeQuery("payTime",
                    low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据完成时间过滤匹配
     *
     * @param args        搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByFinishTime(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;

        // The same scheme on finishTime, reading beginFinishTime and endFinishTime.
        if (args.getBeginFinishTime() != Long.MIN_VALUE || args.getEndFinishTime() != Long.MAX_VALUE) {
            if (args.getBeginFinishTime() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(args.getBeginFinishTime()));
            }
            if (args.getEndFinishTime() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(args.getEndFinishTime()));
            }

            TermRangeQuery range = new TermRangeQuery("finishTime", low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据付款方式过滤匹配
     *
     * @param args        搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByPayment(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String payment = args.getPayment();
        // A blank value or "-1" adds nothing; any other value must be among the record's
        // payment_multiValued terms.
        if (StringUtils.isNotBlank(payment) && !payment.equals("-1")) {
            Query query = new TermQuery(new Term("payment_multiValued", payment));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * @param: args       搜索参数
     * @param: booleanQuery 查询条件组
     * @return: void
     * @Description: 根据payInterfaceId来过滤匹配
     */


    private void filterByPayInterFace(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String payInterfaceId = args.getPayInterfaceId();
        // Works like filterByPayment, on payInterfaceId_multiValued, with "-1" meaning unset.
        if (StringUtils.isNotBlank(payInterfaceId) && !payInterfaceId.equals("-1")) {
            Query query = new TermQuery(new Term("payInterfaceId_multiValued", payInterfaceId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * @param: args        搜索参数
     * @param: booleanQuery 查询条件组
     * @return: void
     * @Description: 根据payInterfaceId列表过滤匹配
     */


    private void filterByPayInterFaceList(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        List<String> payInterfaceIdList = args.getPayInterfaceIdList();
        // The ids form a SHOULD group added as MUST, so at least one listed id must be present; an
        // empty list adds nothing, and "-1" in the list is used as a plain term.
        if (payInterfaceIdList != null && payInterfaceIdList.size() > 0) {
            BooleanQuery subQuery = new BooleanQuery();
            for (String payInterfaceId : payInterfaceIdList) {
                Query query = new TermQuery(new Term("payInterfaceId_multiValued", payInterfaceId));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据付款方式排除
     *
     * @param args        搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByExcludePayment(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        List<String> excludePayment = args.getExcludePaymentId();
        // A record carrying any listed payment term is dropped. Example: [p1, p2] removes records
        // with p1, with p2, or with both.
        if (excludePayment != null && excludePayment.size() > 0) {
            BooleanQuery subQuery = new BooleanQuery();
            for (String payment : excludePayment) {
                Query query = new TermQuery(new Term("payment_multiValued", payment));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST_NOT);
        }
    }

    /**
     * 根据是否是自提匹配订单
     *
     * @param args        搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByIsDeliveryPoint(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String isDeliveryPoint = args.getDeliveryPoint();
        // isDeliveryPoint is an exact term, and the argument string is used as given.
        if (StringUtils.isNotBlank(isDeliveryPoint)) {
            Query query = new TermQuery(new Term("isDeliveryPoint", isDeliveryPoint));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据自提区域的Id过滤匹配
     *
     * @param args        搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByDeliveryPointId(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String deliveryRegionId = args.getDeliveryRegionId();
        // Reads getDeliveryRegionId, not a delivery point id, and matches the single-valued
        // deliveryRegionId field.
        if (StringUtils.isNotBlank(deliveryRegionId)) {
            Query query = new TermQuery(new Term("deliveryRegionId", deliveryRegionId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrderStateType2OrderState(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        OrderStateType2OrderState orderStateType2State = searchArgs.getOrderStateType2state();
        // The state object's toString() is the indexed term, so matching depends on that string
        // form.
        if (orderStateType2State != null) {
            Query query = new TermQuery(new Term("orderStateType2state_multiValued", orderStateType2State.toString()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByNotHasOrderStateType2OrderState(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        OrderStateType2OrderState orderStateType2State = searchArgs.getNotHasOrderStateType2state();
        // Drops records that carry this state value; null excludes nothing.
        if (orderStateType2State != null) {
            Query query = new TermQuery(new Term("orderStateType2state_multiValued", orderStateType2State.toString()));
            booleanQuery.add(query, BooleanClause.Occur.MUST_NOT);
        }
    }

    private void filterByOrderStateType2OrderStates(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        List<OrderStateType2OrderState> orderStateType2States = searchArgs.getOrderStateType2states();
        // Null entries are skipped, and every remaining entry is a MUST inside the nested group,
        // so the record must carry all of them. The group is added whenever the list is non-empty,
        // even if every entry was null.
        if (orderStateType2States != null && orderStateType2States.size() > 0) {
            BooleanQuery subBooleanQuery = new BooleanQuery();
            Query query = null;
            for (OrderStateType2OrderState ost2osTemp : orderStateType2States) {
                if (ost2osTemp == null) {
                    continue;
                }
                query = new TermQuery(new Term("orderStateType2state_multiValued", ost2osTemp.toString()));
                subBooleanQuery.add(query, BooleanClause.Occur.MUST);
            }
            booleanQuery.add(subBooleanQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrHasOrderStateType2OrderStates(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        List<OrderStateType2OrderState> orderStateType2States = searchArgs.getOrHasOrderStateType2states();
        // SHOULD entries inside a MUST group mean the record must carry at least one listed state.
        // Example: [A, B] keeps records with A, with B, or with both.
        if (orderStateType2States != null && orderStateType2States.size() > 0) {
            BooleanQuery subBooleanQuery = new BooleanQuery();
            Query query = null;
            for (OrderStateType2OrderState ost2osTemp : orderStateType2States) {
                if (ost2osTemp == null) {
                    continue;
                }
                query = new TermQuery(new Term("orderStateType2state_multiValued", ost2osTemp.toString()));
                subBooleanQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subBooleanQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByNotHasOrderStateType2OrderStates(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        List<OrderStateType2OrderState> orderStateType2States = searchArgs.getNotHasOrderStateType2states();
        // An all-of group added as MUST_NOT drops only records that carry every listed state.
        // Example: [A, B] drops a record with both A and B but keeps one with only A.
        if (orderStateType2States != null && orderStateType2States.size() > 0) {
            BooleanQuery subBooleanQuery = new BooleanQuery();
            Query query = null;
            for (OrderStateType2OrderState ost2osTemp : orderStateType2States) {
                if (ost2osTemp == null) {
                    continue;
                }
                query = new TermQuery(new Term("orderStateType2state_multiValued", ost2osTemp.toString()));
                subBooleanQuery.add(query, BooleanClause.Occur.MUST);
            }
            booleanQuery.add(subBooleanQuery, BooleanClause.Occur.MUST_NOT);
        }
    }

    /**
     * 根据搜索参数中的订单卖家编号匹配卖家订单
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterBySellerId(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // An exact sellerId term; it can be combined with filterBySellerIds, and then the record's
        // seller must satisfy both.
        if (StringUtils.isNotBlank(searchArgs.getSellerId())) {
            Query query = new TermQuery(new Term("sellerId", searchArgs.getSellerId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 多商家
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterBySellerIds(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        List<String> sellerIds = searchArgs.getSellerIds();
        // An any-of group over sellerId; each id adds one clause to the subquery, and those
        // clauses count against the limit set in the build methods.
        if (sellerIds != null && sellerIds.size() > 0) {
            BooleanQuery subQuery = new BooleanQuery();
            for (String sellerId : sellerIds) {
                Query query = new TermQuery(new Term("sellerId", sellerId));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据搜索参数中的商家名称过滤匹配
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterBySellerName(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // The seller name is matched as text on sellerName_text, not as one exact term.
        if (StringUtils.isNotBlank(searchArgs.getSellerName())) {
            LuceneTextQuery query = new LuceneTextQuery("sellerName_text", searchArgs.getSellerName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据匹配订单状态
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByOrderState(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        OrderState orderState = searchArgs.getOrderState();
        // Matches on orderState_multiValued, so a record holding several states matches if any one
        // of them equals this enum constant's name().
        if (orderState != null) {
            Query query = new TermQuery(new Term("orderState_multiValued", orderState.name()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据搜索参数中的订单ID过滤匹配
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByOrderId(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // An exact orderId term, separate from the id field used by filterById.
        if (StringUtils.isNotBlank(searchArgs.getOrderId())) {
            Query query = new TermQuery(new Term("orderId", searchArgs.getOrderId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据搜索参数中的订单渠道过滤匹配
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByOrderChannel(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // An exact orderChannel term; blank adds nothing.
        if (StringUtils.isNotBlank(searchArgs.getOrderChannel())) {
            Query query = new TermQuery(new Term("orderChannel", searchArgs.getOrderChannel()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 非虚拟金额
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByNotVirtualAmount(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (searchArgs.getNotVirtualAmount() > 0) {

            // Only a positive amount turns this filter on, so 0 or a negative value means no
            // filter. The range runs from the padded amount up to the padded Long.MAX_VALUE, both
            // ends inclusive.
            TermRangeQuery range = new TermRangeQuery("notVirtualAmount", FullIndexUtils.padInteger(searchArgs.getNotVirtualAmount()), FullIndexUtils.padInteger(Long.MAX_VALUE), true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);

        }
    }

    /**
     * 虚拟金额
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByVirtualAmount(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // Mirrors filterByNotVirtualAmount on the virtualAmount field. Example: 50 gives a range
        // from padded 50 to padded Long.MAX_VALUE, and 0 adds nothing.
        if (searchArgs.getVirtualAmount() > 0) {

            TermRangeQuery range = new TermRangeQuery("virtualAmount", FullIndexUtils.padInteger(searchArgs.getVirtualAmount()), FullIndexUtils.padInteger(Long.MAX_VALUE), true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);

        }
    }

    /**
     * 订单包含明细
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByIncludeItems(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // includeItems is matched as one exact term, so the argument must equal the indexed value.
        if (StringUtils.isNotBlank(searchArgs.getIncludeItems())) {
            Query query = new TermQuery(new Term("includeItems", searchArgs.getIncludeItems()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrganization(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // An exact organization term; blank adds nothing.
        if (StringUtils.isNotBlank(searchArgs.getOrganization())) {
            Query query = new TermQuery(new Term("organization", searchArgs.getOrganization()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据订单发货时间过滤匹配 orderShippingTime
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByOrderShippingTime(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // The same Long.MIN_VALUE and Long.MAX_VALUE scheme, applied to orderShippingTime.
        if (args.getOrderShippingBeginDate() != Long.MIN_VALUE
                || args.getOrderShippingEndDate() != Long.MAX_VALUE) {
            if (args.getOrderShippingBeginDate() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(args.getOrderShippingBeginDate()));
            }
            if (args.getOrderShippingEndDate() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(args.getOrderShippingEndDate()));
            }

            TermRangeQuery range = new TermRangeQuery("orderShippingTime",
                    low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据交易完成时间过滤匹配 finishTime
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByOrderFinishTime(SalesReportSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // Reads the orderFinish dates but writes the same finishTime field as filterByFinishTime.
        // If both pairs are set, two ranges apply and a match must fall inside both. Example:
        // bounds 100 to 300 from one pair and 200 to 400 from the other leave only 200 to 300.
        if (args.getOrderFinishBeginDate() != Long.MIN_VALUE
                || args.getOrderFinishEndDate() != Long.MAX_VALUE){
            if (args.getOrderFinishBeginDate() != Long.MIN_VALUE){
                low = DateUtil.getLongDate(new Timestamp(args.getOrderFinishBeginDate()));
            }
            if (args.getOrderFinishEndDate() != Long.MAX_VALUE){
                high =DateUtil.getLongDate(new Timestamp(args.getOrderFinishEndDate()));
            }
            TermRangeQuery range = new TermRangeQuery("finishTime",low,high,true,true);
            booleanQuery.add(range,BooleanClause.Occur.MUST);
        }
    }

    /**
     * 配送商信息查询
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private  void filterByDelMerchantName(SalesReportSearchArgs searchArgs,BooleanQuery booleanQuery) throws Exception{
        // The delivery merchant name is matched as text on delMerchantName_text.
        if (StringUtils.isNotBlank(searchArgs.getDelMerchantName())){
            LuceneTextQuery query = new LuceneTextQuery("delMerchantName_text", searchArgs.getDelMerchantName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 订单购买者的用户Id
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByBuyerId(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // An exact buyerId term; blank adds nothing.
        if (StringUtils.isNotBlank(searchArgs.getBuyerId())) {
            Query query = new TermQuery(new Term("buyerId", searchArgs.getBuyerId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 订单购买者的参考信息
     *
     * @param searchArgs  搜索参数
     * @param booleanQuery 查询条件组
     */

    private void filterByBuyerReferences(SalesReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // buyerReferences is matched as one exact term, not as text.
        if (StringUtils.isNotBlank(searchArgs.getBuyerReferences())) {
            Query query = new TermQuery(new Term("buyerReferences", searchArgs.getBuyerReferences()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
}
