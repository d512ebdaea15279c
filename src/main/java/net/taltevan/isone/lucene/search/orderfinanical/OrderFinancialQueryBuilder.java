/*
 * Turns OrderFinancialSearchArgs into query objects for the search client, with buildQuery giving
 * the query and buildFilter the filter. Both return a BooleanQuery whose top-level clauses are all
 * MUST, so every condition that is set has to hold. buildQuery uses only the record id and adds a
 * match-all clause when no id is given. buildFilter calls one private filterBy helper per
 * condition, and each helper reads one getter and appends to the shared BooleanQuery passed in.
 * One instance is shared through getInstance; besides the logger, it holds no per-query state.
 */
package net.taltevan.isone.lucene.search.orderfinanical;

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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderFinancialQueryBuilder implements QueryBuilder {
    /**
     * volatile makes a thread that reads a non-null builder also see the object fully constructed,
     * which double-checked locking in getInstance relies on.
     */
    private static volatile OrderFinancialQueryBuilder builder;
    private Log log = LogFactory.getLog(OrderFinancialQueryBuilder.class);

    private OrderFinancialQueryBuilder() {
    }

    /**
     * The unsynchronized first check skips the lock once the instance exists. The second check
     * inside the lock stops two threads that both passed the first check from each creating an
     * instance.
     */
    public static OrderFinancialQueryBuilder getInstance() {
        if (builder == null) {
            synchronized (OrderFinancialQueryBuilder.class) {
                if (builder == null)
                    builder = new OrderFinancialQueryBuilder();
            }
        }
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        // Any SearchArgs that is not an OrderFinancialSearchArgs makes this cast throw
        // ClassCastException; buildFilter casts the same way.
        OrderFinancialSearchArgs ofSearchArgs = (OrderFinancialSearchArgs) searchArgs;

        BooleanQuery resultQuery = new BooleanQuery();
        // The limit is set through the class, so it applies to every BooleanQuery, including those
        // built by buildFilter, which does not set it itself. It is reset on each buildQuery call.
        BooleanQuery.setMaxClauseCount(16384);    //设置最大子句数目

        //搜索字段过滤

        //以资金记录id为过滤条件
        filterById(ofSearchArgs, resultQuery);

        // Only filterById can add a clause here, so a blank id leaves the query empty and a
        // match-all clause is added in its place.
        if (resultQuery.clauses().size() <= 0) {
            //没有任何查询条件，默认为全选
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }

        log.info(resultQuery.toString());

        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs args) throws Exception {
        OrderFinancialSearchArgs varOrderSearchArgs = (OrderFinancialSearchArgs) args;

        // With no condition set, the returned filter has no clauses; no match-all clause is added
        // here. With an id set, both the query and the filter require it.
        BooleanQuery resultQuery = new BooleanQuery();

        //筛选条件

        //以资金记录id为筛选条件
        filterById(varOrderSearchArgs, resultQuery);

        //以买家id为筛选条件
        filterByBuyerId(varOrderSearchArgs, resultQuery);

        //以买家姓名为筛选条件
        filterByBuyerName(varOrderSearchArgs, resultQuery);

        //以卖家id为筛选条件
        filterBySellerId(varOrderSearchArgs, resultQuery);

        //以卖家姓名为筛选条件
        filterBySellerName(varOrderSearchArgs, resultQuery);

        //以支付时间为筛选条件
        filterByPayTime(varOrderSearchArgs, resultQuery);

        //以支付方式为筛选条件
        filterByPayment(varOrderSearchArgs, resultQuery);

        //以支付方式名称为筛选条件
        filterByPaymentName(varOrderSearchArgs, resultQuery);

        //以支付渠道为筛选条件
        filterByPayInterfaceId(varOrderSearchArgs, resultQuery);

        //以支付渠道列表为筛选条件
        filterByPayInterfaceIdList(varOrderSearchArgs, resultQuery);

        //以支付渠道名称为筛选条件
        filterByPayInterfaceName(varOrderSearchArgs, resultQuery);

        //以订单别名为筛选条件
        filterByAliasCode(varOrderSearchArgs, resultQuery);

        //以订单别名的一部分为筛选条件
        filterByAliasCodeAnalyzed(varOrderSearchArgs, resultQuery);


        log.info(resultQuery.toString());
        return resultQuery;
    }

    /**
     * 以资金记录id为搜索or筛选条件
     * @param searchArgs
     * @param booleanQuery
     */
    private void filterById(OrderFinancialSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        String id = searchArgs.getId();
        if (StringUtils.isNotBlank(id)) {
            //根据资金id 筛选
            Query query = new TermQuery(new Term(OrderFinancialSearchFields.ID, id));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 以支付时间为筛选条件
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByPayTime(OrderFinancialSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        // An end counts as unset when it is 0, or Long.MIN_VALUE for the begin and Long.MAX_VALUE
        // for the end. A clause is added when at least one end is set, and an unset end is passed
        // as null. Both bounds are inclusive and are converted to strings by DateUtil.getLongDate.
        // Example: beginTime 0 with a real endTime gives low null and high set from endTime.
        String low = null;
        String high = null;
        long beginTime = args.getBeginTime();
        long endTime = args.getEndTime();
        if ((beginTime != 0 && beginTime != Long.MIN_VALUE) || (endTime != Long.MAX_VALUE && endTime != 0)) {
            if (beginTime != Long.MIN_VALUE && beginTime != 0) {
                low = DateUtil.getLongDate(new Timestamp(beginTime));
            }
            if (endTime != Long.MAX_VALUE && endTime != 0) {
                high = DateUtil.getLongDate(new Timestamp(endTime));
            }
            TermRangeQuery range = new TermRangeQuery(OrderFinancialSearchFields.PAYMENT_PAY_TIME, low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 以paymentId过滤
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByPayment(OrderFinancialSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String payment = args.getPaymentId();
        // "-1" is treated like a blank value and adds no clause; filterByPayInterfaceId does the
        // same.
        if (StringUtils.isNotBlank(payment) && !payment.equals("-1")) {
            //根据paymentId 筛选
            Query query = new TermQuery(new Term(OrderFinancialSearchFields.PAYMENT, payment));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据paymentName筛选
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByPaymentName(OrderFinancialSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String paymentName = args.getPaymentName();
        if (StringUtils.isNotBlank(paymentName)) {
            //根据paymentName 筛选
            Query query = new TermQuery(new Term(OrderFinancialSearchFields.PAYMENT_NAME, paymentName));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByPayInterfaceId(OrderFinancialSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String payInterfaceId = args.getPayInterfaceId();
        if (StringUtils.isNotBlank(payInterfaceId) && !payInterfaceId.equals("-1")) {
            //根据支付渠道Id 筛选
            Query query = new TermQuery(new Term(OrderFinancialSearchFields.PAY_INTERFACE, payInterfaceId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据支付渠道Id列表筛选，满足其中任一即可
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByPayInterfaceIdList(OrderFinancialSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        List<String> payInterfaceIdList = args.getPayInterfaceIdList();
        // A null or empty list adds nothing. Each id becomes a SHOULD clause in a nested query,
        // and that query is added as one MUST clause, which per the doc comment means any one id
        // suffices. Entries are not checked for blank or "-1". This targets the same field as
        // filterByPayInterfaceId, so with id "4" and list ["3","5"] nothing can match.
        if (null != payInterfaceIdList && payInterfaceIdList.size() > 0) {
            // 根据支付渠道Id列表 筛选
            BooleanQuery orQuery = new BooleanQuery();
            for (String payInterfaceId : payInterfaceIdList) {
                Query query = new TermQuery(new Term(OrderFinancialSearchFields.PAY_INTERFACE, payInterfaceId));
                orQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(orQuery, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据payInterfaceName筛选
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByPayInterfaceName(OrderFinancialSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String payInterfaceName = args.getPayInterfaceName();
        if (StringUtils.isNotBlank(payInterfaceName)) {
            //根据payInterfaceName 筛选
            Query query = new TermQuery(new Term(OrderFinancialSearchFields.PAY_INTERFACE_NAME, payInterfaceName));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据orderAliasCode筛选
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByAliasCode(OrderFinancialSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // Reads the same alias code as filterByAliasCodeAnalyzed, so a non-blank code adds two
        // MUST clauses: an exact term on aliasCode and a text query on its analyzed field.
        String aliasCode = searchArgs.getOrderAliasCode();
        if (StringUtils.isNotBlank(aliasCode)) {
            //根据订单别名 过滤
            Query query = new TermQuery(new Term(OrderFinancialSearchFields.ALIAS_CODE, aliasCode));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据字符串orderAliasCode进行筛选
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByAliasCodeAnalyzed(OrderFinancialSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        String aliasCode = searchArgs.getOrderAliasCode();
        if (StringUtils.isNotBlank(aliasCode)) {
            //根据订单别名 过滤
            LuceneTextQuery query = new LuceneTextQuery(OrderFinancialSearchFields.ALIAS_CODE_ANALYZED, aliasCode);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据buyerId筛选
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByBuyerId(OrderFinancialSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        String buyerId = searchArgs.getBuyerId();
        if (StringUtils.isNotBlank(buyerId)) {
            //根据buyerId进行筛选
            Query query = new TermQuery(new Term(OrderFinancialSearchFields.BUYER_ID, buyerId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据buyerName筛选
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByBuyerName(OrderFinancialSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        String buyerName = searchArgs.getBuyerName();
        if (StringUtils.isNotBlank(buyerName)) {
            //根据buyerName 筛选
            Query query = new TermQuery(new Term(OrderFinancialSearchFields.BUYER_NAME, buyerName));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据sellerId筛选
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterBySellerId(OrderFinancialSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        String sellerId = searchArgs.getSellerId();
        if (StringUtils.isNotBlank(sellerId)) {
            //根据sellerId进行筛选
            Query query = new TermQuery(new Term(OrderFinancialSearchFields.SELLER_ID, sellerId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据sellerName筛选
     *
     * @param searchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterBySellerName(OrderFinancialSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        String sellerName = searchArgs.getSellerName();
        if (StringUtils.isNotBlank(sellerName)) {
            //根据sellerName 筛选
            Query query = new TermQuery(new Term(OrderFinancialSearchFields.SELLER_NAME, sellerName));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
}
