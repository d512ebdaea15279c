/*
 * Lists the categories a log entry belongs to, each returning its own label from a
 * constant-specific getDesc. Several categories cover stock handling: query, lock, release, update
 * and asynchronous update each get a separate constant, so the ledger operations can be told apart
 * by type alone.
 */
package net.taltevan.isone.modules.interaction.bean;

/**
 * 日志所属类别，共13个
 */
public enum InteractionLogType {

    /**
     * name() yields the lowercase-start identifier such as "order", while getDesc gives the label.
     * Renaming a constant changes name() and so breaks any stored text that valueOf must parse
     * back.
     */
    order {

        @Override
        public String getDesc() {
            return "订单";
        }

    },
    product {

        @Override
        public String getDesc() {
            return "商品";
        }

    },
    member {

        @Override
        public String getDesc() {
            return "会员";
        }

    },
    returnDoc {

        @Override
        public String getDesc() {
            return "退货";
        }

    },
    refundDoc {

        @Override
        public String getDesc() {
            return "退款单";
        }

    },
    packageOrder {

        @Override
        public String getDesc() {
            return "包裹单";
        }

    },
    skuInventory {

        @Override
        public String getDesc() {
            return "库存查询";
        }

    },
    lockLedger {

        @Override
        public String getDesc() {
            return "库存锁定";
        }

    },
    releaseLedger {

        @Override
        public String getDesc() {
            return "库存释放";
        }

    },
    updateLedger {

        @Override
        public String getDesc() {
            return "库存修改";
        }

    },
    /**
     * This is a separate category from updateLedger, so the asynchronous and direct stock updates
     * are logged and filtered under different types.
     */
    updateLedgerAsyn {

        @Override
        public String getDesc() {
            return "异步库存修改";
        }

    },
    card {

        @Override
        public String getDesc() {
            return "卡券";
        }

    },
    zte {

        @Override
        public String getDesc() {
            return "示例合作方对接";
        }

    }
    ;

    /**
     * Being abstract, this forces every constant, including any added later, to define its own
     * label.
     */
    public abstract String getDesc();

}
