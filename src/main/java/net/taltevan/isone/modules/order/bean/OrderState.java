/*
 * Lists fifty order-related states as constants of a single enum, grouped by name prefix (p, a,
 * ac, pkp, pks, pkc, pkr, pref, br). Each constant returns two display labels, getDesc and
 * getBuyerDesc, and implements four hooks that take a raw Map. Eight constants forward each hook
 * to OrderEventBusUtils.doEvents: p101, p102, p112, p113, p111, p201, p303 and a102. The key they
 * pass is a fixed stem plus Before, After, AutoBefore or AutoAfter. Every other constant leaves
 * all four hooks empty, so calling them does nothing. The enum keeps no fields or shared state,
 * passes the caller's map through untouched, and lets any exception from doEvents propagate
 * through the declared throws Exception.
 */
package net.taltevan.isone.modules.order.bean;

import java.util.Map;

import net.taltevan.isone.modules.order.OrderEventBusUtils;

/**
 * 订单各种状态
 */
public enum OrderState {
    // 订单
    p1 { // 无
        // p1 is declared first, so p1.ordinal() is 0 and values()[0] is p1. Both of its labels
        // return the same literal, and all four of its hooks have empty bodies.
        @Override
        public String getBuyerDesc() {
            return "无";
        }

        @Override
        public String getDesc() {
            return "无";
        }

        // The body is empty and never dereferences the map, so calling any p1 hook with a null map
        // returns normally.
        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },

    /**
     * Like p1, p100 wires no events: none of its four hooks reaches OrderEventBusUtils, so only
     * its labels matter to callers.
     */
    p100 { // 待审核
        @Override
        public String getBuyerDesc() {
            return "待审核";
        }

        @Override
        public String getDesc() {
            return "待审核";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    /**
     * p101 is the only constant whose two labels differ. getBuyerDesc and getDesc return different
     * strings here, so the buyer view and the general view show different text for the same state.
     */
    p101 { // 已确定待出库
        @Override
        public String getBuyerDesc() {
            // This is the buyer-side label. The getDesc override just below returns a different
            // string, which happens for this constant alone.
            return "备货中";
        }

        @Override
        public String getDesc() {
            return "已确认";
        }

        // This is the plain (non-Auto) before hook for p101. It hands the caller's map reference
        // to doEvents together with the key orderConfirmBefore and adds no logic of its own.
        // Anything doEvents throws reaches the caller unchanged.
        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
            // The event key is a bare string literal rather than a shared constant, so a
            // misspelling here still compiles and would only show up at run time.
            OrderEventBusUtils.doEvents("orderConfirmBefore", orderEventMaps);
        }

        // This is the after hook, using the same stem with the After suffix. Nothing in this enum
        // calls doBeforeEvent ahead of doAfterEvent, so pairing and ordering the two is left to
        // the caller.
        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderConfirmAfter", orderEventMaps);
        }

        // The Auto hooks pass their own keys (stem plus AutoBefore or AutoAfter). This keeps
        // automatically triggered calls distinguishable from the plain ones by key alone.
        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderConfirmAutoBefore", orderEventMaps);
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderConfirmAutoAfter", orderEventMaps);
        }
    },
    /**
     * p102 follows the four-key pattern with the stem orderShipping. For example, doBeforeEvent
     * sends orderShippingBefore, doAfterEvent sends orderShippingAfter, doAutoBeforeEvent sends
     * orderShippingAutoBefore, and doAutoAfterEvent sends orderShippingAutoAfter.
     */
    p102 { // 已出库
        @Override
        public String getBuyerDesc() {
            // pks103 returns this same label text, so a label string does not identify a single
            // constant. Use the constant itself or name() and valueOf for lookups instead.
            return "已出库";
        }

        @Override
        public String getDesc() {
            return "已出库";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderShippingBefore", orderEventMaps);
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderShippingAfter", orderEventMaps);
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderShippingAutoBefore", orderEventMaps);
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderShippingAutoAfter", orderEventMaps);
        }
    },
    /**
     * p112 is declared before p113 and p111, so the ordinals run p112 = 4, p113 = 5, p111 = 6.
     * Sorting by ordinal() or compareTo therefore does not follow the numeric suffix.
     */
    p112 { // 已签收（确认收货）
        @Override
        public String getBuyerDesc() {
            // pks105 returns the same text for both of its labels, which is another reason not to
            // map labels back to constants.
            return "已签收";
        }

        @Override
        public String getDesc() {
            return "已签收";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderSignedBefore", orderEventMaps);
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderSignedAfter", orderEventMaps);
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderSignedAutoBefore", orderEventMaps);
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderSignedAutoAfter", orderEventMaps);
        }
    },
    /**
     * p113 uses the stem orderRejected. As with every wired constant, each of its hooks is a
     * single doEvents call with no branching.
     */
    p113 { // 已拒收
        @Override
        public String getBuyerDesc() {
            return "已拒收";
        }

        @Override
        public String getDesc() {
            return "已拒收";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderRejectedBefore", orderEventMaps);
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderRejectedAfter", orderEventMaps);
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderRejectedAutoBefore", orderEventMaps);
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderRejectedAutoAfter", orderEventMaps);
        }
    },
    /**
     * p111 uses the stem orderCancel, which gives the keys orderCancelBefore, orderCancelAfter,
     * orderCancelAutoBefore and orderCancelAutoAfter.
     */
    p111 { // 已取消
        @Override
        public String getBuyerDesc() {
            // pkp111 returns identical text for both labels, so this string alone cannot tell the
            // two states apart.
            return "已取消";
        }

        @Override
        public String getDesc() {
            return "已取消";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderCancelBefore", orderEventMaps);
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderCancelAfter", orderEventMaps);
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderCancelAutoBefore", orderEventMaps);
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderCancelAutoAfter", orderEventMaps);
        }
    },

    /**
     * Calling p200's hooks emits nothing. This contrasts with p201, declared right after it, which
     * forwards all four hooks.
     */
    p200 { // 等待支付
        @Override
        public String getBuyerDesc() {
            return "待支付";
        }

        @Override
        public String getDesc() {
            return "待支付";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        // The automatic path is silent as well: doAutoBeforeEvent and doAutoAfterEvent for p200
        // return without any call.
        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    /**
     * p201 uses the stem orderPaid. Among p200, p201, p202 and p203, p201 is the only one that
     * reaches OrderEventBusUtils.
     */
    p201 { // 已支付
        @Override
        public String getBuyerDesc() {
            return "已支付";
        }

        @Override
        public String getDesc() {
            return "已支付";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
            // The key is orderPaidBefore. The map is forwarded as received, so whatever the caller
            // put in it is all doEvents gets.
            OrderEventBusUtils.doEvents("orderPaidBefore", orderEventMaps);
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderPaidAfter", orderEventMaps);
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderPaidAutoBefore", orderEventMaps);
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderPaidAutoAfter", orderEventMaps);
        }
    },
    /**
     * All four of p202's hooks are empty, so no orderPaid-style key exists for this state.
     */
    p202 { // 部分已支付
        @Override
        public String getBuyerDesc() {
            return "部分已支付";
        }

        @Override
        public String getDesc() {
            return "部分已支付";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    /**
     * p203 returns the same label text as p303 but wires no events. Choosing p203 over p303
     * therefore decides whether the orderRefunded keys are fired at all.
     */
    p203 { // 已退款
        @Override
        public String getBuyerDesc() {
            return "已退款";
        }

        @Override
        public String getDesc() {
            return "已退款";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    // 退款
    p300 { // 无需退款
        // p300, p301 and p302 have empty hooks. In the p3xx group, only p303 forwards events.
        @Override
        public String getBuyerDesc() {
            return "无需退款";
        }

        @Override
        public String getDesc() {
            return "无需退款";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    p301 { // 待退款
        @Override
        public String getBuyerDesc() {
            return "待退款";
        }

        @Override
        public String getDesc() {
            return "待退款";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    /**
     * p302's labels differ from p301's and p303's, but its hooks behave the same as p301's: both
     * do nothing.
     */
    p302 { // 部分已退款
        @Override
        public String getBuyerDesc() {
            return "部分已退款";
        }

        @Override
        public String getDesc() {
            return "部分已退款";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    /**
     * p303 uses the stem orderRefunded, giving orderRefundedBefore, orderRefundedAfter,
     * orderRefundedAutoBefore and orderRefundedAutoAfter.
     */
    p303 { // 已退款
        @Override
        public String getBuyerDesc() {
            return "已退款";
        }

        @Override
        public String getDesc() {
            return "已退款";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderRefundedBefore", orderEventMaps);
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderRefundedAfter", orderEventMaps);
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderRefundedAutoBefore", orderEventMaps);
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderRefundedAutoAfter", orderEventMaps);
        }
    },
    // 订单退货
    p401 { // 无需退货
        // p401 to p403 carry labels only and leave all hooks empty. There is no p400 constant, so
        // valueOf("p400") throws IllegalArgumentException.
        @Override
        public String getBuyerDesc() {
            return "无需退货";
        }

        @Override
        public String getDesc() {
            return "无需退货";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    p402 { // 退货中
        @Override
        public String getBuyerDesc() {
            return "退货中";
        }

        @Override
        public String getDesc() {
            return "退货中";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    /**
     * p403 ends the p4xx group. Its hooks are empty like those of p401 and p402.
     */
    p403 { // 已退货入库
        @Override
        public String getBuyerDesc() {
            return "已退货入库";
        }

        @Override
        public String getDesc() {
            return "已退货入库";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    // 商品售后审批
    a100 { // 无需审批
        // In the a and ac groups, getDesc is written before getBuyerDesc. The order of the
        // overrides has no effect, and both methods return the same text.
        @Override
        public String getDesc() {
            return "无需审批";
        }

        @Override
        public String getBuyerDesc() {
            return "无需审批";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    /**
     * a101's hooks are empty, so moving between a100 and a101 through these methods produces no
     * events.
     */
    a101 { // 待审批
        @Override
        public String getDesc() {
            return "待审批";
        }

        @Override
        public String getBuyerDesc() {
            return "待审批";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    /**
     * a102 uses the stem orderApproval. It is the only constant in the a group that forwards to
     * OrderEventBusUtils.
     */
    a102 { // 审批通过
        @Override
        public String getDesc() {
            return "审批通过";
        }

        @Override
        public String getBuyerDesc() {
            return "审批通过";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
            // The key is orderApprovalBefore, following the same stem-plus-suffix rule as the p
            // constants.
            OrderEventBusUtils.doEvents("orderApprovalBefore", orderEventMaps);
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderApprovalAfter", orderEventMaps);
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderApprovalAutoBefore", orderEventMaps);
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
            OrderEventBusUtils.doEvents("orderApprovalAutoAfter", orderEventMaps);
        }
    },
    // 商品售后对账
    ac100 { //未对账
        // All five ac constants, ac100 through ac104 with no gaps, are label-only with empty
        // hooks.
        @Override
        public String getDesc() {
            return "未对账";
        }

        @Override
        public String getBuyerDesc() {
            return "未对账";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    ac101 { //对账成功
        @Override
        public String getDesc() {
            return "对账成功";
        }

        @Override
        public String getBuyerDesc() {
            return "对账成功";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    /**
     * ac102's hooks do nothing. Any work tied to reaching this state has to be triggered outside
     * these methods.
     */
    ac102 { //对账多账
        @Override
        public String getDesc() {
            return "对账多账";
        }

        @Override
        public String getBuyerDesc() {
            return "对账多账";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    ac103 { //对账未平
        @Override
        public String getDesc() {
            return "对账未平";
        }

        @Override
        public String getBuyerDesc() {
            return "对账未平";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    /**
     * ac104 is the last constant of the ac group and, like the rest of the group, returns
     * identical text from both labels.
     */
    ac104 { //对账待审
        @Override
        public String getDesc() {
            return "对账待审";
        }

        @Override
        public String getBuyerDesc() {
            return "对账待审";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },


    // 商品售后
    pkp100 { // 未处理
        // pkp suffixes are not contiguous: 100, 101, 110, 111 and 120. Code that builds names from
        // numbers must use exactly these values, or valueOf will throw.
        @Override
        public String getBuyerDesc() {
            return "未处理";
        }

        @Override
        public String getDesc() {
            return "未处理";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    pkp101 { // 已确认
        @Override
        public String getBuyerDesc() {
            // This matches p101's getDesc text, but p101's buyer label differs, so the two
            // constants do not share both labels.
            return "已确认";
        }

        @Override
        public String getDesc() {
            return "已确认";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    pkp110 { // 已完成
        @Override
        public String getBuyerDesc() {
            return "已完成";
        }

        @Override
        public String getDesc() {
            return "已完成";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    pkp111 { // 已取消
        @Override
        public String getBuyerDesc() {
            return "已取消";
        }

        @Override
        public String getDesc() {
            return "已取消";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    /**
     * pkp120 is the last pkp constant, and its hooks are empty like those of the other four.
     */
    pkp120 { // 已作废
        @Override
        public String getBuyerDesc() {
            return "已作废";
        }

        @Override
        public String getDesc() {
            return "已作废";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },

    /**
     * 供应链处理商品售后
     */
    pks100 { // 未处理
        // The eight pks constants, pks100 through pks107 with no gaps, carry only labels. None of
        // their hooks reaches OrderEventBusUtils.
        @Override
        public String getBuyerDesc() {
            return "未处理";
        }

        @Override
        public String getDesc() {
            return "未处理";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    pks101 { // 开始备货
        @Override
        public String getBuyerDesc() {
            return "开始备货";
        }

        @Override
        public String getDesc() {
            return "开始备货";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    pks102 { // 备货完成待发货
        @Override
        public String getBuyerDesc() {
            // This returned string is what callers see for pks102, in both the buyer and general
            // views.
            return "备货完成(待送)";
        }

        @Override
        public String getDesc() {
            return "备货完成(待送)";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    pks103 { // 已出库
        @Override
        public String getBuyerDesc() {
            return "已出库";
        }

        @Override
        public String getDesc() {
            return "已出库";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    pks104 { // 已达配送站
        @Override
        public String getBuyerDesc() {
            return "已达配送站";
        }

        @Override
        public String getDesc() {
            return "已达配送站";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    pks105 { // 已签收
        @Override
        public String getBuyerDesc() {
            return "已签收";
        }

        @Override
        public String getDesc() {
            return "已签收";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },

    /**
     * pks106 and pks107 return labels that share the text before the parentheses. Matching on a
     * label prefix therefore cannot tell them apart.
     */
    pks106 { // 拒收 商品待入库
        @Override
        public String getBuyerDesc() {
            return "顾客拒收（商品待入库）";
        }

        @Override
        public String getDesc() {
            return "顾客拒收（商品待入库）";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },

    pks107 { // 拒收 商品已入库
        @Override
        public String getBuyerDesc() {
            return "顾客拒收（商品已入库）";
        }

        @Override
        public String getDesc() {
            return "顾客拒收（商品已入库）";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },

    /**
     * 财务应收对账商品售后
     */
    pkc100 { // 未支付
        // pkc100, pkc101 and pkc102 form a three-constant, label-only group with empty hooks.
        @Override
        public String getBuyerDesc() {
            return "未支付";
        }

        @Override
        public String getDesc() {
            return "未支付";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    pkc101 { // 已支付(待确认)
        @Override
        public String getBuyerDesc() {
            return "已支付(待确认)";
        }

        @Override
        public String getDesc() {
            return "已支付(待确认)";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    /**
     * pkc102's labels are identical to each other, and its hooks are empty.
     */
    pkc102 { // 完成
        @Override
        public String getBuyerDesc() {
            return "支付完成";
        }

        @Override
        public String getDesc() {
            return "支付完成";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },

    /**
     * 退款
     */
    pkr100 { // 无需退款
        // pkr100 to pkr103 reuse the suffixes of p300 to p303, but none of them fires events. This
        // includes pkr103, whose label matches p303's.
        @Override
        public String getBuyerDesc() {
            return "无需退款";
        }

        @Override
        public String getDesc() {
            return "无需退款";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    pkr101 { // 等待退款
        @Override
        public String getBuyerDesc() {
            return "等待退款";
        }

        @Override
        public String getDesc() {
            return "等待退款";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    pkr102 { // 部分退款
        @Override
        public String getBuyerDesc() {
            return "部分退款";
        }

        @Override
        public String getDesc() {
            return "部分退款";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    //完全退款
    pkr103 {
        // pkr103 returns the same label text as p203 and p303, yet only p303 forwards to
        // OrderEventBusUtils.
        @Override
        public String getBuyerDesc() {
            return "已退款";
        }

        @Override
        public String getDesc() {
            return "已退款";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    /**
     * pref100 and pref101 are the only two pref constants, and both are label-only.
     */
    pref100 { // 已申请退货
        @Override
        public String getBuyerDesc() {
            return "已申请退货";
        }

        @Override
        public String getDesc() {
            return "已申请退货";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    pref101 { //已申请换货
        @Override
        public String getBuyerDesc() {
            return "已申请换货";
        }

        @Override
        public String getDesc() {
            return "已申请换货";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },

    /**
     * br100 and br101 close the enum, with ordinals 48 and 49 out of 50 constants. Appending a new
     * constant after br101 leaves every existing ordinal unchanged.
     */
    br100 { // 买家未评论
        @Override
        public String getBuyerDesc() {
            return "买家未评论";
        }

        @Override
        public String getDesc() {
            return "买家未评论";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    },
    br101 { // 买家已评论
        @Override
        public String getBuyerDesc() {
            return "买家已评论";
        }

        @Override
        public String getDesc() {
            return "买家已评论";
        }

        @Override
        public void doBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAfterEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoBeforeEvent(Map orderEventMaps) throws Exception {
        }

        @Override
        public void doAutoAfterEvent(Map orderEventMaps) throws Exception {
        }
    };

    /**
     * Each constant must override all six abstract methods, or the enum fails to compile. Every
     * shown constant returns a non-null literal from getDesc.
     */
    abstract public String getDesc();

    /**
     * This returns the same text as getDesc for every constant except p101.
     */
    abstract public String getBuyerDesc();

    /**
     * The parameter is a raw Map, so its keys and values are unchecked at compile time. No
     * constant reads or changes the map: each either ignores it or forwards it.
     */
    abstract public void doBeforeEvent(Map orderEventMaps) throws Exception;

    /**
     * Wired constants send their stem plus After here. Empty constants return at once whatever the
     * map holds.
     */
    abstract public void doAfterEvent(Map orderEventMaps) throws Exception;

    /**
     * This is the automatic-path counterpart of doBeforeEvent. Wired constants send their stem
     * plus AutoBefore.
     */
    abstract public void doAutoBeforeEvent(Map orderEventMaps) throws Exception;

    /**
     * Wired constants send their stem plus AutoAfter. Like the other hooks, it lets exceptions
     * from doEvents pass through unchanged.
     */
    abstract public void doAutoAfterEvent(Map orderEventMaps) throws Exception;
}
