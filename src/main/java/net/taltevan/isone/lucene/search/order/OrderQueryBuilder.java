/*
 * Turns order search arguments into query objects for the order index. getInstance hands out one
 * lazily created builder. buildQuery produces a scoring query that holds only the id, or match-all
 * when no id is given. buildFilter passes one BooleanQuery through a long series of helpers, and
 * each helper appends at most a few clauses to it. Most helpers do nothing while their argument is
 * unset (a blank string, null, an empty list or a sentinel number), and otherwise add a MUST or
 * MUST_NOT clause. Any-of and none-of lists become a nested BooleanQuery of SHOULD clauses.
 */
package net.taltevan.isone.lucene.search.order;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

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
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class OrderQueryBuilder implements QueryBuilder {
    /**
     * Holds the single shared builder; it is set on the first getInstance call and returned
     * unchanged after that. The builder keeps no per-search state, so one instance can serve every
     * caller.
     */
    private static OrderQueryBuilder builder;
    /**
     * Receives the text form of every query that buildQuery and buildFilter produce, logged at
     * info level.
     */
    private Log log = LogFactory.getLog(OrderQueryBuilder.class);

    /**
     * Private so that instances come only from getInstance.
     */
    private OrderQueryBuilder() {
    }

    /**
     * Because the method is synchronized, the null check and the assignment run as one step, so
     * two threads calling at first use cannot each create a builder. Every later call still takes
     * the lock before it returns the stored instance.
     */
    public static synchronized OrderQueryBuilder getInstance() {
        if (null != builder) {
            return builder;
        }
        builder = new OrderQueryBuilder();
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs orderSearchArgs) throws Exception {
        // The cast requires an OrderSearchArgs; any other SearchArgs type fails here with
        // ClassCastException before any query is built.
        OrderSearchArgs varOrderSearchArgs = (OrderSearchArgs) orderSearchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // Called on the class rather than on resultQuery, so the limit is not a property of this
        // one query object. It is set before any clause is added.
        BooleanQuery.setMaxClauseCount(16384);
        // Only the id shapes the scoring query. buildFilter applies the same id again, so an id
        // search constrains both the query and the filter.
        filterById(varOrderSearchArgs, resultQuery);
        // With no id the query has no clauses, so a match-all MUST clause is added and the filter
        // alone narrows the hits. For example, id "A1" gives one TermQuery on id, while a blank id
        // gives MatchAllDocsQuery.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }

        // Logs the final query text on every call, at info level.
        log.info(resultQuery.toString());
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs args) throws Exception {
        // Same cast rule as buildQuery: the args must be an OrderSearchArgs, or a
        // ClassCastException is thrown here.
        OrderSearchArgs varOrderSearchArgs = (OrderSearchArgs) args;

        // Every helper below appends to this one BooleanQuery. No helper reads or removes what
        // another added, so each call depends only on its own arguments.
        BooleanQuery resultQuery = new BooleanQuery();

        // Id and notId both target the id field. Giving both the same value adds a MUST and a
        // MUST_NOT on one term, which no document can satisfy.
        filterById(varOrderSearchArgs, resultQuery);
        filterByNotId(varOrderSearchArgs, resultQuery);
        filterByMerger(varOrderSearchArgs, resultQuery);
        filterByLoginId(varOrderSearchArgs, resultQuery);
        filterByAliasCode(varOrderSearchArgs, resultQuery);
        filterByAliasCodeAnalyzed(varOrderSearchArgs, resultQuery);
        // orderType, withoutOrderTypes and orderTypes all work on the orderType field and end up
        // as separate top-level clauses. A single type and a type list given together must
        // therefore both hold.
        filterByOrderType(varOrderSearchArgs, resultQuery);
        filterByWithoutOrderTypes(varOrderSearchArgs, resultQuery);
        filterByOrderTypes(varOrderSearchArgs, resultQuery);
        // orderSource, orderSources and withoutOrderSources likewise all target the orderSource
        // field and are combined as independent clauses.
        filterByOrderSource(varOrderSearchArgs, resultQuery);
        filterByOrderSources(varOrderSearchArgs, resultQuery);
        filterByWithoutOrderSources(varOrderSearchArgs,resultQuery);
        filterByCreateUserId(varOrderSearchArgs, resultQuery);
        //电子商城订单参数
        filterByMerchantId(varOrderSearchArgs, resultQuery);
        filterByBuyerId(varOrderSearchArgs, resultQuery);
        // merchantId, handled just above, and sellerId both become MUST terms on the sellerId
        // field. Setting both to different values requires a document to carry both values.
        filterBySellerId(varOrderSearchArgs, resultQuery);
        filterByBuyerName(varOrderSearchArgs, resultQuery);
        filterBySellerName(varOrderSearchArgs, resultQuery);
        filterByCreateUserName(varOrderSearchArgs, resultQuery);
        filterByCreatePhone(varOrderSearchArgs, resultQuery);
        filterByKeyword(varOrderSearchArgs, resultQuery);
        
        // The state-pair helpers form three groups: require one pair or all listed pairs, forbid
        // one pair or any listed pair, and require at least one of a list.
        filterByOrderStateType2OrderState(varOrderSearchArgs, resultQuery);
        filterByOrderStateType2OrderStates(varOrderSearchArgs, resultQuery);
        
        filterByNotHasOrderStateType2OrderState(varOrderSearchArgs, resultQuery);
        filterByNotHasOrderStateType2OrderStates(varOrderSearchArgs, resultQuery);
        filterByOrHasOrderStateType2OrderStates(varOrderSearchArgs, resultQuery);
        
        filterByOrderState(varOrderSearchArgs, resultQuery);
        filterByColumnId(varOrderSearchArgs, resultQuery);
        //电子商城订单参数
        filterByOrderColumnId(varOrderSearchArgs, resultQuery);
        filterByOrderColumnIds(varOrderSearchArgs, resultQuery);
        // The time-range helpers that follow leave a side open while its bound is still at the
        // Long.MIN_VALUE or Long.MAX_VALUE sentinel. They add nothing when both bounds are at
        // their sentinels.
        filterByCreateTime(varOrderSearchArgs, resultQuery);
        filterByPayTime(varOrderSearchArgs, resultQuery);
        filterByFinishTime(varOrderSearchArgs, resultQuery);
        filterByConfirmTime(varOrderSearchArgs, resultQuery);
        filterByShippedTime(varOrderSearchArgs, resultQuery);
        filterBySignedTime(varOrderSearchArgs, resultQuery);
        filterByEstDelTime(varOrderSearchArgs, resultQuery);
        // Product amount is compared as a term range. The name, id, obj and sku helpers after it
        // match product fields, some of them multi-valued.
        filterByProductAmount(varOrderSearchArgs, resultQuery);
        filterByProductName(varOrderSearchArgs, resultQuery);
        filterByProductId(varOrderSearchArgs, resultQuery);
        //电子商城订单参数
        filterByObjId(varOrderSearchArgs, resultQuery);
        filterByProductSkuId(varOrderSearchArgs, resultQuery);
        filterByProductRealSkuId(varOrderSearchArgs, resultQuery);
        filterByNeedInvoice(varOrderSearchArgs, resultQuery);
        filterByInvoiceType(varOrderSearchArgs, resultQuery);
        filterByRegionId(varOrderSearchArgs, resultQuery);
        filterByPurchaserName(varOrderSearchArgs, resultQuery);
        filterByPurchaserPhone(varOrderSearchArgs, resultQuery);
        filterByDeliveryRuleName(varOrderSearchArgs, resultQuery);
        filterByDeliveryWay(varOrderSearchArgs, resultQuery);
        // The price helpers take -1 as the "unset" value for either bound, not the Long sentinels
        // that the time helpers use.
        filterByPrice(varOrderSearchArgs, resultQuery);

        filterByDeliveryPrice(varOrderSearchArgs, resultQuery);
        filterByProcessName(varOrderSearchArgs, resultQuery);
        filterByDeliveryReg(varOrderSearchArgs, resultQuery);
        filterByPayment(varOrderSearchArgs, resultQuery);
        // Payment, pay interface, refundment and refund interface each treat the string "-1" as
        // "no choice" and skip it.
        filterByPayInterfaceId(varOrderSearchArgs, resultQuery);
        filterByRefundment(varOrderSearchArgs, resultQuery);
        filterByRefundInterfaceId(varOrderSearchArgs, resultQuery);
        //payInterfaceIds同在多个支付接口
        filterByPayInterfaceList(varOrderSearchArgs, resultQuery);
        filterByInvoiceHead(varOrderSearchArgs, resultQuery);
        //电子商城配送点
        filterByIsDeliveryPoint(varOrderSearchArgs, resultQuery);
        filterByDeliveryPointId(varOrderSearchArgs, resultQuery);
        filterByDeliveryPointCode(varOrderSearchArgs, resultQuery);
        filterByDeliveryPointRegionId(varOrderSearchArgs, resultQuery);
        filterByExcludeDeliveryWay(varOrderSearchArgs, resultQuery);
        filterByExcludePayment(varOrderSearchArgs, resultQuery);
        filterByIsGenerateChange(varOrderSearchArgs,resultQuery);
        filterByIsGenerateCancel(varOrderSearchArgs,resultQuery);
        filterByIsApplyAfterService(varOrderSearchArgs, resultQuery);
        // The organization and column-path helpers resolve each id through the column service, so
        // a long column list costs one path lookup per entry.
        filterByOrganizationPath(varOrderSearchArgs, resultQuery);
        
        filterByMainColumnPath(varOrderSearchArgs, resultQuery);
        filterByOtherColumnPath(varOrderSearchArgs, resultQuery);
        filterByMainColumnPaths(varOrderSearchArgs, resultQuery);
        filterByOtherColumnPaths(varOrderSearchArgs, resultQuery);
        filterByOrderStateRecord(varOrderSearchArgs, resultQuery);
        filterByOrderRejected(varOrderSearchArgs, resultQuery);
        //other
        filterByOtherParams(varOrderSearchArgs, resultQuery);
        //电子商城订单参数
        filterByIsCps(varOrderSearchArgs, resultQuery);
        filterByTuiKId(varOrderSearchArgs, resultQuery);
        filterByValidateCode(varOrderSearchArgs, resultQuery);
        filterByPromotionId(varOrderSearchArgs, resultQuery);
        filterByIsPromotion(varOrderSearchArgs, resultQuery);
        filterByCreateIP(varOrderSearchArgs, resultQuery);
        filterByPromotionUserPhone(varOrderSearchArgs, resultQuery);
        filterByIsPromotionOrder(varOrderSearchArgs, resultQuery);
        filterByBuyerMobile(varOrderSearchArgs, resultQuery);
        filterBybShopId(varOrderSearchArgs, resultQuery);
        filterByAppointedServiceId(varOrderSearchArgs, resultQuery);
        filterByLastModifyTime(varOrderSearchArgs, resultQuery);
        filterByProductColumnId(varOrderSearchArgs, resultQuery);
        filterByProductColumnIds(varOrderSearchArgs, resultQuery);
        filterByFastDeliveryTime(varOrderSearchArgs, resultQuery);
        filterByNeedSend(varOrderSearchArgs, resultQuery);
        filterByExOrderSource(varOrderSearchArgs, resultQuery);
        filterBySettlementId(varOrderSearchArgs, resultQuery);
        filterByCreateSettlement(varOrderSearchArgs, resultQuery);
        filterByHasRejected(varOrderSearchArgs, resultQuery);
        filterByHasShorted(varOrderSearchArgs, resultQuery);
        filterByIsGift(varOrderSearchArgs, resultQuery);
        filterByReceiverUserId(varOrderSearchArgs, resultQuery);
        // The same id is accepted in either the buyerId or the receiverUserId field. This is
        // unlike buyerId and buyerIds, which constrain buyerId alone.
        filterByBuyerOrReceiverUserId(varOrderSearchArgs, resultQuery);
        filterByReceiverCompleted(varOrderSearchArgs, resultQuery);
        filterByBuyerIds(varOrderSearchArgs, resultQuery);
        filterBySellerIds(varOrderSearchArgs, resultQuery);
        filterByResellerId(varOrderSearchArgs, resultQuery);
        filterByAppointedServiceApply(varOrderSearchArgs, resultQuery);
        filterByPromotionApply(varOrderSearchArgs, resultQuery);
        filterBySplitted(varOrderSearchArgs, resultQuery);
        filterByUserDeleteState(varOrderSearchArgs, resultQuery);
        filterByRelOrderId(varOrderSearchArgs, resultQuery);
        filterByDeliveredTime(varOrderSearchArgs, resultQuery);
        filterByRefundState(varOrderSearchArgs, resultQuery);
        filterByBuyerReviewState(varOrderSearchArgs, resultQuery);

        // There is no match-all fallback here. When no argument is set, the filter is an empty
        // BooleanQuery, and the search client decides what that matches.
        log.info(resultQuery.toString());
        return resultQuery;
    }


    private void filterByOrderRejected(OrderSearchArgs orderSearchArgs,
                                       BooleanQuery booleanQuery) throws Exception {
        // A blank value means the criterion is not requested. Any other string is matched as one
        // exact term in isRejected, so the caller must pass the value in the form it was indexed.
        if (StringUtils.isNotBlank(orderSearchArgs.getRejected())) {
            Query query = new TermQuery(new Term("isRejected", orderSearchArgs.getRejected()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByAppointedServiceApply(OrderSearchArgs orderSearchArgs,
                                               BooleanQuery booleanQuery) throws Exception {
        // Same blank-means-off rule; a non-blank value must equal the indexed
        // appointedServiceApply term exactly.
        if (StringUtils.isNotBlank(orderSearchArgs.getAppointedServiceApply())) {
            Query query = new TermQuery(new Term("appointedServiceApply", orderSearchArgs.getAppointedServiceApply()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByPromotionApply(OrderSearchArgs orderSearchArgs,
                                        BooleanQuery booleanQuery) throws Exception {
        // Exact term on promotionApply; a blank value adds no clause.
        if (StringUtils.isNotBlank(orderSearchArgs.getPromotionApply())) {
            Query query = new TermQuery(new Term("promotionApply", orderSearchArgs.getPromotionApply()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterBySplitted(OrderSearchArgs orderSearchArgs,
                                  BooleanQuery booleanQuery) throws Exception {
        // Exact term on splitted; a blank value adds no clause.
        if (StringUtils.isNotBlank(orderSearchArgs.getSplitted())) {
            Query query = new TermQuery(new Term("splitted", orderSearchArgs.getSplitted()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByUserDeleteState(OrderSearchArgs orderSearchArgs,
                                         BooleanQuery booleanQuery) throws Exception {
        // Exact term on userDeleteState; a blank value adds no clause.
        if (StringUtils.isNotBlank(orderSearchArgs.getUserDeleteState())) {
            Query query = new TermQuery(new Term("userDeleteState", orderSearchArgs.getUserDeleteState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrderStateRecord(OrderSearchArgs orderSearchArgs,
                                          BooleanQuery booleanQuery) throws Exception {
        // The list is iterated without a null check, so OrderSearchArgs must supply a list. An
        // empty list adds no clause.
        List<JSONObject> orderStateRecord = orderSearchArgs.getOrderStateRecord();
        for (JSONObject orderState : orderStateRecord) {
            // optString gives an empty string for a missing key, so a record without state or
            // stateType still builds a field name from whichever parts remain.
            String orderStateName = orderState.optString("state");
            String stateTypeName = orderState.optString("stateType");
            // optLong returns 0 for a missing beginTime, so such a record gets a lower bound at
            // epoch 0, while a missing endTime defaults to Long.MAX_VALUE. Long.MIN_VALUE or
            // Long.MAX_VALUE leaves that side of the range open (null).
            long beginTime = orderState.optLong("beginTime");
            long endTime = orderState.optLong("endTime", Long.MAX_VALUE);
            String low = null;
            String high = null;

            if (beginTime != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(beginTime));
            }
            if (endTime != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(endTime));
            }
            // The field name joins stateType, state and "Time" with no separator; stateType "pay"
            // with state "DONE" gives payDONETime. Each record adds its own MUST range, so several
            // records must all hold at once.
            TermRangeQuery range = new TermRangeQuery(stateTypeName + orderStateName + "Time", low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    private void filterById(OrderSearchArgs orderSearchArgs,
                            BooleanQuery booleanQuery) throws Exception {
        // Exact id term. This helper is called from both buildQuery and buildFilter.
        if (StringUtils.isNotBlank(orderSearchArgs.getId())) {
            Query query = new TermQuery(new Term("id", orderSearchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByNotId(OrderSearchArgs orderSearchArgs,
                               BooleanQuery booleanQuery) throws Exception {
        // Excludes one order: a MUST_NOT on the same id field. For example, notId "42" drops that
        // order and keeps every other one that the remaining clauses accept.
        if (StringUtils.isNotBlank(orderSearchArgs.getNotId())) {
            Query query = new TermQuery(new Term("id", orderSearchArgs.getNotId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST_NOT);
        }
    }

    private void filterByMerger(OrderSearchArgs orderSearchArgs,
                                BooleanQuery booleanQuery) throws Exception {
        // The merger flag is matched as an exact term in isMerger; a blank value adds no clause.
        if (StringUtils.isNotBlank(orderSearchArgs.getMerger())) {
            Query query = new TermQuery(new Term("isMerger", orderSearchArgs.getMerger()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByLoginId(OrderSearchArgs orderSearchArgs,
                                 BooleanQuery booleanQuery) throws Exception {
        // Exact term on loginId; a blank value adds no clause.
        if (StringUtils.isNotBlank(orderSearchArgs.getLoginId())) {
            Query query = new TermQuery(new Term("loginId", orderSearchArgs.getLoginId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByAliasCode(OrderSearchArgs orderSearchArgs,
                                   BooleanQuery booleanQuery) throws Exception {
        // Exact, whole-value match on aliasCode. The analyzed variant below goes through a text
        // query instead, and both can apply at once.
        if (StringUtils.isNotBlank(orderSearchArgs.getAliasCode())) {
            Query query = new TermQuery(new Term("aliasCode", orderSearchArgs.getAliasCode()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByAliasCodeAnalyzed(OrderSearchArgs orderSearchArgs,
                                           BooleanQuery booleanQuery) throws Exception {
        // Goes through LuceneTextQuery on aliasCodeAnalyzed_text, so the value is treated as
        // search text rather than a single exact term.
        if (StringUtils.isNotBlank(orderSearchArgs.getAliasCodeAnalyzed())) {
            LuceneTextQuery query = new LuceneTextQuery("aliasCodeAnalyzed_text", orderSearchArgs.getAliasCodeAnalyzed());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


    private void filterByOrderStateType2OrderState(OrderSearchArgs orderSearchArgs,
                                                   BooleanQuery booleanQuery) throws Exception {
        // The pair is matched through its toString form, so that form must equal what is stored in
        // orderStateType2state_multiValued. An order passes if any of its stored values equals it.
        OrderStateType2OrderState orderStateType2state = orderSearchArgs.getOrderStateType2state();
        if (null != orderStateType2state) {
            Query query = new TermQuery(new Term("orderStateType2state_multiValued", orderStateType2state.toString()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
    
    private void filterByNotHasOrderStateType2OrderState(OrderSearchArgs orderSearchArgs,
            BooleanQuery booleanQuery) throws Exception {
		// The exclusion counterpart of the single-pair filter: the same term on the same field,
		// added as MUST_NOT.
		OrderStateType2OrderState orderStateType2state = orderSearchArgs.getNotHasOrderStateType2state();
		if (null != orderStateType2state) {
		Query query = new TermQuery(new Term("orderStateType2state_multiValued", orderStateType2state.toString()));
		booleanQuery.add(query, BooleanClause.Occur.MUST_NOT);
		}
	}
    
    private void filterByOrderStateType2OrderStates(OrderSearchArgs orderSearchArgs,
            BooleanQuery booleanQuery) throws Exception {
        List<OrderStateType2OrderState> orderStateType2states = orderSearchArgs.getOrderStateType2states();
        // Each pair becomes a MUST inside the sub-query, so an order must carry every listed pair.
        // The list [A, null, B] yields two terms, and the order needs both A and B.
        if (null != orderStateType2states && orderStateType2states.size() > 0) {
        	BooleanQuery subBooleanQuery = new BooleanQuery();
        	Query query = null;
        	for (OrderStateType2OrderState ost2osTemp : orderStateType2states) {
        		// Null entries are skipped. If every entry is null, the loop adds nothing, yet the
        		// empty sub-query is still attached as MUST.
        		if (ost2osTemp == null) {
					continue;
				}
        		query = new TermQuery(new Term("orderStateType2state_multiValued", ost2osTemp.toString()));
				subBooleanQuery.add(query, BooleanClause.Occur.MUST);
			}
        	booleanQuery.add(subBooleanQuery, BooleanClause.Occur.MUST);
        }
    }
    
    private void filterByNotHasOrderStateType2OrderStates(OrderSearchArgs orderSearchArgs,
                                                       BooleanQuery booleanQuery) throws Exception {
        List<OrderStateType2OrderState> orderStateType2states = orderSearchArgs.getNotHasOrderStateType2states();
        // The pairs are combined as SHOULD inside a MUST_NOT, so an order is dropped if it carries
        // at least one listed pair. Orders carrying none of them pass.
        if (null != orderStateType2states && orderStateType2states.size() > 0) {
        	BooleanQuery subBooleanQuery = new BooleanQuery();
        	Query query = null;
        	for (OrderStateType2OrderState ost2osTemp : orderStateType2states) {
        		if (ost2osTemp == null) {
					continue;
				}
        		query = new TermQuery(new Term("orderStateType2state_multiValued", ost2osTemp.toString()));
        		subBooleanQuery.add(query, BooleanClause.Occur.SHOULD);
			}
        	booleanQuery.add(subBooleanQuery, BooleanClause.Occur.MUST_NOT);
        }
    }
    
    private void filterByOrHasOrderStateType2OrderStates(OrderSearchArgs orderSearchArgs,
    		BooleanQuery booleanQuery) throws Exception {
    	List<OrderStateType2OrderState> orderStateType2states = orderSearchArgs.getOrHasOrderStateType2states();
    	// SHOULD terms under a MUST give any-of: an order needs at least one listed pair. Null
    	// entries are skipped, as in the other list helpers.
    	if (null != orderStateType2states && orderStateType2states.size() > 0) {
    		BooleanQuery subBooleanQuery = new BooleanQuery();
    		Query query = null;
    		for (OrderStateType2OrderState ost2osTemp : orderStateType2states) {
    			if (ost2osTemp == null) {
    				continue;
    			}
    			query = new TermQuery(new Term("orderStateType2state_multiValued", ost2osTemp.toString()));
    			subBooleanQuery.add(query, BooleanClause.Occur.SHOULD);
    		}
    		booleanQuery.add(subBooleanQuery, BooleanClause.Occur.MUST);
    	}
    }

    private void filterByOrderState(OrderSearchArgs orderSearchArgs,
                                    BooleanQuery booleanQuery) throws Exception {
        // The enum's name() is the term, so the indexed orderState values must use the enum
        // constant names.
        OrderState orderState = orderSearchArgs.getOrderState();
        if (null != orderState) {
            Query query = new TermQuery(new Term("orderState_multiValued", orderState.name()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);

        }
    }


    private void filterByBuyerId(OrderSearchArgs orderSearchArgs,
                                 BooleanQuery booleanQuery) throws Exception {
        // Exact buyerId term; a blank value adds no clause. buyerIds further down can add a
        // separate any-of clause on the same field.
        String buyerId = orderSearchArgs.getBuyerId();
        if (StringUtils.isNotBlank(buyerId)) {
            Query query = new TermQuery(new Term("buyerId", buyerId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByBuyerName(OrderSearchArgs orderSearchArgs,
                                   BooleanQuery booleanQuery) throws Exception {
        String buyerName = orderSearchArgs.getBuyerName();
        if (StringUtils.isNotBlank(buyerName)) {
            // buyerName_text is matched with a plain TermQuery rather than the LuceneTextQuery
            // used for most other _text fields here, so the whole value is looked up as one term.
            Query query = new TermQuery(new Term("buyerName_text", buyerName));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
    
    private void filterByMerchantId(OrderSearchArgs orderSearchArgs,
										BooleanQuery booleanQuery) throws Exception {
    	// merchantId is matched against the sellerId field, not a merchant field of its own.
    	if (StringUtils.isNotBlank(orderSearchArgs.getMerchantId())) {
			Query query = new TermQuery(new Term("sellerId", orderSearchArgs.getMerchantId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

    private void filterBySellerId(OrderSearchArgs orderSearchArgs,
                                  BooleanQuery booleanQuery) throws Exception {
        // Exact sellerId term. It stacks with merchantId and sellerIds, which target the same
        // field.
        if (StringUtils.isNotBlank(orderSearchArgs.getSellerId())) {
            Query query = new TermQuery(new Term("sellerId", orderSearchArgs.getSellerId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterBySellerName(OrderSearchArgs orderSearchArgs,
                                    BooleanQuery booleanQuery) throws Exception {
        // Like buyerName, sellerName_text is matched as one exact TermQuery term, not as analyzed
        // text.
        if (StringUtils.isNotBlank(orderSearchArgs.getSellerName())) {
            Query query = new TermQuery(new Term("sellerName_text", orderSearchArgs.getSellerName()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


    private void filterByOrderType(OrderSearchArgs orderSearchArgs,
                                   BooleanQuery booleanQuery) throws Exception {
        // The enum constant name is the indexed term; null means no type filter.
        OrderType orderType = orderSearchArgs.getOrderType();
        if (null != orderType) {
            Query query = new TermQuery(new Term("orderType", orderType.name()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByWithoutOrderTypes(OrderSearchArgs orderSearchArgs,
										 BooleanQuery booleanQuery) throws Exception {
		// name() is called on every element, so the list must not contain null. The SHOULD terms
		// under MUST_NOT drop orders of any listed type; [A, B] removes both A and B orders.
		List<OrderType> orderTypes = orderSearchArgs.getWithoutOrderTypes();
		if (null != orderTypes && orderTypes.size() > 0) {
			BooleanQuery subQuery = new BooleanQuery();
			for (OrderType orderType : orderTypes) {
				Query query = new TermQuery(new Term("orderType", orderType.name()));
				subQuery.add(query, BooleanClause.Occur.SHOULD);
			}
			booleanQuery.add(subQuery, BooleanClause.Occur.MUST_NOT);
		}
    }
    
    private void filterByOrderTypes(OrderSearchArgs orderSearchArgs,
                                    BooleanQuery booleanQuery) throws Exception {
        // Any-of on orderType: an order passes if its type matches one of the listed names.
        // Elements must not be null.
        List<OrderType> orderTypes = orderSearchArgs.getOrderTypes();
        if (null != orderTypes && orderTypes.size() > 0)
        {
        	BooleanQuery subQuery = new BooleanQuery();
            for (OrderType orderType : orderTypes) {
            	Query query = new TermQuery(new Term("orderType", orderType.name()));
        		subQuery.add(query, BooleanClause.Occur.SHOULD);
			}
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrderSource(OrderSearchArgs orderSearchArgs,
                                     BooleanQuery booleanQuery) throws Exception {
        String orderSource = orderSearchArgs.getOrderSource();
        // Only null is treated as unset here, so an empty or whitespace string still adds a term
        // clause. This differs from the blank checks that most other helpers use.
        if (null != orderSource) {
            Query query = new TermQuery(new Term("orderSource", orderSource));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrderSources(OrderSearchArgs orderSearchArgs,
                                      BooleanQuery booleanQuery) throws Exception {
        List<String> orderSources = orderSearchArgs.getOrderSources();
        // Any-of on orderSource. The entries are used as given, with no blank or null filtering.
        if (null != orderSources && orderSources.size() > 0) {
            BooleanQuery subQuery = new BooleanQuery();
            for (String orderSource : orderSources) {
                Query query = new TermQuery(new Term("orderSource", orderSource));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByWithoutOrderSources(OrderSearchArgs orderSearchArgs,
                                             BooleanQuery booleanQuery) throws Exception {
        List<String> orderSources = orderSearchArgs.getWithoutOrderSources();
        // None-of on orderSource: an order whose source equals any entry is excluded.
        if (null != orderSources && orderSources.size() > 0) {
            BooleanQuery subQuery = new BooleanQuery();
            for (String orderSource : orderSources) {
                Query query = new TermQuery(new Term("orderSource", orderSource));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST_NOT);
        }
    }


    private void filterByColumnId(OrderSearchArgs orderSearchArgs,
                                  BooleanQuery booleanQuery) throws Exception {
        // The raw column id is matched in columnId_multiValued, with no path lookup, unlike the
        // mainColumn and otherColumn helpers.
        String rootColumnId = orderSearchArgs.getColumnId();
        if (StringUtils.isNotBlank(rootColumnId)) {
            Query query = new TermQuery(new Term("columnId_multiValued", rootColumnId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
    
    private void filterByOrderColumnId(OrderSearchArgs orderSearchArgs,
										BooleanQuery booleanQuery) throws Exception {
    	// Exact term on orderColumnId_multiValued; an order passes when any of its stored column
    	// ids equals the value.
    	String orderColumnId = orderSearchArgs.getOrderColumnId();
    	if (StringUtils.isNotBlank(orderColumnId)) {
			Query query = new TermQuery(new Term("orderColumnId_multiValued", orderColumnId));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
    }

    private void filterByOrderColumnIds(OrderSearchArgs orderSearchArgs,
										BooleanQuery booleanQuery) throws Exception {
    	List<String> orderColumnIds = orderSearchArgs.getOrderColumnIds();
    	// Any-of over orderColumnId_multiValued. It can combine with the single orderColumnId
    	// above, and then both must hold.
    	if (null != orderColumnIds && orderColumnIds.size() > 0) {
			BooleanQuery subQuery = new BooleanQuery();
			for (String orderColumnId : orderColumnIds) {
				Query query = new TermQuery(new Term("orderColumnId_multiValued", orderColumnId));
				subQuery.add(query, BooleanClause.Occur.SHOULD);
			}
			booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
		}
    }

    private void filterByCreateUserId(OrderSearchArgs orderSearchArgs,
                                      BooleanQuery booleanQuery) throws Exception {
        // The creator id is matched in the createUserId field.
        String creatorUid = orderSearchArgs.getCreatorId();
        if (StringUtils.isNotBlank(creatorUid)) {
            Query query = new TermQuery(new Term("createUserId", creatorUid));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCreateUserName(OrderSearchArgs orderSearchArgs,
                                        BooleanQuery booleanQuery) throws Exception {
        // Creator name goes through LuceneTextQuery on createUserName_text, so it is searched as
        // text rather than as an exact value.
        String creatorName = orderSearchArgs.getCreatorName();
        if (StringUtils.isNotBlank(creatorName)) {
            LuceneTextQuery query = new LuceneTextQuery("createUserName_text", creatorName);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCreatePhone(OrderSearchArgs orderSearchArgs,
                                     BooleanQuery booleanQuery) throws Exception {
        // The creator phone must equal the indexed createPhone term exactly.
        String creatorPhone = orderSearchArgs.getCreatorPhone();
        if (StringUtils.isNotBlank(creatorPhone)) {

            Query query = new TermQuery(new Term("createPhone", creatorPhone));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByNeedInvoice(OrderSearchArgs orderSearchArgs,
                                     BooleanQuery booleanQuery) throws Exception {
        // The needInvoice argument maps onto the invoiceNeed field.
        String needInvoice = orderSearchArgs.getNeedInvoice();
        if (StringUtils.isNotBlank(needInvoice)) {
            Query query = new TermQuery(new Term("invoiceNeed", needInvoice));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByInvoiceType(OrderSearchArgs orderSearchArgs,
                                     BooleanQuery booleanQuery) throws Exception {
        // Exact invoiceType term; a blank value adds no clause.
        String invoiceType = orderSearchArgs.getInvoiceType();
        if (StringUtils.isNotBlank(invoiceType)) {
            Query query = new TermQuery(new Term("invoiceType", invoiceType));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByKeyword(OrderSearchArgs args,
                                 BooleanQuery booleanQuery) throws Exception {
        String keyWord = args.getKeyword();
        if (StringUtils.isNotBlank(keyWord)) {
            // Free-text query on keyword_text, going through LuceneTextQuery rather than an exact
            // term.
            LuceneTextQuery query = new LuceneTextQuery("keyword_text", keyWord);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 按照商品名称进行查询，支持模糊和分词查询
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByProductName(OrderSearchArgs args,
                                     BooleanQuery booleanQuery) throws Exception {
        String name = args.getProductName();
        if (StringUtils.isNotBlank(name)) {
            // Product name is searched through LuceneTextQuery, whereas the sku and obj id helpers
            // use exact terms.
            LuceneTextQuery query = new LuceneTextQuery("productName_text", name);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByProductId(OrderSearchArgs orderSearchArgs,
                                   BooleanQuery booleanQuery) throws Exception {
        // Although productId_multiValued holds ids, the value goes through LuceneTextQuery rather
        // than a TermQuery.
        if (StringUtils.isNotBlank(orderSearchArgs.getProductId())) {
            LuceneTextQuery query = new LuceneTextQuery("productId_multiValued", orderSearchArgs.getProductId());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 平台编码商品标识(rsid)
     * @param orderSearchArgs
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByObjId(OrderSearchArgs orderSearchArgs,
								BooleanQuery booleanQuery) throws Exception {
    	// Exact term in objId_multiValued; an order passes when any of its stored obj ids matches.
    	if (StringUtils.isNotBlank(orderSearchArgs.getObjId())) {
			Query query = new TermQuery(new Term("objId_multiValued", orderSearchArgs.getObjId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
    
    
    private void filterByValidateCode(OrderSearchArgs orderSearchArgs,
    		BooleanQuery booleanQuery) throws Exception {
    	if (StringUtils.isNotBlank(orderSearchArgs.getValidateCode())) {
    		// The validate code is searched with LuceneTextQuery on a multi-valued field, not as
    		// an exact term.
    		LuceneTextQuery query = new LuceneTextQuery("validateCode_multiValued", orderSearchArgs.getValidateCode());
    		booleanQuery.add(query, BooleanClause.Occur.MUST);
    	}
    }

    private void filterByProductSkuId(OrderSearchArgs args,
                                      BooleanQuery booleanQuery) throws Exception {
        // The skuId is matched exactly in productSkuId_multiValued.
        String skuId = args.getSkuId();
        if (StringUtils.isNotBlank(skuId)) {
            Query query = new TermQuery(new Term("productSkuId_multiValued", skuId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByProductRealSkuId(OrderSearchArgs args,
                                          BooleanQuery booleanQuery) throws Exception {
        // The realSkuId is matched exactly in productRealSkuId_multiValued, a separate field from
        // productSkuId.
        String realSkuId = args.getRealSkuId();
        if (StringUtils.isNotBlank(realSkuId)) {
            Query query = new TermQuery(new Term("productRealSkuId_multiValued", realSkuId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByPrice(OrderSearchArgs args,
                               BooleanQuery resultQuery) {
        String orderPayMax = null;
        String orderPayMin = null;
        // -1 marks an unset bound. Any other value is converted by FullIndexUtils.padInteger
        // before it enters the string range.
        if (args.getOrderPayMax() != -1) {
            orderPayMax = FullIndexUtils.padInteger(args.getOrderPayMax());
        }
        if (args.getOrderPayMin() != -1) {
            orderPayMin = FullIndexUtils.padInteger(args.getOrderPayMin());

        }
        // A range is added only when at least one bound is set, and a null side stays open. A min
        // of 100 with a max of -1 gives [padInteger(100), open), both ends inclusive.
        if (null != orderPayMax || null != orderPayMin) {
            TermRangeQuery range = new TermRangeQuery("orderTotalPrice", orderPayMin, orderPayMax, true, true);
            resultQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    private void filterByDeliveryPrice(OrderSearchArgs args,
                                       BooleanQuery resultQuery) {
        String deliveryPayMax = null;
        String deliveryPayMin = null;
        // Same -1 sentinel and padInteger conversion as the order price, applied to
        // orderDeliveryPrice.
        if (args.getDeliveryPayMax() != -1) {
            deliveryPayMax = FullIndexUtils.padInteger(args.getDeliveryPayMax());
        }
        if (args.getDeliveryPayMin() != -1) {
            deliveryPayMin = FullIndexUtils.padInteger(args.getDeliveryPayMin());

        }
        // Both bounds at -1 add nothing; either bound alone gives a half-open inclusive range.
        if (null != deliveryPayMax || null != deliveryPayMin) {
            TermRangeQuery range = new TermRangeQuery("orderDeliveryPrice", deliveryPayMin, deliveryPayMax, true, true);
            resultQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    private void filterByPurchaserName(OrderSearchArgs args,
                                       BooleanQuery booleanQuery) throws Exception {
        // The purchaser name is searched as text in deliveryUserName_text, the delivery
        // recipient's name field.
        String purchaserName = args.getPurchaserName();
        if (StringUtils.isNotBlank(purchaserName)) {
            LuceneTextQuery query = new LuceneTextQuery("deliveryUserName_text", purchaserName);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 手机
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByPurchaserPhone(OrderSearchArgs args,
                                        BooleanQuery booleanQuery) throws Exception {
        // The purchaser phone maps to the deliveryPhone field and must match it exactly.
        String purchaserPhone = args.getPurchaserPhone();
        if (StringUtils.isNotBlank(purchaserPhone)) {
            Query query = new TermQuery(new Term("deliveryPhone", purchaserPhone));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 根据配送方式名称进行查询
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByDeliveryRuleName(OrderSearchArgs args,
                                          BooleanQuery booleanQuery) throws Exception {
        String deliveryWayName = args.getDeliveryWayName();
        if (StringUtils.isNotBlank(deliveryWayName)) {
            // The delivery way name is searched as text, while the delivery way id below uses an
            // exact term.
            LuceneTextQuery query = new LuceneTextQuery("deliveryWayName_text", deliveryWayName);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 按照配送方式编号进行查询
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByDeliveryWay(OrderSearchArgs args,
                                     BooleanQuery booleanQuery) throws Exception {
        String deliveryWayId = args.getDeliveryWayId();
        // "-1" is treated like a blank value, meaning no delivery way was chosen, so no clause is
        // added for it.
        if (StringUtils.isNotBlank(deliveryWayId) && !deliveryWayId.equals("-1")) {
            Query query = new TermQuery(new Term("deliveryWayId", deliveryWayId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByExcludeDeliveryWay(OrderSearchArgs args,
                                            BooleanQuery booleanQuery) throws Exception {
        List<String> excludeDelWayIds = args.getExcludeDelWayId();
        // None-of on deliveryWayId; it can sit alongside the single deliveryWayId MUST term above.
        if (null != excludeDelWayIds && excludeDelWayIds.size() > 0) {
            BooleanQuery subQuery = new BooleanQuery();
            for (String delWayId : excludeDelWayIds) {
                Query query = new TermQuery(new Term("deliveryWayId", delWayId));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST_NOT);
        }

    }

    /**
     * 配送区域
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByRegionId(OrderSearchArgs args,
                                  BooleanQuery booleanQuery) throws Exception {
        String regionId = args.getRegionId();
        if (StringUtils.isNotBlank(regionId)) {
            // regionId targets deliveryRegionId_multiValued. The delivery-point region helper
            // further down uses the separate deliveryRegionId field.
            Query query = new TermQuery(new Term("deliveryRegionId_multiValued", regionId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 商品数目, 由于商品数目可能是一个区间，所以index采用数字进行存储
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByProductAmount(OrderSearchArgs args,
                                       BooleanQuery booleanQuery) throws Exception {

        int amount = args.getProductAmount();
        // Zero or a negative amount adds nothing. An amount of 3 gives the term range "3" to
        // "9223372036854775807", both inclusive.
        if (amount > 0) {
            TermRangeQuery range = new TermRangeQuery("productAmount_multiValued", String.valueOf(amount), String.valueOf(Long.MAX_VALUE), true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 创建时间索引, 由于时间区分了起始和截至两个区间，所以index需要采用数字存储
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByCreateTime(OrderSearchArgs args,
                                    BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // A range is added if either bound differs from its sentinel. A set begin with end left at
        // Long.MAX_VALUE gives [getLongDate(begin), open).
        if (args.getBeginCreateTime() != Long.MIN_VALUE || args.getEndCreateTime() != Long.MAX_VALUE) {
            if (args.getBeginCreateTime() != Long.MIN_VALUE) {
                // Both bounds pass through DateUtil.getLongDate, so the createTime values must be
                // indexed in the same string form for the term range to compare them.
                low = DateUtil.getLongDate(new Timestamp(args.getBeginCreateTime()));
            }
            if (args.getEndCreateTime() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(args.getEndCreateTime()));
            }
            TermRangeQuery range = new TermRangeQuery("createTime", low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 付款时间
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByPayTime(OrderSearchArgs args,
                                 BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // Pay time follows the same sentinel rule. An unset side is left null, which makes that
        // end of the payTime range open.
        if (args.getBeginPayTime() != Long.MIN_VALUE || args.getEndPayTime() != Long.MAX_VALUE) {
            if (args.getBeginPayTime() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(args.getBeginPayTime()));
            }
            if (args.getEndPayTime() != Long.MAX_VALUE) {
                high = FullIndexUtils.padInteger(args.getEndPayTime());
                high = DateUtil.getLongDate(new Timestamp(args.getEndPayTime()));
            }
            TermRangeQuery range = new TermRangeQuery("payTime", low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }

    }

    /**
     * 订单完成时间
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByFinishTime(OrderSearchArgs args,
                                    BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // finishTime range: each bound is formatted by DateUtil.getLongDate only when it is not at
        // its sentinel.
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
     * 确认时间
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByConfirmTime(OrderSearchArgs args,
                                     BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // confirmTime range, built the same way; with both sentinels in place no clause is added.
        if (args.getBeginConfirmTime() != Long.MIN_VALUE || args.getEndConfirmTime() != Long.MAX_VALUE) {
            if (args.getBeginConfirmTime() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(args.getBeginConfirmTime()));
            }
            if (args.getEndConfirmTime() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(args.getEndConfirmTime()));
            }
            TermRangeQuery range = new TermRangeQuery("confirmTime", low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 发货时间
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByShippedTime(OrderSearchArgs args,
                                     BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // shippedTime range with inclusive ends; a single set bound gives a half-open range.
        if (args.getBeginShippedTime() != Long.MIN_VALUE || args.getEndShippedTime() != Long.MAX_VALUE) {
            if (args.getBeginShippedTime() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(args.getBeginShippedTime()));
            }
            if (args.getEndShippedTime() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(args.getEndShippedTime()));
            }
            TermRangeQuery range = new TermRangeQuery("shippedTime", low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 签收时间
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterBySignedTime(OrderSearchArgs args,
                                    BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // signedTime range; both ends are inclusive and either can be open.
        if (args.getBeginSignedTime() != Long.MIN_VALUE || args.getEndSignedTime() != Long.MAX_VALUE) {
            if (args.getBeginSignedTime() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(args.getBeginSignedTime()));
            }
            if (args.getEndSignedTime() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(args.getEndSignedTime()));
            }
            TermRangeQuery range = new TermRangeQuery("signedTime", low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 预计配送时间
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByEstDelTime(OrderSearchArgs args,
                                    BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // The estimated delivery arguments are matched against the estimatedDeliveryTime field.
        if (args.getBeginEstDelTime() != Long.MIN_VALUE || args.getEndEstDelTime() != Long.MAX_VALUE) {
            if (args.getBeginEstDelTime() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(args.getBeginEstDelTime()));
            }
            if (args.getEndEstDelTime() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(args.getEndEstDelTime()));
            }
            TermRangeQuery range = new TermRangeQuery("estimatedDeliveryTime", low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 流程编号、流程名称
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByProcessName(OrderSearchArgs args,
                                     BooleanQuery booleanQuery) throws Exception {
        // The process name is searched through LuceneTextQuery on processName_text.
        String processName = args.getProcessName();
        if (StringUtils.isNotBlank(processName)) {
            LuceneTextQuery query = new LuceneTextQuery("processName_text", processName);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByDeliveryReg(OrderSearchArgs args,
                                     BooleanQuery booleanQuery) throws Exception {
        // The deliveryReg value is searched as text in deliveryExtDelTime_text.
        String deliveryReg = args.getDeliveryReg();
        if (StringUtils.isNotBlank(deliveryReg)) {
            LuceneTextQuery query = new LuceneTextQuery("deliveryExtDelTime_text", deliveryReg);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }

    }
    
    private void filterByPayment(OrderSearchArgs args,
                                 BooleanQuery booleanQuery) throws Exception {
        String payment = args.getPayment();
        // "-1" means no payment chosen and is skipped, just like a blank value.
        if (StringUtils.isNotBlank(payment) && !payment.equals("-1")) {
            Query query = new TermQuery(new Term("payment_multiValued", payment));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByPayInterfaceId(OrderSearchArgs args,
                                        BooleanQuery booleanQuery) throws Exception {
        String payInterfaceId = args.getPayInterface();
        // A single pay interface id, with the same "-1" skip; the list version below can add a
        // second clause on this field.
        if (StringUtils.isNotBlank(payInterfaceId) && !payInterfaceId.equals("-1")) {
            Query query = new TermQuery(new Term("payInterfaceId_multiValued", payInterfaceId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByPayInterfaceList(OrderSearchArgs args,
                                          BooleanQuery booleanQuery) throws Exception {
		List<String> payInterfaceIdList = args.getPayInterfaceList();
	    // Any-of over payInterfaceId_multiValued: an order passes if it carries at least one of
	    // the listed interface ids.
	    if (null != payInterfaceIdList && payInterfaceIdList.size() > 0) {
	            BooleanQuery subQuery = new BooleanQuery();
	            for (String payInterfaceId : payInterfaceIdList) {
	            	Query query = new TermQuery(new Term("payInterfaceId_multiValued", payInterfaceId));
	            	subQuery.add(query, BooleanClause.Occur.SHOULD);
	            }
	            booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
	        }
	}

     private void filterByRefundment(OrderSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {
    	 String payment = args.getRefundment();
         // The refundment value is matched in refundment_multiValued; "-1" is skipped like a blank
         // value.
         if (StringUtils.isNotBlank(payment) && !payment.equals("-1")) {
             Query query = new TermQuery(new Term("refundment_multiValued", payment));
             booleanQuery.add(query, BooleanClause.Occur.MUST);
         }
	}

    private void filterByRefundInterfaceId(OrderSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {
    	String payInterfaceId = args.getRefundInterface();
		// The refund interface id is matched in refundInterfaceId_multiValued, with the same "-1"
		// skip.
		if (StringUtils.isNotBlank(payInterfaceId) && !payInterfaceId.equals("-1")) {
            Query query = new TermQuery(new Term("refundInterfaceId_multiValued", payInterfaceId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
	}
    
    private void filterByExcludePayment(OrderSearchArgs args,
                                        BooleanQuery booleanQuery) throws Exception {
        List<String> excludePayment = args.getExcludePaymentId();
        // None-of over payment_multiValued: an order carrying any listed payment value is
        // excluded.
        if (null != excludePayment && excludePayment.size() > 0) {
            BooleanQuery subQuery = new BooleanQuery();
            for (String payment : excludePayment) {
                Query query = new TermQuery(new Term("payment_multiValued", payment));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST_NOT);
        }
    }

    /**
     * 发票抬头
     *
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByInvoiceHead(OrderSearchArgs args,
                                     BooleanQuery booleanQuery) throws Exception {
        // The invoice header is searched as text in invoiceHeader_text.
        String invoiceHead = args.getInvoiceHeader();
        if (StringUtils.isNotBlank(invoiceHead)) {
            LuceneTextQuery query = new LuceneTextQuery("invoiceHeader_text", invoiceHead);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByIsDeliveryPoint(OrderSearchArgs args,
                                         BooleanQuery booleanQuery) throws Exception {
        // Exact isDeliveryPoint term; a blank value adds no clause.
        String isDeliveryPoint = args.getIsDeliveryPoint();
        if (StringUtils.isNotBlank(isDeliveryPoint)) {
            Query query = new TermQuery(new Term("isDeliveryPoint", isDeliveryPoint));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByDeliveryPointId(OrderSearchArgs args,
                                         BooleanQuery booleanQuery) throws Exception {
        // Exact deliveryPointId term; a blank value adds no clause.
        String deliveryPointId = args.getDeliveryPointId();
        if (StringUtils.isNotBlank(deliveryPointId)) {
            Query query = new TermQuery(new Term("deliveryPointId", deliveryPointId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByDeliveryPointCode(OrderSearchArgs args,
                                           BooleanQuery booleanQuery) throws Exception {
        // Exact deliveryPointCode term; a blank value adds no clause.
        String deliveryPointCode = args.getDeliveryPointCode();
        if (StringUtils.isNotBlank(deliveryPointCode)) {
            Query query = new TermQuery(new Term("deliveryPointCode", deliveryPointCode));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByDeliveryPointRegionId(OrderSearchArgs args,
                                               BooleanQuery booleanQuery) throws Exception {
        // Uses the single deliveryRegionId field, unlike regionId above, which targets
        // deliveryRegionId_multiValued.
        String deliveryRegionId = args.getDeliveryRegionId();
        if (StringUtils.isNotBlank(deliveryRegionId)) {
            Query query = new TermQuery(new Term("deliveryRegionId", deliveryRegionId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
    
    private void filterByIsGenerateChange(OrderSearchArgs args,
            BooleanQuery booleanQuery) throws Exception {
    	// The generate-change flag is matched in the generateChange field.
    	String isGenerateChange = args.getGenerateChange();
    	if (StringUtils.isNotBlank(isGenerateChange)) {
			Query query = new TermQuery(new Term("generateChange", isGenerateChange));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
    
    private void filterByIsGenerateCancel(OrderSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {
    	// The generate-cancel flag is matched in the generateCancel field.
    	String isGenerateCancel = args.getGenerateCancel();
    	if (StringUtils.isNotBlank(isGenerateCancel)) {
			Query query = new TermQuery(new Term("generateCancel", isGenerateCancel));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}


    private void filterByIsApplyAfterService(OrderSearchArgs args,
                                             BooleanQuery booleanQuery)
            throws Exception {
        // The after-service flag is matched in isApplyAfterService.
        String isApplyAfterService = args.getApplyAfterService();
        if (StringUtils.isNotBlank(isApplyAfterService)) {
            Query query = new TermQuery(new Term("isApplyAfterService", isApplyAfterService));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrganizationPath(OrderSearchArgs args,
                                          BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getOrganization())) {
            // The organization id is first resolved by the column service into an id path, using
            // the "rootcolumn" and "/" arguments. That path, not the raw id, is the term looked
            // up.
            String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getOrganization(), "rootcolumn", "/");
            Query query = new TermQuery(new Term("organization_multiValued", path));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMainColumnPath(OrderSearchArgs args,
                                        BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getMainColumn())) {
            // The main column id is resolved to its path the same way and matched exactly in
            // mainColumn_multiValued.
            String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getMainColumn(), "rootcolumn", "/");
            Query query = new TermQuery(new Term("mainColumn_multiValued", path));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOtherColumnPath(OrderSearchArgs args,
                                         BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getOtherColumn())) {
            // The other column id is resolved to its path and matched in otherColumn_multiValued.
            String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getOtherColumn(), "rootcolumn", "/");
            Query query = new TermQuery(new Term("otherColumn_multiValued", path));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMainColumnPaths(OrderSearchArgs args,
                                         BooleanQuery booleanQuery) throws Exception {
        List<String> mainColumns = args.getMainColumns();
        // Any-of over main column paths, with one path lookup per id. It combines with the single
        // mainColumn clause when both are set.
        if (null != mainColumns && mainColumns.size() > 0) {
            BooleanQuery subQuery = new BooleanQuery();
            for (String columnId : mainColumns) {
                String path = IsoneBaseEngine.columnService.getColumnIdPath(columnId, "rootcolumn", "/");
                Query query = new TermQuery(new Term("mainColumn_multiValued", path));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOtherColumnPaths(OrderSearchArgs args,
                                          BooleanQuery booleanQuery) throws Exception {
        List<String> otherColumns = args.getOtherColumns();
        // Any-of over otherColumn_multiValued paths, each resolved through the column service.
        if (null != otherColumns && otherColumns.size() > 0) {
            BooleanQuery subQuery = new BooleanQuery();
            for (String columnId : otherColumns) {
                String path = IsoneBaseEngine.columnService.getColumnIdPath(columnId, "rootcolumn", "/");
                Query query = new TermQuery(new Term("otherColumn_multiValued", path));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
        }
    }




    private void filterByOtherParams(OrderSearchArgs args,
                                     BooleanQuery booleanQuery) throws Exception {
        // Each map key is used directly as the field name and its value as the exact term. Every
        // entry adds its own MUST, so all entries must match.
        if(args.getOtherParams() != null && args.getOtherParams().size() > 0){
            for (Map.Entry<String,String> entry : args.getOtherParams().entrySet()){
                Query query = new TermQuery(new Term(entry.getKey(),entry.getValue()));
                booleanQuery.add(query, BooleanClause.Occur.MUST);
            }
        }
    }

    private void filterByIsCps(OrderSearchArgs args, BooleanQuery booleanQuery)
            throws Exception {
        // Exact isCps term; a blank value adds no clause.
        String isCps = args.getCps();
        if(StringUtils.isNotBlank(isCps)) {
            Query query = new TermQuery(new Term("isCps", isCps));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    
    private void filterByTuiKId(OrderSearchArgs args, BooleanQuery booleanQuery)
            throws Exception {
        // The tuiKId argument is matched in the field named tuiKeId.
        String tuiKId = args.getTuiKId();
        if(StringUtils.isNotBlank(tuiKId)) {
            Query query = new TermQuery(new Term("tuiKeId", tuiKId));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByPromotionId(OrderSearchArgs orderSearchArgs,
            BooleanQuery booleanQuery) throws Exception {
    	// Exact promotionId term; a blank value adds no clause.
    	if (StringUtils.isNotBlank(orderSearchArgs.getPromotionId())) {
    		Query query = new TermQuery(new Term("promotionId", orderSearchArgs.getPromotionId()));
    		booleanQuery.add(query, BooleanClause.Occur.MUST);
    	}
    }
    
    private void filterByIsPromotion(OrderSearchArgs orderSearchArgs,
			BooleanQuery booleanQuery) throws Exception {
    	// The promotion flag is matched in isPromotion.
    	if (StringUtils.isNotBlank(orderSearchArgs.getPromotion())) {
    		Query query = new TermQuery(new Term("isPromotion", orderSearchArgs.getPromotion()));
    		booleanQuery.add(query, BooleanClause.Occur.MUST);
    	}
    }
    
    private void filterByCreateIP(OrderSearchArgs orderSearchArgs,
			BooleanQuery booleanQuery) throws Exception {
    	// The creation IP must equal the indexed createIP term exactly.
    	if (StringUtils.isNotBlank(orderSearchArgs.getCreateIP())) {
    		Query query = new TermQuery(new Term("createIP", orderSearchArgs.getCreateIP()));
    		booleanQuery.add(query, BooleanClause.Occur.MUST);
    	}
    }
    
    private void filterByPromotionUserPhone(OrderSearchArgs orderSearchArgs,
			BooleanQuery booleanQuery) throws Exception {
    	// Exact promotionUserPhone term; a blank value adds no clause.
    	if (StringUtils.isNotBlank(orderSearchArgs.getPromotionUserPhone())) {
    		Query query = new TermQuery(new Term("promotionUserPhone", orderSearchArgs.getPromotionUserPhone()));
    		booleanQuery.add(query, BooleanClause.Occur.MUST);
    	}
    }
    
    private void filterByIsPromotionOrder(OrderSearchArgs orderSearchArgs,
			BooleanQuery booleanQuery) throws Exception {
    	// Exact isPromotionOrder term; a blank value adds no clause.
    	if (StringUtils.isNotBlank(orderSearchArgs.getIsPromotionOrder())) {
    		Query query = new TermQuery(new Term("isPromotionOrder", orderSearchArgs.getIsPromotionOrder()));
    		booleanQuery.add(query, BooleanClause.Occur.MUST);
    	}
    }
    //查询不包含productId
    private void filterByProductIds(OrderSearchArgs args,
                                    BooleanQuery booleanQuery) throws Exception {
        List<String> productIds = args.getProductIds();
        if (null != productIds && productIds.size() > 0) {
            BooleanQuery subQuery = new BooleanQuery();
            for (String productId : productIds) {
                Query query = new TermQuery(new Term("productId_multiValued", productId));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST_NOT);
        }
    }
    
    private void filterByBuyerMobile(OrderSearchArgs orderSearchArgs,
            							BooleanQuery booleanQuery) throws Exception {
    	// The buyer mobile must equal the indexed buyerMobile term exactly.
    	if (StringUtils.isNotBlank(orderSearchArgs.getBuyerMobile())) {
			Query query = new TermQuery(new Term("buyerMobile", orderSearchArgs.getBuyerMobile()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
    }   
    private void filterBybShopId(OrderSearchArgs orderSearchArgs,
			BooleanQuery booleanQuery) throws Exception {
		// Exact bShopId term; a blank value adds no clause.
		if (StringUtils.isNotBlank(orderSearchArgs.getbShopId())) {
			Query query = new TermQuery(new Term("bShopId", orderSearchArgs.getbShopId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
    
    private void filterByAppointedServiceId(OrderSearchArgs orderSearchArgs,
            BooleanQuery booleanQuery) throws Exception {
    	// A single appointed service id is matched in the appointedServiceIds field.
    	if (StringUtils.isNotBlank(orderSearchArgs.getAppointedServiceId())) {
			Query query = new TermQuery(new Term("appointedServiceIds", orderSearchArgs.getAppointedServiceId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
    }
    
    private void filterByIsAppointedService(OrderSearchArgs orderSearchArgs,
			BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(orderSearchArgs.getPromotion())) {
			Query query = new TermQuery(new Term("isAppointedService", orderSearchArgs.getIsAppointedService()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
    }
    
    //更新时间
    private void filterByLastModifyTime(OrderSearchArgs args,
                                    BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // lastModifyTime range, following the same sentinel and DateUtil formatting rules as the
        // other time filters.
        if (args.getBeginLastModifyTime() != Long.MIN_VALUE || args.getEndLastModifyTime() != Long.MAX_VALUE) {
            if (args.getBeginLastModifyTime() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(args.getBeginLastModifyTime()));
            }
            if (args.getEndLastModifyTime() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(args.getEndLastModifyTime()));
            }
            TermRangeQuery range = new TermRangeQuery("lastModifyTime", low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }
    
    //商品栏目
    private void filterByProductColumnId(OrderSearchArgs orderSearchArgs,
									BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(orderSearchArgs.getProductColumnId())) {
			// The product column id goes through LuceneTextQuery, whereas productColumnIds below
			// uses exact terms on the same field.
			LuceneTextQuery query = new LuceneTextQuery("productColumnId_multiValued", orderSearchArgs.getProductColumnId());
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
    
    private void filterByResellerId(OrderSearchArgs orderSearchArgs, BooleanQuery booleanQuery){
    	// Any-of over resellerId_multiValued. The method declares no checked exception, since
    	// nothing it calls throws one.
    	List<String> resellerIds = orderSearchArgs.getResellerIds();
    	if (null != resellerIds && resellerIds.size() > 0) {
    		BooleanQuery subQuery = new BooleanQuery();
    		for (String resellerId : resellerIds) {
				Query query = new TermQuery(new Term("resellerId_multiValued", resellerId));
				subQuery.add(query, BooleanClause.Occur.SHOULD);
			}
			booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
		}
    }
    
    private void filterByProductColumnIds(OrderSearchArgs args,
                                    BooleanQuery booleanQuery) throws Exception {
        List<String> productIds = args.getProductColumnIds();
        // Exact-term any-of over productColumnId_multiValued; an order passes on any match.
        if (null != productIds && productIds.size() > 0) {
            BooleanQuery subQuery = new BooleanQuery();
            for (String productId : productIds) {
                Query query = new TermQuery(new Term("productColumnId_multiValued", productId));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
        }
    }
    
    /**
     * 极速达快递信息起始-结束时间
     * @param args
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByFastDeliveryTime(OrderSearchArgs args,
            						BooleanQuery booleanQuery) throws Exception {
    	String low = null;
        String high = null;
        // The same formatted bounds are applied to two fields. An order passes when either its
        // fastDeliveryTimeStart or its fastDeliveryTimeEnd falls inside the inclusive range.
        if (args.getFastDeliveryTimeBegin() != Long.MIN_VALUE || args.getFastDeliveryTimeEnd() != Long.MAX_VALUE) {
        	BooleanQuery subQuery = new BooleanQuery();
            if (args.getFastDeliveryTimeBegin() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(args.getFastDeliveryTimeBegin()));
            }
            if (args.getFastDeliveryTimeEnd() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(args.getFastDeliveryTimeEnd()));
            }
            TermRangeQuery range;
            range = new TermRangeQuery("fastDeliveryTimeStart", low, high, true, true);
            subQuery.add(range, BooleanClause.Occur.SHOULD);
            range = new TermRangeQuery("fastDeliveryTimeEnd", low, high, true, true);
            subQuery.add(range, BooleanClause.Occur.SHOULD);
            
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST); 
        }
    }
    
    private void filterByNeedSend(OrderSearchArgs args,
			BooleanQuery booleanQuery) throws Exception {
    	// isNeedSend returns a String, which is used as the exact needSend term when it is not
    	// blank.
    	if (StringUtils.isNotBlank(args.isNeedSend())) {
			Query query = new TermQuery(new Term("needSend", args.isNeedSend()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
    //外部订单来源标记
    private void filterByExOrderSource(OrderSearchArgs args,
            BooleanQuery booleanQuery) throws Exception {
    	// Exact exOrderSource term, kept separate from the orderSource field used earlier.
    	if (StringUtils.isNotBlank(args.getExOrderSource())) {
    		Query query = new TermQuery(new Term("exOrderSource", args.getExOrderSource()));
    		booleanQuery.add(query, BooleanClause.Occur.MUST);
    	}
    }
    //货款结算中心
    private void filterBySettlementId(OrderSearchArgs args,
    		BooleanQuery booleanQuery) throws Exception {
    	// Exact settlementId term; a blank value adds no clause.
    	if (StringUtils.isNotBlank(args.getSettlementId())) {
    		Query query = new TermQuery(new Term("settlementId", args.getSettlementId()));
    		booleanQuery.add(query, BooleanClause.Occur.MUST);
    	}
    }
    
    private void filterByCreateSettlement(OrderSearchArgs args,BooleanQuery booleanQuery) throws Exception {
    	// Exact createSettlement term; a blank value adds no clause.
    	if (StringUtils.isNotBlank(args.getCreateSettlement())) {
    		Query query = new TermQuery(new Term("createSettlement", args.getCreateSettlement()));
    		booleanQuery.add(query, BooleanClause.Occur.MUST);
    	}
    }
    private void filterByHasRejected(OrderSearchArgs orderSearchArgs,
    		BooleanQuery booleanQuery) throws Exception {
    	// Exact hasRejected term; this is a different field from isRejected, which
    	// filterByOrderRejected uses.
    	if (StringUtils.isNotBlank(orderSearchArgs.getHasRejected())) {
    		Query query = new TermQuery(new Term("hasRejected", orderSearchArgs.getHasRejected()));
    		booleanQuery.add(query, BooleanClause.Occur.MUST);
    	}
    }
    
    private void filterByHasShorted(OrderSearchArgs orderSearchArgs,
			BooleanQuery booleanQuery) throws Exception {
    	// Exact hasShorted term; a blank value adds no clause.
    	if (StringUtils.isNotBlank(orderSearchArgs.getHasShorted())) {
    		Query query = new TermQuery(new Term("hasShorted", orderSearchArgs.getHasShorted()));
    		booleanQuery.add(query, BooleanClause.Occur.MUST);
    	}
    }
    
    private void filterByIsGift(OrderSearchArgs orderSearchArgs,
			BooleanQuery booleanQuery) throws Exception {
    	// Exact isGift term; a blank value adds no clause.
    	if (StringUtils.isNotBlank(orderSearchArgs.getIsGift())) {
    		Query query = new TermQuery(new Term("isGift", orderSearchArgs.getIsGift()));
    		booleanQuery.add(query, BooleanClause.Occur.MUST);
    	}
    }
    
    private void filterByReceiverUserId(OrderSearchArgs orderSearchArgs,
			BooleanQuery booleanQuery) throws Exception {
    	// Exact receiverUserId term; it can combine with the buyer-or-receiver clause, which also
    	// reads this field.
    	if (StringUtils.isNotBlank(orderSearchArgs.getReceiverUserId())) {
    		Query query = new TermQuery(new Term("receiverUserId", orderSearchArgs.getReceiverUserId()));
    		booleanQuery.add(query, BooleanClause.Occur.MUST);
    	}
    }
    
    private void filterByBuyerOrReceiverUserId(OrderSearchArgs orderSearchArgs,
			BooleanQuery booleanQuery) throws Exception {
    	if (StringUtils.isNotBlank(orderSearchArgs.getBuyerOrReceiverUserId())) {
    		// Two SHOULD terms carrying the same id under one MUST. An order whose buyer is X, or
    		// whose receiver is X, passes.
    		BooleanQuery subQuery = new BooleanQuery();
	    	Query query = new TermQuery(new Term("buyerId", orderSearchArgs.getBuyerOrReceiverUserId()));
    		subQuery.add(query, BooleanClause.Occur.SHOULD);
	    	Query receiverQuery = new TermQuery(new Term("receiverUserId", orderSearchArgs.getBuyerOrReceiverUserId()));
    		subQuery.add(receiverQuery, BooleanClause.Occur.SHOULD);
	    	booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
    	}
    }
    
    private void filterByReceiverCompleted(OrderSearchArgs orderSearchArgs,
			BooleanQuery booleanQuery) throws Exception {
    	// Exact receiverCompleted term; a blank value adds no clause.
    	if (StringUtils.isNotBlank(orderSearchArgs.getReceiverCompleted())) {
    		Query query = new TermQuery(new Term("receiverCompleted", orderSearchArgs.getReceiverCompleted()));
    		booleanQuery.add(query, BooleanClause.Occur.MUST);
    	}
    }
    
    private void filterByExSearchableValue(OrderSearchArgs orderSearchArgs,
                                          BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(orderSearchArgs.getReceiverCompleted())) {
            Query query = new TermQuery(new Term("receiverCompleted", orderSearchArgs.getReceiverCompleted()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
    private void filterByBuyerIds(OrderSearchArgs orderSearchArgs,
			BooleanQuery booleanQuery) throws Exception {
    	List<String> ids = orderSearchArgs.getBuyerIds();
    	// Any-of over buyerId; it stacks with the single buyerId term if both are given.
    	if (null != ids && ids.size() > 0) {
    		BooleanQuery subQuery = new BooleanQuery();
    		for (String id : ids) {
				Query query = new TermQuery(new Term("buyerId", id));
				subQuery.add(query, BooleanClause.Occur.SHOULD);
			}
			booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
		}
    }
    
    private void filterBySellerIds(OrderSearchArgs orderSearchArgs,
            						BooleanQuery booleanQuery) throws Exception {
    	List<String> ids = orderSearchArgs.getSellerIds();
    	// Any-of over sellerId; it stacks with the sellerId and merchantId terms on the same
    	// field.
    	if (null != ids && ids.size() > 0) {
    		BooleanQuery subQuery = new BooleanQuery();
    		for (String id : ids) {
				Query query = new TermQuery(new Term("sellerId", id));
				subQuery.add(query, BooleanClause.Occur.SHOULD);
			}
			booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
		}
    }
    
    private void filterByRelOrderId(OrderSearchArgs orderSearchArgs,
            BooleanQuery booleanQuery) throws Exception {
    	// The related order id is matched in relOrderIds_multiValued; an order passes if any
    	// related id equals it.
    	if (StringUtils.isNotBlank(orderSearchArgs.getRelOrderId())) {
    		Query query = new TermQuery(new Term("relOrderIds_multiValued", orderSearchArgs.getRelOrderId()));
    		booleanQuery.add(query, BooleanClause.Occur.MUST);
    	}
    }
    
    private void filterByDeliveredTime(OrderSearchArgs args,
    									BooleanQuery booleanQuery) throws Exception {
    	String low = null;
    	String high = null;
    	// deliveredTime range, following the shared sentinel rule; a null side is left open.
    	if (args.getBeginDeliveredTime() != Long.MIN_VALUE || args.getEndDeliveredTime() != Long.MAX_VALUE) {
    		if (args.getBeginDeliveredTime() != Long.MIN_VALUE) {
    			low = DateUtil.getLongDate(new Timestamp(args.getBeginDeliveredTime()));
    		}
    		if (args.getEndDeliveredTime() != Long.MAX_VALUE) {
    			high = DateUtil.getLongDate(new Timestamp(args.getEndDeliveredTime()));
    		}
    		TermRangeQuery range = new TermRangeQuery("deliveredTime", low, high, true, true);
    		booleanQuery.add(range, BooleanClause.Occur.MUST);
    	}
    }
    
    private void filterByRefundState(OrderSearchArgs orderSearchArgs,
			BooleanQuery booleanQuery) throws Exception {
    	// Exact refundState term; a blank value adds no clause.
    	if (StringUtils.isNotBlank(orderSearchArgs.getRefundState())) {
    		Query query = new TermQuery(new Term("refundState", orderSearchArgs.getRefundState()));
    		booleanQuery.add(query, BooleanClause.Occur.MUST);
    	}
    }

    private void filterByBuyerReviewState(OrderSearchArgs orderSearchArgs,
                                     BooleanQuery booleanQuery) throws Exception {
        // Exact buyerReviewState term; this is the last clause buildFilter adds.
        if (StringUtils.isNotBlank(orderSearchArgs.getBuyerReviewState())) {
            Query query = new TermQuery(new Term("buyerReviewState", orderSearchArgs.getBuyerReviewState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
}
