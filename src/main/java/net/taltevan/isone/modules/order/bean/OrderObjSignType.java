/*
 * Selects which part of an order JSON goes into a signature. order passes the whole object; the
 * other constants delegate to OrderUtil extractors for price, invoice, delivery and extended
 * delivery data. Any exception from those extractors reaches the caller of getSignObject.
 */
package net.taltevan.isone.modules.order.bean;

import net.taltevan.isone.modules.order.OrderUtil;

import org.json.JSONObject;

public enum OrderObjSignType {

    // 订单签名-原订单对象
    order {
        @Override
        public JSONObject getSignObject(JSONObject jOrder) throws Exception {
            // Returns the very same object, not a copy, so changes made to the result also change
            // the order.
            return jOrder;
        }
    },
    // 订单签名-费用对象
    orderPrice {
        @Override
        public JSONObject getSignObject(JSONObject jOrder) throws Exception {
            return OrderUtil.getPriceInfo(jOrder);
        }
    },
    // 订单签名-发票对象
    orderInvoice {
        @Override
        public JSONObject getSignObject(JSONObject jOrder) throws Exception {
            return OrderUtil.getInvoiceInfo(jOrder);
        }
    },
    // 订单签名-配送对象
    orderDelivery {
        @Override
        public JSONObject getSignObject(JSONObject jOrder) throws Exception {
            return OrderUtil.getDeliveryInfo(jOrder);
        }
    },
    // 订单签名-配送对象扩展， 订单收货人的信息不参与数字签名
    orderDeliveryExt {
        @Override
        public JSONObject getSignObject(JSONObject jOrder) throws Exception {
            return OrderUtil.getDeliveryInfoExt(jOrder);
        }
    };


    public abstract JSONObject getSignObject(JSONObject jOrder) throws Exception;
}
