/*
 * Names the events raised around after-service documents: certification, stock-in, cancellation
 * before and after, addition, and update before and after. It also names the front-end event that
 * computes refund intent before a return order is added. Each constant gives its Chinese
 * description in its own body.
 */
package net.taltevan.isone.modules.order.afterservice;

/**
 * 售后单据事件名
 */
public enum AfterOrderEventName {
    /**
     * 售后单据审核后的事件
     */
    afterOrderCertifyStateEvent() {
        @Override
        public String getDesc() {
            return "售后单据审核后的事件";
        }
    },
    /**
     * 售后单据入库事件
     */
    afterOrderInStorageEvent() {
        @Override
        public String getDesc() {
            return "售后单据入库事件";
        }
    },
    /**
     * 售后单据取消前事件
     */
    beforeOrderCanceledEvent() {
        @Override
        public String getDesc() {
            return "售后单据取消前事件";
        }
    },
    /**
     * 售后单据取消后事件
     */
    afterOrderCanceledEvent() {
        @Override
        public String getDesc() {
            return "售后单据取消后事件";
        }
    },
    /**
     * 售后单增加后事件
     */
    afterOrderAddedEvent() {
        @Override
        public String getDesc() {
            return "售后单增加后事件";
        }
    },
    /**
     * 前台添加退货单前计算退款意向信息的事件
     */
    frontEndBeforeAddReturnOrderEvent() {
        @Override
        public String getDesc() {
            return "前台添加退货单前计算退款意向信息的事件";
        }
    },
    /**
     * 售后单据修改前的事件
     */
    beforeUpdateAfterOrderEvent() {
        @Override
        public String getDesc() {
            return "售后单据修改前的事件";
        }
    },
    /**
     * 售后单据修改后的事件
     */
    afterUpdateAfterOrderEvent() {
        @Override
        public String getDesc() {
            return "售后单据修改后的事件";
        }
    };

    /**
     * Abstract, so every constant must implement it in its own class body, and a new constant
     * without a body will not compile.
     */
    public abstract String getDesc();

}
