/*
 * Holds string constants for the info module. These are the info root column id and the ids of
 * category, add, certify and category-manager columns for the platform, organization and merchant
 * sides. They also hold the info manager column type, the publish platform codes, and the certify,
 * publish and can-publish state codes.
 */
package net.taltevan.isone.modules.info;

public class InfoConstants {
    /**
     * Root column of the info tree.
     */
    public static final String ColumnId_InfoRoot = "col_InfoRoot";


    /**
     * Category roots share the "c_info_" prefix with suffixes 10000 to 10004, one per publisher
     * side plus an "Other" entry.
     */
    public static final String Info_ColumnId_CategoryRoot = "c_info_10000";
    public static final String Info_ColumnId_CategoryRoot_System = "c_info_10001";
    public static final String Info_ColumnId_CategoryRoot_Organization = "c_info_10002";
    public static final String Info_ColumnId_CategoryRoot_Merchant = "c_info_10003";
    public static final String Info_ColumnId_CategoryRoot_Other = "c_info_10004";
    /**
     * Platform columns count down from 9999 to 9990 under the plain "c_info_" prefix.
     */
    public static final String Platform_ColumnId_CustomCategoryRoot = "c_info_9999";

    public static final String Platform_ColumnId_AddInfo = "c_info_9998";
    public static final String Platform_ColumnId_CertifyRoot = "c_info_9997";
    public static final String Platform_ColumnId_NeedCertify_System = "c_info_9996";
    public static final String Platform_ColumnId_NeedCertify_Organization = "c_info_9995";
    public static final String Platform_ColumnId_NeedCertify_Merchant = "c_info_9994";
    public static final String Platform_ColumnId_Certify_NotPass_System = "c_info_9993";
    public static final String Platform_ColumnId_Certify_NotPass_Organization = "c_info_9992";
    public static final String Platform_ColumnId_Certify_NotPass_Merchant = "c_info_9991";
    public static final String Platform_ColumnId_CategoryManager = "c_info_9990";


    /**
     * Organization columns use the "c_info_o_" prefix and reuse the platform suffixes 9999, 9998,
     * 9995, 9992 and 9990. Only those five are defined, with no certify root or split
     * system/merchant variants.
     */
    public static final String Organization_ColumnId_CustomCategoryRoot = "c_info_o_9999";
    public static final String Organization_ColumnId_AddInfo = "c_info_o_9998";

    public static final String Organization_ColumnId_NeedCertify = "c_info_o_9995";   
    public static final String Organization_ColumnId_Certify_NotPass = "c_info_o_9992";
    public static final String Organization_ColumnId_CategoryManager = "c_info_o_9990";


    /**
     * Merchant columns mirror the organization set exactly, with the "c_info_m_" prefix instead.
     */
    public static final String Merchant_ColumnId_CustomCategoryRoot = "c_info_m_9999";
    public static final String Merchant_ColumnId_AddInfo = "c_info_m_9998";
    public static final String Merchant_ColumnId_NeedCertify = "c_info_m_9995";
    public static final String Merchant_ColumnId_Certify_NotPass = "c_info_m_9992";
    public static final String Merchant_ColumnId_CategoryManager = "c_info_m_9990";

    public static final String ColumnType_INFO_MANAGER = "coltype_InfoMgt";

    /**
     * Short codes for the publishing side: "sys", "org" and "m".
     */
    public static final String Info_PublishPlatform_System="sys";
    public static final String Info_PublishPlatform_Organization="org";
    public static final String Info_PublishPlatform_Merchant="m";

    /**
     * These state codes have the same values as the constants of the same names in IInfoService.
     */
    public static final String CERTIFY_STATE_NOT = "0";
    public static final String CERTIFY_STATE_PASS = "1";
    public static final String CERTIFY_STATE_NOTPASS = "2";

    public final static String PUBLISH_STATE_Y = "1";
    public final static String PUBLISH_STATE_N = "0";

    public final static String ISCANPUBLISH_N = "N";
    public final static String ISCANPUBLISH_Y = "Y";



}
