/*
 * Enumerates order and refund document kinds, each constant overriding the abstract getDesc to
 * return its fixed Chinese display label.
 */
package net.taltevan.isone.modules.orderrefund;

public enum SalesReportType {

    /**
     * Most constants label kinds of order; the four refund_ constants label refund documents by
     * cause, which their labels give as returned goods, order change, order cancellation and other
     * reasons.
     */
    common() {
        @Override
        public String getDesc() {
            return "普通订单";
        }
    }
    ,
    tryuse() {
        @Override
        public String getDesc() {
            return "试用订单";
        }
    }
    ,
    reserve() {
        @Override
        public String getDesc() {
            return "预约订单";
        }
    }
    ,
    group() {
        @Override
        public String getDesc() {
            return "团购订单";
        }
    }
    ,
    panic() {
        @Override
        public String getDesc() {
            return "抢购订单";
        }
    }
    ,
    auction() {
        @Override
        public String getDesc() {
            return "拍卖订单";
        }
    }
    ,
    pack() {
        @Override
        public String getDesc() {
            return "包裹单";
        }
    }
    ,
    barter() {
        @Override
        public String getDesc() {
            return "换货订单";
        }
    }
    ,
    refund_return() {
        @Override
        public String getDesc() {
            return "退货退款单";
        }
    }
    ,
    refund_change() {
        @Override
        public String getDesc() {
            return "订单变更退款单";
        }
    }
    ,
    refund_cancel() {
        @Override
        public String getDesc() {
            return "订单取消退款单";
        }
    }
    ,
    refund_reason() {
        @Override
        public String getDesc() {
            return "其它原因退款单";
        }
    }
    ,
    delVouchers() {
        @Override
        public String getDesc() {
            return "提货券订单";
        }
    }
    ,
    virtual() {
        @Override
        public String getDesc() {
            return "虚拟订单";
        }
    }
    ,
    taobao_common() {
        @Override
        public String getDesc() {
            return "淘宝订单";
        }
    }
    ,
    taobao_tianmao() {
        @Override
        public String getDesc() {
            return "淘宝天猫订单";
        }
    };
    /**
     * Because each constant supplies its own body, a new constant must implement getDesc or the
     * enum does not compile.
     */
    public abstract String getDesc();
}
