/*
 * Holds the string codes that select a range type and an object type in the business-range module.
 */
package net.taltevan.isone.modules.businessrange;

/**
 * 包含与业务范围相关的常量
 */
public class BusinessRangeConstants {
    /**
     * BusinessRangeHelper and the range utilities compare rangeType against
     * RANGE_TYPE_PRODUCT_TREE and RANGE_TYPE_INFO_TREE.
     */
    public static final String RANGE_TYPE_WORKSPACE_M = "m_ws";
    public static final String RANGE_TYPE_WORKSPACE_OG = "og_ws";
    public static final String RANGE_TYPE_WORKSPACE_SYS = "sys_ws"; // 系统默认基础工作空间
    public static final String RANGE_TYPE_PRODUCT_TREE = "mp_tree";
    public static final String RANGE_TYPE_INFO_TREE = "mInfo_tree";

    public static final String OBJTYPE_ADMIN = "admin";
    public static final String OBJTYPE_ADMINGROUP = "adminGroup";
    public static final String OBJTYPE_MERCHANT = "merchant";
    public static final String OBJTYPE_ORGANIZATION = "organization";
    public static final String OBJTYPE_MERCHANT_GRADE = "mGrade";

}
