/*
 * Names the fields stored in the pay-record search index as string constants, so query code refers
 * to a constant instead of typing the field name again. Indexed holds identifier, state, time and
 * name fields, and PriceIndex holds the amount fields. Several values carry suffixes such as _text
 * or _multiValued that are part of the literal name.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.search;

/**
 * 收入费用主单搜索字段
 */

public class SalesReportPayRecsSearchFields {

    /**
     * The string values, not the constant names, are the index field names; ALIAS_CODE, for
     * example, maps to "orderAliasCode".
     */
    public static final class Indexed {

        public static final String ID = "id";
        public static final String STATE = "state";
        public static final String PAY_TIME = "payTime";

        public static final String PAY_INTERFACE_ID = "payInterfaceId";    //支付渠道
        public static final String ALIAS_CODE = "orderAliasCode";
        public static final String ORDER_ID = "orderId";                    //订单ID
        /**
         * The value "srpId" is the same spelling as the srpId field in
         * SalesReportPayRecsSearchArgs.
         */
        public static final String SALES_REPORT_ID = "srpId";                //收入费用主单ID
        public static final String ORDER_CHANNEL = "orderChannel";
        public static final String SELLER_ID = "sellerId";
        /**
         * The value carries a _text suffix, so it differs from the plain sellerName property name
         * used in the search arguments.
         */
        public static final String SELLER_NAME = "sellerName_text";     //卖家名称
        public static final String ORDER_CREATE_TIME = "orderCreateTime";
        public static final String ORDER_SHIPPING_TIME = "orderShippingTime";
        public static final String ORDER_CARD_MERCHANT_ID = "cardMerchantId_multiValued";   //刮卡商家ID
        public static final String ORDER_FINISH_TIME = "finishTime";
        public static final String ORDER_PAY_RECORD_ID = "payRecId";

        public static final String ORDER_DEL_MERCHANT_NAME_ANALYZED = "delMerchantName_text";

        public static final String BUYER_ID = "buyerId";
        public static final String LOGIN_ID = "loginId";

        public static final String BUYEREFERENCES_ID = "buyerReferences";
    }

    /**
     * Amount fields kept apart from Indexed; CARD_AMOUNT_M is the only one here whose name carries
     * the _multiValued suffix.
     */
    public static final class PriceIndex {
        public static final String PAY_MONEY_AMOUNT = "payMoneyAmount";
        public static final String PRODUCT_AMOUNT = "productAmount";
        public static final String DELIVERY_AMOUNT = "deliveryAmount";
        public static final String CARD_AMOUNT_M = "cardAmount_multiValued";
    }
}
