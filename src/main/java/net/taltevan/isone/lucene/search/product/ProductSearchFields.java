/*
 * Names the index fields used by product search as String constants, grouped into the nested
 * classes Keyword, Indexed and Numeric. Each constant is a compile-time constant, so the compiler
 * copies its value into every class that uses it, and a changed value takes effect only in classes
 * that are recompiled. Suffixes such as _multiValued and _text are part of the stored names; this
 * class adds nothing to them.
 */
package net.taltevan.isone.lucene.search.product;

public class ProductSearchFields {
    public static final class Keyword {
        public static final String ID = "id";
        public static final String NAME = "name_text";
        //高亮显示
        public static final String NAME_HIGHLIGHT = "name_highlight";
        //拼写检查
        public static final String SPELLCHECK="spellcheck";
        public static final String MERCHANTID = "merchantId";
        public static final String COLUMN_ID = "columnId";
        /**
         * Differs from COLUMN_ID only by the _multiValued suffix, so the two constants name
         * distinct fields.
         */
        public static final String COLUMN_IDS = "columnId_multiValued";
        public static final String PUBLISH_STATE = "publishState";
        public static final String CERTIFY_STATE = "certifyState";
        public static final String SHOW_STATE = "show_state_multiValued";
        public static final String PATH = "column_path";
        public static final String ORGANIZATION_PATH="organization_multiValued";
        /**
         * Holds the same string as COLUMN_ID, so both constants refer to one field, while PATH
         * above names the separate column_path field.
         */
        public static final String COLUMN_PATH = "columnId";
        public static final String BRANDID = "brandId";
        public static final String BRAND = "brand";
        public static final String FACET_COLUMN="column_facetColumn";
        public static final String ISSPECIALPRICE="isSpecialPrice";
        public static final String ERPCODE="erpCode_multiValued";
        public static final String COMBITYPE = "combiType";
        /**
         * Dotted names such as this one and Numeric.SCORE are plain strings; the dot has no
         * meaning to this class.
         */
        public static final String USERS_PURCHASED = "users.purchased_multiValued";
        public static final String USERS_VISITED = "users.visited_multiValued";
        public static final String ISVIRTUAL = "isVirtual";
        public static final String STOCKOUT = "isStockout";
        public static final String PRODUCTNUMBER = "productNumber";
        public static final String SUPPLIERID = "supplierId";
        public static final String CREATE_USER_KEYWORD = "createUserKeyword_multiValued";
        public static final String MODIFY_USER_KEYWORD = "modifyUserKeyword_multiValued";
        public static final String CERTIFY_USER_KEYWORD = "certifyUserKeyword_multiValued";
        public static final String EXIST_PIC_STATE = "existPicState";
        public static final String BARCODE = "barcode_multiValued";
        public static final String IS_INTEGRAL_BUY = "isIntegralBuy";
        public static final String IS_PRE_SALE = "isPreSale";
        public static final String EXIST_CONTENT = "existContent";
        public static final String EXIST_MOBILE_CONTENT = "existMobileContent";
        public static final String SALES_SHOP = "salesShop_multiValued";
        public static final String REGION = "region_multiValued";
        public static final String DELIVERY_REGION = "deliveryRegionId_multiValued";
        public static final String DELIVERY_TEMPLATE_ID = "deliveryTemplateId";
        public static final String DELIVERY_TEMPLATE_KEY = "deliveryTemplateKey_text";
        public static final String IS_EXISTS_DELIVERY_TEMPLATE = "isExistsDeliveryTemplate";
        public static final String IS_RECYCLE_PRODUCT = "isRecycleProduct";
    }

    /**
     * Fields listed here hold keyword, tag and merchant column values; they sit in their own group
     * apart from the Keyword constants.
     */
    public static final class Indexed {
        public static final String KEYWORD = "keyword_text";
        public static final String TAG = "tag_multiValued";
        public static final String MERCHANT_MAINCOLUMNID = "merchant_mainColumn_multiValued";
        public static final String MERCHANT_OTHERCOLUMN = "merchant_otherColumn_multiValued";
    }

    /**
     * Several of these line up by name with the low/high and begin/end pairs in ProductSearchArgs,
     * but nothing in either class binds them together.
     */
    public static final class Numeric {
        public static final String PRICE = "price";
        public static final String PRICE_TL = "price_tl";
        public static final String PRICE_PROFITS = "priceProfits";
        public static final String CREATE_TIME = "createTime";
        public static final String SALESCOUNT = "salesCount";
        public static final String SCORE = "product.score";
        public static final String PUBLISH_TIME = "publishTime";
        public static final String LAST_MODIFY_TIME = "lastModifyTime";
        public static final String LAST_CERTIFY_TIME = "lastCertifyTime";
        public static final String LAST_PUBLISH_TIME = "lastPublishTime";
        public static final String INTEGRAL_PRICE = "integralPrice";
        /**
         * Written with an underscore, unlike INTEGRAL_PRICE, so each constant has to be used as
         * written rather than rebuilt from a naming pattern.
         */
        public static final String INTEGRAL_BUY_PRICE = "integral_buyPrice";
        public static final String INTEGRAL_CASH_PRICE = "integral_cashPrice";
    }
}
