/*
 * Holds the string keys that name the fields of sales report search documents, grouped into three
 * nested holders: order, product, seller and delivery keys; payment record keys; and price totals.
 * Nothing here is computed. Writers and readers of the same document agree on a key only by
 * referring to these constants. A suffix such as "_multiValued" or "_text" is part of the key
 * itself, so a constant and its suffixed sibling (for example PAY_TIME and PAY_TIME_M) name two
 * distinct fields.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.search;

public class SalesReportSearchFields {

    /**
     * Order-level keys. Both "static final" and "final static" appear here and mean the same in
     * Java. Changing a value changes the stored field name, so documents written under the old key
     * no longer match lookups by the new one.
     */
    public static final class Indexed {

        public static final String ID = "id";
        public static final String PAY_TYPE = "payType";
        public static final String REPORT_TYPE = "reportType";
        /**
         * ALIAS_CODE ("orderAliasCode") and ALIAS_CODE_ANALYZED ("orderAliasCode_text") are
         * separate keys, so storing a value under one does not fill the other.
         */
        public final static String ALIAS_CODE = "orderAliasCode";
        public final static String ALIAS_CODE_ANALYZED = "orderAliasCode_text";
        public final static String COLUMN_ID = "columnId_multiValued";
        public final static String ORDER_ID = "orderId";
        public final static String PAY_TIME = "payTime";
        public final static String PAY_TIME_M = "payTime_multiValued";
        public final static String DELIVERY_TIME = "deliveryTime";
        public final static String IS_DELIVERY_POINT = "isDeliveryPoint";
        /**
         * Despite its name, this holds the plain key "deliveryRegionId". The suffixed region keys
         * are the separate constants DELIVERY_REGION_ID_ANALYZED, DELIVERY_REGION_ID_ITSELF and
         * DELIVERY_REGION_ID below.
         */
        public final static String IS_DELIVERY_REGION_ID = "deliveryRegionId";
        public final static String ORDER_CHANNEL = "orderChannel";
        public final static String CREATE_TIME = "createTime";
        public final static String ORDER_SHIPPING_TIME = "orderShippingTime";
        public final static String ORDER_CREATE_TIME = "orderCreateTime";
        public final static String FINISH_TIME = "finishTime";
        public final static String DELIVERY_WAY_ID = "deliveryWayId";
        public final static String INVOICE_TYPE = "invoiceType";
        public final static String INVOICE_NEED = "invoiceNeed";
        public final static String INVOICE_HEADER = "invoiceHeader_text";
        public final static String DELIVERY_REGION_ID_ANALYZED = "deliveryRegionId_text";
        public final static String DELIVERY_REGION_ID_ITSELF = "deliveryRegionIdItself";
        /**
         * DELIVERY_REGION_ID maps to "deliveryRegionId_multiValued", not to "deliveryRegionId".
         * The plain key is held by IS_DELIVERY_REGION_ID above.
         */
        public final static String DELIVERY_REGION_ID = "deliveryRegionId_multiValued";
        public final static String DELIVERY_EXT_DESCRIPTION = "deliveryExtDescription";
        public final static String DELIVERY_EXT_DELIVERY_TIME = "deliveryExtDelTime_text";
        public final static String ORDER_STATE = "orderState_multiValued";
        public final static String ORDER_STATE_TYPE_TO_STATE = "orderStateType2state_multiValued";
        public final static String ORDER_TYPE = "orderType";
        public final static String ORDER_SOURCE = "orderSource";
        public final static String PRODUCT_NAME = "productName_text";
        public final static String PRODUCT_ID = "productId_text";
        public final static String OBJECT_ID = "objId_multiValued";
        public final static String PRODUCT_IS_GIFT = "productIsGift_multiValued";
        public final static String PRODUCT_SKU_ID = "productSkuId_multiValued";
        public final static String PRODUCT_REAL_SKU_ID = "productRealSkuId_multiValued";
        public final static String PRODUCT_AMOUNT = "productAmount_multiValued";
        public final static String SELLER_ID = "sellerId";
        public final static String SELLER_NAME = "sellerName_text";
        public final static String ORGANIZATION_PATH = "organization_multiValued";
        /**
         * ORGANIZATION is the plain "organization" key, distinct from ORGANIZATION_PATH, which
         * maps to "organization_multiValued".
         */
        public final static String ORGANIZATION = "organization";
        public final static String PAY_MENT = "payment_multiValued";
        public final static String PAY_INTER_FACE_ID = "payInterfaceId_multiValued";
        public final static String NOT_VIRTUAL_AMOUNT = "notVirtualAmount";
        public final static String VIRTUAL_AMOUNT = "virtualAmount";
        public final static String INCLUDE_ITEMS = "includeItems";
        public final static String DEL_MERCHANT_NAME_ANALYZED = "delMerchantName_text";
        public final static String BUYER_ID = "buyerId";
        public final static String LOGIN_ID = "loginId";
        /**
         * The value is "buyerReferences", with no "Id" part, even though the constant name ends in
         * _ID.
         */
        public final static String BUYEREFERENCES_ID= "buyerReferences";
    }

    /**
     * Payment record keys. Every value ends in "_multiValued", and the "_M" on each constant name
     * mirrors that suffix.
     */
    public static final class PayRecsIndex {

        public final static String PAY_RECORD_ID_M = "payRecId_multiValued";
        public final static String STATE_M = "state_multiValued";
        public final static String PAY_MONEY_AMOUNT_M = "payMoneyAmount_multiValued";
        public final static String DELIVERY_AMOUNT_M = "deliveryAmount_multiValued";

    }

    /**
     * Price keys. The ORDER_ and TOTAL_ constants carry an order or total prefix in their value,
     * while most ORDER_ITEM_ constants map to bare keys such as "amount", "totalPrice" and
     * "balance".
     */
    public static final class PriceIndex {

        public static final String ORDER_TOTAL_PRICE = "orderTotalPrice";
        public static final String ORDER_PRODUCT_TOTAL_PRICE = "orderProductTotalPrice";
        public static final String ORDER_SAVED_TOTAL_PRICE = "orderSavedTotalPrice";
        public static final String ORDER_DELIVERY_PRICE = "orderDeliveryPrice";
        public static final String TOTAL_ORDER_SUPPLY_PRICE = "totalOrderSupplyPrice";
        public static final String TOTAL_ORDER_SUPPLEMENTARY_PRICE = "totalOrderSupplementaryPrice";
        /**
         * The constant name is spelled TOTAL_ORDER_VIRTRAL_PRICE, but it holds
         * "totalOrderVirtualPrice". References must use the constant name as spelled.
         */
        public static final String TOTAL_ORDER_VIRTRAL_PRICE = "totalOrderVirtualPrice";
        public static final String TOTAL_ORDER_NOT_VIRTUAL_PRICE = "totalOrderNotVirtualPrice";
        public static final String TOTAL_ORDER_FACTORAGE = "totalOrderFactorage";
        public static final String TOTAL_ORDER_BALANCE = "totalOrderBalance";
        public static final String TOTAL_DELIVERY_REAL_PRICE = "totalDeliveryRealPrice";
        public static final String TOTAL_DELIVERY_FACTORAGE = "totalDeliveryFactorage";
        public static final String TOTAL_DELIVERY_BALANCE = "totalDeliveryBalance";
        public static final String TOTAL_ORDER_RETURN_PRODUCT_PRICE = "totalOrderReturnProductPrice";
        public static final String TOTAL_ORDER_RETURN_REAL_PRICE = "totalOrderReturnRealPrice";
        public static final String ORDER_ITEM_AMOUNT = "amount";
        public static final String ORDER_ITEM_TOTAL_PRICE = "totalPrice";
        public static final String ORDER_ITEM_TOTAL_VIRTUAL_PRICE = "totalVirtualPrice";
        public static final String ORDER_ITEM_TOTAL_NOT_VIRTUAL_PRICE = "totalNotVirtualPrice";
        public static final String ORDER_ITEM_FACTORAGE = "factorage";
        public static final String ORDER_ITEM_BALANCE = "balance";
        public static final String ORDER_ITEM_TOTAL_SUPPLY_PRICE = "totalSupplyPrice";
        public static final String ORDER_ITEM_TOTAL_SUPPLEMENTARY_PRICE = "totalSupplementaryPrice";
        public static final String ORDER_ITEM_TOTAL_BALANCE = "totalBalance";
        public static final String ORDER_PAYMENT_DELIVERY_PRICE = "paymentDeliveryPrice";
        public static final String ORDER_SHIPPING_STORE = "shippingStore";

    }
}
