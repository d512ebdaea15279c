/*
 * Names the kinds of business object an interaction concerns, each constant returning a label
 * through its own getDesc override. Each constant ends in "Type", unlike the log type enum's
 * names.
 */
package net.taltevan.isone.modules.interaction.bean;

/**
 * description 交互对象类型枚举，共定义6个
 */
public enum InteractionObjectType {

    saleOrderType {

        @Override
        public String getDesc() {
            return "订单";
        }

    },
    packOrderType {

        @Override
        public String getDesc() {
            return "包裹单";
        }

    },
    returnDocType {

        @Override
        public String getDesc() {
            return "退货单";
        }

    },
    refundDocType {

        @Override
        public String getDesc() {
            return "退款单";
        }

    },
    productType {

        @Override
        public String getDesc() {
            return "商品";
        }

    },
    integralRecordType {

        @Override
        public String getDesc() {
            return "交易积分记录";
        }

    }
    ;

    /**
     * Each constant must implement this abstract method, so no object type can exist without a
     * label.
     */
    public abstract String getDesc();
}
