/*
 * Enumerates order kinds, and each constant both labels itself through getDesc and decides which
 * event-line publisher runs at the placing stage, the after-placing stage and the failure stage.
 * Every hook forwards its descript text and ep map unchanged to one static method on
 * OrderEventBusUtils or OpenPlatformOrderEventBusUtils, so a kind's behaviour is set entirely by
 * which helpers its three methods call. Constants hold no fields and share no state, so each hook
 * can be called on its own without any set-up call first. A few kinds publish nothing and instead
 * throw a checked Exception from all three hooks, which callers must catch or declare.
 */
package net.taltevan.isone.modules.order.bean;

import java.util.Map;

import net.taltevan.isone.modules.openapi.order.OpenPlatformOrderEventBusUtils;
import net.taltevan.isone.modules.order.OrderEventBusUtils;

/**
 * 订单类型。
 */
public enum OrderType {

    /**
     * 普通订单
     */
    common {
        public String getDesc() {
            return "普通订单";
        }

        // Placing-stage hook for ordinary orders hands descript and ep straight to the generic
        // placing line; tryuse, reserve, group, panic, auctionSecurityDeposit and preSale make
        // exactly the same call, so those kinds differ here only in their label.
        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderEvents(descript, ep);
        }

        // After-placing hook; the generic after line is also reused by barter, whose placing stage
        // is specialised, so any change to doAddOrderAfterEvents affects exchange orders as well
        // as the plain kinds.
        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderAfterEvents(descript, ep);
        }

        // Failure hook; the generic failure line also serves barter and virtual, which have their
        // own placing lines but no dedicated failure line, so a change here reaches those kinds
        // too.
        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderFailureEvents(descript, ep);
        }
    },
    /**
     * 试用订单
     */
    tryuse {
        public String getDesc() {
            return "试用订单";
        }

        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderEvents(descript, ep);
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderAfterEvents(descript, ep);
        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderFailureEvents(descript, ep);
        }
    },
    /**
     * 预约订单
     */
    reserve {
        public String getDesc() {
            return "预约订单";
        }

        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderEvents(descript, ep);
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderAfterEvents(descript, ep);
        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderFailureEvents(descript, ep);
        }
    },
    /**
     * 团购订单
     */
    group {
        public String getDesc() {
            return "团购订单";
        }

        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderEvents(descript, ep);
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderAfterEvents(descript, ep);
        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderFailureEvents(descript, ep);
        }
    },
    /**
     * 限购订单
     */
    panic {
        public String getDesc() {
            return "限购订单";
        }

        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderEvents(descript, ep);
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderAfterEvents(descript, ep);
        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderFailureEvents(descript, ep);
        }
    },
    /**
     * 拍卖订单
     */
    auction {
        public String getDesc() {
            return "拍卖订单";
        }

        // Auction orders have no event line: each of the three hooks throws a checked Exception
        // whose message names the missing stage, so a caller that dispatches an auction order by
        // type stops with an error here instead of publishing nothing and carrying on.
        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            throw new Exception("未定义拍卖订单事件线。");
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            throw new Exception("未定义拍卖订单下单后事件线。");
        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            throw new Exception("未定义拍卖订单下单失败事件线。");
        }
    },
    /**
     * Security-deposit orders for auctions, unlike auction itself, run the full generic placing,
     * after-placing and failure lines, the same ones common uses.
     */
    auctionSecurityDeposit {
        public String getDesc() {
            return "拍卖保证金订单";
        }

        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderEvents(descript, ep);
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderAfterEvents(descript, ep);
        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderFailureEvents(descript, ep);
        }
    },
    /**
     * 包裹单
     */
    pack {
        public String getDesc() {
            return "包裹单";
        }

        // Package orders likewise throw a checked Exception from every hook, so any attempt to
        // publish placing, after-placing or failure events for this kind ends in an error rather
        // than an event.
        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            throw new Exception("未定义包裹单事件线。");
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            throw new Exception("未定义包裹单下单后事件线。");
        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            throw new Exception("未定义包裹单下单失败事件线。");
        }
    },
    /**
     * 换货订单
     */
    barter {
        public String getDesc() {
            return "换货订单";
        }

        // Exchange orders publish through a barter-specific placing line but fall back to the
        // generic after-placing and failure lines in the two hooks below.
        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddBarterOrderEvents(descript, ep);
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderAfterEvents(descript, ep);
        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderFailureEvents(descript, ep);
        }
    },
    /**
     * 提货券订单
     */
    delVouchers {
        public String getDesc() {
            return "提货券订单";
        }

        // Voucher orders route all three stages to voucher-specific helpers, the same pattern
        // movie follows with its own helpers, so none of the generic lines run for this kind.
        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddVoucherOrderEvents(descript, ep);
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddVoucherOrderAfterEvents(descript, ep);

        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddVoucherOrderFailureEvents(descript, ep);
        }
    },

    /**
     * 虚拟订单
     */
    virtual {
        public String getDesc() {
            return "虚拟订单";
        }

        // Virtual orders have dedicated placing and after-placing lines, while their failure hook
        // reuses the generic failure line.
        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddVirtualOrderEvents(descript, ep);
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddVirtualOrderAfterEvents(descript, ep);

        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderFailureEvents(descript, ep);
        }
    },
    /**
     * 淘宝普通订单
     */
    taobao_common {
        public String getDesc() {
            return "淘宝订单";
        }

        // Open-platform kinds call OpenPlatformOrderEventBusUtils instead of OrderEventBusUtils;
        // among the later constants only movie and preSale go back to the in-house helper.
        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            OpenPlatformOrderEventBusUtils.doAddTaobaoCommonOrderEvents(descript, ep);
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            OpenPlatformOrderEventBusUtils.doAddTaobaoCommonOrderAfterEvents(descript, ep);
        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            OpenPlatformOrderEventBusUtils.doAddTaobaoCommonOrderFailureEvents(descript, ep);
        }
    },
    /**
     * 淘宝天猫订单
     */
    taobao_tianmao {
        public String getDesc() {
            return "淘宝天猫订单";
        }

        // No event line exists for this kind: every hook throws a checked Exception, in contrast
        // to taobao_common, which publishes through the open-platform helper at each stage.
        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            throw new Exception("未定义淘宝订单事件线。");
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            throw new Exception("未定义淘宝订单下单后事件线。");
        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            throw new Exception("未定义淘宝订单下单失败事件线。");
        }
    },
    /**
     * 京东订单
     */
    jingdong_common {
        public String getDesc() {
            return "京东订单";
        }

        // Each stage maps one-to-one onto an open-platform helper, passing the same descript and
        // ep arguments without change.
        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            OpenPlatformOrderEventBusUtils.doAddJingdongCommonOrderEvents(descript, ep);
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            OpenPlatformOrderEventBusUtils.doAddJingdongCommonOrderAfterEvents(descript, ep);
        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            OpenPlatformOrderEventBusUtils.doAddJingdongCommonOrderFailureEvents(descript, ep);
        }
    },
    /**
     * 苏宁订单
     */
    suning_common{
        public String getDesc() {
            return "苏宁订单";
        }

        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            OpenPlatformOrderEventBusUtils.doAddJingdongCommonOrderEvents(descript, ep);
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            OpenPlatformOrderEventBusUtils.doAddJingdongCommonOrderAfterEvents(descript, ep);
        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            OpenPlatformOrderEventBusUtils.doAddJingdongCommonOrderFailureEvents(descript, ep);
        }
    },
    /**
     * 影院订单
     */
    movie {
        public String getDesc() {
            return "影院订单";
        }

        // Cinema orders route all three stages to movie-specific helpers in OrderEventBusUtils
        // rather than the generic lines.
        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddMovieOrderEvents(descript, ep);
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddMovieOrderAfterEvents(descript, ep);
        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddMovieOrderFailureEvents(descript, ep);
        }
    },
    /**
     * 预售订单
     */
    preSale {
        public String getDesc() {
            return "预售订单";
        }

        // Pre-sale orders need no special handling at any stage and reuse the three generic lines
        // exactly as common does.
        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderEvents(descript, ep);
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderAfterEvents(descript, ep);
        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            OrderEventBusUtils.doAddOrderFailureEvents(descript, ep);
        }
    },

    /**
     * 建设银行善融订单
     */
    ccbshanrong_common{
        public String getDesc() {
            return "建设银行善融订单";
        }

        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            OpenPlatformOrderEventBusUtils.doAddJingdongCommonOrderEvents(descript, ep);
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            OpenPlatformOrderEventBusUtils.doAddJingdongCommonOrderAfterEvents(descript, ep);
        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            OpenPlatformOrderEventBusUtils.doAddJingdongCommonOrderFailureEvents(descript, ep);
        }
    },

    /**
     * 工商银行订单
     */
    icbc_common{
        public String getDesc() {
            return "工商银行订单";
        }

        public void doAddOrderEvent(String descript, Map ep) throws Exception {
            OpenPlatformOrderEventBusUtils.doAddJingdongCommonOrderEvents(descript, ep);
        }

        public void doAddOrderAfterEvent(String descript, Map ep) throws Exception {
            OpenPlatformOrderEventBusUtils.doAddJingdongCommonOrderAfterEvents(descript, ep);
        }

        public void doAddOrderFailureEvent(String descript, Map ep) throws Exception {
            OpenPlatformOrderEventBusUtils.doAddJingdongCommonOrderFailureEvents(descript, ep);
        }
    };


    /**
     * Each constant returns a fixed Chinese label; labels are display text only and play no part
     * in choosing which event line a hook publishes to.
     */
    public abstract String getDesc();

    //发布下单阶段事件线
    public abstract void doAddOrderEvent(String descript, Map ep) throws Exception;

    //发布下单后阶段事件线
    public abstract void doAddOrderAfterEvent(String descript, Map ep) throws Exception;

    //发布下单失败后阶段事件线
    public abstract void doAddOrderFailureEvent(String descript, Map ep) throws Exception;
}
