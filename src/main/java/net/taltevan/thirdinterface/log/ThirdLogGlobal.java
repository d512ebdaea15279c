/*
 * String constants for module and action names. A module string given to NormalThirdLogService.log
 * selects the list ThirdLogModule_ plus that string, so each module value here names its own list.
 * Each action string is stored unchanged in the entry's logAction field.
 */
package net.taltevan.thirdinterface.log;

public class ThirdLogGlobal {
    public static final String Module_WuShang_Product = "WuShang_Product_LiangFan";                
    public static final String Module_WuShang_Price= "WuShang_Price_LiangFan";
    public static final String Module_WuShang_STOCK="WuShang_Stock_LiangFan";
    
    
    /**
     * These three values have no WuShang_ prefix, so their lists are named, for example,
     * ThirdLogModule_Member_LiangFan.
     */
    public static final String Module_WuShang_Member_LiangFan="Member_LiangFan";    
    public static final String Module_WuShang_Member_JiTuan="Member_JiTuan";
    public static final String Module_WuShang_Account_JiTuan="Account_JiTuan";
    
    public static final String Module_WuShang_GeWaraRegion="WuShang_GeWaraRegion";
    public static final String Module_WuShang_GeWaraCinema="WuShang_GeWaraCinema";
    public static final String Module_WuShang_GeWaraMovie="WuShang_GeWaraMovie";
    
    /**
     * Action values are free strings, and the same value can be logged under any module.
     */
    public static final String Action_AddProduct = "AddProduct";
    public static final String Action_UpdateProduct = "UpdateProduct";
    public static final String Action_UpdatePrice ="UpdatePrice";
    public static final String Action_UpdateStock ="UpdateStock";
    
    public static final String Action_AddMember = "AddMember";
    
    public static final String Action_AddCity = "AddCity";
    public static final String Action_AddCounty ="AddCounty";
    public static final String Action_AddCinema ="AddCinema";
    
    public static final String Action_AddRoom = "AddRoom";
    public static final String Action_AddOpi ="AddROpi";
    public static final String Action_AddMovie ="AddMovie";
}
