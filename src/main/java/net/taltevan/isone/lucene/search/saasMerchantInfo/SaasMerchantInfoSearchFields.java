/*
 * Names the merchant index fields that SaasMerchantInfoDocumentBuilder writes and
 * SaasMerchantInfoQueryBuilder searches, grouped into Keyword, Indexed and Numeric holders.
 * Changing a value renames the field on both sides at once, but documents already in the index
 * keep the old name.
 */
package net.taltevan.isone.lucene.search.saasMerchantInfo;

public class SaasMerchantInfoSearchFields {
    /**
     * keyword
     */
    public static final class Keyword{
        public static final String ID = "id";//公司ID
        public static final String COMPANYNAME = "companyName_text";//公司名称
        public static final String BUSINESSAREA = "businessArea";//业账号类型
        public static final String CERTIFYSTATE = "certifyState";//认证状态
        public static final String CREATEU = "createUser";//同时在创建人名称和id里面查找相同的属性
        public static final String CREATEUID = "createUserId";//创建人ID
        public static final String CREATEUNAME = "createUserName";//创建人名称
    }

    /**
     * indexed
     */
    public static final class Indexed{
        public static final String COMPANYADDR = "companyAddr";//公司地址
        public static final String REGIONALISM = "regionalism";//地址栏数据
    }

    /**
     * Numeric
     * 创建时间
     */
    public static final class Numeric{
        /**
         * Holds the DateUtil.getLongDate string, which SaasMerchantInfoQueryBuilder compares with
         * an inclusive TermRangeQuery.
         */
        public static final String CREATETIME = "createTime";//创建时间范围
    }
}
