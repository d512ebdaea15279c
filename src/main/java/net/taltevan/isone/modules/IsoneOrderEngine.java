/*
 * Holds the order module's collaborators in public static fields, so any code can reach them as
 * IsoneOrderEngine.name without holding an engine object. The setters are instance methods, so
 * something must construct an engine and call them. Each setter writes the shared static field,
 * whether through the class name or through this, so the last call wins for every reader and the
 * instance carries no state of its own. Until its setter runs, a field is null, and dereferencing
 * it throws NullPointerException. The setters do not depend on each other, so they can run in any
 * order.
 */
package net.taltevan.isone.modules;

import net.taltevan.isone.modules.financials.sales.financialsettlement.IFinancialSettlementService;
import net.taltevan.isone.modules.financials.sales.salesreport.ISalesReportService;
import net.taltevan.isone.modules.order.IOrderLogService;
import net.taltevan.isone.modules.order.IOrderService;
import net.taltevan.isone.modules.order.IOrderSignService;
import net.taltevan.isone.modules.order.afterservice.IAfterService;
import net.taltevan.isone.modules.order.excelorder.IExcelOrderService;
import net.taltevan.isone.modules.order.export.IExportFileService;
import net.taltevan.isone.modules.order.orderaccountrollback.IOrderAccountMoneyRollback;
import net.taltevan.isone.modules.order.orderaccountrollback.IOrderAccountNumberRollback;
import net.taltevan.isone.modules.order.ordereventbus.EventBus;
import net.taltevan.isone.modules.order.ordereventbus.IASYNEventService;
import net.taltevan.isone.modules.order.orderitemamountssum.IOrderItemAmountsSum;
import net.taltevan.isone.modules.order.orderlistdispatchpolicy.IOrderListDispatch;
import net.taltevan.isone.modules.order.orderrule.IOrderRule;
import net.taltevan.isone.modules.order.payreckeypolicy.IPayRecKeyGenerator;
import net.taltevan.isone.modules.order.view.IOrderItemViewDataFilter;
import net.taltevan.isone.modules.order.view.IOrderViewDataFilter;
import net.taltevan.isone.modules.orderfinancial.ICacheDataBuilder;
import net.taltevan.isone.modules.orderfinancial.ICacheDataSearcher;
import net.taltevan.isone.modules.orderfinancial.IConditionAnalysisService;
import net.taltevan.isone.modules.orderfinancial.IFinancialCacheDataService;
import net.taltevan.isone.modules.orderfinancial.IFinancialCacheInspector;
import net.taltevan.isone.modules.orderfinancial.IOrderFinancialRecordProvider;
import net.taltevan.isone.modules.orderfinancial.IOrderFinancialService;
import net.taltevan.isone.modules.orderfinancial.IOrderFinancialSumProvider;
import net.taltevan.isone.modules.orderlogistics.IOrderLogisticsService;
import net.taltevan.isone.modules.shoppingcart.impl.BackEndShoppingCart;
import net.taltevan.isone.modules.shoppingcart.impl.DelVouchersShoppingCart;
import net.taltevan.isone.modules.shoppingcart.impl.NormalShoppingCart;
import net.taltevan.isone.modules.shoppingcart.impl.TaobaoShoppingCart;

/**
 * 订单发动机，所有订单的服务被集中放置到这个类的静态变量中
 */
public class IsoneOrderEngine {
    // 订单规则
    public static IOrderRule orderRule;

    // excel下单的服务
    public static IExcelOrderService excelOrderService;
    /**
     * The main order service has a setter but no getter, so readers use the static field directly;
     * it stays null until setOrderService runs.
     */
    public static IOrderService orderService;

    // 订单日志服务
    public static IOrderLogService orderLogService;
    // 签收服务
    public static IOrderSignService orderSignService;
    // 售后服务
    public static IAfterService afterService;
    // 订单导出
    public static IExportFileService exportService;
    // 订单账户金额回滚
    public static IOrderAccountMoneyRollback rollbackMoneyService;
    // 订单账户数量回滚
    public static IOrderAccountNumberRollback rollbackNumberService;
    // 收款单主键的生成策略
    public static IPayRecKeyGenerator payRecKeyGenerator;
    // 订单更新时生成订单的清单的服务
    public static IOrderListDispatch orderListDispatchForUpdateOrder;
    // 订单生成时生成订单的清单的服务
    public static IOrderListDispatch orderListDispatchForAddOrder;
    // 异步事件服务
    public static IASYNEventService asynEventService;

    /**
     * The add-order buses come in families per order kind: normal, voucher and movie orders each
     * have a plain, an After and a Failure bus, virtual orders have a plain and an After bus, and
     * barter orders only a plain one. Each slot is independent, so passing one EventBus object to
     * two setters makes both names refer to that object.
     */
    public static EventBus addOrderEventBus;
    public static EventBus addOrderAfterEventBus;
    public static EventBus addOrderFailureEventBus;
    /**
     * orderEventBus and closeOrderEventBus are not tied to one order kind, unlike the add-order
     * buses around them.
     */
    public static EventBus orderEventBus;
    public static EventBus closeOrderEventBus;
    public static EventBus addVoucherOrderEventBus;
    public static EventBus addVoucherOrderAfterEventBus;
    public static EventBus addVoucherOrderFailureEventBus;
    public static EventBus addVirtualOrderEventBus;
    public static EventBus addVirtualOrderAfterEventBus;
    public static EventBus addMovieOrderEventBus;
    public static EventBus addMovieOrderAfterEventBus;
    public static EventBus addMovieOrderFailureEventBus;
    public static EventBus addBarterOrderEventBus;

    /**
     * The state-update buses are separate slots: refund orders have one for the certify state and
     * one for the refund state, while after orders have only a certify-state bus here.
     */
    public static EventBus updateAfterOrderCertifyStateEventBus;
    public static EventBus updateRefundOrderCertifyStateEventBus;
    public static EventBus updateRefundOrderRefundStateEventBus;

    // 普通的购物车
    public static NormalShoppingCart shoppingCart;
    /**
     * The carts are held by concrete class rather than by interface, so whatever is wired in must
     * be that class or a subclass of it.
     */
    public static BackEndShoppingCart backEndShoppingCart;
    public static DelVouchersShoppingCart delVouchersShoppingCart;
    // 为淘宝设计的购物车
    public static TaobaoShoppingCart taobaoshoppingCart;

    /**
     * Held as an interface, so any IOrderItemAmountsSum implementation can be wired in through
     * setOrderItemAmountsSum.
     */
    public static IOrderItemAmountsSum orderItemAmountsSum;

    /**
     * View filters for whole orders and for order items are separate slots with separate setters,
     * so each must be wired on its own.
     */
    public static IOrderViewDataFilter orderViewDataFilter;
    public static IOrderItemViewDataFilter orderItemViewDataFilter;

    //订单财务报表
    public static IOrderFinancialService orderFinancialService;
    /**
     * The financial reporting collaborators below are each set on their own; this class never
     * passes one to another, so any links between them live in their own code.
     */
    public static IOrderFinancialRecordProvider orderFinancialRecordProvider;
    public static IOrderFinancialSumProvider orderFinancialSumProvider;
    public static IFinancialCacheInspector financialCacheInspector;
    public static IFinancialCacheDataService financialCacheDataService;
    public static IConditionAnalysisService financialCacheConditionAnalyzer;
    public static ICacheDataBuilder financialCacheDataBuilder;
    /**
     * The field name says DateSearcher while the type is ICacheDataSearcher; its setter carries
     * the same name, so wiring by property name must use financialCacheDateSearcher as spelled.
     */
    public static ICacheDataSearcher financialCacheDateSearcher;
    public static ISalesReportService salesReportService;
    public static IFinancialSettlementService financialSettlementService;
    public static IOrderLogisticsService orderLogisticsService;
    /**
     * These two buses are the only ones with static getters, so a method can read them without an
     * engine instance; the other buses are read through the field or an instance getter.
     */
    public static EventBus frontEndBeforeAddReturnOrderEventBus;
    public static EventBus afterUpdateAfterOrderEventBus;

    /**
     * Static, so callable as IsoneOrderEngine.getFrontEndBeforeAddReturnOrderEventBus(); it
     * returns null until the setter below has run.
     */
    public static EventBus getFrontEndBeforeAddReturnOrderEventBus() {
        return frontEndBeforeAddReturnOrderEventBus;
    }

    /**
     * An instance method that writes the static field, so the value set on any engine object is
     * seen by every reader of the class.
     */
    public void setFrontEndBeforeAddReturnOrderEventBus(EventBus frontEndBeforeAddReturnOrderEventBus) {
        IsoneOrderEngine.frontEndBeforeAddReturnOrderEventBus = frontEndBeforeAddReturnOrderEventBus;
    }

    /**
     * Static getter returning whatever the last setAfterUpdateAfterOrderEventBus call stored, or
     * null if none has run.
     */
    public static EventBus getAfterUpdateAfterOrderEventBus() {
        return afterUpdateAfterOrderEventBus;
    }

    public void setAfterUpdateAfterOrderEventBus(EventBus afterUpdateAfterOrderEventBus) {
        IsoneOrderEngine.afterUpdateAfterOrderEventBus = afterUpdateAfterOrderEventBus;
    }

    /**
     * Assigning through this still targets the static field, because Java resolves the name to the
     * class variable; the effect is the same as the setters that name IsoneOrderEngine explicitly.
     */
    public void setOrderLogisticsService(IOrderLogisticsService orderLogisticsService) {
        this.orderLogisticsService = orderLogisticsService;
    }

    public void setFinancialSettlementService(IFinancialSettlementService financialSettlementService) {
        this.financialSettlementService = financialSettlementService;
    }

    public void setSalesReportService(ISalesReportService salesReportService) {
        this.salesReportService = salesReportService;
    }

    public void setOrderItemViewDataFilter(IOrderItemViewDataFilter orderItemViewDataFilter) {
        this.orderItemViewDataFilter = orderItemViewDataFilter;
    }

    public void setOrderViewDataFilter(IOrderViewDataFilter orderViewDataFilter) {
        this.orderViewDataFilter = orderViewDataFilter;
    }

    public void setOrderFinancialRecordProvider(IOrderFinancialRecordProvider orderFinancialRecordProvider) {
        this.orderFinancialRecordProvider = orderFinancialRecordProvider;
    }

    public void setOrderFinancialService(IOrderFinancialService orderFinancialService) {
        this.orderFinancialService = orderFinancialService;
    }

    public void setFinancialCacheDateSearcher(ICacheDataSearcher financialCacheDateSearcher) {
        this.financialCacheDateSearcher = financialCacheDateSearcher;
    }

    public void setFinancialCacheConditionAnalyzer(IConditionAnalysisService financialCacheConditionAnalyzer) {
        this.financialCacheConditionAnalyzer = financialCacheConditionAnalyzer;
    }

    public void setFinancialCacheDataBuilder(ICacheDataBuilder financialCacheDataBuilder) {
        this.financialCacheDataBuilder = financialCacheDataBuilder;
    }

    public void setOrderFinancialSumProvider(IOrderFinancialSumProvider orderFinancialSumProvider) {
        this.orderFinancialSumProvider = orderFinancialSumProvider;
    }

    public void setFinancialCacheInspector(IFinancialCacheInspector financialCacheInspector) {
        this.financialCacheInspector = financialCacheInspector;
    }

    public void setFinancialCacheDataService(IFinancialCacheDataService financialCacheDataService) {
        this.financialCacheDataService = financialCacheDataService;
    }

    /**
     * Same this-qualified write to a static field as above; a second call replaces the bus for
     * every reader.
     */
    public void setAddVoucherOrderAfterEventBus(EventBus addVoucherOrderAfterEventBus) {
        this.addVoucherOrderAfterEventBus = addVoucherOrderAfterEventBus;
    }

    public void setAddVoucherOrderFailureEventBus(EventBus addVoucherOrderFailureEventBus) {
        this.addVoucherOrderFailureEventBus = addVoucherOrderFailureEventBus;
    }

    public void setAddVirtualOrderAfterEventBus(EventBus addVirtualOrderAfterEventBus) {
        this.addVirtualOrderAfterEventBus = addVirtualOrderAfterEventBus;
    }

    /**
     * Replaces the shared failure bus for normal order additions; the value is not checked, so
     * passing null empties the slot.
     */
    public void setAddOrderFailureEventBus(EventBus addOrderFailureEventBus) {
        IsoneOrderEngine.addOrderFailureEventBus = addOrderFailureEventBus;
    }

    public void setAddOrderAfterEventBus(EventBus addOrderAfterEventBus) {
        IsoneOrderEngine.addOrderAfterEventBus = addOrderAfterEventBus;
    }

    /**
     * Stores the asynchronous event service in the shared slot; no event bus field in this class
     * depends on it.
     */
    public void setAsynEventService(IASYNEventService asynEventService) {
        IsoneOrderEngine.asynEventService = asynEventService;
    }

    /**
     * Instance getter over a static field, so it needs an engine object, although
     * IsoneOrderEngine.addVirtualOrderEventBus gives the same value without one.
     */
    public EventBus getAddVirtualOrderEventBus() {
        return addVirtualOrderEventBus;
    }

    public void setAddVirtualOrderEventBus(EventBus addVirtualOrderEventBus) {
        IsoneOrderEngine.addVirtualOrderEventBus = addVirtualOrderEventBus;
    }

    public void setExportService(IExportFileService exportService) {
        this.exportService = exportService;
    }

    /**
     * Returns the shared sign service, or null before setOrderSignService has run.
     */
    public IOrderSignService getOrderSignService() {
        return orderSignService;
    }

    public void setOrderSignService(IOrderSignService orderSignService) {
        IsoneOrderEngine.orderSignService = orderSignService;
    }

    public void setAfterService(IAfterService afterService) {
        this.afterService = afterService;
    }

    /**
     * Besides this setter, orderService can also be assigned directly, since the field is public
     * and not final.
     */
    public void setOrderService(IOrderService orderService) {
        IsoneOrderEngine.orderService = orderService;
    }

    public void setOrderLogService(IOrderLogService orderLogService) {
        IsoneOrderEngine.orderLogService = orderLogService;
    }

    /**
     * The normal cart is stored in the field named shoppingCart, so the property is shoppingCart
     * rather than normalShoppingCart.
     */
    public void setShoppingCart(NormalShoppingCart shoppingCart) {
        IsoneOrderEngine.shoppingCart = shoppingCart;
    }

    public void setBackEndShoppingCart(BackEndShoppingCart backEndShoppingCart) {
        IsoneOrderEngine.backEndShoppingCart = backEndShoppingCart;
    }

    public void setOrderRule(IOrderRule orderRule) {
        IsoneOrderEngine.orderRule = orderRule;
    }

    /**
     * Returns the same object as reading IsoneOrderEngine.orderItemAmountsSum.
     */
    public IOrderItemAmountsSum getOrderItemAmountsSum() {
        return orderItemAmountsSum;
    }

    public void setOrderItemAmountsSum(IOrderItemAmountsSum orderItemAmountsSum) {
        IsoneOrderEngine.orderItemAmountsSum = orderItemAmountsSum;
    }


    /**
     * The money and number rollback services are separate slots of different interfaces, each with
     * its own getter and setter.
     */
    public IOrderAccountMoneyRollback getRollbackMoneyService() {
        return rollbackMoneyService;
    }

    public void setRollbackMoneyService(IOrderAccountMoneyRollback rollbackMoneyService) {
        IsoneOrderEngine.rollbackMoneyService = rollbackMoneyService;
    }

    public IOrderAccountNumberRollback getRollbackNumberService() {
        return rollbackNumberService;
    }

    public void setRollbackNumberService(IOrderAccountNumberRollback rollbackNumberService) {
        IsoneOrderEngine.rollbackNumberService = rollbackNumberService;
    }

    public IPayRecKeyGenerator getPayRecKeyGenerator() {
        return payRecKeyGenerator;
    }

    public void setPayRecKeyGenerator(IPayRecKeyGenerator payRecKeyGenerator) {
        IsoneOrderEngine.payRecKeyGenerator = payRecKeyGenerator;
    }

    /**
     * The three movie-order buses are set one by one, so setting only some of them leaves the rest
     * null.
     */
    public void setAddMovieOrderEventBus(EventBus addMovieOrderEventBus) {
        IsoneOrderEngine.addMovieOrderEventBus = addMovieOrderEventBus;
    }

    public void setAddMovieOrderAfterEventBus(EventBus addMovieOrderAfterEventBus) {
        IsoneOrderEngine.addMovieOrderAfterEventBus = addMovieOrderAfterEventBus;
    }

    public void setAddMovieOrderFailureEventBus(EventBus addMovieOrderFailureEventBus) {
        IsoneOrderEngine.addMovieOrderFailureEventBus = addMovieOrderFailureEventBus;
    }

    /**
     * Instance getter; like every getter here it only returns the field, so it never creates a bus
     * when the field is null.
     */
    public EventBus getOrderEventBus() {
        return orderEventBus;
    }

    public void setOrderEventBus(EventBus orderEventBus) {
        IsoneOrderEngine.orderEventBus = orderEventBus;
    }

    public EventBus getAddOrderEventBus() {
        return addOrderEventBus;
    }

    public void setAddOrderEventBus(EventBus addOrderEventBus) {
        IsoneOrderEngine.addOrderEventBus = addOrderEventBus;
    }

    /**
     * Barter orders have this single add bus, with no After or Failure counterpart in this class.
     */
    public EventBus getAddBarterOrderEventBus() {
        return addBarterOrderEventBus;
    }

    public void setAddBarterOrderEventBus(EventBus addBarterOrderEventBus) {
        IsoneOrderEngine.addBarterOrderEventBus = addBarterOrderEventBus;
    }

    public EventBus getCloseOrderEventBus() {
        return closeOrderEventBus;
    }

    public void setCloseOrderEventBus(EventBus closeOrderEventBus) {
        IsoneOrderEngine.closeOrderEventBus = closeOrderEventBus;
    }

    public EventBus getAddVoucherOrderEventBus() {
        return addVoucherOrderEventBus;
    }

    public void setAddVoucherOrderEventBus(EventBus addVoucherOrderEventBus) {
        IsoneOrderEngine.addVoucherOrderEventBus = addVoucherOrderEventBus;
    }

    /**
     * The voucher-deleting and Taobao carts have setters but no getters, so readers use the static
     * fields.
     */
    public void setDelVouchersShoppingCart(DelVouchersShoppingCart delVouchersShoppingCart) {
        IsoneOrderEngine.delVouchersShoppingCart = delVouchersShoppingCart;
    }

    public void setTaobaoshoppingCart(TaobaoShoppingCart taobaoshoppingCart) {
        IsoneOrderEngine.taobaoshoppingCart = taobaoshoppingCart;
    }

    /**
     * Both dispatch fields share the IOrderListDispatch type; only the setter used decides whether
     * an implementation serves updates or additions, and the same object may be passed to both.
     */
    public IOrderListDispatch getOrderListDispatchForUpdateOrder() {
        return orderListDispatchForUpdateOrder;
    }

    public void setOrderListDispatchForUpdateOrder(IOrderListDispatch orderListDispatchForUpdateOrder) {
        IsoneOrderEngine.orderListDispatchForUpdateOrder = orderListDispatchForUpdateOrder;
    }

    public IOrderListDispatch getOrderListDispatchForAddOrder() {
        return orderListDispatchForAddOrder;
    }

    public void setOrderListDispatchForAddOrder(IOrderListDispatch orderListDispatchForAddOrder) {
        IsoneOrderEngine.orderListDispatchForAddOrder = orderListDispatchForAddOrder;
    }

    public IExcelOrderService getExcelOrderService() {
        return excelOrderService;
    }

    public void setExcelOrderService(IExcelOrderService excelOrderService) {
        IsoneOrderEngine.excelOrderService = excelOrderService;
    }

    /**
     * The three update-state buses have setters only; each call overwrites the static field shared
     * by all readers.
     */
    public void setUpdateAfterOrderCertifyStateEventBus(EventBus updateAfterOrderCertifyStateEventBus) {
        IsoneOrderEngine.updateAfterOrderCertifyStateEventBus = updateAfterOrderCertifyStateEventBus;
    }

    public void setUpdateRefundOrderCertifyStateEventBus(EventBus updateRefundOrderCertifyStateEventBus) {
        IsoneOrderEngine.updateRefundOrderCertifyStateEventBus = updateRefundOrderCertifyStateEventBus;
    }

    /**
     * Like the other setters, it accepts any value, including null, and stores it without
     * validation.
     */
    public void setUpdateRefundOrderRefundStateEventBus(EventBus updateRefundOrderRefundStateEventBus) {
        IsoneOrderEngine.updateRefundOrderRefundStateEventBus = updateRefundOrderRefundStateEventBus;
    }

}
