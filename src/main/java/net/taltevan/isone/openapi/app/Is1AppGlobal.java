/*
 * String constants for app types, common sub-types, and the two status fields of an auth app.
 * Is1App_Login is the type Is1LoginAppService returns, so it is built into that service's record
 * ids and list name.
 */
package net.taltevan.isone.openapi.app;

public class Is1AppGlobal {
	public static final String Is1App_Login="login";
	
	public static final String AuthApp_Type_common="common";
	/**
	 * Holds the same value as Is1App_Login. The two names are interchangeable in comparisons.
	 */
	public static final String AuthApp_Type_login="login";
	
	public static final String common_type_isv_0 = "isv0";
	public static final String common_type_isv_1 = "isv1";
	public static final String common_type_isv_2 = "isv2";
	public static final String common_Type_Seller_1 = "seller1";
	
	public static final String AuthApp_state_0="0";//申请中
	public static final String AuthApp_state_1="1";//通过
	public static final String AuthApp_state_2="2";//关闭   状态位由后台关闭
	public static final String AuthApp_state_3="3";//自由关闭 状态位由开发者关闭 ；

	public static final String AuthApp_EnableState_0 ="0";//正常
	public static final String AuthApp_EnableState_1="1";//停用
}
