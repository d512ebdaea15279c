/*
 * Translates DeliveryTicketSearchArgs into search-client queries over the fields
 * DeliveryTicketDocumentBuilder writes. buildQuery produces the main query, which holds only an
 * exact id match or else falls back to match-all. buildFilter produces a conjunction of exact term
 * matches and inclusive time ranges, one clause per argument that is set. Each private helper
 * checks one argument and, when it is present, adds a MUST clause to the query it is given, so the
 * helpers are independent and their call order does not change the result. One shared instance is
 * handed out by getInstance.
 */
package net.taltevan.isone.lucene.search.deliveryticket.ticket;

import java.sql.Timestamp;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.query.TermRangeQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.commons.DateUtil;

import org.apache.commons.lang.StringUtils;

public class DeliveryTicketQueryBuilder implements QueryBuilder {

    /**
     * Lazily created shared instance; the class has no instance fields, so one object serves all
     * callers.
     */
    private static DeliveryTicketQueryBuilder builder = null;

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public synchronized static DeliveryTicketQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        } else {
            builder = new DeliveryTicketQueryBuilder();
            return builder;
        }
    }

    @Override
    public Query buildQuery(SearchArgs ticketSearchArgs) throws Exception {
        // The cast throws ClassCastException for any other SearchArgs subtype.
        DeliveryTicketSearchArgs ticketArgs = (DeliveryTicketSearchArgs) ticketSearchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // This is a static setting on BooleanQuery, so the raised limit applies to every boolean
        // query built in the process, not only this one.
        BooleanQuery.setMaxClauseCount(16384);

        // 查询条件组装---开始
        // 精确匹配Id
        filterById(ticketArgs, resultQuery);
        // 查询条件组装---结束

        if (resultQuery.clauses().size() <= 0)
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        // At this point the query holds either the id clause or the match-all clause, never zero
        // clauses.
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        // Unlike buildQuery, no match-all fallback is added, so the returned query has zero
        // clauses when no argument is set.
        DeliveryTicketSearchArgs ticketArgs = (DeliveryTicketSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();

        // 过滤条件组装---开始
        filterByMerchantId(ticketArgs, resultQuery);
        // Each call adds at most one MUST clause, so a search with n set arguments yields at most
        // n clauses here.
        filterByTicketBatchId(ticketArgs, resultQuery);
        filterByTicketTypeId(ticketArgs, resultQuery);
        filterByTicketNumber(ticketArgs, resultQuery);
        filterByTicketFrozen(ticketArgs, resultQuery);
        filterByTicketActivated(ticketArgs, resultQuery);
        filterByReturnStatus(ticketArgs, resultQuery);
        filterByBindStatus(ticketArgs, resultQuery);
        filterByInvalid(ticketArgs, resultQuery);
        filterByDelivery(ticketArgs, resultQuery);
        filterByExchange(ticketArgs, resultQuery);
        filterBySellSiteId(ticketArgs, resultQuery);
        filterByTakeSiteId(ticketArgs, resultQuery);
        filterByCustomerId(ticketArgs, resultQuery);
        filterByDistribution(ticketArgs, resultQuery);
        // 时间过滤查询条件组装---开始
        filterByCreateTime(ticketArgs, resultQuery);
        filterByEffectiveBeginTime(ticketArgs, resultQuery);
        filterByEffectiveEndTime(ticketArgs, resultQuery);
        filterByActivatedTime(ticketArgs, resultQuery);
        filterByReturnStatusTime(ticketArgs, resultQuery);
        filterByExchangeTime(ticketArgs, resultQuery);
        // 时间过滤查询条件组装---结束
        // 过滤条件组装---结束

        return resultQuery;
    }

    /**
     * 精确匹配Id
     */
    private void filterById(DeliveryTicketSearchArgs ticketArgs, BooleanQuery booleanQuery) throws Exception {
        // 精确匹配Id
        if (StringUtils.isNotBlank(ticketArgs.getId())) {
            // Exact whole-term match on the stored id; the document builder indexes only ids
            // starting with ticket_, so other values find nothing.
            Query query = new TermQuery(new Term("id", ticketArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 商户id
     */
    private void filterByMerchantId(DeliveryTicketSearchArgs ticketArgs, BooleanQuery booleanQuery)
            throws Exception {
        // 商户id
        if (StringUtils.isNotBlank(ticketArgs.getMerchantId())) {
            Query query = new TermQuery(new Term("merchantId", ticketArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 票据批次ID
     */
    private void filterByTicketBatchId(DeliveryTicketSearchArgs ticketArgs, BooleanQuery booleanQuery)
            throws Exception {
        // 票据批次ID
        if (StringUtils.isNotBlank(ticketArgs.getTicketBatchId())) {
            // Batch and type ids are matched as whole terms, exactly as the document builder wrote
            // them.
            Query query = new TermQuery(new Term("ticketBatchId", ticketArgs.getTicketBatchId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 票据类型ID
     */
    private void filterByTicketTypeId(DeliveryTicketSearchArgs ticketArgs, BooleanQuery booleanQuery)
            throws Exception {
        // 票据类型ID
        if (StringUtils.isNotBlank(ticketArgs.getTicketTypeId())) {
            Query query = new TermQuery(new Term("ticketTypeId", ticketArgs.getTicketTypeId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 票据号
     */
    private void filterByTicketNumber(DeliveryTicketSearchArgs ticketArgs, BooleanQuery booleanQuery)
            throws Exception {
        // 票据号
        if (StringUtils.isNotBlank(ticketArgs.getTicketNumber())) {
            Query query = new TermQuery(new Term("ticketNumber", ticketArgs.getTicketNumber()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 冻结状态
     */
    private void filterByTicketFrozen(DeliveryTicketSearchArgs ticketArgs, BooleanQuery booleanQuery)
            throws Exception {
        // 冻结状态
        if (StringUtils.isNotBlank(ticketArgs.getFrozen())) {
            // Tickets indexed without a frozen value have no such field, so they never match a
            // non-blank filter here.
            Query query = new TermQuery(new Term("frozen", ticketArgs.getFrozen()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 激活状态
     */
    private void filterByTicketActivated(DeliveryTicketSearchArgs ticketArgs, BooleanQuery booleanQuery)
            throws Exception {
        // 激活状态
        if (StringUtils.isNotBlank(ticketArgs.getActivated())) {
            // Activated status is matched exactly; the activation time has its own range filter
            // further down.
            Query query = new TermQuery(new Term("activated", ticketArgs.getActivated()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 退货状态
     */
    private void filterByReturnStatus(DeliveryTicketSearchArgs ticketArgs, BooleanQuery booleanQuery)
            throws Exception {
        // 退货状态
        if (StringUtils.isNotBlank(ticketArgs.getReturnStatus())) {
            // Return status is matched exactly; its time has a separate range filter.
            Query query = new TermQuery(new Term("returnStatus", ticketArgs.getReturnStatus()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 绑定状态
     */
    private void filterByBindStatus(DeliveryTicketSearchArgs ticketArgs, BooleanQuery booleanQuery)
            throws Exception {
        // 绑定状态
        if (StringUtils.isNotBlank(ticketArgs.getBind())) {
            // Argument bind maps to the isBind field, the name the document builder writes;
            // invalid, delivery and exchange follow the same is-prefix rule below.
            Query query = new TermQuery(new Term("isBind", ticketArgs.getBind()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 是否失效
     */
    private void filterByInvalid(DeliveryTicketSearchArgs ticketArgs, BooleanQuery booleanQuery)
            throws Exception {
        // 是否失效
        if (StringUtils.isNotBlank(ticketArgs.getInvalid())) {
            Query query = new TermQuery(new Term("isInvalid", ticketArgs.getInvalid()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 配送专用
     */
    private void filterByDelivery(DeliveryTicketSearchArgs ticketArgs, BooleanQuery booleanQuery)
            throws Exception {
        // 配送专用
        if (StringUtils.isNotBlank(ticketArgs.getDelivery())) {
            Query query = new TermQuery(new Term("isDelivery", ticketArgs.getDelivery()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 换货状态
     */
    private void filterByExchange(DeliveryTicketSearchArgs ticketArgs, BooleanQuery booleanQuery)
            throws Exception {
        // 换货状态
        if (StringUtils.isNotBlank(ticketArgs.getExchange())) {
            Query query = new TermQuery(new Term("isExchange", ticketArgs.getExchange()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 售卖信息-网点
     */
    private void filterBySellSiteId(DeliveryTicketSearchArgs ticketArgs, BooleanQuery booleanQuery)
            throws Exception {
        if (StringUtils.isNotBlank(ticketArgs.getSellSiteId())) {
            // The root is fixed here, not read from the arguments; site S12 becomes the term
            // RootBank_0/S12 and site RootBank_0 becomes the bare RootBank_0, mirroring how the
            // document builder shapes sellSiteId_path.
            String rootBankId = "RootBank_0";
            String codePatch = rootBankId + "/" + ticketArgs.getSellSiteId();
            if (rootBankId.equals(ticketArgs.getSellSiteId())) {
                codePatch = rootBankId;
            }
            Query query = new TermQuery(new Term("sellSiteId_path", codePatch));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 提货信息-门店
     */
    private void filterByTakeSiteId(DeliveryTicketSearchArgs ticketArgs, BooleanQuery booleanQuery)
            throws Exception {
        if (StringUtils.isNotBlank(ticketArgs.getTakeSiteId())) {
            // Same shaping as the sell path with RootShop_0 as root; e.g. site T7 gives
            // RootShop_0/T7, and site RootShop_0 gives RootShop_0.
            String rootShopId = "RootShop_0";
            String codePatch = rootShopId + "/" + ticketArgs.getTakeSiteId();
            if (rootShopId.equals(ticketArgs.getTakeSiteId())) {
                codePatch = rootShopId;
            }
            Query query = new TermQuery(new Term("takeSiteId_path", codePatch));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 售卖信息-顾客
     */
    private void filterByCustomerId(DeliveryTicketSearchArgs ticketArgs, BooleanQuery booleanQuery)
            throws Exception {
        if (StringUtils.isNotBlank(ticketArgs.getCustomerId())) {
            // customerId is indexed only for tickets with sales info and a non-blank customer, so
            // other tickets never match this filter.
            Query query = new TermQuery(new Term("customerId", ticketArgs.getCustomerId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 分销
     */
    private void filterByDistribution(DeliveryTicketSearchArgs ticketArgs, BooleanQuery booleanQuery)
            throws Exception {
        // 分销
        if (StringUtils.isNotBlank(ticketArgs.getDistribution())) {
            // Distribution is matched exactly and is indexed only when the ticket's value is
            // non-blank.
            Query query = new TermQuery(new Term("distribution", ticketArgs.getDistribution()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 基于【创建时间】过滤
     */
    private void filterByCreateTime(DeliveryTicketSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        // Long.MAX_VALUE marks an unset bound in the arguments; each set bound is converted with
        // DateUtil.getLongDate so it compares against the createTime strings the document builder
        // stored.
        String lowTime = null;
        String hiTime = null;
        if (args.getCreateBeginTime() != Long.MAX_VALUE) {
            lowTime = DateUtil.getLongDate(new Timestamp(args.getCreateBeginTime()));
        }
        if (args.getCreateEndTime() != Long.MAX_VALUE) {
            hiTime = DateUtil.getLongDate(new Timestamp(args.getCreateEndTime()));
        }

        // 创建时间-过滤查询
        if (lowTime != null || hiTime != null) {
            // Both ends are inclusive; with only one end set, the other is passed as null, and no
            // clause is added when neither is set.
            TermRangeQuery range = new TermRangeQuery("createTime", lowTime, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 基于【换货时间】过滤
     */
    private void filterByExchangeTime(DeliveryTicketSearchArgs args, BooleanQuery booleanQuery)
            throws Exception {
        // Same pattern as createTime: MAX_VALUE means unset, and the range applies to
        // exchangeTime.
        String lowTime = null;
        String hiTime = null;
        if (args.getExchangeBeginTime() != Long.MAX_VALUE) {
            lowTime = DateUtil.getLongDate(new Timestamp(args.getExchangeBeginTime()));
        }
        if (args.getExchangeEndTime() != Long.MAX_VALUE) {
            hiTime = DateUtil.getLongDate(new Timestamp(args.getExchangeEndTime()));
        }

        // 换货时间-过滤查询
        if (lowTime != null || hiTime != null) {
            TermRangeQuery range = new TermRangeQuery("exchangeTime", lowTime, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 基于【有效开始时间】过滤
     */
    private void filterByEffectiveBeginTime(DeliveryTicketSearchArgs args, BooleanQuery booleanQuery)
            throws Exception {
        // The _b and _e arguments are the low and high ends of a range on the effective start
        // time, which is stored as effectiveTimeBegin.
        String lowTime = null;
        String hiTime = null;
        if (args.getEffectiveBeginTime_b() != Long.MAX_VALUE) {
            lowTime = DateUtil.getLongDate(new Timestamp(args.getEffectiveBeginTime_b()));
        }
        if (args.getEffectiveBeginTime_e() != Long.MAX_VALUE) {
            hiTime = DateUtil.getLongDate(new Timestamp(args.getEffectiveBeginTime_e()));
        }

        // 有效开始时间-过滤查询
        if (lowTime != null || hiTime != null) {
            TermRangeQuery range = new TermRangeQuery("effectiveTimeBegin", lowTime, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 基于【有效结束时间】过滤
     */
    private void filterByEffectiveEndTime(DeliveryTicketSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        // Range on the effective end time, stored as effectiveTimeEnd; _b is the low end and _e
        // the high end.
        String lowTime = null;
        String hiTime = null;
        if (args.getEffectiveEndTime_b() != Long.MAX_VALUE) {
            lowTime = DateUtil.getLongDate(new Timestamp(args.getEffectiveEndTime_b()));
        }
        if (args.getEffectiveEndTime_e() != Long.MAX_VALUE) {
            hiTime = DateUtil.getLongDate(new Timestamp(args.getEffectiveEndTime_e()));
        }

        // 有效结束时间-过滤查询
        if (lowTime != null || hiTime != null) {
            TermRangeQuery range = new TermRangeQuery("effectiveTimeEnd", lowTime, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 基于【激活时间】过滤
     */
    private void filterByActivatedTime(DeliveryTicketSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        // Tickets indexed without an activation time lack activatedTime and so fall outside any
        // range set here.
        String lowTime = null;
        String hiTime = null;
        if (args.getActivatedBeginTime() != Long.MAX_VALUE) {
            lowTime = DateUtil.getLongDate(new Timestamp(args.getActivatedBeginTime()));
        }
        if (args.getActivatedEndTime() != Long.MAX_VALUE) {
            hiTime = DateUtil.getLongDate(new Timestamp(args.getActivatedEndTime()));
        }

        // 激活时间-过滤查询
        if (lowTime != null || hiTime != null) {
            TermRangeQuery range = new TermRangeQuery("activatedTime", lowTime, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 基于【退货时间】过滤
     */
    private void filterByReturnStatusTime(DeliveryTicketSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        // Same bound rules as the other time filters, applied to returnStatusTime, which is
        // indexed only when the ticket has that time.
        String lowTime = null;
        String hiTime = null;
        if (args.getReturnStatusBeginTime() != Long.MAX_VALUE) {
            lowTime = DateUtil.getLongDate(new Timestamp(args.getReturnStatusBeginTime()));
        }
        if (args.getReturnStatusEndTime() != Long.MAX_VALUE) {
            hiTime = DateUtil.getLongDate(new Timestamp(args.getReturnStatusEndTime()));
        }

        // 退货时间-过滤查询
        if (lowTime != null || hiTime != null) {
            TermRangeQuery range = new TermRangeQuery("returnStatusTime", lowTime, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

}
