/*
 * Names three refund-order events, and each constant's getDesc gives a label for the point it
 * follows: after review, after cancellation, and after refund completion.
 */
package net.taltevan.isone.modules.order.afterservice;

public enum RefundOrderEventName {
    refundOrderCertifyStateEvent {
        @Override
        public String getDesc() {
            return "退款单单据审核后的事件";
        }
    },
    refundOrderCancelStateEvent {
        @Override
        public String getDesc() {
            return "退款单单据取消后的事件";
        }
    },
    refundOrderRefundStateEvent {
        @Override
        public String getDesc() {
            return "退款单单据退款完成后的事件";
        }
    };

    public abstract String getDesc();
}
