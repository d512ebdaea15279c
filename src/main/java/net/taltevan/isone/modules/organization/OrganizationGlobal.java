/*
 * Holds the organization column type and the organization root column id.
 */
package net.taltevan.isone.modules.organization;

public class OrganizationGlobal {
    public static final String Organization_ColumnType = "coltype_Organization";

    public static final String ORGANIZATION_ROOT = "col_merchant_all";
}
