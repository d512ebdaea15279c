/*
 * Translates DeliveryRuleSearchArgs into search-client queries over the fields that
 * DeliveryRuleDocumentBuilder indexes. buildQuery gathers the name-like criteria, mostly as text
 * queries, and falls back to match-all when none is set; buildFilter gathers exact-value criteria
 * such as ids, states, order types and time ranges. Each filterBy method reads one argument,
 * returns without change when it is blank or unset, and otherwise adds one MUST clause to the
 * BooleanQuery passed in, so all given criteria are combined with AND. One lazily created instance
 * is shared through getInstance, and the class keeps no per-request state.
 */
package net.taltevan.isone.lucene.search.deliveryrule;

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
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.order.bean.OrderType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 配送规则搜索查询框
 */
public class DeliveryRuleQueryBuilder implements QueryBuilder {
    /**
     * Private so that instances are obtained only through getInstance.
     */
    private DeliveryRuleQueryBuilder() {
    }

    /**
     * volatile so that a thread reading it outside the lock sees a fully constructed instance.
     */
    private static volatile DeliveryRuleQueryBuilder builder;
    /**
     * Monitor object used to serialize the first creation of the instance.
     */
    private static String LOCK_KEY = "DeliveryRuleQueryBuilder";

    /**
     * Double-checked creation: the first check skips locking once the instance exists, and the
     * second, inside the lock, stops two threads that both saw null from each building one.
     */
    public static DeliveryRuleQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        synchronized (LOCK_KEY) {
            if (builder != null) {
                return builder;
            }
            builder = new DeliveryRuleQueryBuilder();
        }
        return builder;
    }

    private Log log = LogFactory.getLog(DeliveryRuleQueryBuilder.class);

    @Override
    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        // The cast throws ClassCastException if the caller passes arguments of another SearchArgs
        // type.
        DeliveryRuleSearchArgs delSearchArgs = (DeliveryRuleSearchArgs) searchArgs;
        BooleanQuery resultBooleanQuery = new BooleanQuery();
        BooleanQuery resultQuery = resultBooleanQuery;

        //只需要定义的各个字段的query，在下面代入进去就行了
        BooleanQuery.setMaxClauseCount(16384); //避免最多子句数量异常

//创建者登陆帐号
        filterByCreatorLoginId(delSearchArgs, resultQuery);
//创建者
        filterByCreatorName(delSearchArgs, resultQuery);
//修改者登陆帐号
        filterByModifierLoginId(delSearchArgs, resultQuery);
//修改者
        filterByModifierName(delSearchArgs, resultQuery);
        // Each call adds at most one MUST clause; the order of these calls changes only the clause
        // order in the logged string, not which documents match.
        filterByName(delSearchArgs, resultQuery);
        filterByMerName(delSearchArgs, resultQuery);
        filterByDelWayName(delSearchArgs, resultQuery);
        filterByRegionName(delSearchArgs, resultQuery);
        filterByRemark(delSearchArgs, resultQuery);
        filterByCalcDesc(delSearchArgs, resultQuery);
        // With no text criteria the BooleanQuery would have no clauses, so match-all is added and
        // an unfiltered search returns every document.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        // The full query text is logged at info level on every call.
        log.info(resultQuery.toString());
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        // Unlike buildQuery, no match-all is added here, so when no filter argument is set the
        // returned BooleanQuery has no clauses.
        DeliveryRuleSearchArgs delSearchArgs = (DeliveryRuleSearchArgs) searchArgs;
        BooleanQuery resultBooleanQuery = new BooleanQuery();
        BooleanQuery resultQuery = resultBooleanQuery;
//id
        filterById(delSearchArgs, resultQuery);
//商家ID
        filterByMerchantId(delSearchArgs, resultQuery);
//        regionId    -来源includeRegion
        filterByRegionId(delSearchArgs, resultQuery);
//配送方式ID
        filterByDelWayId(delSearchArgs, resultQuery);
//是否启用
        filterByEnableState(delSearchArgs, resultQuery);
//是否允许货到付款
        filterByEnableCOD(delSearchArgs, resultQuery);
//orderType -- 订单类型名称
        filterByOrderTypes(delSearchArgs, resultQuery);
//创建者ID
        filterByCreatorId(delSearchArgs, resultQuery);
//修改者ID
        filterByModifierId(delSearchArgs, resultQuery);

//创建时间
        filterByCreateTime(delSearchArgs, resultQuery);
//最近修改时间
        filterByModifyTime(delSearchArgs, resultQuery);
//配送模版Id
        filterByDeliveryTemplateId(delSearchArgs, resultQuery);

        log.info(resultQuery.toString());
        return resultQuery;
    }

    /**
     * id
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterById(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        // Exact term match on the rule id.
        String id = delSearchArgs.getId();
        if (StringUtils.isBlank(id)) {
            return;
        }
        net.taltevan.discovery.search.client.query.Query query = new TermQuery(new Term(DeliveryRuleSearchFields.Keyword.ID, id));
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 配送规则名称
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByName(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        // Text query on the field the document builder fills from the rule name.
        String name = delSearchArgs.getName();
        if (StringUtils.isBlank(name)) {
            return;
        }
        LuceneTextQuery query = new LuceneTextQuery(DeliveryRuleSearchFields.Keyword.NAME, name);
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 配送规则描述
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByRemark(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        // Uses TermQuery rather than the text query used for the other _text fields, so the
        // argument is matched as one single term.
        String remark = delSearchArgs.getRemark();
        if (StringUtils.isBlank(remark)) {
            return;
        }
        net.taltevan.discovery.search.client.query.Query query = new TermQuery(new Term(DeliveryRuleSearchFields.Keyword.REMARK, remark));
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 配送规则计算描述
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByCalcDesc(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String calcDesc = delSearchArgs.getCalcDesc();
        if (StringUtils.isBlank(calcDesc)) {
            return;
        }
        LuceneTextQuery query = new LuceneTextQuery(DeliveryRuleSearchFields.Keyword.CALC_DESC, calcDesc);
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 商家ID
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByMerchantId(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        // Exact term on the merchant id stored from the rule's merchantId.
        String merId = delSearchArgs.getMerId();
        if (StringUtils.isBlank(merId)) {
            return;
        }
        net.taltevan.discovery.search.client.query.Query query = new TermQuery(new Term(DeliveryRuleSearchFields.Keyword.MER_ID, merId));
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 可配送的区域ID
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByRegionId(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        // Matches against regionId_multiValued, which holds each id from the region column paths
        // the document builder collected, so any id on those paths matches the rule.
        String regionId = delSearchArgs.getRegionId();
        if (StringUtils.isBlank(regionId)) {
            return;
        }
        net.taltevan.discovery.search.client.query.Query query = new TermQuery(new Term(DeliveryRuleSearchFields.Keyword.REGION_ID, regionId));
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 可配送的区域名称
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByRegionName(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) throws Exception {
        // Text query on the region name field.
        String regionName = delSearchArgs.getRegionName();
        if (StringUtils.isBlank(regionName)) {
            return;
        }
        LuceneTextQuery query = new LuceneTextQuery(DeliveryRuleSearchFields.Keyword.REGION_NAME, regionName);
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 配送方式Id
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByDelWayId(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        // Exact term on the delivery way id.
        String delWayId = delSearchArgs.getDelWayId();
        if (StringUtils.isBlank(delWayId)) {
            return;
        }
        net.taltevan.discovery.search.client.query.Query query = new TermQuery(new Term(DeliveryRuleSearchFields.Keyword.DELIVERY_WAY_ID, delWayId));
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 配送方式名称
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByDelWayName(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String delWayName = delSearchArgs.getDelWayName();
        if (StringUtils.isBlank(delWayName)) {
            return;
        }
        LuceneTextQuery query = new LuceneTextQuery(DeliveryRuleSearchFields.Keyword.DELIVERY_WAY_NAME, delWayName);
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 启用状态
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByEnableState(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        // Matched as a term against the indexed state string, which the document builder defaults
        // to "0" when blank.
        String enableState = delSearchArgs.getEnableState();
        if (StringUtils.isBlank(enableState)) {
            return;
        }
        net.taltevan.discovery.search.client.query.Query query = new TermQuery(new Term(DeliveryRuleSearchFields.Keyword.ENABLE_STATE, enableState));
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 是否允许货到付款
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByEnableCOD(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        // Matched as a term against the indexed value, which defaults to "1" when the rule leaves
        // it blank.
        String enableCOD = delSearchArgs.getEnableCOD();
        if (StringUtils.isBlank(enableCOD)) {
            return;
        }
        net.taltevan.discovery.search.client.query.Query query = new TermQuery(new Term(DeliveryRuleSearchFields.Keyword.ENABLE_COD, enableCOD));
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 创建时间
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByCreateTime(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        // Long.MIN_VALUE and Long.MAX_VALUE mean the bound is unset; a set bound is formatted with
        // DateUtil.getLongDate, the same call used at index time, so the range compares like
        // strings. An unset bound stays null and leaves that side open, and both ends are
        // inclusive; with only the begin set the range runs from that time upward, and with
        // neither set no clause is added.
        String low = null;
        String high = null;
        long beginCreateTime = delSearchArgs.getBeginCreateTime();
        long endCreateTime = delSearchArgs.getEndCreateTime();
        boolean needFilter = Boolean.FALSE;
        if (beginCreateTime != Long.MIN_VALUE) {
            low = DateUtil.getLongDate(new Timestamp(beginCreateTime));
            needFilter = Boolean.TRUE;
        }
        if (endCreateTime != Long.MAX_VALUE) {
            high = DateUtil.getLongDate(new Timestamp(endCreateTime));
            needFilter = Boolean.TRUE;
        }
        if (needFilter) {
            net.taltevan.discovery.search.client.query.Query query = new TermRangeQuery(DeliveryRuleSearchFields.Numeric.CREATE_TIME, low, high, true, true);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 最近修改时间
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByModifyTime(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        // Same rules as filterByCreateTime, applied to the last modify time field.
        String low = null;
        String high = null;
        long beginModifyTime = delSearchArgs.getBeginModifyTime();
        long endModifyTime = delSearchArgs.getEndModifyTime();
        boolean needFilter = Boolean.FALSE;
        if (beginModifyTime != Long.MIN_VALUE) {
            low = DateUtil.getLongDate(new Timestamp(beginModifyTime));
            needFilter = Boolean.TRUE;
        }
        if (endModifyTime != Long.MAX_VALUE) {
            high = DateUtil.getLongDate(new Timestamp(endModifyTime));
            needFilter = Boolean.TRUE;
        }
        if (needFilter) {
            net.taltevan.discovery.search.client.query.Query query = new TermRangeQuery(DeliveryRuleSearchFields.Numeric.MODIFY_TIME, low, high, true, true);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 创建人ID
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByCreatorId(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        // Exact term on the creator id, which for older records the document builder resolved from
        // the login key.
        String creatorId = delSearchArgs.getCreatorId();
        if (StringUtils.isBlank(creatorId)) {
            return;
        }
        net.taltevan.discovery.search.client.query.Query query = new TermQuery(new Term(DeliveryRuleSearchFields.Keyword.CREATOR_ID, creatorId));
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 创建者名称
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByCreatorName(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) throws Exception {
        // Text query on the creator's name as stored or resolved at index time.
        String creatorName = delSearchArgs.getCreatorName();
        if (StringUtils.isBlank(creatorName)) {
            return;
        }
        LuceneTextQuery query = new LuceneTextQuery(DeliveryRuleSearchFields.Keyword.CREATOR_NAME, creatorName);
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 创建者登陆Id
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByCreatorLoginId(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) throws Exception {
        // Text query, not an exact term, against the creator login id field.
        String creatorLoginId = delSearchArgs.getCreatorLoginId();
        if (StringUtils.isBlank(creatorLoginId)) {
            return;
        }
        LuceneTextQuery query = new LuceneTextQuery(DeliveryRuleSearchFields.Keyword.CREATOR_LOGIN_ID, creatorLoginId);
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 最近修改人ID
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByModifierId(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        // Exact term on the last modifier id.
        String modifierId = delSearchArgs.getModifierId();
        if (StringUtils.isBlank(modifierId)) {
            return;
        }
        net.taltevan.discovery.search.client.query.Query query = new TermQuery(new Term(DeliveryRuleSearchFields.Keyword.MODIFIER_ID, modifierId));
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 最近修改人名称
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByModifierName(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) throws Exception {
        // Text query on the last modifier's name.
        String modifierName = delSearchArgs.getModifierName();
        if (StringUtils.isBlank(modifierName)) {
            return;
        }
        LuceneTextQuery query = new LuceneTextQuery(DeliveryRuleSearchFields.Keyword.MODIFIER_NAME, modifierName);
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 商铺名称
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByMerName(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) throws Exception {
        // Text query on the merchant name, which exists only for rules whose merchant had a
        // non-blank name_cn.
        String merName = delSearchArgs.getMerName();
        if (StringUtils.isBlank(merName)) {
            return;
        }
        LuceneTextQuery query = new LuceneTextQuery(DeliveryRuleSearchFields.Keyword.MER_NAME, merName);
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 最近修改人登陆Id
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByModifierLoginId(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) throws Exception {
        // Text query against the last modifier login id field.
        String modifierLoginId = delSearchArgs.getModifierLoginId();
        if (StringUtils.isBlank(modifierLoginId)) {
            return;
        }
        LuceneTextQuery query = new LuceneTextQuery(DeliveryRuleSearchFields.Keyword.MODIFIER_LOGIN_ID, modifierLoginId);
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

    /**
     * 订单类型
     *
     * @param delSearchArgs
     * @param booleanQuery
     */
    public void filterByOrderTypes(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        // Each OrderType's name() becomes a SHOULD term inside a sub-query that is added as MUST,
        // so at least one listed type has to match: [A, B] gives (orderType:A OR orderType:B). A
        // rule matches only where its indexed order type name string equals the enum constant's
        // name.
        OrderType[] orderTypes = delSearchArgs.getOrderTypes();
        if (orderTypes == null || orderTypes.length == 0) {
            return;
        }
        BooleanQuery subQuery = new BooleanQuery();
        for (OrderType orderType : orderTypes) {
            net.taltevan.discovery.search.client.query.Query query = new TermQuery(new Term(DeliveryRuleSearchFields.Keyword.ORDER_TYPE, orderType.name()));
            subQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
    }

    /**
     * Only rules of the "head_merchant" merchant get this field indexed, so setting this filter
     * limits results to those rules.
     */
    public void filterByDeliveryTemplateId(DeliveryRuleSearchArgs delSearchArgs, BooleanQuery booleanQuery) {
        String deliveryTemplateId = delSearchArgs.getDeliveryTemplateId();
        if (StringUtils.isBlank(deliveryTemplateId)) {
            return;
        }
        net.taltevan.discovery.search.client.query.Query query = new TermQuery(new Term(DeliveryRuleSearchFields.Keyword.DELIVERYTEMPLATE_ID, deliveryTemplateId));
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }
}
