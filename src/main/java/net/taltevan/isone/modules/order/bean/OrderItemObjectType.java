/*
 * Names ten kinds of order item, each returning a fixed label from getDesc. group and panic return
 * the identical label, so the label cannot tell them apart and code should branch on the constant
 * itself.
 */
package net.taltevan.isone.modules.order.bean;

public enum OrderItemObjectType {
    common {
        @Override
        public String getDesc() throws Exception {
            return "普通商品";
        }
    },
    tryuse {
        @Override
        public String getDesc() throws Exception {
            return "试用商品";
        }
    },
    group {
        @Override
        public String getDesc() throws Exception {
            return "限购商品";
        }
    },
    panic {
        @Override
        public String getDesc() throws Exception {
            return "限购商品";
        }
    },
    combine {
        @Override
        public String getDesc() throws Exception {
            return "套餐商品";
        }
    },
    freeGroup {
        @Override
        public String getDesc() throws Exception {
            return "自由组合套餐";
        }
    },
    virtual {
        @Override
        public String getDesc() throws Exception {
            return "虚拟商品";
        }
    },
    auctionSecurityDeposit {
        @Override
        public String getDesc() throws Exception {
            return "拍卖保证金";
        }
    },
    integral {
        @Override
        public String getDesc() throws Exception {
            return "积分换购商品";
        }
    },
    preSale {
        @Override
        public String getDesc() throws Exception {
            return "预售商品";
        }
    };


    /**
     * Declared to throw Exception although no constant throws, so every caller must still catch or
     * rethrow it; each new constant must override it.
     */
    public abstract String getDesc() throws Exception;
}
