/*
 * Holds the type strings that admin services put into per-user list names, keeping system,
 * organization, merchant and supplier links apart.
 */
package net.taltevan.isone.modules.user.admin;

public class AdminGlobal {
	public static final String MerchantType_System = "system";
	public static final String MerchantType_Organization = "organization";
	public static final String MerchantType_Merchant = "merchant";
	public static final String MerchantType_Supplier = "supplier";
}
