/*
 * Holds the field names under which merchant data is stored in the search index, grouped into
 * three nested classes of string constants: Indexed, Numeric and Keyword. None of the groups has
 * behaviour of its own, so each value matters only as the exact field name it spells. Renaming a
 * value changes the field it names.
 */
package net.taltevan.isone.lucene.search.merchant;

public class MerchantSearchFields {
    /**
     * Most names in this group end in _text; the last-modify-time and product-count names are the
     * exceptions and carry no suffix.
     */
    public static final class Indexed{
        public static final String POS_LASTMODIFYTIME="Pos_LastModifyTime";
        public static final String NAME_CN = "name_cn_text";
        public static final String NAME_EN = "name_en_text";
        public static final String KEYWORD = "keyword_text";
        public static final String ROOT_ADMIN_LOGINID = "rootAdminLoginId_text";
        public static final String PRODUCT_COUNT = "productCount";
    }

    /**
     * None of the names in this group carries a suffix, unlike most of the indexed ones.
     */
    public static final class Numeric{
        public static final String POPULAR = "popular";
        public static final String MAPLNG = "mapLng";
        public static final String MAPLAT = "mapLat";
        public static final String CREATE_TIME = "createTime";
    }

    /**
     * Three names here end in _multiValued (column id, region and other column paths), and
     * free_state is written in snake case unlike its neighbours.
     */
    public static final class Keyword{
        public static final String ID = "id";
        public static final String CERTIFYSTATE="certifyState";//实名认证
        public static final String NEEDCERTIFY="needCertify";//是否要求实名认证
        public static final String HOMEURL="homeUrl";
        public static final String DESCRIPTION="description";
        public static final String PUBLISHSTATE="publishState";
        public static final String ENABLESTATE="enableState";
        public static final String CANPUBLISH_STATE="isCanPublish"; //是否可以发布
        public static final String FREE_STATE="free_state";
        public static final String COLUMNID = "columnId_multiValued";//栏目Id
        public static final String REGION = "region_multiValued";
        public static final String PRODUCT_CANBUYSTATE="productCanBuyState";//在此商品可否被购买的地区
        public static final String MERCHANT_GRADE_ID= "merchantGradeId";
        public static final String EXISTNAME_CN = "exist_name_cn";
        public static final String EXISTNAME_EN = "exist_name_en";
        public static final String COLUMN_PATH = "column_path";
        public static final String MAIN_PATH = "main_path";
        public static final String ISINHERITPLATFORM_PAY = "isInheritPlatformPay";//是否继承商城支付方式
        //其它下级栏目全路径
        public static final String OTHERCOLUMN_PATH = "otherColumn_multiValued";
    }
}
